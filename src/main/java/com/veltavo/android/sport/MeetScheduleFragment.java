/*
 * Loads one meet's schedule off the main thread and renders the chosen section as a table with a
 * header, separator lines and, when rows carry two or more distinct types, a row of filter
 * buttons. ScheduleLoadTask fetches the schedule, stores its column titles and sections in fields,
 * then calls buildSchedule(-1) to wire the spinner; after that each spinner selection rebuilds the
 * table for that section. buildSchedule fills rowViews and filterButtons, which
 * FilterClickListener later reads to show or hide rows. The load is cancelled in onStop and
 * onDestroy, and onStart restarts it only when the still-visible progress bar shows it never
 * completed.
 */
package com.veltavo.android.sport;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Schedule;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.StringUtils;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a meet's schedule as a table, one spinner entry per section, with optional type filter
 * buttons. Data comes from one background load started in onCreateView and started again in
 * onStart if the screen was stopped before it finished.
 */
public class MeetScheduleFragment extends Fragment {

	/**
	 * Read from the fragment arguments; its meet id drives both the schedule request and the
	 * analytics parameter.
	 */
	private Event event;
	/**
	 * The running load, or null when none runs; onCreateView and onStart start a new task only
	 * while this is null.
	 */
	private ScheduleLoadTask loadTask;
	/**
	 * Each pair is a section label, used as spinner text, and its rows; each row maps a column
	 * title to cell text and may also hold a "type" key.
	 */
	private List<Pair<String, List<Map<String, String>>>> sections;
	/**
	 * Distinct non-empty row types of the shown section in first-seen order; "all" is prepended
	 * when filter buttons are built.
	 */
	private List<String> filterTypes;
	private ScrollView scheduleScrollView;
	private Spinner spinner;
	private TableLayout scheduleTable;
	/**
	 * Written on the background thread and read in onPostExecute to choose which error dialog to
	 * show.
	 */
	private MySeatApiException apiError;
	private ProgressBar progressBar;
	/**
	 * One entry per data row in section order, so index i in FilterClickListener addresses row i;
	 * each row's separator is the next child in the table.
	 */
	private List<View> rowViews;
	private ViewGroup filterContainer;
	private List<View> filterButtons;
	private String selectedFilter;
	private LayoutInflater inflater;
	private List<String> columnTitles;
	private View noItemsView;
	private View noScheduleView;

	/**
	 * Rebuilds the whole table for section index; -1 marks the first call after a load, which also
	 * wires the spinner and then renders section 0.
	 */
	private void buildSchedule(int index) {
		
		if(index == -1) {
		
			// Activate spinner selection change listener and populate spinner adapter
			spinner.setOnItemSelectedListener(new SpinnerSelectionListener());
			// The adapter reads labels and count straight from sections, so sections must be set
			// before this runs.
			ArrayAdapter<String> spinnerAdapter = new SectionSpinnerAdapter(getActivity(), 
					R.layout.event_schedule_spinner_item, butterknife.R.id.text);
			spinnerAdapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
			spinner.setAdapter(spinnerAdapter);
			spinner.setSelection(0);
			// Forced to 0 so this call renders the first section directly instead of using -1 as a
			// list index.
			index = 0;
		}
		
		// Reset per build so types from a previously shown section never produce buttons here.
		filterTypes = new ArrayList<String>();
		scheduleTable.removeAllViewsInLayout();
	
		// Build column header row
		TableRow headerRow = (TableRow) inflater.inflate(R.layout.rankings_row, scheduleTable, false);
		
		for(int i = 0; i < columnTitles.size(); i++) {
						
			ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_header_cell, headerRow, false);

			// Only the first cell gets a leading vertical line, giving the table a left border.
			if(i == 0)
				cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);

			TextView dataTextView = (TextView) cell.findViewById(R.id.header_title);
			dataTextView.setText(columnTitles.get(i));
			
			headerRow.addView(cell);
		}
		
		scheduleTable.addView(headerRow);
		
		// Build header row line
		TableRow headerLineRow = (TableRow) inflater.inflate(R.layout.rankings_row, scheduleTable, false);
		View line3 = (View) inflater.inflate(R.layout.horizontal_line, headerLineRow, false);
		TableRow.LayoutParams line3Params = (TableRow.LayoutParams) line3.getLayoutParams();
		// Spanning all columns makes the single line cover the full row width.
		line3Params.span = columnTitles.size();
		line3.setLayoutParams(line3Params);
		
		headerLineRow.addView(line3);		
		scheduleTable.addView(headerLineRow);
		
		// Populate table
		noItemsView.setVisibility(View.GONE);
		// The size check keeps get(index) off an empty list; an empty section still shows the
		// header rows plus noItemsView.
		if(sections.size() > 0 && sections.get(index).second.size() > 0) {
			
			rowViews = new ArrayList<View>(); 
			
			for(int i = 0; i < sections.get(index).second.size(); i++) {
			
				// Build list of filters based on row entries			
				if(sections.get(index).second.get(i).containsKey("type")) {
					
					String type = sections.get(index).second.get(i).get("type");
					
					// Empty types get no button, so such rows are hidden under any specific
					// filter.
					if(!type.equals("")) {
						
						boolean found = false;
						
						// Linear search keeps first-seen order; rows typed heat, final, heat give
						// [heat, final].
						for(int j = 0; j < filterTypes.size(); j++) {
							
							if(filterTypes.get(j).equals(type)) {
								
								found = true;
								break;
							}
						}
	
						if(!found)
							filterTypes.add(type);
					}
				}
				
				TableRow tableRow = (TableRow) inflater.inflate(R.layout.rankings_row, scheduleTable, false);
				
				for(int j = 0; j < columnTitles.size(); j++) {
					
					ViewGroup cell = (ViewGroup) inflater.inflate(R.layout.rankings_cell, tableRow, false);
					
					if(j == 0)
						cell.addView(inflater.inflate(R.layout.vertical_line, cell, false), 0);
	
					TextView dataTextView = (TextView) cell.findViewById(R.id.data);
					// A row with no entry for a column title gets null from the map for that cell.
					dataTextView.setText(sections.get(index).second.get(i).get(columnTitles.get(j)));
					tableRow.addView(cell);
				}
	
				scheduleTable.addView(tableRow);
				// Only the data row is recorded; FilterClickListener finds its separator as the
				// next child.
				rowViews.add((View) tableRow);
				
				// Add horizontal line row
				TableRow lineRow = (TableRow) inflater.inflate(R.layout.rankings_row, scheduleTable, false);
				View line = (View) inflater.inflate(R.layout.horizontal_line, lineRow, false);
				TableRow.LayoutParams lineParams = (TableRow.LayoutParams) line.getLayoutParams();
				lineParams.span = columnTitles.size();
				line.setLayoutParams(lineParams);
				
				lineRow.addView(line);		
				scheduleTable.addView(lineRow);
			}
			
			// Build filter buttons
			if(filterTypes.size() > 1) {
			
				// Buttons appear only for two or more types, since one type would filter nothing.
				filterContainer.removeAllViewsInLayout();
				filterButtons = new ArrayList<View>();
				// "all" at position 0 matches the index checks in FilterClickListener; each
				// rebuild resets the selection to it.
				filterTypes.add(0, "all");
				selectedFilter = "all";
				
				for(int i = 0; i < filterTypes.size(); i++) {
					
					TextView textView = (TextView) inflater.inflate(R.layout.filter_button, filterContainer, false);
					textView.setText(StringUtils.capitalizeWords(filterTypes.get(i)));
					
					if(i == 0) {
						
						// The first button starts styled as selected because every row is visible
						// after a build.
						textView.setTextColor(getResources().getColor(R.color.white));
						textView.setBackground(getResources().getDrawable(R.drawable.filter_button_left_bg));
					}
					
					textView.setOnClickListener(new FilterClickListener(i, filterTypes.get(i)));
					filterContainer.addView(textView);
					filterButtons.add((View) textView);
					
					// Dividers go between buttons only; three buttons get two dividers.
					if(i < (filterTypes.size() - 1))
						filterContainer.addView(inflater.inflate(R.layout.vertical_divider, filterContainer, false));
				}
				
				filterContainer.setVisibility(View.VISIBLE);
			}
			else {
				
				filterContainer.setVisibility(View.GONE);
			}
			
		}
		else {
			
			noItemsView.setVisibility(View.VISIBLE);
		}
		
		// onPreExecute hid the table, so it is shown again once filled.
		scheduleTable.setVisibility(TableLayout.VISIBLE);		
	}
	
	/**
	 * Requires an "event" parcelable argument whose meet id the load task uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Retrieve arguments
		event = getArguments().getParcelable("event");		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		// Kept for buildSchedule, which inflates rows long after this method returns.
		this.inflater = inflater;
		
		// Get view components
		View view = inflater.inflate(R.layout.fragment_meet_schedule, container, false);
		scheduleScrollView = (ScrollView) view.findViewById(R.id.schedule_scrollview);
		spinner = (Spinner) view.findViewById(R.id.schedule_spinner);
		noItemsView = (View) view.findViewById(R.id.schedule_no_items_view);
		scheduleTable = (TableLayout) view.findViewById(R.id.schedule_table);
		progressBar = (ProgressBar) view.findViewById(R.id.schedule_progress_bar);
		filterContainer = (ViewGroup) view.findViewById(R.id.schedule_filter_container);
		noScheduleView = view.findViewById(R.id.no_schedule);
	
		// Execute async task to retrieve schedule data
		if (loadTask == null) {
		
			loadTask = new ScheduleLoadTask();
			loadTask.execute();
		}
	
		return view;
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		if (loadTask != null) {
	
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// meet_id is added only when a meet is known; otherwise the event is logged with an empty
		// map.
		HashMap<String,String> eventProperties = new HashMap<String, String>();
		
		if(event != null && event.getMeet() != null)
			eventProperties.put("meet_id", String.valueOf(event.getMeet().getId()));

		Analytics.tracker.logEventWithParams("Meet Schedule", eventProperties);
	}	

	@Override
	public void onStart() {
		
		super.onStart();
		
		// The progress bar is still shown only when a load was stopped before it finished.
		if (loadTask == null && progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
			
			loadTask = new ScheduleLoadTask();
			loadTask.execute();
		}
	}

	/**
	 * Cancelling leaves the progress bar visible, which is the marker onStart checks to restart
	 * the load.
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		if (loadTask != null) {
	
			loadTask.cancel(true);
			loadTask = null;
		}
	}
	
	// Spinner 
	private class SectionSpinnerAdapter extends ArrayAdapter<String> {

		public SectionSpinnerAdapter(Context context, int resource, int textViewResourceId) {
			
			super(context, resource, textViewResourceId);
		}
		
		@Override
	    public String getItem(int position) {
	    		        
	        // Labels come from sections by position, so the spinner follows that field.
	        return sections.get(position).first;
	    }
	
		@Override
		public int getCount() {
			
			return sections.size();
		}
		
	}
	
	// Spinner Listener
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
			// Each selection rebuilds the table and filter buttons for that section.
			buildSchedule(pos);
		} 	
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	// Filter Listener
	private class FilterClickListener implements View.OnClickListener {
		
		/**
		 * Button position in filterButtons, used to pick the background shape.
		 */
		int index;
		String type;
		
		public FilterClickListener(int index, String type) {
			this.index = index;
			this.type = type;
		}

		@Override
		public void onClick(View view) {
			
			// Style filter components
			for(int i = 0; i < filterButtons.size(); i++) {
				
				TextView textView = (TextView) filterButtons.get(i); 
				textView.setTextColor(getResources().getColor(R.color.theme_primary));
				textView.setBackground(null);
			}
			
			TextView textView = (TextView) view;
			textView.setTextColor(getResources().getColor(R.color.white));
			
			// Position picks the shape: with four buttons, 0 gets the left background, 3 the
			// right, 1 and 2 the middle one.
			if(index == 0)
					textView.setBackground(getResources().getDrawable(R.drawable.filter_button_left_bg));
			else if(index == (filterButtons.size() - 1))
				textView.setBackground(getResources().getDrawable(R.drawable.filter_button_right_bg));
			else
				textView.setBackground(getResources().getDrawable(R.drawable.filter_button_bg));
			
			// Filter rows
			for(int i = 0; i < sections.get(spinner.getSelectedItemPosition()).second.size(); i++) {
				
				// "all" shows every row; otherwise a row shows only if its type equals the filter,
				// and rows without a type key are hidden.
				if(type.equals("all")) {
					
					rowViews.get(i).setVisibility(View.VISIBLE);
					// The separator sits right after its row; with header and header line at
					// children 0 and 1, the first data row is child 2 and its line child 3.
					int lineIndex = (((ViewGroup) rowViews.get(i).getParent()).indexOfChild(rowViews.get(i))) + 1;
					((ViewGroup) rowViews.get(i).getParent()).getChildAt(lineIndex).setVisibility(View.VISIBLE);
				}
				else if(sections.get(spinner.getSelectedItemPosition()).second.get(i).containsKey("type")) {
					
					if(sections.get(spinner.getSelectedItemPosition()).second.get(i).get("type").equals(type)) {
						
						rowViews.get(i).setVisibility(View.VISIBLE);
						int lineIndex = (((ViewGroup) rowViews.get(i).getParent()).indexOfChild(rowViews.get(i))) + 1;
						((ViewGroup) rowViews.get(i).getParent()).getChildAt(lineIndex).setVisibility(View.VISIBLE);
					}
					else {
						rowViews.get(i).setVisibility(View.GONE);
						int lineIndex = (((ViewGroup) rowViews.get(i).getParent()).indexOfChild(rowViews.get(i))) + 1;
						((ViewGroup) rowViews.get(i).getParent()).getChildAt(lineIndex).setVisibility(View.GONE);
					}
				}
				else {
					
					rowViews.get(i).setVisibility(View.GONE);
					int lineIndex = (((ViewGroup) rowViews.get(i).getParent()).indexOfChild(rowViews.get(i))) + 1;
					((ViewGroup) rowViews.get(i).getParent()).getChildAt(lineIndex).setVisibility(View.GONE);
				}
			}
			
		}
		
	}
	
	// Schedule Retriever
	private class ScheduleLoadTask extends AsyncTask<Void, Void, Schedule> {

		@Override
		protected Schedule doInBackground(Void... params) {

			// Cleared per run so an earlier failure does not outlive a later load.
			apiError = null;
			Schedule schedule = null;
			
			try {
				
				schedule = MySeatApiClient.getInstanceWithTask(getActivity(), this).getMeetSchedule(
						event.getMeet().getId());
	
			} catch (MySeatApiException exception) {
	
				apiError = exception;
				exception.printStackTrace();
			}
	
			return schedule;
		}

		@Override
		public void onPostExecute(Schedule result) {

			// Cleared before the cancel check so a later onStart or onCreateView can start a fresh
			// load.
			loadTask = null;
	
			// A cancelled load leaves the views untouched, so the progress bar stays visible.
			if (isCancelled())
				return;
			
			progressBar.setVisibility(View.GONE);
			
			if (apiError == null && result != null) {
				
				// Update schedule table with retrieved data
				columnTitles = result.getTitles();
				sections = result.getSections();
				
				// No sections replaces the scroll area with noScheduleView; otherwise the first
				// build wires the spinner.
				if(sections.size() == 0) {
					
					noScheduleView.setVisibility(View.VISIBLE);
					scheduleScrollView.setVisibility(View.GONE);
				}
				else
					buildSchedule(-1);
				
			} else if (apiError != null) {
	
				// An API failure shows its own message; a null schedule without an exception falls
				// to the generic message below.
				new AlertDialog.Builder(getActivity())
						.setTitle(
								getResources().getString(
										R.string.error_title))
						.setMessage(apiError.getMessage())
						.setPositiveButton("OK", null).show();
			} else {
	
				new AlertDialog.Builder(getActivity())
						.setTitle(
								getResources().getString(
										R.string.error_title))
						.setMessage(
								getResources().getString(
										R.string.generic_error_message))
						.setPositiveButton("OK", null).show();
			}
		}

		@Override
		public void onPreExecute() {
		
			// Showing the progress bar here is what marks a load as unfinished for onStart.
			scheduleScrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			noItemsView.setVisibility(View.GONE);
			scheduleTable.setVisibility(View.GONE);
		}
	}

}
