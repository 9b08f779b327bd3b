/*
 * Drawer-based screen that loads a configured web page into a WebView, and can insert
 * single-sign-on values into the URL. onCreate restores the shared API object from saved state,
 * builds the layout and browser on API 11 and above, then starts LoadURL. LoadURL's background
 * step reads the embedded_browser_url string and, for a signed-in user with SSO configured,
 * replaces the $OAUTH and $PCN placeholders before onPostExecute loads it. Bottom-bar buttons open
 * the location, account and home screens. When the video flag is set, lifecycle callbacks pause,
 * resume, reload and destroy the WebView. On older devices the URL goes to an external app
 * instead.
 */
package com.jalvivio.client.android.app.activity;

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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * This activity displays an embedded browser screen.
 * 
 */
public class EmbeddedBrowser extends DrawerActivity {
    /**
     * Tag string for debug/error messages
     */
    private static final String TAG = "EmbeddedBrowser";

    /**
     * Minimum supported version is Honeycomb
     */
    private static final int MIN_SUPPORTED_VERSION = 11; 
    /**
     * Assigned only in setupBrowser, which runs only on API 11 and above.
     */
    private WebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    ProgressBar pBar;
    /**
     * Boxed value read from the is_embedded_browser_url_video resource in initialUISetup. It stays
     * null until that setup has run, and the lifecycle methods unbox it.
     */
    private Boolean isEmbeddedUrlVideo;
    /**
     * Snapshot of the shared API's sign-in state. It is taken in onCreate and refreshed in tabUI,
     * and LoadURL reads it to decide whether to insert SSO values.
     */
    boolean isSignedIn;
    Context mContext;
    /**
     * Static, so it holds the button from the most recently set-up instance.
     */
    private static ToggleButton select;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
		// Reset to -1 before any other setup; onResume resets it again on each return.
		currentPosition=-1;
		
    	// The static AppUtil.sPxAPI can be lost when the process is recreated, so it is restored
    	// from the serialized copy that onSaveInstanceState writes.
    	if(savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
    		AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
    	}
        isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());

		// The layout and WebView are built only on API 11 and above. Below that, LoadURL hands the
		// URL to an external app.
		if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {		
			initialUISetup();
    		setupBrowser();
    	}
		
		
        // Started on every API level. onPreExecute cancels it when the device is offline.
        new LoadURL().execute();
    }
    
    /**
     * Sets up the embedded browser
     */
    private void setupBrowser() {
	    pBar = (ProgressBar) findViewById(R.id.progressBar1);
    	webView = (WebView)findViewById(R.id.webView);

        // Both JavaScript and DOM storage are turned on for the configured page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Shows the progress bar when each page load starts and hides it when the load finishes.
        webView.setWebViewClient(new WebViewClient() {
			 @Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 super.onPageStarted(view, url, favicon);
			 pBar.setVisibility(View.VISIBLE);
			 }
			 
			 @Override
			 public void onPageFinished(WebView view, String url) {
			 super.onPageFinished(view, url);
			 pBar.setVisibility(View.GONE);
			 }
        });

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);

        // The non-video layout, video layout and inflated loading view are passed in together with
        // the WebView. The callback below adjusts the window each time fullscreen is toggled.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Entering fullscreen ORs in the FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON bits and
                // sets low-profile system UI. Leaving fullscreen clears only those two bits with
                // AND NOT and restores visible system UI, so other window flags are kept.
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
	public void onBackPressed() {
    	super.onBackPressed();
	}

    public void initialUISetup() {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View contentView = inflater.inflate(R.layout.embedded_browser, null, false);
    	// Added at child index 0, so it is drawn before the container's other children.
    	frameLayout.addView(contentView,0);
    	
    	/** 
         * Sets the title text
         */
        titleTextView.setText(R.string.embedded_browser_label);
        
        // The bottom bar keeps the visibility set in its layout unless this resource flag is true.
        boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
    	if (isBottombarButtonEnabled) {
    		LinearLayout linearBottom = (LinearLayout) findViewById(R.id.bottombar);
    		linearBottom.setVisibility(View.VISIBLE);
    	}
    			
		isEmbeddedUrlVideo = getResources().getBoolean(R.bool.is_embedded_browser_url_video);
		
		Button btn = (Button) findViewById(R.id.embeddedbrowserbtn);
		btn.setVisibility(View.VISIBLE);
      	//Button for the embedded browser tab
		select = (ToggleButton) findViewById(R.id.embeddedbrowserbtn);
		select.setPressed(true);
		select.setClickable(false);

        Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The locations_tab preference picks the target: "2" opens LocationsMap, "3" opens
				// LocationsDetails, and any other value, including null, opens LocationsList. Each
				// activity is reordered to the front if it is already running.
				String location_pref= AppUtil.getStringToPrefs(EmbeddedBrowser.this, "locations_tab");
				if("2".equals(location_pref))
					startActivity(new Intent(EmbeddedBrowser.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				else if("3".equals(location_pref))
					startActivity(new Intent(EmbeddedBrowser.this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				else
					startActivity(new Intent(EmbeddedBrowser.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	
				// For video pages, the WebView's current load is stopped when the user navigates
				// away.
				if(isEmbeddedUrlVideo){
		        	webView.stopLoading();
		        }
	        }
	});
		
    }
    
    /**
     * Runs on each resume so the buttons follow the current sign-in state. Signed-in users get a
     * visible account button and a home-button listener. Other users have the account button
     * hidden after AppUtil.tab_Preferences(this, true) is called.
     */
    public void tabUI() {
		isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());
		
		if(!isSignedIn)
		{}
		if(isSignedIn)
		{
			Button btn = (Button) findViewById(R.id.accountbtn);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					startActivity(new Intent(EmbeddedBrowser.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}

			});
			
			Button btn1 = (Button) findViewById(R.id.homebtn);
			btn1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(EmbeddedBrowser.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					if(isEmbeddedUrlVideo){
			        	webView.stopLoading();
			        }
					
				}
			});
			
		}
		else{
			AppUtil.tab_Preferences(this, true);
			Button btn = (Button) findViewById(R.id.accountbtn);
			btn.setVisibility(View.GONE);
		}
    }

	@Override
    protected void onSaveInstanceState(Bundle outState){
		// Saves the shared API object so onCreate can restore it after recreation.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change forces portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	
    @Override
    public void onResume(){
    	currentPosition=-1;
		super.onResume();
		
		// Tab setup and WebView handling need the views that initialUISetup creates, so they are
		// skipped below API 11. loadMenu runs on every API level.
		if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
			tabUI();
		
		// For video pages, the WebView is resumed and the URL is loaded again on every resume.
		if(isEmbeddedUrlVideo) {
			try {
				webView.onResume();
				new LoadURL().execute();
			} catch (Exception e) {
				Log.e(TAG + ".onResume", e.getMessage(), e);
			}
		}
		// LoadURL saves "PCN" only for a signed-in user with SSO configured. Until that value is
		// stored, each resume by a signed-in user starts another load.
		if(isSignedIn && AppUtil.getStringToPrefs(getApplicationContext(), "PCN")== null){
			new LoadURL().execute();
		}}
		loadMenu();
    }
    
    @Override
    public void onPause(){
        super.onPause();
        
        // Matches onResume: on API 11 and above, only video pages pause the WebView and stop its
        // load.
        if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
			try {
				webView.onPause();
				webView.stopLoading();
			} catch (Exception e) {
				Log.e(TAG + ".onPause", e.getMessage(), e);
			}
        }
    }
    
    @Override
    public void onDestroy(){
		// The WebView is detached from its parent before destroy() is called, and the superclass
		// call runs last.
		if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
	        if (webView != null) {
	        	ViewGroup viewGroup = (ViewGroup) webView.getParent();
	        	if (viewGroup != null){
	        		viewGroup.removeView(webView);
	        	}
	        	webView.destroy();
	        }
		}
		
        super.onDestroy();

    }
    
    /**
	 * This class prepares the credentials to make the embedded browser. This
	 * way, the login is finished prior to the URL being loaded.
	 * 
	 */
    private class LoadURL extends AsyncTask<Void, Void, Object> {

    	@Override
    	protected void onPreExecute() { 
    		super.onPreExecute();
    		
			// Offline devices get a toast, and the task is cancelled before it runs. As a result,
			// onPostExecute is not reached and nothing is loaded.
			if (!AppUtil.isConnected(EmbeddedBrowser.this)){
				AppUtil.notConnectedToast(EmbeddedBrowser.this);
				cancel(true);
			}
    	}
    	
		@Override
		protected Object doInBackground(Void... thing) {
			
			// Any exception here, such as a missing resource or a failed token request, leaves the
			// result as an empty string.
			String url = "";
			try {
				//Read in the embedded browser URL from XML
				url = getString(R.string.embedded_browser_url);
			
				//Check to see if sso is configured.
				// If it is, generate the OAuth required for sso, and insert it into the url.
				// Any other placeholder in the url is filled in here as well.
				Boolean ssoEnabled = getResources().getBoolean(R.bool.is_sso_configured);
				if (isSignedIn && ssoEnabled) {
					
					// A null token info or card number throws here. The exception is caught below,
					// which gives an empty URL.
					String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
					String accessToken = AppUtil.sPxAPI.ssoAccessToken(EmbeddedBrowser.this, 
				    		printedCardNumber, 
				    		getString(R.string.sso_client_id), 
				    		getString(R.string.sso_client_secret));
					
					// Stored before the URL is built. onResume checks this key to decide whether
					// another load is needed.
					AppUtil.saveStringToPrefs(getApplicationContext(), "PCN", printedCardNumber);
					// String.replace replaces every occurrence. For example, a template containing
					// ?t=$OAUTH&c=$PCN with token abc and card 123 becomes ?t=abc&c=123.
					url = (url.replace("$OAUTH", accessToken)).replace("$PCN", printedCardNumber);

				}
				Log.d(TAG + "LoadURL.doInBackground", "ssoEnabled: " + ssoEnabled);

			} catch (Exception e) {
				Log.e(TAG + ".LoadURL.doInBackground", e.getMessage(), e);
				url = "";
			}
			return url;
		}
		
		@Override
        protected void onPostExecute(Object urlObj){
        	super.onPostExecute(urlObj);
        	String url = "";
        	
        	// The url object we get should be a String.
        	// If it is null, or not a string, load a blank page.
        	// Do not let this suppress any exceptions while loading the URL in the WebView.
        	if(urlObj == null || (urlObj instanceof String && "".equals(urlObj))) {
        		// The warning is only a toast, and loading still goes ahead below with the empty
        		// value.
        		Log.e(TAG + "LoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
        		Toast.makeText(EmbeddedBrowser.this, 
	    				"Could not load this webpage. The app may have been misconfigured.", 
	    				Toast.LENGTH_SHORT).show();
        	}
        	
        	// Any result that is not a String leaves url as the empty string.
        	if(urlObj instanceof String) {
        		url = (String)urlObj;
        	} else {
        		Log.e(TAG + ".LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
        		Toast.makeText(EmbeddedBrowser.this, 
	    				"Could not load this webpage. The app may have been misconfigured.", 
	    				Toast.LENGTH_SHORT).show();
        	}
        	
			// On API 11 and above the WebView loads the URL, even when it is empty. Older devices
			// open it with an ACTION_VIEW intent in an external app.
			if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
	        	webView.loadUrl(url);
        	}
        	else {
	 	    	final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	 	    	startActivity(browserIntent);
	 	    	if (webView != null) {
	 	    		webView.stopLoading();
	 	    	}
        	}
        }
    }
    
}
