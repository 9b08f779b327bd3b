/*
 * Every test here starts signed in: setup drives AddCard through the card number and then the
 * registration code, and waits until its web view has loaded a page. Teardown waits for the shared
 * AsyncTask pool to drain, then stops the stub's server and clears AppUtil.sPxAPI. The app's
 * network work finishes on background threads and posts its results to the main looper, so
 * subclasses wait with waitFor, which pumps that looper between polls. The drawer and started
 * helpers read what an activity launched from Robolectric's record of started activities.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.util.LoyaltyStub;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the job tests: the stand-in server, jane.doe signed in with her card and code through AddCard
 * (with its online-ordering sign-on), the drawer, and waiting for the app's own network threads.
 */
abstract class SignedInJobs {
	/**
	 * Typed into the printed-card field at sign-in.
	 */
	static final String CARD = "6001000010001";
	Application app;
	LoyaltyStub stub;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Built afresh for every test; stopServer stops its server again afterwards.
		stub = new LoyaltyStub(app);
		AddCard addCard = Robolectric.buildActivity(AddCard.class, new Intent(app, AddCard.class).putExtra("sign_in", true)).setup().get();
		((EditText) addCard.findViewById(R.id.printedCardNumber)).setText(CARD);
		addCard.findViewById(R.id.signin_btn).performClick();
		// The code field only becomes visible after the first tap's request has come back, so
		// typing the code before that would go nowhere.
		waitFor(() -> addCard.findViewById(R.id.registrationCode).getVisibility() == View.VISIBLE);
		((EditText) addCard.findViewById(R.id.registrationCode)).setText("111111");
		addCard.findViewById(R.id.signin_btn).performClick();
		// signed in once the ordering site's sign-on has loaded its page
		waitFor(() -> addCard.webView != null && shadowOf(addCard.webView).getLastLoadedUrl() != null);
		// Clears the toasts raised during sign-in, so a test that reads the latest toast sees only
		// its own.
		ShadowToast.reset();
	}

	@After
	public void stopServer() throws Exception {
		// the app's tasks still under way end in this test, not in the next one
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed, because a task can still be queued while none is active.
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		stub.server.stop();
		// Reset so no API client from this test carries over into the next one.
		AppUtil.sPxAPI = null;
	}

	/** Taps the drawer row with this label and returns the intent it started. */
	static Intent drawer(DrawerActivity screen, String label) {
		ListView list = (ListView) screen.findViewById(R.id.list_slidermenu);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// A fresh row view is built from the adapter, so the lookup works even if the list has
			// not been laid out.
			View row = rows.getView(i, null, list);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			if (text != null && label.equals(text.getText().toString())) {
				list.performItemClick(row, i, rows.getItemId(i));
				// Only the first row whose label matches exactly is tapped. getNextStartedActivity
				// also removes that intent from the record, so a later call returns a later start.
				return shadowOf(screen).getNextStartedActivity();
			}
		}
		throw new AssertionError("no drawer row " + label);
	}

	/** Taps a row of a list, as the user would. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Runs the main looper until the condition holds, giving the app's network threads at most 10 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check runs the callbacks that network threads have posted, so the
			// condition sees their results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that already holds
			// still passes; fail throws, which ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// The sleep leaves the background threads time to finish.
			Thread.sleep(20);
		}
	}

	/** The next activity this one started, once it has. */
	static Intent started(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda pass out the intent it found, since a captured
		// local must be effectively final.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The intent with which this activity starts that screen, once it has (other starts are passed over). */
	static Intent started(Activity from, Class<? extends Activity> screen) throws Exception {
		Intent[] next = new Intent[1];
		// Each poll takes the next recorded start and drops it if it has no component or targets
		// another class, so any earlier starts are used up.
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& screen.getName().equals(next[0].getComponent().getClassName()));
		return next[0];
	}
}
