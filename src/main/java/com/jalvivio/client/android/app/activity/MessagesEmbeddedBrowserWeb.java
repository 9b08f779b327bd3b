/*
 * Shows a web page whose address comes from the launching intent, inside a WebView with a bottom
 * bar of navigation buttons. onCreate restores the shared JalvivioAPI from saved state, builds the
 * layout and browser on API level 11 and up, reads the "url" extra into a static field and starts
 * LoadURL. LoadURL fills the $OAUTH and $PCN placeholders on a worker thread when SSO is
 * configured, then loads the result. The isEmbeddedUrlVideo flag decides whether the lifecycle
 * methods pause, resume, reload and tear down the WebView. VideoEnabledWebChromeClient handles
 * fullscreen video, and the callback set here updates the window flags.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

public class MessagesEmbeddedBrowserWeb extends Activity {

	// References to UI components
	ProgressBar pBar;
	/**
	 * Recomputed in onCreate and again in tabUI from AppUtil.sPxAPI; it is false whenever the API
	 * object is null.
	 */
	boolean isSignedIn;
	/**
	 * Created in setupBrowser and registered on webView; it owns the swap between the normal
	 * layout and the video layout.
	 */
	private VideoEnabledWebChromeClient webChromeClient;
	private WebView webView;

	// Reference to current context
	Context mContext;

	// Reference to this intent
	private static Intent intent;

	// Static constants
	private static final String TAG = "EmbeddedBrowser";
	/**
	 * API level threshold: below it no layout or WebView is set up, and LoadURL hands the URL to
	 * an external viewer instead.
	 */
	private static final int MIN_SUPPORTED_VERSION = 11;

	// Control variables
	private Boolean isEmbeddedUrlVideo = false;

	// Static URL
	private static String strURL;
	/**
	 * Both are static, so every instance of this activity shares them; LoadURL rewrites strURL in
	 * place, which means the placeholders are gone after the first successful substitution.
	 */
	private static String strTitle;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Put data shared between activities from saved state
		// Most important: JalvivioAPI
		if ((savedInstanceState != null)
				&& (savedInstanceState
						.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA))) {
			// Must run before isSignedIn is computed, because that check reads AppUtil.sPxAPI.
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}

		// Check to see if user is Signed In
		isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());

		// initialUISetup sets the content view, so it has to run before setupBrowser; otherwise
		// findViewById in setupBrowser would return null.
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
			initialUISetup();
			setupBrowser();
		}

		// The extras are read before LoadURL starts, because doInBackground reads strURL.
		intent = getIntent();
		strURL = intent.getStringExtra("url");
		strTitle = intent.getStringExtra("title");

		getActionBar().hide();

		// Load the WebView with strURL
		new LoadURL().execute();
	}
	
	/**
	 * Finds the progress bar and WebView in the content view set by initialUISetup, then attaches
	 * a client that drives the progress bar and a chrome client that handles fullscreen video.
	 */
	private void setupBrowser() {
		// Instantiate reference to progress bar
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		// Configure the WebView
		webView = (WebView) findViewById(R.id.webView);
		// JavaScript and DOM storage are switched on for pages that rely on scripts or
		// localStorage.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Show the progress bar while a page is loading
		webView.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Runs for every page start, including redirects, so the bar can reappear several
				// times during one load.
				pBar.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pBar.setVisibility(View.GONE);
			}
		});

		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

		// Inflated with no parent and handed to the chrome client as its loading view.
		View loadingView = getLayoutInflater().inflate(
				R.layout.webview_fullscreen, null);

		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout,
				videoLayout, loadingView, webView);
		// Set listener for fullscreen toggle
		webChromeClient
				.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {

					@Override
					public void toggledFullscreen(boolean fullscreen) {
						// Entering fullscreen ORs in FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON so
						// the screen stays on during playback. Leaving fullscreen clears both
						// flags with AND NOT, so any other window flags are kept.
						if (fullscreen) {
							// Set fullscreen flags
							WindowManager.LayoutParams attrs = getWindow()
									.getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							// Changing attrs alone does not update the window; setAttributes
							// applies the new flags.
							getWindow().setAttributes(attrs);
							getWindow()
									.getDecorView()
									.setSystemUiVisibility(
											View.SYSTEM_UI_FLAG_LOW_PROFILE);
						} else {
							// Clear fullscreen flags
							WindowManager.LayoutParams attrs = getWindow()
									.getAttributes();
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							getWindow().setAttributes(attrs);
							getWindow().getDecorView()
									.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
					}
				});
		webView.setWebChromeClient(webChromeClient);
	}

	/**
	 * Defers to the default behaviour, which finishes the activity.
	 */
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates and sets the content view, then wires the bottom bar. The rewards button is used
	 * when its resource flag is set; otherwise the embedded browser or OLO button is used. The
	 * location button is always wired.
	 */
	public void initialUISetup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.messages_embedded_browser_web, null, false);
		setContentView(contentView);

		Button rewardButton = (Button) findViewById(R.id.tgRewardYourself);

		boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(
				R.bool.is_bottombar_rewards_button_enabled);
		if (isBottombarRewardsButtonEnabled) {
			rewardButton.setVisibility(View.VISIBLE);
			rewardButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent rewards = new Intent(MessagesEmbeddedBrowserWeb.this, RewardYourself.class);
					rewards.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(rewards);
				}
			});

		} else {

			Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
			Button oloButton = (Button) findViewById(R.id.olossobtn);

			// new Boolean(String) is true only for "true", ignoring case; any other text,
			// including null, gives false.
			String isOlo = this.getResources().getString(
					R.bool.is_olo_configuration_enabled);
			String isBrowser = this.getString(R.bool.embedded_browser_enabled);
			Boolean isBrowserEnabled = new Boolean(isBrowser);
			Boolean isOloConfiguration = new Boolean(isOlo);

			// OLO takes precedence: when it is on, only the OLO button is shown. The embedded
			// browser button appears only when OLO is off and the browser flag is true.
			if (!isOloConfiguration) {
				if (isBrowserEnabled) {
					embeddedBrowserButton.setVisibility(View.VISIBLE);
					embeddedBrowserButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Validate URL before moving to embedded browser
							URLValidation urlValidator = new URLValidation(
									MessagesEmbeddedBrowserWeb.this);

							boolean isMultiSSOConfigured = getResources()
									.getBoolean(R.bool.is_multisso_configured);
							// With multi-SSO configured, the URL validator is not consulted at
							// all.
							if (isMultiSSOConfigured) {// if configured then
								// go to MultiSSO

								Intent openMultiSSO = new Intent(
										MessagesEmbeddedBrowserWeb.this, MultiSSO.class);
								openMultiSSO.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(openMultiSSO);

							} else {
								// Ensure URL is valid before opening browser
								if (urlValidator.validateUrl()) {

									// This is the visit website button.
									Intent openEmbeddedBrowser = new Intent(
											MessagesEmbeddedBrowserWeb.this, EmbeddedBrowser.class);
									openEmbeddedBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
									startActivity(openEmbeddedBrowser);
								}
							}
						}
					});

				}
			} else {

				oloButton.setVisibility(View.VISIBLE);
				oloButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The OLO settings come from resources, and OloSSO is started only when
						// validateOloUrl returns true.
						if (AppUtil
								.validateOloUrl(MessagesEmbeddedBrowserWeb.this, true,
										getResources()
												.getBoolean(
														R.bool.is_olo_configuration_enabled),
										getResources()
												.getString(
														R.string.olo_loggedin_url),
										getResources()
												.getString(
														R.string.olo_non_loggedin_url),
										getResources().getString(
												R.string.olo_redirect_uri),
										getResources().getString(
												R.string.olo_sso_client_id))) {

							Intent intentToOloBrowser = new Intent(
									MessagesEmbeddedBrowserWeb.this, OloSSO.class);
							intentToOloBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intentToOloBrowser);
						}
					}
				});

			}

		}

		// for location
		Button locationButton = (Button) findViewById(R.id.locationbtn);

		// VISIT OUR LOCATIONS BUTTON PRESS
		locationButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Example: "2" opens LocationsMap, "3" opens LocationsDetails, and any other value
				// opens LocationsList. A missing preference also goes to the list, since
				// "2".equals(null) is false.
				String location_pref = AppUtil.getStringToPrefs(
						MessagesEmbeddedBrowserWeb.this, "locations_tab");
				// if location preference is 2 then it will go to map
				// listing activity.
				if ("2".equals(location_pref)) {

					// Go to "Locations" (map)
					Intent i = new Intent(MessagesEmbeddedBrowserWeb.this,
							LocationsMap.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}

				else if ("3".equals(location_pref)) {

					// Go to "Locations" (details)
					Intent i = new Intent(MessagesEmbeddedBrowserWeb.this,
							LocationsDetails.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}

				else {

					// Go to "Locations" (lists)
					Intent i = new Intent(MessagesEmbeddedBrowserWeb.this,
							LocationsList.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}

				// Stop loading if an embedded video is playing
				if (isEmbeddedUrlVideo) {
					webView.stopLoading();
				}
			} // End of onClick()
		}); // End of location button
	}

	// Sets up the tab buttons depending on sign-in state.
	public void tabUI() {
		// Check to see if user is Signed In
		isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());

		// Set up UI elements
		if (isSignedIn) {
			// The account button is shown only when the user is signed in, and the home button is
			// wired only in that branch.
			Button accountButton = (Button) findViewById(R.id.accountbtn);
			{
				accountButton.setVisibility(View.VISIBLE);
				accountButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent rewardAccount = new Intent(
								MessagesEmbeddedBrowserWeb.this, Balance.class);
						rewardAccount.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(rewardAccount);

					}
				});
				Button homeButton = (Button) findViewById(R.id.homebtn);
				{
					// VISIT OUR Home BUTTON PRESS
					homeButton.setOnClickListener(new OnClickListener() {

						public void onClick(View v) {
							Intent i = new Intent(MessagesEmbeddedBrowserWeb.this,
									Home.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);

							// Stop loading if an embedded video is playing
							if (isEmbeddedUrlVideo) {
								webView.stopLoading();
							}
						} // End of onClick()
					}); // End of homeButton
				}
			}
		} else {
			// The signed-out path defers tab setup to AppUtil and hides the account button.
			AppUtil.tab_Preferences(MessagesEmbeddedBrowserWeb.this, true);

			findViewById(R.id.accountbtn).setVisibility(View.GONE);

		}
	}

	// Saving instance.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// sPxAPI is stored under the same key that onCreate checks, so the API object survives the
		// activity being recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
				AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Portrait is requested again on every configuration change the activity handles itself.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The URL is read again on every resume, but the title is not.
		intent = getIntent();
		strURL = intent.getStringExtra("url");

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.messages_embedded_browser_web, null, false);
		RelativeLayout layout1 = (RelativeLayout) view.findViewById(R.id.nonVideoLayout);
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {

			// set up UI elements
			tabUI();
			if (isEmbeddedUrlVideo) {
				try {
					// Resumes the WebView and reloads through LoadURL so the placeholder
					// substitution runs again. Failures are logged, not rethrown.
					webView.onResume();
					// Load the URL again
					new LoadURL().execute();
				} catch (Exception e) {
					Log.e(TAG + ".onResume", e.getMessage(), e);
				}
			}

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {

			// call internal onPause() for WebView
			if (isEmbeddedUrlVideo) {
				try {
					// Pausing the WebView and stopping the load keep embedded video from running
					// while the activity is in the background.
					webView.onPause();
					webView.stopLoading();
				} catch (Exception e) {
					Log.e(TAG + ".onPause", e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {

			// clean up and close webview
			if (isEmbeddedUrlVideo) {
				if (webView != null) {
					// The WebView is detached from its parent before destroy() and before
					// super.onDestroy.
					ViewGroup parent = (ViewGroup) webView.getParent();
					if (parent != null) {
						parent.removeView(webView);
					}
					webView.destroy();
				}
			}
		}
		super.onDestroy();
	}

	// Used to execute the loading of the page in an asynchronous task.
	private class LoadURL extends AsyncTask<Void, Void, Object> {

		/**
		 * Calling cancel(true) here means onCancelled runs in place of onPostExecute, so nothing
		 * is loaded while offline.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// If no connection exists, notify the user and cancel the task
			if (!AppUtil.isConnected(MessagesEmbeddedBrowserWeb.this)) {
				AppUtil.notConnectedToast(MessagesEmbeddedBrowserWeb.this);
				cancel(true);
			}
		}

		@Override
		protected Object doInBackground(Void... thing) {
			String url = "";
			try {
				// The substitution runs only when SSO is configured and the URL contains both
				// "OAUTH" and "PCN". Example: "...?t=$OAUTH&c=$PCN" with token abc and card 123
				// becomes "...?t=abc&c=123". The card number is also saved to preferences under
				// "PCN".
				Boolean isSSOConfigured = getResources()
						.getBoolean(R.bool.is_sso_configured);
				if (isSSOConfigured && strURL.contains("OAUTH")
						&& strURL.contains("PCN")) {
					String printedCardNumber = AppUtil.sPxAPI.getTokenInfo()
							.getPrintedCardNumber().toString();

					// This runs on the worker thread, so the token request does not block the UI.
					String accessToken = AppUtil.sPxAPI.ssoAccessToken(
							MessagesEmbeddedBrowserWeb.this, printedCardNumber,
							getString(R.string.sso_client_id),
							getString(R.string.sso_client_secret));
					AppUtil.saveStringToPrefs(getApplicationContext(), "PCN",
							printedCardNumber);
					strURL = strURL.replace("$OAUTH", accessToken);
					strURL = strURL.replace("$PCN", printedCardNumber);

				}

				Log.d(TAG + "LoadURL.doInBackground", "ssoEnabled: " + isSSOConfigured);

				url = strURL;
			} catch (Exception e) {
				// Any exception, for example from a null strURL or sPxAPI, leaves url as "", which
				// onPostExecute reports with a toast.
				Log.e(TAG + ".LoadURL.doInBackground", e.getMessage(), e);

				url = "";
			}

			return url;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			String url = "";
			// An empty string still reaches loadUrl below after the toast. A null result shows
			// this toast and the next one, because null is not an instance of String, and then url
			// stays "".
			if (result == null || (result instanceof String && ((String) result).isEmpty())) {
				Log.e(TAG + "LoadURL.onPostExecute",
						"url was null or empty. App was probably misconfigured. Loading blank page.");
				Toast.makeText(MessagesEmbeddedBrowserWeb.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
			}

			if (result instanceof String) {
				url = (String) result;
			} else {
				Log.e(TAG + ".LoadURL.onPostExecute",
						"url returned was not an instance of a String. Loading blank page.");
				Toast.makeText(MessagesEmbeddedBrowserWeb.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
			}

			// Load the URL in the appropriate way
			if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
				webView.loadUrl(url);
			} else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);

				// Stop loading so that returning to the app
				// shows a blank page rather than this page
				if (webView != null) {
					webView.stopLoading();
				}
			}
		}
	}
}
