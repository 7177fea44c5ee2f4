/*
 * Binds a timeline item's tweet into one of two row layouts, chosen by viewType 0 or 1. It renders
 * the tweet text as HTML with links, then shows either the first entity image, a GIF, or the
 * highest-bitrate MP4 video, and wires reply, retweet and like buttons to the Twitter SDK. bind is
 * the entry point: it sets counts and listeners on the views found by the constructor, delegates
 * text and media to bindTweetContent, and fetches the Twitter status by lookup when none is
 * attached and a session exists. Each action listener needs a session and otherwise falls back to
 * signIn, which authorizes and then links or signs up in an AsyncTask. In viewType 1 rows with
 * comments, a Handler-driven CommentRotator swaps two comment containers every five seconds,
 * paused and resumed by the row's attach-state listener.
 */
package com.veltavo.android.holders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.MainActivity;
import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Tweet;
import com.veltavo.android.model.User;
import com.veltavo.android.model.twitter.Entities;
import com.veltavo.android.model.twitter.ExtendedEntities;
import com.veltavo.android.model.twitter.Media;
import com.veltavo.android.model.twitter.Url;
import com.veltavo.android.model.twitter.Variant;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.twitter.TweetDetailsActivity;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.twitter.TwitterLinkTask;
import com.veltavo.android.ui.GifView;
import com.veltavo.android.ui.InlineVideoView;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterApiException;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.services.StatusesService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Also serves as the TwitterCallbacks receiver; signIn hands TweetViewHolder.this to
 * loginWithTwitter2, and the four callback methods below handle what comes back.
 */
public class TweetViewHolder extends TimelineItemViewHolder implements TwitterCallbacks {
	public static final String TAG = "TweetViewHolder";
		
	/**
	 * Found only for viewType 1, so it stays null in viewType 0 rows; every use below is guarded
	 * by viewType == 1.
	 */
	private View viewOnTwitterButton;
				
	/**
	 * Must be an Activity for signIn, which casts it to Activity before calling authorize; the
	 * cast fails for any other Context.
	 */
	private Context context;
	/**
	 * Holds the child view R.id.row_timeline_tweet, not the row passed to the constructor; in
	 * viewType 0 it is the second click target for TweetClickListener.
	 */
	private View rowView;
		
	private GifView gifView;
	
	private InlineVideoView videoView;
	private ViewGroup videoContainer;
	private ImageView videoImage;
	
	private ImageView mediaImage;
	private TextView messageNoMediaView;
	
	private TextView messageView;
	private TextView timeView;
	
	/**
	 * true means the inline video is muted, because setVideoPlaying(true) calls mute;
	 * bindTweetContent resets this to true on every bind and toggleVideo flips it.
	 */
	private boolean videoPlaying = true;
	
	/**
	 * Copied from the constructor's setOnClick argument; true routes taps to TweetDetailsActivity,
	 * false to Twitter itself or to the image viewer.
	 */
	private boolean openDetailsOnClick = false;
	
	/**
	 * Set by bindTweetContent from a GIF's media address or from the chosen MP4 variant, then
	 * handed to gifView or videoView.
	 */
	private Uri videoUri = null;
	private ImageView socialIcon;
	private TextView usernameView;
	
	private View noMediaContainer;
	
	private Team team;
	
	/**
	 * Kept in a field so the progress dialog's cancel listener in signIn can reach the running
	 * task and cancel it.
	 */
	private AsyncTask<Void, Void, MySeatApiException> signUpTask;
	
	private ProgressDialog progressDialog;
	
	private RoundedLinearLayout roundedContainer;
	
	private ImageView replyIcon;
	private ImageView retweetIcon;
	private ImageView likeIcon;
	
	private TextView replyText;
	private TextView retweetText;
    private TextView likeText;
	
	private View replyButton;
	private View retweetButton;
    private View likeButton;
	
	private TextView likesCountView;
	private TextView likeLabelView;
	private TextView twitterLikesView;
	
	private TextView retweetsCountView;
	private TextView commentsCountView;
	private TextView commentLabelView;
	
	private View commentsLabelView;
	private View commentsView;
	private View commentContainer1;
	private View commentContainer2;
	
	private TextView commentUsername1;
	private TextView commentUsername2;
	private TextView commentText1;
	private TextView commentText2;
	
	/**
	 * Kept in a field because postReply, which runs from the dialog's positive button, dismisses
	 * it once the reply text is accepted.
	 */
	private AlertDialog replyDialog;
		
	/**
	 * Supplied by the constructor and used only by signIn, which calls its authorize method with
	 * the Activity context.
	 */
	private com.twitter.sdk.android.core.identity.g twitterAuthClient;
	
	/**
	 * Receives onItemLoaded with the updated tweet after a retweet, undo retweet, like or undo
	 * like succeeds.
	 */
	private ResultListener timelineListener;
	
	/**
	 * Click handler for the whole viewType 0 row and its message text; bind attaches one instance
	 * to both views.
	 */
	private class TweetClickListener implements View.OnClickListener {

		private Tweet tweet;
		private long itemId;

		public TweetClickListener(Tweet tweet, long itemId) {
			this.tweet = tweet;
			this.itemId = itemId;
		}

		@Override
		public void onClick(View v) {
            // The details screen gets the tweet, the team and the holder's item field; item is
            // read when the click happens, so it reflects the most recent bind.
            if (openDetailsOnClick) {
            	Intent intent = new Intent(context, TweetDetailsActivity.class);
            	intent.putExtra("tweet", (Parcelable) tweet);
            	intent.putExtra("team", (Parcelable) team);
                intent.putExtra("timeline_item", (Parcelable) item);
            	context.startActivity(intent);
            } else {

            	try {
            		// Check if Twitter app is installed
            		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://status?id=" + tweet.getId())));
            	} catch (ActivityNotFoundException exception) {
            		// Open in Web
            		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + tweet.getUsername() + "/status/" + tweet.getId())));
            	}
            }
		}
		
	}
	
	/**
	 * Handles the reply button: without a session it starts signIn, otherwise it shows a one-line
	 * input dialog whose confirm button calls postReply.
	 */
	private class ReplyClickListener implements View.OnClickListener {

		private Tweet tweet;

		public ReplyClickListener(Tweet tweet) {
			this.tweet = tweet;
		}
		
		/**
		 * Rejects only the exact empty string, so text made of spaces is still posted; on empty
		 * input a toast explains and nothing is sent.
		 */
		private void postReply(final EditText editText, DialogInterface dialog, int whichButton) {
			final String newReply = editText.getText().toString();
			if (newReply.equals("")) {
				Toast.makeText(context, "Reply cannot be empty! Did you mean to retweet instead?", Toast.LENGTH_SHORT).show();
			} else {
				replyDialog.dismiss();
				
				StatusesService twitterService = TwitterCore.j().d().i();
				// The tweet's own id goes in the second argument, which the SDK's
				// StatusesService.update treats as the status being replied to; the remaining
				// optional arguments are left unset.
				Call<com.twitter.sdk.android.core.models.o> statusCall = twitterService.update(newReply, tweet.getId(), false, null, null, null, null, null, null);
				
				statusCall.enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.o>() {

					@Override
					public void failure(
							TwitterException exception) {
						// Post failures are only logged; the user sees no message.
						Log.e(TAG, failureMessage(exception));
					}

					@Override
					public void success(
							Result<com.twitter.sdk.android.core.models.o> result) {
						// The result is the new reply, so the replied-to status is fetched again for its state.
						StatusesService lookupService = TwitterCore.j().d().i();
						Call<List<com.twitter.sdk.android.core.models.o>> lookupCall = 
						lookupService.lookup(String.valueOf(tweet.getId()) , false, true, false);
						lookupCall.enqueue(new Callback<List<com.twitter.sdk.android.core.models.o>>() {
							@Override
							public void onFailure(Call<List<com.twitter.sdk.android.core.models.o>> call, Throwable t) {
								Log.e(TAG, String.valueOf(t.getMessage()));
							}

							@Override
							public void onResponse(Call<List<com.twitter.sdk.android.core.models.o>> call, Response<List<com.twitter.sdk.android.core.models.o>> response) {
								// With an empty or missing body the stored status, colors and
								// counts are left as they were.
								if (response.body() == null || response.body().size() == 0) {
									Log.e(TAG, "Tweet not found id = " + tweet.getId());
									return;
								}
								// The fetched status is stored before applyActionColors, because
								// that method reads its flags from getTwitterTweet.
								tweet.setTwitterTweet(response.body().get(0));
								getOuter().applyActionColors(tweet);
						
								tweet.setNumLikes(tweet.getTwitterTweet().f.intValue());
								// The count views are written only when the version code equals
								// 597. The label becomes LIKE for exactly one like and LIKES
								// otherwise, for example LIKES for 0 or 2.
								if (GameConfig.getVersionCode(context) == 597L) {
									String likesString = StringUtils.formatCount(tweet.getNumLikes());
			    					likesCountView.setText(likesString);
			    					twitterLikesView.setText(likesString);
			    					String likesLabel = "LIKE";
			    					if (tweet.getNumLikes() != 1) {
			    						likesLabel += "S";
			    					}
			    					likeLabelView.setText(likesLabel);
			    					retweetsCountView.setText(StringUtils.formatCount(tweet.getNumRetweets()));
			    				}
								tweet.setNumRetweets(tweet.getTwitterTweet().v);
							}
						});
						
						// This toast appears as soon as the post succeeds, before the follow-up
						// lookup has returned.
						Toast.makeText(context, "Reply posted to Twitter", Toast.LENGTH_SHORT).show();
					}
					
				});
				

			}
		}
		
		/**
		 * The session check decides the path: a null session sends the user to signIn and no
		 * dialog is built.
		 */
		@Override
		public void onClick(View v) {
			TwitterSession session = TwitterCore.j().k().d();
			if (session != null) {
				final EditText editText = new EditText(context);
		        editText.setSingleLine();
		        // The EditText is wrapped in a FrameLayout so that its FrameLayout.LayoutParams
		        // margins take effect; the margin comes from R.dimen.twitter_reply_margin through
		        // ScreenMetrics.dipToPixels and is applied on the left and right.
		        FrameLayout container = new FrameLayout(context);
		        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        int margin = (int) ScreenMetrics.dipToPixels(context, context.getResources().getDimension(R.dimen.twitter_reply_margin));
		        params.setMargins(margin, 0, margin, 0);
		        editText.setLayoutParams(params);
		        container.addView(editText);
		        
				replyDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.twitter_reply_title)
				.setNegativeButton(android.R.string.cancel, null)
				.setView(container)
				.setPositiveButton(R.string.twitter_reply_confirm, (dialog, whichButton) -> postReply(editText, dialog, whichButton))
				.create();
				
				replyDialog.show();

			} else {
				signIn();
			}
		}
		
		/**
		 * Returns the enclosing holder so the nested SDK callbacks can call its applyActionColors.
		 */
		final TweetViewHolder getOuter() {
			return TweetViewHolder.this;
		}
		
	}
	
	/**
	 * Toggles a retweet according to flag w of the attached status: when w is false it retweets,
	 * otherwise it undoes the retweet.
	 */
	private class RetweetClickListener implements View.OnClickListener {

		private Tweet tweet;

		public RetweetClickListener(Tweet tweet) {
			this.tweet = tweet;
		}
		
		@Override
		public void onClick(View v) {
			TwitterSession session = TwitterCore.j().k().d();
			if (session != null) {
				final TwitterApiClient twitterApiClient = TwitterCore.j().d();
				// When no status is attached yet, getTwitterTweet is null, so this test fails and
				// the undo branch runs.
				if (tweet.getTwitterTweet() != null && !tweet.getTwitterTweet().w) {
					// Retweet
					Call<com.twitter.sdk.android.core.models.o> retweetCall = twitterApiClient.i().retweet(tweet.getId(), true);
					retweetCall.enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.o>() {

						@Override
						public void failure(
								TwitterException exception) {
							Log.e(TAG, failureMessage(exception));
						}

						@Override
						public void success(
								Result<com.twitter.sdk.android.core.models.o> result) {
							Log.d(TAG, "Retweeted a twitter status");
							
							// The status returned by retweet replaces the stored one, and the
							// retweet count is taken from its v field before the listener is told.
							tweet.setTwitterTweet(result.a);
							getOuter().applyActionColors(tweet);	
						
							tweet.setNumRetweets(result.a.v);
							if (GameConfig.getVersionCode(context) == 597L) {
								retweetsCountView.setText(StringUtils.formatCount(tweet.getNumRetweets()));
							}
							
							timelineListener.onItemLoaded(tweet);
							
							Toast.makeText(context, "Successfully retweeted to Twitter", Toast.LENGTH_SHORT).show();
						}
						
					});
					
				} else {
					// Undo retweet
					Call<com.twitter.sdk.android.core.models.o> unretweetCall = twitterApiClient.i().unretweet(tweet.getId(), true);
					// The unretweet response itself is ignored; on success the tweet is looked up
					// again so the stored status, colors and count come from a fresh copy.
					unretweetCall.enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.o>() {

						@Override
						public void failure(
								TwitterException exception) {
							Log.e(TAG, failureMessage(exception));
						}

						@Override
						public void success(
								Result<com.twitter.sdk.android.core.models.o> result) {
							
							StatusesService twitterService = TwitterCore.j().d().i();
							
							Call<List<com.twitter.sdk.android.core.models.o>> call = 
							twitterService.lookup(String.valueOf(tweet.getId()) , false, true, false);
							call.enqueue(new Callback<List<com.twitter.sdk.android.core.models.o>>() {
							
								
								@Override
								public void onFailure(Call<List<com.twitter.sdk.android.core.models.o>> call, Throwable t) {
									Log.e(TAG, t.getMessage());
								}

								@Override
								public void onResponse(Call<List<com.twitter.sdk.android.core.models.o>> call, Response<List<com.twitter.sdk.android.core.models.o>> response) {
									// If the lookup returns nothing, only an error is logged; the
									// listener is not notified and no toast appears.
									if (response.body() != null && response.body().size() > 0) {
										tweet.setTwitterTweet(response.body().get(0));
										Log.d(TAG, "Removed a retweet");
										getOuter().applyActionColors(tweet);
										
										tweet.setNumRetweets(tweet.getTwitterTweet().v);
										if (GameConfig.getVersionCode(context) == 597L) {
											retweetsCountView.setText(StringUtils.formatCount(tweet.getNumRetweets()));
										}
										
										timelineListener.onItemLoaded(tweet);
										
										Toast.makeText(context, "Successfully removed retweet", Toast.LENGTH_SHORT).show();
									} else {
										Log.e(TAG, "Tweet not found id = " + tweet.getId());
									}
								}
							});
						}
						
					});
				}
			} else {
				signIn();
			}
		}
		
		final TweetViewHolder getOuter() {
			return TweetViewHolder.this;
		}
		
	}
	
	/**
	 * Toggles a like according to flag g of the attached status, using the create and destroy
	 * calls of twitterApiClient.e(); as with retweet, a null status falls through to the undo
	 * branch.
	 */
	private class LikeClickListener implements View.OnClickListener {

		private Tweet tweet;

		public LikeClickListener(Tweet tweet) {
			this.tweet = tweet;
		}
		
		@Override
		public void onClick(View v) {
			TwitterSession session = TwitterCore.j().k().d();
			if (session != null) {
				final TwitterApiClient twitterApiClient = TwitterCore.j().d();
				// Session check mirrors the other listeners: no session means signIn and no
				// request.
				if (tweet.getTwitterTweet() != null && !tweet.getTwitterTweet().g) {
					// Like
					Call<com.twitter.sdk.android.core.models.o> favoriteCall = twitterApiClient.e().create(tweet.getId(), false);
					favoriteCall.enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.o>() {

						@Override
						public void failure(
								TwitterException exception) {
							Log.e(TAG, failureMessage(exception));
						}

						@Override
						public void success(
								Result<com.twitter.sdk.android.core.models.o> result) {
							Log.d(TAG, "Liked a twitter status");
							
							// The returned status replaces the stored one, so the colors applied
							// next reflect the new like state.
							tweet.setTwitterTweet(result.a);
							getOuter().applyActionColors(tweet);
							
							tweet.setNumLikes(result.a.f.intValue());
							
							// Same 597-only update as in the reply lookup: both like count views
							// share one formatted string, and the label reads LIKE only for
							// exactly one like.
							if (GameConfig.getVersionCode(context) == 597L) {
								String likesString = StringUtils.formatCount(tweet.getNumLikes());
		    					likesCountView.setText(likesString);
		    					twitterLikesView.setText(likesString);
		    					String likesLabel = "LIKE";
		    					if (tweet.getNumLikes() != 1) {
		    						likesLabel += "S";
		    					}
		    					likeLabelView.setText(likesLabel);
		    				}
							
							timelineListener.onItemLoaded(tweet);
						}
						
					});
					
				} else {
					// Undo like
					Call<com.twitter.sdk.android.core.models.o> unfavoriteCall = twitterApiClient.e().destroy(tweet.getId(), false);
					// After a successful destroy the response is not used; a lookup fetches the
					// status again before colors and counts change.
					unfavoriteCall.enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.o>() {

						@Override
						public void failure(
								TwitterException exception) {
							Log.e(TAG, failureMessage(exception));
						}

						@Override
						public void success(
								Result<com.twitter.sdk.android.core.models.o> result) {
							
							StatusesService twitterService = TwitterCore.j().d().i();
							
							Call<List<com.twitter.sdk.android.core.models.o>> call = 
							twitterService.lookup(String.valueOf(tweet.getId()) , false, true, false);
							call.enqueue(new Callback<List<com.twitter.sdk.android.core.models.o>>() {
							
								
								@Override
								public void onFailure(Call<List<com.twitter.sdk.android.core.models.o>> call, Throwable t) {
									Log.e(TAG, t.getMessage());
								}

								@Override
								public void onResponse(Call<List<com.twitter.sdk.android.core.models.o>> call, Response<List<com.twitter.sdk.android.core.models.o>> response) {
									// On an empty lookup result the tweet keeps its old status and
									// counts, and only the error is logged.
									if (response.body() != null && response.body().size() > 0) {
										tweet.setTwitterTweet(response.body().get(0));
										Log.d(TAG, "Unliked a twitter status");
										getOuter().applyActionColors(tweet);
										
										tweet.setNumLikes(tweet.getTwitterTweet().f.intValue());
										
										if (GameConfig.getVersionCode(context) == 597L) {
											String likesString = StringUtils.formatCount(tweet.getNumLikes());
					    					likesCountView.setText(likesString);
					    					twitterLikesView.setText(likesString);
					    					String likesLabel = "LIKE";
					    					if (tweet.getNumLikes() != 1) {
					    						likesLabel += "S";
					    					}
					    					likeLabelView.setText(likesLabel);
					    				}
										
										timelineListener.onItemLoaded(tweet);
									} else {
										Log.e(TAG, "Tweet not found id = " + tweet.getId());
									}
								}
							});
						}
						
					});
				}
			} else {
				signIn();
			}
		}
		
		final TweetViewHolder getOuter() {
			return TweetViewHolder.this;
		}
		
	}

	/**
	 * Finds the views for the layout given by viewType and stores the collaborators. For viewType
	 * 0 the like, retweet, comment and no-media views stay null; for any other value besides 0 and
	 * 1 only the shared action and media views are found.
	 */
	public TweetViewHolder(Context context, View rowView, boolean showLabel, Team team, boolean setOnClick, int viewType, com.twitter.sdk.android.core.identity.g twitterAuthClient, ResultListener timelineListener) {
		super(rowView, viewType);
		
		// Comment rotation is held while the row is off screen and picked up again when it returns.
		rowView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				if (commentsRotating && handler != null && rotationTask != null) {
					handler.removeCallbacks(rotationTask);
					handler.post(rotationTask);
				}
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (handler != null && rotationTask != null) {
					handler.removeCallbacks(rotationTask);
				}
			}
		});
		
		// viewType 0 rows look up the username view, which the viewType 1 layout does not use.
		if (viewType == 0) {
			socialIcon = (ImageView)rowView.findViewById(R.id.twitter_round);
			usernameView = (TextView)rowView.findViewById(R.id.twitter_username);
			messageView = (TextView)rowView.findViewById(R.id.news_text);
			
			timeView = (TextView)rowView.findViewById(butterknife.R.id.time);
			mediaImage = (ImageView)rowView.findViewById(R.id.user_img);
		} else if (viewType == 1) {
			
			socialIcon = (ImageView)rowView.findViewById(R.id.social_icon);
			mediaImage = (ImageView)rowView.findViewById(R.id.image);
			messageView = (TextView)rowView.findViewById(R.id.message);
			timeView = (TextView)rowView.findViewById(R.id.ago);
			viewOnTwitterButton = rowView.findViewById(R.id.btn_view_on_twitter);
			
			likesCountView = (TextView)rowView.findViewById(R.id.num_likes);
			likeLabelView = (TextView)rowView.findViewById(R.id.like_label);
			messageNoMediaView = (TextView)rowView.findViewById(R.id.message_no_media);
			noMediaContainer = rowView.findViewById(R.id.message_no_media_container);
			twitterLikesView = (TextView)rowView.findViewById(R.id.twitter_num_likes);
			retweetsCountView = (TextView)rowView.findViewById(R.id.twitter_num_retweets);
			commentsCountView = (TextView)rowView.findViewById(R.id.num_comments_noclick);
			commentLabelView = (TextView)rowView.findViewById(R.id.comment_label_noclick);
			commentsLabelView = rowView.findViewById(R.id.label_comments_noclick);
			commentsView = rowView.findViewById(R.id.comments_view);
			commentContainer1 = rowView.findViewById(R.id.comment_container_1);
			commentContainer2 = rowView.findViewById(R.id.comment_container_2);
			commentUsername1 = (TextView)rowView.findViewById(R.id.comment_username_1);
			commentUsername2 = (TextView)rowView.findViewById(R.id.comment_username_2);
			commentText1 = (TextView)rowView.findViewById(R.id.comment_text_1);
			commentText2 = (TextView)rowView.findViewById(R.id.comment_text_2);
			roundedContainer  = (RoundedLinearLayout)rowView.findViewById(R.id.rounded_container);
			// Corner radii are set only on the dark platform, with the larger values used when the
			// version code equals 597.
			if (GameConfig.getPlatform(context).equals("dark")) {
	    		if (GameConfig.getVersionCode(context) == 597L) {
	    			roundedContainer.setCornerRadii(50, 50, 150, 150);
	    		} else {
	    			roundedContainer.setCornerRadii(15, 15, 75, 75);
	    		}
	    	}
		
		}
		
		replyIcon = (ImageView)rowView.findViewById(R.id.ic_twitter_reply);
		retweetIcon = (ImageView)rowView.findViewById(R.id.ic_twitter_retweet);
		likeIcon = (ImageView)rowView.findViewById(R.id.ic_twitter_like);
		
		
		
		// The reply, retweet and like text views are found only off the dark platform;
		// applyActionColors touches them only in its non-dark branch, so they are never read while
		// null.
		if (!GameConfig.getPlatform(context).equals("dark")) {
			replyText = (TextView)rowView.findViewById(R.id.btn_twitter_reply_txt);
			retweetText = (TextView)rowView.findViewById(R.id.btn_twitter_retweet_txt);
			likeText = (TextView)rowView.findViewById(R.id.btn_twitter_like_txt);
		}
		
		replyButton = rowView.findViewById(R.id.btn_twitter_reply);
		retweetButton = rowView.findViewById(R.id.btn_twitter_retweet);
		likeButton = rowView.findViewById(R.id.btn_twitter_like);
		
		gifView = (GifView)rowView.findViewById(R.id.gif);
		videoView = (InlineVideoView)rowView.findViewById(R.id.video);
		videoContainer = (ViewGroup)rowView.findViewById(R.id.video_container);
		videoImage = (ImageView)rowView.findViewById(R.id.video_image);
		
		// Stores the inner row view under R.id.row_timeline_tweet, replacing the constructor
		// argument for click handling.
		this.rowView = rowView.findViewById(R.id.row_timeline_tweet);
				
		this.context = context;
		this.team = team;
		this.openDetailsOnClick = setOnClick;
		this.twitterAuthClient = twitterAuthClient;
		this.timelineListener = timelineListener;
	}
	
	@Override
	public void onError(String errorMessage) {
		Log.e(TAG, errorMessage);
	}

	@Override
	public void onTokenReceived(TwitterSession session, String email) {
		LoginSignupActivity.showEmailRequestDialog(this, session, email, context);
	}

	@Override
	public void onUserLoaded(User user) {
		// After the app user loads, notification settings are synced for the context.
		NotificationHelper.syncNotificationSettings(context);
	}
	
	/**
	 * Passing true mutes the video and false unmutes it; the flag is stored afterwards for
	 * toggleVideo to invert.
	 */
	public void setVideoPlaying(boolean bool) {
		if (bool) {
			videoView.mute();
		} else {
			videoView.unmute();
		}
		videoPlaying = bool;
	}
		
	private void openTweetExternally(final Tweet tweet, View view) {
    	try {
    		// Check if Twitter app is installed
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://status?id=" + tweet.getId())));
    	} catch (ActivityNotFoundException exception) {
    		// Open in Web
    		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + tweet.getUsername() + "/status/" + tweet.getId())));
    	}
    }
		
	/**
	 * Differs from openMediaDetails by adding the "type" extra set to "model" and by sending the
	 * timeline item passed in rather than the item field.
	 */
	private void openTweetDetails(final Tweet tweet, TimelineItem tweetItem, View view) {
    	Intent intent = new Intent(context, TweetDetailsActivity.class);
    	intent.putExtra("tweet", (Parcelable) tweet);
    	intent.putExtra("team", (Parcelable) team);
    	intent.putExtra("type", "model");
        intent.putExtra("timeline_item", (Parcelable) tweetItem);
    	context.startActivity(intent);
    }
	
	/**
	 * Each tap on the video flips the stored flag, so taps alternate between muting and unmuting.
	 */
	private void toggleVideo(View view) {
        setVideoPlaying(!videoPlaying);
    }
	
	/**
	 * Used as the image click target for viewType 1 rows that open details; it adds the "type"
	 * extra and sends the item field.
	 */
	private void openVideoDetails(final Tweet tweet, View view) {
    	Intent intent = new Intent(context, TweetDetailsActivity.class);
    	intent.putExtra("tweet", (Parcelable) tweet);
    	intent.putExtra("team", (Parcelable) team);
    	intent.putExtra("type", "model");
    	intent.putExtra("timeline_item", (Parcelable) item);
    	context.startActivity(intent);
    }
	
	/**
	 * Used as the image click target for other row types that open details; unlike the two methods
	 * above it sends no "type" extra.
	 */
	private void openMediaDetails(final Tweet tweet, View view) {
    	Intent intent = new Intent(context, TweetDetailsActivity.class);
    	intent.putExtra("tweet", (Parcelable) tweet);
    	intent.putExtra("team", (Parcelable) team);
        intent.putExtra("timeline_item", (Parcelable) item);
    	context.startActivity(intent);
    }
		
	/**
	 * Opens ImageActivity with the image address captured when the media was bound.
	 */
	private void openImage(String imageUrl, View view) {
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("image_url", imageUrl);

        context.startActivity(intent);
	}
		
	/**
	 * Authorizes through twitterAuthClient; on success, an app account that is already logged in
	 * gets a TwitterLinkTask, and otherwise the sign-up task below runs. Authorization failure is
	 * ignored.
	 */
	private void signIn() {
		twitterAuthClient.authorize((Activity)context,
        new com.twitter.sdk.android.core.Callback<TwitterSession>() {
        	
            @Override
            public void success(Result<TwitterSession> result) {
				MySeatApiClient apiClient = MySeatApiClient.getInstance(context);
            	if (apiClient.isLoggedIn()) {
            		signUpTask = new TwitterLinkTask(context, result);
            		signUpTask.execute();
            	} else {
            		signUpTask = new AsyncTask<Void, Void, MySeatApiException>() {
            			
            			@Override
            			protected void onPreExecute() {
            				// Runs on the UI thread before the background work; the dialog is
            				// cancelable, and cancelling it calls onCancelRequested.
            				progressDialog = ProgressDialog.show(context, "","Signing up...");
            				progressDialog.setOnCancelListener((dialog) -> onCancelRequested(dialog));
            				progressDialog.setCancelable(true);
            				super.onPreExecute();
            			}

            			@Override
            			protected MySeatApiException doInBackground(Void... params) {
            				// Clearing the field at the start of background work means a later
            				// dialog cancel finds null in onCancelRequested and cancels nothing.
            				signUpTask = null;
            				
            				try {
								// A MySeatApiException is returned rather than thrown so that
								// onPostExecute can report it on the UI thread; the finally block
								// dismisses the progress dialog on success and on failure.
								MySeatApiClient.getInstanceWithTask(context, this).loginWithTwitter2(result.a, TweetViewHolder.this);
							} catch (MySeatApiException exception) {
								return exception;
							} finally {
								progressDialog.dismiss();
							}
            				
            				return null;
            			}
            			
            			@Override
            			protected void onPostExecute(MySeatApiException exception) {
            				// On a failed sign-up, TwitterCore.j().k().a() runs before the error
            				// dialog, which shows the exception's message and an OK button that
            				// does nothing.
            				if (exception != null) {
            					// Log out of current session and notify user
            					TwitterCore.j().k().a();
            					new AlertDialog.Builder(context)
            					.setTitle("Error")
            					.setMessage(exception.getMessage())
            					.setPositiveButton("OK", (dialog, which) -> {/* Do nothing */})
            					.show();
            			    }
            				
            				// The menu is refreshed whether or not sign-up failed, and only when
            				// the context is one of these two host activities.
            				if (context instanceof SlidingMenuHostActivity) {
            					((SlidingMenuHostActivity)context).getSlidingMenu().updateMenuItems();
            				} else if (context instanceof MainActivity) {
            					((MainActivity)context).getMenuFragment().rebuildMenu();
            				}
            			}

            			private void onCancelRequested(DialogInterface dialog) {
            				if (signUpTask != null) {
            					signUpTask.cancel(true);
            				}
            			}
            		};
            		signUpTask.execute();  
            	} 
            }

            // Authorization failure is dropped silently, so the user sees no message.
            @Override
            public void failure(TwitterException e) {
            	// Ignore
            }


        });
	}
		
	/**
	 * Passes null through unchanged; any other text goes through TextUtils.htmlEncode.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Twitter's own error message for an API error, else the exception's message (or "null").
	 */
	private static String failureMessage(TwitterException exception) {
		return exception instanceof TwitterApiException ? ((TwitterApiException)exception).getErrorMessage() : String.valueOf(exception.getMessage());
	}
		
	/**
	 * Hides every media view first, so a recycled row never keeps the previous tweet's image, GIF
	 * or video; later steps show only what this tweet has.
	 */
	private void bindTweetContent(final Tweet tweet) {
		mediaImage.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		videoContainer.setVisibility(View.GONE);
        
        if (viewType == 1) {
        	// viewType 1 text views get fonts loaded from the app's assets on each call.
        	Typeface faceBook = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
        	messageView.setTypeface(faceBook);
        	Typeface faceLight = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-light-opentype.otf");
        	Typeface faceBold = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-bold-opentype.otf");
        	timeView.setTypeface(faceLight);
        	likesCountView.setTypeface(faceBold);
        	likeLabelView.setTypeface(faceLight);
        	
        	// The rounded container stays hidden unless an entity image is displayed below.
        	roundedContainer.setVisibility(View.GONE);
        }
		
		videoPlaying = true;
				
		videoView.setOnClickListener((v) -> toggleVideo(v));
		
		// The tweet text is HTML-encoded before any markup is added, so characters such as '<' or
		// '&' in the tweet show as text and are not parsed by Html.fromHtml. For example, "a&b"
		// becomes "a&amp;b".
		String messageText = htmlEncode(tweet.getText());
        // Newlines become <br /> because Html.fromHtml treats raw newlines as whitespace.
        messageText = messageText.replace("\n", "<br />");
        
        // The first extended entity that is a video or GIF, in list order, wins and ends the loop;
        // for [photo, gif, video] the GIF is chosen. noMedia turns false only when such an entity
        // is found.
        boolean noMedia = true;
        ExtendedEntities bestVideo = null;
        if (tweet.getExtendedEntities() != null && tweet.getExtendedEntities().size() > 0) {
        	for (ExtendedEntities extended : tweet.getExtendedEntities()) {
        		if (extended.isVideo() || extended.isGif()) {
        			bestVideo = extended;
        			noMedia = false;
        			break;
        		}
        	}
        }
        
        boolean displayMessage = false;
        boolean mediaDisplayed = false;
        
        if (tweet.getEntities() != null) {
	        Entities entities = tweet.getEntities();
	        if (entities.getUrls() != null) {
		        // Each short link is replaced by an anchor to the expanded address showing the
		        // display text. The search string is encoded too, because the message text is
		        // already encoded; String.replace changes every occurrence.
		        for (Url url : entities.getUrls()) {
		        	String formattedURL = "<a href=\"" + htmlEncode(url.getExpandedUrl()) + "\">" + htmlEncode(url.getDisplayUrl()) + "</a>";
					messageText = messageText.replace(htmlEncode(url.getUrl()), formattedURL);
		        }
	        }
	        if (entities.getMedias() != null) {
		        for (Media media : entities.getMedias()) {
		           	String formattedURL = "<a href=\"" + htmlEncode(media.getUrl().getExpandedUrl()) + "\">" + htmlEncode(media.getUrl().getDisplayUrl()) + "</a>";
		        	messageText = messageText.replace(htmlEncode(media.getUrl().getUrl()), formattedURL);
		        	
		        	// An image is shown only when no video or GIF was found, and only for the
		        	// first media entity; every media entity still gets its link replaced and sets
		        	// displayMessage.
		        	if (noMedia && !mediaDisplayed) {
		        		String imageUrl = media.getLargeImage().getSourceURL();
		        		
		        		RequestCreator requestCreator = Picasso.get().load(media.getLargeImage().getSourceURL());
		            	// fit().centerCrop() is used only when the layout already asks for
		            	// CENTER_CROP; otherwise Picasso loads the image unscaled into the view.
		            	if (mediaImage.getScaleType() == ImageView.ScaleType.CENTER_CROP) {
		            		requestCreator.fit().centerCrop().into(mediaImage);
		            	} else {
		            		requestCreator.into(mediaImage);
		            	}
		        	
		            	if (viewType == 1) {
		            		viewOnTwitterButton.setVisibility(View.VISIBLE);
		            		roundedContainer.setVisibility(View.VISIBLE);
		        		}
		            	
		            	mediaImage.setVisibility(View.VISIBLE);
		            	mediaImage.setTag(media.getUrl().getExpandedUrl());
		            	
		        		// With details enabled, viewType 1 images open through openVideoDetails
		        		// and other rows through openMediaDetails; without details the image
		        		// viewer opens on the large image address.
		        		if (openDetailsOnClick) {
		        			if (viewType == 1) {
			        			mediaImage.setOnClickListener((v) -> openVideoDetails(tweet, v));
			        		} else {
			        			mediaImage.setOnClickListener((v) -> openMediaDetails(tweet, v));
			        		}
		        		} else {
		        			mediaImage.setOnClickListener((v) -> openImage(imageUrl, v));
		        		}
		        		
		        		mediaDisplayed = true;
		        	}
		        	
		        	displayMessage = true;
		        }
	        }
        }
                
        // bestVideo is non-null exactly when noMedia is false, since the search above sets both
        // together.
        if (bestVideo != null && !noMedia) {
        	if (bestVideo.isGif()) {
        		
        		// A GIF plays from the extended entity's media address in gifView, and the tweet
        		// is marked as GIF rather than video.
        		videoUri = Uri.parse(bestVideo.getMediaUrl());
        		
        		gifView.setVisibility(View.VISIBLE);
        		gifView.setDataUri(videoUri);
        		
        		tweet.setIsGif(true);
				tweet.setIsVideo(false);
        		
        		if (viewType == 1) {
        			viewOnTwitterButton.setVisibility(View.VISIBLE);
        		}
        		
        	} else if (bestVideo.isVideo()) {
        		tweet.setIsVideo(true);
				tweet.setIsGif(false);
        		
        		// Picks the MP4 variant with the highest bitrate and ignores variants with other
        		// endings. Example: variants at 832000 and 2176000 both ending in .mp4 yield
        		// 2176000; on equal bitrates the first stays, since the test is strictly
        		// less-than.
        		Variant bestVariant = null;
				
				for (Variant variant : bestVideo.getVideoInfo().getVariants()) {
					if (variant.getUrl().endsWith(".mp4")) {
						if (bestVariant == null || bestVariant.getBitrate() < variant.getBitrate()) {
							bestVariant = variant;
						}
					}
				}
				
				if (bestVariant != null) {
					videoUri = Uri.parse(bestVariant.getUrl());
				}
				
				// The video container, its thumbnail from the entity's media address and the video
				// source are set only when an address is available.
				if (videoUri != null) {
		        	videoContainer.setVisibility(View.VISIBLE);
		        	Picasso.get().load(bestVideo.getMediaUrl()).into(videoImage);
		        	videoView.setDataUri(videoUri);

		        	if (viewType == 1) {
			        	viewOnTwitterButton.setVisibility(View.VISIBLE);
		        	}
				}
        	}

        	// Any video or GIF marks the message for display next to the media, even if no
        	// container was shown.
        	displayMessage = true;
        }
        
        // viewType 1 rows carry two text views: messageView beside media and the no-media
        // container when there is none. Both get the text, and displayMessage decides which one is
        // visible.
        if (viewType == 1) {
	        messageNoMediaView.setText(Html.fromHtml(messageText));
	        messageView.setText(Html.fromHtml(messageText));
	        if (displayMessage) {
	        	messageView.setVisibility(View.VISIBLE);
	        	noMediaContainer.setVisibility(View.GONE);
	        } else {
	        	messageView.setVisibility(View.GONE);
			    noMediaContainer.setVisibility(View.VISIBLE);
	        }
        } else {
	        messageView.setText(Html.fromHtml(messageText));
	        messageView.setVisibility(View.VISIBLE);	       
	        // The guard is needed because the no-media container is found only for viewType 1, so
	        // it is null here for viewType 0.
	        if (noMediaContainer != null) {
	        	noMediaContainer.setVisibility(View.GONE);
	        } 
        } 
			
	}
	
	/**
	 * Cross-fades the tweet's comments between two containers: each run fills the hidden container
	 * with the next comment, moves and fades it in, fades the other out, then reschedules itself.
	 */
	private class CommentRotator implements Runnable {
		
		private boolean showFirst = true;
		private Tweet tweet;
		private int index;
		
		public CommentRotator(Tweet tweet) {	
			this.tweet = tweet;
			// Starting at -1 makes the first run show comment 0. With three comments the sequence
			// is 0, 1, 2, 0, and so on, by the modulo below; bind starts rotation only when the
			// list is non-empty, so the modulo never divides by zero.
			index = -1;
		}
		
		@Override
		public void run() {
			if (commentsRotating) {
				index = (index+1)%tweet.getTwitterComments().size();
				if (showFirst) {
					commentUsername2.setText(tweet.getTwitterComments().get(index).first);
					commentText2.setText(tweet.getTwitterComments().get(index).second);
					
					// The incoming container starts one parent height above its place, since a
					// negative Y delta moves it up, and moves into place while fading in over 500
					// ms.
					TranslateAnimation slideUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, 
							  																 TranslateAnimation.RELATIVE_TO_SELF, 0f, 
							  																 TranslateAnimation.RELATIVE_TO_PARENT, -1f,
							  																 TranslateAnimation.RELATIVE_TO_SELF, 0f); 
					slideUp.setDuration(500); 
					
					AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
					alphaIn.setDuration(500);
					
					// The set shares its interpolator with both children, and its own 500 ms
					// duration applies to them.
					final AnimationSet animation = new AnimationSet(true); 
					animation.addAnimation(slideUp);
					animation.addAnimation(alphaIn);
					animation.setDuration(500);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.setAnimationListener(new Animation.AnimationListener() {
	
						@Override
						public void onAnimationStart(Animation animation) {
							commentContainer2.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
					});
					
					AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
					alphaOut.setDuration(500);
					alphaOut.setInterpolator(new AccelerateDecelerateInterpolator());
					alphaOut.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						// Container 1 is hidden only after its fade-out finishes, so both
						// containers are visible during the swap.
						@Override
						public void onAnimationEnd(Animation animation) {
							commentContainer1.setVisibility(View.GONE);
						}
					});
					
					
					commentContainer2.setVisibility(View.VISIBLE);
					commentContainer2.startAnimation(animation);
					commentContainer1.startAnimation(alphaOut);
				} else {
					commentUsername1.setText(tweet.getTwitterComments().get(index).first);
					commentText1.setText(tweet.getTwitterComments().get(index).second);
					
					TranslateAnimation slideUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, 
							   TranslateAnimation.RELATIVE_TO_SELF, 0f, 
							   TranslateAnimation.RELATIVE_TO_PARENT, -1f,
							   TranslateAnimation.RELATIVE_TO_SELF, 0f); 
					slideUp.setDuration(500); 
					
					AlphaAnimation alphaIn = new AlphaAnimation(0.0f, 1.0f);
					alphaIn.setDuration(500);
					
					final AnimationSet animation = new AnimationSet(true); 
					animation.addAnimation(slideUp);
					animation.addAnimation(alphaIn);
					animation.setDuration(500);
					animation.setInterpolator(new AccelerateDecelerateInterpolator());
					animation.setAnimationListener(new Animation.AnimationListener() {
	
						@Override
						public void onAnimationStart(Animation animation) {
							commentContainer1.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
					});
					
					AlphaAnimation alphaOut = new AlphaAnimation(1.0f, 0.0f);
					alphaOut.setDuration(500);
					alphaOut.setInterpolator(new AccelerateDecelerateInterpolator());
					alphaOut.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							commentContainer2.setVisibility(View.GONE);
						}
					});
					
					
					commentContainer1.setVisibility(View.VISIBLE);
					commentContainer1.startAnimation(animation);
					commentContainer2.startAnimation(alphaOut);
				}
				// Flipping showFirst makes the next run fill and reveal the other container; the
				// next run is posted 5000 ms later.
				showFirst = !showFirst;
				handler.postDelayed(rotationTask, 5000);
			} else {
				// When rotation is off, pending runs are removed and nothing is rescheduled.
				handler.removeCallbacks(this);
			}
		}
	};
	
	/**
	 * Created in startCommentRotation with the no-argument Handler constructor, which binds it to
	 * the looper of the calling thread.
	 */
	private Handler handler;
	private boolean commentsRotating = false;
	private Runnable rotationTask;
	
	/**
	 * Cancels any earlier rotator's pending posts before replacing it, so a rebound row never runs
	 * two rotators. A new Handler and CommentRotator are made on each call, and the first run is
	 * posted at once.
	 */
	public void startCommentRotation(Tweet tweet) {
		if (handler != null && rotationTask != null) {
			handler.removeCallbacks(rotationTask);
		}
		handler = new Handler();
		rotationTask = new CommentRotator(tweet);
		commentsRotating = true;
		handler.post(rotationTask);
	}
	
	/**
	 * Colors the action icons from the attached status: flag w selects the retweet colors and flag
	 * g the like colors. With no status, both get the default color, timeline_theme on the dark
	 * platform and grey60 elsewhere.
	 */
	private void applyActionColors(Tweet tweet) {
		if (GameConfig.getPlatform(context).equals("dark")) {
			DrawableTinter.tintImageView(context, replyIcon, R.color.timeline_theme);
		
			if (tweet.getTwitterTweet() != null && tweet.getTwitterTweet().w) {
				DrawableTinter.tintImageView(context, retweetIcon, R.color.tweet_retweeted_color);
				retweetsCountView.setTextColor(context.getResources().getColor(R.color.tweet_retweeted_color));
			} else {
				DrawableTinter.tintImageView(context, retweetIcon, R.color.timeline_theme);
				retweetsCountView.setTextColor(context.getResources().getColor(R.color.timeline_theme));
			}
			
			if (tweet.getTwitterTweet() != null && tweet.getTwitterTweet().g) {
				DrawableTinter.tintImageView(context, likeIcon, R.color.tweet_liked_color);
				twitterLikesView.setTextColor(context.getResources().getColor(R.color.tweet_liked_color));
			} else {
				DrawableTinter.tintImageView(context, likeIcon, R.color.timeline_theme);
				twitterLikesView.setTextColor(context.getResources().getColor(R.color.timeline_theme));
			}
		} else {
			// Off the dark platform the label text views are colored in place of the count views,
			// matching the constructor, which finds them only there.
			DrawableTinter.tintImageView(context, replyIcon, R.color.grey60);
			replyText.setTextColor(context.getResources().getColor(R.color.grey60));
			
			if (tweet.getTwitterTweet() != null && tweet.getTwitterTweet().w) {
				DrawableTinter.tintImageView(context, retweetIcon, R.color.tweet_retweeted_color);
				retweetText.setTextColor(context.getResources().getColor(R.color.tweet_retweeted_color));
			} else {
				DrawableTinter.tintImageView(context, retweetIcon, R.color.grey60);
				retweetText.setTextColor(context.getResources().getColor(R.color.grey60));
			}
			
			if (tweet.getTwitterTweet() != null && tweet.getTwitterTweet().g) {
				DrawableTinter.tintImageView(context, likeIcon, R.color.tweet_liked_color);
				likeText.setTextColor(context.getResources().getColor(R.color.tweet_liked_color));
			} else {
				DrawableTinter.tintImageView(context, likeIcon, R.color.grey60);
				likeText.setTextColor(context.getResources().getColor(R.color.grey60));
			}
		}
		
	}
	
	@Override
	public void bind(TimelineItem timelineItem) {
		// The item is stored and linked to this holder before the null check, so even a timeline
		// item without a tweet is recorded.
		this.item = timelineItem;
		timelineItem.setViewHolder(this);
			
		Tweet tweet = timelineItem.getTweet();
		
		if (tweet == null) {
			return;
		}
		
		if (messageNoMediaView != null) {
			// LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
			messageNoMediaView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		messageView.setMovementMethod(LinkMovementMethod.getInstance());
				
		if (viewType == 0) {
			// The drawable is tinted and then set back on the same view.
			Drawable drawable = DrawableTinter.tint(socialIcon.getDrawable(), context.getResources().getColor(R.color.tweet_logo_color));
			socialIcon.setImageDrawable(drawable);
			usernameView.setText("@" + tweet.getUsername());
			timeView.setText(DateUtils.formatRelativeTime(tweet.getDatetime(), context));
					
			bindTweetContent(tweet);
					
			TweetClickListener listener = new TweetClickListener(tweet, item.getId());
			messageView.setOnClickListener(listener);
			rowView.setOnClickListener(listener);
        
			// Make links clickable when the tweet carries no entities
			if (tweet.getEntities() == null) {
				// With entities present the links are already anchors from bindTweetContent, so
				// Linkify is applied only when there are none.
				Linkify.addLinks(messageView, Linkify.WEB_URLS);
			}
		} else if (viewType == 1) {
			DrawableTinter.tintImageView(context, socialIcon, R.color.top_left_video);
			
			timeView.setText(DateUtils.formatRelativeTime(tweet.getDatetime(), context));
			
			bindTweetContent(tweet);
			
			viewOnTwitterButton.setOnClickListener((v) -> openTweetExternally(tweet, v));
			
			// With details enabled, the text-only container opens the details screen; otherwise
			// the comment count and plural label are shown when comments exist.
			if (openDetailsOnClick) {
				noMediaContainer.setOnClickListener((v) -> openTweetDetails(tweet, timelineItem, v));
			} else {
				if (tweet.getTwitterComments().size() != 0) {
					commentsLabelView.setVisibility(View.VISIBLE);
					commentsCountView.setText(StringUtils.formatInt(tweet.getTwitterComments().size()));
					String commentLabel = context.getResources().getQuantityString(R.plurals.nb_comments_no_num, tweet.getTwitterComments().size());
					commentLabelView.setText(commentLabel.toUpperCase());
				}
			}
						
			String likesString = StringUtils.formatCount(tweet.getNumLikes());
			likesCountView.setText(likesString);		
			twitterLikesView.setText(likesString);
			// The plural label is chosen from the like count cast to int.
			String likesLabel = context.getResources().getQuantityString(R.plurals.nb_likes_no_num, (int)tweet.getNumLikes());
			likeLabelView.setText(likesLabel);
			
			retweetsCountView.setText(StringUtils.formatCount(tweet.getNumRetweets()));
			
			// Rotation starts only when there are comments; otherwise the comment area and both
			// containers are hidden.
			if (tweet.getTwitterComments().size() > 0) {
				commentsView.setVisibility(View.VISIBLE);
				startCommentRotation(tweet);
			} else {
				commentsView.setVisibility(View.GONE);
				commentContainer1.setVisibility(View.GONE);
				commentContainer2.setVisibility(View.GONE);
			}
		}
		
		// Runs only when no status is attached and a TwitterSession exists; the lookup result
		// supplies counts, is stored as the status, and recolors the actions. Without a session,
		// nothing is fetched.
		if (tweet.getTwitterTweet() == null) {
			TwitterSession session = TwitterCore.j().k().d();
			
		    if (session != null) {
		    	TwitterApiClient twitterApi = TwitterCore.j().d();
		    	
		    	StatusesService twitterService = twitterApi.i();
		    	Call<List<com.twitter.sdk.android.core.models.o>> call = 
				twitterService.lookup(String.valueOf(tweet.getId()) , false, true, false);
		    	call.enqueue(new Callback<List<com.twitter.sdk.android.core.models.o>>() {
				
					@Override
					public void onFailure(Call<List<com.twitter.sdk.android.core.models.o>> call, Throwable t) {
						Log.e(TAG, t.getMessage());
					}

					@Override
					public void onResponse(Call<List<com.twitter.sdk.android.core.models.o>> call, Response<List<com.twitter.sdk.android.core.models.o>> response) {
						if (response.body() != null && response.body().size() > 0) {
								tweet.setNumLikes(response.body().get(0).f.intValue());
								
								tweet.setNumRetweets(response.body().get(0).v);
								
								// Count views are refreshed from the lookup only when the version
								// code equals 597.
								if (GameConfig.getVersionCode(context) == 597L) {
									String likesString = StringUtils.formatCount(tweet.getNumLikes());
			    					likesCountView.setText(likesString);
			    					String likesLabel = context.getResources().getQuantityString(R.plurals.nb_likes_no_num, (int)tweet.getNumLikes());
			    					likeLabelView.setText(likesLabel);
			    					retweetsCountView.setText(StringUtils.formatCount(tweet.getNumRetweets()));
			    				}
								
								tweet.setTwitterTweet(response.body().get(0));
								applyActionColors(tweet);
							} else {
								Log.e(TAG, "Tweet not found id = " + tweet.getId());
							}
					}
				});
		    	
		    } 
		}
		
		// Applies colors at once from the current state, which is the default when no status is
		// attached; a pending lookup recolors later.
		applyActionColors(tweet);
		
		// New listeners are made on every bind so each captures this bind's tweet rather than one
		// from an earlier bind.
		replyButton.setOnClickListener(new ReplyClickListener(tweet));
		retweetButton.setOnClickListener(new RetweetClickListener(tweet));
		likeButton.setOnClickListener(new LikeClickListener(tweet));
	}
	
	@Override
	public void onSessionLoaded(TwitterSession session) {
		// Ignore
	}
}
