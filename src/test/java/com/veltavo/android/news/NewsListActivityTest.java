/*
 * Walks the news screens while signed in. The list shows the two stories, and the first row's
 * description opens that story. A posted comment comes back from the server as the last one. A
 * like raises the story's server-side like count by exactly one.
 */
package com.veltavo.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.veltavo.android.AppRun;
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
public class NewsListActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theNewsListShowsTheStoriesAndAStoryTakesACommentAndALike() throws Exception {
        // As the More menu's "news" item opens it.
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        NewsListActivity list = AppRun.start(new android.content.Intent(RuntimeEnvironment.getApplication(), NewsListActivity.class));
        assertTrue(list.getClass().getName(), list instanceof NewsListActivity);
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.toString(), texts.contains("Tickets for the home opener"));
        // The served data holds exactly two stories.
        assertEquals(2, ((android.widget.ListView) list.findViewById(R.id.news_list)).getAdapter().getCount());

        // The newest story comes first; its description opens it.
        list.findViewById(R.id.news_description).performClick();
        Activity details = AppRun.next(list);
        assertTrue(details instanceof NewsDetailsActivity);
        assertTrue(AppRun.texts(details).contains("Tickets for the home opener"));
        ((EditText) details.findViewById(R.id.comment_editor)).setText("See you there");
        details.findViewById(R.id.post_comment_button).performClick();
        AppRun.settle();

        // For story 82 the new comment is expected last, unlike the gallery, where it comes first.
        List<Comment> comments = client.getComments("news/", 82, 0);
        assertEquals("See you there", comments.get(comments.size() - 1).getMessage());

        // A like reaches the server (the story's model takes the liked mark that the like task sets).
        int likes = client.getNews(82).getLikeCount();
        details.findViewById(R.id.like_button).performClick();
        AppRun.settle();
        assertEquals(likes + 1, client.getNews(82).getLikeCount());
    }
}
