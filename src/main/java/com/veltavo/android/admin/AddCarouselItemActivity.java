/*
 * Lets an admin create or edit a carousel item: its headline, subtitle, published flag, start and
 * end time, image, and a target. The target is an action type plus one of three things: a picked
 * object, a storefront product id, or typed text. onCreate fills the form either from a passed
 * CarouselItem or from defaults. For an existing target it resolves the stored string into an
 * action type and an id, then loads the referenced object through LoadItemTask or the product
 * title through a storefront query. The picker screens and the image uploader report back through
 * onActivityResult, which only updates the shared fields actionType, hasItem, selectedItem and
 * targetData; onResume then redraws the rows from those fields. Saving is validated in
 * onOptionsItemSelected and sent by SaveCarouselItemTask, which finishes the screen with RESULT_OK
 * on success.
 */
package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.CarouselTargetUtils;
import com.veltavo.android.util.ImageUploader;
import com.veltavo.android.model.Album;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.CarouselItem;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.ShopCollection;
import com.veltavo.android.model.Track;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.shop.CartManager;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.shopify.buy3.GraphCall;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * carouselItem is edited in place as the user types, toggles the switch or picks dates, so the
 * object sent on save matches the form. The target is kept apart in actionType, selectedItem and
 * targetData, and is only turned into a string at save time.
 */
public class AddCarouselItemActivity extends AppCompatActivity {
    private ImageUploader imagePicker;

    /**
     * "none" means the item has no target. The value is compared as a plain string throughout, so
     * the strings here must match those returned by CarouselTargetUtils and SetTargetTypeActivity.
     */
    private String actionType = "none";
    /**
     * True when the action type points at one specific item. It makes onResume show the item row,
     * and it makes save refuse to run until selectedItem or targetData is set.
     */
    private boolean hasItem = false;
    /**
     * After any pick in onActivityResult, at most one of selectedItem and targetData is non-null,
     * because setting one clears the other. When an existing item is edited, LoadItemTask fills
     * this from the backend.
     */
    private Parcelable selectedItem;
    /**
     * Holds the string form of a target: the typed text for url or save_image, or a product global
     * id for shop_item.
     */
    private String targetData;
    /**
     * Set only by LoadItemTask when the loaded event is dated in an earlier calendar year. It is
     * forwarded to SetTargetItemActivity.
     */
    private Event oldEvent;
    private CarouselItem carouselItem;


    /**
     * Assigned in onPrepareOptionsMenu. The image uploader callbacks and the save flow enable and
     * disable this item.
     */
    private MenuItem saveMenuItem;

    @BindView(R.id.label_row)
    View labelRow;
    @BindView(R.id.label_separator)
    View labelSeparator;
    @BindView(R.id.action_label_selected)
    TextView actionLabelSelected;
    @BindView(R.id.headline)
    EditText headline;
    @BindView(R.id.subtitle)
    EditText subtitle;
    @BindView(R.id.add_replace_image_separator)
    View addReplaceImageSeparator;
    @BindView(R.id.row_add_replace_image)
    ViewGroup rowAddReplaceImage;
    @BindView(R.id.txt_add_replace_image)
    TextView txtAddReplaceImage;
    @BindView(R.id.is_published_s)
    SwitchButton publishedSwitchButton;
    @BindView(R.id.start)
    TextView start;
    @BindView(R.id.end)
    TextView end;
    @BindView(R.id.item_row)
    View itemRow;
    @BindView(R.id.item_label)
    TextView itemLabel;
    @BindView(R.id.item_selected)
    TextView itemSelected;
    @BindView(R.id.item_separator)
    View itemSeparator;
    @BindView(R.id.type_selected)
    TextView typeSelected;

    @BindView(R.id.text_box_row)
    View textBoxRow;
    @BindView(R.id.text_box_label)
    TextView textBoxLabel;
    @BindView(R.id.text_box)
    EditText textBox;

    @BindView(R.id.text_separator)
    View textSeparator;

    /**
     * Each task field is non-null only while its task runs. saveTask also stops a second save from
     * starting while one is in flight.
     */
    private SaveCarouselItemTask saveTask;
    private LoadItemTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Analytics.tracker.trackScreen("Add New Carousel Item");

        setContentView(R.layout.activity_add_carousel);

        ButterKnife.bind(this);

        // Grab "type" extra from bundle, used for determining which type of Carousel item we are editing / adding
        String type = getIntent().getExtras().getString("type");

        // Device type 3 relabels the subtitle as an optional share URL. Device type 2 hides the
        // image row.
        if (GameConfig.getDeviceType(this) == 3) {
            subtitle.setHint(R.string.share_url_optional);
        }
        if (GameConfig.getDeviceType(this) == 2) {
            rowAddReplaceImage.setVisibility(View.GONE);
            addReplaceImageSeparator.setVisibility(View.GONE);
        }

        // If we pass an item object to this activity, we will be editing an existing Carousel item
        if (getIntent().getParcelableExtra(type) != null) {

            carouselItem = getIntent().getParcelableExtra(type);
            setTitle(getString(R.string.title_edit_carousel));

            headline.setText(carouselItem.getHeadline());
            subtitle.setText(carouselItem.getSubtitleOne());
            publishedSwitchButton.setChecked(carouselItem.isPublished());

            setDateText(start, carouselItem.getStart());
            setDateText(end, carouselItem.getEnd());

            //If the carousel has a target, let's load up that data from the backend
            if (carouselItem.getTarget() != null && !carouselItem.getTarget().equals("")) {
                // Splits the stored target into an action type and, when it names an item, that
                // item's id. A null result leaves actionType at "none".
                Pair<String, String> result = CarouselTargetUtils.resolveLink(carouselItem.getTarget(), this);
                if (result != null) {
                    actionType = result.first;
                    //If the carousel has an ID object, we can show that data
                    if (result.second != null) {
                        hasItem = true;
                        switch (actionType) {
                            case "save_image":
                                targetData = result.second;
                                textBox.setText(targetData);
                                break;
                            case "shop_item":
                                // The stored id is numeric, but the storefront query and
                                // targetData use the global id form. SaveCarouselItemTask converts
                                // it back before sending.
                                targetData = CartManager.productGlobalId(Long.valueOf(result.second));
                                loadProductTitle(targetData);
                                break;
                            default:
                                //Load from the backend and show user what it's pointing to
                                loadTask = new LoadItemTask();
                                loadTask.execute(result.second);
                                break;
                        }
                    }
                    // Checked after the switch because a url target keeps the whole stored target
                    // string, not just the id part of the pair.
                    if (actionType.equals("url")) {
                        targetData = carouselItem.getTarget();
                        textBox.setText(targetData);
                    }
                }
            }

            txtAddReplaceImage.setText(getString(R.string.replace_image));

        } else {
            Calendar calendar = Calendar.getInstance();
            // For example, at 14:37 the default start is today at 14:00 and the end is tomorrow at
            // 14:00. Seconds are left as they are. The +1 relies on lenient Calendar rollover, so
            // the 31st moves into the next month.
            calendar.set(Calendar.MINUTE, 0);
            Date start = calendar.getTime();
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1); // default end date is tomorrow
            Date end = calendar.getTime();

            // An id of 0 marks the item as new. SaveCarouselItemTask uses getId() > 0 to choose
            // between updating and creating.
            carouselItem = new CarouselItem(0l, null, null, "", null,
                    "", -1, new Date(), new Date(), null,
                    start, end, false);

            setDateText(this.start, start);
            setDateText(this.end, end);

            setTitle(getString(R.string.title_add_to_carousel));
            txtAddReplaceImage.setText(getString(R.string.add_image));
        }

        setupImagePicker();
        // The order of these options must match the indexes handled in onImageSourceChosen: 0 is
        // the gallery, 1 is the camera.
        final String[] thumbnailOptions = {
                getString(R.string.thumbnail_dialog_gallery),
                getString(R.string.take_new),
        };
        rowAddReplaceImage.setOnClickListener(v -> showImageSourceDialog(thumbnailOptions, v));

        // device-specific visibility
        ViewGroup dateRangeRow = (ViewGroup)findViewById(R.id.date_range_row);
        View dateRangeSeparator = (View)findViewById(R.id.date_range_separator);
        // The date range rows stay visible only for device type 2, although the dates are still
        // sent with the item.
        if (GameConfig.getDeviceType(this) != 2) {
            dateRangeRow.setVisibility(View.GONE);
            dateRangeSeparator.setVisibility(View.GONE);
        }

        ActionBarStyler.styleTitle(this);
    }

    // region Choose image
    private void setupImagePicker() {
        imagePicker = new ImageUploader(this
                , "gallery"
                , () -> {
            disableSaveMenuItem();
        }
                , new ImageUploader.UploadProgressListener() {
            @Override
            public void onSaving() {
                txtAddReplaceImage.setText(getString(R.string.processing));
            }

            @Override
            public void onProgress(int percentage) {
                txtAddReplaceImage.setText(getString(R.string.uploading_percent, percentage));
            }

            // This and both onError handlers do nothing. After a failure the row keeps its last
            // progress text and save stays disabled.
            @Override
            public void onTransferFailed() {
            }

            @Override
            public void onError(MySeatApiException ex) {
            }
        }
                , new ImageUploader.CompletionCallbacks() {
            @Override
            public void onSuccess() {
                txtAddReplaceImage.setText(getString(R.string.upload_complete));
                saveMenuItem.setEnabled(true);
                // assign image back into the Carousel Item so it gets persisted
                carouselItem.setPicture(imagePicker.getPicture());
            }

            @Override
            public void onError(MySeatApiException ex) {
            }
        },
        true);
    }

    private void showImageSourceDialog(String[] options, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_image));
        builder.setItems(options, (dialog, which) -> onImageSourceChosen(dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void onImageSourceChosen(DialogInterface dialog, int which) {
        // Index 0 opens the gallery and 1 goes through the camera permission check. Any other
        // index, such as the negative button, is ignored.
        switch (which){
            case 0:
                imagePicker.selectImage();
                break;
            case 1:
                imagePicker.checkCameraPermissionAndCapture();
                break;
        }

    }

    private void disableSaveMenuItem(){
        saveMenuItem.setEnabled(false);
    }

    // endregion

    @OnClick(R.id.type_row)
    public void onTypeRowClick() {
        // Every picker screen uses request code 0. Results are told apart by which extras they
        // carry, not by the code.
        Intent intent = new Intent(this, SetTargetTypeActivity.class);
        intent.putExtra("action_type", actionType);
        intent.putExtra("has_item", hasItem);
        intent.putExtra("team", (Parcelable) getIntent().getParcelableExtra("team"));
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.item_row)
    public void onItemRowClick() {
        Intent intent = new Intent(this, SetTargetItemActivity.class);
        intent.putExtra("action_type", actionType);
        // Each extra is sent only when non-null, so the item screen can preselect the current
        // choice or the out-of-range event.
        if (selectedItem != null) {
            intent.putExtra("action_item", selectedItem);
        }
        if (oldEvent != null) {
            intent.putExtra("old_event", (Parcelable) oldEvent);
        }
        if (targetData != null) {
            intent.putExtra("target_data", targetData);
        }
        intent.putExtra("team", (Parcelable) getIntent().getParcelableExtra("team"));
        startActivityForResult(intent, 0);
    }

    @OnClick(R.id.action_label_row)
    public void onLabelRowClick() {
        Intent intent = new Intent(this, SetTargetTextActivity.class);
        intent.putExtra("action_label", carouselItem.getTargetText());
        startActivityForResult(intent, 0);
    }


    /**
     * Handles image picker results and the results of the target selection screens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // The image picker sees every result first. Because all request codes are 0, it must
        // filter by itself. A result with no intent, such as a cancel, stops here.
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, returnedIntent);
        }
        if (returnedIntent == null) {
            return;
        }

        if (returnedIntent.hasExtra("action_type")) {
            String newActionType = returnedIntent.getStringExtra("action_type");
            // Changing the type throws away the old selection. updateItemSelectedText then shows
            // the "none" label, because selectedItem is already null.
            if (!actionType.equals(newActionType)) {
                selectedItem = null;
                targetData = null;
                updateItemSelectedText();
                actionType = newActionType;
            }

            if (actionType.equals("none")) {
                // Clearing the label is needed because save requires a label whenever the type is
                // not "none" and the label row is visible.
                carouselItem.setTargetText("");
                actionLabelSelected.setText(R.string.tap_to_select);
            }
        }

        // The extras are applied in a fixed order: type, has_item, action_item, target_data,
        // label. So if a result carries both action_item and target_data, it ends with targetData
        // set and selectedItem null.
        if (returnedIntent.hasExtra("has_item")) {
            hasItem = returnedIntent.getBooleanExtra("has_item", hasItem);
            if (!hasItem) {
                selectedItem = null;
                targetData = null;
            }
        }

        if (returnedIntent.hasExtra("action_item")) {
            selectedItem = returnedIntent.getParcelableExtra("action_item");
            targetData = null;
            hasItem = true;
        }

        if (returnedIntent.hasExtra("target_data")){
            targetData = returnedIntent.getStringExtra("target_data");
            if(actionType.equals("shop_item")) {
                // The product title arrives asynchronously. onResume skips updateItemSelectedText
                // for shop_item so it does not overwrite this title.
                loadProductTitle(targetData);
            }
            selectedItem = null;
            hasItem = true;
        }


        if (returnedIntent.hasExtra("action_label")) {
            carouselItem.setTargetText(returnedIntent.getStringExtra("action_label"));
        }
    }

    /**
     * Keeps the headline on the item in step with the text field; save checks it for being
     * non-empty.
     */
    @OnTextChanged
    public void onHeadlineChanged(CharSequence s) {
        carouselItem.setHeadline(s.toString());
    }

    @OnTextChanged
    public void onSubtitleChanged(CharSequence s) {
        carouselItem.setSubtitleOne(s.toString());
    }

    @OnCheckedChanged
    public void toggleIsPublished(boolean isChecked) {
        carouselItem.setPublished(isChecked);
    }

    @OnClick({R.id.start, R.id.end})
    public void dateTimePicker(View view){
        // The picker is seeded from the item's current value. Without one, it uses the same
        // defaults as a new item: this hour for start, the same hour tomorrow for end.
        Calendar calendar = Calendar.getInstance();

        switch (view.getId()) {
            case R.id.start:
                if (carouselItem.getStart() != null) {
                    calendar.setTime(carouselItem.getStart());
                } else {
                    calendar.set(Calendar.MINUTE, 0);
                }
                break;
            case R.id.end:
                if (carouselItem.getEnd() != null) {
                    calendar.setTime(carouselItem.getEnd());
                } else {
                    calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                    calendar.set(Calendar.MINUTE, 0);
                }
                break;
        }

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar and DatePickerDialog both count months from 0, so the month passes through
        // unchanged.
        DatePickerDialog dpd = new DatePickerDialog(AddCarouselItemActivity.this,
                (datePicker, year1, monthOfYear1, dayOfMonth1) -> onDatePicked(calendar, view, datePicker, year1, monthOfYear1, dayOfMonth1), year, monthOfYear, dayOfMonth);
        dpd.show();
    }

    private void onDatePicked(Calendar calendar, View view, DatePicker datePicker
            , int year, int month, int dayOfMonth) {
        // Only the date changes here, so the seed's hour and minute remain. The item is updated at
        // once, so cancelling the time dialog keeps the new date with the old time.
        calendar.set(year, month, dayOfMonth);

        switch (view.getId()) {
            case R.id.start:
                carouselItem.setStart(calendar.getTime());
                break;
            case R.id.end:
                carouselItem.setEnd(calendar.getTime());
                break;
        }
        setDateText((TextView)view, calendar.getTime());

        // Picking a date always chains into the time dialog for the same row.
        showTimePicker(view, calendar.getTime());
    }

    private void showTimePicker(View view, Date date){

        // A new Calendar is built from the chosen date, and onTimePicked sets the hour and minute
        // on it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfHour = calendar.get(Calendar.MINUTE);

        // false selects a 12-hour dialog, which matches the h:mm a display format.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, (timePicker, hourOfDay1, minute) -> onTimePicked(calendar, view, timePicker
        , hourOfDay1, minute), hourOfDay, minuteOfHour, false);
        timePickerDialog.show();
    }

    private void onTimePicked(Calendar calendar, View view, TimePicker timePicker, int hourOfDay, int minute){
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        switch (view.getId()) {
            case R.id.start:
                carouselItem.setStart(calendar.getTime());
                break;
            case R.id.end:
                carouselItem.setEnd(calendar.getTime());
                break;
        }

        setDateText((TextView) view, calendar.getTime());

    }

    private void setDateText(TextView tv, Date date) {

        // Formats in the default locale, for example "Tuesday, Mar 5 2:00 PM". The year is not
        // shown.
        String dateFormat = "EEEE, MMM d h:mm a";
        SimpleDateFormat formatter =
                new SimpleDateFormat(dateFormat);
        tv.setText(formatter.format(date));
    }

    /**
     * Builds the item row text from whichever model type selectedItem holds. Types not listed, and
     * a null selection, show the "none" string.
     */
    private void updateItemSelectedText(){
        String actionLabel = getResources().getString(R.string.none);
        if (selectedItem != null) {
            if (selectedItem instanceof Auction) {
                actionLabel = ((Auction) selectedItem).getName();
            } else if (selectedItem instanceof Promotion) {
                actionLabel = ((Promotion) selectedItem).getName();
            } else if (selectedItem instanceof ShopCollection) {
                actionLabel = ((ShopCollection) selectedItem).getName();
            } else if (selectedItem instanceof Event) {
                Event event = (Event) selectedItem;
                actionLabel = event.getTitle();
                // An event's short date is appended only when it is non-empty, giving for example
                // "Title - date".
                if (!event.getShortDateString().equals("")) {
                    actionLabel += " - " + event.getShortDateString();
                }
            }else if (selectedItem instanceof Video) {
                actionLabel = ((Video) selectedItem).getTitle();
            }else if (selectedItem instanceof Track) {
                actionLabel = ((Track) selectedItem).getTitle();
            }else if (selectedItem instanceof Album) {
                actionLabel = ((Album) selectedItem).getTitle();
            }else if (selectedItem instanceof Memory) {
                // A memory has no title, so it shows as its date and then its message, for example
                // "Mar. 5: message".
                actionLabel = new SimpleDateFormat("MMM. d").format(((Memory) selectedItem).getDatetime()) + ": " + ((Memory) selectedItem).getMessage();
            }else if (selectedItem instanceof MarketplaceItem){
                actionLabel = ((MarketplaceItem) selectedItem).getTitle();
            }
        }
        itemSelected.setText(actionLabel);
    }

    /**
     * Returns the numeric id as a string for the listed model types, and null for any other type.
     * A null here means the target is sent as null.
     */
    private String itemIdOf(Parcelable selectedItem) {
        String itemId = null;

        if (selectedItem instanceof Event) {
            itemId = String.valueOf(((Event) selectedItem).getId());
        } else if (selectedItem instanceof ShopCollection) {
            itemId = String.valueOf(((ShopCollection) selectedItem).getId());
        } else if (selectedItem instanceof Promotion) {
            itemId = String.valueOf(((Promotion) selectedItem).getId());
        } else if (selectedItem instanceof Auction) {
            itemId = String.valueOf(((Auction) selectedItem).getId());
        }else if (selectedItem instanceof Video) {
            itemId = String.valueOf(((Video) selectedItem).getId());
        }else if (selectedItem instanceof Track) {
            itemId = String.valueOf(((Track) selectedItem).getId());
        }else if (selectedItem instanceof Album) {
            itemId = String.valueOf(((Album) selectedItem).getId());
        }else if (selectedItem instanceof Memory) {
            itemId = String.valueOf(((Memory) selectedItem).getId());
        }else if (selectedItem instanceof MarketplaceItem) {
            itemId = String.valueOf(((MarketplaceItem) selectedItem).getId());
        }

        return itemId;
    }

    //region menu methods
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, so saveMenuItem always points at the newly
        // inflated item.
        menu.clear();
        getMenuInflater().inflate(R.menu.admin_events_add, menu);
        saveMenuItem = menu.findItem(R.id.save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;
            case R.id.save:
                // Checks run in this order and only the first failure is shown: headline, URL
                // prefix, missing item, missing label. A save starts only if every check passes
                // and no save is already running.
                if (carouselItem.getHeadline() != null && !carouselItem.getHeadline().equals("")) {
                    if (actionType.equals("url") && !textBox.getText().toString().toLowerCase().startsWith("http://")
                            && !textBox.getText().toString().toLowerCase().startsWith("https://")
                            && !textBox.getText().toString().toLowerCase().startsWith(getResources().getString(R.string.deep_link_domain) + "://")) {
                        Toast.makeText(this,getString(R.string.invalid_url, getString(R.string.deep_link_domain)), Toast.LENGTH_LONG).show();
                    } else if (hasItem && selectedItem == null && targetData == null) {
                        Toast.makeText(this, R.string.please_select_item, Toast.LENGTH_SHORT).show();
                    } else if (!actionType.equals("none") && (carouselItem.getTargetText() == null || carouselItem.getTargetText().equals("")) && labelRow.getVisibility() == View.VISIBLE) {
                        Toast.makeText(this, R.string.please_select_label, Toast.LENGTH_SHORT).show();
                    } else if (saveTask == null) {
                        saveTask = new SaveCarouselItemTask();
                        saveTask.execute();
                    }
                } else {
                    Toast.makeText(this, R.string.headline_required, Toast.LENGTH_SHORT).show();
                }
        }
        // The save case has no return of its own, so it also falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancels unfinished tasks so they do not report back after the screen is gone.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    // endregion

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so this is where the rows are redrawn from the
        // state the picker screens just changed.
        super.onResume();

        String pageLabel;

        if (hasItem) {
            // show item only, taking the label from the page / action type
            pageLabel = CarouselTargetUtils.getTargetLabel(actionType, this);
            itemRow.setVisibility(View.VISIBLE);
            itemSeparator.setVisibility(View.VISIBLE);
            // For shop_item the title is filled in asynchronously by loadProductTitle. Calling
            // updateItemSelectedText would replace it with "none", because shop items use
            // targetData rather than selectedItem.
            if(!actionType.equals("shop_item")) {
                updateItemSelectedText();
            }
            if(selectedItem == null && targetData == null) {
                itemSelected.setText(getResources().getString(R.string.tap_to_select));
            }
        } else {
            // hide item row and its separator
            pageLabel = CarouselTargetUtils.getPageLabel(actionType, this);
            itemRow.setVisibility(View.GONE);
            itemSeparator.setVisibility(View.GONE);
        }

        if(actionType.equals("none")) {
            labelRow.setVisibility(View.GONE);
            labelSeparator.setVisibility(View.GONE);
        } else {
            if (GameConfig.getDeviceType(this) == 3) {
                labelRow.setVisibility(View.GONE);
                labelSeparator.setVisibility(View.GONE);
            } else {
                labelRow.setVisibility(View.VISIBLE);
                labelSeparator.setVisibility(View.VISIBLE);
            }
            // The label shows only when one is set; otherwise the row keeps its current text.
            if(!carouselItem.getTargetText().equals("")) {
                actionLabelSelected.setText(carouselItem.getTargetText());
            }
        }

        // This runs after the hasItem branch, so url and save_image always show the text box and
        // hide the item row, even when hasItem is true.
        switch (actionType) {
            case "url":
            case "save_image":
                itemRow.setVisibility(View.GONE);
                itemSeparator.setVisibility(View.GONE);
                textSeparator.setVisibility(View.VISIBLE);
                textBoxRow.setVisibility(View.VISIBLE);
                if(actionType.equals("url")) {
                    textBoxLabel.setText(getResources().getString(R.string.url));
                }
                if(actionType.equals("save_image")) {
                    textBoxLabel.setText(getResources().getString(R.string.image_url));
                }
                break;
            default:
                textSeparator.setVisibility(View.GONE);
                textBoxRow.setVisibility(View.GONE);

        }

        // The type row gets the label before the remap below, so only the item row's caption
        // changes.
        typeSelected.setText(pageLabel);

        switch (actionType) {
            // These three types are backed by an event, and LoadItemTask fetches them with
            // fetchEvent, so the item row is captioned as an event.
            case "event_timeline":
            case "event_promotion":
            case "post":
                pageLabel = getString(R.string.event);
                break;
        }
        itemLabel.setText(pageLabel);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results so the camera capture started through the uploader can
        // continue.
        if(imagePicker != null) imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Loads the object behind an existing target's id into selectedItem. The switch reads
     * actionType, and an unlisted type leaves selectedItem unchanged.
     */
    public class LoadItemTask extends AsyncTask<String, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(String... params) {
            String id = params[0];

            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(AddCarouselItemActivity.this, this);
            try {
                switch (actionType) {
                    case "promotion":
                        selectedItem = api.getPromotion(Long.valueOf(id));
                        break;
                    case "auction":
                        selectedItem = api.getAuction(Long.valueOf(id));
                        break;
                    case "shop_collection":
                        selectedItem = api.getShopCollection(Long.valueOf(id));
                        break;
                    case "post":
                    case "event_timeline":
                    case "event_promotion":
                        selectedItem = api.fetchEvent(Long.valueOf(id));
                        break;
                    case "video_details":
                        selectedItem = api.getVideo(Long.valueOf(id));
                        break;
                    case "tracks":
                        selectedItem = api.getTrack(Long.valueOf(id));
                        break;
                    case "albums":
                        selectedItem = api.getAlbum(Long.valueOf(id));
                        break;
                    case "user_post":
                        selectedItem = api.getMemory(Long.valueOf(id), false);
                        break;
                    case "marketplace_item":
                        selectedItem = api.getMarketplaceItem(Long.valueOf(id));
                        break;
                }
            } catch (MySeatApiException ex) {
                // The error is returned rather than thrown, so onPostExecute on the main thread
                // receives it.
                ex.printStackTrace();
                return ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(final MySeatApiException error) {
            loadTask = null;
            // On error, or with nothing loaded, the item row keeps whatever onResume last showed.
            if (error == null && selectedItem != null) {
                if (selectedItem instanceof Event) {
                    Event event = (Event) selectedItem;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(event.getDatetime());
                    int eventYear = calendar.get(Calendar.YEAR);
                    calendar.setTime(new Date());
                    int currentYear = calendar.get(Calendar.YEAR);
                    // Only the years are compared. An event dated in any earlier year, even late
                    // in the previous year, counts as old, while one earlier this year does not.
                    if (eventYear < currentYear) {
                        oldEvent = event;
                    }
                }
                updateItemSelectedText();
            }
        }
    }

    public class SaveCarouselItemTask extends AsyncTask<Void, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(Void... params) {
            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(AddCarouselItemActivity.this, this);
            // The target string comes from a picked object's id first, then from targetData, and
            // is null when neither is set.
            String target = null;
            if (selectedItem != null) {
                target = itemIdOf(selectedItem);
            } else if(targetData != null) {
                if(actionType.equals("shop_item")) {
                    // A shop_item is held as a global id but sent as the numeric product id.
                    target = String.valueOf(CartManager.productIdFromGlobalId(targetData));
                } else {
                    target = targetData;
                }
            }
            // For url and save_image the text box always wins over any selected item or stored
            // target data. The text is saved as typed, keeping the case of paths and query
            // values.
            if (actionType.equals("url") || actionType.equals("save_image")) {
                target = textBox.getText().toString();
            }

            try {
                // An id above 0 means the item came from the server, so it takes the existing-item
                // call. A new item with id 0 takes saveCarouselItem, which also receives the app
                // version code.
                if (carouselItem.getId() > 0) {
                    api.fetchCarouselItem(carouselItem, actionType, target);
                } else {
                    api.saveCarouselItem(carouselItem, GameConfig.getVersionCode(AddCarouselItemActivity.this), actionType, target);
                }
            } catch (MySeatApiException ex) {
                ex.printStackTrace();
                return ex;
            }
            return null;

        }

        @Override
        protected void onPostExecute(final MySeatApiException error) {
            // Clearing the field first lets the user save again after an error.
            saveTask = null;

            if (error != null) {
                // A failed save shows the API error text in a dialog and leaves the form open with
                // the user's edits intact.
                AlertDialog.Builder builder = new AlertDialog.Builder(AddCarouselItemActivity.this);
                // Add the message and button
                builder.setMessage(error.getMessage())
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, id) -> {
                            dialog.cancel();
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Only a successful save reports RESULT_OK to the caller.
                AddCarouselItemActivity.this.setResult(RESULT_OK);
                AddCarouselItemActivity.this.finish();
            }
        }
    }
    /**
     * Looks up a product by its global id through the storefront client and shows its title in the
     * item row. The query is asynchronous, so the title appears later than the rest of the form.
     */
    private void loadProductTitle(String productId){
        GraphCall.Callback<Storefront.QueryRoot> callback = new GraphCall.Callback<Storefront.QueryRoot>() {
            @Override
            public void onResponse(GraphResponse<Storefront.QueryRoot> response) {
                // If the response has no data or no node, the row keeps its current text.
                if (response.data() != null && response.data().getNode() != null) {
                    Storefront.Product product = (Storefront.Product) response.data().getNode();
                    final String title = product.getTitle();
                    // The label update is posted to the UI thread, since views may only be touched
                    // there and the callback may arrive on another thread.
                    runOnUiThread(() -> setItemSelectedText(title));
                }
            }

            @Override
            public void onFailure(GraphError error) {
                // A failure is only logged. The row stays at its previous text, such as "tap to
                // select".
                Log.e("Product Fetch", "Failed! " + error.toString());
            }

            private void setItemSelectedText(String title) {
                itemSelected.setText(title);
            }
        };
        // A new storefront client is created for each lookup, from the configured forum and
        // website URLs.
        CartManager.createClient(GameConfig.getForumUrl(this), GameConfig.getWebsiteUrl(this))
                .queryGraph(CartManager.productQuery(productId))
                .enqueue(callback);
    }
}
