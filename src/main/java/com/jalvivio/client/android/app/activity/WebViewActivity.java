/*
 * Loads the sign-in URL passed in the starting intent and watches each navigation. The first URL
 * that begins with the callback address ends the activity with RESULT_OK, and the verifier query
 * parameter goes back to the caller as an extra.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivio.client.android.app.R;

/**
 * Shows Twitter's sign-in page. When the page goes on to the callback URL, the OAuth verifier is
 * taken from it and returned to the caller under the twitter_oauth_verifier key.
 */
public class WebViewActivity extends Activity {
	/**
	 * Key of the string extra that holds the first URL to load.
	 */
	public static final String EXTRA_URL = "extra_url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match, so the callback URL may carry any query string after the
				// address.
				if (url.startsWith(getString(R.string.twitter_callback))) {
					String verifierKey = getString(R.string.twitter_oauth_verifier);
					Intent data = new Intent();
					// The same string names both the query parameter and the result extra. If the
					// parameter is missing, the extra is null.
					data.putExtra(verifierKey, Uri.parse(url).getQueryParameter(verifierKey));
					setResult(RESULT_OK, data);
					finish();
					// Returning true keeps the WebView from loading the callback URL itself.
					return true;
				}
				// Any other URL loads in the WebView as usual.
				return false;
			}
		});
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}
}
