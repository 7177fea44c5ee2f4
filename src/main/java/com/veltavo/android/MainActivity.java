/*
 * Runs the home screen: tab views in tabBar whose index i matches pager page i from the static
 * tabFragments list. onCreate starts ActiveEventTask, and its result leads to buildTabs. buildTabs
 * puts the timeline page first, adds one page per known name from GameConfig.getTabs, installs
 * MainPagerAdapter, selects a page and, on some launches, calls handleIntent. handleIntent turns a
 * notification target or a view URI into a started activity or a page switch; when pages or the
 * splash are not ready it defers through showShopOnLoad, showHomeOnLoad or a splash finish
 * listener. onResume re-fetches stale data and loads the user, and the static skipRefresh and
 * restoreFlag tell a full instance from a short-lived one.
 */
package com.veltavo.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.billing.PurchaseManager;
import com.veltavo.android.cache.BitmapCache;
import com.veltavo.android.cache.FlushCacheJobService;
import com.veltavo.android.cache.FlushCacheService;
import com.veltavo.android.cache.TimelineCache;
import com.veltavo.android.calendar.CalendarFragment;
import com.veltavo.android.calendarAndConcerts.CalendarAndConcertsFragment;
import com.veltavo.android.events.MusicLiveStreamFragment;
import com.veltavo.android.exclusive.MemberExclusiveFragment;
import com.veltavo.android.friend.FriendsActivity;
import com.veltavo.android.greyCup.FestivalMapFragment;
import com.veltavo.android.greyCup.ScheduleFragment;
import com.veltavo.android.livestream.ClientLiveStreamActivity;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.media.DarkVideoListFragment;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.media.LiveRadioService;
import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.media.MeredithVideoListActivity;
import com.veltavo.android.media.VideoListActivity;
import com.veltavo.android.memory.AddMemoryActivity;
import com.veltavo.android.memory.MemoryDetailsActivity;
import com.veltavo.android.menu.MainMenuFragment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.model.PromoPopup;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.User;
import com.veltavo.android.music.ExclusiveTrackDetailsActivity;
import com.veltavo.android.music.MusicFragment;
import com.veltavo.android.music.MusicStoreActivity;
import com.veltavo.android.news.NewsListActivity;
import com.veltavo.android.notifications.NotificationSettingsActivity;
import com.veltavo.android.notifications.NotificationsActivity;
import com.veltavo.android.payment.PaymentSettingsActivity;
import com.veltavo.android.payment.PurchasesActivity;
import com.veltavo.android.prediction.PredictionDetailsActivity;
import com.veltavo.android.promo.PromoDetailsActivity;
import com.veltavo.android.promo.PromoPopupWindow;
import com.veltavo.android.promotions.PromotionDetailsActivity;
import com.veltavo.android.promotions.PromotionsListActivity;
import com.veltavo.android.promotions.SponsoredPostDetailsActivity;
import com.veltavo.android.promotions.StoreFragment;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.rankings.RankingsFragment;
import com.veltavo.android.shop.ProductListFragment;
import com.veltavo.android.shop.ShopCollectionFragment;
import com.veltavo.android.shop.ShopifyDetailsActivity;
import com.veltavo.android.shop.ShopifyListActivity;
import com.veltavo.android.shop.CartManager;
import com.veltavo.android.sport.GameScheduleFragment;
import com.veltavo.android.sport.TeamFragment;
import com.veltavo.android.stadium.StadiumItemsActivity;
import com.veltavo.android.timeline.BaseTimelineFragment;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.timeline.EventTimelineFragment;
import com.veltavo.android.timeline.GameTimelineFragment;
import com.veltavo.android.timeline.TimelineFragment;
import com.veltavo.android.timeline.SocialFragment;
import com.veltavo.android.timeline.TabbedTimelineFragment;
import com.veltavo.android.timeline.TimelineRefreshTask;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.ui.ToggleViewPager;
import com.veltavo.android.user.AccountDeactivator;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.alterac.blurkit.BlurLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag for every Log call in this class except the location, special event, game and meet
     * messages, which pass their own literal tags.
     */
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static, so the list outlives the activity instance that built it. buildTabs replaces it with
     * a fresh list on every call and fills it in step with tabViews, so tabFragments.get(i) is the
     * page behind tabViews.get(i) and behind pager position i. MainPagerAdapter reads this field
     * each time it is asked, rather than keeping its own copy.
     */
    private static List<Fragment> tabFragments; // contains cached fragments of tabs
    /**
     * Created on each full onCreate and handed to mainPager by every buildTabs call, only after
     * tabFragments has been refilled, so the adapter's first count already reflects the new pages.
     */
    private static PagerAdapter pagerAdapter;
    /**
     * Prefix-to-activity table for deep links that no explicit branch of handleIntent catches. It
     * is filled on the first deep link seen in the process and then reused, because the field is
     * static.
     */
    private static HashMap<String, Class> deepLinkActivities;

    /**
     * References to pages from the latest buildTabs call, one per tab name it met. A field stays
     * null when its name never appeared in the configured list. buildTabs does not clear these
     * fields, so after a rebuild without that name a field can still point at a page from an
     * earlier build.
     */
    private RankingsFragment rankingsFragment;
    private ShopCollectionFragment shopFragment;
    private GreyCupWebViewFragment webViewFragment;
    private MainMenuFragment menuFragment;
    private GameScheduleFragment scheduleFragment;
    private TeamFragment teamFragment;
    private SocialFragment socialFragment;
    private EsksConnectFragment esksConnectFragment;
    private EsksConnectPlaceholderFragment esksConnectTabFragment;
    private NetworkTabsFragment networkFragment;
    private MusicLiveStreamFragment liveStreamFragment;
    private MusicFragment musicFragment;
    private MemberExclusiveFragment memberExclusiveFragment;

    /**
     * Each task field holds the running task, so callers can skip starting a duplicate or cancel
     * the old task first. Every task clears its own field in onPostExecute, and onStop and
     * onDestroy cancel and clear the event, user and popup tasks.
     */
    private ActiveEventTask activeEventTask;
    private UserLoadTask userTask;
    private ShopCollectionTask shopCollectionTask;
    private LiveStreamCheckTask liveStreamTask;
    private PromoPopupTask promoPopupTask;

    /**
     * When non-zero, refreshOnResume opens EventActivity for this id once and then resets it to 0.
     */
    private long pendingEventId = 0;
    /**
     * Created lazily by getTwitterIdentity. onActivityResult forwards results to it only after
     * that has happened.
     */
    private TwitterAuthClient twitterIdentity;
    private CalendarFragment calendarFragment;

    /**
     * Built at the end of the full onCreate path. onActivityResult hands it each result before any
     * fragment gets one, and its deactivate listener calls restartIfOnHome.
     */
    private AccountDeactivator permissionHelper;

    /**
     * Static and set only on dark-theme launches that show the splash fragment. While it is still
     * added, the deep-link branches and the promo popup register finish listeners on it instead of
     * acting right away.
     */
    @SuppressLint("StaticFieldLeak")
    private static SplashFragment splashFragment;
    /**
     * Starts true, so the first onCreate takes the full path. refreshOnResume sets it to false,
     * and onDestroy of a full instance sets it back to true. A MainActivity created while it is
     * false only routes its intent, marks itself short-lived and finishes. The first
     * refreshOnResume after a full onCreate sees it still true, so it skips the active-event
     * re-fetch and loads the user without a timeline refresh.
     */
    private static boolean skipRefresh = true;
    /**
     * False only inside an instance that onCreate finished early. onDestroy reads it to tell that
     * instance from a full one, then puts it back to true.
     */
    private static boolean restoreFlag = true;

    /**
     * 0 means no user. loadUser and UserLoadTask set it together with user, so it equals
     * user.getId() whenever user is set, and loadUser resets both on logout.
     */
    private long userId;
    private User user;
    /**
     * Fetched by whichever of ActiveEventTask or UserLoadTask first runs while it is null, then
     * reused for getCurrentEvents and for the timeline page's arguments.
     */
    private Team team;
    /**
     * activeEvent and highlightedEvent are the first and second members of the pair that
     * getCurrentEvents returns. buildTabs passes both to the timeline page.
     */
    private Event activeEvent;
    private Event highlightedEvent;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the main thread.
     * Each doInBackground sets its field back to null before calling the API, so an earlier
     * failure cannot hide a later success.
     */
    private MySeatApiException activeEventError;
    private MySeatApiException shopCollectionError;
    private MySeatApiException userError;

    /**
     * Index into tabViews of the highlighted tab; -1 until selectTab first highlights one.
     */
    private int selectedTab = -1;
    /**
     * Read from GameConfig in onCreate, before any buildTabs call. createTimelineFragment switches
     * on it to choose page 0.
     */
    private String timelineType;
    /**
     * The parts of the current deep link. handleIntent turns missing id, url and type values into
     * "" so that later equals("") tests mean absent. An empty deepLinkAction means there is no
     * deep link to route.
     */
    private String deepLinkAction = "";
    private String deepLinkId = "";
    private String deepLinkUrl = "";
    private String deepLinkType = "";
    /**
     * A one-shot intent slot. buildTabs starts it at its end if it is set and then clears it.
     * ShopCollectionTask and the single-product shop branch fill it, start it themselves and clear
     * it straight away.
     */
    private Intent pendingIntent = null;
    /**
     * Wall-clock time in milliseconds of the last ActiveEventTask that returned an active event; 0
     * until one does. refreshOnResume compares it with a one-day window.
     */
    private long lastEventFetchTime = 0;
    /**
     * Set by handleIntent when a deep link asks for a page before the pager or pages exist.
     * buildTabs reads them after the pages are built and resets them to false. showHomeOnLoad is
     * checked first and selects the first MarketplaceFragment page; showShopOnLoad selects the
     * first shop page.
     */
    private boolean showShopOnLoad, showHomeOnLoad;

    /**
     * Parallel to tabFragments and rebuilt with it. It stays null until the first buildTabs, which
     * refreshOnResume uses to tell that no tabs exist yet.
     */
    private List<View> tabViews;
    /**
     * Footer layout that holds the tab views. buildTabs empties it and adds the new views on every
     * call.
     */
    private ViewGroup tabBar;
    /**
     * Looked up only for non-dark themes, so it stays null in dark builds. onConfigurationChanged
     * checks it for null before use.
     */
    private ViewGroup splashScreen;
    @SuppressLint("StaticFieldLeak")
    private static ToggleViewPager mainPager;
    /**
     * The live indicator on the connect tab. Each buildTabs inflates a new one and hides it;
     * setOverlayVisibility shows or hides the current one.
     */
    private View liveDot;
    /**
     * Shown by showPromoPopup behind the popup activity, and hidden again on every onResume.
     */
    private BlurLayout blurOverlay;
    /**
     * Page 0 from createTimelineFragment, unless setTimelineFragment has replaced it. It receives
     * activity results, user-driven refreshes and the live-container toggles.
     */
    private Fragment currentTimelineFragment;
    private CalendarAndConcertsFragment calendarConcertsFragment;
    /**
     * The onCreate bundle. Null means a fresh start, and buildTabs handles the launch intent only
     * in that case.
     */
    private Bundle savedState;
    /**
     * Stays null unless both billing config values are non-empty, and refreshOnResume checks for
     * that.
     */
    private PurchaseManager purchasesManager;

    /**
     * Fetches one shop collection for a shopcollections deep link and opens it as soon as it
     * arrives. Only one runs at a time, because handleIntent starts one only while
     * shopCollectionTask is null.
     */
    @SuppressWarnings("unchecked")
    private class ShopCollectionTask extends AsyncTask<Void, Void, ShopCollection> {
        private long shopCollectionId;
        public ShopCollectionTask(long shopCollectionId) {
            this.shopCollectionId = shopCollectionId;
        }

        @Override
        protected ShopCollection doInBackground(Void... args) {
            // Cleared before the call, so onPostExecute never sees an error from an earlier run.
            shopCollectionError = null;
            try {
                // A MySeatApiException is stored rather than thrown, and null is returned;
                // onPostExecute reads the field to tell failure from an empty answer.
                return MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getShopCollection(this.shopCollectionId);
            }
            catch (MySeatApiException e) {
                shopCollectionError = e;
            }
            return null;
        }

        @Override
        public void onPostExecute(ShopCollection shopCollection) {
            // Cleared first, so a later shopcollections link can start a new fetch even when this
            // one fails.
            shopCollectionTask = null;

            // Opens nothing on cancel, on a stored error or on a null collection.
            if (!this.isCancelled() && shopCollectionError == null && shopCollection != null) {
                // A shopify id other than -1 opens the list activity with the collection. So does
                // a null target. A non-empty target is viewed as a URI. With id -1 and target "",
                // no branch assigns a new intent.
                if (shopCollection.getShopifyId() != -1) { // Enhanced Shopify Link
                    pendingIntent = new Intent(MainActivity.this, ShopifyListActivity.class);
                    pendingIntent.putExtra("shop_collection", (Parcelable) shopCollection);
                } else if (shopCollection.getTarget() == null) { //No Shopify & no Target
                    pendingIntent = new Intent(MainActivity.this, ShopifyListActivity.class);
                    pendingIntent.putExtra("shop_collection", (Parcelable) shopCollection);
                } else if (shopCollection.getTarget() != null && !shopCollection.getTarget().equals("")) { //Open Target
                    Log.e(TAG, shopCollection.getTarget());
                    // ACTION_VIEW with the parsed target lets the system choose which app handles
                    // the URI.
                    pendingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(shopCollection.getTarget()));
                }

                if (pendingIntent != null) {
                    startActivity(pendingIntent);
                }
                // Cleared so that the check at the end of buildTabs does not start the same intent
                // a second time.
                pendingIntent = null;
            }
        }
    }

    // An AsyncTask that gets the active event to display on the home page, and constructs the timeline
    public class ActiveEventTask extends AsyncTask<Void, Void, Pair<Event, Event>> {

        public ActiveEventTask() {
        }

        @Override
        public Pair<Event, Event> doInBackground(Void... voids) {
            try {
                // Reset first, so onPostExecute decides only on this run's outcome.
                activeEventError = null;

                // The team is looked up by version code only while the field is null, then cached
                // for later runs and for the user task.
                if (team == null) {
                    team = MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getTeam(GameConfig.getVersionCode(MainActivity.this));
                }
                // The returned pair carries the active event first and the highlighted event
                // second, as onPostExecute unpacks it.
                return MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getCurrentEvents(team);
            } catch (MySeatApiException e) {
                activeEventError = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(Pair<Event, Event> active) {
            // Cleared so refreshOnResume can start a new fetch later.
            activeEventTask = null;

            if (!this.isCancelled()) {
                // Four outcomes follow. An active event is recorded and leads to showActiveEvent.
                // A pair with a null first member shows a dialog and builds no tabs. A null pair
                // with no error builds tabs with the previous activeEvent. An error builds tabs
                // and then shows the error.
                if (activeEventError == null && active != null) {
                    if (active.first != null) {
                        // Recorded only on a real result. refreshOnResume fetches again once more
                        // than 86400000 ms have passed since this time.
                        lastEventFetchTime = new Date().getTime();
                        activeEvent = active.first;
                        highlightedEvent = active.second;
                        // The id is also persisted under current_event_id, so code outside this
                        // activity can read it.
                        PrefsStore.putLong(MainActivity.this, "current_event_id", activeEvent.getId());
                        showActiveEvent();
                    } else {
                        // No tabs are built here and lastEventFetchTime stays as it was. If no
                        // fetch has succeeded yet, tabViews stays null, and a later resume retries
                        // the fetch.
                        new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Error")
                            .setMessage("Active event not found")
                            .setPositiveButton("OK", null)
                            .show();
                    }
                } else if (activeEventError == null) {
                    // Builds the tabs with whatever activeEvent already holds, which is null
                    // before any success.
                    buildTabs();
                }

                if (activeEventError != null) {
                    // Tabs are built before the dialog, so the screen is usable behind the error
                    // message.
                    buildTabs();
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(activeEventError.getTitle())
                            .setMessage(activeEventError.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }
    }

    // An AsyncTask that gets the user
    public class UserLoadTask extends AsyncTask<Void, Void, User> {
        /**
         * True means a successful load also refreshes the timeline page. loadUser passes in its
         * isTimelineFragmentVisible argument here.
         */
        boolean forceRefresh;

        public UserLoadTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        public User doInBackground(Void... voids) {
            try {
                userError = null;

                if (team == null) {
                    team = MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getTeam(GameConfig.getVersionCode(MainActivity.this));
                }
                // The user and the feature refresh load in the same background run, so both are
                // done before onPostExecute applies the user.
                User user = MySeatApiClient.getInstanceWithTask(MainActivity.this, this).loadCurrentUser(true);
                MySeatApiClient.getInstanceWithTask(MainActivity.this, this).refreshFeatures(user.getId());
                return user;
            } catch (MySeatApiException e) {
                userError = e;
                return null;
            }
        }

        @Override
        public void onPostExecute(User currentUser) {
            // Cleared so loadUser's null check lets a later load start.
            userTask = null;

            if (!this.isCancelled()) {
                // On success the user replaces the stored one, and the timeline is refreshed only
                // when forced. The connect page gets the new id and analytics identifies the user.
                // A failure changes nothing, so the previous user and userId stay.
                if (userError == null && currentUser != null) {
                    user = currentUser;
                    userId = user.getId();
                    if (forceRefresh) {
                        refreshTimelineFragment();
                    }
                    if (esksConnectFragment != null) {
                        esksConnectFragment.setUserId(userId);
                    }
                    Analytics.tracker.identifyUser();
                } else {
                    MySeatApiException e = userError;
                }
            }
        }
    }





    /**
     * Runs from the splash finish listener. It picks the first MusicFragment page and opens a
     * myseat album when the deep link names one. A non-numeric id is logged and ignored.
     */
    private void selectAlbumsTab()
    {
        // foundIt is needed because the loop leaves i equal to the list size when no MusicFragment
        // exists, which is not a valid page.
        boolean foundIt = false;
        int i = 0;

        if (tabFragments != null && mainPager != null) {
            for (i = 0; i < tabFragments.size(); i++) {
                if (tabFragments.get(i) instanceof MusicFragment) {
                    foundIt = true;
                    break;
                }
            }

            if (foundIt)
            {
                // The index from the loop is also the pager position, because tabFragments and the
                // pages share order.
                mainPager.setCurrentItem(i);
                // For example, action "albums", type "myseat" and id "42" select the music page
                // and open album 42. Action "music", or any other type, only selects the page.
                if (deepLinkAction.startsWith("albums") && deepLinkType.equals("myseat")
                        && !deepLinkId.equals(""))
                {
                    try {
                        ((MusicFragment) tabFragments.get(i)).openAlbumById(Long.valueOf(deepLinkId));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid album ID");
                    }
                }
            }
        }
    }

    /**
     * Runs 1500 ms after onCreate when a non-dark theme shows the splash view. It clears the
     * fullscreen flag that setupWindow may have set and removes the splash. The launch intent is
     * handled here only on a fresh start, so a recreated activity does not route the same link
     * again.
     */
    private void hideSplash(Bundle savedInstanceState) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        splashScreen.setVisibility(View.GONE);

        if (savedInstanceState == null) {
            handleIntentWithoutForce();
        }
    }

    /**
     * Called through the account deactivate listener. It starts a fresh MainActivity only while
     * the "more" menu page is showing. indexOf returns -1 when menuFragment is not in the current
     * list, and the pager position is never -1, so a stale menu reference causes no restart.
     */
    private void restartIfOnHome() {
        if (menuFragment != null && mainPager.getCurrentItem() == tabFragments.indexOf(menuFragment)) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
    }

    /**
     * Which refresh runs depends on the page's type, and the BaseTimelineFragment check comes
     * first, so a page matching both takes only that branch. Pages of other types, such as
     * ScheduleFragment or CarouselListFragment, are left alone.
     */
    private void refreshTimelineFragment() {
        if (currentTimelineFragment instanceof BaseTimelineFragment) {
            ((BaseTimelineFragment)currentTimelineFragment).loadPendingMemories();
        } else if (currentTimelineFragment instanceof GameTimelineFragment) {
            ((GameTimelineFragment)currentTimelineFragment).refreshSocialTimeline();
        }
    }

    /**
     * Scales the splash image uniformly so that its width fills the screen. For example, a 540 px
     * wide drawable on a 1080 px wide display gets a ratio of 2.0 on both axes, so its height
     * doubles as well. It only has an effect when the ImageView uses the MATRIX scale type, which
     * both callers check.
     */
    private void fitSplashImage(ImageView splashImage) {
        Matrix ma = new Matrix();
        float imageWidth = splashImage.getDrawable().getIntrinsicWidth();
        float displayWidth = getResources().getDisplayMetrics().widthPixels;
        float scaleRatio = displayWidth / imageWidth;
        ma.postScale(scaleRatio, scaleRatio);

        splashImage.setImageMatrix(ma);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupWindow() {
        // requestFeature must come before setContentView, which is why onCreate calls setupWindow
        // before inflating its layout.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        // hide action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Only splash-enabled builds change the status bar here. Version 613 keeps a visible,
        // tinted bar; the others go fullscreen until hideSplash or selectTab clears the flag.
        if (GameConfig.isSplashEnabled(this)) {
            if (GameConfig.getVersionCode(this) == 613L) {
                getWindow().setStatusBarColor(Color.parseColor("#66000000")); //translucent grey
            } else {
                // hide status bar
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
            }
        }
    }

    private void showActiveEvent() {
        if (activeEvent != null) {
            // The type checks only choose a log line. Every non-null active event then builds
            // tabs, whatever its type.
            if (activeEvent.getType().equals("special_event") && activeEvent.getSpecialEvent() != null) {
                Log.d("SpecialEvent", activeEvent.getSpecialEvent().getName());
            } else if (activeEvent.getType().equals("game") && activeEvent.getGame() != null) {
                Log.d("Game", "Game ID = " + activeEvent.getGame().getId());
            } else if (activeEvent.getType().equals("meet") && activeEvent.getMeet() != null) {
                Log.d("Meet", "Meet ID = " + activeEvent.getMeet().getId());
            }
            buildTabs();
        } else {
            // With no active event no tabs are built here; ActiveEventTask only calls this after
            // storing a non-null event.
            Log.e(TAG, "No active event was retrieved");
        }
    }


    /**
     * Rebuilds the whole tab bar and page list from scratch, so each successful event fetch
     * replaces every page with a new instance. It must run on the main thread, after tabBar,
     * mainPager and pagerAdapter are set in onCreate.
     */
    private void buildTabs() {
        // Both lists are new objects, so the adapter and click listeners see only this build's
        // pages.
        tabViews = new ArrayList<>();
        tabFragments = new ArrayList<>();

        // The unselected tint. selectTab later re-tints the chosen tab with tab_color_selected and
        // restores this color on the old one.
        int tabIconColor = getResources().getColor(R.color.tab_color);

        // darkThemeNoVideo is true for the "dark" theme name or version 615, and
        // greyCupThemeNoVideo for 614 or 617. Both only pick icons, and the first also hides tab
        // labels further down.
        boolean darkThemeNoVideo = (GameConfig.getThemeName(this).equals("dark") || GameConfig.getVersionCode(this) == 615) ? true : false;
        boolean greyCupThemeNoVideo = (GameConfig.getVersionCode(this) == 614 || GameConfig.getVersionCode(this) == 617) ? true : false;

        // Every possible tab view is inflated and styled up front, whether or not it is used. Only
        // views whose names occur in GameConfig.getTabs get a listener and are added. The videos
        // tab gets an icon but no label text from this code.
        ViewGroup videosTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        Drawable videosIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_videos), tabIconColor);
        ((ImageView) videosTab.findViewById(R.id.tab_photo)).setImageDrawable(videosIcon);

        ViewGroup socialTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) socialTab.findViewById(R.id.tab_text)).setText(getString(R.string.tab_social));
        ((TextView) socialTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable socialIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_social), tabIconColor);
        ((ImageView) socialTab.findViewById(R.id.tab_photo)).setImageDrawable(socialIcon);

        ViewGroup mapTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) mapTab.findViewById(R.id.tab_text)).setText(getString(R.string.tab_map));
        ((TextView) mapTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable mapIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_map), tabIconColor);
        ((ImageView) mapTab.findViewById(R.id.tab_photo)).setImageDrawable(mapIcon);

        ViewGroup scheduleTabGC = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) scheduleTabGC.findViewById(R.id.tab_text)).setText(R.string.tab_schedule);
        ((TextView) scheduleTabGC.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable scheduleIconGC =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_calendar_dark), tabIconColor);
        ((ImageView) scheduleTabGC.findViewById(R.id.tab_photo)).setImageDrawable(scheduleIconGC);

        ViewGroup rankingsTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) rankingsTab.findViewById(R.id.tab_text)).setText(R.string.tab_rankings);
        ((TextView) rankingsTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable rankingsIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_rankings), tabIconColor);
        ((ImageView) rankingsTab.findViewById(R.id.tab_photo)).setImageDrawable(rankingsIcon);

        ViewGroup calendarTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) calendarTab.findViewById(R.id.tab_text)).setText(R.string.tab_calendar);
        ((TextView) calendarTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable calendarIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_calendar), tabIconColor);
        ((ImageView) calendarTab.findViewById(R.id.tab_photo)).setImageDrawable(calendarIcon);

        ViewGroup calendarAndConcertsTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) calendarAndConcertsTab.findViewById(R.id.tab_text)).setText(R.string.tab_calendar_and_concerts);
        ((TextView) calendarAndConcertsTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        ((TextView) calendarTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable calendarAndConcertsIcon =
                DrawableTinter.tint(getResources().getDrawable(darkThemeNoVideo? R.drawable.tab_icon_calendar_dark : R.drawable.tab_icon_calendar), tabIconColor);
        ((ImageView) calendarAndConcertsTab.findViewById(R.id.tab_photo)).setImageDrawable(calendarAndConcertsIcon);

        ViewGroup liveStreamTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) liveStreamTab.findViewById(R.id.tab_text)).setText("Live stream events");
        ((TextView) liveStreamTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable liveStreamIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_calendar), tabIconColor);
        ((ImageView) liveStreamTab.findViewById(R.id.tab_photo)).setImageDrawable(liveStreamIcon);

        ViewGroup musicTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) musicTab.findViewById(R.id.tab_text)).setText(R.string.tab_music);
        ((TextView) musicTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable musicIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_music), tabIconColor);
        ((ImageView) musicTab.findViewById(R.id.tab_photo)).setImageDrawable(musicIcon);

        // The member exclusive tab uses its own exclusive_tab layout, but it is looked up with the
        // same tab_text and tab_photo ids as the others.
        ViewGroup memberExclusiveTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.exclusive_tab, tabBar, false);
        ((TextView) memberExclusiveTab.findViewById(R.id.tab_text)).setText(R.string.tab_member_exclusive);
        ((TextView) memberExclusiveTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable memberExclusiveTabIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_exclusive), tabIconColor);
        ((ImageView) memberExclusiveTab.findViewById(R.id.tab_photo)).setImageDrawable(memberExclusiveTabIcon);

        ViewGroup shopTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) shopTab.findViewById(R.id.tab_text)).setText(R.string.tab_shop);
        ((TextView) shopTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));

        // The dark icon wins over the grey cup icon, so a build for which both flags are true
        // shows the dark one.
        int shopIcon;

        if (darkThemeNoVideo)
            shopIcon = R.drawable.tab_icon_shop_dark;
        else if (greyCupThemeNoVideo)
            shopIcon = R.drawable.tab_icon_shop_grey_cup;
        else
            shopIcon = R.drawable.tab_icon_shop;

        Drawable shopIconDrawable = DrawableTinter.tint(getResources().getDrawable(shopIcon), tabIconColor);
        ((ImageView) shopTab.findViewById(R.id.tab_photo)).setImageDrawable(shopIconDrawable);

        ViewGroup moreTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) moreTab.findViewById(R.id.tab_text)).setText(R.string.tab_more);
        ((TextView) moreTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));

        int moreIcon;

        // Version 620 also gets the dark "more" icon, even though neither theme flag covers it.
        if (darkThemeNoVideo || greyCupThemeNoVideo || GameConfig.getVersionCode(this) == 620L)
            moreIcon = R.drawable.tab_icon_more_dark;
        else
            moreIcon = R.drawable.tab_icon_more;

        Drawable moreIconDrawable =
                DrawableTinter.tint(getResources().getDrawable(moreIcon), tabIconColor);
        ((ImageView) moreTab.findViewById(R.id.tab_photo)).setImageDrawable(moreIconDrawable);

        ViewGroup scheduleTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) scheduleTab.findViewById(R.id.tab_text)).setText(R.string.tab_schedule);
        ((TextView) scheduleTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable scheduleIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_calendar), tabIconColor);
        ((ImageView) scheduleTab.findViewById(R.id.tab_photo)).setImageDrawable(scheduleIcon);

        // The team tab inflates home_tab_team, so selectTab's lookups of tab_text, tab_photo and
        // tab_selected depend on that layout having the same ids.
        ViewGroup teamTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab_team, tabBar, false);
        ((TextView) teamTab.findViewById(R.id.tab_text)).setText(R.string.tab_team);
        ((TextView) teamTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable teamIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_team), tabIconColor);
        ((ImageView) teamTab.findViewById(R.id.tab_photo)).setImageDrawable(teamIcon);

        ViewGroup homeTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) homeTab.findViewById(R.id.tab_text)).setText(R.string.tab_home);
        ((TextView) homeTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        // Precedence is dark, then grey cup, then version 620, then the default home icon. For
        // example, version 615 is dark, so it gets tab_icon_home_dark.
        int homeTabIcon;

        if (darkThemeNoVideo)
            homeTabIcon = R.drawable.tab_icon_home_dark;
        else if (greyCupThemeNoVideo)
            homeTabIcon = R.drawable.tab_icon_home_grey_cup;
        else if (GameConfig.getVersionCode(this) == 620L)
            homeTabIcon = com.veltavo.ingame.R.drawable.tab_icon_whats_new;
        else
            homeTabIcon = R.drawable.tab_icon_home;

        Drawable homeIcon = DrawableTinter.tint(getResources().getDrawable(homeTabIcon), tabIconColor);

        ((ImageView) homeTab.findViewById(R.id.tab_photo)).setImageDrawable(homeIcon);

        ViewGroup esksConnectTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.esks_connect_tab, tabBar, false);
        ((TextView) esksConnectTab.findViewById(R.id.tab_text)).setText(R.string.connect);
        ((TextView) esksConnectTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        // liveDot is replaced on every build and starts hidden, so setOverlayVisibility always
        // acts on the view of the current bar.
        liveDot = esksConnectTab.findViewById(R.id.is_live_dot);
        liveDot.setVisibility(View.GONE);
        Drawable esksConnectTabIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_esks_connect), tabIconColor);
        ((ImageView) esksConnectTab.findViewById(R.id.tab_photo)).setImageDrawable(esksConnectTabIcon);

        ViewGroup networkTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) networkTab.findViewById(R.id.tab_text)).setText(R.string.network);
        ((TextView) networkTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable networkTabIcon =
                DrawableTinter.tint(getResources().getDrawable(com.veltavo.ingame.R.drawable.tab_icon_network), tabIconColor);
        ((ImageView) networkTab.findViewById(R.id.tab_photo)).setImageDrawable(networkTabIcon);

        ViewGroup showTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) showTab.findViewById(R.id.tab_text)).setText(R.string.tab_show);
        ((TextView) showTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable showTabIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_tv_show), tabIconColor);
        ((ImageView) showTab.findViewById(R.id.tab_photo)).setImageDrawable(showTabIcon);

        ViewGroup inAndAroundTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) inAndAroundTab.findViewById(R.id.tab_text)).setText(R.string.tab_in_and_around);
        ((TextView) inAndAroundTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable inAndAroundTabIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_map), tabIconColor);
        ((ImageView) inAndAroundTab.findViewById(R.id.tab_photo)).setImageDrawable(inAndAroundTabIcon);

        ViewGroup buySellTab = (ViewGroup) getLayoutInflater().inflate(
                R.layout.home_tab, tabBar, false);
        ((TextView) buySellTab.findViewById(R.id.tab_text)).setText(R.string.title_buy_sell);
        ((TextView) buySellTab.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
        Drawable buySelltabIcon =
                DrawableTinter.tint(getResources().getDrawable(R.drawable.tab_icon_buy_and_sell), tabIconColor);
        ((ImageView) buySellTab.findViewById(R.id.tab_photo)).setImageDrawable(buySelltabIcon);

        // The next free position. Each added tab passes the current value to its TabClickListener
        // and then increments it, so a click selects that tab's own page. For example, with the
        // list ["videos", "home", "more"], home is 0, videos 1, "home" adds nothing, and more is
        // 2.
        int timelineTabNumber = 0;

        // add home tab
        View.OnClickListener homeListener = new TabClickListener(timelineTabNumber);
        homeTab.setOnClickListener(homeListener);
        tabViews.add(homeTab);
        timelineTabNumber++;

        // Page 0 is always the timeline page, and home is always tab 0. createTimelineFragment
        // returns null for an unknown timeline type, and setArguments then has no fragment to
        // call.
        currentTimelineFragment = createTimelineFragment();
        // The arguments capture activeEvent, highlightedEvent, team and user as they are at build
        // time; on the first build user may still be null.
        Bundle args = new Bundle();
        args.putParcelable("active_event", activeEvent);
        args.putParcelable("highlighted_event", highlightedEvent);
        args.putParcelable("team", team);
        args.putParcelable("user", user);

        currentTimelineFragment.setArguments(args);
        tabFragments.add(currentTimelineFragment);
        // Tabs appear in the order of this list, after home.
        List<String> tabs = GameConfig.getTabs(this);

        for (int i = 0; i < tabs.size(); i++) {
            switch (tabs.get(i)) {
                case "videos":
                    // add video tab
                    View.OnClickListener videosListener = new TabClickListener(timelineTabNumber);
                    videosTab.setOnClickListener(videosListener);
                    tabViews.add(videosTab);
                    tabFragments.add(new DarkVideoListFragment());
                    timelineTabNumber++;

                    break;
                // Home is never added here because the timeline page already sits at index 0.
                case "home":
                    // home tab already added

                    break;
                case "events":
                    // add live stream events tab
                    View.OnClickListener liveStreamListener = new TabClickListener(timelineTabNumber);
                    liveStreamTab.setOnClickListener(liveStreamListener);
                    tabViews.add(liveStreamTab);
                    liveStreamFragment = new MusicLiveStreamFragment();
                    tabFragments.add(liveStreamFragment);
                    timelineTabNumber++;

                    break;
                case "calendar_and_concerts":
                    // add calendar and concerts tab
                    View.OnClickListener calendarConcertsListener = new TabClickListener(timelineTabNumber);
                    calendarAndConcertsTab.setOnClickListener(calendarConcertsListener);
                    tabViews.add(calendarAndConcertsTab);
                    calendarConcertsFragment = new CalendarAndConcertsFragment();
                    tabFragments.add(calendarConcertsFragment);
                    timelineTabNumber++;

                    break;
                case "calendar":
                    // add calendar tab
                    View.OnClickListener calendarListener = new TabClickListener(timelineTabNumber);
                    calendarTab.setOnClickListener(calendarListener);
                    tabViews.add(calendarTab);
                    calendarFragment = new CalendarFragment();
                    tabFragments.add(calendarFragment);
                    timelineTabNumber++;

                    break;
                case "music":
                    // add music tab
                    View.OnClickListener musicListener = new TabClickListener(timelineTabNumber);
                    musicTab.setOnClickListener(musicListener);
                    tabViews.add(musicTab);
                    musicFragment = new MusicFragment();
                    tabFragments.add(musicFragment);
                    timelineTabNumber++;

                    break;
                case "member_exclusive":
                    // add member exclusive tab
                    View.OnClickListener memberExclusiveListener = new TabClickListener(timelineTabNumber);
                    memberExclusiveTab.setOnClickListener(memberExclusiveListener);
                    tabViews.add(memberExclusiveTab);
                    memberExclusiveFragment = new MemberExclusiveFragment();
                    tabFragments.add(memberExclusiveFragment);
                    timelineTabNumber++;

                    break;
                case "store":
                    // add store tab
                    View.OnClickListener storeTabListener = new TabClickListener(timelineTabNumber);
                    shopTab.setOnClickListener(storeTabListener);
                    tabViews.add(shopTab);
                    tabFragments.add(new StoreFragment());
                    timelineTabNumber++;

                    break;
                case "shop":
                    // add shop tab
                    View.OnClickListener tabListener = new TabClickListener(timelineTabNumber);
                    shopTab.setOnClickListener(tabListener);
                    tabViews.add(shopTab);

                    // The shop page depends on the version code. 617 gets a web view with a fixed
                    // URL and the tab name "Shop". 624 or 605 get ProductListFragment, and 626
                    // gets ShopFragment. Every other build gets ShopCollectionFragment, and only
                    // that one is kept in shopFragment.
                    if (GameConfig.getVersionCode(this) == 617L) {
                        Bundle webviewArgs = new Bundle();
                        String shopUrl = "https://shop.example/collections/grey-cup-107";
                        webviewArgs.putString("url", shopUrl);
                        webviewArgs.putString("tab_name", "Shop");
                        webViewFragment = new GreyCupWebViewFragment();
                        webViewFragment.setArguments(webviewArgs);
                        tabFragments.add(webViewFragment);
                    } else if (GameConfig.getVersionCode(this) == 624L || GameConfig.getVersionCode(this) == 605L) {
                        tabFragments.add(new ProductListFragment());
                    } else if (GameConfig.getVersionCode(this) == 626L) {
                        tabFragments.add(new ShopFragment());
                    } else {
                        shopFragment = new ShopCollectionFragment();
                        tabFragments.add(shopFragment);
                    }
                    timelineTabNumber++;

                    break;
                case "more":
                    // add more tab
                    View.OnClickListener siteTabListener = new TabClickListener(timelineTabNumber);
                    moreTab.setOnClickListener(siteTabListener);
                    tabViews.add(moreTab);
                    menuFragment = new MainMenuFragment();
                    tabFragments.add(menuFragment);
                    timelineTabNumber++;

                    break;
                case "schedule":
                    // add schedule tab
                    View.OnClickListener scheduleListener = new TabClickListener(timelineTabNumber);
                    scheduleTab.setOnClickListener(scheduleListener);
                    tabViews.add(scheduleTab);
                    scheduleFragment = new GameScheduleFragment();
                    tabFragments.add(scheduleFragment);
                    timelineTabNumber++;

                    break;
                case "team":
                    // add team tab
                    View.OnClickListener teamListener = new TabClickListener(timelineTabNumber);
                    teamTab.setOnClickListener(teamListener);
                    tabViews.add(teamTab);
                    teamFragment = new TeamFragment();
                    tabFragments.add(teamFragment);
                    timelineTabNumber++;

                    break;
                case "esks_connect":
                    // add connect tab
                    View.OnClickListener esksConnectListener = new TabClickListener(timelineTabNumber);
                    esksConnectTab.setOnClickListener(esksConnectListener);
                    tabViews.add(esksConnectTab);
                    esksConnectTabFragment = new EsksConnectPlaceholderFragment();
                    tabFragments.add(esksConnectTabFragment);
                    timelineTabNumber++;

                    break;
                case "network":
                    // add network tabs
                    View.OnClickListener networkListener = new TabClickListener(timelineTabNumber);
                    networkTab.setOnClickListener(networkListener);
                    tabViews.add(networkTab);
                    networkFragment = new NetworkTabsFragment();
                    tabFragments.add(networkFragment
                    );
                    timelineTabNumber++;

                    break;
                case "rankings":
                    // add rankings tab
                    View.OnClickListener rankingsListener = new TabClickListener(timelineTabNumber);
                    rankingsTab.setOnClickListener(rankingsListener);
                    tabViews.add(rankingsTab);
                    rankingsFragment = new RankingsFragment();
                    tabFragments.add(rankingsFragment);
                    timelineTabNumber++;

                    break;
                case "show":
                    // add show tab
                    View.OnClickListener showListener = new TabClickListener(timelineTabNumber);
                    showTab.setOnClickListener(showListener);
                    tabViews.add(showTab);
                    // The show page gets only the active event, not the team or the user.
                    Bundle showArguments = new Bundle();
                    showArguments.putParcelable("active_event", activeEvent);
                    ShowPagerFragment showFragment = new ShowPagerFragment();
                    showFragment.setArguments(showArguments);
                    tabFragments.add(showFragment);
                    timelineTabNumber++;

                    break;
                case "map":
                    // add map tab
                    View.OnClickListener mapListener = new TabClickListener(timelineTabNumber);
                    mapTab.setOnClickListener(mapListener);
                    tabViews.add(mapTab);
                    tabFragments.add(new FestivalMapFragment());
                    timelineTabNumber++;

                    break;
                case "social":
                    // add social tab
                    View.OnClickListener socialListener = new TabClickListener(timelineTabNumber);
                    socialTab.setOnClickListener(socialListener);
                    tabViews.add(socialTab);
                    socialFragment = new SocialFragment();
                    // The social page is kept in socialFragment so it can receive activity
                    // results, and it gets the active event as an argument.
                    Bundle socialArgs = new Bundle();
                    socialArgs.putParcelable("active_event", activeEvent);
                    socialFragment.setArguments(socialArgs);
                    tabFragments.add(socialFragment);
                    timelineTabNumber++;

                    break;
                case "grey_cup_schedule":
                    View.OnClickListener greyCupScheduleListener = new TabClickListener(timelineTabNumber);
                    scheduleTabGC.setOnClickListener(greyCupScheduleListener);
                    tabViews.add(scheduleTabGC);
                    tabFragments.add(new ScheduleFragment());
                    timelineTabNumber++;

                    break;
                case "in_and_around":
                    View.OnClickListener inAndAroundListener = new TabClickListener(timelineTabNumber);
                    inAndAroundTab.setOnClickListener(inAndAroundListener);
                    tabViews.add(inAndAroundTab);
                    tabFragments.add(new NearbyTabsFragment());
                    timelineTabNumber++;

                    break;
                case "buy_sell":
                    View.OnClickListener buySellListener = new TabClickListener(timelineTabNumber);
                    buySellTab.setOnClickListener(buySellListener);
                    tabViews.add(buySellTab);
                    tabFragments.add(new MarketplaceFragment());
                    timelineTabNumber++;

                    break;
                // An unknown name adds neither a view nor a page and leaves timelineTabNumber
                // alone, so later tabs keep matching positions.
                default:
                    Log.e(TAG, "Tab does not exist: " + tabs.get(i));
            }
        }

        // The old tab views are removed before the new ones are added, so a rebuild never leaves
        // stale tabs in the bar.
        tabBar.removeAllViewsInLayout();
        for (int i = 0; i < tabViews.size(); i++) {
            // Dark builds show an icon-only tab bar.
            if (darkThemeNoVideo) {
                tabViews.get(i).findViewById(R.id.tab_text).setVisibility(View.GONE);
            }
            tabBar.addView(tabViews.get(i));
        }

        // Setting the adapter after both lists are filled makes the pager read the new page count
        // and pages.
        mainPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page stays alive once created
        // instead of being destroyed when it scrolls off screen.
        mainPager.setOffscreenPageLimit(tabFragments.size());

        // A deferred marketplace link wins over a deferred shop link. If no MarketplaceFragment
        // exists, the index stays 0 and page 0 is selected and refreshed.
        if (showHomeOnLoad) {
            showHomeOnLoad = false;

            // loop through the tab Fragments and select the first one that matches the class
            int dealsFragmentIndex = 0;
            for (int i = 0; i < tabFragments.size(); i++) {
                if (tabFragments.get(i) instanceof MarketplaceFragment) {
                    dealsFragmentIndex = i;
                    break;
                }
            }
            mainPager.setCurrentItem(dealsFragmentIndex, false);

            // force refresh the Fragment, if it exists
            if (tabFragments.size() > dealsFragmentIndex) {
                // Every class put into tabFragments must implement Refreshable, because this cast,
                // the one below and onPageSelected apply it to whatever page is selected.
                Refreshable fragment = (Refreshable)tabFragments.get(dealsFragmentIndex);
                fragment.refresh();
            }
        } else if (showShopOnLoad) {
            // Selects the first ShopCollectionFragment or GreyCupWebViewFragment page, or page 0
            // if there is none. ShopFragment and ProductListFragment pages are not matched in this
            // loop.
            showShopOnLoad = false;

            // loop through the tab Fragments and select the first one that matches the class
            int shopFragmentIndex = 0;
            for (int i = 0; i < tabFragments.size(); i++) {
                if ((tabFragments.get(i) instanceof ShopCollectionFragment) ||
                        (tabFragments.get(i) instanceof GreyCupWebViewFragment)) {
                    shopFragmentIndex = i;
                    break;
                }
            }
            mainPager.setCurrentItem(shopFragmentIndex, false);

            // force refresh the Fragment, if it exists
            if (tabFragments.size() > shopFragmentIndex) {
                Refreshable fragment = (Refreshable)tabFragments.get(shopFragmentIndex);
                fragment.refresh();
            }
        } else {
            // Without a deferred target, the tab for the pager's current position is highlighted
            // and its page refreshed.
            selectTab(mainPager.getCurrentItem());

            // force refresh the Fragment, if it exists
            if (tabFragments.size() > 0) {
                Refreshable fragment = (Refreshable)tabFragments.get(mainPager.getCurrentItem());
                fragment.refresh();
            }
        }

        // Live-stream polling starts only if "livestream" appears in either menu list that
        // GameConfig returns.
        if (GameConfig.getMenuItems(this, false).contains("livestream")
                || GameConfig.getMenuItems(this, true).contains("livestream")) {
            fetchLiveStreamStatus();
        }

        // Dark-theme builds, and other themes with the splash disabled, handle the launch intent
        // here, after the tabs exist, and only on a fresh start. Other themes handle it in
        // hideSplash.
        if (isDarkTheme() && savedState == null) {
            handleIntent(true);
        } else if (!isDarkTheme() && !GameConfig.isSplashEnabled(this) && savedState == null) {
            handleIntentWithoutForce();
        }

        // Finally opens the pending intent, if any.
        if (pendingIntent != null) {
            // The intent is cleared after starting, so a later build does not open it again.
            startActivity(pendingIntent);
            pendingIntent = null;
        }
    }

    /**
     * The blur is made visible behind the popup activity, and onResume hides it when this activity
     * returns. The popup data travels as the Parcelable extra promo_popup.
     */
    private void showPromoPopup(PromoPopup popup) {
        blurOverlay.setVisibility(View.VISIBLE);

        Intent promoPopupIntent = new Intent(this, PromoPopupWindow.class);
        promoPopupIntent.putExtra("promo_popup", (Parcelable) popup);

        startActivity(promoPopupIntent);
    }

    /**
     * Checks whether the configured group has a live stream. It starts again every 90 seconds,
     * through scheduleLiveStreamCheck.
     */
    @SuppressWarnings("unchecked")
    public class LiveStreamCheckTask extends AsyncTask<Long, Void, List<LiveStream>> {
        public LiveStreamCheckTask() {
        }

        @Override
        protected List<LiveStream> doInBackground(Long... args) {
            try {
                // The version code passed to execute is the group whose streams are listed. An API
                // error returns null, which onPostExecute treats the same as no live stream.
                return MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getLiveStreams(args[0], false);
            } catch(MySeatApiException e) {
                return null;
            }
        }

        @Override
        public void onPostExecute(List<LiveStream> liveStreams) {
            // show the live stream entries while the first stream is live
            if (liveStreams != null && liveStreams.size() > 0 && liveStreams.get(0).isLive()) {
                if (menuFragment != null) {
                    menuFragment.showLiveStreamItem();
                }
                // Only a TabbedTimelineFragment timeline page has a live container to toggle;
                // other page types are skipped.
                if (currentTimelineFragment != null && currentTimelineFragment instanceof TabbedTimelineFragment) {
                    ((TabbedTimelineFragment) currentTimelineFragment).showLiveContainer();
                }
            } else {
                if (menuFragment != null) {
                    menuFragment.hideLiveStreamItem();
                }
                if (currentTimelineFragment != null && currentTimelineFragment instanceof TabbedTimelineFragment) {
                    ((TabbedTimelineFragment) currentTimelineFragment).hideLiveContainer();
                }
            }
            // Rescheduling happens only here, in a task that completes. A task cancelled by
            // fetchLiveStreamStatus gets no onPostExecute from AsyncTask, so its polling chain
            // ends.
            scheduleLiveStreamCheck();
        }
    }

    private void scheduleLiveStreamCheck() {
        // The Handler binds to the thread that creates it, which is the main thread here because
        // onPostExecute runs on it. The delay is 90 * 1000 = 90000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchLiveStreamStatus();
            }
        }, 90 * 1000);
    }

    private void fetchLiveStreamStatus() {
        // Cancelling the previous check before starting a new one keeps a single polling chain.
        if (liveStreamTask != null) {
            liveStreamTask.cancel(true);
        }
        liveStreamTask = new LiveStreamCheckTask();
        liveStreamTask.execute(GameConfig.getVersionCode(this));
    }

    // An AsyncTask that gets any pop up to display on the home page
    private class PromoPopupTask extends AsyncTask<Void, Void, PromoPopup> {

        /**
         * Unlike the other tasks, this one keeps its error on itself rather than in an activity
         * field.
         */
        private MySeatApiException apiException;

        @Override
        protected PromoPopup doInBackground(Void... args) {
            PromoPopup result = null;

            try {
                result = MySeatApiClient.getInstanceWithTask(MainActivity.this, this).getPromoPopup();
            } catch (MySeatApiException e) {
                apiException = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final PromoPopup result) {
            super.onPostExecute(result);
            // Cleared so handleIntent can start another popup fetch.
            promoPopupTask = null;

            // An error shows a dialog, and no popup is shown. A null result without error shows
            // nothing.
            if (apiException != null) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(apiException.getTitle())
                        .setMessage(apiException.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (result != null) {
                // While the splash fragment is still added, the popup waits for its finish
                // listener, so it does not open over the splash.
                if (splashFragment != null && splashFragment.isAdded()) {
                    splashFragment.addFinishListener(() -> showPopup(result));
                } else {
                    showPromoPopup(result);
                }
            }
        }

        private void showPopup(PromoPopup result) {
            showPromoPopup(result);
        }
    }

    private Fragment createTimelineFragment() {
        // timelineType must not be null, because a switch on a null String throws
        // NullPointerException. For example, "tabbed" gives TabbedTimelineFragment, and "grey_cup"
        // gives CarouselListFragment.
        switch (timelineType) {
            case "grey_cup_esks":
                return new ScheduleFragment();
            case "tabbed":
                return new TabbedTimelineFragment();
            case "simple":
                return new TimelineFragment();
            case "event":
                return new EventTimelineFragment();
            case "game":
                return new GameTimelineFragment();
            case "grey_cup":
                return new CarouselListFragment();
            default:
                // An unknown type is logged and null is returned, which leaves buildTabs without a
                // page 0.
                Log.e(TAG, "Unknown timeline type in properties file");
                break;
        }
        return null;
    }

    private void handleIntent(boolean allowRedirect) {
        /*
         * Checks the Intent and decides what to do.
         */
        Intent intent = this.getIntent();
        // Unlike the flag of the same name in buildTabs, this one is true only for version code
        // 615. The video branch pairs it with a separate check of the "dark" theme name.
        boolean darkThemeNoVideo = (GameConfig.getVersionCode(this) == 615L) ? true : false;

        String action = intent.getAction();
        String data = intent.getDataString();

        // When set, branches that would switch the main pager start FragmentWrapperActivity with a
        // fragment_type instead.
        boolean hasTabWrapperExtra = intent.getBooleanExtra("use_tab_wrapper", false);
        // The notification extras default to -1 when absent, and they are used only when
        // target_type is present.
        long notificationId = intent.getLongExtra("notification_id", -1);
        String targetType = intent.getStringExtra("target_type");
        long targetId = intent.getLongExtra("target_id", -1);
        long extraId = intent.getLongExtra("extra_id", -1);

        // A notification target is tried first. When NotificationHelper builds an intent, it
        // starts and no deep link is examined. When it returns null, the view URI is still routed
        // below.
        if (targetType != null) {
            Intent targetIntent = NotificationHelper.createIntent(this, notificationId, targetType, targetId, true, extraId, null, null);
            if (targetIntent != null) {
                startActivity(targetIntent);

                return;
            }
        }

        /*
         * If the Intent was launched from a deeplink URL (or another source that sets
         * the data), interprets its data accordingly.
         */
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            // The action is derived from the full data string, and the id, url and type query
            // values are read from that same string. For example, a link whose query holds id=42
            // and type=myseat yields deepLinkId "42", deepLinkType "myseat" and deepLinkUrl "".
            deepLinkAction = StringUtils.stripSchemeAndQuery(data);

            Map<String, String> params = StringUtils.parseQueryParams(data);
            deepLinkId = params.get("id");

            if (deepLinkId == null) {
                deepLinkId = "";
            }

            deepLinkUrl = params.get("url");

            if (deepLinkUrl == null) {
                deepLinkUrl = "";
            } else {
                try {
                    // The url parameter is percent-decoded once as UTF-8. For example, %2F becomes
                    // /.
                    deepLinkUrl = URLDecoder.decode(deepLinkUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    deepLinkUrl = "";
                }
            }

            deepLinkType = params.get("type");

            if (deepLinkType == null) {
                deepLinkType = "";
            }
        } else {
        /*
         * Otherwise, there is no deep link; this is when we check for active popups.
         */
            deepLinkAction = "";

            // The only call passing true is in buildTabs, on a dark-theme fresh start, so promo
            // popups are fetched only on that path.
            if (allowRedirect) {
                // Get the popup data
                if (promoPopupTask != null) {
                    promoPopupTask.cancel(true);
                }

                promoPopupTask = new PromoPopupTask();
                promoPopupTask.execute();
            }
        }

        // Branches are tested in order, so specific prefixes come before general ones. For
        // example, "events/social" is caught before the catch-all "events", and "musicstore" is
        // kept out of the music branch so it reaches the prefix table.
        if (!deepLinkAction.equals("")) {
            Log.d(TAG, "Deep Link Action = " + deepLinkAction);

            // No key in this table is a prefix of another, so at most one entry matches a given
            // action in the loop at the end.
            if (deepLinkActivities == null) {
                deepLinkActivities = new HashMap<>();
                deepLinkActivities.put("friends", FriendsActivity.class);
                deepLinkActivities.put("post", MemoryDetailsActivity.class);
                deepLinkActivities.put("eventpromotions", PromotionsListActivity.class);
                deepLinkActivities.put("paymentsettings", PaymentSettingsActivity.class);
                deepLinkActivities.put("sponsoredposts", SponsoredPostDetailsActivity.class);
                deepLinkActivities.put("userprofile", UserProfileActivity.class);
                deepLinkActivities.put("gamedayevents", StadiumItemsActivity.class);
                deepLinkActivities.put("purchases", PurchasesActivity.class);
                deepLinkActivities.put("promos", PromoDetailsActivity.class);
                deepLinkActivities.put("musicstore", MusicStoreActivity.class);
                deepLinkActivities.put("news", NewsListActivity.class);
                deepLinkActivities.put("tracks", ExclusiveTrackDetailsActivity.class);
                deepLinkActivities.put("livestream", ClientLiveStreamActivity.class);
                deepLinkActivities.put("marketplace", MarketplaceItemDetailsActivity.class);
            }

            // For version 614 or 617, an "eventpromotions" link opens EventActivity for its id.
            // Other builds send it to the prefix table and PromotionsListActivity.
            // "eventpromotions" does not start with "events", so it needs this extra test.
            boolean isGreyCupApp = (GameConfig.getVersionCode(this) == 614L) ||
                    (GameConfig.getVersionCode(this) == 617L);

            // "home" only selects page 0 once the pager has child views. Otherwise it falls
            // through, matches no later branch or table key, and does nothing.
            if (deepLinkAction.startsWith("home") && mainPager != null && mainPager.getChildCount() > 0) {
                mainPager.setCurrentItem(0);

                return;
            }

            // Handled before the plain marketplace branch, whose exact equals test would not catch
            // this action anyway.
            if (deepLinkAction.startsWith("marketplace/create")) {
                Intent i = new Intent(this, PostAdActivity.class);
                i.putExtra("from_deep_link", true);

                startActivity(i);
            } else if ((deepLinkAction.equals("marketplace") || deepLinkAction.equals("marketplace/")) && deepLinkId.equals("")) {
                if (hasTabWrapperExtra) {
                    Intent i = new Intent(this, FragmentWrapperActivity.class);
                    i.putExtra("fragment_type", "marketplace");

                    startActivity(i);
                } else if (tabFragments != null && mainPager != null) {
                    // loop through the tab Fragments and select the first one that matches the class
                    for (int i = 0; i < tabFragments.size(); i++) {
                        if (tabFragments.get(i) instanceof MarketplaceFragment) {
                            mainPager.setCurrentItem(i);

                            // force refresh the Fragment, if its view exists
                            if (tabFragments.get(i).getView() != null) {
                                MarketplaceFragment fragment = (MarketplaceFragment) tabFragments.get(i);
                                fragment.reloadItems();
                            }
                            break;
                        }
                    }
                } else {
                    // No pages yet, so the choice waits for buildTabs, which selects the first
                    // MarketplaceFragment page after building.
                    showHomeOnLoad = true;
                }
            } else if ((deepLinkAction.equals("shop") || deepLinkAction.equals("shop/")) && !deepLinkId.equals("")){
                // Opens single Product
                pendingIntent = new Intent(this, ShopifyDetailsActivity.class);
                try {
                    pendingIntent.putExtra("product_id", CartManager.productGlobalId(Long.valueOf(deepLinkId)));
                    startActivity(pendingIntent);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid product ID");
                }

                // Cleared in both outcomes, so buildTabs will not start this product intent later.
                pendingIntent = null;
            } else if ((deepLinkAction.equals("shop") || deepLinkAction.equals("shop/")) && deepLinkId.equals("")){
                // Opens all Products (no collections)
                if (hasTabWrapperExtra) {
                    Intent i = new Intent(this, FragmentWrapperActivity.class);
                    i.putExtra("fragment_type", "shop");

                    startActivity(i);
                } else if (splashFragment != null && splashFragment.isAdded()) {
                    // The tab switch waits until the splash finishes, because the pager only has
                    // pages after buildTabs runs.
                    splashFragment.addFinishListener(() -> selectShopTab());
                } else if (tabFragments != null && mainPager != null) {
                    // loop through the tab Fragments and select the first one that matches the class
                    for (int i = 0; i < tabFragments.size(); i++) {
                        // Java evaluates && before ||, so a GreyCupWebViewFragment page matches
                        // only when it is not also an EsksConnectFragment. The other three types
                        // match outright. The first matching page in list order is selected.
                        if (tabFragments.get(i) instanceof ShopCollectionFragment ||
                                tabFragments.get(i) instanceof GreyCupWebViewFragment &&
                                        !(tabFragments.get(i) instanceof EsksConnectFragment) ||
                                tabFragments.get(i) instanceof ShopFragment ||
                                tabFragments.get(i) instanceof ProductListFragment) {
                            mainPager.setCurrentItem(i);
                            break;
                        }
                    }
                } else {
                    showShopOnLoad = true;
                }
            } else if (deepLinkAction.startsWith("shopcollections")) {
                // The shop page is selected, or the selection is deferred, and the collection
                // fetch below runs in both cases.
                if (tabFragments != null && mainPager != null) {
                    // loop through the tab Fragments and select the first one that matches the class
                    for (int i = 0; i < tabFragments.size(); i++) {
                        if (tabFragments.get(i) instanceof ShopCollectionFragment ||
                                tabFragments.get(i) instanceof GreyCupWebViewFragment &&
                                        !(tabFragments.get(i) instanceof EsksConnectFragment) ||
                                tabFragments.get(i) instanceof ShopFragment ||
                                tabFragments.get(i) instanceof ProductListFragment) {
                            mainPager.setCurrentItem(i);
                            break;
                        }
                    }
                } else {
                    showShopOnLoad = true;
                }

                // Only one collection fetch runs at a time. A shopcollections link without a
                // numeric id is logged and fetches nothing.
                if (shopCollectionTask == null) {
                    try {
                        shopCollectionTask = new ShopCollectionTask(Long.parseLong(deepLinkId));
                        shopCollectionTask.execute();
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid shop collection ID");
                    }
                }
            } else if (deepLinkAction.startsWith("events/social")) {
                // Without an id, the social tab page is selected. A build with no social page, or
                // a tab-wrapper request, shows the social feed in FragmentWrapperActivity instead.
                // With an id, the social part of that event opens directly.
                if (deepLinkId.equals("")) {
                    boolean foundFragment = false;

                    if (tabFragments != null) {
                        for (int i = 0; i < tabFragments.size(); i++) {
                            if (tabFragments.get(i) instanceof SocialFragment) {
                                foundFragment = true;
                                break;
                            }
                        }
                    }

                    // The wrapper receives the current activeEvent, which may be null before the
                    // first event fetch.
                    if (!foundFragment || hasTabWrapperExtra) {
                        Intent i = new Intent(this, FragmentWrapperActivity.class);
                        i.putExtra("active_event", (Parcelable) activeEvent);
                        i.putExtra("fragment_type", "social");

                        startActivity(i);
                    } else if (splashFragment != null && splashFragment.isAdded()) {
                        splashFragment.addFinishListener(() -> {
                            // loop through the tab Fragments and select the first one that matches the class
                            if (tabFragments != null && mainPager != null) {
                                for (int i = 0; i < tabFragments.size(); i++) {
                                    if (tabFragments.get(i) instanceof SocialFragment) {
                                        mainPager.setCurrentItem(i);
                                        break;
                                    }
                                }
                            }
                        });
                    } else if (tabFragments != null && mainPager != null) {
                        // loop through the tab Fragments and select the first one that matches the class
                        for (int i = 0; i < tabFragments.size(); i++) {
                            if (tabFragments.get(i) instanceof SocialFragment) {
                                mainPager.setCurrentItem(i);
                                break;
                            }
                        }
                    }
                } else {
                    try {
                        long eventId = Long.parseLong(deepLinkId);

                        Intent intent2 = new Intent(this, EventActivity.class);
                        intent2.putExtra("event_id", eventId);
                        intent2.putExtra("goto_social", true);

                        startActivity(intent2);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid event ID");
                    }
                }
            } else if (deepLinkAction.startsWith("events/atthegame")) {
                try {
                    long eventId = Long.parseLong(deepLinkId);

                    Intent intent2 = new Intent(this, EventActivity.class);
                    intent2.putExtra("event_id", eventId);
                    intent2.putExtra("goto_atthegame", true);

                    startActivity(intent2);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid event ID");
                }
            } else if (deepLinkAction.equals("prediction/")) {
                try {
                    long eventId = Long.parseLong(deepLinkId);

                    Intent intent2 = new Intent(this, PredictionDetailsActivity.class);
                    intent2.putExtra("prediction_id", eventId);

                    startActivity(intent2);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid event ID");
                }
            } else if (deepLinkAction.startsWith("events/predictandwin")) {
                try {
                    long eventId = Long.parseLong(deepLinkId);

                    Intent intent2 = new Intent(this, EventActivity.class);
                    intent2.putExtra("event_id", eventId);
                    intent2.putExtra("goto_predict", true);

                    startActivity(intent2);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid event ID");
                }
            } else if (deepLinkAction.startsWith("events/auctions")|| deepLinkAction.startsWith("events/promotions")) {
                Intent intent2 = new Intent(this, PromotionsListActivity.class);
                intent2.setAction(intent.getAction());
                intent2.setData(intent.getData());
                startActivity(intent2);
            } else if (deepLinkAction.startsWith("events/post")) {
                Intent i = new Intent(this, AddMemoryActivity.class);
                i.setAction(intent.getAction());
                i.setData(intent.getData());

                startActivity(i);
            } else if (deepLinkAction.startsWith("events") || (isGreyCupApp && deepLinkAction.startsWith("eventpromotions"))) {
                try {
                    long eventId = Long.parseLong(deepLinkId);

                    Intent intent2 = new Intent(this, EventActivity.class);
                    intent2.putExtra("event_id", eventId);

                    startActivity(intent2);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid event ID");
                }
            } else if (deepLinkAction.equals("saveimage/")) {
                Intent intent2 = new Intent(this, ImageActivity.class);
                intent2.putExtra("image_url", deepLinkUrl);
                intent2.putExtra("with_save_option", true);
                startActivity(intent2);
            } else if ((deepLinkAction.startsWith("music") || deepLinkAction.startsWith("albums")) &&
                       !deepLinkAction.startsWith("musicstore")) {
                if (hasTabWrapperExtra) {
                    Intent i = new Intent(this, FragmentWrapperActivity.class);
                    // The wrapper gets item_id only for a myseat album link with a numeric id. A
                    // bad id is logged, and the wrapper still opens without it.
                    if (deepLinkAction.startsWith("albums") && deepLinkType.equals("myseat") &&
                        !deepLinkId.equals("")) {
                        try {
                            i.putExtra("item_id", Long.parseLong(deepLinkId));
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "Invalid album ID");
                        }
                    }
                    i.putExtra("fragment_type", "music");
                    startActivity(i);
                } else if (splashFragment != null && splashFragment.isAdded()) {
                    // selectAlbumsTab runs after the splash, and it repeats the album check below,
                    // against the deep-link fields as they stand at that time.
                    splashFragment.addFinishListener(() -> selectAlbumsTab());
                } else if (tabFragments != null && mainPager != null) {
                    // loop through the tab Fragments and select the first one that matches the class
                    for (int i = 0; i < tabFragments.size(); i++) {
                        if (tabFragments.get(i) instanceof MusicFragment) {
                            mainPager.setCurrentItem(i);
                            if (deepLinkAction.startsWith("albums") && deepLinkType.equals("myseat") &&
                                    !deepLinkId.equals("")) {
                                try {
                                    ((MusicFragment) tabFragments.get(i)).
                                            openAlbumById(Long.parseLong(deepLinkId));
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "Invalid album ID");
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (deepLinkAction.startsWith("members")) {
                if (hasTabWrapperExtra) {
                    Intent i = new Intent(this, FragmentWrapperActivity.class);
                    i.putExtra("active_event", (Parcelable) activeEvent);
                    i.putExtra("fragment_type", "members");
                    startActivity(i);
                } else if (splashFragment != null && splashFragment.isAdded()) {
                    splashFragment.addFinishListener(() -> {
                        // loop through the tab Fragments and select the first one that matches the class
                        if (tabFragments != null && mainPager != null) {
                            for (int i = 0; i < tabFragments.size(); i++) {
                                if (tabFragments.get(i) instanceof MemberExclusiveFragment) {
                                    mainPager.setCurrentItem(i);
                                    break;
                                }
                            }
                        }
                    });
                } else if (tabFragments != null && mainPager != null) {
                    // loop through the tab Fragments and select the first one that matches the class
                    for (int i = 0; i < tabFragments.size(); i++) {
                        if (tabFragments.get(i) instanceof MemberExclusiveFragment) {
                            mainPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
            } else if (deepLinkAction.startsWith("tickets")) {
                Intent intent2 = new Intent(this, GenericWebviewActivity.class);
                // The value from GameConfig.getGroupId is passed as the web view's URL extra.
                String ticketReferralUrl = GameConfig.getGroupId(this);
                intent2.putExtra("URL", ticketReferralUrl);
                startActivity(intent2);
            } else if (deepLinkAction.startsWith("videos")) {
                if (deepLinkId != null && !deepLinkId.equals("")) {
                    Intent intent2 = new Intent(this, MeredithVideoDetailsActivity.class);

                    // A non-numeric video id is logged and ignored.
                    try {
                        intent2.putExtra("video_id", Long.parseLong(deepLinkId));
                        startActivity(intent2);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid video ID");
                    }
                } else {
                    Intent intent2;

                    // VideoListActivity opens only when the theme name is not "dark" and the
                    // version is not 615; both dark cases use MeredithVideoListActivity.
                    if (!GameConfig.getThemeName(this).equals("dark") && !darkThemeNoVideo) {
                        intent2 = new Intent(this, VideoListActivity.class);
                    } else {
                        intent2 = new Intent(this, MeredithVideoListActivity.class);
                    }

                    startActivity(intent2);
                }
            } else if (deepLinkAction.startsWith("esksconnect")) {
                if (hasTabWrapperExtra) {
                    Intent i = new Intent(this, FragmentWrapperActivity.class);
                    i.putExtra("fragment_type", "esks_connect");
                    startActivity(i);
                } else if (tabFragments != null && mainPager != null) {
                    for (int i = 0; i < tabFragments.size(); i++) {
                        if (tabFragments.get(i) instanceof EsksConnectFragment) {
                            mainPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
            } else if (deepLinkAction.startsWith("auctions") || deepLinkAction.startsWith("promotions")) {
                Intent intent2;

                if (deepLinkId.equals("")) {
                    intent2 = new Intent(this, PromotionsListActivity.class);
                } else {
                    intent2 = new Intent(this, PromotionDetailsActivity.class);
                }

                intent2.setAction(intent.getAction());
                intent2.setData(intent.getData());
                startActivity(intent2);
            } else if (deepLinkAction.startsWith("notifications")) {
                Intent intent2;

                // "notifications/settings" is tested inside this branch, because the outer
                // "notifications" prefix also matches it.
                if (deepLinkAction.startsWith("notifications/settings")) {
                    intent2 = new Intent(this, NotificationSettingsActivity.class);
                } else {
                    intent2 = new Intent(this, NotificationsActivity.class);
                }
                intent2.setAction(intent.getAction());
                intent2.setData(intent.getData());
                startActivity(intent2);
            } else {
                Intent intent2 = null;

                // Each key is tested as a prefix of the action, and the activity for the matching
                // key is used.
                for (String deeplink : deepLinkActivities.keySet()) {
                    if (deepLinkAction.startsWith(deeplink)) {
                        intent2 = new Intent(this, deepLinkActivities.get(deeplink));
                    }
                }

                // An action that matches no key is dropped without a log message.
                if (intent2 != null) {
                    intent2.setAction(intent.getAction());
                    intent2.setData(intent.getData());
                    startActivity(intent2);
                }
            }
        }
    }

    private boolean isDarkTheme()
    {
        // True for the "dark" theme name or for version code 615 or 620. It decides the splash
        // type in onCreate and where buildTabs routes the launch intent.
        return GameConfig.getThemeName(this).equals("dark") || (GameConfig.getVersionCode(this) == 615L) ||
                (GameConfig.getVersionCode(this) == 620L);
    }

    private void selectShopTab() {
        // loop through the tab Fragments and select the first one that matches the class
        if (tabFragments != null && mainPager != null) {
            for (int i = 0; i < tabFragments.size(); i++) {
                // Same match rule as the shop branch of handleIntent: the first shop-type page in
                // list order wins, and the method returns at once.
                if (tabFragments.get(i) instanceof ShopCollectionFragment ||
                        tabFragments.get(i) instanceof GreyCupWebViewFragment &&
                                !(tabFragments.get(i) instanceof EsksConnectFragment) ||
                        tabFragments.get(i) instanceof ShopFragment ||
                        tabFragments.get(i) instanceof ProductListFragment) {
                    mainPager.setCurrentItem(i);
                    return;
                }
            }
        } else {
            showShopOnLoad = true;
        }
    }

    /**
     * Brings user and userId in line with the API client's cached user. isTimelineFragmentVisible
     * decides whether a change also refreshes the timeline page.
     */
    public void loadUser(boolean isTimelineFragmentVisible) {
        User currentUser = MySeatApiClient.getInstance(this).getCurrentUser();
        // With no cached user, a logged-in session loads one in the background, and only one
        // UserLoadTask runs at a time. A logged-out session clears the stored user at once.
        if (currentUser == null) {
            if (MySeatApiClient.getInstance(this).isLoggedIn()) {
                if (userTask == null) {
                    Log.d(TAG, "Loading user via API");
                    userTask = new UserLoadTask(isTimelineFragmentVisible);
                    userTask.execute();
                }
            } else {
                // The timeline refreshes only when a user was actually removed, so repeated calls
                // while logged out do not refresh it again.
                if (user != null) {
                    user = null;
                    userId = 0;
                    if (isTimelineFragmentVisible) {
                        refreshTimelineFragment();
                    }
                }
                if (esksConnectFragment != null) {
                    esksConnectFragment.setUserId(userId);
                }
                // Analytics is switched to guest on every logged-out call, even when no user was
                // stored.
                Analytics.tracker.identifyGuest();
            }
        } else if (user != null && userId != 0) {
            // A different cached user replaces the stored one. For example, stored id 7 and cached
            // id 9 give user 9 and userId 9, and the timeline refreshes if visible. Equal ids
            // change nothing.
            if (user.getId() != currentUser.getId()) {
                user = currentUser;
                userId = user.getId();
                if (isTimelineFragmentVisible) {
                    refreshTimelineFragment();
                }
            }
        } else {
            // This branch runs when a cached user exists but none is stored yet, or when userId is
            // 0; the cached user is adopted as it is.
            user = currentUser;
            userId = user.getId();
            if (isTimelineFragmentVisible) {
                refreshTimelineFragment();
            }
            if (esksConnectFragment != null) {
                esksConnectFragment.setUserId(userId);
            }
        }
    }

    public void selectTab(int position)
    {
        // An out-of-range position, or the one already selected, leaves the bar untouched. For
        // example, on a bar of 4 tabs, position 4 or -1 is ignored.
        if (position < tabViews.size() && position >= 0) {

            if (position != selectedTab) {
                View tabView = tabViews.get(position != selectedTab ? position : selectedTab);

                ((TextView) tabView.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color_selected));
                ImageView tabPhoto = ((ImageView) tabView.findViewById(R.id.tab_photo));
                // The drawable currently shown is re-tinted, so the tab keeps its own icon and
                // only changes color.
                tabPhoto.setImageDrawable(DrawableTinter.tint(tabPhoto.getDrawable(),
                        getResources().getColor(R.color.tab_color_selected)));
                ImageView tabHighlight = (ImageView) tabView.findViewById(R.id.tab_selected);
                tabHighlight.setImageDrawable(
                        DrawableTinter.tint(tabHighlight.getDrawable(),
                                getResources().getColor(R.color.tab_color_selected)));
                tabHighlight.setVisibility(View.VISIBLE);

                // The previous tab is put back to the unselected color. On the first call
                // selectedTab is -1, so this step is skipped.
                if (selectedTab < tabViews.size() && selectedTab >= 0) {
                    View oldTabView = tabViews.get(selectedTab);
                    ((TextView) oldTabView.findViewById(R.id.tab_text)).setTextColor(getResources().getColor(R.color.tab_color));
                    ImageView oldTabPhoto = ((ImageView) oldTabView.findViewById(R.id.tab_photo));
                    oldTabPhoto.setImageDrawable(DrawableTinter.tint(oldTabPhoto.getDrawable(),
                            getResources().getColor(R.color.tab_color)));
                    oldTabView.findViewById(R.id.tab_selected).setVisibility(View.GONE);
                }
                selectedTab = position;

                // Dark builds hide the highlight bar right after showing it, so only the text and
                // icon colors mark the selection.
                if (GameConfig.getThemeName(this).equals("dark")) {
                    tabHighlight.setVisibility(View.GONE);
                }

                // On phones, each selection forces portrait, except on the live-stream events
                // page, which follows the sensor. Tablets keep their orientation.
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    // The page fragment at this position is checked, so the built order is used.
                    if (!(tabFragments.get(position) instanceof MusicLiveStreamFragment)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }

                // In dark builds, page 0 goes fullscreen or gets the translucent bar, and any
                // other page gets the status bar back. Version 613 also gets its regular bar color
                // restored.
                if (GameConfig.getThemeName(this).equals("dark")) {
                    if (position == 0) {
                        if (GameConfig.getVersionCode(this) == 613L) {
                            getWindow().setStatusBarColor(Color.parseColor("#66000000")); //translucent grey
                        } else {
                            // hide status bar
                            getWindow().setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            );
                         }
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        if (GameConfig.getVersionCode(this) == 613L)
                            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
                    }
                }

                // musicFragment is the music page from the latest build, so its playback state is
                // refreshed whenever that page is selected.
                if (tabFragments.get(position) instanceof MusicFragment) {
                    musicFragment.refreshPlayingState();
                }
            }
        }
    }

    public void resetPager() {
        // Delegates to ToggleViewPager.reset on the static pager, which only exists after an
        // onCreate has run.
        mainPager.reset();
    }

    /**
     * Click handler for one tab view, holding the index that buildTabs assigned. The pager's page
     * change listener then highlights the tab and refreshes its page.
     */
    private class TabClickListener implements View.OnClickListener {
        int tabIndex = -1;

        public TabClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        @Override
        public void onClick(View view) {
            // The bounds check uses the tabViews list current at click time, and the move is
            // animated.
            if (tabIndex < tabViews.size() && tabIndex >= 0) {
                mainPager.setCurrentItem(tabIndex, true);
            }
        }
    }

    /**
     * Shows or hides the connect tab's live dot. Before the first buildTabs there is no dot, and
     * the call does nothing.
     */
    public void setOverlayVisibility(int visibility) {
        if (liveDot != null) {
            liveDot.setVisibility(visibility);
        }
    }


    public void setHighlightedEvent(Event event) {
        highlightedEvent = event;
    }

    /**
     * Only the reference is replaced. The page in tabFragments stays the same, while activity
     * results and user refreshes now go to this fragment.
     */
    public void setTimelineFragment(BaseTimelineFragment fragment) {
        currentTimelineFragment = fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The same result goes, in order, to the account helper, the member exclusive page, the
        // timeline page, the sign-in client and the social page. Each of them sees every request
        // code.
        permissionHelper.onActivityResult(requestCode, resultCode, data);
        if (memberExclusiveFragment != null) {
            memberExclusiveFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (currentTimelineFragment != null) {
            currentTimelineFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (twitterIdentity != null) {
            twitterIdentity.onActivityResult(requestCode, resultCode, data);
        }
        if (socialFragment != null) {
            socialFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The back stack checked here is the platform FragmentManager's, which holds the
        // dark-theme splash fragment, so the first back press pops the splash.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // On page 0, back leaves the activity; on any other page, it scrolls back to page 0.
            if (mainPager.getCurrentItem() == 0) {
                super.onBackPressed();
            } else {
                mainPager.setCurrentItem(0, true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The splash fit is redone after a configuration change, such as a rotation, because it
        // depends on the screen width. Only version 614 with a MATRIX-scaled splash image is
        // affected.
        if (splashScreen != null && splashScreen.getVisibility() == View.VISIBLE) {
            if (GameConfig.getVersionCode(this) == 614L) {
                ImageView splashImage = (ImageView) splashScreen.getChildAt(0);
                if (splashImage.getScaleType() == android.widget.ImageView.ScaleType.MATRIX) {
                    fitSplashImage(splashImage);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for buildTabs, which runs later from ActiveEventTask and needs to know whether this
        // is a fresh start.
        savedState = savedInstanceState;

        // A launch that arrives while another instance has already resumed only routes its intent
        // and finishes. restoreFlag is set to false so this instance's onDestroy does not reset
        // skipRefresh or stop the radio.
        if (!skipRefresh) {
            handleIntentWithoutForce();
            restoreFlag = false;
            finish();
            return;
        }

        // Initialize the In App billing Manager
        if (!GameConfig.getBillingLicenseKey(MainActivity.this).equals("") &&
            !GameConfig.getBillingMerchantId(MainActivity.this).equals("")) {
            purchasesManager = PurchaseManager.create(this);
        }

        // Every full start refreshes the membership status before anything else loads. The user is
        // then loaded from scratch in refreshOnResume.
        MySeatApiClient.getInstance(getApplicationContext()).refreshMembershipStatus();

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The group id is set before ActiveEventTask starts further down, so the first API calls
        // already use it.
        MySeatApiClient.getInstance(this).setGroupId(GameConfig.getVersionCode(this));
        // Read before any buildTabs call, because createTimelineFragment switches on it.
        timelineType = GameConfig.getTimelineType(this);

        // setupWindow calls requestFeature, so it must run before setContentView below.
        setupWindow();
        getSupportActionBar().hide();

        // A logged-in session with the "dark" theme name skips the splash and leaves fullscreen.
        // Other dark builds, 615 and 620 or logged out, show the splash fragment and reset its
        // animated flag first.
        if (isDarkTheme() && MySeatApiClient.getInstance(MainActivity.this).isLoggedIn() && GameConfig.getThemeName(this).equals("dark")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (isDarkTheme()) {
            PrefsStore.setHasSplashAnimated(this, false);
            splashFragment = new SplashFragment();
            Bundle args = new Bundle();
            // requestCode 1 is an argument to SplashFragment. It matches the request code that
            // onRequestPermissionsResult handles for location.
            args.putInt("requestCode", 1);
            splashFragment.setArguments(args);

            // The splash goes through the platform FragmentManager and onto the back stack, which
            // is what onBackPressed pops.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.splash_frameholder, splashFragment);
            ft.addToBackStack("tag").commit();
        }

        setContentView(R.layout.activity_main);
        blurOverlay = findViewById(R.id.blur);

        // Non-dark builds use the splash view from the layout instead of a fragment. It covers the
        // screen for 1500 ms when enabled and is hidden at once otherwise.
        if(!isDarkTheme()){
            splashScreen = findViewById(R.id.splash_screen);

            if (GameConfig.isSplashEnabled(this)) {
                if (GameConfig.getVersionCode(this) == 614L) {
                    ImageView splashImage = (ImageView) splashScreen.getChildAt(0);
                    if (splashImage.getScaleType() == android.widget.ImageView.ScaleType.MATRIX) {
                        fitSplashImage(splashImage);
                    }
                }
                splashScreen.setVisibility(View.VISIBLE);
                // Making the splash clickable keeps touches from reaching the views beneath it
                // while it shows.
                splashScreen.setClickable(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSplash(savedInstanceState);
                    }
                }, 1500);
            } else {
                splashScreen.setVisibility(View.GONE);
            }
        }

        tabBar = findViewById(R.id.menu_footer);
        mainPager = findViewById(R.id.main_pager);
        // Registered before any pages exist. Every swipe or setCurrentItem ends up in
        // onPageSelected, which highlights the tab and refreshes the page.
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selectTab(position);

                // A position beyond the list, a missing page or a page not attached to an activity
                // gets no refresh; its tab is still highlighted.
                if (tabFragments == null || tabFragments.size() <= position || tabFragments.get(position) == null ||
                        tabFragments.get(position).getActivity() == null) {
                    return;
                }

                Refreshable fragment = (Refreshable)tabFragments.get(position);
                fragment.refresh();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter uses the support FragmentManager and is attached to the pager only later, in
        // buildTabs.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        if (LocationHelper.getInstance(this).hasPermission()) {
            Log.d("Location", "ENABLED");
        } else {
            Log.d("Location", "DISABLED");
        }
        // The first event fetch starts here. Its result, or its error, builds the tabs.
        if (activeEventTask == null) {
            activeEventTask = new ActiveEventTask();
            activeEventTask.execute();
        }

        permissionHelper = new AccountDeactivator(this);
        // Deactivating the account reloads the home screen only if the "more" menu page is
        // showing.
        permissionHelper.setDeactivateListener(() -> restartIfOnHome());
    }

    @Override
    public void onDestroy() {
        if (activeEventTask != null) {
            activeEventTask.cancel(true);
            activeEventTask = null;
        }

        if (userTask != null) {
            userTask.cancel(true);
            userTask = null;
        }

        if (promoPopupTask != null) {
            promoPopupTask.cancel(true);
            promoPopupTask = null;
        }

        // Captured before the flag flips below, because it also decides whether the radio service
        // stops.
        boolean fullInstance = restoreFlag;

        // A full instance puts skipRefresh back to true, so the next launch takes the full path. A
        // short-lived one only restores restoreFlag and leaves skipRefresh alone.
        if(restoreFlag) {
            skipRefresh = true;
        } else {
            restoreFlag = true;
        }

        // The live radio service stops together with a full instance of the activity.
        if (fullInstance && LiveRadioService.isPlaying()) {
            stopService(new Intent(this, LiveRadioService.class));
        }

        Analytics.tracker.flushMixpanel();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On Android O and later, the flushes run as jobs, since starting background services is
        // restricted there. Older versions start the flush service twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName serviceName = new ComponentName(this, FlushCacheJobService.class);
            Bundle timelineParams = new Bundle();
            timelineParams.putString("cache_name_extra", TimelineCache.class.getName());
            // Job ids 0 and 1 are fixed. Scheduling a job under an id already in use replaces the
            // earlier one, so repeated pauses do not pile up flush jobs. Each job may start after
            // 1000 ms and must run within 4000 ms.
            JobInfo timelineCache = new JobInfo.Builder(0, serviceName)
                    .setTransientExtras(timelineParams)
                    .setMinimumLatency(1000)
                    .setOverrideDeadline(4000)
                    .build();

            Bundle bitmapParams = new Bundle();
            bitmapParams.putString("cache_name_extra", BitmapCache.class.getName());
            JobInfo bitmapCache = new JobInfo.Builder(1, serviceName)
                    .setTransientExtras(bitmapParams)
                    .setMinimumLatency(1000)
                    .setOverrideDeadline(4000)
                    .build();

            // The timeline cache and the bitmap cache get separate jobs, both sent to
            // FlushCacheJobService, which reads the cache_name_extra to pick one.
            JobScheduler scheduler = getSystemService(JobScheduler.class);
            scheduler.schedule(timelineCache);
            scheduler.schedule(bitmapCache);
        } else {
            // Each cache gets its own service start, with the cache class name in the extra.
            Intent intent1 = new Intent(this, FlushCacheService.class);
            intent1.putExtra("cache_name_extra", BitmapCache.class.getName());
            startService(intent1);

            Intent intent2 = new Intent(this, FlushCacheService.class);
            intent2.putExtra("cache_name_extra", TimelineCache.class.getName());
            startService(intent2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled. Location tracking starts only when the first
            // permission in the result was granted.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationHelper.getInstance(this).start();
                    Log.d("Location", "Changed to ENABLED");
                } else {
                    Log.d("Location", "Staying DISABLED");
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the blur that showPromoPopup put up before starting the popup activity.
        blurOverlay.setVisibility(View.GONE);

        refreshOnResume();
    }

    public void refreshOnResume() {
        // A pending event opens once, and the id is cleared so the next resume does not open it
        // again.
        if (pendingEventId != 0) {
            Intent intent2 = new Intent(MainActivity.this, EventActivity.class);
            intent2.putExtra("event_id", pendingEventId);

            startActivity(intent2);

            pendingEventId = 0;
        }

        // Stale favorites trigger a background timeline refresh on every resume until the store
        // reports them fresh.
        if (PrefsStore.isFavoritesStale(this)) {
            new TimelineRefreshTask(this).execute();
        }

        // Re-fetches the active event when no fetch has succeeded and no tabs exist, or when a
        // previous fetch has succeeded (lastEventFetchTime is non-zero) and more than 86400000 ms,
        // one day, has passed since it. For example, a fetch at 10:00 qualifies again after 10:00
        // the next day. The first resume after onCreate is excluded by skipRefresh.
        if (!skipRefresh && ((lastEventFetchTime == 0 && tabViews == null)
                || (lastEventFetchTime != 0 && new Date().getTime() - lastEventFetchTime > 86400000))) {
            // refresh the active event
            if (activeEventTask == null || activeEventTask.isCancelled()) {
                activeEventTask = new ActiveEventTask();
                activeEventTask.execute();
                // After starting a re-fetch, this resume returns early and skips the user load and
                // purchase restore. skipRefresh is already false on this path, so the next resume
                // does those steps.
                return;
            }
        }

        // Logged out, or logged in with no user stored yet, goes through loadUser. The timeline is
        // refreshed only when this is not the first resume after a full onCreate.
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            loadUser(!skipRefresh);
        } else if (user == null) {
            loadUser(!skipRefresh);
        } else if (esksConnectFragment != null) {
            esksConnectFragment.setUserId(userId);
        }

        Log.d(TAG, "NORTHWIND: MainActivity: refreshPurchases");
        // Purchases are restored on every resume that reaches this point, when billing was set up.
        if (purchasesManager != null)
            purchasesManager.restorePurchases();

        // From here on, a new MainActivity launch takes the short path in onCreate, and later
        // resumes may re-fetch the active event.
        skipRefresh = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurrySession.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping cancels the event, user and popup tasks, so their results are not applied while
        // the activity is in the background. When no event fetch has succeeded and no tabs exist,
        // a later refreshOnResume starts it again.
        if (activeEventTask != null) {
            activeEventTask.cancel(true);
            activeEventTask = null;
        }

        if (userTask != null) {
            userTask.cancel(true);
            userTask = null;
        }

        if (promoPopupTask != null) {
            promoPopupTask.cancel(true);
            promoPopupTask = null;
        }
    }


    public Event getActiveEvent() {
        return activeEvent;
    }
    public long getCurrentUserId() { return userId; }

    public MainMenuFragment getMenuFragment() {
        return menuFragment;
    }

    public TwitterAuthClient getTwitterIdentity() {
        // Created on first request and then reused, so onActivityResult can hand sign-in results
        // to the same client.
        if (twitterIdentity == null) {
            twitterIdentity = new TwitterAuthClient();
        }
        return twitterIdentity;
    }

    /**
     * Routes the current intent without the popup fetch. The short-lived onCreate path, hideSplash
     * and buildTabs use it.
     */
    public void handleIntentWithoutForce() {
        handleIntent(false);
    }

    /**
     * Serves pages from the static tabFragments list by position, so the pager shows whatever the
     * latest buildTabs produced.
     */
    private class MainPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count follows tabFragments, except that an empty list reports 1. buildTabs
            // always adds the timeline page first, so after a build the list is not empty.
            if (tabFragments.isEmpty())
                return 1;
            else
                return tabFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are handed out by position from the shared list rather than created here, so
            // the pager always shows the instances that buildTabs and the deep-link code refer to.
            if (tabFragments.isEmpty())
                return null;
            else
                return tabFragments.get(position);
        }

        // PagerAdapter.POSITION_NONE, so pages are always rebuilt
        @Override
        public int getItemPosition(Object object){
            return -2;
        }
    }
}
