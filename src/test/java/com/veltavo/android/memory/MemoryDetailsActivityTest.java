/*
 * Opens a post through the post deep link and covers its actions: showing comments, posting a
 * comment, liking, editing and deleting one's own comment, reporting someone else's, and editing
 * or deleting one's own post. Each result is checked against the server through the client set in
 * serve. Small helpers find a comment's menu button in the view tree, click a popup menu item,
 * confirm the latest dialog, add a comment as the fan, and list a post's comment texts. Posts 91
 * and 92 and comment 101 are fixed records these tests rely on.
 */
package com.veltavo.android.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.timeline.TimelineTestSupport;
import com.veltavo.android.comment.EditCommentActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ReportInappropriateActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A post's page (jobs: open a post, like, comment, edit/delete own comment, report, edit/delete own post). */
@RunWith(RobolectricTestRunner.class)
public class MemoryDetailsActivityTest {
    /**
     * Set in serve before each test; the helpers and the assertions all read the server through
     * it.
     */
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The post link as IntentForwardingActivity hands it to MainActivity (Robolectric has no app tasks for the forwarder). */
    private Activity openPost(long id) throws Exception {
        // The link is aimed at MainActivity itself; login and passing the splash then let it go on
        // to the post screen, which the instanceof check confirms.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gherbo://post?id=" + id))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = AppRun.start(link);
        client.login("sam@veltavo.example", "sam12345");
        TimelineTestSupport.passSplash();
        Activity shown = AppRun.next(main);
        assertTrue(String.valueOf(shown), shown instanceof MemoryDetailsActivity);
        return shown;
    }

    /**
     * Depth-first search of the view tree for the comment menu button whose comment_tag holds a
     * Comment with the given id. The first match in child order is returned, or null if there is
     * none, and a null makes the caller's performClick throw NullPointerException.
     */
    private static View commentMenuOf(View root, long commentId) {
        if (root.getId() == R.id.btn_comments_popup_menu && root.getTag(R.id.comment_tag) != null
                && ((Comment) root.getTag(R.id.comment_tag)).getId() == commentId) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = commentMenuOf(((ViewGroup) root).getChildAt(i), commentId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Asserts the item is visible before clicking, so a hidden item fails here. The click goes
     * straight to the menu's listener rather than through the shown popup, and AppRun.settle runs
     * afterward.
     */
    private static void choose(int itemId) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(itemId).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        AppRun.settle();
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an AlertDialog, then
     * settles.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
    }

    /**
     * Logs in as the fan, loads the memory and adds a new comment built with id 0. The test uses
     * the returned Comment's id to find its menu button, so that id must match the comment the
     * page shows.
     */
    private Comment samComments(long memoryId, String message) throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        Memory memory = client.getMemory(memoryId, true);
        return client.addMemoryComment(memory, new Comment(0, message, new Date(), null));
    }

    /**
     * Collects the texts of the post's comments, fetched fresh from the server on every call, in
     * the order it returns them.
     */
    private List<String> messages(long memoryId) throws Exception {
        List<String> out = new ArrayList<>();
        for (Comment c : client.getMemory(memoryId, true).getComments()) out.add(c.getMessage());
        return out;
    }

    @Test
    public void aPostLinkShowsThePostWithItsComments() throws Exception {
        List<String> texts = AppRun.texts(openPost(91));
        assertTrue(texts.toString(), texts.contains("Great seats tonight"));
        assertTrue(texts.toString(), texts.contains("Jo Park Enjoy the game!"));
    }

    @Test
    public void aCommentWrittenOnThePostReachesTheServer() throws Exception {
        Activity details = openPost(91);
        ((EditText) details.findViewById(R.id.comment_editor)).setText("See you at the gate");
        details.findViewById(R.id.post_comment_button).performClick();
        AppRun.settle();

        assertTrue(messages(91).contains("See you at the gate"));
        assertTrue(AppRun.texts(details).contains("Sam Rivers See you at the gate"));
    }

    @Test
    public void aLikeIsKeptByTheServer() throws Exception {
        Activity details = openPost(92);
        details.findViewById(R.id.like_button).performClick();
        AppRun.settle();

        Memory liked = client.getMemory(92, true);
        assertTrue(liked.isHasLiked());
        // Exactly one like is expected after this user's like, so post 92 must start with none.
        assertEquals(1, liked.getLikeCount());
    }

    @Test
    public void anOwnCommentCanBeEditedAndDeleted() throws Exception {
        // The comment is added before the post page opens, so the page shows it with its own menu
        // button.
        Comment mine = samComments(92, "Loud indeed");
        Activity details = openPost(92);

        commentMenuOf(details.getWindow().getDecorView(), mine.getId()).performClick();
        choose(R.id.menu_post_edit);
        Activity editor = AppRun.next(details);
        assertTrue(String.valueOf(editor), editor instanceof EditCommentActivity);
        ((EditText) editor.findViewById(R.id.comment_editor)).setText("Deafening");
        editor.findViewById(R.id.btn_save).performClick();
        AppRun.settle();
        assertTrue(messages(92).toString(), messages(92).contains("Deafening"));

        // The menu button is looked up again after the edit rather than reused from before it.
        commentMenuOf(details.getWindow().getDecorView(), mine.getId()).performClick();
        choose(R.id.menu_delete);
        confirm();
        assertFalse(messages(92).contains("Deafening"));
    }

    @Test
    public void someoneElsesCommentOffersReportOnly() throws Exception {
        Activity details = openPost(91);
        // Comment 101 on post 91 belongs to another user, so delete must be hidden while report is
        // offered.
        commentMenuOf(details.getWindow().getDecorView(), 101).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(menu.getMenu().findItem(R.id.menu_delete).isVisible());
        choose(R.id.menu_memory_report);

        Activity report = AppRun.next(details);
        assertTrue(String.valueOf(report), report instanceof ReportInappropriateActivity);
        ((EditText) report.findViewById(R.id.report_comment)).setText("Spam");
        // The report is sent from the report menu item, and the report screen is expected to
        // finish afterward.
        shadowOf(report).clickMenuItem(R.id.action_report);
        AppRun.settle();
        assertTrue(report.isFinishing());
    }

    @Test
    public void anOwnPostsCaptionCanBeEdited() throws Exception {
        Activity details = openPost(91);
        details.findViewById(R.id.btn_popup_menu).performClick();
        choose(R.id.menu_post_edit);
        Activity editor = AppRun.next(details);
        assertTrue(String.valueOf(editor), editor instanceof EditMemoryActivity);
        ((EditText) editor.findViewById(R.id.memory_caption)).setText("Best seats all season");
        editor.findViewById(R.id.btn_save).performClick();
        AppRun.settle();

        assertEquals("Best seats all season", client.getMemory(91, false).getMessage());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void anOwnPostCanBeDeleted() throws Exception {
        Activity details = openPost(91);
        details.findViewById(R.id.btn_popup_menu).performClick();
        choose(R.id.menu_delete);
        confirm();

        // A deleted post must make getMemory throw MySeatApiException with status 404, and the
        // details screen must be finishing.
        MySeatApiException gone = assertThrows(MySeatApiException.class, () -> client.getMemory(91, false));
        assertEquals(404, gone.getStatusCode());
        assertTrue(details.isFinishing());
    }
}
