/*
 * Checks ScoreParser. A full score is read field by field, and absent optional fields keep their
 * defaults. A missing state makes the parse throw.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreParserTest {

    @Test
    public void parsesAFullScore() throws Exception {
        Score score = ScoreParser.parse(new JSONObject(
                "{\"state\":1,\"status_id\":2,\"away_score\":7,\"home_score\":0,"
                        + "\"period\":\"2\",\"time_remaining\":\"10:31\",\"team_id_possession\":12}"));
        // The raw values state 1 and status_id 2 are the in-progress constants.
        assertEquals(Score.GAME_IN_PROGRESS, score.getState());
        assertEquals(Score.STATUS_ID_IN_PROGRESS, score.getStatusId());
        assertEquals(7, score.getAwayScore());
        assertEquals(0, score.getHomeScore());
        // The JSON key time_remaining is exposed as getRemaining. team_id_possession 12 comes back
        // as the long 12L.
        assertEquals("10:31", score.getRemaining());
        assertEquals(12L, score.getPossessionTeamId());
    }

    @Test
    public void missingOptionalFieldsKeepTheirDefaults() throws Exception {
        Score score = ScoreParser.parse(new JSONObject("{\"state\":0,\"status_id\":1}"));
        // Missing scores are -1, which keeps them apart from a real 0 like the home score in the
        // full-score test. Period and remaining stay null, and possession stays 0.
        assertEquals(-1, score.getAwayScore());
        assertEquals(-1, score.getHomeScore());
        assertNull(score.getPeriod());
        assertNull(score.getRemaining());
        assertEquals(0L, score.getPossessionTeamId());
    }

    @Test(expected = JSONException.class)
    public void aScoreWithoutItsStateIsRejected() throws Exception {
        // The status and a score are present, but without state the parse still fails.
        ScoreParser.parse(new JSONObject("{\"status_id\":1,\"home_score\":3}"));
    }
}
