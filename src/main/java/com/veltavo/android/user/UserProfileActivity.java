package com.veltavo.android.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's profile, from the "user" extra or loaded by "user_id". One's own profile can be edited
 * and the account deactivated: the screen then finishes with "requestCodeDeactivate" 42 for the
 * caller's AccountDeactivator. Other users can be added or removed as friends.
 */
public class UserProfileActivity extends UserBaseActivity {

    private User user;
    private AsyncTask<Void, Void, MySeatApiException> task;
    private ImageView avatar;
    private TextView name, headline, city, about, friendCount;
    private EditText editName, editHeadline, editCity, editAbout;
    private View profileView, editView;
    private Button editButton, friendButton, deactivateButton;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("User Profile");
        setContentView(R.layout.activity_user_profile);
        setTitle(R.string.main_menu_profile);
        ActionBarStyler.styleTitle(this);

        avatar = findViewById(R.id.avatar);
        name = findViewById(R.id.name);
        headline = findViewById(R.id.headline);
        city = findViewById(R.id.city);
        about = findViewById(R.id.about);
        friendCount = findViewById(R.id.friend_count);
        profileView = findViewById(R.id.profile);
        editView = findViewById(R.id.edit_profile);
        editName = findViewById(R.id.edit_name);
        editHeadline = findViewById(R.id.edit_headline);
        editCity = findViewById(R.id.edit_city);
        editAbout = findViewById(R.id.edit_about);
        editButton = findViewById(R.id.btn_edit);
        friendButton = findViewById(R.id.btn_friend);
        deactivateButton = findViewById(R.id.btn_deactivate);
        loading = findViewById(R.id.loading);

        editButton.setOnClickListener(v -> onEditClicked());
        friendButton.setOnClickListener(v -> startTask(new FriendTask()));
        deactivateButton.setOnClickListener(v -> confirmDeactivate());

        user = getIntent().getParcelableExtra("user");
        long userId = user != null ? user.getId() : getIntent().getLongExtra("user_id", -1);
        if (user != null) {
            bindUser();
        }
        // The profile is always reloaded, so counts and the relationship are current.
        startTask(new UserLoadTask(userId));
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

    private boolean isSelf() {
        return user != null && (User.RELATIONSHIP_SELF.equals(user.getRelationship())
                || user.getId() == MySeatApiClient.getInstance(this).getUserId());
    }

    private void bindUser() {
        if (user.getPicture() != null) {
            LogoImageLoader.withUrl(this, user.getPicture().getBestImage(200, 200).getSourceURL()).loadInto(avatar);
        } else {
            LogoImageLoader.withResource(this, R.drawable.default_avatar).loadInto(avatar);
        }
        name.setText(user.getName());
        headline.setText(user.getHeadline());
        city.setText(user.getCity());
        about.setText(user.getAboutYou());
        friendCount.setText(getResources().getQuantityString(R.plurals.nb_friends, user.getFriendCount(), user.getFriendCount()));

        boolean self = isSelf();
        editButton.setVisibility(self ? View.VISIBLE : View.GONE);
        deactivateButton.setVisibility(self ? View.VISIBLE : View.GONE);
        boolean loggedIn = MySeatApiClient.getInstance(this).isLoggedIn();
        friendButton.setVisibility(!self && loggedIn ? View.VISIBLE : View.GONE);
        String relationship = user.getRelationship() == null ? "" : user.getRelationship();
        switch (relationship) {
            case User.RELATIONSHIP_FRIEND:
                friendButton.setText(R.string.remove_friend);
                break;
            case User.RELATIONSHIP_PENDING_FRIEND:
                friendButton.setText(R.string.accept_friend);
                break;
            case User.RELATIONSHIP_PENDING_FRIEND_SENT:
                friendButton.setText(R.string.cancel_friend_request);
                break;
            default:
                friendButton.setText(R.string.add_friend);
                break;
        }
    }

    /** The first tap opens the fields for editing, the second saves them. */
    private void onEditClicked() {
        if (editView.getVisibility() != View.VISIBLE) {
            editName.setText(user.getName());
            editHeadline.setText(user.getHeadline());
            editCity.setText(user.getCity());
            editAbout.setText(user.getAboutYou());
            profileView.setVisibility(View.GONE);
            editView.setVisibility(View.VISIBLE);
            editButton.setText(R.string.save);
        } else {
            startTask(new SaveTask());
        }
    }

    private void confirmDeactivate() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.deactivate_account)
                .setMessage(R.string.deactivate_account_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent data = new Intent();
                    data.putExtra("requestCodeDeactivate", 42);
                    setResult(RESULT_OK, data);
                    finish();
                })
                .show();
    }

    private void startTask(AsyncTask<Void, Void, MySeatApiException> newTask) {
        if (task == null) {
            task = newTask;
            loading.setVisibility(View.VISIBLE);
            newTask.execute();
        }
    }

    private void onTaskDone(MySeatApiException error) {
        task = null;
        loading.setVisibility(View.GONE);
        if (error != null) {
            new AlertDialog.Builder(this)
                    .setMessage(error.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                    .show();
        } else if (user != null) {
            bindUser();
        }
    }

    private class UserLoadTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final long userId;
        private User loaded;

        UserLoadTask(long userId) {
            this.userId = userId;
        }

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                loaded = MySeatApiClient.getInstanceWithTask(UserProfileActivity.this, this).getUser(userId);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            if (loaded != null) {
                user = loaded;
            }
            onTaskDone(error);
        }
    }

    private class SaveTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final List<Pair<String, String>> params = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            params.add(new Pair<>("name", editName.getText().toString()));
            params.add(new Pair<>(User.FIELD_HEADLINE, editHeadline.getText().toString()));
            params.add(new Pair<>("city", editCity.getText().toString()));
            params.add(new Pair<>(User.FIELD_ABOUT_YOU, editAbout.getText().toString()));
        }

        @Override
        protected MySeatApiException doInBackground(Void... voids) {
            try {
                user = MySeatApiClient.getInstanceWithTask(UserProfileActivity.this, this).updateUser(user, params);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            if (error == null) {
                editView.setVisibility(View.GONE);
                profileView.setVisibility(View.VISIBLE);
                editButton.setText(R.string.edit);
            }
            onTaskDone(error);
        }
    }

    /** Adds, accepts, cancels or removes the friendship, then reloads the profile. */
    private class FriendTask extends AsyncTask<Void, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(Void... params) {
            MySeatApiClient client = MySeatApiClient.getInstanceWithTask(UserProfileActivity.this, this);
            String relationship = user.getRelationship() == null ? "" : user.getRelationship();
            try {
                if (relationship.equals(User.RELATIONSHIP_FRIEND) || relationship.equals(User.RELATIONSHIP_PENDING_FRIEND_SENT)) {
                    client.removeFriend(user);
                } else {
                    client.addFriend2(user);
                }
                user = client.getUser(user.getId());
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
