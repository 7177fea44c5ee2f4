/*
 * Shows national team rosters as a spinner of teams above a two-column grid of member cells;
 * tapping a cell opens AthleteProfileActivity for that member. TeamsLoadTask fetches the member
 * list and team list together as a Pair, and onPostExecute stores both lists in fields before
 * showTeam redraws the screen. Both lists, the selected index and an interrupted-load flag are
 * kept in the saved instance state, so a recreated activity can redraw without a request. A load
 * is cancelled in onStop and started again in onResume through loadInterrupted, and picking
 * another team cancels any running load and starts a new one.
 */
package com.veltavo.android.sport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ParcelableUtils;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.ACTeam;
import com.veltavo.android.model.ACTeamMember;
import com.veltavo.android.model.ACUser;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NationalTeamActivity extends androidx.appcompat.app.AppCompatActivity {

	private MySeatApiException apiException;
	private List<ACTeamMember> teamMembers;
	private List<ACTeam> teams;
	private LayoutInflater inflater;
	/**
	 * Index into teams, or -1 while no team has been chosen.
	 */
	private int selectedTeam = -1;
	private NationalTeamActivity.TeamsLoadTask loadTask;
	/**
	 * True when a running load was cancelled in onStop and has to be started again on resume.
	 */
	private boolean loadInterrupted;
	private Spinner spinner;
	private ViewGroup athleteContainer;
	private ViewGroup spinnerContainer;
	private ProgressBar progressBar;
	private View noItemsView;
	private Button retryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getResources().getBoolean(R.bool.isTablet))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Analytics.tracker.trackScreen("National Team");

		inflater = getLayoutInflater();

		setContentView(R.layout.activity_national_team);

		ActionBarStyler.styleTitle(this);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		noItemsView = findViewById(R.id.no_items_view);
		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(new TeamSpinnerListener());
		spinnerContainer = (ViewGroup) findViewById(R.id.spinner_container);
		athleteContainer = (ViewGroup) findViewById(R.id.athlete_container);

		retryButton = (Button) findViewById(R.id.btn_retry);
		Drawable btn_drawable = retryButton.getCompoundDrawables()[0];
		btn_drawable = DrawableTinter.tint(btn_drawable, getResources().getColor(R.color.theme_primary));
		retryButton.setCompoundDrawablesWithIntrinsicBounds(btn_drawable, null, null, null);
		retryButton.setOnClickListener((View view) -> {
            onRetryClick(view);
        });

		// Restoring both lists here lets the branch below redraw at once instead of loading again.
		if (savedInstanceState != null) {
			teamMembers = savedInstanceState.getParcelableArrayList("team_members");
			teams = savedInstanceState.getParcelableArrayList("teams");
			selectedTeam = savedInstanceState.getInt("selected_team", -1);
			loadInterrupted = savedInstanceState.getBoolean("load_interrupted", false);
		}

		// A null query loads the full roster without a team filter.
		if (loadTask == null && (teamMembers == null || teams == null)) {
			loadTask = new NationalTeamActivity.TeamsLoadTask(null);
			loadTask.execute();
		} else {
			showTeam();
		}
	}
	
	
	/**
	 * Rebuilds the spinner and member grid from the current fields, and does nothing until both
	 * lists are loaded.
	 */
	private void showTeam() {
		if (teamMembers!=null && teams!=null) {
			ArrayAdapter<String> adapter = new TeamSpinnerAdapter(this, R.layout.national_team_spinner_item, butterknife.R.id.text);
			adapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
			spinner.setAdapter(adapter);
			for (int i=0;i<teams.size();i++) {
				if (selectedTeam==-1) {
					if (teams.get(i).isDefaultTeam()) {
						// selectedTeam is set before setSelection, so the listener sees the same
						// position and returns without loading that team again.
						selectedTeam=i;
						spinner.setSelection(i);
						break;
					}
				}
				else {
					if (selectedTeam==i) {
						spinner.setSelection(i);
						break;
					}
				}
			}
			
			spinnerContainer.setVisibility(View.VISIBLE);
			// Members fill the grid two per row: even indices start a new row in its left cell and
			// odd indices fill the right cell. With 5 members the rows are (0,1), (2,3) and (4),
			// and the third row's right cell is left unused.
			if (teamMembers.size() > 0) {
				athleteContainer.removeAllViewsInLayout();
				boolean last_view_notused = false;
				ViewGroup layout = null;
				for (int i = 0; i < teamMembers.size(); i++) {
					if (i % 2 == 0) {
						layout = (ViewGroup) inflater.inflate(R.layout.row_national_team, athleteContainer, false);
						TextView name = (TextView) layout.findViewById(R.id.name_left);
						String lastname = teamMembers.get(i).getAcUser().getLastName().toUpperCase();
						String firstname = StringUtils.capitalizeWords(teamMembers.get(i).getAcUser().getFirstName());
						String full_name = lastname + ", " + firstname;
						name.setText(full_name);
						if (!teamMembers.get(i).getAcUser().getProfilePhoto().equals("")) {
							ImageView user_icon = (ImageView) layout.findViewById(R.id.image_left);
							Picasso.get().load(teamMembers.get(i).getAcUser().getProfilePhoto()).into(user_icon);
						}
						athleteContainer.addView(layout);
						View container = layout.findViewById(R.id.left_container);
						container.setOnClickListener(new AthleteClickListener(teamMembers.get(i).getAcUser()));
						last_view_notused = true;
					} else if (layout != null) {
						TextView name = (TextView) layout.findViewById(R.id.name_right);
						String lastname = teamMembers.get(i).getAcUser().getLastName().toUpperCase();
						String firstname = StringUtils.capitalizeWords(teamMembers.get(i).getAcUser().getFirstName());
						String full_name = lastname + ", " + firstname;
						name.setText(full_name);
						if (!teamMembers.get(i).getAcUser().getProfilePhoto().equals("")) {
							ImageView user_icon = (ImageView) layout.findViewById(R.id.image_right);
							Picasso.get().load(teamMembers.get(i).getAcUser().getProfilePhoto()).into(user_icon);
						}
						View container = layout.findViewById(R.id.right_container);
						container.setOnClickListener(new AthleteClickListener(teamMembers.get(i).getAcUser()));
						last_view_notused = false;
					}
				}
				// INVISIBLE rather than GONE keeps the empty right cell's space, so a lone left
				// cell keeps the same width as the others.
				if (last_view_notused) {
					layout.findViewById(R.id.right_container).setVisibility(View.INVISIBLE);
				}
				athleteContainer.setVisibility(View.VISIBLE);
			} else {
				athleteContainer.setVisibility(View.GONE);
				noItemsView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();

	    // Cancelling here stops the running load from delivering its result after the activity is
	    // gone.
	    if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (loadInterrupted) {
			loadInterrupted = false;
			// onCreate may already have started a load after recreation, and this check keeps a
			// second one from starting.
			if (loadTask == null) {
				startLoad();
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// The cancelled load is remembered so onResume can start it again.
		if (loadTask != null) {
	    	loadTask.cancel(true);
	    	loadTask = null;
	    	loadInterrupted = true;
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving both lists lets a recreated activity redraw without another request. Before the
        // first load has finished there is nothing to save.
        if (teamMembers != null && teams != null) {
            savedInstanceState.putParcelableArrayList("team_members",
					ParcelableUtils.toParcelableList(teamMembers));

            savedInstanceState.putParcelableArrayList("teams",
					ParcelableUtils.toParcelableList(teams));
        }

        savedInstanceState.putInt("selected_team", selectedTeam);
        // A load still running at save time is also recorded as interrupted, so the recreated
        // activity restarts it in onResume.
        savedInstanceState.putBoolean("load_interrupted", loadInterrupted || loadTask != null);
    }
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        teamMembers = savedInstanceState.getParcelableArrayList("team_members");
        teams = savedInstanceState.getParcelableArrayList("teams");
    }


	private void onRetryClick(View view) {
		retryButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		// Refetches the chosen team, or all teams when none is chosen yet; while a load is running
		// the grid is simply redrawn.
		if (loadTask == null) {
			startLoad();
		} else {
			showTeam();
		}
	}

	/**
	 * Picks the query from the current team, or null when there is no valid selection. For
	 * example, selectedTeam 2 with three teams loads teams.get(2)'s id, while -1 gives the full
	 * roster.
	 */
	private void startLoad() {
		String query = (teams != null && selectedTeam >= 0 && selectedTeam < teams.size())
				? String.valueOf(teams.get(selectedTeam).getId()) : null;
		loadTask = new NationalTeamActivity.TeamsLoadTask(query);
		loadTask.execute();
	}

	/**
	 * Runs either a team-specific roster request or a general one, and both return the member list
	 * and team list as a Pair.
	 */
	private class TeamsLoadTask extends AsyncTask<Void, Void, Pair<List<ACTeamMember>, List<ACTeam>>> {

		private String team_query;

		public TeamsLoadTask(String team_query) {
			super();

			this.team_query = team_query;
		}

		@Override
		protected Pair<List<ACTeamMember>, List<ACTeam>> doInBackground(Void... params) {
			apiException = null;

			try {
				// An empty query is treated like null and falls back to the general roster.
				if (team_query!=null && !team_query.equals("")) {
					return MySeatApiClient.getInstanceWithTask(NationalTeamActivity.this, this).getRosterPair(GameConfig.getSeatVersion(NationalTeamActivity.this), team_query);
				} else {
					return MySeatApiClient.getInstanceWithTask(NationalTeamActivity.this, this).getRoster(GameConfig.getSeatVersion(NationalTeamActivity.this));
				}
			}
			catch (MySeatApiException e) {
				// Stored for onPostExecute, which reads it on the main thread.
				apiException = e;
			}

			return null;
		}

		@Override
	    public void onPostExecute(Pair<List<ACTeamMember>, List<ACTeam>> result) {
			// Cleared first, so onResume, retry and startLoad can start a new load afterwards.
			loadTask = null;

			if (!this.isCancelled()) {
				progressBar.setVisibility(View.GONE);

				if (apiException == null && result != null) {
					teamMembers = result.first;
					teams = result.second;
					showTeam();
				} else if (apiException != null){
					// API errors show the retry button instead of a dialog, and onRetryClick hides
					// it again when the user taps it.
					retryButton.setVisibility(View.VISIBLE);
				} else {
					new AlertDialog.Builder(NationalTeamActivity.this)
							.setTitle(getResources().getString(R.string.error_title))
							.setMessage(getResources().getString(R.string.generic_error_message))
							.setPositiveButton("OK", null)
							.show();
				}
			}
	    }

	    @Override
		public void onPreExecute() {
	    	progressBar.setVisibility(View.VISIBLE);
	    	noItemsView.setVisibility(View.GONE);
	    	// Hides the grid while loading; showTeam shows it again when there are members.
	    	athleteContainer.setVisibility(View.GONE);
		}
	}
	
	private class TeamSpinnerListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Reselecting the current team, including the selection made by showTeam, does not
			// trigger a load.
			if (selectedTeam==position)
				return;
			
			selectedTeam=position;
			//team selection changed and we need to load athletes of this team
			if (loadTask != null) {
				// The old load is cancelled, so only the newest selection's result is shown.
				loadTask.cancel(true);
			}
			loadTask = new TeamsLoadTask(String.valueOf(teams.get(position).getId()));
			loadTask.execute();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Labels are built from the teams field each time they are asked for, as the year and then the
	 * name, so the spinner follows the latest loaded list.
	 */
	private class TeamSpinnerAdapter extends ArrayAdapter<String> {
		public TeamSpinnerAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
        @Override
        public String getItem(int position) {
        	return teams.get(position).getYear() + " " + teams.get(position).getName();
        }
        
        @Override 
        public int getCount() {
        	return teams.size();
        }
    }

	/**
	 * Each grid cell gets its own listener holding that member's ACUser, which is passed under the
	 * "ac_user" extra that AthleteProfileActivity requires.
	 */
	private class AthleteClickListener implements View.OnClickListener {

		private ACUser athlete;

		public AthleteClickListener(ACUser athlete) {
			this.athlete = athlete;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(NationalTeamActivity.this, AthleteProfileActivity.class);
			intent.putExtra("ac_user", (Parcelable) athlete);
            startActivity(intent);
		}
	}
}
