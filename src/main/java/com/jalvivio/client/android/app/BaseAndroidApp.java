package com.jalvivio.client.android.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import io.fabric.sdk.android.Fabric;

/**
 * <h1>BaseAndroidApp</h1>
 * <p>
 * This is the application class. It initializes crash logging, the Facebook SDK
 * and detects a debug build from the app signature.
 * <p>
 * 
 */

public class BaseAndroidApp extends MultiDexApplication {
  /**
   * <p> Debug status boolean variable declared </p> 
   */
  public static boolean isDebugBuild = false;
  /**
   * <p> TAG variable used in class </p> 
   */
  private static final String TAG = "BaseAndroidApp";
  /**
   * Set in onCreate, so getAppContext returns null before the application has been created.
   */
  private static Context context;

  /**
   * Crash logging starts before anything else so later failures in this method are reported.
   */
  @Override
  public void onCreate() {
    super.onCreate();

	/* Crash logging code start here */
	Fabric.with(this, new Crashlytics());
	/* Crash logging code end here */
    context = this;

    /*
     * Boolean variable isFacebookSignInEnabled received. If enable then true
     * else false. Function sdkInitialize called.
     */
    if (getResources().getBoolean(R.bool.isFacebookSignInEnabled)) {
      FacebookSdk.sdkInitialize(getApplicationContext());
      AppEventsLogger.activateApp(this);
    }
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
          PackageManager.GET_SIGNATURES);
      for (int i = 0; i < info.signatures.length; i++) {
        Signature signature = info.signatures[i];
        // Each signature hash is logged so the value compared below can be read from the device
        // log.
        Log.d("AppSigHash", "" + signature.hashCode());
        // Only a signature whose hashCode equals this fixed value sets isDebugBuild; the flag is
        // never reset to false afterwards.
        if (signature.hashCode() == 16176627) {
          isDebugBuild = true;
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package only logs; isDebugBuild then stays false.
      Log.e(TAG, e.toString());
    }
  }

  @Override
  public void onTerminate() {
    Log.i(TAG, "Terminating");
    super.onTerminate();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex must be installed in attachBaseContext, before any class from a secondary dex file
    // is loaded.
    MultiDex.install(this);
  }

	public static Context getAppContext() {
        return BaseAndroidApp.context;
    }
}
