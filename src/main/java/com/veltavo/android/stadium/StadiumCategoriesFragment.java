/*
 * Builds a fixed list of four stadium categories (game-day events, concessions, merchandise,
 * restrooms) and shows them in a ListView. onCreate reads the event and user game status from the
 * arguments. onCreateView finds the list and fills it. Tapping a row opens StadiumItemsActivity
 * with that row's map and both argument values. Each time the fragment becomes visible, the screen
 * is reported to analytics.
 */
package com.veltavo.android.stadium;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Status;
import com.veltavo.gherbo.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment listing the stadium categories.
 */
public class StadiumCategoriesFragment extends Fragment implements Refreshable {
    private ListView listView;
    private SimpleAdapter categoryAdapter;
    /**
     * Each row map holds three keys: icon (a drawable id), title (a localized string) and category
     * (a fixed key such as gameday); the adapter shows the first two, and a click forwards the
     * whole map.
     */
    private List<Map<String, Object>> categories;
    private Event event;
    private Status userGameStatus;

    private void onCategoryClick(AdapterView parent, View view, int position, long id) {
        Intent intent = new Intent(getContext(), StadiumItemsActivity.class);
        // The position indexes categories directly, which matches the rows because the adapter was
        // built on this same list; HashMap is Serializable, so the map can go into the intent as
        // an extra.
        intent.putExtra("category", (Serializable)categories.get(position));
        intent.putExtra("event", (Parcelable)event);
        intent.putExtra("user_game_status", (Parcelable)userGameStatus);

        startActivity(intent);
    }

    private void setupCategories() {
        categories = new ArrayList<Map<String, Object>>();
        Map<String, Object> item = new HashMap<String, Object>();

        item.put("icon", R.drawable.icon_today_events);
        item.put("title", getResources().getString(R.string.game_day_events));
        item.put("category", "gameday");
        categories.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_concessions);
        item.put("title", getResources().getString(R.string.concessions));
        item.put("category", "concessions");
        categories.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_merchandise);
        item.put("title", getResources().getString(R.string.merchandise));
        item.put("category", "merchandise");
        categories.add(item);

        item = new HashMap<String, Object>();
        item.put("icon", R.drawable.icon_restrooms);
        item.put("title", getResources().getString(R.string.restrooms));
        item.put("category", "restrooms");
        categories.add(item);

        // The from and to arrays pair up by index: the icon key fills the icon view and the title
        // key fills the title view.
        categoryAdapter = new SimpleAdapter(getContext(), categories, R.layout.row_stadium_category,
                    new String[] {"icon", "title"}, new int[] {butterknife.R.id.icon, butterknife.R.id.title});
        listView.setAdapter(categoryAdapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onCategoryClick(parent, view, position, id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be created with a bundle; these
        // values are only passed on to the next screen.
        event = getArguments().getParcelable("event");
        userGameStatus = getArguments().getParcelable("user_game_status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stadium_categories, container, false);
        listView = (ListView)view.findViewById(android.R.id.list);

        // Must run after listView is found, since setupCategories sets the adapter and click
        // listener on it.
        setupCategories();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // Tracking runs each time the fragment is shown to the user, not only when it is created.
        if(isVisible) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen("Stadium Categories");
    }
}
