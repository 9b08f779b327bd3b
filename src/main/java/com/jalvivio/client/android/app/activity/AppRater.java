package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * This class shows the app rating dialog.
 *
 */
public class AppRater {

	static String appName;

	/**
	 * mContext is captured by both click listeners and is the context that starts the store
	 * activity and writes the preference.
	 */
	public static void showRateDialog(final Context mContext) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View promptView = layoutInflater.inflate(R.layout.rate_us, null);

		final Button btnRateNow = (Button) promptView
				.findViewById(R.id.btnRateNow);
		final Button btnClose = (Button) promptView.findViewById(R.id.btnClose);

		alertDialog.setCancelable(false).setView(promptView).create();
		// This instance is the one shown and dismissed by both buttons. Because
		// setCancelable(false) blocks back presses and outside touches, pressing a button is the
		// only way to close it.
		final AlertDialog alert = alertDialog.create();

		appName = mContext.getApplicationContext().getPackageName();

		btnRateNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					mContext.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id="
									+ appName)));
				} catch (ActivityNotFoundException e) {
					// No app on this device handles market URIs.
				}
				alert.dismiss();
				// Saved after the store activity is started, and also when no store app
				// handles market URIs.
				AppUtil.saveStringToPrefs(mContext.getApplicationContext(),
						"shouldShowAlert", "false");
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				AppUtil.saveStringToPrefs(mContext,
						"shouldShowAlert", "false");
			}
		});

		alert.show();

	}

}
