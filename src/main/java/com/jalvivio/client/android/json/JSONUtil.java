/*
 * Static readers that turn org.json values into nullable Java types, so "no value" stays apart
 * from zero, false or an empty string. The converters read every optional field through these.
 * putOptTyped writes the other way.
 */
package com.jalvivio.client.android.json;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Optional readers for the converters: an absent key and a JSON null both read as null, unlike
 * org.json's opt methods, which give "" or 0.
 */
public class JSONUtil {

	/**
	 * Dates travel as "yyyy-MM-dd", the form java.sql.Date.toString() writes them back in.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Returns the value as text; an object or array value gives its JSON text.
	 */
	public static String optString(JSONObject jo, String key) {
		// opt gives null for an absent key, and JSONObject.NULL for an explicit null.
		Object o = jo.opt(key);
		// Any other value becomes text; for example, a number 5 gives "5" and a boolean gives
		// "true".
		return (o == null || o == JSONObject.NULL) ? null : o.toString();
	}

	/**
	 * Returns null when the value is absent or not a number; a number written as text is read.
	 */
	public static Integer optInteger(JSONObject jo, String key) {
		// optDouble gives NaN for an absent key or text that is not a number. optInt then drops
		// any fraction, so 2.7 reads as 2.
		return Double.isNaN(jo.optDouble(key)) ? null : Integer.valueOf(jo.optInt(key));
	}

	public static Long optLong(JSONObject jo, String key) {
		// Uses the same NaN test as optInteger, then reads the value as a long.
		return Double.isNaN(jo.optDouble(key)) ? null : Long.valueOf(jo.optLong(key));
	}

	public static Double optDouble(JSONObject jo, String key) {
		// NaN marks an absent key or a value that is not a number.
		double d = jo.optDouble(key);
		return Double.isNaN(d) ? null : Double.valueOf(d);
	}

	/**
	 * Returns null unless the value is true or false, as a boolean or as text.
	 */
	public static Boolean optBoolean(JSONObject jo, String key) {
		String s = optString(jo, key);
		// Boolean.valueOf ignores case, so the text "TRUE" gives true, while "yes" or 1 gives
		// null.
		return ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) ? Boolean.valueOf(s) : null;
	}

	/**
	 * Reads the value's text, so "12.50" keeps its scale; null when absent or not a number.
	 */
	public static BigDecimal optBigDecimal(JSONObject jo, String key) {
		String s = optString(jo, key);
		try {
			// Built from text, so a quoted value "12.50" gives scale 2. A value that cannot be
			// read throws and gives null.
			return s == null ? null : new BigDecimal(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads a "yyyy-MM-dd" date (any time part after it is ignored) in the default time zone;
	 * null when absent or unreadable.
	 */
	public static java.sql.Date optDate(JSONObject jo, String key) {
		String s = optString(jo, key);
		try {
			// A new SimpleDateFormat on each call, in the default time zone; parse reads from the
			// start and ignores trailing text.
			return s == null ? null : new java.sql.Date(new SimpleDateFormat(DATE_FORMAT).parse(s).getTime());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Puts the value with its own JSON type (a number stays a number) for a "typed" fields
	 * object; a null value is left out.
	 */
	public static void putOptTyped(JSONObject jo, String key, Object value) throws JSONException {
		// putOpt skips a null value, so the key is left out, and any other value keeps its own
		// Java type.
		jo.putOpt(key, value);
	}
}
