/*
 * Two tests of the video details screen. The first opens it from a videos deep link and hands its
 * surface view the surfaceCreated call Robolectric never makes. It then checks the player's media
 * address, likes, opens the comment editor, posts a comment, and verifies the like and the comment
 * on the server. The second opens members-only video 62 and expects a tap on play to start the
 * subscribe screen instead.
 */
package com.veltavo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.android.exoplayer2.Player;
import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Video;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeredithVideoDetailsActivityTest extends FanSession {
    /** As a video card (VideoTimelineHolder) opens it. */
    private MeredithVideoDetailsActivity open(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeredithVideoDetailsActivity.class);
        // The screen receives the fetched video, team 0 and focus_comment false; 25 is the same
        // second argument the first test uses when it reads the video back.
        intent.putExtra("video", (Parcelable) client.getVideoWithComments(id, 25));
        intent.putExtra("team", (Parcelable) client.getTeam(0));
        intent.putExtra("focus_comment", false);
        return AppRun.start(intent);
    }

    /** Taps as a user does, apart in time: butterknife lets the next click through once the main looper has run. */
    private static void tap(android.view.View view) {
        view.performClick();
        AppRun.settle();
    }

    @Test
    public void aVideoLinkPreparesItsStreamAndTakesALikeAndAComment() throws Exception {
        // The cast throws ClassCastException if the deep link leads to any screen other than the
        // video details.
        MeredithVideoDetailsActivity details = (MeredithVideoDetailsActivity) AppRun.follow(AppRun.start(AppRun.intentFor("gherbo://videos?id=61")));
        // The window's surface, which Robolectric does not create: with it the page loads the video and prepares its stream.
        SurfaceView surface = details.findViewById(R.id.surface_view);
        // Every registered callback gets surfaceCreated with the view's own holder, which is what
        // starts loading the video on this page.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        AppRun.settle();
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Week 5 highlights"));
        // player is a private field, so it is read by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field field = MeredithVideoDetailsActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(details);
        assertEquals(System.getProperty("veltavo.server") + "/media.veltavo.example/v61.m3u8", player.getCurrentMediaItem().playbackProperties.uri.toString());

        tap(details.findViewById(R.id.btnLike));
        tap(details.findViewById(R.id.comment_button));
        androidx.recyclerview.widget.RecyclerView list = details.findViewById(R.id.comment_scroll_view);
        // The list is measured and laid out at 480 by 800 by hand so that it creates view holders;
        // without this, findViewHolderForAdapterPosition returns null and the next line throws.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The editor row the list shows now (a rebind after the comments load leaves the old one behind).
        ((EditText) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.comment_editor)).setText("Great play");
        details.findViewById(R.id.btn_post_comment).performClick();
        AppRun.settle();

        // Reads the server's copy afterward. The last comment must be the posted text, and the
        // video must be liked with a count of exactly 1, so video 61 has to start with no likes.
        List<Comment> comments = client.getComments("videos/", 61, 0);
        assertEquals("Great play", comments.get(comments.size() - 1).getMessage());
        Video held = client.getVideoWithComments(61, 25);
        assertTrue(held.isHasLiked());
        assertEquals(1, held.getLikeCount());
    }

    @Test
    public void aMembersOnlyVideoSendsANonMemberToTheSubscribeScreen() throws Exception {
        MeredithVideoDetailsActivity details = open(62);
        // Opened through open rather than the deep link, so no surface callback is needed for the
        // play tap to be handled.
        details.findViewById(R.id.play).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ExclusiveInfoActivity.class.getName(), next.getComponent().getClassName());
    }
}
