/*
 * Renders a model's comments into caller-supplied views and posts new comments to the server. The
 * two render methods clear the container, update the pluralized count label, and inflate rows from
 * comment_row_post. Each row shows the commenter's name in bold before the profanity-masked
 * message, the avatar, and a menu button. The add methods reject an empty body, then check login,
 * which shows a login dialog when it fails. They then call MySeatApiClient in an AsyncTask and
 * hand the updated model to the ResultListener on the main thread. The lastError field carries a
 * failure from a task's background thread to its onPostExecute, where it is read and cleared.
 */
package com.veltavo.android.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.commentmenu.CommentMenuClickListener;
import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.memory.MemoryDetailsActivity;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.News;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Video;
import com.veltavo.android.music.ExclusiveTrackDetailsActivity;
import com.veltavo.android.news.NewsDetailsActivity;
import com.veltavo.android.prediction.PredictionDetailsActivity;
import com.veltavo.android.promotions.SponsoredPostDetailsActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.sport.ScoringPlayDetailsActivity;
import com.veltavo.android.ui.UserNameClickListener;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ProfanityFilter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.Date;
import java.util.List;

/**
 * Keeps no comment list of its own: each render call reads the list from the ApiModel passed in
 * and rebuilds the container from scratch.
 */
public class CommentsBuilder {

    private LayoutInflater inflater;
    /**
     * Cleared and refilled by every render call; rows are appended in list order.
     */
    private LinearLayout commentsContainer;
    /**
     * Made visible when there is at least one comment; only renderLatestComment hides it for an
     * empty list.
     */
    private ViewGroup commentsSection;
    /**
     * Shows the pluralized comment count and is made visible by every render call, even for zero
     * comments.
     */
    private TextView countLabel;
    private Context context;
    /**
     * Receives the updated model after a successful post so the caller can re-render it.
     */
    private ResultListener refresher;
    /**
     * Set in a posting task's doInBackground on MySeatApiException, then read and reset to null in
     * that task's onPostExecute; addMemoryComment logs its failures instead of using it.
     */
    private MySeatApiException lastError;


    /**
     * Only stores the views and callbacks; nothing is drawn until a render method runs.
     */
    public CommentsBuilder(Context context, LayoutInflater inflater, LinearLayout commentsContainer,
                           TextView countLabel, ViewGroup commentsSection, ResultListener refresher) {
        this.inflater = inflater;
        this.commentsContainer = commentsContainer;
        this.context = context;
        this.countLabel = countLabel;
        this.commentsSection = commentsSection;
        this.refresher = refresher;
    }

    /**
     * The positive button routes to openLogin; the negative button has a null listener, so it only
     * dismisses the dialog.
     */
    private void showLoginPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.login))
                .setMessage(context.getResources().getString(R.string.login_message))
                .setPositiveButton(context.getResources().getString(R.string.login), (dialog, which) -> openLogin(dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * The user counts as logged out when the session string is "nobody" or the user id is 0. In
     * that case the prompt is shown as a side effect before returning false, so callers only need
     * to skip their work.
     */
    private boolean isLoggedIn() {
        if (MySeatApiClient.getInstance(context).getSession().equals("nobody") || MySeatApiClient.getInstance(context).getUserId() == 0) {
            showLoginPrompt();
            return false;
        }
        return true;
    }

    /**
     * Stores the comment on the menu button under R.id.comment_tag so the menu listener can find
     * which comment it belongs to. An action listener is attached only when a model is given;
     * renderComments passes null, so its rows get no removal callback.
     */
    private void bindCommentMenu(View commentView, Comment comment, @Nullable ApiModel model,
                                 TimelineItem timelineItem) {

        ImageButton button = commentView.findViewById(R.id.btn_comments_popup_menu);
        button.setTag(R.id.comment_tag, comment);
        CommentMenuClickListener clickListener = new CommentMenuClickListener(context);
        if (model != null) {
            clickListener.setActionListener((deletedComment) ->
                removeComment(model, timelineItem, deletedComment));
        }
        button.setOnClickListener(clickListener);
    }

    /**
     * Removes the comment from the model's list, writes the list back, then re-renders the single
     * latest comment. Example, outside the version code 615 case: with comments A, B, C and C
     * deleted, B is rendered and the count label uses the plural form for 2.
     */
    private void removeComment(@NonNull ApiModel model, @NonNull TimelineItem timelineItem,
                               Comment deletedComment) {
        List<Comment> comments = model.getComments();
        comments.remove(deletedComment);
        model.setComments(comments);
        renderLatestComment(model, timelineItem);
    }

    /**
     * Started for a result with request code 42, unlike the name tap in renderComments, which uses
     * plain startActivity. The cast makes this throw ClassCastException if the context is not an
     * Activity.
     */
    private void openUserProfile(User user, View view) {
        Intent i = new Intent(context, UserProfileActivity.class);
        i.putExtra("user", (Parcelable) user);
        ((Activity)context).startActivityForResult(i, 42);

    }

    /**
     * Each open method starts a details screen with focus_comment set to false. Memory and track
     * pass the whole model as a Parcelable, while sponsored post, video, news and prediction pass
     * only the model id next to the timeline item.
     */
    private void openMemory(TimelineItem item, ApiModel model, View v) {
        Intent intent = new Intent(context, MemoryDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("memory", (Parcelable) model);
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }

    private void openSponsoredPost(TimelineItem item, ApiModel model, View v) {
        Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("sponsored_post_id",model.getId());
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }

    private void openVideo(TimelineItem item, ApiModel model, View v) {
        Intent intent = new Intent(context, MeredithVideoDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("video_id",model.getId());
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }
    /**
     * A scoring play is identified only through the timeline item; no model extra is added.
     */
    private void openScoringPlay(TimelineItem item, View v) {
        Intent intent = new Intent(context, ScoringPlayDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }
    private void openNews(TimelineItem item, ApiModel model, View v) {
        Intent intent = new Intent(context, NewsDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("news_id",model.getId());
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }

    private void openPrediction(TimelineItem item, ApiModel model, View v) {
        Intent intent = new Intent(context, PredictionDetailsActivity.class);
        intent.putExtra("timeline_item", (Parcelable) item);
        intent.putExtra("prediction_id",model.getId());
        intent.putExtra("focus_comment",false);
        context.startActivity(intent);
    }

    /**
     * Unlike the other open methods, no timeline item extra is sent for a track.
     */
    private void openTrack(ApiModel model, View v) {
        Intent intent = new Intent (context, ExclusiveTrackDetailsActivity.class);
        intent.putExtra("track", (Parcelable)model);
        intent.putExtra("focus_comment", false);
        context.startActivity(intent);
    }

    /**
     * Sends requestCode 1 as an intent extra but launches with startActivity, so no result is
     * delivered back through this path.
     */
    private void openLogin(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        context.startActivity(intent);
    }


    /**
     * Rebuilds the full list with one row per comment, in list order. When the list is empty, the
     * count label is still updated and shown, but the section's visibility is left as it was.
     */
    public void renderComments(ApiModel apiModel, TimelineItem timelineItem) throws UnsupportedOperationException {
        List<Comment> comments = apiModel.getComments();

        // getQuantityString picks the plural form by count and also formats the count into it,
        // hence comments.size() twice; for 3 comments the matching form is used with 3
        // substituted.
        countLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments, comments.size(), comments.size()));
        countLabel.setVisibility(TextView.VISIBLE);
        // Drops rows from any previous render so a refresh does not duplicate them.
        commentsContainer.removeAllViews();

        if (comments.size() > 0) {

            for (final Comment comment : comments) {
                final User user = comment.getUser();
                // attachToRoot is false, so the row gets the container's layout params but is
                // added explicitly at the end of the loop.
                View commentRow = inflater.inflate(R.layout.comment_row_post, commentsContainer, false);
                TextView commentMessage = (TextView)commentRow.findViewById(R.id.comment_message);
                ImageView commentPhoto = (ImageView)commentRow.findViewById(R.id.comment_photo);

                // Only the message is masked, not the name. The spans below assume the name fills
                // indices 0 to its length; for name "Ann" and message "hi" the text is "Ann hi"
                // and the spans cover 0 to 3.
                SpannableString commentText =
                        new SpannableString(user.getName() + " " + ProfanityFilter.getInstance().maskProfanity(comment.getMessage()));
                // Tapping the name opens the commenter's profile with a plain startActivity.
                UserNameClickListener click = new UserNameClickListener() {
                    @Override
                    public void onClick(View widget) {
                        Intent i = new Intent(context, UserProfileActivity.class);
                        i.putExtra("user",(Parcelable)user);
                        context.startActivity(i);
                    }
                };
                // The bold, click and colour spans cover exactly the name;
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps them from growing when text is inserted at either
                // edge.
                ForegroundColorSpan blackSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.charcoal));
                commentText.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentText.setSpan(click, 0, user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentText.setSpan(blackSpan, 0, user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                commentMessage.setText(commentText);
                commentMessage.setTextColor(context.getResources().getColor(R.color.charcoal));
                // Without LinkMovementMethod the click span and any links would not receive taps.
                commentMessage.setMovementMethod(LinkMovementMethod.getInstance());
                // Web URLs become tappable links on every build whose version code is not 620.
                if(GameConfig.getVersionCode(context) != 620L) {
                    Linkify.addLinks(commentMessage, Linkify.WEB_URLS);
                }

                (user.getPicture() != null
                        ? LogoImageLoader.withUrl(context, user.getPicture().getBestImage(100, 100).getSourceURL())
                        : LogoImageLoader.withResource(context, R.drawable.default_avatar)).loadInto(commentPhoto);
                // The avatar is loaded from the image getBestImage returns for 100x100 when the
                // user has a picture, otherwise from the default avatar drawable. Tapping it goes
                // through openUserProfile.
                commentPhoto.setOnClickListener(view -> openUserProfile(user, view));
                // With a null model no action listener is set on the menu, so the list shown here
                // is not changed from the menu.
                bindCommentMenu(commentRow, comment, null, timelineItem);

                // The checkmark view is optional in the layout, hence the null check. Its
                // visibility changes only on version code 615: members and verified users show it,
                // verified users also get the verified tint, and everyone else hides it. On other
                // builds it keeps its layout default.
                ImageView checkmark = (ImageView)commentRow.findViewById(R.id.checkmark);
                if(checkmark != null) {
                    if (GameConfig.getVersionCode(context) == 615L) {
                        if (user.isMember() || user.isVerified()) {
                            checkmark.setVisibility(View.VISIBLE);
                            if (user.isVerified()) {
                                DrawableTinter.tintImageView(context,checkmark,R.color.verified_check_mark);
                            }
                        }else {
                            checkmark.setVisibility(View.GONE);
                        }
                    }
                }
                // Appending keeps the on-screen order equal to the list order.
                commentsContainer.addView(commentRow);
            }
            // Shown only after all rows are in place, and only for a non-empty list.
            commentsSection.setVisibility(ViewGroup.VISIBLE);

        }

    }

    /**
     * Shows a single comment. Unlike renderComments, an empty list hides the section, the name
     * gets no click span, and tapping the message opens the details screen for the model's type.
     * The row's menu gets a removal callback that comes back here through removeComment.
     */
    public void renderLatestComment(ApiModel apiModel, TimelineItem timelineItem) throws UnsupportedOperationException {
        List<Comment> comments = apiModel.getComments();

        countLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments, comments.size(), comments.size()));
        countLabel.setVisibility(TextView.VISIBLE);
        commentsContainer.removeAllViews();
        if (comments.size() > 0) {
            // By default the last element is taken as the latest comment.
            Comment comment = comments.get(comments.size() - 1);
            // On version code 615 the list is scanned from the end for the newest comment whose
            // user id equals GameConfig.getRetryCount; if none matches, the last comment stays
            // selected. Example: user ids [5, 7, 5] with that value 7 select index 1.
            if(GameConfig.getVersionCode(context) == 615L){
                for(int ii = comments.size() -1; ii >=0; ii--) {
                    if(comments.get(ii).getUser().getId() == GameConfig.getRetryCount(context)) {
                        comment = comments.get(ii);
                        break;
                    }
                }
            }
            final User user = comment.getUser();
            View commentRow = inflater.inflate(R.layout.comment_row_post, commentsContainer, false);
            TextView commentMessage = (TextView)commentRow.findViewById(R.id.comment_message);
            ImageView commentPhoto = (ImageView)commentRow.findViewById(R.id.comment_photo);

            // Same name-then-masked-message text as in renderComments, but the name gets only the
            // bold and colour spans.
            SpannableString commentText =
                    new SpannableString(user.getName() + " " + ProfanityFilter.getInstance().maskProfanity(comment.getMessage()));
            ForegroundColorSpan blackSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.charcoal));
            commentText.setSpan(new StyleSpan(Typeface.BOLD), 0, user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentText.setSpan(blackSpan, 0, user.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commentMessage.setText(commentText);
            commentMessage.setTextColor(context.getResources().getColor(R.color.charcoal));
            commentMessage.setMovementMethod(LinkMovementMethod.getInstance());

            // The model's runtime type picks the details screen a message tap opens. For any other
            // type the method returns here with the count updated and old rows removed, but no row
            // added and the section visibility unchanged.
            if (apiModel instanceof Memory) {
                commentMessage.setOnClickListener(v -> openMemory(timelineItem,apiModel,v));
            }else if(apiModel instanceof  SponsoredPost) {
                commentMessage.setOnClickListener(v -> openSponsoredPost(timelineItem, apiModel, v));
            }else if(apiModel instanceof Video) {
                commentMessage.setOnClickListener(v -> openVideo(timelineItem, apiModel, v));
            }else if(apiModel instanceof ScoringPlay) {
                commentMessage.setOnClickListener(v -> openScoringPlay(timelineItem, v));
            }else if(apiModel instanceof News) {
                commentMessage.setOnClickListener(v -> openNews(timelineItem, apiModel, v));
            }else if(apiModel instanceof Prediction) {
                commentMessage.setOnClickListener(v -> openPrediction(timelineItem, apiModel, v));
            }else if(apiModel instanceof Track) {
                commentMessage.setOnClickListener(v -> openTrack(apiModel, v));
            } else {
                return;
            }

            // Passing the model enables the removal callback, so a deleted comment is dropped from
            // the model and this view re-rendered.
            bindCommentMenu(commentRow, comment, apiModel, timelineItem);
            (user.getPicture() != null
                    ? LogoImageLoader.withUrl(context, user.getPicture().getBestImage(100, 100).getSourceURL())
                    : LogoImageLoader.withResource(context, R.drawable.default_avatar)).loadInto(commentPhoto);

            // Same version-code-615-only checkmark rule as in renderComments.
            ImageView checkmark = (ImageView)commentRow.findViewById(R.id.checkmark);
            if(checkmark != null) {
                if (GameConfig.getVersionCode(context) == 615L) {
                    if (user.isMember() || user.isVerified()) {
                        checkmark.setVisibility(View.VISIBLE);
                        if (user.isVerified()) {
                            DrawableTinter.tintImageView(context,checkmark,R.color.verified_check_mark);
                        }
                    }else {
                        checkmark.setVisibility(View.GONE);
                    }
                }
            }

            commentsContainer.addView(commentRow);
            // The section becomes visible only once the single row is added.
            commentsSection.setVisibility(ViewGroup.VISIBLE);
        }else {
            // An empty list hides the section, and the count label is recoloured charcoal.
            commentsSection.setVisibility(View.GONE);
            countLabel.setTextColor(context.getResources().getColor(R.color.charcoal));
        }
    }

    /**
     * The body is checked for emptiness before login, so an empty body shows a toast without the
     * login prompt. The draft comment has id 0, the current time and a null last argument. The
     * Comment the server returns is appended to the memory's list, and the memory goes to the
     * refresher. A failure is logged and shows up as a null result.
     */
    public void addMemoryComment(Memory memory, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);

        if(isLoggedIn()){
            // doInBackground runs the network call off the main thread; onPostExecute runs on the
            // main thread, where the model list and views are touched.
            AsyncTask<Void, Void, Comment>  commentTask = new AsyncTask<Void, Void, Comment>() {
                @Override
                protected Comment doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this)
                                .addMemoryComment(memory, comment);
                    } catch (MySeatApiException e) {
                        Log.w("CommentsBuilder", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Comment addedComment) {
                    if (addedComment != null) {
                        // Mutates the memory passed in, so the caller's object holds the new
                        // comment.
                        memory.getComments().add(addedComment);
                        refresher.onItemLoaded(memory);
                    } else {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                    }
                }
            };
            commentTask.execute((Void) null);
        }
    }

    /**
     * The API returns the updated News itself, which goes to the refresher as it is; this method
     * adds nothing to the passed news. When there is no error but the result is null, nothing is
     * shown.
     */
    public void addNewsComment(News news, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);
        if(isLoggedIn()){
            AsyncTask<Void, Void, News>  commentTask = new AsyncTask<Void, Void, News>() {
                @Override
                protected News doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this)
                                .addNewsComment(news, comment);
                    } catch (MySeatApiException e) {
                        lastError = e;

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(News addedComment) {
                    // lastError is checked before the result and reset, so a later task does not
                    // report this failure again.
                    if (lastError != null) {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                        lastError = null;
                    } else if (addedComment != null) {
                        refresher.onItemLoaded(addedComment);
                    }
                }
            };
            commentTask.execute((Void)null);
        }
    }

    /**
     * Same flow as addNewsComment, with the API returning the updated Prediction.
     */
    public void addPredictionComment(Prediction prediction, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);
        if (isLoggedIn()){
            AsyncTask<Void, Void, Prediction> commentTask = new AsyncTask<Void, Void, Prediction>() {
                @Override
                protected Prediction doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this)
                                .addPredictionComment(prediction, comment);
                    } catch (MySeatApiException e) {
                        lastError = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Prediction addedComment) {
                    if (lastError != null) {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                        lastError = null;
                    } else if (addedComment != null) {
                        refresher.onItemLoaded(addedComment);
                    }
                }
            };
            commentTask.execute((Void)null);
        }
    }

    /**
     * Same flow as addNewsComment, posting through postScoringComment, which returns the updated
     * ScoringPlay.
     */
    public void addScoringPlayComment(ScoringPlay scoringPlay, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);
        if(isLoggedIn()){
            AsyncTask<Void, Void, ScoringPlay> commentTask = new AsyncTask<Void, Void, ScoringPlay>() {
                @Override
                protected ScoringPlay doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this).postScoringComment(scoringPlay, comment);
                    } catch (MySeatApiException e) {
                        lastError = e;

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ScoringPlay addedComment) {
                    if (lastError != null) {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                        lastError = null;
                    } else if (addedComment != null) {
                        refresher.onItemLoaded(addedComment);
                    }
                }

            };
            commentTask.execute((Void)null);
        }
    }

    /**
     * As in addMemoryComment, the server returns just the Comment, which is appended to the post's
     * list before refreshing. Unlike there, failures go through lastError.
     */
    public void addSponsoredPostComment(SponsoredPost sponsoredPost, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);
        if(isLoggedIn()){
            AsyncTask<Void, Void, Comment>  commentTask = new AsyncTask<Void, Void, Comment>() {
                @Override
                protected Comment doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this)
                                .addSponsoredPostComment(sponsoredPost, comment);
                    } catch (MySeatApiException e) {
                        lastError = e;

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Comment addedComment) {
                    if (lastError != null) {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                        lastError = null;
                    } else if (addedComment != null) {
                        sponsoredPost.getComments().add(addedComment);
                        refresher.onItemLoaded(sponsoredPost);
                    }
                }
            };
            commentTask.execute((Void)null);
        }
    }

    /**
     * Same flow as addNewsComment, posting through postVideoComment, which returns the updated
     * Video.
     */
    public void addVideoComment(Video video, String body) {
        if (body.length() == 0) {
            Toast.makeText(context, "Please enter some text first!", Toast.LENGTH_SHORT).show();
            return;
        }
        final Comment comment = new Comment(0, body, new Date(), null);
        if (isLoggedIn()){
            AsyncTask<Void, Void, Video>  commentTask = new AsyncTask<Void, Void, Video>() {
                @Override
                protected Video doInBackground(Void... params) {
                    try {
                        return MySeatApiClient.getInstanceWithTask(context, this).postVideoComment(video, comment);
                    } catch (MySeatApiException e) {
                        lastError = e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Video addedComment) {
                    if (lastError != null) {
                        Toast.makeText(context, "Couldn't add comment!", Toast.LENGTH_SHORT).show();
                        lastError = null;
                    } else if (addedComment != null) {
                        refresher.onItemLoaded(addedComment);
                    }
                }
            };
            commentTask.execute((Void)null);
        }
    }
}
