/*
 * Stand-in for io.fabric's Fabric, which is not served here: it accepts the kits the app
 * starts with and sends nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
