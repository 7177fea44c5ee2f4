/*
 * Loads the team's events from the seat API one page at a time in a background task, shows meets
 * as tappable rows, and lets the user narrow the list through a filter screen and a per-filter
 * choices screen. Three containers share the fragment, and the show methods make exactly one of
 * them visible. Query params go into CalendarLoadTask, and its result replaces or extends events,
 * filters and title before renderEvents and renderSelectedFilters draw them. Filter picks build up
 * in the pending selectedParams/selectedChoices lists, which applyFilters copies into
 * queryParams/appliedChoices before reloading. Most code that starts a load first checks that
 * loadTask is null, and the lifecycle callbacks cancel any running task.
 */
package com.veltavo.android.calendar;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.FilterChoice;
import com.veltavo.android.model.FilterExclusion;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.CalendarResult;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the team calendar as a paged list of meets, with a filter screen.
 */
public class CalendarFragment extends Fragment implements Refreshable {

    public static final String TAG = CalendarFragment.class.getSimpleName();

    private ViewGroup calendarContainer;
    private ViewGroup tableRows;
    private TextView listTitle;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private Button retryButton;
    private View noItemsView;
    private LayoutInflater inflater;
    /**
     * Name/value pairs sent with every page request; seeded in onActivityCreated and replaced by a
     * fresh copy in applyFilters.
     */
    private List<Pair<String, String>> queryParams;
    /**
     * The task in flight, or null when idle; cleared in onPostExecute and whenever a lifecycle
     * callback cancels it.
     */
    private CalendarLoadTask loadTask;
    /**
     * Written on the background thread and read in onPostExecute; non-null means the last request
     * threw instead of returning.
     */
    private MySeatApiException loadError;
    /**
     * Every event loaded so far for the current query; later pages are appended to it.
     */
    private List<Event> events;
    private String title;
    /**
     * Filter definitions from the latest result; null until the first successful page, so readers
     * must guard against that.
     */
    private List<Filter> filters;

    // Filter view stuff
    private ViewGroup filterContainer;
    private ViewGroup filterRows;
    private View gotoFilterView;
    private View filterCancelView;
    private View filterDoneView;
    /**
     * Pending name/value pairs edited on the filter screen; putParam keeps one entry per name.
     */
    private List<Pair<String, String>> selectedParams;
    /**
     * Pending filter/choice pairs, one per filter value via putChoice; isExcluded checks candidate
     * choices against this list.
     */
    private List<Pair<Filter, FilterChoice>> selectedChoices;
    /**
     * Snapshot of selectedChoices taken at the last apply; used for change detection and for the
     * summary rows.
     */
    private List<Pair<Filter, FilterChoice>> appliedChoices;
    /**
     * While true, renderSelectedFilters also copies the choices it displays into the pending
     * lists.
     */
    private boolean firstLoad = true;

    // Filter choices view stuff
    private ViewGroup choicesContainer;
    private ViewGroup choicesRows;
    private View choicesCancelView;
    private TextView choicesTitle;
    private View activeFilterView;

    // Scroll stuff
    private final int PAGE_SIZE = 30;
    /**
     * Index of the first event to request: 0 for a new query, events.size() for the next page.
     */
    private int offset = 0;
    /**
     * Size of the most recent page; it marks where the appended slice starts and decides whether
     * scrolling may fetch more.
     */
    private int lastPageCount = 0;
    /**
     * True while a further page is appended rather than replacing the list; renderEvents and
     * applyFilters reset it.
     */
    private boolean loadingMore = false;
    /**
     * Scroll offset saved before a load-more and restored once the new rows are added.
     */
    private int scrollPosition = 0;

    /**
     * Fetches one page for the given params, page size and offset, then merges it into the
     * fragment's state and redraws on the main thread.
     */
    private class CalendarLoadTask extends AsyncTask<Void, Void, CalendarResult> {

        private List<Pair<String, String>> params;
        int pageSize;
        /**
         * Shadows the fragment's offset; the value is fixed when the task is built, so later
         * changes to the field don't affect this request.
         */
        int offset;

        public CalendarLoadTask(List<Pair<String, String>> params, int pageSize, int offset) {
            this.params = params;
            this.pageSize = pageSize;
            this.offset = offset;
        }

        @Override
        protected CalendarResult doInBackground(Void... args) {
            // Clears the previous error so onPostExecute sees only this run's failure.
            loadError = null;
            try {
                Team team = new Team(GameConfig.getSeatVersion(getActivity()));
                return MySeatApiClient.getInstanceWithTask(getActivity(), this)
                        .getTeamEventsPage(team, this.params, this.pageSize, this.offset);
            } catch (MySeatApiException e) {
                // The exception is kept for onPostExecute instead of being rethrown, and null is
                // returned.
                loadError = e;
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // On a fresh load the old rows are hidden; on a load-more they stay visible while the
            // next page arrives.
            if (!loadingMore) {
                tableRows.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.VISIBLE);
            noItemsView.setVisibility(View.GONE);
            // Cleared here and restored from the result's label on success; it stays empty after
            // an error.
            listTitle.setText("");
        }

        @Override
        public void onPostExecute(CalendarResult result) {
            // Clear the AsyncTask reference
            loadTask = null;

            // Returns before touching any view if the task was cancelled.
            if (isCancelled()) {
                return;
            }

            // Hide spinners
            progressBar.setVisibility(View.GONE);
            tableRows.setVisibility(View.VISIBLE);

            // A failed first page hides the list and offers retry; a failed load-more leaves the
            // rows already shown untouched.
            if (loadError != null) {
                if (!loadingMore) {
                    // Hide everything and show retry
                    scrollView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                }
            } else if (result == null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("There was a problem getting the calendar")
                        .setPositiveButton("OK", null)
                        .show();
            } else {
                // For example, a full page of 30 allows another load-more on scroll, while a page
                // of 12 stops further paging.
                lastPageCount = result.getEvents().size();
                if (loadingMore) {
                    events.addAll(result.getEvents());
                } else {
                    // The result's list becomes the backing list, and later pages are appended
                    // into it.
                    events = result.getEvents();
                }
                // Filters and title come from whichever page arrived last, including load-more
                // pages.
                filters = result.getFilters();
                title = result.getLabel();
                listTitle.setText(title);
                renderEvents();
                renderSelectedFilters();
            }
        }
    }

    /**
     * On a fresh load, clears the table and draws every event; on a load-more, draws only the new
     * slice, e.g. 60 events with lastPageCount 30 give start 30.
     */
    private void renderEvents() {
        int start = 0;
        if (!loadingMore) {
            tableRows.removeAllViewsInLayout();
        } else {
            start = events.size() - lastPageCount;
        }
        for (int i = start; i < events.size(); i++) {
            // Only events of type "meet" get rows; other types stay in the list but are not drawn.
            if (events.get(i).getType().equals("meet")) {
                View row = inflater.inflate (R.layout.row_calendar, null, false);
                ((TextView)row.findViewById(butterknife.R.id.title)).setText(events.get(i).getMeet().getName());
                ((TextView)row.findViewById(R.id.date)).setText(DateUtils.formatDateRange(
                        events.get(i).getMeet().getStart(),
                        events.get(i).getMeet().getEnd()));
                // Location text is set only when a venue exists; otherwise the layout's own text
                // remains.
                if (events.get(i).getMeet().getMeetVenue() != null) {
                    ((TextView)row.findViewById(R.id.location)).setText(
                            events.get(i).getMeet().getLocation());
                }
                row.setOnClickListener(new EventClickListener(events.get(i)));
                tableRows.addView(row);
            }
        }
        // Restores the saved scroll position and ends append mode, so the next load is treated as
        // fresh unless scrolling sets it again.
        if (loadingMore) {
            scrollView.scrollTo(0, scrollPosition);
            loadingMore = false;
        }
        // Checks the total number of events, not the number of rows drawn.
        if (events.size() == 0) {
            noItemsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A choice is excluded when any of its exclusions names a filter that has a pending selection
     * whose value is in that exclusion's list, e.g. exclusion month=[featured] with month→featured
     * selected.
     */
    private boolean isExcluded(FilterChoice choice) {
        // check for exclusions in the filter choice
        boolean excluded = false;
        for (FilterExclusion exclusion: choice.getExclusions()) {
            for (Pair<Filter, FilterChoice> selectedPair: selectedChoices) {
                // Only the first pending pair for the named filter is examined; the break after
                // the value loop ends the search for this exclusion.
                if (selectedPair.first.getValue().equals(exclusion.getFilterName())) {
                    for (String excludeValue: exclusion.getValues()) {
                        if (selectedPair.second.getValue().equals(excludeValue)) {
                            excluded = true;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Once set, the flag is never reset, so remaining exclusions cannot clear it.
        return excluded;
    }

    /**
     * Runs on every scroll change; a diff of 0 means the last child's bottom lines up with the
     * viewport bottom, e.g. bottom 2000 = height 800 + scrollY 1200.
     */
    private void onScrolledToBottom() {
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int diff = (view.getBottom()-(scrollView.getHeight()+scrollView.getScrollY()));
        if (diff == 0) {
            // Requires a non-empty list whose last page was full; a short page means the server
            // has nothing further.
            if (events != null && events.size() > 0 && lastPageCount == PAGE_SIZE) {
                // We need to load more
                loadingMore = true;
                scrollPosition = scrollView.getScrollY();
                // The next page starts right after the last loaded event.
                offset = events.size();
                if (loadTask == null) {
                    loadTask = new CalendarLoadTask(queryParams, PAGE_SIZE, offset);
                    loadTask.execute();
                }
            }
        }
    }

    /**
     * Undoes the error branch's hiding and reissues the request with the current params and
     * offset.
     */
    private void onRetryClick(View view) {
        retryButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        loadTask = new CalendarLoadTask(queryParams, PAGE_SIZE, offset);
        loadTask.execute();
    }

    private void onGotoFilterClick(View view) {
        showFilterView();
    }

    /**
     * Discards pending edits; the summary rows are redrawn from appliedChoices, and because
     * firstLoad is already false the pending lists stay empty.
     */
    private void onFilterCancelClick(View view) {
        // Reset selections
        selectedParams = new ArrayList<Pair<String, String>>();
        selectedChoices = new ArrayList<Pair<Filter, FilterChoice>>();
        renderSelectedFilters();
        showCalendarView();
    }

    /**
     * Applies first so any reload starts before the calendar becomes visible.
     */
    private void onFilterDoneClick(View view) {
        applyFilters();
        showCalendarView();
    }

    private void onChoicesCancelClick(View view) {
        showFilterView();
    }

    /**
     * Remembers its own row so the choices screen can write the picked label back through
     * activeFilterView.
     */
    private class FilterClickListener implements View.OnClickListener {

        Filter filter;
        View view;

        public FilterClickListener(Filter filter, View view) {
            this.filter = filter;
            this.view = view;
        }

        @Override
        public void onClick(View v) {
            activeFilterView = view;
            showChoices(filter);
        }
    }

    /**
     * Opens the detail screen for the event captured when the row was built.
     */
    private class EventClickListener implements View.OnClickListener {

        Event event;

        public EventClickListener(Event event) {
            this.event = event;
        }

        @Override
        public void onClick(View v) {
            // Create Intent for detail page
            Intent intent = new Intent(getContext(), EventActivity.class);
            // The cast requires Event to implement Parcelable, or a ClassCastException is thrown
            // on click.
            intent.putExtra("active_event", (Parcelable) event);
            startActivity(intent);
        }
    }

    private class FilterChoiceClickListener implements View.OnClickListener {

        Filter filter;
        FilterChoice choice;

        public FilterChoiceClickListener(Filter filter, FilterChoice choice) {
            this.filter = filter;
            this.choice = choice;
        }

        /**
         * Records the pick in both pending lists, then redraws every filter row so other filters'
         * exclusions are re-evaluated against the new pick.
         */
        @Override
        public void onClick(View v) {
            ((TextView) activeFilterView.findViewById(R.id.filter_value))
                    .setText(choice.getLabel());
            putParam(new Pair<String, String>(filter.getValue(), choice.getValue()));
            putChoice(filter, choice);
            renderFilterRows();
            showFilterView();
        }
    }

    /**
     * Replaces every entry whose filter has the same value, or appends one if none match, keeping
     * one choice per filter.
     */
    private void putChoice(Filter filter, FilterChoice choice) {
        boolean found = false;

        for (int i = 0; i < selectedChoices.size(); i++) {
            if (selectedChoices.get(i).first.getValue().equals(filter.getValue())) {
                selectedChoices.set(i, new Pair<Filter, FilterChoice>(filter, choice));
                found = true;
            }
        }
        if (!found) {
            selectedChoices.add(new Pair<Filter, FilterChoice>(filter, choice));
        }
    }

    /**
     * Same replace-or-append rule keyed by param name, e.g. ("month","x") overwrites an existing
     * ("month","featured").
     */
    private void putParam(Pair<String, String> param) {
        boolean found = false;
        for (int i = 0; i < selectedParams.size(); i++) {
            if (selectedParams.get(i).first.equals(param.first)) {
                selectedParams.set(i, param);
                found = true;
            }
        }
        if (!found) {
            selectedParams.add(param);
        }
    }

    /**
     * Rebuilds the filter screen from filters and the pending choices; filters must be non-null
     * because there is no guard here.
     */
    private void renderFilterRows() {
        // Fill in filters
        filterRows.removeAllViewsInLayout();
        for (int i = 0; i < filters.size(); i++) {
            View row = inflater.inflate(R.layout.row_calendar_filter, null, false);
            ((TextView) row.findViewById(R.id.filter_title)).setText(filters.get(i).getLabel());
            ImageView rightAngle = ((ImageView) row.findViewById(R.id.right_angle));
            rightAngle.setImageDrawable(DrawableTinter.tint(
                    rightAngle.getDrawable(), getResources().getColor(R.color.light_grey)));

            if (i == filters.size() - 1) {
                // Remove last divider
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            // Check to see if we've selected a choice for this filter. If so, show it
            boolean foundChoice = false;
            for (Pair<Filter, FilterChoice> choicePair: selectedChoices) {
                if (choicePair.first.getValue().equals(filters.get(i).getValue())) {
                    FilterChoice choice = choicePair.second;
                    // A pending choice that another selection now excludes is ignored, and the row
                    // falls back to the first available choice.
                    if (!isExcluded(choice)) {
                        ((TextView) row.findViewById(R.id.filter_value)).setText(choice.getLabel());
                        foundChoice = true;
                        break;
                    }
                }
            }
            if (!foundChoice) {
                FilterChoice choice = getFirstAvailableChoice(filters.get(i));
                if (choice == null) {
                    // A filter with every choice excluded gets no row at all.
                    continue;
                }
                ((TextView) row.findViewById(R.id.filter_value)).setText(choice.getLabel());
            }

            row.setOnClickListener(new FilterClickListener(filters.get(i), row));
            filterRows.addView(row);
        }
    }

    /**
     * Detects whether pending choices differ from applied ones, fills in defaults, drops empty
     * params, snapshots both lists and reloads from offset 0 when something changed.
     */
    private void applyFilters() {
        boolean changed = false;
        // The comparison matches filter value and choice value regardless of order, e.g. applied
        // {month→featured} and selected {month→featured} leave changed false.
        if (selectedChoices.size() != appliedChoices.size()) {
            changed = true;
        } else {
            for (int i = 0; i < selectedChoices.size(); i++) {
                boolean foundChoice = false;
                for (int j = 0; j < appliedChoices.size(); j++) {
                    if (selectedChoices.get(i).first.getValue().equals(
                            appliedChoices.get(j).first.getValue()) &&
                        selectedChoices.get(i).second.getValue().equals(
                            appliedChoices.get(j).second.getValue())) {
                        foundChoice = true;
                        break;
                    }
                }
                if (!foundChoice) {
                    changed = true;
                    break;
                }
            }
        }

        // Assign default choices for unselected filters
        if (filters != null) {
            // Runs after change detection, so defaults added here never count as a change on their
            // own.
            for (Filter filter : filters) {
                // If there is no selected param for this filter, add one
                boolean foundParam = false;
                for (Pair<String, String> param : selectedParams) {
                    if (filter.getValue().equals(param.first)) {
                        foundParam = true;
                        break;
                    }
                }
                // A default whose value is an empty string adds no param, though its choice is
                // still recorded below.
                if (!foundParam && !filter.getDefaultChoice().getValue().equals("")) {
                    FilterChoice defaultChoice = filter.getDefaultChoice();
                    putParam(new Pair<String, String>(filter.getValue(), defaultChoice.getValue()));
                }
                // If there is no selected choice for this filter, add a default one
                boolean foundChoice = false;
                for (Pair<Filter, FilterChoice> choicePair : selectedChoices) {
                    if (filter.getValue().equals(choicePair.first.getValue())) {
                        foundChoice = true;
                        break;
                    }
                }
                if (!foundChoice) {
                    putChoice(filter, filter.getDefaultChoice());
                }
            }
        }

        // Drop params that are empty
        for (int i = 0; i < selectedParams.size(); i++) {
            if (selectedParams.get(i).second == null || selectedParams.get(i).second.equals("")) {
                selectedParams.remove(i);
                // Restarts the scan after each removal, since indexes shift; the loop increment
                // brings i back to 0.
                i = -1;
            }
        }

        // Replace queryParams with the selected params
        queryParams = new ArrayList<Pair<String, String>>();
        queryParams.addAll(selectedParams);

        appliedChoices = new ArrayList<Pair<Filter, FilterChoice>>();
        appliedChoices.addAll(selectedChoices);

        offset = 0;

        // If a load is already running, no new load starts here.
        if (loadTask == null && changed) {
            loadingMore = false;
            loadTask = new CalendarLoadTask(queryParams, PAGE_SIZE, offset);
            loadTask.execute();
        }
    }

    /**
     * Draws the summary rows from appliedChoices, or each filter's default when nothing is
     * applied; it runs after every successful page.
     */
    private void renderSelectedFilters() {
        filterRows.removeAllViewsInLayout();
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                View row = inflater.inflate(R.layout.row_calendar_filter, null, false);
                ((TextView) row.findViewById(R.id.filter_title)).setText(filters.get(i).getLabel());
                ImageView rightAngle = ((ImageView) row.findViewById(R.id.right_angle));
                rightAngle.setImageDrawable(DrawableTinter.tint(
                        rightAngle.getDrawable(), getResources().getColor(R.color.light_grey)));

                if (i == filters.size() - 1) {
                    // Remove last divider
                    row.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                // Check to see if we've selected a choice for this filter. If so, show it
                boolean foundChoice = false;
                for (Pair<Filter, FilterChoice> choicePair : appliedChoices) {
                    if (choicePair.first.getValue().equals(filters.get(i).getValue())) {
                        // Find actual FilterChoice associated with this value in case the label changed
                        FilterChoice choice = filters.get(i).getChoiceByValue(choicePair.second.getValue());
                        if (choice == null) {
                            continue;
                        }
                        // While firstLoad is set, the displayed choice is also copied into the
                        // pending lists.
                        if (firstLoad) {
                            putChoice(filters.get(i), choice);
                            putParam(new Pair<String, String>(filters.get(i).getValue(), choice.getValue()));
                        }
                        ((TextView) row.findViewById(R.id.filter_value)).setText(choice.getLabel());
                        foundChoice = true;
                        break;
                    }
                }
                if (!foundChoice) {
                    // If we don't have a chosen filter, then set it to the default
                    FilterChoice choice = filters.get(i).getDefaultChoice();
                    if (firstLoad) {
                        putChoice(filters.get(i), choice);
                        putParam(new Pair<String, String>(filters.get(i).getValue(), choice.getValue()));
                    }
                    ((TextView) row.findViewById(R.id.filter_value)).setText(choice.getLabel());
                }

                firstLoad = false;

                row.setOnClickListener(new FilterClickListener(filters.get(i), row));
                filterRows.addView(row);
            }
        }
    }

    /**
     * Lists only the choices not excluded by pending selections; row ends up as the last one
     * added, or null if all were excluded.
     */
    private void showChoices(Filter filter) {
        String title = filter.getLabel();
        choicesTitle.setText(title);

        choicesRows.removeAllViewsInLayout();

        View row = null;
        for (int i = 0; i < filter.getChoices().size(); i++) {

            // check for exclusions in the filter choice
            boolean excluded = isExcluded(filter.getChoices().get(i));

            if (!excluded) {
                row = inflater.inflate(R.layout.row_calendar_filter, null, false);
                ((TextView) row.findViewById(R.id.filter_title)).setText(filter.getChoices().get(i).getLabel());
                row.findViewById(R.id.right_angle).setVisibility(View.GONE);

                row.setOnClickListener(new FilterChoiceClickListener(filter, filter.getChoices().get(i)));
                choicesRows.addView(row);
            }
        }

        if (row != null) {
            // remove the last divider
            row.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        calendarContainer.setVisibility(View.GONE);
        filterContainer.setVisibility(View.GONE);
        choicesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each show method leaves exactly one of the three containers visible.
     */
    private void showCalendarView() {
        calendarContainer.setVisibility(View.VISIBLE);
        filterContainer.setVisibility(View.GONE);
        choicesContainer.setVisibility(View.GONE);
    }

    private void showFilterView() {
        calendarContainer.setVisibility(View.GONE);
        filterContainer.setVisibility(View.VISIBLE);
        choicesContainer.setVisibility(View.GONE);
    }

    /**
     * Prefers the filter's default unless it is null or excluded, then the first non-excluded
     * choice in list order, and otherwise returns null.
     */
    public FilterChoice getFirstAvailableChoice(Filter f) {
        FilterChoice defaultChoice = f.getDefaultChoice();
        if (defaultChoice != null && !isExcluded(defaultChoice)) {
            return defaultChoice;
        }

        for (FilterChoice choice: f.getChoices()) {
            if (!isExcluded(choice)) {
                return choice;
            }
        }

        return null;
    }

    @Override
    public void refresh() {
        // Only records a screen view; it does not reload.
        Analytics.tracker.trackScreen("Calendar");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load asks for featured meets in the current year, formatted from the device
        // clock; appliedChoices must exist before renderSelectedFilters iterates it.
        if (loadTask == null) {
            // Start download
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy");
            offset = 0;
            queryParams = new ArrayList<Pair<String, String>>();
            queryParams.add(new Pair<String, String>("month", "featured"));
            queryParams.add(new Pair<String, String>("year", dateFormat.format(new Date())));

            appliedChoices = new ArrayList<Pair<Filter, FilterChoice>>();
            loadTask = new CalendarLoadTask(queryParams, PAGE_SIZE, offset);
            loadTask.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for inflating rows later, after this method returns.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);

        calendarContainer = (ViewGroup) view.findViewById(R.id.calendar_display_container);
        filterContainer = (ViewGroup) view.findViewById(R.id.calendar_filter_container);
        choicesContainer = (ViewGroup) view.findViewById(R.id.calendar_choices_container);

        tableRows = (ViewGroup) view.findViewById(R.id.calendar_table_rows);
        listTitle = (TextView) view.findViewById(R.id.calendar_list_title);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        noItemsView = view.findViewById(R.id.no_items_view);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_view_display);
        // The listener fires for any scroll change in the view tree, and onScrolledToBottom
        // filters out everything except reaching the bottom.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> onScrolledToBottom());

        retryButton = (Button) view.findViewById(R.id.btn_retry);
        // Index 0 of the compound drawables is the left one, which is tinted and set back.
        Drawable refreshIcon = DrawableTinter.tint(
                retryButton.getCompoundDrawables()[0], getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(refreshIcon, null, null, null);
        retryButton.setOnClickListener(view1 -> onRetryClick(view1));

        // Filter view components
        gotoFilterView = view.findViewById(R.id.calendar_goto_filter);
        gotoFilterView.setOnClickListener(view1 -> onGotoFilterClick(view1));
        filterRows = (ViewGroup) view.findViewById(R.id.filter_rows);
        filterCancelView = view.findViewById(R.id.calendar_filter_cancel);
        filterCancelView.setOnClickListener(view1 -> onFilterCancelClick(view1));
        filterDoneView = view.findViewById(R.id.calendar_filter_done);
        filterDoneView.setOnClickListener(view1 -> onFilterDoneClick(view1));

        // Choices view components
        choicesRows = (ViewGroup) view.findViewById(R.id.choices_rows);
        choicesTitle = (TextView) view.findViewById(R.id.choices_title);
        choicesCancelView = view.findViewById(R.id.calendar_choices_cancel);
        choicesCancelView.setOnClickListener(view1 -> onChoicesCancelClick(view1));

        // Init view params
        showCalendarView();
        // Pending lists are reset whenever the view is recreated.
        selectedParams = new ArrayList<Pair<String, String>>();
        selectedChoices = new ArrayList<Pair<Filter, FilterChoice>>();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            // Cancels with interruption and drops the reference so the task's callbacks are
            // skipped.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the child fragment manager through reflection
        try {
            // Reflectively clears Fragment's private child manager field; if the field is absent
            // in the library in use, the RuntimeException crashes detach.
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");

            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Just cancel the load.
        if (loadTask != null) {
            // A load cancelled here is not restarted by onResume, which only calls refresh.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same cancellation as onPause, for when the fragment stops without a preceding pause
        // having cleared the task.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
