/*
 * Drawer-based screen that shows a page, such as a video, in a WebView, with its URL and title
 * taken from the launching intent's "url" and "title" extras. onCreate restores the shared API
 * object, builds the layout and browser on API 11 and above, copies the extras into static fields,
 * and then starts LoadURL. LoadURL returns the stored URL and loads it in onPostExecute. Because
 * the video flag is fixed to true, the pause, resume and destroy callbacks always manage the
 * WebView, and onResume starts a new load only while the WebView has no URL. Below API 11 the URL
 * is opened in an external app.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

/**
 * This activity displays an embedded browser screen
 * for the url and title passed in the intent.
 */
public class EmbeddedBrowserVideo extends DrawerActivity {
    /**
     * Tag string for debug/error messages
     */
    private static final String TAG = "EmbeddedBrowser";

    /**
     * Minimum supported version is Honeycomb
     */
    private static final int MIN_SUPPORTED_VERSION = 11; 
    private WebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    ProgressBar pBar;
    /**
     * Initialized to true and never changed in this class, so every isEmbeddedUrlVideo branch runs
     * on API 11 and above.
     */
    private Boolean isEmbeddedUrlVideo = true;
    Context mContext;
    /**
     * These fields are static, so their values are shared across instances and remain after the
     * activity finishes. Each onCreate and onResume overwrites them from the current intent.
     */
    private static String strTitle, strURL;
    private static Intent intent; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
		currentPosition=-1;
		
    	if(savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)){
    		AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
    	}

		// The views are built only on API 11 and above. Below that, LoadURL hands the URL to an
		// external app.
		if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {		
			initialUISetup();
    		setupBrowser();
    	}
		intent= getIntent();
		// Either extra is null when the intent lacks it. A null URL ends up as an empty load with
		// warning toasts.
		strURL = intent.getStringExtra("url");
		strTitle = intent.getStringExtra("title");
		
        // onPreExecute cancels this task when the device is offline.
        new LoadURL().execute();
    }
    
    /**
     * Sets up the embedded browser
     */
    private void setupBrowser() {
	    pBar = (ProgressBar) findViewById(R.id.progressBar1);
    	webView = (WebView)findViewById(R.id.webView);

        // Only JavaScript is enabled here; unlike EmbeddedBrowser, DOM storage is not turned on.
        webView.getSettings().setJavaScriptEnabled(true);
        // Shows the progress bar while each page loads and hides it when the load finishes.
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

        // The non-video layout, video layout and loading view are passed in together with the
        // WebView, and the callback below reacts to fullscreen toggles.
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Entering fullscreen ORs in FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and sets
                // low-profile system UI. Leaving fullscreen clears only those two bits and
                // restores visible system UI.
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
    	View contentView = inflater.inflate(R.layout.embedded_browser_video, null, false);
		RelativeLayout nonVideoLayout = (RelativeLayout) contentView.findViewById(R.id.nonVideoLayout);
		// Top padding equal to actionBarHeight moves the non-video content below the action bar.
		nonVideoLayout.setPaddingRelative(0, actionBarHeight, 0, 0);
    	titleTextView.setText(strTitle);
    	// Added at child index 0, so it is drawn before the container's other children.
    	frameLayout.addView(contentView,0);
        
    }
    
	@Override
    protected void onSaveInstanceState(Bundle outState){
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
		// Reading the intent again on each resume keeps the static fields and the title in step
		// with the intent this activity holds.
		intent= getIntent();
		strURL = intent.getStringExtra("url");
		strTitle = intent.getStringExtra("title");
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	View contentView = inflater.inflate(R.layout.embedded_browser_video, null, false);
		RelativeLayout nonVideoLayout = (RelativeLayout) contentView.findViewById(R.id.nonVideoLayout);
		nonVideoLayout.setPaddingRelative(0, actionBarHeight, 0, 0);
		titleTextView.setText(strTitle);
		
		// Resumes the WebView, and loads the intent URL only if no page has been loaded yet.
		if (android.os.Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION&& isEmbeddedUrlVideo) {
				try {
					// Undoes the webView.onPause() call made in onPause.
					webView.onResume();
					if (webView.getUrl() == null) {
						new LoadURL().execute();
					}
				} catch (Exception e) {
					Log.e(TAG + ".onResume", e.getMessage(), e);
				}
			}
		}

		
    
    @Override
    public void onPause(){
        super.onPause();
        
        // isEmbeddedUrlVideo is always true here, so on API 11 and above every pause pauses the
        // WebView and stops its load.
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
	 * This class supplies the url from the intent and loads it
	 * into the embedded browser.
	 * 
	 */
    private class LoadURL extends AsyncTask<Void, Void, Object> {

    	@Override
    	protected void onPreExecute() { 
    		super.onPreExecute();
    		
			// Offline devices get a toast, and the task is cancelled before it runs, so no URL is
			// loaded.
			if (!AppUtil.isConnected(EmbeddedBrowserVideo.this)){
				AppUtil.notConnectedToast(EmbeddedBrowserVideo.this);
				cancel(true);
			}
    	}
    	
		@Override
		protected Object doInBackground(Void... thing) {
			
			String url = "";
			try {
				//Take the url passed in the intent
				url = strURL;	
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
        		// Null or empty URLs only produce a toast, and loading still goes ahead below.
        		Log.e(TAG + "LoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
        		Toast.makeText(EmbeddedBrowserVideo.this, 
	    				"Could not load this webpage. The app may have been misconfigured.", 
	    				Toast.LENGTH_SHORT).show();
        	}
        	
        	// A null result fails this check, so url stays empty and a second toast is shown.
        	if(urlObj instanceof String) {
        		url = (String)urlObj;
        	} else {
        		Log.e(TAG + ".LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
        		Toast.makeText(EmbeddedBrowserVideo.this, 
	    				"Could not load this webpage. The app may have been misconfigured.", 
	    				Toast.LENGTH_SHORT).show();
        	}
        	
			// On API 11 and above the URL loads into the WebView. Older devices open an
			// ACTION_VIEW intent instead, and on them webView is never assigned.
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
