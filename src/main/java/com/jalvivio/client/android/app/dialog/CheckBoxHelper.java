/*
 * Reads a check box by view id each time it is asked, and turns it into TRUE or null for the form
 * checks.
 */
package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.widget.CheckBox;

/**
 * Wraps a form check box for the required and unique field checks in AppUtil, which treat a null
 * value as "no value": an unchecked box gives null.
 */
public class CheckBoxHelper {

	private final Activity mActivity;
	private final int mViewId;

	public CheckBoxHelper(Activity activity, int viewId) {
		mActivity = activity;
		mViewId = viewId;
	}

	/**
	 * Boolean.TRUE when the box is checked, null when it is unchecked or not on the screen.
	 */
	public Boolean getValue() {
		// Looked up on every call, so the box's current state is read, and a box no longer on the
		// screen gives null.
		CheckBox box = (CheckBox) mActivity.findViewById(mViewId);
		// Never Boolean.FALSE, so an unchecked box fails a required-field check.
		return (box != null && box.isChecked()) ? Boolean.TRUE : null;
	}
}
