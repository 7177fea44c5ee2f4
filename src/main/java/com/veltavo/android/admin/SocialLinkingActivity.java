package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Admin screen that links the team to an Instagram business account: the admin signs in with
 * Facebook, picks one of the Instagram accounts of the pages they manage, and the team is updated.
 */
public class SocialLinkingActivity extends AppCompatActivity {

    private CallbackManager callbackManager;
    private Team team;
    private AsyncTask<?, ?, ?> task;
    private TextView accountView;
    private Button linkButton;
    private Button unlinkButton;
    private ProgressBar loader;

    /** An Instagram business account reached through a Facebook page, with the token that reaches it. */
    public static class InstagramAccount {
        private final String id;
        private final String username;
        private final String profilePictureUrl;
        private final AccessToken token;

        public InstagramAccount(String id, String username, String profilePictureUrl, AccessToken token) {
            this.id = id;
            this.username = username;
            this.profilePictureUrl = profilePictureUrl;
            this.token = token;
        }

        public String getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getProfilePictureUrl() {
            return profilePictureUrl;
        }

        public AccessToken getToken() {
            return token;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.tracker.trackScreen("Social Linking");
        setContentView(R.layout.activity_social_linking);
        setTitle(R.string.social_linking);
        ActionBarStyler.styleTitle(this);

        accountView = findViewById(R.id.instagram_account);
        linkButton = findViewById(R.id.link_instagram);
        unlinkButton = findViewById(R.id.unlink_instagram);
        loader = findViewById(R.id.loader);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loadAccounts(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                showError(exception.getMessage());
            }
        });

        linkButton.setOnClickListener(v -> LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("pages_show_list", "instagram_basic")));
        unlinkButton.setOnClickListener(v -> startTask(new UpdateTeamTask(null, false)));

        startTask(new LoadTeamTask());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    /** Asks the Graph API for the pages the admin manages and their Instagram business accounts. */
    private void loadAccounts(AccessToken token) {
        loader.setVisibility(View.VISIBLE);
        GraphRequest request = GraphRequest.newGraphPathRequest(token, "me/accounts", response -> {
            loader.setVisibility(View.GONE);
            if (response.getError() != null || response.getJSONObject() == null) {
                showError(response.getError() != null ? response.getError().getErrorMessage() : null);
                return;
            }
            List<InstagramAccount> accounts = new ArrayList<>();
            JSONArray pages = response.getJSONObject().optJSONArray("data");
            for (int i = 0; pages != null && i < pages.length(); i++) {
                JSONObject instagram = pages.optJSONObject(i).optJSONObject("instagram_business_account");
                if (instagram != null) {
                    accounts.add(new InstagramAccount(instagram.optString("id"), instagram.optString("username"),
                            instagram.optString("profile_picture_url"), token));
                }
            }
            pickAccount(accounts);
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,instagram_business_account{id,username,profile_picture_url}");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void pickAccount(List<InstagramAccount> accounts) {
        if (accounts.isEmpty()) {
            showError(getString(R.string.no_instagram_accounts));
            return;
        }
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).getUsername();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.instagram)
                .setItems(names, (dialog, which) -> startTask(new UpdateTeamTask(accounts.get(which), true)))
                .show();
    }

    private void startTask(AsyncTask<Void, Void, MySeatApiException> newTask) {
        if (task == null) {
            task = newTask;
            loader.setVisibility(View.VISIBLE);
            newTask.execute();
        }
    }

    private void showTeam() {
        boolean linked = team != null && team.getInstagramBusinessAccountId() != null
                && !team.getInstagramBusinessAccountId().equals("");
        accountView.setText(linked ? getString(R.string.instagram_linked, team.getInstagramBusinessAccountId())
                : getString(R.string.instagram_not_linked));
        unlinkButton.setVisibility(linked ? View.VISIBLE : View.GONE);
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel())
                .show();
    }

    private void onTaskDone(MySeatApiException error) {
        task = null;
        loader.setVisibility(View.GONE);
        if (error != null) {
            showError(error.getMessage());
        } else {
            showTeam();
        }
    }

    private class LoadTeamTask extends AsyncTask<Void, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                team = MySeatApiClient.getInstanceWithTask(SocialLinkingActivity.this, this)
                        .getTeam(GameConfig.getVersionCode(SocialLinkingActivity.this));
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            onTaskDone(error);
        }
    }

    private class UpdateTeamTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final InstagramAccount account;
        private final boolean enable;

        UpdateTeamTask(InstagramAccount account, boolean enable) {
            this.account = account;
            this.enable = enable;
        }

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                team = MySeatApiClient.getInstanceWithTask(SocialLinkingActivity.this, this)
                        .updateTeamInstagram(GameConfig.getVersionCode(SocialLinkingActivity.this), account, enable);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            onTaskDone(error);
        }
    }
}
