/*
 * Shows a rankings screen with three stacked panels (rankings, filter list and choice list), and
 * only one of them is visible at a time. LoadFiltersTask fetches the filter definitions and seeds
 * a default selection into appliedFilters. The user then edits that selection through the filter
 * and choice panels, and a choice is hidden or dropped when another selected filter holds a value
 * its exclusions list. Pressing Done copies appliedFilters into requestedFilters and starts
 * LoadRankingsTask, whose result fills the column and row lists that renderRankings turns into a
 * records table and a rankings table. onStop cancels both tasks, and onStart restarts them by
 * checking which loading indicator is still visible.
 */
package com.veltavo.android.rankings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.ACUser;
import com.veltavo.android.model.ACUserParser;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.FilterChoice;
import com.veltavo.android.model.FilterExclusion;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.RankingTable;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.sport.AthleteProfileActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingsFragment extends Fragment implements Refreshable {
	public static final String TAG = RankingsFragment.class.getSimpleName();

	/**
	 * Filter definitions from the last successful LoadFiltersTask; null until then, and
	 * populateFilterRows and resetFilterChoices do nothing while it is null.
	 */
	private List<Filter> filters;
	/**
	 * Working selection edited in the filter and choice panels; setFilterChoice keeps at most one
	 * pair per filter value by overwriting matches in place.
	 */
	private List<Pair<Filter, FilterChoice>> appliedFilters;
	/**
	 * Snapshot of appliedFilters taken on each Done press; it is what the rankings request is
	 * built from and what Cancel restores; null until the first Done.
	 */
	private List<Pair<Filter, FilterChoice>> requestedFilters;
	/**
	 * Header names in display order; each row map is keyed by these names and may also carry an
	 * "ac_user" JSON string.
	 */
	private List<String> rankingColumns;
	private List<Map<String, String>> rankingRows;
	/**
	 * Records section data from the table's tags and details; each record row also carries a
	 * "title" entry for its banner row.
	 */
	private List<String> recordColumns;
	private List<Map<String, String>> recordRows;
	private String listTitle = "";

	/**
	 * Written on the worker thread in doInBackground, reset to null at the start of each run, and
	 * read in onPostExecute.
	 */
	private MySeatApiException rankingsError, filtersError;
	private LoadRankingsTask rankingsTask;
	private LoadFiltersTask filtersTask;
	private LayoutInflater inflater;
	private ViewGroup rankingsContainer, filterContainer, choicesContainer;
	private TableLayout rankingsTable;
	private View gotoFilterButton;
	private TextView listTitleView;
	private View noItemsView;
	private ProgressBar progressBar;

	private ViewGroup recordsContainer;
	private View hideRecordsButton;
	private View showRecordsButton;
	private TableLayout recordsTable;

	// Filter widgets
	private Button retryButton;
	private View filterCancelButton;
	private View filterDoneButton;
	private ViewGroup filterRows;
	private View filtersLoadingView;
	private View filterCard;

	private ViewGroup choiceRows;
	private View choicesCancelButton;
	private TextView choicesTitleView;
	/**
	 * Filter row last tapped; FilterChoiceClickListener writes the picked choice's label into it.
	 */
	private View selectedRow;

	/**
	 * True until the filters are applied for the first time; while set, the
	 * filters panel shows no 'cancel' button.
	 */
	boolean filtersPristine = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Start loading filters unless a task is already running. onStop cancels and nulls the
		// task, and onStart loads again when coming back after stop.
		if (filtersTask == null || filtersTask.isCancelled()) {
			filtersTask = new LoadFiltersTask();
			filtersTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filtersPristine = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for later row building in renderRankings, populateFilterRows and showChoices, which
		// run outside this method.
		this.inflater = inflater;

		View view = inflater.inflate(R.layout.fragment_rankings, container, false);
		rankingsContainer = (ViewGroup) view.findViewById(R.id.rankings_display_container);
		filterContainer = (ViewGroup) view.findViewById(R.id.rankings_filter_container);
		choicesContainer = (ViewGroup) view.findViewById(R.id.rankings_choices_container);

		gotoFilterButton = view.findViewById(R.id.rankings_goto_filter);
		gotoFilterButton.setOnClickListener(v -> onFilterButtonClick(v));

		recordsContainer = (ViewGroup) view.findViewById(R.id.records_container);
		recordsTable = (TableLayout) view.findViewById(R.id.records_table);
		hideRecordsButton = view.findViewById(R.id.btn_hide_records);
		ImageView hideArrow = (ImageView) hideRecordsButton.findViewById(R.id.btn_hide_records_up_arrow);
		// The same theme_secondary tint is applied to both the hide and the show arrow.
		int color = this.getResources().getColor(R.color.theme_secondary);
		Drawable d = DrawableTinter.tint(hideArrow.getDrawable(), color);
		hideArrow.setImageDrawable(d);
		hideRecordsButton.setOnClickListener(v -> onHideRecordsClick(v));

		showRecordsButton = view.findViewById(R.id.btn_show_records);
		ImageView showArrow = (ImageView) showRecordsButton.findViewById(R.id.btn_show_records_down_arrow);
		d = DrawableTinter.tint(showArrow.getDrawable(), color);
		showArrow.setImageDrawable(d);
		showRecordsButton.setOnClickListener(v -> onShowRecordsClick(v));

		rankingsTable = (TableLayout) view.findViewById(R.id.rankings_table);
		listTitleView = (TextView) view.findViewById(R.id.rankings_list_title);
		noItemsView = view.findViewById(R.id.no_items_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		filterRows = (ViewGroup) view.findViewById(R.id.filter_rows);
		filterCancelButton = view.findViewById(R.id.rankings_filter_cancel);
		filterCancelButton.setOnClickListener(v -> onFilterCancelClick(v));
		filterDoneButton = view.findViewById(R.id.rankings_filter_done);
		filterDoneButton.setOnClickListener(v -> onFilterDoneClick(v));
		filtersLoadingView = view.findViewById(R.id.filters_loading);
		filterCard = view.findViewById(R.id.filter_card);

		choiceRows = (ViewGroup) view.findViewById(R.id.choices_rows);
		choicesTitleView = (TextView) view.findViewById(R.id.choices_title);
		choicesCancelButton = view.findViewById(R.id.rankings_choices_cancel);
		choicesCancelButton.setOnClickListener(v -> onChoicesCancelClick(v));

		retryButton = (Button) view.findViewById(R.id.btn_retry);
		// Index 0 of getCompoundDrawables is the left drawable, so the tinted copy is set back
		// into the left slot with intrinsic bounds.
		Drawable drawable = retryButton.getCompoundDrawables()[0];
		color = this.getResources().getColor(R.color.theme_primary);
		drawable = DrawableTinter.tint(drawable, color);
		retryButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		retryButton.setOnClickListener(v -> onRetryClick(v));

		// The fragment opens on the filter panel; its card and Done button stay hidden until
		// LoadFiltersTask succeeds.
		showFilterPanel();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (rankingsTask != null) {
			rankingsTask.cancel(true);
			rankingsTask = null;
		}
		if (filtersTask != null) {
			filtersTask.cancel(true);
			filtersTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Restart loads that onStop cancelled before they finished.
		if (filtersTask == null && filtersLoadingView.getVisibility() == View.VISIBLE) {
			filtersTask = new LoadFiltersTask();
			filtersTask.execute();
		}
		// A non-null requestedFilters means Done has been pressed, and a visible progress bar
		// means onPostExecute never ran to hide it, so the request is sent again with the same
		// snapshot.
		if (rankingsTask == null && requestedFilters != null && progressBar.getVisibility() == View.VISIBLE) {
			rankingsTask = new LoadRankingsTask(requestedFilters);
			rankingsTask.execute();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (rankingsTask != null) {
			rankingsTask.cancel(true);
			rankingsTask = null;
		}
		if (filtersTask != null) {
			filtersTask.cancel(true);
			filtersTask = null;
		}
	}

	private void loadRankings() {
		// appliedFilters stays null until filters have loaded, so Done before that sends no
		// request.
		if (appliedFilters == null) {
			return;
		}

		// A fresh list is needed because setFilterChoice edits appliedFilters in place, and
		// sharing the list would change both the running request and the Cancel restore point.
		requestedFilters = new ArrayList<Pair<Filter, FilterChoice>>();
		requestedFilters.addAll(appliedFilters);

		// Only one rankings request at a time. A second Done press while one is running cancels
		// it and starts a new task for the updated requestedFilters.
		if (rankingsTask != null) {
			rankingsTask.cancel(true);
		}
		rankingsTask = new LoadRankingsTask(requestedFilters);
		rankingsTask.execute();
	}

	/**
	 * Requires the four column and row lists, which are set together in
	 * LoadRankingsTask.onPostExecute just before this is called; it rebuilds the records table and
	 * then the rankings table from scratch.
	 */
	private void renderRankings() {
		listTitleView.setText(this.listTitle);

		// The records section appears only when there are both column tags and detail rows;
		// otherwise it is hidden and emptied.
		if (recordColumns.size() > 0 && recordRows.size() > 0) {
			recordsTable.removeAllViewsInLayout();

			// column headers
			TableRow row = (TableRow) inflater.inflate(R.layout.rankings_row, recordsTable, false);
			for (int i = 0; i < recordColumns.size(); i++) {
				ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_header_cell, row, false);
				// Only the first column gets a vertical line inserted before its content, at index
				// 0.
				if (i == 0) {
					cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);
				}

				TextView th = (TextView) cell.findViewById(R.id.header_title);
				th.setText(recordColumns.get(i));

				// The athlete column is matched case-insensitively and is the only one that
				// stretches and refuses to shrink, so it takes the spare width.
				if (recordColumns.get(i).equalsIgnoreCase("athlete")) {
					// make "Athlete" column wider than others
					recordsTable.setColumnStretchable(i, true);
					recordsTable.setColumnShrinkable(i, false);

					th.setGravity(Gravity.START);
				} else {
					th.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				}
				// Width 0 with weight 1 makes each header cell take an equal share of the row
				// before stretching applies.
				TableRow.LayoutParams params = (TableRow.LayoutParams) cell.getLayoutParams();
				params.weight = 1;
				params.width = 0;
				cell.setLayoutParams(params);
				row.addView(cell);
			}
			recordsTable.addView(row);

			// A separator row holds one line whose span equals the column count; with 4 columns it
			// spans 4 and covers the full width.
			row = (TableRow) inflater.inflate(R.layout.rankings_row, recordsTable, false);
			View line = inflater.inflate(R.layout.horizontal_line, row, false);
			TableRow.LayoutParams tableLineparams = (TableRow.LayoutParams) line.getLayoutParams();
			tableLineparams.span = recordColumns.size();
			line.setLayoutParams(tableLineparams);
			row.addView(line);
			recordsTable.addView(row);

			// Each record adds four table rows: a title banner spanning all columns, a separator,
			// the data cells and another separator.
			for (int i = 0; i < recordRows.size(); i++) {
				row = (TableRow) inflater.inflate(R.layout.records_blue_row, recordsTable, false);
				TextView txtTitle = (TextView) row.findViewById(R.id.title);
				txtTitle.setText(recordRows.get(i).get("title"));
				View v = row.findViewById(R.id.cell);
				TableRow.LayoutParams params = (TableRow.LayoutParams) v.getLayoutParams();
				params.span = recordColumns.size();
				v.setLayoutParams(params);
				recordsTable.addView(row);

				row = (TableRow) inflater.inflate(R.layout.rankings_row, recordsTable, false);
				line = inflater.inflate(R.layout.horizontal_line, row, false);
				tableLineparams = (TableRow.LayoutParams) line.getLayoutParams();
				tableLineparams.span = recordColumns.size();
				line.setLayoutParams(tableLineparams);
				row.addView(line);
				recordsTable.addView(row);

				row = (TableRow) inflater.inflate(R.layout.rankings_row, recordsTable, false);
				for (int j = 0; j < recordColumns.size(); j++) {
					ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_cell, row, false);
					if (j == 0) {
						cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);
					}

					// Cell text is looked up by column name, so each row map must use the same
					// keys as recordColumns.
					String cellData = recordRows.get(i).get(recordColumns.get(j));
					TextView td = (TextView) cell.findViewById(R.id.data);
					td.setText(cellData);

					if (recordColumns.get(j).equalsIgnoreCase("athlete")) {
						td.setGravity(Gravity.START);
					} else {
						td.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					}

					TableRow.LayoutParams cp = (TableRow.LayoutParams) cell.getLayoutParams();
					cp.weight = 1;
					cp.width = 0; // so layout uses weighting
					cell.setLayoutParams(cp);

					row.addView(cell);
				}
				recordsTable.addView(row);

				// "ac_user" holds a JSON object for the athlete; when it parses, the data row
				// opens that athlete's profile, and when it fails the error is logged and the row
				// stays unclickable.
				if (recordRows.get(i).containsKey("ac_user")) {
					try {
						JSONObject acUserJson = new JSONObject(recordRows.get(i).get("ac_user"));
						ACUser acUser = ACUserParser.parseACUser(acUserJson);
						row.setOnClickListener(new AthleteClickListener(acUser));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}

				row = (TableRow) inflater.inflate(R.layout.rankings_row, recordsTable, false);
				line = inflater.inflate(R.layout.horizontal_line, row, false);
				tableLineparams = (TableRow.LayoutParams) line.getLayoutParams();
				tableLineparams.span = recordColumns.size();
				line.setLayoutParams(tableLineparams);
				row.addView(line);
				recordsTable.addView(row);
			}

			// A fresh render always shows the records expanded, whatever the hide or show state
			// was before.
			recordsContainer.setVisibility(View.VISIBLE);
			recordsTable.setVisibility(View.VISIBLE);
			hideRecordsButton.setVisibility(View.VISIBLE);
			showRecordsButton.setVisibility(View.GONE);
		} else {
			recordsContainer.setVisibility(View.GONE);
			recordsTable.setVisibility(View.GONE);
			hideRecordsButton.setVisibility(View.GONE);
			showRecordsButton.setVisibility(View.GONE);
			recordsTable.removeAllViewsInLayout();
		}

		// The rankings header and separator are always drawn, even when there are no rows.
		rankingsTable.removeAllViewsInLayout();

		// column headers
		TableRow row = (TableRow) inflater.inflate(R.layout.rankings_row, rankingsTable, false);

		for (int i = 0; i < rankingColumns.size(); i++) {
			ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_header_cell, row, false);
			if (i == 0) {
				cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);
			}

			TextView th = (TextView) cell.findViewById(R.id.header_title);
			th.setText(rankingColumns.get(i));
			row.addView(cell);
		}

		rankingsTable.addView(row);
		// stretch the last column
		rankingsTable.setColumnStretchable(rankingColumns.size() - 1, true);

		// Put a horizontal line after the column headers
		row = (TableRow) inflater.inflate(R.layout.rankings_row, rankingsTable, false);

		View line = inflater.inflate(R.layout.horizontal_line, row, false);
		TableRow.LayoutParams tableLineparams = (TableRow.LayoutParams) line.getLayoutParams();
		tableLineparams.span = rankingColumns.size();
		line.setLayoutParams(tableLineparams);
		row.addView(line);
		rankingsTable.addView(row);

		// With zero rows only the empty-state view is shown under the header.
		if (rankingRows.size() > 0) {
			noItemsView.setVisibility(View.GONE);

			for (int i = 0; i < rankingRows.size(); i++) {
				row = (TableRow) inflater.inflate(R.layout.rankings_row, rankingsTable, false);
				for (int j = 0; j < rankingColumns.size(); j++) {
					ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_cell, row, false);
					if (j == 0) {
						cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);
					}

					TextView td = (TextView) cell.findViewById(R.id.data);
					// Athlete cells use theme_primary text, which marks them as the tappable part
					// of the row.
					if (rankingColumns.get(j).equalsIgnoreCase("athlete")) {
						td.setTextColor(this.getResources().getColor(R.color.theme_primary));
						td.setGravity(Gravity.START);
					} else {
						td.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
					}
					String cellData = rankingRows.get(i).get(rankingColumns.get(j));
					td.setText(cellData);
					row.addView(cell);
				}
				rankingsTable.addView(row);

				if (rankingRows.get(i).containsKey("ac_user")) {
					try {
						JSONObject acUserJson = new JSONObject(rankingRows.get(i).get("ac_user"));
						ACUser acUser = ACUserParser.parseACUser(acUserJson);
						row.setOnClickListener(new AthleteClickListener(acUser));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}

				row = (TableRow) inflater.inflate(R.layout.rankings_row, rankingsTable, false);
				line = inflater.inflate(R.layout.horizontal_line, row, false);
				tableLineparams = (TableRow.LayoutParams) line.getLayoutParams();
				tableLineparams.span = rankingColumns.size();
				line.setLayoutParams(tableLineparams);
				row.addView(line);
				rankingsTable.addView(row);
			}
		} else {
			noItemsView.setVisibility(View.VISIBLE);
		}

		rankingsTable.setVisibility(View.VISIBLE);
	}

	/**
	 * Carries the athlete parsed from one row; the cast to Parcelable requires ACUser to implement
	 * it, or the click throws ClassCastException.
	 */
	private class AthleteClickListener implements View.OnClickListener {

		private ACUser user;

		public AthleteClickListener(ACUser user) {
			this.user = user;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), AthleteProfileActivity.class);
			intent.putExtra("ac_user", (Parcelable) user);
			startActivity(intent);
		}
	}

	/**
	 * Rebuilds the rows from appliedFilters before showing the panel, so it reflects the current
	 * selection and exclusions.
	 */
	private void onFilterButtonClick(View v) {
		populateFilterRows(true);
		showFilterPanel();
	}

	/**
	 * Hide and show toggle only the table and the two buttons; recordsContainer stays visible, so
	 * the show button remains reachable.
	 */
	private void onHideRecordsClick(View v) {
		recordsTable.setVisibility(View.GONE);
		hideRecordsButton.setVisibility(View.GONE);
		showRecordsButton.setVisibility(View.VISIBLE);
	}

	private void onShowRecordsClick(View v) {
		recordsTable.setVisibility(View.VISIBLE);
		hideRecordsButton.setVisibility(View.VISIBLE);
		showRecordsButton.setVisibility(View.GONE);
	}

	/**
	 * Discards edits made since the last Done by copying back the snapshot in requestedFilters;
	 * the button is visible only after the first Done.
	 */
	private void onFilterCancelClick(View v) {
		// restore applied filters to previous version
		appliedFilters = new ArrayList<Pair<Filter, FilterChoice>>();
		appliedFilters.addAll(requestedFilters);
		showRankingsPanel();
	}

	/**
	 * Clearing filtersPristine makes the Cancel button visible the next time showFilterPanel runs.
	 */
	private void onFilterDoneClick(View v) {
		filtersPristine = false;
		loadRankings();
		showRankingsPanel();
	}

	private void onChoicesCancelClick(View v) {
		showFilterPanel();
	}

	private void onRetryClick(View v) {
		// The button stays hidden until a later LoadFiltersTask fails again.
		retryButton.setVisibility(View.GONE);
		if (filtersTask == null) {
			filtersTask = new LoadFiltersTask();
		}
		filtersTask.execute();
	}

	/**
	 * Stores one choice for a filter, matching entries by Filter.getValue() rather than by object
	 * identity, then prunes any entry that the new state makes invalid.
	 */
	private void setFilterChoice(Filter filter, FilterChoice choice) {
		boolean modified = false;
		// Overwrite if it was previously set
		for (int i = 0; i < appliedFilters.size(); i++) {
			if (appliedFilters.get(i).first.getValue().equals(filter.getValue())) {
				appliedFilters.set(i, new Pair<Filter, FilterChoice>(filter, choice));
				modified = true;
			}
		}
		// add it if we're not overwriting anything
		if (!modified) {
			appliedFilters.add(new Pair<Filter, FilterChoice>(filter, choice));
		}

		// update exclusions
		for (int i = 0; i < appliedFilters.size(); i++) {
			// remove if this filter's value has been excluded
			if (getAvailableChoice(appliedFilters.get(i).first) == null || isExcluded(appliedFilters.get(i).second)) {
				appliedFilters.remove(i);
				i--;
			}
		}
	}

	/**
	 * True when some applied filter named by one of the choice's exclusions currently holds one of
	 * that exclusion's values. For example, an exclusion naming "season" with values ["a","b"]
	 * excludes the choice while "season" is set to "b". A choice with no exclusions is never
	 * excluded.
	 */
	private boolean isExcluded(FilterChoice choice) {
		for (FilterExclusion exclusion : choice.getExclusions()) {
			for (Pair<Filter, FilterChoice> active : appliedFilters) {
				if (active.first.getValue().equals(exclusion.getFilterName())) {
					for (String exVal : exclusion.getValues()) {
						if (active.second.getValue().equals(exVal)) {
							return true;
						}
					}
					// Only the first applied pair for the named filter is checked, because
					// appliedFilters holds one pair per filter value.
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Rebuilds one row per displayable filter. With resetToDefault it shows appliedFilters and
	 * writes any fallback choice into it; without it, it shows requestedFilters and changes no
	 * state. Every call in this class passes true.
	 */
	private void populateFilterRows(boolean resetToDefault) {
		if (filters == null) {
			return;
		}

		filterRows.removeAllViewsInLayout();

		for (int i = 0; i < filters.size(); i++) {
			// With a null parent the row gets no layout params here; filterRows supplies defaults
			// when it is added.
			View row = inflater.inflate(R.layout.row_calendar_filter, null, false);
			TextView filter_title = (TextView) row.findViewById(R.id.filter_title);
			filter_title.setText(filters.get(i).getLabel());

			ImageView rightAngle = (ImageView) row.findViewById(R.id.right_angle);
			int light_tint = RankingsFragment.this.getResources().getColor(R.color.light_grey);
			Drawable d = DrawableTinter.tint(rightAngle.getDrawable(), light_tint);
			rightAngle.setImageDrawable(d);

			if (i == filters.size() - 1) {
				row.findViewById(R.id.divider).setVisibility(View.GONE);
			}

			// Show last chosen filter (or use the default if none were chosen)
			boolean hasDisplayableValue = false;
			// This branch reads requestedFilters and therefore needs Done to have run at least
			// once.
			if (!resetToDefault) {
				for (Pair<Filter, FilterChoice> requested : requestedFilters) {
					if (requested.first.getValue().equals(filters.get(i).getValue())) {
						FilterChoice specified = filters.get(i).getChoiceByValue(requested.second.getValue());
						if (specified != null) {
							hasDisplayableValue = true;
							TextView selection = (TextView) row.findViewById(R.id.filter_value);
							selection.setText(specified.getLabel());
							break;
						}
					}
				}
				if (!hasDisplayableValue) {
					FilterChoice defaultChoice = filters.get(i).getDefaultChoice();
					if (defaultChoice != null && getAvailableChoice(filters.get(i)) != null
							&& !isExcluded(defaultChoice)) {
						hasDisplayableValue = true;
						TextView selection = (TextView) row.findViewById(R.id.filter_value);
						selection.setText(defaultChoice.getLabel());
						row.setVisibility(View.VISIBLE);
					} else {
						// use default or first available
						FilterChoice availableChoice = getAvailableChoice(filters.get(i));
						if (availableChoice != null) {
							TextView selection = (TextView) row.findViewById(R.id.filter_value);
							selection.setText(availableChoice.getLabel());
							row.setVisibility(View.VISIBLE);
						} else {
							// skip this filter
							continue;
						}
					}
				}
			} else {
				// Apply the 'active' filter unless it's been excluded
				for (Pair<Filter, FilterChoice> active : appliedFilters) {
					if (active.first.getValue().equals(filters.get(i).getValue())) {
						if (!isExcluded(active.second)) {
							hasDisplayableValue = true;
							TextView selection = (TextView) row.findViewById(R.id.filter_value);
							selection.setText(active.second.getLabel());
							break;
						}
					}
				}
				if (!hasDisplayableValue) {
					FilterChoice defaultChoice = filters.get(i).getDefaultChoice();
					if (defaultChoice != null && !isExcluded(defaultChoice)) {
						hasDisplayableValue = true;
					} else {
						defaultChoice = getAvailableChoice(filters.get(i));
						if (defaultChoice != null) {
							hasDisplayableValue = true;
						} else {
							// skip this filter
							continue;
						}
					}
					setFilterChoice(filters.get(i), defaultChoice);
					TextView selection = (TextView) row.findViewById(R.id.filter_value);
					selection.setText(defaultChoice.getLabel());
				}
			}
			// The listener keeps this row so the choice panel can write the selected label back
			// into it.
			row.setOnClickListener(new FilterRowClickListener(filters.get(i), row));
			filterRows.addView(row);
		}
	}

	private class FilterRowClickListener implements View.OnClickListener {
		Filter filter;
		View row;

		public FilterRowClickListener(Filter f, View v) {
			filter = f;
			row = v;
		}

		@Override
		public void onClick(View v) {
			// Records the tapped row before switching panels; FilterChoiceClickListener depends on
			// selectedRow being set.
			selectedRow = row;
			showChoices(filter);
			showChoicePanel();
		}
	}

	/**
	 * Lists only the choices not excluded by the current appliedFilters and hides the divider
	 * under the last one; if every choice is excluded the list is left empty.
	 */
	private void showChoices(Filter filter) {
		String f_label = filter.getLabel();
		choicesTitleView.setText(f_label);

		View row = null;
		choiceRows.removeAllViewsInLayout();
		for (int i = 0; i < filter.getChoices().size(); i++) {
			if (!isExcluded(filter.getChoices().get(i))) {
				row = inflater.inflate(R.layout.row_calendar_filter, null, false);
				TextView filter_title = (TextView) row.findViewById(R.id.filter_title);
				filter_title.setText(filter.getChoices().get(i).getLabel());
				ImageView rightAngle = (ImageView) row.findViewById(R.id.right_angle);
				rightAngle.setVisibility(View.GONE);
				row.setOnClickListener(new FilterChoiceClickListener(filter, filter.getChoices().get(i)));
				choiceRows.addView(row);
			}
		}
		if (row != null) {
			row.findViewById(R.id.divider).setVisibility(View.GONE);
		}
	}

	/**
	 * Applies one choice, then rebuilds all filter rows so other filters show choices updated by
	 * the new exclusions, and returns to the filter panel.
	 */
	private class FilterChoiceClickListener implements View.OnClickListener {
		Filter filter;
		FilterChoice choice;

		public FilterChoiceClickListener(Filter f, FilterChoice choice) {
			filter = f;
			this.choice = choice;
		}

		@Override
		public void onClick(View v) {
			TextView selection = (TextView) selectedRow.findViewById(R.id.filter_value);
			selection.setText(choice.getLabel());

			setFilterChoice(filter, choice);
			populateFilterRows(true);

			showFilterPanel();
		}
	}

	/**
	 * Starts a new selection from scratch. A filter's default is taken even when excluded, and
	 * only filters without a default go through getAvailableChoice. That check runs against the
	 * entries added so far, so earlier filters can exclude choices of later ones.
	 */
	private void resetFilterChoices() {
		if (filters == null) {
			return;
		}
		appliedFilters = new ArrayList<Pair<Filter, FilterChoice>>();
		for (int i = 0; i < filters.size(); i++) {
			// If a default is set, use it always
			FilterChoice defaultChoice = filters.get(i).getDefaultChoice();
			if (defaultChoice != null) {
				appliedFilters.add(new Pair<Filter, FilterChoice>(filters.get(i), defaultChoice));
			} else {
				// If none set a default, an appropriate though arbitrary choice
				// should be selected instead
				FilterChoice availableChoice = getAvailableChoice(filters.get(i));
				if (availableChoice != null) {
					appliedFilters.add(new Pair<Filter, FilterChoice>(filters.get(i), availableChoice));
				}
			}
		}
	}

	/**
	 * Returns the default when it is not excluded, otherwise the first non-excluded choice in list
	 * order, and null when every choice is excluded.
	 */
	public FilterChoice getAvailableChoice(Filter filter) {
		FilterChoice defaultChoice = filter.getDefaultChoice();
		if (defaultChoice != null && !isExcluded(defaultChoice)) {
			return defaultChoice;
		} else {
			for (FilterChoice choice : filter.getChoices()) {
				if (!isExcluded(choice)) {
					return choice;
				}
			}
		}
		return null;
	}

	private void showChoicePanel() {
		rankingsContainer.setVisibility(RelativeLayout.GONE);
		filterContainer.setVisibility(RelativeLayout.GONE);
		choicesContainer.setVisibility(RelativeLayout.VISIBLE);
	}

	private void showRankingsPanel() {
		rankingsContainer.setVisibility(RelativeLayout.VISIBLE);
		filterContainer.setVisibility(RelativeLayout.GONE);
		choicesContainer.setVisibility(RelativeLayout.GONE);
	}

	/**
	 * Makes the filter container visible and hides the other two.
	 */
	private void showFilterPanel() {
		rankingsContainer.setVisibility(RelativeLayout.GONE);
		filterContainer.setVisibility(RelativeLayout.VISIBLE);
		choicesContainer.setVisibility(RelativeLayout.GONE);

		if (filtersPristine) {
			filterCancelButton.setVisibility(View.GONE);
		} else {
			filterCancelButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void refresh() {
		Analytics.tracker.trackScreen("Rankings");
	}

	private class LoadRankingsTask extends AsyncTask<Void, Void, RankingTable> {

		/**
		 * The requestedFilters snapshot this request was built from; loadRankings gives each task
		 * a new list.
		 */
		List<Pair<Filter, FilterChoice>> filters;

		public LoadRankingsTask(List<Pair<Filter, FilterChoice>> filters) {
			this.filters = filters;
		}

		@Override
		protected RankingTable doInBackground(Void... arg0) {
			rankingsError = null;
			RankingTable rankingTable = null;
			try {
				// Each pair is turned into strings, the filter value and the choice value, for the
				// API query.
				List<Pair<String, String>> queryFilters = new ArrayList<Pair<String, String>>();
				for (int i = 0; i < this.filters.size(); i++) {
					queryFilters.add(new Pair<String, String>(this.filters.get(i).first.getValue(),
							this.filters.get(i).second.getValue()));
				}
				MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getActivity(), this);
				// The seat version comes from GameConfig, so filters and rankings are requested
				// for the same version.
				rankingTable = apiClient.getRankings(GameConfig.getSeatVersion(getActivity()), queryFilters);
			} catch (MySeatApiException e) {
				rankingsError = e;
			}
			return rankingTable;
		}

		@Override
		public void onPostExecute(RankingTable rankingTable) {
			// Cleared first, so onStart and loadRankings see no running task once a result
			// arrives.
			rankingsTask = null;

			if (isCancelled()) {
				return;
			}

			progressBar.setVisibility(View.GONE);
			// On an error or a null table the progress bar is hidden but nothing is rendered, so
			// the tables stay hidden as onPreExecute left them.
			if (rankingsError == null && rankingTable != null) {
				listTitle = rankingTable.getTitle();
				rankingColumns = rankingTable.getNames();
				rankingRows = rankingTable.getRows();
				recordColumns = rankingTable.getTags();
				recordRows = rankingTable.getDetails();
				renderRankings();
			}
		}

		@Override
		public void onPreExecute() {
			// Clears the old title and hides both tables while the request runs; the visible
			// progress bar is also the signal onStart uses to resend.
			progressBar.setVisibility(View.VISIBLE);
			noItemsView.setVisibility(View.GONE);
			listTitleView.setText("");
			rankingsTable.setVisibility(View.GONE);
			recordsTable.setVisibility(View.GONE);
		}
	}

	private class LoadFiltersTask extends AsyncTask<Void, Void, List<Filter>> {

		@Override
		protected List<Filter> doInBackground(Void... arg0) {
			filtersError = null;
			List<Filter> filters = null;
			try {
				MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getActivity(), this);
				filters = apiClient.getFilters(GameConfig.getSeatVersion(getActivity()));
			} catch (MySeatApiException e) {
				filtersError = e;
			}
			return filters;
		}

		@Override
		public void onPostExecute(List<Filter> filters) {
			filtersTask = null;

			if (isCancelled()) {
				return;
			}

			filtersLoadingView.setVisibility(View.GONE);
			// A failure shows Retry only when an exception was recorded; a null result without an
			// error leaves the panel empty with no Retry.
			if (filtersError != null || filters == null) {
				if (filtersError != null) {
					retryButton.setVisibility(View.VISIBLE);
				}
			} else {
				filterCard.setVisibility(View.VISIBLE);
				filterDoneButton.setVisibility(View.VISIBLE);
				RankingsFragment.this.filters = filters;
				// Defaults must be seeded before the rows are built, because
				// populateFilterRows(true) reads appliedFilters.
				resetFilterChoices();
				populateFilterRows(true);
				showFilterPanel();
			}
		}

		@Override
		protected void onPreExecute() {
			// Hides the card and Done while loading; the visible loading view is what onStart
			// checks to restart a cancelled load.
			filterDoneButton.setVisibility(View.GONE);
			filterCard.setVisibility(View.GONE);
			filtersLoadingView.setVisibility(View.VISIBLE);
		}
	}
}
