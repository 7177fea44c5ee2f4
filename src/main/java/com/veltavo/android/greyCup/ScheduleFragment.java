/*
 * Shows a five-day festival schedule as day tabs above a list. ScheduleLoadTask fetches the first
 * page of on-schedule team events into scheduleEvents. filterEventsByDay copies the events
 * starting on the selected tab's day into dayEvents, which ScheduleAdapter renders. Reaching the
 * bottom of the list starts MoreEventsTask, which appends the next page, and pull-to-refresh
 * reloads the first page. Favourites and updates stored in PrefsStore are merged back into
 * scheduleEvents by id. Each task field doubles as a "running" flag and is set to null when its
 * task finishes.
 */
package com.veltavo.android.greyCup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltavo.android.MainActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.favourite.FavouriteListener;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleFragment extends Fragment implements Refreshable, FavouriteListener {

    /**
     * Holds the optional header row; it has no data to bind.
     */
    public class CheckBackViewHolder extends RecyclerView.ViewHolder {

        CheckBackViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int headerViewType = 0;
        private final int itemViewType = 1;

        /**
         * Only version code 617 gets one header row; every other code gets none. All item
         * positions are shifted by this count.
         */
        private int getHeaderCount() {
            if (GameConfig.getVersionCode(getContext()) == 617L) {
                return 1;
            }
            return 0;
        }

        @Override
        public int getItemCount() {
            // Example: with one header and 3 day events there are 4 rows. Position 0 is the header
            // and positions 1 to 3 map to dayEvents 0 to 2.
            return dayEvents.size() + getHeaderCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < getHeaderCount()) {
                return headerViewType;
            }
            return itemViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header rows carry no data, so only item positions bind. The header count is
            // subtracted to index dayEvents.
            if (position >= getHeaderCount()) {
                ScheduleItemViewHolder scheduleItemVH = (ScheduleItemViewHolder) holder;
                scheduleItemVH.bind(dayEvents.get(position - getHeaderCount()));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == itemViewType) {
                int rowLayoutId = R.layout.row_schedule_grey_cup;
                // Version code 528 swaps in the larger row layout; other codes keep the standard
                // row.
                if (GameConfig.getVersionCode(getContext()) == 528L) {
                    rowLayoutId = R.layout.row_schedule_grey_cup_big;
                }
                View scheduleItemView = getActivity().getLayoutInflater().inflate(rowLayoutId, parent, false);
                // Passes this fragment, which implements FavouriteListener, to each item view
                // holder.
                return new ScheduleItemViewHolder(scheduleItemView, getActivity(), 1, ScheduleFragment.this);
            }
            View scheduleCheckBackView = getActivity().getLayoutInflater().inflate(R.layout.row_schedule_check_back_often, parent, false);
            return new CheckBackViewHolder(scheduleCheckBackView);
        }

    }

    /**
     * Tabs are appended in call order, so a tab's child index in segmentedControl equals its day
     * index. selectDayTab relies on this.
     */
    private void addDayTab (LinearLayout segmentedControl, String day, String date, LayoutInflater inflater, boolean active) {
        LinearLayout dayTab = (LinearLayout) inflater.inflate(R.layout.tab_schedule_grey_cup, segmentedControl, false);
        TextView tvDay = (TextView) dayTab.findViewById(R.id.day);
        tvDay.setText(day);
        TextView tvDate = (TextView) dayTab.findViewById(R.id.date);
        tvDate.setText(date);
        dayTab.setSelected(active);
        dayTab.setOnClickListener(v -> selectDayTab(segmentedControl, v));
        segmentedControl.addView(dayTab);
    }

    /**
     * Keeps events whose start day of month equals gcf_start_date plus dayIndex; the month is not
     * compared. Example: with a start date of 20 and dayIndex 2, only events starting on day 22
     * are kept. Events with no festival event or no start date are skipped.
     */
    private void filterEventsByDay(int dayIndex) {
        dayEvents.clear();
        for (Event event : scheduleEvents) {
            if (event.getFestivalEvent() == null || event.getFestivalEvent().getStartDate() == null) {
                continue;
            }
            // Reads the day in a fixed zone, so the filter does not change with the device's time
            // zone.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Edmonton"));
            c.setTimeInMillis(event.getFestivalEvent().getStartDate().getTime());
            int eventDay = c.get(Calendar.DAY_OF_MONTH);
            if (getResources().getInteger(R.integer.gcf_start_date) + dayIndex == eventDay) {
                dayEvents.add(event);
            }
        }
        // Needs recyclerView and its adapter to be set, which onCreateView does before any caller
        // runs.
        recyclerView.getAdapter().notifyDataSetChanged();
    }


    private void selectDayTab (LinearLayout segmentedControl, View view) {
        // Tapping the tab that is already selected does nothing, so there is no refilter and no
        // cancelled page load.
        if (view.isSelected()) {
            return;
        }
        view.setSelected(true);
        // This index is reused by onFavourited, onResume and both load tasks when they refilter.
        selectedDayIndex = segmentedControl.indexOfChild(view);
        // Deselects every other tab so exactly one tab stays selected.
        for (int i = 0; i < segmentedControl.getChildCount(); i++) {
            if (segmentedControl.indexOfChild(view) != i) {
                segmentedControl.getChildAt(i).setSelected(false);
            }
        }
        filterEventsByDay(selectedDayIndex);

        // Cancel loading for next page so new tab selection is loaded first
        if (moreEventsTask != null) {
            moreEventsTask.cancel(true);
            // Clearing the field lets the scroll listener start a fresh page load for the new day.
            moreEventsTask = null;
        }
    }

    @Override
    public void refresh() {
        // Only records the screen view; the data is not reloaded here.
        Analytics.tracker.trackScreen("Schedule");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schedule_grey_cup, container, false);
        LinearLayout segmentedControl = (LinearLayout) rootView.findViewById(R.id.segmented_control);
        // Today's date is read in the device's default zone, unlike the fixed zone used when
        // filtering.
        Calendar currentCal = Calendar.getInstance();
        Date dateTemp = new Date();
        currentCal.setTime(dateTemp);
        int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
        int currentMonth = currentCal.get(Calendar.MONTH);
        int currentYear = currentCal.get(Calendar.YEAR);
        int startDateDay = getResources().getInteger(R.integer.gcf_start_date);
        int startDateYear = getResources().getInteger(R.integer.gcf_year);

        // Calendar.MONTH is zero-based, so 10 is November. Today's tab is preselected when today
        // falls within the five days from gcf_start_date in gcf_year. Example: start day 20 and
        // today November 22 gives index 2. Otherwise the index keeps its current value, 0 on first
        // creation.
        if ((currentMonth == 10 && (currentDay >= startDateDay && currentDay <= startDateDay + 4)) && currentYear == startDateYear) {
            selectedDayIndex = currentDay - startDateDay;
        }

        // The weekday labels are fixed strings. The dates count up from startDateDay, and the
        // active flag follows selectedDayIndex.
        addDayTab(segmentedControl, getString(R.string.wed), getString(R.string.november_short) + " " + startDateDay, inflater, selectedDayIndex == 0);
        addDayTab(segmentedControl, getString(R.string.thu), getString(R.string.november_short) + " " + (startDateDay+1), inflater, selectedDayIndex == 1);
        addDayTab(segmentedControl, getString(R.string.fri), getString(R.string.november_short) + " " + (startDateDay+2), inflater, selectedDayIndex == 2);
        addDayTab(segmentedControl, getString(R.string.sat), getString(R.string.november_short) + " " + (startDateDay+3), inflater, selectedDayIndex == 3);
        addDayTab(segmentedControl, getString(R.string.sun), getString(R.string.november_short) + " " + (startDateDay+4), inflater, selectedDayIndex == 4);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        recyclerView.setAdapter(new ScheduleAdapter());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A new page is fetched when the list cannot scroll further down, no page load is
                // running and the selected day has events. The inner null check repeats the outer
                // one.
                if (!recyclerView.canScrollVertically(1) && moreEventsTask == null && dayEvents.size() > 0) {
                    if (moreEventsTask == null) {
                        moreEventsTask = new MoreEventsTask();
                        moreEventsTask.execute();
                    }
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(() -> refreshSchedule());

        // Clear stored updated events before the first load
        PrefsStore.clearUpdatedScheduleEvents(getContext());

        // The first load asks for 100 events; refreshSchedule asks for 150.
        scheduleLoadTask = new ScheduleLoadTask();
        scheduleLoadTask.execute(100);

        return rootView;
    }


    private void refreshSchedule() {
        // Starts a reload only when none is running. Otherwise it just stops the spinner and lets
        // the running load finish.
        if (scheduleLoadTask == null) {
            scheduleLoadTask = new ScheduleLoadTask();
            scheduleLoadTask.execute(150);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView recyclerView;

    private View rootView;

    private ScheduleLoadTask scheduleLoadTask;

    private MoreEventsTask moreEventsTask;

    /**
     * Holds every loaded event across pages. A full load replaces it and MoreEventsTask appends to
     * it.
     */
    private List<Event> scheduleEvents = new ArrayList<Event>();

    private List<Event> dayEvents = new ArrayList<>(); // Filter events for selected day

    private int selectedDayIndex = 0; // which day tab is selected

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled so neither posts results into views of a destroyed fragment;
        // AsyncTask skips onPostExecute after cancel.
        if (scheduleLoadTask != null) {
            scheduleLoadTask.cancel(true);
            scheduleLoadTask = null;
        }
        if (moreEventsTask != null) {
            moreEventsTask.cancel(true);
            moreEventsTask = null;
        }
    }

    @Override
    public void onFavourited(Event event) {
        // Replaces the first event with the same id and refilters, so the visible row shows the
        // new favourite state.
        for (Event e: scheduleEvents) {
            if (event.getId() == e.getId()) {
                scheduleEvents.set(scheduleEvents.indexOf(e), event);
                filterEventsByDay(selectedDayIndex);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Updates saved in PrefsStore replace events with matching ids. They are then cleared so
        // each one applies only once, and the day list is refiltered.
        List<Event> updatedEvents = PrefsStore.getUpdatedScheduleEvents(this.getContext());

        for (Event update : updatedEvents) {
            for (Event e: scheduleEvents) {
                if (update.getId() == e.getId()) {
                    scheduleEvents.set(scheduleEvents.indexOf(e), update);
                }
            }
        }
        PrefsStore.clearUpdatedScheduleEvents(this.getContext());
        filterEventsByDay(selectedDayIndex);
    }

    public class ScheduleLoadTask extends AsyncTask<Integer, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Integer... int0) {

            List<Pair<String, String>> filters = new ArrayList<>();
            //Filters
            filters.add(new Pair<>("on_schedule", "1"));
            // The page size comes from execute(): 100 on creation and 150 on refresh. The offset
            // is 0, so this is always the first page.
            int pageSize = int0[0];
            int offset = 0;
            try {
                return MySeatApiClient.getInstanceWithTask(getContext(), this).getTeamEventsPage(new Team(GameConfig.getVersionCode(getContext())), filters, pageSize, offset).getEvents();
            } catch (MySeatApiException e) {
                e.printStackTrace();
                // A failed load returns null, which onPostExecute treats as "keep current events".
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Event> result) {
            // When live mode is on and the activity's splash screen is still visible, this load
            // hides it, leaves full screen and lets MainActivity handle its intent.
            if (GameConfig.isLiveEnabled(getActivity()) &&
                    getActivity().findViewById(R.id.splash_screen) != null &&
                    getActivity().findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE) {
                getActivity().findViewById(R.id.splash_screen).setVisibility(View.GONE);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).handleIntentWithoutForce();
                }
            }
            // The spinner and the task field are reset even on failure, so a later refresh can
            // run.
            swipeRefreshLayout.setRefreshing(false);
            scheduleLoadTask = null;
            if (result != null) {
                // The whole list is replaced, which drops any pages appended by MoreEventsTask.
                scheduleEvents = result;
                filterEventsByDay(selectedDayIndex);
            }
        }
    }

    public class MoreEventsTask extends AsyncTask<Integer, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Integer... int0) {

            List<Pair<String, String>> filters = new ArrayList<>();
            //Filters
            filters.add(new Pair<>("on_schedule", "1"));
            int pageSize = 100;
            try {
                // The offset is the number of events already loaded. Example: after a first load
                // of 100 events, the next page starts at 100.
                return MySeatApiClient.getInstanceWithTask(getContext(), this).getTeamEventsPage(new Team(GameConfig.getVersionCode(getContext())), filters, pageSize, scheduleEvents.size()).getEvents();
            } catch (MySeatApiException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Event> result) {
            // Clearing the field first lets a later scroll request another page. An empty result
            // adds nothing, and the next time the list is at the bottom it asks again.
            moreEventsTask = null;
            if (result != null) {
                scheduleEvents.addAll(result);
                filterEventsByDay(selectedDayIndex);
            }
        }
    }

}
