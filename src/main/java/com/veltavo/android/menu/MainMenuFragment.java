/*
 * Builds the app's menu screen as rows of reusable views, then fills them differently for guests,
 * signed-in users and admin users. onCreateView picks one of two layouts and row styles from the
 * platform setting and version code, creates every row view once and stores it in a field, and
 * sets up the timeline toggles when the layout has that section. rebuildMenu runs on each onResume
 * and after logout. It empties the containers and re-adds rows by string key through findMenuItem,
 * using key lists from GameConfig and admin categories from MySeatApiClient. Click handlers mostly
 * start activities, and toggle handlers save booleans through PrefsStore.
 */
package com.veltavo.android.menu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.GreyCupWebviewActivity;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.MainActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.WaiverActivity;
import com.veltavo.android.admin.AdminContentListActivity;
import com.veltavo.android.admin.AdminLiveStreamActivity;
import com.veltavo.android.admin.AdminSettingsActivity;
import com.veltavo.android.admin.LivestreamOptionsActivity;
import com.veltavo.android.admin.SocialLinkingActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.friend.FriendsActivity;
import com.veltavo.android.gallery.CreateGalleryItemActivity;
import com.veltavo.android.livestream.ClientLiveStreamActivity;
import com.veltavo.android.media.MeredithVideoListActivity;
import com.veltavo.android.media.VideoListActivity;
import com.veltavo.android.memory.AddMemoryActivity;
import com.veltavo.android.model.GalleryActivity;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.news.NewsListActivity;
import com.veltavo.android.notifications.NotificationSettingsActivity;
import com.veltavo.android.notifications.NotificationsActivity;
import com.veltavo.android.payment.PaymentSettingsActivity;
import com.veltavo.android.payment.PurchasesActivity;
import com.veltavo.android.prediction.PredictionListActivity;
import com.veltavo.android.promotions.PromotionsListActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.sport.NationalTeamActivity;
import com.veltavo.android.sport.StandingsActivity;
import com.veltavo.android.stadium.StadiumItemsActivity;
import com.veltavo.android.stadium.StadiumSeatingMapActivity;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.List;

/**
 * Every row and toggle field is null until onCreateView has run, so rebuildMenu,
 * showLiveStreamItem and the click handlers all depend on the view having been created first.
 */
public class MainMenuFragment extends Fragment implements Refreshable
{
    /**
     * Log tag used when findMenuItem gets a key it has no row for.
     */
    private static final String TAG = MainMenuFragment.class.getSimpleName();
    /**
     * These flags mirror PrefsStore booleans under the "enable_*_posts" keys. They are read from
     * preferences only when fanPostsContainer exists; otherwise the defaults shown here stay in
     * place.
     */
    private boolean fanPostsEnabled = true;
    private boolean newsEnabled = true;
    private boolean videoEnabled = true;
    private boolean twitterEnabled = true;
    private boolean scoringEnabled = true;
    private boolean instagramEnabled = true;
    /**
     * Loaded from "filter_only_friends" with a default of false, so a new install starts on the
     * all-posts tab.
     */
    private boolean onlyFriendsFilter = false;
    private boolean predictEnabled = true;

    /**
     * Each row view below is inflated once per onCreateView and is detached and reattached on
     * every rebuild. A View can have only one parent, so a row must be removed from its old
     * container before it is added again.
     */
    private View nationalTeamItem;
    private View actvItem;
    private View newsItem;
    private View videosItem;
    private View predictItem;
    private View gameDayItem;
    private View ticketsItem;
    private View seatUpgradesItem;
    private View standingsItem;
    private View galleryItem;
    private View contactItem;
    private View weatherItem;
    private View faqItem;
    private View waiverItem;
    private View partnersItem;
    private View livestreamClientItem;
    private View storeItem;
    private View gameSettingsItem;
    private View socialItem;

    private View friendsItem;
    private View notificationsItem;
    private View loginItem;
    private View logoutItem;
    private View profileItem;
    private View purchasesItem;
    private View customizeItem;
    private View notificationSettingsItem;

    /**
     * Rows that rebuildMenu adds only to adminContainer, and only for a signed-in user whose
     * categories allow them.
     */
    private View videosAdminItem;
    private View videoCarouselItem;
    private View galleryAdminItem;
    private View livestreamAdminItem;
    private View showsItem;
    private View appearancesItem;
    private View postAsAdminItem;
    private View socialLinkingItem;

    private View termsItem;
    private View privacyItem;
    private View tmtItem;
    private View autographPavilionItem;

    private View stadiumSeatingMapItem;
    private View livestreamOptionsItem;
    private View auctionsItem;

    private View sponsoredPostsItem;
    private View pushNotificationsItem;
    private View seasonSeatsItem;
    private View paymentSettingsItem;
    private View feedbackItem;
    private View transportationItem;

    /**
     * The toggle views exist only when fanPostsContainer was found in onCreateView; otherwise they
     * stay null.
     */
    private View videosToggle;
    private View fanPostsToggle;
    private View scoringToggle;
    private View newsToggle;
    private View predictToggle;

    private View twitterToggle;
    private View instagramToggle;

    /**
     * The first container is filled from GameConfig.getTicketList, the second from
     * GameConfig.getMenuItems, and the third with the fixed feedback, terms and privacy rows.
     */
    private ViewGroup firstItemContainer;
    private ViewGroup secondItemContainer;
    private ViewGroup thirdItemContainer;
    /**
     * May be null when the chosen layout has no admin container; every use is guarded.
     */
    private LinearLayout adminContainer;
    private ViewGroup customizeContainer;
    private CardView addContentCard;
    private ViewGroup fanPostsContainer;

    /**
     * True for version codes 614 and 617. It selects alternate icons, routes openWebPage to
     * GreyCupWebviewActivity and leaves the feedback row out of the third container.
     */
    private boolean isGreyCup;

    /**
     * Kept for createMenuItemWithOptions, createPlainMenuItem and createToggleButton, so it must
     * be assigned before any of them run.
     */
    private LayoutInflater inflater;
    /**
     * videoIconRes and menuItemLayoutRes are both chosen in onCreateView before the first row is
     * inflated, because every create helper reads them.
     */
    private int videoIconRes;
    private int menuItemLayoutRes;
    private TextView addContentOptionsText;
    /**
     * Shared between onPreExecute and onPostExecute of the logout task, so the dialog shown before
     * the call is the one dismissed after it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        // The dark styling applies when the platform string is "dark" or the version code is 615.
        // The create helpers repeat this same test, so a change here must be made there too.
        boolean isDarkModeClearSky = (GameConfig.getPlatform(getContext()).equals("dark")
                || GameConfig.getVersionCode(getContext()) == 615L);
        // GameConfig.getVersionCode is read twice here; only 614 and 617 set the flag.
        isGreyCup = GameConfig.getVersionCode(getContext()) == 614L
                || GameConfig.getVersionCode(getContext()) == 617L;


        int layout = R.layout.fragment_main_menu;
        // The dark variant swaps the screen layout, the row layout and the video icon together, so
        // rows and screen always share one style.
        if (isDarkModeClearSky)
        {
            layout = R.layout.fragment_main_menu_dark;
            menuItemLayoutRes = R.layout.row_main_menu_item_dark;
            videoIconRes = R.drawable.menu_icon_videos_clear_sky;
        }
        else
        {
            menuItemLayoutRes = R.layout.row_main_menu_item;
            videoIconRes = R.drawable.menu_icon_videos;
        }

        // Inflated with attachToRoot false; the fragment manager attaches the returned view
        // itself.
        View rootView = inflater.inflate(layout, container, false);
        SpotifyPlayerFragment.createWithFragment(MainMenuFragment.this);

        firstItemContainer = (ViewGroup) rootView.findViewById(R.id.main_menu_first_item_container);
        secondItemContainer = (ViewGroup) rootView.findViewById(R.id.main_menu_second_item_container);
        thirdItemContainer = (ViewGroup) rootView.findViewById(R.id.main_menu_third_item_container);
        adminContainer = (LinearLayout) rootView.findViewById(R.id.main_menu_admin_container);
        addContentCard = (CardView)rootView.findViewById(R.id.cardview_add_content);

        // Each layout variant may lack some of these text views, so every font change is guarded
        // by a null check.
        TextView txtMoreOptions = (TextView) rootView.findViewById(R.id.txt_more_options);
        if (txtMoreOptions != null)
        {
            Typeface tfMoreOptions = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
            txtMoreOptions.setTypeface(tfMoreOptions);
        }
        TextView activityTitle = (TextView) rootView.findViewById(R.id.activity_title);
        // The title gets the bold font only when the platform is "dark". Version code 615 alone
        // does not trigger it, unlike isDarkModeClearSky.
        if (activityTitle != null && GameConfig.getPlatform(getContext()).equals("dark"))
        {
            Typeface futuraBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
            activityTitle.setTypeface(futuraBold);
        }

        addContentOptionsText = (TextView) rootView.findViewById(R.id.txt_add_content_options);
        if (addContentOptionsText != null && isDarkModeClearSky)
        {
            Typeface tfMoreOptions = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-bold-opentype.otf");
            addContentOptionsText.setTypeface(tfMoreOptions);
        }

        // Rows built through createMenuItem use the primary-coloured icon circle on light layouts.
        // The third argument turns on the bottom divider, which rebuildMenu later hides on the
        // last row of each container.
        nationalTeamItem = createMenuItem(getResources().getString(R.string.main_menu_national_team), R.drawable.menu_icon_national_team, true);
        nationalTeamItem.setOnClickListener(this::onNationalTeamClicked);

        actvItem = createMenuItem(getResources().getString(R.string.main_menu_actv), R.drawable.menu_icon_actv, true);
        actvItem.setOnClickListener(this::onActvClicked);

        newsItem = createMenuItem(getResources().getString(R.string.main_menu_news), R.drawable.menu_icon_news, true);
        newsItem.setOnClickListener(this::onNewsClicked);

        // The flag is captured at creation time, so the video row opens the same list activity for
        // the whole life of this view.
        final boolean finalIsDarkModeClearSky = isDarkModeClearSky;
        videosItem = createMenuItem(getResources().getString(R.string.main_menu_videos), videoIconRes, true);
        videosItem.setOnClickListener((view) -> onVideoListClicked(finalIsDarkModeClearSky, view));

        predictItem = createMenuItem(getResources().getString(R.string.main_menu_predict_and_win), R.drawable.menu_icon_predict_and_win, true);
        predictItem.setOnClickListener(this::onPredictClicked);

        gameDayItem = createMenuItem(getResources().getString(R.string.main_menu_game_day_events), R.drawable.icon_today_events, true);
        gameDayItem.setOnClickListener(this::onGameDayClicked);

        ticketsItem = createMenuItem(getResources().getString(R.string.main_menu_tickets), R.drawable.menu_icon_tickets, true);
        ticketsItem.setOnClickListener(this::onTicketsClicked);

        // The seat-upgrades row is created without a click listener.
        seatUpgradesItem = createMenuItem(getResources().getString(R.string.main_menu_seat_upgrades), R.drawable.menu_icon_seat_upgrades, true);

        standingsItem = createMenuItem(getResources().getString(R.string.main_menu_standings), R.drawable.menu_icon_standings, true);
        standingsItem.setOnClickListener(this::onStandingsClicked);

        galleryItem = createMenuItem(getResources().getString(R.string.main_menu_gallery), R.drawable.menu_icon_gallery, true);
        galleryItem.setOnClickListener(this::onGalleryClicked);

        contactItem = createMenuItem(getResources().getString(R.string.main_menu_contact), R.drawable.menu_icon_contact, true);
        contactItem.setOnClickListener(this::onContactClicked);

        transportationItem = createMenuItem(getResources().getString(R.string.main_menu_transportation), R.drawable.menu_icon_transportation, true);
        transportationItem.setOnClickListener(this::openTransportation);

        weatherItem = createMenuItem(getResources().getString(R.string.main_menu_weather), R.drawable.menu_icon_weather, true);
        weatherItem.setOnClickListener(this::onWeatherClicked);

        faqItem = createMenuItem(getResources().getString(R.string.main_menu_faq), R.drawable.menu_icon_faq, true);
        faqItem.setOnClickListener(this::onFaqClicked);

        waiverItem = createMenuItem(getResources().getString(R.string.main_menu_waiver), R.drawable.menu_icon_waiver, true);
        waiverItem.setOnClickListener(this::onWaiverClicked);

        partnersItem = createMenuItem(getResources().getString(R.string.main_menu_partners), R.drawable.menu_icon_friends, true);
        partnersItem.setOnClickListener(this::onPartnersClicked);

        livestreamClientItem = createMenuItem(getResources().getString(R.string.main_menu_livestream_client), R.drawable.menu_icon_actv, true);
        livestreamClientItem.setOnClickListener(this::onLivestreamClientClicked);
        // The live badge inside the livestream row gets the light font, and the second argument
        // keeps whatever style, such as bold, the layout gave it.
        TextView txtLivestreamFan = (TextView) livestreamClientItem.findViewById(R.id.txt_live);
        if (txtLivestreamFan != null)
        {
            Typeface futuraLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");
            txtLivestreamFan.setTypeface(futuraLight, txtLivestreamFan.getTypeface().getStyle());
        }

        socialItem = createMenuItem(getResources().getString(R.string.tab_social), R.drawable.tab_icon_social, true);
        socialItem.setOnClickListener(this::onSocialClicked);

        // Account rows use createPlainMenuItem, which hides the icon on dark layouts and forces a
        // normal text style.
        friendsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_friends), R.drawable.menu_icon_friends, true);
        friendsItem.setOnClickListener(this::onFriendsClicked);

        notificationsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_notifications), isGreyCup ? R.drawable.menu_icon_notifications_grey_cup : R.drawable.menu_icon_notifications, true);
        notificationsItem.setOnClickListener(this::onNotificationsClicked);

        // Login and logout rows share one icon, which varies only with isGreyCup.
        int loginLogoutDrawableRes = isGreyCup ? R.drawable.menu_icon_login_logout_grey_cup : R.drawable.menu_icon_login_logout;
        loginItem = createPlainMenuItem(getResources().getString(R.string.main_menu_login_signup), loginLogoutDrawableRes, true);
        loginItem.setOnClickListener(this::onLoginClicked);

        logoutItem = createPlainMenuItem(getResources().getString(R.string.main_menu_logout), loginLogoutDrawableRes, true);
        logoutItem.setOnClickListener(this::onLogoutClicked);

        customizeItem = createPlainMenuItem("Customize your timeline", R.drawable.menu_icon_customize, true);
        customizeItem.setOnClickListener((view) -> {
        });

        notificationSettingsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_notification_settings), isGreyCup ? R.drawable.menu_icon_notification_settings_grey_cup : R.drawable.menu_icon_notification_settings, true);
        notificationSettingsItem.setOnClickListener(this::onNotificationSettingsClicked);

        profileItem = createPlainMenuItem(getResources().getString(R.string.main_menu_profile), R.drawable.menu_icon_profile, true);
        profileItem.setOnClickListener(this::onProfileClicked);

        purchasesItem = createPlainMenuItem(getResources().getString(R.string.main_menu_purchases), R.drawable.menu_icon_purchases, true);
        purchasesItem.setOnClickListener(this::onPurchasesClicked);

        seasonSeatsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_season_seats_account_manager), R.drawable.menu_icon_tickets, true);
        seasonSeatsItem.setOnClickListener(this::onSeasonSeatsClicked);

        paymentSettingsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_payment_settings), R.drawable.menu_icon_payment_settings, true);
        paymentSettingsItem.setOnClickListener(this::onPaymentSettingsClicked);

        // Created with createMenuItem, unlike the other admin rows, so it keeps the standard icon
        // circle instead of the charcoal one.
        livestreamAdminItem = createMenuItem(getResources().getString(R.string.main_menu_livestream_admin), R.drawable.menu_icon_actv, true);
        livestreamAdminItem.setOnClickListener(this::onLivestreamAdminClicked);

        gameSettingsItem = createPlainMenuItem(getResources().getString(R.string.main_menu_admin_settings), R.drawable.menu_icon_notification_settings, true);
        gameSettingsItem.setOnClickListener(this::onAdminSettingsClicked);

        // createLinkItem builds the same row as createPlainMenuItem; these three rows go into the
        // third container.
        feedbackItem = createLinkItem(getResources().getString(R.string.main_menu_feedback), R.drawable.menu_icon_feedback, true);
        feedbackItem.setOnClickListener(this::onFeedbackClicked);

        termsItem = createLinkItem(getResources().getString(R.string.main_menu_terms_of_use), R.drawable.menu_icon_terms, true);
        termsItem.setOnClickListener(this::onTermsClicked);

        int privacyDrawableRes = isGreyCup ? R.drawable.menu_icon_privacy_grey_cup : R.drawable.menu_icon_privacy;
        privacyItem = createLinkItem(getResources().getString(R.string.main_menu_privacy_policy), privacyDrawableRes, true);
        privacyItem.setOnClickListener(this::onPrivacyClicked);

        showsItem = createMenuItem(getResources().getString(R.string.shows), R.drawable.menu_icon_shows, true);
        showsItem.setOnClickListener(this::onConcertsClicked);
        appearancesItem = createMenuItem(getResources().getString(R.string.events), R.drawable.menu_icon_appearances, true);
        appearancesItem.setOnClickListener(this::onEventsClicked);

        galleryAdminItem = createMenuItem(getResources().getString(R.string.main_menu_gallery), R.drawable.menu_icon_gallery, true);
        galleryAdminItem.setOnClickListener(this::onCreateGalleryClicked);

        // The final true passes clearSkyGrey, so on light layouts styleMenuItem gives these admin
        // rows the charcoal icon circle and normal-weight titles.
        postAsAdminItem = createMenuItemWithOptions(getResources().getString(R.string.btn_post_memory), R.drawable.menu_icon_post_memory, true, true);
        postAsAdminItem.setOnClickListener(this::onPostMemoryClicked);
        videosAdminItem = createMenuItemWithOptions(getResources().getString(R.string.videos), videoIconRes, true, true);
        videosAdminItem.setOnClickListener(this::onVideoAdminClicked);
        videoCarouselItem = createMenuItemWithOptions(getResources().getString(R.string.carousel), R.drawable.menu_icon_carousel, true, true);
        videoCarouselItem.setOnClickListener(this::onCarouselAdminClicked);
        socialLinkingItem = createMenuItemWithOptions(getResources().getString(R.string.social_linking), R.drawable.menu_icon_social_linking, true, true);
        socialLinkingItem.setOnClickListener(this::onSocialLinkingClicked);

        tmtItem = createMenuItem(getResources().getString(R.string.the_money_team), R.drawable.menu_icon_tmt, true);
        tmtItem.setOnClickListener(this::onTmtClicked);
        stadiumSeatingMapItem = createPlainMenuItem(getResources().getString(R.string.main_menu_stadium_seating_map), R.drawable.icon_today_events, true);
        stadiumSeatingMapItem.setOnClickListener(this::onSeatingMapClicked);
        // The auctions row opens PromotionsListActivity through onPromotionsClicked.
        auctionsItem = createMenuItem(getResources().getString(R.string.auctions), R.drawable.nav_tab_menu_auction_reg, true);
        auctionsItem.setOnClickListener(this::onPromotionsClicked);

        sponsoredPostsItem = createMenuItemWithOptions(getResources().getString(R.string.sponsored_posts), R.drawable.menu_icon_sponsored_posts, true, true);
        // The sponsored-posts row is wired to onAppearancesClicked, which opens the admin list
        // with type "sponsored_post".
        sponsoredPostsItem.setOnClickListener(this::onAppearancesClicked);
        pushNotificationsItem = createMenuItemWithOptions(getResources().getString(R.string.push_notifications), R.drawable.menu_icon_notifications, true, true);
        pushNotificationsItem.setOnClickListener(this::onPushNotificationsClicked);
        // The store row is wired to onPromotionsAdminClicked, which opens the admin list with type
        // "promotions".
        storeItem = createMenuItem(getResources().getString(R.string.main_menu_store), R.drawable.tab_icon_shop, true);
        storeItem.setOnClickListener(this::onPromotionsAdminClicked);

        autographPavilionItem = createMenuItem(getResources().getString(R.string.main_menu_autograph_pavilion), R.drawable.icon_privacy_members, true);
        autographPavilionItem.setOnClickListener(this::onAutographClicked);

        livestreamOptionsItem = createMenuItem(getResources().getString(R.string.main_menu_livestream_options), R.drawable.menu_icon_notification_settings, true);
        livestreamOptionsItem.setOnClickListener(this::onLivestreamOptionsClicked);

        customizeContainer = (ViewGroup) rootView.findViewById(R.id.customize_container);
        fanPostsContainer = (ViewGroup) rootView.findViewById(R.id.fan_posts_container);
        // timeline customization is only offered for version code 528
        if (GameConfig.getVersionCode(getContext()) != 528L)
        {
            // Both containers are dropped only when the layout actually has the customize section.
            // Once they are null, the toggle setup below and the customize and fan-post steps in
            // rebuildMenu are all skipped.
            if (rootView.findViewById(R.id.customize_main_layout) != null)
            {
                rootView.findViewById(R.id.customize_main_layout).setVisibility(View.GONE);
                fanPostsContainer = customizeContainer = null;
            }
        }
        // Each toggle reads its saved preference first and then builds its view in that state, so
        // what is on screen matches what is stored.
        if (fanPostsContainer != null)
        {
            fanPostsEnabled = PrefsStore.getBoolean(getActivity(), "enable_fan_posts", true);
            fanPostsToggle = createToggleButton("Fan Posts", fanPostsEnabled);
            fanPostsToggle.setOnClickListener(this::onFanPostsToggled);

            // When sound is disabled, fan posts are forced off and false is saved again. This
            // overwrites any earlier user choice each time the view is created.
            if (!GameConfig.isSoundEnabled(getContext()))
            {
                fanPostsContainer.setVisibility(View.GONE);
                fanPostsToggle.setVisibility(View.GONE);
                fanPostsEnabled = false;
                PrefsStore.putBoolean(getActivity(), "enable_fan_posts", fanPostsEnabled);
            }

            scoringEnabled = PrefsStore.getBoolean(getActivity(), "enable_scoring_posts", true);
            scoringToggle = createToggleButton(getResources().getString(R.string.scoring), scoringEnabled);
            scoringToggle.setOnClickListener(this::onScoringToggled);

            newsEnabled = PrefsStore.getBoolean(getActivity(), "enable_news_posts", true);
            newsToggle = createToggleButton(getResources().getString(R.string.news), newsEnabled);
            newsToggle.setOnClickListener(this::onNewsToggled);

            videoEnabled = PrefsStore.getBoolean(getActivity(), "enable_video_posts", true);
            videosToggle = createToggleButton(getResources().getString(R.string.videos), videoEnabled);
            videosToggle.setOnClickListener(this::onVideosToggled);

            twitterEnabled = PrefsStore.getBoolean(getActivity(), "enable_twitter_posts", true);
            twitterToggle = createToggleButton(getResources().getString(R.string.twitter), twitterEnabled);
            twitterToggle.setOnClickListener(this::onTwitterToggled);

            instagramEnabled = PrefsStore.getBoolean(getActivity(), "enable_instagram_posts", true);
            instagramToggle = createToggleButton(getResources().getString(R.string.instagram), instagramEnabled);
            instagramToggle.setOnClickListener(this::onInstagramToggled);

            predictEnabled = PrefsStore.getBoolean(getActivity(), "enable_predict_posts", true);
            predictToggle = createToggleButton(getResources().getString(R.string.main_menu_predict_and_win), predictEnabled);
            predictToggle.setOnClickListener(this::onPredictToggled);

            // The saved filter is applied to the two tabs before their listeners are attached, so
            // the highlighted tab matches the stored preference from the first frame.
            onlyFriendsFilter = PrefsStore.getBoolean(getActivity(), "filter_only_friends", false);

            setFilterSelected(onlyFriendsFilter);

            // Both tabs share onFilterClicked, which tells them apart by view id.
            fanPostsContainer.findViewById(R.id.filter_include_all_posts).setOnClickListener(this::onFilterClicked);
            fanPostsContainer.findViewById(R.id.filter_include_only_friends).setOnClickListener(this::onFilterClicked);


        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebuilding on every resume means a sign-in or sign-out in another activity changes the
        // menu when the user returns.
        rebuildMenu();
    }

    /**
     * Rows are chosen from the current session. Signed-in users get GameConfig lists requested
     * with true plus admin rows allowed by their categories; guests get lists requested with false
     * and no admin section. Dividers are then adjusted for the first and last rows, and fan-post
     * visibility is reapplied.
     */
    public void rebuildMenu()
    {
        List<String> items;
        List<String> secondaryItems;

        // Clearing all three containers first detaches every reused row. Without this, re-adding a
        // row still attached to a container would throw IllegalStateException.
        firstItemContainer.removeAllViewsInLayout();
        secondItemContainer.removeAllViewsInLayout();
        thirdItemContainer.removeAllViewsInLayout();

        // Toggles are re-added in a fixed order: twitter, fan posts, scoring, news, videos,
        // instagram. Scoring appears only when the app key is "game". This step relies on the
        // toggles existing, which holds when fanPostsContainer was present alongside
        // customizeContainer.
        if (customizeContainer != null)
        {
            customizeContainer.removeAllViews();
            customizeContainer.addView(twitterToggle);
            customizeContainer.addView(fanPostsToggle);
            if (GameConfig.getAppKey(getActivity()).equals("game"))
            {
                customizeContainer.addView(scoringToggle);
            }
            customizeContainer.addView(newsToggle);
            customizeContainer.addView(videosToggle);
            customizeContainer.addView(instagramToggle);
        }

        // A user counts as signed in when the user id is non-zero and the session string is not
        // exactly "nobody". Both checks must pass.
        if (MySeatApiClient.getInstance(getContext()).getUserId() != 0
                && !MySeatApiClient.getInstance(getContext()).getSession().equals("nobody"))
        {
            items = GameConfig.getTicketList(getActivity(), true);
            secondaryItems = GameConfig.getMenuItems(getActivity(), true);

            // Only the settings, concerts and appearances rows increase this count; it later
            // becomes the index where the post-as-admin row is inserted.
            int categoriesCount = 0;
            if (adminContainer != null)
            {
                adminContainer.removeAllViews();
                // The settings row needs a non-empty category list and version code 528. Any
                // non-empty list qualifies, even one without a matching category name.
                if (MySeatApiClient.getInstance(getContext()).getCategories() != null
                        && MySeatApiClient.getInstance(getContext()).getCategories().size() > 0
                        && GameConfig.getVersionCode(getContext()) == 528L)
                {
                    adminContainer.addView(gameSettingsItem);
                    categoriesCount++;
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("concerts"))
                {
                    adminContainer.addView(showsItem);
                    categoriesCount++;
                }

                if (MySeatApiClient.getInstance(getContext()).hasCategory("appearances"))
                {
                    adminContainer.addView(appearancesItem);
                    categoriesCount++;
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("gallery"))
                {
                    adminContainer.addView(galleryAdminItem);
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("videos"))
                {
                    adminContainer.addView(videosAdminItem);
                }
                // For example, with settings and concerts present but no appearances,
                // categoriesCount is 2. If the gallery row is already at index 2, the post row is
                // inserted at 2 and gallery moves to 3.
                if (MySeatApiClient.getInstance(getContext()).hasCategory("post_as_admin"))
                {
                    // placed right after the settings, concerts and appearances entries
                    adminContainer.addView(postAsAdminItem, categoriesCount);
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("carousel_items"))
                {
                    adminContainer.addView(videoCarouselItem);
                }
                // Social linking needs both the category and GameConfig.isAnalyticsEnabled; having
                // the category alone adds nothing.
                if (MySeatApiClient.getInstance(getContext()).hasCategory("social_linking"))
                {
                    if (GameConfig.isAnalyticsEnabled(getContext()))
                        adminContainer.addView(socialLinkingItem);
                }
                // The livestream category adds two rows, the admin stream row and the options row.
                if (MySeatApiClient.getInstance(getContext()).hasCategory("livestream"))
                {
                    adminContainer.addView(livestreamAdminItem);
                    adminContainer.addView(this.livestreamOptionsItem);
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("sponsored_posts"))
                {
                    adminContainer.addView(sponsoredPostsItem);
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("push_notifications"))
                {
                    adminContainer.addView(pushNotificationsItem);
                }
                if (MySeatApiClient.getInstance(getContext()).hasCategory("promotions"))
                {
                    adminContainer.addView(storeItem);
                }
                // The add-content label and card are shown only when at least one admin row was
                // added. The first admin row also gets its top divider so the group reads as a
                // separate section.
                if (adminContainer.getChildCount() > 0)
                {
                    adminContainer.getChildAt(0).findViewById(R.id.menu_item_divider_top).setVisibility(View.VISIBLE);
                    if (addContentOptionsText!=null)
                    {
                        addContentOptionsText.setVisibility(View.VISIBLE);
                    }
                    if (addContentCard!=null)
                    {
                        addContentCard.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        else
        {
            // Guest branch: the admin rows are removed and the add-content label and card are
            // hidden, undoing whatever a signed-in rebuild showed.
            items = GameConfig.getTicketList(getActivity(), false);
            secondaryItems = GameConfig.getMenuItems(getActivity(), false);
            if (adminContainer != null)
            {
                adminContainer.removeAllViews();
            }
            if (addContentOptionsText!=null)
            {
                addContentOptionsText.setVisibility(View.GONE);
            }
            if (addContentCard!=null)
            {
                addContentCard.setVisibility(View.GONE);
            }
        }

        // Keys with no matching row return null from findMenuItem and are skipped. A key repeated
        // within or across the two lists would add one view twice and throw.
        for (String item : items)
        {
            View menuItem = findMenuItem(item);
            if (menuItem != null)
            {
                firstItemContainer.addView(menuItem);
            }
        }
        // Every row is created with its bottom divider visible, so only the last row's divider is
        // hidden. With 3 rows that is the child at index 2.
        if (firstItemContainer.getChildCount() > 0)
        {
            firstItemContainer.getChildAt(firstItemContainer.getChildCount() - 1).findViewById(R.id.menu_item_divider).setVisibility(View.GONE);
        }
        for (String item : secondaryItems)
        {
            View menuItem = findMenuItem(item);
            if (menuItem != null)
            {
                secondItemContainer.addView(menuItem);
            }
        }
        if (secondItemContainer.getChildCount() > 0)
        {
            // The second group also shows a top divider on its first row to separate it from the
            // first group.
            secondItemContainer.getChildAt(secondItemContainer.getChildCount() - 1).findViewById(R.id.menu_item_divider).setVisibility(View.GONE);
            secondItemContainer.getChildAt(0).findViewById(R.id.menu_item_divider_top).setVisibility(View.VISIBLE);
        }

        // For isGreyCup the third group is terms and privacy only; otherwise feedback comes first,
        // for three rows.
        if (!isGreyCup)
        {
            thirdItemContainer.addView(findMenuItem("feedback"));
        }
        thirdItemContainer.addView(findMenuItem("terms_of_use"));
        thirdItemContainer.addView(findMenuItem("privacy_policy"));
        if (thirdItemContainer.getChildCount() > 0)
        {
            thirdItemContainer.getChildAt(thirdItemContainer.getChildCount() - 1).findViewById(R.id.menu_item_divider).setVisibility(View.GONE);
        }

        // Visibility is reapplied from fanPostsEnabled, which may have been changed by the toggle
        // or forced off in onCreateView.
        if (fanPostsContainer != null)
        {
            if (fanPostsEnabled)
            {
                fanPostsContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                fanPostsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a configuration key to its prebuilt row view. The "livestream" key also records the
     * row's live badge container, and any unknown key returns null.
     */
    private View findMenuItem(String key)
    {
        View item;
        switch (key)
        {
            case "national_team":
                item = nationalTeamItem;
                break;
            case "actv":
                item = actvItem;
                break;
            case "videos":
                item = videosItem;
                break;
            case "news":
                item = newsItem;
                break;
            case "predict_and_win":
                item = predictItem;
                break;
            case "game_day_events":
                item = gameDayItem;
                break;
            case "tickets":
                item = ticketsItem;
                break;
            case "seat_upgrades":
                item = seatUpgradesItem;
                break;
            case "standings":
                item = standingsItem;
                break;
            case "gallery":
                item = galleryItem;
                break;
            case "contact":
                item = contactItem;
                break;
            case "transportation":
                item = transportationItem;
                break;
            case "weather":
                item = weatherItem;
                break;
            case "faq":
                item = faqItem;
                break;
            case "autograph_pavilion":
                item = autographPavilionItem;
                break;
            case "friends":
                item = friendsItem;
                break;
            case "notifications":
                item = notificationsItem;
                break;
            case "login":
                item = loginItem;
                break;
            case "logout":
                item = logoutItem;
                break;
            case "waiver":
                item = waiverItem;
                break;
            case "admin_settings":
                item = gameSettingsItem;
                break;
            case "terms_of_use":
                item = termsItem;
                break;
            case "privacy_policy":
                item = privacyItem;
                break;
            case "tmt":
                item = tmtItem;
                break;
            case "livestream":
                item = livestreamClientItem;
                // Side effect: showLiveStreamItem and hideLiveStreamItem can act on the badge only
                // after this case has run at least once.
                View liveItem = livestreamClientItem.findViewById(R.id.container_live);
                liveStreamContainer = liveItem;
                break;
            case "feedback":
                item = feedbackItem;
                break;
            case "stadium_seating_map":
                item = stadiumSeatingMapItem;
                break;
            case "auctions":
                item = auctionsItem;
                break;
            case "partners":
                item = partnersItem;
                break;
            case "profile":
                item = profileItem;
                break;
            case "purchases":
                item = purchasesItem;
                break;
            case "season_seats_account_manager":
                item = seasonSeatsItem;
                break;
            case "payment_settings":
                item = paymentSettingsItem;
                break;
            case "social":
                item = socialItem;
                break;
            case "notification_settings":
                item = notificationSettingsItem;
                break;
            // Unknown keys are logged rather than thrown, so a misspelled key in a GameConfig list
            // simply drops that row.
            default:
                item = null;
                Log.e(TAG, "Menu item does not exist: " + key);
                break;
        }

        return item;
    }

    /**
     * Switches the icon circle to the charcoal background and sets the title to a normal style in
     * the default family. It returns the same view it was given.
     */
    private View styleMenuItem(View menuItem)
    {
        menuItem.findViewById(R.id.menu_item_icon_container).setBackground(getActivity().getResources().getDrawable(R.drawable.circular_charcoal_bg));
        TextView title = (TextView) menuItem.findViewById(R.id.menu_item_title);
        title.setTypeface(null, Typeface.NORMAL);
        return menuItem;
    }

    private void onSocialClicked(View view)
    {
        // FragmentWrapperActivity chooses its content from the "fragment_type" extra; here that is
        // "social".
        Intent socialIntent = new Intent(getActivity(), FragmentWrapperActivity.class);
        socialIntent.putExtra("fragment_type", "social");
        startActivity(socialIntent);
    }

    private void onFriendsClicked(View view)
    {
        // The session check ignores case. For a "nobody" session the tap does nothing.
        if (!MySeatApiClient.getInstance(getActivity()).getSession().equalsIgnoreCase("nobody"))
        {
            Intent friendIntent = new Intent(getActivity(), FriendsActivity.class);
            friendIntent.putExtra("user_id", MySeatApiClient.getInstance(getActivity()).getUserId());
            startActivity(friendIntent);
        }
    }

    private void onLoginClicked(View view)
    {
        Intent loginSignupIntent = new Intent(getActivity(), LoginSignupActivity.class);
        // The "requestCode" value travels as an extra; the activity is started normally, not for a
        // result.
        loginSignupIntent.putExtra("requestCode", 1);
        startActivity(loginSignupIntent);
    }

    private void onLogoutClicked(View view)
    {
        // The logout call runs on a background thread while a progress dialog covers the screen.
        // The menu is rebuilt only after that call returns.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                MySeatApiClient.getInstance(getActivity()).logout();
                return null;
            }

            @Override
            public void onPreExecute()
            {
                progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.logging_out));
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // By the time rebuildMenu runs, the logout has finished, so it takes the guest
                // branch if logout cleared the user id or set the session to "nobody".
                progressDialog.dismiss();
                rebuildMenu();
            }
        }.execute();
    }

    private void onNewsClicked(View view)
    {
        startActivity(new Intent(getActivity(), NewsListActivity.class));
    }

    private void onVideoListClicked(boolean isClearSkyDark, View view)
    {
        Intent videoIntent;
        // The flag was captured in onCreateView, so dark layouts open MeredithVideoListActivity
        // and all others open VideoListActivity.
        if (isClearSkyDark)
        {
            videoIntent = new Intent(getActivity(), MeredithVideoListActivity.class);
        }
        else
        {
            videoIntent = new Intent(getActivity(), VideoListActivity.class);
        }
        startActivity(videoIntent);
    }

    private void onNationalTeamClicked(View view)
    {
        startActivity(new Intent(getActivity(), NationalTeamActivity.class));
    }

    private void onTicketsClicked(View view)
    {
        // The string returned by GameConfig.getGroupId is passed as the "URL" extra to
        // GenericWebviewActivity.
        String ticketUrl = GameConfig.getGroupId(getActivity());
        Intent getTransferSeatUri = new Intent(getActivity(), GenericWebviewActivity.class);
        getTransferSeatUri.putExtra("URL", ticketUrl);
        startActivity(getTransferSeatUri);
    }

    private void onContactClicked(View view)
    {
        // The contact, weather and FAQ rows each pass a different GameConfig string as the URL to
        // openWebPage, with a localized title.
        openWebPage(GameConfig.getCurrency(getActivity()), getString(R.string.main_menu_contact));
    }

    private void onWeatherClicked(View view)
    {
        openWebPage(GameConfig.getSkinName(getContext()), getString(R.string.main_menu_weather));
    }

    private void onFaqClicked(View view)
    {
        openWebPage(GameConfig.getClientId(getActivity()), getString(R.string.main_menu_faq));
    }

    private void onWaiverClicked(View view)
    {
        // Signed-in users go straight to the waiver. Guests get a dialog whose positive button
        // opens login and whose cancel button just closes it.
        if (!MySeatApiClient.getInstance(getActivity()).getSession().equalsIgnoreCase("nobody"))
        {
            startActivity(new Intent(getActivity(), WaiverActivity.class));
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Login")
                    .setMessage(getResources().getString(R.string.login_message))
                    .setPositiveButton("Login", this::onLoginDialogConfirmed)
                    .setNegativeButton("Cancel", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void onLoginDialogConfirmed(DialogInterface dialogInterface, int i)
    {
        // Builds the same login intent as onLoginClicked, but from getContext because it runs from
        // a dialog callback.
        Intent loginSignupIntent = new Intent(getContext(), LoginSignupActivity.class);
        loginSignupIntent.putExtra("requestCode", 1);
        startActivity(loginSignupIntent);
    }

    /**
     * Uses a fixed page address and goes through openWebPage, so isGreyCup decides which webview
     * opens it.
     */
    private void onPartnersClicked(View view)
    {
        openWebPage("http://www.eventsite.example/partners/?template=mobile", getString(R.string.main_menu_partners));
    }

    private void onTmtClicked(View view)
    {
        // Always opens GenericWebviewActivity with a URL from string resources. It bypasses
        // openWebPage, so isGreyCup has no effect here.
        Intent tmtIntent = new Intent(getActivity(), GenericWebviewActivity.class);
        tmtIntent.putExtra("URL", getResources().getString(R.string.url_tmt));
        startActivity(tmtIntent);
    }

    private void onStandingsClicked(View view)
    {
        startActivity(new Intent(getActivity(), StandingsActivity.class));
    }

    private void onNotificationSettingsClicked(View view)
    {
        startActivity(new Intent(getActivity(), NotificationSettingsActivity.class));
    }

    private void onGalleryClicked(View view)
    {
        startActivity(new Intent(getActivity(), GalleryActivity.class));
    }

    private void onAdminSettingsClicked(View view)
    {
        startActivity(new Intent(getActivity(), AdminSettingsActivity.class));
    }

    private void onConcertsClicked(View view)
    {
        // The concert, event, sponsored-post, video, carousel, push-notification and promotion
        // admin handlers all open AdminContentListActivity; only the "type" extra differs.
        Intent concertIntent = new Intent(getActivity(), AdminContentListActivity.class);
        concertIntent.putExtra("type", "concert");
        startActivity(concertIntent);
    }

    private void onEventsClicked(View view)
    {
        Intent eventsIntent = new Intent(getActivity(), AdminContentListActivity.class);
        eventsIntent.putExtra("type", "appearance");
        startActivity(eventsIntent);
    }

    private void onAppearancesClicked(View view)
    {
        Intent sponsoredPostIntent = new Intent(getActivity(), AdminContentListActivity.class);
        sponsoredPostIntent.putExtra("type", "sponsored_post");
        startActivity(sponsoredPostIntent);
    }

    private void onCreateGalleryClicked(View view)
    {
        startActivity(new Intent(getActivity(), CreateGalleryItemActivity.class));
    }

    private void onLivestreamAdminClicked(View view)
    {
        startActivity(new Intent(getActivity(), AdminLiveStreamActivity.class));
    }

    private void onPostMemoryClicked(View view)
    {
        Intent postIntent = new Intent(getActivity(), AddMemoryActivity.class);
        // The event id is sent only when the stored last seat id is positive; otherwise
        // AddMemoryActivity gets no "event_id" extra. "post_as_owner" is always true.
        if (GameConfig.getLastSeatId(getContext()) > 0)
        {
            postIntent.putExtra("event_id", GameConfig.getLastSeatId(getContext()));
        }
        postIntent.putExtra("post_as_owner", true);
        startActivity(postIntent);
    }

    private void onSeatingMapClicked(View view)
    {
        startActivity(new Intent(getActivity(), StadiumSeatingMapActivity.class));
    }

    private void onSeasonSeatsClicked(View view)
    {
        // Sent as an ACTION_VIEW intent, so the system picks an app to open the URL instead of an
        // in-app webview.
        String seasonSeatsUrl = GameConfig.getSeasonSeatsUrl(getActivity());
        Intent sseatsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(seasonSeatsUrl));
        startActivity(sseatsIntent);
    }

    private void onPurchasesClicked(View view)
    {
        startActivity(new Intent(getActivity(), PurchasesActivity.class));
    }

    private void onGameDayClicked(View view)
    {
        Intent getStadiumItems = new Intent(getActivity(), StadiumItemsActivity.class);
        // The category is sent as a HashMap, which is Serializable. The cast to MainActivity
        // requires this fragment to be hosted by MainActivity, or it throws ClassCastException.
        HashMap<String, Object> gameDayCategory = new HashMap<String, Object>();
        gameDayCategory.put("icon", R.drawable.icon_today_events);
        gameDayCategory.put("title", getResources().getString(R.string.game_day_events));
        gameDayCategory.put("category", "gameday");
        getStadiumItems.putExtra("category", gameDayCategory);
        getStadiumItems.putExtra("event", (Parcelable) ((MainActivity) getActivity()).getActiveEvent());
        startActivity(getStadiumItems);
    }

    private void onAutographClicked(View view)
    {
        // The analytics event is logged before the webview starts, so it is recorded even if the
        // activity fails to open.
        Analytics.tracker.logEvent("Autograph Pavilion");
        Intent autographIntent = new Intent(getActivity(), GenericWebviewActivity.class);
        autographIntent.putExtra("URL", "https://collectorshow.example/autograph-guests/");
        startActivity(autographIntent);
    }

    private void onPredictClicked(View view)
    {
        Intent predictIntent = new Intent(getActivity(), PredictionListActivity.class);
        startActivity(predictIntent);
    }

    /**
     * Tapping "only friends" gives true and tapping "all posts" gives false. The tabs are
     * repainted first and the choice is then saved under "filter_only_friends".
     */
    public void onFilterClicked(View view)
    {
        boolean onlyFriendsIsNowEnabled = (view.getId() == R.id.filter_include_only_friends);

        setFilterSelected(onlyFriendsIsNowEnabled);
        PrefsStore.putBoolean(getActivity(), "filter_only_friends", onlyFriendsIsNowEnabled);
    }

    private void setFilterSelected(boolean onlyFriendsIsNowEnabled)
    {
        // Skipped when fanPostsContainer is null. The selected tab gets the pressed background and
        // white text, and the other tab gets the plain background and theme colour.
        if (fanPostsContainer != null)
        {
            TextView filterIncludeAll = ((TextView) fanPostsContainer.findViewById(R.id.filter_include_all_posts));
            TextView filterIncludeFriends = ((TextView) fanPostsContainer.findViewById(R.id.filter_include_only_friends));
            if (onlyFriendsIsNowEnabled)
            {
                filterIncludeAll.setBackgroundResource(R.drawable.white_tab_left);
                filterIncludeAll.setTextColor(getResources().getColor(R.color.theme_primary));
                filterIncludeFriends.setBackgroundResource(R.drawable.white_tab_right_pressed);
                filterIncludeFriends.setTextColor(getResources().getColor(R.color.white));
            }
            else
            {
                filterIncludeAll.setBackgroundResource(R.drawable.white_tab_left_pressed);
                filterIncludeAll.setTextColor(getResources().getColor(R.color.white));
                filterIncludeFriends.setBackgroundResource(R.drawable.white_tab_right);
                filterIncludeFriends.setTextColor(getResources().getColor(R.color.theme_primary));
            }
        }
    }

    /**
     * Each toggle handler flips its flag, repaints the view through setToggleState and saves the
     * new value, so screen, field and preference stay in step.
     */
    private void onPredictToggled(View view)
    {
        predictEnabled = !predictEnabled;
        setToggleState(view, predictEnabled);

        PrefsStore.putBoolean(getActivity(), "enable_predict_posts", predictEnabled);
    }

    private void onFanPostsToggled(View view)
    {
        fanPostsEnabled = !fanPostsEnabled;
        setToggleState(view, fanPostsEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_fan_posts", fanPostsEnabled);

        // Unlike the other toggles, this one also shows or hides the fan-post filter section
        // immediately instead of waiting for the next rebuild.
        if (fanPostsEnabled)
        {
            fanPostsContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            fanPostsContainer.setVisibility(View.GONE);
        }
    }

    private void onNewsToggled(View view)
    {
        newsEnabled = !newsEnabled;
        setToggleState(view, newsEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_news_posts", newsEnabled);
    }

    private void onVideosToggled(View view)
    {
        videoEnabled = !videoEnabled;
        setToggleState(view, videoEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_video_posts", videoEnabled);
    }

    private void onTwitterToggled(View view)
    {
        twitterEnabled = !twitterEnabled;
        setToggleState(view, twitterEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_twitter_posts", twitterEnabled);
    }

    private void onScoringToggled(View view)
    {
        scoringEnabled = !scoringEnabled;
        setToggleState(view, scoringEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_scoring_posts", scoringEnabled);
    }

    private void onInstagramToggled(View view)
    {
        instagramEnabled = !instagramEnabled;
        setToggleState(view, instagramEnabled);
        PrefsStore.putBoolean(getActivity(), "enable_instagram_posts", instagramEnabled);
    }

    private void setToggleState(View toggleButton, boolean enabled)
    {
        // Any toggle, in either direction, sets "timeline_needs_refresh" to true for whatever
        // reads that preference later.
        PrefsStore.putBoolean(getActivity(), "timeline_needs_refresh", true);
        // The enabled and disabled subviews each have their own icon; only the visible one is
        // re-tinted, using the on-primary colour for enabled and the theme colour for disabled.
        if (enabled)
        {
            toggleButton.findViewById(R.id.customize_toggle_enabled).setVisibility(View.VISIBLE);
            toggleButton.findViewById(R.id.customize_toggle_disabled).setVisibility(View.GONE);

            final ImageView icon = (ImageView) toggleButton.findViewById(R.id.customize_toggle_enabled_icon);
            Drawable drawable = DrawableTinter.tint(icon.getDrawable(), getActivity().getResources().getColor(R.color.text_on_primary));
            icon.setImageDrawable(drawable);
        }
        else
        {
            toggleButton.findViewById(R.id.customize_toggle_enabled).setVisibility(View.GONE);
            toggleButton.findViewById(R.id.customize_toggle_disabled).setVisibility(View.VISIBLE);

            final ImageView icon = (ImageView) toggleButton.findViewById(R.id.customize_toggle_disabled_icon);
            Drawable drawable = DrawableTinter.tint(icon.getDrawable(), getActivity().getResources().getColor(R.color.theme_primary));
            icon.setImageDrawable(drawable);
        }
    }

    private void onActvClicked(View view)
    {
        // Logs an analytics event, then opens a URL from string resources directly in
        // GenericWebviewActivity.
        Analytics.tracker.logEvent("ACtv From More");
        Intent actvIntent = new Intent(getActivity(), GenericWebviewActivity.class);
        actvIntent.putExtra("URL", getResources().getString(R.string.actv_url));
        startActivity(actvIntent);
    }

    private void onTermsClicked(View view)
    {
        // The terms row opens the GameConfig.getChannelId value and the privacy row the
        // GameConfig.getShareUrl value, both in GenericWebviewActivity regardless of isGreyCup.
        String termsUrl = GameConfig.getChannelId(getActivity());
        Intent termsIntent = new Intent(getActivity(), GenericWebviewActivity.class);
        termsIntent.putExtra("URL", termsUrl);
        startActivity(termsIntent);
    }

    private void onPrivacyClicked(View view)
    {
        String privacyUrl = GameConfig.getShareUrl(getActivity());
        Intent privacyIntent = new Intent(getActivity(), GenericWebviewActivity.class);
        privacyIntent.putExtra("URL", privacyUrl);
        startActivity(privacyIntent);
    }

    private void onPaymentSettingsClicked(View view)
    {
        Intent paymentSettingsIntent = new Intent(getActivity(), PaymentSettingsActivity.class);
        startActivity(paymentSettingsIntent);
    }

    private void onFeedbackClicked(View view)
    {
        // ACTION_SEND with type "message/rfc822" limits the chooser to email-capable apps. The
        // single recipient is the string from GameConfig.getChatUrl, with a fixed subject.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{GameConfig.getChatUrl(getActivity())});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback (Android)");
        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    private void onVideoAdminClicked(View view)
    {
        Intent adminVideoIntent = new Intent(getActivity(), AdminContentListActivity.class);
        adminVideoIntent.putExtra("type", "video");
        startActivity(adminVideoIntent);
    }

    private void onCarouselAdminClicked(View view)
    {
        Intent getCarouselVideoIntent = new Intent(getActivity(), AdminContentListActivity.class);
        getCarouselVideoIntent.putExtra("type", "carousel");
        // Started through the host activity with request code 999, so the result is delivered to
        // the activity's onActivityResult, not to this fragment.
        getActivity().startActivityForResult(getCarouselVideoIntent, 999);
    }

    private void onSocialLinkingClicked(View view)
    {
        Intent socialLinkingIntent = new Intent(getActivity(), SocialLinkingActivity.class);
        // Sends the same "carousel" type extra as the carousel handler, but to
        // SocialLinkingActivity.
        socialLinkingIntent.putExtra("type", "carousel");
        startActivity(socialLinkingIntent);
    }

    private void onLivestreamClientClicked(View view)
    {
        Intent livestreamIntent = new Intent(getActivity(), ClientLiveStreamActivity.class);
        // Uses the same test as the settings row: any non-empty category list marks the user as
        // admin, with no version-code check.
        boolean isAdmin = MySeatApiClient.getInstance(getContext()).getCategories() != null && MySeatApiClient.getInstance(getContext()).getCategories().size() > 0 ? true : false;
        livestreamIntent.putExtra("is_admin", isAdmin);
        startActivity(livestreamIntent);
    }

    private void onLivestreamOptionsClicked(View view)
    {
        startActivity(new Intent(getActivity(), LivestreamOptionsActivity.class));
    }

    private void onPromotionsClicked(View view)
    {
        Intent promoIntent = new Intent(getActivity(), PromotionsListActivity.class);
        // The filter is passed as the integer 2 under "filter_type".
        promoIntent.putExtra("filter_type", 2);
        startActivity(promoIntent);
    }

    private void onPushNotificationsClicked(View view)
    {
        Intent pushNotifIntent = new Intent(getActivity(), AdminContentListActivity.class);
        pushNotifIntent.putExtra("type", "push_notifications");
        startActivity(pushNotifIntent);
    }

    private void onProfileClicked(View onClick)
    {
        Intent profileIntent = new Intent(getActivity(), UserProfileActivity.class);
        // A cached user object is sent as a Parcelable when there is one; otherwise only the
        // numeric user id goes, and the profile screen has to load the user itself.
        User currentUser = MySeatApiClient.getInstance(getActivity()).getCurrentUser();
        if (currentUser != null)
        {
            profileIntent.putExtra("user", (Parcelable) currentUser);
        }
        else
        {
            profileIntent.putExtra("user_id", MySeatApiClient.getInstance(getActivity()).getUserId());
        }
        // Request code 42 is started through the host activity, so the result goes to the activity
        // rather than this fragment.
        getActivity().startActivityForResult(profileIntent, 42);
    }

    private void onNotificationsClicked(View view)
    {
        // Like the friends row, this does nothing for a "nobody" session, compared without regard
        // to case.
        if (!MySeatApiClient.getInstance(getActivity()).getSession().equalsIgnoreCase("nobody"))
        {
            Intent notificationsIntent = new Intent(getActivity(), NotificationsActivity.class);
            startActivity(notificationsIntent);
        }
    }

    private void onPromotionsAdminClicked(View view)
    {
        Intent adminPromoIntent = new Intent(getActivity(), AdminContentListActivity.class);
        adminPromoIntent.putExtra("type", "promotions");
        startActivity(adminPromoIntent);
    }

    private void openTransportation(View view)
    {
        openWebPage("http://www.eventsite.example/transportation/?template=mobile", getString(R.string.main_menu_transportation));
    }

    /**
     * With isGreyCup, GreyCupWebviewActivity receives both the title and the URL. Otherwise
     * GenericWebviewActivity gets only the URL and the title is dropped.
     */
    private void openWebPage(String url, String title)
    {
        if (isGreyCup)
        {
            Intent browserIntent = new Intent(getActivity(), GreyCupWebviewActivity.class);
            browserIntent.putExtra("title", title);
            browserIntent.putExtra("URL", url);
            startActivity(browserIntent);
        }
        else
        {
            Intent browserIntent = new Intent(getActivity(), GenericWebviewActivity.class);
            browserIntent.putExtra("URL", url);
            startActivity(browserIntent);
        }
    }

    private View createToggleButton(String itemName, boolean state)
    {
        // Inflated with no parent, so the XML root's layout params are not applied until it is
        // added to customizeContainer. Both branches set the label; only the visible subview and
        // the icon tint differ.
        final View toggleButton = inflater.inflate(R.layout.customize_toggle_button, null, false);
        if (state)
        {
            toggleButton.findViewById(R.id.customize_toggle_enabled).setVisibility(View.VISIBLE);
            toggleButton.findViewById(R.id.customize_toggle_disabled).setVisibility(View.GONE);

            final ImageView icon = (ImageView) toggleButton.findViewById(R.id.customize_toggle_enabled_icon);
            Drawable drawable = DrawableTinter.tint(icon.getDrawable(), getActivity().getResources().getColor(R.color.text_on_primary));
            icon.setImageDrawable(drawable);

            TextView text = (TextView) toggleButton.findViewById(R.id.customize_toggle_text);
            text.setText(itemName);
        }
        else
        {
            toggleButton.findViewById(R.id.customize_toggle_enabled).setVisibility(View.GONE);
            toggleButton.findViewById(R.id.customize_toggle_disabled).setVisibility(View.VISIBLE);

            final ImageView icon = (ImageView) toggleButton.findViewById(R.id.customize_toggle_disabled_icon);
            Drawable drawable = DrawableTinter.tint(icon.getDrawable(), getActivity().getResources().getColor(R.color.theme_primary));
            icon.setImageDrawable(drawable);

            TextView text = (TextView) toggleButton.findViewById(R.id.customize_toggle_text);
            text.setText(itemName);
        }

        return toggleButton;
    }

    /**
     * Builds a row without the charcoal admin styling.
     */
    private View createMenuItem(String itemName, int iconResId, boolean hasSeparator)
    {
        return createMenuItemWithOptions(itemName, iconResId, hasSeparator, false);
    }

    /**
     * Inflates the row layout chosen in onCreateView and tints the icon. On light layouts it puts
     * the icon in a primary-coloured circle, sets the title, tints the arrow and sets the divider.
     * clearSkyGrey then restyles the row through styleMenuItem, but only on light layouts.
     */
    private View createMenuItemWithOptions(String itemName, int iconResId, boolean hasSeparator, boolean clearSkyGrey)
    {
        View menuItem = inflater.inflate(menuItemLayoutRes, null, false);
        boolean isPlatformDark = GameConfig.getPlatform(getContext()).equals("dark") || GameConfig.getVersionCode(getContext()) == 615L;
        Drawable drawable = DrawableTinter.tint(ContextCompat.getDrawable(getContext(), iconResId),
                getActivity().getResources().getColor(R.color.menu_item_icon_color));
        ((ImageView) menuItem.findViewById(R.id.menu_item_icon)).setImageDrawable(drawable);
        // Dark layouts keep whatever icon background the dark row layout defines.
        if (!isPlatformDark)
        {
            Drawable menuItemDrawable =ContextCompat.getDrawable(getContext(), R.drawable.circular_primary_bg);
            menuItem.findViewById(R.id.menu_item_icon_container).setBackground(menuItemDrawable);
        }

        TextView title = (TextView) menuItem.findViewById(R.id.menu_item_title);
        // A null typeface keeps the default family. Passing the title's current style keeps any
        // bold or italic set in the layout.
        Typeface tf=null;
        if (isPlatformDark)
        {
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.memory_top_left_text));
        }
        title.setText(itemName);
        title.setTypeface(tf, title.getTypeface().getStyle());

        ImageView menuItemDrawable = (ImageView) menuItem.findViewById(R.id.menu_item_arrow);
        Drawable arrowDrawable = DrawableTinter.tint(menuItemDrawable.getDrawable(), ContextCompat.getColor(getContext(), R.color.light_grey));
        ((ImageView) menuItem.findViewById(R.id.menu_item_arrow)).setImageDrawable(arrowDrawable);

        if (hasSeparator)
        {
            menuItem.findViewById(R.id.menu_item_divider).setVisibility(View.VISIBLE);
        }
        else
        {
            menuItem.findViewById(R.id.menu_item_divider).setVisibility(View.GONE);
        }

        // Dark layouts ignore clearSkyGrey, so admin rows there look the same as ordinary rows.
        if (clearSkyGrey && !isPlatformDark)
        {
            styleMenuItem(menuItem);
        }

        return menuItem;
    }

    /**
     * Builds a row like createMenuItemWithOptions, except that on dark layouts the icon container
     * is hidden entirely, and on light ones it always gets the charcoal circle.
     */
    private View createPlainMenuItem(String itemName, int iconResId, boolean hasSeparator)
    {
        View menuItem = inflater.inflate(menuItemLayoutRes, null, false);
        boolean isPlatformDark = GameConfig.getPlatform(getContext()).equals("dark") ||
                GameConfig.getVersionCode(getContext()) == 615L;
        Drawable drawable = DrawableTinter.tint(ContextCompat.getDrawable(getContext(), iconResId),
                getActivity().getResources().getColor(R.color.menu_item_icon_color));
        ((ImageView) menuItem.findViewById(R.id.menu_item_icon)).setImageDrawable(drawable);
        final View iconContainer = menuItem.findViewById(R.id.menu_item_icon_container);
        if (isPlatformDark)
        {
            iconContainer.setVisibility(View.GONE);
        }
        else
        {
            iconContainer.setBackground(getActivity().getResources().getDrawable(R.drawable.circular_charcoal_bg));
        }

        TextView title = (TextView) menuItem.findViewById(R.id.menu_item_title);
        Typeface tf=null;
        if (isPlatformDark)
        {
            tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");
        }
        title.setText(itemName);
        // Always forces a normal style, which overrides any bold set in the row layout.
        title.setTypeface(tf, Typeface.NORMAL);

        Drawable arrowDrawable = DrawableTinter.tint(((ImageView) menuItem.findViewById(R.id.menu_item_arrow)).getDrawable(),
                getActivity().getResources().getColor(R.color.light_grey));
        ((ImageView) menuItem.findViewById(R.id.menu_item_arrow)).setImageDrawable(arrowDrawable);

        if (hasSeparator)
        {
            menuItem.findViewById(R.id.menu_item_divider).setVisibility(View.VISIBLE);
        }
        else
        {
            menuItem.findViewById(R.id.menu_item_divider).setVisibility(View.GONE);
        }
        return menuItem;
    }

    /**
     * Currently identical to createPlainMenuItem; it is kept as a separate entry point for the
     * link rows.
     */
    private View createLinkItem(String itemName, int iconResId, boolean hasSeparator)
    {
        return createPlainMenuItem(itemName, iconResId, hasSeparator);
    }

    @Override
    public void refresh()
    {
        // The Refreshable callback only logs the "More" analytics event; it does not rebuild the
        // menu.
        Analytics.tracker.logEvent("More");
    }
    /**
     * Holds the live badge view inside the livestream row. It is set by findMenuItem and keeps its
     * value across rebuilds even if a later list no longer includes the livestream key.
     */
    private View liveStreamContainer;

    public void showLiveStreamItem()
    {
        // The isAdded check keeps calls made while the fragment is detached from changing a view
        // that is not on screen. A null container means the livestream row has never been
        // resolved.
        if (isAdded() && liveStreamContainer != null)
        {
            liveStreamContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideLiveStreamItem()
    {
        // Same guards as showLiveStreamItem; here the badge is removed from the layout completely
        // instead of being shown.
        if (isAdded() && liveStreamContainer != null)
        {
            liveStreamContainer.setVisibility(View.GONE);
        }
    }
}
