/*
 * Shows one player's profile and statistics. onCreate reads a RosterPlayer from the launching
 * intent, fills the profile views from it, then requests the player's season and game-by-game
 * statistics as JSON. When the response arrives, the success callback picks one season entry per
 * stat category, then calls addExtraStats, buildSeasonTables, setupSeasonSpinner and
 * populateGameLogTables in that order; all four read the parsed JSON kept in fields.
 * setupSeasonSpinner fills the game-log arrays and selectedSeason, so populateGameLogTables has
 * rows to show only after it has run, and each spinner pick reruns populateGameLogTables against
 * the same arrays. Two tab buttons switch between the profile container and the stats containers.
 */
package com.veltavo.android.sport;

import androidx.appcompat.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.model.JsonResponseListener;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity showing specific details about the player. Information includes
 * Stats, Number, Name, Position, Height, Weight, Age, Birthplace,
 * School, Bio, Stats, Game Logs and possibly pictures.
 */
public class PlayerActivity extends AppCompatActivity {
	// Constants
	public static final String TAG = PlayerActivity.class.getSimpleName();
	
	// Data
	private RosterPlayer player;
	/**
	 * The "seasons" object from the response, keyed by category (rushing, defence, receiving,
	 * passing, punts, field_goals), each holding an array of per-season entries; null until a
	 * request succeeds.
	 */
	private JSONObject seasonStats;
	/**
	 * The "game_by_game" object from the same response, keyed by the same categories, each holding
	 * an array of per-game entries tagged with their season.
	 */
	private JSONObject gameStats;
	/**
	 * One entry per category for the summary rows: the entry for the current calendar year if
	 * present, otherwise the array's last entry; each stays null when its category is absent or
	 * its array is empty.
	 */
	private JSONObject rushingSeason;
	private JSONObject defenceSeason;
	private JSONObject receivingSeason;
	private JSONObject passingSeason;
	private JSONObject puntsSeason;
	private JSONObject fieldGoalsSeason;
	/**
	 * Distinct season values found across all game logs, sorted newest first by
	 * setupSeasonSpinner; this list backs the spinner adapter.
	 */
	private List<String> seasons;
	/**
	 * Per-category game arrays, assigned only in setupSeasonSpinner; while one is null,
	 * populateGameLogTables skips that table.
	 */
	private JSONArray gameRushingLog;
	private JSONArray gameDefenceLog;
	private JSONArray gameReceivingLog;
	private JSONArray gamePassingLog;
	private JSONArray gamePuntsLog;
	private JSONArray gameFieldGoalsLog;
	/**
	 * The season whose games the logs show, compared as a string with each entry's integer season;
	 * the empty starting value matches no entry, so no game rows appear until setupSeasonSpinner
	 * picks the newest season.
	 */
	private String selectedSeason = "";
	
	// Views
	private TextView playerNumber;
	private TextView playerName;
	private TextView playerPosition;
	private TextView playerHeight;
	private TextView playerWeight;
	private TextView playerAge;
	private TextView playerBirthPlace;
	private TextView playerSchool;
	private TextView playerBio;
	private TextView natIntView;
	private ImageView playerPicture;
	private ViewGroup extraStatsContainer;
	private View profileContainer;
	private ViewGroup statsContainer;
	private ViewGroup gameStatsContainer;
	private View gameByGameContainer;
	private TextView profileButton;
	private TextView statsButton;

	/**
	 * Each section view from the layout holds a label and a TableLayout; populateGameLogTables
	 * hides all six first and shows only those that receive game rows.
	 */
	private View rushingTableView;
	private View defenceTableView;
	private View receivingTableView;
	private View passingTableView;
	private View puntsTableView;
	private View fieldGoalsTableView;
	/**
	 * Builders bound to each section's TableLayout in onCreate and reused every time the selected
	 * season changes.
	 */
	private BoxScoreTable rushingTableBuilder;
	private BoxScoreTable defenceTableBuilder;
	private BoxScoreTable receivingTableBuilder;
	private BoxScoreTable passingTableBuilder;
	private BoxScoreTable puntsTableBuilder;
	private BoxScoreTable fieldGoalsTableBuilder;
	
	/**
	 * Looked up only once at least one season exists in the game logs.
	 */
	private Spinner seasonSpinner;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lock screen to portrait on all but tablets
        if (!getResources().getBoolean(R.bool.isTablet))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.activity_player);
    	Analytics.tracker.trackScreen("Player");

        // The action bar can be null when the theme provides none, which is why both uses are
        // guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        	actionBar.setDisplayHomeAsUpEnabled(true);
        
        // The caller must supply a parcelable under the "player" key; the title and bindPlayerInfo
        // dereference it with no null check.
        player = getIntent().getParcelableExtra("player");
        
        // Get references to all the text views
        playerNumber = (TextView)findViewById(R.id.player_number);
        playerName = (TextView)findViewById(R.id.player_name);
        playerPosition = (TextView)findViewById(R.id.player_position);
        playerHeight = (TextView)findViewById(R.id.player_height);
        playerWeight = (TextView)findViewById(R.id.player_weight);
        playerAge = (TextView)findViewById(R.id.player_age);
        playerBirthPlace = (TextView)findViewById(R.id.player_birth_place);
        playerSchool = (TextView)findViewById(R.id.player_school);
        playerBio = (TextView)findViewById(R.id.player_bio);
        natIntView = (TextView)findViewById(R.id.player_nat_int);
        playerPicture = (ImageView)findViewById(R.id.player_picture);
        extraStatsContainer = (ViewGroup)findViewById(R.id.player_extra_stats);
        profileContainer = findViewById(R.id.profile_container);
        
        // Get references to all the player stat table views
        statsContainer = (ViewGroup)findViewById(R.id.stats_container);
        gameStatsContainer = (ViewGroup)findViewById(R.id.game_stats_container);
        gameByGameContainer = findViewById(R.id.game_by_game_container);
        
        // Each game-log section repeats one pattern: find the included view, set its heading, and
        // wrap its inner TableLayout in a BoxScoreTable for later setRows calls.
        rushingTableView = findViewById(R.id.stats_table_rushing);
        ((TextView)rushingTableView.findViewById(R.id.label)).setText("RUSHING");
        rushingTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)rushingTableView.findViewById(R.id.table));

        defenceTableView = findViewById(R.id.stats_table_defence);
        ((TextView)defenceTableView.findViewById(R.id.label)).setText("DEFENCE");
        defenceTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)defenceTableView.findViewById(R.id.table));

        receivingTableView = findViewById(R.id.stats_table_receiving);
        ((TextView)receivingTableView.findViewById(R.id.label)).setText("RECEIVING");
        receivingTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)receivingTableView.findViewById(R.id.table));

        passingTableView = findViewById(R.id.stats_table_passing);
        ((TextView)passingTableView.findViewById(R.id.label)).setText("PASSING");
        passingTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)passingTableView.findViewById(R.id.table));

        puntsTableView = findViewById(R.id.stats_table_punts);
        ((TextView)puntsTableView.findViewById(R.id.label)).setText("PUNTS");
        puntsTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)puntsTableView.findViewById(R.id.table));

        fieldGoalsTableView = findViewById(R.id.stats_table_field_goals);
        ((TextView)fieldGoalsTableView.findViewById(R.id.label)).setText("FIELD GOALS");
        fieldGoalsTableBuilder = new BoxScoreTable(this, getLayoutInflater(), (TableLayout)fieldGoalsTableView.findViewById(R.id.table));
        
        profileButton = (TextView)findViewById(R.id.btn_profile);
        // Tab switching is wired here; neither handler runs at startup, so the initial visibility
        // of the containers comes from the layout.
        profileButton.setOnClickListener((view) -> showProfileTab(view));
        statsButton = (TextView)findViewById(R.id.btn_stats);
        statsButton.setOnClickListener((view) -> showStatsTab(view));
        
        // The activity title uses the upper-cased full name, while the action bar title set at the
        // end of onCreate keeps the original case and is applied last.
        setTitle((player.getFirstName() + " " + player.getLastName()).toUpperCase(Locale.US));
        ActionBarStyler.styleTitle(this);
        
        // Profile fields bind synchronously from the parcel; statistics arrive later through the
        // network callback, after onCreate has returned.
        bindPlayerInfo();
        loadPlayerStats();
        
        if (actionBar != null)
	        actionBar.setTitle(player.getFirstName() + " " + player.getLastName());
    }
	
	/**
	 * Copies the parcelled player's fields into the profile views, formatting each one; the name,
	 * position, birth city and short state must be non-null because each is upper-cased with no
	 * check.
	 */
	private void bindPlayerInfo() {
		// Load the player's picture, or show the silhouette when there is no image URL
        if (player.getImageUrl() != null) {
        	// The silhouette is the placeholder until the circular image finishes loading, and the
        	// view is made visible on both paths.
        	Picasso.get().load(player.getImageUrlCirc())
					.placeholder(R.drawable.player_silhouette)
				.into(playerPicture);
            playerPicture.setVisibility(View.VISIBLE);
        } else {
        	Picasso.get().load(R.drawable.player_silhouette).into(playerPicture);
            playerPicture.setVisibility(View.VISIBLE);
        }
		
		String numberStr = "#" + player.getNumber();
		playerNumber.setText(numberStr);
		
		String nameStr = (player.getFirstName().toUpperCase(Locale.US) + " " + player.getLastName().toUpperCase(Locale.US));
		playerName.setText(nameStr);
        
		String positionStr = player.getPositionFull().toUpperCase(Locale.US);
		playerPosition.setText(positionStr);
		
		// Height is treated as total inches and split into feet and the inches left over, e.g. 74
		// gives 74/12 = 6 and 74%12 = 2, shown as 6'2 with no inch mark.
		String heightStr = player.getHeight()/12 + "'" + (player.getHeight()%12);
		playerHeight.setText(heightStr);
		
		String weightStr = player.getWeight() + "lbs";
		playerWeight.setText(weightStr);
		
		// Shows the raw birth-date string followed by the years DateUtils computes from it, in
		// parentheses.
		String ageStr = player.getBirthDate() + " (" + DateUtils.yearsSinceParsed(player.getBirthDate()) + ")";
		playerAge.setText(ageStr);
		
		String birthStr = player.getBirthCity().toUpperCase(Locale.US) + ", " + player.getBirthStateShort().toUpperCase(Locale.US);
		playerBirthPlace.setText(birthStr);
		
		// School is hidden when null or when it equals the four-letter string "null"; any other
		// value is shown upper-cased.
		if (player.getSchool() != null && !player.getSchool().equals("null")) {
			String schoolStr = player.getSchool().toUpperCase(Locale.US);
			playerSchool.setText(schoolStr);
		} else
			playerSchool.setVisibility(View.GONE);
		
		// Bio text is parsed as HTML so its markup renders; when the bio is null the view keeps
		// whatever text the layout gives it.
		if (player.getBio() != null)
			playerBio.setText(Html.fromHtml(player.getBio()));
		
		// The import flag chooses between the INT and NAT labels.
		if (player.isImport())
			natIntView.setText("INT");
		else
			natIntView.setText("NAT");
	}
	
	/**
	 * Requests the player's seasons and game-by-game statistics in one call and, on success, fills
	 * every stats section. A central id of zero skips the request entirely, so the stats sections
	 * stay as the layout defines them.
	 */
	private void loadPlayerStats() {
		if (player.getCflCentralId() != 0) {
			MySeatApiClient.getInstance(this).fetchJson("https://api.cfl.ca/v1/players/" + player.getCflCentralId() + "?include=seasons,game_by_game&key=YOUR_API_KEY", new JsonResponseListener() {
	            @Override
	            public void onSuccess(JSONObject result) {
					try {
						// The response can arrive after the activity is destroyed; skipping then
						// keeps the callback from touching views that no longer belong to a live
						// screen.
						if (!isDestroyed()) {
							JSONArray data = result.getJSONArray("data");
							// Only the first element of "data" is read; a missing key or an empty
							// array throws JSONException, which jumps to the catch and skips every
							// builder call below.
							seasonStats = result.getJSONArray("data").getJSONObject(0).getJSONObject("seasons");
							gameStats = result.getJSONArray("data").getJSONObject(0).getJSONObject("game_by_game");
							
							// The current calendar year decides which season entry feeds the
							// summary rows in addExtraStats.
							Calendar calendar = Calendar.getInstance();
							int currentYear = calendar.get(Calendar.YEAR);
							
							// Scan for the current year's entry and, when none matches, fall back
							// to the last entry; e.g. entries for 2019 and 2020, viewed in a year
							// with no entry, give the 2020 entry.
							if (seasonStats.has("rushing")) {
								data = seasonStats.getJSONArray("rushing");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										rushingSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (rushingSeason == null && data.length() > 0)
									rushingSeason = data.getJSONObject(data.length()-1);
							}
							
							// The same current-year-or-last rule repeats for each remaining
							// category, each writing its own field.
							if (seasonStats.has("defence")) {
								data = seasonStats.getJSONArray("defence");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										defenceSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (defenceSeason == null && data.length() > 0)
									defenceSeason = data.getJSONObject(data.length()-1);
							}
							
							if (seasonStats.has("receiving")) {
								data = seasonStats.getJSONArray("receiving");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										receivingSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (receivingSeason == null && data.length() > 0)
									receivingSeason = data.getJSONObject(data.length()-1);
							}
							
							if (seasonStats.has("passing")) {
								data = seasonStats.getJSONArray("passing");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										passingSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (passingSeason == null && data.length() > 0)
									passingSeason = data.getJSONObject(data.length()-1);
							}
							
							if (seasonStats.has("punts")) {
								data = seasonStats.getJSONArray("punts");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										puntsSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (puntsSeason == null && data.length() > 0)
									puntsSeason = data.getJSONObject(data.length()-1);
							}
							
							if (seasonStats.has("field_goals")) {
								data = seasonStats.getJSONArray("field_goals");
								for (int i = 0; i < data.length(); i++) {
									if (data.getJSONObject(i).getInt("season") == currentYear) {
										fieldGoalsSeason = data.getJSONObject(i);
										break;
									}
								}
								
								if (fieldGoalsSeason == null && data.length() > 0)
									fieldGoalsSeason = data.getJSONObject(data.length()-1);
							}
							
							// Order matters: setupSeasonSpinner assigns the game-log arrays and
							// selectedSeason, so populateGameLogTables must follow it to find any
							// rows.
							addExtraStats();
							buildSeasonTables();
							setupSeasonSpinner();
							populateGameLogTables();
						}
					} catch (JSONException e) {
						// A parse failure here only prints the stack trace; sections filled before
						// the failure stay on screen.
						e.printStackTrace();
					}
				}
	            
	            @Override
	            public void onError(MySeatApiException error) {
	    			// Network or API errors are only logged, so the stats sections stay as the
	    			// layout left them.
	    			Log.e(TAG, error.getMessage());
	            }
	        });
		}
	}
	
	/**
	 * Marks the profile tab pressed and the stats tab released, then shows the profile container
	 * and hides both stats containers; showStatsTab is its exact mirror, so a change to one needs
	 * the matching change in the other.
	 */
	private void showProfileTab(View view) {
		profileButton.setBackgroundResource(R.drawable.white_tab_left_pressed);
		profileButton.setTextColor(getResources().getColor(R.color.white));
		statsButton.setBackgroundResource(R.drawable.white_tab_right);
		statsButton.setTextColor(getResources().getColor(R.color.theme_primary));
		statsContainer.setVisibility(View.GONE);
		gameByGameContainer.setVisibility(View.GONE);
		profileContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirror of showProfileTab: stats tab pressed, season statistics and game log visible, profile
	 * hidden.
	 */
	private void showStatsTab(View view) {
		profileButton.setBackgroundResource(R.drawable.white_tab_left);
		profileButton.setTextColor(getResources().getColor(R.color.theme_primary));
		statsButton.setBackgroundResource(R.drawable.white_tab_right_pressed);
		statsButton.setTextColor(getResources().getColor(R.color.white));
		statsContainer.setVisibility(View.VISIBLE);
		gameByGameContainer.setVisibility(View.VISIBLE);
		profileContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Adds four summary rows under the profile, chosen by position from the season entries picked
	 * in the success callback; positions without a branch, or whose entry is null, get no rows. A
	 * JSONException from a missing field stops the remaining rows, but rows already added stay.
	 */
	private void addExtraStats() {
		try {
			// The pattern keeps at most one decimal, e.g. 4523 punt yards over 100 punts gives
			// 45.23, shown as 45.2.
			DecimalFormat df = new DecimalFormat("#.#");
			// Running backs and fullbacks show rushing totals; their average is printed as the raw
			// double, not through the formatter.
			if ((player.getPosition().equals("RB") || player.getPosition().equals("FB")) && rushingSeason != null) {
				addStatRow(getResources().getString(R.string.player_rushes), String.valueOf(rushingSeason.getInt("rush_attempts")));
				addStatRow(getResources().getString(R.string.player_yards), String.valueOf(rushingSeason.getInt("rush_yards")));
				addStatRow(getResources().getString(R.string.player_touchdowns), String.valueOf(rushingSeason.getInt("rush_touchdowns")));
				addStatRow(getResources().getString(R.string.player_average), String.valueOf(rushingSeason.getDouble("rush_average")));
			} else if ((player.getPosition().equals("DT") || player.getPosition().equals("LB") || player.getPosition().equals("DB") || player.getPosition().equals("DE") || player.getPosition().equals("S") || player.getPosition().equals("CB")) && defenceSeason != null) {
				addStatRow(getResources().getString(R.string.player_defensive_tackles), String.valueOf(defenceSeason.getInt("tackles_defensive")));
				addStatRow(getResources().getString(R.string.player_special_teams_tackles), String.valueOf(defenceSeason.getInt("tackles_specialteams")));
				addStatRow(getResources().getString(R.string.player_interceptions), String.valueOf(defenceSeason.getInt("interceptions_made")));
				addStatRow(getResources().getString(R.string.player_sacks), String.valueOf(defenceSeason.getInt("sacks_qb_made")));
			} else if ((player.getPosition().equals("WR") || player.getPosition().equals("SB")) && receivingSeason != null) {
				addStatRow(getResources().getString(R.string.player_receptions), String.valueOf(receivingSeason.getInt("receive_caught")));
				addStatRow(getResources().getString(R.string.player_yards), String.valueOf(receivingSeason.getInt("receive_yards")));
				addStatRow(getResources().getString(R.string.player_touchdowns), String.valueOf(receivingSeason.getInt("receive_touchdowns")));
				addStatRow(getResources().getString(R.string.player_average), String.valueOf(receivingSeason.getDouble("receive_average")));
			} else if (player.getPosition().equals("QB") && passingSeason != null) {
				addStatRow(getResources().getString(R.string.player_completions), String.valueOf(passingSeason.getInt("pass_completions")));
				addStatRow(getResources().getString(R.string.player_attempts), String.valueOf(passingSeason.getInt("pass_attempts")));
				addStatRow(getResources().getString(R.string.player_yards), String.valueOf(passingSeason.getInt("pass_net_yards")));
				addStatRow(getResources().getString(R.string.player_touchdowns), String.valueOf(passingSeason.getInt("pass_touchdowns")));
			} else if ((player.getPosition().equals("P") || player.getPosition().equals("K")) && puntsSeason != null && fieldGoalsSeason != null) {
				// Average punt distance is gross punt yards divided by punts, with zero when there
				// were no punts so nothing is divided by zero.
				double avg = puntsSeason.getDouble("punts") > 0 ? puntsSeason.getDouble("punts_yards") / puntsSeason.getDouble("punts") : 0;
				
				addStatRow(getResources().getString(R.string.player_field_goal_attempts), String.valueOf(fieldGoalsSeason.getInt("field_goals_attempts")));
				addStatRow(getResources().getString(R.string.player_field_goals_made), String.valueOf(fieldGoalsSeason.getInt("field_goals_made")));
				addStatRow(getResources().getString(R.string.player_punts), String.valueOf(puntsSeason.getInt("punts")));
				addStatRow(getResources().getString(R.string.player_punting_average), df.format(avg));
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * Inflates one name/value row. Passing the container with attachToRoot false gives the row the
	 * container's layout params, and the explicit addView appends it after any rows already
	 * present, so rows pile up in call order.
	 */
	private void addStatRow(String name, String value) {
		View item = getLayoutInflater().inflate(R.layout.row_player_extra_stat, extraStatsContainer, false);
		TextView labelView = (TextView)item.findViewById(R.id.name);
		TextView valueView = (TextView)item.findViewById(R.id.value);
		
		labelView.setText(name);
		valueView.setText(value);
		
		extraStatsContainer.addView(item);
	}
	
	/**
	 * Rebuilds the six game-by-game tables for selectedSeason. Every table is hidden first, then
	 * each category with a non-empty log gets a header row plus one row per game whose season
	 * matches; a table is shown only when at least one game row follows the header. Runs after
	 * setupSeasonSpinner and again on each spinner selection.
	 */
	private void populateGameLogTables() {
		// Hiding all of them first stops a table that was visible for the previous season from
		// staying visible when the new season has no games in that category.
		rushingTableView.setVisibility(View.GONE);
		defenceTableView.setVisibility(View.GONE);
		receivingTableView.setVisibility(View.GONE);
		passingTableView.setVisibility(View.GONE);
		puntsTableView.setVisibility(View.GONE);
		fieldGoalsTableView.setVisibility(View.GONE);
		
		DecimalFormat df = new DecimalFormat("#.#");
		
		if (gameRushingLog != null && gameRushingLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("CAR");
			rowData.add("YDS");
			rowData.add("TDS");
			rowData.add("AVG");
			rowData.add("LG");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gameRushingLog.length(); i++) {
					JSONObject item = gameRushingLog.getJSONObject(i);
					// Games from other seasons are skipped; the match is on strings, e.g.
					// selectedSeason "2021" matches an integer season of 2021.
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("rush_attempts")));
					rowData.add(String.valueOf(item.getInt("rush_yards")));
					rowData.add(String.valueOf(item.getInt("rush_touchdowns")));
					rowData.add(df.format(item.getDouble("rush_average")));
					rowData.add(String.valueOf(item.getInt("rush_long")));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				// A size above one means at least one game row besides the header; otherwise the
				// table stays hidden and its builder keeps its earlier rows.
				if (rows.size() > 1) {
					rushingTableBuilder.setRows(rows);
					rushingTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		// Defence repeats the rushing pattern with tackle, sack, interception,
		// interception-touchdown and forced-fumble columns.
		if (gameDefenceLog != null && gameDefenceLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("DT");
			rowData.add("ST");
			rowData.add("SACKS");
			rowData.add("INT");
			rowData.add("TD");
			rowData.add("FF");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gameDefenceLog.length(); i++) {
					JSONObject item = gameDefenceLog.getJSONObject(i);
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("tackles_defensive")));
					rowData.add(String.valueOf(item.getInt("tackles_specialteams")));
					rowData.add(String.valueOf(item.getInt("sacks_qb_made")));
					rowData.add(String.valueOf(item.getInt("interceptions_made")));
					rowData.add(String.valueOf(item.getInt("interceptions_touchdowns")));
					rowData.add(String.valueOf(item.getInt("fumbles_forced")));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				if (rows.size() > 1) {
					defenceTableBuilder.setRows(rows);
					defenceTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		// Receiving repeats the rushing pattern with catches in place of carries; its average goes
		// through the one-decimal formatter.
		if (gameReceivingLog != null && gameReceivingLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("REC");
			rowData.add("YDS");
			rowData.add("TDS");
			rowData.add("AVG");
			rowData.add("LG");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gameReceivingLog.length(); i++) {
					JSONObject item = gameReceivingLog.getJSONObject(i);
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("receive_caught")));
					rowData.add(String.valueOf(item.getInt("receive_yards")));
					rowData.add(String.valueOf(item.getInt("receive_touchdowns")));
					rowData.add(df.format(item.getDouble("receive_average")));
					rowData.add(String.valueOf(item.getInt("receive_long")));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				if (rows.size() > 1) {
					receivingTableBuilder.setRows(rows);
					receivingTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		if (gamePassingLog != null && gamePassingLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			double avg;
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("COMP");
			rowData.add("ATT");
			rowData.add("YDS");
			rowData.add("TDS");
			rowData.add("INT");
			rowData.add("AVG");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gamePassingLog.length(); i++) {
					JSONObject item = gamePassingLog.getJSONObject(i);
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					// Yards per attempt uses net passing yards, with zero when there were no
					// attempts; e.g. 250 yards on 30 attempts gives 8.33, shown as 8.3.
					avg = item.getInt("pass_attempts") > 0 ? ((double)item.getInt("pass_net_yards")) / item.getInt("pass_attempts") : 0;
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("pass_completions")));
					rowData.add(String.valueOf(item.getInt("pass_attempts")));
					rowData.add(String.valueOf(item.getInt("pass_net_yards")));
					rowData.add(String.valueOf(item.getInt("pass_touchdowns")));
					rowData.add(String.valueOf(item.getInt("pass_interceptions")));
					rowData.add(df.format(avg));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				if (rows.size() > 1) {
					passingTableBuilder.setRows(rows);
					passingTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		if (gamePuntsLog != null && gamePuntsLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			double avg;
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("NO");
			rowData.add("NET YDS");
			rowData.add("GROSS YDS");
			rowData.add("AVG");
			rowData.add("LG");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gamePuntsLog.length(); i++) {
					JSONObject item = gamePuntsLog.getJSONObject(i);
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					// The per-game punting average divides net punt yards, while the season table
					// divides gross yards; e.g. 180 net yards on 4 punts gives 45.
					avg = item.getInt("punts") > 0 ? ((double)item.getInt("punts_net_yards")) / item.getInt("punts") : 0;
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("punts")));
					rowData.add(String.valueOf(item.getInt("punts_net_yards")));
					rowData.add(String.valueOf(item.getInt("punts_yards")));
					rowData.add(df.format(avg));
					rowData.add(String.valueOf(item.getInt("punts_long")));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				if (rows.size() > 1) {
					puntsTableBuilder.setRows(rows);
					puntsTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		if (gameFieldGoalsLog != null && gameFieldGoalsLog.length() > 0) {
			List<BoxScoreTable.Row> rows = new ArrayList<>();
			int points;
			
			// Add the label row
			List<String> rowData = new ArrayList<>();
			rowData.add("DATE");
			rowData.add("WEEK");
			rowData.add("OPP");
			rowData.add("FGM");
			rowData.add("FGA");
			rowData.add("XPM");
			rowData.add("XPA");
			rowData.add("PTS");
			rows.add(new BoxScoreTable.Row(rowData));
			
			try {
				for (int i = 0; i < gameFieldGoalsLog.length(); i++) {
					JSONObject item = gameFieldGoalsLog.getJSONObject(i);
					if (!selectedSeason.equals(String.valueOf(item.getInt("season"))))
						continue;
					
					// Points count three per field goal made plus one per extra point made, e.g. 2
					// field goals and 3 extra points give 9.
					points = (item.getInt("field_goals_made")*3) + item.getInt("extra_point_made");
					
					rowData = new ArrayList<>();
					rowData.add(item.getString("game_date"));
					rowData.add(String.valueOf(item.getInt("week")));
					rowData.add(item.getString("opponent_team_abbreviation"));
					rowData.add(String.valueOf(item.getInt("field_goals_made")));
					rowData.add(String.valueOf(item.getInt("field_goals_attempts")));
					rowData.add(String.valueOf(item.getInt("extra_point_made")));
					rowData.add(String.valueOf(item.getInt("extra_point_attempts")));
					rowData.add(String.valueOf(points));
					rows.add(new BoxScoreTable.Row(rowData));
				}
				
				if (rows.size() > 1) {
					fieldGoalsTableBuilder.setRows(rows);
					fieldGoalsTableView.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * Builds the career tables, with one row per season entry, in an order chosen by position,
	 * inflating each section fresh into statsContainer. A null seasonStats returns before anything
	 * is added; positions not listed in the switch get no tables.
	 */
	private void buildSeasonTables() {
		if (seasonStats == null)
			return;
		
		List<String> configuredStats = new ArrayList<>();
		
		// Get the tables the player has stats for to display based on their position
		switch(player.getPosition()) {
			case "DT":
			case "LB":
			case "DB":
			case "DE":
			case "S":
			case "CB":
			case "OL":
				configuredStats.add("defence");
				break;
			case "WR":
			case "SB":
			case "FB":
			case "RB":
				if (player.getPosition().equals("WR") || player.getPosition().equals("SB")) {
					configuredStats.add("receiving");
					configuredStats.add("rushing");
				} else {
					configuredStats.add("rushing");
					configuredStats.add("receiving");
				}
				break;
			case "QB":
				configuredStats.add("passing");
				configuredStats.add("rushing");
				break;
			case "K":
			case "P":
				// The configured names punting and kicking differ from their JSON keys, punts and
				// field_goals; the branches below do the mapping.
				configuredStats.add("punting");
				configuredStats.add("kicking");
				break;
		}
		
		DecimalFormat df = new DecimalFormat("#.#");
		View item;
		TableLayout table;
		TextView label;
		TextView noItemsView;
		List<BoxScoreTable.Row> rows;
		List<String> rowData;
		BoxScoreTable builder;
		double avg;
		int points;
		
		// A section is inflated for every configured name but added to statsContainer only when
		// seasonStats has the matching key.
		for (String configuredStat : configuredStats) {
			item = getLayoutInflater().inflate(R.layout.table_stats, statsContainer, false);
			table = (TableLayout)item.findViewById(R.id.table);
			label = (TextView)item.findViewById(R.id.label);
			noItemsView = (TextView)item.findViewById(R.id.no_items_view);
			
			builder = new BoxScoreTable(this, getLayoutInflater(), table);
			rows = new ArrayList<>();
			
			// Create the rushing table if it's the current stat being created
			if (configuredStat.equals("rushing") && seasonStats.has("rushing")) {
				label.setText("RUSHING");
				
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("CAR");
				rowData.add("YDS");
				rowData.add("TDS");
				rowData.add("AVG");
				rowData.add("LG");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					// Walks the array from last element to first, so rows appear in the reverse of
					// the response order.
					for (int i = (seasonStats.getJSONArray("rushing").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("rushing").getJSONObject(i);
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("rush_attempts")));
						rowData.add(String.valueOf(rowItem.getInt("rush_yards")));
						rowData.add(String.valueOf(rowItem.getInt("rush_touchdowns")));
						// The season rushing average is printed as the raw double, unlike the
						// formatted averages in the passing and punting tables.
						rowData.add(String.valueOf(rowItem.getDouble("rush_average")));
						rowData.add(String.valueOf(rowItem.getInt("rush_long")));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					// An empty array leaves only the header row, and the no-stats message is shown
					// as well.
					if (seasonStats.getJSONArray("rushing").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				// The section is attached to the container before setRows fills its table.
				statsContainer.addView(item);
				builder.setRows(rows);
			} else if (configuredStat.equals("receiving") && seasonStats.has("receiving")) {
				label.setText("RECEIVING");
				
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("REC");
				rowData.add("YDS");
				rowData.add("TDS");
				rowData.add("AVG");
				rowData.add("LG");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					for (int i = (seasonStats.getJSONArray("receiving").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("receiving").getJSONObject(i);
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("receive_caught")));
						rowData.add(String.valueOf(rowItem.getInt("receive_yards")));
						rowData.add(String.valueOf(rowItem.getInt("receive_touchdowns")));
						rowData.add(String.valueOf(rowItem.getDouble("receive_average")));
						rowData.add(String.valueOf(rowItem.getInt("receive_long")));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					if (seasonStats.getJSONArray("receiving").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				statsContainer.addView(item);
				builder.setRows(rows);
			} else if (configuredStat.equals("defence") && seasonStats.has("defence")) {
				label.setText("DEFENCE");
				
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("DT");
				rowData.add("ST");
				rowData.add("SACKS");
				rowData.add("INT");
				rowData.add("TD");
				rowData.add("FF");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					for (int i = (seasonStats.getJSONArray("defence").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("defence").getJSONObject(i);
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("tackles_defensive")));
						rowData.add(String.valueOf(rowItem.getInt("tackles_specialteams")));
						rowData.add(String.valueOf(rowItem.getInt("sacks_qb_made")));
						rowData.add(String.valueOf(rowItem.getInt("interceptions_made")));
						rowData.add(String.valueOf(rowItem.getInt("interceptions_touchdowns")));
						rowData.add(String.valueOf(rowItem.getInt("fumbles_forced")));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					if (seasonStats.getJSONArray("defence").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				statsContainer.addView(item);
				builder.setRows(rows);
			} else if (configuredStat.equals("passing") && seasonStats.has("passing")) {
				label.setText("PASSING");
				
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("COMP");
				rowData.add("ATT");
				rowData.add("YDS");
				rowData.add("TDS");
				rowData.add("INT");
				rowData.add("AVG");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					for (int i = (seasonStats.getJSONArray("passing").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("passing").getJSONObject(i);
						
						// Season passing average is net yards per attempt, formatted to one
						// decimal, and zero when there were no attempts.
						avg = rowItem.getInt("pass_attempts") > 0 ? ((double)rowItem.getInt("pass_net_yards")) / rowItem.getInt("pass_attempts") : 0;
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("pass_completions")));
						rowData.add(String.valueOf(rowItem.getInt("pass_attempts")));
						rowData.add(String.valueOf(rowItem.getInt("pass_net_yards")));
						rowData.add(String.valueOf(rowItem.getInt("pass_touchdowns")));
						rowData.add(String.valueOf(rowItem.getInt("pass_interceptions")));
						rowData.add(df.format(avg));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					if (seasonStats.getJSONArray("passing").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				statsContainer.addView(item);
				builder.setRows(rows);
			} else if (configuredStat.equals("punting") && seasonStats.has("punts")) {
				label.setText("PUNTING");
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("NO");
				rowData.add("NET YDS");
				rowData.add("GROSS YDS");
				rowData.add("AVG");
				rowData.add("LG");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					for (int i = (seasonStats.getJSONArray("punts").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("punts").getJSONObject(i);
						
						// Season punting average divides gross punt yards by punts, e.g. 4500
						// yards on 100 punts gives 45.
						avg = rowItem.getInt("punts") > 0 ? ((double)rowItem.getInt("punts_yards")) / rowItem.getInt("punts") : 0;
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("punts")));
						rowData.add(String.valueOf(rowItem.getInt("punts_net_yards")));
						rowData.add(String.valueOf(rowItem.getInt("punts_yards")));
						rowData.add(df.format(avg));
						rowData.add(String.valueOf(rowItem.getInt("punts_long")));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					if (seasonStats.getJSONArray("punts").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				statsContainer.addView(item);
				builder.setRows(rows);
			} else if (configuredStat.equals("kicking") && seasonStats.has("field_goals")) {
				label.setText("FIELD GOALS");
				
				// Add the label row
				rowData = new ArrayList<>();
				rowData.add("YEAR");
				rowData.add("TEAM");
				rowData.add("GP");
				rowData.add("FGM");
				rowData.add("FGA");
				rowData.add("XPM");
				rowData.add("XPA");
				rowData.add("PTS");
				rows.add(new BoxScoreTable.Row(rowData));
				
				JSONObject rowItem;
				try {
					for (int i = (seasonStats.getJSONArray("field_goals").length()-1); i >= 0; i--) {
						rowItem = seasonStats.getJSONArray("field_goals").getJSONObject(i);
						
						// Same points rule as the game log: three per field goal made plus one per
						// extra point made.
						points = (rowItem.getInt("field_goals_made")*3) + rowItem.getInt("extra_point_made");
						
						rowData = new ArrayList<>();
						rowData.add(String.valueOf(rowItem.getInt("season")));
						rowData.add(rowItem.getString("team_abbreviation"));
						rowData.add(String.valueOf(rowItem.getInt("games_played")));
						rowData.add(String.valueOf(rowItem.getInt("field_goals_made")));
						rowData.add(String.valueOf(rowItem.getInt("field_goals_attempts")));
						rowData.add(String.valueOf(rowItem.getInt("extra_point_made")));
						rowData.add(String.valueOf(rowItem.getInt("extra_point_attempts")));
						rowData.add(String.valueOf(points));
						rows.add(new BoxScoreTable.Row(rowData));
					}
					
					if (seasonStats.getJSONArray("field_goals").length() == 0) {
						noItemsView.setText(getResources().getString(R.string.no_stats));
						noItemsView.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
				
				statsContainer.addView(item);
				builder.setRows(rows);
			}
		}
	}
	
	/**
	 * Assigns the six game-log arrays from gameStats, collects every distinct season across them,
	 * sorts the list newest first and binds it to the spinner with the newest season selected.
	 * When no season is found, the game-log containers are hidden instead. A JSONException stops
	 * collection part way and keeps the seasons gathered so far.
	 */
	private void setupSeasonSpinner() {
		if (gameStats == null)
			return;
		
		seasons = new ArrayList<>();
		boolean found;
		
		try {
			// Each block stores its array for populateGameLogTables and appends season values it
			// has not yet seen, in first-seen order; the linear scan keeps duplicates out, e.g.
			// three 2021 games add 2021 once.
			if (gameStats.has("rushing")) {
				gameRushingLog = gameStats.getJSONArray("rushing");
				for (int i = 0; i < gameRushingLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gameRushingLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gameRushingLog.getJSONObject(i).getString("season")));
				}
			}
			if (gameStats.has("defence")) {
				gameDefenceLog = gameStats.getJSONArray("defence");
				for (int i = 0; i < gameDefenceLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gameDefenceLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gameDefenceLog.getJSONObject(i).getString("season")));
				}
			}
			if (gameStats.has("receiving")) {
				gameReceivingLog = gameStats.getJSONArray("receiving");
				for (int i = 0; i < gameReceivingLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gameReceivingLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gameReceivingLog.getJSONObject(i).getString("season")));
				}
			}
			if (gameStats.has("passing")) {
				gamePassingLog = gameStats.getJSONArray("passing");
				for (int i = 0; i < gamePassingLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gamePassingLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gamePassingLog.getJSONObject(i).getString("season")));
				}
			}
			if (gameStats.has("punts")) {
				gamePuntsLog = gameStats.getJSONArray("punts");
				for (int i = 0; i < gamePuntsLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gamePuntsLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gamePuntsLog.getJSONObject(i).getString("season")));
				}
			}
			if (gameStats.has("field_goals")) {
				gameFieldGoalsLog = gameStats.getJSONArray("field_goals");
				for (int i = 0; i < gameFieldGoalsLog.length(); i++) {
					found = false;
					for (int j = 0; j < seasons.size(); j++) {
						if (seasons.get(j).equals(String.valueOf(gameFieldGoalsLog.getJSONObject(i).getString("season")))) {
							found = true;
							break;
						}
					}
					
					if (!found)
						seasons.add(String.valueOf(gameFieldGoalsLog.getJSONObject(i).getString("season")));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
		
		String temp;

		// An exchange sort into descending numeric order: each position ends up holding the
		// largest remaining value, e.g. 2019, 2021, 2020 becomes 2021, 2020, 2019. Every entry
		// must parse as an integer or parseInt throws.
		for (int i = 0; i < seasons.size()-1; i++) {
			for (int j = i + 1; j < seasons.size(); j++) {
				if (Integer.parseInt(seasons.get(j)) > Integer.parseInt(seasons.get(i))) {
					temp = seasons.get(j);
					seasons.set(j, seasons.get(i));
					seasons.set(i, temp);
				}
			}
		}
		
		if (seasons.size() > 0) {
			seasonSpinner = (Spinner)findViewById(R.id.spinner);
			
			// The newest season is the default, so the first populateGameLogTables call shows that
			// season's games.
			selectedSeason = seasons.get(0);
			
			// Each spinner entry is a season string placed in the text view with the given id
			// inside the item layout; dropdown rows use a separate layout.
			SeasonAdapter adapter = new SeasonAdapter(this, R.layout.athlete_profile_spinner_item, butterknife.R.id.text, seasons);
			adapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
			seasonSpinner.setAdapter(adapter);
			// Runs after the first layout, once the selected item view exists, to tint its arrow;
			// the listener then removes itself so later layouts skip it.
			seasonSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (seasonSpinner.getSelectedView() != null)
						DrawableTinter.tintImageView(PlayerActivity.this, (ImageView)seasonSpinner.getSelectedView().findViewById(R.id.down_angle), R.color.theme_primary);
					seasonSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
			
			seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Choosing a season tints the new item's arrow and rebuilds every game-log
					// table for that season.
					DrawableTinter.tintImageView(PlayerActivity.this, (ImageView)view.findViewById(R.id.down_angle), R.color.theme_primary);
					selectedSeason = (String)seasonSpinner.getSelectedItem();
					populateGameLogTables();
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					// Nothing needs to be done here.
				}
			});

			// For any position but RB, the rushing section is removed and added back, which moves
			// it to the end of its parent.
			if (!player.getPosition().equals("RB")) {
				ViewGroup parent = (ViewGroup)rushingTableView.getParent();
				parent.removeView(rushingTableView);
				parent.addView(rushingTableView);
			}
		} else {
			// No seasons means no game logs, so both game containers are hidden.
			gameStatsContainer.setVisibility(View.GONE);
			gameByGameContainer.setVisibility(View.GONE);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves the same as the back button.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The session starts here and ends in onStop, so each visible period has exactly one start
		// and one end.
		FlurrySession.startSession(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurrySession.endSession(this);
	}
	
	/**
	 * A plain ArrayAdapter subclass with no overrides, holding the season strings shown in the
	 * spinner.
	 */
	private class SeasonAdapter extends ArrayAdapter<String> {
		public SeasonAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
			super(context, resource, textViewResourceId, objects);
		}
	}
}
