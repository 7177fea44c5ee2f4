/*
 * Deletes a video through the API client in the background and shows a success or failure toast
 * from string resources. After a success with an Activity context, it also closes the handler's
 * confirmation dialog and passes the video to the timeline's onItemUpdated.
 */
package com.veltavo.android.commentmenu;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

class DeleteVideoTask extends AsyncTask<Void, Void, MySeatApiException> {

    final MenuItemHandler handler;
    final Video video;

    DeleteVideoTask(MenuItemHandler handler, Video video) {

        this.handler = handler;
        this.video = video;
    }

    /**
     * A caught MySeatApiException is returned as the result rather than rethrown. Null means
     * deleteVideo finished without error.
     */
    protected MySeatApiException doInBackground(Void... voids) {

        try {
            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(handler.popupListener.context, this);
            api.deleteVideo(video);
        } catch (MySeatApiException mse) {
            return mse;
        }

        return null;
    }

    protected void onPostExecute(MySeatApiException exception) {

        if (exception != null) {
            Toast toast = Toast.makeText(handler.popupListener.context, handler.popupListener.context.getText(R.string.video_delete_failure), Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }
        } else {
            // The Activity check gates the whole success path, so a non-Activity context leaves
            // the dialog, toast and timeline untouched.
            if (handler.popupListener.context instanceof Activity) {
                if (handler.dialog != null && handler.dialog.isShowing()) {
                    handler.dialog.dismiss();
                }
                Toast toast = Toast.makeText(handler.popupListener.context, handler.popupListener.context.getText(R.string.video_deleted), Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.show();
                }
                handler.popupListener.timeline.onItemUpdated(video);
            }
        }
    }
}
