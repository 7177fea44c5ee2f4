/*
 * Fills a game row with its date, the opposing team, and the home team's stadium and city, all
 * seen from the side of the team whose id was given at construction. The constructor looks up the
 * four labels once, and bind writes to them only for items of type 1.
 */
package com.veltavo.android.holders;

import android.view.View;
import android.widget.TextView;

import com.veltavo.android.model.Game;
import com.veltavo.android.model.Stadium;
import com.veltavo.android.stadium.StadiumItemsFragment;
import com.veltavo.android.util.DateUtils;
import com.veltavo.gherbo.R;

import java.util.Locale;

/**
 * Holder for a game details (date, opponent and stadium)
 */

public class GameDetailsHolder implements EventBinder {
    private TextView dateLabel, opposingTeamLabel, stadiumLabel, cityLabel;
    /**
     * Compared with the home team's id in bind to choose between the "@" and "VS" forms of the
     * opponent label.
     */
    private long viewerTeamId;



    public GameDetailsHolder(View view, long viewerTeamId) {

        this.viewerTeamId = viewerTeamId;
        dateLabel = (TextView) view.findViewById(R.id.date_label);
        opposingTeamLabel = (TextView) view.findViewById(R.id.opposing_team_label);
        stadiumLabel = (TextView) view.findViewById(R.id.stadium_name_label);
        cityLabel = (TextView) view.findViewById(R.id.city_label);
    }

    @Override
    public void bind(StadiumItemsFragment.ListItem item) {

        // Type 1 is a game item
        if (item.getType() == 1) {

            Game game = item.getGame();
            dateLabel.setText(DateUtils.formatUpperDateTimeZone(game.getDatetime()));

            String opposing_team = "";

            // Example: with viewerTeamId 5 and home team id 5 the label reads "VS " plus the away
            // team name; with home team id 8 it reads "@ " plus the home team name.
            if (game.getHomeTeam().getId() != viewerTeamId) {
                opposing_team = "@ " + game.getHomeTeam().getDisplayName();
            } else {
                opposing_team = "VS " + game.getAwayTeam().getDisplayName();
            }

            opposingTeamLabel.setText(opposing_team);
            // The venue always comes from the home team, whichever side the viewer is on.
            Stadium stadium = game.getHomeTeam().getStadium();
            stadiumLabel.setText(stadium.getName().toUpperCase(Locale.CANADA));

            String location = stadium.getCity() + ", " + stadium.getState().getShortName();
            cityLabel.setText(location.toUpperCase(Locale.CANADA));
        }
    }
}
