/*
 * Shows an error screen without a title bar, puts the survey title from the intent into its
 * heading, and closes on OK. A missing extra leaves the title text empty.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

/**
 * Tells the user that a survey cannot be taken now (not started, expired or not found). The
 * survey title comes in the "surveyTitle" extra.
 */
public class SurveyError extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.survey_error);

		((TextView) findViewById(R.id.survey_error_title)).setText(getIntent().getStringExtra("surveyTitle"));
		findViewById(R.id.survey_error_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish returns the user to whichever screen started this one.
				finish();
			}
		});
	}
}
