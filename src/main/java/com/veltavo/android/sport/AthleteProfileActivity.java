/*
 * Shows one athlete's profile, passed in the launching Intent under "ac_user", together with a
 * table of that athlete's results. onCreate fills the name, photo and key/value info rows from the
 * athlete straight away, then starts an AthleteProfileLoadTask that fetches a ListBundle in the
 * background. Its onPostExecute stores the result maps, column names and ranking ids in fields and
 * calls showResults to rebuild the table. The spinner lists personal bests first and then each
 * ranking id, and picking a different entry starts a new load for that ranking. The results,
 * columns and rankingIds fields are assigned only in onPostExecute, after a successful load.
 */
package com.veltavo.android.sport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.ACUser;
import com.veltavo.android.model.ListBundle;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AthleteProfileActivity extends androidx.appcompat.app.AppCompatActivity {

	 public static final String TAG = AthleteProfileActivity.class.getSimpleName();
	
	private LayoutInflater inflater;
	private ACUser athlete;
	private MySeatApiException apiException;
	/**
	 * One map per result row, keyed by the column names held in columns.
	 */
	private List<Map<String, String>> results;
	private List<String> columns;
	/**
	 * Ranking ids that follow the personal-bests entry in the spinner, so spinner position n maps
	 * to rankingIds.get(n - 1).
	 */
	private List<Integer> rankingIds;
	/**
	 * Stays -1 until the spinner reports its first selection; showResults and the listener both
	 * use -1 to mean the adapter has not been set up yet.
	 */
	private int selectedPosition = -1;
	private ProgressBar progressBar;
	private ImageView userImage;
	private TableLayout userInfoTable;
	private ViewGroup resultsContainer;
	private Spinner spinner;
	private View moreInfoButton;
	private View lessInfoButton;
	private View noItemsView;
	private TableLayout resultsTable;

	/**
	 * Non-null while a load is running; onPostExecute resets it to null.
	 */
	private AthleteProfileLoadTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The activity cannot work without an athlete, so it closes at once when the "ac_user"
		// extra is absent.
		if ((athlete = getIntent().getParcelableExtra("ac_user")) == null) {
			finish();
			return;
		}

		HashMap<String, String> extras = new HashMap<>();
		extras.put("athlete_id", String.valueOf(athlete.getId()));
		Analytics.tracker.trackScreen("Athlete Profile", extras);
		
		inflater = getLayoutInflater();

		setContentView(R.layout.activity_athlete_profile);

		progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.GONE);

		noItemsView= findViewById(R.id.no_items_view);
		setTitle(R.id.activity_title);
		userImage = (ImageView) findViewById(R.id.user_image);
		userInfoTable = (TableLayout) findViewById(R.id.user_info_table);
		resultsContainer = (ViewGroup) findViewById(R.id.user_results_container);
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new SpinnerSelectionListener());
		moreInfoButton = findViewById(R.id.btn_more_info);
		ImageView down_arrow = (ImageView) moreInfoButton.findViewById(R.id.btn_more_info_down_arrow);
		DrawableTinter.tintImageView(this, down_arrow, R.color.theme_secondary);
		lessInfoButton = findViewById(R.id.btn_less_info);
		ImageView up_arrow = (ImageView) lessInfoButton.findViewById(R.id.btn_less_info_up_arrow);
		DrawableTinter.tintImageView(this, up_arrow, R.color.theme_secondary);
		resultsTable = (TableLayout) findViewById(R.id.results_table);
		setupUserInfo();
		ActionBarStyler.styleTitle(this);

		// The first load has no ranking id, so it fetches personal bests, which is the spinner's
		// entry 0.
		if (loadTask == null) {
			loadTask = new AthleteProfileLoadTask(athlete.getId());
			loadTask.execute();
		}
	}
	
	
	private void setupUserInfo() {
		// Rows are added in the order the athlete's field map iterates them, and toggleExtraInfo
		// depends on that order, so the first four rows stay visible.
		if (athlete != null) {
			setTitle(athlete.getFirstName().toUpperCase() + " " + athlete.getLastName().toUpperCase());
			
			Picasso.get().load(athlete.getProfilePhoto())
					.placeholder(R.drawable.no_user_photo)
					.into(userImage);

			View user_info_row;
			for (Map.Entry<String, String> entry : athlete.getFields().entrySet()) {
				 user_info_row = inflater.inflate(R.layout.row_athlete_profile_info, userInfoTable, false);
				 TextView key = (TextView) user_info_row.findViewById(R.id.key);
				 TextView value = (TextView) user_info_row.findViewById(R.id.value);
				 key.setText(entry.getKey().toString());
				 value.setText(entry.getValue().toString());
				 userInfoTable.addView(user_info_row);
			}
			
			moreInfoButton.setOnClickListener(v -> {
                showMoreInfo(v);
            });
			lessInfoButton.setOnClickListener(v -> {
                showLessInfo(v);
            });
			// The view starts collapsed, but only the more-info button is hidden in the layout
			// when there are four rows or fewer.
			toggleExtraInfo(false);
		}
	}

	private void showMoreInfo(View v) {
		toggleExtraInfo(true);

		moreInfoButton.setVisibility(View.GONE);
		lessInfoButton.setVisibility(View.VISIBLE);
	}

	private void showLessInfo(View v) {
		toggleExtraInfo(false);
		moreInfoButton.setVisibility(View.VISIBLE);
		lessInfoButton.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the whole results table from columns and results. It sets up the spinner adapter
	 * only once, on the first call while selectedPosition is still -1; later calls just reselect
	 * the current position. That position equals selectedPosition, so the listener does not start
	 * another load.
	 */
	private void showResults() {
		resultsContainer.setVisibility(View.VISIBLE);
		if (selectedPosition != -1) {
			spinner.setSelection(selectedPosition);
		} else {
			ArrayAdapter<String> adapter = new BestsSpinnerAdapter(this, R.layout.athlete_profile_spinner_item, butterknife.R.id.text);
			adapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			// The selected view exists only after layout, so its arrow is tinted in a one-shot
			// global layout listener that removes itself on its first call.
			spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (spinner.getSelectedView() != null) {
                        DrawableTinter.tintImageView(AthleteProfileActivity.this, ((ImageView) spinner.getSelectedView()
                                .findViewById(R.id.down_angle)), R.color.theme_primary);
                    }
					spinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            }
			});
		}

		// The table holds a header row, a full-width line row, and then a data row and a line row
		// for each result; with 3 results that makes 2 + 2 × 3 = 8 rows.
		resultsTable.removeAllViewsInLayout();
		TableRow row = (TableRow) inflater.inflate(R.layout.rankings_row, resultsTable, false);
		ViewGroup header;
		for (int i = 0; i < columns.size(); i++) {
			header = (ViewGroup) inflater.inflate(R.layout.rankings_header_cell, row, false);
			// Only the first cell of each row gets a leading vertical line, which forms the
			// table's left edge.
			if (i == 0) {
				View vertical_line = inflater.inflate(R.layout.vertical_line,header,false);
				header.addView(vertical_line,0);
			}
			TextView header_title = (TextView)header.findViewById(R.id.header_title);
			header_title.setText(columns.get(i));
			row.addView(header);
		}
		resultsTable.addView(row);
		row = (TableRow) inflater.inflate(R.layout.rankings_row, resultsTable, false);
		View horizontal_line = inflater.inflate(R.layout.horizontal_line,row,false);
		TableRow.LayoutParams new_params = (TableRow.LayoutParams) horizontal_line.getLayoutParams();
		// The separator spans every column, so it stretches across the full width of the table.
		new_params.span=columns.size();
		horizontal_line.setLayoutParams(new_params);
		row.addView(horizontal_line);
		resultsTable.addView(row);

		if (results.size()>0) {

			for (int i = 0; i < results.size(); i++) {
				row = (TableRow) inflater.inflate(R.layout.rankings_row, resultsTable, false);
				ViewGroup data_cell;
				for (int j = 0; j < columns.size(); j++) {
					data_cell = (ViewGroup) inflater.inflate(R.layout.rankings_cell, row, false);
					if (j == 0) {
						View vertical_line = inflater.inflate(R.layout.vertical_line, data_cell, false);
						data_cell.addView(vertical_line, 0);
					}
					TextView data = (TextView) data_cell.findViewById(R.id.data);
					// Each cell is looked up by column name in that row's map, so a map without
					// that key leaves the cell empty.
					data.setText(results.get(i).get(columns.get(j)));
					row.addView(data_cell);
				}
				resultsTable.addView(row);
				row = (TableRow) inflater.inflate(R.layout.rankings_row, resultsTable, false);
				horizontal_line = inflater.inflate(R.layout.horizontal_line,row,false);
				new_params = (TableRow.LayoutParams) horizontal_line.getLayoutParams();
				new_params.span=columns.size();
				horizontal_line.setLayoutParams(new_params);
				row.addView(horizontal_line);
				resultsTable.addView(row);
			}
		} else {
			// With no results, only the header and its line are shown, above the empty-state view.
			noItemsView.setVisibility(View.VISIBLE);
		}
		resultsTable.setVisibility(View.VISIBLE);
	}

	// rows after the first four are only shown when the info is expanded
	private void toggleExtraInfo(boolean showInfo) {
		// With four rows or fewer there is nothing to expand; for example, six rows show indices 4
		// and 5 only when expanded.
		if (userInfoTable.getChildCount() > 4) {
			for (int i=4;i<userInfoTable.getChildCount();i++) {
				if (showInfo)
					userInfoTable.getChildAt(i).setVisibility(View.VISIBLE);
				else
					userInfoTable.getChildAt(i).setVisibility(View.GONE);
			}
		} else {
			moreInfoButton.setVisibility(View.GONE);
			lessInfoButton.setVisibility(View.GONE);
		}
	}

	
	
	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Reloads results when the user picks a spinner entry other than the current one.
	 */
	private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The first callback after showResults sets up the adapter only records the position,
			// because that data has already been loaded.
			if (selectedPosition!=position && selectedPosition!=-1) {
				selectedPosition = position;
				DrawableTinter.tintImageView(AthleteProfileActivity.this, ((ImageView) view.findViewById(R.id.down_angle)), R.color.theme_primary);
				// A new pick is ignored while another load is still running.
				if (loadTask == null || loadTask.isCancelled()) {
                    // Entry 0 is personal bests, which needs no ranking id; entry 2, for example,
                    // loads rankingIds.get(1).
                    if (position == 0)
					    loadTask = new AthleteProfileLoadTask(athlete.getId());
				    else loadTask = new AthleteProfileLoadTask(athlete.getId(),rankingIds.get(position - 1).intValue());
                    loadTask.execute();
				}
			} else {
				selectedPosition = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}
	
	/**
	 * Fetches results off the main thread. The outcome is passed back through the return value and
	 * the activity's apiException field, which onPostExecute reads on the main thread.
	 */
	private class AthleteProfileLoadTask extends AsyncTask<Void, Void, ListBundle> {
		
		private long athleteId;
		private int rankingId;
		
		public AthleteProfileLoadTask(long athleteId) {
			this.athleteId = athleteId;
			// -1 marks a personal-bests load, which calls fetchResults without a ranking id.
			this.rankingId = -1;
		}
		
		public AthleteProfileLoadTask(long athleteId, int rankingId) {
			this.athleteId = athleteId;
			this.rankingId = rankingId;
		}

		@Override
		protected ListBundle doInBackground(Void... params) {
			// Cleared first, so an error from an earlier load cannot be mistaken for one from this
			// run.
			apiException = null;

			try {
				long seat_version = GameConfig.getSeatVersion(AthleteProfileActivity.this);
				if (this.rankingId==-1) {
					return MySeatApiClient.getInstanceWithTask(AthleteProfileActivity.this, this).fetchResults(seat_version,this.athleteId);
				} else {
					return MySeatApiClient.getInstanceWithTask(AthleteProfileActivity.this, this).fetchResults(seat_version,this.athleteId,this.rankingId);
				}
			} catch (MySeatApiException ex) {
				apiException = ex;
			}
			return null;
		}

		@Override
		public void onPostExecute(ListBundle list_bundle) {
			// Cleared before anything else, so the spinner listener can start a new load even when
			// this one failed.
			loadTask = null;

			if (!this.isCancelled()) {
				progressBar.setVisibility(View.GONE);

				// Three outcomes: data that is shown, an API error whose message is shown in a
				// dialog, or a null result without an error, which gets a generic message.
				if (apiException == null && list_bundle != null) {

					results = list_bundle.getMaps();
					columns = list_bundle.getStrings();
					rankingIds = list_bundle.getIntegers();

					showResults();

				} else if (apiException != null) {

					new AlertDialog.Builder(AthleteProfileActivity.this)
							.setTitle(getResources().getString(R.string.error_title))
							.setMessage(apiException.getMessage())
							.setPositiveButton("OK", null)
							.show();

				} else {

					new AlertDialog.Builder(AthleteProfileActivity.this)
							.setTitle(getResources().getString(R.string.error_title))
							.setMessage(getResources().getString(R.string.generic_error_message))
							.setPositiveButton("OK", null)
							.show();
				}
			}
		}

		@Override
		public void onPreExecute() {
			// Hides the old table and empty view while loading; showResults makes the table
			// visible again.
			progressBar.setVisibility(View.VISIBLE);
			noItemsView.setVisibility(View.GONE);
			resultsTable.setVisibility(View.GONE);
		}
	}
	/**
	 * Spinner entries are built from rankingIds on each call rather than from a stored list, so
	 * the labels follow the latest successful load.
	 */
	private class BestsSpinnerAdapter extends ArrayAdapter<String> {
		public BestsSpinnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public String getItem(int position) {
			// Entry 0 is the personal-bests label, and every later entry shows its ranking id as
			// text.
			if (position==0) {
				return getResources().getString(R.string.personal_bests);
			}
			return rankingIds.get(position - 1).toString();
		}

		@Override
		public int getCount() {
			// One entry for each ranking id, plus the personal-bests entry.
			return rankingIds.size()+1;
		}
	}

}
