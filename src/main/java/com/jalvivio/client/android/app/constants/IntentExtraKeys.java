/*
 * Holds the key strings for values passed between screens; it cannot be instantiated.
 */
package com.jalvivio.client.android.app.constants;

/**
 * Keys of the extras and saved-state entries that the screens share.
 */
public final class IntentExtraKeys {
	/** The process-wide API object (AppUtil.sPxAPI), saved and restored with the instance state. */
	public static final String PXCONTEXT_EXTRA = "pxcontext";

	/**
	 * Private, so only the constants are used.
	 */
	private IntentExtraKeys() {
	}
}
