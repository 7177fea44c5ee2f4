/*
 * Shows one scoring play as a timeline entry and keeps its comment list in step with the comment
 * screens. onCreate reads the play, its Event and the Team from intent extras and finishes at once
 * if any is missing. showScoringPlay binds the play through a fresh ScoringPlayViewHolder and is
 * called again after every comment change or reload. Comment results arrive through
 * onActivityResult and handleCommentDeleted, which patch scoringPlay's comment list by id, redraw
 * it and save it with PrefsStore. onStart uses the focus_comment extra either to focus the comment
 * editor or to defer the keyboard until the editor is first touched.
 */
package com.veltavo.android.sport;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.holders.ScoringPlayViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.user.AccountDeactivator;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.List;

/**
 * This activity is passed to ScoringPlayViewHolder and TimelinePopupListener, and as a
 * ResultListener it receives onItemLoaded and onItemUpdated.
 */
public class ScoringPlayDetailsActivity extends AppCompatActivity
    implements ResultListener {

  /**
   * The model being shown: replaced by onItemLoaded, changed in place by replaceComment and
   * removeComment, and the object saved to PrefsStore after each change.
   */
  private ScoringPlay scoringPlay;
  private LayoutInflater inflater;
  /**
   * Stays null when the "team" extra is absent, which makes onCreate finish the screen.
   */
  private Team team;
  private AccountDeactivator commentController;
  /**
   * Read from the intent in onCreate and applied in onStart.
   */
  private boolean focusComment = false;
  private Event event;

  /**
   * Handles a touch on the comment editor. This receiver uses the touch event to finish setting up the comment
   * editor, then removes itself so that it doesn't affect other touches.
   *
   * @param editor The comment editor.
   * @param inputManager The keyboard input manager, used to show the keyboard as the editor gets focus.
   * @param unused The UI view, which is ignored.
   * @param event This event is ignored.
   * @return False to indicate that the event should continue being processed.
   */
  private boolean onCommentEditorTouch(EditText editor, InputMethodManager inputManager, View unused, MotionEvent event) {
    editor.setCursorVisible(true);
    editor.setFocusable(true);
    editor.setFocusableInTouchMode(true);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
    inputManager.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
    // The editor only just became focusable, so focus is cleared and requested again to move it
    // onto the editor during this touch.
    editor.clearFocus();
    editor.requestFocus();
    editor.setOnTouchListener(null);
    return false;
  }

  private void showScoringPlay(ScoringPlay scoringPlay) {
    // The activity's own content view is handed to the holder, so binding fills the screen layout
    // rather than a list row.
    final View contentLayout = findViewById(android.R.id.content);
    ScoringPlayViewHolder viewHolder = new ScoringPlayViewHolder(
        this,
        contentLayout,
        inflater,
        this.team,
        false,
        event,
        this
    );

    // Both items differ only in type: "home_scoring_play" when the play's team id equals
    // GameConfig.getSeatVersion, otherwise "away_scoring_play". If that value is 5, a play with
    // team id 5 is home and team id 8 is away. The remaining arguments are the play's id, the
    // play, its datetime and the event, with all other fields null.
    viewHolder.bind(
        (scoringPlay.getTeamId() == GameConfig.getSeatVersion(this))
            ? new TimelineItem(
              scoringPlay.getId(),
              "home_scoring_play",
              null,
              null,
              scoringPlay,
              scoringPlay.getDatetime(),
              this.event,
              null, null, null, null, null, null)
            : new TimelineItem(
              scoringPlay.getId(),
              "away_scoring_play",
              null,
              null,
              scoringPlay,
              scoringPlay.getDatetime(),
              this.event,
              null, null, null, null, null, null)
    );
  }

  /**
   * Replaces the first comment whose getId() matches; a comment with no match is not added, so the
   * list is left unchanged.
   */
  private void replaceComment(Comment comment) {
    List<Comment> commentList = scoringPlay.getComments();
    for (int i=0; i<commentList.size(); i++) {
      if(commentList.get(i).getId() == comment.getId()) {
        scoringPlay.getComments().set(i, comment);
        break;
      }
    }
  }

  /**
   * Removes only the first comment with a matching id; the break stops the scan right after the
   * removal shifts the list.
   */
  private void removeComment(Comment comment) {
    List<Comment> commentList = scoringPlay.getComments();
    for (int i=0; i<commentList.size(); i++) {
      if(commentList.get(i).getId() == comment.getId()) {
        scoringPlay.getComments().remove(i);
        break;
      }
    }
  }

  /**
   * Public entry point for deletion results; unlike onActivityResult it does not forward anything
   * to commentController.
   */
  public void handleCommentDeleted(int requestCode, Intent data) {
    // 114: a comment was deleted.
    if(requestCode == 114) {
      // A result without the "deletedComment" extra changes nothing.
      if(data != null && data.hasExtra("deletedComment")) {
        Comment deletedComment = data.getParcelableExtra("deletedComment");

        removeComment(deletedComment);
        showScoringPlay(scoringPlay);
        // Saving after the redraw keeps the stored timeline copy in line with what is shown.
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), scoringPlay);
      }
    }
  }

  /**
   * Fixes the focus on a comment editor.
   *
   * @param editor The comment editor.
   * @param hasFocus True to focus the editor and show the keyboard, false to hide the keyboard until the
   *                 editor is touched.
   */
  public void setCommentEditorFocus(EditText editor, boolean hasFocus) {
    // With hasFocus false the editor is also made unfocusable, so it cannot take focus when the
    // screen appears; onCommentEditorTouch makes it focusable again.
    editor.setCursorVisible(hasFocus);
    editor.setFocusable(hasFocus);
    editor.setFocusableInTouchMode(hasFocus);

    if (hasFocus) {
      // Give the editor focus and show the keyboard.
      editor.clearFocus();
      editor.requestFocus();
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    } else {
      // Prepare the comment editor for a tap: hide the keyboard, show the keyboard at touch time,
      // and restore the focus behavior.
      InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(editor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      // The lambda captures the editor and inputManager so the first touch can finish the setup
      // and then remove itself.
      editor.setOnTouchListener((view, event) -> onCommentEditorTouch(editor, inputManager, view, event));
    }
  }

  @Override
  public void onItemLoaded(ApiModel itemModel) {
    // The loaded model must be a ScoringPlay, or the cast throws ClassCastException.
    scoringPlay = (ScoringPlay)itemModel;
    showScoringPlay(scoringPlay);
    PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), itemModel);
  }

  @Override
  public void onItemUpdated(ApiModel itemModel) {
    // An updated item is dropped from storage and the screen closes instead of redrawing.
    PrefsStore.deleteTimelineModel(this, itemModel);
    this.finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 113: a comment was added or edited.
    if (requestCode == 113) {
      if (data != null && data.hasExtra("comment")) {
        Comment newComment = data.getParcelableExtra("comment");
        if (newComment != null) {
          replaceComment(newComment);
          showScoringPlay(scoringPlay);
          PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), scoringPlay);
        }
      }
    }
    // Forwarded for every request code, including 113, after the local handling above.
    commentController.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!getResources().getBoolean(R.bool.isTablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.activity_scoring_play_single);
    ActionBarStyler.styleTitle(this);
    Analytics.tracker.trackScreen("News Details");

    focusComment = getIntent().getBooleanExtra("focus_comment", false);

    inflater = getLayoutInflater();

    if(getIntent().hasExtra("team")) {
      team = getIntent().getParcelableExtra("team");
    }

    View commentPopupContainer = findViewById(R.id.frm_popup_menu);
    View commentPopupButton = findViewById(R.id.btn_popup_menu);
    // Either popup view may be missing from the layout; then the popup is neither shown nor
    // hidden.
    if (commentPopupContainer != null && commentPopupButton != null) {
      TimelineItem timelineItem = getIntent().getParcelableExtra("timeline_item");
      // The popup appears only with a "timeline_item" extra and when the client reports the
      // "timeline_curation" category; otherwise it is hidden.
      if (timelineItem != null && MySeatApiClient.getInstance(this).hasCategory("timeline_curation")) {
        // The tag carries the timeline item to the click listener.
        commentPopupButton.setTag(timelineItem);
        commentPopupButton.setOnClickListener(new TimelinePopupListener(this, this));
        commentPopupContainer.setVisibility(View.VISIBLE);
      } else {
        commentPopupContainer.setVisibility(View.GONE);
      }
    }

    // Created before the extras check; onActivityResult calls it without a null check.
    commentController = new AccountDeactivator(this);

    // All three are required: the "scoring" and "event" extras and a non-null team.
    if(getIntent().hasExtra("scoring") && team != null && getIntent().hasExtra("event")) {
      scoringPlay = getIntent().getParcelableExtra("scoring");
      event = getIntent().getParcelableExtra("event");
      showScoringPlay(scoringPlay);
    } else {
      // Finishing inside onCreate makes Android go straight to onDestroy, so onStart and its
      // editor lookup do not run.
      this.finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle Up navigation.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurrySession.startSession(this);
    // Run in onStart so the focus state is applied again each time the screen becomes visible;
    // R.id.comment_editor must be an EditText.
    setCommentEditorFocus((EditText) findViewById(R.id.comment_editor), focusComment);
  }
}
