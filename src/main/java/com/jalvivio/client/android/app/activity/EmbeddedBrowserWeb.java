/*
 * Shows a web page inside the drawer activity, taking the address and title from the launching
 * intent's "url" and "title" extras. onCreate builds the layout and sets up the WebView and its
 * clients, then starts LoadURL. LoadURL may swap SSO placeholders in the URL off the main thread
 * and loads the result in onPostExecute. The URL, title and intent are static fields shared by
 * every instance of the activity. The shared AppUtil.sPxAPI object is saved in onSaveInstanceState
 * and restored in onCreate, so the SSO step still has it after the activity is recreated. Below
 * HONEYCOMB no WebView is set up, and the URL opens in the default browser instead.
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
 * Helper class to render a Webview.
 */


public class EmbeddedBrowserWeb extends DrawerActivity {

    /**
     * Guards the WebView handling in onResume, onPause and onDestroy; those blocks run only while
     * this is true.
     */
    private Boolean isEmbeddedUrlVideo = false;
    private WebView webView;
    /**
     * Created in setupBrowser from both layouts and the WebView, and reports full-screen switches
     * through the callback registered there.
     */
    private VideoEnabledWebChromeClient webChromeClient;
    /**
     * These three are static, so they are shared by all instances; LoadURL rewrites strURL in
     * place when it substitutes placeholders.
     */
    private static Intent intent;
    private static String strTitle;
    private static String strURL;
    private static final String TAG = "EmbeddedBrowser";
    Context mContext;
    /**
     * Devices below this level skip the WebView setup entirely, and LoadURL then hands the URL to
     * an external browser.
     */
    private static final int MIN_SUPPORTED_VERSION = Build.VERSION_CODES.HONEYCOMB;
    ProgressBar pBar;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentPosition = -1;

        // Restores the API object that onSaveInstanceState stored, so a recreated activity still
        // has it for the SSO lookup in LoadURL.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }

        /* If the current SDK version does support webview, initialize UI*/
        if( Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            // initialUISetup must run before setupBrowser, because it adds the layout holding the
            // progress bar and WebView; otherwise findViewById would find neither.
            initialUISetup();
            setupBrowser();
        }

        // onResume shows the title again from the value read here.
        intent = getIntent();
        strURL = intent.getStringExtra("url");
        strTitle = intent.getStringExtra("title");

        // doInBackground runs off the main thread, so the SSO token request there does not block
        // the UI.
        new LoadURL().execute();

    }

    private void setupBrowser() {

        pBar = (ProgressBar)findViewById(R.id.progressBar1);
        webView = (WebView) findViewById(R.id.webView);
        // JavaScript and DOM storage are enabled so pages that rely on scripts and local storage
        // can work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The bar is shown when each navigation starts and hidden when it finishes, so it
                // tracks every page load.
                pBar.setVisibility(View.VISIBLE); // show progress bar on screen.
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pBar.setVisibility(View.GONE); // hide progress bar.
            }
        });
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup)findViewById(R.id.videoLayout);
        View loadingView = getLayoutInflater().inflate(R.layout.webview_fullscreen, null);
        webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback()
        {
            @Override
            public void toggledFullscreen(boolean fullscreen)
            {
                // Hide the status bar and keep the screen on while a video plays full-screen
                if (fullscreen)
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // OR-ing sets the fullscreen and keep-screen-on bits and leaves the other
                    // window flags unchanged; setAttributes applies the change.
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    //noinspection all
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                }
                else
                {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    // AND with the complement clears only those two bits, undoing what the
                    // fullscreen branch set.
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);

                    //noinspection all
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

            }
        });
        webView.setWebChromeClient(webChromeClient);

    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }



    /**
     * Inflates the page layout and pads its content down by actionBarHeight so it sits below the
     * action bar. It then inserts the layout at index 0 of the inherited frame, so it is drawn
     * beneath any children added later.
     */
    public void initialUISetup () {
        //Add actionBar height to layout
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        View contentView = inflater.inflate(R.layout.embedded_browser_web, null, false);
        RelativeLayout nonVideoLayout = (RelativeLayout) contentView.findViewById(R.id.nonVideoLayout);
        nonVideoLayout.setPaddingRelative(0,  actionBarHeight, 0, 0);

        titleTextView.setText(strTitle);
        // We add existing view into our dynamic frame layout to set proper marging for action bar.
        frameLayout.addView(contentView, 0);
    }

    //Save context
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so the bundle carries the API object into the next onCreate.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {

        super.onConfigurationChanged(newConfig);

        // Any configuration change delivered here forces portrait orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        // Reset before super.onResume, as onCreate does after super.onCreate.
        currentPosition = -1;
        super.onResume();
        // Re-reading the extra brings back the URL with its placeholders, since LoadURL overwrote
        // the static strURL with substituted values.
        intent = getIntent();
        strURL = intent.getStringExtra("url");
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.embedded_browser_web, null, false);
        RelativeLayout nonVideoLayout = (RelativeLayout) contentView.findViewById(R.id.nonVideoLayout);
        nonVideoLayout.setPaddingRelative(0,  actionBarHeight, 0, 0);

        titleTextView.setText(strTitle);


       // When the guard holds, the WebView resumes and the page reloads, which also fetches a
       // fresh token if the URL has placeholders.
       if( Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
            try {
                webView.onResume();
                new LoadURL().execute();
            } catch (Exception e){
                Log.e(TAG + ".onResume", e.getMessage(), e);
            }
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if( Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo) {
            try {
                // Pausing the WebView and stopping its load halts its extra processing and pending
                // network activity while the activity is hidden.
                webView.onPause();
                webView.stopLoading();
            } catch (Exception e){
                Log.e(TAG + ".onPause", e.getMessage(), e);
            }
        }
    }
    @Override
    public void onDestroy(){

        if( Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION && isEmbeddedUrlVideo && webView != null) {
            // The WebView is removed from its parent first, because it must be out of the view
            // hierarchy when destroy is called.
            ViewGroup viewGroup = (ViewGroup)webView.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(webView);
            }
            webView.destroy();
        }
        super.onDestroy();

    }


    /**
     * Resolves the final URL in the background and loads it on the main thread; a new instance
     * runs for each load, since an AsyncTask executes only once.
     */
    private class LoadURL extends AsyncTask<Void, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // With no connection a toast is shown and the task is cancelled; a cancelled AsyncTask
            // never calls onPostExecute, so no page loads.
            if (!AppUtil.isConnected(EmbeddedBrowserWeb.this)) {
                AppUtil.notConnectedToast(EmbeddedBrowserWeb.this);
                cancel(true);
            }
        }

        protected Object doInBackground(Void... thing) {
            String resultUrl = "";
            try {
                // new Boolean(String) is true only for the text "true", ignoring case, so any
                // other resource value turns SSO off.
                String isSSO = getString(R.bool.is_sso_configured); // check if sso is enabled
                Boolean isSSOConfigured = new Boolean(isSSO);
                // check if sso is configured and url has oauth & pcn tags
                if(isSSOConfigured && strURL.contains("OAUTH") && strURL.contains("PCN")) {

                    String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
                    // Fetch oauth access token
                    String accessToken = AppUtil.sPxAPI.ssoAccessToken(EmbeddedBrowserWeb.this, printedCardNumber, getString(R.string.sso_client_id), getString(R.string.sso_client_secret));
                    // The card number is also kept in preferences under the key "PCN".
                    AppUtil.saveStringToPrefs(getApplicationContext(), "PCN", printedCardNumber);
                    // Replace auth token in tag with existing oauth token
                    strURL = strURL.replace("$OAUTH", accessToken);
                    strURL = strURL.replace("$PCN", printedCardNumber);
                }
                Log.d(TAG + "LoadURL.doInBackground", "ssoEnabled: " + isSSOConfigured);
                // Any exception above, including a missing API object, skips this assignment and
                // leaves the result as an empty string.
                resultUrl = strURL;
            } catch (Exception e) {
                Log.e(TAG + ".LoadURL.doInBackground", e.getMessage(), e);
            }
            return resultUrl;
        }

        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String url = "";
            // A null or empty result shows a toast, and loading continues with url left empty; a
            // null result also fails the instanceof test below.
            if (result == null || result instanceof String && ((String)result).isEmpty()) {
                Log.e(TAG + "LoadURL.onPostExecute", "url was null or empty. App was probably misconfigured. Loading blank page.");
                Toast.makeText(EmbeddedBrowserWeb.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }
            if (result instanceof String) {
                url = (String) result;
            } else {
                Log.e(TAG + ".LoadURL.onPostExecute", "url returned was not an instance of a String. Loading blank page.");
                Toast.makeText(EmbeddedBrowserWeb.this, "Could not load this webpage. The app may have been misconfigured.", Toast.LENGTH_SHORT).show();
            }
            //if sdk is supported, load webview, else load external browser
            if(Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
                // Devices that passed the SDK check have a WebView from setupBrowser; all others
                // open the URL in the default browser through ACTION_VIEW.
                webView.loadUrl(url);
            } else {
                // Just launches the default browser associated with this device for this url
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                if (webView != null) {
                    webView.stopLoading();
                }
            }
        }
    }
}
