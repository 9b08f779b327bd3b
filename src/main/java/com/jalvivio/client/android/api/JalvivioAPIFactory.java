package com.jalvivio.client.android.api;

import com.jalvivio.client.android.util.JalvivioAPIImpl;

/** To create the instance of JalvivioAPIImpl class.
 * @param merchantId
 * @param endPoint Url
 * @param version
 * @param clientId
 * @param clientSecret
 * @param Scope
 */

public class JalvivioAPIFactory {
	/**
	 * Each call builds a new JalvivioAPIImpl; nothing is cached or shared between calls, so the
	 * arguments are fixed for that instance.
	 */
	public static JalvivioAPI getInstance(String merchantId, String endPoint, String version,
			String clientId, String clientSecret,String scope) {
		return new JalvivioAPIImpl(merchantId, endPoint, version, clientId, clientSecret,scope);
	}
}
