/*
 * Shows and edits notification preferences as rows of switches. Each row backs one server key
 * whose integer value combines a push flag and an email flag. onCreate reads the event type, the
 * user id and any preloaded settings, hides the rows and tabs that the event type does not use,
 * and fills the switches either at once or when SettingsLoadTask calls back. Each toggle rebuilds
 * its row's value from both switches and saves that one key through a new SettingsSaveTask, while
 * the turn-off button zeroes every key in one request. Listeners are swapped for a no-op around
 * programmatic switch changes, so loading or resetting never triggers saves.
 */
package com.veltavo.android.notifications;

import androidx.appcompat.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingsActivity extends AppCompatActivity {
    private static final String TAG = NotificationSettingsActivity.class.getSimpleName();

    /**
     * Sent with every load and save. It is 0 when the Intent has no user_id extra; then
     * SettingsLoadTask looks settings up by device id, and SettingsSaveTask, which tests userId >
     * 0, also saves by device id.
     */
    private long userId;
    /**
     * Holds the Intent's parcelable extra, or the load result once onSettingsLoaded accepts a
     * non-null value. Saves do not write back into it.
     */
    private NotificationSettings settings;
    /**
     * Kept only so onStop can cancel a load that is still running.
     */
    private SettingsLoadTask settingsLoadTask;
    private SettingsSaveTask turnOffTask;
    /**
     * Replaced by each saveSetting call, so this holds only the newest single-key save for onStop
     * to cancel. The turn-off request lives in turnOffTask, so a later toggle does not replace the
     * reference to it.
     */
    private SettingsSaveTask settingsSaveTask;

    private TabHost tabHost;
    private final String generalTabId = "general";
    private final String gameTabId = "game";

    private Button turnOffButton;
    private View videosRow;
    private View newsRow;
    private View friendsAttendingRow;
    private View fbFriendsSignupRow;
    private View postCommentsRow;
    private View friendRequestsRow;
    private View promotionsRow, auctionsRow, gameStartRow, gameEndRow, scoringPlaysRow;
    private View esksConnectRow;

    private SwitchButton videosSwitch;
    private SwitchButton newsSwitch;
    private SwitchButton friendsAttendingPushSwitch;
    private SwitchButton friendsAttendingEmailSwitch;
    private SwitchButton fbFriendsSignupPushSwitch;
    private SwitchButton fbFriendsSignupEmailSwitch;
    private SwitchButton postCommentsPushSwitch;
    private SwitchButton postCommentsEmailSwitch;
    private SwitchButton friendRequestsPushSwitch;
    private SwitchButton friendRequestsEmailSwitch;
    private SwitchButton promotionsPushSwitch, promotionsEmailSwitch, auctionsPushSwitch, auctionsEmailSwitch, gameStartSwitch, gameEndSwitch, scoringPlaysSwitch;
    private SwitchButton esksConnectSwitch;

    /**
     * Decides which tabs and rows appear. The empty initial value is overwritten in onCreate
     * before any comparison.
     */
    private String eventType = new String();

    /**
     * Used by onTurnOff. Visible switches animate through setChecked, and switches that are not on
     * screen are set with setCheckedImmediately.
     */
    private void setSwitchChecked(SwitchButton sw, boolean value)
    {
        // isShown is false when this view or any ancestor is not visible, for example a row hidden
        // for this event type or a tab that is not selected.
        if(sw.isShown())
            sw.setChecked(value);
        else
            sw.setCheckedImmediately(value);
    }

    /**
     * Routes each switch to its own handler, which saves one server key. Each call replaces
     * whatever listener was set before, including the no-op from clearListeners, so calling this
     * twice still leaves one listener per switch.
     */
    private void attachListeners() {
        videosSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVideosChanged(buttonView, isChecked));
        newsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsChanged(buttonView, isChecked));
        friendsAttendingPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendsAttendingPushChanged(buttonView, isChecked));
        friendsAttendingEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendsAttendingEmailChanged(buttonView, isChecked));
        fbFriendsSignupPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFbFriendsSignupPushChanged(buttonView, isChecked));
        fbFriendsSignupEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFbFriendsSignupEmailChanged(buttonView, isChecked));
        postCommentsPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPostCommentsPushChanged(buttonView, isChecked));
        postCommentsEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPostCommentsEmailChanged(buttonView, isChecked));
        friendRequestsPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendRequestsPushChanged(buttonView, isChecked));
        friendRequestsEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendRequestsEmailChanged(buttonView, isChecked));
        promotionsPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPromotionsPushChanged(buttonView, isChecked));
        promotionsEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onPromotionsEmailChanged(buttonView, isChecked));
        auctionsPushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAuctionsPushChanged(buttonView, isChecked));
        auctionsEmailSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAuctionsEmailChanged(buttonView, isChecked));
        gameStartSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onGameStartChanged(buttonView, isChecked));
        gameEndSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onGameEndChanged(buttonView, isChecked));
        scoringPlaysSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onScoringPlayChanged(buttonView, isChecked));
        esksConnectSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onEsksConnectChanged(buttonView, isChecked));
    }

    /**
     * Sets every switch from the flag value of its key without saving anything. Listeners are
     * cleared first because setChecked would fire them, and they are reattached at the end.
     * Push-only rows test only PUSH_NOTIFICATION, so an email flag stored for those keys has no
     * switch. A null argument returns before clearing, which leaves the listeners as they were.
     */
    private void applySettings(NotificationSettings settings) {
        if (settings == null) {
            return;
        }
        clearListeners();

        // bit 2 = push, bit 1 = email
        videosSwitch.setChecked((settings.getVideos() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        newsSwitch.setChecked((settings.getNews() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        friendsAttendingPushSwitch.setChecked((settings.getFriendsAttending() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        friendsAttendingEmailSwitch.setChecked((settings.getFriendsAttending() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        fbFriendsSignupPushSwitch.setChecked((settings.getFbFriendsSignup() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        fbFriendsSignupEmailSwitch.setChecked((settings.getFbFriendsSignup() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        postCommentsPushSwitch.setChecked((settings.getPostComments() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        postCommentsEmailSwitch.setChecked((settings.getPostComments() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        friendRequestsPushSwitch.setChecked((settings.getFriendRequests() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        friendRequestsEmailSwitch.setChecked((settings.getFriendRequests() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        promotionsPushSwitch.setChecked((settings.getPromotions() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        promotionsEmailSwitch.setChecked((settings.getPromotions() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        auctionsPushSwitch.setChecked((settings.getAuctions() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        auctionsEmailSwitch.setChecked((settings.getAuctions() & NotificationSettings.EMAIL_NOTIFICATION) == NotificationSettings.EMAIL_NOTIFICATION);
        gameStartSwitch.setChecked((settings.getGameStart() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        gameEndSwitch.setChecked((settings.getGameEnd() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        scoringPlaysSwitch.setChecked((settings.getScoringPlays() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        esksConnectSwitch.setChecked((settings.getEsksConnectStarted() & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION);
        attachListeners();
    }

    /**
     * Save a single notification setting.
     */
    private void saveSetting(String key, int value) {
        Map<String, Integer> changes = new HashMap<>();
        changes.put(key, value);

        // Each toggle starts its own task with a one-entry map, so quick toggles on different rows
        // go out as separate requests.
        settingsSaveTask = new SettingsSaveTask(NotificationSettingsActivity.this, userId);
        settingsSaveTask.execute(changes);
    }

    private View createGeneralContent(String tag) {
        // Returns the General tab's view that already exists in the activity layout instead of
        // inflating a new one. The tag is not used.
        View rootLayout = findViewById(R.id.tab_general);
        return rootLayout;
    }

    private View createGameContent(String tag) {
        // Same as the General tab: returns the existing Game view and ignores the tag.
        View rootLayout = findViewById(R.id.tab_game);
        return rootLayout;
    }

    // Callback when settings are loaded
    private void onSettingsLoaded(NotificationSettings settings) {
        // A null result, such as after a failed load, keeps the current switch states. Any error
        // dialog is left to SettingsLoadTask.
        if (settings == null) {
            return;
        }

        this.settings = settings;
        applySettings(settings);
    }

    /**
     * Two-channel rows combine the changed switch with the current state of its sibling, so the
     * full value for the key is sent every time. Example: with email already on, turning push on
     * saves PUSH_NOTIFICATION | EMAIL_NOTIFICATION under friend_request.
     */
    private void onFriendRequestsPushChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(isChecked, friendRequestsEmailSwitch.isChecked());
        saveSetting("friend_request", value);
    }

    private void onFriendRequestsEmailChanged(CompoundButton buttonView, boolean isChecked) {
        // Mirror of the push handler: push comes from the sibling switch, and email comes from the
        // event.
        int value = buildSettingsFlags(friendRequestsPushSwitch.isChecked(), isChecked);
        saveSetting("friend_request", value);
    }

    private void onPromotionsPushChanged(CompoundButton buttonView, boolean isChecked) {
        // Both promotion switches write to the single promotion key, using the same pairing as
        // friend requests.
        int value = buildSettingsFlags(isChecked, promotionsEmailSwitch.isChecked());
        saveSetting("promotion", value);
    }

    private void onPromotionsEmailChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(promotionsPushSwitch.isChecked(), isChecked);
        saveSetting("promotion", value);
    }

    private void onAuctionsPushChanged(CompoundButton buttonView, boolean isChecked) {
        // Both auction switches write to the single auction key, so each side must read the
        // other's current state.
        int value = buildSettingsFlags(isChecked, auctionsEmailSwitch.isChecked());
        saveSetting("auction", value);
    }

    private void onAuctionsEmailChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(auctionsPushSwitch.isChecked(), isChecked);
        saveSetting("auction", value);
    }

    private void onGameStartChanged(CompoundButton buttonView, boolean isChecked) {
        // Push-only rows pass false for email. The value sent is therefore either
        // PUSH_NOTIFICATION or 0, and it never carries EMAIL_NOTIFICATION.
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("game_start", value);
    }

    private void onGameEndChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("game_end", value);
    }

    private void onScoringPlayChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("scoring_play", value);
    }

    private void onEsksConnectChanged(CompoundButton buttonView, boolean isChecked) {
        // The key name differs from the switch and getter names. It must match what
        // NotificationSettings.get and the server use.
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("esks_connect_started", value);
    }

    private void onVideosChanged(CompoundButton buttonView, boolean isChecked) {
        // new_video is the key behind the videos switch. Like the other push-only rows, it sends
        // only the push flag.
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("new_video", value);
    }

    private void onNewsChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(isChecked, false);
        saveSetting("news", value);
    }

    private void onFriendsAttendingPushChanged(CompoundButton buttonView, boolean isChecked) {
        // friend_attend_game is shared by both switches in the friends-attending row.
        int value = buildSettingsFlags(isChecked, friendsAttendingEmailSwitch.isChecked());
        saveSetting("friend_attend_game", value);
    }

    private void onFriendsAttendingEmailChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(friendsAttendingPushSwitch.isChecked(), isChecked);
        saveSetting("friend_attend_game", value);
    }

    private void onFbFriendsSignupPushChanged(CompoundButton buttonView, boolean isChecked) {
        // facebook_friend_signup is shared by both switches in the fb friends signup row.
        int value = buildSettingsFlags(isChecked, fbFriendsSignupEmailSwitch.isChecked());
        saveSetting("facebook_friend_signup", value);
    }

    private void onFbFriendsSignupEmailChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(fbFriendsSignupPushSwitch.isChecked(), isChecked);
        saveSetting("facebook_friend_signup", value);
    }

    private void onPostCommentsPushChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(isChecked, postCommentsEmailSwitch.isChecked());
        saveSetting("post_comment", value);
    }

    private void onPostCommentsEmailChanged(CompoundButton buttonView, boolean isChecked) {
        int value = buildSettingsFlags(postCommentsPushSwitch.isChecked(), isChecked);
        saveSetting("post_comment", value);
    }

    private int buildSettingsFlags(boolean push, boolean email) {
        // Starts from 0 and ORs in each enabled channel. Push on and email off gives
        // PUSH_NOTIFICATION alone, both on gives PUSH_NOTIFICATION | EMAIL_NOTIFICATION, and both
        // off gives 0.
        int value = 0;
        if (push) {
            value |= NotificationSettings.PUSH_NOTIFICATION;
        }
        if (email) {
            value |= NotificationSettings.EMAIL_NOTIFICATION;
        }
        return value;
    }

    private void clearListeners() {
        // One shared do-nothing listener goes on every switch, so later setChecked calls change
        // the switches without reaching the save handlers. attachListeners must follow, or toggles
        // stop saving.
        CompoundButton.OnCheckedChangeListener empty = (buttonView, isChecked) -> {
        };
        videosSwitch.setOnCheckedChangeListener(empty);
        newsSwitch.setOnCheckedChangeListener(empty);
        friendsAttendingPushSwitch.setOnCheckedChangeListener(empty);
        friendsAttendingEmailSwitch.setOnCheckedChangeListener(empty);
        fbFriendsSignupPushSwitch.setOnCheckedChangeListener(empty);
        fbFriendsSignupEmailSwitch.setOnCheckedChangeListener(empty);
        postCommentsPushSwitch.setOnCheckedChangeListener(empty);
        postCommentsEmailSwitch.setOnCheckedChangeListener(empty);
        friendRequestsPushSwitch.setOnCheckedChangeListener(empty);
        friendRequestsEmailSwitch.setOnCheckedChangeListener(empty);
        promotionsPushSwitch.setOnCheckedChangeListener(empty);
        promotionsEmailSwitch.setOnCheckedChangeListener(empty);
        auctionsPushSwitch.setOnCheckedChangeListener(empty);
        auctionsEmailSwitch.setOnCheckedChangeListener(empty);
        gameStartSwitch.setOnCheckedChangeListener(empty);
        gameEndSwitch.setOnCheckedChangeListener(empty);
        scoringPlaysSwitch.setOnCheckedChangeListener(empty);
        esksConnectSwitch.setOnCheckedChangeListener(empty);
    }

    public void setupTabs() {
        // tabHost.setup() must run before this, as it does in onCreate, because addTab relies on
        // the widget and content frame that setup finds. This method only runs for the game and
        // grey_cup event types.
        TabSpec generalTab = tabHost.newTabSpec(generalTabId);
        generalTab.setContent(tag -> createGeneralContent(tag));
        // Indicator views are inflated with no parent and labelled through their title view. The
        // two labels are fixed English strings.
        View generalTabIndicator = getLayoutInflater().inflate(com.veltavo.gherbo.R.layout.stats_tab_left, null);
        ((TextView) generalTabIndicator.findViewById(butterknife.R.id.title)).setText("General");
        generalTab.setIndicator(generalTabIndicator);
        tabHost.addTab(generalTab);

        TabSpec gameTab = tabHost.newTabSpec(gameTabId);
        gameTab.setContent(tag -> createGameContent(tag));
        View gameTabIndicator = getLayoutInflater().inflate(com.veltavo.gherbo.R.layout.stats_tab_right, null);
        ((TextView) gameTabIndicator.findViewById(butterknife.R.id.title)).setText("Game");
        gameTab.setIndicator(gameTabIndicator);
        tabHost.addTab(gameTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while devices whose isTablet resource is true keep the
        // default orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_notification_settings);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Notification Settings");
        SpotifyPlayerFragment.createWithActivity(this);

        // Must be non-null, since every check below calls equals on it. "game" shows every row and
        // the tabs. A value matching none of game, event, grey_cup or grey_cup_19 hides all twelve
        // rows and the tab host.
        eventType = GameConfig.getAboutUrl(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Only game and grey_cup get tabs. Every other type hides the TabHost, and setup() and
        // setupTabs are never called.
        if (eventType.equals("game") || eventType.equals("grey_cup")) {
            tabHost.setup();
            setupTabs();
        }
        else {
            tabHost.setVisibility(View.GONE);
        }

        // Load state
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0, which selects the device-based load and save paths.
            userId = intent.getLongExtra("user_id", 0L);
            settings = intent.getParcelableExtra("settings");
        }

        // Load settings
        if (settings == null) {
            // The load starts before the switches are looked up. This works because onPostExecute
            // is delivered on the main thread only after onCreate returns, and by then every
            // switch field is set.
            settingsLoadTask = new SettingsLoadTask(NotificationSettingsActivity.this, userId);
            settingsLoadTask.setListener(settings -> onSettingsLoaded(settings));
            settingsLoadTask.execute();
        }

        // Buttons
        turnOffButton = (Button)findViewById(R.id.btn_turn_off);
        // The string resource holds HTML markup, so it is rendered through Html.fromHtml instead
        // of being shown literally.
        turnOffButton.setText(Html.fromHtml(getString(R.string.notification_setting_turn_off)));

        // Toggles
        videosRow = findViewById(R.id.videos);
        // Every row includes the same child ids (push_toggle, email_toggle, email_setting,
        // header_txt), so each lookup is scoped to its row view. Videos is push-only and hides its
        // email part.
        videosSwitch = (SwitchButton) videosRow.findViewById(R.id.push_toggle);
        videosRow.findViewById(R.id.email_setting).setVisibility(View.GONE);

        // For "event", for example, videos, post comments, friend requests, promotions, auctions
        // and scoring plays stay visible. News, friends attending, fb friends signup, game start,
        // game end and the connect row are hidden.
        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup_19"))  {
            videosRow.setVisibility(View.GONE);
        }

        newsRow = findViewById(R.id.news);
        newsSwitch = (SwitchButton) newsRow.findViewById(R.id.push_toggle);
        newsRow.findViewById(R.id.email_setting).setVisibility(View.GONE);

        if (!eventType.equals("game"))  {
            newsRow.setVisibility(View.GONE);
        }

        friendsAttendingRow = findViewById(R.id.friends_attending_games);
        friendsAttendingPushSwitch = (SwitchButton) friendsAttendingRow.findViewById(R.id.push_toggle);
        // Rows with an email channel keep their email_setting part visible and look up both
        // toggles.
        friendsAttendingEmailSwitch = (SwitchButton) friendsAttendingRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("grey_cup"))  {
            friendsAttendingRow.setVisibility(View.GONE);
        }

        fbFriendsSignupRow = findViewById(R.id.fb_friends_signup);
        fbFriendsSignupPushSwitch = (SwitchButton) fbFriendsSignupRow.findViewById(R.id.push_toggle);
        fbFriendsSignupEmailSwitch = (SwitchButton) fbFriendsSignupRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("grey_cup") && !eventType.equals("grey_cup"))  {
            fbFriendsSignupRow.setVisibility(View.GONE);
        }

        postCommentsRow = findViewById(R.id.post_comments);
        postCommentsPushSwitch = (SwitchButton) postCommentsRow.findViewById(R.id.push_toggle);
        postCommentsEmailSwitch = (SwitchButton) postCommentsRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup") && !eventType.equals("grey_cup_19"))  {
            postCommentsRow.setVisibility(View.GONE);
        }

        friendRequestsRow = findViewById(R.id.friend_requests);
        friendRequestsPushSwitch = (SwitchButton) friendRequestsRow.findViewById(R.id.push_toggle);
        friendRequestsEmailSwitch = (SwitchButton) friendRequestsRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup") && !eventType.equals("grey_cup_19"))  {
            friendRequestsRow.setVisibility(View.GONE);
        }

        promotionsRow = findViewById(R.id.promotions);
        promotionsPushSwitch = (SwitchButton) promotionsRow.findViewById(R.id.push_toggle);
        promotionsEmailSwitch = (SwitchButton) promotionsRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup_19"))  {
            promotionsRow.setVisibility(View.GONE);
        }

        auctionsRow = findViewById(R.id.auctions);
        auctionsPushSwitch = (SwitchButton) auctionsRow.findViewById(R.id.push_toggle);
        auctionsEmailSwitch = (SwitchButton) auctionsRow.findViewById(R.id.email_toggle);

        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup_19"))  {
            auctionsRow.setVisibility(View.GONE);
        }

        gameStartRow = findViewById(R.id.game_start);
        // Game start, game end, scoring plays and the connect row are push-only like videos and
        // news, so their email part is hidden before the push toggle is found.
        gameStartRow.findViewById(R.id.email_setting).setVisibility(View.GONE);
        gameStartSwitch = (SwitchButton) gameStartRow.findViewById(R.id.push_toggle);

        if (!eventType.equals("game") && !eventType.equals("grey_cup"))  {
            gameStartRow.setVisibility(View.GONE);
        }

        gameEndRow = findViewById(R.id.game_end);
        gameEndRow.findViewById(R.id.email_setting).setVisibility(View.GONE);
        gameEndSwitch = (SwitchButton) gameEndRow.findViewById(R.id.push_toggle);

        if (!eventType.equals("game") && !eventType.equals("grey_cup"))  {
            gameEndRow.setVisibility(View.GONE);
        }

        scoringPlaysRow = findViewById(R.id.scoring_plays);
        scoringPlaysRow.findViewById(R.id.email_setting).setVisibility(View.GONE);
        scoringPlaysSwitch = (SwitchButton) scoringPlaysRow.findViewById(R.id.push_toggle);

        if (!eventType.equals("game") && !eventType.equals("event") && !eventType.equals("grey_cup"))  {
            scoringPlaysRow.setVisibility(View.GONE);
        }

        esksConnectRow = findViewById(R.id.esks_connect);
        esksConnectRow.findViewById(R.id.email_setting).setVisibility(View.GONE);
        esksConnectSwitch = (SwitchButton) esksConnectRow.findViewById(R.id.push_toggle);

        if (!eventType.equals("game"))  {
            esksConnectRow.setVisibility(View.GONE);
        }

        // Column header labels
        TextView headerText = (TextView)videosRow.findViewById(R.id.header_txt);
        // Labels are set on every row, including rows hidden above, so showing a row later needs
        // no extra setup.
        headerText.setText(R.string.notification_setting_new_videos);
        headerText = (TextView)newsRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_setting_news);
        headerText = (TextView)friendsAttendingRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_setting_attend_game);
        headerText = (TextView)fbFriendsSignupRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_setting_fb_friends_join);
        headerText = (TextView)postCommentsRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_setting_comments);
        headerText = (TextView)friendRequestsRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_setting_friend_request);
        headerText = (TextView)promotionsRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_promotions);
        headerText = (TextView)auctionsRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_auctions);
        headerText = (TextView)gameStartRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_game_start);
        headerText = (TextView)gameEndRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_game_end);
        headerText = (TextView)scoringPlaysRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_scoring_plays);
        headerText = (TextView)esksConnectRow.findViewById(R.id.header_txt);
        headerText.setText(R.string.notification_esks_connect);

        // Fills the switches when the Intent carried settings. With null, applySettings returns
        // early, and the following attachListeners call is what turns saving on. Otherwise the
        // second attach just replaces identical listeners.
        applySettings(settings);
        attachListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with endSession in onStop, so each visible period is one session.
        FlurrySession.startSession(NotificationSettingsActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After cancel(true), AsyncTask skips onPostExecute. No load callback, save follow-up or
        // error dialog then runs once the screen has stopped.
        if (settingsLoadTask != null) {
            settingsLoadTask.cancel(true);
        }
        if (turnOffTask != null) {
            turnOffTask.cancel(true);
        }
        if (settingsSaveTask != null) {
            settingsSaveTask.cancel(true);
        }

        FlurrySession.endSession(NotificationSettingsActivity.this);
    }

    /**
     * The View argument is not used. Every switch is turned off and all keys are sent as 0.
     */
    public void onTurnOff(View view) {
        clearListeners();
        // All eighteen switches are reset, hidden ones included, so any row shown later also reads
        // off.
        setSwitchChecked(videosSwitch, false);
        setSwitchChecked(newsSwitch, false);
        setSwitchChecked(friendsAttendingPushSwitch, false);
        setSwitchChecked(friendsAttendingEmailSwitch, false);
        setSwitchChecked(fbFriendsSignupPushSwitch, false);
        setSwitchChecked(fbFriendsSignupEmailSwitch, false);
        setSwitchChecked(postCommentsPushSwitch, false);
        setSwitchChecked(postCommentsEmailSwitch, false);
        setSwitchChecked(friendRequestsPushSwitch, false);
        setSwitchChecked(friendRequestsEmailSwitch, false);
        setSwitchChecked(promotionsPushSwitch, false);
        setSwitchChecked(promotionsEmailSwitch, false);
        setSwitchChecked(auctionsPushSwitch, false);
        setSwitchChecked(auctionsEmailSwitch, false);
        setSwitchChecked(gameStartSwitch, false);
        setSwitchChecked(gameEndSwitch, false);
        setSwitchChecked(scoringPlaysSwitch, false);
        setSwitchChecked(esksConnectSwitch, false);

        // One map zeroes all twelve keys in a single request, including keys whose rows are hidden
        // for this event type.
        Map<String, Integer> changes = new HashMap<>();
        changes.put("new_video", 0);
        changes.put("news", 0);
        changes.put("friend_attend_game", 0);
        changes.put("facebook_friend_signup", 0);
        changes.put("post_comment", 0);
        changes.put("friend_request", 0);
        changes.put("promotion", 0);
        changes.put("auction", 0);
        changes.put("game_start", 0);
        changes.put("game_end", 0);
        changes.put("scoring_play", 0);
        changes.put("esks_connect_started", 0);

        // Kept apart from settingsSaveTask, so onStop cancels it independently of single-key
        // saves.
        turnOffTask = new SettingsSaveTask(NotificationSettingsActivity.this, userId);
        turnOffTask.execute(changes);
        // Listeners come back only after every switch is set, so the resets above did not send
        // per-key saves.
        attachListeners();
    }
}
