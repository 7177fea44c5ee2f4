/*
 * Handles clicks in the popup menu built for one timeline entry, gallery item or video. Delete and
 * remove-from-timeline each open a Yes/No confirmation dialog, and Yes starts a background task
 * that is given this handler. Those tasks read popupListener for the context and the timeline, and
 * use the dialog field to close the confirmation. Report and edit instead start activities with
 * the memory as an extra. Item references are fixed at construction, so each popup gets its own
 * handler.
 */
package com.veltavo.android.commentmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.veltavo.android.memory.EditMemoryActivity;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.ReportInappropriateActivity;
import com.veltavo.gherbo.R;

class MenuItemHandler implements PopupMenu.OnMenuItemClickListener {

    final TimelinePopupListener popupListener;
    final Memory memory;
    final GalleryMedia media;
    final Video video;
    final long timelineId;
    final TimelineItem timelineItem;
    /**
     * Confirmation dialog currently shown. It is null until delete or remove-from-timeline is
     * chosen, and is replaced each time one of them is.
     */
    AlertDialog dialog;

    MenuItemHandler(TimelinePopupListener popupListener, Memory memory, GalleryMedia media, Video video,
                           long timelineId, TimelineItem item) {

        this.popupListener = popupListener;
        this.memory = memory;
        this.media = media;
        this.video = video;
        this.timelineId = timelineId;
        this.timelineItem = item;

        this.dialog = null;
    }

    /**
     * Both dialog buttons share one listener, and the button value decides the action.
     */
    private void onDeleteConfirmed(Memory memory, GalleryMedia media, Video video,
                                   DialogInterface dialogInterface, int buttonValue) {
        switch (buttonValue) {
            case DialogInterface.BUTTON_POSITIVE:
                // At most one task is started, chosen in the order memory, media, video, so a
                // memory wins if more than one is set. With all three null, Yes does nothing.
                if (memory != null) {
                    DeleteMemoryTask task = new DeleteMemoryTask(MenuItemHandler.this, memory);
                    task.execute((Void[]) null);
                } else if (media != null) {
                    DeleteGalleryMediaTask task = new DeleteGalleryMediaTask(MenuItemHandler.this, media);
                    task.execute((Void[]) null);
                } else if (video != null) {
                    DeleteVideoTask task = new DeleteVideoTask(MenuItemHandler.this, video);
                    task.execute((Void[]) null);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // No cancels the dialog. Yes leaves it open for the started task to dismiss.
                dialogInterface.cancel();
                break;
        }
    }

    private void onRemoveConfirmed(long id, TimelineItem item,
                                   DialogInterface dialogInterface, int buttonValue) {
        switch (buttonValue) {
            case DialogInterface.BUTTON_POSITIVE:
                // The task gets this handler so its onPostExecute can reach the context, the
                // dialog and the timeline.
                RemoveFromTimelineTask task = new RemoveFromTimelineTask(MenuItemHandler.this, id, item);
                task.execute((Void[]) null);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.cancel();
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete: {
                // The lambda passes this handler's item fields, so the dialog always acts on the
                // item the popup was built for.
                DialogInterface.OnClickListener listener = (dialog, which) ->
                        onDeleteConfirmed(memory, media, video, dialog, which);
                // Both ids start at 0 and are set in the same memory, media, video order that
                // onDeleteConfirmed uses. That keeps the title and message matched to the task Yes
                // will run.
                int titleResId = 0;
                int messageResId = 0;
                if (memory != null) {
                    messageResId = R.string.msg_confirm_delete;
                    titleResId = R.string.delete_post;
                }
                else if (media != null) {
                    messageResId = R.string.msg_confirm_delete_from_gallery;
                    titleResId = R.string.btn_delete_from_gallery;
                }
                else if (video != null) {
                    messageResId = R.string.confirm_delete_video;
                    titleResId = R.string.delete_video;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this.popupListener.context);
                builder.setMessage(messageResId)
                        .setTitle(titleResId)
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener);
                this.dialog = builder.create();
                this.dialog.show();

                break;
            }
            case R.id.menu_memory_report: {
                Intent intent = new Intent(popupListener.context, ReportInappropriateActivity.class);
                // The cast to Parcelable selects the Parcelable overload of putExtra.
                intent.putExtra("memory", (Parcelable) memory);
                popupListener.context.startActivity(intent);
                break;
            }
            case R.id.menu_post_edit: {
                Intent intent = new Intent(popupListener.context, EditMemoryActivity.class);
                intent.putExtra("memory", (Parcelable) memory);
                intent.putExtra("user", (Parcelable) MySeatApiClient.getInstance(popupListener.context).getCurrentUser());
                ((Activity)popupListener.context).startActivityForResult(intent, 111);
                break;
            }
            case R.id.menu_remove_from_timeline: {
                DialogInterface.OnClickListener listener = (dialog, which) ->
                        onRemoveConfirmed(timelineId, timelineItem, dialog, which);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.popupListener.context);
                builder.setMessage(R.string.msg_confirm_remove_from_timeline)
                        .setTitle(R.string.btn_remove_from_timeline)
                        .setPositiveButton("Yes", listener)
                        .setNegativeButton("No", listener);
                this.dialog = builder.create();
                this.dialog.show();

                break;
            }
            default:
                // Returning false reports the item as not handled. Every handled case breaks out
                // to return true.
                return false;
        }

        return true;
    }
}
