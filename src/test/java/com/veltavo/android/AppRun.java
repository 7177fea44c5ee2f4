/*
 * Drives whole-app tests under Robolectric through static state shared across calls. serve waits
 * out leftover AsyncTasks, resets the app's statics via newProcess, starts StubServer and zeroes
 * started, which each start raises to report the app task. start resolves an intent from intentFor
 * through the manifest and runs the activity's lifecycle, while next and follow chase the intents
 * the activities queued. settle and until pump the main looper while busy watches both AsyncTask
 * executors, and withText, texts and screenshot read the resulting views.
 */
package com.veltavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavo.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app under Robolectric as a device would: against the stand-in server, starting what the
 * manifest names, letting background tasks finish and following the activities that one starts.
 */
public final class AppRun {
    private AppRun() {}

    /**
     * Starts the stand-in server with its seed data and points the app's client at it. Each test is
     * a fresh process, so the client's singleton from an earlier test goes.
     */
    public static void serve() throws IOException {
        // A task that an earlier test left running would otherwise reach this test's client.
        for (long end = System.currentTimeMillis() + 10000; busy() && System.currentTimeMillis() < end; ) {
            // Polls every 20 ms for at most 10 s of wall time; if work is still queued after that,
            // setup goes on anyway.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        newProcess();
        // Zeroed along with the statics, so the first start after serve reports a task of one
        // activity.
        started = 0;
        // Whatever StubServer.start(0) returns becomes the port of a loopback URL under the
        // property veltavo.server, which stopServing clears.
        System.setProperty("veltavo.server", "http://127.0.0.1:" + StubServer.start(0));
        // Creates the service, running its onCreate, once per serve.
        bindable(com.veltavo.android.memory.PhotoUploadService.class);
        // A crash in a background task is printed; Crashlytics' handler would hold the task's
        // thread while it waits to report.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Replaces the JVM-wide default for every thread without its own handler; the thread
            // ends once this returns.
            System.err.println("Uncaught in " + thread.getName());
            e.printStackTrace();
        });
    }

    /** The app's statics as a new process has them; the saved settings and the server stay. */
    public static void newProcess() {
        // Each fresh call sets one app static by reflection; a renamed or missing field fails the
        // test with AssertionError.
        fresh(com.veltavo.android.proxy.MySeatApiClient.class, "instance", null);
        // Butterknife takes a click only once the main looper has run its re-enable; a test that
        // ends right after a click leaves it off.
        fresh(butterknife.internal.DebouncingOnClickListener.class, "enabled", true);
        fresh(MainActivity.class, "skipRefresh", true);
        fresh(MainActivity.class, "restoreFlag", true);
        // null only fits reference-typed fields: Field.set rejects it for a primitive with
        // IllegalArgumentException, which fresh doesn't catch.
        for (String name : new String[] {"tabFragments", "pagerAdapter", "splashFragment", "mainPager"}) {
            fresh(MainActivity.class, name, null);
        }
    }

    /** Lets the app bind to the service as on a device (the host answers a bind with no binder). */
    public static void bindable(Class<? extends android.app.Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        android.app.Service service = Robolectric.buildService(type, intent).create().get();
        // onBind is called directly on the created service, and the binder it returns is what
        // later binds with this intent receive.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    /** Gives a static field the value it has when the process starts. */
    private static void fresh(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField sees only fields declared on type itself; set with a null target
            // needs a static field, and a static final one is refused with IllegalAccessException,
            // wrapped like the rest.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts activities started since the last serve; only start raises it, and nothing lowers it
     * when one finishes.
     */
    private static int started;

    public static void stopServing() {
        StubServer.stop();
        System.clearProperty("veltavo.server");
    }

    /** The launcher's intent, or for a link the intent a browser sends (scheme gherbo, as the manifest takes). */
    public static Intent intentFor(String link) {
        // Null or empty asks the package manager for the launcher intent, which is null if the
        // manifest declares no launcher activity.
        if (link == null || link.isEmpty()) {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // No component or package is set, so resolution goes by filters, and only filters listing
        // BROWSABLE can take the intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }

    /** Starts the activity that the system resolves the intent to, and lets it settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            if (info == null) throw new AssertionError("No activity in the manifest takes " + intent);
            String name = info.activityInfo.name;
            // Making the intent explicit gives the activity's getIntent() the resolved component.
            intent.setClassName(RuntimeEnvironment.getApplication(), name);
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // The app's task as a device lists it, with the activities started so far.
            android.app.ActivityManager.RecentTaskInfo taskInfo = new android.app.ActivityManager.RecentTaskInfo();
            // Pre-increment: the first start after serve reports 1 activity and the third reports
            // 3, whether or not any have finished.
            taskInfo.numActivities = ++started;
            android.app.ActivityManager.AppTask task = org.robolectric.shadows.ShadowAppTask.newInstance();
            shadowOf(task).setTaskInfo(taskInfo);
            shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.ACTIVITY_SERVICE)).setAppTasks(java.util.Collections.singletonList(task));
            // create() runs onCreate only; whether onCreate called finish() decides the rest of
            // the lifecycle.
            org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // As on a device, an activity that finished in onCreate is destroyed without being started.
            T activity = (T) (controller.get().isFinishing() ? controller.destroy()
                    : controller.start().postCreate(null).resume().visible().topActivityResumed(true)).get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the next activity that {@code from} asked for, or returns null when it asked for none. */
    public static <T extends Activity> T next(Activity from) {
        // Takes the next queued intent off from's list, so each one is handled once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The system's own screens (the permission dialog) are not the app's to start here.
        while (intent != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null
                && intent.getPackage() != null && !intent.getPackage().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // An intent is skipped only when it resolves to nothing and names another package; an
            // unresolvable one with no package, or with the app's own, reaches start and its
            // AssertionError.
            intent = shadowOf(from).getNextStartedActivity();
        }
        return intent == null ? null : start(intent);
    }

    /** Follows started activities until one starts no other; returns the last. */
    public static Activity follow(Activity from) {
        Activity current = from;
        // Each round reads only the newest activity's queue, so further intents an earlier
        // activity queued stay unstarted. An activity that starts none is returned itself.
        for (Activity n = next(current); n != null; n = next(current)) current = n;
        return current;
    }

    /**
     * Lets the main thread (its clock runs on as on a device, at least two seconds: past the timed
     * splash) and the app's background work (AsyncTasks and their HTTP calls) run until the
     * background is idle.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Runs at least 20 steps, 2 s of looper time, then continues until three steps in a row
        // saw no background work. Example: busy at step 19 and quiet after gives quiet steps 20,
        // 21 and 22 and an exit before step 23, after 2.3 s.
        for (int step = 0; (step < 20 || quiet < 3) && System.currentTimeMillis() < end; step++) {
            // Sampled before the looper runs, so work the main thread hands to the pool during
            // this step counts in the next one.
            boolean background = busy();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (background) {
                try {
                    // A real sleep lets pool threads run; idleFor only moves the main looper's
                    // clock.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            quiet = background ? 0 : quiet + 1;
        }
    }

    /**
     * Whether an AsyncTask is running or due. A task started with execute() is handed to the pool
     * on a thread that may not have started yet, which the pool's own counts miss.
     */
    private static boolean busy() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
        Object serial = android.os.AsyncTask.SERIAL_EXECUTOR;
        // The executor's synchronized execute and scheduleNext take this same monitor, so mActive
        // and mTasks cannot change between the two reads.
        synchronized (serial) {
            try {
                // These are platform field names; if SerialExecutor lacks them, the test fails
                // with AssertionError.
                java.lang.reflect.Field active = serial.getClass().getDeclaredField("mActive");
                java.lang.reflect.Field tasks = serial.getClass().getDeclaredField("mTasks");
                active.setAccessible(true);
                tasks.setAccessible(true);
                return active.get(serial) != null || !((java.util.Collection<?>) tasks.get(serial)).isEmpty();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Settles until the screen shows what the server sent: loads on coroutines and threads of the
     * app's own outlast one settle, which sees only AsyncTasks. Waits twenty seconds at most.
     */
    public static void until(java.util.function.BooleanSupplier shown) {
        // The condition is checked first, so one that is already true costs no settle; on timeout
        // the method returns without failing, and the caller must assert.
        long end = System.currentTimeMillis() + 20000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            // One settle may itself run up to 20 s, so the whole wait can overrun the limit by
            // about that much.
            settle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Shows the fragment in a window of its own, as a tab page that MainActivity adds, and lets it settle. */
    public static androidx.fragment.app.FragmentActivity show(androidx.fragment.app.Fragment page) {
        androidx.fragment.app.FragmentActivity host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity.class).setup().get();
        // commitNow attaches the page and creates its view before settle, rather than posting the
        // transaction.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        settle();
        return host;
    }

    /** The first view under {@code view} whose text is {@code text}, or null. */
    public static View withText(View view, String text) {
        // Exact, case-sensitive match of the whole text; visibility is ignored, unlike in texts,
        // and a null text throws NullPointerException.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts that show in the activity's window, top to bottom. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that isn't VISIBLE drops its whole subtree, so children of a GONE or INVISIBLE
        // parent never appear.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) on the caller). */
    public static File screenshot(Activity activity, File out) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window never laid out has zero size, so it is first measured and laid out at exactly
        // 480 by 800; a window already laid out keeps its size.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
