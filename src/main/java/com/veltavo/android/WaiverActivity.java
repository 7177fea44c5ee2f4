/*
 * Shows a waiver web page together with the signed-in user's name and email, and lets the user
 * list minors as editable rows. Pressing agree saves "<UTC date>|<minor>,<minor>" as the user's
 * gc_waiver extra. The user comes from the API client's cache, or from UserLoadTask when the cache
 * is empty. After a save, bindWaiver rebuilds the minor rows from the saved value.
 */
package com.veltavo.android;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaiverActivity extends AppCompatActivity {

    /**
     * Replaced by the result of UserLoadTask or WaiverSaveTask on success, and read by bindUser
     * and bindWaiver.
     */
    private User user;

    /**
     * Each task field is non-null only while its task runs; onBtnAgreeClick uses waiverSaveTask to
     * ignore presses during a save.
     */
    private WaiverSaveTask waiverSaveTask;
    private UserLoadTask userLoadTask;

    @BindView(R.id.waiver)
    WebView waiver;
    @BindView(R.id.name_email)
    TextView nameEmail;
    @BindView(R.id.accepted_box)
    ViewGroup acceptedBox;
    @BindView(R.id.container_add_minor)
    LinearLayout containerAddMinor;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;

    /**
     * A null name leaves the box empty. Each row's remove button removes only that row.
     */
    private void addMinorRow(String name) {
        ViewGroup addMinorRow = (ViewGroup)getLayoutInflater().inflate(R.layout.row_add_minor, containerAddMinor, false);
        addMinorRow.findViewById(R.id.remove).setOnClickListener(view -> removeMinorRow(addMinorRow, view));
        if (name != null) {
            ((EditText)addMinorRow.findViewById(R.id.minor_name_box)).setText(name);
        }
        containerAddMinor.addView(addMinorRow);
    }

    private void removeMinorRow(ViewGroup row, View view) {
        containerAddMinor.removeView(row);
    }

    private void bindUser() {
        nameEmail.setText(user.getName() + "\n" + user.getEmail());
        bindWaiver();
    }

    /**
     * Runs only when gc_waiver is non-empty. The accepted box height is 3/8 of the screen width in
     * integer maths, so a width of 1080 gives 3240 / 8 = 405.
     */
    private void bindWaiver() {
        if (user.getGcWaiver() != null && !user.getGcWaiver().equals("")) {
            acceptedBox.getLayoutParams().height = ScreenMetrics.getInstance(this).getWidth() * 3/8;
            acceptedBox.setVisibility(View.VISIBLE);
            // The waiver is stored as "<date>|<minor>,<minor>,..."
            String[] awaiverdata = TextUtils.split(user.getGcWaiver(), "\\|");
            // Index 1 requires the stored value to contain a "|". For "<date>|", TextUtils.split
            // keeps the trailing empty part, and splitting that empty part gives no minors, so no
            // rows are added.
            String awaiverminors = awaiverdata[1];
            String[] minors = TextUtils.split(awaiverminors, ",");
            // Removes children from the end down to index 1 and keeps the first. Going backwards
            // keeps the indices valid, so 4 children lose indices 3, 2 and 1.
            for (int i = containerAddMinor.getChildCount() - 1; i > 0; i--) {
                containerAddMinor.removeViewAt(i);
            }
            for (int i = 0; i < minors.length; i++) {
                addMinorRow(minors[i]);
            }
        }
    }

    @OnClick(R.id.btn_add_minor)
    public void onBtnAddMinorClick() {
        addMinorRow(null);
    }

    @OnClick(R.id.btn_agree)
    public void onBtnAgreeClick() {
        if (waiverSaveTask == null) {
            waiverSaveTask = new WaiverSaveTask();
            waiverSaveTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Analytics.tracker.trackScreen("Waiver");

        setContentView(R.layout.activity_waiver);
        ButterKnife.bind(this);
        ActionBarStyler.styleTitle(this);

        waiver.setWebViewClient(new WebViewClient());
        waiver.loadUrl("https://api.venueapp.example/grey-cup-festival-waiver/");
        user = MySeatApiClient.getInstance(this).getCurrentUser();
        if (user == null) {
            userLoadTask = new UserLoadTask();
            userLoadTask.execute();
        } else {
            bindUser();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Errors are only printed and give a null user. In that case onPostExecute does not call
     * bindUser, and the name and waiver stay unbound.
     */
    private class UserLoadTask extends AsyncTask<Void, Void, User> {
        @Override
        protected User doInBackground(Void... params) {
            User user = null;
            try {
                user = MySeatApiClient.getInstanceWithTask(WaiverActivity.this, this).loadCurrentUser(true);
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }
            return user;
        }

        @Override
        protected void onPostExecute(User user) {
            userLoadTask = null;
            if (user != null) {
                WaiverActivity.this.user = user;
                bindUser();
            }
        }
    }

    private class WaiverSaveTask extends AsyncTask<Void, Void, User> {
        /**
         * Names are read in onPreExecute on the UI thread, before doInBackground builds the
         * string. Rows without a minor_name_box, or with an empty one, are skipped.
         */
        private final List<String> minors = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            for (int i = 0; i < containerAddMinor.getChildCount(); i++) {
                EditText et = (EditText)containerAddMinor.getChildAt(i).findViewById(R.id.minor_name_box);
                if (et != null && !et.getText().toString().equals("")) {
                    minors.add(et.getText().toString());
                }
            }
        }

        @Override
        protected User doInBackground(Void... params) {
            // Minors "a" and "b" give "<date>|a,b"; with no minors the value is "<date>|", which
            // bindWaiver treats as having no minor rows.
            String waivercsv = DateUtils.formatUtcDateTime(new Date()) + "|";
            waivercsv += TextUtils.join(",", minors);
            Map<String, String> extras = new HashMap<String, String>();
            extras.put("gc_waiver", waivercsv);
            User responseuser = null;
            try {
                responseuser = MySeatApiClient.getInstanceWithTask(WaiverActivity.this, this).updateUserExtras(extras);
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }
            return responseuser;
        }

        @Override
        public void onPostExecute(User user) {
            // The field is cleared even when the save fails, so agree can be pressed again. On
            // success the view is rebuilt from the returned user and scrolled back to the top.
            waiverSaveTask = null;
            if (user != null) {
                WaiverActivity.this.user = user;
                bindWaiver();
                scrollView.scrollTo(0, 0);
            }
        }
    }
}
