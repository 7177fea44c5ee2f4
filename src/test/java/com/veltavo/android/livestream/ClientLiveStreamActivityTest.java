/*
 * Robolectric tests of the live-stream screen as a non-admin viewer of stream 251, built on
 * FanSession, whose client field the tests use to sign in, change the stream and read back
 * requests and comments. open starts the screen as the menu does. stream and offerTheHostsSlot
 * build channel messages, which streamUpdated hands to the screen before running the main looper,
 * so that any work the message posted has happened by the time the test asserts. The guest-slot
 * tests check the bottom sheet, the preview camera and the not-started layout after such updates.
 */
package com.veltavo.android.livestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.android.model.Comment;
import com.veltavo.gherbo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClientLiveStreamActivityTest extends FanSession {
    /** As the More menu opens it. */
    private ClientLiveStreamActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientLiveStreamActivity.class);
        // With is_admin false the screen opens on the viewer's side, which has the
        // request-to-go-live button checked in the tests below.
        intent.putExtra("is_admin", false);
        return AppRun.start(intent);
    }

    @Test
    public void theLiveStreamPlays() {
        ClientLiveStreamActivity activity = open();

        // Playing counts this viewer in with the 42 watching, and the stream's start opens the
        // comments' connection, whose AWS service can't be had here, so its failure is reported.
        assertEquals("43", ((TextView) activity.findViewById(R.id.numViewers)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRequestGoLive).getVisibility());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aMembersOnlyStreamIsShutToANonMember() throws Exception {
        // The stream is made members-only while signed in as the admin, and then the client signs
        // in again as a plain fan, so the screen opens for someone who is not a member.
        client.logout();
        client.login("admin@veltavo.example", "admin123");
        client.updateLiveStream(251, Collections.singletonList(new Pair<>("is_members_only", "1")));
        client.logout();
        client.login("sam@veltavo.example", "sam12345");

        ClientLiveStreamActivity activity = open();

        // The members-only screen shows the count without this viewer, who is not let in; the
        // comments' connection then fails as above, which closes that screen too.
        assertEquals("42", ((TextView) activity.findViewById(R.id.numViewers)).getText().toString());
    }

    @Test
    public void aGuestRequestToGoLiveReachesTheServer() throws Exception {
        // Camera and audio permissions are granted before the screen opens, so the go-live request
        // is not held up waiting for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ClientLiveStreamActivity activity = open();

        activity.findViewById(R.id.btnRequestGoLive).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle lets the request's work finish before the screen text and the server's list are
        // read.
        AppRun.settle();

        assertTrue(AppRun.texts(activity).contains("Cancel live request"));
        // get(0) takes the first live request on stream 251, so this viewer's request has to be
        // the first one the server lists.
        assertEquals(client.getUserId(), client.getLiveRequests(251).get(0).getUser().getId());
    }

    @Test
    public void aCommentIsPostedToTheStream() throws Exception {
        ClientLiveStreamActivity activity = open();

        ((EditText) activity.findViewById(R.id.btnComment)).setText("Great show");
        // The post button sends the text just typed into the comment box.
        activity.findViewById(R.id.btnPostComment).performClick();
        AppRun.settle();

        // The newest comment is read from the end of the list fetched from offset 0, so it must be
        // the one just posted.
        List<Comment> comments = client.getComments("livestreams/", 251, 0);
        assertEquals("Great show", comments.get(comments.size() - 1).getMessage());
    }

    /** The stream as the channel's "livestream-updated" event carries it. */
    private static JSONObject stream(boolean live) throws Exception {
        // The message has 42 active viewers, the same count the screen starts from. Because put
        // returns the same JSONObject, callers can chain more fields onto it, as offerTheHostsSlot
        // does.
        return new JSONObject()
                .put("id", 251).put("is_live", live).put("is_members_only", false).put("is_comments_enabled", true)
                .put("can_request_to_go_live", true).put("active_viewers", 42).put("publish_name", "guest")
                .put("scope", "live");
    }

    private static void streamUpdated(ClientLiveStreamActivity activity, JSONObject stream) throws Exception {
        // handleMessage is called directly, as the channel would deliver it. idle then runs
        // whatever the update posted to the main looper, so the caller's assertions see its
        // effect.
        activity.handleMessage(new JSONObject().put("event", "livestream-updated").put("data", stream));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The update that the stream's channel sends once the host picks this viewer to go live. */
    private void offerTheHostsSlot(ClientLiveStreamActivity activity) throws Exception {
        // A go_live_pending_user_id equal to the signed-in user's id is what singles out this
        // viewer in the update.
        streamUpdated(activity, stream(true).put("go_live_pending_user_id", client.getUserId()));
    }

    @Test
    public void anAcceptedOfferClosesItsSheetOnceTheCountdownEnds() throws Exception {
        ClientLiveStreamActivity activity = open();
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.requestAcceptedPanel));

        // The panel's preview surface is not there yet, so no camera is opened for it.
        offerTheHostsSlot(activity);
        // The sheet is expanded as soon as the offer arrives, before any looper time passes.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // Six seconds of main-looper time carry the countdown past its end, after which the sheet
        // must be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);

        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
    }

    @Test
    public void aDeclinedOfferFreesTheCamera() throws Exception {
        ClientLiveStreamActivity activity = open();
        TextureView panel = activity.findViewById(R.id.panelPreview);
        // Here the surface is made available by hand before the offer, so the offer has a preview
        // surface to open a camera on, unlike the previous test.
        panel.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        offerTheHostsSlot(activity);
        // The camera the screen holds is read by reflection from its private panelPreviewCamera
        // field, so the same object can be checked again after the decline.
        java.lang.reflect.Field held = ClientLiveStreamActivity.class.getDeclaredField("panelPreviewCamera");
        held.setAccessible(true);
        Camera camera = (Camera) held.get(activity);
        assertTrue(shadowOf(camera).isPreviewing());

        // Declining the offer must release the camera that was previewing.
        activity.findViewById(R.id.cancelUser).performClick();

        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void leavingTheGuestSlotAfterTheShowEndedKeepsTheScreen() throws Exception {
        ClientLiveStreamActivity activity = open();
        // The channel's update that the show is over drops the main stream.
        streamUpdated(activity, stream(false));

        // Closing the preview and confirming the dialog leaves the guest slot.
        activity.findViewById(R.id.btnClosePreview).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // The screen stays open and shows its not-started layout rather than finishing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notStartedLayout).getVisibility());
    }
}
