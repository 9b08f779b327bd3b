/*
 * Shows a web page inside a DrawerActivity screen. The page is picked by the "multi_sso" intent
 * extra, and when the shared API object says the user is signed in, an access token and printed
 * card number are written into its URL. onCreate restores that shared object, builds the layout
 * and bottom-bar buttons from boolean resources, sets up the WebView with a spinner and
 * fullscreen-video handling, then starts LoadURL. LoadURL builds resource names from the extra on
 * a background thread and loads the resulting URL on the main thread. onResume refreshes the
 * account and home buttons and reruns LoadURL when signed in but no "PCN" preference is stored
 * yet.
 */
package com.jalvivio.client.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

public class MultiSSOBrowser extends DrawerActivity {

	/** Tag used when logging Android Log system messages. */
	private static final String TAG = "MultiSSO";	
	
	/** Minimum API Level supported by this app version. */
	private static final int MIN_SUPPORTED_VERSION = 11;
	
	/**
	 * Spinner shown from onPageStarted until onPageFinished; it is assigned only in setupBrowser,
	 * so it stays null when the API level check skips setup.
	 */
	ProgressBar pBar;
	/**
	 * Assigned only when the OLO configuration is off and the embedded browser is enabled; it is
	 * the same view as embeddedBrowserButton, cast to ToggleButton.
	 */
	private static ToggleButton select;
	
	private WebView webView;
	private VideoEnabledWebChromeClient webChromeClient;
	/**
	 * Set in onCreate and refreshed by tabUI; LoadURL reads it on its background thread to decide
	 * whether to fill in the token placeholders.
	 */
	boolean isSignedIn;
	/**
	 * Suffix appended to resource names in LoadURL; for example a suffix of "a" selects
	 * multi_sso_browser_url_a, multi_sso_client_id_a and multi_sso_client_secret_a.
	 */
	String multiSSO;
	Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentPosition = -1;
		// Restores the shared API object saved by onSaveInstanceState after the process is
		// recreated; isSignedIn is read after this restore.
		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// Get the JalvivioContext API object from the bundle or AppUtil
		isSignedIn = AppUtil.sPxAPI == null ? false : AppUtil.sPxAPI.isSignedIn();

		// Initialize
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {

			// Runs before setupBrowser so the inflated embedded_browser layout is already attached
			// to frameLayout when setupBrowser looks up views with findViewById.
			initialUISetup();
			setupBrowser();
		}
		// Read before LoadURL is started, because doInBackground builds every resource name from
		// this value.
		multiSSO =getIntent().getExtras().getString("multi_sso");
	
		// Load URLs using the AsyncTask to off load tasks to a separate thread
		new LoadURL().execute();
	}
	
	/** Setup the embedded browser */
	private void setupBrowser() {
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		webView = (WebView) findViewById(R.id.webView);

		// Enable JavaScript and DOM storage for the embedded pages
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// Setting a WebViewClient keeps link navigation inside this WebView; the overrides here
		// only show and hide the spinner.
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// Start spinner to convey loading indication
				pBar.setVisibility(View.VISIBLE);
			};

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Dismiss spinner
				pBar.setVisibility(View.GONE);
			};
		});





		View nonVideoLayout = findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
		View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);

		webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
		// Entering fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and switches the system
		// bars to low profile; leaving clears both flags and restores visible system UI.
		webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				if (fullscreen) {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				} else {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					// ANDing with the complement clears only these two bits and keeps any other
					// window flags that are set.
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Adds the embedded_browser layout at index 0 of frameLayout, then picks the bottom-bar
	 * buttons from boolean resources: third-party SSO first, otherwise the rewards button,
	 * otherwise the OLO or embedded-browser button. The location button is wired on every path.
	 */
	public void initialUISetup() 
	{

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);




		// Parent View

		View contentView = inflater.inflate(R.layout.embedded_browser, null, false);
		frameLayout.addView(contentView, 0);
		TextView TitlebarText = (TextView) contentView.findViewById(R.id.titlebar_textview);
		// The drawer title is always set; the layout's own title bar text is set only when signed
		// out.
		titleTextView.setText(R.string.multi_sso_title);
		if (!isSignedIn)
			TitlebarText.setText(getResources().getString(R.string.multi_sso_title));

		final Boolean isThirdpartySSOConfiguration=new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));




		if (isThirdpartySSOConfiguration)
		{
			Button btn=(Button) findViewById(R.id.btnThirdPartySso);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The OloSSO screen opens only when validateOloUrl returns true; otherwise the
					// click does nothing here.
					if (AppUtil.validateOloUrl(MultiSSOBrowser.this, true,
							getResources().getBoolean(R.bool.is_third_party_sso_enabled),
							getResources().getString(R.string.third_party_sso_loggedin_url),
							getResources().getString(R.string.third_party_sso_non_loggedin_url),
							"null",
							getResources().getString(R.string.third_party_sso_client_id)))
					{
						Intent intentToOloBrowser=new Intent(MultiSSOBrowser.this,OloSSO.class);
						intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intentToOloBrowser);
					}	
				}
			});
		}
		else
		{
			Button btn=(Button) findViewById(R.id.tgRewardYourself);
			boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled);
			if (isBottombarRewardsButtonEnabled)
			{
				// The rewards button is shown and wired only when signed in; when signed out it
				// keeps the visibility the layout gives it.
				if( isSignedIn )
				{
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {			
							startActivity(new Intent(MultiSSOBrowser.this,RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						}
					});
				}
			}
			else
			{
				Button embeddedBrowserButton=(Button) findViewById(R.id.embeddedbrowserbtn);
				Button oloSsoButton=(Button) findViewById(R.id.olossobtn);
				Boolean isBrowserEnabled=new Boolean(getResources().getBoolean(R.bool.embedded_browser_enabled));
				Boolean isOloConfiguration=new Boolean(getResources().getBoolean(R.bool.is_olo_configuration_enabled));

				// With OLO off, the embedded browser toggle is shown held pressed and made
				// unclickable; with OLO on, the OLO button opens OloSSO after the same kind of
				// validation.
				if(!isOloConfiguration)
				{
					if(isBrowserEnabled)
					{
						embeddedBrowserButton.setVisibility(View.VISIBLE);
						select=(ToggleButton)findViewById(R.id.embeddedbrowserbtn);
						select.setPressed(true);
						select.setClickable(false); 
					}
				}
				else
				{
					oloSsoButton.setVisibility(View.VISIBLE);
					oloSsoButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (AppUtil.validateOloUrl(MultiSSOBrowser.this, true,
									getResources().getBoolean(R.bool.is_olo_configuration_enabled),
									getResources().getString(R.string.olo_loggedin_url ),
									getResources().getString(R.string.olo_non_loggedin_url),
									getResources().getString(R.string.olo_redirect_uri),
									getResources().getString(R.string.olo_sso_client_id)))
								startActivity(new Intent(MultiSSOBrowser.this,OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

						}
					});
				}
			}
		}

		Button btn=(Button) findViewById(R.id.locationbtn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String location_pref = AppUtil.getStringToPrefs(MultiSSOBrowser.this, "locations_tab");
				// The "locations_tab" preference picks the target: "2" opens the map, "3" the
				// details, and any other value, null included, the list.
				if("2".equals(location_pref)) //Location Tab when Choose View is map
				{
					startActivity(new Intent(MultiSSOBrowser.this,LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				else if("3".equals(location_pref)) //Location Tab when Choose View is details
				{
					startActivity(new Intent(MultiSSOBrowser.this,LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				else
				{
					startActivity(new Intent(MultiSSOBrowser.this,LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		});
	}


	/**
	 * Reads sign-in state again from the shared API object on every call, so isSignedIn is current
	 * before onResume decides whether to reload.
	 */
	public void tabUI()
	{

		isSignedIn = AppUtil.sPxAPI == null ? false : AppUtil.sPxAPI.isSignedIn();
		if(!isSignedIn)
		{

		}
		if (isSignedIn)
		{
			Button btn=(Button) findViewById(R.id.accountbtn);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MultiSSOBrowser.this,Balance.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				}
			});
			Button btn1=(Button) findViewById(R.id.homebtn);
			btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(MultiSSOBrowser.this,Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

				}
			});
		}
		else
		{

			AppUtil.tab_Preferences(MultiSSOBrowser.this, true);
			
			// When signed out, only the account button is hidden; the home button gets no listener
			// on this path.
			Button btn=(Button) findViewById(R.id.accountbtn);
			btn.setVisibility(View.GONE);


		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Save JalvivioContext to the bundle for later retrieval
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// this forces to Portrait orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	public void onResume() {
		currentPosition = -1;
		super.onResume();
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {		
			tabUI();
		// Reloads only when signed in and no printed card number is stored; doInBackground saves
		// "PCN" after a successful token request, so later resumes skip this reload.
		if (isSignedIn && AppUtil.getStringToPrefs(getApplicationContext(), "PCN")==null )
			new LoadURL().execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {		
			
		}
	}

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
		}

		super.onDestroy();
	}

	/**
	 * Returns the final URL as a String; an empty string means a resource lookup or the token
	 * request failed.
	 */
	private class LoadURL extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling in onPreExecute stops doInBackground from running and onPostExecute from
			// being called, so nothing is loaded while offline.
			if (!AppUtil.isConnected(MultiSSOBrowser.this)) {
				AppUtil.notConnectedToast(MultiSSOBrowser.this);
				cancel(true);
			}
		}

		protected Object doInBackground(Void... params) {
			String url;
			try {				
				// getIdentifier returns 0 for a resource name that does not exist, and
				// getString(0) then throws, which lands in the catch below and yields an empty
				// URL.
				String urlResName = "multi_sso_browser_url_" + multiSSO;
				Resources res = getResources();
				url = res.getString(res.getIdentifier(urlResName, "string", getPackageName()));
				String clientIdResName =   "multi_sso_client_id_" + multiSSO;
				String clientId = res.getString(res.getIdentifier(clientIdResName,"string", getPackageName()));
				String clientSecretResName = "multi_sso_client_secret_" + multiSSO;
				String clientSecret = res.getString(res.getIdentifier(clientSecretResName, "string", getPackageName()));
				if(isSignedIn)
				{
					// Requests an access token, saves the printed card number under "PCN", and
					// replaces every $OAUTH and $PCN in the template; for example t=$OAUTH&c=$PCN
					// with token abc and card 123 becomes t=abc&c=123.
					String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
					String accessToken=AppUtil.sPxAPI.ssoAccessToken(MultiSSOBrowser.this, printedCardNumber,clientId,clientSecret);
					AppUtil.saveStringToPrefs(getApplicationContext(), "PCN",printedCardNumber);	
				 	url =url.replace("$OAUTH", accessToken).replace("$PCN", printedCardNumber);
				}
			} catch (Exception e) {
				// Any exception, including a null token passed to replace, is logged and turns the
				// result into an empty string.
				Log.e(TAG + ".LoadURL.doInBackground", e.getMessage(), e);
				url = "";
			}
			return url;
		}

		
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			String url = "";

			// This branch only warns; url stays empty and loading still goes ahead below.
			if(result == null || (result instanceof String && ((String)result).isEmpty()))
			{
				Log.e(TAG + "LoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
				Toast.makeText(MultiSSOBrowser.this, 
						"Could not load this webpage. The app may have been misconfigured.",
						Toast.LENGTH_SHORT).show();
			}

			// An empty string passes this test, so the WebView gets an empty URL; a null result
			// fails it and shows the same toast a second time.
			if(result instanceof String)
				url = (String) result;
			else
			{
				Log.e(TAG + ".LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
				Toast.makeText(MultiSSOBrowser.this, 
						"Could not load this webpage. The app may have been misconfigured.",
						Toast.LENGTH_SHORT).show();
			}
			
			// Below the minimum level the WebView was never set up, so the URL is handed to an
			// external browser through ACTION_VIEW.
			if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
				webView.loadUrl(url);
			}
			else {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				if (webView != null)
					webView.stopLoading();
			}
		}
	}

}
