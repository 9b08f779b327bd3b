/*
 * Sets the registered flag on SignUpActivity and moves the pre-loaded web view state into
 * DrawerActivity's static field. It then waits for Continue. The next screen is picked by a
 * boolean resource, and Welcome finishes so that Back does not come back to it.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvivio.client.android.app.R;

/**
 * Shown after a guest who was not signed in has registered (Enroll, SignUpActivity). The new card
 * is the signed-in default by now; Continue opens the signed-in start screen, Home or Balance. A
 * web view pre-loaded for single sign-on arrives as "loadWebview" and is kept for the drawer
 * screens, as Home does.
 */
public class Welcome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Registration is complete: going back to the sign-up form restarts the app instead.
        SignUpActivity.isRegisterd = true;
        // Without extras, DrawerActivity.webViewState keeps whatever it held before.
        if (getIntent().getExtras() != null) {
            // A static field, so the state stays for any later drawer screen in the process, not
            // just the next one.
            DrawerActivity.webViewState = getIntent().getExtras().getParcelable("loadWebview");
        }

        Button btn = (Button) findViewById(R.id.welcome_continue);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The is_home_screen_enabled flag picks the screen: true opens Home and false
                // opens Balance.
                Class<?> next = getResources().getBoolean(R.bool.is_home_screen_enabled) ? Home.class : Balance.class;
                startActivity(new Intent(Welcome.this, next));
                // Removes Welcome from the back stack.
                finish();
            }
        });
    }
}
