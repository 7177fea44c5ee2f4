/*
 * Toggles the favourite state of an event through the API client. onPreExecute runs first on the
 * UI thread: a logged-out user gets a login prompt and the task is cancelled, otherwise a
 * confirmation overlay may fade in. doInBackground then calls the API, and onPostExecute either
 * shows a failure toast or hands the returned event to the listener.
 */
package com.veltavo.android.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.model.Event;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.ui.FadeAnimatedOverlay;
import com.veltavo.gherbo.R;

public class FavouriteTask extends AsyncTask<Void, Void, Event> {

    private Activity context;
    private boolean favourite;
    /**
     * doInBackground sets this on failure and onPostExecute reads it, which is how the error
     * crosses threads. The result passed along is null in that case.
     */
    private MySeatApiException exception;
    private FavouriteListener listener;
    /**
     * doInBackground replaces this with the API's return value.
     */
    private Event event;

    public FavouriteTask(Activity context, boolean isFavourite, Event event, FavouriteListener listener) {
        this.context = context;
        this.exception = null;
        this.favourite = isFavourite;
        this.listener = listener;
        this.event = event;
    }

    private boolean checkLoggedIn() {
        // A session of "nobody" and a user id of 0 each count as logged out.
        if ((MySeatApiClient.getInstance(context).getSession().equals("nobody")) ||
                MySeatApiClient.getInstance(context).getUserId() == 0) {
            showLoginDialog();
            return false;
        }
        return true;
    }

    private void onLoginClick(DialogInterface dialog, int whichButton) {
        Intent authResponseIntent = new Intent(context, LoginSignupActivity.class);
        // requestCode 1 travels only as a plain extra, since startActivity returns no result here.
        authResponseIntent.putExtra("requestCode", 1);
        context.startActivity(authResponseIntent);
    }

    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.login))
                .setMessage(context.getResources().getString(R.string.login_message))
                .setPositiveButton(context.getResources().getString(R.string.login), (dialog, which) -> onLoginClick(dialog, which))
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);
        AlertDialog dialogShow = builder.create();
        dialogShow.show();
    }


    @Override
    public Event doInBackground(Void... voids) {

        try {
            // favourite is the state before the toggle: true unfavourites the event and false
            // favourites it.
            if (favourite) {
                event = MySeatApiClient.getInstanceWithTask(context, this).unfavoriteEvent(event);
            } else {
                event = MySeatApiClient.getInstanceWithTask(context, this).favoriteEvent(event);
            }

        } catch (MySeatApiException mse) {
            exception = mse;
            return null;
        }

        return event;
    }

    @Override
    protected void onPostExecute(Event e) {
        if (exception != null) {
            Toast toast = Toast.makeText(context, "There was a problem favouriting this", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.show();
            }

            exception = null;
        } else {

            listener.onFavourited(e);
        }
    }

    @Override
    protected void onPreExecute() {
        if (!checkLoggedIn()) {
            // cancel(true) before the background work starts means doInBackground is skipped.
            // AsyncTask then calls onCancelled instead of onPostExecute, so neither the toast nor
            // the listener runs.
            super.cancel(true);
        } else {
            // The overlay appears only when the event is not yet favourited, that is, when this
            // call adds a favourite. It is added to the window's decor view so it is drawn above
            // the activity's content.
            if (!event.isHasFavourited()) {
                FadeAnimatedOverlay v = (FadeAnimatedOverlay) context.getLayoutInflater().inflate(R.layout.layout_favourite_confirmation, null);
                ViewGroup decor = (ViewGroup) context.getWindow().getDecorView();
                decor.addView(v);
                v.startFadeAnimation();
            }
        }
    }
}
