/*
 * Encodes only. Because NO_WRAP is the only flag set, Android's encoder uses the standard alphabet
 * with padding.
 */
package com.jalvivio.client.android.util;

/**
 * Base64 for HTTP headers: the encoded bytes hold no line breaks.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
