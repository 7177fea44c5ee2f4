/*
 * Checks how EventDecoder turns event JSON into an Event. A game event embeds the full game built
 * by GameParserTest.game, and its title comes from that game. Broken or missing parts fall back to
 * defaults instead of failing.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventDecoderTest {

    @Test
    public void aGameEventCarriesItsGame() throws Exception {
        // The title is built as away @ home from the teams' display names, which gives "Regina @
        // Calgary". The event's "23:00:00" reads as 1570316400000 ms, which is 23:00 UTC and the
        // same instant as the game's 19:00 Montreal time.
        Event event = EventDecoder.decode(new JSONObject("{'id':88,'type':'game','datetime':"
                + "'2019-10-05 23:00:00','has_predict_and_win':true,'game':" + GameParserTest.game("") + "}"));
        assertEquals(88, event.getId());
        assertEquals(301, event.getGame().getId());
        assertEquals("Regina @ Calgary", event.getTitle());
        assertEquals(1570316400000L, event.getDatetime().getTime());
        assertTrue(event.hasPredictAndWin());
        assertNull(event.getSpecialEvent());
    }

    @Test
    public void aMalformedGameMissingFlagsAndAnUnreadableDateFallBack() throws Exception {
        // A game holding only an id cannot be parsed, so the event keeps no game and an empty
        // title. The unreadable "soon" becomes the epoch, and the missing predict-and-win flag
        // reads as false.
        Event event = EventDecoder.decode(new JSONObject(
                "{'id':89,'type':'game','datetime':'soon','game':{'id':301}}"));
        assertNull(event.getGame());
        assertEquals("", event.getTitle());
        assertFalse(event.hasPredictAndWin());
        assertEquals(new Date(0), event.getDatetime());
    }
}
