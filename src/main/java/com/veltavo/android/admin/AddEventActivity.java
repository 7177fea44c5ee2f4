/*
 * Screen for creating or editing either an appearance or a concert: the "type" extra picks which
 * model is used, and an "appearance" or "concert" parcelable extra switches from creating to
 * editing. onCreate builds the model (a new one dated now, or the passed one) and fills the form.
 * Date taps open a date dialog, whose result leads into a time dialog unless the appearance is
 * all-day; the picked values are written into the model and its label. Venue picker results and
 * image uploads write into the same model, and onResume refreshes the location and image labels
 * from it. Save checks the title, copies the text fields into the model, and creates or updates it
 * on a background task depending on its id, finishing on success.
 */
package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.events.FoursquareVenue;
import com.veltavo.android.events.FoursquareVenuePickerActivity;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.Concert;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.ImageUploader;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AddEventActivity extends AppCompatActivity {

    private RelativeLayout appearanceDateLayout, concertDateLayout;
    private SwitchButton dayToggle;
    private TextView beginningDayText, endDayText, locationText, imageText, concertDateText;
    private EditText titleEdit, ticketsUrlEdit;
    private EditText noteEdit;
    /**
     * Holds "appearance" or "concert"; nearly every method compares it with equals, so the intent
     * must carry a type extra.
     */
    private String type;
    private String startText, endText;
    /**
     * allDay mirrors the toggle as last applied by updateAppearanceDates; pickingStart chooses
     * whether the dialogs edit the appearance's start or end date.
     */
    private boolean allDay, pickingStart;
    /**
     * Reset in showDatePicker to the date being edited; showTimePicker reads its hour and minute,
     * and onTimeSet writes the final date and time into it.
     */
    private Calendar calendar;
    private FoursquareVenue venue;
    private Appearance appearance;
    private Concert concert;
    private ImageUploader imageUploader;
    /**
     * The date picked in the date dialog is stored here so that onTimeSet can combine it with the
     * chosen hour and minute.
     */
    private int pickedYear, pickedMonth, pickedDay, pickedHour, pickedMinute;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Phones are locked to portrait; layouts flagged by the isTablet resource may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_add_event);
        type = getIntent().getExtras().getString("type");

        appearanceDateLayout = (RelativeLayout) findViewById(R.id.appearance_date_layout);
        concertDateLayout = (RelativeLayout) findViewById(R.id.concert_date_layout);
        dayToggle = (SwitchButton) findViewById(R.id.event_day_toggle);
        beginningDayText = (TextView) findViewById(R.id.event_beginning_day_tv);
        endDayText = (TextView) findViewById(R.id.event_end_day_tv);
        titleEdit = (EditText) findViewById(R.id.event_enter_title_et);
        noteEdit = (EditText) findViewById(R.id.event_add_note_et);
        locationText = (TextView) findViewById(R.id.event_add_location_tv);
        imageText = (TextView) findViewById(R.id.event_add_image_tv);
        concertDateText = (TextView) findViewById(R.id.concert_date_tv);
        ticketsUrlEdit = (EditText) findViewById(R.id.tickets_url_tv);

        // we are editing an existing appearance/concert, or creating a new one
        if (getIntent().getParcelableExtra("appearance") != null) {
            // The edit branches set the title and visible layout from the extra, but the model
            // setup further down keys on type, so type must match the parcelable that was passed.
            appearance = (Appearance) getIntent().getParcelableExtra("appearance");
            setTitle(getString(R.string.edit_event));
            concertDateLayout.setVisibility(View.GONE);
            appearanceDateLayout.setVisibility(View.VISIBLE);
        } else if (getIntent().getParcelableExtra("concert") != null) {
            concert = (Concert) getIntent().getParcelableExtra("concert");
            setTitle(getString(R.string.edit_show));
            appearanceDateLayout.setVisibility(View.GONE);
            concertDateLayout.setVisibility(View.VISIBLE);
        } else if (type.equals("appearance")) {
            setTitle(getString(R.string.add_event));
            concertDateLayout.setVisibility(View.GONE);
            appearanceDateLayout.setVisibility(View.VISIBLE);
        } else if (type.equals("concert")) {
            setTitle(getString(R.string.add_show));
            appearanceDateLayout.setVisibility(View.GONE);
            concertDateLayout.setVisibility(View.VISIBLE);
        }

        // actionbar styling
        ActionBarStyler.styleTitle(AddEventActivity.this);
        TextView tv = (TextView) this.findViewById(R.id.activity_title);
        if (tv != null) {
            // The custom font is applied only when the title view exists and the version code
            // equals 605.
            if (GameConfig.getVersionCode(this) == 605) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/futurabt-bold-opentype.otf");
                tv.setTypeface(typeface);
            }
        }

        // click listeners
        dayToggle.setOnClickListener(v -> onDayToggle(v));
        concertDateLayout.setOnClickListener(v -> onConcertDateClick(v));
        beginningDayText.setOnClickListener(v -> onAppearanceStartClick(v));
        endDayText.setOnClickListener(v -> onAppearanceEndClick(v));
        findViewById(R.id.add_location_layout).setOnClickListener(v -> openVenuePicker(v));
        findViewById(R.id.add_image_layout).setOnClickListener(v -> showImageOptions(v));

        // setup
        calendar = Calendar.getInstance();
        // A new appearance starts and ends now and is not all-day; an existing one fills the form,
        // and its labels are built by updateAppearanceDates using its own all-day flag.
        if (type.equals("appearance")) {
            if (appearance == null) {
                appearance = new Appearance(0, null, null, null);
                appearance.setStartDate(calendar.getTime());
                appearance.setEndDate(calendar.getTime());
                appearance.setAllDay(false);
                setDateText(beginningDayText, calendar.getTime());
                setDateText(endDayText, calendar.getTime());
            } else {
                titleEdit.setText(appearance.getTitle());
                updateAppearanceDates(appearance.isAllDay());
                // Checking from code fires no click listener, so onDayToggle does not run here;
                // the labels were already set by the call above.
                if (appearance.isAllDay()) dayToggle.setChecked(true);
                ticketsUrlEdit.setText(appearance.getTicketsURL());
                noteEdit.setText(appearance.getNote());
            }
        } else if (type.equals("concert")) {
            if (concert == null) {
                // A new concert has id 0, which save treats as "create" rather than "update".
                concert = new Concert(0, null, null, null, null, null, null, null, null, 0, 0, null, null, 0, 0, false, null);
                concert.setDatetime(calendar.getTime());
                setDateText(concertDateText, calendar.getTime());
            } else {
                ticketsUrlEdit.setText(concert.getTicketsUrl());
                titleEdit.setText(concert.getTitle());
                setDateText(concertDateText, concert.getDatetime());
                noteEdit.setText(concert.getNote());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results go to the uploader made in setupImageUploader, which asks for the
        // camera permission.
        imageUploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onDayToggle(View v) {
        // Runs after the click has flipped the switch, so isChecked gives the new state.
        updateAppearanceDates(dayToggle.isChecked());
    }

    private void onConcertDateClick(View v) {
        showDatePicker();
    }

    private void onAppearanceStartClick(View v) {
        pickingStart = true;
        showDatePicker();
    }

    private void onAppearanceEndClick(View v) {
        pickingStart = false;
        showDatePicker();
    }

    /**
     * Shows the date only while the toggle is checked; otherwise it appends " at " plus the hour,
     * minutes and AM/PM marker.
     */
    private void setDateText(TextView text, Date date) {
        SimpleDateFormat formatter1 = new SimpleDateFormat("EEEE, MMM dd", Locale.CANADA);
        SimpleDateFormat formatter2 = new SimpleDateFormat("h:mma", Locale.CANADA);
        if (dayToggle.isChecked()) {
            text.setText(formatter1.format(date));
        } else {
            text.setText(formatter1.format(date) + " at " + formatter2.format(date));
        }
    }

    private void showDatePicker() {
        // A fresh calendar is set to the date being changed, so the dialog opens on it; for an
        // appearance, pickingStart picks start or end.
        calendar = Calendar.getInstance();
        if (type.equals("appearance")) {
            if (pickingStart) {
                calendar.setTime(appearance.getStartDate());
            } else {
                calendar.setTime(appearance.getEndDate());
            }
        } else if (type.equals("concert")) {
            calendar.setTime(concert.getDatetime());
        }
        pickedYear = calendar.get(Calendar.YEAR);
        pickedMonth = calendar.get(Calendar.MONTH);
        pickedDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar months are zero-based, as DatePickerDialog expects, so pickedMonth passes
        // through unchanged.
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> onDateSet(view, year, month, dayOfMonth), pickedYear, pickedMonth, pickedDay);
        dialog.show();
    }

    private void onDateSet(DatePicker view, int year, int month, int day) {
        pickedYear = year;
        pickedMonth = month;
        pickedDay = day;
        // Builds midnight of the picked day; month stays zero-based, e.g. month 0 is January.
        Calendar cal = new GregorianCalendar(year, month, day);
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMM dd", Locale.CANADA);
        String dateText = formatter.format(cal.getTime());
        // For a concert the date is stored at midnight and shown without a time; the time dialog
        // that follows overwrites both.
        if (type.equals("concert")) {
            concert.setDatetime(cal.getTime());
            concertDateText.setText(startText = dateText);
            showTimePicker();
        } else if (type.equals("appearance")) {
            // An all-day appearance stores the date at midnight right away; a timed appearance
            // leaves the model alone until onTimeSet.
            if (allDay && pickingStart) {
                appearance.setStartDate(cal.getTime());
                beginningDayText.setText(startText = dateText);
            } else if (allDay) {
                appearance.setEndDate(cal.getTime());
                endDayText.setText(endText = dateText);
            } else {
                showTimePicker();
            }
        }
    }

    private void showTimePicker() {
        // The dialog opens on the hour and minute of the calendar set in showDatePicker, i.e. the
        // previous time of the date being edited, in 12-hour mode.
        pickedHour = calendar.get(Calendar.HOUR_OF_DAY);
        pickedMinute = calendar.get(Calendar.MINUTE);
        TimePickerDialog dialog = new TimePickerDialog(this, (view, hour, minute) -> onTimeSet(view, hour, minute), pickedHour, pickedMinute, false /* is24Hour */);
        dialog.show();
    }

    private void onTimeSet(TimePicker view, int hour, int minute) {
        // Combines the picked date with the chosen time on the shared calendar; set(y, m, d, h,
        // min) leaves seconds and milliseconds as they were.
        calendar.set(pickedYear, pickedMonth, pickedDay, hour, minute);
        calendar.set(Calendar.AM_PM, calendar.get(Calendar.AM_PM));
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM dd");
        // Builds the label as the date, " at ", then the time, the same shape as the timed form in
        // setDateText.
        String timeText = formatter.format(calendar.getTime()) + " at ";
        formatter.applyPattern("h:mma");
        timeText += formatter.format(calendar.getTime());
        // A concert is checked first; otherwise pickingStart decides whether the appearance's
        // start or end changes.
        if (type.equals("concert")) {
            concert.setDatetime(calendar.getTime());
            concertDateText.setText(timeText);
        } else if (pickingStart) {
            appearance.setStartDate(calendar.getTime());
            beginningDayText.setText(timeText);
        } else {
            appearance.setEndDate(calendar.getTime());
            endDayText.setText(timeText);
        }
    }

    private void openVenuePicker(View v) {
        Intent i = new Intent(getApplicationContext(), FoursquareVenuePickerActivity.class);
        // onActivityResult treats code 3 as a venue result. ImageUploader's gallery pick uses
        // code 1, so the venue picker must not.
        startActivityForResult(i, 3);
    }

    private void showImageOptions(View v) {
        // Image options need a logged-in user; otherwise a login prompt is shown and no menu
        // opens.
        if (checkLoggedIn()) {
            // Registering and opening at once makes the menu from onCreateContextMenu appear on
            // this tap.
            registerForContextMenu(v);
            openContextMenu(v);
        }
    }

    /**
     * Returns whether the API client reports a login, and shows the prompt as a side effect when
     * it does not.
     */
    protected boolean checkLoggedIn() {
        final MySeatApiClient api = MySeatApiClient.getInstance(this);
        if (api.isLoggedIn()) {
            return true;
        } else {
            showLoginPrompt();
            return false;
        }
    }

    private void showLoginPrompt() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.login))
                .setMessage(R.string.login_to_post_comments)
                .setPositiveButton(getString(R.string.login), (dialog, which) -> onLoginClick(AddEventActivity.this, dialog, which))
                .setNegativeButton("Cancel", null);
        builder.create().show();
    }

    private void onLoginClick(Context context, DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        // The login screen is started with startActivity, so no result comes back to
        // onActivityResult from it.
        intent.putExtra("requestCode", 1);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Once an image was picked, results other than the venue result (code 3) go to the
        // uploader.
        if (imageUploader != null && requestCode != 3) {
            imageUploader.onActivityResult(requestCode, resultCode, data);
        } else {
            // A picked venue is copied into whichever model type is active; a cancelled pick
            // (result not OK) changes nothing.
            if ((requestCode == 3) && (resultCode == RESULT_OK) && (type.equals("appearance"))) {
                // get the selected location
                venue = (FoursquareVenue) data.getParcelableExtra("venue");
                appearance.setVenueName(venue.getName());
                appearance.setVenueAddress(venue.getAddress());
                appearance.setVenueCity(venue.getCity());
                appearance.setVenueId(venue.getId());
            }

            // A concert also stores the venue's country in its venueState field.
            if ((requestCode == 3) && (resultCode == RESULT_OK) && (type.equals("concert"))) {
                venue = (FoursquareVenue) data.getParcelableExtra("venue");
                concert.setVenueName(venue.getName());
                concert.setVenueAddress(venue.getAddress());
                concert.setVenueCity(venue.getCity());
                concert.setVenueState(venue.getCountry());
                concert.setVenueId(venue.getId());
            }
        }

    }

    /**
     * Rebuilds both appearance labels from the model's dates: all-day shows dates only, otherwise
     * " at " and the time are appended. It also sets allDay, and marks the appearance all-day when
     * day is true.
     */
    private void updateAppearanceDates(boolean day) {
        SimpleDateFormat formatter = new SimpleDateFormat();

        formatter.applyPattern("EEEE, MMM dd");
        startText = formatter.format(appearance.getStartDate());

        formatter.applyPattern("EEEE, MMM dd");
        endText = formatter.format(appearance.getEndDate());

        if (day) {  // all-day selected
            allDay = true;
            if (appearance != null) appearance.setAllDay(true);
            beginningDayText.setText(startText);
            endDayText.setText(endText);
        } else {  // all-day unselected, times are shown too
            allDay = false;
            formatter.applyPattern("h:mma");
            startText += " at " + formatter.format(appearance.getStartDate());

            formatter.applyPattern("h:mma");
            endText += " at " + formatter.format(appearance.getEndDate());

            beginningDayText.setText(startText);
            endDayText.setText(endText);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again after returning from the venue picker or image flow, so the labels follow the
        // model; an empty venue name counts as no location.
        String location = null;
        boolean image = false;
        if (type.equals("appearance")) {
            if (appearance.getVenueName() != null && !appearance.getVenueName().equals(""))
                location = appearance.getVenueName();
            if (appearance.getPicture() != null) image = true;
        } else if (type.equals("concert")) {
            if (concert.getVenueName() != null && !concert.getVenueName().equals(""))
                location = concert.getVenueName();
            if (concert.getPicture() != null) image = true;
        }

        if (location != null) {
            locationText.setText(location);
        } else {
            locationText.setText(this.getResources().getString(R.string.add_location));
        }
        // The image label changes to the replace text once the model holds a picture.
        if (image) {
            imageText.setText(this.getResources().getString(R.string.replace_image));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the camera and gallery items handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.add_photo_options, menu);
    }

    private void setupImageUploader() {
        // A new uploader is built on each menu choice, replacing any earlier one.
        imageUploader = new ImageUploader(this, "gallery", () -> {
        }, new ImageUploader.UploadProgressListener() {
            @Override
            public void onSaving() {
                imageText.setText(getString(R.string.processing));
            }

            @Override
            public void onTransferFailed() {
                showError("Error uploading image, please try again");
            }

            @Override
            public void onError(MySeatApiException e) {
                if (e != null) showError(e.getMessage());
            }

            @Override
            public void onProgress(int p) {
                imageText.setText(getString(R.string.uploading_percent, p));
            }
        }, new ImageUploader.CompletionCallbacks() {
            @Override
            public void onSuccess() {
                imageText.setText(getString(R.string.upload_complete));
                if (type.equals("appearance")) {
                    appearance.setPicture(imageUploader.getPicture());
                } else if (type.equals("concert")) {
                    concert.setPicture(imageUploader.getPicture());
                }
            }

            @Override
            public void onError(MySeatApiException e) {
                if (e != null) showError(e.getMessage());
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.camera:
                // setupImageUploader runs first so the field is set before permission or activity
                // results come back to this activity.
                setupImageUploader();
                imageUploader.checkCameraPermissionAndCapture();
                return true;
            case R.id.gallery:
                setupImageUploader();
                imageUploader.selectImage();
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private void showError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.save) {
            // Check for a non-blank title
            boolean error = false;
            String errorMessage = "";
            // Only an empty title is rejected; a title of spaces passes this check.
            if (titleEdit.getText() == null || titleEdit.getText().toString().equals("")) {
                error = true;
                errorMessage = this.getResources().getString(R.string.missing_title);
            }
            if (error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(errorMessage)
                        .setCancelable(true)
                        .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                builder.create().show();
                return true;
            }
            // Text fields are copied into the model just before saving; dates, venue and picture
            // were already placed there by their own handlers.
            if (type.equals("appearance")) {
                appearance.setTitle(titleEdit.getText().toString());
                appearance.setAllDay(allDay);
                appearance.setNote(noteEdit.getText().toString());
                appearance.setTicketsURL(ticketsUrlEdit.getText().toString());
            } else if (type.equals("concert")) {
                concert.setTitle(titleEdit.getText().toString());
                concert.setNote(noteEdit.getText().toString());
                concert.setTicketsUrl(ticketsUrlEdit.getText().toString());
            }

            // The API call runs off the main thread; the exception is returned rather than thrown
            // so that onPostExecute can show it on the main thread.
            new AsyncTask<Void, Void, MySeatApiException>() {
                @Override
                protected MySeatApiException doInBackground(Void... params) {
                    try {
                        // The app's version code is passed with each call as the game argument.
                        Long game = GameConfig.getVersionCode(getApplicationContext());
                        MySeatApiClient api = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);

                        // adding/updating?
                        if (type.equals("appearance") && appearance.getId() == 0) {
                            api.createAppearance(appearance, game);
                        } else if (type.equals("appearance") && appearance.getId() != 0) {
                            api.updateAppearance(appearance, game, appearance.getId());
                        } else if (type.equals("concert") && concert.getId() == 0) {
                            api.createConcert(concert, game);
                        } else if (type.equals("concert") && concert.getId() != 0) {
                            api.updateConcert(concert, game, concert.getId());
                        }
                    } catch (MySeatApiException e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MySeatApiException result) {
                    if (result != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddEventActivity.this);
                        builder.setMessage(result.getMessage())
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // On success the screen closes; on error the form stays open so the user
                        // can retry.
                        finish();
                    }
                }
            }.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is cleared and inflated again each time it is prepared.
        menu.clear();
        // Menu is cleared then re-inflated so the save item is added once per preparation.
        menuInflater.inflate(R.menu.admin_events_add, menu);
        return true;
    }

}
