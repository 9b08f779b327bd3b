/*
 * Links an EditText to a DatePickerDialog. The date travels only as "yyyy-MM-dd" text in the
 * field. asDate parses that text, and the dialog opens on it and writes its pick back in the same
 * form. Each call looks the field up by id again.
 */
package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.sql.Date;
import java.util.Calendar;

/**
 * Binds a date field to a date picker dialog. The field holds the date as text in the form
 * "yyyy-MM-dd" (java.sql.Date.toString, which is also how EditAccount fills it in), and asDate
 * reads it back from there.
 */
public class DatePickerHelper {

	private final Activity mActivity;
	private final int mEditTextId;

	public DatePickerHelper(Activity activity, int editTextId) {
		mActivity = activity;
		mEditTextId = editTextId;
	}

	/**
	 * The date in the field, or null when the field is missing, blank or not a "yyyy-MM-dd" date.
	 */
	public Date asDate() {
		// A missing view is not an error; it gives null.
		EditText et = (EditText) mActivity.findViewById(mEditTextId);
		if (et == null) {
			return null;
		}
		// Trimming lets spaces around the date still parse.
		String s = et.getText().toString().trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			// Date.valueOf accepts only the year-month-day form and throws on anything else, which
			// is caught below.
			return Date.valueOf(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * A dialog that starts on the field's date (today when it has none) and writes the picked date
	 * into the field. allowFuture is false for a date of birth, which then cannot be after today.
	 */
	public Dialog makeDatePickerDialog(Activity activity, Boolean allowFuture) {
		// Starts on today, and moves to the field's date if it has one.
		Calendar c = Calendar.getInstance();
		Date current = asDate();
		if (current != null) {
			c.setTime(current);
		}
		// The listener writes to the activity given to the constructor, while the dialog itself is
		// built on the activity passed here.
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar picked = Calendar.getInstance();
				// clear() removes the time fields, so the date is local midnight. The picker's
				// month is zero-based, as Calendar expects.
				picked.clear();
				picked.set(year, month, dayOfMonth);
				EditText et = (EditText) mActivity.findViewById(mEditTextId);
				if (et != null) {
					// java.sql.Date.toString gives "yyyy-MM-dd", so asDate can read this text
					// back.
					et.setText(new Date(picked.getTimeInMillis()).toString());
				}
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// A null allowFuture counts as allowing future dates; only an explicit false caps the
		// picker.
		if (allowFuture != null && !allowFuture) {
			// Caps the picker at this moment, so today is the latest date that can be picked.
			dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
		}
		return dialog;
	}
}
