/*
 * Static helpers shared by the app's activities. They build and route the bottom tab bar, format
 * store details and distances, and pick a recent device location. They also drive form fields
 * listed in config strings (show, hide, order, mark required, find empty ones), build error
 * messages, wrap default SharedPreferences, and register the device for push messages in the
 * background. Shared state lives in public static fields: callers must assign sPxAPI before
 * registerBackground runs, while sGcm, sRegId, state and webView are filled lazily by the methods
 * that use them. The field helpers share one naming scheme: a name from a comma-separated string
 * resource is turned into a view id at runtime, with companion ids such as name+"Wrapper",
 * name+"_lay", "img_"+name and a name+"_label" string.
 */
package com.jalvivio.client.android.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.JalvivioAPIFactory;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.activity.AddCard;
import com.jalvivio.client.android.app.activity.CustomArrayAdapter;
import com.jalvivio.client.android.app.activity.EmbeddedBrowser;
import com.jalvivio.client.android.app.activity.HomeScreen;
import com.jalvivio.client.android.app.activity.Enroll;
import com.jalvivio.client.android.app.activity.LocationsDetails;
import com.jalvivio.client.android.app.activity.LocationsList;
import com.jalvivio.client.android.app.activity.LocationsMap;
import com.jalvivio.client.android.app.activity.MultiSSO;
import com.jalvivio.client.android.app.activity.OloSSO;
import com.jalvivio.client.android.app.activity.ResetPassword;
import com.jalvivio.client.android.app.activity.URLValidation;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.database.AppDatabase;
import com.jalvivio.client.android.app.database.Notification;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AppUtil {

	/**
	 * Created on the first registerBackground run and reused by later runs.
	 */
	public static GoogleCloudMessaging sGcm;

	/**
	 * Preference key under which setRegistrationId stores the id and getRegistrationId reads it
	 * back.
	 */
	private static final String REGISTRATION_ID = "regid";

	/**
	 * Filled by LoadWebView; getLoadedWebView treats null here as the signal that nothing has been
	 * loaded yet.
	 */
	static Bundle state;

	static Typeface tfavv;
	/**
	 * Held in a static field so the WebView made by LoadWebView stays referenced after that call
	 * returns.
	 */
	static WebView webView;

	public static final String TAG = AppUtil.class.getSimpleName();
	public static final String TASK = "task";

	/**
	 * Preference key for the selected server URL; getLocationStoreGroupCode and makeJalvivioAPI
	 * both read it and fall back to the server_selection_default string when it is unset.
	 */
	public static final String SERVER_KEY = "server_key";
	public static final String SIGN_IN_TASK = "SignInTask";
	public static final String SSO_LOGIN_TASK = "SSOLoginTask";
	public static final String SIGN_IN_TASK_WITH_EXISTING_CARD_TASK = "SignInTaskWithExistingCardTask";
	public static final String FIELDS = "fields";

	/**
	 * Shared API client that registerBackground uses to send the push registration; it must be
	 * assigned before that task runs.
	 */
	public static JalvivioAPI sPxAPI;
	public static Location sLocation;


	/**
	 * Sender id passed to GoogleCloudMessaging.register in registerBackground.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Overwritten with the id returned by each registration attempt, including null when none
	 * comes back.
	 */
	public static String sRegId;
	public static final String EXTRA_MESSAGE = "message";
	public static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	public static int PREF=0;


	/**
	 * Builds the dialog but does not show it, so the caller must call show() and later dismiss it.
	 * Cancelling the dialog calls task.cancel(true), which may interrupt the task's background
	 * thread.
	 */
	public static ProgressDialog showProgressDialog(Context ctx, int title, int message, final AsyncTask<?, ?, ?> task)
	{
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setTitle(title);
		dialog.setMessage(ctx.getString(message));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new ProgressDialog.OnCancelListener(){
			public void onCancel (DialogInterface dialog){
				task.cancel(true);
			}
		});

		return dialog;
	}


	// Tab UI
	public static void tab_UI(final Activity act, final String tabPref, int ID){

		// Inflates the shared bottom bar and wires its buttons. Before leaving for the locations,
		// browser or Olo screens, the tabPref value is saved as "tab_pref", so tab_Preferences can
		// later route home to the right screen.
		LinearLayout add_Layout = (LinearLayout) act.findViewById(ID);
		LayoutInflater inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true and a non-null parent, inflate returns that parent, so
		// child_Layout is the activity's R.id.bottombar view when one exists, or the newly
		// inflated bar otherwise.
		View child_Layout = inflater.inflate(R.layout.bottombar,
				(ViewGroup) act.findViewById(R.id.bottombar), true);
		// These padding values are raw pixels, 5 above and 5 below, not dp.
		child_Layout.setPadding(0, 5, 0, 5);
		child_Layout.setVisibility(View.VISIBLE);
		add_Layout.addView(child_Layout);


		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing HomeScreen instance forward instead of
		// stacking a new one.
		Button btn = (Button) act.findViewById(R.id.homebtn);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				act.startActivity(new Intent(act, HomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

			}
		});


		Button btn1 = (Button) act.findViewById(R.id.accountbtn);
		// The account button is always hidden on this bar.
		btn1.setVisibility(View.GONE);


		Button btn2 = (Button) act.findViewById(R.id.locationbtn);
		btn2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Records which tab the user left from, before switching screens.
				AppUtil.saveStringToPrefs(act,"tab_pref",tabPref);

				// "locations_tab" picks the locations screen: "2" opens the map, "3" the details,
				// and anything else, including an unset (null) value, opens the list. Putting the
				// literal on the left keeps a null value from throwing.
				String location_pref = AppUtil.getStringToPrefs(act, "locations_tab");

				if("2".equals(location_pref)){

					act.startActivity(new Intent(act, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

				}else if("3".equals(location_pref)){

					act.startActivity(new Intent(act, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

				}else{
					act.startActivity(new Intent(act, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			}
		});

		// btn3 starts as the embedded browser button. When third-party SSO is on, it is rebound to
		// btnThirdPartySso instead.
		Button btn3 = (Button) act.findViewById(R.id.embeddedbrowserbtn);
		Boolean isBrowserEnabled = act.getResources().getBoolean(
				R.bool.embedded_browser_enabled);

		Button oloButton = (Button) act.findViewById(R.id.olossobtn);
		boolean isThirdPartySSOEnabled = act.getResources().getBoolean(R.bool.is_third_party_sso_enabled);
		// The settings are checked in order: third-party SSO first, then Olo configuration, then
		// the embedded browser. So at most one of these buttons is made visible and wired here.
		if(isThirdPartySSOEnabled){
			btn3 = (Button) act.findViewById(R.id.btnThirdPartySso); 
			btn3.setVisibility(View.VISIBLE);
			btn3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Unlike the other branches, this one neither saves tab_pref nor validates any
					// URL before opening OloSSO.
					Intent intentToOloBrowser= new Intent(act, OloSSO.class);
					act.startActivity(intentToOloBrowser);

				}
			});

		}else{
			Boolean isOloConfiguration = act.getResources().getBoolean(
					R.bool.is_olo_configuration_enabled);
			if(!isOloConfiguration){
				if (isBrowserEnabled) {

					btn3.setVisibility(View.VISIBLE);
					btn3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AppUtil.saveStringToPrefs(act,"tab_pref",tabPref);
							URLValidation urlValidator = new URLValidation(act);
							Boolean isMultiSSOEnabled = act.getResources().getBoolean(R.bool.is_multisso_configured);
							// With multi-SSO configured, MultiSSO opens without URL validation.
							// Otherwise EmbeddedBrowser opens only when validateUrl returns true,
							// and a false result leaves the user on this screen.
							if(isMultiSSOEnabled){
								act.startActivity(new Intent(act, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							}else{

								if (urlValidator.validateUrl()) {
									act.startActivity(new Intent(act, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								}
							}
						}
					});

				}
			}else{
				oloButton.setVisibility(View.VISIBLE);
				oloButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The flag passed is is_olo_configuration_enabled, which is true in this
						// branch, so the outcome depends on the four Olo strings all being
						// non-empty. On failure a toast shows and tab_pref is left unchanged.
						if (validateOloUrl(act, true, act.getResources().getBoolean(
								R.bool.is_olo_configuration_enabled), act.getResources().getString(R.string.olo_loggedin_url), 
								act.getResources().getString(R.string.olo_non_loggedin_url), act.getResources().getString(R.string.olo_redirect_uri),  
								act.getResources().getString(R.string.olo_sso_client_id))) {
							AppUtil.saveStringToPrefs(act,"tab_pref",tabPref);
							Intent intentToOloBrowser= new Intent(act, OloSSO.class);
							act.startActivity(intentToOloBrowser);
						
						}
					}
				});
			}
		}//end of Third party SSO
	}

	//Tab UI- PREFERENCE ACTIVITY	
	public static void tab_Preferences(final Activity act, final boolean isEmbeddedUrlVideo){

		// Used on the preferences screen: it hides the account button and makes the home button
		// return to the screen recorded in "tab_pref".
		Button btn1 = (Button) act.findViewById(R.id.accountbtn);
		btn1.setVisibility(View.GONE);

		Button btn = (Button) act.findViewById(R.id.homebtn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// "tab_pref" must hold an integer string, or parseInt throws. Values 1, 2 and 4
				// choose a screen, 3 goes to HomeScreen through the else branch (so case 3 is
				// never reached), and any other number does nothing.
				if(AppUtil.getStringToPrefs(act,"tab_pref") != null){
					int tab_pref = Integer.parseInt(AppUtil.getStringToPrefs(act,"tab_pref"));

					if(tab_pref != 3){
						switch (tab_pref){


						case 1:

							act.startActivity(new Intent(act, HomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
							break;

						case 2:

							act.startActivity(new Intent(act, AddCard.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							break;

						case 3:

							act.startActivity(new Intent(act, Enroll.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							break;

						case 4:

							act.startActivity(new Intent(act, ResetPassword.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							break;

						default:
							break;
						}
					}else{

						act.startActivity(new Intent(act, HomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}

				}else{

					// With no saved tab_pref, the home button also falls back to HomeScreen.
					act.startActivity(new Intent(act, HomeScreen.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

				}

				// When the screen is showing embedded URL video, it is finished after the next
				// activity starts, which removes it from the back stack.
				if(isEmbeddedUrlVideo){
					act.finish();
				}

			}
		});

	}

	/**
	 * Picks the store group code at the same index as the selected server URL in the server_url
	 * array; for example, a selection equal to serverUrls[1] gives storeGroup[1]. Only the first
	 * three URLs are compared. A URL matching none of them, or an empty store group array, yields
	 * null.
	 */
	public static String getLocationStoreGroupCode(Context ctx){

		String storeGroupCode=null;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		// check that we're working with the correct server
		String server_selection_url = sharedPref.getString(SERVER_KEY, 
				ctx.getString(R.string.server_selection_default));

		String[] storeGroup = ctx.getResources().getStringArray(R.array.locations_store_group_code);
		String[] serverUrls = ctx.getResources().getStringArray(R.array.server_url);


		if(storeGroup.length>=1){
			if (server_selection_url.equals(serverUrls[0])){
				storeGroupCode=storeGroup[0];	
			}
			else if(server_selection_url.equals(serverUrls[1])){
				storeGroupCode=storeGroup[1];
			}
			else if(server_selection_url.equals(serverUrls[2])){
				storeGroupCode=storeGroup[2];
			}
		}	
		return storeGroupCode;
	}

	/**
	 * Builds multi-line text for a store: address lines, phone, hours, an optional distance and
	 * the short card number. A section starts on a new line only when text came before it, and a
	 * null shortCardNum or missing address simply leaves that part out.
	 */
	public static String formatLocationInformation(Context context, Store store, String shortCardNum, boolean includeDistance) {

		Address address = store.getAddress();

		StringBuilder sb = new StringBuilder();

		if (address!=null){
			if (sb.length()>0) sb.append('\n');
			sb.append(address.getAddress1());
			if (sb.length()>0) sb.append('\n');
			sb.append(address.getCity()).append(", ").append(address.getStateProvince()).append(" ").append(address.getPostalCode());
			String s = address.getPhone();
			if (s!=null && s.length()>0){
				if (sb.length()>0) sb.append('\n');
				// formatPhone dashes a ten-character number; any other length is shown as stored.
				sb.append(context.getString(R.string.phone_detail_label)).append(formatPhone(s));
			}
		}

		String s = store.getHoursOfOperation();
		if (s!=null){
			String[] hours = s.split(",");
			// Hours appear only when the first comma-separated part has text. For example, "Mon
			// 9-5, Tue 9-5" becomes the hours label followed by "Mon 9-5" and "Tue 9-5", each on
			// its own line indented three spaces.
			if (hours.length > 0 && hours[0].trim().length()>0){
				if (sb.length()>0) sb.append('\n');
				sb.append(context.getString(R.string.hours_detail_label));
				for (String hour : hours) {
					sb.append('\n').append("   ").append(hour.trim());
				}
			}
		}

		if (includeDistance){
			// formatDistance returns null for a missing or negative distance, which leaves the
			// distance line out entirely.
			String distance = formatDistance(store.getDistance());
			if (distance!=null)
			{
				if (sb.length()>0) sb.append('\n');
				sb.append(context.getString(R.string.distance_detail_label)).append(distance).append(context.getString(R.string.distance_detail_units));
			}
		}

		if (shortCardNum!=null){
			if (sb.length()>0) sb.append('\n');
			sb.append(context.getString(R.string.address_checkin_short_card_num_text)).append(shortCardNum);
		}

		return sb.toString();
	}

	/**
	 * Rounds a non-negative distance away from zero, with precision set by size: 20 or more gets
	 * no decimals, 1 up to 20 gets one, and under 1 gets two. For example, 23.1 gives "24", 3.21
	 * gives "3.3" and 0.123 gives "0.13". Null or negative input returns null.
	 */
	public static String formatDistance(Double distance){
		String s = null;
		if (distance!=null){
			// new BigDecimal(double) keeps the exact binary value, and ROUND_UP acts on it. For
			// example, 1.1 is stored as 1.100000000000000088..., so at scale 1 it becomes "1.2".
			BigDecimal d = new BigDecimal(distance.doubleValue());
			if (d.signum()>=0){
				int scale = 2;
				if (d.compareTo( new BigDecimal(20)) >= 0){
					scale = 0;
				}else if (d.compareTo( new BigDecimal(1)) >= 0){
					scale = 1;
				}

				s = d.setScale(scale, BigDecimal.ROUND_UP).toString();
			}
		}
		return s;
	}

	/**
	 * Dashes only a ten-character string, as 3-3-4: "5551234567" becomes "555-123-4567". Any other
	 * length is returned unchanged, and a null phone throws.
	 */
	public static String formatPhone(String phone){

		//XXX - this will need to account for countries + other phone formats.
		return phone.length()==10 ? phone.substring(0,3)+"-"+phone.substring(3,6)+"-"+phone.substring(6) : phone;
	}

	// a location older than 20 minutes is too old
	public static boolean locationTooOld(Location l){

		// 1200000 ms is 20 minutes. A null location counts as too old, so callers treat missing
		// and stale fixes alike; the fix's own time is compared with the current wall-clock time.
		return (l==null || (new Date().getTime() - l.getTime()) > 1200000L);
	}

	/**
	 * True when l1 should be replaced by l2: either l1 is missing, or both exist and l1 is
	 * earlier. A null l2 never replaces a present l1.
	 */
	public static boolean locationIsOlder(Location l1, Location l2){

		return (l1==null || (l2!=null && l1.getTime() < l2.getTime()));
	}

	/**
	 * Tries GPS, then the network provider, then the last position saved by updateMyLocation. It
	 * returns the first one younger than 20 minutes. If all three are stale or missing, it returns
	 * the newest of them, or null when none exists.
	 */
	public static Location getBestLocation(Context context, LocationManager locationManager){
		Location bestLocation = null;

		//GPS provider - best guess
		Location newLocation=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (locationTooOld(newLocation)){
			if (locationIsOlder(bestLocation,newLocation)) bestLocation=newLocation;

			//Network provider
			newLocation=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (locationTooOld(newLocation)){
				if (locationIsOlder(bestLocation,newLocation)) bestLocation=newLocation;

				//fall back on last location stored in db
				newLocation=AppUtil.getMyLastLocation(context);
				if (locationTooOld(newLocation)){
					if (locationIsOlder(bestLocation,newLocation)) bestLocation=newLocation;
					// This is reached only when all three sources are stale, so the result
					// switches from the database fix to the newest candidate seen.
					newLocation = bestLocation;
				}
			}
		}

		return newLocation;
	}

	/**
	 * Reads the API object passed as a serializable extra under PXCONTEXT_EXTRA. The result is
	 * null when the launching intent carries no such extra.
	 */
	public static JalvivioAPI getJalvivioAPIFromIntent(Activity activity){

		Intent defIntent = activity.getIntent();
		return (JalvivioAPI)defIntent.getSerializableExtra(IntentExtraKeys.PXCONTEXT_EXTRA);

	}


	/**
	 * Builds a client from string resources plus the server URL chosen in preferences, so changing
	 * the SERVER_KEY setting changes the server that clients built afterwards talk to.
	 */
	public static JalvivioAPI makeJalvivioAPI(Context ctx){

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		// check that we're working with the correct server
		String server_selection_url = sharedPref.getString(SERVER_KEY, 
				ctx.getString(R.string.server_selection_default));


		return JalvivioAPIFactory.getInstance(
				ctx.getString(R.string.mid),
				server_selection_url,
				ctx.getString(R.string.rest_version),
				ctx.getString(R.string.client_id),
				ctx.getString(R.string.client_secret),
				ctx.getString(R.string.scope)
				);
	}

	/**
	 * Places a prompt entry before the array's items: the trimmed prefix, the label formatted with
	 * the array id as its argument, then the untrimmed suffix. getSpinnerEntryWithDummyFirstEntry
	 * later recognises this entry by its prefix and suffix and reports it as no choice.
	 */
	public static void addDummyFirstEntryToSpinner(Activity activity, int field, int label, int array){ 
		Spinner spinner = (Spinner) activity.findViewById(field);

		ArrayAdapter<CharSequence> base = ArrayAdapter.createFromResource(activity, array, android.R.layout.simple_spinner_item);

		String prefix = activity.getString(R.string.spinner_first_item_prefix);
		String suffix = activity.getString(R.string.spinner_first_item_suffix);

		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item);
		adapter.add(prefix.trim() + activity.getString(label, array) + suffix);
		for(int i=0; i < base.getCount(); i++){
			adapter.add(base.getItem(i));
		}

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	public static void addDummyFirstEntryToState(Activity activity, Spinner spinner, int label, int array , String prefix, String suffix){

		// Lists stateProvince_array with "State*" inserted at position 0 as the prompt entry,
		// drawn with R.layout.spinner_item.
		String[] stateName = activity.getResources().getStringArray(R.array.stateProvince_array);

		List<String> stateNameList = new ArrayList<String>(Arrays.asList(stateName));
		stateNameList.add(0, "State*");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, stateNameList) {

			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				// The cast relies on the single-choice row being a TextView, which holds for
				// android.R.layout.simple_list_item_single_choice (a CheckedTextView); drop-down
				// rows are forced to black text.
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				tv.setTextColor(Color.BLACK);

				return view;
			}        

		};

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spinner.setAdapter(spinnerArrayAdapter);
	}

	public static void addDummyFirstEntryToCountry(Activity activity, Spinner spinner, int label, int array , String prefix, String suffix){

		// Same construction as the state spinner, using country_array with "Country*" at position
		// 0.
		String[] countryName = activity.getResources().getStringArray(R.array.country_array);

		List<String> countryNameList = new ArrayList<String>(Arrays.asList(countryName));
		countryNameList.add(0, "Country*");

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, countryNameList) {

			// Returning true keeps every row selectable, including the "Country*" prompt.
			@Override
			public boolean isEnabled(int position) {
				return true;
			}

			@Override
			public View getDropDownView(int position, View convertView,ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				tv.setTextColor(Color.BLACK);

				return view;
			}        

		};

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		spinner.setAdapter(spinnerArrayAdapter);
	}

	/**
	 * Returns the trimmed selected text, or null when nothing usable is chosen. That covers a
	 * blank entry, and the prompt entry that starts with the prefix and ends with the suffix, or
	 * with the suffix plus "*" as signUpAddDummyFirstEntryToSpinner builds it for required fields.
	 */
	public static String getSpinnerEntryWithDummyFirstEntry(Activity activity, int field){
		Spinner spinner = (Spinner) activity.findViewById(field);
		Object selObject = spinner.getSelectedItem();
		String s = StringUtil.trimOrNull(selObject.toString());
		if (s!=null){
			if (s.startsWith(activity.getString(R.string.spinner_first_item_prefix))
					&& (s.endsWith(activity.getString(R.string.spinner_first_item_suffix))
					|| s.endsWith(activity.getString(R.string.spinner_first_item_suffix)+"*"))){
				s = null;
			}
		}
		return s;
	}

	/**
	 * Reports the number of checked rows as a string, or null when none are checked, so
	 * requiredFields can treat an unchecked list like an empty field.
	 */
	public static String getListViewEntry(Activity activity, int field){


		ListView listView = (ListView) activity.findViewById(field);

		int count = listView.getCheckedItemCount();

		return (count==0 ? null : String.valueOf(count));
	}


	/**
	 * Shows each field named in the comma-separated resource along with its name+"Wrapper" view;
	 * names containing "customQuestion" are only logged. With required set, an EditText field also
	 * gets a hint of its label text followed by the append_required text.
	 */
	public static void displayFields(Activity activity, int resID, boolean required){
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			for(String field : fields){
				field = field.trim();
				if (field.contains("customQuestion")){
					Log.v("AppUtil.displayFields","caught a custom q: "+field+" required: "+required);
				}else{
					makeVisible(activity, field);
					makeVisible(activity, field+"Wrapper");

					if (required)
					{
						int nameID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
						View v = activity.findViewById(nameID);

						if(v instanceof EditText){
							// Every required EditText field needs a name+"_label" string resource;
							// otherwise labelID is 0 and getString throws.
							int labelID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
							StringBuilder hint = new StringBuilder();
							hint.append(activity.getApplicationContext().getString(labelID)).append(activity.getApplicationContext().getString(R.string.append_required));
							EditText eView = (EditText) activity.findViewById(nameID);
							eView.setHint(hint.toString());
						}
					}
				}

			}	
		}
	}

	/**
	 * Moves the listed views to the front of the view group in listed order, and unlisted children
	 * keep their relative order after them. Example: children A, B, C with order "C,A" become C,
	 * A, B after both moves. Names in wrappers are moved by their name+"Wrapper" view.
	 */
	public static void orderFields(Activity activity, int resID, int viewGroupID, List<String> wrappers){
		ViewGroup vg = (ViewGroup) activity.findViewById(viewGroupID);
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			int index=0;
			for(String field : fields){
				field = field.trim();
				if (wrappers.contains(field)){
					field += "Wrapper";
				}
				int viewID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				// Names without an id resource are skipped, and index only advances for views
				// actually moved.
				if (viewID>0){
					View v = activity.findViewById(viewID);
					vg.removeView(v);
					vg.addView(v,index++);
				}
			}	
		}
	}

	/**
	 * Same visibility step as the resource-driven displayFields, but without the custom-question
	 * skip or the required hints; a null list does nothing.
	 */
	public static void displayFields(Activity activity, List<String> fields){
		if (fields!=null){
			for(String field : fields){
				makeVisible(activity, field);
				makeVisible(activity, field+"Wrapper");
			}
		}
	}
	
	/**
	 * Sign-up layouts wrap each field in a name+"_lay" container rather than name+"Wrapper".
	 */
	public static void signUpdisplayFields(Activity activity, List<String> fields){
		if (fields!=null){
			for(String field : fields){
				makeVisible(activity, field);
				makeVisible(activity, field+"_lay");
			}
		}
	}

	/**
	 * Silently ignores a name with no id resource or no matching view, so callers can pass
	 * companion names (Wrapper, _lay, img_, _label) that a given layout may lack.
	 */
	public static void makeVisible(Activity activity, String field){
		int resID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
		if (resID!=0){
			View v = activity.findViewById(resID);
			if (v!=null){
				v.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Disables, rather than hides, each listed field and its wrapper.
	 */
	public static void displayImmutableFields(Activity activity, List<String> fields){
		if (fields!=null){
			for(String field : fields){
				makeImmutable(activity, field);
				makeImmutable(activity, field+"Wrapper");
			}
		}
	}	

	public static void makeImmutable(Activity activity, String field){
		int resID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
		if (resID!=0){
			View v = activity.findViewById(resID);
			if (v!=null){
				// setEnabled(false) on a wrapper ViewGroup disables only that view, not its
				// children.
				v.setEnabled(false);
			}
		}
	}

	/**
	 * Returns the trimmed text, or null when it is blank. If the view is missing or is not an
	 * EditText, the exception is swallowed and "" is returned. That value is not null, so
	 * requiredFields and uniqueFields treat such a field as filled.
	 */
	public static String getEditTextValue(Activity activity, int resID){
		String s = "";
		try{
			s = StringUtil.trimOrNull(((EditText) activity.findViewById(resID)).getText().toString().trim());
		}
		catch(Exception e)
		{

		}
		return s;
	}

	/**
	 * Keeps only the digits: "(555) 123-4567" gives "5551234567", and input with no digits gives
	 * null. Unlike getEditTextValue, this throws when the view is missing.
	 */
	public static String getPhoneValue(Activity activity, int resID){
		String s = StringUtil.trimOrNull(((EditText) activity.findViewById(resID)).getText().toString());
		return (s==null ? null : StringUtil.trimOrNull(s.replaceAll("\\D","")));
	}

	/**
	 * Returns null when no name+"_label" string exists, so the lists built from it can hold null
	 * entries for such fields.
	 */
	private static String getLabel(Activity activity, String field){
		int resID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
		return (resID!=0 ? activity.getString(resID) : null);
	}

	/**
	 * Splits the resource's comma-separated names and delegates to the list overload. An empty or
	 * blank resource yields an empty list, meaning nothing is missing.
	 */
	public static List<String> requiredFields(Activity activity, int resID, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones, List<String> listViews){
		String fieldsStr = activity.getString(resID);
		List<String> list;
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			list = requiredFields(activity, Arrays.asList(fields), dates, checkboxes, spinners, phones, listViews);
		}else{
			list = new ArrayList<String>();
		}
		return list;
	}

	/**
	 * Behaves exactly like requiredFields(resID): it calls the same list overload, including its
	 * list-view check.
	 */
	public static List<String> editrequiredFields(Activity activity, int resID, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones, List<String> listViews){
		String fieldsStr = activity.getString(resID);
		List<String> list;
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			list = requiredFields(activity, Arrays.asList(fields), dates, checkboxes, spinners, phones, listViews);
		}else{
			list = new ArrayList<String>();
		}
		return list;
	}

	/**
	 * Collects the listed fields that currently hold a value, testing each name as a date,
	 * checkbox, spinner or phone, and otherwise as plain text; list views are not considered.
	 * Names are not trimmed here, so " email" after a comma with a space matches no map key and no
	 * id, and is skipped.
	 */
	public static List<String> uniqueFields(Activity activity, int resID, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones, boolean isEditAc){
		List<String> uniqueFields = new ArrayList<String>();
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			for(String field : fields){
				if (dates.containsKey(field)){
					if (dates.get(field).asDate()!=null){
						uniqueFields.add(field);
					}
				}else if (checkboxes.containsKey(field)){
					if (checkboxes.get(field).getValue()!=null){
						uniqueFields.add(field);
					}	
				}else if (spinners.contains(field)){
					int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
					if (id!=0){
						if (AppUtil.getSpinnerEntryWithDummyFirstEntry(activity,id) != null){
							uniqueFields.add(field);
						}
					}
				}else if (phones.contains(field)){
					int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
					if (id!=0){
						if (AppUtil.getPhoneValue(activity, id) != null){
							uniqueFields.add(field);
						}
					}
				}else{
					int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
					if (id!=0){
						if (AppUtil.getEditTextValue(activity, id) != null){
							uniqueFields.add(field);
						}
					}
				}
			}
		}
		boolean isEmailEnable = activity.getResources().getBoolean(R.bool.is_email_as_username_enabled);
		// Unique field depending on email enable config
		if (isEditAc && !isEmailEnable && uniqueFields.contains("email")) {
			uniqueFields.remove("email");
		}
		return uniqueFields;
	}

	/**
	 * Returns the labels of listed fields that are still empty, in list order. Each name is tested
	 * against the date map, the checkbox map, spinners, list views and phones, in that order, and
	 * otherwise as text. A name found in two collections is judged by its first match, and a name
	 * with no view id is skipped rather than reported.
	 */
	public static List<String> requiredFields(Activity activity, List<String> fields, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones, List<String> listViews){
		List<String> requiredFields = new ArrayList<String>();
		for(String field : fields){
			field=field.trim();
			if (dates.containsKey(field)){
				if (dates.get(field).asDate()==null){
					requiredFields.add( getLabel(activity, field) );
				}
			}else if (checkboxes.containsKey(field)){
				if (checkboxes.get(field).getValue()==null){
					requiredFields.add( getLabel(activity, field) );
				}	
			}else if (spinners.contains(field)){
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getSpinnerEntryWithDummyFirstEntry(activity,id) == null){
						requiredFields.add( getLabel(activity, field) );
					}
				}
			}else if (listViews.contains(field)){
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getListViewEntry(activity,id) == null){
						requiredFields.add( getLabel(activity, field) );
					}
				}
			}else if (phones.contains(field)){
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getPhoneValue(activity, id) == null){
						requiredFields.add( getLabel(activity, field) );
					}
				}
			}else{
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getEditTextValue(activity, id) == null){
						requiredFields.add( getLabel(activity, field) );
					}
				}
			}
		}
		return requiredFields;
	}

	/**
	 * Runs the same checks as requiredFields but has no list-view branch. A list-view field is
	 * therefore read as text; the failed cast makes getEditTextValue return "", so it never counts
	 * as missing.
	 */
	public static List<String> editrequiredFields(Activity activity, List<String> fields, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones){
		List<String> editrequiredFields = new ArrayList<String>();
		for(String field : fields){
			field=field.trim();
			if (dates.containsKey(field)){
				if (dates.get(field).asDate()==null){
					editrequiredFields.add( getLabel(activity, field) );
				}
			}else if (checkboxes.containsKey(field)){
				if (checkboxes.get(field).getValue()==null){
					editrequiredFields.add( getLabel(activity, field) );
				}	
			}else if (spinners.contains(field)){
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getSpinnerEntryWithDummyFirstEntry(activity,id) == null){
						editrequiredFields.add( getLabel(activity, field) );
					}
				}
			}else if (phones.contains(field)){
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getPhoneValue(activity, id) == null){
						editrequiredFields.add( getLabel(activity, field) );
					}
				}
			}else{
				int id = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (id!=0){
					if (AppUtil.getEditTextValue(activity, id) == null){
						editrequiredFields.add( getLabel(activity, field) );
					}
				}
			}
		}
		return editrequiredFields;
	}

	/**
	 * Builds one "label: error" line per error between the start and end texts. substring(14)
	 * drops the first fourteen characters of each key to get the field name, so each key must be
	 * at least fourteen characters long. Each error code maps to an "invalid_inputs_"+code string
	 * when one exists; otherwise the raw code is shown.
	 */
	public static String formatInvalidInputsError(Activity activity, Map<String,List<String>> errorsByField){
		StringBuilder msg = new StringBuilder();

		msg.append(activity.getString(R.string.invalid_inputs_start_text));

		for(Map.Entry<String,List<String>> entry : errorsByField.entrySet()){	
			String name = entry.getKey().substring(14);
			for(String err : entry.getValue()){
				int resID;
				resID = activity.getResources().getIdentifier(name+"_label", "string", activity.getPackageName());
				String label = (resID==0 ? name : activity.getString(resID));
				resID = activity.getResources().getIdentifier("invalid_inputs_"+err, "string", activity.getPackageName());
				String error = (resID==0 ? err : activity.getString(resID));

				// msg already holds the start text, so when that text is non-empty, every entry
				// begins on a new line.
				if (msg.length()>0) msg.append('\n');
				msg.append(label).append(": ").append(error);
			}
		}
		msg.append(activity.getString(R.string.invalid_inputs_end_text));

		return msg.toString();
	}

	/**
	 * Same construction as formatInvalidInputsError, framed by the edit_ start and end texts.
	 */
	public static String editformatInvalidInputsError(Activity activity, Map<String,List<String>> errorsByField){
		StringBuilder msg = new StringBuilder();

		msg.append(activity.getString(R.string.edit_invalid_inputs_start_text));

		for(Map.Entry<String,List<String>> entry : errorsByField.entrySet()){	
			String name = entry.getKey().substring(14);
			for(String err : entry.getValue()){
				int resID;
				resID = activity.getResources().getIdentifier(name+"_label", "string", activity.getPackageName());
				String label = (resID==0 ? name : activity.getString(resID));
				resID = activity.getResources().getIdentifier("invalid_inputs_"+err, "string", activity.getPackageName());
				String error = (resID==0 ? err : activity.getString(resID));

				if (msg.length()>0) msg.append('\n');
				msg.append(label).append(": ").append(error);
			}
		}
		msg.append(activity.getString(R.string.edit_invalid_inputs_end_text));

		return msg.toString();
	}

	/**
	 * Puts the field's label between the uniqueness start and end texts, using uniqueness_other
	 * when the field has no label string.
	 */
	public static String formatUniquenessError(Activity activity, String field){
		StringBuilder msg = new StringBuilder();

		msg.append(activity.getString(R.string.uniqueness_start_text));

		int resID;
		resID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
		if (resID==0) resID = R.string.uniqueness_other;
		msg.append(activity.getString(resID));
		msg.append(activity.getString(R.string.uniqueness_end_text));
		return msg.toString();
	}

	/**
	 * Uses fixed English wording around the label instead of string resources. For example, a
	 * field "email" whose label string is "Email" gives "This Email is currently in use."
	 */
	public static String registerFormatUniquenessError(Activity activity, String field){
		StringBuilder msg = new StringBuilder();

		msg.append("This ");

		int resID;
		resID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
		if (resID==0) resID = R.string.uniqueness_other;
		msg.append(activity.getString(resID));
		msg.append(" is currently in use.");
		return msg.toString();
	}

	/**
	 * Same lookup as formatUniquenessError, framed by the edit uniqueness texts.
	 */
	public static String editformatUniquenessError(Activity activity, String field){
		StringBuilder msg = new StringBuilder();

		msg.append(activity.getString(R.string.edituniqueness_start_text));

		int resID;
		resID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
		if (resID==0) resID = R.string.uniqueness_other;
		msg.append(activity.getString(resID));
		msg.append(activity.getString(R.string.edit_uniqueness_end_text));
		return msg.toString();
	}

	/**
	 * Looks up a string named "error__"+msg, so msg "x" looks for error__x. An unknown message, or
	 * one that is not a valid resource name, is returned as is.
	 */
	public static String mapError(Activity activity, String msg){

		int resID = activity.getResources().getIdentifier("error__"+msg, "string", activity.getPackageName());
		return (resID!=0 ? activity.getString(resID) : msg);
	}

	/**
	 * Performs the same lookup as mapError.
	 */
	public static String editmapError(Activity activity, String msg){

		int resID = activity.getResources().getIdentifier("error__"+msg, "string", activity.getPackageName());
		return (resID!=0 ? activity.getString(resID) : msg);
	}



	/**
	 * Stores the position under the fixed key "LAST_ME", replacing the previous one.
	 * getMyLastLocation reads the same key, which is the database fallback getBestLocation uses;
	 * each call opens and closes its own database helper.
	 */
	public static void updateMyLocation(Context ctx, double latitude, double longitude)
	{
		AppDatabase locDb = new AppDatabase(ctx);
		locDb.updateOrInsertLocation("LAST_ME", latitude, longitude);
		locDb.close();
	}

	public static Location getMyLastLocation(Context ctx)
	{
		AppDatabase locDb = new AppDatabase(ctx);
		Location l = locDb.getLocation("LAST_ME");
		locDb.close();
		return l;
	}

	public static Notification getLatestNotification(Context ctx)
	{
		AppDatabase pxDb = new AppDatabase(ctx);
		Notification n = pxDb.getNotification();
		pxDb.close();
		return (n==null ? null : n);
	}

	/**
	 * Saves the message with its expiry time, stamping the current time as the moment it was
	 * stored.
	 */
	public static void saveNotification(Context ctx, String message, Date expirationTime)
	{
		AppDatabase pxDb = new AppDatabase(ctx);
		pxDb.setNotification(message, expirationTime, new Date());
		pxDb.close();
	}

	/**
	 * True only when there is an active network and it reports connected; no active network gives
	 * false.
	 */
	public static boolean isConnected(Context ctx)
	{
		ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static void notConnectedToast(Context ctx)
	{
		Toast.makeText(ctx, ctx.getText(R.string.not_connected), Toast.LENGTH_LONG).show();
	}

	/**
	 * Registers with GCM inside doInBackground, because register blocks. The id is then sent to
	 * the server through sPxAPI as an "add" external account, described by a pipe-separated string
	 * such as "os=Android|osversion=…|device=Brand -
	 * Model|merchantId=…|integrator=…|version=REST:… - API:… - APP:… - SDK:…". In that string, API
	 * is the package versionName and APP is the versionCode.
	 */
	public static void registerBackground(final Context ctx)
	{
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				String msg = null;

				try{
					if (sGcm == null) {
						sGcm = GoogleCloudMessaging.getInstance(ctx);
					}
					sRegId = sGcm.register(SENDER_ID);
					if(sRegId!=null){
						Log.i(TAG, "Registration ID received");
						msg = "Device registered";
						
						ExternalAccount ea = new ExternalAccount();
						
						StringBuilder sb_IntegrationDetails = new StringBuilder();
						
						String integrationId = ctx.getString(R.string.client_id);
						String deviceOs = "Android";
						String deviceVersion = android.os.Build.VERSION.RELEASE;
						String appIntegrator = "Jalvivio";
						String deviceBrand = android.os.Build.BRAND;
						String deviceModel = android.os.Build.MODEL;
						String merchantId = ctx.getString(R.string.mid);
						String restVersion = ctx.getString(R.string.rest_version);
						String sdkVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
						String apiVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
						String appVersion = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
						
						sb_IntegrationDetails.append("os=");
						sb_IntegrationDetails.append(deviceOs);
						sb_IntegrationDetails.append("|osversion=");
						sb_IntegrationDetails.append(deviceVersion);
						sb_IntegrationDetails.append("|device=");
						sb_IntegrationDetails.append(deviceBrand);
						sb_IntegrationDetails.append(" - ");
						sb_IntegrationDetails.append(deviceModel);
						sb_IntegrationDetails.append("|merchantId=");
						sb_IntegrationDetails.append(merchantId);
						sb_IntegrationDetails.append("|integrator=");
						sb_IntegrationDetails.append(appIntegrator);
						sb_IntegrationDetails.append("|version=REST:");
						sb_IntegrationDetails.append(restVersion);
						sb_IntegrationDetails.append(" - API:");
						sb_IntegrationDetails.append(apiVersion);
						sb_IntegrationDetails.append(" - APP:");
						sb_IntegrationDetails.append(appVersion);
						sb_IntegrationDetails.append(" - SDK:");
						sb_IntegrationDetails.append(sdkVersion);
						
						ea.setIntegration(integrationId);
						ea.setAccountCode(sRegId);
						ea.setAppIdentifier(ctx.getPackageName());
						ea.setintegrationDetail(sb_IntegrationDetails.toString());
						
						List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
						externalAccounts.add(ea);
						
						Log.v(TAG, "Sending registration data to jalvivio push server");
						// This runs on the background thread, so the server call stays off the UI
						// thread. Any exception here, including one from an unassigned sPxAPI,
						// becomes the task result through its message.
						sPxAPI.editExternalAccounts(ctx, integrationId, "add", externalAccounts);
					}else{
						Log.e(TAG, "Didn't receive a registration ID. :(");
					}
				}catch(Exception ex){
					msg = ex.getMessage();
				}

				return msg;

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Only a non-null result is logged, so an exception whose message is null leaves
				// no log line.
				if(result!=null){
					Log.d(TAG,result);
				}
			}



		}.execute();

	}

	/**
	 * An unset or empty stored id is returned as null, so callers only need a null check.
	 */
	public static String getRegistrationId(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String regId = prefs.getString(REGISTRATION_ID, "");
		if(regId.length()==0) {
			Log.v(TAG, "Registration ID not found");
			regId = null;
		}
		return regId;
	}

	public static void setRegistrationId(Context ctx, String regId){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(REGISTRATION_ID, regId);
		// commit writes synchronously and returns only after the value is saved.
		editor.commit();
	}


	public static void saveIntegerToPrefs(Context context,String key,int value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();

	}

	public static int getIntegerToPrefs(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// An unset key reads back as 0.
		return prefs.getInt(key, 0);

	}

	public static void saveStringToPrefs(Context context,String key,String value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();

	}


	public static String getStringToPrefs(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Returns null for an unset key; tab_UI and tab_Preferences rely on that null.
		return prefs.getString(key, null);

	}


	public static void saveDateToPrefs(Context context,String key,long value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();

	}

	public static long getDateToPrefs(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// An unset key reads back as 0, for example when no time has been stored yet.
		return prefs.getLong(key, 0);

	}
	/**
	 * Creates a WebView, starts loading a fixed page and immediately saves its state into a new
	 * Bundle. loadUrl returns before the page finishes, so the saved state reflects the WebView at
	 * that moment. The WebView is created here, so callers need to run this on the UI thread.
	 */
	public static void LoadWebView(Context ctx) {

		AppUtil.webView = new WebView(ctx);
		AppUtil.state = new Bundle();
		AppUtil.webView.loadUrl("http://stackoverflow.com/questions/14924302/preloading-web-page-in-android-using-webview");
		AppUtil.webView.saveState(AppUtil.state);
	}
	
	/**
	 * Loads once: later calls return the same Bundle as long as state stays non-null.
	 */
	public static Bundle getLoadedWebView(Context ctx){
		if (AppUtil.state == null ){
			LoadWebView(ctx);
		}
		return AppUtil.state;
	}


	/**
	 * Returns true only when the flag is on and the login, non-login, redirect and client id
	 * strings are all non-empty. With the flag off it returns false without a toast, and a null
	 * string throws rather than counting as empty.
	 */
	public static boolean validateOloUrl(Activity act,boolean shouldShowToast, boolean isEnable,String loginURL,String nonLoginURL,
			String redirectURI,String clientID){

		boolean isValid = false;
		if(isEnable){
			if (!loginURL.isEmpty() && !nonLoginURL.isEmpty() && !nonLoginURL.isEmpty() && !redirectURI.isEmpty() && !clientID.isEmpty())
				isValid = true;
			else{
				if(shouldShowToast)
					Toast.makeText(act, "Invalid Configuration for Olo", Toast.LENGTH_SHORT).show();
			}
		}

		return isValid;

	}

	/**
	 * Shows a rating prompt that cannot be dismissed with the back key. Either button sets
	 * "shouldShowAlert" to "false" and closes it; the feedback button also opens an email with the
	 * configured recipient, subject and HTML body.
	 */
	public static void rateAlertDialog(final Activity act){

		LayoutInflater layoutInflater 
		= LayoutInflater.from(act);
		View promptView = layoutInflater.inflate(R.layout.rate_alertdialog, null);
		AlertDialog.Builder alertDialogBuilder = new
				AlertDialog.Builder(
						new ContextThemeWrapper(act, android.R.style.Theme_DeviceDefault)
						);
		alertDialogBuilder.setView(promptView);

		final AlertDialog alert = alertDialogBuilder.create();
		alert.show();
		alert.setCancelable(false);

		Button btnItWouldBeBetter = (Button) promptView.findViewById(R.id.btnFeedack);
		Button btnCancel = (Button) promptView.findViewById(R.id.btnNotNow);

		btnItWouldBeBetter.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v){

				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/Plain");
				// The flag is saved before the email app starts, so the prompt stays off even if
				// the email is never sent.
				AppUtil.saveStringToPrefs(act.getApplicationContext(), "shouldShowAlert", "false");
				String receiverEmail = act.getResources().getString(R.string.appreview_feedback_receiver_emailid);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {receiverEmail });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,act.getResources().getString(R.string.appreview_feedback_email_subject));
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(act.getString(R.string.appreview_feedback_email_body)));


				// prefer a Gmail client when one is installed
				PackageManager pm = act.getPackageManager();
				List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
				ResolveInfo best = null;
				// The last matching activity wins. When none matches, the intent is left unpinned
				// and the system chooses; when no app handles it at all, startActivity throws
				// ActivityNotFoundException.
				for(ResolveInfo info : matches)
					if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) best = info;
				if (best != null)
					emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
				act.startActivity(emailIntent);

				alert.cancel();

			}


		});


		btnCancel.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v){

				alert.cancel();
				AppUtil.saveStringToPrefs(act.getApplicationContext(), "shouldShowAlert", "false");

			}

		});


	}

	/**
	 * Uses the view's window token, so any attached view in that window works; a null view does
	 * nothing.
	 */
	public static void hideKeyboard(View view,Context ctx){		
		if(view!=null){
			InputMethodManager inputManager = (InputMethodManager) ctx.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
		}
	}	

	public static void saveBoolToPrefs(Context context,String key,Boolean value) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();
		// A null Boolean would throw when unboxed for putBoolean.
		editor.putBoolean(key, value);
		editor.commit();

	}

	public static boolean getBoolToPrefs(Context context,String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// An unset key reads back as false.
		return prefs.getBoolean(key, false);
	}
	
	/**
	 * Takes the field list as a string instead of a resource id; otherwise behaves like
	 * requiredFields(resID).
	 */
	public static List<String> signUpRequiredFields(Activity activity, String fieldsStr, Map<String,DatePickerHelper> dates, Map<String,CheckBoxHelper> checkboxes, List<String> spinners, List<String> phones, List<String> listViews){
		List<String> list;
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			list = requiredFields(activity, Arrays.asList(fields), dates, checkboxes, spinners, phones, listViews);
		}else{
			list = new ArrayList<String>();
		}
		return list;
	}
	
	/**
	 * Like addDummyFirstEntryToSpinner, but appends "*" to the prompt when sField is required and
	 * uses CustomArrayAdapter. getSpinnerEntryWithDummyFirstEntry treats the starred prompt as no
	 * choice too.
	 */
	public static void signUpAddDummyFirstEntryToSpinner(Activity activity, int field, int label, int array, String sField){ 
		Spinner spinner = (Spinner) activity.findViewById(field);

		ArrayAdapter<CharSequence> base = ArrayAdapter.createFromResource(activity, array, android.R.layout.simple_spinner_item);

		String prefix = activity.getString(R.string.spinner_first_item_prefix);
		String suffix = activity.getString(R.string.spinner_first_item_suffix);
		if(getRequired(activity,sField))
			suffix = suffix+"*";
		
		
		
		CustomArrayAdapter mySpinnerArrayAdapter = new CustomArrayAdapter(activity,
                R.layout.simple_spinner_item_loader);
		mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinnerArrayAdapter.add(prefix.trim() + activity.getString(label, array) + suffix);
		for(int i=0; i < base.getCount(); i++){
			mySpinnerArrayAdapter.add(base.getItem(i));
		}

		spinner.setAdapter(mySpinnerArrayAdapter);
	
	}

	/**
	 * Joins both sign-up required-field strings and does a substring test. A name contained in a
	 * longer listed name therefore also counts: "city" matches a list holding "cityName".
	 */
	public static boolean getRequired(Activity activity,
			String sField) {
		
		boolean isRequired = false;
		String pageOneRequiredField = activity.getResources().getString(R.string.signup_required_fields_firstpage);
		String pageTwoRequiredField = activity.getResources().getString(R.string.signup_required_fields_secondpage);
		String reqFieldsString = pageOneRequiredField+","+pageTwoRequiredField;
		if(!TextUtils.isEmpty(reqFieldsString) && reqFieldsString.contains(sField))
			isRequired = true;
		
		return isRequired;
	}

	/**
	 * Shows each listed field with its Wrapper, img_ and _label companions. Names containing
	 * "custom", other than customerNumber, instead show a custom question numbered by the name's
	 * last character: an EditText Custom_Question_N is shown directly, a Spinner through its
	 * Custom_Spin_Lay_N container.
	 */
	public static void signUpDisplayFields(Activity activity, int resID, boolean required){
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			if (fieldsStr.length() == 0){
				AppUtil.saveBoolToPrefs(activity, "displayStop",true);
			}else{
				AppUtil.saveBoolToPrefs(activity, "displayStop",false);
			}

			for(String field : fields){
				field = field.trim();

				if(field.contains("custom") && !field.equals("customerNumber")){
					
					String lastChar =((String.valueOf(field.charAt(field.length()-1))));

					// Only the last character is used, so "customQuestion12" gives question 2. A
					// name ending in a non-digit makes parseInt throw.
					int questionNumber = Integer.parseInt(lastChar);
					int cusID = activity.getResources().getIdentifier("Custom_Question_"+questionNumber, "id", activity.getPackageName());
					if (cusID!=0){
						View v = activity.findViewById(cusID);
						if (v!=null){
							if(v instanceof EditText){
								v.setVisibility(View.VISIBLE);
							}else if(v instanceof Spinner){
								
								int layID = activity.getResources().getIdentifier("Custom_Spin_Lay_"+questionNumber, "id", activity.getPackageName());
								if (layID!=0){
									View vu = activity.findViewById(layID);
									if (vu!=null){
										vu.setVisibility(View.VISIBLE);
									}
								}
								
							}
						}	
					}
					
				}else{
					AppUtil.makeVisible(activity, field);
					AppUtil.makeVisible(activity, field+"Wrapper");
					AppUtil.makeVisible(activity, "img_"+field);
					AppUtil.makeVisible(activity, field+"_label");
				} 

				// Required hints here append " *" to the label rather than append_required. A
				// custom field gets a hint only if its raw name is also an EditText id.
				if (required)
				{
					int nameID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
					View v = activity.findViewById(nameID);
					if(v instanceof EditText){
						int labelID = activity.getResources().getIdentifier(field+"_label", "string", activity.getPackageName());
						StringBuilder hint = new StringBuilder();
						hint.append(activity.getApplicationContext().getString(labelID)).append(" *");						
						EditText eView = (EditText) activity.findViewById(nameID);
						eView.setHint(hint.toString());
					}
				}
			}	
		}
	}

	/**
	 * Like orderFields, but names not in wrappers are moved by their name+"_lay" container rather
	 * than the bare view.
	 */
	public static void signUpOrderFields(Activity activity, int resID, int viewGroupID, List<String> wrappers){
		ViewGroup vg = (ViewGroup) activity.findViewById(viewGroupID);
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			int index=0;
			for(String field : fields){
				field = field.trim();
				if (wrappers.contains(field)){
					field += "Wrapper";
				}else{
					field += "_lay";
				}
				int viewID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
				if (viewID>0){
					View v = activity.findViewById(viewID);
					vg.removeView(v);
					vg.addView(v,index++);
				}
			}	
		}
	}
	
	/**
	 * Mirrors signUpDisplayFields but sets views to GONE, and also hides a "tv_"+name view for
	 * ordinary fields.
	 */
	public static void hideFieldsInSignUp(Activity activity, int resID){
		String fieldsStr = activity.getString(resID);
		if (fieldsStr!=null && fieldsStr.trim().length()>0){
			String[] fields = fieldsStr.split(",");
			
			for(String field : fields){
				field = field.trim();
				if(field.contains("custom") && !field.equals("customerNumber")){
					String lastChar =((String.valueOf(field.charAt(field.length()-1))));
					int questionNumber = Integer.parseInt(lastChar);
					if (questionNumber>=0)
					{
						int cusID = activity.getResources().getIdentifier("Custom_Question_"+questionNumber, "id", activity.getPackageName());
						if (cusID!=0){
							View v = activity.findViewById(cusID);
							if (v!=null){
								if(v instanceof EditText){
									v.setVisibility(View.GONE);
								}else if(v instanceof Spinner){
									
									int layID = activity.getResources().getIdentifier("Custom_Spin_Lay_"+questionNumber, "id", activity.getPackageName());
									if (layID!=0){
										View vu = activity.findViewById(layID);
										if (vu!=null){
											vu.setVisibility(View.GONE);
										}
									}
									
								}
							}	
						}
					}
					
				}else{
				
					AppUtil.makeHide(activity, field);
					AppUtil.makeHide(activity, field+"Wrapper");
					AppUtil.makeHide(activity, "img_"+field);
					AppUtil.makeHide(activity, field+"_label");
					AppUtil.makeHide(activity, "tv_"+field);
				}
			}	
		}
	}
	
	/**
	 * GONE also frees the view's layout space, unlike INVISIBLE; missing ids or views are ignored.
	 */
	public static void makeHide(Activity activity, String field){
		int resID = activity.getResources().getIdentifier(field, "id", activity.getPackageName());
		if (resID!=0){
			View v = activity.findViewById(resID);
			if (v!=null){
				v.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a large or extra-large screen layout whose density is one of the listed
	 * buckets. A density not listed, such as DENSITY_LOW, gives false. The context is always cast
	 * to Activity, so a non-Activity context throws even on small screens.
	 */
	public static boolean isTableDevice(Context activityContext) {

		boolean device_large = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

		DisplayMetrics metrics = new DisplayMetrics();
		Activity activity = (Activity) activityContext;
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (device_large) {

			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM

					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_280
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_400
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_560
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {

				return true;

			} else {
				return false;
			}

		}
		else {
			return false;
		}
	}

	
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds to nearest
	 * for positive dp: 10 dp at density 1.5 gives 15, and 3 dp at 1.5 gives 4.5 + 0.5 = 5. A null
	 * context returns 0.
	 */
	public static int dpToPixel(Context context, int dp) { 
		int px=0;
		if(context!=null){
		    float scale = context.getResources().getDisplayMetrics().density; 
		    px = (int) (((float) dp * scale) + 0.5f); 
		}
	    return px; 
	    
	}
}
