/*
 * Runs a loyalty dashboard as an Android fragment: it loads account balances, shows spend-wallet
 * points as an animated progress bar or as offer images, lists reward balances with downloaded
 * icons, and drives one button that opens a QR/barcode screen or performs a timed store check-in.
 * initialUISetup runs from onResume once per Home.isHomeServiceCalled cycle and starts
 * RetrieveAccountInformation. That task calls applyProgressBar and then PullMessages, which may
 * start getSurveyDetails; each chained task is kept in mTask so onStop can cancel it. Nearby-store
 * lookups fill mStores and mStore for CheckInProcess and the button label, and check-in and
 * progress state is mirrored in shared preferences through AppUtil so it survives a rebuilt
 * fragment.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.json.MessageJSON;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pull-to-refresh callback itself; initialUISetup registers it as the
 * SwipeRefreshLayout listener only when the is_dashboard_pullto_refresh_enabled resource is true.
 */
@SuppressLint("NewApi")
public class DashboardScreen extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * First entry of the latest non-empty nearby-store list, set in GetNearbyLocations;
	 * CheckInProcess passes it to checkIn when GPS is on, and it stays null until a lookup
	 * succeeds.
	 */
	private Store mStore = null;
	/**
	 * Nearby stores found for the current location; when non-null, index 0 names the store shown
	 * on the check-in button.
	 */
	private List<Store> mStores = null;
	private boolean isGPSEnabled = false;
	/**
	 * True when the homescreen_button_feature resource is "barcode" or "qrcode", in which case the
	 * button opens QRScreen instead of checking in.
	 */
	private boolean is_barcode_enabled = false;
	TextView gen_msg;
	private AccountInformation mAccInfo;
	private ArrayList<RewardsListItem> rewardsList;
	Drawable img_Logo = null;
	Drawable check_in_Image = null;
	private LocationManager locationManager;
	private ProgressDialog progressDialog, progressDialogMobNum;
	Button btn_code;
	LinearLayout rewardsView;
	private AsyncTask<Void, Void, Object> mTask;
	ListView listView;
	View v, v1;
	SwipeRefreshLayout swipeLayout;
	Location mLocation;
	/**
	 * Sum of the spend-wallet point balances, recomputed on each applyProgressBar call and read
	 * again by displaygenericmessage.
	 */
	double total_points = 0;
	/**
	 * The two wallet codes stay 0 when their string resources are empty, so only balances whose
	 * wallet code is 0 would then match.
	 */
	int spend_wallet_code, reward_wallet_code, progbar_maxvalue,
			generic_required_percentage, imgProgress_Drawable;
	/**
	 * Search radius, parsed from the check_in_distance resource and passed to each nearbyLocations
	 * call.
	 */
	double mMaxDistance = 0;
	String printedCardNumber, shortCardNumber = null, exDate, exMonth;
	RewardListAdapter reward_adapter;
	private Message surveyMessage;
	SurveyDetails surveyDetails;
	ImageView imgLogo, imgProgress_horizontal, imgProgress_vertical,
			imgResult, custom_horizontal_image;
	LinearLayout default_min_max_label, horizontal_min_max;
	RelativeLayout vertical_pg_rl, horizontal_pg_rl, custom_images;
	ProgressBar default_progress_bar, horizontal_progress_bar,
			vertical_progress_bar;
	TextView myrewards_none;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment; the progress animation thread and the location thread use it to reach
	 * the UI.
	 */
	private Handler handler = new Handler();
	/**
	 * Value currently drawn on the progress bar; the animation thread steps it one unit at a time
	 * toward progress_last_value.
	 */
	int progressValue = 0;
	int progress_last_value = 0;
	/**
	 * API level 11; below it the barcode button shows an alert instead of opening QRScreen.
	 */
	private static final int MIN_SUPPORTED_VERSION = 11;
	/**
	 * Records that a check-in was started or resumed for the current card; cleared when no card or
	 * short number is found or a check-in is refused.
	 */
	private boolean is_checkin_clicked = false;
	/**
	 * Countdown shown on the button while a check-in is valid; it is cancelled and nulled whenever
	 * a new countdown must replace it.
	 */
	private CountDownTimer timer;
	/**
	 * is_blocked starts false, is set true during setup and on refused check-ins, and only a false
	 * value at the end of CheckInProcess starts a new countdown.
	 */
	Boolean is_vertical_progressbar_enabled, is_custom_progressbar_enabled,
			is_dashboard_refresh_enabled, is_blocked = false,
			are_offer_images_enabled;
	boolean isRetrieved;
	Calendar cal_checkin, cal1_checkin;
	/**
	 * Milliseconds from now until the current check-in expires, taken from the last check-in reply
	 * and used as the countdown length.
	 */
	private long auto_interval;
	private int storedvalue_position = -1;
	Date dt_checkin, dt1_checkin;
	private List<Store> locs;
	Boolean FiveDaysofOffer = false;
	/**
	 * Collects reward expiration dates across applyProgressBar calls so they can be sorted latest
	 * first.
	 */
	ArrayList<Date> expiration_validity_sort = new ArrayList<Date>();
	private String mLocationStoreGroupCode;

	/* permission array */
	String permissions[] = { Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION };

	/* permission Request Code */
	public static final int MULTIPLE_PERMISSIONS = 10;
	
	boolean isCalled= false;

	/**
	 * Restores the API client from saved state before anything uses it, then inflates the layout
	 * only while the home setup flag is unset; otherwise it returns whatever view v already holds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (savedInstanceState != null
				&& savedInstanceState
						.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		// do not replace the dashboard if it already exists. Use the existing
		// one.
		if (!Home.isHomeServiceCalled) {
			v = inflater.inflate(R.layout.dashboard_layout, container, false);
		}
		return v;
	}
	
	
	/**
	 * Receives the user-info status from outside; when it arrives while the mobile-number wait
	 * dialog is up, the dialog is closed and the button is clicked again so the barcode flow the
	 * user started continues.
	 */
	public void setRetrievedUserInfo(boolean retrieved) {
		this.isRetrieved =retrieved;

		if (this.isRetrieved){
		if ((this.progressDialogMobNum != null) && (this.progressDialogMobNum.isShowing())) {					
			progressDialogMobNum.dismiss();			
			btn_code.performClick();				
		}
	  }
	}


	/**
	 * Setup and its network calls run only when Home.isHomeServiceCalled is false; setting the
	 * flag afterwards keeps later resumes from repeating them until something outside clears it.
	 */
	@Override
	public void onResume() {

		if (!Home.isHomeServiceCalled) {
			initialUISetup();
			Home.isHomeServiceCalled = true;
		}
		super.onResume();
	}

	@Override
	public void onPause() {		
		super.onPause();
	}

	/**
	 * Reads feature flags and numbers from resources, finds views, chooses the progress display,
	 * starts the account load and the location lookup, wires the button, and restores any earlier
	 * check-in; the order matters because later steps read fields set by earlier ones.
	 */
	public void initialUISetup() {

		Resources res = getResources();
		myrewards_none = (TextView) v.findViewById(R.id.myrewards_none);
		mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(v.getContext());
		cal_checkin = Calendar.getInstance();
		cal1_checkin = Calendar.getInstance();
		// Time of this setup, compared at the end with the saved "checkintime" to decide whether a
		// stored check-in label has expired.
		dt1_checkin = cal1_checkin.getTime();

		btn_code = (Button) v.findViewById(R.id.btn_code);

		if (!getResources().getBoolean(
				R.bool.is_checkin_or_barcode_button_enable)) //visibility for both button and text
		{
			btn_code.setVisibility(View.GONE);
		} else {
			btn_code.setVisibility(View.VISIBLE);
		}

		// Font customization for checkin button
		try {
			Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
					"checkin_button_font.ttf");
			btn_code.setTypeface(face);
		} catch (Exception e) {

			Log.e("Checkin Button Font not Found", "Checkin Button Font not Found" + e);
		}

		surveyDetails = new SurveyDetails();
		// These resources must hold plain numbers, or parsing throws NumberFormatException and
		// setup stops; spend_maxvalue becomes the progress bar maximum and the base of the
		// countdown message.
		progbar_maxvalue = Integer
				.parseInt(getResources().getString(R.string.spend_maxvalue));
		mMaxDistance = Double.parseDouble(getResources().getString(
				R.string.check_in_distance));
		is_custom_progressbar_enabled = getResources().getBoolean(
				R.bool.is_customized_image_progressbar);
		is_vertical_progressbar_enabled = getResources().getBoolean(
				R.bool.is_vertical_progressbar_enabled);
		default_min_max_label = (LinearLayout) v.findViewById(R.id.default_min_max);
		horizontal_pg_rl = (RelativeLayout) v.findViewById(R.id.horizontal_progress_bar_rl);
		horizontal_min_max = (LinearLayout) v.findViewById(R.id.horizontal_min_max);
		vertical_pg_rl = (RelativeLayout) v.findViewById(R.id.vertical_progress_bar_rl);
		rewardsView = (LinearLayout) v.findViewById(R.id.rewardsView);
		is_dashboard_refresh_enabled = getResources().getBoolean(
				R.bool.is_dashboard_pullto_refresh_enabled);
		swipeLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container_dashboard);
		if (is_dashboard_refresh_enabled) {
			swipeLayout.setOnRefreshListener(this);
			swipeLayout.setEnabled(true);
			swipeLayout.setColorScheme(android.R.color.black,
					android.R.color.white, android.R.color.darker_gray,
					android.R.color.black);
		} else {
			swipeLayout.setEnabled(false);
		}

		if (!TextUtils.isEmpty(getResources().getString(R.string.home_page_spend_wallet_code))) {
			spend_wallet_code = Integer.parseInt(getResources().getString(
					R.string.home_page_spend_wallet_code));
		}

		if (!TextUtils.isEmpty(getResources().getString(R.string.home_page_reward_wallet_code))) {
			reward_wallet_code = Integer.parseInt(getResources().getString(
					R.string.home_page_reward_wallet_code));
		}
		generic_required_percentage = Integer.parseInt(getResources()
				.getString(R.string.generic_required_percentage));

		// The printed card number of the logged-in token, saved to preferences on each manual
		// check-in and compared with the location card number when a check-in is resumed.
		printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();

		imgLogo = (ImageView) v.findViewById(R.id.img_logo);
		imgProgress_horizontal = (ImageView) v.findViewById(R.id.horizontal_image);
		imgProgress_vertical = (ImageView) v.findViewById(R.id.vertical_image);

		if (getResources().getBoolean(R.bool.is_logo_enabled))
			imgLogo.setVisibility(View.VISIBLE);

		String isQrandBarcode = getResources().getString(
				R.string.homescreen_button_feature);

		// The match ignores case, so "QRCode" also selects barcode mode; any other value leaves
		// the button as a check-in button.
		if (isQrandBarcode.equalsIgnoreCase("barcode")
				|| isQrandBarcode.equalsIgnoreCase("qrcode"))
			is_barcode_enabled = true;
		else
			is_barcode_enabled = false;

		btn_code.setEnabled(true);

		if (is_barcode_enabled) {
			btn_code.setText(getResources().getString(
					R.string.qr_or_barcode_buttontext));
		}

		// With no printed card number saved, no earlier check-in can be resumed, so the flag is
		// cleared and any running countdown is stopped.
		if (AppUtil.getStringToPrefs(v.getContext(), "printed_card_number") == null) {
			is_checkin_clicked = false;

			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		// Blocks the countdown until a check-in reply arrives with a short card number.
		is_blocked = true;

		gen_msg = (TextView) v.findViewById(R.id.generic_message);

		// Font customization for generic message
		try {
			Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
					"custom_font.ttf");
			gen_msg.setTypeface(face);
		} catch (Exception e) {

			Log.e("fontface exception", "Font face exception" + e);
		}

		// When the drawable is absent, getIdentifier gives 0 and getDrawable throws
		// NotFoundException, which is ignored so the layout's own image stays.
		try {

			img_Logo = res.getDrawable(res.getIdentifier("home_logo",
					"drawable", v.getContext().getPackageName()));
			imgLogo.setImageDrawable(img_Logo);

		} catch (Resources.NotFoundException e) {

		}

		// To get access to check in Image
		try {

			// Same lookup by name for the check-in button background; when no "checkin_image"
			// drawable exists the button keeps its default background.
			check_in_Image = res.getDrawable(res.getIdentifier("checkin_image",
					"drawable", v.getContext().getPackageName()));
			btn_code.setBackgroundDrawable(check_in_Image);

		} catch (Resources.NotFoundException e) {

		}

		default_progress_bar = (ProgressBar) v
				.findViewById(R.id.default_progress_bar);
		horizontal_progress_bar = (ProgressBar) v
				.findViewById(R.id.horizontal_progress);
		vertical_progress_bar = (ProgressBar) v
				.findViewById(R.id.vertical_progress);

		custom_images = (RelativeLayout) v.findViewById(R.id.custom_images);
		are_offer_images_enabled = getResources().getBoolean(
				R.bool.are_progressbar_images_enabled);
		custom_horizontal_image = (ImageView) v
				.findViewById(R.id.custom_horizontal_image);

		if (!getResources().getBoolean(R.bool.is_generic_text_enabled))
			gen_msg.setVisibility(View.GONE);

		if (!getResources().getBoolean(R.bool.is_default_progressbar_enabled)) {
			default_progress_bar.setVisibility(View.GONE);
			default_min_max_label.setVisibility(View.GONE);
		}

		// Picks one of three displays: a custom horizontal or vertical bar when custom bars are on
		// and offer images are off, the offer image set when offer images are on, or the default
		// bar otherwise.
		if (is_custom_progressbar_enabled && !are_offer_images_enabled) {
			default_progress_bar.setVisibility(View.GONE);
			default_min_max_label.setVisibility(View.GONE);

			if (is_vertical_progressbar_enabled) {
				vertical_pg_rl.setVisibility(View.VISIBLE);
				custom_progress_image_vertical();

			} else {
				horizontal_pg_rl.setVisibility(View.VISIBLE);
				horizontal_min_max.setVisibility(View.VISIBLE);
				custom_progress_image_horizontal();
			}
		} else if (are_offer_images_enabled) {

			default_progress_bar.setVisibility(View.GONE);
			default_min_max_label.setVisibility(View.GONE);
			custom_images.setVisibility(View.VISIBLE);

			// Draws the offer image from the values cached by the last applyProgressBar run, so
			// the screen shows something before the network replies; for example a cached "3.0"
			// becomes 3 visits.
			String visit_count = AppUtil.getStringToPrefs(v.getContext(), "last_update_value");

			Boolean five_days_of_offer = Boolean.parseBoolean(AppUtil.getStringToPrefs(v.getContext(),
					"five_days_of_offer"));

			String expire_date = AppUtil.getStringToPrefs(v.getContext(), "exDate");
			String expire_month = AppUtil.getStringToPrefs(v.getContext(), "exDay");

			if (visit_count != null && visit_count != "") {
				Double d = Double.parseDouble(visit_count);
				int visits = d.intValue();
				offer_image_customization(visits, five_days_of_offer,
						expire_month, expire_date);
			}
		}

		// Passing false makes the task show and own its own blocking progress dialog, unlike a
		// pull-to-refresh run.
		mTask = new RetrieveAccountInformation(v, false);
		mTask.execute();

		if (mStore != null) {
			String short_Card_Number = AppUtil.sPxAPI
					.getShortCardNumberForLocation(v.getContext(),
							mStore.getCode());

			if (short_Card_Number == null) {
				is_checkin_clicked = false;
			}
		}

		// On a first setup isGPSEnabled is still false here, because it is read from the location
		// manager only further down; with no corporate short card number stored, the corporate
		// check-in flag is cleared.
		if (!isGPSEnabled) {

			String corp_short_Card_Number = AppUtil.sPxAPI
					.getShortCardNumberForLocation(v.getContext(),
							"corp");

			if (corp_short_Card_Number == null)
				AppUtil.saveStringToPrefs(v.getContext(), "corporate_checkin",
						null);
		}
		lastLocation = null;
		locationManager = (LocationManager) v.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// With GPS on, the saved expiry time is reset to 0 so the time check at the end of setup
		// is skipped.
		if (isGPSEnabled) {
			AppUtil.saveDateToPrefs(v.getContext(), "checkintime", 0);

			// Uses the last known location when AppUtil has one; otherwise it takes the best
			// provider fix and also registers a GPS listener with zero minimum time and distance,
			// whose first fix triggers a second store lookup.
			if (AppUtil.getBoolToPrefs(getContext(),
					"locationgranted") == true) {
				try {
					lastLocation = AppUtil.getMyLastLocation(v.getContext());
					if (lastLocation == null) {
						locationManager = (LocationManager) v.getContext().getSystemService(
								Context.LOCATION_SERVICE);
						lastLocation = AppUtil.getBestLocation(v.getContext(),
								locationManager);
						gpsLocationListener = createListener(v);

						/* get the location returned from LocationListener */
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0,
								gpsLocationListener);

					}
					// Starts the store lookup with whatever location was found, which may be null
					// when no provider had a fix.
					new GetNearbyLocations(lastLocation, v).execute();
				} catch (Exception e) {
					Log.e("exception", "" + e);					
				}
			} else if (AppUtil.getBoolToPrefs(getContext(),
					"locationalreadygranted") == true) {

				lastLocation = AppUtil.getMyLastLocation(v.getContext());
				if (lastLocation == null) {
					locationManager = (LocationManager) v.getContext()
							.getSystemService(Context.LOCATION_SERVICE);
					lastLocation = AppUtil.getBestLocation(v.getContext(),
							locationManager);
					gpsLocationListener = createListener(v);

					/* get the location returned from LocationListener */
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							gpsLocationListener);

				}
				new GetNearbyLocations(lastLocation, v).execute();
			}
		} else {
			// With GPS off there is no store to name, so check-in mode shows the generic label.
			if (!is_barcode_enabled) {
				btn_code.setEnabled(true);
				btn_code.setText(getResources().getString(
						R.string.checkin_button_label));
			}
		}

		btn_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Disabled first to stop repeated taps; each branch that ends without a new screen
				// or task re-enables it.
				btn_code.setEnabled(false);
				if (is_barcode_enabled) {
					
					// When a mobile number is required and user info has not arrived yet, a
					// non-cancelable wait dialog is shown and the tap ends; setRetrievedUserInfo
					// later dismisses it and clicks again. Once info is in but no number is saved,
					// a toast explains and the button is re-enabled.
					if (getResources().getBoolean(R.bool.is_mobile_number_enabled)) {
						if (!isRetrieved){
							
							   
								progressDialogMobNum = new ProgressDialog(
										getActivity());
								progressDialogMobNum.setMessage(getResources().getString(
										R.string.loading_title_label));
								progressDialogMobNum.setCancelable(false);
								progressDialogMobNum.setCanceledOnTouchOutside(false);
								
								progressDialogMobNum.show();
								
							return;
						} else {

							if (AppUtil.getStringToPrefs(getActivity(), "mobile_number") == null) {
								Toast.makeText(getActivity(),getResources().getString(R.string.mobile_number_alert_text),
										Toast.LENGTH_SHORT).show();
								btn_code.setEnabled(true);
								return;
							}
						}
					}
					
					if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
					 startActivity(new Intent(getActivity(),
							 QRScreen.class));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								v.getContext());
						builder.setMessage(getResources().getString(
								R.string.barcode_alert_label));
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// if this button is clicked, just close
									}
								});
						builder.show();
						btn_code.setEnabled(true);				
					}
				} else {
					// Without GPS or a resolved store, a local expiry time ten minutes ahead is
					// recorded before checking in.
					if (isGPSEnabled == false || mStore == null) {
						getCheckInTime();
					}
					// Saving the printed card number marks that a check-in exists, which setup
					// later uses to keep or drop the countdown; the task is run with a dialog and
					// user-facing toasts.
					is_checkin_clicked = true;
					AppUtil.saveStringToPrefs(v.getContext(),
							"printed_card_number", printedCardNumber);
					new CheckInProcess(v, true).execute();
				}
			}
		});

		// Restores check-in state in check-in mode: a saved expiry earlier than this setup time
		// clears the saved label, and a stored corporate check-in is repeated silently without a
		// dialog.
		if (!is_barcode_enabled) {
			if (AppUtil.getDateToPrefs(v.getContext(), "checkintime") != 0) {
				dt_checkin = new Date(AppUtil.getDateToPrefs(v.getContext(),
						"checkintime"));

				if (dt1_checkin.getTime() > dt_checkin.getTime())
					AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
			}

			if (isGPSEnabled == false || mStores == null) {
				if (AppUtil.getStringToPrefs(v.getContext(),
						"corporate_checkin") != null) {
					new CheckInProcess(v, false).execute();
				}
			}
		}

	}

	/**
	 * Stores "now plus ten minutes" in milliseconds under "checkintime"; for example a check-in at
	 * 09:00 saves the 09:10 instant, and a setup after 09:10 then drops the saved label.
	 */
	private void getCheckInTime() {
		cal_checkin = Calendar.getInstance();
		cal1_checkin = Calendar.getInstance();
		cal_checkin.add(Calendar.MINUTE, 10);

		dt_checkin = cal_checkin.getTime();
		dt1_checkin = cal1_checkin.getTime();

		AppUtil.saveDateToPrefs(v.getContext(), "checkintime",
				dt_checkin.getTime());
	}

	/**
	 * Totals the spend wallet, records reward expiry data for offer mode, and animates from the
	 * previous total kept in "last_update_value" to the new one; pBar may be null because it is
	 * only touched in the progress-bar branch.
	 */
	private void applyProgressBar(final ProgressBar pBar) {
		// Sum the points of the spend wallet
		total_points = 0;
		List<Balance> points = mAccInfo.getPointBalances();

		List<Balance> rewards = mAccInfo.getRewardBalances();
		if (points != null) {
			// Only balances whose wallet code equals spend_wallet_code count; for example balances
			// of 40 and 25 in that wallet give total_points 65.
			for (Balance balance : points) {
				if (spend_wallet_code == balance.getWalletCode().intValue())
					total_points += balance.getBalance().doubleValue();
			}
		}
		// Reset before the scan so the offer flag reflects only the current reply; it becomes true
		// once a matching reward wallet is seen while offer images are on.
		FiveDaysofOffer = false;
		if (rewards != null) {
			for (Balance balance : rewards) {
				if (reward_wallet_code == balance.getWalletCode().intValue()) {
					if (are_offer_images_enabled) {
						List<Expiration> expirations = balance
								.getExpirations();
						if (expirations != null) {
							for (Expiration expiration : expirations) {
								Date expirationDate = expiration
										.getExpirationDate();
								expiration_validity_sort.add(expirationDate);
							}
							// Sort the expiration validity dates to hold the
							// dates
							// in descending order
							Collections.sort(expiration_validity_sort,
									Collections.reverseOrder());
							String[] expiration_date = expiration_validity_sort
									.get(0).toString().split("-");
							exDate = expiration_date[2];
							exMonth = expiration_date[1];
							AppUtil.saveStringToPrefs(v.getContext(), "exDay",
									exMonth);
							AppUtil.saveStringToPrefs(v.getContext(), "exDate",
									exDate);
						} else {
							AppUtil.saveStringToPrefs(v.getContext(), "exDay",
									"");
							AppUtil.saveStringToPrefs(v.getContext(), "exDate",
									"");
						}
						FiveDaysofOffer = true;
					}

					AppUtil.saveStringToPrefs(v.getContext(),
							"fivedays_of_offer",
							String.valueOf(FiveDaysofOffer));

				}

			}

		}

		// The stored value is read before it is overwritten, so the animation starts from the last
		// shown total; for example a stored "40.0" and a new total of 65 give a start of 40 and a
		// target of 65.
		if (AppUtil.getStringToPrefs(v.getContext(), "last_update_value") != null) {
			double value1 = Double.parseDouble(AppUtil.getStringToPrefs(
					v.getContext(), "last_update_value"));

			progressValue = (int) value1;

			if (progressValue != (int) total_points) {

				AppUtil.saveStringToPrefs(v.getContext(),
						"last_update_value", Double.toString(total_points));
			}
		}

		// On the first run nothing is stored yet, so the current total is saved and progressValue
		// keeps its earlier value, 0 on a new fragment.
		if (AppUtil.getStringToPrefs(v.getContext(), "last_update_value") == null)
			AppUtil.saveStringToPrefs(v.getContext(), "last_update_value",
					Double.toString(total_points));

		progress_last_value = (int) total_points;

		// In offer mode the image is chosen from the stored visit count and expiry fields instead
		// of drawing a bar.
		if (are_offer_images_enabled == true) {

			String visit_value = AppUtil.getStringToPrefs(v.getContext(),
					"last_update_value");
			Double d = Double.parseDouble(visit_value);
			int visits = d.intValue();
			AppUtil.saveStringToPrefs(v.getContext(), "five_days_of_offer",
					String.valueOf(FiveDaysofOffer));
			String expire_date = AppUtil.getStringToPrefs(v.getContext(),
					"exDate");
			String expire_month = AppUtil.getStringToPrefs(v.getContext(),
					"exDay");

			offer_image_customization(visits, Boolean.parseBoolean(AppUtil
					.getStringToPrefs(v.getContext(), "five_days_of_offer")),
					expire_month, expire_date);

		} else {
			pBar.setProgress(progressValue);
			// Steps the value by one every 30 ms on a background thread and posts each value to
			// the UI thread; going from 40 to 65 takes 25 steps, about 0.75 s, and the second loop
			// handles a falling total.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (progressValue < progress_last_value) {
						progressValue += 1;
						// Update the progress bar on the UI thread
						handler.post(new Runnable() {
							@Override
							public void run() {
								pBar.setProgress(progressValue);
							}
						});
						try {
							// Sleep briefly to animate the progress
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					while (progressValue > progress_last_value) {
						progressValue -= 1;
						// Update the progress bar on the UI thread
						handler.post(new Runnable() {
							@Override
							public void run() {
								pBar.setProgress(progressValue);
							}
						});
						try {
							// Sleep briefly to animate the progress
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			// The maximum comes from spend_maxvalue; it is set after the thread starts, so the
			// first posted values are drawn against this maximum.
			pBar.setMax(progbar_maxvalue);

		}

		if (getResources().getBoolean(R.bool.is_generic_text_enabled))
			displaygenericmessage();

	}

	/**
	 * Chooses one message in order: rewards available, close to the goal, goal stated with the
	 * maximum, or goal without it.
	 */
	private void displaygenericmessage() {

		boolean bool_rewards = false;
		boolean bool_points = false;

		List<Balance> rewards = mAccInfo.getRewardBalances();

		if (rewards != null) {
			for (Balance balance : rewards) {
				// Any matching reward wallet with a positive whole-number balance selects the
				// reward message and stops the scan.
				if (reward_wallet_code == balance.getWalletCode().intValue()) {
					if (balance.getBalance().intValue() > 0) {
						bool_rewards = true;
						break;
					}
				}
			}
		}

		if (bool_rewards == true) {
			gen_msg.setText(getResources().getString(
					R.string.generic_reward_label));
		} else {

			// generic_required_percentage is compared directly with the point total, so with a
			// threshold of 60, a maximum of 100 and 70 points the message shows the 30 points
			// still needed.
			if (total_points > 0
					&& total_points >= generic_required_percentage) {
				bool_points = true;
			}

			if (bool_points == true) {
				gen_msg.setText((getResources()
						.getString(R.string.generic_countdown_label_prefix))
						+ (int) (progbar_maxvalue - total_points)
						+ getResources().getString(
								R.string.generic_countdown_label_suffix));
			} else if (getResources().getBoolean(
					R.bool.is_max_spend_value_required)) {
				gen_msg.setText((getResources().getString(
						R.string.generic_label_prefix))
						+ progbar_maxvalue
						+ getResources()
								.getString(R.string.generic_label_suffix));

			} else {

				gen_msg.setText((getResources().getString(
						R.string.generic_label_prefix))
						+ getResources()
								.getString(R.string.generic_label_suffix));

			}

		}
	}

	/**
	 * Starts a new list and queues the stored-value balance first, then each reward balance; items
	 * are appended as their image tasks finish.
	 */
	private void fillData(AccountInformation acctInfo) {
		if (acctInfo != null) {
			rewardsList = new ArrayList<RewardsListItem>();
			rewardsList.clear();
			// add stored value balance
			addBalance(acctInfo.getStoredValueBalance());

			// add reward balances
			List<Balance> rewards = acctInfo.getRewardBalances();
			if (rewards != null) {
				for (Balance balance : rewards) {
					addBalance(balance);
				}
			}
		}
	}

	/**
	 * Null balances are skipped; each other balance starts its own image download task, which
	 * shows its own progress dialog.
	 */
	public void addBalance(Balance balance) {
		if (balance != null) {
			new ImageViewLoad(balance).execute();
		}
	}

	/**
	 * Counts down auto_interval in one-second ticks, rewriting the button with the header, the
	 * short card number and the time left; it keeps the button disabled until onFinish restores
	 * the check-in label.
	 */
	public void applytimer() {
		timer = new CountDownTimer(auto_interval, 1000) {

			public void onTick(long auto_interval) {
				if (isAdded()) {
					StringBuilder sb = new StringBuilder();

					// Any value other than "0" for shortcode_in_header hides the number in the
					// button body.
					Boolean is_short_code_header = !(getActivity().getString(
							R.string.shortcode_in_header)
							.equalsIgnoreCase("0")) ? true : false;

					String short_number;

					// A location-specific short number takes precedence over the general one.
					if (AppUtil.getStringToPrefs(v.getContext(),
							"loc_short_card_number") != null)
						short_number = AppUtil.getStringToPrefs(v.getContext(),
								"loc_short_card_number");
					else
						short_number = AppUtil.getStringToPrefs(v.getContext(),
								"short_card_number");

					long remain_time = TimeUnit.MILLISECONDS
							.toMinutes(auto_interval);

					String check_min = String.valueOf(remain_time);
					String min_Prefix;

					// Adds a space after the prefix for two or more digits; for example 125000 ms
					// gives 2 minutes with no space, while 600000 ms gives 10 with one.
					if (check_min.trim().length() > 1)
						min_Prefix = getActivity().getString(
								R.string.checkin_expiration_label_prefix)
								+ " ";
					else
						min_Prefix = getActivity().getString(
								R.string.checkin_expiration_label_prefix);

					String min_Suffix = getActivity().getString(
							R.string.checkin_expiration_label_suffix);

					// Below one minute the unit switches to seconds; for example 45000 ms gives 0
					// minutes, so it shows 45 with the seconds suffix.
					if (remain_time < 1) {
						remain_time = TimeUnit.MILLISECONDS
								.toSeconds(auto_interval);
						String check_sec = String.valueOf(remain_time);
						if (check_sec.trim().length() > 1)
							min_Prefix = getActivity().getString(
									R.string.checkin_expiration_label_prefix)
									+ " ";
						else
							min_Prefix = getActivity().getString(
									R.string.checkin_expiration_label_prefix);

						min_Suffix = getActivity().getString(
								R.string.checkin_expiration_label_suffix_seconds);
					}
					TextView tv = new TextView(v.getContext());
					Spannable string = new SpannableString(short_number);
					string.setSpan(
							new RelativeSizeSpan(getResources().getDimension(
									R.dimen.checkincode_fontsize)), 0,
							string.length(), 0);
					tv.append(getActivity()
							.getString(R.string.check_in_header));
					tv.append("\n");
					tv.append("\n");
					tv.append(is_short_code_header ? "" : string);
					tv.append("\n");
					tv.append("\n");
					tv.append(min_Prefix + String.format(FORMAT, remain_time)
							+ min_Suffix);
					btn_code.setText(tv.getText());
					btn_code.setEnabled(false);

					// Stays blocked while counting so no second countdown starts from a check-in
					// reply during this one.
					is_blocked = true;
				}
			}

			public void onFinish() {

				// With GPS and a store list the button names the first store; otherwise it shows
				// the generic label, but only while the fragment is attached.
				if (isGPSEnabled && mStores != null) {
					btn_code.setText("Tap to check in to "
							+ mStores.get(0).getName() + "!");
				} else if (isAdded()) {
					btn_code.setText(getResources().getString(
							R.string.checkin_button_label));
				}

				btn_code.setEnabled(true);
				is_blocked = false;
			}
		}.start();
	}

	/**
	 * Pads to a width of two, so 5 shows as " 5" and 45 as "45".
	 */
	private static final String FORMAT = "%2d";

	private LocationListener gpsLocationListener;
	private Location lastLocation;

	/**
	 * The listener unregisters itself before querying, so only the first fix triggers a
	 * nearby-locations lookup. This network call runs on a background thread, and the result is
	 * applied on the main thread.
	 */
	private LocationListener createListener(final View v) {
		LocationListener locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {

				// Removing the listener first means later GPS fixes do not start further lookups.
				unregisterLocationListeners();

				lastLocation = location;
				AppUtil.updateMyLocation(v.getContext(), lastLocation.getLatitude(),
						lastLocation.getLongitude());
				final Location fix = location;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Utilizing the nearbyLocations API
							locs = AppUtil.sPxAPI.nearbyLocations(v.getContext(), fix.getLatitude(),
									fix.getLongitude(), mMaxDistance, null, mLocationStoreGroupCode);

						} catch (Exception e) {
							Log.e("Exception", "" + e.getMessage());					
							return;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The lookup result replaces mStores only when mStores already
								// holds at least one store; GetNearbyLocations is what fills it
								// the first time.
								if (mStores != null && mStores.size() > 0) {
									mStores = locs;
								}
							}
						});
					}
				}).start();

			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

		};
		return locationListener;
	}

	/**
	 * Nulls the listener after removal so later calls, such as the one from onDestroy, do nothing.
	 */
	private void unregisterLocationListeners() {
		if (locationManager != null && gpsLocationListener != null) {
			locationManager.removeUpdates(gpsLocationListener);
			gpsLocationListener = null;
		}
	}

	/**
	 * Loads the "custom_progressbar_image" drawable by name into the horizontal bar's image; the
	 * vertical version below does the same for the vertical image.
	 */
	void custom_progress_image_horizontal() {
		try {
			imgProgress_Drawable = getResources().getIdentifier(
					"custom_progressbar_image", "drawable",
					v.getContext().getPackageName());
			imgProgress_horizontal.setImageResource(imgProgress_Drawable);

		} catch (Resources.NotFoundException e) {
			Log.e("DashboardScreen", "ImageNotFound" + e);
		}

	}

	void custom_progress_image_vertical() {
		try {
			imgProgress_Drawable = getResources().getIdentifier(
					"custom_progressbar_image", "drawable",
					v.getContext().getPackageName());
			imgProgress_vertical.setImageResource(imgProgress_Drawable);
		} catch (Resources.NotFoundException e) {
			Log.e("DashboardScreen", "ImageNotFound" + e);
		}
	}

	/**
	 * Stores the shared API client so onCreateView can put it back into AppUtil.sPxAPI when the
	 * fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
				AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows a fragment-level dialog because a refresh task does not create its own; after 50 ms
	 * the swipe spinner is hidden and a refresh task starts, which dismisses this dialog when it
	 * ends or is cancelled.
	 */
	@Override
	public void onRefresh() {
		progressDialog = AppUtil.showProgressDialog(v.getContext(),R.string.loading_title_label,
				R.string.loading_title_label, null);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		swipeLayout.setRefreshing(true);

		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeLayout.setRefreshing(false);
				mTask = new RetrieveAccountInformation(v, true);
				mTask.execute();

			}
		}, 50);
	}

	/**
	 * Fetches account information in the background and hands it to the rewards list and the
	 * progress display, then starts the message pull; swipeRefreshing decides which dialog it must
	 * dismiss.
	 */
	private class RetrieveAccountInformation extends
			AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private View v1;
		private boolean swipeRefreshingTask;

		private RetrieveAccountInformation(View v, boolean swipeRefreshing) {
			this.v1 = v;
			this.swipeRefreshingTask = swipeRefreshing;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!swipeRefreshingTask) {
				mProgressDialog = AppUtil.showProgressDialog(v1.getContext(), R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		}

		/**
		 * Dismisses whichever dialog this run owns and releases mTask so the next task can take
		 * its place.
		 */
		@Override
		protected void onCancelled() {
			// Dismiss the progress dialog when the task is cancelled
			super.onCancelled();
			if (swipeRefreshingTask) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} else {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
			mTask = null;
		}

		/**
		 * Exceptions are returned as the result instead of thrown so onPostExecute on the UI
		 * thread can report them; a cancelled task returns null without calling the API.
		 */
		@Override
		protected Object doInBackground(Void... parms) {
			AccountInformation results = null;
			try {
				if (!isCancelled()) {
					results = AppUtil.sPxAPI.getAccountInformation(v1.getContext());
				}
			} catch (IOException e) {
				// Handle exception
				return e;
			} catch (PxException e) {
				return e;
			} catch (PxInvalidTokenException e) {
				return e;
			}
			return results;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (swipeRefreshingTask) {
				if(progressDialog!=null)
				{
					progressDialog.dismiss();
					progressDialog = null;
				} 
				
			} else {

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}			
			// IO and API errors are shown as toasts, an invalid token ends the task quietly, and
			// in all three cases the chain stops before the progress display.
			if (result instanceof IOException) {
				Toast.makeText(v1.getContext(), ((IOException) result).getMessage(),
						Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else if (result instanceof PxException) {
				Toast.makeText(v1.getContext(), ((PxException) result).getMessage(),
						Toast.LENGTH_LONG).show();
				mTask = null;
				return;
			} else if (result instanceof PxInvalidTokenException) {
				mTask = null;
				return;
			}

			mAccInfo = (AccountInformation) result;
			// Check rewards enabled or not
			if (getResources().getBoolean(R.bool.is_rewards_enabled)) {
				rewardsView.setVisibility(View.VISIBLE);
				fillData(mAccInfo);
			}
			mTask = null;
			// Uses the same rule as setup to pick the bar, so the animated bar is the one that was
			// made visible; offer mode passes null because no bar is drawn.
			if ((is_custom_progressbar_enabled) && (!are_offer_images_enabled)) {
				if (is_vertical_progressbar_enabled)
					applyProgressBar(vertical_progress_bar);
				else
					applyProgressBar(horizontal_progress_bar);
			} else if (are_offer_images_enabled) {
				applyProgressBar(null);
			} else {
				applyProgressBar(default_progress_bar);
			}


			// pull messages to look for a survey
			mTask= new PullMessages().execute();
		}

	}

	/**
	 * Downloads one balance's image and adds the balance to the rewards list, rebuilding the list
	 * adapter each time.
	 */
	private class ImageViewLoad extends AsyncTask<Void, Void, Object> {
		private Drawable d = null;
		Bitmap bmp;
		URL url;
		com.jalvivio.client.android.api.Balance balance;
		ProgressDialog progressbardialog;

		public ImageViewLoad(
				com.jalvivio.client.android.api.Balance balance) {
			this.balance = balance;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressbardialog = AppUtil.showProgressDialog(v.getContext(),
					R.string.loading_title_label,
					R.string.loading_title_label, this);
			progressbardialog.setCancelable(false);
			progressbardialog.setCanceledOnTouchOutside(false);
			progressbardialog.show();
		}

		@Override
		protected void onCancelled() {
			// Dismiss the progress dialog when the task is cancelled
			super.onCancelled();
			if (progressbardialog != null) {
				progressbardialog.dismiss();
				progressbardialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// A malformed image address falls back to the app icon, while a failed download
				// returns null, so that balance is left out of the list.
				url = new URL(balance.getImage());
				if (url != null) {
					bmp = BitmapFactory.decodeStream(url.openConnection()
							.getInputStream());

				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon);

			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (progressbardialog != null) {
				progressbardialog.dismiss();
				progressbardialog = null;
			}
			// Only a downloaded or fallback bitmap adds an item; either way the list and the
			// "none" text are switched to match the list's current size.
			if (result != null) {
				Bitmap draw = (Bitmap) result;
				rewardsList
						.add(new RewardsListItem(balance.getName(),
								String.valueOf(balance.getBalance()), draw,
								balance.getExpirations()));
			}
			listView = (ListView) v.findViewById(R.id.list);
			if (rewardsList.isEmpty()) {
				listView.setVisibility(View.GONE);
				myrewards_none.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				myrewards_none.setVisibility(View.GONE);
			}

			reward_adapter = new RewardListAdapter(v.getContext(), rewardsList);
			listView.setAdapter(reward_adapter);

		}

	}

	/**
	 * Looks up stores near the fragment's mLocation and, in check-in mode, updates the button or
	 * resumes an earlier check-in at the nearest store.
	 */
	private class GetNearbyLocations extends AsyncTask<Location, Void, Object> {
		List<Store> mLocations = null;

		/**
		 * Writes the fragment's mLocation and v1 fields, which doInBackground reads; the execute
		 * arguments are not used.
		 */
		public GetNearbyLocations(Location location, View v) {
			mLocation = location;
			v1 = v;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Location... locations) {
			try {

				mLocations = AppUtil.sPxAPI.nearbyLocations(v1.getContext(),
						mLocation.getLatitude(), mLocation.getLongitude(),
						mMaxDistance, null, mLocationStoreGroupCode);
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// A failed or empty lookup leaves mStores, mStore and the button unchanged.
			if (result instanceof Exception) {
				return;
			} else if (mLocations == null || mLocations.size() == 0) {
				return;
			}
			mStores = mLocations;
			if (isGPSEnabled == true && is_barcode_enabled == false) {
				// The label is replaced only when the button text does not contain "minutes",
				// which keeps a running countdown visible.
				if (!btn_code.getText().toString().contains("minutes")) {
					btn_code.setText("Tap to check in to "
							+ mLocations.get(0).getName() + "!");
				}
			}
			// The first store becomes the check-in target and its code is saved under "store".
			mStore = mStores.get(0);

			AppUtil.saveStringToPrefs(v1.getContext(), "store", mStore.getCode());

			shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(v1.getContext(),
					mStore.getCode());
			
			if (is_barcode_enabled == false) {				
				// A short number for this store with a saved location short number means a
				// check-in can be resumed; it is repeated silently only when the saved location
				// card matches the logged-in card, after cancelling any running countdown.
				if (shortCardNumber != null) {
					if (AppUtil.getStringToPrefs(v.getContext(), "loc_short_card_number") != null) {

						if (timer == null) {
							is_blocked = false;
						}

						is_checkin_clicked = true;

						if (printedCardNumber.equals(AppUtil.getStringToPrefs(
								v.getContext(), "loc_printed_card_number"))) {

							if (timer != null) {
								timer.cancel();
								timer = null;
							}

							new CheckInProcess(v1, false).execute();
						}
					}
				} else {
					// No short number for this store means no check-in there, so the saved label
					// is cleared and the button invites a new check-in.
					AppUtil.saveStringToPrefs(v.getContext(), "checkin", null);
					is_checkin_clicked = false;
					btn_code.setText("Tap to check in to "+ mLocations.get(0).getName() + "!");
					btn_code.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Calls the check-in API and turns the reply, an already-checked-in error or another error
	 * into the button text, saved preferences and, when allowed, a new countdown.
	 */
	private class CheckInProcess extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private boolean process_dialog = false, valid_exception = false;
		View v1;

		/**
		 * check_process true means a user tap, which shows a dialog and toasts; false is a silent
		 * resume.
		 */
		private CheckInProcess(View v, boolean check_process) {
			this.v1 = v;
			this.process_dialog = check_process;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (process_dialog) {
				mProgressDialog = AppUtil.showProgressDialog(v1.getContext(),
						R.string.checkin_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}	
			// Cancelling here when offline makes AsyncTask call onCancelled instead of
			// onPostExecute, so the button keeps its disabled state from the tap.
			if (!AppUtil.isConnected(getActivity())) {
				AppUtil.notConnectedToast(getActivity());
				this.cancel(true);				
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (process_dialog && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

		}

		@Override
		protected Object doInBackground(Void... parms) {
			try {

				CheckinReply reply;

				// With GPS the nearest store is sent, which may still be null; without it null is
				// sent.
				if (isGPSEnabled)
					reply = AppUtil.sPxAPI.checkIn(v1.getContext(), mStore);
				else
					reply = AppUtil.sPxAPI.checkIn(v1.getContext(), null);

				return reply;

			}

			catch (PxAlreadyCheckedInException e) {
				Log.d("Dashboard", e.getMessage(), e);
				return e;
			} catch (Exception e) {
				Log.e("Dashboard", e.getMessage(), e);
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (process_dialog && mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			StringBuilder sb = new StringBuilder();

			Boolean is_short_code_header = !(getActivity().getString(
					R.string.shortcode_in_header).equalsIgnoreCase("0")) ? true
					: false;

			if (result != null && result instanceof CheckinReply) {

				CheckinReply reply = (CheckinReply) result;
				String expiration = " ";

				if (reply.getShortCardNumber() != null
						&& reply.getShortCardNumber().length() > 0) {
					is_blocked = false;

					if (isGPSEnabled == false)
						shortCardNumber = reply.getShortCardNumber();
					if (reply.getExpirationTime() != null
							&& !reply.getExpirationTime().equals("")) {
						try {
							// Expiry times arrive as "yyyy-MM-dd HH:mm:ss Z"; an expiry 12 min 30
							// s ahead gives an interval of 750000 ms, shown as 12 minutes after
							// integer division, and becomes the countdown length.
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss Z");
							Date date = new Date();
							Date checkIn = format.parse(reply
									.getExpirationTime());
							long interval = checkIn.getTime() - date.getTime();
							expiration = ((interval / 1000) / 60) + "";
							auto_interval = interval;
						} catch (Exception e) {
							Log.e("Dashboard.beginCheckIn",
									"Unable to get checkin duration: "
											+ e.getMessage());
						}
					}
				}

				sb.append(getActivity().getString(R.string.check_in_header));
				sb.append("\n");
				sb.append("\n");
				sb.append(is_short_code_header ? "" : reply
						.getShortCardNumber());
				sb.append("\n");
				sb.append("\n");
				sb.append((getActivity()
						.getString(R.string.checkin_expiration_label_prefix))
						+ expiration
						+ getActivity().getString(
								R.string.checkin_expiration_label_suffix));

				// A new check-in supersedes any location-specific values, so the general short and
				// printed numbers are saved and the location entries are cleared.
				if (reply != null && reply.getShortCardNumber() != null) {
					AppUtil.saveStringToPrefs(v1.getContext(),
							"loc_short_card_number", null);

					AppUtil.saveStringToPrefs(v1.getContext(),
							"short_card_number", reply.getShortCardNumber());

					AppUtil.saveStringToPrefs(v1.getContext(),
							"printed_card_number", reply.getPrintedCardNumber());

					AppUtil.saveStringToPrefs(v1.getContext(),
							"loc_printed_card_number", null);


					// Marks a check-in made without a store so setup can repeat it when GPS is
					// off.
					if (isGPSEnabled == false) {
						AppUtil.saveStringToPrefs(v1.getContext(),
								"corporate_checkin", "true");
					}
				}

			}

			else if (result != null
					&& result instanceof PxAlreadyCheckedInException) {

				PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException) result;

				// An already-checked-in error that carries a short number is treated like success;
				// the countdown is unblocked only when no timer is running, so a live countdown is
				// not duplicated.
				if (pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null
						&& pxAlreadyCheckedInExceptionObject
								.getShortCardNumber().length() > 0) {

					if (timer == null) {
						is_blocked = false;
					}

					String expiration = pxAlreadyCheckedInExceptionObject
							.getExpiration() != null ? pxAlreadyCheckedInExceptionObject
							.getExpiration().toString() : " ";
					Log.v("Dashboard.beginCheckin()", "e.getExpiration: "
							+ expiration);

					// Uses the error's expiry Date for the same minutes and interval arithmetic as
					// a new check-in.
					if (pxAlreadyCheckedInExceptionObject.getExpiration() != null &&
					(pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date)) {

						long interval = pxAlreadyCheckedInExceptionObject
								.getExpiration().getTime()
								- (new Date()).getTime();
						expiration = ((interval / 1000) / 60) + "";
						auto_interval = interval;
					}

					if(isGPSEnabled==true) {
						AppUtil.saveStringToPrefs(v1.getContext(),
								"printed_card_number", printedCardNumber);							
					}

					if (isGPSEnabled == false) {
						AppUtil.saveStringToPrefs(v1.getContext(),
								"corporate_checkin", "true");

					}					

					sb.append(getActivity().getString(
							R.string.check_in_header));
					sb.append("\n");
					sb.append("\n");
					sb.append(is_short_code_header ? ""
							: pxAlreadyCheckedInExceptionObject
									.getShortCardNumber());
					sb.append("\n");
					sb.append("\n");
					sb.append((getActivity()
							.getString(R.string.checkin_expiration_label_prefix))
							+ expiration
							+ getActivity().getString(
									R.string.checkin_expiration_label_suffix));

					AppUtil.saveStringToPrefs(v1.getContext(),
							"loc_short_card_number", null);
					AppUtil.saveStringToPrefs(v1.getContext(),
							"short_card_number",
							pxAlreadyCheckedInExceptionObject
									.getShortCardNumber());
				} else {
					// Without a short number the check-in is refused; toasts appear only for a
					// user tap, and a message containing "Already checked in" shows the max-limit
					// text and clears the tapped flag.
					is_blocked = true;
					PxAlreadyCheckedInException e = (PxAlreadyCheckedInException) result;					

					if (process_dialog) {
						if (e.getMessage().contains("Already checked in")) {
							is_checkin_clicked = false;
							Toast.makeText(
									v1.getContext(),
									getResources()
											.getString(
													R.string.max_limit_exceed_title),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									v1.getContext(),e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}

					if (!isGPSEnabled)
						AppUtil.saveStringToPrefs(v1.getContext(),
								"corporate_checkin", null);
					}
			}

			else if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				is_blocked = true;
				valid_exception = true;

				if (process_dialog) {
					if (result instanceof NullPointerException) {
						if(process_dialog) {
							is_checkin_clicked = false;
							Toast.makeText(
									v1.getContext(),
									getResources()
											.getString(
													R.string.already_checked_in_title)
													, Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(v1.getContext(),
								e.getMessage(), Toast.LENGTH_LONG).show();

				}

				if (!isGPSEnabled) {
					AppUtil.saveStringToPrefs(v1.getContext(),
							"corporate_checkin", null);
				}
			}

			// Only check-in mode touches the button; after an error the label is reset unless it
			// is counting down ("minutes"), in which case the saved check-in text is restored and
			// the button stays disabled.
			if (is_barcode_enabled == false) {
				if (valid_exception == true) {
					if (mStores != null) {
						if (!btn_code.getText().toString().contains("minutes")) {
							btn_code.setText("Tap to check in to "
									+ mStores.get(0).getName() + "!");
							AppUtil.saveStringToPrefs(v1.getContext(),"checkin", null);

							btn_code.setEnabled(true);
						} else {
							if (AppUtil.getStringToPrefs(v.getContext(),
									"checkin") != null) {

								btn_code.setText(AppUtil.getStringToPrefs(
										v.getContext(), "checkin"));
								btn_code.setEnabled(false);
							}
						}
					} else {
						if (!btn_code.getText().toString().contains("minutes")) {
							btn_code.setText(getResources().getString(
									R.string.checkin_button_label));
							AppUtil.saveStringToPrefs(v1.getContext(),
									"checkin", null);
							btn_code.setEnabled(true);
						} else {
							btn_code.setEnabled(false);
						}
					}
				} else {
					/*
					 * Save the check-in text, or reset the button when there
					 * is none
					 */
					if (sb.toString() == null || sb.toString().equals("")) {
						if (mStores != null) {
							btn_code.setText("Tap to check in to "
									+ mStores.get(0).getName() + "!");
						} else {
							btn_code.setText(getResources().getString(
									R.string.checkin_button_label));
						}
						AppUtil.saveStringToPrefs(v1.getContext(), "checkin", null);
						btn_code.setEnabled(true);
					} else {
						AppUtil.saveStringToPrefs(v1.getContext(), "checkin", sb.toString());
					}
				}
			}

			// A countdown starts only when a short number came back and, for the
			// already-checked-in case, no timer was running.
			if (!is_blocked) {
				applytimer();
			}

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels whichever chained step is in flight; image, location and check-in tasks are not
		// stored in mTask and keep running.
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops GPS updates and the countdown so their callbacks do not touch the screen after
		// destruction.
		unregisterLocationListeners();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Fetches the user's messages and starts a survey lookup for the first survey message that has
	 * not been seen.
	 */
	private class PullMessages extends AsyncTask<Void, Void, Object> {
		ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Offline, the task is cancelled and no dialog is created, so onPostExecute does not
			// run.
			if (!AppUtil.isConnected(v.getContext().getApplicationContext())) {
				AppUtil.notConnectedToast(v.getContext().getApplicationContext());
				this.cancel(true);				
			}			
			else{
				mProgressDialog = AppUtil.showProgressDialog(v.getContext(),
					R.string.loading_title_label,
					R.string.loading_title_label, this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(Void... params) {

			ArrayList<Message> list = new ArrayList<Message>();
			try {
				// Requests messages for the token's username; a missing "messages" array gives an
				// empty list.
				JSONObject json = AppUtil.sPxAPI.getMyMessages(v.getContext().getApplicationContext(), AppUtil.sPxAPI
						.getTokenInfo().getUsername());
				if (json != null && json.has("messages")) {
					JSONArray array = json.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						Message message = MessageJSON.fromJSON(array
								.getJSONObject(i));
						list.add(message);
					}
				}
			} catch (PxException e) {
				return e;
			} catch (JSONException e) {
				return e;
			}
			return list;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog != null)
				mProgressDialog.dismiss();

			if (result == null) {
				mTask = null;
			} else if (result != null && result instanceof Exception) {
				Toast.makeText(v.getContext().getApplicationContext(),
						((Exception) result).getMessage(), Toast.LENGTH_LONG)
						.show();
				mTask = null;
			} else {
				List<Message> messagesList = new ArrayList<Message>();
				messagesList = (List<Message>) result;
				// Only the first message whose context type is "SURVEY_CODE" is considered; when
				// its code equals the saved "surveyMessageCode" nothing starts, otherwise its
				// survey details are fetched.
				if (messagesList.size() > 0) {
					surveyMessage = new Message();
					for (int m = 0; m < messagesList.size(); m++) {
						if (messagesList.get(m).getContextType()
								.equals("SURVEY_CODE")) {
							if (AppUtil.getStringToPrefs(v.getContext().getApplicationContext(),
									"surveyMessageCode") != null) {
								if (AppUtil.getStringToPrefs(v.getContext().getApplicationContext(),
										"surveyMessageCode").equals(
										String.valueOf(messagesList.get(m)
												.getCode()))) {

								} else {
									surveyMessage = messagesList.get(m);
									mTask = new getSurveyDetails(messagesList
											.get(m).getContextCode())
											.execute();

								}
							} else {
								surveyMessage = messagesList.get(m);
								mTask = new getSurveyDetails(messagesList.get(m)
										.getContextCode()).execute();
							}
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Loads survey details and opens the survey screen when the current time is inside the survey
	 * window.
	 */
	private class getSurveyDetails extends AsyncTask<Void, Void, Object> {
		String contextCode;

		public getSurveyDetails(String contextCode) {
			this.contextCode = contextCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cleared before the fetch so a failed fetch does not leave the previous survey's
			// details in place.
			surveyDetails = new SurveyDetails();

		}

		@Override
		protected void onCancelled() {
			// Handle cancel of the async task
			super.onCancelled();
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {

			Log.e("Dashboard    ", "Dash3");
			try {
				surveyDetails = AppUtil.sPxAPI.getSurveyDetails(v.getContext()
						.getApplicationContext(), contextCode);

			} catch (IOException e) {
				e.printStackTrace();
				return e;
			} catch (PxException e) {
				e.printStackTrace();
				return e;
			} catch (Exception e) {
				e.printStackTrace();
				return e;
			}
			return surveyDetails;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Released first so this last step in the chain does not hold mTask after finishing.
			mTask = null;

			if (result instanceof PxException || result instanceof Exception) {
				return;
			} else {
				if (surveyDetails != null) {
					SimpleDateFormat spf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Date optedInDate = null;
					try {
						// The window runs from the start time to the opt-in time plus
						// auto_survey_time_duration minutes; for example an opt-in at 10:00 with
						// 30 minutes and a start at 09:00 opens the survey at 10:15 but not at
						// 10:31.
						optedInDate = spf.parse(getDate(surveyDetails
								.getOptedInDateTime()));
						Date currentDate = new Date();
						String currentDateTime = spf.format(currentDate);

						String optedInDateTimeSurvey = "";
						int surveyDuration = getResources().getInteger(
								R.integer.auto_survey_time_duration);

						Calendar cal = Calendar.getInstance();
						cal.setTime(optedInDate);
						cal.add(Calendar.MINUTE, surveyDuration);

						optedInDateTimeSurvey = spf.format(cal.getTime());

						Date tempStartDate = spf.parse(getDate(surveyDetails
								.getStartDateTime()));
						String startDate = spf.format(tempStartDate);

						// Both sides are reformatted to whole seconds, so a time equal to either
						// bound to the second counts as inside the window.
						if ((spf.parse(optedInDateTimeSurvey).after(spf
								.parse(currentDateTime)) || spf.parse(
								optedInDateTimeSurvey).equals(
								spf.parse(currentDateTime)))
								&& (spf.parse(startDate)
										.before(spf.parse(currentDateTime))
										|| spf.parse(startDate).equals(
												spf.parse(currentDateTime)))) {
							Intent intentToSurveyScreen = new Intent(v
									.getContext().getApplicationContext(),
									SurveyHome.class);
							intentToSurveyScreen.putExtra("surveyDetails",
									surveyDetails);
							intentToSurveyScreen.putExtra("surveyMessage",
									surveyMessage);

							intentToSurveyScreen.putExtra("fromAccount", false);
							startActivity(intentToSurveyScreen);

						}

					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

			}

		}
	}

	/**
	 * Re-renders a "yyyy-MM-dd HH:mm:ss Z" string in the device time zone; for example 14:00 +0000
	 * on a device at +0200 becomes 16:00 +0200, and callers parsing without a zone then read the
	 * local 16:00. Returns "" when the input cannot be parsed.
	 */
	private String getDate(String OurDate) {
		SimpleDateFormat inFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss Z");
		inFormat.setTimeZone(TimeZone.getDefault());
		String date = "";
		try {
			Date toConvert = inFormat.parse(OurDate);
			date = inFormat.format(toConvert);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Picks the progress image by visit count, with a separate image set when a reward offer is
	 * available, and in offer mode may overlay the offer's expiry month and day.
	 */
	private void offer_image_customization(int visitCount,
			Boolean fiveDaysOfOffer, String expire_month, String expire_date) {
		TextView generic_message_offer_img = (TextView) v
				.findViewById(R.id.generic_message_offer_img);
		// Without an offer the overlay is hidden and the "tb_0reward{n}credit_forapp" image for n
		// visits is shown; counts outside 0 to 5 leave the image unchanged.
		if (fiveDaysOfOffer == false) {
			generic_message_offer_img.setVisibility(View.GONE);
			switch (visitCount) {
			case 0:
				int visit_0 = getResources().getIdentifier(
						"tb_0reward0credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_0);
				break;
			case 1:
				int visit_1 = getResources().getIdentifier(
						"tb_0reward1credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_1);
				break;
			case 2:
				int visit_2 = getResources().getIdentifier(
						"tb_0reward2credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_2);
				break;
			case 3:
				int visit_3 = getResources().getIdentifier(
						"tb_0reward3credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_3);
				break;
			case 4:
				int visit_4 = getResources().getIdentifier(
						"tb_0reward4credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_4);
				break;
			case 5:
				int visit_5 = getResources().getIdentifier(
						"tb_0reward5credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(visit_5);
				break;
			}
		} else {

			// Font customization for the offer overlay text
			try {
				Typeface face = Typeface.createFromAsset(getActivity()
						.getAssets(), "overlay_date_font.ttf");
				generic_message_offer_img.setTypeface(face);
			} catch (Exception e) {
				Log.e("fontface exception", "Font face exception" + e);
			}
			int textSize1 = getResources().getDimensionPixelSize(
					R.dimen.overlay_text_month_size);
			int textSize2 = getResources().getDimensionPixelSize(
					R.dimen.overlay_text_day_size);
			int textsize1_tab = getResources().getDimensionPixelSize(
					R.dimen.overlay_text_month_size_tab);
			int textsize2_tab = getResources().getDimensionPixelSize(
					R.dimen.overlay_text_day_size_tab);
			// To get the expiration date of the offer and displaying them
			if (getResources().getBoolean(R.bool.is_reward_overlay_text_enabled)) {
				// The overlay is shown only when the feature is on and both expiry parts are
				// non-empty; the month must be a number from 1 to 12 for getMonth.
				if (!TextUtils.isEmpty(expire_month) && !TextUtils.isEmpty(expire_date)) {
					int expireMonth = Integer.parseInt(expire_month);
					String month = getMonth(expireMonth);
					generic_message_offer_img.setVisibility(View.VISIBLE);
					DisplayMetrics displayMetrics = getResources()
							.getDisplayMetrics();
					Spannable span1 = new SpannableString(month);
					Spannable span2 = new SpannableString(expire_date);
					int width = displayMetrics.widthPixels;
					int height = displayMetrics.heightPixels;

					// Screens of at least 800 by 1280 pixels get the larger tablet sizes plus
					// fixed padding and a slight rotation so the text sits on the image.
					if (width >= 800 && height >= 1280) {

						span1.setSpan(
								new AbsoluteSizeSpan(textsize1_tab),
								0,
								month.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						span2.setSpan(
								new AbsoluteSizeSpan(textsize2_tab),
								0,
								expire_date.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						generic_message_offer_img.setPadding(0, 260, 90, 0);
						generic_message_offer_img.setRotationX(26);
						generic_message_offer_img.setRotationY(5);

					} else {
						span1.setSpan(new AbsoluteSizeSpan(textSize1), 0,
								month.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						span2.setSpan(new AbsoluteSizeSpan(textSize2), 0,
								expire_date.length(),
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					// Produces the month on one line and a space plus the day on the next, for
					// example "JUL", then " 15".
					CharSequence str = TextUtils.concat(span1, "\n", " ", span2);

					generic_message_offer_img.setText(str);
				}
			}
			// With an offer the "tb_1reward{n}credit_forapp" image set is used, again only for
			// counts 0 to 5.
			switch (visitCount) {
			case 0:
				int offer_visit_0 = getResources().getIdentifier(
						"tb_1reward0credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_0);
				break;
			case 1:
				int offer_visit_1 = getResources().getIdentifier(
						"tb_1reward1credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_1);
				break;
			case 2:
				int offer_visit_2 = getResources().getIdentifier(
						"tb_1reward2credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_2);
				break;
			case 3:
				int offer_visit_3 = getResources().getIdentifier(
						"tb_1reward3credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_3);
				break;
			case 4:
				int offer_visit_4 = getResources().getIdentifier(
						"tb_1reward4credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_4);
				break;
			case 5:
				int offer_visit_5 = getResources().getIdentifier(
						"tb_1reward5credit_forapp", "drawable",
						v.getContext().getPackageName());
				custom_horizontal_image.setImageResource(offer_visit_5);
				break;
			}
		}
	}

	// To get the string month
	public String getMonth(int month) {
		// Takes a 1-based month; 7 gives the seventh month name of the default locale, cut to
		// three letters and upper-cased, such as "JUL" in English, while 0 or 13 throws
		// ArrayIndexOutOfBoundsException.
		return new DateFormatSymbols().getMonths()[month - 1].substring(0, 3)
				.toUpperCase();
	}

}
