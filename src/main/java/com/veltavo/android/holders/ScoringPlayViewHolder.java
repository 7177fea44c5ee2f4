/*
 * Binds a timeline row for a scoring play: a header with the scoring team's name and relative
 * time, a summary with the play's clock and quarter, a like button with its count, and comments.
 * The showComments flag given at construction picks one of two CommentsBuilder modes. In one, only
 * the latest comment is rendered and taps open ScoringPlayDetailsActivity; in the other, all
 * comments are rendered with an inline editor for posting. Likes go through LikeToggleTask with
 * the constructor's ResultListener. Every click listener is set again on each bind, so a reused
 * holder acts on its current item.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavo.android.model.Event;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.sport.ScoringPlayDetailsActivity;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.gherbo.R;

public class ScoringPlayViewHolder extends TimelineItemViewHolder {

    private static final String TAG = "ScoringPlayViewHolder";

    private Context context;
    private LayoutInflater inflater;
    private Team team;
    private Event event;

    private TextView newsNameView;
    private TextView newsTextView;
    private TextView timeView;

    private ScoringPlay scoringPlay;

    private ViewGroup likeButton;
    private ViewGroup commentsButton;
    private ViewGroup shareButton;

    private ViewGroup commentWrapper;
    private ViewGroup commentEditorContainer;
    private View postCommentButton;
    private EditText commentEditor;

    private TextView likeCountView;
    private TextView commentCountView;

    private LinearLayout commentsList;

    /**
     * Copied from the play's isHasLiked on each bind and used to pick the like colors.
     */
    private boolean liked = false;
    private boolean showComments;

    /**
     * Kept across binds so startLikeTask can tell whether a toggle is still running.
     */
    private LikeToggleTask likeTask;

    private ResultListener listener;

    public ScoringPlayViewHolder(Context context, View itemView, LayoutInflater inflater,
                                 Team team, boolean showComments, Event event, ResultListener listener) {
        super(itemView, 0);

        newsNameView = (TextView) itemView.findViewById(R.id.news_name);
        newsTextView = (TextView) itemView.findViewById(R.id.news_text);
        timeView = (TextView) itemView.findViewById(butterknife.R.id.time);
        commentCountView = (TextView) itemView.findViewById(R.id.nb_comments);
        commentsList = (LinearLayout) itemView.findViewById(R.id.comments_list);
        commentWrapper = (ViewGroup) itemView.findViewById(R.id.comment_wrapper);
        commentEditorContainer = (ViewGroup) itemView.findViewById(R.id.comment_editor_container);
        postCommentButton = itemView.findViewById(R.id.post_comment_button);
        commentEditor = (EditText) itemView.findViewById(R.id.comment_editor);
        likeButton = (ViewGroup) itemView.findViewById(R.id.like_button);
        commentsButton = (ViewGroup) itemView.findViewById(R.id.btn_comments);
        shareButton = (ViewGroup) itemView.findViewById(R.id.share_button);
        likeCountView = (TextView) itemView.findViewById(R.id.nb_likes);

        this.context = context;
        this.inflater = inflater;
        this.showComments = showComments;
        this.team = team;
        this.event = event;

        this.listener = listener;
    }

    /**
     * The three open methods build the same intent, with the scoring play, team, event and
     * timeline item as Parcelable extras; only openPlayComments sets focus_comment to true. The
     * casts throw ClassCastException for an object that does not implement Parcelable.
     */
    private void openPlayDetails(TimelineItem item, View v) {

        Intent intent = new Intent(context, ScoringPlayDetailsActivity.class);
        intent.putExtra("scoring", (Parcelable) scoringPlay);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("event", (Parcelable) event);
        intent.putExtra("focus_comment", false);
        intent.putExtra("timeline_item", (Parcelable) item);
        context.startActivity(intent);
    }

    private void openPlayComments(TimelineItem item, View v) {
        Intent intent = new Intent(context, ScoringPlayDetailsActivity.class);
        intent.putExtra("scoring", (Parcelable) scoringPlay);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("event", (Parcelable) event);
        intent.putExtra("focus_comment", true);
        intent.putExtra("timeline_item", (Parcelable) item);
        context.startActivity(intent);
    }

    private void openPlayDetailsFromText(TimelineItem item, View v) {

        Intent intent = new Intent(context, ScoringPlayDetailsActivity.class);
        intent.putExtra("scoring", (Parcelable) scoringPlay);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("event", (Parcelable) event);
        intent.putExtra("focus_comment", false);
        intent.putExtra("timeline_item", (Parcelable) item);
        context.startActivity(intent);
    }

    /**
     * The editor is made focusable and focused before the soft keyboard is forced open against its
     * window token, so typing lands in the comment box.
     */
    private void focusCommentEditor(View v) {

        commentEditor.setCursorVisible(true);
        commentEditor.setFocusable(true);
        commentEditor.setFocusableInTouchMode(true);
        commentEditor.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The text is trimmed and the editor cleared before handing off, so whitespace-only input
     * reaches addScoringPlayComment as an empty string.
     */
    private void submitComment(CommentsBuilder commentsBuilder, View v) {
        String content = commentEditor.getText().toString().trim();
        commentEditor.setText("");

        commentsBuilder.addScoringPlayComment(scoringPlay, content);
    }

    /**
     * A new task is created only when there is none or the last one was cancelled or finished, so
     * taps during a running toggle are ignored. A fresh instance is needed because an AsyncTask
     * can execute only once.
     */
    private void startLikeTask(View v) {

        if (likeTask == null || likeTask.isCancelled() || likeTask.getStatus() == AsyncTask.Status.FINISHED) {
            likeTask = new LikeToggleTask(context, scoringPlay, listener);
            likeTask.execute();
        }
    }

    private void sharePlay(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, scoringPlay.getSummaryText());
        intent.setType("text/plain");
        context.startActivity(intent);
    }

    @Override
    public void bind(TimelineItem item) {

        // item is the superclass field. A null scoring play is logged and returns before any view
        // or listener is updated, leaving the row as it was.
        this.item = item;
        scoringPlay = item.getScoringPlay();

        if (scoringPlay == null) {
            Log.e(TAG, "SCORING PLAY IS NULL???");
            return;
        }

        String name = scoringPlay.getTeam().getName() + " Scoring Play";

        newsNameView.setText(name);
        timeView.setText(DateUtils.formatRelativeTime(item.getDatetime(), context));

        // For a play at 5:12 in quarter 3, with a suffix of "rd", the text reads "<summary> (5:12
        // 3rd QTR)".
        String quarter = item.getScoringPlay().getQuarter() + DateUtils.getOrdinalSuffix(item.getScoringPlay().getQuarter());

        newsTextView.setText(scoringPlay.getSummaryText() + " (" + scoringPlay.getTime() + " " + quarter + " QTR)");

        // A new builder is made on each bind for this row's comment views; the lambdas below
        // capture it and the item, so posts go to the current play.
        CommentsBuilder commentsBuilder = new CommentsBuilder(context, inflater, commentsList,
                commentCountView, commentWrapper, listener);

        if (showComments) {
            commentsBuilder.renderLatestComment(scoringPlay, item);
            commentsList.setClickable(true);

            commentsList.setOnClickListener(view -> openPlayDetails(item, view));
            commentsButton.setOnClickListener(view -> openPlayComments(item, view));
            newsTextView.setOnClickListener(view -> openPlayDetailsFromText(item, view));

        } else {
            commentsBuilder.renderComments(scoringPlay, item);

            commentsButton.setVisibility(View.VISIBLE);
            commentsButton.setOnClickListener(view -> focusCommentEditor(view));

            commentEditorContainer.setVisibility(View.VISIBLE);
            postCommentButton.setOnClickListener(view -> submitComment(commentsBuilder, view));

            // In this mode tapping the summary does nothing.
            newsTextView.setOnClickListener(null);
        }


        ImageView likeImg;
        TextView likeTxt;
        Drawable d;

        liked = scoringPlay.isHasLiked();

        likeImg = likeButton.findViewById(R.id.like_button_photo);
        d = likeImg.getDrawable();

        likeTxt = likeButton.findViewById(R.id.like_button_text);

        // Both branches set a color because a reused row may still carry the other like state.
        if (liked) {
            d = DrawableTinter.tint(d, context.getResources().getColor(R.color.like_highlight_v3));
            likeTxt.setTextColor(context.getResources().getColor(R.color.like_highlight_v3));
        } else {
            d = DrawableTinter.tint(d, context.getResources().getColor(R.color.charcoal));
            likeTxt.setTextColor(context.getResources().getColor(R.color.charcoal));
        }

        likeImg.setImageDrawable(d);
        // getQuantityString picks the plural form from the count and formats it into the text, so
        // the count is passed twice.
        likeCountView.setText(context.getResources().getQuantityString(R.plurals.nb_likes, scoringPlay.getLikeCount(), scoringPlay.getLikeCount()));

        likeButton.setOnClickListener(view -> startLikeTask(view));
        shareButton.setOnClickListener(view -> sharePlay(view));
        shareButton.setVisibility(View.GONE);
    }

}
