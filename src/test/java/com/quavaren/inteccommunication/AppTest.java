/*
 * Base for the Robolectric screen tests. Before each test it starts a fresh local DispatchServer
 * in a temporary folder, points the CommonMethods URLs at it, and creates one account whose id is
 * kept in techid. AsyncTasks go to a paused executor, so a click only queues its request.
 * finishTasks runs the queued background work and then drains the main looper so onPostExecute
 * runs, and click calls it after every click. The other helpers seed login state, start
 * activities, read texts, check the next started activity and the latest toast, and walk the
 * options menu.
 */
package com.quavaren.inteccommunication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import dispatch.DispatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    DispatchServer server;
    String techid;
    PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer(folder.newFolder());
        // These static fields are read by every screen, so reassigning them here sends all
        // requests in the test to this server.
        CommonMethods.appUrl = CommonMethods.postwaitUrl = server.url();
        CommonMethods.postUrl = server.url() + "handler.ashx";
        techid = server.addAccount("ann", "secret", "Ann");
        // With the executor overridden, doInBackground does not run until finishTasks calls
        // runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    void login() {
        // Writes the same two keys that LoginActivity saves, skipping the login request.
        prefs().edit().putString("techid", techid).putString("techname", "Ann").commit();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so any redirect made in onCreate has already
        // happened when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    void finishTasks() {
        // Background work must run first, so that idling the looper then delivers its results.
        // Work queued during this pass needs another call.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        finishTasks();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity, Class<?> type) {
        // Each call takes the intent off the queue, so successive calls check successive starts.
        // If nothing was started, the null intent fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    // Logout clears the preferences and closes the app through LoginActivity
    void assertMenu(Activity activity, int[] items, Class<?>... screens) {
        // items and screens are matched by index, so items needs at least as many entries as
        // screens.
        for (int i = 0; i < screens.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            next(activity, screens[i]);
        }
        shadowOf(activity).clickMenuItem(R.id.logout);
        Intent exit = next(activity, LoginActivity.class);
        // The flags are compared with ==, so FLAG_ACTIVITY_CLEAR_TOP must be the only flag set.
        assertTrue(exit.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP && exit.getBooleanExtra("EXIT", false));
        assertTrue(prefs().getAll().isEmpty());
    }
}
