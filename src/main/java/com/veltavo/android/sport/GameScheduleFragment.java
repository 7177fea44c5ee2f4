/*
 * Loads a team's events for one season in the background and shows each as a tappable scoreboard
 * row under a season spinner; picking another season starts a new load. SeasonLoadTask fills the
 * shared events and filter fields and then calls populateSchedule, which builds the rows and
 * starts a ScorePoller. Every 30 seconds the poller runs a ScoreRefreshTask that picks at most one
 * live or near-live game, fetches its score unless the cached score is completed, and refreshes
 * that game's row. The views from onCreateView must exist before either task reaches its UI
 * callbacks.
 */
package com.veltavo.android.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.cache.GameScoreCache;
import com.veltavo.android.holders.ScoreboardView;
import com.veltavo.android.model.CalendarResult;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Filter;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Score;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GameScheduleFragment extends Fragment implements Refreshable {
	public static final String TAG = GameScheduleFragment.class.getSimpleName();

	/**
	 * Events from the last successful load; ScoreRefreshTask reads this list from a background
	 * thread.
	 */
	private List<Event> events;
	/**
	 * The "season" filter from the last result, or its first filter; SeasonAdapter takes its
	 * choices from here.
	 */
	private Filter filter;
	
	/**
	 * The pending season load, or null when none is running; onPostExecute, onPause and onDestroy
	 * set it back to null.
	 */
	private SeasonLoadTask loadTask;
	
	/**
	 * An empty string means no season has been picked, so the no-argument SeasonLoadTask is used
	 * and asks for "current".
	 */
	private String selectedSeason = "";
	/**
	 * -1 means the spinner position has not been recorded yet; SeasonSelectedListener uses it to
	 * skip reloading on the first selection callback.
	 */
	private int selectedPosition = -1;

	private Spinner filterSpinner;
	
	private ViewGroup gameRows;
	private View noItemsView;
	private ProgressBar progressBar;
	private Button retryButton;

	private ViewFlipper ticketsFlipper;
	private View addToCalendarButton;

	private String tmUrl;
	private View tmBanner;
	
	private LayoutInflater inflater;
	
	private ScorePoller scorePoller;

	private MySeatApiException lastError;
	
	/**
	 * True after a successful load; onResume reloads only while this is false and no task is
	 * pending.
	 */
	private boolean loaded = false;

	private void openUrl(String url, View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(url));
		startActivity(intent);
	}
	
	private void populateSchedule() {
		SeasonAdapter adapter = new SeasonAdapter(getActivity(), R.layout.athlete_profile_spinner_item, butterknife.R.id.text);
		adapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
		this.filterSpinner.setAdapter(adapter);

		// After a reload, this puts the spinner back on the season the user picked.
		if (selectedPosition != -1) {
			this.filterSpinner.setSelection(selectedPosition);
		}
		
		// On the first load the spinner moves to the choice whose value equals the first event's
		// season. For example, with choices [a, b, c] and a first event in season b, the selection
		// becomes 1 and selectedSeason becomes b. Because selectedPosition is still -1, the
		// listener only records the position and does not load again.
		if ((this.filter != null) && (selectedPosition == -1)) {
			filterSpinner.setSelection(0);
			
			if (!events.isEmpty()) {
				String latestEvent = events.get(0).getGame().getSeasonSimple();
				for (int i=0; i<filter.getChoices().size();i++) {
					if (filter.getChoices().get(i).getValue().equals(latestEvent)) {
						selectedSeason = latestEvent;
						filterSpinner.setSelection(i);
						break;
					}
				}	
			}
		}
		
		if ((events != null) && (events.size() > 0)) {
			// Clears the rows from any earlier load so they are not shown twice.
			gameRows.removeAllViewsInLayout();

			for (int i = 0; i < events.size(); i++) {
				View singleRow = inflater.inflate(
						R.layout.scoreboard_schedule_container, gameRows, false);
				ScoreboardView scoreboardView = new ScoreboardView(getContext(),
						singleRow);
				scoreboardView.applyHighlightTheme();
				scoreboardView.setGame(events.get(i).getGame());
				scoreboardView.refresh(events.get(i).getGame());
				singleRow.setClickable(true);
				// The tag holds the row's ScoreboardView, which lets ScoreRefreshTask find a row
				// by game id.
				singleRow.setTag(scoreboardView);

				// The last row hides its divider.
				if (i == events.size() - 1) {
					View v = singleRow.findViewById(R.id.divider);
					v.setVisibility(View.GONE);
				}

				singleRow.setOnClickListener(new EventClickListener(events
						.get(i)));

				gameRows.addView(singleRow);
			}

			gameRows.setVisibility(View.VISIBLE);
			
		} else {
			// onPreExecute hid this view, so an empty result shows it again.
			noItemsView.setVisibility(View.VISIBLE);
		}

		retryButton.setVisibility(View.GONE);

		// Each load creates a new poller; the old one's callbacks are removed first.
		if (scorePoller != null) {
			scorePoller.stop();
		}
		scorePoller = new ScorePoller();
		scorePoller.start();
	}
	
	private class EventClickListener implements View.OnClickListener {
		private Event event;

		public EventClickListener(Event event) {
			super();
			this.event = event;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getContext(), EventActivity.class);
			intent.putExtra("active_event", (Parcelable) event);
			intent.putExtra("is_secondary", true);
			startActivity(intent);
		}

	}

	/**
	 * onPostExecute clears loadTask, so a retry usually builds a new no-argument task, which asks
	 * for "current" and not selectedSeason.
	 */
	private void onRetryClicked(View v) {
		retryButton.setVisibility(View.GONE);
		
		if (loadTask == null) {
			loadTask = new SeasonLoadTask();
		}

		loadTask.execute();
	}
	
	private void openTicketsWebview(View v) {
		Intent intent = new Intent(getActivity(), GenericWebviewActivity.class);
		intent.putExtra("URL", tmUrl);
		startActivity(intent);
	}

	@Override
	public void refresh() {
		Analytics.tracker.trackScreen("Schedule");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (loadTask == null) {
			if (selectedSeason.equals("")) {
				loadTask = new SeasonLoadTask();
			} else {
				loadTask = new SeasonLoadTask(selectedSeason);
			}
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.loaded = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;

		View rootView = inflater.inflate(
				R.layout.fragment_game_schedule, container, false);

		this.filterSpinner = (Spinner) rootView.findViewById(R.id.spinner);
		this.filterSpinner
				.setOnItemSelectedListener(new SeasonSelectedListener());

		this.gameRows = (ViewGroup) rootView
				.findViewById(R.id.game_rows);

		this.noItemsView = rootView.findViewById(R.id.no_items_view);
		this.progressBar = (ProgressBar) rootView
				.findViewById(R.id.progress_bar);

		this.retryButton = (Button) rootView.findViewById(R.id.btn_retry);
		Drawable unwrappedDrawable = retryButton.getCompoundDrawables()[0];
		Drawable tintedDrawable = DrawableTinter.tint(unwrappedDrawable,
				getResources().getColor(R.color.theme_primary));
		this.retryButton.setCompoundDrawablesWithIntrinsicBounds(tintedDrawable, null, null, null);
		this.retryButton.setOnClickListener(this::onRetryClicked);

		this.ticketsFlipper = (ViewFlipper) rootView.findViewById(R.id.button_tickets_schedule);
		
		// Off season shows flipper child 2 and uses the register URL. Otherwise it shows child 1
		// and uses the group id as tmUrl, and each case uses its own banner view.
		if (PrefsStore.isOffSeason()) {
			this.ticketsFlipper.setDisplayedChild(2);
			this.tmUrl = GameConfig.getRegisterUrl(getActivity());
			this.tmBanner = rootView.findViewById(R.id.tm_banner_season);
		} else {
			this.ticketsFlipper.setDisplayedChild(1);
			this.tmUrl = GameConfig.getGroupId(getActivity());
			this.tmBanner = rootView.findViewById(R.id.tm_banner_now);
		}

		tmBanner.setOnClickListener(this::openTicketsWebview);
		
		this.addToCalendarButton = rootView.findViewById(R.id.btn_add_to_calendar);

		// An empty share URL hides the add-to-calendar button.
		String addToCalendarUrl = GameConfig.getShareUrl(getActivity());
		if (!addToCalendarUrl.equals("")) {
			this.addToCalendarButton
					.setOnClickListener((v) -> openUrl(addToCalendarUrl, v));

		} else {
			this.addToCalendarButton.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute for
		// a cancelled task.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (scorePoller != null) {
			scorePoller.stop();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A paused fragment cancels its load and clears loaded, so onResume starts a new one.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
			loaded = false;
		}
		
		if (scorePoller != null) {
			scorePoller.stop();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A load that finished before the pause leaves loaded true and loadTask null, so nothing
		// reloads. A load cancelled by onPause cleared loaded, so a new one starts here.
		if (loadTask == null && !loaded) {
			if (selectedSeason.equals("")) {
				loadTask = new SeasonLoadTask();
			} else {
				loadTask = new SeasonLoadTask(selectedSeason);
			}
			loadTask.execute();

			if (retryButton != null) {
				retryButton.setVisibility(View.GONE);
			}
		}

		// Stopping first removes the pending post; start then refreshes at once and schedules the
		// next run.
		if (scorePoller != null) {
			scorePoller.stop();
			scorePoller.start();
		}
	}

	/**
	 * Ignores ArrayAdapter's own item list: items and count come from filter.getChoices(), so
	 * filter must be set before the spinner draws.
	 */
	private class SeasonAdapter extends ArrayAdapter<String> {

		public SeasonAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public String getItem(int position) {
			return filter.getChoices().get(position).getValue();
		}

		@Override
		public int getCount() {
			return filter.getChoices().size();
		}
	}

	private class SeasonSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Guards against a selection callback that arrives with no item view.
			if (view == null) {
				return;
			}
			
			Activity activity = getActivity();
			DrawableTinter.tintImageView(activity,
					(ImageView) view.findViewById(R.id.down_angle),
					R.color.theme_primary);	
			
			// For example, moving from position 0 to 2 stores the value at 2 and loads it, but
			// only if no load is running or the running one is cancelled. Otherwise the choice is
			// kept in selectedSeason without a load.
			if ((selectedPosition != position) && (selectedPosition != -1)) {
				selectedPosition = position;
				
				selectedSeason = filter.getChoices().get(position).getValue();

				if ((loadTask == null) || (loadTask.isCancelled())) {
					loadTask = new SeasonLoadTask(selectedSeason);
					loadTask.execute();
				}	
			}

			selectedPosition = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}

	}
	
	private class SeasonLoadTask extends AsyncTask<Void, Void, CalendarResult> {
		String season;

		public SeasonLoadTask() {
			this.season = "current";
		}
		
		public SeasonLoadTask(String season) {
			this.season = season;
		}

		@Override
		protected CalendarResult doInBackground(Void... args) {
			// lastError is a fragment field, reset on each run and read in onPostExecute to tell
			// an API failure from an empty result.
			lastError = null;
			CalendarResult result = null;
			
			try {
				MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getActivity(),
						this);
				// The team id is the value GameConfig.getVersionCode returns.
				long TEAM_ID = GameConfig.getVersionCode(getActivity());
				Team team = new Team(TEAM_ID);

				List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
				params.add(new Pair<String, String>("season", season));
                params.add(new Pair<String, String>("simple_seasons", "1"));
				result = apiClient.getTeamEvents(team, params);
			} catch (MySeatApiException e) {
				e.printStackTrace();
				lastError = e;
			}
			
			return result;
		}

		@Override
		public void onPostExecute(CalendarResult results) {
			// Cleared first, so a later season pick or retry can start a new task.
			loadTask = null;

			if ((isCancelled() == false)) {
				progressBar.setVisibility(View.GONE);

				if ((lastError == null) && (results != null)) {
					events = results.getEvents();
					// Defaults to the first filter, so getFilters() must not be empty. The filter
					// whose value is "season" replaces it if present.
					filter = results.getFilters().get(0);
					for (Filter f : results.getFilters()) {
						if (f.getValue().equals("season")) {
							filter = f;
							break;
						}
					}

					populateSchedule();
					loaded = true;
					
				} else if (lastError != null) {
					retryButton.setVisibility(View.VISIBLE);
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle(
									getResources().getString(R.string.error_title))
							.setMessage(
									getResources().getString(
											R.string.generic_error_message))
							.setPositiveButton("OK", null).show();
				}
			}
		}

		@Override
		public void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			noItemsView.setVisibility(View.GONE);
			gameRows.setVisibility(View.GONE);
		}

	}

	/**
	 * Reposts pollRunnable to itself every 30 seconds on a Handler bound to the thread that built
	 * the poller. stop() only removes the pending post, so a refresh task already running still
	 * finishes.
	 */
	private class ScorePoller {
		private Handler handler;

		ScorePoller() {
			handler = new Handler();
		}

		public void start() {
			// Removing the pending post first keeps repeated start() calls from running two
			// polling chains.
			handler.removeCallbacks(pollRunnable);
			pollRunnable.run();
		}

		void stop() {
			handler.removeCallbacks(pollRunnable);
		}

		private Runnable pollRunnable = new Runnable() {
			@Override
			public void run() {
				ScoreRefreshTask refreshTask = new ScoreRefreshTask(
						GameScheduleFragment.this);
				refreshTask.execute((Void) null);
				handler.postDelayed(this, 30 * 1000);
			}
		};
	}

	/**
	 * Static, holding only a weak reference, so a running refresh does not keep the fragment
	 * alive.
	 */
	private static class ScoreRefreshTask
			extends AsyncTask<Void, Void, Void> {
		private Game nextGame;
		private WeakReference<GameScheduleFragment> fragmentRef;

		ScoreRefreshTask(GameScheduleFragment fragment) {
			fragmentRef = new WeakReference<GameScheduleFragment>(fragment);
		}

		@Override
		protected Void doInBackground(Void... params) {
			nextGame = null;

			// No break here, so when several games are in progress the last one in the list is
			// chosen.
			for (Event event : fragmentRef.get().events) {
				Score score = event.getGame().getScore();
				if (score.getState() == Score.GAME_IN_PROGRESS) {
					nextGame = event.getGame();
				}
			}

			if (nextGame == null) {
				// Otherwise the first game whose start time is within a window from 4 hours before
				// to 8 hours after is chosen. For example, a 19:00 start matches from 15:00 until
				// 03:00 the next day.
				for (Event event : fragmentRef.get().events) {
					Calendar start = Calendar.getInstance();
					start.setTime(event.getGame().getDatetime());
					start.add(Calendar.HOUR, -4);
					Date startDate = start.getTime();

					Calendar end = Calendar.getInstance();
					end.setTime(event.getGame().getDatetime());
					end.add(Calendar.HOUR, 8);
					Date endDate = end.getTime();

					Date now = new Date();

					if (startDate.before(now) && endDate.after(now)) {
						nextGame = event.getGame();
						break;
					}
				}
			}

			if (nextGame != null) {
				// A chosen game whose away team is named "special" is not refreshed at all.
				if (nextGame.getAwayTeam().getName().equals("special")) {
					return null;
				}
			}

			try {
				// A fetch happens only when a game was chosen and its cached score, if any, is not
				// completed.
				boolean needsRefresh = (nextGame != null);
				if (nextGame != null && GameScoreCache.getInstance().isScoreCached(
						nextGame.getId())) {
					if ((GameScoreCache.getInstance().getScore(nextGame.getId())
							.getState() == Score.GAME_COMPLETED)) {
						needsRefresh = false;
					}
				}

				if (needsRefresh) {
					Score score = null;

					MySeatApiClient apiClient = MySeatApiClient
							.getInstanceWithTask(fragmentRef.get().getContext(),
									this);
					score = apiClient.getScore(nextGame);

					if ((score != null) && (nextGame != null)) {
						GameScoreCache.getInstance().putScore(nextGame.getId(),
								score);
					}

				}

			} catch (MySeatApiException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			GameScheduleFragment fragment = fragmentRef.get();
			// Stops if the fragment has been collected or detached, since the rows belong to it.
			if (fragment == null || fragment.isDetached()) {
				return;
			}

			if (nextGame != null) {
				for (int i = 0; i < fragment.gameRows.getChildCount(); i++) {
					if (fragment.gameRows.getChildAt(i).getTag() instanceof ScoreboardView) {
						ScoreboardView v = (ScoreboardView) fragment.gameRows
								.getChildAt(i).getTag();
						// Only the row whose game id matches is refreshed; the loop stops at the
						// first match.
						if (v.getGame().getId() == nextGame.getId()) {
							v.refresh(nextGame);
							break;
						}
					}
				}

			}

		}

	}

}
