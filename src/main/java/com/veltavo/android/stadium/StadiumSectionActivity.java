/*
 * Lists the users whose game status names the section passed in the intent. They are grouped by
 * category from a serialized "user_map" extra, and private users appear only as a count. Every
 * category is filtered and added in a fixed order, even when empty. The private group is last so
 * it can be removed before the adapter receives the sections.
 */
package com.veltavo.android.stadium;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.foound.widget.AmazingListView;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StadiumSectionActivity extends AppCompatActivity {

    private AmazingListView listView;
    private StadiumUserAdapter adapter;
    private String section;
    private Map<String, List<User>> usersBySection;

    /**
     * Users with id 0 do not open a profile. The profile screen is started without expecting a
     * result.
     */
    private void onUserClicked(AdapterView parent, View view, int position, long id) {
        User user = adapter.getItem(position);
        if (user.getId() != 0) {
            Intent i = new Intent(this, UserProfileActivity.class);
            i.putExtra("user", (Parcelable) user);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait. Tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_stadium_section);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        section = i.getStringExtra("section");
        setTitle("Section " + section);

        ActionBarStyler.styleTitle(this);

        Analytics.tracker.trackScreen("At the Game - Section");

        // Every key in the array below must be present in this map.
        usersBySection = (Map<String, List<User>>) extras.getSerializable("user_map");

        listView = (AmazingListView) findViewById(android.R.id.list);
        LayoutInflater inflater = getLayoutInflater();
        TextView pinnedHeader = (TextView) inflater.inflate(R.layout.section_header_stadium, listView, false);
        listView.setPinnedHeaderView(pinnedHeader);

        adapter = new StadiumUserAdapter(this, getLayoutInflater());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> onUserClicked(parent, view, position, id));

        // "privates" must stay last because its entry is removed from the end of the list below.
        String[] sections = new String[] { "current", "friends", "follows", "others", "privates" };
        List<Pair<String, List<User>>> allPairs = new ArrayList<>();
        for (String s : sections) {
            List<User> bySection = usersBySection.get(s);
            List<User> filtered = new ArrayList<>();

            for (User user : bySection) {
                if (user.getUserGameStatus() != null &&
                        user.getUserGameStatus().getSection().toLowerCase(Locale.CANADA).equals(section.toLowerCase(Locale.CANADA))) {
                    filtered.add(user);
                }
            }

            // Added even when empty, unlike the fragment's list, which drops empty groups.
            allPairs.add(new Pair<>(s, filtered));
        }

        // the last entry holds the private users, which are only shown as a count
        Pair<String, List<User>> privatePair = allPairs.remove(allPairs.size() - 1);
        adapter.setSections(allPairs);
        int privateCount = privatePair.second.size();
        if (privateCount > 0) {
            adapter.addOtherUsers(privateCount);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurrySession.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurrySession.endSession(this);
    }
}
