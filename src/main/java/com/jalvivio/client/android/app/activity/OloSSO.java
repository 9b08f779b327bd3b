/*
 * Shows an ordering or third-party sign-on web page in an embedded WebView, and the
 * is_third_party_sso_enabled resource flag picks which of the two setups applies. onCreate
 * restores the serialized API object, records whether the user is signed in, then builds the tab
 * bar and the browser. A signed-in user with no saved web state triggers RequestAuthGrant. On
 * success the third-party path loads a URL holding a stored refresh token, while the Olo path
 * chains OloSSOLoginTask, which fetches a token and sends it as a request header. Both tasks share
 * mTask and mProgressDialog, so one dialog can stay up across the chained pair.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OloSSO extends DrawerActivity {
	/**
	 * Static, so the reference outlives the instance that assigned it; it is set only in the OLO
	 * tab branch of initialUISetup.
	 */
	private static ToggleButton select;
	private WebView webView;
	ProgressDialog mProgressDialog;
	/**
	 * Token string written by OloSSOLoginTask on its background thread and read in its
	 * onPostExecute; RequestAuthGrant declares its own response field that hides this one.
	 */
	String response;
	ProgressBar pBar;
	Boolean isThirdpartySSOConfiguration;
	boolean isSignedIn;

	private VideoEnabledWebChromeClient webChromeClient;
	View nonVideoLayout;
    RelativeLayout nonVideoRelativeLayout;
	
	private static final int MIN_SUPPORTED_VERSION = 11;
	/**
	 * The task in flight, or null; the task callbacks clear it when they finish or cancel, and
	 * RequestAuthGrant replaces it with the OloSSOLoginTask it chains.
	 */
	private AsyncTask<?, ?, ?> mTask = null;
	/**
	 * Copy of webViewState taken in onCreate; only the third-party branch of setUpBrowser restores
	 * from it.
	 */
	Bundle state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Sign-in state is read after the saved API object is restored, so after process
		// recreation it reflects the restored AppUtil.sPxAPI.
		if(savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
		    AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// With no API object the user counts as signed out, which selects the non-logged-in URLs
		// and hides the account button.
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		if (webViewState != null) {
			// Bundle's copy constructor makes a shallow copy, so later puts or removes on
			// webViewState itself do not reach state.
			state = new Bundle(webViewState);
		}

		// The browser and all views are built only on Honeycomb and later. On older releases
		// webView and nonVideoRelativeLayout stay null, and the bottom-bar branch below would dereference
		// nonVideoRelativeLayout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			initialUISetup();
			setUpBrowser();
		}

		boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
		if (isBottombarButtonEnabled) {
			LinearLayout linearBottom = (LinearLayout) findViewById(R.id.bottombar);
			linearBottom.setVisibility(View.VISIBLE);
		} else {
			// With no bottom bar, the video layout's margins are zeroed so it fills the space the
			// bar would have used. This relies on setUpBrowser having assigned nonVideoRelativeLayout.
			RelativeLayout.LayoutParams nonVideoLayoutParams = (RelativeLayout.LayoutParams) nonVideoRelativeLayout.getLayoutParams();
			nonVideoLayoutParams.setMargins(0, 0, 0, 0);
			nonVideoRelativeLayout.setLayoutParams(nonVideoLayoutParams);
		}
	}

	/**
	 * Initialize the UI for signed in, not signed in and custom SSO and OLO URLs
	 */
	private void initialUISetup(){
        // Inflate our UI from its XML layout description.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_olo_sso_browser, null, false);

        // Add the UI to the parent view
        frameLayout.addView(contentView, 0);
        // Looked up on the activity rather than on contentView; this works because contentView was
        // just added to frameLayout.
        webView = (WebView) findViewById(R.id.oloWebView);

        TextView titlebarText = (TextView) contentView.findViewById(R.id.titlebar_textview);
	    // Read once here and reused by setUpBrowser, so initialUISetup must run first, or the
	    // unboxing of this still-null Boolean in setUpBrowser throws.
	    isThirdpartySSOConfiguration = new Boolean((getResources().getBoolean(R.bool.is_third_party_sso_enabled)));

		// titleTextView is not declared in this class; it receives the same string that the title
		// bar gets below for signed-out users.
		if (isThirdpartySSOConfiguration) {
			titleTextView.setText(R.string.thirdpartysso_title);
		} else {
			titleTextView.setText(R.string.olo_title);
		}

		if (!isSignedIn) {
			if (isThirdpartySSOConfiguration) {
				titlebarText.setText(getResources().getString(R.string.thirdpartysso_title));
			} else {
				titlebarText.setText(getResources().getString(R.string.olo_title));
			}
		}

		// Signed-in users get the account and home buttons wired; signed-out users get the account
		// button hidden and no home listener.
		if (isSignedIn) {
			Button accountButton = (Button) findViewById(R.id.accountbtn);
			accountButton.setVisibility(View.VISIBLE);
			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OloSSO.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});

			Button homeButton = (Button) findViewById(R.id.homebtn);
			homeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(OloSSO.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});
		} else {
			AppUtil.tab_Preferences(OloSSO.this, true);
			((Button) findViewById(R.id.accountbtn)).setVisibility(View.GONE);
		}

		if(isThirdpartySSOConfiguration) {
			Button thirdPartySsoButton = (Button) findViewById(R.id.btnThirdPartySso);
			thirdPartySsoButton.setVisibility(View.VISIBLE);
			//For not being clickable Third party sso
			thirdPartySsoButton.setClickable(false);
		} else {
			Button rewardYourselfButton =  (Button) findViewById(R.id.tgRewardYourself);

			boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled);

			if(isBottombarRewardsButtonEnabled) {
				rewardYourselfButton.setVisibility(View.VISIBLE);
				rewardYourselfButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(OloSSO.this, RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				});
			} else {
				Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
				Button oloSsoButton = (Button) findViewById(R.id.olossobtn);

				Boolean isBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);
				Boolean isOloConfiguration = getResources().getBoolean(R.bool.is_olo_configuration_enabled);

				// With rewards off, either the OLO tab is shown as the current tab, or, when OLO
				// is off and the embedded browser is on, that button opens MultiSSO or
				// EmbeddedBrowser.
				if (!isOloConfiguration) {
					if (isBrowserEnabled) {
						embeddedBrowserButton.setVisibility(View.VISIBLE);
						embeddedBrowserButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								URLValidation urlValidator = new URLValidation(OloSSO.this);
								// Read on each click; MultiSSO takes precedence, and
								// EmbeddedBrowser opens only when URLValidation accepts the URL,
								// otherwise the click does nothing.
								Boolean isMultiSSOEnabled = getResources().getBoolean(R.bool.is_multisso_configured);
								if (isMultiSSOEnabled)
									startActivity(new Intent(OloSSO.this, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

								else if (urlValidator.validateUrl())
									startActivity(new Intent(OloSSO.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							}
						});
					}
				} else {
					oloSsoButton.setVisibility(View.VISIBLE);
					// Same view as oloSsoButton, kept in the static select field cast to
					// ToggleButton.
					select = (ToggleButton) findViewById(R.id.olossobtn);
					//Mark the OLO SSO button as the current, non-clickable tab
					select.setPressed(true);
					select.setClickable(false);
				}
			}
		}
        Button locationButton = (Button) findViewById(R.id.locationbtn);
        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String location_pref = AppUtil.getStringToPrefs(OloSSO.this, "locations_tab");
                // Comparing on the literal keeps a null preference harmless: "2" opens the map,
                // "3" the details screen, and anything else, null included, the list.
                if ("2".equals(location_pref)) {

                    startActivity(new Intent(OloSSO.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                } else if ("3".equals(location_pref))
                    startActivity(new Intent(OloSSO.this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                else {
                    startActivity(new Intent(OloSSO.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                }
            }
        });
        
	}

	/**
	 * Initialize the web browser with the Olo URL and inject the token
	 */
	private void setUpBrowser() {

		// pBar must be set before the WebViewClient below is attached, since both of its callbacks
		// touch it.
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setVisibility(View.GONE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// In either configuration, when validateOloUrl returns false nothing is loaded and no task
		// starts, so the WebView stays blank.
		if(isThirdpartySSOConfiguration) {
			boolean isUrlValid = AppUtil.validateOloUrl(OloSSO.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
					getResources().getString(R.string.third_party_sso_loggedin_url),
					getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
					getResources().getString(R.string.third_party_sso_client_id));

			if (isUrlValid) {
				// Signed in with saved state restores the prior page instead of requesting a new
				// grant; otherwise the grant task runs and its result drives the load.
				if (isSignedIn) {
					if (state != null) {
						webView.restoreState(state);
					} else {
						String clientID = getResources().getString(R.string.third_party_sso_client_id);
						String clientSecret = getResources().getString(R.string.third_party_sso_client_secret);
						this.mTask = new RequestAuthGrant(clientID, clientSecret).execute();
					}
				} else {
					webView.loadUrl(getResources().getString(R.string.third_party_sso_non_loggedin_url));
				}
			}
		}else {

			boolean isUrlValid = AppUtil.validateOloUrl(OloSSO.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
					getResources().getString(R.string.olo_loggedin_url),
					getResources().getString(R.string.olo_non_loggedin_url),
					getResources().getString(R.string.olo_redirect_uri),
					getResources().getString(R.string.olo_sso_client_id));

			if(isUrlValid) {
				if (isSignedIn) {
					// This branch restores from webViewState directly rather than from the copied
					// state field.
					if (webViewState != null) {
						webView.restoreState(webViewState);
					} else {
						String clientID = getResources().getString(R.string.olo_sso_client_id);
						String clientSecret = getResources().getString(R.string.olo_sso_client_secret);
						this.mTask = new RequestAuthGrant(clientID, clientSecret).execute();
					}
				} else {
					webView.loadUrl(getResources().getString(R.string.olo_non_loggedin_url));
				}
			}
		}

        // Shows the progress bar around each page load, including loads started from the task
        // callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                pBar.setVisibility(View.VISIBLE); // Show the progress bar
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pBar.setVisibility(View.GONE);  // Hide the progress bar
            }

        });

		nonVideoLayout = findViewById(R.id.nonVideoLayout);
        // The nonVideoRelativeLayout field is the non-video layout cast to RelativeLayout. The local
        // videoLayout is the full-screen video container.
        nonVideoRelativeLayout = (RelativeLayout) nonVideoLayout;
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Switch the window flags and system UI between full-screen video and normal mode
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
                else
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });

        webView.setWebChromeClient(webChromeClient);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored under the same key onCreate reads, so a recreated activity gets the API object
		// back before isSignedIn is computed.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each configuration change delivered here pins the screen back to portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public void onResume() {
		currentPosition = -1;
		super.onResume();
		intent = getIntent();
		// MIN_SUPPORTED_VERSION is 11, the Honeycomb level, matching the check that decides
		// whether webView was built; exceptions are logged so a failure here does not abort
		// onResume.
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
			try {
				webView.onResume();
			} catch (Exception e) {
				Log.e("OloSSO.onResume", e.getMessage(), e);
			}
		}
		loadMenu();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
			try {
				webView.onPause();
				// Stops any load in flight while paused; onResume does not restart it.
				webView.stopLoading();
			} catch (Exception e) {
				Log.e("OloSSO.onPause", e.getMessage(), e);
			}
		}
	}

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            // Detach the WebView from its parent before destroying it
            final ViewGroup viewGroup = (ViewGroup) webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            // Removing the view from the hierarchy first means destroy acts on a detached WebView;
            // webView is null when the SDK check in onCreate skipped setup.
            webView.clearHistory();

            webView.destroy();
        }
        super.onDestroy();
    }

	/**
	 * Second step of the Olo path: exchanges the client credentials and redirect URI for a token
	 * and loads the logged-in URL with it. It is started only from RequestAuthGrant.onPostExecute.
	 */
	private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {

		private String clientID;
		private String clientSecret;
		private String redirectUri;
		/**
		 * Stays null when the stored server URL matches none of the first three server_url
		 * entries.
		 */
		private String mCardTemplateCode;

		public OloSSOLoginTask(String clientID, String clientSecret) {
			this.clientID = clientID;
			this.clientSecret = clientSecret;
			this.redirectUri = getResources().getString(R.string.olo_redirect_uri);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling here means onCancelled runs instead of onPostExecute; that clears mTask
			// but, unlike in RequestAuthGrant, leaves mProgressDialog as it is.
			if (!AppUtil.isConnected(OloSSO.this)) {
				AppUtil.notConnectedToast(OloSSO.this);
				this.cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(OloSSO.this);
				String server_selection_url = sharedPref.getString("server_key", OloSSO.this.getString(R.string.server_selection_default));

				// Parallel arrays: a match at index i of server_url picks index i of
				// card_template_code, so a preference equal to serverUrls[1] yields cardCode[1].
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				if (server_selection_url.equals(serverUrls[0])) {
					mCardTemplateCode = cardCode[0];
				} else if (server_selection_url.equals(serverUrls[1])) {
					mCardTemplateCode = cardCode[1];
				} else if (server_selection_url.equals(serverUrls[2])) {
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Writes the activity's response field; a PxException is returned as the result so
				// onPostExecute can toast its message, while any other exception is only logged.
				response = AppUtil.sPxAPI.oloSSOAccessToken(OloSSO.this, clientID, clientSecret, redirectUri, mCardTemplateCode);
			} catch (PxException e) {
				return e;
			} catch (Exception e) {
				Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			// Returns the field, which keeps whatever value it held before if the call threw.
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;

			if (result instanceof PxException) {
				pBar.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
			} else if (response != null) {
				Map<String, String> customHeaders = new HashMap<>();
				customHeaders.put("X-Olo-ExternalToken", response);
				webView.loadUrl(getResources().getString(R.string.olo_loggedin_url), customHeaders);
			} else {
				pBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * First step for signed-in users: requests an auth grant for the given client credentials and,
	 * on success, branches to the third-party or Olo load.
	 */
	private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {

		/**
		 * Holds the grant result and hides the activity's String response field inside this task.
		 */
		JSONObject response = null;
		String clientID, clientSecret;

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		RequestAuthGrant(String clientID, String clientSecret) {
			this.clientID = clientID;
			this.clientSecret = clientSecret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!AppUtil.isConnected(OloSSO.this)) {
				AppUtil.notConnectedToast(OloSSO.this);
				this.cancel(true);
			} else {
				// An existing dialog is reused. It cannot be dismissed by touch or back, so it
				// closes only through these task callbacks.
				if (mProgressDialog == null) {
					mProgressDialog = AppUtil.showProgressDialog(OloSSO.this, R.string.loading_title_label, R.string.loading_title_label, this);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Uses the application context; a PxException becomes the result, and other
				// exceptions leave response null.
				response = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), this.clientID, this.clientSecret);
			} catch (PxException e) {
				return e;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mTask = null;

			// Not an else: after a PxException the response check below still runs, and since
			// response is then null it only finds the already-dismissed dialog.
			if (result instanceof PxException) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
			}

			// On the Olo path the dialog is not dismissed here; OloSSOLoginTask.onPostExecute
			// dismisses it when the chained call ends.
			if (response != null) {
				if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					PxDatabase px = new PxDatabase(getApplicationContext());
					// The refresh token comes from the local database, keyed by the signed-in card
					// number, not from the grant response.
					String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
					// String.replace swaps every literal XXX in the configured URL for the token;
					// a null token would make replace throw.
					String sUrl = getResources().getString(R.string.third_party_sso_loggedin_url).replace("XXX", refreshToken);
					webView.loadUrl(sUrl);

				} else {
					// mTask was cleared above and now tracks the chained task.
					mTask = new OloSSOLoginTask(getResources().getString(R.string.olo_sso_client_id), getResources().getString(R.string.olo_sso_client_secret)).execute();
				}
			} else {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		}
	}
}
