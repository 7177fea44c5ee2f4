/*
 * Links a Twitter session to the app's user. The constructor copies the session's id, username,
 * token and secret into key/value pairs. onPreExecute shows a cancelable progress dialog, and
 * doInBackground sends the pairs through updateUser, returning any MySeatApiException instead of
 * throwing it. onPostExecute shows that error and, when the user's Twitter id differs from the
 * session's, clears the active Twitter session.
 */
package com.veltavo.android.twitter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;

import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTask to link a twitter account to the mobile user
 */
public class TwitterLinkTask
        extends AsyncTask<Void, Void, MySeatApiException> {

    /**
     * Created in onPreExecute and dismissed in doInBackground's finally block, whether the update
     * succeeds or fails.
     */
    private ProgressDialog progressDialog;
    private long twitterId;
    private User user;
    private Context context;
    /**
     * Key/value fields filled once in the constructor and sent unchanged to updateUser.
     */
    private List<Pair<String, String>> pairs = new ArrayList<>();
    private AsyncTask<List<Pair<String, String>>, Void, MySeatApiException> linkTask;

    public TwitterLinkTask(Context activity,
            Result<TwitterSession> result) {
        context = activity;
        // Kept so onPostExecute can compare the session's id with the user's linked Twitter id.
        this.twitterId = result.data.getId();

        pairs.add(new Pair<>("twitter_id", String.valueOf(result.data.getId())));
        pairs.add(new Pair<>("twitter_username", result.data.getUserName()));
        pairs.add(new Pair<>("twitter_auth_token", result.data.getAuthToken().token));
        pairs.add(new Pair<>("twitter_auth_token_secret", result.data.getAuthToken().secret));
    }

    @Override
    protected MySeatApiException doInBackground(Void... params) {
        linkTask = null;

        final MySeatApiClient client = MySeatApiClient.getInstanceWithTask(context, this);
        // May be null if no user is loaded; it is passed to updateUser as is. On failure it keeps
        // this pre-update value for onPostExecute.
        user = client.getUserOrNull();

        try {
            user = client.updateUser(user, pairs);
        } catch (MySeatApiException e) {
            // Return the exception to onPostExecute
            return e;
        } finally {
            // Runs on both the success and the failure path, so the progress dialog never stays
            // open.
            progressDialog.dismiss();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(
                context, "", "Linking Twitter...");
        // Cancelling the dialog, for example with a back press, calls cancelLinkTask.
        progressDialog.setOnCancelListener(dialog -> cancelLinkTask(dialog));
        progressDialog.setCancelable(true);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(
            final MySeatApiException error) {
        if (error != null) {
            // Example: if the user's Twitter id is 5 and this session's is 7, the active session
            // is cleared. With a null user or matching ids, the session is kept.
            if (user != null && user.getTwitterId() != twitterId) {
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }

            new AlertDialog.Builder(context)
                    .setTitle("Error")
                    .setMessage(error.getMessage())
                    .setPositiveButton(
                            "OK",
                            (dialog, which) -> {})
                    .show();
        }
    }

    private void cancelLinkTask(DialogInterface di) {
        if (linkTask != null) {
            linkTask.cancel(true);
        }
    }
}
