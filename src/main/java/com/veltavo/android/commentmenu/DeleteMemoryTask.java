/*
 * Deletes a memory post through the API client off the UI thread and reports the outcome with a
 * fixed-text toast.
 */
package com.veltavo.android.commentmenu;

import android.os.AsyncTask;
import android.widget.Toast;

import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;

class DeleteMemoryTask extends AsyncTask<Void,Void,MySeatApiException> {

    final MenuItemHandler handler;
    final Memory memory;

    DeleteMemoryTask(MenuItemHandler handler, Memory memory) {

        this.handler = handler;
        this.memory = memory;
    }

    /**
     * Any MySeatApiException becomes the task result, so null tells onPostExecute the delete
     * succeeded. The whole Memory object is passed to the client, not just an id.
     */
    protected MySeatApiException doInBackground(Void... voids) {

        try {
            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(handler.popupListener.context, this);
            api.deleteMemory(memory);

        } catch (MySeatApiException mse) {

            return mse;
        }

        return null;
    }

    protected void onPostExecute(MySeatApiException exception) {

        if (exception != null) {

            Toast toast = Toast.makeText(handler.popupListener.context, "There was a problem deleting your post", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }

        } else {

            // Unlike the gallery and video tasks, this success path does not require an Activity
            // context. It shows the toast, closes the confirmation dialog if it is still open, and
            // notifies the timeline.
            Toast toast = Toast.makeText(handler.popupListener.context, "Your post has been deleted", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }

            if (handler.dialog != null && handler.dialog.isShowing()) {
                handler.dialog.dismiss();
            }

            handler.popupListener.timeline.onItemUpdated(memory);
        }
    }
}
