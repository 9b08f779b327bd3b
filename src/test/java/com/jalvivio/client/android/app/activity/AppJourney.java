/*
 * Base for screen-flow tests. Each test gets a fresh in-process server and executor in
 * startServer, and drives screens through open, next, tap and drawer. Each of those ends in
 * settle, so the result of any network call is on screen before the next assertion. stopServer
 * resets the static state the app keeps between screens. type changes only view state and does not
 * settle, so any work it causes runs on the next tap.
 */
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
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.app.R;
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
 * server_key points at it; it holds jane.doe with card 6001000010001, code 111111, password
 * Coffee123!, and the unregistered card 6001000010002, code 222222), the app's AsyncTasks on a
 * background executor that settle() drains, so each network call really goes to the server on its
 * own thread, and each started screen opened from the intent that the previous screen sent.
 */
abstract class AppJourney {
    /**
     * Printed number of the seeded member's card. Several tests sign in with it and its code.
     */
    static final String JANE = "6001000010001";
    Application app;
    LoyaltyStub stub;
    private PausedExecutorService background;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = new LoyaltyStub(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_key", stub.url).commit();
        // The app keeps its API in this static field. Clearing it keeps a sign-in from an earlier
        // test out of this one.
        AppUtil.sPxAPI = null;
        background = new PausedExecutorService();
        // From here on, AsyncTasks queue on the paused executor instead of running, and run only
        // when settle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopServer() {
        stub.server.stop();
        // Drops any tasks still queued, so none of them runs against the stopped server.
        background.shutdownNow();
        AccessToken.setCurrentAccessToken(null);
        AppUtil.sPxAPI = null;
    }

    /** Runs main-thread messages and background tasks until neither has work left (bounded). */
    void settle() {
        // Bounded loop: background results post back to the main thread, and main-thread handlers
        // can start new tasks, so one pass of each is not enough. After 100 rounds without
        // reaching quiet, the test fails instead of hanging.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Done only when a round ran no background task and left no main-thread message.
            // runAll returns how many tasks it ran.
            if (background.runAll() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        fail("the screen's tasks did not finish");
    }

    /** Lets the main thread's clock run on (delayed hand-offs), then settles. */
    void wait(int millis) {
        // Advances the main looper's clock and runs messages posted with a delay up to that time.
        // For example, wait(2500) runs a hand-off posted 2.5 s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume. settle then finishes the
        // tasks those steps started.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    /** The screen that {@code from} started last, opened from its intent. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        // Robolectric hands out each started intent once, so a later call sees the next one, or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Returns null when no screen was started. Like next, it consumes the intent it reads.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The card is remembered on this device as the default, as after an earlier sign-in. */
    void saveCard(String card, String code) throws Exception {
        GuestAuthenticationFields f = new GuestAuthenticationFields();
        f.setPrintedCardNumber(card);
        f.setRegistrationCode(code);
        // Uses its own API object from the stub, so AppUtil.sPxAPI is left as it was.
        stub.api().signIn(app, stub.cardTemplateCode, f, true);
    }

    /** Signed in with a saved card, as the app is after a sign-in. */
    void signedIn(String card, String code) throws Exception {
        // The card must be saved before signInWithExistingCard looks it up.
        saveCard(card, code);
        AppUtil.sPxAPI = stub.api();
        AppUtil.sPxAPI.signInWithExistingCard(app, card);
    }

    /** The pre-loaded OLO page finishes loading; 2.5 s later the screen hands over. */
    Intent afterPageLoad(Activity a, WebView web) {
        assertEquals(app.getString(R.string.olo_loggedin_url), shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the finish callback is called by hand with the
        // URL that was just checked.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        wait(2500);
        // Null when the screen started nothing after the delay.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The signed-out landing, then "Log in with Facebook" as this Facebook user. */
    HomeScreen logInWithFacebook(String token, String userId) {
        HomeScreen landing = open(HomeScreen.class);
        // The token is made current before the tap, so the app finds a Facebook user when it
        // handles the tap.
        AccessToken.setCurrentAccessToken(new AccessToken(token, userId, null));
        tap(landing, R.id.tvLoginWithFacebook);
        return landing;
    }

    /** Taps the drawer item with this label. */
    void drawer(Activity a, String label) {
        ListView menu = a.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row is built afresh from the adapter to read its text1 label. Rows without a
            // label are skipped.
            View row = menu.getAdapter().getView(i, null, menu);
            TextView text = row.findViewById(android.R.id.text1);
            if (text != null && label.equals(text.getText().toString())) {
                // The row index is passed as both the position and the id.
                menu.performItemClick(row, i, i);
                settle();
                return;
            }
        }
        fail("no drawer item " + label);
    }

    /**
     * Does not settle. Any work the new text causes runs on the next tap.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    void tap(Activity a, int id) {
        // Throws NullPointerException when the screen has no view with that id. shown and text do
        // the same.
        a.findViewById(id).performClick();
        settle();
    }

    static boolean shown(Activity a, int id) {
        // INVISIBLE and GONE both count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
