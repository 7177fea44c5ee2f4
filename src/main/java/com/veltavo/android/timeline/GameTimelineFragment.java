/*
 * Shows one game's timeline screen: a tabbed pager of child fragments built from the active event,
 * a collapsible image carousel above it for the current game, a score panel polled every 30
 * seconds, and live radio buttons. onCreate reads the event and flags from the arguments, and
 * updateEventState derives isCurrentGame and showTabs, which onCreateView then uses to build the
 * tabs and decide how the carousel is wired. Background AsyncTasks fetch the event, the user's
 * game status and the carousel items; each clears its own field when done and is cancelled in
 * onPause, onStop and onDestroy, with a cancelled carousel fetch restarted in onResume. The
 * carousel's Y offset, the social timeline's header height, the pager's top margin and the refresh
 * spinner offsets are shared layout state kept in step by syncCarouselWithScroll, toggleCarousel
 * and the two animation update methods.
 */
package com.veltavo.android.timeline;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.MainActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.cache.GameScoreCache;
import com.veltavo.android.holders.ScoreboardView;
import com.veltavo.android.media.LiveRadioService;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Score;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.rankings.StatsFragment;
import com.veltavo.android.stadium.AtTheGameFragment;
import com.veltavo.android.stadium.StadiumCategoriesFragment;
import com.veltavo.android.stadium.StadiumItemsFragment;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as the social timeline's TimelineListener, so timeline actions can wait for the carousel to
 * collapse, and as a Refreshable that passes refresh on to whichever tab is selected.
 */
public class GameTimelineFragment extends Fragment implements BaseTimelineFragment.TimelineListener, Refreshable {
    public interface Callback2 {
        void onFinished();
    }

    private static final String TAG = GameTimelineFragment.class.getSimpleName();

    /**
     * Read from the goto_atthegame argument; when true, the one-time layout pass for a non-current
     * event moves the pager to page index 2.
     */
    private boolean gotoAtTheGame = false;
    /**
     * Set from is_secondary; it forces isCurrentGame off, hides live radio in favour of the back
     * button, and keeps onDestroy and onStop from stopping the radio service.
     */
    private boolean isSecondary = false;
    /**
     * Set from is_grey_cup; it forces isCurrentGame off, changes which tabs setupTabs adds and in
     * what order, and hides the toggle and back buttons.
     */
    private boolean isGreyCup = false;
    /**
     * Event whose timeline is shown; it is null when the arguments lack one, until EventTask loads
     * it, and while null onCreateView shows only the retry button.
     */
    private Event activeEvent;
    /**
     * Written by StatusTask in doInBackground and read in its onPostExecute to choose between
     * storing the result and showing an error dialog.
     */
    private MySeatApiException lastApiError;
    TimelinePagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private Button retryButton;
    private ProgressBar retryLoader;
    private PaddedTimelineFragment fragmentSocial;
    private AtTheGameFragment fragmentAtTheGame;
    private StadiumCategoriesFragment fragmentGameday;
    private LockablePageViewer viewPager;
    private List<CarouselItem> carouselItems;
    private CarouselPagerAdapter carouselPagerAdapter;
    private ViewPager carouselPager;
    private ViewGroup carouselDotContainer;
    private ViewGroup carouselContainer, carouselItemsContainer;
    private ImageButton carouselToggleButton;
    /**
     * 48 dp in pixels, set in onCreateView; it is added or subtracted wherever the tab strip
     * appears or disappears above the pager.
     */
    private int tabHeight;

    /**
     * Pixel distance between the start and end positions of the swipe-refresh spinner, added to
     * whatever top offset the carousel currently takes.
     */
    protected final int refreshOffset = 90;

    private CarouselItemsTask carouselTask;
    /**
     * Set when a lifecycle callback cancels a running carousel fetch, so onResume starts a new
     * one; cleared whenever a fetch completes.
     */
    private boolean carouselRestartPending = false;
    /**
     * Starts true; toggleCarousel flips it at the start of each animation, and onReady and
     * syncCarouselWithScroll branch on it.
     */
    private boolean carouselExpanded = true;
    /**
     * Becomes true only after a non-empty carousel list has been bound; it gates both
     * startCarouselLoad and syncCarouselWithScroll.
     */
    private boolean carouselLoaded = false;
    private TextView[] carouselDots;
    /**
     * True for the 600 ms of a collapse or expand, so scroll-driven syncing does not move the
     * carousel container while the animation owns it.
     */
    private boolean isAnimating = false;
    /**
     * Collapsed height computed by toggleCarousel and read by the collapse end listener to place
     * the pager and the refresh spinner.
     */
    int carouselTargetHeight = 0;
    private boolean isCurrentGame = false;
    /**
     * Derived as the inverse of isCurrentGame, so the current game opens with tabs hidden and the
     * pager locked.
     */
    private boolean showTabs = true;
    private boolean hasScrolled = false;

    private com.veltavo.android.model.Status userGameStatus;
    private StatusTask statusTask;
    private EventTask eventTask;
    private Game game;

    private View scoreView;
    private ScoreboardView scorePanel;
    private ScorePoller scorePoller;
    private View gamePanel;
    private View backButton;
    private ImageView liveRadioButton;
    private ImageView liveRadioButtonRight;
    /**
     * Running sum of vertical scroll deltas, reset to 0 when the list reaches its top or when the
     * carousel collapses; used as the scroll amount while collapsed.
     */
    private int scrollOffset = 0;

    /**
     * Fetches the logged-in user's status for one game and passes it to the attending and game day
     * tabs through pushStatusToChildren.
     */
    private class StatusTask extends AsyncTask<Void, Void, com.veltavo.android.model.Status> {
        private long userId;
        private Game game;

        StatusTask(long userId, Game game) {
            this.userId = userId;
            this.game = game;
        }

        @Override
        protected com.veltavo.android.model.Status doInBackground(Void... voids) {
            // Cleared before each call so an error left from an earlier run does not trigger the
            // dialog for this one.
            lastApiError = null;
            try {
                // A MySeatApiException is caught and kept rather than thrown, leaving
                // onPostExecute to decide what the user sees.
                return MySeatApiClient.
                        getInstanceWithTask(getActivity(), this).getUserGameStatus(
                        userId, game);
            } catch (MySeatApiException e) {
                lastApiError = e;
                return null;
            }
        }

        public void onPostExecute(com.veltavo.android.model.Status result) {
            // Cleared first so onActivityCreated and onResume can start a fresh status fetch once
            // this one has finished.
            statusTask = null;
            if (!isCancelled()) {
                if (lastApiError == null && result != null) {
                    userGameStatus = result;
                    pushStatusToChildren(userGameStatus);

                } else if (lastApiError != null) {
                    // Any API failure is shown as a dialog with the exception message, and
                    // userGameStatus keeps its previous value.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.error_title))
                            .setMessage(lastApiError.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    // A null result without an error clears the stored status; the children keep
                    // whatever arguments they last received.
                    userGameStatus = null;
                }
            }
		}
    }

    /**
     * Fetches the carousel items for the seat version passed as its single Long and, when the list
     * is non-empty, binds the carousel pager and sizes the social timeline's header to the
     * carousel.
     */
    private class CarouselItemsTask extends AsyncTask<Long, Void, List<CarouselItem>> {
        public CarouselItemsTask() {
            super();
        }

        @Override
        protected List<CarouselItem> doInBackground(Long... longs) {
            logDebug(TAG + ", carouselItemsTask.doInBackground. hasPaddingListView = " + hasPaddingListView());
            try {
                // Only the first parameter is used; an API failure is printed and yields null,
                // which onPostExecute ignores, so carouselLoaded stays false.
                return MySeatApiClient.getInstanceWithTask(getActivity(), this).fetchCarouselItems(longs[0]);
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<CarouselItem> result) {
            logDebug(TAG + ", carouselItemsTask.onPostExecute. hasPaddingListView = " + hasPaddingListView());
            // Both fields are cleared even when the result is discarded, so onResume does not
            // refetch a failed or empty list, while startCarouselLoad still can because
            // carouselLoaded stays false.
            carouselTask = null;
            carouselRestartPending = false;
            if (!isCancelled()) {
                if (result != null) {
                    // An empty list leaves the carousel unbound and unloaded, the same as a failed
                    // fetch.
                    if (result.size() > 0) {
                        carouselItems = result;
                        carouselPager.setAdapter(carouselPagerAdapter);
                        carouselPager.setCurrentItem(0,false);
                        // The offscreen limit equals the item count, so every item page stays
                        // alive once it has been created.
                        carouselPager.setOffscreenPageLimit(carouselItems.size());

                        // The social timeline's header takes the carousel's current height so its
                        // first rows start below the overlaid carousel; a 600 px carousel gives a
                        // 600 px header.
                        ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
                        headerParams.height = carouselContainer.getHeight();

                        fragmentSocial.headerContainer.setLayoutParams(headerParams);
                        fragmentSocial.headerContainer.setVisibility(View.VISIBLE);
                        // The spinner appears just under the carousel; for a 600 px carousel it
                        // moves from 600 to 690 px.
                        fragmentSocial.swipeRefreshLayout.setProgressViewOffset(false,carouselContainer.getHeight(),carouselContainer.getHeight()+refreshOffset);

                        // Set before the dots are built and before any scroll sync, because
                        // syncCarouselWithScroll returns early until it is true.
                        carouselLoaded = true;

                        populateCarouselDots();

                        carouselPager.requestLayout();
                        carouselPager.invalidate();

                    }
                }
            }
        }
    }

    /**
     * Loads the team's current event when none came in the arguments, then reattaches this
     * fragment so its view is rebuilt around the event.
     */
    private class EventTask extends AsyncTask<Void, Void, Event> {
        @Override
        protected Event doInBackground(Void... voids) {
            // The team is built from GameConfig.getVersionCode, and the first element of the
            // returned pair is cast to Event.
            Team team = new Team(GameConfig.getVersionCode(getContext()));
            try {
                MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(
                        getContext(), this);

                return (Event) apiClient.getCurrentEvents(team).first;
            } catch (MySeatApiException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void onPostExecute(Event event) {
            // Cleared so onResume can start another fetch while the retry spinner is visible.
            eventTask = null;
            if (null != event) {
                activeEvent = event;
                // A null event leaves activeEvent null, so the rebuilt view again shows only the
                // retry button.
                updateEventState();
            }

            FragmentManager fragmentManager = getFragmentManager();
            if (null != fragmentManager) {
                // Detaching and reattaching destroys and recreates this fragment's view, so
                // onCreateView runs again with the new event; commitAllowingStateLoss lets this
                // run even after state has been saved.
                fragmentManager.beginTransaction().detach(GameTimelineFragment.this).attach(GameTimelineFragment.this).commitAllowingStateLoss();
            }
		}
    }

    /**
     * Used only in log text; reports whether the social timeline exists and already has its header
     * view.
     */
    private boolean hasPaddingListView() {
        return fragmentSocial != null && fragmentSocial.headerContainer != null;
    }

    /**
     * Sends debug text to the analytics log rather than to logcat.
     */
    private void logDebug(String msg) {
        Analytics.tracker.recordLog(msg);
    }

    /**
     * Gives each existing child fragment new arguments holding the event and the status; the
     * seating fragment also reloads its attendees.
     */
    private void pushStatusToChildren(com.veltavo.android.model.Status status) {
        if (fragmentAtTheGame != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("event", activeEvent);
            bundle.putParcelable("user_game_status", status);
            try {
                // Fragment.setArguments throws IllegalStateException for an added fragment whose
                // state is saved; that case is swallowed so the game day tab still gets its
                // update.
                fragmentAtTheGame.setArguments(bundle);
                if (fragmentAtTheGame.getSeatingFragment() != null) {
                	fragmentAtTheGame.getSeatingFragment().setArguments(bundle);
                	fragmentAtTheGame.getSeatingFragment().loadAttendees();
                }
            } catch (IllegalStateException e) {}
        }

        if (fragmentGameday != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("event", activeEvent);
            bundle.putParcelable("user_game_status", status);
            try {
                fragmentGameday.setArguments(bundle);
            } catch (IllegalStateException e) {}
        }
    }

    /**
     * Swaps the retry button for its spinner; onResume later uses that spinner's visibility to
     * decide whether to fetch again.
     */
    private void onRetryClicked(View v) {
        retryButton.setVisibility(View.GONE);
        retryLoader.setVisibility(View.VISIBLE);
        fetchEvent();
    }

    private void onCarouselToggleClicked(View v) {
        toggleCarousel(null);
    }

    /**
     * Finishes the host activity on any touch event, including the first down; returning false
     * leaves the event unconsumed.
     */
    private boolean onBackTouched(View v, MotionEvent e) {
        getActivity().finish();
        return false;
    }

    /**
     * Toggles the radio service by LiveRadioService.isPlaying; starting shows the loading drawable
     * until radioReceiver gets the playing broadcast and switches both buttons to the on drawable.
     */
    private void onLiveRadioClicked(View v) {
        Intent intent = new Intent(getActivity(), LiveRadioService.class);
        if (!LiveRadioService.isPlaying()) {
            Analytics.tracker.logEvent("Live radio on");
            liveRadioButton.setBackground(getResources().getDrawable(R.drawable.live_radio_loading));
            liveRadioButtonRight.setBackground(getResources().getDrawable(R.drawable.live_radio_loading));
            getActivity().startService(intent);
        } else {
            getActivity().stopService(intent);
            liveRadioButton.setBackground(getResources().getDrawable(R.drawable.live_radio_off));
            liveRadioButtonRight.setBackground(getResources().getDrawable(R.drawable.live_radio_off));
        }
    }

    /**
     * Registered in onCreateView for local broadcasts with the live_radio_service_playing action
     * and unregistered in onDestroyView.
     */
    private BroadcastReceiver radioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while detached are ignored, since getResources needs the
            // fragment to be attached.
            if(!isAdded()) {
                return;
            }
            if (intent.getAction().equals("live_radio_service_playing")) {
                if(liveRadioButton != null) {
                    liveRadioButton.setBackground(getResources().getDrawable(R.drawable.live_radio_on));
                }
                if(liveRadioButtonRight != null) {
                    liveRadioButtonRight.setBackground(getResources().getDrawable(R.drawable.live_radio_on));
                }
            }
        }
    };

    /**
     * Called from the social timeline's padding listener; it starts at most one fetch, and only
     * for the current game before the carousel has loaded.
     */
    private void startCarouselLoad() {
        if (isCurrentGame && !carouselLoaded && carouselTask == null) {
            logDebug(TAG + ", initialising carouselItemsTask. hasPaddingListView = " + hasPaddingListView());
            carouselTask = new CarouselItemsTask();
            carouselTask.execute(GameConfig.getSeatVersion(getActivity()));
        }
    }

    /**
     * Each frame sets the header to the animated height, never below 1 px, and slides the carousel
     * up by the rest; with a 600 px carousel and value 400 the container sits at Y -200 and the
     * more-items view at Y 400.
     */
    private void onCollapseAnimationUpdate(ValueAnimator anim) {
        Integer value = (Integer)anim.getAnimatedValue();

        ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
        headerParams.height = value;
        headerParams.height = Math.max(headerParams.height, 1);
        fragmentSocial.headerContainer.setLayoutParams(headerParams);
        fragmentSocial.headerContainer.requestLayout();

        int translationYVal = (carouselContainer.getHeight() - value) * -1;
        carouselContainer.setY(translationYVal);

        fragmentSocial.moreItemsView.setY(value);
    }

    /**
     * Same geometry as the collapse update but without the 1 px floor, because expand values run
     * upward from the collapsed height.
     */
    private void onExpandAnimationUpdate(ValueAnimator anim) {
        Integer value = (Integer)anim.getAnimatedValue();

        ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
        headerParams.height = value;
        fragmentSocial.headerContainer.setLayoutParams(headerParams);
        fragmentSocial.headerContainer.requestLayout();

        int translationYVal = (carouselContainer.getHeight() - value) * -1;
        carouselContainer.setY(translationYVal);

        fragmentSocial.moreItemsView.setY(value);
    }

    /**
     * Builds one bullet TextView per carousel item in the activity's dot container and tints the
     * selected page's dot with the theme colour; with one item the dot row is hidden.
     */
    private void populateCarouselDots() {
        if (carouselPager == null) {
            return;
        }

        // Only CarouselItemsTask calls this, after storing a non-empty list, so carouselItems is
        // set here.
        if (carouselItems.size() > 1) {
            float scale = getResources().getDisplayMetrics().density;
            carouselDots = new TextView[carouselItems.size()];

            carouselDotContainer =
                    (ViewGroup) getActivity().findViewById(R.id.carousel_dot_container);
            carouselDotContainer.removeAllViewsInLayout();
            for (int i = 0; i < carouselItems.size(); i++) {
                carouselDots[i] = new TextView(getActivity());
                carouselDots[i].setTextSize(30);
                // Converts dp to px with rounding: at density 2, 5 dp gives 10 px side padding and
                // the top padding is -20 px, pulling the large bullet glyph upward.
                carouselDots[i].setPadding(
                        (int)(5 * scale + 0.5f),
                        (int)((10 * scale + 0.5f) * -1.f),
                        (int)(5 * scale + 0.5f),
                        0);
                carouselDots[i].setText(Html.fromHtml("&bull;"));
                carouselDotContainer.addView(carouselDots[i]);
                carouselDots[i].setTextColor(Color.WHITE);
            }

            // The pager starts on page 0, so the first dot starts highlighted.
            carouselDots[0].setTextColor(ContextCompat.getColor(getActivity(),R.color.theme_primary));

            // On each page change every dot is reset to white and only the newly selected one
            // takes the theme colour.
            carouselPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    for (int i = 0; i < carouselItems.size(); i++) {
                        carouselDots[i].setTextColor(Color.WHITE);
                    }
                    carouselDots[position].setTextColor(
                            ContextCompat.getColor(getActivity(),R.color.theme_primary));
                }
            });
            // The dot row is looked up through the activity, so it must be in the activity's
            // current view hierarchy.
            getActivity().findViewById(R.id.carousel_dot_container).setVisibility(View.VISIBLE);
        } else {

            getActivity().findViewById(R.id.carousel_dot_container).setVisibility(View.GONE);
        }
    }

    /**
     * Adds a StadiumItemsFragment tab whose category map holds the icon, title and category key;
     * is_grey_cup is passed as true, since only the isGreyCup branch of setupTabs calls this.
     */
    private void addCategoryFragment(int icon, String title, String category) {
        Fragment fragment = new StadiumItemsFragment();
        HashMap<String,Object> dataMap = new HashMap<String,Object>();
        dataMap.put("icon",icon);
        dataMap.put("title",title);
        dataMap.put("category",category);

        Bundle bundle = new Bundle();
        bundle.putParcelable("event", activeEvent);
        bundle.putSerializable("category",dataMap);
        bundle.putBoolean("is_grey_cup", true);
        fragment.setArguments(bundle);
        pagerAdapter.addFragment(fragment, title);
    }

    /**
     * Adds a StatsFragment tab that gets the event under the event key.
     */
    private void addStatsFragment() {
        Fragment fragment = new StatsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("event", activeEvent);
        fragment.setArguments(bundle);
        pagerAdapter.addFragment(
                fragment, getResources().getString(R.string.stats));

    }

    /**
     * Builds the tabs in order and binds them to the pager. Without isGreyCup the order is social,
     * stats, attending, game day; with it, social, attending, game day, stats and then, for most
     * version codes, three category tabs. An away team named special gets the social tab alone.
     */
    private void setupTabs() {
        logDebug(TAG + ", setupToolbar. hasPaddingListView = " + hasPaddingListView());
        fragmentSocial = new PaddedTimelineFragment();
        // The carousel fetch starts whenever the social timeline fires its padding listener.
        fragmentSocial.setPaddingListener(() -> startCarouselLoad());

        fragmentSocial.setListener(this);
        fragmentSocial.setScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
		    @Override
		    public void onScrolled(androidx.recyclerview.widget.RecyclerView recyclerView, int dX, int dY) {
                super.onScrolled(recyclerView, dX, dY);
                // canScrollVertically(-1) false means the list is at its top, so the running
                // offset restarts from 0 there instead of drifting from summed deltas.
                if(!recyclerView.canScrollVertically(-1)){
                    scrollOffset = 0;
                } else {
                    scrollOffset += dY;
                }

                // Back at the top with a loaded carousel, the current game's carousel is realigned
                // to its resting place.
                if (scrollOffset == 0 && carouselLoaded && isCurrentGame) {
                    syncCarouselWithScroll();
                }

			// hasScrolled stays false in this class, so any non-zero vertical movement also syncs
			// the carousel.
			if (dY != 0 && !hasScrolled) {
				syncCarouselWithScroll();
			}
            }
        });

	    Bundle bundle = new Bundle();
        // The social timeline receives the event under active_event, while the other tabs receive
        // it under event.
        bundle.putParcelable("active_event", activeEvent);
        bundle.putBoolean("is_secondary", isSecondary);
	    fragmentSocial.setArguments(bundle);
	    pagerAdapter.addFragment(fragmentSocial, getResources().getString(R.string.schedule_toolbar_social));

        // Only events whose away team is not named special get tabs beyond the social timeline.
        if (!activeEvent.getGame().getAwayTeam().getName().equalsIgnoreCase("special")) {
            if (!isGreyCup) {
                addStatsFragment();
            }

            fragmentAtTheGame = new AtTheGameFragment();
            Bundle bundleAtTheGame = new Bundle();
            bundleAtTheGame.putParcelable("event", activeEvent);
            bundleAtTheGame.putParcelable("user_game_status", userGameStatus);
            fragmentAtTheGame.setArguments(bundleAtTheGame);
            pagerAdapter.addFragment(
                    fragmentAtTheGame, getResources().getString(R.string.attending));

            // A StadiumCategoriesFragment game day tab appears only when the home team's id equals
            // GameConfig.getSeatVersion and isGreyCup is off; otherwise a StadiumItemsFragment
            // with the gameday category takes that slot.
            if (activeEvent.getGame().getHomeTeam().getId() == GameConfig.getSeatVersion(getContext()) && !isGreyCup) {
                fragmentGameday = new StadiumCategoriesFragment();
                Bundle bundleGameday = new Bundle();
                bundleGameday.putParcelable("event", activeEvent);
                bundleGameday.putParcelable("user_game_status", userGameStatus);
                fragmentGameday.setArguments(bundleGameday);
                pagerAdapter.addFragment(
                        fragmentGameday, getResources().getString(R.string.game_day));
            } else {
                Fragment stadiumItemsFragment = new StadiumItemsFragment();
                HashMap<String,Object> dataMap = new HashMap<String,Object>();
                dataMap.put("icon",R.drawable.icon_today_events);
                dataMap.put("title",getResources().getString(R.string.game_day_events));
                dataMap.put("category","gameday");

                Bundle bundleItems = new Bundle();
                bundleItems.putParcelable("event", activeEvent);
                bundleItems.putSerializable("category",dataMap);
                stadiumItemsFragment.setArguments(bundleItems);
                pagerAdapter.addFragment(stadiumItemsFragment, getResources().getString(R.string.game_day));
            }

            if (isGreyCup) {
                addStatsFragment();
                // The three category tabs are skipped for version code 617 only.
                if (!(GameConfig.getVersionCode(getContext()) == 617L)) {
                    addCategoryFragment(
                            R.drawable.icon_concessions,
                            getResources().getString(R.string.concessions),
                            "concessions");

                    addCategoryFragment(
                            R.drawable.icon_merchandise,
                            getResources().getString(R.string.merchandise),
                            "merchandise");

                    addCategoryFragment(
                            R.drawable.icon_restrooms,
                            getResources().getString(R.string.restrooms),
                            "restrooms");
                }
            }
        }

        viewPager.setAdapter(pagerAdapter);
        // The offscreen limit equals the tab count, so no tab's view is torn down while paging.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());

	    // Tabs hidden here are shown again when the carousel collapses.
	    if (!showTabs) {
	    	tabLayout.setVisibility(View.GONE);
	    }
    }

    /**
     * Derives game, isCurrentGame and showTabs from activeEvent and the flags. A game is current
     * when its id matches the stored current_event_id or its away team is named special, but never
     * when isSecondary or isGreyCup is set; e.g. event 42 with stored id 42 gives isCurrentGame
     * true and showTabs false.
     */
    protected void updateEventState() {
        if (null != activeEvent) {
            if (activeEvent.getType().equals("game") && null != activeEvent.getGame()) {
                game = activeEvent.getGame();
                if (activeEvent.getId() ==
                        PrefsStore.getLong(getActivity(), "current_event_id", -1L)) {
                    isCurrentGame = true;
                }
                if (game.getAwayTeam().getName().equalsIgnoreCase("special")) {
                    isCurrentGame = true;
                }
            } else if (activeEvent.getType().equals("special_event") && null != activeEvent.getSpecialEvent()) {
                Log.e(TAG, "Shouldn't be special event");
            } else {
                Log.e(TAG, "Event extra missing");
            }
        } else {
            Log.e(TAG, "Event cannot be null");
        }

        if (isSecondary || isGreyCup) {
            isCurrentGame = false;
        }

        showTabs = !isCurrentGame;
    }

    /**
     * Forwards to the selected tab, which must implement Refreshable or the cast fails; nothing
     * happens before the tabs exist or when no tab is selected.
     */
    @Override
    public void refresh() {
        if (tabLayout != null) {
            if (tabLayout.getSelectedTabPosition() >= 0) {
                ((Refreshable) pagerAdapter.getItem(tabLayout.getSelectedTabPosition())).refresh();
            }
        }
    }

    @Override
    public void onReady(BaseTimelineFragment.TimelineAction action) {
        // The timeline waits for its action until the carousel has collapsed. When the carousel is
        // expanded, toggleCarousel runs the action once the collapse has finished.
        if (carouselExpanded) {
            toggleCarousel(action);
        } else {
            action.execute();
        }
    }

    /**
     * Shows and starts the score panel when ads are enabled and starts the status fetch for a
     * logged-in user; with no event it stops after the listener reset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null && carouselToggleButton != null && !isCurrentGame) {
            // After a restore, the earlier click listener is removed for games that are not
            // current. onCreateView sets it for current games.
            carouselToggleButton.setOnClickListener(null);
        }

        if (activeEvent == null) {
            return;
        }

        // The score panel is shown and polled here only when GameConfig.isAdEnabled is true;
        // onResume starts polling for any game event regardless.
        if (GameConfig.isAdEnabled(getActivity()) == true) {
            scoreView.setVisibility(View.VISIBLE);
            scorePoller.start(game);
    	    scorePanel.setGame(game);
    	    scorePanel.refresh(game);
        }

        if (game != null && MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
            // A running task is left alone, while a cancelled or finished one is replaced.
            if (statusTask == null || statusTask.isCancelled()) {
        		statusTask = new StatusTask(
                    MySeatApiClient.getInstance(getActivity()).getUserId(), game);
                statusTask.execute();
        	}
        }
    }

    /**
     * Activity results are forwarded only to the social timeline.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (fragmentSocial != null) {
            fragmentSocial.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as activeEvent,
        // carouselLoaded and the task references persist while the views are recreated.
        setRetainInstance(true);

        // Reset before updateEventState, which only ever sets it to true.
        isCurrentGame = false;

        Bundle args = getArguments();
        if (null != args) {
            // The arguments carry the event and the flags; with no event, the view shows a retry
            // button and EventTask fetches one.
            activeEvent = args.getParcelable("active_event");
            isSecondary = args.getBoolean("is_secondary", false);
            gotoAtTheGame = args.getBoolean("goto_atthegame");
            isGreyCup = args.getBoolean("is_grey_cup");
        }

        updateEventState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug(TAG + ", onCreateView. hasPaddingListView = " + hasPaddingListView());

        View rootView = inflater.inflate(R.layout.fragment_game, container, false);
        // Returning null leaves the fragment without a view.
        if (rootView == null) {
        	return null;
        }

        retryLoader = (ProgressBar) rootView.findViewById(R.id.retry_loader);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener((v) -> onRetryClicked(v));
        // The retry button's left compound drawable is tinted with the theme colour.
        Drawable retryDrawable = DrawableTinter.tint(
                retryButton.getCompoundDrawables()[0], getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(retryDrawable, null, null, null);

        // Without an event only the retry button shows and all tab and carousel setup below is
        // skipped, so pagerAdapter stays unset until EventTask reattaches the fragment.
        if (activeEvent == null) {
            rootView.findViewById(R.id.carousel_container).setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            // If a splash view is still visible in the activity, it is hidden and the fullscreen
            // flag cleared so the retry screen can be used.
            if (GameConfig.isLiveEnabled(getActivity()) && getActivity().findViewById(R.id.splash_screen) != null) {
                if (getActivity().findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getActivity().findViewById(R.id.splash_screen).setVisibility(View.GONE);
                }
            }

            return rootView;
        }

        // For example, 96 px at density 2.
        tabHeight = (int)ScreenMetrics.dipToPixels(getActivity(), 48);

        pagerAdapter = new TimelinePagerAdapter(getChildFragmentManager());
        viewPager = (LockablePageViewer) rootView.findViewById(R.id.viewpager);
        // The pager swipes only while its tabs show, so the current game's pager starts locked.
        viewPager.setSwipeable(showTabs);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The carousel toggle shows only on the first tab of the current game, and never on
        // secondary or isGreyCup screens.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (carouselToggleButton != null && !isSecondary && !isGreyCup) {
                    if (tab.getPosition() == 0 && isCurrentGame) {
                        carouselToggleButton.setVisibility(View.VISIBLE);
                    } else {
                        carouselToggleButton.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
        });

        // setupTabs needs viewPager and tabLayout bound first, since it sets the adapter and may
        // hide the tabs.
        setupTabs();

        scoreView = rootView.findViewById(R.id.timelines_score);
        gamePanel = rootView.findViewById(R.id.timelines_game_panel);
    	scorePanel = new ScoreboardView(getActivity(), scoreView);
        scorePoller = new ScorePoller(getActivity());

        // The carousel views are bound only when GameConfig.isCrashReportEnabled returns true;
        // otherwise carouselContainer and carouselToggleButton stay null.
        if (GameConfig.isCrashReportEnabled(getActivity())) {
            carouselContainer = (ViewGroup)rootView.findViewById(R.id.carousel_container);
            carouselItemsContainer = (ViewGroup)rootView.findViewById(R.id.carousel_items);
            carouselToggleButton = (ImageButton)rootView.findViewById(R.id.carousel_toggle_button);
            carouselContainer.setVisibility(View.VISIBLE);
            if (isCurrentGame) {
                carouselToggleButton.setOnClickListener((v) -> onCarouselToggleClicked(v));
                carouselItemsContainer.setVisibility(View.VISIBLE);
                carouselPager = (ViewPager)rootView.findViewById(R.id.carousel_pager);
                carouselPagerAdapter = new CarouselPagerAdapter(getChildFragmentManager());

                // The pager height is 9/16 of the shorter screen side, so it is the same in either
                // orientation; a 1080 x 1920 screen gives 607 px.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int height = size.x > size.y ? size.y : size.x;
                int imageHeight = (int)(height * 9.0 / 16.0);
                ViewGroup.LayoutParams carouselParams = carouselPager.getLayoutParams();
                carouselParams.height = imageHeight;
                carouselPager.setLayoutParams(carouselParams);
            } else {
                // Non-current events keep the carousel container visible but without its items or
                // toggle.
                carouselItemsContainer.setVisibility(View.GONE);
                carouselToggleButton.setVisibility(View.INVISIBLE);

                carouselLoaded = false;
                // Runs once after layout, when the container height is known: it shrinks the
                // social header to 1 px, pushes the pager below the container, and then optionally
                // jumps to page 2.
                carouselContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (fragmentSocial != null && fragmentSocial.headerContainer != null) {
                            ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
                            headerParams.height = 1;

                            fragmentSocial.headerContainer.setLayoutParams(headerParams);
                        }

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                        layoutParams.setMargins(0,carouselContainer.getHeight(),0,0);
                        viewPager.setLayoutParams(layoutParams);

                        // Removing the listener keeps later layouts from resetting the margin and
                        // jumping the page again.
                        carouselContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (gotoAtTheGame)
                            viewPager.setCurrentItem(2);
                    }
                });
            }
        }

        backButton = rootView.findViewById(R.id.btn_timeline_back);
        backButton.setOnTouchListener((v, e) -> onBackTouched(v, e));

        liveRadioButton = (ImageView) rootView.findViewById(R.id.btn_live_radio);
        liveRadioButtonRight =  (ImageView) rootView.findViewById(R.id.btn_live_radio_right);

	    // Live radio is offered for game events on primary screens, and on isGreyCup screens only
	    // for version code 528.
	    if (activeEvent != null && activeEvent.getType().equals("game") && activeEvent.getGame() != null && !isSecondary && (!isGreyCup || GameConfig.getVersionCode(getContext()) == 528L)) {
            // Inside FragmentWrapperActivity the right-hand radio button is used and the back
            // button stays; elsewhere the left-hand button takes the back button's place.
            if (getActivity() != null && getActivity() instanceof FragmentWrapperActivity) {
                liveRadioButton.setVisibility(View.GONE);
                liveRadioButtonRight.setVisibility(View.VISIBLE);
                carouselToggleButton.setVisibility(View.GONE);
            } else {
                liveRadioButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
            }
            liveRadioButton.setOnClickListener(v -> onLiveRadioClicked(v));
            liveRadioButtonRight.setOnClickListener(v -> onLiveRadioClicked(v));
            // The buttons start in the on state when the service is already playing, since no new
            // broadcast may arrive.
            if (LiveRadioService.isPlaying()) {
                liveRadioButton.setBackground(
                        getResources().getDrawable(R.drawable.live_radio_on));
                liveRadioButtonRight.setBackground(
                        getResources().getDrawable(R.drawable.live_radio_on));
            }
            // Registered here so both buttons switch to the on drawable once the service reports
            // it is playing.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    radioReceiver, new IntentFilter("live_radio_service_playing"));
        } else if (isSecondary) {
            liveRadioButton.setVisibility(View.GONE);
            liveRadioButton.setOnClickListener(null);
            backButton.setVisibility(View.VISIBLE);
        } else if (isGreyCup) {
            liveRadioButton.setVisibility(View.GONE);
            liveRadioButton.setOnClickListener(null);
            backButton.setVisibility(View.GONE);
            carouselToggleButton.setVisibility(View.GONE);
        } else {
            liveRadioButton.setVisibility(View.GONE);
            liveRadioButton.setOnClickListener(null);
        }

        // For the current game the empty-results text is placed below the carousel once layout has
        // measured it, at 1.4 times its height; a 600 px carousel gives an 840 px top margin.
        if (isCurrentGame) {
            fragmentSocial.emptyText = (TextView) rootView.findViewById(R.id.no_results_view);
            fragmentSocial.emptyText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)fragmentSocial.emptyText.getLayoutParams();
                    lp.setMargins(0, (int)(carouselContainer.getHeight() * 1.4), 0, 0);
                    fragmentSocial.emptyText.requestLayout();
                    fragmentSocial.emptyText.invalidate();
                    fragmentSocial.emptyText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

		return rootView;
	}


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so a recreated view does not leave the old
        // receiver registered.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(radioReceiver);
    }

    @Override
    public void onDestroy() {
        // Same teardown as onPause and onStop, and the radio service is stopped whenever a primary
        // screen is hosted by MainActivity.
        super.onDestroy();

        if (scorePoller != null) {
            scorePoller.stop();
        }

        // A carousel fetch cut short is flagged so onResume starts it again.
        if(carouselTask!=null){
		    carouselTask.cancel(true);
            carouselTask = null;
            carouselRestartPending = true;
        }

        if(statusTask!=null){
		    statusTask.cancel(true);
        	statusTask = null;
        }

        if(eventTask!=null){
            eventTask.cancel(true);
            eventTask = null;
        }

        if ((isSecondary == false) && getActivity() != null && getActivity() instanceof MainActivity) {
            Intent i = new Intent(getActivity(), LiveRadioService.class);
            getActivity().stopService(i);
        }

    }

    @Override
    public void onPause(){
        // Stops polling and cancels all three tasks each time the fragment leaves the foreground;
        // onResume restarts what it needs.
        super.onPause();
        if (scorePoller != null) {
            scorePoller.stop();
        }

        if(carouselTask!=null){
		    carouselTask.cancel(true);
            carouselTask = null;
            carouselRestartPending = true;
        }

        if(statusTask!=null){
		    statusTask.cancel(true);
        	statusTask = null;
        }

        if(eventTask!=null){
            eventTask.cancel(true);
            eventTask = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        if (activeEvent != null) {
            // fragmentSocial is read again from the adapter's first page, which setupTabs always
            // fills with the social timeline.
            if (pagerAdapter.getCount() > 0 && pagerAdapter.getItem(0) != null) {
                if (pagerAdapter.getItem(0) instanceof PaddedTimelineFragment) {
                    fragmentSocial = (PaddedTimelineFragment) pagerAdapter.getItem(0);
                }
            }

            if (activeEvent.getType().equals("game") && activeEvent.getGame() != null) {
                // Polling restarts for any game event; start removes any pending poll before
                // running one at once.
                scorePoller.start(activeEvent.getGame());
            }


            if (game != null && MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
                if (statusTask == null || statusTask.isCancelled()) {
                    statusTask = new StatusTask(
                        MySeatApiClient.getInstance(getContext()).getUserId(), game);
                    statusTask.execute();
                }
            }

            // Restarts a carousel fetch cancelled by onPause, onStop or onDestroy, without the
            // checks that startCarouselLoad makes.
            if (carouselRestartPending) {
                carouselTask = new CarouselItemsTask();
                carouselTask.execute(GameConfig.getSeatVersion(getActivity()));
            }
        } else {
            // With no event, a fetch is retried on resume only while the retry spinner is visible
            // and no fetch is running.
            if (eventTask == null && retryLoader.getVisibility() == View.VISIBLE) {
                fetchEvent();
            }
        }
    }

    @Override
    public void onStop() {
        // Same task teardown as onPause, repeated so the fragment is stopped cleanly even on paths
        // where it runs alone.
        super.onStop();

        if (scorePoller != null) {
            scorePoller.stop();
        }

        if(carouselTask!=null){
            carouselTask.cancel(true);
            carouselTask = null;
            carouselRestartPending = true;
        }

        if(statusTask!=null){
            statusTask.cancel(true);
            statusTask = null;
        }

        if(eventTask!=null){
            eventTask.cancel(true);
            eventTask = null;
        }

        // Here the radio service is stopped only when the activity is finishing, unlike onDestroy.
        if ((isSecondary == false) && getActivity() != null && getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            Intent i = new Intent(getActivity(), LiveRadioService.class);
            getActivity().stopService(i);
        }

    }

    /**
     * Sync the carousel to the view
     */
    public void syncCarouselWithScroll() {
        // Moves the expanded carousel up with the list and fades the toggle button; nothing
        // happens until the carousel is loaded, or while an animation runs.
        if (carouselLoaded && !isAnimating && fragmentSocial.headerContainer != null) {
            int scrollAmount = 0;
		    if (fragmentSocial.layoutManager instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                if (carouselExpanded) {
                    View view = fragmentSocial.headerContainer;
                    // While expanded, the scroll amount comes from the header view: with the
                    // header as item 0 at top -150 the amount is 150, and past it the first
                    // visible position times the header height is added.
                    scrollAmount = -view.getTop() + ((LinearLayoutManager) fragmentSocial.layoutManager).findFirstVisibleItemPosition() * view.getHeight();
                } else {
                    // Collapsed, the running scrollOffset is used instead.
                    scrollAmount = scrollOffset;
                }
            }
		    // How far the carousel may slide: its height less what must stay visible. For a 600 px
		    // carousel, the current game gives 600 - 200 px panel = 400, a non-current game with
		    // tabs gives 600 - 96 = 504, and a non-current game without tabs gives 600.
		    int totalTraversible;
            if (showTabs || !isCurrentGame) {
                totalTraversible = carouselContainer.getHeight() - (gamePanel.getHeight() + tabHeight);
            }  else {
                totalTraversible = carouselContainer.getHeight() - gamePanel.getHeight();
            }

            if (showTabs && !isCurrentGame) {
                totalTraversible = carouselContainer.getHeight() - tabHeight;
            }

            if (!showTabs && !isCurrentGame) {
                totalTraversible = carouselContainer.getHeight();
            }

            // The toggle fades over the first 40% of that distance: with 400 px, shadowMax is 160,
            // and a scroll of 80 gives alpha 0.5, which becomes 127 of 255.
            int shadowMax = (int)((double)totalTraversible * .4);
            float alpha = 0;
            if (scrollAmount < shadowMax) {

			    alpha = (shadowMax - scrollAmount) / (float)shadowMax;
                carouselToggleButton.setVisibility(View.VISIBLE);
            } else {
                carouselToggleButton.setVisibility(View.INVISIBLE);
            }

            int alphaInt = (int)(alpha * 255);
            carouselToggleButton.getBackground().setAlpha(alphaInt);

            // Only the expanded carousel moves, and its translation is clamped at
            // totalTraversible; a scroll of 500 against 400 gives Y -400.
            if (carouselExpanded) {
                int translationYVal = 0;
                if (scrollAmount < totalTraversible) {
                    translationYVal = scrollAmount * -1;
                } else {
                    translationYVal = totalTraversible * -1;
			    }

                carouselContainer.setY(translationYVal);

			    // The more-items view is pinned to the bottom of the header and shifted with the
			    // carousel.
			    if (fragmentSocial.moreItemsView.getVisibility() == View.VISIBLE) {
                    fragmentSocial.moreItemsView.setY(
                            fragmentSocial.headerContainer.getHeight() -
                                    fragmentSocial.moreItemsView.getHeight() +
                                    translationYVal);
                }
            }
        }
    }

    /**
     * Asks the social timeline to refresh, if it exists, passing true to refreshTimeline.
     */
    public void refreshSocialTimeline() {
        if (fragmentSocial != null) {
            fragmentSocial.refreshTimeline(true);
        }
    }

    /**
     * Starts a new EventTask on each call without checking for a running one; onResume checks
     * eventTask before calling.
     */
    public void fetchEvent() {
        eventTask = new EventTask();
        eventTask.execute();
    }

    /**
     * Animates between expanded and collapsed over 600 ms, flipping carouselExpanded at the start;
     * the optional action runs only after a collapse finishes.
     */
    protected void toggleCarousel(BaseTimelineFragment.TimelineAction action) {
        isAnimating = true;
        if (carouselExpanded) {
            // Collapsed, the pager can swipe between tabs; expanding locks it again.
            viewPager.setSwipeable(true);
            carouselExpanded = false;
            carouselToggleButton.setBackground(
                    ContextCompat.getDrawable(getContext(),
                            R.drawable.carousel_arrow_up));

            // The collapsed height keeps the game panel and, when tabs are in use, the tab strip
            // visible: a 200 px panel gives 296 px with 96 px tabs, or 200 px without.
            int targetHeight = gamePanel.getHeight() + tabHeight;
            if (!showTabs) {
                targetHeight = gamePanel.getHeight();
            }

            carouselTargetHeight = targetHeight;
            carouselToggleButton.getBackground().setAlpha(255);

            logDebug(TAG + ", toggleCarousel. fragmentSocial.timelineItemsView: " +
                            fragmentSocial.recyclerView + ". fragmentSocial.paddingListView: " +
                            fragmentSocial.headerContainer
            );

            // The list jumps to the top and scrollOffset restarts at 0, so scroll-driven offsets
            // begin from zero after the collapse.
            fragmentSocial.recyclerView.scrollToPosition(0);
            scrollOffset = 0;
            // Animates from the carousel's visible height, its height plus its negative Y, down to
            // the target; a 600 px carousel at Y -100 starts at 500.
            final ValueAnimator collapseAnim =
                    ObjectAnimator.ofInt(carouselContainer.getHeight() + (int)carouselContainer.getY(), targetHeight);
            collapseAnim.setDuration(600);
            collapseAnim.addUpdateListener((anim) -> onCollapseAnimationUpdate(anim));

            collapseAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Tabs appear after the collapse, except for an away team named special, which
                    // has only the social tab.
                    if (!game.getAwayTeam().getName().equalsIgnoreCase("special")) {
                        tabLayout.setVisibility(View.VISIBLE);
                    }


                    int marginTop;
                    // When tabs started hidden, they now show below the collapsed carousel, so the
                    // pager and spinner also move down by tabHeight: 200 + 96 = 296 px margin,
                    // spinner from 296 to 386 px.
                    if (!showTabs && !game.getAwayTeam().getName().equalsIgnoreCase("special")) {
                        marginTop = carouselTargetHeight + tabHeight;

                        fragmentSocial.swipeRefreshLayout.setProgressViewOffset(
                                false,
                                carouselTargetHeight + tabHeight, carouselTargetHeight+refreshOffset+ tabHeight);
                    } else {
                        marginTop = carouselTargetHeight;
                        fragmentSocial.swipeRefreshLayout.setProgressViewOffset(
                                false,
                                carouselTargetHeight, carouselTargetHeight+refreshOffset);
                    }

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
                    layoutParams.setMargins(0,marginTop,0,0);
                    viewPager.setLayoutParams(layoutParams);

                    // The header shrinks to the more-items view alone, or to 1 px when that view
                    // is gone, since the pager margin now supplies the space.
                    ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
                    headerParams.height = (fragmentSocial.moreItemsView.getVisibility() == View.GONE) ? 0 : fragmentSocial.moreItemsView.getHeight();
                    headerParams.height = Math.max(headerParams.height, 1);
                    fragmentSocial.headerContainer.setLayoutParams(headerParams);

                    // The container is parked with only carouselTargetHeight showing; a 600 px
                    // carousel with a 296 px target sits at Y -304.
                    carouselContainer.setY((carouselContainer.getHeight() - carouselTargetHeight) * -1);
                    // Cleared before the action runs, so scrolls caused by that action can sync
                    // the carousel again.
                    isAnimating = false;

                    if (fragmentSocial.moreItemsView.getVisibility() == View.VISIBLE) {
                        fragmentSocial.moreItemsView.setY(0);
                    }

                    if (null != action) {
                        action.execute();
                    }
                }
            });
            collapseAnim.start();
        } else { // !carouselExpanded

            viewPager.setSwipeable(false);

            // If tabs are showing, they are hidden, and the header and container heights shrink by
            // tabHeight to match.
            if (tabLayout.getVisibility() == View.VISIBLE) {
                tabLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
                headerParams.height -= tabHeight;
                fragmentSocial.headerContainer.setLayoutParams(headerParams);
                fragmentSocial.headerContainer.requestLayout();

                ViewGroup.LayoutParams carouselParams = carouselContainer.getLayoutParams();
                carouselParams.height -= tabHeight;
                carouselContainer.setLayoutParams(carouselParams);
                carouselContainer.requestLayout();
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewPager.getLayoutParams();
            // The pager returns to the top edge, under the carousel, and the header makes room for
            // the carousel again.
            layoutParams.setMargins(0,0,0,0);
            viewPager.setLayoutParams(layoutParams);

            carouselExpanded = true;

            carouselToggleButton.setBackground(
                    ContextCompat.getDrawable(getContext(),
                            R.drawable.carousel_arrow_down));
            carouselToggleButton.getBackground().setAlpha(255);

            int targetHeight = gamePanel.getHeight() + tabHeight;
            if (!showTabs) {
                targetHeight = gamePanel.getHeight();
            }

            carouselTargetHeight = targetHeight;

            // Expands from the collapsed height up to the container height minus tabHeight.
            final ValueAnimator expandAnim = ObjectAnimator.ofInt(targetHeight,
                    carouselContainer.getHeight() - tabHeight);

            expandAnim.setDuration(600);
            expandAnim.addUpdateListener((anim) -> onExpandAnimationUpdate(anim));
            expandAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ViewGroup.LayoutParams headerParams = fragmentSocial.headerContainer.getLayoutParams();
                    // At the end the header matches the full container height, plus the more-items
                    // view when it shows, which then sits right below the carousel.
                    headerParams.height = carouselContainer.getHeight();

                    if (fragmentSocial.moreItemsView.getVisibility() == View.VISIBLE) {
                        fragmentSocial.moreItemsView.setY(headerParams.height);
                        headerParams.height += fragmentSocial.moreItemsView.getHeight();
                    }
                    fragmentSocial.headerContainer.setLayoutParams(headerParams);

                    carouselContainer.setY(0);

                    isAnimating = false;
                }
            });

            // The list scrolls smoothly to the top while the carousel grows, and the spinner moves
            // back below the full carousel at once.
            fragmentSocial.recyclerView.smoothScrollToPosition(0);
            expandAnim.start();
		    fragmentSocial.swipeRefreshLayout.setProgressViewOffset(
                    false,
                    carouselContainer.getHeight(),
                    carouselContainer.getHeight()+refreshOffset);
        }
    }


    /**
     * Serves one CarouselItemFragment per carousel item, or a single empty item fragment when the
     * list is empty.
     */
    private class CarouselPagerAdapter extends
            androidx.fragment.app.FragmentStatePagerAdapter {
        public CarouselPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (carouselItems.isEmpty()) {
                return new CarouselItemFragment();
            } else {
                return CarouselItemFragment.Factory.newInstance(carouselItems.get(position));
            }
        }

        @Override
        public int getCount() {
            if (carouselItems.isEmpty()) {
                return 1;
            } else {
                return carouselItems.size();
            }
        }
    }

    /**
     * Polls the score every 30 seconds through a Handler while a game is set; stop clears the game
     * and removes the pending poll.
     */
    private class ScorePoller {
        private Context context;
        /**
         * Volatile because the background task reads it while start and stop write it on the
         * thread that owns the handler.
         */
        private volatile Game game = null;
        private Handler handler;

        ScorePoller(Context ctx) {
            context = ctx;
            handler = new Handler();
        }

        void stop() {
            game = null;
            handler.removeCallbacks(pollRunnable);
        }

        void start(final Game g) {
            // A poller already holding a game has a poll pending, which is removed so a restart
            // does not add a second loop.
            boolean isIdle = (game == null);
            game = g;

            if (!isIdle) {
                handler.removeCallbacks(pollRunnable);
            }

            // Polls at once; run then schedules the next poll itself.
            pollRunnable.run();
        }

        private Runnable pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each poll fetches on a new AsyncTask, keeping the network call off the handler's
                // thread, and redraws the panel in onPostExecute.
                AsyncTask task = new AsyncTask<Void, Void, Score>() {

                    @Override
                    protected Score doInBackground(Void... params) {
                        // No score is fetched for an away team named special.
                        if (game != null && game.getAwayTeam().getName().equals("special")) {
                            return null;
                        }

                        Score score = null;
                        try {
                            // A finished game's cached score is not fetched again
                            boolean needScore =
                                (game != null &&
                                    (!GameScoreCache.getInstance().isScoreCached(game.getId()) ||
                                     GameScoreCache.getInstance().getScore(
                                            game.getId()).getState() != Score.GAME_COMPLETED));

                            if(needScore) {
                                score =
                                    MySeatApiClient.
                                        getInstanceWithTask(context, this).getScore(game);
                                // Fetched scores are cached by game id, which is what lets
                                // completed games skip later fetches.
                                if(score != null && game != null){
                                    GameScoreCache.getInstance().putScore(game.getId(), score);
                                }
                            }

                        } catch (MySeatApiException e) {
                            e.printStackTrace();
                        }

                        return score;
                    }

                    @Override
                    protected void onPostExecute(Score s) {
                        // Skipped once stop has cleared game, so a result arriving after stop does
                        // not redraw the panel.
                        if (game != null) {
                            scorePanel.refresh(game);
                        }
                    }

                };

                task.execute((Object[]) null);

                // The next poll is posted 30 s later whether or not this fetch has finished or
                // failed.
                handler.postDelayed(this, 30000);
            }
        };
    }
}
