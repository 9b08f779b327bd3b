package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.util.LoyaltyStub;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's screens as a user moves through them: the stand-in loyalty server in-process (pref
 * server_key points at it), the app's AsyncTasks on a background executor that settle() drains, so each
 * network call really goes to the server on its own thread, and each started screen opened from the
 * intent that the previous screen sent.
 */
abstract class AppJourney {
    Application app;
    LoyaltyStub stub;
    private PausedExecutorService background;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = new LoyaltyStub(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_key", stub.url).commit();
        AppUtil.sPxAPI = null;
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        stub.server.stop();
        background.shutdownNow();
        AccessToken.setCurrentAccessToken(null);
        AppUtil.sPxAPI = null;
    }

    /** Runs main-thread messages and background tasks until neither has work left (bounded). */
    void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (background.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        fail("the screen's tasks did not finish");
    }

    /** Lets the main thread's clock run on (delayed hand-offs), then settles. */
    void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    /** The screen that {@code from} started last, opened from its intent. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }
}
