/*
 * Checks GameParser on game JSON built by the two helpers. It covers ids, teams, the
 * Montreal-to-UTC time and the seasons. A Score exists only when score fields are given. An
 * unreadable time becomes the epoch, and a missing away team throws.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameParserTest {

    static String team(long id, String name) {
        return "{'id':" + id + ",'full_name':'" + name + " FC','display_name':'" + name + "',"
                + "'name_short':'" + name.substring(0, 3) + "','logo_url':'https://img.example/" + id + ".png',"
                + "'twitter_username':'" + name + "','instagram_business_account_id':'" + id + "'}";
    }

    /**
     * Builds game 301 at 19:00 local time, with Calgary (12) at home and Regina (7) away. extra is
     * pasted in before the closing brace, so a non-empty value must start with a comma.
     * EventDecoderTest reuses this helper.
     */
    static String game(String extra) {
        return "{'id':301,'datetime':'2019-10-05 19:00:00','home_team':" + team(12, "Calgary")
                + ",'away_team':" + team(7, "Regina") + extra + "}";
    }

    @Test
    public void parsesAGameWithItsTeamsSeasonsAndScore() throws Exception {
        Game game = GameParser.parse(new JSONObject(game(",'season':'2019 Regular Season',"
                + "'season_simple':'2019','state':1,'status_id':2,'home_score':14,'away_score':3")));
        assertEquals(301, game.getId());
        // game times are Montreal local time: 19:00 EDT is 23:00 UTC
        assertEquals(1570316400000L, game.getDatetime().getTime());
        assertEquals(12, game.getHomeTeam().getId());
        assertEquals("Regina", game.getAwayTeam().getDisplayName());
        assertEquals("2019 Regular Season", game.getSeason());
        assertEquals("2019", game.getSeasonSimple());
        assertEquals(14, game.getScore().getHomeScore());
    }

    @Test
    public void aGameNotStartedHasNoScoreAndEmptySeasons() throws Exception {
        Game game = GameParser.parse(new JSONObject(game("")));
        // With no state or score fields present there is no Score at all, and the two seasons
        // default to empty strings.
        assertNull(game.getScore());
        assertEquals("", game.getSeason());
        assertEquals("", game.getSeasonSimple());
    }

    @Test
    public void anUnreadableDatetimeBecomesTheEpoch() throws Exception {
        // The replace changes only the datetime value, leaving the rest of the game valid.
        Game game = GameParser.parse(new JSONObject(game("").replace("2019-10-05 19:00:00", "TBD")));
        assertEquals(new Date(0), game.getDatetime());
    }

    @Test(expected = JSONException.class)
    public void aGameWithoutItsAwayTeamIsRejected() throws Exception {
        // Only the home team is given, and the parse must throw JSONException.
        GameParser.parse(new JSONObject("{'id':301,'datetime':'2019-10-05 19:00:00','home_team':"
                + team(12, "Calgary") + "}"));
    }
}
