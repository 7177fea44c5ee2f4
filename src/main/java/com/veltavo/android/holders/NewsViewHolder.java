/*
 * Binds one News model into a reused timeline card: header name, relative time, optional
 * thumbnail, title, HTML description, comments, like tint and like count. Data arrives through
 * bind, which takes both the TimelineItem and its news, or setNews, which takes only the news, and
 * both end in bindViews. The isTeamView flag, fixed at construction, picks between a compact mode,
 * where taps open NewsDetailsActivity and only the latest comment shows, and a full mode with
 * every comment and an inline editor. Like requests go through LikeToggleTask and report to the
 * shared ResultListener.
 */
package com.veltavo.android.holders;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.model.News;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.news.NewsDetailsActivity;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public class NewsViewHolder extends TimelineItemViewHolder {

  private static final String TAG = "NewsViewHolder";

  private Context context;
  private News news;
  private Team team;
  /**
   * Set once in the constructor and read on every bindViews call. True selects the compact mode,
   * where taps on the image, comments and description navigate instead of acting inline.
   */
  private boolean isTeamView;

  private LayoutInflater inflater;

  private TextView nameView;
  private TextView timeView;
  private ImageView thumbnailView;
  private TextView titleView;
  private TextView descriptionView;
  private TextView viewMoreView;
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
  /**
   * Last like request started by this holder, kept so likeNews can tell whether one is still
   * pending or running.
   */
  private LikeToggleTask loadTask;
  /**
   * Copied from news.isHasLiked on each bind and used only to choose the like button tint.
   */
  private boolean isLiked = false;

  private ResultListener timelineCallback;

  public NewsViewHolder(Context context, View view, LayoutInflater inflater, Team team,
    boolean isTeamView, ResultListener timelineCallback) {
    super(view, 0);
    this.inflater = inflater;
    this.context = context;
    this.team = team;
    this.isTeamView = isTeamView;
    this.timelineCallback = timelineCallback;

    // Views are looked up once here and bindViews only updates them, so each id must exist in the
    // inflated layout or the matching field stays null.
    nameView = (TextView) view.findViewById(R.id.news_name);
    timeView = (TextView) view.findViewById(butterknife.R.id.time);
    thumbnailView = (ImageView) view.findViewById(R.id.news_thumbnail);
    titleView = (TextView) view.findViewById(R.id.news_title);
    descriptionView = (TextView) view.findViewById(R.id.news_description);
    viewMoreView = (TextView) view.findViewById(R.id.view_more_link);
    commentCountView = (TextView) view.findViewById(R.id.nb_comments);
    commentsListView = (LinearLayout) view.findViewById(R.id.comments_list);

    likeCountView = (TextView) view.findViewById(R.id.nb_likes);
    commentWrapper = (ViewGroup) view.findViewById(R.id.comment_wrapper);
    commentEditorContainer = (ViewGroup) view.findViewById(R.id.comment_editor_container);
    postCommentButton = view.findViewById(R.id.post_comment_button);
    commentEditor = (EditText) view.findViewById(R.id.comment_editor);
    likeButton = (ViewGroup) view.findViewById(R.id.like_button);
    commentsButton = (ViewGroup) view.findViewById(R.id.btn_comments);
    shareButton = (ViewGroup) view.findViewById(R.id.share_button);

  }

  /**
   * The news and team are cast to Parcelable, so a model that does not implement it throws
   * ClassCastException here. The timeline item is added only when item is non-null, and
   * focusComment travels as the focus_comment extra.
   */
  private void openNewsDetails(boolean focusComment) {
    Intent intent = new Intent(context, NewsDetailsActivity.class);
    intent.putExtra("news", (Parcelable) news);
    intent.putExtra("team", (Parcelable) team);
    intent.putExtra("focus_comment", focusComment);
    if (item != null) {
      intent.putExtra("timeline_item", (Parcelable) item);
    }
    context.startActivity(intent);
  }

  /**
   * Replaces only the news; item keeps whatever value it already had, and bindViews still reads it
   * for comment rendering and the details intent.
   */
  public void setNews(News news) {
    this.news = news;
    bindViews();
  }

  @Override
  public void bind(TimelineItem timelineItem) {
    this.item = timelineItem;
    this.news = timelineItem.getNews();
    bindViews();
  }

  private void openNewsImage(View view) {
    Intent intent = new Intent(context, ImageActivity.class);
    intent.putExtra("image_url", news.getThumbnailUrl());
    context.startActivity(intent);
  }

  private void openNewsDetailsFromImage(View view) {
    openNewsDetails(false);
  }

  private void openNewsImageFullscreen(View view) {
    Intent intent = new Intent(context, ImageActivity.class);
    intent.putExtra("image_url", news.getThumbnailUrl());
    context.startActivity(intent);
  }

  private void openNewsDetailsFromComments(View view) {
    openNewsDetails(false);
  }

  private void openNewsDetailsFocusComment(View view) {
    openNewsDetails(true);
  }

  private void openNewsDetailsFromDescription(View view) {
    openNewsDetails(false);
  }

  /**
   * The editor is made focusable and given focus before the input method is asked to show, because
   * the soft keyboard attaches to the focused view.
   */
  private void showCommentKeyboard(View view) {
    commentEditor.setCursorVisible(true);
    commentEditor.setFocusable(true);
    commentEditor.setFocusableInTouchMode(true);
    commentEditor.requestFocus();
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
  }

  /**
   * The text is trimmed and the editor cleared before the builder is called, so whitespace-only
   * input reaches addNewsComment as an empty string.
   */
  private void postComment(CommentsBuilder commentsBuilder, View view) {
    String comment = commentEditor.getText().toString().trim();
    commentEditor.setText("");
    commentsBuilder.addNewsComment(news, comment);
  }

  private void likeNews(View view) {
    // Only one like request runs at a time; taps while a task is pending or running are dropped.
    // An AsyncTask can execute only once, so a new LikeToggleTask is created for each request.
    if (loadTask == null || loadTask.isCancelled()
      || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
      loadTask = new LikeToggleTask(context, news, timelineCallback);
      loadTask.execute();
    }
  }

  /**
   * Shares plain text built as title, a colon, the description and the URL; a null part is
   * concatenated as the text null.
   */
  private void shareNews(View view) {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, news.getTitle() + ": " + news.getDescription() + " " + news.getUrl());
    context.startActivity(sendIntent);
  }

  /**
   * A non-static inner class so onClick can use the holder's context. Each binding with a URL
   * creates a new instance that holds that URL.
   */
  public class WebLinkClickListener implements View.OnClickListener {

    private String url;

    public WebLinkClickListener(String url) {
      this.url = url;
    }

    @Override
    public void onClick(View view) {
      Intent intent = new Intent(context, GenericWebviewActivity.class);
      intent.putExtra("URL", url);
      context.startActivity(intent);
    }
  }

  private void bindViews() {

    if (news == null) {
      Log.e(TAG, "NEWS IS NULL???");
      return;
    }

    // The header is the app_title string followed by a space and News, the same for every item.
    String name = context.getResources().getString(R.string.app_title) + " News";
    nameView.setText(name);

    timeView.setText(DateUtils.formatRelativeTime(news.getDatetime(), context));

    // Picasso loads into the reused ImageView asynchronously. Without a URL the view is only
    // hidden, so its old drawable and listener remain but cannot be seen or tapped.
    if (news.getThumbnailUrl() != null && !news.getThumbnailUrl().isEmpty() && !news.getThumbnailUrl().equals("")) {
      Picasso.get()
        .load(news.getThumbnailUrl())
        .into(thumbnailView);
      thumbnailView.setOnClickListener(this::openNewsImage);

      // This call replaces the listener set just above: team views open the details screen, others
      // open the image in ImageActivity.
      if (isTeamView)
        thumbnailView.setOnClickListener(this::openNewsDetailsFromImage);
      else
        thumbnailView.setOnClickListener(this::openNewsImageFullscreen);
      thumbnailView.setVisibility(View.VISIBLE);
    } else {
      thumbnailView.setVisibility(View.GONE);
    }

    // When there is no URL, any listener from an earlier binding of this reused holder is
    // cleared.
    if (news.getUrl() != null && !news.getUrl().isEmpty()) {
      viewMoreView.setOnClickListener(new WebLinkClickListener(news.getUrl()));
    } else {
      viewMoreView.setOnClickListener(null);
    }

    titleView.setText(news.getTitle());

    if (news.getDescription() != null && !news.getDescription().isEmpty()) {
      // Newlines become <br /> before Html.fromHtml because HTML parsing collapses raw line
      // breaks. For example, the text a, newline, b shows on two lines instead of as a b.
      descriptionView.setText(Html.fromHtml(news.getDescription().replace("\n", "<br />")));
      descriptionView.setVisibility(View.VISIBLE);
    } else {
      // The view is hidden here and shown again when a later binding has a description.
      descriptionView.setVisibility(View.GONE);
    }

    // A new builder is made on each bind so it writes into this holder's current views. The
    // postComment lambda below captures this instance.
    final CommentsBuilder commentsBuilder = new CommentsBuilder(context, inflater,
      commentsListView, commentCountView, commentWrapper, timelineCallback);

    if (isTeamView) {
      commentsBuilder.renderLatestComment(news, item);
      commentsListView.setClickable(true);
      commentsListView.setOnClickListener(this::openNewsDetailsFromComments);
      commentsButton.setOnClickListener(this::openNewsDetailsFocusComment);
      descriptionView.setOnClickListener(this::openNewsDetailsFromDescription);
    } else {
      // Full mode renders every comment and shows the editor. The comments button focuses the
      // editor instead of navigating, and the description becomes non-clickable.
      commentsBuilder.renderComments(news, item);
      commentsButton.setVisibility(View.VISIBLE);
      commentsButton.setOnClickListener(this::showCommentKeyboard);
      commentEditorContainer.setVisibility(View.VISIBLE);
      postCommentButton.setOnClickListener(v -> postComment(commentsBuilder, v));
      descriptionView.setOnClickListener(null);
    }

    // The like icon and label are tinted on every bind because a recycled holder may still show
    // the previous item's colour: liked uses like_highlight_v3, otherwise charcoal.
    isLiked = news.isHasLiked();
    if (isLiked) {

      ImageView likeButtonPhoto = (ImageView) likeButton.findViewById(R.id.like_button_photo);
      Drawable likePhoto = likeButtonPhoto.getDrawable();
      likePhoto = DrawableTinter.tint(likePhoto, context.getResources()
        .getColor(R.color.like_highlight_v3));
      likeButtonPhoto.setImageDrawable(likePhoto);
      TextView likeButtonText = (TextView) likeButton.findViewById(R.id.like_button_text);
      likeButtonText.setTextColor(context.getResources()
        .getColor(R.color.like_highlight_v3));
    } else {
      ImageView likeButtonPhoto = (ImageView) likeButton.findViewById(R.id.like_button_photo);
      Drawable likePhoto = likeButtonPhoto.getDrawable();
      likePhoto = DrawableTinter.tint(likePhoto, context.getResources()
        .getColor(R.color.charcoal));
      likeButtonPhoto.setImageDrawable(likePhoto);
      TextView likeButtonText = (TextView) likeButton.findViewById(R.id.like_button_text);
      likeButtonText.setTextColor(context.getResources().getColor(R.color.charcoal));
    }

    // getQuantityString chooses the plural form from the count and also formats the count into it,
    // so a count of 1 selects the singular form.
    likeCountView.setText(
      context.getResources().
        getQuantityString(R.plurals.nb_likes, news.getLikeCount(), news.getLikeCount()));

    likeButton.setOnClickListener(this::likeNews);
    // The share listener is attached, but the next line hides the button, so sharing cannot be
    // reached from this card.
    shareButton.setOnClickListener(this::shareNews);
    shareButton.setVisibility(View.GONE);
  }
}
