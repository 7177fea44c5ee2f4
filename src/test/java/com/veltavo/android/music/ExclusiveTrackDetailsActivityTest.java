package com.veltavo.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A track opened by its link ("tracks"). */
@RunWith(RobolectricTestRunner.class)
public class ExclusiveTrackDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private static Activity openTrack(long id) {
        // The link's first activity starts another one, and that one starts the details screen, so
        // it takes two hops. The assertion message names whatever screen came instead.
        Activity main = AppRun.next(AppRun.start(AppRun.intentFor("gherbo://tracks?id=" + id)));
        Activity details = AppRun.next(main);
        assertTrue(String.valueOf(details), details instanceof ExclusiveTrackDetailsActivity);
        return details;
    }

    @Test
    public void aTrackLinkShowsTheTrack() {
        Activity details = openTrack(72);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Rams Fight Song"));
    }

    @Test
    public void aMembersOnlyTrackSendsANonMemberToSubscribe() {
        // No one is signed in during this test, so the user is not a member of track 73.
        Activity details = openTrack(73);
        assertFalse(AppRun.texts(details).toString(), AppRun.texts(details).contains("Riverside Roar"));
        Activity next = AppRun.next(details);
        assertTrue(String.valueOf(next), next instanceof ExclusiveInfoActivity);
    }

    @Test
    public void aCommentTypedOnTheTrackPageIsStoredAndABlankOneIsNot() throws Exception {
        Activity details = openTrack(72);
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        // The sign-in happens after the page opens, yet the posts made afterwards are expected to
        // be stored.
        client.login("sam@veltavo.example", "sam12345");
        EditText editor = details.findViewById(R.id.comment_editor);
        // The blank entry goes first. Only that entry is expected to raise the toast, and it must
        // leave nothing on the server.
        for (String text : new String[] {"  ", "Loud and proud", "Encore"}) {
            editor.setText(text);
            details.findViewById(R.id.post_comment_button).performClick();
            AppRun.settle();
            if (text.trim().isEmpty()) assertEquals("You didn't write anything!", ShadowToast.getTextOfLatestToast());
        }

        List<String> stored = new ArrayList<>();
        for (Comment c : client.getTrack(72).getComments()) stored.add(c.getMessage());
        // The server returns the track's comments newest first, and the blank entry is absent.
        assertEquals(List.of("Encore", "Loud and proud"), stored);
        List<String> texts = AppRun.texts(details);
        // Each row reads as the author's name followed by the message, and Encore must appear
        // above the older comment.
        assertTrue(texts.toString(), texts.indexOf("Sam Rivers Encore") >= 0
                && texts.indexOf("Sam Rivers Encore") < texts.indexOf("Sam Rivers Loud and proud"));
        // A successful post empties the editor.
        assertEquals("", editor.getText().toString());
    }
}
