/*
 * Builds and handles the options popup for a comment attached to a view. onClick reads the Comment
 * from the view's tag and shows Edit, Delete, Report or Remove depending on the author and the
 * client's categories. The MenuItemClickHandler opens the report screen, starts the editor for a
 * result, or confirms and runs a DeleteCommentTask off the UI thread. After a successful delete,
 * the comment goes to the hosting activity chosen by its type, or else to the registered
 * CommentActionListener.
 */
package com.veltavo.android.commentmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.veltavo.android.MainActivity;
import com.veltavo.android.appearance.AppearanceActivity;
import com.veltavo.android.comment.EditCommentActivity;
import com.veltavo.android.gallery.GalleryMediaDetailsActivity;
import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.media.VideoListActivity;
import com.veltavo.android.memory.MemoryDetailsActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.music.ExclusiveTrackDetailsActivity;
import com.veltavo.android.news.NewsDetailsActivity;
import com.veltavo.android.news.NewsListActivity;
import com.veltavo.android.prediction.PredictionDetailsActivity;
import com.veltavo.android.promotions.SponsoredPostDetailsActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.sport.ScoringPlayDetailsActivity;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.timeline.ReportInappropriateActivity;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

/**
 * Class that handles click events for "comment options" menu.
 * <p>
 * It's basic usage goes like this:
 * <pre>
 *     menuButton.setOnClickListener(new CommentMenuClickListener(context)).
 * </pre>
 * And the rest is handled for you.
 */
public class CommentMenuClickListener implements View.OnClickListener {
	/**
	 * Builds the popup and dialogs and starts activities. Its concrete activity type decides where
	 * edit requests and deletion results go.
	 */
	final Context context;

	/**
	 * Optional. It hears of a removed comment only when the context is none of the activity types
	 * the delete task checks first.
	 */
	CommentActionListener actionListener;

	/**
	 * Constructor that requires a {@link Context}.
	 * @param context the {@link Context}.
	 */
	public CommentMenuClickListener(Context context) {
		this.context = context;
	}

	/**
	 * Set an {@link CommentActionListener}
	 * @param l an {@link CommentActionListener}
	 */
	public void setActionListener(CommentActionListener l) {
		this.actionListener = l;
	}

	@Override
	public void onClick(View v) {
		// May be null when the view carries no comment tag; the menu is still shown.
		final Comment comment = (Comment) v.getTag(R.id.comment_tag);
		final PopupMenu popupMenu = new PopupMenu(context, v);
		final MenuInflater inflater = popupMenu.getMenuInflater();
		final Menu menu = popupMenu.getMenu();

		inflater.inflate(R.menu.menu_popup, menu);

		MenuItem edit = menu.findItem(R.id.menu_post_edit);
		MenuItem delete = menu.findItem(R.id.menu_delete);
		MenuItem report = menu.findItem(R.id.menu_memory_report);
		MenuItem remove = menu.findItem(R.id.menu_remove_from_timeline);

		final MySeatApiClient client = MySeatApiClient.getInstance(context);
		boolean tcCat = client.hasCategory("timeline_curation");
		boolean galleryOverlay = context instanceof GalleryMediaDetailsActivity;
		// Every item starts hidden except Remove. Remove shows only to holders of
		// timeline_curation, and never on the gallery media screen. With a null comment nothing
		// else becomes visible.
		edit.setVisible(false);
		delete.setVisible(false);
		report.setVisible(false);
		remove.setVisible(tcCat && !galleryOverlay);

		if (comment != null) {
			Boolean catPost = false;
			// The value from GameConfig.getRetryCount is compared with the author's id. A match
			// lets a client holding post_as_admin manage the comment as its own.
			long adminId = GameConfig.getRetryCount(context);
			if (comment.getUser().getId() == adminId) {
				catPost = client.hasCategory("post_as_admin");
			}
			// For example, the user's own comment shows Edit and Delete and hides Remove. On
			// someone else's comment, a client without timeline_curation sees only Report, while a
			// curator sees only Remove.
			if (comment.getUser().getId() == client.getUserId() || catPost.booleanValue()) {
				edit.setVisible(true);
				delete.setVisible(true);
				remove.setVisible(false);
			} else {
				if (!tcCat) {
					report.setVisible(true);
				}
			}
		}
		// A new handler per click binds the comment read above, so each popup acts on its own
		// comment.
		popupMenu.setOnMenuItemClickListener(new MenuItemClickHandler(this, comment));
		popupMenu.show();
	}

	/**
	 * Class that can be registered via
	 * {@link CommentMenuClickListener#setActionListener(CommentActionListener)} to listen to 
	 * relevant events for comment in the caller object.
	 */
	public static interface CommentActionListener {
		/**
		 * Called when a comment has been removed
		 * @param comment the removed comment.
		 */
		public abstract void onCommentRemoved(Comment comment);
	}

	/**
	 * Holds the comment and the confirmation dialog last shown from this popup. The delete task
	 * reaches the context and the action listener through listener.
	 */
	class MenuItemClickHandler implements PopupMenu.OnMenuItemClickListener {
		final CommentMenuClickListener listener;
		final Comment comment;
		AlertDialog dialog;

		MenuItemClickHandler(CommentMenuClickListener listener,
				Comment comment) {
			this.listener = listener;
			this.comment = comment;
			this.dialog = null;
		}

		/**
		 * Handle a click on the delete/remove confirmation dialog.
		 * The positive button starts the deletion, the negative one cancels the dialog.
		 * @param comment the {@link Comment} object on which action to be performed.
		 * @param item the {@link MenuItem} from popup menu that was selected.
		 * @param dialog The dialog that received the click.
		 * @param which the button that was clicked.
		 */
		private void handleDeleteConfirm(Comment comment, MenuItem item,
				DialogInterface dialog, int which) {
			// Positive runs the delete on a background task and negative cancels the dialog; any
			// other button is ignored.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Both Delete and Remove end in the same deleteComment call. The item only
					// decides which messages are shown.
					new DeleteCommentTask(this, comment, item).execute((Void[]) null);
					break;
	
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.cancel();
					break;
			}
		}

		/**
		 * doInBackground calls deleteComment off the UI thread and returns the caught
		 * MySeatApiException, or null on success. onPostExecute runs on the UI thread and reports
		 * the result.
		 */
		class DeleteCommentTask extends AsyncTask<Void, Void, MySeatApiException> {
			final MenuItemClickHandler handler;
			final Comment comment;
			final MenuItem item;

			DeleteCommentTask(MenuItemClickHandler handler, Comment comment,
					MenuItem item) {
				this.handler = handler;
				this.comment = comment;
				this.item = item;
			}

			@Override
			protected MySeatApiException doInBackground(Void... params) {
				MySeatApiException e = null;
				try {
					MySeatApiClient mySeatClient = MySeatApiClient.getInstanceWithTask(
							this.handler.listener.context, this);
					mySeatClient.deleteComment(comment);
				} catch (MySeatApiException ex) {
					e = ex;
				}
				return e;
			}

			@Override
			protected void onPostExecute(MySeatApiException ex) {
				int success;
				int fail;
				// Remove uses the removed messages and Delete uses the deleted ones.
				if (item.getItemId() == R.id.menu_remove_from_timeline) {
					success = R.string.comment_removed_msg;
					fail = R.string.comment_remove_problem;
				} else {
					success = R.string.comment_deleted_msg;
					fail = R.string.comment_delete_problem_msg;
				}

				// On failure only a toast is shown; neither the host activity nor the action
				// listener is told.
				if (ex != null) {
					Toast.makeText(this.handler.listener.context, fail,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this.handler.listener.context, success,
							Toast.LENGTH_SHORT).show();
					// Let the hosting activity handle the deleted comment, else notify the action listener
					if (this.handler.listener.context instanceof MemoryDetailsActivity) {
						// Only this branch dismisses a dialog still showing from this popup.
						if (handler.dialog != null && handler.dialog.isShowing()) {
							handler.dialog.dismiss();
						}
						Intent intent = new Intent();
						// Each host branch puts the comment under deletedComment and calls that
						// activity's own handler with the fixed code 114. The first matching
						// instanceof wins, so order matters if one activity extends another.
						intent.putExtra("deletedComment", (Parcelable) comment);
						((MemoryDetailsActivity) this.handler.listener.context)
								.handleCommentDeleted(
										114,
										intent);
					} else if (this.handler.listener.context instanceof GalleryMediaDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((GalleryMediaDetailsActivity) this.handler.listener.context)
								.onCommentDeletedResult(
										114,
										intent);
					} else if (this.handler.listener.context instanceof MeredithVideoDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((MeredithVideoDetailsActivity) this.handler.listener.context)
								.handleCommentDeletedResult(
										114,
										intent);
					} else if (this.handler.listener.context instanceof SponsoredPostDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((SponsoredPostDetailsActivity) this.handler.listener.context).handleDeletedComment(
										114,
										intent);
					} else if (this.handler.listener.context instanceof ScoringPlayDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((ScoringPlayDetailsActivity) this.handler.listener.context)
								.handleCommentDeleted(
										114,
										intent);
					} else if (this.handler.listener.context instanceof NewsDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((NewsDetailsActivity) this.handler.listener.context)
								.handleCommentResult(
										114,
										intent);
					} else if (this.handler.listener.context instanceof PredictionDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((PredictionDetailsActivity) this.handler.listener.context)
								.onCommentDeleted(114,
										intent);
					} else if (this.handler.listener.context instanceof AppearanceActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((AppearanceActivity) this.handler.listener.context)
								.handleCommentResult(
										114,
										intent);
					} else if (this.handler.listener.context instanceof ExclusiveTrackDetailsActivity) {
						Intent intent = new Intent();
						intent.putExtra("deletedComment", (Parcelable) comment);
						((ExclusiveTrackDetailsActivity) this.handler.listener.context)
								.handleCommentResult(
										114,
										intent);
					} else if (this.handler.listener.actionListener != null) {
						this.handler.listener.actionListener.onCommentRemoved(comment);
					}
				}
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_memory_report: {
					Intent intent = new Intent(listener.context, ReportInappropriateActivity.class);
					// The cast needs Comment to be Parcelable, or it throws ClassCastException.
					intent.putExtra("comment", (Parcelable) comment);
					listener.context.startActivity(intent);
					break;
				}
				case R.id.menu_delete:
					//$FALL-THROUGH$
				case R.id.menu_remove_from_timeline: {
					// Both buttons share one lambda that passes the pressed button to
					// handleDeleteConfirm. This local listener shadows the field, so the code
					// below reaches the context through this.listener.
					DialogInterface.OnClickListener listener = (dialog, which) -> handleDeleteConfirm(comment, item, dialog, which);
					int title = R.string.comment_delete_title;
					int message = R.string.msg_confirm_delete_comment;
					// Remove swaps in its own title and message; Delete keeps the defaults.
					if (item.getItemId() == R.id.menu_remove_from_timeline) {
						title = R.string.comment_remove_title;
						message = R.string.msg_confirm_remove_comment;
					}
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this.listener.context);
					alertbox.setTitle(title);
					alertbox.setMessage(message).setPositiveButton(this.listener.context.getString(R.string.yes), listener)
							.setNegativeButton(this.listener.context.getString(R.string.no),listener);
					// Kept in the field so a successful delete from a MemoryDetailsActivity can
					// dismiss it.
					dialog = alertbox.create();
					dialog.show();
					break;
				}
				case R.id.menu_post_edit: {
					Intent intent = new Intent(listener.context, EditCommentActivity.class);
					intent.putExtra("comment", (Parcelable) comment);
					// Starts the editor with request code 113 on the host activity, so the result
					// returns to that activity. A context of any other type throws
					// UnsupportedOperationException.
					if (listener.context instanceof MemoryDetailsActivity) {
						((MemoryDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof GalleryMediaDetailsActivity) {
						((GalleryMediaDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof MeredithVideoDetailsActivity) {
						((MeredithVideoDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof NewsDetailsActivity) {
						((NewsDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof AppearanceActivity) {
						((AppearanceActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof ScoringPlayDetailsActivity) {
						((ScoringPlayDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof SponsoredPostDetailsActivity) {
						((SponsoredPostDetailsActivity) listener.context).startActivityForResult(intent, 113);
					} else if (listener.context instanceof MainActivity
								|| listener.context instanceof EventActivity
								|| listener.context instanceof NewsListActivity
								|| listener.context instanceof VideoListActivity
								|| listener.context instanceof PredictionDetailsActivity
								|| listener.context instanceof ExclusiveTrackDetailsActivity
								|| listener.context instanceof FragmentWrapperActivity) {
						((Activity) listener.context).startActivityForResult(intent, 113);
					} else {
						throw new UnsupportedOperationException("Edit operation does not exist for "
															+ listener.context.getClass().getSimpleName());
					}
					break;
				}
				// Unknown items return false, leaving them unhandled; every handled item returns
				// true below.
				default:
					return false;
			}
			return true;
		}
	}
}
