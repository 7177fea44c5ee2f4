/*
 * Deletes one gallery media item through the API client on a background thread, then reports the
 * result with a toast on the UI thread. On success it also closes the handler's confirmation
 * dialog and tells the popup listener's timeline that the item changed.
 */
package com.veltavo.android.commentmenu;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

class DeleteGalleryMediaTask extends AsyncTask<Void,Void,MySeatApiException> {

    final MenuItemHandler handler;
    final GalleryMedia media;

    DeleteGalleryMediaTask(MenuItemHandler handler, GalleryMedia media) {

        this.handler = handler;
        this.media = media;
    }

    /**
     * The API exception is returned, not thrown, so it reaches onPostExecute as the result. Null
     * there means the delete succeeded. Only the media id is sent to the client.
     */
    protected MySeatApiException doInBackground(Void... voids) {

        try {
            MySeatApiClient api = MySeatApiClient.getInstanceWithTask(handler.popupListener.context, this);
            api.deleteGallery(media.getId());
        } catch (MySeatApiException mse) {
            return mse;
        }

        return null;
    }

    protected void onPostExecute(MySeatApiException exception) {

        if (exception != null) {
            Toast toast = Toast.makeText(handler.popupListener.context, handler.popupListener.context.getText(R.string.gallery_item_delete_failure), Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.show();
            }
        } else {
            // The success steps run only when the context is an Activity. With any other context
            // the deletion still happens, but nothing is shown, dismissed or refreshed.
            if (handler.popupListener.context instanceof Activity) {
                if (handler.dialog != null && handler.dialog.isShowing()) {
                    handler.dialog.dismiss();
                }
                Toast toast = Toast.makeText(handler.popupListener.context, handler.popupListener.context.getText(R.string.gallery_item_deleted), Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.show();
                }
                handler.popupListener.timeline.onItemUpdated(media);
            }
        }
    }
}
