/*
 * Walks from the main menu to the predictions list and on to one prediction's details, checking
 * the server's data at each step. AppRun.show hosts the menu fragment. The menu entry is found by
 * its visible text with find, then by the ancestor that takes clicks. Each following screen is
 * taken from the one before it with AppRun.next.
 */
package com.veltavo.android.prediction;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.menu.MainMenuFragment;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Predict and win, opened from the More menu: the events with predictions and their prizes. */
@RunWith(RobolectricTestRunner.class)
public class PredictionListActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void listsTheServersPredictionsAndARowOpensIt() {
        FragmentActivity host = AppRun.show(new MainMenuFragment());
        // Searches the whole window by text rather than by id. Only a shown view counts, so a
        // hidden copy of the label is skipped.
        View item = find(host.getWindow().getDecorView(), host.getString(R.string.main_menu_predict_and_win));
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        Activity list = AppRun.next(host);
        assertTrue(String.valueOf(list), list instanceof PredictionListActivity);

        // Both predictions and the prize line of one of them must be listed. The prize line is the
        // text "Prizes: " followed by the prize name.
        List<String> texts = AppRun.texts(list);
        assertTrue(texts.toString(), texts.contains("Who scores next?"));
        assertTrue(texts.toString(), texts.contains("Prizes: Signed jersey"));
        assertTrue(texts.toString(), texts.contains("Final margin over 3 points?"));

        ListView rows = list.findViewById(R.id.list);
        // Row order is not assumed. The loop scans the laid-out children by their title until it
        // reaches the wanted one.
        int position = 0;
        while (!"Who scores next?".equals(((TextView) rows.getChildAt(position).findViewById(R.id.title)).getText().toString())) position++;
        // performItemClick goes through the ListView's item click listener as a tap would, passing
        // the row's adapter id.
        rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        Activity details = AppRun.next(list);
        assertTrue(String.valueOf(details), details instanceof PredictionDetailsActivity);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Who scores next?"));
    }

    /**
     * Depth-first search that returns the first shown TextView whose text equals text exactly, or
     * null when none matches. Children are searched in order, so an earlier sibling wins.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
