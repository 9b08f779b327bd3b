/*
 * Runs in the background to fetch the signed-in user's information, using the username from the
 * process-wide API object's token. It cancels itself before starting if there is no connection. A
 * failure comes back from doInBackground as a value, not a thrown exception, and onPostExecute
 * sorts the result by type. Any progress dialog is dismissed on both the cancel path and the
 * finish path.
 */
package com.jalvivio.client.android.app.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;

/**
 * Loads the signed-in user's details and hands them to the callback. IO and API errors are shown
 * as toasts and an invalid token is ignored; the callback is called only with user information.
 * With showProgress set, a progress dialog is shown while the request runs.
 */
public class RetrieveUserInformation extends AsyncTask<Void, Void, Object> {

	private static final String TAG = RetrieveUserInformation.class.getSimpleName();

	public interface UserInfoCallback {
		void onUserInfo(UserInformation userInfo);
	}

	private final Activity mActivity;
	private final UserInfoCallback mCallback;
	private final boolean mShowProgress;
	/**
	 * Set only when showProgress is true and the device is online, so it may be null in both
	 * cleanup paths.
	 */
	private ProgressDialog mProgressDialog;

	public RetrieveUserInformation(Activity activity, UserInfoCallback callback, boolean showProgress) {
		mActivity = activity;
		mCallback = callback;
		mShowProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Checked on the UI thread before any work. Cancelling here means onCancelled runs and
		// onPostExecute never does.
		if (!AppUtil.isConnected(mActivity)) {
			AppUtil.notConnectedToast(mActivity);
			cancel(true);
		} else if (mShowProgress) {
			mProgressDialog = AppUtil.showProgressDialog(mActivity, R.string.loading_title_label, R.string.loading_title_label, this);
			mProgressDialog.show();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected Object doInBackground(Void... params) {
		try {
			// Two calls on the worker thread. First the token gives the username, then that user's
			// information is fetched.
			return AppUtil.sPxAPI.getUserInformation(mActivity, AppUtil.sPxAPI.getTokenInfo().getUsername());
		} catch (IOException | PxException | PxInvalidTokenException e) {
			Log.e(TAG + ".doInBackground", e.getMessage(), e);
			// Returning the exception hands it to the UI thread, where onPostExecute decides what
			// to show.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// Dismissed first, so the dialog also goes away when the result is an error.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (result instanceof IOException || result instanceof PxException) {
			Toast.makeText(mActivity, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
		} else if (result instanceof UserInformation) {
			// Runs on the UI thread, and only when a UserInformation came back.
			mCallback.onUserInfo((UserInformation) result);
		}
	}
}
