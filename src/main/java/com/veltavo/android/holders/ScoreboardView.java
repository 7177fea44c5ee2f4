/*
 * Drives one scoreboard layout that shows a game in one of three forms: an upcoming panel with
 * date and venue, a score panel, or a special panel that replaces the main container when the away
 * team's name is "special". setGame stores the game, loads both team logos and picks the layout.
 * refresh then reads the latest Score from GameScoreCache, falling back to the game's own score,
 * and switches between the upcoming panel and updateScore. applyHighlightTheme sets liveMode,
 * which setGame, refresh and updateScore all read, so it belongs before them. The teamId read in
 * the constructor selects the layout path and, in live pregame, whether the label reads VS or @.
 */
package com.veltavo.android.holders;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavo.android.cache.GameScoreCache;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Score;
import com.veltavo.android.model.Stadium;
import com.veltavo.android.ui.TeamGradientDrawable;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.Date;

public class ScoreboardView {

    private Context context;
    private View root;

    private View scoreView;
    private View mainContainer;

    private View scoreContainer;

    private ImageView awayLogo;
    private TextView awayScoreView;
    private ImageView awayAheadIcon;
    private TextView periodView;
    private TextView remainingView;
    private TextView homeScoreView;
    private ImageView homeLogo;
    private ImageView homeAheadIcon;

    private View specialContainer;
    private TextView specialTitle;
    private TextView specialSubtitle;

    private View upcomingContainer;
    private TextView upcomingDateView;
    private TextView upcomingTimeView;
    private TextView upcomingLocationView;
    private TextView upcomingCityView;

    private TextView roundedLabel;
    private TextView homeShortName;
    private TextView awayShortName;

    /**
     * Set only by applyHighlightTheme and never cleared, so once themed the view stays in live
     * mode for every later setGame and refresh.
     */
    private boolean liveMode = false;

    /**
     * Stored by setGame; refresh takes its own game argument but reads this field in the live
     * pregame branch, so setGame must run first there.
     */
    private Game game;

    private long teamId;

    public ScoreboardView(Context c, View row) {
        this.context = c;
        this.root = row;

        liveMode = false;

        scoreView = (View)row.findViewById(R.id.timelines_score);
        mainContainer = (View)row.findViewById(R.id.main_container);

        scoreContainer = (View)row.findViewById(R.id.score_container);
        awayLogo = (ImageView) row.findViewById(R.id.timelines_away_team_logo);
        awayScoreView = (TextView) row.findViewById(R.id.timelines_away_team_score);
        awayAheadIcon = (ImageView) row.findViewById(R.id.score_ahead_icon_away);
        periodView = (TextView) row.findViewById(R.id.timelines_score_period);
        remainingView = (TextView) row.findViewById(R.id.timelines_score_remaining);
        homeScoreView = (TextView) row.findViewById(R.id.timelines_home_team_score);
        homeLogo = (ImageView) row.findViewById(R.id.timelines_home_team_logo);
        homeAheadIcon = (ImageView) row.findViewById(R.id.score_ahead_icon_home);

        specialContainer = (View)row.findViewById(R.id.special_container);
        specialTitle = (TextView) row.findViewById(R.id.special_title);
        specialSubtitle = (TextView) row.findViewById(R.id.special_subtitle);

        upcomingContainer = (View)row.findViewById(R.id.upcoming_container);
        upcomingDateView = (TextView) row.findViewById(R.id.upcoming_date);
        upcomingTimeView = (TextView) row.findViewById(R.id.upcoming_time);
        upcomingLocationView = (TextView) row.findViewById(R.id.upcoming_location);
        upcomingCityView = (TextView) row.findViewById(R.id.upcoming_city);

        roundedLabel = (TextView) row.findViewById(R.id.rounded_label);
        homeShortName = (TextView) row.findViewById(R.id.home_team_name_short);
        awayShortName = (TextView) row.findViewById(R.id.away_team_name_short);

        try {
            // teamId is read from GameConfig.getVersionCode and later compared with team ids in
            // setGame and refresh.
            teamId = GameConfig.getVersionCode(c);
        } catch (NumberFormatException ex) {
            teamId = 0; // fall back to team ID 0 if the team ID cannot be parsed
        }
    }

    /**
     * Shows the upcoming panel with fixed title and subtitle strings in capitals instead of
     * scores. When either team's id is 555 both logos are hidden; otherwise a TeamGradientDrawable
     * built from the two team ids becomes the background of scoreView's grandparent, used only
     * when both parents exist and the grandparent is a ViewGroup. The context is cast to Activity
     * here, so this path needs an Activity context.
     */
    private void showGreyCupGame(Game game) {
        scoreContainer.setVisibility(View.GONE);
        specialContainer.setVisibility(View.GONE);
        upcomingContainer.setVisibility(View.VISIBLE);

        upcomingLocationView.setAllCaps(true);
        upcomingDateView.setAllCaps(true);

        upcomingDateView.setText(R.string.grey_cup_title);
        upcomingLocationView.setText(R.string.grey_cup_subtitle);

        if(game.getAwayTeam().getId() == 555 || game.getHomeTeam().getId() == 555) {
            homeLogo.setVisibility(View.GONE);
            awayLogo.setVisibility(View.GONE);
        } else {
            if (scoreView.getParent() != null && scoreView.getParent().getParent() != null &&
                    scoreView.getParent().getParent() instanceof ViewGroup) {
                ViewGroup topScoreGroup = ((ViewGroup) scoreView.getParent().getParent());
                topScoreGroup.setBackgroundDrawable(new TeamGradientDrawable((Activity) context,
                        game.getHomeTeam().getId(),
                        game.getAwayTeam().getId()));
            }
        }

    }

    /**
     * Values start as "--" scores, empty remaining text, no period and no possession icons, and
     * each status overrides only what it needs. For example, a FINAL score with away -1 and home
     * 24 shows "--" and "24" with remaining "FINAL".
     */
    private void updateScore(Game game, Score score) {
        Date timeToUse = game.getDatetime();

        String remaining = "";
        String homeScore = "--";
        String awayScore = "--";
        Spanned period = null;

        boolean awayAhead = false;
        boolean homeAhead = false;

        awayScoreView.setVisibility(View.VISIBLE);
        homeScoreView.setVisibility(View.VISIBLE);

        switch (score.getStatusId()) {
            // IN PROGRESS
            case Score.STATUS_ID_IN_PROGRESS: {
                awayScore = String.valueOf(score.getAwayScore());
                homeScore = String.valueOf(score.getHomeScore());

                period = Html.fromHtml(score.getPeriodText());
                remaining = score.getRemaining();

                // The icons mark the team whose id equals the possession team id; if that id
                // matches neither team, both icons stay hidden.
                awayAhead = score.getPossessionTeamId() == game.getAwayTeam().getId();
                homeAhead = score.getPossessionTeamId() == game.getHomeTeam().getId();
            }
            break;

            // POSTPONED
            case Score.STATUS_ID_POSTPONED:
                awayScore = "";
                homeScore = "";
                // Postponed and cancelled hide the score views; they are shown again at the start
                // of this method for a later status.
                awayScoreView.setVisibility(View.GONE);
                homeScoreView.setVisibility(View.GONE);
                remaining = "POSTPONED";
                break;

            // FINAL
            case Score.STATUS_ID_FINAL: {
                awayScore = score.getAwayScore() >= 0 ? String.valueOf(score.getAwayScore()) : "--";
                homeScore = score.getHomeScore() >= 0 ? String.valueOf(score.getHomeScore()) : "--";
                // In live mode the period stays null for a final game and its view is hidden
                // below. Otherwise it shows the game time, using formatUpperZoneTime when the
                // device uses 24-hour time and formatUpperDateTimeZone when it does not.
                if (!liveMode) {
                    if (DateFormat.is24HourFormat(context))
                        period = Html.fromHtml(DateUtils.formatUpperZoneTime(timeToUse));
                    else
                        period = Html.fromHtml(DateUtils.formatUpperDateTimeZone(timeToUse));
                }
                remaining = "FINAL";
            }
            break;

            // CANCELLED
            case Score.STATUS_ID_CANCELLED:
                awayScore = "";
                homeScore = "";
                awayScoreView.setVisibility(View.GONE);
                homeScoreView.setVisibility(View.GONE);
                remaining = "CANCELLED";
                break;

            // Any status not listed shows "-" with the "--" scores.
            default:
                remaining = "-";
                break;
        }

        awayScoreView.setText(awayScore);
        homeScoreView.setText(homeScore);

        if (period == null)
            periodView.setVisibility(View.GONE);
        else
        {
            periodView.setText(period);
            periodView.setVisibility(View.VISIBLE);
        }

        remainingView.setText(remaining);

        // INVISIBLE rather than GONE keeps the icons' space in the layout when possession changes.
        awayAheadIcon.setVisibility(awayAhead ? View.VISIBLE : View.INVISIBLE);
        homeAheadIcon.setVisibility(homeAhead ? View.VISIBLE : View.INVISIBLE);
    }


    public Game getGame() {
        return game;
    }

    /**
     * Logos are requested first with arguments -1 and 2. In live mode both are requested again
     * below with the charcoal tint and 1.
     */
    public void setGame(Game game) {
        this.game = game;

        LogoImageLoader.withUrl(context, game.getHomeTeam().getLogo().getSourceURL()).
                loadIntoSized(homeLogo, -1, 2);

        LogoImageLoader.withUrl(context, this.game.getAwayTeam().getLogo().getSourceURL()).
                loadIntoSized(awayLogo, -1, 2);

        // teams 614 and 617 use the Grey Cup layout
        if(teamId != 614 && teamId != 617) {
            if (liveMode) {
                awayShortName.setText(game.getAwayTeam().getShortName());
                homeShortName.setText(game.getHomeTeam().getShortName());

                // The season text is lower-cased before matching, so "Pre-Season" and "pre-season"
                // both select the pre-season label, and a season containing neither phrase hides
                // it. getSeason must not return null here.
                if (game.getSeason().toLowerCase().contains("pre-season")) {
                    roundedLabel.setText(R.string.scoreboard_pre_season);
                    roundedLabel.setVisibility(View.VISIBLE);
                } else if (game.getSeason().toLowerCase().contains("grey cup")) {
                    roundedLabel.setText(R.string.scoreboard_grey_cup);
                    roundedLabel.setVisibility(View.VISIBLE);
                } else {
                    roundedLabel.setVisibility(View.GONE);
                }

                int defaultLogoTint = context.getResources().getColor(R.color.charcoal);

                // reload logos with tint for the highlights version
                LogoImageLoader.withUrl(context, this.game.getHomeTeam().getLogo().getSourceURL()).
                        loadIntoSized(homeLogo, defaultLogoTint, 1);

                LogoImageLoader.withUrl(context, this.game.getAwayTeam().getLogo().getSourceURL()).
                        loadIntoSized(awayLogo, defaultLogoTint, 1);
            }

            // The name must equal "special" exactly. Any other name hides the special panel and
            // restores the main container, undoing an earlier special binding on the same view.
            if (game.getAwayTeam().getName().equals("special")) {
                specialContainer.setVisibility(View.VISIBLE);
                specialTitle.setText(game.getAwayTeam().getFullName());
                specialSubtitle.setText(game.getAwayTeam().getDisplayName());
                mainContainer.setVisibility(View.GONE);
                return;
            } else {
                specialContainer.setVisibility(View.GONE);
                mainContainer.setVisibility(View.VISIBLE);
            }
        } else {
            showGreyCupGame(game);
        }

    }

    /**
     * Recolors text, backgrounds and possession icons from theme resources and turns on live mode.
     * Layout choices already made by setGame and refresh are not redone here, so they change only
     * when those are called again. The rounded label is tinted only when the layout has one.
     */
    public void applyHighlightTheme() {
        this.liveMode = true;
        periodView.setTextColor(context.getResources().getColor(R.color.theme_primary));
        remainingView.setTextColor(context.getResources().getColor(R.color.lightgrey));
        homeScoreView.setTextColor(context.getResources().getColor(R.color.theme_primary));
        awayScoreView.setTextColor(context.getResources().getColor(R.color.theme_primary));
        awayAheadIcon.setImageResource(R.drawable.football_green);
        homeAheadIcon.setImageResource(R.drawable.football_green);

        upcomingLocationView.setTextColor(context.getResources().getColor(R.color.theme_primary));
        upcomingCityView.setTextColor(context.getResources().getColor(R.color.theme_primary));

        specialTitle.setTextColor(context.getResources().getColor(R.color.theme_secondary));
        specialSubtitle.setTextColor(context.getResources().getColor(R.color.theme_primary));

        awayShortName.setTextColor(context.getResources().getColor(R.color.theme_primary));
        homeShortName.setTextColor(context.getResources().getColor(R.color.theme_primary));

        awayShortName.setBackgroundColor(context.getResources().getColor(R.color.lightgrey9));
        homeShortName.setBackgroundColor(context.getResources().getColor(R.color.lightgrey9));

        if (roundedLabel != null)
            roundedLabel.setBackgroundTintList(context.getResources().getColorStateList(R.color.theme_primary));

        scoreView.findViewById(R.id.top_row).setBackgroundColor(context.getResources().getColor(R.color.grey60));
    }

    /**
     * A null game is ignored. The special-team check repeats the one in setGame, so a refresh
     * alone also shows the special panel.
     */
    public void refresh(Game game) {

        if (game == null)
            return;

        if (game.getAwayTeam().getName().equals("special")) {
            specialContainer.setVisibility(View.VISIBLE);
            specialTitle.setText(game.getAwayTeam().getFullName());
            specialSubtitle.setText(game.getAwayTeam().getDisplayName());
            mainContainer.setVisibility(View.GONE);
            return;
        }

        Date timeToUse = game.getDatetime();
        Stadium stadium = game.getHomeTeam().getStadium();

        // In live mode the upcoming panel also carries date, time and venue, with the time format
        // following the device's 24-hour setting. The city line is written only when both the city
        // and the state's short name are non-empty; for example, "Regina" and "SK" give ", Regina,
        // SK".
        if (liveMode) {
            upcomingDateView.setText(Html.fromHtml(DateUtils.formatShortDate(timeToUse)));
            if (DateFormat.is24HourFormat(context))
                upcomingTimeView.setText(" - " + Html.fromHtml(DateUtils.formatTime24(timeToUse)));
            else
                upcomingTimeView.setText(" - " + Html.fromHtml(DateUtils.formatTime12(timeToUse)));

            if (stadium != null) {
                upcomingLocationView.setText(stadium.getName());
                if (!(stadium.getCity() == null || stadium.getCity().equals("")) && !(stadium.getState() == null || stadium.getState().getShortName() == null || stadium.getState().getShortName().equals(""))) {
                    upcomingCityView.setText(", " + stadium.getCity() + ", " + stadium.getState().getShortName());
                }
            }
        }

        Score score = GameScoreCache.getInstance().getScore(game.getId());

        if (score == null)
            score = game.getScore();

        if(teamId != 614 && teamId != 617) {
            // A missing score counts as pregame, which shows the upcoming panel with "--" scores
            // and no period. The venue is cleared when there is no stadium, so a reused view drops
            // an old name.
            if (score == null || score.getStatusId() == Score.STATUS_ID_PREGAME) {
                mainContainer.setVisibility(View.VISIBLE);
                upcomingContainer.setVisibility(View.VISIBLE);
                specialContainer.setVisibility(View.GONE);

                if (stadium != null)
                    upcomingLocationView.setText(stadium.getName());
                else
                    upcomingLocationView.setText("");

                // The VS or @ choice compares teamId with the home team of the game stored by
                // setGame, not with the refresh argument.
                if (liveMode) {
                    // highlights screen, show vs or @ instead of quarter
                    if (this.game.getHomeTeam().getId() == teamId)
                        remainingView.setText("VS");
                    else
                        remainingView.setText("@");
                } else {
                    // Outside live mode the score panel is hidden, and the game's date and time go
                    // into upcomingDateView instead.
                    scoreContainer.setVisibility(View.GONE);
                    if (DateFormat.is24HourFormat(context))
                        upcomingDateView.setText(Html.fromHtml(DateUtils.formatUpperZoneTime(timeToUse)));
                    else
                        upcomingDateView.setText(Html.fromHtml(DateUtils.formatUpperDateTimeZone(timeToUse)));
                }

                awayScoreView.setText("--");
                homeScoreView.setText("--");
                periodView.setVisibility(View.GONE);
            } else {
                // Once a score exists, live mode keeps the upcoming panel beside the scores, while
                // normal mode shows scores only.
                mainContainer.setVisibility(View.VISIBLE);
                if (liveMode) {
                    upcomingContainer.setVisibility(View.VISIBLE);
                } else {
                    upcomingContainer.setVisibility(View.GONE);
                }
                specialContainer.setVisibility(View.GONE);
                scoreContainer.setVisibility(View.VISIBLE);

                updateScore(game, score);
            }
        } else {
            // For teams 614 and 617 only the upcoming and score panels are toggled; the main and
            // special containers keep whatever state setGame left them in.
            if (score == null || score.getStatusId() == Score.STATUS_ID_PREGAME) {
                upcomingContainer.setVisibility(View.VISIBLE);
                scoreContainer.setVisibility(View.GONE);
                awayScoreView.setText("--");
                homeScoreView.setText("--");
                periodView.setVisibility(View.GONE);
            } else {
                upcomingContainer.setVisibility(View.GONE);
                scoreContainer.setVisibility(View.VISIBLE);
                updateScore(game, score);
            }
        }
    }

}
