/*
 * Starts the app in a phone-sized Robolectric run with native graphics, taking the start link from
 * the start.link system property. When that property is unset, intentFor receives null, the same
 * value the launcher test passes. The run follows the start to the activity finally shown, then
 * prints its class, its on-screen texts and the path of the saved screenshot.
 */
package com.veltavo.android;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: the app from its launcher (or from the link in -Dstart.link) against
 * the stand-in server, on a phone-sized screen; prints the texts on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class StartApp {
    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void start() throws Exception {
        AppRun.serve();
        // The activity reported is whatever follow returns, which is not necessarily the one first
        // started.
        Activity shown = AppRun.follow(AppRun.start(AppRun.intentFor(System.getProperty("start.link"))));
        System.out.println("Showing " + shown.getClass().getName());
        for (String text : AppRun.texts(shown)) System.out.println("  " + text);
        System.out.println("Screenshot " + AppRun.screenshot(shown, new File("target/screenshot.png")).getAbsolutePath());
    }
}
