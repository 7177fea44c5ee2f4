package com.veltavo.android.appearance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.CommentMenuClickListener;
import com.veltavo.android.gallery.GalleryMediaDetailsActivity;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.CommentListAdapter;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.PostCommentTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.ui.CommentOverlay;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppearanceActivity extends Activity implements OnMapReadyCallback, ResultListener {

	private static final String TAG = AppearanceActivity.class.getSimpleName();

	@BindView View appearanceView;
	@BindView RecyclerView commentOverlayRecyclerView, galleryItemsView;
	@BindView LinearLayout commentList;
	@BindView RoundedLinearLayout roundedContainer;
	@BindView View mapContainer;
	@BindView ImageView likeIcon, image;
	@BindView TextView title, venue, numLikes, lblLikes, numComments, lblComments,
		numCommentsDetails, lblCommentsDetails, dateRange, numCommentsOverlay, labelCommentsOverlay;
	@BindView CommentOverlay commentOverlay;

	private GoogleMap googleMap;

	private Appearance appearance;
	private LinearLayoutManager layoutManager;
	private GalleryAdapter galleryAdapter;
	private List<GalleryMedia> galleryItems;
	private List<Comment> comments;
	private CommentListAdapter commentListAdapter;
	private LikeToggleTask likeTask;
	private PostCommentTask addCommentTask;
	private MySeatApiException apiException;

	private void onSubmitClick(View view) {
		submitComment();
	}

	private void onLoginConfirmed(Context context, DialogInterface dialog, int whichButton) {
		// Send the user to the login screen
		Intent i = new Intent(context, LoginSignupActivity.class);
		i.putExtra("requestCode", 1);
		startActivity(i);
	}

	@Override
	public void onBackPressed() {
		if (commentOverlay.getVisibility() == View.VISIBLE) {
			closeCommentOverlay();
		}else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait, while tablets may rotate.
		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_appearance);
		ButterKnife.bind(this);
		// Without an appearance there is nothing to show, so the activity closes before any view
		// is filled.
		appearance = getIntent().getExtras().getParcelable("appearance");
		if (appearance == null) {
			finish();
			return;
		}

		comments = new ArrayList<>();
		galleryItems = new ArrayList<>();

		// Round all four corners of the container
		int radius = (int) Math.ceil(ScreenMetrics.dipToPixels(this, 6));
		roundedContainer.setCornerRadii(radius, radius, radius, radius);

		// "Load" from the data passed through
		showAppearance();
		// The comments and likes are drawn first from the data passed in, and the task below then
		// replaces the comment list.
		updateLikes(appearance.isHasLiked());
		renderComments();

		// Tableau des visuels
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		galleryItemsView.setLayoutManager(layoutManager);
		galleryAdapter = new GalleryAdapter();
		galleryItemsView.setAdapter(galleryAdapter);

		// Prepare the comment overlay
		commentOverlayRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		commentListAdapter = new CommentListAdapter(getLayoutInflater(), comments, this, this::onSubmitClick);
		commentOverlayRecyclerView.setAdapter(commentListAdapter);

		// Async load the rest of the stuff
		if (loadDetailsTask == null) {
			loadDetailsTask = new LoadDetailsTask(appearance);
			loadDetailsTask.execute();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		HashMap<String, String> data = new HashMap<>();
		if (appearance != null) {
			data.put("id", String.valueOf(appearance.getId()));
		}
		Analytics.tracker.trackScreen("Appearance Details", data);
	}

	public void submitComment() {
		if (MySeatApiClient.getInstance(this).isLoggedIn()) {
			if (!commentListAdapter.trimCommentText().equals("")) {
				// A new comment is posted only when no post is running, so repeated taps do not
				// send duplicates.
				if (addCommentTask == null || addCommentTask.isCancelled() || addCommentTask.getStatus() == AsyncTask.Status.FINISHED) {
					addCommentTask = new PostCommentTask(this, appearance, this);
					addCommentTask.execute(commentListAdapter.trimCommentText());
				}
			}else {
				Toast.makeText(this, "You didn't write anything!", Toast.LENGTH_SHORT).show();
			}
		}else {
			showLoginDialog();
		}
	}

	@OnClick
	public void showCommentOverlay() {
		commentOverlay.setVisibility(View.VISIBLE);
	}

	@OnClick
	public void closeCommentOverlay() {
		commentOverlay.setVisibility(View.GONE);
		hideKeyboard();
	}

	@OnClick
	public void btnBackClick() {
		finish();
	}

	@Optional
	@OnClick
	public void btnAddToCalendarClick() {
		// Créer un intent indiquant de créer un nouvel event avec le déclenchement de l'agenda du device
		Intent intent = new Intent(Intent.ACTION_INSERT)
			.setData(Events.CONTENT_URI)
			.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, appearance.getStartDate().getTime())
			.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, appearance.getEndDate().getTime())
			.putExtra(Events.TITLE, appearance.getTitle())
			.putExtra(Events.EVENT_LOCATION, appearance.getVenueName() != null ? appearance.getVenueName() : "")
			.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
		startActivity(intent);
	}

	@OnClick
	public void btnViewOnGoogleMapsClick() {
		// An English locale keeps a dot as the decimal separator, which the geo URI needs.
		String geo = String.format(Locale.ENGLISH, "geo:%f,%f", appearance.getLatitude(), appearance.getLongitude());
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
		startActivity(i);
	}

	@OnClick
	public void btnLikeClick() {
		// A like is ignored while a previous like request is still running.
		if (likeTask == null || likeTask.isCancelled() || likeTask.getStatus() == AsyncTask.Status.FINISHED) {
			if (MySeatApiClient.getInstance(this).isLoggedIn()) {
				likeTask = new LikeToggleTask(this, appearance, this);
				likeTask.execute();
			}else {
				showLoginDialog();
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(new LatLng(appearance.getLatitude(), appearance.getLongitude()), 10)));
		googleMap.addMarker(new MarkerOptions().position(new LatLng(appearance.getLatitude(), appearance.getLongitude())));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Apply an edited comment returned by the comment editor
		if (requestCode == 113 && data != null && data.hasExtra("comment")) {
			Comment comment = data.getParcelableExtra("comment");
			if (comment != null) {
				updateComment(comment);
				commentListAdapter.notifyDataSetChanged();
				renderComments();

				// Update cache when anything related to comments change
				PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), appearance);
			}
		}
	}

	private void showAppearance() {
		// Show the non-clickable comments label
		findViewById(R.id.label_comments_noclick).setVisibility(View.VISIBLE);

		// View the map if we can, or hide it
		if (appearance.getLatitude() == 0 || appearance.getLongitude() == 0) {
			mapContainer.setVisibility(View.GONE);
			findViewById(R.id.btn_add_to_calendar).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_add_to_calendar2).setVisibility(View.GONE);
		}else {
			// Keeps the details view above the map container once the map is shown.
			appearanceView.bringToFront();
			mapContainer.setVisibility(View.VISIBLE);
			((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

			// Use the calendar button that goes with the map
			findViewById(R.id.btn_add_to_calendar).setVisibility(View.GONE);
			findViewById(R.id.btn_add_to_calendar2).setVisibility(View.VISIBLE);
		}

		// Picture
		if (appearance.getPicture() != null) {
			// Loads the largest available image, with a placeholder shown until it arrives.
			Picasso.get().load(appearance.getPicture().getLargestImage().getSourceURL())
				.placeholder(R.drawable.appearance_placeholder)
				.into(image);
		}else {
			Picasso.get().load(R.drawable.appearance_placeholder)
				.into(image);
		}

		// Fill appearance data
		title.setText(String.format(Locale.CANADA, "%s %s %s", getResources().getString(R.string.bullet), appearance.getTitle(), getResources().getString(R.string.bullet)).toUpperCase(Locale.CANADA));
		venue.setText(appearance.getVenueName());
		dateRange.setText(DateUtils.formatHourRange(appearance.getStartDate(), appearance.getEndDate()));
	}

	/** Handles displaying the comments on the appearance activity */
	private void renderComments() {
		// The size of the user picture, 30dp, is used to pick the best matching avatar image.
		int commentUserPicSize = (int) ScreenMetrics.dipToPixels(this, 30);
		// Removes the existing rows before adding one per comment, so calling this again never
		// duplicates rows.
		commentList.removeAllViewsInLayout();
		numComments.setText(StringUtils.formatInt(comments.size()));
		numCommentsDetails.setText(StringUtils.formatInt(comments.size()));
		numCommentsOverlay.setText(StringUtils.formatInt(comments.size()));
		lblComments.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, comments.size()).toUpperCase());
		lblCommentsDetails.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, comments.size()).toUpperCase());
		labelCommentsOverlay.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, comments.size()).toUpperCase());
		for (Comment comment: comments) {
			View commentRow = getLayoutInflater().inflate(R.layout.row_meredith_comment, commentList, false);
			// User content is escaped before being rendered as HTML
			String userNameAndComment = "<b>" + TextUtils.htmlEncode(String.valueOf(comment.getUser().getName())) + "</b>   "
				+ TextUtils.htmlEncode(String.valueOf(comment.getMessage()));
			((TextView) commentRow.findViewById(butterknife.R.id.text)).setText(Html.fromHtml(userNameAndComment));
			ImageView userPicView = commentRow.findViewById(R.id.image);
			LogoImageLoader userPicLoader = comment.getUser().getPicture() != null
				? LogoImageLoader.withUrl(this, comment.getUser().getPicture().getBestImage(commentUserPicSize, commentUserPicSize).getSourceURL())
				: LogoImageLoader.withResource(this, R.drawable.default_avatar);
			userPicLoader.loadIntoSized(userPicView, R.color.charcoal, 1);
			ImageButton menuIcon = commentRow.findViewById(R.id.btn_comments_popup_menu_dark);
			// Tags the menu button with its comment so the shared listener can tell which comment
			// was tapped.
			menuIcon.setTag(R.id.comment_tag, comment); // so we know which comment we're working with
			menuIcon.setOnClickListener(new CommentMenuClickListener(this));
			commentList.addView(commentRow);
		}
	}

	private void showLoginDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Login")
			.setMessage(getResources().getString(R.string.login_message))
			.setPositiveButton("Login", (dialog, which) ->
				onLoginConfirmed(AppearanceActivity.this, dialog, which))
			.setNegativeButton("Cancel", null);

		builder.create().show();
	}

	/** Update the display on the likes numbers and the Like button */
	private void updateLikes(boolean hasLiked) {
		numLikes.setText(StringUtils.formatInt(appearance.getNumLikes()));
		lblLikes.setText(getResources().getQuantityString(R.plurals.nb_likes_no_num, appearance.getNumLikes()));
		if(hasLiked) {
			likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.social_heart));
		}else {
			likeIcon.setImageDrawable(getResources().getDrawable(R.drawable.social_heart_empty));
		}
	}

	private LoadDetailsTask loadDetailsTask;
	private class LoadDetailsTask extends AsyncTask<Void, Void, Pair<List<Comment>, List<GalleryMedia>>> {

		private Appearance appearance;
		LoadDetailsTask(Appearance appearance) {
			this.appearance = appearance;
		}

		@Override
		protected Pair<List<Comment>, List<GalleryMedia>> doInBackground(Void... nothing) {
			// The error is reset before each load so that a previous failure does not block this
			// result.
			apiException = null;
			try {
				MySeatApiClient client = MySeatApiClient.getInstanceWithTask(AppearanceActivity.this, this);
				List<Comment> comments = client.getAppearanceComments(appearance);
				List<GalleryMedia> galleryItems = client.getAppearancePictures(appearance);
				return new Pair<>(comments, galleryItems);
			}catch (MySeatApiException exception) {
				apiException = exception;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Pair<List<Comment>, List<GalleryMedia>> result) {
			// Cleared first so that a later onCreate path can start a new load.
			loadDetailsTask = null;
			// The lists are replaced only on success; if the load fails or is cancelled, the data
			// passed in stays on screen.
			if (!isCancelled() && result != null && apiException == null) {
				comments.clear();
				// The comment list is filled in place rather than replaced, because the overlay
				// adapter holds this same list.
				comments.addAll(result.first);
				galleryItems = result.second;
				// The gallery is shown in reverse of the order the API returns.
				Collections.reverse(galleryItems);
				galleryAdapter.notifyDataSetChanged();
				commentListAdapter.notifyDataSetChanged();
				renderComments();
			}
		}

	}

	private void removeComment(Comment comment) {
		for (int i = 0; i < comments.size(); i++) {
			// Matches by id and removes only the first match.
			if (comments.get(i).getId() == comment.getId()) {
				comments.remove(i);
				break;
			}
		}
	}

	private void updateComment(Comment updatedComment) {
		for (int i = 0; i < comments.size(); i++) {
			if (comments.get(i).getId() == updatedComment.getId()) {
				comments.get(i).setMessage(updatedComment.getMessage());
				break;
			}
		}
	}

	@Override
	public void onItemUpdated(ApiModel newModel) {}

	@Override
	public void onItemLoaded(ApiModel newModel) {
		// Clears the typed text after a like or comment result comes back.
		commentListAdapter.setCommentText("");
		appearance = (Appearance) newModel;
		updateLikes(appearance.isHasLiked());
		if (appearance.getComments() != null) {
			// The list is kept only when the new model has comments, and the adapter is then
			// pointed at the new list.
			comments = appearance.getComments();
		}
		renderComments();
		commentListAdapter.setComments(comments);
		commentListAdapter.notifyDataSetChanged();

		// Update cache when anything related to comments change
		PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), newModel);
	}

	/**
	 * Handles a comment result that may carry a deleted comment
	 * @param resultCode the result
	 * @param data the data
	 */
	public void handleCommentResult(int resultCode, Intent data) {
		// Result code 114 means the comment editor deleted a comment.
		if (resultCode == 114
			&& data != null && data.hasExtra("deletedComment")
		) {
			Comment deletedComment = data.getParcelableExtra("deletedComment");
			removeComment(deletedComment);
			appearance.setComments(comments);
			// The comment count follows the local list after the removal.
			appearance.setCommentCount(comments.size());
			commentListAdapter.notifyDataSetChanged();
			renderComments();

			// Update cache when anything related to comments change
			PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), appearance);
		}
	}

	protected void hideKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private class GalleryMediaClickListener implements View.OnClickListener {

		private GalleryMedia galleryMedia;
		GalleryMediaClickListener(GalleryMedia galleryMedia) {
			this.galleryMedia = galleryMedia;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(AppearanceActivity.this, GalleryMediaDetailsActivity.class);
			intent.putExtra("gallery_media", (Parcelable) galleryMedia);
			startActivity(intent);
		}

	}

	public class GalleryAdapter extends RecyclerView.Adapter<GalleryItemViewHolder> {

		@Override
		public GalleryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			return new GalleryItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(GalleryItemViewHolder holder, int position) {
			holder.bind(galleryItems.get(position));
		}

		@Override
		public int getItemCount() {
			return galleryItems.size();
		}

	}

	public class GalleryItemViewHolder extends RecyclerView.ViewHolder {

		@BindView ImageView image;
		private int thumbnailSize;

		public GalleryItemViewHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
			// Each square thumbnail is one fifth of the screen width, so about five fit across.
			thumbnailSize = ScreenMetrics.getInstance(AppearanceActivity.this).getWidth() / 5;
		}

		public void bind(GalleryMedia galleryMedia) {
			Picasso.get().load(galleryMedia.getPicture().getBestImage(thumbnailSize, thumbnailSize).getSourceURL()).into(image);
			// The size is applied to the item itself so that every cell is a square of
			// thumbnailSize.
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			params.height = thumbnailSize;
			params.width = thumbnailSize;
			itemView.setLayoutParams(params);
			itemView.setOnClickListener(new GalleryMediaClickListener(galleryMedia));
		}

	}

}
