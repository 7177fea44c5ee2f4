/*
 * Shows an admin list of one kind of content (appearances, concerts, videos, carousel items,
 * sponsored posts, push notifications or promotions), chosen by the "type" extra, and lets the
 * admin open, create or bulk-delete entries. onResume and pull-to-refresh call loadContent, whose
 * background task fetches the list for the current type and, on success, replaces the list fields
 * and installs a fresh ContentAdapter; for videos it also adds a scroll listener that pages in
 * more rows through LoadMoreVideosTask. The delete menu item toggles selectionMode, which the
 * adapter reads to show checkboxes, and checkbox listeners fill the per-type selected lists. The
 * delete-text item asks for confirmation, then deleteSelectedItems starts one delete task per
 * selected item. contentType drives every switch, so all members must use the same type strings.
 */
package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Concert;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PushNotification;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AdminContentListActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the "type" extra and read by every switch in the activity and
     * adapter. A value with no matching case, such as "social_linking", loads no list, so getCount
     * falls to its default and reports zero rows.
     */
    private String contentType = "";
    private ListView listView;
    /**
     * Only the list matching contentType is filled by a load. Each successful load also sets the
     * other lists to null, because onPostExecute copies every loaded field, so the adapter must
     * read only the list for the current type.
     */
    private List<Appearance> appearances;
    private List<Concert> concerts;
    private List<Video> videos;
    private List<CarouselItem> carouselItems;
    private List<SponsoredPost> sponsoredPosts;
    private List<PushNotification> pushNotifications;
    private List<Promotion> promotions;
    /**
     * Promotions returned by getShopPromotions. The adapter treats a promotion as published when
     * this list contains it, so the check depends on Promotion's equals.
     */
    private List<Promotion> publishedPromotions;
    /**
     * Items ticked in selection mode, one list per type. They survive reloads until a delete run
     * clears them. Rows are re-checked with contains and unticked with remove, so both depend on
     * each model's equals.
     */
    private ArrayList<Appearance> selectedAppearances = new ArrayList<>();
    private ArrayList<Concert> selectedConcerts = new ArrayList<>();
    private ArrayList<Video> selectedVideos = new ArrayList<>();
    private ArrayList<CarouselItem> selectedCarouselItems = new ArrayList<>();
    private ArrayList<SponsoredPost> selectedSponsoredPosts = new ArrayList<>();
    private ArrayList<PushNotification> selectedPushNotifications = new ArrayList<>();
    private ArrayList<Promotion> selectedPromotions = new ArrayList<>();
    /**
     * Fetched in loadContent only for the carousel, sponsored-post and push-notification types,
     * and passed as the "team" extra to their editors. It stays null until the first such load
     * succeeds.
     */
    private Team team;
    /**
     * Toggled by the delete menu item. The adapter reads it on every bind to show or hide
     * checkboxes, and onItemClicked reads it to choose between ticking a row and opening its
     * editor.
     */
    private boolean selectionMode = false;
    /**
     * True while the next page of videos is being fetched. getCount then reports one extra row,
     * which getItem returns as null and getView draws as a progress spinner.
     */
    private boolean loadingMore = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ContentAdapter adapter;
    /**
     * Error from the most recent failed load, set in the background and cleared after a successful
     * one. The create action for team-based types shows it instead of opening an editor when team
     * is still null.
     */
    private MySeatApiException lastException;
    /**
     * The page fetch in flight, if any. A new fetch cancels it before starting, and it is set back
     * to null when a fetch completes.
     */
    private LoadMoreVideosTask loadMoreTask;
    /**
     * optionsMenu and deleteTextMenuItem are captured in onPrepareOptionsMenu, so delete actions
     * in onOptionsItemSelected rely on the menu having been prepared first.
     */
    private Menu optionsMenu;
    private MenuItem deleteTextMenuItem;

    /**
     * Passes the editor's result code on as this activity's own result, whatever request code it
     * came with. The list itself is refreshed by onResume, not here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
    }

    /**
     * The intent must carry extras with a "type" string. A null Bundle would throw at getString,
     * and a null type would throw at the switch on a null String.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Phones are locked to portrait. Devices whose isTablet resource is true keep free
        // rotation.
        if (!this.getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_events_list);
        Bundle extras = getIntent().getExtras();
        contentType = extras.getString("type");

        // Picks the title and analytics screen name for the type. A type outside these cases keeps
        // the default title and tracks no screen.
        switch (contentType) {
            case "appearance":
                setTitle(this.getString(R.string.events));
                Analytics.tracker.trackScreen("Admin Appearances List");
                break;
            case "concert":
                setTitle(this.getString(R.string.shows));
                Analytics.tracker.trackScreen("Admin Concerts List");
                break;
            case "video":
                setTitle(this.getString(R.string.videos));
                Analytics.tracker.trackScreen("Videos Admin");
                break;
            case "sponsored_post":
                setTitle(this.getString(R.string.sponsored_posts));
                Analytics.tracker.trackScreen("Admin Sponsored Post List");
                break;
            case "push_notifications":
                setTitle(this.getString(R.string.push_notifications));
                Analytics.tracker.trackScreen("Admin General Push Notification List");
                break;
            case "carousel":
                setTitle(this.getString(R.string.carousel));
                Analytics.tracker.trackScreen("Admin Carousel List");
                break;
            case "social_linking":
                setTitle(this.getString(R.string.social_linking));
                Analytics.tracker.trackScreen("Admin Social Linking");
                break;
            case "promotions":
                setTitle(this.getString(R.string.main_menu_store));
                Analytics.tracker.trackScreen("Admin Store");
                break;
        }

        // Styles the title after setTitle, so the styling applies to the text chosen above.
        ActionBarStyler.styleTitle(this);

        swipeRefreshLayout = findViewById(R.id.swipe_container);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipe_refresh_1), getResources().getColor(R.color.swipe_refresh_2));
        // Pull-to-refresh runs the same loadContent that onResume uses, so both paths rebuild the
        // adapter identically.
        swipeRefreshLayout.setOnRefreshListener(this::loadContent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Home goes back, create opens an editor for the current type, delete toggles selection
        // mode, and delete_text confirms and deletes the ticked items.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.create:
                switch (contentType) {
                    case "carousel":
                        // The editor opens when the team is known or when no load has failed yet.
                        // If the last load failed and left team null, the stored error is shown
                        // instead. With team null and no error yet, the editor starts with a null
                        // "team" extra.
                        if (team != null || lastException == null) {
                            Intent carousel = new Intent(this, AddCarouselItemActivity.class);
                            carousel.putExtra("type", contentType);
                            carousel.putExtra("team", (Parcelable) team);
                            // Only the carousel editor is started for a result here, so its result
                            // code is forwarded by onActivityResult. The other create paths use
                            // plain startActivity.
                            startActivityForResult(carousel, 999);
                        } else {
                            showError(lastException);
                        }
                        break;
                    case "sponsored_post":
                        if (team != null || lastException == null) {
                            Intent sponsoredPost = new Intent(this, AddSponsoredPostActivity.class);
                            sponsoredPost.putExtra("type", contentType);
                            sponsoredPost.putExtra("team", (Parcelable) team);
                            startActivity(sponsoredPost);
                        } else {
                            showError(lastException);
                        }
                        break;
                    case "push_notifications":
                        if (team != null || lastException == null) {
                            Intent pushNotification = new Intent(this, AddPushNotificationActivity.class);
                            pushNotification.putExtra("type", contentType);
                            pushNotification.putExtra("team", (Parcelable) team);
                            startActivity(pushNotification);
                        } else {
                            showError(lastException);
                        }
                        break;
                    // Video and promotion editors need no team, so they open without checking the
                    // load state.
                    case "video":
                        Intent video = new Intent(this, AddVideoActivity.class);
                        video.putExtra("type", contentType);
                        startActivity(video);
                        break;
                    case "promotions":
                        Intent intent = new Intent(this, AddEditPromotionActivity.class);
                        intent.putExtra("type", contentType);
                        startActivity(intent);
                        break;
                    // Covers appearance and concert, and any other type, all of which open
                    // AddEventActivity with only the "type" extra.
                    default:
                        Intent appearanceOrShow = new Intent(this, AddEventActivity.class);
                        appearanceOrShow.putExtra("type", contentType);
                        startActivity(appearanceOrShow);
                        break;
                }
                break;
            // Entering selection mode tints the icon with the highlight colour and shows the
            // delete-text item. Leaving it tints the icon white and hides that item. The ticked
            // lists are not cleared when leaving.
            case R.id.delete:
                if (!selectionMode) {
                    // The item at index 1 of the inflated menu is taken as the delete icon. mutate
                    // gives this drawable its own state, so the colour filter does not spread to
                    // other drawables that share the same resource state.
                    Drawable drawable = optionsMenu.getItem(1).getIcon();
                    drawable = drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.nav_item_highlight), PorterDuff.Mode.SRC_IN);

                    selectionMode = true;

                    deleteTextMenuItem.setVisible(true);
                } else {
                    Drawable drawable = optionsMenu.getItem(1).getIcon();
                    drawable = drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);

                    selectionMode = false;

                    deleteTextMenuItem.setVisible(false);
                }
                // The adapter exists only after a successful load. Notifying it rebinds visible
                // rows so their checkboxes appear or disappear with the new mode.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.delete_text:
                // confirm stays null when the current type has nothing ticked, so no dialog
                // appears and nothing is deleted.
                String confirm = null;
                // set appropriate dialog based on current list deleting the selected items
                if (contentType.equals("appearance") && selectedAppearances.size() > 0) {
                    confirm = getResources().getString(R.string.delete_confirmation);
                } else if (contentType.equals("concert") && selectedConcerts.size() > 0) {
                    confirm = getResources().getString(R.string.delete_confirmation);
                } else if (contentType.equals("video") && selectedVideos.size() > 0) {
                    confirm = getResources().getString(R.string.delete_videos_confirmation);
                } else if (contentType.equals("carousel") && selectedCarouselItems.size() > 0) {
                    confirm = getResources().getString(R.string.delete_carousel_confirmation);
                } else if (contentType.equals("sponsored_post") && selectedSponsoredPosts.size() > 0) {
                    confirm = getResources().getString(R.string.delete_sponsored_post_confirmation);
                } else if (contentType.equals("push_notifications") && selectedPushNotifications.size() > 0) {
                    confirm = getResources().getString(R.string.delete_push_notification_confirmation);
                } else if (contentType.equals("promotions") && selectedPromotions.size() > 0) {
                    confirm = getResources().getString(R.string.delete_promotion_confirmation);
                }
                if (confirm != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog cannot be dismissed by back or outside touch, so only Yes
                    // (delete) or No (cancel) closes it.
                    builder.setMessage(confirm)
                            .setCancelable(false)
                            .setPositiveButton(this.getString(R.string.yes), (dialog, i) -> onDeleteConfirmed(dialog, i))
                            .setNegativeButton(this.getString(R.string.no), (dialog, i) -> dialog.cancel());
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
        // Handled items other than home still return the superclass result rather than true.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Starts the deletes first, then dismisses the dialog. The delete tasks run on their own and
     * report back through showError or a reload.
     */
    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        deleteSelectedItems();
        dialog.cancel();
    }

    /**
     * Rebuilds the menu from scratch on every prepare, so the delete-text visibility and the
     * delete icon colour are recomputed from selectionMode rather than carried over. The
     * references used by onOptionsItemSelected are refreshed at the same time.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.admin_events_list, menu);
        optionsMenu = menu;
        deleteTextMenuItem = menu.findItem(R.id.delete_text);

        final TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.getTheme();
        // Resolves the theme's actionMenuTextColor into typedValue. Its data field is used below
        // as the delete icon colour in selection mode.
        theme.resolveAttribute(R.attr.actionMenuTextColor, typedValue, true);

        // The create icon gets a colour state list, so its tint follows the item's enabled and
        // pressed states.
        menu.findItem(R.id.create).getIcon().setTintList(ContextCompat.getColorStateList(this, R.color.action_button_color));

        int filterColor;

        if (selectionMode) {
            deleteTextMenuItem.setVisible(true);
            filterColor = typedValue.data;
        } else {
            deleteTextMenuItem.setVisible(false);
            filterColor = ContextCompat.getColor(getApplicationContext(), R.color.white);
        }

        menu.findItem(R.id.delete).getIcon().setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);

        return true;
    }

    /**
     * Reloads on every resume, including return from an editor, so created or edited items appear
     * without a manual refresh.
     */
    protected void onResume() {
        super.onResume();
        loadContent();
    }

    /**
     * Presents whichever list matches contentType, reading the activity's fields directly, and a
     * new instance is built after each successful load. Rows are recycled through convertView, so
     * each bind clears the checkbox listener before calling setChecked. Otherwise restoring a
     * reused row's state would fire the previous row's listener and change the wrong selection.
     */
    public class ContentAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;

        /**
         * The inflater is obtained once from the given context and reused for every row.
         */
        ContentAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Wraps onItemClicked so a row click carries that row's checkbox and item, captured at
         * bind time.
         */
        private View.OnClickListener createItemClickListener(CheckBox checkBox, Parcelable parcelable) {
            return view -> onItemClicked(checkBox, parcelable, view);
        }

        /**
         * In selection mode a click only flips the checkbox, whose change listener then updates
         * the selected list. Otherwise it opens the editor for the type, passing the team for
         * team-based types.
         */
        private void onItemClicked(CheckBox checkBox, Parcelable parcelable, View view) {
            if (selectionMode) {
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                Intent intent;
                switch (contentType) {
                    case "video":
                        intent = new Intent(AdminContentListActivity.this, AddVideoActivity.class);
                        break;
                    case "carousel":
                        intent = new Intent(AdminContentListActivity.this, AddCarouselItemActivity.class);
                        intent.putExtra("team", (Parcelable) team);
                        break;
                    case "sponsored_post":
                        intent = new Intent(AdminContentListActivity.this, AddSponsoredPostActivity.class);
                        intent.putExtra("team", (Parcelable) team);
                        break;
                    case "push_notifications":
                        intent = new Intent(AdminContentListActivity.this, AddPushNotificationActivity.class);
                        intent.putExtra("team", (Parcelable) team);
                        break;
                    case "promotions":
                        intent = new Intent(AdminContentListActivity.this, AddEditPromotionActivity.class);
                        break;
                    case "appearance":
                    case "concert":
                    default:
                        intent = new Intent(getApplicationContext(), AddEventActivity.class);
                        break;
                }
                // The item is stored under the type string itself, for example a Concert under
                // "concert", so each editor must read that key. All editors opened from a row use
                // request code 999, and their results are forwarded by onActivityResult.
                intent.putExtra(contentType, parcelable);
                intent.putExtra("type", contentType);
                startActivityForResult(intent, 999);
            }
        }

        /**
         * The position is fixed when the row is bound. Ticking adds that video, and unticking
         * removes the first element equal to it from the selection.
         */
        private void onVideoChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedVideos.add(videos.get(position));
            } else {
                selectedVideos.remove(videos.get(position));
            }
        }

        /**
         * Same add and remove scheme as onVideoChecked, applied to carousel items.
         */
        private void onCarouselItemChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedCarouselItems.add(carouselItems.get(position));
            } else {
                selectedCarouselItems.remove(carouselItems.get(position));
            }
        }

        /**
         * Same add and remove scheme, applied to sponsored posts.
         */
        private void onSponsoredPostChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedSponsoredPosts.add(sponsoredPosts.get(position));
            } else {
                selectedSponsoredPosts.remove(sponsoredPosts.get(position));
            }
        }

        /**
         * Same add and remove scheme, applied to promotions.
         */
        private void onPromotionChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedPromotions.add(promotions.get(position));
            } else {
                selectedPromotions.remove(promotions.get(position));
            }
        }

        /**
         * Same add and remove scheme, applied to push notifications.
         */
        private void onPushNotificationChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                selectedPushNotifications.add(pushNotifications.get(position));
            } else {
                selectedPushNotifications.remove(pushNotifications.get(position));
            }
        }

        /**
         * Checks run in order. A checked box adds to the appearance or concert selection. An
         * unchecked box removes the item only if it is already selected, so unticking an
         * unselected row changes nothing. The video branches apply only when contentType is
         * "video".
         */
        private void onAppearanceOrConcertChecked(int position, CompoundButton compoundButton, boolean isChecked) {
            if (isChecked && contentType.equals("appearance")) {
                selectedAppearances.add(appearances.get(position));
            } else if (isChecked && contentType.equals("concert")) {
                selectedConcerts.add(concerts.get(position));
            } else if (contentType.equals("appearance") && selectedAppearances.contains(appearances.get(position))) {
                selectedAppearances.remove(appearances.get(position));
            } else if (contentType.equals("concert") && selectedConcerts.contains(concerts.get(position))) {
                selectedConcerts.remove(concerts.get(position));
            } else if (isChecked && contentType.equals("video")) {
                selectedVideos.add(videos.get(position));
            } else if (contentType.equals("video") && selectedVideos.contains(videos.get(position))) {
                selectedVideos.remove(videos.get(position));
            }
        }

        /**
         * Opens the push screen for one published video. It is reached only through the push
         * button that getView shows for published videos.
         */
        private void openVideoPush(Video video, View v) {
            Intent intent = new Intent(AdminContentListActivity.this, PushVideoActivity.class);
            intent.putExtra("video", (Parcelable) video);
            startActivity(intent);
        }

        /**
         * Reads the current type's list without a null check, so the adapter must be created only
         * after loadContent has filled that list, which onPostExecute ensures. For videos, 20
         * loaded with loadingMore true gives 21 rows.
         */
        @Override
        public int getCount() {
            int size;
            switch (contentType) {
                case "appearance":
                    size = appearances.size();
                    break;
                case "concert":
                    size = concerts.size();
                    break;
                case "video":
                    size = loadingMore ? videos.size() + 1 : videos.size();
                    break;
                case "carousel":
                    size = carouselItems.size();
                    break;
                case "sponsored_post":
                    size = sponsoredPosts.size();
                    break;
                case "push_notifications":
                    size = pushNotifications.size();
                    break;
                case "promotions":
                    size = promotions.size();
                    break;
                default:
                    size = 0;
                    break;
            }
            return size;
        }

        /**
         * For videos, a position past the end of the list returns null. With 20 videos and
         * loadingMore true, position 20 is the spinner row.
         */
        @Override
        public Object getItem(int position) {
            Object item;
            switch (contentType) {
                case "appearance":
                    item = appearances.get(position);
                    break;
                case "concert":
                    item = concerts.get(position);
                    break;
                case "video":
                    item = null;
                    if (position < videos.size()) {
                        item = videos.get(position);
                    }
                    break;
                case "carousel":
                    item = carouselItems.get(position);
                    break;
                case "sponsored_post":
                    item = sponsoredPosts.get(position);
                    break;
                case "push_notifications":
                    item = pushNotifications.get(position);
                    break;
                case "promotions":
                    item = promotions.get(position);
                    break;
                default:
                    item = null;
                    break;
            }
            return item;
        }

        /**
         * Rows have no stable ids, so the position is used as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Branches on contentType, and each branch inflates its own layout only when there is no
         * view to reuse. contentType never changes within one adapter, so a recycled view always
         * has that branch's layout.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rootView;

            String title = "";
            String dateAndTime = "";
            switch (contentType) {
                // Appearance, concert and any unmatched type share the event row layout. Only
                // appearance and concert fill the title and date, so other types show empty text.
                case "appearance":
                case "concert":
                default:
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_event, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    RelativeLayout rowLayout = rootView.findViewById(R.id.event_row_layout);
                    TextView titleTextView = rootView.findViewById(R.id.event_title);
                    TextView dateAndTimeTextView = rootView.findViewById(R.id.event_date_and_time);
                    CheckBox checkBox = rootView.findViewById(R.id.delete_event_checkbox);

                    if (selectionMode) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.GONE);
                    }
                    // formatAppearanceDate and formatConcertDate are called with true for the
                    // list's date text.
                    if (contentType.equals("appearance")) {
                        Appearance appearance = (Appearance) getItem(position);
                        title = appearance.getTitle();
                        dateAndTime = appearance.formatAppearanceDate(true);
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(selectedAppearances.contains(appearance));
                        rowLayout.setOnClickListener(createItemClickListener(checkBox, appearance));
                    } else if (contentType.equals("concert")) {
                        Concert concert = (Concert) getItem(position);
                        title = concert.getTitle();
                        dateAndTime = concert.formatConcertDate(true);
                        checkBox.setOnCheckedChangeListener(null);
                        checkBox.setChecked(selectedConcerts.contains(concert));
                        rowLayout.setOnClickListener(createItemClickListener(checkBox, concert));
                    }
                    // The listener is attached only after the checked state is restored, so
                    // restoring it neither adds nor removes items. It is rebound with this row's
                    // position on every bind.
                    checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onAppearanceOrConcertChecked(position, compoundButton, isChecked));
                    titleTextView.setText(title);
                    dateAndTimeTextView.setText(dateAndTime);
                    break;
                // Video rows show the status label, push button, thumbnail and title, plus a
                // spinner for the extra loading row.
                case "video":
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_video, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    RelativeLayout relativeLayout = rootView.findViewById(R.id.video_item_row);
                    ImageView videoThumbnailImageView = rootView.findViewById(R.id.video_thumbnail_imageview);
                    TextView videoTitleTextView = rootView.findViewById(R.id.video_title);
                    TextView videoThumbnailProcessingTextView = rootView.findViewById(R.id.video_thumbnail_processing_label);
                    Button videoPushButton = rootView.findViewById(R.id.video_push_button);
                    ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
                    CheckBox deleteVideo = rootView.findViewById(R.id.delete_video_checkbox);

                    if (selectionMode) {
                        deleteVideo.setVisibility(View.VISIBLE);
                    } else {
                        deleteVideo.setVisibility(View.GONE);
                    }

                    // A null item is the extra row counted while loadingMore is true. Only the
                    // spinner and the push button are set for it.
                    Video video = (Video) getItem(position);
                    if (video == null) {
                        videoPushButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        // deal with row click with checkbox
                        deleteVideo.setOnCheckedChangeListener(null);
                        deleteVideo.setChecked(selectedVideos.contains(video));
                        relativeLayout.setOnClickListener(createItemClickListener(deleteVideo, video));
                        deleteVideo.setOnCheckedChangeListener((compoundButton, isChecked) -> onVideoChecked(position, compoundButton, isChecked));

                        // Status checks run in order: an errored user video first, then
                        // processing, then published, else unpublished. Only a published video
                        // shows the push button, so a video that is both processing and published
                        // shows as processing.
                        if (video.getUserVideo() != null && video.getUserVideo().isErrored()) {
                            // handle video error
                            videoThumbnailProcessingTextView.setText(R.string.error_title);
                            videoPushButton.setVisibility(View.GONE);
                        } else if (video.isProcessing()) {
                            videoThumbnailProcessingTextView.setText(R.string.processing_no_period);
                            videoPushButton.setVisibility(View.GONE);
                        } else if (video.isPublished()) {
                            videoThumbnailProcessingTextView.setText("");
                            videoPushButton.setVisibility(View.VISIBLE);
                            videoPushButton.setOnClickListener(v -> openVideoPush(video, v));
                        } else {
                            videoThumbnailProcessingTextView.setText(R.string.unpublished);
                            videoPushButton.setVisibility(View.GONE);
                        }

                        // Thumbnail choices run in order: the thumbnail picture's best image for
                        // an 80 by 50 dp slot converted to pixels, then a non-empty thumbnail URL,
                        // then a still built from the YouTube id. With none of these the image is
                        // cleared, so a recycled row does not keep the previous video's picture.
                        if (video.getThumbnailPicture() != null) {
                            Picasso.get()
                                    .load(video.getThumbnailPicture()
                                            .getBestImage((int) ScreenMetrics.dipToPixels(AdminContentListActivity.this, 80), (int) ScreenMetrics.dipToPixels(AdminContentListActivity.this, 50))
                                            .getSourceURL())
                                    .into(videoThumbnailImageView);
                        } else if (video.getThumbnailUrl() != null && !video.getThumbnailUrl().equals("")) {
                            Picasso.get()
                                    .load(video.getThumbnailUrl())
                                    .into(videoThumbnailImageView);
                        } else if (video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
                            Picasso.get()
                                    .load("https://img.youtube.com/vi/" + video.getYouTubeId() + "/0.jpg")
                                    .into(videoThumbnailImageView);
                        } else {
                            videoThumbnailImageView.setImageBitmap(null);
                        }
                        videoTitleTextView.setText(video.getTitle());
                    }
                    break;
                // Sponsored posts reuse the carousel row layout: the headline shows the message
                // and the date_range view shows the post's datetime.
                case "sponsored_post":
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_carousel, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    TextView sponsoredPostHeadline = rootView.findViewById(R.id.headline);
                    TextView sponsoredPostSubtitle = rootView.findViewById(R.id.date_range);
                    SponsoredPost sponsoredPost = (SponsoredPost) getItem(position);
                    sponsoredPostHeadline.setText(sponsoredPost.getMessage());
                    // A new formatter is built on each bind and uses the device's default locale
                    // and time zone.
                    SimpleDateFormat sponsoredPostStartDate = new SimpleDateFormat("MMM d h:mm a YYYY");
                    sponsoredPostSubtitle.setText(sponsoredPostStartDate.format(sponsoredPost.getDatetime()));

                    CheckBox sponsoredPostCheckBox = rootView.findViewById(R.id.delete_item_checkbox);
                    sponsoredPostCheckBox.setOnCheckedChangeListener(null);
                    sponsoredPostCheckBox.setChecked(selectedSponsoredPosts.contains(sponsoredPost));
                    // The whole row is the click target here, unlike the event and video rows,
                    // which attach the listener to an inner layout.
                    rootView.setOnClickListener(createItemClickListener(sponsoredPostCheckBox, sponsoredPost));
                    sponsoredPostCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onSponsoredPostChecked(position, compoundButton, isChecked));
                    if (selectionMode) {
                        sponsoredPostCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        sponsoredPostCheckBox.setVisibility(View.GONE);
                    }
                    break;
                // Push notifications also reuse the carousel row layout, with the message as
                // headline and a bold status label followed by a date below.
                case "push_notifications":
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_carousel, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    TextView title2 = rootView.findViewById(R.id.headline);
                    TextView text = rootView.findViewById(R.id.date_range);
                    PushNotification notification = (PushNotification) getItem(position);
                    title2.setText(notification.getMessage());


                    DateFormat df = new SimpleDateFormat("MMM d h:mm a YYYY");
                    Date date = null;
                    String label = "";

                    // A notification with no campaign, or a campaign not yet executed, shows the
                    // scheduled label and its scheduled date if it has one. Otherwise it shows the
                    // sent label and the execution time. With no date, setText is not called on
                    // the subtitle.
                    if (notification.getPushCampaign() == null ||
                            notification.getPushCampaign().getExecutedDatetime() == null) {
                        if (notification.getScheduledDate() != null) {
                            label = getString(R.string.scheduled_for);
                            date = notification.getScheduledDate();
                        }
                    } else {
                        label = getString(R.string.sent_on);
                        date = notification.getPushCampaign().getExecutedDatetime();
                    }

                    if (date != null) {

                        // The bold span covers only the label's characters, and its exclusive
                        // bounds keep the appended space and date in normal weight.
                        SpannableString spanString = new SpannableString(label);
                        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        text.setText(new SpannableStringBuilder()
                                        .append(spanString)
                                        .append(" ")
                                        .append(df.format(date)),
                                TextView.BufferType.SPANNABLE);
                    }

                    CheckBox checkBox3 = rootView.findViewById(R.id.delete_item_checkbox);
                    checkBox3.setOnCheckedChangeListener(null);
                    checkBox3.setChecked(selectedPushNotifications.contains(notification));
                    rootView.setOnClickListener(createItemClickListener(checkBox3, notification));
                    checkBox3.setOnCheckedChangeListener((compoundButton, isChecked) -> onPushNotificationChecked(position, compoundButton, isChecked));
                    // In selection mode a checkbox shows only for notifications with no scheduled
                    // date or one still in the future. One scheduled in the past cannot be ticked,
                    // though it stays selected if it was ticked earlier.
                    if (selectionMode) {
                        if (notification.getScheduledDate() == null || notification.getScheduledDate().after(new Date())) {
                            checkBox3.setVisibility(View.VISIBLE);
                        } else {
                            checkBox3.setVisibility(View.GONE);
                        }
                    } else {
                        checkBox3.setVisibility(View.GONE);
                    }
                    break;
                // Carousel rows show the headline plus a subtitle or a date range, and unpublished
                // items get a tinted background.
                case "carousel":
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_carousel, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    CarouselItem carouselItem = (CarouselItem) getItem(position);

                    CheckBox checkBox2 = rootView.findViewById(R.id.delete_item_checkbox);
                    TextView title1 = rootView.findViewById(R.id.headline);
                    TextView text1 = rootView.findViewById(R.id.date_range);
                    String dateString;

                    // When the device type is anything but 2, the subtitle is subtitleOne.
                    // Otherwise it is the start time, with " to " and the end time when there is
                    // an end, in the form "<start> to <end>" without a year. With no start,
                    // setText is not called.
                    if (GameConfig.getDeviceType(AdminContentListActivity.this) != 2) {
                        text1.setText(carouselItem.getSubtitleOne());
                    } else {
                        dateString = null;
                        if (carouselItem.getStart() != null) {
                            DateFormat format = new SimpleDateFormat("MMM d h:mm a");
                            dateString = format.format(carouselItem.getStart());
                            if (carouselItem.getEnd() != null) {
                                dateString = dateString + " to " + format.format(carouselItem.getEnd());
                            }
                        }
                        if (dateString != null) {
                            text1.setText(dateString);
                        }
                    }

                    rootView.setOnClickListener(createItemClickListener(checkBox2, carouselItem));
                    checkBox2.setOnCheckedChangeListener(null);
                    checkBox2.setChecked(selectedCarouselItems.contains(carouselItem));
                    // Published rows are reset to transparent explicitly, because a recycled row
                    // may still carry the unpublished colour.
                    if (carouselItem.isPublished()) {
                        rootView.setBackgroundColor(getColor(android.R.color.transparent));
                    } else {
                        rootView.setBackgroundColor(getColor(R.color.unpublished_background));
                    }

                    checkBox2.setOnCheckedChangeListener((compoundButton, isChecked) -> onCarouselItemChecked(position, compoundButton, isChecked));

                    if (selectionMode) {
                        checkBox2.setVisibility(View.VISIBLE);
                    } else {
                        checkBox2.setVisibility(View.GONE);
                    }
                    title1.setText(carouselItem.getHeadline());
                    break;
                // Promotion rows show name and description, with published status read from
                // publishedPromotions rather than from the promotion itself.
                case "promotions":
                    if (convertView == null) {
                        rootView = inflater.inflate(R.layout.list_item_carousel, parent, false);
                    } else {
                        rootView = convertView;
                    }
                    TextView headline = rootView.findViewById(R.id.headline);
                    TextView subtitle = rootView.findViewById(R.id.date_range);
                    Promotion promotion = (Promotion) getItem(position);
                    headline.setText(promotion.getName());
                    subtitle.setText(promotion.getDescription());
                    // Uses publishedPromotions without a null check, which is safe to call here
                    // only because a successful promotions load fills both lists together.
                    if (publishedPromotions.contains(promotion)) {
                        rootView.setBackgroundColor(getColor(android.R.color.transparent));
                    } else {
                        rootView.setBackgroundColor(getColor(R.color.unpublished_background));
                    }
                    CheckBox promotionCheckBox = rootView.findViewById(R.id.delete_item_checkbox);

                    if (selectionMode) {
                        promotionCheckBox.setVisibility(View.VISIBLE);
                    } else {
                        promotionCheckBox.setVisibility(View.GONE);
                    }

                    // Unlike the other branches, the visibility is set before the listener work,
                    // but the order of clearing, restoring and re-attaching the listener still
                    // prevents spurious selection changes.
                    promotionCheckBox.setOnCheckedChangeListener(null);
                    promotionCheckBox.setChecked(selectedPromotions.contains(promotion));
                    promotionCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onPromotionChecked(position, compoundButton, isChecked));
                    rootView.setOnClickListener(createItemClickListener(promotionCheckBox, promotion));
                    break;
            }

            return rootView;
        }
    }

    /**
     * For the current type, starts one AsyncTask per selected item, each making one delete
     * request. Tasks started with execute share one serial executor, so the requests run one after
     * another. A failing task shows its error, and the remaining tasks still run. Only the task
     * for the last item clears the selection and reloads, so if that one fails the selection is
     * kept and the list is not refreshed.
     */
    public void deleteSelectedItems() {
        if (contentType.equals("appearance") && selectedAppearances.size() != 0) {
            for (int i = 0; i < selectedAppearances.size(); i++) {
                // Copied into a final local so the anonymous task can read it. The item itself is
                // looked up in the shared list when the background step runs.
                final int index = i;
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deleteAppearance(selectedAppearances.get(index).getId());
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }

                        // For example, with three appearances selected only the task for index 2
                        // clears the selection and reloads. A failed index 2 leaves all three
                        // selected.
                        if ((index + 1) == selectedAppearances.size()) {
                            selectedAppearances.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("concert") && selectedConcerts.size() != 0) {
            for (int i = 0; i < selectedConcerts.size(); i++) {
                final int index = i;
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deleteConcert(selectedConcerts.get(index).getId());
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }

                        // Same completion rule as for appearances: only the task for the last
                        // index clears the selection and reloads.
                        if ((index + 1) == selectedConcerts.size()) {
                            selectedConcerts.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("video") && selectedVideos.size() != 0) {
            for (int i = 0; i < selectedVideos.size(); i++) {
                final int index = i;
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deleteVideo(selectedVideos.get(index));
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }

                        // Same last-index completion rule, applied to videos.
                        if ((index + 1) == selectedVideos.size()) {
                            selectedVideos.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("carousel") && selectedCarouselItems.size() != 0) {
            for (int i = 0; i < selectedCarouselItems.size(); i++) {
                final int index = i;
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deleteCarouselItem(selectedCarouselItems.get(index));
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }
                        // Same last-index completion rule, applied to carousel items.
                        if ((index + 1) == selectedCarouselItems.size()) {
                            selectedCarouselItems.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("sponsored_post") && selectedSponsoredPosts.size() != 0) {
            // These three types iterate the items directly instead of by index. Each task captures
            // its own item, so the background step does not read the list.
            for (SponsoredPost sponsoredPost : selectedSponsoredPosts) {
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deleteSponsoredPost(sponsoredPost.getId());
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }
                        // The last item is found with indexOf, which returns the first equal
                        // element. With three posts, the one at index 2 triggers the clear and
                        // reload.
                        if ((selectedSponsoredPosts.indexOf(sponsoredPost)) == selectedSponsoredPosts.size() - 1) {
                            selectedSponsoredPosts.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("push_notifications") && selectedPushNotifications.size() != 0) {
            for (PushNotification pushNotification : selectedPushNotifications) {
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deletePushNotification(pushNotification.getId());
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }
                        // Same indexOf check, applied to push notifications.
                        if ((selectedPushNotifications.indexOf(pushNotification)) == selectedPushNotifications.size() - 1) {
                            selectedPushNotifications.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        } else if (contentType.equals("promotions") && selectedPromotions.size() != 0) {
            for (Promotion promotion : selectedPromotions) {
                AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
                    @Override
                    protected MySeatApiException doInBackground(Void... params) {
                        try {
                            MySeatApiClient.getInstanceWithTask(getApplicationContext(), this)
                                    .deletePromotion(promotion.getId());
                        } catch (MySeatApiException e) {
                            return e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MySeatApiException exception) {
                        if (exception != null) {
                            showError(exception);
                            return;
                        }
                        // Same indexOf check, applied to promotions.
                        if ((selectedPromotions.indexOf(promotion)) == selectedPromotions.size() - 1) {
                            selectedPromotions.clear();
                            loadContent();
                        }
                    }
                };
                task.execute();
            }
        }
    }

    /**
     * Shows only the exception's message in a non-cancelable dialog with a single OK button. The
     * load-more path instead builds its own dialog with a title.
     */
    public void showError(MySeatApiException exception) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(exception.getMessage())
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each call starts a new task, and the refresh spinner runs from pre-execute to post-execute.
     * loadCurrentUser(true) runs first for every type, so a failure there skips the type-specific
     * fetch. On failure the previous lists and adapter stay in place.
     */
    public void loadContent() {
        final AsyncTask<Void, Void, MySeatApiException> task = new AsyncTask<Void, Void, MySeatApiException>() {
            private List<Appearance> loadedAppearances;
            private List<Concert> loadedConcerts;
            private List<Video> loadedVideos;
            private List<CarouselItem> loadedCarouselItems;
            private List<SponsoredPost> loadedSponsoredPosts;
            private List<PushNotification> loadedPushNotifications;
            private List<Promotion> loadedPromotions;
            private List<Promotion> loadedPublishedPromotions;

            @Override
            protected MySeatApiException doInBackground(Void... params) {
                // The client is fetched with this task, and every request below runs on the
                // background thread.
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                try {
                    client.loadCurrentUser(true);
                    switch (contentType) {
                        case "appearance":
                            loadedAppearances = client.getAppearances(GameConfig.getVersionCode(AdminContentListActivity.this));
                            break;
                        case "concert":
                            loadedConcerts = client.getConcerts(GameConfig.getVersionCode(AdminContentListActivity.this));
                            break;
                        case "video":
                            // Fetches the first page of videos with a size of 20 passed. The list
                            // is the second element of the returned Pair, cast without a type
                            // check.
                            Pair videosPage = client.getVideos(GameConfig.getVersionCode(AdminContentListActivity.this), 20L, true, Boolean.TRUE);
                            loadedVideos = (List<Video>) videosPage.second;
                            break;
                        case "carousel":
                            // For team-based types, the team is fetched first and written straight
                            // to the field from the background thread, so it can be set even if
                            // the item fetch then fails.
                            team = client.getTeam(GameConfig.getVersionCode(AdminContentListActivity.this));
                            loadedCarouselItems = client.getCarouselItems(GameConfig.getVersionCode(AdminContentListActivity.this), null);
                            break;
                        case "sponsored_post":
                            team = client.getTeam(GameConfig.getVersionCode(AdminContentListActivity.this));
                            loadedSponsoredPosts = client.getSponsoredPosts(GameConfig.getVersionCode(AdminContentListActivity.this));
                            break;
                        case "push_notifications":
                            team = client.getTeam(GameConfig.getVersionCode(AdminContentListActivity.this));
                            loadedPushNotifications = client.getPushNotifications(GameConfig.getVersionCode(AdminContentListActivity.this));
                            break;
                        case "promotions":
                            // Promotions need two lists: all of the team's promotions for the
                            // rows, and the shop's published ones for the background colour.
                            loadedPromotions = client.getTeamPromotions(GameConfig.getVersionCode(AdminContentListActivity.this));
                            loadedPublishedPromotions = client.getShopPromotions();
                            break;
                    }
                } catch (MySeatApiException e) {
                    // Recorded so the create action can show this error later when team is still
                    // null.
                    lastException = e;
                    return e;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            protected void onPostExecute(MySeatApiException exception) {
                // The spinner stops on both outcomes. On error the dialog appears and the old data
                // stays.
                swipeRefreshLayout.setRefreshing(false);
                if (exception != null) {
                    showError(exception);
                    return;
                }
                // Clearing the stored error re-enables the create actions. Every list is then
                // replaced, and lists for other types become null.
                lastException = null;
                appearances = loadedAppearances;
                concerts = loadedConcerts;
                videos = loadedVideos;
                carouselItems = loadedCarouselItems;
                sponsoredPosts = loadedSponsoredPosts;
                pushNotifications = loadedPushNotifications;
                promotions = loadedPromotions;
                publishedPromotions = loadedPublishedPromotions;

                // A new adapter is set on each successful load, so the list rebinds from scratch
                // against the new fields.
                listView = findViewById(R.id.events_list_view);
                adapter = new ContentAdapter(getApplicationContext());
                listView.setAdapter(adapter);

                // The scroll listener is added only for the video type, which is the only one with
                // paging.
                if (contentType.equals("video")) {
                    // load the next page of videos when the list is scrolled to the bottom
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // When scrolling settles at the bottom of a non-empty list and no
                            // fetch is running, it raises loadingMore, shows the spinner row,
                            // scrolls to it and starts a fresh fetch. With loadingMore false, a
                            // count above zero means videos is non-empty, which LoadMoreVideosTask
                            // needs to read the last id.
                            if (!listView.canScrollVertically(1) && listView.getAdapter().getCount() > 0) {
                                if (!loadingMore) {
                                    loadingMore = true;
                                    ((ContentAdapter) listView.getAdapter()).notifyDataSetChanged();
                                    listView.smoothScrollToPosition(listView.getAdapter().getCount() - 1);
                                    if (loadMoreTask != null) {
                                        loadMoreTask.cancel(true);
                                    }
                                    loadMoreTask = new LoadMoreVideosTask();
                                    loadMoreTask.execute();
                                }
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                        }
                    });
                }
            }
        };
        task.execute();
    }

    /**
     * Fetches the next 20 videos after the last loaded one and appends them to the shared videos
     * list. Its post-execute step lowers loadingMore and rebinds the list, which removes the
     * spinner row.
     */
    private class LoadMoreVideosTask extends AsyncTask<Void, Void, List<Video>> {
        /**
         * Set in the background when the fetch fails, then read in onPostExecute to decide between
         * showing a dialog and appending videos.
         */
        private MySeatApiException error;

        @Override
        protected List<Video> doInBackground(Void... params) {
            Pair videosPage;

            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(AdminContentListActivity.this, this);
                // The id of the last loaded video is passed to mark where the next page starts, so
                // each page continues from the current end of the list.
                videosPage = client.fetchVideos(GameConfig.getVersionCode(AdminContentListActivity.this), null, videos.get(videos.size() - 1).getId(), 20L, true, false, Boolean.TRUE, true);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
            return (List<Video>) videosPage.second;
        }

        @Override
        protected void onPostExecute(List<Video> newVideos) {
            super.onPostExecute(newVideos);
            // Clearing the reference means the next bottom-scroll does not try to cancel a task
            // that has already finished.
            loadMoreTask = null;

            // On error the dialog shows the exception's title and message, and the list keeps its
            // current videos.
            if (error != null) {
                // Display error message
                new AlertDialog.Builder(AdminContentListActivity.this)
                        .setTitle(error.getTitle())
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (newVideos != null) {
                // Append videos
                videos.addAll(newVideos);
            }
            // Lowering loadingMore before notifying makes getCount drop the extra row, so the
            // spinner disappears and any appended videos show in its place.
            loadingMore = false;
            ((ContentAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }
}
