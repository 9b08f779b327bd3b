/*
 * Reads embedded_browser_url and is_sso_configured from resources on each call, logs and toasts
 * the first rule that fails, and returns whether the website tab may open. LocationsMap's showTab
 * opens the screen only when this returns true.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.jalvivio.client.android.app.R;

/**
 * Checks the configured embedded browser URL before the website tab opens it: it must not be
 * empty, and with SSO configured it must hold a substitution parameter ($OAUTH or $PCN).
 */
public class URLValidation {
	private Activity act;

	public URLValidation(Activity act) {
		this.act = act;
	}

	public boolean validateUrl() {
		String url = act.getString(R.string.embedded_browser_url);
		// The empty check comes first, so an empty URL never reaches the SSO check.
		if (url.length() == 0) {
			Log.e("EmbeddedBrowser.validateUrl", "Forgot to configure the embedded_browser_url");
			Toast.makeText(act.getApplicationContext(), "Button URL is Missing", Toast.LENGTH_LONG).show();
			return false;
		}
		// Either parameter is enough. With SSO configured, a URL holding only $PCN passes and one
		// holding neither fails; without SSO, any non-empty URL passes.
		if (act.getResources().getBoolean(R.bool.is_sso_configured) && url.indexOf("$OAUTH") == -1
				&& url.indexOf("$PCN") == -1) {
			Log.e("EmbeddedBrowser.validateUrl", "is_sso_configured is set but the url: " + url
					+ " does not have substitution parameters ($OAUTH or $PCN)");
			Toast.makeText(act.getApplicationContext(),
					"Button is enabled for SSO configuration but Arguments are missing in URL", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
}
