/*
 * Shows a team timeline as a sectioned RecyclerView. Each section holds timeline items, either
 * loose (ItemSection) or tied to an Event whose details fill a section header (EventSection), and
 * the first section's first row carries two tabs and a carousel pager. InitialLoadTask and
 * FeedLoadTask fetch carousel items, scheduled events and two sets of timeline items through
 * MySeatApiClient on background threads, pass them to buildTimelineSections and install the
 * sections on the main thread, while ScrollLoadTask fetches the next page when the list reaches
 * its end. Every section keeps its full item list plus a filtered copy built from the shared
 * timelineFilter field, so a tab change refilters each section in place, and the adapter's add,
 * replace and remove helpers edit the full list and then refilter. On tab 1, rows are blurred and
 * a members-only overlay blocks scrolling unless the membership status or the network-check
 * setting says otherwise.
 */
package com.veltavo.android.timeline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cruxlab.sectionedrecyclerview.lib.SectionHeaderLayout;
import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.MainActivity;
import com.veltavo.android.billing.PurchaseManager;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.holders.InstagramTimelineHolder;
import com.veltavo.android.holders.MemoryCellHolder;
import com.veltavo.android.holders.SponsoredPostViewHolder;
import com.veltavo.android.holders.TimelineItemViewHolder;
import com.veltavo.android.holders.TimelineVideoViewHolder;
import com.veltavo.android.holders.TrackTimelineHolder;
import com.veltavo.android.holders.TweetViewHolder;
import com.veltavo.android.holders.VideoTimelineHolder;
import com.veltavo.android.livestream.ClientLiveStreamActivity;
import com.veltavo.android.location.LocationHelper;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.TimelineItemDecoder;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.AutoSizingViewPager;
import com.veltavo.android.ui.InterceptTouchLinearLayout;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import io.alterac.blurkit.BlurKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TabbedTimelineFragment extends BaseTimelineFragment {

    /**
     * Log tag used only by the default branch of createViewHolder, reached when a view type has no
     * case.
     */
    private final static String TAG2 = TabbedTimelineFragment.class.getSimpleName();

    /**
     * Set in onCreateView to true unless teamId is 605. When false, the initial and feed loads
     * skip the carousel request and refreshTabs never shows or updates the pager, though an empty
     * list still hides it.
     */
    private boolean carouselEnabled;
    private boolean carouselDisabled;
    private boolean vibrateEnabled;
    /**
     * Read once from GameConfig in onCreateView. checkSubscribed treats it as membership and
     * createViewHolder passes it to each new MemoryCellHolder, whereas shouldBlurContent asks
     * GameConfig again on every call.
     */
    private boolean networkCheckEnabled;

    private ViewGroup mainLayout;
    private RecyclerView sectionedRecyclerView;
    private LinearLayoutManager sectionedLayoutManager;
    private TimelineAdapter sectionedAdapter;
    /**
     * The inflater passed to onCreateView, kept so TrackTimelineHolder rows receive it; the other
     * holders use the activity's inflater.
     */
    private LayoutInflater inflater2;

    /**
     * Assigned only when a TopPaddingHolder is constructed, so it stays null until the first
     * section's tab row has been created; showLiveContainer and hideLiveContainer check for that.
     */
    private View liveContainer;
    private SectionHeaderLayout sectionHeader;

    /**
     * Members-only overlay and its label and price views, all found in onCreateView;
     * updateSubscriptionOverlay toggles the overlay and fills the two price texts.
     */
    private View membersOnlyOverlay;
    private TextView yearlyPriceView;
    private TextView monthlyPriceView;
    private TextView membersOnlyView;

    /**
     * Filter keys compared in filterItems. onTabSelected sets timelineFilter to exclusiveFilter
     * for tab 0 and to fansFilter for tab 1, and filterItems keeps no item for any other value.
     */
    private final String allFilter = "all";
    private final String exclusiveFilter = "exclusive";
    private final String fansFilter = "fans";

    /**
     * Header heights applied by hideBackground and showBackground: the minimized dimension while
     * the header background is hidden, and carouselHeight, the screen width scaled by 315/640,
     * while it is shown.
     */
    private int headerMinHeight;
    private int carouselHeight;

    /**
     * Events from the latest loadEvents call. InitialLoadTask and ScrollLoadTask assign a new
     * list, while FeedLoadTask clears and refills this one, all from doInBackground.
     */
    private List<Event> events = new ArrayList<>();
    /**
     * Carousel pages shown in the first row. The load tasks write this field from background
     * threads and CarouselLoadTask writes it in onPostExecute; CarouselPagerAdapter and
     * refreshTabs read it live, so a replaced list only shows once row 0 is rebound.
     */
    private List<CarouselItem> carouselItems = new ArrayList<>();
    /**
     * Position of the selected tab, 0 or 1. It drives shouldBlurContent, the query ScrollLoadTask
     * sends, the flag given to new MemoryCellHolders, and the tab that refreshTabs restores after
     * the row is rebound.
     */
    private int selectedTab = 0;
    /**
     * Starts as exclusiveFilter so that the first sections match tab 0, the tab selectedTab starts
     * on.
     */
    private String timelineFilter = exclusiveFilter;
    private SpotifyPlayerFragment musicPlayer;

    /**
     * Last page selected in the carousel, kept so that refreshTabs can return the pager to it
     * after the first row is rebound.
     */
    private int carouselPosition = 0;
    /**
     * Read by the layout manager's canScrollVertically on each query. updateSubscriptionOverlay
     * sets it to false while the overlay is shown, so the list under the overlay cannot scroll.
     */
    private boolean scrollEnabled = true;

    private View rootView;

    /**
     * Registered in onCreate for the logout and login_signup actions and unregistered in
     * onDestroy. Each broadcast starts a feed reload through refresh2, which drops the call while
     * a reload is already running.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh2();
        }
    };

    /**
     * Each task field is non-null only while its task runs. It stops a second copy from starting,
     * is set to null in onPostExecute, and is cancelled and cleared by onPause, onStop and
     * onDestroy.
     */
    private FeedLoadTask feedLoadTask;
    private ScrollLoadTask scrollLoadTask;
    private CarouselLoadTask carouselLoadTask;

    /**
     * Holder for view type 8, the first row of a section built with hasHeader, which the load
     * tasks set only for the first returned section. Its constructor publishes liveContainer to
     * the fragment and wires the tabs and the carousel; the row's content is refreshed by
     * refreshTabs, not by bind.
     */
    public class TopPaddingHolder extends TimelineItemViewHolder {

        private TabLayout tabLayout;
        private TabLayout.OnTabSelectedListener tabChangeListener;
        private AutoSizingViewPager carouselPager;

        public TopPaddingHolder(View itemView) {
            super(itemView, 0);
            liveContainer = itemView.findViewById(R.id.container_live);
            liveContainer.setOnClickListener(this::onLiveClick);
            tabLayout = (TabLayout) itemView.findViewById(R.id.tabs);
            // The layout must give both tabs a custom view that contains a title view, or the two
            // setTypeface lines below throw a NullPointerException.
            Typeface typefaceBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");

            ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(butterknife.R.id.title)).setTypeface(typefaceBold);

            ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(butterknife.R.id.title)).setTypeface(typefaceBold);

            tabChangeListener = new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                // Switches the filter and the post button for the chosen tab, records the
                // position, then refilters every section and updates the overlay. A position other
                // than 0 or 1 leaves the filter as it was but is still stored in selectedTab.
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        timelineFilter = exclusiveFilter;
                        postButton.setVisibility(View.GONE);
                    } else if (tab.getPosition() == 1) {
                        timelineFilter = fansFilter;
                        postButton.setVisibility(View.VISIBLE);
                    }

                    selectedTab = tab.getPosition();

                    // Walks from the last index to the first on purpose. EventSection.refreshItems
                    // asks hasNoItemsAfter whether later sections have visible items, so those
                    // later sections must already be refiltered. Each N(i) that is an ItemSection
                    // or an EventSection is refiltered, and then d() is called on it.
                    for (int i = sectionedAdapter.O()-1; i >= 0; i--) {
                        if (sectionedAdapter.N(i) instanceof ItemSection) {
                            ((ItemSection) sectionedAdapter.N(i)).refreshItems();
                        } else if (sectionedAdapter.N(i) instanceof EventSection) {
                            ((EventSection) sectionedAdapter.N(i)).refreshItems();
                        }

                        sectionedAdapter.N(i).d();
                    }

                    // Runs after refiltering, because switching to tab 1 may now call for the
                    // overlay and switching back must remove it.
                    updateSubscriptionOverlay();
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }
            };

            carouselPager = (AutoSizingViewPager) itemView.findViewById(R.id.carousel_pager);
            carouselPager.setHasFixedRatio(false);
            // Only the selected page is tracked: it is written to carouselPosition and read back
            // by refreshTabs.
            carouselPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    carouselPosition = position;
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
            });
        }

        /**
         * Right padding for the pager. It is the timeline_carousel_padding dimension when there is
         * exactly one carousel item on a non-tablet, and otherwise a tenth of the pager's measured
         * width, so a 1080 px pager gets 108 px. It is called from a layout listener, so the
         * measured width is already known.
         */
        private int carouselPadding() {
            if (carouselItems != null && carouselItems.size() == 1 && !getResources().getBoolean(R.bool.isTablet)) {
                return (int) getResources().getDimension(R.dimen.timeline_carousel_padding);
            } else {
                return carouselPager.getMeasuredWidth() / 10;
            }
        }

        private void onLiveClick(View view) {
            Intent intent = new Intent(getActivity(), ClientLiveStreamActivity.class);
            startActivity(intent);
        }

        /**
         * Called whenever the tab row is bound. The listener is removed before selectTab so that
         * restoring the saved tab does not rerun onTabSelected, which would refilter every section
         * during a bind; it is added back afterwards.
         */
        public void refreshTabs() {
            tabLayout.removeOnTabSelectedListener(tabChangeListener);
            tabLayout.selectTab(tabLayout.getTabAt(selectedTab));
            tabLayout.addOnTabSelectedListener(tabChangeListener);

            // An empty list hides the pager. A non-empty list while carouselEnabled is false
            // leaves the pager's visibility untouched.
            if (carouselItems.size() == 0) {
                carouselPager.setVisibility(View.GONE);
            } else if (carouselEnabled) {
                // The adapter is built on the first bind that has items; later binds only notify
                // it, so it rereads the size of carouselItems.
                if (carouselPager.getAdapter() == null) {
                    carouselPager.setAdapter(new CarouselPagerAdapter(getFragmentManager()));
                } else {
                    carouselPager.getAdapter().notifyDataSetChanged();
                }

                // The saved page is restored only when it still exists. With carouselPosition 2
                // and a count that has dropped to 2, the pager stays on its current page; false
                // skips the scroll animation.
                if (carouselPosition < carouselPager.getAdapter().getCount()) {
                    carouselPager.setCurrentItem(carouselPosition, false);
                }

                // The offscreen limit equals the item count, so every page is kept alive rather
                // than rebuilt when the user swipes back to it.
                carouselPager.setOffscreenPageLimit(carouselItems.size());
                carouselPager.setPageMargin((int) ScreenMetrics.dipToPixels(getContext(), 8.0f));
                carouselPager.setVisibility(View.VISIBLE);

                // carouselPadding needs the pager's measured width, so the padding is set on the
                // next global layout. The listener removes itself after one run, and each
                // refreshTabs call adds a new one.
                carouselPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        carouselPager.setPadding(0, 0, carouselPadding(), 0);
                        carouselPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }

        /**
         * Row content is set up by refreshTabs, which the sections call for position 0, so there
         * is nothing to bind from an item.
         */
        @Override
        public void bind(TimelineItem item) {
        }
    }

    /**
     * Gives one SpecialEventFragment per carousel item. getCount reads the fragment's
     * carouselItems field on each call, so after the field is replaced, notifyDataSetChanged picks
     * up the new size.
     */
    private class CarouselPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        public CarouselPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return carouselItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            return SpecialEventFragment.newInstance(carouselItems.get(position));
        }
    }

    /**
     * Header holder that EventSection inflates from row_timeline_event and binds to its Event;
     * ButterKnife injects its views in the constructor. Typefaces are loaded from assets once per
     * holder, and for teamId 613 the date uses the light face while other teams get the bold one.
     */
    public class GHerboHeader extends com.cruxlab.sectionedrecyclerview.lib.a.a_2 {


        @BindView(R.id.top_gradient)
        View topGradient;

        @BindView(R.id.rounded_button)
        LinearLayout roundedButton;

        @BindView(R.id.pre_order_btn)
        TextView preOrderBtn;

        @BindView(R.id.rounded_button_text)
        TextView roundedButtonText;

        @BindView(R.id.txt_pre_order)
        TextView txtPreOrder;

        @BindView(R.id.date)
        TextView date;

        @BindView(R.id.location)
        TextView location;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.bg_image)
        ImageView bgImage;

        @BindView(R.id.click_area)
        View clickArea;

        private Typeface boldTypeface;
        private Typeface lightTypeface;

        public GHerboHeader(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
            lightTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");

            title.setTypeface(boldTypeface);

            if (teamId == 613L) {
            date.setTypeface(lightTypeface);
        } else {
            date.setTypeface(boldTypeface);
        }
            txtPreOrder.setTypeface(boldTypeface);
            roundedButtonText.setTypeface(boldTypeface);
            location.setTypeface(lightTypeface);
        }

        /**
         * Opens the URI parsed from GameConfig.getServerName with ACTION_VIEW. It is attached only
         * in the bindEvent case for the event whose id equals GameConfig.getMaxSeats.
         */
        private void onPreOrderClick(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(GameConfig.getServerName(getContext())));
            startActivity(intent);
        }

        /**
         * Opens the appearance's tickets URL with ACTION_VIEW. The lambda captures the appearance
         * that was current when bindEvent ran, and each rebind installs a new one.
         */
        private void onAppearanceTicketsClick(Appearance appearance, View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appearance.getTicketsURL()));
            startActivity(intent);
        }

        /**
         * Same as the appearance case, but for a concert's tickets URL.
         */
        private void onConcertTicketsClick(Concert concert, View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(concert.getTicketsUrl()));
            startActivity(intent);
        }

        /**
         * Fills the header for one event. All four texts are blanked first, so values from an
         * event bound earlier never survive a rebind. One of three cases then applies: the event
         * whose id equals GameConfig.getMaxSeats, an appearance that has appearance data, or a
         * concert. Any other type leaves the texts blank. The location line, the background size
         * and the picture are set afterwards in every case.
         */
        private void bindEvent(Event event, int first, int count) {
            title.setText("");
            txtPreOrder.setText("");
            date.setText("");
            location.setText("");

            String venueName = "";
            String venueCity = "";
            String venueState = "";
            String note = "";

            // Case for the event whose id equals GameConfig.getMaxSeats: the pre-order button
            // takes the place of the tickets button, and the appearance supplies the text.
            if (event.getId() == GameConfig.getMaxSeats(getContext())) {
                preOrderBtn.setVisibility(View.VISIBLE);
                preOrderBtn.setOnClickListener(this::onPreOrderClick);
                roundedButton.setVisibility(View.GONE);

                Appearance appearance = event.getAppearance();

                // With version code 613 the note is split at its fourth space, found by
                // indexOfNth(note, " ", 3). For the note "w1 w2 w3 w4 w5 w6" that space is at
                // index 11, so the date view shows "w1 w2 w3 w4" in lower case, the location shows
                // "w5 w6", and the title view shows the appearance title.
                if (GameConfig.getVersionCode(getContext()) == 613L) {

                    String title = appearance.getNote().substring(0, indexOfNth(appearance.getNote(), " ", 3));
                    String location = appearance.getNote().substring(indexOfNth(appearance.getNote(), " ", 3) + 1);

                    this.title.setTypeface(lightTypeface);
                    this.location.setTypeface(boldTypeface);

                    this.title.setText(appearance.getTitle());
                    this.date.setText(title.toLowerCase());
                    this.location.setText(location);
                } else {

                    // Otherwise the appearance title goes to txtPreOrder, coloured white from its
                    // first space to the end. For "AB CD EF", "AB" keeps the view's own colour and
                    // " CD EF" turns white. The date is cleared and the note becomes the location.
                    SpannableString ss = new SpannableString(appearance.getTitle());
                    ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.white)),
                            appearance.getTitle().indexOf(" "),
                            ss.length(),
                            0);

                    this.txtPreOrder.setText(ss);
                    this.date.setText("");
                    this.location.setText(appearance.getNote());
                }
            } else if (event.getType().equals("appearance") && event.getAppearance() != null) {
                // Appearance case: the venue parts and the note are collected for the location
                // line built below, and the date text depends on how the start and end dates
                // compare.
                preOrderBtn.setVisibility(View.GONE);
                title.setText(event.getTitle());
                Appearance appearance = event.getAppearance();
                venueName = appearance.getVenueName();
                venueCity = appearance.getVenueCity();
                venueState = appearance.getVenueState();
                note = appearance.getNote();

                // The format is chosen by comparing Calendar fields in the default time zone. The
                // same MONTH and DAY_OF_MONTH give a single day, either the date alone when
                // all-day or a range of hours. The same MONTH on different days gives a range of
                // days. Otherwise, the same YEAR gives a month-and-day range ending in the year,
                // and anything else gives a range without a year.
                Calendar startDateCal = Calendar.getInstance();
                startDateCal.setTime(appearance.getStartDate());

                Calendar endDateCal = Calendar.getInstance();
                endDateCal.setTime(appearance.getEndDate());

                if (startDateCal.get(Calendar.MONTH) == endDateCal.get(Calendar.MONTH)) {
                    if (startDateCal.get(Calendar.DAY_OF_MONTH) == endDateCal.get(Calendar.DAY_OF_MONTH)) {
                        if (appearance.isAllDay()) {
                            // SimpleDateFormat uses the default locale, so the month abbreviation
                            // and the AM/PM marker follow the device language.
                            date.setText(new SimpleDateFormat("MMM. d, yyyy").format(appearance.getStartDate()));
                        } else {
                            // Same-day timed range: the start as "MMM. d haa", a dash, the end
                            // hour as "haa,", a space and the end year, so both ends share one
                            // date and one year.
                            date.setText(new SimpleDateFormat("MMM. d haa").format(appearance.getStartDate()) + "-" +
                                    new SimpleDateFormat("haa,").format(appearance.getEndDate()) + " " +
                                    new SimpleDateFormat("yyyy").format(appearance.getEndDate()));
                        }
                    } else {
                        date.setText(new SimpleDateFormat("MMM. d").format(appearance.getStartDate()) + "-" +
                                new SimpleDateFormat("d,").format(appearance.getEndDate()) + " " +
                                new SimpleDateFormat("yyyy").format(appearance.getEndDate()));
                    }

                } else if (startDateCal.get(Calendar.YEAR) == endDateCal.get(Calendar.YEAR)) {
                    date.setText(new SimpleDateFormat("MMM. d").format(appearance.getStartDate()) + "-" +
                            new SimpleDateFormat("MMM. d,").format(appearance.getEndDate()) + " " +
                            new SimpleDateFormat("yyyy").format(appearance.getEndDate()));
                } else {
                    date.setText(new SimpleDateFormat("MMM. d").format(appearance.getStartDate()) + "-" +
                            new SimpleDateFormat("MMM. d").format(appearance.getEndDate()));
                }

                // The tickets button appears only for a non-empty tickets URL, and its listener is
                // replaced on every bind, so it never opens the link of an event bound earlier.
                if (!appearance.getTicketsURL().equals("")) {
                    roundedButton.setVisibility(View.VISIBLE);
                    roundedButton.setOnClickListener(view -> onAppearanceTicketsClick(appearance, view));
                } else {
                    roundedButton.setVisibility(View.GONE);
                }
            } else if (event.getType().equals("concert")) {
                // Concert case: the date always comes from the event's own datetime. The venue
                // parts and the tickets button are set only when concert data is present, and a
                // concert never supplies a note.
                preOrderBtn.setVisibility(View.GONE);
                title.setText(event.getTitle());
                Concert concert = event.getConcert();

                if (concert != null) {
                    venueName = concert.getVenueName();
                    venueCity = concert.getVenueCity();
                    venueState = concert.getVenueState();

                    if (!concert.getTicketsUrl().equals("")) {
                        roundedButton.setVisibility(View.VISIBLE);
                        roundedButton.setOnClickListener(view -> onConcertTicketsClick(concert, view));
                    } else {
                        roundedButton.setVisibility(View.GONE);
                    }
                }

                date.setText(new SimpleDateFormat("MMM. d haa, yyyy").format(event.getDatetime()));
            }

            // Every case except the GameConfig.getMaxSeats one builds the location here, because
            // that case has already set it. Non-empty name, city and state are joined with ", ",
            // so "N", "" and "S" give "N, S". With none of them, the appearance note is used, and
            // with no note either, the location stays blank from the reset above.
            if (event.getId() != GameConfig.getMaxSeats(getContext())) {
                ArrayList<String> parts = new ArrayList<String>();

                if (!venueName.equals("")) {
                    parts.add(venueName);
                }

                if (!venueCity.equals("")) {
                    parts.add(venueCity);
                }

                if (!venueState.equals("")) {
                    parts.add(venueState);
                }

                if (parts.size() > 0) {
                    this.location.setText(TextUtils.join(", ", parts));
                } else if (!note.equals("")) {
                    this.location.setText(note);
                }
            }

            // For teamId 613 a non-empty location gets a " - " prefix. Because bindEvent blanks
            // the text at its start, the prefix does not pile up over repeated binds.
            if (this.location.getText() != null &&
                    !this.location.getText().toString().equals("") &&
                    teamId == 613L) {
                this.location.setText(" - " + this.location.getText());
            }

            // The background fills the screen width at a 640:315 ratio, the same one used for
            // carouselHeight. A 720 px wide screen gives 720 × 354 px, because integer division
            // drops the fraction.
            int screenWidth = ScreenMetrics.getInstance(getActivity()).getWidth();
            int width = screenWidth;
            int height = screenWidth * 315 / 640;

            ViewGroup.LayoutParams params = bgImage.getLayoutParams();
            params.width = width;
            params.height = height;
            bgImage.setLayoutParams(params);

            // Appearances use the appearance placeholder and concerts use the concert one. The
            // picture loaded is whichever image getBestImage picks for the target size, and
            // Picasso shows the placeholder until it arrives. With no picture, the placeholder is
            // set directly.
            Picture imageSrc = null;
            int resourceId = R.drawable.appearance_placeholder;

            if (event.getType().equals("appearance") && event.getAppearance() != null) {
                imageSrc = event.getAppearance().getPicture();
            } else if (event.getType().equals("concert") && event.getConcert() != null) {
                imageSrc = event.getConcert().getPicture();
                resourceId = R.drawable.gherbo_concert_placeholder;
            }

            if (imageSrc != null) {
                Picasso.get()
                        .load(imageSrc.getBestImage(width, height).getSourceURL())
                        .placeholder(resourceId)
                        .into(bgImage);
            } else {
                bgImage.setImageDrawable(getResources().getDrawable(resourceId));
            }

            // Always shows the background here; EventSection.j may hide it again right afterwards,
            // depending on the holder's a().
            showBackground();
        }

        /**
         * Restores the full-height header: the gradient and the image become visible and a_4 gets
         * carouselHeight. With version code 613, the click area also gets the transparent_white
         * colour.
         */
        public void showBackground() {
            if (clickArea != null && GameConfig.getVersionCode(getContext()) == 613L) {
                clickArea.setBackgroundColor(getResources().getColor(R.color.transparent_white));
            }

            if (topGradient != null) {
                topGradient.setVisibility(View.VISIBLE);
            }

            bgImage.setVisibility(View.VISIBLE);
            a_4.getLayoutParams().height = carouselHeight;
        }

        /**
         * Opposite of showBackground: the gradient and the image are gone and a_4 shrinks to
         * headerMinHeight. With version code 613, the click area gets a drawable in place of the
         * flat colour.
         */
        public void hideBackground() {
            if (clickArea != null && GameConfig.getVersionCode(getContext()) == 613L) {
                clickArea.setBackground(getResources().getDrawable(R.drawable.bg_event_milaj));
            }

            if (topGradient != null) {
                topGradient.setVisibility(View.GONE);
            }

            bgImage.setVisibility(View.GONE);
            a_4.getLayoutParams().height = headerMinHeight;
        }
    }

    /**
     * Holder for view type 7, backed by a bare View with nothing to bind. It serves unknown item
     * types and ItemSection positions past its row count.
     */
    private class EmptyRowHolder extends TimelineItemViewHolder {
        public EmptyRowHolder(View itemView) {
            super(itemView, 0);

        }

        @Override
        public void bind(TimelineItem item) {

        }
    }

    /**
     * Adapter-side holder that wraps a TimelineItemViewHolder and shares its itemView, since
     * createViewHolder passes holder.itemView. bindItem forwards to the wrapped holder, and the
     * sections cast holder.holder to TopPaddingHolder for the tab row.
     */
    private class TimelineViewHolder extends com.cruxlab.sectionedrecyclerview.lib.a.b_2 {

        private TimelineItemViewHolder holder;

        public TimelineViewHolder(View itemView, TimelineItemViewHolder holder) {
            super(itemView);
            this.holder = holder;
        }

        public void bindItem(TimelineItem item) {
            holder.bind(item);
        }
    }

    /**
     * Section whose rows are one Event's items, optionally led by the tab row, with a GHerboHeader
     * bound to the event. allItems is the full list, which getItems returns live so
     * TimelineAdapter can edit it in place. visibleItems is the subset that filterItems keeps for
     * timelineFilter, and refreshItems must rebuild it after any such edit. Each section owns its
     * own TimelineItemHelper.
     */
    public class EventSection extends com.cruxlab.sectionedrecyclerview.lib.e_2<TimelineViewHolder, GHerboHeader> {

        private List<TimelineItem> allItems = new ArrayList<>();
        private List<TimelineItem> visibleItems = new ArrayList<>();
        private TimelineItemHelper helper = new TimelineItemHelper();
        private boolean hasHeader;
        private Event event;

        public EventSection(Event event, List<TimelineItem> items, boolean hasHeader) {
            super(true, true);

            allItems.addAll(items);
            // l receives whether the filtered list has items. Unlike refreshItems, the constructor
            // does not look at later sections.
            visibleItems.addAll(helper.filterItems(allItems, timelineFilter));

            if (visibleItems.size() == 0) {
                l(false);
            } else {
                l(true);
            }

            this.event = event;
            this.hasHeader = hasHeader;
        }

        /**
         * Rows are the visible items plus one for the tab row when hasHeader is set. For example,
         * 3 visible items give 4 rows, and rows 1 to 3 show visibleItems 0 to 2.
         */
        @Override
        public int a() {
            if (hasHeader) {
                return visibleItems.size() + 1;
            } else {
                return visibleItems.size();
            }
        }

        /**
         * Returns 8 for the tab row. Otherwise it returns the helper's view type for the item,
         * shifting the position down by one when the section has the tab row.
         */
        @Override
        public short b(int position) {
            TimelineItem item;

            if (hasHeader) {
                if (position == 0) {
                    return 8;
                } else {
                    item = visibleItems.get(position - 1);
                }
            } else {
                item = visibleItems.get(position);
            }

            return (short) helper.getViewType(item);
        }

        /**
         * True when every section after index section has no visible items; sections of other
         * kinds count as empty. It reads the later sections' visibleItems as they stand, so those
         * must be refiltered first, which the tab listener's backward loop ensures.
         */
        private boolean hasNoItemsAfter(int section) {
            for (int i = section + 1; i < sectionedAdapter.O(); i++) {
                int size = 0;

                if (sectionedAdapter.N(i) instanceof ItemSection) {
                    size = ((ItemSection) sectionedAdapter.N(i)).visibleItems.size();
                } else if (sectionedAdapter.N(i) instanceof EventSection) {
                    size = ((EventSection) sectionedAdapter.N(i)).visibleItems.size();
                }

                if (size > 0) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Rebuilds visibleItems from allItems with the current filter. l gets false only when this
         * section and all later ones are empty, so an empty section followed by one with items
         * still passes true. c() gives the index that the scan starts after.
         */
        public void refreshItems() {
            visibleItems.clear();
            visibleItems.addAll(helper.filterItems(allItems, timelineFilter));

            if (visibleItems.size() == 0 && hasNoItemsAfter(c())) {
                l(false);
            } else {
                l(true);
            }
        }

        public Event getEvent() {
            return event;
        }

        public List<TimelineItem> getItems() {
            return allItems;
        }

        /**
         * Binds one row. The tab row refreshes its tabs and carousel, and any other row binds its
         * item and popup menu; then the blur state is applied or cleared. Clearing matters because
         * holders are recycled: a view blurred on tab 1 would otherwise keep its blur and its
         * disabled touch after switching to tab 0 or subscribing.
         */
        @Override
        public void e(TimelineViewHolder holder, int position) {
            if (hasHeader) {
                if (position == 0) {
                    ((TopPaddingHolder) holder.holder).refreshTabs();
                } else {
                    holder.bindItem(visibleItems.get(position - 1));
                    View itemView = holder.a_4;
                    helper.bindPopupMenu(visibleItems.get(position - 1), itemView);
                }
            } else {
                holder.bindItem(visibleItems.get(position));
                View itemView = holder.a_4;
                helper.bindPopupMenu(visibleItems.get(position), itemView);
            }

            // b(position) is asked again so that the tab row itself is never blurred and the tabs
            // stay usable while every other row is covered.
            if (shouldBlurContent() && b(position) != 8) {
                View itemView = holder.a_4;

                if (itemView instanceof InterceptTouchLinearLayout) {
                    ((InterceptTouchLinearLayout) itemView).setEnableTouchEvents(false);
                }

                applyBlurOverlay(holder.a_4);
            } else {
                View itemView = holder.a_4;

                if (itemView instanceof InterceptTouchLinearLayout) {
                    ((InterceptTouchLinearLayout) itemView).setEnableTouchEvents(true);
                }

                holder.a_4.setForeground(null);
            }
        }

        /**
         * Creates holders through the section's helper, from the short view type that b returned.
         */
        @Override
        public TimelineViewHolder f(ViewGroup parent, short viewType) {
            return helper.createViewHolder(viewType, parent);
        }

        /**
         * Binds the section header to its event, then shows or hides the background image by the
         * sign of headerHolder.a(): a negative value hides it and anything else shows it. The
         * header is blurred under the same rule as the rows, and its foreground is cleared
         * otherwise because header holders are reused.
         */
        @Override
        public void j(GHerboHeader headerHolder) {

            if (event != null && headerHolder != null) {
                headerHolder.bindEvent(event, -1, 0);

                if (headerHolder.a() < 0) {
                    headerHolder.hideBackground();
                } else {
                    headerHolder.showBackground();
                }
            }

            if (shouldBlurContent()) {
                applyBlurOverlay(headerHolder.a_4);
            } else {
                headerHolder.a_4.setForeground(null);
            }
        }

        /**
         * Inflates a header only for a section with an event; with a null event it returns null,
         * which j's null check on headerHolder allows for.
         */
        @Override
        public GHerboHeader k(ViewGroup parent) {
            if (event != null) {
                RelativeLayout headerLayout = (RelativeLayout) getActivity().getLayoutInflater()
                        .inflate(R.layout.row_timeline_event, parent, false);
                return new GHerboHeader(headerLayout);
            }

            return null;
        }
    }

    /**
     * Works like EventSection but has no event header and no l toggling; its rows are the filtered
     * items plus the tab row when hasHeader is set. b and e also accept positions past a(): b
     * returns 7 for them and e binds nothing.
     */
    public class ItemSection extends com.cruxlab.sectionedrecyclerview.lib.j<TimelineViewHolder> {

        private List<TimelineItem> allItems = new ArrayList<>();
        private List<TimelineItem> visibleItems = new ArrayList<>();
        private TimelineItemHelper helper = new TimelineItemHelper();
        private boolean hasHeader;

        public ItemSection(List<TimelineItem> items, boolean hasHeader) {
            allItems.addAll(items);
            visibleItems.addAll(helper.filterItems(allItems, timelineFilter));
            this.hasHeader = hasHeader;
        }

        @Override
        public int a() {
            if (hasHeader) {
                return visibleItems.size() + 1;
            } else {
                return visibleItems.size();
            }
        }

        @Override
        public short b(int position) {
            // Positions at or past a() map to view type 7, the empty row, rather than reading past
            // the end of visibleItems.
            if (position >= a()) {
                return 7;
            }

            TimelineItem item;

            if (hasHeader) {
                if (position == 0) {
                    return 8;
                } else {
                    item = visibleItems.get(position - 1);
                }
            } else {
                item = visibleItems.get(position);
            }

            return (short) helper.getViewType(item);
        }

        public List<TimelineItem> getItems() {
            return allItems;
        }

        /**
         * Must be called after allItems or the filter changes, because rows are counted and bound
         * from visibleItems.
         */
        public void refreshItems() {
            visibleItems.clear();
            visibleItems.addAll(helper.filterItems(allItems, timelineFilter));
        }

        @Override
        public void e(TimelineViewHolder holder, int position) {
            // Nothing to bind for positions past a(), which b reports as empty rows.
            if (position >= a()) {
                return;
            }

            if (hasHeader) {
                if (position == 0) {
                    ((TopPaddingHolder) holder.holder).refreshTabs();
                } else {
                    holder.bindItem(visibleItems.get(position - 1));
                    View itemView = holder.a_4;
                    helper.bindPopupMenu(visibleItems.get(position - 1), itemView);
                }
            } else {
                holder.bindItem(visibleItems.get(position));
                View itemView = holder.a_4;
                helper.bindPopupMenu(visibleItems.get(position), itemView);
            }

            if (shouldBlurContent() && b(position) != 8) {
                View itemView = holder.a_4;

                if (itemView instanceof InterceptTouchLinearLayout) {
                    ((InterceptTouchLinearLayout) itemView).setEnableTouchEvents(false);
                }

                applyBlurOverlay(holder.a_4);
            } else {
                View itemView = holder.a_4;

                if (itemView instanceof InterceptTouchLinearLayout) {
                    ((InterceptTouchLinearLayout) itemView).setEnableTouchEvents(true);
                }

                holder.a_4.setForeground(null);
            }
        }

        @Override
        public TimelineViewHolder f(ViewGroup parent, short viewType) {
            return helper.createViewHolder(viewType, parent);
        }
    }

    /**
     * Per-section helper for filtering, view types, holder creation and popup menus. Its
     * constructor builds a TimelinePopupListener from getActivity() and this fragment, so a helper
     * keeps the activity that was current when its section was created.
     */
    public class TimelineItemHelper {

        private TimelinePopupListener popupListener;

        public TimelineItemHelper() {
            popupListener = new TimelinePopupListener(getActivity(), TabbedTimelineFragment.this);
        }

        /**
         * Sets up the card's popup button for view types 0 to 5 when the card has frm_popup_menu.
         * The button shows for memories (type 0), and for types 1 and 5 only when the API client
         * reports the timeline_curation category; types 2 to 4 always hide it. In every case the
         * button is tagged with the item, so the shared listener knows which item it acts on.
         */
        public void bindPopupMenu(TimelineItem timelineItem, View cardView) {
            final int viewType = getViewType(timelineItem);
            if (isPopupVisible(viewType)) {
                View popupMenu = cardView.findViewById(R.id.frm_popup_menu);

                if (popupMenu != null) {
                    boolean isMemoryItem = (viewType == 0);
                    boolean isEditableItem = (viewType == 1 || viewType == 5);
                    boolean hasTimelineCuration = MySeatApiClient.getInstance(getActivity()).hasCategory("timeline_curation");

                    if (isMemoryItem || (hasTimelineCuration && isEditableItem)) {
                        popupMenu.setVisibility(View.VISIBLE);
                    } else {
                        popupMenu.setVisibility(View.GONE);
                    }

                    ImageButton moveBtn = (ImageButton) popupMenu.findViewById(R.id.btn_popup_menu);
                    moveBtn.setTag(timelineItem);
                    moveBtn.setOnClickListener(popupListener);
                }
            }
        }

        private boolean isPopupVisible(int viewType) {
            return viewType == 0 || viewType == 1 || viewType == 2 || viewType == 3 || viewType == 4 || viewType == 5;
        }

        /**
         * Keeps the items that belong on the current tab, in their original order. exclusiveFilter
         * keeps memories whose user id or pending user id equals maxId, plus any item with a
         * video, a sponsored post or a track. fansFilter keeps memories with a non-null user whose
         * id differs from maxId, or with a positive pending user id other than maxId. An item that
         * matches no rule is dropped, so a memory with no user and pending user id 0 appears on
         * neither tab unless maxId is 0.
         */
        public List<TimelineItem> filterItems(List<TimelineItem> items, CharSequence filter) {
            List<TimelineItem> filteredItems = new ArrayList<>();

            for (TimelineItem item : items) {
                if (filter.equals(exclusiveFilter)) {
                    if (item.getMemory() != null &&
                            ((item.getMemory().getUser() != null &&
                                    item.getMemory().getUser().getId() == maxId.longValue()) || item.getMemory().getPendingUserId() == maxId.longValue())) {
                        filteredItems.add(item);
                        continue;
                    }

                    if (item.getVideo() != null) {
                        filteredItems.add(item);
                        continue;
                    }

                    if (item.getSponsored() != null) {
                        filteredItems.add(item);
                        continue;
                    }

                    if (item.getTrack() != null) {
                        filteredItems.add(item);
                        continue;
                    }
                } else if (filter.equals(fansFilter)) {
                    if (item.getMemory() != null) {
                        if ((item.getMemory().getUser() != null &&
                                item.getMemory().getUser().getId() != maxId.longValue()) || (item.getMemory().getPendingUserId() != maxId.longValue() && item.getMemory().getPendingUserId() > 0)) {
                            filteredItems.add(item);
                        }
                        continue;
                    }
                }
            }

            return filteredItems;
        }

        /**
         * Inflates the layout and builds the holder for one view type, using the dark variants
         * when theme is "dark", and wraps the result in a TimelineViewHolder. The host activity
         * must be a MainActivity, because getTwitterIdentity is called on it for every type.
         */
        public TimelineViewHolder createViewHolder(int viewType, ViewGroup parent) {
            TimelineItemViewHolder holder = null;
            View itemView;

            com.twitter.sdk.android.core.identity.g twitterAuthClient = ((MainActivity) getActivity()).getTwitterIdentity();

            switch (viewType) {
                case 0:
                    if (theme.equals("dark")) {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_memory_dark, parent, false);
                    } else {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_memory, parent, false);
                    }

                    // The last argument is fixed when the holder is created: it is true when
                    // networkCheckEnabled is set or the fans tab is not selected. Recycled memory
                    // holders keep the value from their creation, even after the tab changes.
                    holder = new MemoryCellHolder(getContext(), itemView, spacing, columnWidth, screenWidth, screenHeight, false, true, getActivity().getLayoutInflater(),
                            TabbedTimelineFragment.this, TabbedTimelineFragment.this,
                            (networkCheckEnabled || selectedTab != 1));
                    break;
                case 1:
                    if (theme.equals("dark")) {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_tweet_model, parent, false);
                        holder = new TweetViewHolder(getContext(), itemView, false, team, true, 1, twitterAuthClient, TabbedTimelineFragment.this);

                    } else {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_tweet, parent, false);
                        holder = new TweetViewHolder(getContext(), itemView, false, team, true, 0, twitterAuthClient, TabbedTimelineFragment.this);
                    }

                    break;
                case 2:
                    if (theme.equals("dark")) {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_video_meredith, parent, false);
                        holder = new TimelineVideoViewHolder(getContext(), itemView, screenWidth, screenHeight, 1, getActivity().getLayoutInflater(),
                                TabbedTimelineFragment.this, TabbedTimelineFragment.this);
                    } else {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_video, parent, false);
                        holder = new VideoTimelineHolder(getContext(), itemView, getActivity().getLayoutInflater(),
                                team, true, TabbedTimelineFragment.this, TabbedTimelineFragment.this);
                    }
                    break;
                case 3:
                    if (theme.equals("dark")) {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_sponsored_post_dark, parent, false);
                    } else {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_sponsored_post, parent, false);
                    }

                    holder = new SponsoredPostViewHolder(getContext(), itemView, getActivity().getLayoutInflater(), team, event,
                            screenWidth, screenHeight, true, TabbedTimelineFragment.this, TabbedTimelineFragment.this, musicPlayer);
                    break;
                case 5:
                    if (theme.equals("dark")) {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_instagram_model, parent, false);
                        holder = new InstagramTimelineHolder(getContext(), itemView, team, true, 1, getLayoutInflater(), screenWidth);
                    } else {
                        itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_instagram, parent, false);
                        holder = new InstagramTimelineHolder(getContext(), itemView, team, true, 0, getLayoutInflater(), screenWidth);
                    }

                    break;
                case 7:
                    // Type 7 needs no layout; an empty View made from the context is enough.
                    holder = new EmptyRowHolder(new View(getContext()));
                    break;
                // Type 8 is the tab and carousel row, and each new TopPaddingHolder reassigns
                // liveContainer.
                case 8:
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.top_padding_tabbed_timeline, parent, false);
                    holder = new TopPaddingHolder(itemView);
                    break;
                case 9:
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_photo_upload, parent, false);
                    holder = new UploadProgressViewHolder(itemView);
                    break;
                case 10:
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_photo_upload_failed, parent, false);
                    holder = new UploadFailedViewHolder(itemView);
                    break;
                case 11:
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_exclusive_track, parent, false);
                    holder = new TrackTimelineHolder(getContext(), itemView, screenWidth, screenHeight,
                            TabbedTimelineFragment.this, TabbedTimelineFragment.this, musicPlayer, true, inflater2);
                    break;
                case 12:
                    itemView = getActivity().getLayoutInflater().inflate(R.layout.row_timeline_post_button, parent, false);
                    holder = new PostButtonViewHolder(itemView);
                    break;
                default:
                    Log.d(TAG2, "Invalid state of uploaded photo" + viewType);
            }

            return new TimelineViewHolder(holder.itemView, holder);
        }

        /**
         * Maps an item to a view type by its type string, compared ignoring case. Memories split
         * by upload state: no pending media gives 0, pending media with a failed index other than
         * -1 gives 10, and pending media with no failure gives 9. Unknown types give 7, the empty
         * row. For example, "HOME_TEAM_VIDEO" gives 2 and "joins" gives 7.
         */
        public int getViewType(TimelineItem item) {

            if (item.getType().equalsIgnoreCase("memory")) {
                Memory memory = item.getMemory();

                if (memory.getPendingMediaList() == null || memory.getPendingMediaList().size() == 0) {
                    return 0;
                } else if (memory.getFailedPendingMediaIndex() != -1) {
                    return 10;
                } else {
                    return 9;
                }
            } else if (item.getType().equalsIgnoreCase("away_team_tweet") ||
                    item.getType().equalsIgnoreCase("home_team_tweet")) {
                return 1;
            } else if (item.getType().equalsIgnoreCase("home_team_video") ||
                    item.getType().equalsIgnoreCase("away_team_video")) {
                return 2;
            } else if (item.getType().equalsIgnoreCase("sponsored_post")) {
                return 3;
            } else if (item.getType().equalsIgnoreCase("news")) {
                return 4;
            } else if (item.getType().equalsIgnoreCase("home_team_instagram") ||
                    item.getType().equalsIgnoreCase("away_team_instagram")) {
                return 5;
            } else if (item.getType().equalsIgnoreCase("track")) {
                return 11;
            }

            return 7;
        }

    }

    /**
     * Adapter with queries that span sections. Each mutation below edits one section's full list
     * through getItems, then calls refreshItems so that the filtered rows follow, and then calls
     * d() on that section.
     */
    public class TimelineAdapter extends com.cruxlab.sectionedrecyclerview.lib.g {

        /**
         * Concatenates each section's full, unfiltered list in order, so items hidden by the
         * current tab are included.
         */
        public List<TimelineItem> getAllItems() {
            List<TimelineItem> items = new ArrayList<>();


            for (int i = 0; i < O(); i++) {
                com.cruxlab.sectionedrecyclerview.lib.a section = N(i);
                if (section instanceof ItemSection) {
                    items.addAll(((ItemSection) section).getItems());
                } else if (section instanceof EventSection) {
                    items.addAll(((EventSection) section).getItems());
                }
            }

            return items;
        }

        /**
         * Returns the section's live list, not a copy, so changes a caller makes change the
         * section. Returns null when index is not below O() or when the section at that index is
         * of another kind.
         */
        public List<TimelineItem> getItemsAt(int index) {

            if (index < O()) {
                com.cruxlab.sectionedrecyclerview.lib.a section = N(index);
                if (section instanceof ItemSection) {
                    return ((ItemSection) section).getItems();
                } else if (section instanceof EventSection) {
                    return ((EventSection) section).getItems();
                }
            }

            return null;
        }

        /**
         * Scans backward for the last item of the last section that has any. For sections holding
         * [A, B], [C] and [], it returns C; with no sections, or only empty ones, it returns null.
         * The lists are unfiltered, so the result may be hidden on the current tab. ScrollLoadTask
         * uses its id as the paging point.
         */
        public TimelineItem getLastItem() {
            TimelineItem item = null;

            if (O() == 0) {
                return null;
            }

            for (int i = O() - 1; i >= 0; i--) {
                if (getItemsAt(i) != null && getItemsAt(i).size() > 0) {
                    item = getItemsAt(i).get(getItemsAt(i).size() - 1);
                    break;
                }
            }

            return item;
        }

        /**
         * Pairs each section's event with its full item list, using null for an ItemSection, in
         * the same shape buildTimelineSections returns. ScrollLoadTask passes this back to it as
         * the current state.
         */
        public List<Pair<Event, List<TimelineItem>>> getSectionsWithEvents() {
            List<Pair<Event, List<TimelineItem>>> sections = new ArrayList<>();

            for (int i = 0; i < O(); i++) {
                com.cruxlab.sectionedrecyclerview.lib.a section = N(i);
                if (section instanceof ItemSection) {
                    sections.add(new Pair<>(null, ((ItemSection) section).getItems()));
                } else if (section instanceof EventSection) {
                    sections.add(new Pair<>(((EventSection) section).getEvent(), ((EventSection) section).getItems()));
                }
            }

            return sections;
        }

        /**
         * Inserts at the front of the first section's full list and refilters it, so the item
         * shows only if the current tab's filter keeps it.
         */
        public void prependItem(TimelineItem item) {
            com.cruxlab.sectionedrecyclerview.lib.a section = N(0);

            if (section instanceof ItemSection) {
                ((ItemSection) section).getItems().add(0, item);
                ((ItemSection) section).refreshItems();
            } else if (section instanceof EventSection) {
                ((EventSection) section).getItems().add(0, item);
                ((EventSection) section).refreshItems();
            }

            section.d();
        }

        /**
         * Finds the first item still uploading (view type 9) whose memory has the same pending
         * media as memory, puts memory in its place, refilters that section and stops. The item's
         * view type is recomputed on bind, so it can become 0 or 10 depending on the new memory's
         * pending state.
         */
        public void updateMemory(Memory memory) {
            TimelineItemHelper helper = new TimelineItemHelper();

            for (int i = 0; i < O(); i++) {

                List<TimelineItem> items = null;
                com.cruxlab.sectionedrecyclerview.lib.a section = N(i);
                boolean isItemSection = (section instanceof ItemSection);

                if (isItemSection) {
                    items = ((ItemSection) section).getItems();
                } else if (section instanceof EventSection) {
                    items = ((EventSection) section).getItems();
                }

                for (int j = 0; j < items.size(); j++) {
                    if (helper.getViewType(items.get(j)) == 9 &&
                            items.get(j).getMemory().isPendingMediaEqual(memory)) {
                        items.get(j).setMemory(memory);

                        if (isItemSection) {
                            ((ItemSection) section).refreshItems();
                        } else if (section instanceof EventSection) {
                            ((EventSection) section).refreshItems();
                        }

                        section.d();
                        return;
                    }
                }
            }
        }

        /**
         * Removes only the first item whose getItem() equals item under ApiModel.equals, then
         * refilters that section and stops. Nothing happens when no item matches.
         */
        public void removeItem(ApiModel item) {
            for (int i = 0; i < O(); i++) {

                List<TimelineItem> items = null;
                com.cruxlab.sectionedrecyclerview.lib.a section = N(i);
                boolean isItemSection = (section instanceof ItemSection);

                if (isItemSection) {
                    items = ((ItemSection) section).getItems();
                } else if (section instanceof EventSection) {
                    items = ((EventSection) section).getItems();
                }

                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getItem().equals(item)) {
                        items.remove(j);

                        if (isItemSection) {
                            ((ItemSection) section).refreshItems();
                        } else if (section instanceof EventSection) {
                            ((EventSection) section).refreshItems();
                        }

                        section.d();
                        return;
                    }
                }
            }
        }

        /**
         * Stores item in the first entry whose model equals it, so the passed object takes the
         * place of the stored one; then that section is refiltered.
         */
        public void replaceItem(ApiModel item) {
            for (int i = 0; i < O(); i++) {

                List<TimelineItem> items = null;
                com.cruxlab.sectionedrecyclerview.lib.a section = N(i);
                boolean isItemSection = (section instanceof ItemSection);

                if (isItemSection) {
                    items = ((ItemSection) section).getItems();
                } else if (section instanceof EventSection) {
                    items = ((EventSection) section).getItems();
                }

                for (int j = 0; j < items.size(); j++) {
                    if (items.get(j).getItem().equals(item)) {
                        items.get(j).setItem(item);

                        if (isItemSection) {
                            ((ItemSection) section).refreshItems();
                        } else if (section instanceof EventSection) {
                            ((EventSection) section).refreshItems();
                        }

                        section.d();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Shows the retry spinner before reloading. The retry button is shown only after a failed
     * InitialLoadTask, so this path normally runs populateEvent, whose task hides the spinner
     * again.
     */
    private void onRetryClick(View view) {
        retryLoader.setVisibility(View.VISIBLE);
        loadPendingMemories();
    }

    /**
     * Blurs a view by setting a blurred snapshot of it as its foreground. The snapshot is taken in
     * a one-shot pre-draw listener, so the view is already laid out and filled. The conditions are
     * checked again there, because the tab or membership may have changed since binding. Views
     * that already have a foreground are skipped, and a second call before the draw adds another
     * listener that finds the foreground set and does nothing.
     */
    private void applyBlurOverlay(View view) {

        if (view.getForeground() == null) {
            view.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            view.getViewTreeObserver().removeOnPreDrawListener(this);

                            if (view.getForeground() == null && shouldBlurContent()) {
                                // The same radius, 25, is passed to both BlurKit calls, so the
                                // snapshot is blurred twice. The colour filter with PorterDuff
                                // DST_ATOP lets the timeline background colour show wherever the
                                // blurred bitmap is transparent.
                                Bitmap overlay = BlurKit.getInstance().fastBlur(view, 25, 1.0f);
                                overlay = BlurKit.getInstance().blur(overlay, 25);
                                BitmapDrawable background = new BitmapDrawable(getResources(), overlay);
                                background.setColorFilter(getContext().getColor(R.color.timeline_background), PorterDuff.Mode.DST_ATOP);
                                view.setForeground(background);
                            } else if (!shouldBlurContent() && view.getForeground() != null) {
                                view.setForeground(null);
                            }

                            // Returning true lets the current frame go on to draw.
                            return true;
                        }
                    });
        }
    }

    /**
     * Runs on a task's background thread and lets MySeatApiException reach the task. It asks for
     * scheduled concerts and appearances, reverses the order the API returns, and for teamId 605
     * drops the first event whose id equals GameConfig.getMaxSeats. The returned list must be
     * modifiable for the reverse and the removal to work.
     */
    private List<Event> loadEvents(AsyncTask task) throws MySeatApiException {
        List<Pair<String, String>> params = new ArrayList<>();
        params.add(Pair.create("on_schedule", "1"));
        params.add(Pair.create("types", "concert,appearance"));

        List<Event> events = MySeatApiClient.getInstanceWithTask(getActivity(), task)
                .getTeamEvents(team, params).getEvents();
        Collections.reverse(events);

        if (teamId == 605L) {
            for (Event e : events) {
                if (e.getId() == GameConfig.getMaxSeats(getActivity())) {
                    // Breaking right after remove avoids the ConcurrentModificationException that
                    // the for-each iterator would throw on its next step.
                    events.remove(e);
                    break;
                }
            }
        }

        return events;
    }

    // Index of the (nth + 1)-th occurrence of sub in str
    private int indexOfNth(String str, String sub, int nth) {
        // For "a b c d e" and nth 3, the first search finds the space at 1 and the loop moves on
        // to 3, 5 and 7, so 7 is returned.
        int index = str.indexOf(sub);

        for (int i = 0; i < nth; i++) {
            index = str.indexOf(sub, index + 1);
        }

        return index;
    }

    /**
     * Both subscribe buttons open ExclusiveInfoActivity and ask it to finish once the user
     * subscribes. The result returns under request code 11699, which onActivityResult handles by
     * rebinding rows and updating the overlay.
     */
    private void onYearlySubscribeClick(View view) {
        Intent intent = new Intent(getContext(), ExclusiveInfoActivity.class);
        intent.putExtra("FINISH_ON_SUBSCRIBE", true);
        startActivityForResult(intent, 11699);
    }

    /**
     * Same intent and request code as the yearly button.
     */
    private void onMonthlySubscribeClick(View view) {
        Intent intent = new Intent(getContext(), ExclusiveInfoActivity.class);
        intent.putExtra("FINISH_ON_SUBSCRIBE", true);
        startActivityForResult(intent, 11699);
    }

    /**
     * Shows or hides the members-only overlay according to shouldBlurContent and sets
     * scrollEnabled to match. While the overlay is shown, the prices are filled only once
     * PurchaseManager is ready, each from its title when that is non-empty and otherwise from its
     * description. When the manager is not ready, the texts keep whatever they held.
     */
    private void updateSubscriptionOverlay() {
        boolean shouldBlur = shouldBlurContent();

        if (shouldBlur) {
            scrollEnabled = false;
            membersOnlyOverlay.setVisibility(View.VISIBLE);
            PurchaseManager manager = PurchaseManager.getInstance();

            if (manager.isReady()) {
                if (manager.getPrimaryTitle() != null && !manager.getPrimaryTitle().equals("")) {
                    monthlyPriceView.setText(String.format(getString(R.string.monthly_pricing_short), manager.getPrimaryTitle()));
                } else {
                    monthlyPriceView.setText(String.format(getString(R.string.monthly_pricing_short), manager.getPrimaryDescription()));
                }

                if (manager.getSecondaryTitle() != null && !manager.getSecondaryTitle().equals("")) {
                    yearlyPriceView.setText(String.format(getString(R.string.yearly_pricing_short), manager.getSecondaryTitle()));
                } else {
                    yearlyPriceView.setText(String.format(getString(R.string.yearly_pricing_short), manager.getSecondaryDescription()));
                }
            }
        } else {
            scrollEnabled = true;
            membersOnlyOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Blur applies only on tab 1, only when the network-check setting is off, and only when the
     * first value of the membership status is false. It is read at every bind, so a change in
     * membership shows once rows are rebound, as onActivityResult does after the subscribe flow.
     */
    private boolean shouldBlurContent() {
        return selectedTab == 1 &&
                !GameConfig.isNetworkCheckEnabled(getContext()) &&
                !(boolean) MySeatApiClient.getInstance(getContext()).getMembershipStatus().first;
    }

    /**
     * Gate for adding a memory: true for members or when networkCheckEnabled is set. Otherwise it
     * calls onRefresh and returns false, so openAddMemory does nothing.
     */
    private boolean checkSubscribed() {
        if (networkCheckEnabled || (boolean) MySeatApiClient.getInstance(getContext()).getMembershipStatus().first) {
            return true;
        } else {
            onRefresh();
            return false;
        }
    }

    /**
     * Notifies the object from L(), the one setupAdapter handed to the RecyclerView, so every row
     * is rebound.
     */
    @Override
    protected void refreshAdapter() {
        sectionedAdapter.L().notifyDataSetChanged();
    }

    @Override
    protected void openAddMemory() {
        if (checkSubscribed()) {
            super.openAddMemory();
        }
    }

    /**
     * Starts the initial load once. The field is cleared in onPostExecute or by the lifecycle
     * methods, and after that another call can start a new task.
     */
    @Override
    protected void populateEvent() {
        if (initialLoadTask == null) {
            initialLoadTask = new InitialLoadTask();
            initialLoadTask.execute(new Event[0]);
        }
    }

    /**
     * Reloads the whole feed for the current event, which InitialLoadTask sets. A call made while
     * a FeedLoadTask is running is dropped.
     */
    @Override
    public void refresh2() {
        if (feedLoadTask == null) {
            feedLoadTask = new FeedLoadTask();
            feedLoadTask.execute(event);
        }
    }

    @Override
    public void refreshTimeline(boolean withNotification) {
        refresh2();
    }

    @Override
    protected void updateUploadProgress(Memory memory) {
        sectionedAdapter.updateMemory(memory);
    }

    /**
     * Entry point for swipe-to-refresh and the retry button; it does nothing once the fragment is
     * detached. After a successful initial load it reloads the feed; otherwise it runs the initial
     * load again.
     */
    @Override
    public void loadPendingMemories() {
        if (!isAdded()) {
            return;
        }

        retryButton.setVisibility(View.GONE);

        if (timelinePopulated) {
            refresh2();
        } else {
            populateEvent();
        }
    }

    /**
     * Removes the first entry whose model matches and reports true whether or not one was found.
     */
    @Override
    public boolean removeItem(TimelineItem item) {
        sectionedAdapter.removeItem(item.getItem());
        return true;
    }

    @Override
    protected void refreshItem(ApiModel item) {
        sectionedAdapter.removeItem(item);
    }

    /**
     * Does nothing while detached or before the first tab row has created liveContainer.
     */
    public void hideLiveContainer() {
        if (!isAdded()) {
            return;
        }

        if (liveContainer != null) {
            liveContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemLoaded(ApiModel item) {
        replaceItem(item, false);
    }

    public void showLiveContainer() {
        if (!isAdded()) {
            return;
        }

        if (liveContainer != null) {
            liveContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the detach listener registered in onActivityCreated, with each child view that
     * leaves the window; a view with no holder is ignored.
     */
    @Override
    protected void pauseVideo(View view) {
        final RecyclerView.ViewHolder holder = sectionedRecyclerView.getChildViewHolder(view);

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
     * increaseScrollOffset is not used. The adapter stores the model in the first equal entry and
     * refilters its section.
     */
    @Override
    protected void replaceItem(ApiModel item, boolean increaseScrollOffset) {
        sectionedAdapter.replaceItem(item);
    }

    /**
     * Accepts the memory only when its event has the current event's id. It converts the memory
     * into a timeline item and prepends it to the first section, unless that section's full list
     * already contains an equal item; with no first section the memory is dropped.
     */
    @Override
    protected void addMemory(Memory memory) {
        if (event.getId() == memory.getEvent().getId()) {
            TimelineItem item = TimelineItemDecoder.timelineItemFromMemory(memory);

            if (sectionedAdapter.getItemsAt(0) != null && !sectionedAdapter.getItemsAt(0).contains(item)) {
                sectionedAdapter.prependItem(item);
            }
        }
    }

    /**
     * Each memory is prepended in turn, so the batch ends up reversed at the top: [m1, m2] puts m2
     * above m1.
     */
    @Override
    protected void addMemories(List<Memory> pendingMemories) {
        for (Memory memory : pendingMemories) {
            addMemory(memory);
        }
    }

    @Override
    protected void fetchTwitterData() {

    }

    @Override
    public void onItemUpdated(ApiModel item) {
        refreshItem(item);
    }

    /**
     * onCreateView has already set sectionedRecyclerView by this point. The listener pauses video
     * in any row that leaves the window.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sectionedRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {

            @Override
            public void onChildViewAttachedToWindow(View view) {

            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                pauseVideo(view);
            }
        });
    }

    /**
     * Request 11699 is the subscribe flow: every row rebinds so the blur is checked again, and the
     * overlay updates. Request 111 with data stores the returned "memory" extra in its equal item.
     * Request 999 reloads the carousel, but only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11699) {
            sectionedAdapter.L().notifyDataSetChanged();
            updateSubscriptionOverlay();
        } else if (requestCode == 111 && data != null) {
            Memory memoryItem = data.getParcelableExtra("memory");
            replaceItem(memoryItem, false);
        } else if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            carouselLoadTask = new CarouselLoadTask();
            carouselLoadTask.execute();
        }
    }

    /**
     * Reloads only the carousel. On success it replaces carouselItems and rebinds position 0, so
     * refreshTabs runs again with the new list. On failure it shows an alert with the exception's
     * title and message.
     */
    private class CarouselLoadTask extends AsyncTask<Void, Void, List<CarouselItem>> {

        private MySeatApiException exception;

        @Override
        protected List<CarouselItem> doInBackground(Void... voids) {
            List<CarouselItem> result;

            try {
                result = MySeatApiClient.getInstanceWithTask(getActivity(), this)
                        .fetchCarouselItems(GameConfig.getVersionCode(getActivity()));
            } catch (MySeatApiException e) {
                exception = e;
                result = null;
            }

            return result;
        }
        @Override
        protected void onPostExecute(List<CarouselItem> carouselItems) {
            super.onPostExecute(carouselItems);
            // The field is cleared first, so a later result code can start another carousel load.
            carouselLoadTask = null;

            if (exception == null) {
                TabbedTimelineFragment.this.carouselItems = carouselItems;

                // Position 0 is rebound only when the RecyclerView has an adapter with rows;
                // otherwise the new items appear with the next full bind.
                if (sectionedRecyclerView != null &&
                        sectionedRecyclerView.getAdapter() != null &&
                        sectionedRecyclerView.getAdapter().getItemCount() > 0) {
                    sectionedRecyclerView.getAdapter().notifyItemChanged(0);
                }
            } else {
                new AlertDialog.Builder(getContext())
                        .setTitle(exception.getTitle())
                        .setMessage(exception.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    /**
     * BlurKit is initialised here, before any row can be blurred. The auth receiver is registered
     * only while attached to an activity, which matches the getActivity check in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BlurKit.init(getContext());

        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.veltavo.android.logout");
            filter.addAction("com.veltavo.android.login_signup");
            getActivity().registerReceiver(authReceiver, filter);
        }
    }

    /**
     * Reads the config flags, computes the header heights, inflates the layout and wires the retry
     * button, swipe refresh, end-of-list paging, the post button and the members-only overlay. The
     * adapter and the layout manager are not set here; setupAdapter and setupLayoutManager do
     * that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        carouselEnabled = teamId != 605L;
        carouselDisabled = !carouselEnabled;

        vibrateEnabled = GameConfig.isVibrateEnabled(getContext());
        networkCheckEnabled = GameConfig.isNetworkCheckEnabled(getContext());

        // maxId is the id that filterItems compares memory users against to split the two tabs; it
        // comes from GameConfig.getRetryCount.
        maxId = GameConfig.getRetryCount(getActivity());

        headerMinHeight = (int) getResources().getDimension(R.dimen.gherbo_header_minimized);

        // Same 640:315 ratio as the header image in bindEvent, so a 1080 px wide screen gives 531.
        carouselHeight = ScreenMetrics.getInstance(getActivity()).getWidth() * 315 / 640;

        this.inflater2 = inflater;

        rootView = inflater.inflate(R.layout.fragment_tabbed_timeline, container, false);
        musicPlayer = SpotifyPlayerFragment.createWithFragment(this);
        mainLayout = (ViewGroup) rootView.findViewById(R.id.main_layout);
        retryLoader = (ProgressBar) rootView.findViewById(R.id.retry_loader);
        retryButton = (Button) rootView.findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this::onRetryClick);
        // The first compound drawable is the left one. It is tinted with the theme colour and set
        // back with its intrinsic bounds.
        Drawable wrapped = DrawableTinter.tint(retryButton.getCompoundDrawables()[0], getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(wrapped, null, null, null);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this::loadPendingMemories);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_refresh_1), getResources().getColor(R.color.swipe_refresh_2));

        adBanner = (ViewGroup) rootView.findViewById(R.id.ad_banner);
        closeButton = rootView.findViewById(R.id.close_button);

        sectionHeader = (SectionHeaderLayout) rootView.findViewById(R.id.section_header_layout);
        sectionedRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // On any scroll state change, starts a ScrollLoadTask if the list can no longer scroll
        // down, the adapter has rows and no scroll task is running. The null check keeps at most
        // one page request in flight.
        sectionedRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (!recyclerView.canScrollVertically(1) &&
                        recyclerView.getAdapter().getItemCount() > 0 &&
                        scrollLoadTask == null) {
                    scrollLoadTask = new ScrollLoadTask();
                    scrollLoadTask.execute(event);
                }
            }
        });

        // For every team except 615, the post button is added at index 0 and hidden; onTabSelected
        // shows it on tab 1 and hides it on tab 0.
        if (teamId != 615L) {
            addPostButton(mainLayout, 0);
            postButton.setVisibility(View.GONE);
        }

        monthlyPriceView = (TextView) rootView.findViewById(R.id.btn_subscribe_monthly);
        yearlyPriceView = (TextView) rootView.findViewById(R.id.btn_subscribe_yearly);
        membersOnlyView = (TextView) rootView.findViewById(R.id.members_only);

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-medium-opentype.otf");
        yearlyPriceView.setTypeface(typeface);
        monthlyPriceView.setTypeface(typeface);
        membersOnlyView.setTypeface(typeface);

        membersOnlyOverlay = rootView.findViewById(R.id.members_only_overlay);
        yearlyPriceView.setOnClickListener(this::onYearlySubscribeClick);
        monthlyPriceView.setOnClickListener(this::onMonthlySubscribeClick);

        return rootView;
    }

    /**
     * First load. In the background it fetches carousel items when enabled, the events, the
     * current event and two sets of timeline items, then builds sections from them. On the main
     * thread it installs the sections, adds approved and pending uploads, hides the splash screen
     * and updates the overlay, or it shows the retry button on failure.
     */
    public class InitialLoadTask extends AsyncTask<Event, Void, Pair<List<Pair<Event, List<TimelineItem>>>, Integer>> {

        private MySeatApiException exception;

        @Override
        protected Pair<List<Pair<Event, List<TimelineItem>>>, Integer> doInBackground(Event... events) {

            try {
                if (carouselEnabled) {
                    carouselItems = MySeatApiClient.getInstanceWithTask(getActivity(), this)
                            .fetchCarouselItems(GameConfig.getVersionCode(getContext()));
                }

                TabbedTimelineFragment.this.events = loadEvents(this);

                // Without a LocationHelper or without location permission, both coordinates stay
                // 0.0.
                LocationHelper helper = LocationHelper.getInstance(null);
                double latitude = 0.0;
                double longitude = 0.0;

                if (helper != null && helper.hasPermission()) {
                    latitude = helper.getLatitude();
                    longitude = helper.getLongitude();
                }

                MySeatApiClient api = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                // Sets the fragment's event field, which refresh2, ScrollLoadTask, addMemory and
                // the upload service calls use afterwards.
                event = api.getCurrentEvents(GameConfig.getVersionCode(getContext())).first;

                if (!analyticsLogged && analyticsPending) {
                    refresh();
                }

                // Joined with commas, these lists give "joins,home_team_tweet,away_team_tweet" to
                // exclude and "home_team_video,away_team_video,sponsored_post,track" to include.
                List<String> typesToExclude = new ArrayList<>();
                List<String> typesToInclude = new ArrayList<>();

                typesToExclude.add("joins");
                typesToExclude.add("home_team_tweet");
                typesToExclude.add("away_team_tweet");

                typesToInclude.add("home_team_video");
                typesToInclude.add("away_team_video");
                typesToInclude.add("sponsored_post");
                typesToInclude.add("track");

                List<String> typesToExcludeTweetsOnly = new ArrayList<>();
                List<String> typesToIncludeTweetsOnly = new ArrayList<>();

                typesToExcludeTweetsOnly.add("joins");
                typesToExcludeTweetsOnly.add("home_team_tweet");
                typesToExcludeTweetsOnly.add("away_team_tweet");

                String excludeTweetsOnly = TextUtils.join(",", typesToExcludeTweetsOnly);
                String includeTweetsOnly = TextUtils.join(",", typesToIncludeTweetsOnly);
                String exclude = TextUtils.join(",", typesToExclude);
                String include = TextUtils.join(",", typesToInclude);

                List<TimelineItem> timelineItems = new ArrayList<>();

                // There are two requests, both without joins and tweets (the client's exclude_type).
                // The first asks for no other kinds (an empty include_type), so posts, but not those
                // of the getRetryCount user; the second for videos, sponsored posts, tracks and that
                // user's posts. Both results are merged before the sections are built.
                timelineItems.addAll(api.getTimelineItems(TabbedTimelineFragment.this.event, null, null, excludeTweetsOnly, includeTweetsOnly,
                        buildFriendsFilter(), 50, latitude, longitude, false, false, null, GameConfig.getRetryCount(getContext()), false, true).first);

                timelineItems.addAll(api.getTimelineItems(TabbedTimelineFragment.this.event, null, null, exclude, include,
                        buildFriendsFilter(), 50, latitude, longitude, false, false, GameConfig.getRetryCount(getContext()), null, false, true).first);

                // Passing null for the existing sections means the sections are built from these
                // items alone, unlike ScrollLoadTask, which passes the current ones.
                return buildTimelineSections(TabbedTimelineFragment.this.events, timelineItems, null);

            } catch (MySeatApiException e) {
                e.printStackTrace();
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Pair<List<Pair<Event, List<TimelineItem>>>, Integer> sections) {
            // The field is cleared before anything else, so a failed load can be retried through
            // populateEvent.
            initialLoadTask = null;
            swipeRefreshLayout.setRefreshing(false);
            retryLoader.setVisibility(View.GONE);

            // On failure timelinePopulated stays false, so the next loadPendingMemories runs the
            // initial load again rather than a feed refresh.
            if (sections == null || exception != null) {
                retryButton.setVisibility(View.VISIBLE);
            } else {
                timelinePopulated = true;

                // An empty result still gets one section with no event and no items, so the first
                // row with the tabs and the carousel always appears.
                if (sections.first.size() == 0) {
                    sections.first.add(Pair.create(null, new ArrayList<>()));
                }

                // Only the first pair gets hasHeader, so only it carries the tab row. A null event
                // gives an ItemSection passed to v; otherwise an EventSection is passed to u with
                // (short) 1.
                for (Pair<Event, List<TimelineItem>> section : sections.first) {
                    boolean hasHeader = sections.first.indexOf(section) == 0;

                    if (section.first == null) {
                        sectionedAdapter.v(new ItemSection(section.second, hasHeader));
                    } else {
                        sectionedAdapter.u(new EventSection(section.first, section.second, hasHeader), (short)1);
                    }
                }

                // Uploads that the upload service has approved for this event and for the
                // GameConfig.getRetryCount id are prepended through addMemories.
                if (uploadService != null) {
                    ArrayList<Memory> memories = uploadService.getApprovedEventMemories(event, GameConfig.getRetryCount(getContext()));

                    if (memories != null) {
                        addMemories(memories);
                    }
                }

                // The host activity's layout must contain splash_screen. When the splash is still
                // visible and live mode is enabled, the system UI flags are reset and the splash
                // is hidden.
                if (getActivity().findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE &&
                        GameConfig.isLiveEnabled(getActivity())) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_VISIBLE);
                    getActivity().findViewById(R.id.splash_screen).setVisibility(View.GONE);
                }

                // Memories queued before the timeline existed are shown now. Those with no failed
                // media (index -1) are sent again through retryUpload, and then the list is
                // cleared and set to null so this runs only once.
                if (pendingMemories != null && pendingMemories.size() > 0) {
                    addMemories(pendingMemories);

                    for (Memory memory : pendingMemories) {
                        if (memory.getFailedPendingMediaIndex() == -1) {
                            retryUpload(memory);
                        }
                    }

                    pendingMemories.clear();
                    pendingMemories = null;
                }

                updateSubscriptionOverlay();
            }
        }
    }

    /**
     * Full refresh for the given event. It loads the same data as InitialLoadTask but refills
     * events in place. On success it replaces every section, re-adds approved uploads and sets
     * lastRefreshTime; on failure it shows an alert and keeps the old sections.
     */
    public class FeedLoadTask extends AsyncTask<Event, Void, Pair<List<Pair<Event, List<TimelineItem>>>, Integer>> {

        private MySeatApiException exception;

        @Override
        protected Pair<List<Pair<Event, List<TimelineItem>>>, Integer> doInBackground(Event... events) {
            Event event = events[0];

            try {
                LocationHelper helper = LocationHelper.getInstance(null);
                double latitude = 0.0;
                double longitude = 0.0;

                if (helper != null && helper.hasPermission()) {
                    latitude = helper.getLatitude();
                    longitude = helper.getLongitude();
                }

                if (carouselEnabled) {
                    carouselItems = MySeatApiClient.getInstanceWithTask(getActivity(), this)
                            .fetchCarouselItems(GameConfig.getVersionCode(getContext()));
                }

                MySeatApiClient api = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                // events is emptied before loading, so if loadEvents throws, it stays empty until
                // the next successful load.
                TabbedTimelineFragment.this.events.clear();

                List<Event> allEvents = loadEvents(this);

                if (allEvents != null) {
                    TabbedTimelineFragment.this.events.addAll(allEvents);
                }

                List<String> typesToExclude = new ArrayList<>();
                List<String> typesToInclude = new ArrayList<>();

                typesToExclude.add("joins");
                typesToExclude.add("home_team_tweet");
                typesToExclude.add("away_team_tweet");

                typesToInclude.add("home_team_video");
                typesToInclude.add("away_team_video");
                typesToInclude.add("sponsored_post");
                typesToInclude.add("track");

                List<String> typesToExcludeTweetsOnly = new ArrayList<>();
                List<String> typesToIncludeTweetsOnly = new ArrayList<>();

                typesToExcludeTweetsOnly.add("joins");
                typesToExcludeTweetsOnly.add("home_team_tweet");
                typesToExcludeTweetsOnly.add("away_team_tweet");

                String excludeTweetsOnly = TextUtils.join(",", typesToExcludeTweetsOnly);
                String includeTweetsOnly = TextUtils.join(",", typesToIncludeTweetsOnly);
                String exclude = TextUtils.join(",", typesToExclude);
                String include = TextUtils.join(",", typesToInclude);

                List<TimelineItem> timelineItems = new ArrayList<>();

                timelineItems.addAll(api.getTimelineItems(event, null, null, excludeTweetsOnly, includeTweetsOnly, buildFriendsFilter(),
                        50, latitude, longitude, false, false, null, GameConfig.getRetryCount(getContext()), false, true).first);
                timelineItems.addAll(api.getTimelineItems(event, null, null, exclude, include, buildFriendsFilter(),
                        50, latitude, longitude, false, false, GameConfig.getRetryCount(getContext()), null, false, true).first);

                return buildTimelineSections(TabbedTimelineFragment.this.events, timelineItems, null);
            } catch (MySeatApiException e) {
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Pair<List<Pair<Event, List<TimelineItem>>>, Integer> hitsAndId) {
            feedLoadTask = null;
            swipeRefreshLayout.setRefreshing(false);

            if (hitsAndId == null) {
                if (exception != null) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(exception.getTitle())
                            .setMessage(exception.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                }
            } else {

                // As in InitialLoadTask, an empty result keeps one empty ItemSection so the tab
                // row remains.
                if (hitsAndId.first.size() == 0) {
                    hitsAndId.first.add(Pair.create(null, new ArrayList<>()));
                }

                // W(i) is called from the highest index down to 0, before the new sections are
                // added in order.
                for (int i = sectionedAdapter.O()-1; i >= 0; i--) {
                    sectionedAdapter.W(i);
                }

                for (Pair<Event, List<TimelineItem>> section : hitsAndId.first) {
                    boolean hasHeader = hitsAndId.first.indexOf(section) == 0;

                    if (section.first == null) {
                        sectionedAdapter.v(new ItemSection(section.second, hasHeader));
                    } else {
                        sectionedAdapter.u(new EventSection(section.first, section.second, hasHeader), (short) 1);
                    }
                }

                // Only the upload service's approved memories are re-added here; in this class
                // pendingMemories is handled by InitialLoadTask alone.
                if (BaseTimelineFragment.uploadService != null) {
                    ArrayList<Memory> pendingMemories = BaseTimelineFragment.uploadService.getApprovedEventMemories(event, GameConfig.getRetryCount(getContext()));

                    if (pendingMemories != null) {
                        addMemories(pendingMemories);
                    }
                }

                // lastRefreshTime is set only after a successful load.
                lastRefreshTime = new Date().getTime();
                updateSubscriptionOverlay();
            }
        }

        /**
         * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the field and the
         * refresh spinner are reset here.
         */
        @Override
        protected void onCancelled() {
            feedLoadTask = null;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loads the page after the last item. lastId comes from getLastItem, the events are reloaded,
     * and the request depends on the tab. The new items and the current sections go to
     * buildTimelineSections, and the result is applied on the main thread. Errors are only
     * printed, and onPostExecute then does nothing.
     */
    public class ScrollLoadTask extends AsyncTask<Event, Void, Pair<List<Pair<Event, List<TimelineItem>>>, Integer>> {
        @Override
        protected Pair<List<Pair<Event, List<TimelineItem>>>, Integer> doInBackground(Event... events) {
            Event event = events[0];

            try {
                Long lastId = sectionedAdapter.getLastItem().getId();
                LocationHelper helper = LocationHelper.getInstance(null);
                double latitude = 0.0;
                double longitude = 0.0;

                if (helper != null && helper.hasPermission()) {
                    latitude = helper.getLatitude();
                    longitude = helper.getLongitude();
                }

                MySeatApiClient api = MySeatApiClient.getInstanceWithTask(getActivity(), this);
                TabbedTimelineFragment.this.events = loadEvents(this);

                Pair<List<TimelineItem>, Integer> timelineHitsAndId;

                // Tab 0 pages with the type exclusions. Other tabs exclude tweets and joins, with an
                // empty include.
                if (selectedTab == 0) {
                    List<String> typesToExclude = new ArrayList<>();
                    List<String> typesToInclude = new ArrayList<>();

                    typesToExclude.add("joins");
                    typesToExclude.add("home_team_tweet");
                    typesToExclude.add("away_team_tweet");

                    typesToInclude.add("home_team_video");
                    typesToInclude.add("away_team_video");
                    typesToInclude.add("sponsored_post");
                    typesToInclude.add("track");

                    String exclude = TextUtils.join(",", typesToExclude);
                    String include = TextUtils.join(",", typesToInclude);

                    timelineHitsAndId = api.getTimelineItems(event, lastId, null, exclude, include,
                            buildFriendsFilter(), 50, latitude, longitude, false, false, maxId, false, true);
                } else {
                    List<String> typesToExclude = new ArrayList<>();

                    typesToExclude.add("joins");
                    typesToExclude.add("home_team_tweet");
                    typesToExclude.add("away_team_tweet");

                    String exclude = TextUtils.join(",", typesToExclude);

                    timelineHitsAndId = api.getTimelineItems(event, lastId, null, exclude, "",
                            buildFriendsFilter(), 50, latitude, longitude, false, false, null, maxId, false, true);
                }

                return buildTimelineSections(TabbedTimelineFragment.this.events, timelineHitsAndId.first, sectionedAdapter.getSectionsWithEvents());
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Pair<List<Pair<Event, List<TimelineItem>>>, Integer> sections) {
            scrollLoadTask = null;

            // A null result, or one whose second value is zero or less, leaves the sections
            // untouched.
            if (sections == null || sections.second <= 0) {
                return;
            }

            // Sections at an index below O() go to c0 or a0 at that same index, and the rest go to
            // v or u. As in the other loads, only the first pair gets the tab row.
            for (Pair<Event, List<TimelineItem>> section : sections.first) {
                boolean hasHeader = sections.first.indexOf(section) == 0;
                boolean replace = sections.first.indexOf(section) < sectionedAdapter.O();

                if (section.first == null) {
                    if (replace) {
                        sectionedAdapter.c0(sections.first.indexOf(section), new ItemSection(section.second, hasHeader));
                    } else {
                        sectionedAdapter.v(new ItemSection(section.second, hasHeader));
                    }
                } else {
                    if (replace) {
                        sectionedAdapter.a0(sections.first.indexOf(section), new EventSection(section.first, section.second, hasHeader), (short) 1);
                    } else {
                        sectionedAdapter.u(new EventSection(section.first, section.second, hasHeader), (short) 1);
                    }
                }
            }
        }
    }

    /**
     * Cancels every running task with interruption and clears its field, then unregisters the auth
     * receiver when still attached, matching the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (scrollLoadTask != null) {
            scrollLoadTask.cancel(true);
            scrollLoadTask = null;
        }

        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
            initialLoadTask = null;
        }

        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
            feedLoadTask = null;
        }

        if (carouselLoadTask != null) {
            carouselLoadTask.cancel(true);
            carouselLoadTask = null;
        }

        if (getActivity() != null) {
            getActivity().unregisterReceiver(authReceiver);
        }
    }
    /**
     * Running loads are cancelled when the fragment pauses, so their onPostExecute does not run. A
     * cancelled initial load leaves timelinePopulated false, so the next refresh starts the
     * initial load again.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (scrollLoadTask != null) {
            scrollLoadTask.cancel(true);
            scrollLoadTask = null;
        }

        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
            initialLoadTask = null;
        }

        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
            feedLoadTask = null;
        }

        if (carouselLoadTask != null) {
            carouselLoadTask.cancel(true);
            carouselLoadTask = null;
        }
    }
    /**
     * Same cancellation as onPause, repeated when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (scrollLoadTask != null) {
            scrollLoadTask.cancel(true);
            scrollLoadTask = null;
        }

        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
            initialLoadTask = null;
        }

        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
            feedLoadTask = null;
        }

        if (carouselLoadTask != null) {
            carouselLoadTask.cancel(true);
            carouselLoadTask = null;
        }
    }

    /**
     * canScrollVertically reads scrollEnabled on every query, so updateSubscriptionOverlay can
     * lock and unlock scrolling without replacing the layout manager.
     */
    @Override
    public void setupLayoutManager() {
        sectionedLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return scrollEnabled;
            }
        };
        sectionedRecyclerView.setLayoutManager(sectionedLayoutManager);
        // The sticky section header is attached with sectionedAdapter, so setupAdapter must run before
        // this method.
        sectionHeader.g(sectionedRecyclerView, sectionedAdapter);
    }

    /**
     * The RecyclerView gets the object from L(), not the TimelineAdapter itself; refreshAdapter
     * and onActivityResult notify that same object.
     */
    @Override
    public void setupAdapter() {
        sectionedAdapter = new TimelineAdapter();
        sectionedRecyclerView.setAdapter(sectionedAdapter.L());
    }

    /**
     * Collects memories from every section, whatever the tab, that still have pending media, which
     * covers both uploading (type 9) and failed (type 10) ones. Unlike in getViewType, the type
     * here must equal "memory" exactly.
     */
    @Override
    protected List<Memory> getUploadingMemories() {
        List<Memory> uploads = new ArrayList<>();

        for (TimelineItem item : sectionedAdapter.getAllItems()) {
            if (item.getType().equals("memory")) {
                Memory memory = item.getMemory();

                if (memory != null && memory.getPendingMediaList() != null &&
                        memory.getPendingMediaList().size() > 0) {
                    uploads.add(memory);
                }
            }
        }

        return uploads;
    }

    /**
     * Returns the full item lists of all sections in order, unfiltered, so items hidden by the
     * current tab are included.
     */
    @Override
    protected List<TimelineItem> getItems() {
        return sectionedAdapter.getAllItems();
    }
}
