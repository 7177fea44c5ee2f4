/*
 * Shows one game's box score, a team stat comparison and the scoring plays, starting with
 * placeholder content that two background tasks later replace. onCreateView builds the placeholder
 * views and starts StatsLoadTask and ScoringLoadTask, and each swipe-to-refresh restarts the
 * matching task. StatsLoadTask refills boxScoreTable and rebuilds statsAdapter from statRows.
 * ScoringLoadTask fills gaps in the quarter sequence and hands the plays to ScoringAdapter, which
 * inserts a header per quarter. Errors caught on the background thread are stored in fields, then
 * shown in a dialog on the UI thread and cleared.
 */
package com.veltavo.android.sport;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltavo.android.BaseFragment;
import com.veltavo.android.model.BoxScore;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.ScoringPlay;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("DefaultLocale")
public class GameStatsFragment extends BaseFragment {
  /**
   * Read from the arguments in onCreate. Both tasks, the placeholder table and the logo choice in
   * scoring rows all read it.
   */
  private Game game;
  private ListView statsList, scoringList;
  private View scoringContainer;
  private BoxScoreTable boxScoreTable;

  private ScoringAdapter scoringAdapter;
  private SimpleAdapter statsAdapter;
  /**
   * Pairs of stat key and display label, in display order. The key chooses the formatting in
   * StatsLoadTask and, by default, is the stat name looked up.
   */
  private List<String[]> statRows;

  /**
   * The newest task of each kind, or null. The load methods cancel the previous task before
   * replacing it, and a task clears the field only if it still points at itself.
   */
  private StatsLoadTask statsTask;
  private ScoringLoadTask scoringTask;

  /**
   * Set in doInBackground when the API call throws. onPostExecute shows it once and resets it to
   * null.
   */
  private MySeatApiException statsError, scoringError;

  private SwipeRefreshLayout statsRefresh, scoringRefresh;

  /**
   * Stores game under the "game" key in the fragment arguments, which onCreate reads back.
   */
  public static GameStatsFragment newInstance(Game game) {
    GameStatsFragment fragment = new GameStatsFragment();
    Bundle args = new Bundle();
    args.putParcelable("game", game);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The keys match the from-array of both SimpleAdapters, which binds them to stat_name,
   * away_value and home_value.
   */
  private Map<String, String> createStatRow(String statName, String awayValue, String homeValue) {
    Map<String, String> row = new HashMap<String, String>();
    row.put("stat_name", statName);
    row.put("away_value", awayValue);
    row.put("home_value", homeValue);

    return row;
  }

  /**
   * Cancelling first keeps only one stats task tracked. The old task's statsTask == this check
   * then fails, so it cannot null out the new one.
   */
  private void loadStats() {
    if (statsTask != null) {
      statsTask.cancel(true);
    }
    statsTask = new StatsLoadTask();
    statsTask.execute();
  }

  private void loadScoring() {
    if (scoringTask != null) {
      scoringTask.cancel(true);
    }
    scoringTask = new ScoringLoadTask();
    scoringTask.execute();
  }

  /**
   * These two toggle between the stats list and the scoring container, and do nothing until
   * onCreateView has found both views.
   */
  public void showStatsList() {
    if (statsList != null && scoringContainer != null) {
      scoringContainer.setVisibility(View.GONE);
      statsList.setVisibility(View.VISIBLE);
    }
  }

  public void showScoring() {
    if (statsList != null && scoringContainer != null) {
      scoringContainer.setVisibility(View.VISIBLE);
      statsList.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      game = args.getParcelable("game");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_stats_scoring, container, false);

    scoringContainer = view.findViewById(R.id.scoring_container);

    TableLayout boxscore = (TableLayout) view.findViewById(R.id.boxscore);
    boxScoreTable = new BoxScoreTable(getActivity(), getActivity().getLayoutInflater(), boxscore);

    // Placeholder box score with quarters 1 to 4 plus a total, every value "--", shown until
    // StatsLoadTask returns.
    List<BoxScoreTable.Row> rows = new ArrayList<>();
    List<String> headerData = new ArrayList<>();
    headerData.add("");
    headerData.add("1");
    headerData.add("2");
    headerData.add("3");
    headerData.add("4");
    headerData.add("T");
    BoxScoreTable.Row headerRow = new BoxScoreTable.Row(headerData);
    rows.add(headerRow);

    List<String> awayData = new ArrayList<>();
    awayData.add(game.getAwayTeam().getDisplayName());
    awayData.add("--");
    awayData.add("--");
    awayData.add("--");
    awayData.add("--");
    awayData.add("--");
    BoxScoreTable.Row awayRow = new BoxScoreTable.Row(awayData);
    rows.add(awayRow);

    List<String> homeData = new ArrayList<>();
    homeData.add(game.getHomeTeam().getDisplayName());
    homeData.add("--");
    homeData.add("--");
    homeData.add("--");
    homeData.add("--");
    homeData.add("--");
    BoxScoreTable.Row homeRow = new BoxScoreTable.Row(homeData);
    rows.add(homeRow);

    boxScoreTable.setRows(rows);

    // Started before statRows and statsList are set. Its onPostExecute uses both, but it is posted
    // to the UI thread and so runs only after this method has returned.
    loadStats();

    // score
    scoringList = (ListView) view.findViewById(R.id.list_scoring);

    scoringAdapter = new ScoringAdapter(getActivity(), getActivity().getLayoutInflater());
    scoringList.setAdapter(scoringAdapter);

    // One placeholder play per quarter, so the list shows the four quarter headers before data
    // arrives. The adapter adds a header before each play and treats a play with id 0 as an empty
    // row.
    ScoringPlay p1, p2, p3, p4;
    p1 = new ScoringPlay();
    p1.setQuarter(1);
    p2 = new ScoringPlay();
    p2.setQuarter(2);
    p3 = new ScoringPlay();
    p3.setQuarter(3);
    p4 = new ScoringPlay();
    p4.setQuarter(4);

    scoringAdapter.addPlay(p1);
    scoringAdapter.addPlay(p2);
    scoringAdapter.addPlay(p3);
    scoringAdapter.addPlay(p4);

    statRows = new ArrayList<String[]>();
    Resources res = getActivity().getResources();
    statRows.add(new String[] { "total_plays", res.getString(R.string.total_plays) });
    statRows.add(new String[] { "total_yards", res.getString(R.string.total_yards) });
    statRows.add(new String[] { "penalties", res.getString(R.string.penalties) });
    statRows.add(new String[] { "first_downs", res.getString(R.string.first_downs) });
    statRows.add(new String[] { "rushing", res.getString(R.string.rushing) });
    statRows.add(new String[] { "passing", res.getString(R.string.passing) });
    statRows.add(new String[] { "possession", res.getString(R.string.possession) });
    statRows.add(new String[] { "fumbles", res.getString(R.string.fumbles) });
    statRows.add(new String[] { "passes_intercepted", res.getString(R.string.interceptions) });

    // Every stat starts at the stat_default_value string for both teams.
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    String defaultVal = res.getString(R.string.stat_default_value);
    for (String[] row : statRows) {
      data.add(createStatRow(row[1], defaultVal, defaultVal));
    }

    statsAdapter = new SimpleAdapter(getActivity(),
                                     data,
                                     R.layout.row_game_stat,
                                     new String[] { "stat_name", "away_value", "home_value" },
                                     new int[] { R.id.stat_name, R.id.away_value, R.id.home_value });

    statsList = (ListView) view.findViewById(R.id.list_game_stats);
    statsList.setAdapter(statsAdapter);

    loadScoring();

    scoringRefresh = view.findViewById(R.id.swipe_container_scoring);
    // Each refresh cancels a task still running before it builds a new one, so onDestroy can
    // cancel the newest.
    scoringRefresh.setOnRefreshListener(() -> {
      loadScoring(); });
    scoringRefresh.setColorSchemeColors(getResources().getColor(R.color.swipe_refresh_1),
      getResources().getColor(R.color.swipe_refresh_2));

    statsRefresh = view.findViewById(R.id.swipe_container_stats);
    statsRefresh.setOnRefreshListener(() -> { loadStats(); });
    statsRefresh.setColorSchemeColors(getResources().getColor(R.color.swipe_refresh_1),
      getResources().getColor(R.color.swipe_refresh_2));

    return view;
  }

  @Override
  public void onDestroy() {
    // Cancels pending loads so their results are not applied after the fragment is destroyed;
    // AsyncTask then runs onCancelled instead of onPostExecute.
    if (statsTask != null) {
      statsTask.cancel(true);
    }
    if (scoringTask != null) {
      scoringTask.cancel(true);
    }

    super.onDestroy();
  }

  /**
   * Caches the views of one scoring list row. All three row layouts use it, so any view a layout
   * lacks stays null, and bind only touches the views its item type needs.
   */
  private class ScoringRowHolder {
    private ImageView logo;
    private TextView time;
    private TextView summary;
    private TextView header;

    public ScoringRowHolder(View parent) {
      logo = (ImageView) parent.findViewById(R.id.logo);
      time = (TextView) parent.findViewById(butterknife.R.id.time);
      summary = (TextView) parent.findViewById(R.id.summary);
      header = (TextView) parent.findViewById(R.id.header_title);
    }

    public void bind(PlayItem item) {
      if (item == null) {
        return;
      }
      if (item.isEmpty()) {
        return;
      }
      // Quarter 5 and above all read "OT". Otherwise the text is the quarter number, then the
      // suffix from DateUtils.getOrdinalSuffix, then " Quarter".
      if (item.isHeader()) {
        if (item.getPlay().getQuarter() > 4) {
          header.setText("OT");
        } else {
          header.setText(item.getPlay().getQuarter() + DateUtils.getOrdinalSuffix(item.getPlay().getQuarter()) + " Quarter");
        }
        return;
      }

      time.setText(item.getPlay().getTime());
      summary.setText(item.getPlay().getSummaryText());

      String logoUrl;
      // Any team id other than the home team's selects the away team's logo.
      if (game.getHomeTeam().getId() == item.getPlay().getTeamId()) {
        logoUrl = game.getHomeTeam().getLogo().getSourceURL();
      } else {
        logoUrl = game.getAwayTeam().getLogo().getSourceURL();
      }
      // getActivity returns null once the fragment is detached, so the logo load is skipped then.
      if (getActivity() != null) {
        int placeholderColor = ContextCompat.getColor(getActivity(), R.color.lightgrey);
        LogoImageLoader.withUrl(getActivity(), logoUrl)
                       .loadIntoSized(logo, placeholderColor, 1);
      }

    }
  }

  /**
   * Turns each ScoringPlay into PlayItems: a header item the first time its quarter appears, then
   * the play itself, marked empty when its id is 0. Headers follow insertion order, so plays must
   * arrive grouped by quarter for each header to sit above its own plays.
   */
  private class ScoringAdapter extends ArrayAdapter<PlayItem> {
    private LayoutInflater inflater;
    /**
     * Quarters that already have a header item. clear resets it so that a reload adds the headers
     * again.
     */
    private SparseBooleanArray quarterSeen;

    public ScoringAdapter(Context context, LayoutInflater inflater) {
      super(context, 0);
      this.inflater = inflater;
      quarterSeen = new SparseBooleanArray();
    }

    public void addPlay(ScoringPlay play) {
      // Example: plays in quarters 1, 1, 2 give header 1, play, play, header 2, play.
      if (!quarterSeen.get(play.getQuarter())) {
        super.add(new PlayItem(play, true, false));
        quarterSeen.put(play.getQuarter(), true);
      }
      if (play.getId() == 0) {
        super.add(new PlayItem(play, false, true));
      } else {
        super.add(new PlayItem(play, false, false));
      }
    }

    public void addPlays(List<ScoringPlay> plays) {
      for (ScoringPlay play : plays) {
        addPlay(play);
      }
    }

    @Override
    public void clear() {
      quarterSeen = new SparseBooleanArray();
      super.clear();
    }

    /**
     * A null item falls back to the header type, 0; an empty row is type 1.
     */
    @Override
    public int getItemViewType(int position) {
      // a normal play item is view type 2 here
      PlayItem item = getItem(position);
      if (item != null) {
        if (item.isHeader()) {
          return 0;
        } else if (item.isEmpty()) {
          return 1;
        } else {
          return 2;
        }
      }

      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      ScoringRowHolder holder = null;
      // Inflates only when the ListView offers no recycled view. Because getViewTypeCount reports
      // the types, a recycled convertView has the same type, so its tagged holder matches the
      // layout.
      if (view == null) {
        int viewType = getItemViewType(position);
        switch(viewType) {
          case 1:
            view = inflater.inflate(R.layout.scoring_empty_row, null);
            holder = new ScoringRowHolder(view);
            view.setTag(holder);
            break;
          case 2:
            view = inflater.inflate(R.layout.scoring_row, null);
            holder = new ScoringRowHolder(view);
            view.setTag(holder);
            break;
          default:
            view = inflater.inflate(R.layout.scoring_header, null);
            holder = new ScoringRowHolder(view);
            view.setTag(holder);
        }
      } else {
        holder = (ScoringRowHolder) view.getTag();
      }

      PlayItem item = (PlayItem) getItem(position);
      holder.bind(item);

      return view;
    }

    /**
     * Must equal the number of distinct values getItemViewType returns, 0 to 2.
     */
    @Override
    public int getViewTypeCount() {
      return 3;
    }
  }
  /**
   * Fetches both teams' BoxScore in the background, then rebuilds the box score table and the stat
   * list on the UI thread. The pair's first element is treated as the away team and the second as
   * the home team.
   */
  private class StatsLoadTask extends AsyncTask<Void, Void, Pair<BoxScore, BoxScore>> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Pair<BoxScore, BoxScore> doInBackground(Void... params) {
      if (isCancelled()) return null;

      Pair<BoxScore, BoxScore> scores = null;
      // A thrown MySeatApiException is recorded in statsError rather than rethrown, so scores
      // stays null.
      try {
        scores = MySeatApiClient.getInstanceWithTask(getActivity(), this)
                                .fetchGameStats(game);
      } catch (MySeatApiException e) {
        e.printStackTrace();
        statsError = e;
      }
      return scores;
    }

    @Override
    protected void onPostExecute(Pair<BoxScore, BoxScore> scores) {
      // Clears the field only when no newer task has replaced this one.
      if (statsTask == this) {
        statsTask = null;
      }

      // Stops the refresh spinner before any of the early returns below.
      statsRefresh.setRefreshing(false);

      if (isCancelled()) return;

      if (statsError != null) {
        new AlertDialog.Builder(getActivity())
                       .setTitle("Error")
                       .setMessage(statsError.getMessage())
                       .setPositiveButton("OK", null)
                       .show();
        statsError = null;
        return;
      }
      // A null pair or a missing side leaves the current table and stats unchanged.
      if (scores == null) return;
      if (scores.first == null || scores.second == null) return;

      // plop these scores into the BoxScoreTable
      List<BoxScoreTable.Row> rows = new ArrayList<>();
      List<String> headerData = new ArrayList<>();
      List<String> awayData = new ArrayList<>();
      List<String> homeData = new ArrayList<>();
      headerData.add("");
      awayData.add(game.getAwayTeam().getDisplayName());
      homeData.add(game.getHomeTeam().getDisplayName());

      int awayScore = 0;
      // Columns run to four periods or to the length of the away data, whichever is larger.
      // Example: away [7, 3, 0, 14, 6] gives headers 1, 2, 3, 4, OT, T and values 7, 3, 0, 14, 6,
      // 30, while [7, 3] gives 7, 3, --, --, 10.
      for (int i = 0; i < Math.max(4, scores.first.getBoxScore().size()); i++) {
        if ((i+1) > 4){
          headerData.add("OT");
        } else {
          headerData.add(String.valueOf(i + 1));
        }

        if (i >= scores.first.getBoxScore().size()) {
          awayData.add("--");
        } else {
          awayData.add(String.valueOf(scores.first.getBoxScore().get(i)));
          awayScore += scores.first.getBoxScore().get(i);
        }
      }
      headerData.add("T");
      awayData.add(String.valueOf(awayScore));

      int homeScore = 0;
      // Pads the home values the same way; the header labels come from the away loop alone.
      for (int i = 0; i < Math.max(4, scores.second.getBoxScore().size()); i++) {
        if (i >= scores.second.getBoxScore().size()) {
          homeData.add("--");
        } else {
          homeData.add(String.valueOf(scores.second.getBoxScore().get(i)));
          homeScore += scores.second.getBoxScore().get(i);
        }
      }
      homeData.add(String.valueOf(homeScore));


      BoxScoreTable.Row headerRow = new BoxScoreTable.Row(headerData);
      BoxScoreTable.Row awayRow = new BoxScoreTable.Row(awayData);
      BoxScoreTable.Row homeRow = new BoxScoreTable.Row(homeData);

      rows.add(headerRow);
      rows.add(awayRow);
      rows.add(homeRow);
      boxScoreTable.setRows(rows);


      List<Map<String, String>> data = new ArrayList<Map<String, String>>();

      // Builds one row per statRows entry, in the same order, formatting each side from that
      // team's stats.
      for (String[] row : statRows) {
        String awayStat, homeStat;

        switch (row[0]) {
          // Example: 20 completed, 31 attempted and 245 yards give "20/31, 245 yds".
          case "passing":
            awayStat = String.format("%s/%s, %s yds",
                                    scores.first.getStat("passes_completed"),
                                    scores.first.getStat("passes_attempted"),
                                    scores.first.getStat("passing_yards"));
            homeStat = String.format("%s/%s, %s yds",
                                    scores.second.getStat("passes_completed"),
                                    scores.second.getStat("passes_attempted"),
                                    scores.second.getStat("passing_yards"));
            break;
          case "rushing":
            awayStat = String.format("%s att, %s yds",
                                    scores.first.getStat("rushes_attempted"),
                                    scores.first.getStat("rushing_yards"));
            homeStat = String.format("%s att, %s yds",
                                    scores.second.getStat("rushes_attempted"),
                                    scores.second.getStat("rushing_yards"));
            break;
          case "fumbles":
            awayStat = String.format("%s (%s lost)",
                                    scores.first.getStat("fumbles"),
                                    scores.first.getStat("fumbles_lost"));
            homeStat = String.format("%s (%s lost)",
                                    scores.second.getStat("fumbles"),
                                    scores.second.getStat("fumbles_lost"));
            break;
          case "penalties":
            awayStat = String.format("%s (%s yds)",
                                    scores.first.getStat("penalties"),
                                    scores.first.getStat("penalty_yards"));
            homeStat = String.format("%s (%s yds)",
                                    scores.second.getStat("penalties"),
                                    scores.second.getStat("penalty_yards"));
            break;
          // The seconds are parsed to an int so that %02d can pad them: minutes "28" and seconds
          // "5" give "28:05".
          case "possession":
            awayStat = String.format("%s:%02d",
                                    scores.first.getStat("possession_minutes"),
                                    Integer.parseInt(scores.first.getStat("possession_seconds")));
            homeStat = String.format("%s:%02d",
                                    scores.second.getStat("possession_minutes"),
                                    Integer.parseInt(scores.second.getStat("possession_seconds")));
            break;
          // total_plays, total_yards, first_downs and passes_intercepted show the raw stat stored
          // under the same key.
          default:
            awayStat = scores.first.getStat(row[0]);
            homeStat = scores.second.getStat(row[0]);
            break;
        }

        data.add(createStatRow(row[1], awayStat, homeStat));
      }

      // A new adapter replaces the old one instead of updating its data.
      statsAdapter = new SimpleAdapter(getActivity(),
                                       data,
                                       R.layout.row_game_stat,
                                       new String[] { "stat_name", "away_value", "home_value" },
                                       new int[] { R.id.stat_name, R.id.away_value, R.id.home_value });
      statsList.setAdapter(statsAdapter);
    }

    /**
     * AsyncTask runs this instead of onPostExecute after cancel, so the field is released here
     * too.
     */
    @Override
    protected void onCancelled() {
      if (statsTask == this) {
        statsTask = null;
      }
    }
  }

  /**
   * Fetches the scoring plays and loads them into scoringAdapter, adding placeholder plays for
   * skipped quarters.
   */
  private class ScoringLoadTask extends AsyncTask<Void, Void, List<ScoringPlay>> {

    @Override
    protected List<ScoringPlay> doInBackground(Void... params) {
      if (isCancelled()) return null;

      List<ScoringPlay> plays = null;
      try {
        plays = MySeatApiClient.getInstanceWithTask(getActivity(), this)
                               .getScoringPlays(game);
      } catch (MySeatApiException e) {
        e.printStackTrace();
        // Recorded for onPostExecute, which shows the dialog; plays stays null.
        scoringError = e;
      }
      return plays;
    }

    @Override
    protected void onPostExecute(List<ScoringPlay> plays) {
      if (scoringTask == this) {
        scoringTask = null;
      }

      scoringRefresh.setRefreshing(false);

      if (isCancelled()) return;

      if (scoringError != null) {
        new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage(scoringError.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        scoringError = null;
        return;
      }
      // An empty result keeps the current list, including the initial per-quarter placeholders.
      if (plays == null || plays.size() == 0) {
        return;
      }

      // Clearing also resets the adapter's quarter headers.
      scoringAdapter.clear();

      // Walks the plays in order and adds a placeholder for each quarter skipped before a play's
      // quarter. Example: quarters [1, 3, 3] give play 1, placeholder 2, play 3, play 3. A play
      // whose quarter was already reached is appended as it is, and quarters after the last play
      // get no placeholder.
      int expectedQuarter = 1;
      List<ScoringPlay> fullPlayList = new ArrayList<>();
      for (ScoringPlay play : plays) {
        if (play.getQuarter() == expectedQuarter) {
          expectedQuarter++;
        } else if (play.getQuarter() > expectedQuarter) {
          while (play.getQuarter() > expectedQuarter) {
            ScoringPlay placeholder = new ScoringPlay();
            placeholder.setQuarter(expectedQuarter);
            fullPlayList.add(placeholder);
            expectedQuarter++;
          }
          expectedQuarter++;
        }
        fullPlayList.add(play);
      }

      scoringAdapter.addPlays(fullPlayList);
    }

    @Override
    protected void onCancelled() {
      if (scoringTask == this) {
        scoringTask = null;
      }
    }
  }
}
