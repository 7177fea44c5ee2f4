/*
 * Shows one prediction for an event and lets the user pick answers and send them to the server.
 * Data comes either from intent extras (prediction plus event) or from PredictionLoadTask, and in
 * predict mode ChoicesLoadTask then fetches the choices and the user's saved picks; a successful
 * load ends in renderPrediction, which rebuilds the chooser widgets. The current answers live in
 * selectedChoiceIds, one slot per pick with -1 meaning unset, written by ChoiceClickListener and
 * PickSelectionListener and read by submitPredictions, which posts them as a comma list through
 * SubmitPredictionsTask. The three tasks share apiError and report back on the UI thread, and each
 * task field is nulled when its task ends so onResume can start a missing load while onStop
 * cancels the two load tasks.
 */
package com.veltavo.android.prediction;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.holders.PredictionViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionChoice;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.UserPrediction;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.gherbo.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The activity passes itself as the ResultListener to TimelinePopupListener and
 * PredictionViewHolder, so onItemLoaded and onItemUpdated receive models from those collaborators.
 */
public class PredictionDetailsActivity extends AppCompatActivity implements ResultListener {

    public final static String TAG = PredictionDetailsActivity.class.getSimpleName();
    /**
     * Non-null only while a prediction load is pending; onResume and onStop test this field to
     * decide whether to start or cancel one.
     */
    private PredictionLoadTask predictionLoadTask;
    private Prediction prediction;
    private Event event;
    /**
     * Comes from the "prediction_id" extra, or -1 when absent, and is replaced by the loaded
     * prediction's id once PredictionLoadTask succeeds.
     */
    private long predictionId;
    private LayoutInflater inflater;
    private View contentView, loadingView;
    /**
     * Shared by all three tasks: each doInBackground resets it to null and sets it only on a
     * MySeatApiException, and onPostExecute uses it to pick between the API message and the
     * generic error text.
     */
    private MySeatApiException apiError;
    private ChoicesLoadTask choicesLoadTask;
    /**
     * Order matters: spinner position j+1 maps to choices.get(j), and position 0 is the
     * placeholder.
     */
    private List<PredictionChoice> choices;
    private List<View> choiceViews;
    private List<UserPrediction> userPredictions;
    /**
     * One entry per pick slot in display order, with -1 for a slot not yet chosen; for multiple
     * choice it holds at most one id.
     */
    private List<Long> selectedChoiceIds;
    private ProgressDialog progressDialog;
    private View saveButton;
    private boolean focusComment = false;
    private boolean doPredict = false;
    private boolean hasPrediction = false;
    private SubmitPredictionsTask submitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.setContentView(R.layout.activity_prediction_details);

        ActionBarStyler.styleTitle(this);

        focusComment = this.getIntent().getBooleanExtra("focus_comment", false);
        // Predict mode is on unless the caller passes "do_predict" as false.
        doPredict = this.getIntent().getBooleanExtra("do_predict", true);

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(v -> onSaveClicked(v));

        contentView = findViewById(R.id.content);
        loadingView = findViewById(R.id.loading);

        inflater = this.getLayoutInflater();

        predictionId = getIntent().getLongExtra("prediction_id", -1);

        if (this.getIntent().hasExtra("event")) {
            event = this.getIntent().getParcelableExtra("event");
        }

        View popupFrame = findViewById(R.id.frm_popup_menu);
        View popupButton = findViewById(R.id.btn_popup_menu);

        if (popupFrame != null && popupButton != null) {
            TimelineItem timelineItem = getIntent().getParcelableExtra("timeline_item");
            if (timelineItem != null && MySeatApiClient.getInstance(this).hasCategory("timeline_curation")) {
                popupButton.setTag(timelineItem);
                popupButton.setOnClickListener(new TimelinePopupListener(this, this));
                popupFrame.setVisibility(View.VISIBLE);
            } else{
                popupFrame.setVisibility(View.GONE);
            }
        }

        // Both the prediction and the event must be supplied to skip the network load, because
        // renderPrediction reads event.getId().
        if (this.getIntent().hasExtra("prediction") && event != null) {
            hasPrediction = true;
            prediction = this.getIntent().getParcelableExtra("prediction");
            // In view-only mode the supplied prediction is drawn at once; in predict mode the
            // content stays hidden until the choices and saved picks arrive.
            if (!doPredict) {
                renderPrediction(prediction);
            } else {
                contentView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);

                if (choicesLoadTask == null) {
                    choicesLoadTask = new ChoicesLoadTask(prediction.getId());
                    choicesLoadTask.execute();
                }
            }
        } else {
            // Without a supplied prediction, a logged-in user always gets predict mode, whatever
            // the intent asked for.
            if (MySeatApiClient.getInstance(this).isLoggedIn()) {
                this.doPredict = true;
            }
            predictionLoadTask = new PredictionLoadTask(predictionId);
            predictionLoadTask.execute();
        }
    }

    private void onSaveClicked(View view) { this.submitPredictions(); }

    public void onCommentDeleted(int resultCode, Intent data) {
        // Only result code 114 carrying a "deletedComment" extra counts; the comment is dropped
        // from the local prediction, the screen redrawn and the changed model saved to PrefsStore.
        if (resultCode == 114 && data != null && data.hasExtra("deletedComment")) {
            removeComment((Comment) data.getParcelableExtra("deletedComment"));
            renderPrediction(prediction);
            PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), prediction);
        }
    }

    @Override
    public void onItemLoaded(ApiModel model) {
        // The new model replaces the held prediction and is drawn with the choices and saved picks
        // already in memory.
        prediction = (Prediction) model;
        renderPrediction(prediction);
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), model);
    }

    /**
     * With focus true the editor takes focus and the window asks for the soft keyboard; with false
     * the keyboard is hidden and a one-shot touch listener re-enables editing on the first tap.
     */
    public void setCommentFocus(EditText commentEditor, boolean focus) {
        commentEditor.setCursorVisible(focus);
        commentEditor.setFocusable(focus);
        commentEditor.setFocusableInTouchMode(focus);

        if (focus) {
            commentEditor.clearFocus();
            commentEditor.requestFocus();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {

            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(commentEditor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            commentEditor.setOnTouchListener((view, event) -> {
                return onCommentEditorTouch(commentEditor, inputManager, view, event);
            });
        }
    }

    /**
     * Makes the editor focusable again, forces the keyboard up and removes itself, so only the
     * first touch runs this. Returning false leaves the touch unconsumed, so the EditText still
     * handles it normally.
     */
    private boolean onCommentEditorTouch(EditText commentEditor, InputMethodManager inputManager, View view, MotionEvent event) {
        commentEditor.setCursorVisible(true);
        commentEditor.setFocusable(true);
        commentEditor.setFocusableInTouchMode(true);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        inputManager.showSoftInput(commentEditor, InputMethodManager.SHOW_FORCED);

        commentEditor.clearFocus();
        commentEditor.requestFocus();
        commentEditor.setOnTouchListener(null);

        return false;
    }

    @Override
    public void onItemUpdated(ApiModel model) {
        // An updated model is removed from the PrefsStore cache and the screen closes.
        PrefsStore.deleteTimelineModel(this, model);
        this.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 113 with a "comment" extra is handled; the edited comment replaces the
        // one with the same id before the redraw and save.
        if (requestCode == 113 && data != null && data.hasExtra("comment")) {
            Comment comment = data.getParcelableExtra("comment");

            if (comment != null) {
                replaceComment(comment);
                renderPrediction(prediction);
                PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), prediction);
            }
        }
    }

    /**
     * Logs the analytics event, binds the header through PredictionViewHolder, and in predict mode
     * rebuilds the choosers from choices and userPredictions. Needs event to be set, and in
     * predict mode needs choices and userPredictions loaded.
     */
    private void renderPrediction(Prediction prediction) {
        Map<String, String> params = new HashMap<>();
        params.put("event_id", String.valueOf(event.getId()));
        Analytics.tracker.logEventWithParams("Predict and Win Details", params);
        // Means the user has at least one saved pick for this prediction, not merely that they are
        // logged in.
        boolean isAuthenticated = userPredictions != null && userPredictions.size() > 0;

        long pointsEarned = 0;

        DateFormat dateFormat = DateFormat.getTimeInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        // The current time is formatted as a GMT time string and parsed back through
        // DateUtils.parseUtcDateTime; on a ParseException the plain new Date() is used for the
        // expiry test.
        String currentGMTTime = dateFormat.format(new Date());
        Date currentDateGmt;


        try {
            currentDateGmt = DateUtils.parseUtcDateTime(currentGMTTime);
        } catch (ParseException e) {
            currentDateGmt = new Date();
        }

        boolean isPredictionExpired = prediction.getPredictionEndDate().before(currentDateGmt);

        // Wraps the prediction in a TimelineItem of type "prediction" and binds it onto the
        // activity's root content view, so the shared holder draws the header part of the screen.
        new PredictionViewHolder(this, findViewById(android.R.id.content), inflater, false, event, isAuthenticated, PredictionDetailsActivity.this).bind(
                new TimelineItem(prediction.getId(), "prediction", null, null, null, prediction.getDatetime(), null, null, null, null, prediction, null, null));


        if (this.doPredict) {
            // Rebuilt on every render from the saved picks in server order, with their points
            // summed. Example: saved picks for choice ids 12 and 7 with 10 and 5 points give a
            // display of 15 and a list of [12, 7].
            selectedChoiceIds = new ArrayList<>();
            if (userPredictions != null && userPredictions.size() > 0) {
                for (int index = 0; index < userPredictions.size(); index++) {
                    pointsEarned = pointsEarned + userPredictions.get(index).getPointsReceived();
                    selectedChoiceIds.add(userPredictions.get(index).getPredictionChoiceId());
                }
            }
            ((TextView) findViewById(R.id.points_earned)).setText(String.valueOf(pointsEarned));
            TextView resultsPotsed = ((TextView) findViewById(R.id.results_posted));
            // The date shown comes from the first saved pick's points date when any pick exists;
            // otherwise the prediction's results-posted date; and with neither, the expired view
            // is hidden.
            if (userPredictions.size() > 0) {
                if (userPredictions.get(0).getDatetimePointsReceived() != null)
                    resultsPotsed.setText(new SimpleDateFormat("MMMM d @ h:mma", Locale.CANADA).format(userPredictions.get(0).getDatetimePointsReceived()));
            } else if (prediction.getResultsPostedDate() != null)
                resultsPotsed.setText(new SimpleDateFormat("MMMM d @ h:mma", Locale.CANADA).format(prediction.getResultsPostedDate()));
            else
                findViewById(R.id.expired).setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            ViewGroup chooserContainer = findViewById(R.id.choosers_container);
            // Clears the rows from the previous render, so redrawing after a save does not stack a
            // second set of choosers.
            chooserContainer.removeAllViewsInLayout();

            // Multiple choice uses one chooser row holding a row per choice. The radio mark shows
            // on the row whose id equals the first saved id, and rows accept clicks only while the
            // prediction is open.
            if (prediction.getType().equals("multiple_choice")) {
                choiceViews = new ArrayList<>();
                ViewGroup chooser = (ViewGroup) getLayoutInflater().inflate(R.layout.row_prediction_chooser, chooserContainer, false);
                chooser.findViewById(R.id.multiple_choice).setVisibility(View.VISIBLE);
                for (int i = 0; i < choices.size(); i++) {
                    View choiceView = getLayoutInflater().inflate(R.layout.row_prediction_multiple_choice, chooser, false);
                    ((TextView) choiceView.findViewById(R.id.multiple_choice_text)).setText(choices.get(i).getTitle());
                    chooser.addView(choiceView);
                    if (selectedChoiceIds.size() > 0 && selectedChoiceIds.get(0) == choices.get(i).getId()) {
                        choiceView.findViewById(R.id.radio_selector).setVisibility(View.VISIBLE);
                    }
                    choiceViews.add(choiceView);
                    if (!isPredictionExpired) {
                        choiceView.setOnClickListener(new ChoiceClickListener(choices.get(i).getId()));
                    }
                }
                chooserContainer.addView(chooser);
            } else if (prediction.getType().equals("picks") || prediction.getType().equals("unordered_picks")) {
                // Picks build one spinner per getNumChoices slot, but only when the user has saved
                // picks or the prediction is still open; an expired prediction with no saved picks
                // shows no choosers.
                if (isAuthenticated || !isPredictionExpired) {
                    for (int i = 0; i < prediction.getNumChoices(); i++) {
                        Spinner chooserSpinner = null;

                        ViewGroup chooser = (ViewGroup) getLayoutInflater().inflate(R.layout.row_prediction_chooser, chooserContainer, false);

                        // "picks" are ordered, so each row shows its 1-based position;
                        // "unordered_picks" uses a separate spinner with no position label.
                        if (prediction.getType().equals("picks")) {
                            chooser.findViewById(R.id.picks).setVisibility(View.VISIBLE);
                            ((TextView) chooser.findViewById(R.id.position)).setText(String.valueOf(i + 1));
                            chooserSpinner = ((Spinner) chooser.findViewById(R.id.picks_spinner));
                        } else {
                            chooserSpinner = ((Spinner) chooser.findViewById(R.id.unordered_picks_spinner));
                            chooser.findViewById(R.id.unordered_picks).setVisibility(View.VISIBLE);
                        }

                        // Expired spinners stay visible to show the saved answer but cannot be
                        // changed.
                        if (isPredictionExpired) {
                            chooserSpinner.setEnabled(false);
                            chooserSpinner.setClickable(false);
                        }

                        ArrayAdapter<String> chooserAdapter = new ChoiceSpinnerAdapter(this, R.layout.prediction_spinner_item, butterknife.R.id.text);
                        chooserAdapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
                        chooserSpinner.setAdapter(chooserAdapter);
                        // Each listener writes only its own slot i of selectedChoiceIds.
                        chooserSpinner.setOnItemSelectedListener(new PickSelectionListener(i));
                        chooserContainer.addView(chooser);
                        // Without saved picks every slot starts at -1. With saved picks, slot i
                        // reuses the i-th saved id, which assumes the server returned at least
                        // getNumChoices picks; the spinner is set to the matching choice index
                        // plus one. Example: a saved id equal to choices.get(2) selects position
                        // 3.
                        if (!isAuthenticated) {
                            selectedChoiceIds.add((long) -1);
                        } else {
                            long selectedChoiceId = selectedChoiceIds.get(i);
                            for (int j = 0; j < choices.size(); j++) {
                                if (choices.get(j).getId() == selectedChoiceId) {
                                    chooserSpinner.setSelection(j + 1);
                                }
                            }
                        }
                    }
                }
            }
            // Once expired, nothing can be saved, even in predict mode.
            if (isPredictionExpired) {
                saveButton.setVisibility(View.GONE);
            }
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rejects any unset slot or repeated id with a toast, otherwise joins the ids into a comma
     * list and starts the submit task if the user is logged in. Example: [12, 7, 30] gives
     * "12,7,30"; [12, -1] and [12, 12] are refused.
     */
    private void submitPredictions() {
        if (selectedChoiceIds.size() > 0) {
            if (ensureLoggedIn()) {
                // check duplicates
                List<Long> tempIds = new ArrayList<>();
                String choiceParam = "";
                for (int i = 0; i < selectedChoiceIds.size(); i++) {
                    // The unset check runs before the duplicate check, so for the same slot a
                    // missing choice is reported first.
                    if (selectedChoiceIds.get(i) == (long) -1) {
                        Toast.makeText(this, "You must make a prediction for each option!", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        for (int z = 0; z < tempIds.size(); z++) {
                            // Compared with equals because the list holds Long objects, so the
                            // test is on the numeric values.
                            if (selectedChoiceIds.get(i).equals(tempIds.get(z))) {
                                Toast.makeText(this, "You are not allowed to select the same choice more than once!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                    tempIds.add(selectedChoiceIds.get(i));
                    if (i == 0) {
                        choiceParam = String.valueOf(selectedChoiceIds.get(i));
                    } else {
                        choiceParam = choiceParam + "," + String.valueOf(selectedChoiceIds.get(i));
                    }
                }
                Log.e(TAG, choiceParam);
                // A task starts only when none is running. onPostExecute sets submitTask back
                // to null, so every later save gets a fresh task; an AsyncTask can run only once.
                if (submitTask == null) {
                    // The logged-in user's id is passed in the task's userToken parameter.
                    submitTask = new SubmitPredictionsTask(choiceParam, prediction.getId(), MySeatApiClient.getInstance(this).getUserId());
                    submitTask.execute();
                }
            }
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers to open the login screen; Cancel simply closes the dialog and leaves the selections
     * as they are.
     */
    private void showLoginDialog() {
        PredictionDetailsActivity activityContext =
                this;

        AlertDialog.Builder alertDialog =
                new AlertDialog.Builder(activityContext);

        alertDialog.setTitle("Login")
                .setMessage(getResources().getString(
                        R.string.login_message))
                .setPositiveButton("Login", (dialog, which) -> {
                    startLogin(activityContext, dialog, which);
                })
                .setNegativeButton("Cancel", null);

        alertDialog.create().show();
    }

    private void startLogin(Context context, DialogInterface dialog, int which) {
        // The requestCode extra of 1 is only put on the intent; the activity is started with
        // startActivity, so no result comes back to onActivityResult.
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        startActivity(intent);
    }

    private void replaceComment(Comment comment) {
        // Replaces the first comment whose id matches, in place; when nothing matches the list is
        // left unchanged.
        List<Comment> comments = prediction.getComments();

        for (int i = 0; i < comments.size(); i++) {

            if (comments.get(i).getId() == comment.getId()) {
                prediction.getComments().set(i, comment);
                break;
            }
        }
    }

    private void removeComment(Comment comment) {
        for (int i = 0; i < prediction.getComments().size(); i++) {
            if (prediction.getComments().get(i).getId() == comment.getId()) {
                // The break after the removal stops the loop before shifted indices could skip or
                // remove a second entry.
                prediction.getComments().remove(i);
                break;
            }
        }
    }

    protected boolean ensureLoggedIn() {
        // Shows the login dialog and returns false when no user is logged in, so callers stop
        // before sending anything.
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            showLoginDialog();
            return false;
        }
        return true;
    }

    /**
     * Loads the prediction and then its event on a background thread. The result is null when the
     * prediction is not found or the API throws.
     */
    private class PredictionLoadTask extends AsyncTask<Void, Void, Pair<Prediction, Event>> {
        long predictionId;

        PredictionLoadTask(long predictionId) {
            this.predictionId = predictionId;
        }

        protected Pair<Prediction, Event> doInBackground(Void... params) {
            apiError = null;

            try {
                Prediction prediction = MySeatApiClient.getInstanceWithTask(PredictionDetailsActivity.this, this).getPrediction(predictionId);
                if (prediction != null) {
                    Event event = MySeatApiClient.getInstanceWithTask(PredictionDetailsActivity.this, this).fetchEvent(prediction.getEventId());
                    return new Pair<>(prediction, event);
                }

            } catch (MySeatApiException ex) {
                apiError = ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Pair<Prediction, Event> pair) {
            // Cleared first so a later onResume can start a new load even when this result is
            // ignored.
            predictionLoadTask = null;

            // A task cancelled by onStop leaves the UI alone; onResume starts a fresh load.
            if (!isCancelled()) {

                if (apiError == null && pair != null) {
                    hasPrediction = true;
                    prediction = pair.first;
                    event = pair.second;
                    predictionId = pair.first.getId();
                    // View-only mode shows the content straight away. Predict mode keeps the
                    // loading view up and chains into ChoicesLoadTask, whose onPostExecute reveals
                    // the content.
                    if (!doPredict) {
                        contentView.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        renderPrediction(pair.first);
                    } else {
                        if (choicesLoadTask == null) {
                            choicesLoadTask = new ChoicesLoadTask(prediction.getId());
                            choicesLoadTask.execute();
                        }
                    }
                } else {
                    if (apiError != null) {
                        // On failure the loading view is hidden but the content stays hidden too,
                        // so only the error dialog is left on screen.
                        loadingView.setVisibility(View.GONE);

                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(apiError.getMessage())
                                .setPositiveButton("OK", null).show();
                    } else {
                        loadingView.setVisibility(View.GONE);

                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(getResources().getString(R.string.generic_error_message))
                                .setPositiveButton("OK", null).show();
                    }
                }
            }
        }

        public void onPreExecute() {
            contentView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Fetches the prediction's choices together with the user's saved picks; the result is null
     * when the API throws.
     */
    private class ChoicesLoadTask extends AsyncTask<Void, Void, Pair<List<PredictionChoice>, List<UserPrediction>>> {
        long predictionId;

        ChoicesLoadTask(long predictionId) {
            this.predictionId = predictionId;
        }

        protected Pair<List<PredictionChoice>, List<UserPrediction>> doInBackground(Void... params) {
            apiError = null;

            try {
                return MySeatApiClient.getInstanceWithTask(PredictionDetailsActivity.this, this).getPredictionChoices(predictionId);

            } catch (MySeatApiException ex) {
                apiError = ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Pair<List<PredictionChoice>, List<UserPrediction>> pair) {
            choicesLoadTask = null;

            if (!isCancelled()) {

                if (apiError == null && pair != null) {
                    // Both lists are stored before rendering, because renderPrediction reads them
                    // in predict mode.
                    choices = pair.first;
                    userPredictions = pair.second;
                    renderPrediction(prediction);
                    contentView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    // On failure only a dialog appears; unlike the prediction load, the loading
                    // view is left as it is.
                    if (apiError != null) {
                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(apiError.getMessage())
                                .setPositiveButton("OK", null).show();
                    } else {

                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(getResources().getString(R.string.generic_error_message))
                                .setPositiveButton("OK", null).show();
                    }
                }
            }
        }
    }

    /**
     * Single-answer selection: a click replaces selectedChoiceIds with just this id, clears every
     * radio mark, then marks the clicked row.
     */
    private class ChoiceClickListener implements View.OnClickListener {
        private long choiceId;

        ChoiceClickListener(long choiceId) {
            this.choiceId = choiceId;
        }

        @Override
        public void onClick(View v) {
            selectedChoiceIds = new ArrayList<>();
            selectedChoiceIds.add(choiceId);
            for (int i = 0; i < choiceViews.size(); i++) {
                choiceViews.get(i).findViewById(R.id.radio_selector).setVisibility(View.GONE);
            }
            v.findViewById(R.id.radio_selector).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a placeholder in front of the choices. Example: 3 choices give a count of 4, and
     * position 2 shows the title of choices.get(1).
     */
    private class ChoiceSpinnerAdapter extends ArrayAdapter<String> {

        ChoiceSpinnerAdapter(Context context, int layoutId, int viewId) {
            super(context, layoutId, viewId);
        }

        @Override
        public String getItem(int position) {
            if (position == 0) {
                return "MAKE A PREDICTION...";
            } else {
                return choices.get(position - 1).getTitle();
            }
        }

        @Override
        public int getCount() {
            return choices.size() + 1;
        }
    }

    /**
     * Maps a spinner position back to a choice id for one pick slot. Position 0 stores -1 and uses
     * the light text colour; position i stores the id of choices.get(i - 1).
     */
    private class PickSelectionListener implements AdapterView.OnItemSelectedListener {
        private int position;

        PickSelectionListener(int position) {
            this.position = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            DrawableTinter.tintImageView(
                    PredictionDetailsActivity.this,
                    (ImageView) view.findViewById(R.id.down_angle),
                    R.color.theme_primary_dark);

            if (i == 0) {
                selectedChoiceIds.set(position, (long) -1);
                ((TextView) view.findViewById(butterknife.R.id.text)).setTextColor(getResources().getColor(R.color.theme_primary_light));
            } else {
                selectedChoiceIds.set(position, choices.get(i - 1).getId());
                ((TextView) view.findViewById(butterknife.R.id.text)).setTextColor(getResources().getColor(R.color.theme_primary_dark));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Sends the comma list of choice ids and gets back the updated prediction and the user's saved
     * picks; the result is null when the API throws.
     */
    private class SubmitPredictionsTask extends AsyncTask<Void, Void, Pair<Prediction, List<UserPrediction>>> {
        private long predictionId;
        private long userToken;
        private String choicesCsv;

        SubmitPredictionsTask(String choicesCsv, long predictionId, long userToken) {
            this.choicesCsv = choicesCsv;
            this.predictionId = predictionId;
            this.userToken = userToken;
        }

        protected Pair<Prediction, List<UserPrediction>> doInBackground(Void... params) {
            apiError = null;

            try {
                return MySeatApiClient.getInstanceWithTask(PredictionDetailsActivity.this, this).submitPredictionChoices(choicesCsv, predictionId, userToken);

            } catch (MySeatApiException ex) {
                apiError = ex;
            }

            return null;
        }

        @Override
        public void onPostExecute(Pair<Prediction, List<UserPrediction>> pair) {
            // Cleared before anything else so the next save can create a new task, since an
            // AsyncTask runs once.
            submitTask = null;

            if (!isCancelled()) {
                // The progress dialog opened in onPreExecute is closed here only when the task was
                // not cancelled; onStop cancels only the two load tasks, not this one.
                progressDialog.dismiss();
                progressDialog = null;

                if (apiError == null && pair != null) {
                    Toast.makeText(PredictionDetailsActivity.this, getResources().getString(R.string.predictions_save_message), Toast.LENGTH_SHORT).show();
                    // Rendering the returned picks also rebuilds selectedChoiceIds from them, so
                    // the screen shows what the server stored.
                    prediction = pair.first;
                    userPredictions = pair.second;
                    renderPrediction(prediction);
                } else {
                    if (apiError != null) {
                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(apiError.getMessage())
                                .setPositiveButton("OK", null).show();
                    } else {
                        new AlertDialog.Builder(PredictionDetailsActivity.this)
                                .setTitle(getResources().getString(R.string.error_title))
                                .setMessage(getResources().getString(R.string.generic_error_message))
                                .setPositiveButton("OK", null).show();
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            // The dialog blocks further input while the submission runs and is closed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(PredictionDetailsActivity.this, "",
                    getResources().getString(R.string.loading));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts whichever load is missing, including one cancelled by onStop. With no
        // prediction it loads the prediction; in predict mode with a prediction but no choices it
        // loads the choices.
        if (!hasPrediction && predictionLoadTask == null) {
            predictionLoadTask = new PredictionLoadTask(predictionId);
            predictionLoadTask.execute();
        } else if (hasPrediction && doPredict && choices == null && choicesLoadTask == null) {
            choicesLoadTask = new ChoicesLoadTask(prediction.getId());
            choicesLoadTask.execute();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen reapplies the focus behaviour that the
        // "focus_comment" extra asked for.
        setCommentFocus((EditText) findViewById(R.id.comment_editor), focusComment);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Load tasks are cancelled and their fields nulled so onResume can start them again; their
        // onPostExecute then skips the UI because of isCancelled.
        if (predictionLoadTask != null) {
            predictionLoadTask.cancel(true);
            predictionLoadTask = null;
        }

        if (choicesLoadTask != null) {
            choicesLoadTask.cancel(true);
            choicesLoadTask = null;
        }

        // Closes any open submit dialog while the activity is in the background.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
