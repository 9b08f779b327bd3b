/*
 * A single runnable test that boots the app once and writes the visible text of the first screen
 * to standard output. It asserts nothing, so it fails only when start-up or printing throws.
 */
package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvivio.client.android.util.LoyaltyStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the stand-in loyalty server in-process, the application
 * from the manifest (BaseAndroidApp), then the manifest's launcher activity pointed at that server, and prints
 * what its first screen shows. Run it with the command in README.md; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LoyaltyStub stub = new LoyaltyStub(app);
		try {
			// Written with commit() before the launcher starts, so the server's address is already
			// stored under server_key when the app starts.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_key", stub.url).commit();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			// The launcher class comes from the manifest's launch intent, so this keeps working if
			// the launcher activity changes. asSubclass fails fast if that class is not an
			// Activity.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			// Runs the messages the screen posted during setup, so the printed views reflect them.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(app.getClass().getSimpleName() + " started " + launcher.getSimpleName()
					+ " against " + stub.url + "; the screen shows:");
			print(screen.getWindow().getDecorView());
		} finally {
			// Stops the server even when launch or printing throws.
			stub.server.stop();
		}
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
	 * children, and a TextView prints only when its text is non-empty.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
