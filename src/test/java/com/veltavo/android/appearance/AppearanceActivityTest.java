/*
 * Follows a signed-in fan from the appearances list into one appearance's detail screen, where
 * they like it and post a comment, then checks both on the server. The test signs in through the
 * client, shows CalendarAndConcertsFragment and waits for the first appearance's title. It climbs
 * from that text to its RecyclerView row and taps it to open AppearanceActivity. Taps go through
 * tap, so the main looper runs between them.
 */
package com.veltavo.android.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.calendarAndConcerts.CalendarAndConcertsFragment;
import com.veltavo.android.model.Appearance;
import com.veltavo.android.model.Comment;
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
public class AppearanceActivityTest {
    /**
     * serve runs before the test fetches and signs in the client, and stopServing runs after every
     * test, even one that fails.
     */
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** Taps as a user does, apart in time: butterknife lets the next click through once the main looper has run. */
    private static void tap(View view) {
        view.performClick();
        AppRun.settle();
    }

    @Test
    public void anAppearanceShowsItsDetailsAndTakesALikeAndAComment() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        Appearance appearance = client.getAppearances(0).get(0);
        FragmentActivity main = AppRun.show(new CalendarAndConcertsFragment());
        AppRun.until(() -> AppRun.withText(main.findViewById(android.R.id.content), appearance.getTitle()) != null);
        View row = AppRun.withText(main.findViewById(android.R.id.content), appearance.getTitle());
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        tap(row);
        AppearanceActivity details = AppRun.next(main);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("River Mall"));

        tap(details.findViewById(R.id.btn_like));
        tap(details.findViewById(R.id.btn_open_comments));
        ((EditText) details.findViewById(R.id.comment_editor)).setText("See you there");
        details.findViewById(R.id.btn_post_comment).performClick();
        AppRun.settle();

        // The newest comment is last in the list, so the check reads the final element.
        List<Comment> comments = client.getAppearanceComments(appearance);
        assertEquals("See you there", comments.get(comments.size() - 1).getMessage());
        // The like is checked by refetching page 0, whose first item is the appearance that was
        // tapped.
        assertTrue(client.getAppearances(0).get(0).isHasLiked());
    }
}
