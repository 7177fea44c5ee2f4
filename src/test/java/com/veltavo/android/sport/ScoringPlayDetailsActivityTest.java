/*
 * Signs a fan in and looks through the timeline for an item that holds a scoring play. It opens
 * that play's details screen with the extras a card tap would send and checks the play's
 * description. It then types and posts a comment and reads the comments back from the server to
 * confirm the post arrived. The test depends on the order of calls: login first, then the timeline
 * query, then the screen, then the post.
 */
package com.veltavo.android.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoringPlayDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aScoringCardOpensThePlayAndItTakesAComment() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        TimelineItem item = null;
        // Keeps the last item that carries a scoring play. If no item has one, item stays null and
        // the first putExtra below fails with a NullPointerException.
        for (TimelineItem i : client.getTimelineItems(client.getCurrentEvents(client.getTeam(0)).first, null, null, null, null, null, 50, 0, 0, false, false, null, null, false, true).first) {
            if (i.getScoringPlay() != null) item = i;
        }

        // As ScoringPlayViewHolder's tap on a card opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoringPlayDetailsActivity.class);
        intent.putExtra("scoring", (Parcelable) item.getScoringPlay());
        intent.putExtra("team", (Parcelable) client.getTeam(0));
        intent.putExtra("event", (Parcelable) item.getEvent());
        // focus_comment is false, so the screen opens without asking for the editor's focus; the
        // text is still set directly below.
        intent.putExtra("focus_comment", false);
        intent.putExtra("timeline_item", (Parcelable) item);
        ScoringPlayDetailsActivity details = AppRun.start(intent);
        // startsWith is used because the shown line may carry more text after the play
        // description.
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).stream().anyMatch(t -> t.startsWith("Rams TD, 12-yard run")));

        ((EditText) details.findViewById(R.id.comment_editor)).setText("What a run");
        details.findViewById(R.id.post_comment_button).performClick();
        // The post goes to the server; settling lets that work and its callbacks finish before the
        // comments are read back.
        AppRun.settle();

        List<Comment> comments = client.getComments("scoring/", 113, 0);
        // The test takes the last element as the comment just posted. An empty list would throw
        // IndexOutOfBoundsException here, not fail the assertion.
        assertEquals("What a run", comments.get(comments.size() - 1).getMessage());
    }
}
