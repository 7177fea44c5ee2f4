/*
 * Loads one event's timeline from the API in background tasks and shows it in a RecyclerView
 * through the inner TimelineAdapter. Pull-to-refresh, paging near the bottom and upload broadcasts
 * keep the list current. PopulateTask fills the list once, RefreshTask merges newer items at the
 * front through mergeItems, and LoadMoreTask appends older pages; each of these three tasks nulls
 * its own field when it finishes, so the null checks that guard them can start another. Memories
 * still uploading move between the bound PhotoUploadService, the Gson-encoded "pending_memories"
 * preference and the shared items list. The header rows, offsets and view types the adapter
 * derives from items depend on theme, isSpecialEvent, teamId and showPostButton, which onCreate
 * sets.
 */
package com.veltavo.android.timeline;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.MainActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.banner.BannerController;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.holders.InstagramTimelineHolder;
import com.veltavo.android.holders.MemoryCellHolder;
import com.veltavo.android.holders.NewsViewHolder;
import com.veltavo.android.holders.PredictionViewHolder;
import com.veltavo.android.holders.ScoringPlayViewHolder;
import com.veltavo.android.holders.SponsoredPostViewHolder;
import com.veltavo.android.holders.TimelineItemViewHolder;
import com.veltavo.android.holders.TimelineVideoViewHolder;
import com.veltavo.android.holders.TrackTimelineHolder;
import com.veltavo.android.holders.TweetViewHolder;
import com.veltavo.android.holders.VideoTimelineHolder;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.memory.AddMemoryActivity;
import com.veltavo.android.memory.PhotoUploadService;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.TimelineItemDecoder;
import com.veltavo.android.model.Tweet;
import com.veltavo.android.model.User;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.FacebookShareHelper;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.identity.g;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Subclasses are recognised with instanceof checks in buildTimelineSections, configureAdBanner and
 * the adapter's header-padding row, so those checks must be updated if subclass names change.
 */
public abstract class BaseTimelineFragment extends Fragment
    implements Refreshable, TimelineRefreshListener, ResultListener {

  private static final String TAG = BaseTimelineFragment.class.getSimpleName();
  /**
   * In dp. onCreateView passes it as the end offset of the swipe spinner, with 80 dp as the start
   * offset.
   */
  protected final int maxRefreshOffset = 130;
  protected final int columnCount = 3;
  protected RecyclerView recyclerView;
  protected RecyclerView.Adapter adapter;
  protected TextView emptyText;
  protected RecyclerView.LayoutManager layoutManager;
  protected ProgressBar emptyProgress;
  protected LayoutInflater inflater;
  protected List<TimelineItem> items;
  protected User user;
  protected ImageButton postButton;
  protected Event event;
  /**
   * Read from GameConfig.getSeatVersion in onCreate. It is compared against fixed values to choose
   * header rows (getItemCount), the floating post button, isSpecialEvent and tweet exclusions.
   */
  protected long teamId = 0;
  /**
   * Read from GameConfig.getPlatform in onCreate. The value "dark" makes the adapter use the dark
   * layouts and map adapter positions straight to items with no header rows.
   */
  protected String theme = "";
  /**
   * Memories of the current user restored from the "pending_memories" preference. PopulateTask
   * adds them to the list, restarts their uploads and then sets this field to null so they are
   * added once.
   */
  protected List<Memory> pendingMemories;
  protected Team team;
  protected FrameLayout headerContainer;
  /**
   * The "new posts" banner. RefreshTask slides it in and checkMoreItemsBanner slides it out and
   * hides it.
   */
  protected View moreItemsView;
  protected TextView newPostsText;
  protected View closeButton;
  protected ViewGroup adBanner;
  protected ProgressBar retryLoader;
  protected SwipeRefreshLayout swipeRefreshLayout;
  /**
   * Both spacing and columnWidth are set to a sixth of the screen width by computeScreenSizes and
   * handed to each MemoryCellHolder.
   */
  protected int spacing;
  protected int columnWidth;
  protected int screenWidth;
  protected int screenHeight;
  protected Button retryButton;
  /**
   * Holds the last API failure caught by PopulateTask. It is null until a populate fails.
   */
  protected MySeatApiException apiException;
  /**
   * The task fields below are null while no task of that kind runs. Callers test for null before
   * starting another, and each task clears its field in onPostExecute or onCancelled.
   */
  protected PopulateTask populateTask;
  protected LoadMoreTask loadMoreTask;
  protected RefreshTask refreshTask;
  protected AsyncTask<Void, Void, User> userTask;
  protected EventFetchTask eventTask;
  /**
   * onResume checks this with populateTask and starts a populate only when both are null.
   */
  protected TabbedTimelineFragment.InitialLoadTask initialLoadTask;
  protected BannerController bannerController;
  /**
   * Taken from GameConfig.isSoundEnabled in onCreate. It decides whether the post-button row
   * exists, the header offset, the header row count and whether "memory" is excluded from
   * requests.
   */
  private boolean showPostButton = true;
  /**
   * Set true after the first successful populate and restored from saved state, so
   * onActivityCreated and onResume skip the initial load once data has arrived.
   */
  protected boolean timelinePopulated = false;
  /**
   * Set as soon as bindService is requested, before the connection callback, so repeated onResume
   * calls do not bind twice.
   */
  protected boolean serviceBound = false;
  /**
   * Epoch milliseconds of the last list change. Zero means the list has not been filled, and
   * onResume then skips the hour-old check.
   */
  protected long lastRefreshTime = 0;
  protected long firstItemId = 0;
  /**
   * Highest item id seen so far. The constructor sets it to -1, so every positive id counts as new
   * in the first merge, and mergeItems counts incoming items above it.
   */
  protected long newestSeenId;
  /**
   * The banner's Y before RefreshTask moves it below the header, restored when
   * checkMoreItemsBanner collapses it.
   */
  protected float moreItemsY = 0;
  /**
   * Read and cleared only in checkMoreItemsBanner. When true, the collapse also animates the list
   * scroll.
   */
  protected boolean headerCollapsing = false;
  protected boolean includeCurated = false;
  protected boolean includeOwn = false;
  /**
   * Passed unchanged as the trailing cursor argument of every getTimelineItems call. The
   * constructor sets it to null.
   */
  protected Long maxId = null;
  /**
   * Stops checkMoreItemsBanner from starting LoadMoreTask once a page came back short.
   */
  protected boolean hasReachedEnd = false;
  protected boolean isSecondary = false; // Is this timeline secondary and parameterized by a
  // specific event.
  protected boolean analyticsLogged = false;
  /**
   * Set by refresh(). PopulateTask calls refresh() again before loading when this is set and no
   * screen view has been logged yet.
   */
  protected boolean analyticsPending = false;
  /**
   * The most recently created loading row (view type 12). It stays hidden until LoadMoreTask shows
   * it.
   */
  private View loadingRow;
  /**
   * True when teamId is 615. Like the "dark" theme, it switches the adapter to direct
   * position-to-item mapping, and it enables the event date windows in buildTimelineSections.
   */
  private boolean isSpecialEvent;
  /**
   * Both fields are rewritten by fetchTweetComments and read later by its asynchronous callbacks:
   * the username of the last team tweet found and the smallest tweet id.
   */
  String twitterUsername = "";
  Long maxTweetId = Long.MAX_VALUE;
  private RecyclerView.OnScrollListener scrollListener;
  private SpotifyPlayerFragment musicPlayer;
  /**
   * Receives a TimelineAction from RefreshTask's banner animation and decides when to run it.
   */
  private TimelineListener listener;
  // Receives upload updates
  protected BroadcastReceiver uploadReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          // Items are created in onCreateView, so broadcasts that arrive before the view exists
          // are dropped.
          if (getItems() == null) {
            return;
          }
          // The default of -1 marks a missing extra. Approval is still requested with that value.
          long userId = intent.getLongExtra("com.veltavo.android.memory.pending_user_id", -1);
          uploadService.approveEventMemories(event, userId);
          ArrayList<Memory> approvedMemories =
              uploadService.getApprovedEventMemories(event, userId);
          // addMemories touches the adapter, so it is skipped when the fragment is no longer
          // attached.
          if (approvedMemories != null && approvedMemories.size() > 0) {
            if (isAdded()) {
              addMemories(approvedMemories);
            }
          }

          String localPath = intent.getStringExtra("com.veltavo.android.memory.local_picture_path");
          int percentage = intent.getIntExtra("com.veltavo.android.memory.percentage", -1);
          PendingMedia.Status status =
              intent.getParcelableExtra("com.veltavo.android.memory.status");
          // Finds pending media by comparing their local path with the broadcast path. A match in
          // any memory item is updated, so duplicate paths update every copy.
          for (TimelineItem item : getItems()) {
            Memory memory = item.getMemory();
            if (memory == null || memory.getPendingMediaList() == null) {
              continue;
            }
            // Records the uploading user on every memory that has pending media, not only on the
            // matched one.
            if (userId != -1) {
              memory.setPendingUserId(userId);
            }
            for (PendingMedia pendingMedia : memory.getPendingMediaList()) {
              if (pendingMedia != null && pendingMedia.getLocalPath().equals(localPath)) {
                // A failure needs a full rebind so getItemViewType can switch the row to the
                // failed-upload layout. The lastRefreshTime stamps here keep onResume's hour-old
                // check from firing during an upload.
                if (status == PendingMedia.Status.FAILED) {
                  pendingMedia.setStatus(status);
                  refreshAdapter();
                  lastRefreshTime = new Date().getTime();
                } else if (status != PendingMedia.Status.COMPLETE) {
                  // -1 means the broadcast carried no percentage, so the last known value is kept.
                  if (percentage != -1) {
                    pendingMedia.setPercentage(percentage);
                  }
                  pendingMedia.setStatus(status);
                  updateUploadProgress(memory);
                  lastRefreshTime = new Date().getTime();
                }
              }
            }
          }
          // When the upload completes, refresh2 fetches newer items so the server copy of the
          // memory appears. The pending rows themselves are not changed here.
          if (status == PendingMedia.Status.COMPLETE) {
            Log.d(TAG, "Upload complete, populating memories.");
            refresh2(); // Refresh memories when the upload is finished.
            Memory memory = intent.getParcelableExtra("com.veltavo.android.memory");
            // The memory is read from the broadcast extras. Sharing runs on a background AsyncTask
            // and only when a Facebook access token exists and the memory asks for it.
            if (memory.isFacebookShare() && AccessToken.getCurrentAccessToken() != null) {
              new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                  Log.d(TAG, "Sharing picture on Facebook");
                  // Share memory on facebook
                  FacebookShareHelper.shareMemoryPhotos(memory, getActivity());
                  return null;
                }
              }.execute((Void[]) null);
            }
          }
        }
      };
  // The Binding between timeline and PhotoService
  protected ServiceConnection uploadConnection =
      new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // Cast the binder to get the upload service instance
          PhotoUploadService.LocalBinder binder = (PhotoUploadService.LocalBinder) service;
          // uploadService is static, so every timeline instance sees the service bound by
          // whichever fragment connected last.
          uploadService = binder.getService();
          ArrayList<Memory> pending = new ArrayList<>();
          // Two lookups are merged: one uses the logged-in user id, the other passes
          // GameConfig.getRetryCount as the id argument. The second result set is added first.
          ArrayList<Memory> approved =
              uploadService.getApprovedEventMemories(
                  event, MySeatApiClient.getInstance(getActivity()).getUserId());
          ArrayList<Memory> approvedFiveTimes =
              uploadService.getApprovedEventMemories(event, GameConfig.getRetryCount(getContext()));
          if (approvedFiveTimes != null) {
            pending.addAll(approvedFiveTimes);
          }
          if (approved != null) {
            pending.addAll(approved);
          }
          // With nothing pending, or when the fragment is detached, the list is left untouched.
          if (pending.size() > 0) {
            Log.d(TAG, "Service is bound. Adding uploading memories: " + pending.size());
            if (isAdded()) {
              addMemories(pending);
            }
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          // Clears the shared static reference, which RefreshTask and PopulateTask test before
          // asking the service for memories.
          uploadService = null;
        }
      };
  protected static PhotoUploadService uploadService;

  /**
   * Resets the paging, analytics and merge state. newestSeenId starts at -1 so the first merge
   * counts every positive id as new.
   */
  public BaseTimelineFragment() {
    lastRefreshTime = 0;
    includeCurated = false;
    includeOwn = false;
    maxId = null;
    newestSeenId = -1;
    hasReachedEnd = false;
    isSecondary = false;
    analyticsLogged = false;
    analyticsPending = false;
  }

  /**
   * Detaching and re-attaching in one transaction tears down and rebuilds the fragment's view, so
   * onCreateView runs again with the current event. commitAllowingStateLoss lets this happen even
   * after state has been saved.
   */
  protected void detachFragment() {
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
  }

  public void setListener(TimelineListener listener) {
    this.listener = listener;
  }

  /**
   * Opens the add-memory screen only when an event is set and the user is logged in. Otherwise
   * checkLoggedIn shows the login dialog.
   */
  private void onPostButtonClick(View view) {
    if (event != null && checkLoggedIn()) {
      openAddMemory();
    }
  }

  /**
   * Tracks a "Timeline" screen view with the event id and marks the analytics as logged.
   * analyticsPending is set even without an event, which lets PopulateTask retry the logging
   * later.
   */
  @Override
  public void refresh() {
    if (event != null) {
      analyticsLogged = true;
      HashMap<String, String> properties = new HashMap<>();
      properties.put("event_id", String.valueOf(event.getId()));
      Analytics.tracker.trackScreen("Timeline", properties);
    }
    analyticsPending = true;
  }

  public void setScrollListener(RecyclerView.OnScrollListener listener) {
    scrollListener = listener;
  }

  public void setMusicPlayer(SpotifyPlayerFragment player) {
    musicPlayer = player;
  }

  /**
   * A loaded model replaces its matching row, and the adapter is notified at once.
   */
  @Override
  public void onItemLoaded(@SuppressWarnings("rawtypes") ApiModel model) {
    replaceItem(model, true);
  }

  /**
   * Passes the model to refreshItem, which removes the matching row from the adapter.
   */
  @Override
  public void onItemUpdated(@SuppressWarnings("rawtypes") ApiModel model) {
    refreshItem(model);
  }

  /**
   * Opens ExclusiveInfoActivity for result with request code 11699. onActivityResult answers that
   * code by rebinding every row.
   */
  @Override
  public void onRefresh() {
    Intent intent = new Intent(getContext(), ExclusiveInfoActivity.class);
    intent.putExtra("FINISH_ON_SUBSCRIBE", true);
    startActivityForResult(intent, 11699);
  }

  /**
   * Called when a row detaches and for each visible row in onPause. Only tweet and Instagram
   * holders are handled, and each is passed true through setVideoPlaying. Views with no holder are
   * ignored.
   */
  protected void pauseVideo(View itemView) {
    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(itemView);
    if (holder == null) {
      return;
    }

    if (holder instanceof TweetViewHolder) {
      ((TweetViewHolder) holder).setVideoPlaying(true);
    } else if (holder instanceof InstagramTimelineHolder) {
      ((InstagramTimelineHolder) holder).setVideoPlaying(true);
    }
  }

  /**
   * Swaps the retry button for its spinner and fetches the current events. EventFetchTask then
   * sets event and rebuilds the view through detachFragment.
   */
  private void onRetryClick(View v) {
    retryButton.setVisibility(View.GONE);
    retryLoader.setVisibility(View.VISIBLE);
    // Refresh our event data
    eventTask = new EventFetchTask();
    eventTask.execute();
  }

  /**
   * Replaces the first comment with the same id among items that support comments, then stops. The
   * caller must refresh the adapter afterwards.
   */
  protected void replaceComment(Comment comment) {
    for (TimelineItem item : items) {
      if (!item.getItem().supportsComments()) {
        continue;
      }
      List<Comment> comments = item.getItem().getComments();
      for (int i = 0; i < comments.size(); i++) {
        if (comments.get(i).getId() == comment.getId()) {
          item.getItem().getComments().set(i, comment);
          return;
        }
      }
    }
  }

  /**
   * Matches rows with equals on the wrapped model and replaces only the first match. A ScoringPlay
   * is given the home team of the row's game when the row type is "home_scoring_play", otherwise
   * the away team.
   */
  protected void replaceItem(@SuppressWarnings("rawtypes") ApiModel item, boolean notify) {
    for (TimelineItem timelineItem : items) {
      if (timelineItem.getItem().equals(item)) {
        if (timelineItem.getItem() instanceof ScoringPlay) {
          if (timelineItem.getType().equalsIgnoreCase("home_scoring_play")) {
            ((ScoringPlay) item).setTeam(timelineItem.getEvent().getGame().getHomeTeam());
          } else {
            ((ScoringPlay) item).setTeam(timelineItem.getEvent().getGame().getAwayTeam());
          }
        }
        timelineItem.setItem(item);
        break;
      }
    }
    if (notify) {
      refreshAdapter();
    }
  }

  /**
   * Enriches the team tweets in the current list. It does nothing without an active Twitter
   * session.
   */
  protected void fetchTwitterData() {
    fetchTweetComments(items);
  }

  /**
   * Opens the login screen with a "requestCode" extra of 1. It uses startActivity, so no result
   * comes back to this fragment.
   */
  private void onLoginClick(Context context, DialogInterface dialog, int which) {
    Intent intent = new Intent(context, LoginSignupActivity.class);
    intent.putExtra("requestCode", 1);
    startActivity(intent);
  }

  /**
   * Two chained Twitter requests: a status lookup of every team tweet in items, then a reply
   * search addressed to one username. For tweets with ids 120 and 95, idString becomes "120,95"
   * and maxTweetId 95. Lookup results are attached to rows whose tweet id equals a(), then the
   * search results are grouped by the l field.
   */
  protected void fetchTweetComments(final List<TimelineItem> items) {
    if (TwitterCore.getInstance().getSessionManager().getActiveSession() == null) {
      return;
    }
    final TwitterApiClient apiClient = TwitterCore.getInstance().getApiClient();
    List<String> ids = new ArrayList<>();
    // These shared fields are reset on every call and read by the callbacks. A second call made
    // before earlier callbacks finish changes what those callbacks use.
    maxTweetId = Long.MAX_VALUE;
    String idString = "";
    boolean isFirst = true;
    twitterUsername = "";
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).getType().equals("home_team_tweet")
          || items.get(i).getType().equals("away_team_tweet")) {
        if (items.get(i).getTweet() != null) {
          Tweet curTweet = items.get(i).getTweet();
          // Overwritten for each team tweet, so the reply search uses the username of the last
          // team tweet in list order.
          twitterUsername = curTweet.getUsername();
          long tid = curTweet.getId();
          ids.add(String.valueOf(tid));
          maxTweetId = Math.min(maxTweetId, tid);
        }
      }
    }
    // No team tweets means no network request at all.
    if (ids.size() == 0) {
      return;
    }
    // Builds a comma-separated id list with no trailing comma: the first id is appended bare, and
    // every later one gets a leading comma.
    for (String id : ids) {
      if (!isFirst) {
        idString += ",";
      } else {
        isFirst = false;
      }
      idString += id;
    }
    final Callback<List<com.twitter.sdk.android.core.models.o>>
        tweetCallback =
        new Callback<List<com.twitter.sdk.android.core.models.o>>() {

          @Override
          public void failure(TwitterException exception) {
            Log.e(TAG, exception.getMessage());
          }

          @Override
          public void success(Result<List<com.twitter.sdk.android.core.models.o>> result) {
            // Each returned object is matched against every row, which costs tweets × items
            // comparisons.
            List<com.twitter.sdk.android.core.models.o> tweets = result.data;
            for (com.twitter.sdk.android.core.models.o tweet : tweets) {
              for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getType().equals("home_team_tweet")
                    || items.get(i).getType().equals("away_team_tweet")) {
                  if (items.get(i).getTweet() != null) {
                    if (items.get(i).getTweet().getId() == tweet.a()) {
                      items.get(i).getTweet().setTwitterTweet(tweet);
                    }
                  }
                }
              }
            }
            // An empty lookup result stops here, so no reply search is made.
            if (tweets.size() == 0) {
              return;
            }
            // Locale.US keeps the "to:" query independent of the device language.
            String query = String.format(Locale.US, "to:%s", twitterUsername);
            // Requests up to 100 results, passing maxTweetId, the smallest looked-up id, as the
            // bound argument in the position shown.
            Call<com.twitter.sdk.android.core.models.m>
                searchCall =
                apiClient
                    .getSearchService()
                    .tweets(
                        query,
                        null,
                        null,
                        null,
                        null,
                        100,
                        null,
                        maxTweetId,
                        null,
                        null);
            searchCall.enqueue(
                new Callback<com.twitter.sdk.android.core.models.m>() {

                  @Override
                  public void failure(TwitterException exception) {
                    Log.e(TAG, exception.getMessage());
                  }

                  @Override
                  public void success(Result<com.twitter.sdk.android.core.models.m> result) {
                    // The search result's list is taken from result.data.a.
                    List<com.twitter.sdk.android.core.models.o> comments = result.data.a;
                    for (int i = 0; i < items.size(); i++) {
                      if (items.get(i).getType().equals("home_team_tweet")
                          || items.get(i).getType().equals("away_team_tweet")) {
                        if (items.get(i).getTweet() != null) {
                          Tweet curTweet = items.get(i).getTweet();
                          List<Pair<String, String>> tweetComments = new ArrayList<>();
                          for (com.twitter.sdk.android.core.models.o tweet : comments) {
                            // Each search result whose l field equals this row's tweet id is
                            // inserted at index 0, so the replies end up in the reverse of the
                            // search order.
                            if (tweet.l == curTweet.getId()) {
                              tweetComments.add(
                                  0, new Pair<>(tweet.C.screenName, tweet.z));
                            }
                          }
                          // Only rows with at least one matching reply are updated. Their previous
                          // replies are replaced, and the list is rebound and its refresh time
                          // stamped.
                          if (tweetComments.size() > 0) {
                            items.get(i).getTweet().setTwitterComments(tweetComments);
                            if (adapter != null) {
                              adapter.notifyDataSetChanged();
                            }
                            lastRefreshTime = new Date().getTime();
                          }
                        }
                      }
                    }
                  }
                });
          }
        };

    Call<List<com.twitter.sdk.android.core.models.o>>
        call =
        apiClient.getStatusesService().lookup(idString, null, null, null);
    call.enqueue(tweetCallback);
  }

  /**
   * Requests the next page of 50 older items. loadMoreTask is non-null as soon as it is created,
   * which stops checkMoreItemsBanner from starting a second page while this one runs.
   */
  protected void loadMore() {
    loadMoreTask = new LoadMoreTask(50);
    loadMoreTask.execute(event);
  }

  /**
   * Wires scroll and detach listeners, creates the adapter and layout manager, restores this
   * user's pending memories from preferences and starts the first populate when none has
   * completed. recyclerView must already exist from onCreateView, because setupAdapter uses it
   * without a null check.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (savedInstanceState != null) {
      timelinePopulated = savedInstanceState.getBoolean("timelinePopulated");
    }
    if (recyclerView != null) {
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          // Horizontal-only scroll events do not affect paging or the banner, so they are skipped.
          if (dy != 0) {
            checkMoreItemsBanner();
          }
        }
      });
      if (scrollListener != null) {
        recyclerView.addOnScrollListener(scrollListener);
      }
      recyclerView.addOnChildAttachStateChangeListener(
          new RecyclerView.OnChildAttachStateChangeListener() {

            @Override
            public void onChildViewDetachedFromWindow(View view) {
              pauseVideo(view);
            }

            @Override
            public void onChildViewAttachedToWindow(View view) {
            }
          });
    }
    // The adapter has to exist before the layout manager is attached and before any task calls
    // setItems or appendItems.
    setupAdapter();
    setupLayoutManager();

    // Without an event there is nothing to restore against or load, so pending memories and the
    // populate are both skipped.
    if (event == null) {
      return;
    }
    Gson gson = new Gson();
    String pendingTimelineSections =
        PrefsStore.getString(this.getContext(), "pending_memories", "");

    if (pendingMemories == null) {
      pendingMemories = new ArrayList<>();
    }
    // Runs only on a fresh creation. After a state restore the preference list is left as it is.
    if (!pendingTimelineSections.equals("") && savedInstanceState == null) {
      List<Memory> pendingMemories2 =
          gson.fromJson(pendingTimelineSections, new TypeToken<List<Memory>>() {
          }.getType());
      PrefsStore.putString(this.getContext(), "pending_memories", "");
      for (Iterator<Memory> memoryIterator = pendingMemories2.iterator();
          memoryIterator.hasNext(); ) {
        Memory memory = memoryIterator.next();

        // The current user id comes from MainActivity when that is the host, otherwise from the
        // API client.
        Long userId = null;
        if (getActivity() instanceof MainActivity) {
          userId = ((MainActivity) getActivity()).getCurrentUserId();
        } else {
          userId = MySeatApiClient.getInstance(getContext()).getUserId();
        }
        // Entries that belong to the current user move into pendingMemories. Other users' entries
        // stay in the decoded list and are written back.
        if (memory.getPendingUserId() == userId) {
          memoryIterator.remove();
          pendingMemories.add(memory);
        }
      }
      // Writes back the remaining entries, or clears the key with an empty string when none
      // remain.
      if (pendingMemories2.size() > 0) {
        pendingTimelineSections = gson.toJson(pendingMemories2);
        PrefsStore.putString(this.getContext(), "pending_memories", pendingTimelineSections);
      } else {
        PrefsStore.putString(this.getContext(), "pending_memories", "");
      }
    }

    // A restored fragment that had already populated skips the request.
    if (!timelinePopulated) {
      populateEvent();
    }
  }

  /**
   * Request 11699 rebinds the list, 113 replaces an edited comment and 111 replaces an edited
   * memory row. Other codes, including 1 from the add-memory screen, fall through without effect.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 11699) {
      adapter.notifyDataSetChanged();
    } else if (requestCode == 113) {
      if (data != null && data.hasExtra("comment")) {
        Comment comment = data.getParcelableExtra("comment");
        if (comment != null) {
          replaceComment(comment);
          refreshAdapter();
        }
      }
    } else if (data != null && requestCode == 111) {
      Memory memory = data.getParcelableExtra("memory");
      replaceItem(memory, true);
    }
  }

  /**
   * Reads configuration first, because isSpecialEvent and the fallback Team depend on teamId.
   * Arguments come from this fragment or, failing that, from its parent.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    teamId = GameConfig.getSeatVersion(getActivity());
    theme = GameConfig.getPlatform(getActivity());
    showPostButton = GameConfig.isSoundEnabled(getActivity());
    isSpecialEvent = (teamId == 615);
    Bundle args = getArguments();
    if (args == null && null != getParentFragment()) {
      args = getParentFragment().getArguments();
    }
    if (args != null) {
      event = args.getParcelable("active_event");
      user = args.getParcelable("user");
      team = args.getParcelable("team");
      isSecondary = args.getBoolean("is_secondary", false);
      // A missing team argument falls back to a Team built from teamId.
      if (team == null) {
        team = new Team(teamId);
      }
    } else {
      // With no arguments at all, the host is cast to MainActivity to read its active event.
      event = ((MainActivity) getActivity()).getActiveEvent();
    }
    // Needs the attached activity's window manager, so this runs here rather than in the
    // constructor.
    computeScreenSizes();
  }

  /**
   * Nothing is inflated here. Every view is looked up in the container passed in and the same
   * container is returned, so the host layout must already hold these ids.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.inflater = inflater;
    retryLoader = (ProgressBar) container.findViewById(R.id.retry_loader);
    retryButton = (Button) container.findViewById(R.id.btn_retry);
    retryButton.setOnClickListener(v -> onRetryClick(v));
    // Tint the drawable for the current theme
    Drawable cloudDrawable = retryButton.getCompoundDrawables()[0];
    int customColor = getResources().getColor(R.color.theme_primary);
    cloudDrawable = DrawableTinter.tint(cloudDrawable, customColor);
    retryButton.setCompoundDrawablesWithIntrinsicBounds(cloudDrawable, null, null, null);
    // Without an event the retry button is shown. If the live-splash overlay is still visible, it
    // is hidden and fullscreen is cleared so the button can be reached.
    if (event == null) {
      retryButton.setVisibility(View.VISIBLE);
      if (GameConfig.isLiveEnabled(getActivity())
          && getActivity().findViewById(R.id.splash_screen) != null
          && getActivity().findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE) {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().findViewById(R.id.splash_screen).setVisibility(View.GONE);
      }
    }

    // A new list on every view creation, so the rebuild started by detachFragment also starts from
    // an empty timeline.
    items = new ArrayList<>();
    swipeRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.swipe_container);
    swipeRefreshLayout.setProgressViewOffset(
        false,
        (int) ScreenMetrics.dipToPixels(getContext(), 80),
        (int) ScreenMetrics.dipToPixels(getContext(), maxRefreshOffset));
    // Pull-to-refresh runs refresh2, which requests newer items and shows the new-posts banner.
    swipeRefreshLayout.setOnRefreshListener(this::refresh2);
    swipeRefreshLayout.setColorSchemeColors(
        getResources().getColor(R.color.swipe_refresh_1),
        getResources().getColor(R.color.swipe_refresh_2));
    emptyProgress = (ProgressBar) container.findViewById(R.id.empty);
    moreItemsView = container.findViewById(R.id.more_items);
    newPostsText = (TextView) container.findViewById(R.id.new_posts_text);
    adBanner = container.findViewById(R.id.ad_banner);
    closeButton = container.findViewById(R.id.close_button);
    recyclerView = container.findViewById(R.id.timeline_items);
    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance()
        .log(TAG + ", Assigning timelineItemsView: + " + recyclerView);
    // The floating post button is added only when teamId equals 615, with zero padding.
    if (teamId == 615) {
      addPostButton(container, 0);
    }

    return container;
  }

  /**
   * Cancels every background task and unbinds the upload service, which also saves uploading
   * memories to preferences.
   */
  @Override
  public void onDestroy() {
    if (populateTask != null) {
      populateTask.cancel(true);
    }
    if (loadMoreTask != null) {
      loadMoreTask.cancel(true);
    }
    if (refreshTask != null) {
      refreshTask.cancel(true);
    }
    if (userTask != null) {
      userTask.cancel(true);
    }
    if (eventTask != null) {
      eventTask.cancel(true);
    }
    unbindUploadService();
    super.onDestroy();
  }

  /**
   * Unregisters the upload receiver, pauses videos in visible rows, drops the populate task and
   * unbinds.
   */
  @Override
  public void onPause() {
    super.onPause();
    try {
      if (isAdded()) {
        // onResume returns before registering when there is no event, so unregistering can throw
        // IllegalArgumentException. That exception is caught and ignored.
        getActivity().unregisterReceiver(uploadReceiver);
      }
    } catch (IllegalArgumentException e) {
      // Unregistering a receiver that was not registered is okay, it just throws an exception.
    }
    if (null != recyclerView) {
      View child = recyclerView.getChildAt(0);
      for (int i = 0; i < recyclerView.getChildCount(); i++) {
        child = recyclerView.getChildAt(i);
        pauseVideo(child);
      }
    }
    // Nulling populateTask lets onResume start a new populate if the cancelled one had not
    // finished.
    if (populateTask != null) {
      populateTask.cancel(true);
      populateTask = null;
    }
    unbindUploadService();
  }

  /**
   * Binds the upload service and listens for upload broadcasts, then takes exactly one path:
   * reload pending memories, refresh after a new post, or sync edited models and either populate
   * or refresh stale data.
   */
  @Override
  public void onResume() {
    super.onResume();
    if (event == null) {
      return;
    }
    // Bind memory UploadService
    bindUploadService();

    IntentFilter filter = new IntentFilter("com.veltavo.android.photo_upload_change");
    getActivity().registerReceiver(uploadReceiver, filter);

    // Each flag is cleared before it is acted on, so one stored flag triggers one reload.
    if (PrefsStore.getBoolean(getActivity(), "timeline_needs_refresh", false)) {
      // Invalidate the timeline so it re-gets memory data.
      PrefsStore.putBoolean(getActivity(), "timeline_needs_refresh", false);
      loadPendingMemories();
    } else if (PrefsStore.getBoolean(getActivity(), "newly_posted_memory", false)) {
      PrefsStore.putBoolean(getActivity(), "newly_posted_memory", false);
      refreshTimeline(false);
    } else {
      syncUpdatedModels();
      if (!timelinePopulated && populateTask == null && initialLoadTask == null) {
        populateEvent();
      } else {
        configureAdBanner();
        // Data older than one hour (60 × 60 × 1000 = 3,600,000 ms) is refreshed with the banner.
        if (lastRefreshTime != 0 && new Date().getTime() - lastRefreshTime > 60 * 60 * 1000) {
          refresh2();
        }
      }
    }
  }

  /**
   * Cancels the same tasks as onDestroy plus the banner load. A cancelled AsyncTask runs
   * onCancelled rather than onPostExecute, and that clears the task fields.
   */
  @Override
  public void onStop() {
    if (populateTask != null) {
      populateTask.cancel(true);
    }
    if (loadMoreTask != null) {
      loadMoreTask.cancel(true);
    }
    if (refreshTask != null) {
      refreshTask.cancel(true);
    }
    if (bannerController != null) {
      bannerController.cancelLoad(true);
    }
    if (userTask != null) {
      userTask.cancel(true);
    }
    if (eventTask != null) {
      eventTask.cancel(true);
    }
    unbindUploadService();
    super.onStop();
  }

  /**
   * Updates the first visible UploadProgressViewHolder with the given memory and stops there, so
   * with several uploading rows only the first visible one is updated.
   */
  protected void updateUploadProgress(Memory memory) {
    // Find the upload progress row and update it.
    for (int i = 0; i < recyclerView.getChildCount(); i++) {
      View childView = recyclerView.getChildAt(i);
      TimelineItemViewHolder holder = (TimelineItemViewHolder) recyclerView.getChildViewHolder(childView);
      if (holder instanceof UploadProgressViewHolder) {
        ((UploadProgressViewHolder) holder).updateProgress(memory);
        break;
      }
    }
  }

  /**
   * Does nothing unless bound. It rewrites "pending_memories" so that other users' saved entries
   * are kept, the current user's saved entries are replaced by what is uploading now, and then
   * unbinds. Example: saved [A(user 1), B(user 2)], current user 1 and uploading C leave [B, C].
   */
  void unbindUploadService() {
    // Unbind from the PhotoUploadService
    if (serviceBound) {
      Gson gson = new Gson();
      String pendingList = PrefsStore.getString(this.getContext(), "pending_memories", "");
      List<Memory> pendingMemories = new ArrayList<>();
      if (!pendingList.equals("")) {
        List<Memory> decodedMemories = gson.fromJson(pendingList, new TypeToken<List<Memory>>() {
        }.getType());

        for (Memory memory : decodedMemories) {
          Long userId = null;
          if (getActivity() instanceof MainActivity) {
            userId = ((MainActivity) getActivity()).getCurrentUserId();
          } else {
            userId = MySeatApiClient.getInstance(getContext()).getUserId();
          }
          if (memory.getPendingUserId() != userId) {
            pendingMemories.add(memory);
          }
        }
      }
      // Failed uploads count as uploading here too, so they survive the unbind and are restored
      // later.
      pendingMemories.addAll(getUploadingMemories());
      if (pendingMemories.size() > 0) {
        String encodedPending = gson.toJson(pendingMemories);
        PrefsStore.putString(this.getContext(), "pending_memories", encodedPending);
      } else {
        PrefsStore.putString(this.getContext(), "pending_memories", "");
      }
      getActivity().unbindService(uploadConnection);
      // Cleared only after unbinding, so a failure in the preference work leaves the flag set.
      serviceBound = false;
    }
  }

  /**
   * Restarts the upload service for one memory with its pending user id and is_retrying set. A
   * null memory is ignored.
   */
  protected void retryUpload(Memory memory) {
    // Retry failed memory upload
    if (memory != null) {
      Bundle data = new Bundle();
      data.putParcelable("com.veltavo.android.model.memory", memory);
      data.putLong("user_id", memory.getPendingUserId());
      data.putBoolean("is_retrying", true);
      Intent intent = new Intent(getContext(), PhotoUploadService.class);
      intent.addCategory("START_UPLOAD");
      intent.putExtras(data);
      getActivity().startService(intent);
    }
  }

  /**
   * Clears pendingMemories and refills it with this user's entries from preferences. Unlike the
   * restore in onActivityCreated, this runs regardless of saved state, and it ends by starting a
   * new populate.
   */
  public void loadPendingMemories() {
    if (pendingMemories == null) {
      pendingMemories = new ArrayList<>();
    } else {
      pendingMemories.clear();
    }
    // Add any pending timeline sections.
    Gson gson = new Gson();
    String pendingTimelineSections =
        PrefsStore.getString(this.getContext(), "pending_memories", "");
    // Starts as an empty list, so the loop and write-back also work when nothing is stored.
    List<Memory> pendingMemories2 = new ArrayList<>();
    if (!pendingTimelineSections.equals("")) {
      pendingMemories2 = gson.fromJson(pendingTimelineSections, new TypeToken<List<Memory>>() {
      }.getType());
    }
    for (Iterator<Memory> memoryIterator = pendingMemories2.iterator();
        memoryIterator.hasNext(); ) {
      Memory memory = memoryIterator.next();
      Long userId = null;
      if (getActivity() instanceof MainActivity) {
        userId = ((MainActivity) getActivity()).getCurrentUserId();
      } else {
        userId = MySeatApiClient.getInstance(getContext()).getUserId();
      }
      if (memory.getPendingUserId() == userId) {
        memoryIterator.remove();
        pendingMemories.add(memory);
      }
    }
    if (pendingMemories2.size() > 0) {
      pendingTimelineSections = gson.toJson(pendingMemories2);
      PrefsStore.putString(this.getContext(), "pending_memories", pendingTimelineSections);
    } else {
      PrefsStore.putString(this.getContext(), "pending_memories", "");
    }
    populateEvent();
  }

  /**
   * Refresh variant that shows the new-posts banner.
   */
  public void refresh2() {
    refreshTimeline(true);
  }

  /**
   * Starts a RefreshTask only when none is running. Calls made during a refresh are dropped rather
   * than queued.
   */
  public void refreshTimeline(boolean showBanner) {
    if (refreshTask == null) {
      refreshTask = new RefreshTask(showBanner);
      refreshTask.execute(event);
    }
  }

  /**
   * Returns false and shows the login dialog when no user is logged in.
   */
  protected boolean checkLoggedIn() {
    if (!MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
      showLoginDialog();
      return false;
    }
    return true;
  }

  /**
   * Request code 1 is not handled in onActivityResult.
   */
  protected void openAddMemory() {
    Intent intent = new Intent(getActivity(), AddMemoryActivity.class);
    intent.putExtra("user", (Parcelable) MySeatApiClient.getInstance(getActivity()).getCurrentUser());
    startActivityForResult(intent, 1);
  }

  /**
   * Loads the first page of 50 items and replaces the populateTask reference. Without an event it
   * does nothing.
   */
  protected void populateEvent() {
    if (event != null) {
      populateTask = new PopulateTask(50);
      populateTask.execute(event);
    }
  }

  /**
   * Builds a 57 dp square button with 18 dp margins at the bottom right. The params are
   * RelativeLayout ones, so those alignment rules apply only when container is a RelativeLayout.
   */
  protected void addPostButton(ViewGroup container, float paddingDp) {
    int padding = (int) ScreenMetrics.dipToPixels(getContext(), paddingDp);
    int margin = (int) ScreenMetrics.dipToPixels(getContext(), 18f);
    int size = (int) ScreenMetrics.dipToPixels(getContext(), 57f);
    postButton = new ImageButton(getActivity());
    postButton.setPadding(padding, padding, padding, padding);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.setMargins(margin, margin, margin, margin);
    postButton.setImageResource(com.veltavo.ingame.R.drawable.btn_post);
    postButton.setBackgroundResource(R.drawable.rounded_post_button_bg);
    postButton.setScaleType(ImageView.ScaleType.FIT_XY);
    postButton.setLayoutParams(params);
    postButton.setOnClickListener(v -> onPostButtonClick(v));
    container.addView(postButton);
  }

  /**
   * BIND_AUTO_CREATE creates the service if needed. serviceBound is set immediately, before
   * onServiceConnected arrives.
   */
  void bindUploadService() {
    if (!serviceBound) {
      Intent intent = new Intent(getActivity(), PhotoUploadService.class);
      getActivity().bindService(intent, uploadConnection, Context.BIND_AUTO_CREATE);
    }
    serviceBound = true;
  }

  /**
   * Example: a 1080 px wide screen gives spacing and columnWidth of 180 px.
   */
  private void computeScreenSizes() {
    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    columnWidth = spacing = (width / 6);
    screenWidth = width;
    screenHeight = height;
  }

  private void showLoginDialog() {
    Context context = getActivity();
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder
        .setTitle("Login")
        .setMessage(getResources().getString(R.string.login_message))
        .setPositiveButton("Login", (dialog, which) -> onLoginClick(context, dialog, which))
        .setNegativeButton("Cancel", null);
    alertDialogBuilder.create().show();
  }

  /**
   * Groups loaded items into (event, items) sections and counts new items. First, events whose
   * window started before now and ends after the oldest loaded item get a section. Second, items
   * inside an event's window go to that section, sorted newest first. Third, remaining items go to
   * new eventless sections before the first section they are not older than. Leftovers form a
   * final section. Both loadedTimelineItems and a non-empty timelineSections are modified in
   * place.
   */
  protected Pair<List<Pair<Event, List<TimelineItem>>>, Integer> buildTimelineSections(
      List<Event> events, List<TimelineItem> loadedTimelineItems,
      List<Pair<Event, List<TimelineItem>>> timelineSections) {
    int numItemsLoaded = 0;
    List<Pair<Event, List<TimelineItem>>> sections = new ArrayList<>();
    if (timelineSections != null && timelineSections.size() > 0) {
      sections = timelineSections;
    }

    // The last loaded item gives the cut-off. An event section is created only when its end is
    // after this date.
    Date lastDate =
        loadedTimelineItems.size() > 0
            ? loadedTimelineItems.get(loadedTimelineItems.size() - 1).getDatetime()
            : new Date();
    boolean needsNewSection;
    for (Event e1 : events) {
      needsNewSection = true;
      Date startDate = new Date();
      Date endDate = new Date();
      // Appearance and concert windows are computed only on the "dark" platform or for the special
      // event. Otherwise start and end both stay at the moment the loop iteration began.
      if (GameConfig.getPlatform(getContext()).equals("dark") || isSpecialEvent) {
        if (e1.getType().equals("appearance")) {
          Appearance a = e1.getAppearance();
          if (a != null) {
            startDate = a.getStartDate();
            endDate = a.getEndDate();
            // All-day appearances widen to 00:00:00 on the start day and 23:59:59 on the end day.
            // Milliseconds are left as they were.
            if (a.isAllDay()) {
              Calendar cal = Calendar.getInstance();
              cal.setTime(startDate);
              cal.set(Calendar.HOUR_OF_DAY, 0);
              cal.set(Calendar.MINUTE, 0);
              cal.set(Calendar.SECOND, 0);
              startDate = cal.getTime();
              cal.setTime(endDate);
              cal.set(Calendar.HOUR_OF_DAY, 23);
              cal.set(Calendar.MINUTE, 59);
              cal.set(Calendar.SECOND, 59);
              endDate = cal.getTime();
            }
          }
        } else if (e1.getType().equals("concert")) {
          // A concert covers its whole calendar day. For example, 19:30 on a given day becomes
          // 00:00:00–23:59:59 that day.
          Concert c = e1.getConcert();
          if (c != null) {
            Date d = c.getDatetime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            startDate = cal.getTime();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            endDate = cal.getTime();
          }
        }
      }
      if (startDate.before(
          new Date())) {
        if (endDate.after(
            lastDate)) {
          // An existing section for the same event id keeps its item list but takes the newly
          // loaded Event object. Otherwise an empty section is appended.
          for (Pair<Event, List<TimelineItem>> p : sections) {
            if (p.first != null && p.first.getId() == e1.getId()) {
              needsNewSection = false;
              Pair<Event, List<TimelineItem>> refreshedSection = new Pair<>(e1, p.second);
              sections.set(sections.indexOf(p), refreshedSection);
              break;
            }
          }
          if (needsNewSection) {
            Pair<Event, List<TimelineItem>> announcementSection =
                new Pair<>(e1, new ArrayList<>());
            sections.add(announcementSection);
          }
        }
      }
    }

    for (Pair<Event, List<TimelineItem>> sectionPara : sections) {
      if (sectionPara.first == null) {
        continue;
      }
      Iterator<TimelineItem> nextItem;
      Date startDate = new Date();
      Date endDate = new Date();
      Event sectionEvent = sectionPara.first;
      if (GameConfig.getPlatform(getContext()).equals("dark") || isSpecialEvent) {
        if (sectionEvent.getType().equals("appearance")) {
          Appearance a = sectionEvent.getAppearance();
          if (a != null) {
            startDate = a.getStartDate();
            endDate = a.getEndDate();
            if (a.isAllDay()) {
              Calendar cal = Calendar.getInstance();
              cal.setTime(startDate);
              cal.set(Calendar.HOUR_OF_DAY, 0);
              cal.set(Calendar.MINUTE, 0);
              cal.set(Calendar.SECOND, 0);
              startDate = cal.getTime();
              cal.setTime(endDate);
              cal.set(Calendar.HOUR_OF_DAY, 23);
              cal.set(Calendar.MINUTE, 59);
              cal.set(Calendar.SECOND, 59);
              endDate = cal.getTime();
            }
          }
        } else if (sectionEvent.getType().equals("concert")) {
          Concert c = sectionEvent.getConcert();
          if (c != null) {
            Date d = c.getDatetime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            startDate = cal.getTime();
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            endDate = cal.getTime();
          }
        }
      }
      // Items claimed by one section are removed from loadedTimelineItems, so later sections and
      // passes never see them.
      for (nextItem = loadedTimelineItems.listIterator(); nextItem.hasNext(); ) {
        TimelineItem el = nextItem.next(); // Loop through all new incoming items.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String text = sdf.format(endDate);

        // An end time of exactly 00:00:00 is pushed to 23:59:59 of that day. After the first
        // iteration it no longer matches.
        if (text.equals("00:00:00")) {
          Calendar cal = Calendar.getInstance();
          cal.setTime(endDate);
          cal.set(Calendar.HOUR_OF_DAY, 23);
          cal.set(Calendar.MINUTE, 59);
          cal.set(Calendar.SECOND, 59);
          endDate = cal.getTime();
        }
        // Both bounds are strict: an item exactly at the start or end is not placed in this
        // section.
        if (el.getDatetime().after(
            startDate)) {
          if (el.getDatetime().before(endDate)) {
            int i = 0;
            int update = -1;
            for (TimelineItem item1 : sectionPara.second) {
              if (item1.getId() == el.getId()) {
                update = i;
                break;
              }
              i++;
            }
            // An item whose id is already in the section replaces it in place and is not counted.
            // A new id is appended and counted.
            if (update == -1) {
              sectionPara.second.add(el);
              numItemsLoaded++;
            } else {
              sectionPara.second.set(update, el);
            }
            nextItem.remove();
          }
        }
      }
      // Newest first: a later datetime sorts before an earlier one, and equal datetimes keep their
      // relative order.
      Collections.sort(
          sectionPara.second,
          (lhs, rhs) -> {
            if (lhs.getDatetime().after(rhs.getDatetime())) {
              return -1;
            }
            if (lhs.getDatetime().before(rhs.getDatetime())) {
              return 1;
            }
            return 0;
          });
    }
    // Third pass: each remaining item is compared with the sections in order and handled at the
    // first section whose date it is not older than.
    TimelineItem incomingItem;
    for (Iterator<TimelineItem> nextItem = loadedTimelineItems.listIterator();
        nextItem.hasNext(); ) {
      incomingItem = nextItem.next(); // Loop through all new incoming items.
      for (int index = 0; index < sections.size(); index++) {
        Date sectionDate = null;
        if (sections.get(index).first != null) {
          Event sectionEvent = sections.get(index).first;
          // Event sections get a date only on the "dark" platform or for the special event, so
          // elsewhere they are skipped in this pass.
          if (GameConfig.getPlatform(getContext()).equals("dark") || isSpecialEvent) {
            if (sectionEvent.getType().equals("appearance")) {
              Appearance a = sectionEvent.getAppearance();
              if (a != null) {
                sectionDate = a.getEndDate();
                if (a.isAllDay()) {
                  Calendar cal = Calendar.getInstance();
                  cal.setTime(sectionDate);
                  cal.set(Calendar.HOUR_OF_DAY, 23);
                  cal.set(Calendar.MINUTE, 59);
                  cal.set(Calendar.SECOND, 59);
                  sectionDate = cal.getTime();
                }
              }
            } else if (sectionEvent.getType().equals("concert")) {
              Concert c = sectionEvent.getConcert();
              if (c != null) {
                sectionDate = c.getDatetime();
                Calendar cal = Calendar.getInstance();
                cal.setTime(sectionDate);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                sectionDate = cal.getTime();
              }
            }
          }
        } else if (sections.get(index).second.size()
            > 0) {
          sectionDate = sections.get(index).second.get(0).getDatetime();
        }
        if (sectionDate != null) { // Don't mistakenly add null date items
          if (!incomingItem.getDatetime().before(sectionDate)) {
            int existingSectionIndex = -1;
            int existingItemIndex = -1;
            // Searches every section for the id. With duplicates, the last occurrence found wins.
            for (int i = 0; i < sections.size(); i++) {
              for (int j = 0; j < sections.get(i).second.size(); j++) {
                if (sections.get(i).second.get(j).getId() == incomingItem.getId()) {
                  existingSectionIndex = i;
                  existingItemIndex = j;
                }
              }
            }
            if (existingItemIndex == -1 || existingSectionIndex == -1) {
              // Add a new item to a new unnamed timeline section
              Pair<Event, List<TimelineItem>>
                  newSection =
                  new Pair<>(null, new ArrayList<>());
              newSection.second.add(incomingItem);
              nextItem.remove();
              // Inserting at index shifts the matched section down one place. The break that
              // follows keeps the shifted index from being reused.
              sections.add(index, newSection);
              numItemsLoaded++;
            } else {
              // This was a part of the timeline already
              sections.get(existingSectionIndex).second.set(existingItemIndex, incomingItem);
              nextItem.remove();
            }
            break;
          }
        }
      }
    }
    // Any newly-loaded items that were in the list but weren't already in sections.
    if (loadedTimelineItems.size() > 0) {
      Pair<Event, List<TimelineItem>>
          pair =
          new Pair<>(null, new ArrayList<>());
      pair.second.addAll(loadedTimelineItems);
      // The leftover group adds 1 to the count however many items it holds; three leftovers add 1,
      // not 3.
      numItemsLoaded++;
      sections.add(pair);
    }
    // If this is the tabbed timeline, move the matching event into the first section when that
    // section has no event.
    if (this instanceof TabbedTimelineFragment) {
      for (Pair<Event, List<TimelineItem>> pair : sections) {
        if (pair.first != null && pair.first.getId() == GameConfig.getMaxSeats(getContext())) {
          if (sections.get(0).first == null) {
            Event moveMe = pair.first;
            sections.set(0, new Pair<Event, List<TimelineItem>>(moveMe, sections.get(0).second));
          }
          break;
        }
      }
    }
    return new Pair<>(sections, numItemsLoaded);
  }

  /**
   * Copies into the existing list rather than replacing it, stamps the refresh time and records
   * the first id. The adapter must already exist.
   */
  protected void setItems(List<TimelineItem> items) {
    if (this.items != null) {
      this.items.clear();
    } else {
      this.items = new ArrayList<>();
    }
    this.items.addAll(items);
    adapter.notifyDataSetChanged();
    lastRefreshTime = new Date().getTime();
    if (this.items.size() > 0) {
      firstItemId = this.items.get(0).getId();
    }
  }

  /**
   * Other adapter types cannot remove rows, so the method returns false for them.
   */
  public boolean removeItem(TimelineItem item) {
    if (adapter instanceof TimelineAdapter) {
      TimelineAdapter adapter1 = ((TimelineAdapter) adapter);
      return adapter1.removeTimelineItem(item);
    }
    return false;
  }

  /**
   * Removes the first row whose model equals the given one. The loop breaks right away because the
   * removal modifies items while it is being iterated. This assumes the adapter is a
   * TimelineAdapter.
   */
  protected void refreshItem(@SuppressWarnings("rawtypes") ApiModel model) {
    for (TimelineItem item : items) {
      if (item.getItem().equals(model)) {
        ((TimelineAdapter) getAdapter()).removeTimelineItem(item);
        break;
      }
    }
  }

  /**
   * Applies edits and deletions saved in preferences by other screens, then clears both lists. For
   * example, with three edited models only the one equal to the last triggers a rebind.
   */
  @SuppressWarnings("rawtypes")
  protected void syncUpdatedModels() {
    List<ApiModel> models = PrefsStore.getUpdatedTimelineModels(getActivity());
    for (ApiModel model : models) {
      replaceItem(model, model.equals(models.get(models.size() - 1)));
    }
    PrefsStore.clearUpdatedTimelineModels(getActivity());
    List<ApiModel> deletedModels = PrefsStore.getDeletedTimelineModels(getActivity());
    for (ApiModel model : deletedModels) {
      refreshItem(model);
    }
    PrefsStore.clearDeletedTimelineModels(getActivity());
  }

  protected void addMemories(List<Memory> approved) {
    for (Memory memory : approved) {
      addMemory(memory);
    }
  }

  /**
   * Inserts the memory at the top when the list exists, the memory belongs to this event by id and
   * no equal row is present. The event and the memory's event must be non-null.
   */
  protected void addMemory(Memory memory) {
    TimelineItem memoryTimelineItem = TimelineItemDecoder.timelineItemFromMemory(memory);
    if (items != null && event.getId() == memory.getEvent().getId()
        && !items.contains(memoryTimelineItem)) {
      items.add(0, memoryTimelineItem);
    }
    // Rather than sending an insert notification, it rebinds every row whose view type is 1 or 2,
    // the uploading and failed-upload rows.
    for (int i = 0; i < adapter.getItemCount(); i++) {
      if (adapter.getItemViewType(i) == 2 || adapter.getItemViewType(i) == 1) {
        adapter.notifyItemChanged(i);
      }
    }
  }

  /**
   * findFirstVisiblePosition casts layoutManager to LinearLayoutManager, so a subclass that
   * overrides this must keep that type or override the finder too.
   */
  protected void setupLayoutManager() {
    layoutManager = new LinearLayoutManager(getContext());
    LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
    recyclerView.setLayoutManager(llm);
  }

  /**
   * Stable ids are set before the adapter is attached, because RecyclerView rejects that change
   * once the adapter has observers.
   */
  protected void setupAdapter() {
    adapter = new TimelineAdapter();
    adapter.setHasStableIds(true);
    recyclerView.setAdapter(adapter);
  }

  public RecyclerView.Adapter getAdapter() {
    return adapter;
  }

  protected List<TimelineItem> getItems() {
    return items;
  }

  /**
   * Collects memory rows that still have pending media, including failed ones. It needs items to
   * be non-null.
   */
  protected List<Memory> getUploadingMemories() {
    List<Memory> memories = new ArrayList<>();
    for (TimelineItem item : getItems()) {
      if (item.getType().equals("memory")) {
        Memory memory = item.getMemory();
        if (memory != null
            && memory.getPendingMediaList() != null
            && memory.getPendingMediaList().size() > 0) {
          memories.add(memory);
        }
      }
    }
    return memories;
  }

  /**
   * Handles two jobs on scroll. Paging: with 53 items and getHeaderCount 0, the threshold is 53 −
   * 3 − 0 = 50, so 8 visible children starting at position 42 (42 + 8 = 50) start LoadMoreTask.
   * Collapse: at the top, with the banner showing, it slides the banner out.
   */
  public void checkMoreItemsBanner() {
    int totalItems = layoutManager.getChildCount();
    int topPosition = findFirstVisiblePosition();
    int bottomPosition =
        layoutManager.getItemCount() - 3 - getHeaderCount() * 2;
    // Paging also needs more than three rows, no end reached and no page already loading.
    if (bottomPosition > 0 && totalItems + topPosition >= bottomPosition && !hasReachedEnd
        && loadMoreTask == null) {
      loadMore();
    }
    if (null != moreItemsView && topPosition == 0 && moreItemsView.getVisibility() == View.VISIBLE
        && headerContainer != null) {
      // Check if the list is scrolled to top, collapse the "More items" view
      View item = recyclerView.getChildAt(0);
      if (item != null) {
        int itemTop = item.getTop();
        // Tolerates the first row sitting up to 9 px above the top before treating the list as
        // scrolled to the top.
        if (itemTop > -10) {
          TranslateAnimation animation =
              new TranslateAnimation(
                  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                  Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f);
          animation.setDuration(300);

          animation.setAnimationListener(
              new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                  moreItemsView.setVisibility(View.GONE);
                  if (headerContainer != null && headerCollapsing) {
                    headerCollapsing = false;
                    ValueAnimator anim =
                        new ValueAnimator();
                    anim.setDuration(300);
                    // Animates from 0 to the banner height. For a header of 300 px and a banner of
                    // 60 px, 300 − (300 − 60) gives 0..60.
                    anim.setIntValues(
                        0, headerContainer.getHeight() - (headerContainer.getHeight()
                            - moreItemsView.getHeight()
                        ));
                    anim.addUpdateListener(a1 -> applyScrollAnimation(a1));
                    anim.addListener(
                        new Animator.AnimatorListener() {

                          @Override
                          public void onAnimationEnd(Animator a1) {
                            ViewGroup.LayoutParams layoutParams = headerContainer
                                .getLayoutParams();
                            // When the scroll animation ends, the header loses the banner height
                            // again and the list scroll is reset.
                            layoutParams.height -= moreItemsView.getHeight();
                            headerContainer.setLayoutParams(layoutParams);
                            recyclerView.setScrollY(0);
                          }

                          @Override
                          public void onAnimationCancel(Animator a1) {
                          }

                          @Override
                          public void onAnimationRepeat(Animator a1) {
                          }

                          @Override
                          public void onAnimationStart(Animator a1) {
                          }
                        });
                    anim.start();
                  }
                  // The header shrinks by the banner height right away and is clamped to at least
                  // 1 px. The list then scrolls to the top and the banner returns to its saved Y.
                  ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
                  layoutParams.height =
                      Math.max(
                          1, layoutParams.height
                              - moreItemsView.getHeight());
                  headerContainer.setLayoutParams(layoutParams);
                  recyclerView.smoothScrollToPosition(0);
                  moreItemsView.setY(moreItemsY);
                }
              });

          moreItemsView.startAnimation(animation);
        }
      }
    }
  }

  /**
   * Scroll offset driven by checkMoreItemsBanner's value animator.
   */
  private void applyScrollAnimation(ValueAnimator a1) {
    recyclerView.setScrollY((Integer) a1.getAnimatedValue());
  }

  protected int findFirstVisiblePosition() {
    return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
  }

  protected void refreshAdapter() {
    adapter.notifyDataSetChanged();
  }

  /**
   * Runs only when a banner container exists, GameConfig.isMaintenance is true and this is not a
   * NoHeaderTimelineFragment. Any previous controller is destroyed first, so repeated onResume
   * calls keep one loader.
   */
  protected void configureAdBanner() {
    if (adBanner != null && GameConfig.isMaintenance(getContext())
        && !(this instanceof NoHeaderTimelineFragment)) {
      if (bannerController != null) {
        bannerController.destroy();
        bannerController = null;
      }
      bannerController = new BannerController(
          getActivity(), "timeline", adBanner, null, closeButton);
      bannerController.loadBanner();
    }
  }

  /**
   * Deferred UI work that RefreshTask hands to the TimelineListener.
   */
  protected interface TimelineAction {

    void execute();
  }

  /**
   * Row for view type 11. bind does nothing; onBindViewHolder calls bindPostButton instead.
   */
  public class PostButtonViewHolder extends TimelineItemViewHolder {

    private ImageView postIcon;
    private ImageView photoUser;
    private View rootView;
    private ImageView checkmark;

    public PostButtonViewHolder(View itemView) {
      super(itemView, 0);
      postIcon = (ImageView) itemView.findViewById(R.id.post_icon);
      photoUser = (ImageView) itemView.findViewById(R.id.photo_user);
      rootView = itemView;
      checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
    }

    @Override
    public void bind(TimelineItem item) {
      // Do nothing.
    }

    /**
     * Darkens the icon and the two labels on press and restores light grey on release or cancel.
     * Release also opens the add-memory screen when an event is set and the user is logged in.
     * Returning true keeps the gesture coming; cancel returns false.
     */
    private boolean onPostTouch(View v, MotionEvent event) {
      Drawable iconDrawable;
      Drawable updatedDrawable;
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_BUTTON_PRESS:
          iconDrawable = ((ImageView) v.findViewById(R.id.post_icon)).getDrawable();
          updatedDrawable =
              DrawableTinter.tint(
                  iconDrawable, getResources().getColor(R.color.charcoal));
          ((ImageView) v.findViewById(R.id.post_icon)).setImageDrawable(updatedDrawable);
          ((TextView) v.findViewById(R.id.join_in))
              .setTextColor(getResources().getColor(R.color.charcoal));
          ((TextView) v.findViewById(R.id.whats_on_your_mind))
              .setTextColor(getResources().getColor(R.color.charcoal));
          v.invalidate();
          return true;
        case MotionEvent.ACTION_UP:
          iconDrawable = ((ImageView) v.findViewById(R.id.post_icon)).getDrawable();
          updatedDrawable =
              DrawableTinter.tint(iconDrawable, getResources().getColor(R.color.light_grey));
          ((ImageView) v.findViewById(R.id.post_icon)).setImageDrawable(updatedDrawable);
          ((TextView) v.findViewById(R.id.join_in))
              .setTextColor(getResources().getColor(R.color.light_grey));
          ((TextView) v.findViewById(R.id.whats_on_your_mind))
              .setTextColor(getResources().getColor(R.color.light_grey));
          v.invalidate();
          if (BaseTimelineFragment.this.event == null) {
            return true;
          }
          if (checkLoggedIn()) {
            Intent intent = new Intent(getActivity(), AddMemoryActivity.class);
            // Secondary timelines pass their own event id to the add-memory screen.
            if (isSecondary) {
              intent.putExtra("event_id", BaseTimelineFragment.this.event.getId());
            }
            intent.putExtra(
                "user",
                (Parcelable) MySeatApiClient.getInstance(getActivity()).getCurrentUser());
            startActivityForResult(intent, 1);
          }
          return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_BUTTON_RELEASE:
          iconDrawable = ((ImageView) v.findViewById(R.id.post_icon)).getDrawable();
          updatedDrawable =
              DrawableTinter.tint(iconDrawable, getResources().getColor(R.color.light_grey));
          ((ImageView) v.findViewById(R.id.post_icon)).setImageDrawable(updatedDrawable);
          ((TextView) v.findViewById(R.id.join_in))
              .setTextColor(getResources().getColor(R.color.light_grey));
          ((TextView) v.findViewById(R.id.whats_on_your_mind))
              .setTextColor(getResources().getColor(R.color.light_grey));
          v.invalidate();
          return false;
      }
      return false;
    }

    /**
     * Resets the checkmark and avatar, then loads the user in the background. Verified users get a
     * verified tick; otherwise members get an exclusive tick, but only when GameConfig.isSoundOn.
     * The touch listener is attached on every bind.
     */
    public void bindPostButton() {
      checkmark.setVisibility(View.GONE);
      Drawable postIconDrawable = getActivity().getResources().getDrawable(R.drawable.post_btn_bg_reg);
      postIconDrawable =
          DrawableTinter.tint(
              postIconDrawable, getActivity().getResources().getColor(R.color.light_grey));
      postIcon.setImageDrawable(postIconDrawable);

      LogoImageLoader.withResource(getActivity(), R.drawable.default_avatar).loadInto(photoUser);

      // userTask is shared across all post-button rows and lifecycle cancellation, so a new bind
      // cancels the previous lookup.
      if (userTask != null) {
        userTask.cancel(true);
        userTask = null;
      }
      userTask = new AsyncTask<Void, Void, User>() {

        @Override
        protected User doInBackground(Void... param) {
          MySeatApiClient client =
              MySeatApiClient.getInstanceWithTask(getActivity(), this);
          return client.getUserOrNull();
        }

        @Override
        protected void onPostExecute(User user1) {
          // The field is cleared before the cancel check, so a finished task never blocks the next
          // bind.
          userTask = null;
          if (isCancelled() || user1 == null) {
            return;
          }
          if (user1.getPicture() != null) {
            int imageSize = (int) getResources().getDimension(R.dimen.post_user_image_size);
            // Picks the picture closest to the post_user_image_size dimension in both width and
            // height.
            Image userImage = user1.getPicture().getBestImage(imageSize, imageSize);
            LogoImageLoader.withUrl(getActivity(), userImage.getSourceURL()).loadInto(photoUser);
          }
          if (user1.isVerified()) {
            checkmark.setVisibility(View.VISIBLE);
            DrawableTinter.tintImageView(
                getContext(), checkmark, R.color.verified_check_mark);
          } else if (user1.isMember() && GameConfig.isSoundOn(getContext())) {
            checkmark.setVisibility(View.VISIBLE);
            DrawableTinter.tintImageView(
                getContext(), checkmark, R.color.exclusive_check_mark);
          }
        }
      };
      userTask.execute();
      rootView.setOnTouchListener((v, event) -> onPostTouch(v, event));
    }
  }

  /**
   * Fetches the current and highlighted events for the team given by GameConfig.getVersionCode. An
   * API failure returns null, and the view is rebuilt anyway, so the retry button comes back while
   * event stays null.
   */
  protected class EventFetchTask extends AsyncTask<Void, Void, Pair<Event, Event>> {

    @Override
    protected Pair<Event, Event> doInBackground(Void... params) {
      Team team = new Team(GameConfig.getVersionCode(getContext()));
      try {
        return MySeatApiClient.getInstanceWithTask(getContext(), this)
            .getCurrentEvents(team);
      } catch (MySeatApiException e) {
        e.printStackTrace();
      }
      return null;
    }

    @Override
    public void onPostExecute(Pair<Event, Event> pair) {
      eventTask = null;
      if (pair != null) {
        event = pair.first;
        // This is where we set the current event and highlighted event.
        ((MainActivity) getActivity()).setHighlightedEvent(pair.second);
      }
      detachFragment();
    }
  }

  /**
   * Row for view type 2. On the "dark" platform all three views use the bundled light font.
   */
  protected class UploadFailedViewHolder extends TimelineItemViewHolder {

    private Button retryButton;
    private TextView statusText;
    private Button removeButton;

    public UploadFailedViewHolder(View itemView) {
      super(itemView, 0);
      retryButton = (Button) itemView.findViewById(R.id.btn_retry);
      statusText = (TextView) itemView.findViewById(R.id.uploading_status);
      removeButton = (Button) itemView.findViewById(R.id.btn_remove);
      if (GameConfig.getPlatform(getContext()).equals("dark")) {
        retryButton.setTypeface(
            Typeface.createFromAsset(
                getContext().getAssets(),
                "fonts/futurabt-light-opentype.otf"));
        statusText.setTypeface(
            Typeface.createFromAsset(
                getContext().getAssets(),
                "fonts/futurabt-light-opentype.otf"));
        removeButton.setTypeface(
            Typeface.createFromAsset(
                getContext().getAssets(),
                "fonts/futurabt-light-opentype.otf"));
      }
    }

    /**
     * Clearing the click listener blocks double taps until the row is rebound. The failed media is
     * marked uploading, so the rebind switches the row to the progress layout before the service
     * restarts.
     */
    private void onRetryUpload(Memory memory, View v) {
      retryButton.setOnClickListener(null);
      int i = memory.getFailedPendingMediaIndex();
      memory.getPendingMediaList().get(i).setStatus(PendingMedia.Status.UPLOADING);
      refreshAdapter();
      retryUpload(memory);
    }

    private void onRemoveUpload(TimelineItem item, View v) {
      removeItem(item);
    }

    /**
     * Rebinding restores both click listeners, including the retry listener removed in
     * onRetryUpload.
     */
    @Override
    public void bind(TimelineItem item) {
      Memory memory = item.getMemory();
      retryButton.setOnClickListener(v -> onRetryUpload(memory, v));
      removeButton.setOnClickListener(v -> onRemoveUpload(item, v));
    }
  }

  /**
   * Row for view type 13 at position 0. It carries no data.
   */
  public class HeaderPaddingViewHolder extends TimelineItemViewHolder {

    public HeaderPaddingViewHolder(View itemView) {
      super(itemView, 0);
    }

    @Override
    public void bind(TimelineItem item) {

    }
  }

  /**
   * Row for view type 1, showing the combined progress of a memory's pending media.
   */
  protected class UploadProgressViewHolder extends TimelineItemViewHolder {

    private TextView statusText;
    private ProgressBar progressBar;

    public UploadProgressViewHolder(View itemView) {
      super(itemView, 0);
      statusText = (TextView) itemView.findViewById(R.id.uploading_status);
      progressBar = (ProgressBar) itemView.findViewById(R.id.uploading_progress);
      if (GameConfig.getPlatform(getContext()).equals("dark")) {
        statusText.setTypeface(
            Typeface.createFromAsset(
                getContext().getAssets(),
                "fonts/futurabt-light-opentype.otf"));
      }
    }

    @Override
    public void bind(TimelineItem item) {
      Memory memory = item.getMemory();
      updateProgress(memory);
    }

    /**
     * onBindViewHolder calls this before bind, because updateProgress only moves the bar forward
     * and a recycled holder would otherwise keep the old value.
     */
    public void resetProgress() {
      progressBar.setProgress(0);
    }

    /**
     * Spreads progress over all media: with 3 media, the second (index 1) at 40% gives (100 × 1 +
     * 40) / 3 = 46. It stops at the first uploading media, or at the last media when that one is
     * saved. The bar never moves backwards.
     */
    public void updateProgress(Memory memory) {

      for (PendingMedia pendingPicture : memory.getPendingMediaList()) {
        // Spread the overall progress across all pending media.
        int percent = (100 * memory.getPendingMediaList().indexOf(pendingPicture))
            + pendingPicture.getPercentage();
        percent = percent / memory.getPendingMediaList().size();
        if (pendingPicture.getStatus() == PendingMedia.Status.UPLOADING) {
          statusText.setText(R.string.uploading);
          progressBar.setProgress(
              (percent > progressBar.getProgress())
                  ? percent
                  : progressBar.getProgress());
          break;
        } else if (pendingPicture.getStatus() == PendingMedia.Status.SAVED
            && memory.getPendingMediaList().indexOf(pendingPicture)
            == memory.getPendingMediaList().size()
            - 1) {
          statusText.setText(R.string.saving);
          progressBar.setProgress(
              (percent > progressBar.getProgress())
                  ? percent
                  : progressBar.getProgress());
          break;
        }
      }
    }
  }

  /**
   * Maps items to view types and holders. The "dark" theme and the special event map positions
   * straight to items; otherwise header rows (padding, optional post button) come before the items
   * and a loading row comes after them.
   */
  public class TimelineAdapter extends RecyclerView.Adapter<TimelineItemViewHolder> {

    /**
     * Taken from the host activity when a tweet holder is created. For any other host it stays as
     * it was.
     */
    private g twitterAuth;
    private TimelinePopupListener menuClickListener;

    public TimelineAdapter() {
      this.menuClickListener = new TimelinePopupListener(getActivity(), BaseTimelineFragment.this);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public TimelineItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      TimelineItemViewHolder viewHolder = null;
      if (theme.equals("dark")) {
        switch (viewType) {
          case 0:
            View memoryView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_memory_dark, parent, false);

            viewHolder =
                new MemoryCellHolder(
                    getContext(),
                    memoryView,
                    spacing,
                    columnWidth,
                    screenWidth,
                    screenHeight,
                    false,
                    true,
                    getActivity().getLayoutInflater(),
                    BaseTimelineFragment.this, BaseTimelineFragment.this, true);
            break;
          case 3:
            View tweetView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_tweet_model, parent, false);
            if (getActivity() instanceof MainActivity) {
              twitterAuth = ((MainActivity) getActivity()).getTwitterIdentity();
            } else if (getActivity() instanceof EventActivity) {
              twitterAuth = ((EventActivity) getActivity()).getLoginHandler();
            } else if (getActivity() instanceof FragmentWrapperActivity) {
              twitterAuth = ((FragmentWrapperActivity) getActivity()).getAuthClient();
            }
            viewHolder =
                new TweetViewHolder(
                    getContext(),
                    tweetView,
                    false,
                    team,
                    true,
                    1,
                    twitterAuth, BaseTimelineFragment.this);
            break;
          case 5:
            View videoView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_video_meredith, parent, false);

            viewHolder =
                new TimelineVideoViewHolder(
                    getContext(),
                    videoView,
                    screenWidth,
                    screenHeight,
                    1,
                    getActivity().getLayoutInflater(),
                    BaseTimelineFragment.this, BaseTimelineFragment.this);
            break;
          case 6:
            View sponsoredPostView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_sponsored_post_dark, parent, false);

            viewHolder =
                new SponsoredPostViewHolder(
                    getContext(),
                    sponsoredPostView,
                    getActivity().getLayoutInflater(),
                    team,
                    event,
                    screenWidth,
                    screenHeight,
                    true, BaseTimelineFragment.this, BaseTimelineFragment.this, musicPlayer
                );

            break;
          case 7:
            View newsTab =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_news, parent, false);

            viewHolder =
                new NewsViewHolder(
                    getContext(),
                    newsTab,
                    getActivity().getLayoutInflater(),
                    team,
                    true, BaseTimelineFragment.this);
            break;
          case 9:
            View instagramPostView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_instagram_model, parent, false);

            viewHolder =
                new InstagramTimelineHolder(
                    getContext(),
                    instagramPostView,
                    team,
                    true,
                    1,
                    getLayoutInflater(),
                    screenWidth);
            break;
          case 10:
            // No holder is created for this view type.
            new View(getContext());
            break;
          case 14:
            View trackView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_exclusive_track, parent, false);

            viewHolder =
                new TrackTimelineHolder(
                    getContext(),
                    trackView,
                    screenWidth,
                    screenHeight,
                    BaseTimelineFragment.this, BaseTimelineFragment.this,
                    musicPlayer,
                    true,
                    getLayoutInflater());
            break;
          default:
            Log.d(TAG, "Invalid state of uploaded photo" + viewType);
            break;
        }
      } else {
        switch (viewType) {
          case 0:
            View memoryView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_memory, parent, false);

            viewHolder =
                new MemoryCellHolder(
                    getContext(),
                    memoryView,
                    spacing,
                    columnWidth,
                    screenWidth,
                    screenHeight,
                    false,
                    true,
                    getActivity().getLayoutInflater(),
                    BaseTimelineFragment.this, BaseTimelineFragment.this, true);
            break;
          case 1:
            View uploadProgressView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_photo_upload, parent, false);

            viewHolder = new UploadProgressViewHolder(uploadProgressView);
            break;
          case 2:
            View uploadFailedView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_photo_upload_failed, parent, false);

            viewHolder = new UploadFailedViewHolder(uploadFailedView);
            break;
          case 3:
            View tweetView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_tweet, parent, false);
            if (getActivity() instanceof MainActivity) {
              twitterAuth = ((MainActivity) getActivity()).getTwitterIdentity();
            } else if (getActivity() instanceof EventActivity) {
              twitterAuth = ((EventActivity) getActivity()).getLoginHandler();
            } else if (getActivity() instanceof FragmentWrapperActivity) {
              twitterAuth = ((FragmentWrapperActivity) getActivity()).getAuthClient();
            }
            viewHolder =
                new TweetViewHolder(
                    getContext(),
                    tweetView,
                    false,
                    team,
                    true,
                    0, twitterAuth, BaseTimelineFragment.this);
            break;
          case 4:
            View scoringPlayView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_scoring_play, parent, false);

            viewHolder =
                new ScoringPlayViewHolder(
                    getContext(),
                    scoringPlayView,
                    getActivity().getLayoutInflater(),
                    team,
                    true,
                    event, BaseTimelineFragment.this);
            break;
          case 5:
            View videoView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_video, parent, false);

            viewHolder =
                new VideoTimelineHolder(
                    getContext(),
                    videoView,
                    getActivity().getLayoutInflater(),
                    team,
                    true, BaseTimelineFragment.this, BaseTimelineFragment.this);
            break;
          case 6:
            View sponsoredPostView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_sponsored_post, parent, false);

            viewHolder =
                new SponsoredPostViewHolder(
                    getContext(),
                    sponsoredPostView,
                    getActivity().getLayoutInflater(),
                    team,
                    event,
                    screenWidth,
                    screenHeight,
                    true, BaseTimelineFragment.this, BaseTimelineFragment.this, musicPlayer
                );
            break;
          case 7:
            View newsTab =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_news, parent, false);

            viewHolder =
                new NewsViewHolder(
                    getContext(),
                    newsTab,
                    getActivity().getLayoutInflater(),
                    team,
                    true, BaseTimelineFragment.this);
            break;
          case 8:
            View predictionView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_prediction, parent, false);

            viewHolder =
                new PredictionViewHolder(
                    getContext(),
                    predictionView,
                    getActivity().getLayoutInflater(),
                    true, event, false, BaseTimelineFragment.this);
            break;
          case 9:
            View instagramPostView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_instagram, parent, false);

            viewHolder =
                new InstagramTimelineHolder(
                    getContext(),
                    instagramPostView,
                    team,
                    true,
                    0, getLayoutInflater(), screenWidth);
            break;
          case 10:
            // No holder is created for this view type.
            new View(getContext());
            break;
          case 11:
            View viewPost =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_post_button, recyclerView, false);

            viewHolder = new PostButtonViewHolder(viewPost);
            break;
          case 12:
            // Handle the "loading" row here
            View loadingView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.loading_row, recyclerView, false);
            // Only the most recently created loading row is kept, and LoadMoreTask shows and hides
            // that one.
            loadingRow = loadingView;
            loadingRow.setVisibility(View.GONE);
            viewHolder =
                new TimelineItemViewHolder(loadingView, 0) {

                  @Override
                  public void bind(TimelineItem i) {
                  }

                };
            break;
          case 13:
            // A PaddedTimelineFragment uses its headerContainer itself as the padding row. Other
            // timelines inflate the carousel padding layout.
            View headerPadding = headerContainer;
            if (!(BaseTimelineFragment.this
                instanceof PaddedTimelineFragment)) {
              int headerPaddingId = R.layout.carousel_header_padding;
              headerPadding =
                  getActivity()
                      .getLayoutInflater()
                      .inflate(headerPaddingId, recyclerView, false);
            }
            viewHolder = new HeaderPaddingViewHolder(headerPadding);
            break;
          case 14:
            View trackView =
                getActivity()
                    .getLayoutInflater()
                    .inflate(R.layout.row_timeline_exclusive_track, parent, false);

            viewHolder =
                new TrackTimelineHolder(
                    getContext(),
                    trackView,
                    screenWidth,
                    screenHeight,
                    BaseTimelineFragment.this, BaseTimelineFragment.this,
                    musicPlayer,
                    true,
                    getLayoutInflater());
            break;
          default:
            Log.d(TAG, "Invalid state of uploaded photo" + viewType);
            break;
        }
      }
      return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(TimelineItemViewHolder viewHolder, int position) {
      TimelineItem item = null;
      int viewId = getItemViewType(position);
      // Progress rows are reset before binding so recycled bars can move forward from zero.
      if (viewId == 1) {
        ((UploadProgressViewHolder) viewHolder).resetProgress();
      }
      if (!theme.equals("dark") && !isSpecialEvent) {
        if (position >= getHeaderOffset() && position < getItemCount() - 1) {
          item = items.get(position - getHeaderOffset());
          viewHolder.bind(item);
        } else {
          if (getItemViewType(position) == 11) {
            if (viewHolder instanceof PostButtonViewHolder) {
              // Bind post button
              ((PostButtonViewHolder) viewHolder).bindPostButton();
            }
          }
        }
      } else {
        // Recycled memory cells stop their carousel before being rebound to another item.
        if (getItemViewType(position) == 0) {
          ((MemoryCellHolder) viewHolder).stopCarousel();
        }
        item = items.get(position);
        viewHolder.bind(item);
      }

      // GIFs start paused after every bind.
      if (getItemViewType(position) == 0) {
        ((MemoryCellHolder) viewHolder).pauseGif();
      }
      viewId = getItemViewType(position);
      View mainView = viewHolder.itemView;
      if (mainView != null && isMediaType(viewId)) {
        View popupMenuFrame = mainView.findViewById(R.id.frm_popup_menu);
        if (popupMenuFrame != null) {
          // Media rows show the popup menu for memories always and for other posts only when the
          // user has the "timeline_curation" category. The item is stored on the button as its tag
          // for TimelinePopupListener.
          boolean isMemoryType = viewId == 0;
          boolean hasCurated = MySeatApiClient.getInstance(getContext()).hasCategory("timeline_curation");

          // Show the menu for memories, and for other posts only to curators.
          if (isMemoryType || hasCurated) {
            popupMenuFrame.setVisibility(View.VISIBLE);
          } else {
            popupMenuFrame.setVisibility(View.GONE);
          }

          ImageButton menuButton = (ImageButton) popupMenuFrame.findViewById(R.id.btn_popup_menu);
          if (item != null) {
            menuButton.setTag(item);
            menuButton.setOnClickListener(menuClickListener);
          }
        }
      }
    }

    /**
     * Lets memory cells release their resources when their views are reused.
     */
    @Override
    public void onViewRecycled(TimelineItemViewHolder viewHolder) {
      super.onViewRecycled(viewHolder);
      if (viewHolder instanceof MemoryCellHolder) {
        ((MemoryCellHolder) viewHolder).recycle();
      }
    }

    /**
     * Header rows are counted only for teamId 528, 614 or 617: 3 with the post button and 2
     * without. Example: 10 items with the post button give 13.
     */
    @Override
    public int getItemCount() {
      int headercount = 0;
      if (teamId == 528 || teamId == 614 || teamId == 617) {
        if (!showPostButton) {
          headercount = 2;
        } else {
          headercount = 3;
        }
      }
      return items.size() + headercount;
    }

    /**
     * Stable ids: the fixed rows use class hash codes, and items use their own hashCode. Items
     * with id 0 are multiplied by their position, so two unsaved items differ. Example: hash 7 at
     * position 3 gives 21. The dark branch multiplies by i + 1 so position 0 does not give zero.
     */
    @Override
    public long getItemId(int i) {
      long id;
      if (!theme.equals("dark") && !isSpecialEvent) {
        if (i == 0) {
          id = HeaderPaddingViewHolder.class.hashCode();
        } else if (i == 1 && showPostButton) {
          id = PostButtonViewHolder.class.hashCode();
        } else if (i == getItemCount() - 1) {
          id = TimelineItemViewHolder.class.hashCode();
        } else {
          id = items.get(i - getHeaderOffset()).hashCode();
          if (items.get(i - getHeaderOffset()).getId() == 0) {
            id = id * (i);
          }
        }
      } else {
        id = items.get(i).hashCode();
        if (items.get(i).getId() == 0) {
          id = id * (i + 1);
        }
      }
      return id;
    }

    /**
     * Dark and special timelines map positions straight to items. Light ones check only item
     * positions, then assign the last row 12, position 1 type 11 (when teamId is not 566 and the
     * post button shows) and position 0 type 13. Example: 13 rows give 0→13, 1→11 and 12→12.
     */
    @Override
    public int getItemViewType(int position) {
      int i =
          -1; // 0 Memories, 1 Uploading Memory, 2 Failed upload memory, 3 Tweet, 4 Scoring Play,
      // 5 Video, 6 Sponsored Post, 7 News, 8 Prediction, 9 Instagram, 14 Track
      if ((position < getItemCount() - 1 && position >= getHeaderOffset())
          || theme.equals("dark") || isSpecialEvent) {
        // An empty list, or a position past its end, yields 10.
        if (items != null && !items.isEmpty()) {
          TimelineItem item;
          try {
            int itemsListPos = position;
            if (!theme.equals("dark")) {
              itemsListPos = position - getHeaderOffset();
            }
            item = items.get(itemsListPos);
          } catch (IndexOutOfBoundsException e) {
            // The position no longer matches the loaded items.
            return 10;
          }
          if (item.getType().equalsIgnoreCase("memory")) {
            Memory memory = item.getMemory();
            // Memories without pending media are plain cells (0), any failed media makes a failed
            // row (2), and otherwise the row shows progress (1). Unknown item types keep -1.
            if (memory.getPendingMediaList() == null
                || memory.getPendingMediaList().size() == 0) {
              i = 0;
            } else if (memory.getFailedPendingMediaIndex() != -1) {
              // Fetching failed index, since different pictures may fail in a single upload.
              i = 2;
            } else {
              i = 1;
            }
          } else if (item.getType().equalsIgnoreCase("away_team_tweet")
              || item.getType().equalsIgnoreCase("home_team_tweet")) {
            i = 3;
          } else if (item.getType().equalsIgnoreCase("home_scoring_play")
              || item.getType().equalsIgnoreCase("away_scoring_play")) {
            i = 4;
          } else if (item.getType().equalsIgnoreCase("home_team_video")
              || item.getType().equalsIgnoreCase("away_team_video")) {
            i = 5;
          } else if (item.getType().equalsIgnoreCase("sponsored_post")) {
            i = 6;
          } else if (item.getType().equalsIgnoreCase("news")) {
            i = 7;
          } else if (item.getType().equalsIgnoreCase("prediction")) {
            i = 8;
          } else if (item.getType().equalsIgnoreCase("home_team_instagram")
              || item.getType().equalsIgnoreCase("away_team_instagram")) {
            i = 9;
          } else if (item.getType().equalsIgnoreCase("track")) {
            i = 14;
          }
          return i;
        }
        return 10;
      }
      if (position == getItemCount() - 1) {
        return 12;
      }
      if (position == 1 && teamId != 566 && showPostButton) {
        return 11;
      }
      if (position == 0) {
        return 13;
      }
      return i;
    }

    /**
     * Appends older pages at the end. Null or empty input changes nothing and sends no
     * notification.
     */
    public void appendItems(List<TimelineItem> newItems) {
      if (items == null) {
        items = new ArrayList<>();
      }
      if (newItems == null) {
        newItems = new ArrayList<>();
      }
      if (!newItems.isEmpty()) {
        items.addAll(newItems);
        notifyDataSetChanged();
        lastRefreshTime = new Date().getTime();
      }
    }

    /**
     * Returns how many unmatched incoming items have ids above newestSeenId. Example: current
     * [A(5), B(4)], incoming [C(6), B'(4)] and newestSeenId 5 give items [C, A, B'], a return of 1
     * and newestSeenId 6. newItems must be non-null, and the caller notifies the adapter.
     */
    public int mergeItems(List<TimelineItem> newItems) {
      boolean foundItem;
      // Add new items to the beginning of the current timeline list.
      List<TimelineItem> previousItems = new ArrayList<>();
      List<TimelineItem> incomingItems = new ArrayList<>();
      if (items != null) {
        previousItems.addAll(items);
      } else {
        items = new ArrayList<>();
      }
      int newItemCount = 0;
      for (int i = 0; i < newItems.size(); i++) {
        foundItem = false;
        TimelineItem item = newItems.get(i);
        if (item.getType().equals("memory")) {
          // Every incoming item, and the memory inside a memory item, is tied to the current
          // event.
          item.getMemory().setEvent(event);
        }
        item.setEvent(event);
        for (int j = 0; j < previousItems.size(); j++) {
          if (previousItems.get(j).getId() == item.getId()) {
            foundItem = true;
            previousItems.set(j, item);
            break;
          }
          // Memory rows also match on the memory's own id, so a memory returned under a new item
          // id replaces its old row instead of appearing twice.
          if (item.getType().equals("memory")
              && previousItems.get(j).getType().equals("memory")) {
            if (item.getMemory().getId() == previousItems.get(j).getMemory().getId()) {
              foundItem = true;
              previousItems.set(j, item);
              break;
            }
          }
        }
        if (!foundItem) {
          incomingItems.add(item);
        }
      }
      // Unmatched incoming items go first and updated previous items follow, keeping the newest
      // rows on top.
      items.clear();
      items.addAll(incomingItems);
      for (TimelineItem item : incomingItems) {
        if (item.getId() > newestSeenId) {
          newItemCount++;
        }
      }
      items.addAll(previousItems);
      for (TimelineItem item : items) {
        if (item.getId() > newestSeenId) {
          newestSeenId = item.getId();
        }
      }
      return newItemCount;
    }

    /**
     * Removes by equals. The empty text is shown whenever the list ends up empty, even when
     * nothing was removed, and the adapter is notified only on an actual removal.
     */
    public boolean removeTimelineItem(TimelineItem target) {
      boolean removed = items.remove(target);
      if (items.size() == 0) {
        if (null != emptyText) {
          emptyText.setVisibility(View.VISIBLE);
        }
      }
      if (removed) {
        notifyDataSetChanged();
      }
      return removed;
    }

    /**
     * Row types that can carry the popup menu frame.
     */
    private boolean isMediaType(int viewId) {
      switch (viewId) {
        case 0:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
          return true;
        default:
          return false;
      }
    }

    /**
     * Rows before the first item: none for the special event, 2 with the post button (padding and
     * button), otherwise 1. This does not depend on teamId, unlike getItemCount.
     */
    private int getHeaderOffset() {
      if (isSpecialEvent) {
        return 0;
      }
      return (showPostButton) ? 2 : 1;
    }
  }

  /**
   * Fetches the page older than the last loaded item and appends it. A page shorter than pageSize
   * marks the end: 23 of 50 returned sets hasReachedEnd.
   */
  protected class LoadMoreTask extends AsyncTask<Event, Void, List<TimelineItem>> {

    private int pageSize;

    public LoadMoreTask(int pageSize) {
      this.pageSize = pageSize;
    }

    private void showLoading() {
      loadingRow.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
      loadingRow.setVisibility(View.GONE);
    }

    @Override
    protected List<TimelineItem> doInBackground(Event... params) {
      if (loadingRow != null && getActivity() != null) {
        // doInBackground runs off the main thread, so the loading row is shown through
        // runOnUiThread.
        getActivity().runOnUiThread(() -> showLoading());
      }
      Event activeEvent = params[0];
      List<TimelineItem> items = new ArrayList<>();
      // Cancelling skips `onPostExecute` and its append; `onCancelled` hides the loading row.
      if (activeEvent == null) {
        // Early exit if there's no active event.
        cancel(true);
        return null;
      }
      try {
        // This local cursor is the id of the last loaded item. The field of the same name is
        // passed separately as the trailing argument.
        Long maxId = null;
        if (BaseTimelineFragment.this.items != null && BaseTimelineFragment.this.items.size() > 0) {
          maxId = BaseTimelineFragment.this.items.get(BaseTimelineFragment.this.items.size() - 1).getId();
        }
        // Without location permission the request is sent with 0, 0 coordinates.
        LocationHelper lh = LocationHelper.getInstance(null);
        double latitude = 0, longitude = 0;
        if (lh != null && lh.hasPermission()) {
          latitude = lh.getLatitude();
          longitude = lh.getLongitude();
        }
        items = MySeatApiClient.getInstanceWithTask(getActivity(), this)
            .getTimelineItems(activeEvent, maxId, null, buildExcludedTypes(),
                buildIncludedTypes(), buildFriendsFilter(), pageSize, latitude, longitude, false,
                false, BaseTimelineFragment.this.maxId, includeCurated, includeOwn).first;
      } catch (MySeatApiException e) {
        e.printStackTrace();
      }
      return items;
    }

    @Override
    protected void onPostExecute(List<TimelineItem> newItems) {
      loadMoreTask = null;
      if (loadingRow != null && getActivity() != null) {
        getActivity().runOnUiThread(() -> hideLoading());
      }
      if (!isCancelled()) {
        // An API failure returns the empty list created above, so it also marks the end.
        hasReachedEnd = newItems != null && newItems.size() < pageSize;
        ((TimelineAdapter) adapter).appendItems(newItems);
        fetchTwitterData();
      }
    }

    /**
     * Clears the field so paging can start again, and hides the loading row if one exists.
     */
    @Override
    protected void onCancelled() {
      loadMoreTask = null;
      if (loadingRow != null) {
        hideLoading();
      }
    }
  }

  /**
   * Requests up to 100 recent items, bounded by a cursor one below the id of the item at index
   * min(size − 1, 80). Example: 120 items with id 9001 at index 80 give cursor 9000; 30 items use
   * index 29. The result is merged at the front.
   */
  protected class RefreshTask extends AsyncTask<Event, Void, List<TimelineItem>> {

    private boolean showNewPostsBanner;
    private Long cursorId = null;

    RefreshTask(boolean showBanner) {
      showNewPostsBanner = showBanner;
    }

    @Override
    protected List<TimelineItem> doInBackground(Event... parameters) {
      Event activeEvent = parameters[0];
      if (activeEvent == null) {
        // Early exit if there's no active event.
        cancel(true);
        return null;
      }
      List<TimelineItem> refreshItems = new ArrayList<>();
      try {
        LocationHelper lh = LocationHelper.getInstance(null);
        double latitude = 0, longitude = 0;
        if (lh != null && lh.hasPermission()) {
          latitude = lh.getLatitude();
          longitude = lh.getLongitude();
        }

        if (items != null && items.size() > 0) {
          int position = items.size() <= 80 ? items.size() - 1 : 80;
          Long endId;
          endId = Long.valueOf(items.get(position).getId()) - 1;
          cursorId = endId;
        }
        refreshItems = MySeatApiClient.getInstanceWithTask(getActivity(), this)
            .getTimelineItems(activeEvent, null, cursorId, buildExcludedTypes(),
                buildIncludedTypes(), buildFriendsFilter(), 100, latitude, longitude, true, true,
                BaseTimelineFragment.this.maxId, includeCurated, includeOwn).first;
      } catch (MySeatApiException e) {
        e.printStackTrace();
      }
      return refreshItems;
    }

    @Override
    protected void onPostExecute(List<TimelineItem> pair) {
      refreshTask = null;
      if (!isCancelled()) {
        swipeRefreshLayout.setRefreshing(false);
        int numItemsLoaded = ((TimelineAdapter) adapter).mergeItems(pair);
        if (pair != null) {
          // Uses the list size left by `mergeItems`.
          hasReachedEnd = cursorId == null && items.size() < 100;
          if (items.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
          } else {
            emptyText.setVisibility(View.GONE);
          }
          adapter.notifyDataSetChanged();
          lastRefreshTime = new Date().getTime();
          fetchTwitterData();

          // If we loaded new items, show the "More items loaded" row.
          if (showNewPostsBanner && numItemsLoaded != 0 && moreItemsView != null
              && headerContainer != null) {
            // Slides the banner down from one banner height above its position to its position
            // over 300 ms.
            TranslateAnimation animation =
                new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.0f);
            animation.setDuration(300);

            animation.setAnimationListener(
                new Animation.AnimationListener() {

                  @Override
                  public void onAnimationStart(Animation a) {
                    // Uses the plural resource so the count's wording matches its number.
                    newPostsText
                        .setText(
                            getActivity()
                                .getResources()
                                .getQuantityString(
                                    R.plurals.nb_new_posts, numItemsLoaded,
                                    numItemsLoaded));
                  }

                  @Override
                  public void onAnimationRepeat(Animation a) {
                  }

                  @Override
                  public void onAnimationEnd(Animation a) {
                    // Grow the header to make room for the banner once the listener is ready.
                    if (!isAdded() || listener == null) {
                      return;
                    }
                    // The listener decides when the header grows, so the layout change can wait
                    // until it is ready.
                    TimelineAction showNewPost = () -> showNewPostsContent();
                    listener.onReady(showNewPost);
                  }

                  private void showNewPostsContent() {
                    if ((!isAdded()) || getActivity() == null) {
                      return;
                    }
                    // Grows the header by the banner height, clamped to at least 1 px, to make
                    // room for the banner.
                    adapter.notifyDataSetChanged();
                    if (headerContainer != null) {
                      Rect r = new Rect();
                      Window window = getActivity().getWindow();
                      window.getDecorView().getWindowVisibleDisplayFrame(r);

                      int[] listviewLocation = new int[2];

                      moreItemsView.getLocationInWindow(listviewLocation);

                      ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
                      layoutParams.height =
                          Math.max(1, layoutParams.height + moreItemsView.getHeight());
                      headerContainer.setLayoutParams(layoutParams);
                    }
                  }
                });

            moreItemsView.setVisibility(View.VISIBLE);
            // Saves the banner's Y so checkMoreItemsBanner can put it back, then places it at the
            // header's bottom edge.
            moreItemsY = moreItemsView.getY();
            moreItemsView.setY(headerContainer.getHeight());
            moreItemsView.startAnimation(animation);
          }
        }
        fetchTwitterData();
        // Add any unapproved memories that are currently being uploaded/saved.
        if (uploadService != null) {
          ArrayList<Memory> approvedPictures =
              uploadService.getApprovedEventMemories(
                  event, MySeatApiClient.getInstance(getActivity()).getUserId());
          if (approvedPictures != null) {
            addMemories(approvedPictures);
          }
        }
      }
    }

    /**
     * Clears the field so later refreshes are accepted, and stops the swipe spinner.
     */
    @Override
    protected void onCancelled() {
      refreshTask = null;
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  /**
   * Builds the comma-separated excluded types. Example with fan posts and Twitter on, the post
   * button shown and another teamId: "joins". When teamId is 528 and a game exists, the tweets of
   * the side whose home-team id does not match teamId are excluded. Version code 614 replaces the
   * whole result, even when no activity is attached.
   */
  protected String buildExcludedTypes() {
    String data = "";
    if (getActivity() != null) {
      boolean allowTwitterPosts = PrefsStore.getBoolean(getActivity(), "enable_twitter_posts", true);
      List<String> excluded = new ArrayList<>();
      excluded.add("joins");
      if (!PrefsStore.getBoolean(getActivity(), "enable_fan_posts", true) || !showPostButton) {
        excluded.add("memory");
      }
      if (!allowTwitterPosts) {
        excluded.add("home_team_tweet");
        excluded.add("away_team_tweet");
      } else if (teamId == 528) {
        if (event != null && event.getGame() != null) {
          if (event.getGame().getHomeTeam().getId() == teamId) {
            excluded.add("away_team_tweet");
          } else {
            excluded.add("home_team_tweet");
          }
        }
      }
      if (excluded.size() > 0) {
        data = TextUtils.join(",", excluded);
      }
    }
    if (GameConfig.getVersionCode(getContext()) == 614) {
      data = "joins,away_team_tweet";
    }
    return data;
  }

  /**
   * Builds the comma-separated included types. Video and Instagram use the home side when the
   * game's home team id equals teamId or there is no game. Example with everything on and no game:
   * "sponsored_post,news,home_scoring_play,away_scoring_play,home_team_video,prediction,home_team_instagram".
   * Version code 614 replaces the result.
   */
  protected String buildIncludedTypes() {
    String data = "";
    if (getActivity() != null) {
      boolean allowScoring = PrefsStore.getBoolean(getActivity(), "enable_scoring_posts", true);
      boolean allowVideo = PrefsStore.getBoolean(getActivity(), "enable_video_posts", true);
      boolean allowNews = PrefsStore.getBoolean(getActivity(), "enable_news_posts", true);
      boolean allowPredict = PrefsStore.getBoolean(getActivity(), "enable_predict_posts", true);
      boolean allowInstagram =
          PrefsStore.getBoolean(getActivity(), "enable_instagram_posts", true);
      List<String> allowed = new ArrayList<>();
      allowed.add("sponsored_post");
      if (allowNews) allowed.add("news");
      if (allowScoring) {
        allowed.add("home_scoring_play");
        allowed.add("away_scoring_play");
      }
      if (allowVideo) {
        if (event != null && event.getGame() != null) {
          if (event.getGame().getHomeTeam().getId() == teamId) {
            allowed.add("home_team_video");
          } else {
            allowed.add("away_team_video");
          }
        } else {
          allowed.add("home_team_video");
        }
      }
      if (allowPredict) {
        allowed.add("prediction");
      }
      if (allowInstagram) {
        if (event != null && event.getGame() != null) {
          if (event.getGame().getHomeTeam().getId() == teamId) {
            allowed.add("home_team_instagram");
          } else {
            allowed.add("away_team_instagram");
          }
        } else {
          allowed.add("home_team_instagram");
        }
      }
      if (allowed.size() > 0) {
        data = TextUtils.join(",", allowed);
      }
    }
    if (GameConfig.getVersionCode(getContext()) == 614) {
      data = "home_team_video,home_team_instagram";
    }
    return data;
  }

  /**
   * Returns "friends_follows" when the friends-only filter is on, otherwise an empty string.
   */
  protected String buildFriendsFilter() {
    String data = "";
    if (getActivity() != null) {
      boolean allowFriends = PrefsStore.getBoolean(getActivity(), "filter_only_friends", false);
      List<String> allowed = new ArrayList<>();
      if (allowFriends) {
        allowed.add("friends_follows");
      }
      if (allowed.size() > 0) {
        data = TextUtils.join(",", allowed);
      }
    }

    return data;
  }

  /**
   * Counted twice when checkMoreItemsBanner computes the paging threshold. It is 0 here, for
   * subclasses to override.
   */
  protected int getHeaderCount() {
    return 0;
  }

  /**
   * Implemented by the host that receives the deferred banner action from RefreshTask.
   */
  interface TimelineListener {

    void onReady(TimelineAction action);
  }

  /**
   * Loads the first page with no cursors and fills the list, then adds the user's uploading and
   * restored memories and restarts the restored uploads that have not failed.
   */
  private class PopulateTask
      extends AsyncTask<Event, Void, Pair<List<TimelineItem>, Integer>> {

    private int pageSize;

    PopulateTask(int pageSize) {
      this.pageSize = pageSize;
    }

    @Override
    protected Pair<List<TimelineItem>, Integer> doInBackground(Event... params) {
      Event activeEvent = params[0];
      // Returns early when cancelled before the request starts.
      if (isCancelled()) {
        return null;
      }
      if (activeEvent == null) {
        cancel(true);
        return null;
      }
      // Logs the screen view here when refresh() ran earlier without completing it.
      if (!analyticsLogged && analyticsPending) {
        refresh();
      }
      // Cleared before fetching, so paging can resume after a repopulate.
      hasReachedEnd = false;
      Log.v(TAG, "Populating for event id: " + activeEvent.getId());
      Pair<List<TimelineItem>, Integer> response = null;
      try {
        LocationHelper lh = LocationHelper.getInstance(null);
        double latitude = 0, longitude = 0;
        if (lh != null && lh.hasPermission()) {
          latitude = lh.getLatitude();
          longitude = lh.getLongitude();
        }
        response = MySeatApiClient.getInstanceWithTask(getActivity(), this)
            .getTimelineItems(
                activeEvent, null, null, buildExcludedTypes(), buildIncludedTypes(),
                buildFriendsFilter(), pageSize, latitude, longitude, false, false, maxId,
                includeCurated, includeOwn);
      } catch (MySeatApiException e) {
        e.printStackTrace();
        apiException = e;
      }
      return response;
    }

    @Override
    protected void onPostExecute(Pair<List<TimelineItem>, Integer> pair) {
      populateTask = null;
      // Both spinners are hidden whatever the outcome.
      emptyProgress.setVisibility(View.GONE);
      retryLoader.setVisibility(View.GONE);
      if (!isCancelled()) {
        if (isAdded()) {
          if (pair != null) {
            // Example: 50 requested and 12 returned marks the end.
            hasReachedEnd = pair.first.size() < pageSize;
            setItems(pair.first);
            timelinePopulated = true;
            if (pair.first.size() > 0) {
              // The first item is the newest, so later merges count only ids above it as new.
              newestSeenId = pair.first.get(0).getId();
              emptyText.setVisibility(View.GONE);
            } else {
              emptyText.setVisibility(View.VISIBLE);
            }

            if (uploadService != null) {
              ArrayList<Memory> approvedPictures =
                  uploadService.getApprovedEventMemories(
                      event, MySeatApiClient.getInstance(getActivity()).getUserId());
              if (approvedPictures != null) {
                addMemories(approvedPictures);
              }
            }
            // Pending memories restored from preferences are added once, and the field is then set
            // to null.
            if (pendingMemories != null && pendingMemories.size() > 0) {
              addMemories(pendingMemories);
              for (Memory memory : pendingMemories) {
                if (memory.getFailedPendingMediaIndex() == -1) {
                  // Restart the upload, since it was saved while unbound from the upload service.
                  retryUpload(memory);
                }
              }
              pendingMemories.clear();
              pendingMemories = null;
            }
          } else {
            // A null response, such as after an API error, leaves timelinePopulated false, so the
            // next onResume tries again.
            Log.e(TAG, "Null timeline item fetch response");
          }
          fetchTwitterData();
        }
      }
    }

    @Override
    protected void onCancelled() {
      populateTask = null;
    }
  }
}
