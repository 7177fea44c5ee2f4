package com.veltavo.android.events;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import java.time.Duration;
import java.lang.reflect.Field;
import com.veltavo.android.MainActivity;
import android.os.Looper;
import android.content.Intent;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicLiveStreamFragmentTest {
    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stopServer() {
        AppRun.stopServing();
    }

    private FragmentActivity main;

    /** The "events" tab of the main screen. */
    private View eventsTab() throws Exception {
        main = startMain(AppRun.intentFor(""));
        ((ViewGroup) main.findViewById(R.id.menu_footer)).getChildAt(GameConfig.getTabs(main).indexOf("events")).performClick();
        AppRun.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MusicLiveStreamFragment) return f.getView();
        }
        throw new AssertionError("no events tab");
    }

    @Test
    public void theCountdownRunsAndAnOwnCommentShows() throws Exception {
        View tab = eventsTab();
        assertTrue(((TextView) tab.findViewById(R.id.timer)).getText().toString().startsWith("00 : 0"));

        ((EditText) tab.findViewById(R.id.edittext)).setText("See you there");
        tab.findViewById(R.id.btn_post_comment).performClick();
        AppRun.settle();

        List<String> texts = AppRun.texts(main);
        assertTrue(texts.toString(), texts.contains("See you there"));
    }

    /** MainActivity as a fresh process starts it: its static flag reset, past the 1.5 s splash. */
    private static FragmentActivity startMain(Intent intent) throws Exception {
        Field skipRefresh = MainActivity.class.getDeclaredField("skipRefresh");
        skipRefresh.setAccessible(true);
        skipRefresh.set(null, true);
        FragmentActivity main = AppRun.start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppRun.settle();
        return main;
    }
}
