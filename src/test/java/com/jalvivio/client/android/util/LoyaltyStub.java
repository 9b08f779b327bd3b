/*
 * Tries each URL of the server_url resource in order and keeps the first one whose port binds. The
 * same index picks the card template code, so the two arrays must line up entry by entry. The
 * chosen URL is committed synchronously to the server_key preference before any API is built from
 * it.
 */
package com.jalvivio.client.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;

import loyaltystub.LoyaltyServer;

/**
 * Runs the loyalty stand-in of stubs/ in-process on the first free port of the app's server_url list, and
 * points the app's server setting (pref server_key) at it.
 */
public final class LoyaltyStub {
	public final LoyaltyServer server = new LoyaltyServer();
	public final String url, cardTemplateCode;
	private final Context ctx;

	public LoyaltyStub(Context ctx) throws IOException {
		this.ctx = ctx;
		String[] urls = ctx.getResources().getStringArray(R.array.server_url);
		int i = 0;
		for (; ; i++) {
			try {
				server.start(URI.create(urls[i]).getPort());
				break;
			} catch (BindException e) {
				// Only the last URL rethrows its BindException; any other IOException from start
				// escapes at once.
				if (i == urls.length - 1) {
					throw e;
				}
			}
		}
		url = urls[i];
		cardTemplateCode = ctx.getResources().getStringArray(R.array.card_template_code)[i];
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("server_key", url).commit();
	}

	/** The API object as the app builds it. */
	public JalvivioAPI api() {
		return AppUtil.makeJalvivioAPI(ctx);
	}
}
