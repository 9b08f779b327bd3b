/*
 * Shows a settings screen built from R.xml.preferences through PreferenceActivity's deprecated
 * resource-loading call.
 */
package com.jalvivio.client.android.app.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalvivio.client.android.app.R;

public class ServerSelectionActivity extends PreferenceActivity {
	private static final String SERVER_KEY = "server_key";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
