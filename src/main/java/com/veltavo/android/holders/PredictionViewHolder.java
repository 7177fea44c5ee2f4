/*
 * Binds a Prediction taken from a TimelineItem into a reused card: expiry label, end date, player
 * count, optional picture, comments and likes. The constructor fixes the mode. With isFullView the
 * card is compact and most taps open PredictionDetailsActivity; otherwise isResultsView is true
 * and the card shows a results panel, every comment and an inline editor. The Event given at
 * construction is shared by every binding and put into each details intent. Like requests run
 * through LikeToggleTask and report to the shared ResultListener.
 */
package com.veltavo.android.holders;

import android.app.Activity;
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

import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.prediction.PredictionDetailsActivity;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PredictionViewHolder extends TimelineItemViewHolder {

  private static final String TAG = "PredictionViewHolder";

  private Context context;
  /**
   * May be null. bind then shows an empty event title, and the null value is still put into each
   * details intent.
   */
  private Event event;
  /**
   * Set at construction. isResultsView is always its negation, so the non-full branch of bind
   * always takes the results path.
   */
  private boolean isFullView;
  /**
   * Read only in the non-full mode, where it tints the tick green when true and charcoal
   * otherwise.
   */
  private boolean isPredicted;
  private boolean isResultsView;

  private LayoutInflater inflater;

  private ImageView imageView;
  private TextView eventTitleView;
  private TextView timeView;
  private ImageView messageImageView;
  private TextView messageView;
  private TextView commentCountView;
  private LinearLayout commentsListView;

  private TextView likeCountView;
  private ViewGroup commentEditorContainer;
  private ViewGroup commentWrapper;
  private View postCommentButton;
  private EditText commentEditor;
  private ViewGroup likeButton;
  private ViewGroup shareButton;
  private ViewGroup commentsButton;

  private TextView endDateView;
  private TextView playerCountView;
  private ImageView predictionTickView;
  private View predictNowButton;
  private View predictContainer;
  private TextView potentialPointsView;
  private TextView resultsExpectedView;
  private TextView endsLabelView;
  private View expiredView;
  private View notExpiredView;

  /**
   * Last like request from this holder, checked so only one runs at a time.
   */
  private LikeToggleTask loadTask;
  private boolean isLiked = false;

  private ResultListener timelineCallback;

  public PredictionViewHolder(Context context, View view, LayoutInflater inflater,
    boolean isFullView, Event event, boolean isPredicted, ResultListener timelineCallback) {
    // All views are looked up once here and bind only updates them, so each id must exist in the
    // inflated layout.
    super(view, 0);
    this.inflater = inflater;
    this.context = context;
    this.isFullView = isFullView;
    this.event = event;
    this.isResultsView = !isFullView;
    this.isPredicted = isPredicted;
    this.timelineCallback = timelineCallback;

    imageView = (ImageView) view.findViewById(R.id.image);
    eventTitleView = (TextView) view.findViewById(R.id.event_title);
    timeView = (TextView) view.findViewById(butterknife.R.id.time);
    messageImageView = (ImageView) view.findViewById(R.id.message_image);
    messageView = (TextView) view.findViewById(R.id.message);
    commentCountView = (TextView) view.findViewById(R.id.nb_comments);
    commentsListView = (LinearLayout) view.findViewById(R.id.comments_list);

    likeCountView = (TextView) view.findViewById(R.id.nb_likes);
    commentWrapper = (ViewGroup) view.findViewById(R.id.comment_wrapper);
    commentEditorContainer = (ViewGroup) view.findViewById(R.id.comment_editor_container);
    postCommentButton = view.findViewById(R.id.post_comment_button);
    commentEditor = (EditText) view.findViewById(R.id.comment_editor);

    endDateView = (TextView) view.findViewById(R.id.prediction_end_date);
    playerCountView = (TextView) view.findViewById(R.id.prediction_num_players);
    predictionTickView = (ImageView) view.findViewById(R.id.prediction_tick);
    predictNowButton = view.findViewById(R.id.btn_predict_now);
    predictContainer = view.findViewById(R.id.predict_container);
    potentialPointsView = (TextView) view.findViewById(R.id.potential_points);
    resultsExpectedView = (TextView) view.findViewById(R.id.results_expected);
    endsLabelView = (TextView) view.findViewById(R.id.ends_label);
    expiredView = view.findViewById(R.id.expired);
    notExpiredView = view.findViewById(R.id.not_expired);

    likeButton = (ViewGroup) view.findViewById(R.id.like_button);
    commentsButton = (ViewGroup) view.findViewById(R.id.btn_comments);
    shareButton = (ViewGroup) view.findViewById(R.id.share_button);
  }

  /**
   * The five open methods differ only in their extras. The predict variants add do_predict true,
   * and openPredictionDetailsNoFocus leaves out focus_comment entirely.
   */
  private void openPredictionDetails(Prediction prediction, TimelineItem item, View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("focus_comment", false);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
  }

  private void openPredictionDetailsNoFocus(Prediction prediction, TimelineItem item, View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
  }

  private void openPredictionDetailsFromDescription(Prediction prediction, TimelineItem item,
    View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("focus_comment", false);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
  }

  private void openPredictionDoPredict(Prediction prediction, TimelineItem item, View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("do_predict", true);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("focus_comment", false);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
  }

  private void openPredictionDoPredictFromImage(Prediction prediction, TimelineItem item,
    View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("do_predict", true);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("focus_comment", false);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
  }

  private void showCommentKeyboard(View view) {
    commentEditor.setCursorVisible(true);
    commentEditor.setFocusable(true);
    commentEditor.setFocusableInTouchMode(true);
    commentEditor.requestFocus();
    InputMethodManager imm = (InputMethodManager) context
      .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(),
      InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * Unlike the news card, the text is not trimmed, so leading and trailing spaces are sent as
   * typed. The editor is cleared before the builder call.
   */
  private void postComment(CommentsBuilder commentsBuilder, Prediction prediction, View view) {
    String comment = commentEditor.getText().toString();
    commentEditor.setText("");
    commentsBuilder.addPredictionComment(prediction, comment);
  }

  /**
   * Opens the details screen in predict mode, then finishes the host. This requires context to be
   * an Activity, or the cast throws ClassCastException.
   */
  private void predictNow(Prediction prediction, TimelineItem item, View view) {
    Intent intent = new Intent(context, PredictionDetailsActivity.class);
    intent.putExtra("prediction", (Parcelable) prediction);
    intent.putExtra("do_predict", true);
    intent.putExtra("event", (Parcelable) event);
    intent.putExtra("focus_comment", false);
    intent.putExtra("timeline_item", (Parcelable) item);
    context.startActivity(intent);
    ((Activity) context).finish();
  }

  /**
   * A new task starts only when none exists, the last one was cancelled, or it has finished; an
   * AsyncTask cannot be executed twice.
   */
  private void likePrediction(Prediction prediction, View view) {
    if (loadTask == null || loadTask.isCancelled()
      || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
      loadTask = new LikeToggleTask(context, prediction, timelineCallback);
      loadTask.execute();
    }
  }

  /**
   * Shares only the prediction title as plain text.
   */
  private void sharePrediction(Prediction prediction, View view) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, prediction.getTitle());
    context.startActivity(sendIntent);
  }

  @Override
  public void bind(TimelineItem timelineItem) {
    final Prediction prediction = timelineItem.getPrediction();
    if (prediction == null) {
      Log.e(TAG, "Prediction is null in timeline item...");
      return;
    }

    // Current time in GMT, compared with the prediction's end date
    DateFormat df = DateFormat.getTimeInstance();
    df.setTimeZone(TimeZone.getTimeZone("gmt"));

    // The current time is formatted in the gmt zone with the default time format and parsed back
    // by DateUtils.parseUtcDateTime. On ParseException the current Date is used instead.
    final String gmtTime = df.format(new Date());
    Date date;
    try {
      date = DateUtils.parseUtcDateTime(gmtTime);
    } catch (ParseException e) {
      date = new Date();
    }

    // The prediction counts as expired only when its end date lies strictly before that reference
    // time; an equal time still counts as open.
    boolean isExpired = prediction.getPredictionEndDate().before(date);

    DrawableTinter.tintImageView(context, imageView, R.color.text_on_primary);
    // The tick appears only in the non-full mode, where its colour reflects isPredicted; full mode
    // hides it.
    if (!isFullView) {
      if (!isPredicted)
        DrawableTinter.tintImageView(context, predictionTickView, R.color.charcoal);
      else
        DrawableTinter.tintImageView(context, predictionTickView, R.color.predict_tick_green);
    } else {
      predictionTickView.setVisibility(View.GONE);
    }

    timeView.setText(DateUtils.formatRelativeTime(prediction.getDatetime(), context));

    if (event != null) {
      eventTitleView.setText(event.getTitle());
    } else {
      eventTitleView.setText("");
    }

    Picture picture = prediction.getPicture();

    // The screen width is passed as both arguments to getBestImage, which picks the image to load.
    // The ScreenMetrics call also casts context to Activity.
    if (prediction.getPicture() != null) {
      int imageWidth = ScreenMetrics.getInstance((Activity) context).getWidth();
      Image predictionImage = picture.getBestImage(imageWidth, imageWidth);
      Picasso.get()
        .load(predictionImage.getSourceURL())
        .into(messageImageView);
      messageImageView.setVisibility(View.VISIBLE);
    } else {
      messageImageView.setVisibility(View.GONE);
    }

    if (isExpired) {
      endsLabelView.setText(context.getResources().getString(R.string.prediction_ended));
    } else {
      endsLabelView.setText(context.getResources().getString(R.string.prediction_ends));
    }

    // The end date uses the default locale with the pattern MMM d @ ha, so 15:00 on the 5th of the
    // third month prints as Mar 5 @ 3PM in English.
    SimpleDateFormat sdf = new SimpleDateFormat("MMM d @ ha", Locale.getDefault());
    String dateString = sdf.format(prediction.getPredictionEndDate());
    endDateView.setText(dateString);
    playerCountView.setText(String.valueOf(prediction.getPlayerCount()));
    messageView.setText(prediction.getTitle());

    final CommentsBuilder commentsBuilder = new CommentsBuilder(context, inflater,
      commentsListView, commentCountView, commentWrapper, timelineCallback);

    // Compact mode shows only the latest comment. Taps on the comments list, the comments button,
    // the message and the predict button all open the details screen.
    if (isFullView) {
      commentsBuilder.renderLatestComment(prediction, timelineItem);
      commentsListView.setClickable(true);
      commentsListView.setOnClickListener(v -> openPredictionDetails(prediction, timelineItem, v));
      commentsButton
        .setOnClickListener(v -> openPredictionDetailsNoFocus(prediction, timelineItem, v));
      messageView.setOnClickListener(
        v -> openPredictionDetailsFromDescription(prediction, timelineItem, v));
      predictNowButton.setOnClickListener(v -> openPredictionDoPredict(prediction, timelineItem, v));
      // An open prediction shows the predict button. Once it has expired, tapping the image opens
      // predict mode instead; an open prediction clears that listener on rebind.
      if (!isExpired) {
        predictNowButton.setVisibility(View.VISIBLE);
        messageImageView.setOnClickListener(null);
      } else {
        predictNowButton.setVisibility(View.GONE);
        messageImageView
          .setOnClickListener(v -> openPredictionDoPredictFromImage(prediction, timelineItem, v));
      }
      // The results panel belongs to the non-full mode only.
      predictContainer.setVisibility(View.GONE);
    } else {
      messageView.setOnClickListener(null);

      if (isResultsView) {
        predictNowButton.setVisibility(View.GONE);
        predictContainer.setVisibility(View.VISIBLE);

        // The expired panel shows only when the prediction has ended and already has at least one
        // result. An ended prediction with no results still shows its potential points and
        // expected results date.
        if (isExpired && prediction.getResults().size() > 0) {
          notExpiredView.setVisibility(View.GONE);
          expiredView.setVisibility(View.VISIBLE);
        } else {
          notExpiredView.setVisibility(View.VISIBLE);
          expiredView.setVisibility(View.GONE);
          potentialPointsView.setText(String.valueOf(prediction.getPotentialPoints()));
          // The expected date uses the Canadian locale and the pattern MMMM d, giving for example
          // March 5.
          SimpleDateFormat expectedDateSdf = new SimpleDateFormat("MMMM d", Locale.CANADA);
          resultsExpectedView.setText(expectedDateSdf.format(prediction.getResultsExpectedDate()));
        }
      }

      commentsBuilder.renderComments(prediction, timelineItem);
      commentsButton.setVisibility(View.VISIBLE);
      commentsButton.setOnClickListener(this::showCommentKeyboard);
      commentEditorContainer.setVisibility(View.VISIBLE);
      // The lambda captures this bind's builder and prediction, so a comment goes to the
      // prediction shown when the listener was set.
      postCommentButton.setOnClickListener(v -> postComment(commentsBuilder, prediction, v));

      // Because isResultsView is true in this branch, the button is hidden here. predictNow, which
      // also finishes the host activity, is attached only when the card is neither a results view
      // nor expired.
      if (isResultsView || isExpired) {
        predictNowButton.setVisibility(View.GONE);
      } else {
        predictNowButton.setVisibility(View.VISIBLE);
        predictNowButton.setOnClickListener(v -> predictNow(prediction, timelineItem, v));
      }

    }

    // The like views are looked up and tinted on every bind so a recycled card does not keep the
    // previous tint. A liked prediction uses theme_secondary, otherwise charcoal.
    isLiked = prediction.isHasLiked();
    ImageView likeButtonPhoto = (ImageView) likeButton.findViewById(R.id.like_button_photo);
    Drawable likePhoto = likeButtonPhoto.getDrawable();
    TextView likeButtonText = (TextView) likeButton.findViewById(R.id.like_button_text);
    if (isLiked) {
      likePhoto = DrawableTinter.tint(likePhoto, context.getResources()
        .getColor(R.color.theme_secondary));
      likeButtonText.setTextColor(context.getResources().getColor(R.color.theme_secondary));
    } else {
      likePhoto =
        DrawableTinter.tint(likePhoto, context.getResources().getColor(R.color.charcoal));
      likeButtonText.setTextColor(context.getResources().getColor(R.color.charcoal));
    }
    likeButtonPhoto.setImageDrawable(likePhoto);

    // getQuantityString chooses the plural form from the like count and formats the count into it.
    likeCountView.setText(
      context.getResources().
        getQuantityString(R.plurals.nb_likes, prediction.getLikeCount(), prediction.getLikeCount()));

    likeButton.setOnClickListener(v -> likePrediction(prediction, v));
    // The share listener is attached, but the next line hides the button, so sharing cannot be
    // reached from this card.
    shareButton.setOnClickListener(v -> sharePrediction(prediction, v));
    shareButton.setVisibility(View.GONE);
  }
}
