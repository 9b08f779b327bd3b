/*
 * Adds one fixed signature to package lookups that ask for signatures and get none back from
 * Robolectric. The package name is not checked, so this applies to every package looked up, not
 * only the app's.
 */
package com.jalvivio.client.android.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Part of the host: on a device every installed package has its signing certificate, which
 * BaseAndroidApp reads at start; Robolectric's package manager gives none. This one gives the app a
 * certificate that is not the debug build's. robolectric.properties installs it for every run.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedPackageManager extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		PackageInfo info = super.getPackageInfo(packageName, flags);
		// Fills in only when the flags ask for signatures and none are set. Lookups without
		// GET_SIGNATURES, and packages that already carry signatures, are left unchanged.
		if ((flags & PackageManager.GET_SIGNATURES) != 0 && info.signatures == null) {
			info.signatures = new Signature[] {new Signature("0102030405")};
		}
		return info;
	}
}
