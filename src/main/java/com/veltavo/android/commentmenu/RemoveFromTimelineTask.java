package com.veltavo.android.commentmenu;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

/**
 * Makes a timeline entry private on the server, which takes it off the timeline without deleting
 * it.
 */
class RemoveFromTimelineTask extends AsyncTask<Void, Void, MySeatApiException> {

    final MenuItemHandler handler;
    final long timelineId;
    final TimelineItem timelineItem;

    RemoveFromTimelineTask(MenuItemHandler handler, long timelineId, TimelineItem item) {

        this.handler = handler;
        this.timelineId = timelineId;
        this.timelineItem = item;
    }

    protected MySeatApiException doInBackground(Void... voids) {

        try {

            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(handler.popupListener.context, this);
            api.makeTimelineItemPrivate(timelineId);

        } catch (MySeatApiException mse) {
            return mse;
        }

        return null;
    }

    protected void onPostExecute(MySeatApiException exception) {

        if (exception != null) {

            // Only failures are logged, using the popup listener's tag.
            Log.e(TimelinePopupListener.TAG, "Cannot remove from timeline: " + exception.getMessage());
            Toast toast = Toast.makeText(handler.popupListener.context, "There was a problem removing from timeline", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }

        } else {

            Toast toast = Toast.makeText(handler.popupListener.context, handler.popupListener.context.getText(R.string.item_removed_from_timeline), Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }

            // The timeline is given the wrapped item, not the TimelineItem. timelineItem must not
            // be null here, which holds because removal is offered only when id > 0.
            handler.popupListener.timeline.onItemUpdated(timelineItem.getItem());
        }
    }
}
