/*
 * Shows one store's details: a map centred on the store with a marker, an address text whose phone
 * number can be tapped to dial, and up to six action buttons whose labels and actions come from
 * string-array resources. The store and a fallback location arrive as intent extras, and the store
 * and the global API object are restored from saved state. onCreate inserts the layout into the
 * drawer frame and wires the buttons through initialUISetup, and onResume rebuilds the map and
 * refreshes the signed-in view. Check-in runs on an AsyncTask whose result is shown in a dialog.
 * That task also writes the "store", "short_card_number", "printed_card_number" and "loc_"
 * preference keys that signedUsers reads back.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationsDetails extends DrawerActivity {

    //A String to log with 
    private static final String TAG 		         = LocationsDetails.class.getSimpleName();
       
    /**
     * Store being shown, from the "store" extra, replaced by the saved-state copy when one exists;
     * changeLocation is the only shown reader that checks it for null.
     */
    private Store mStore;   
    /**
     * Most recent check-in task, kept so onBackPressed can cancel it while it runs.
     */
    private AsyncTask<?, ?, ?> mTask;
    /**
     * Fetched again on every setupMap call, which runs in onResume, so onPause can use it.
     */
    private GoogleMap map;    
    /**
     * Recomputed from AppUtil.sPxAPI each time it is needed; a null API object counts as signed
     * out.
     */
    Boolean isSignedIn;
    /**
     * Fallback start point for directions, read from the "last_location_lat" and
     * "last_location_long" extras; null when those extras are absent.
     */
    private Double mDeliveredLocationLat;
    private Double mDeliveredLocationLong;
    /**
     * Per-iteration scratch values for ButtonsFunctionality; the *_func_url fields hold entry 2 of
     * the array that maps a button to that action, and an empty value there selects the built-in
     * behaviour for call, directions and checkin.
     */
    int buttonArrayId;
	String ButtonName, enumName, call_func_url, direction_func_url, check_func_url,
    reservation_func_url, menu_func_url, order_func_url;
    Buttonenums btnenums;
	TypedArray typedArray;
	/**
	 * These only give idArray and int_btns their six slots; ButtonsFunctionality overwrites each
	 * int_btns entry with a resolved view id.
	 */
	static int intCall, intDirections, intCheckin, intReservations,
    intMenu, intOrderOnline;
    /**
     * idArray is static, so it is already initialised when this instance field is created, giving
     * a length of 6; index i lines up with btn_names[i] and with the array named
     * location_details_button_(i+1).
     */
    private Button[] Loc_details_btns = new Button[idArray.length];
    int[] int_btns = {intCall, intDirections, intCheckin, intReservations, intMenu, intOrderOnline};
    /**
     * Resource names of the six button views, resolved at runtime by getIdentifier; their order
     * decides which string array configures which button.
     */
    String [] btn_names ={"location_details_call_btn","location_details_directions_btn",
            "location_details_checkin_btn","location_details_reservation_btn","location_details_menu_btn",
            "location_details_order_online_btn"};
    private static final int[] idArray = { intCall, intDirections, intCheckin, intReservations,
        intMenu, intOrderOnline };
    /**
     * Title of the check-in result dialog in the already-checked-in branch.
     */
    String alert_Message;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// titleTextView and frameLayout, used below, are inherited from DrawerActivity and are
		// used only after this super call.
		super.onCreate(savedInstanceState);   

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Each key is optional; a missing one leaves the matching field null.
			if (extras.containsKey("store"))
				mStore = (Store) extras.getSerializable("store");
			if (extras.containsKey("last_location_long"))
				mDeliveredLocationLong = (Double) extras
						.getSerializable("last_location_long");
			if (extras.containsKey("last_location_lat"))
				mDeliveredLocationLat = (Double) extras
						.getSerializable("last_location_lat");
		}

		// Saved state is read after the extras, so a saved store overrides the intent's, and the
		// global AppUtil.sPxAPI is restored along with it.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA))
				AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
						.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
			if (savedInstanceState.containsKey("store"))
				mStore = (Store) savedInstanceState.getSerializable("store");
		}
		// Set to "3" here and again in onResume, and cleared to "" in onBackPressed.
		AppUtil.saveStringToPrefs(this, "locations_tab", "3");
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The view is inflated without a parent and then inserted at index 0 of frameLayout; the
		// findViewById calls in initialUISetup can only find its views after this addView.
		View contentView = inflater.inflate(R.layout.location_detail, null,
				false);
		titleTextView.setText(getResources().getString(
				R.string.location_details_title));
		frameLayout.addView(contentView, 0);
		// Must come after addView, since it looks up views that live in the inflated layout.
		initialUISetup();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the camera moves back to the store and one more marker is added
		// each time the activity returns.
		setupMap();
		AppUtil.saveStringToPrefs(this, "locations_tab", "3");
		// Sign-in state or stored card numbers may have changed while the activity was hidden, so
		// the description and signed-in buttons are refreshed.
		signedUsers();
		fourthTabConfiguration();
		loadMenu();
		// Inherited field; onBackPressed also resets it to -1.
		currentPosition = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// map is assigned in setupMap during onResume; the my-location layer is turned off while
		// hidden and turned back on by the next setupMap.
		if (map.isMyLocationEnabled()) {
			map.setMyLocationEnabled(false);
		}
	}

	/**
	 * Called once from onCreate: shows the bottom bar if its flag is set, wires the location
	 * button, fills the description by sign-in state, then configures the fourth tab and the six
	 * action buttons.
	 */
	public void initialUISetup() {
		
		// Code to add additional button on the locationdetails tab.
		boolean isBottombarButtonEnabled = getResources().getBoolean(
				R.bool.is_bottombar_button_enabled);
		if (isBottombarButtonEnabled == true) {
			LinearLayout linearBottom = (LinearLayout) this
					.findViewById(R.id.bottombar);
			linearBottom.setVisibility(LinearLayout.VISIBLE);
		}
		TextView tv = (TextView) this.findViewById(R.id.location_description_textview);
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		Button btn = (Button) this.findViewById(R.id.locationbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// REORDER_TO_FRONT brings an existing LocationsList instance forward instead of
				// stacking a new one.
				startActivity(new Intent(LocationsDetails.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		// Signed-in users get both the description and the account and home buttons from
		// signedUsers; signed-out users get a description with no card number.
		if (isSignedIn == true) {
			signedUsers();
		} else {
			AppUtil.tab_Preferences(this, false);
			setLocationDescription(tv, null);
		}
		fourthTabConfiguration();
		ButtonsFunctionality();
	}

	/**
	 * Chooses which short card number the description shows, using the API's number for this store
	 * plus the saved preferences; a saved printed card number that differs from the current
	 * token's shows no number at all.
	 */
	private void signedUsers() {
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
		if (isSignedIn == true) {
			TextView tv = (TextView) this.findViewById(R.id.location_description_textview);
			// May be null when the API has no short card number for this store code.
			String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation( this, mStore.getCode());
			String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
			if(AppUtil.getStringToPrefs(this, "printed_card_number")!=null){				
				if(printedCardNumber.equals(AppUtil.getStringToPrefs(this, "printed_card_number"))){
				if(AppUtil.getStringToPrefs(this, "short_card_number")!=null && AppUtil.getStringToPrefs(this, "store")!=null){
					
				if(shortCardNumber!=null){
					//case when both user are at same store doing check-in
					String storecode = AppUtil.getStringToPrefs(this, "store");
					String short_card_number = AppUtil.getStringToPrefs(this, "short_card_number");
					// Both codes are trimmed so surrounding whitespace does not break the match.
					// Example: saved printed number equals the token's, saved store equals this
					// store's code, and the API returns a number, so the saved short_card_number
					// is shown instead of the API's.
					if (storecode.trim().equals(mStore.getCode().trim()) ){
					
					setLocationDescription(tv, short_card_number);
				}  
				else{ 
					
					//case when user checks in at a new store//
					setLocationDescription(tv, shortCardNumber); 
				    }
				}else{
					
					//it is for second user 
					setLocationDescription(tv, shortCardNumber);
				}
				}else {
					//it must be first user
		        	setLocationDescription(tv, shortCardNumber);
				}
				}else{
					// The saved printed card number belongs to a different card than the signed-in
					// token, so no card number is shown.
					setLocationDescription(tv, null);
				}
			}else{
				//this is for the first user
				if(shortCardNumber!=null){
					// No printed card number is saved, so the API's number is shown, or none when
					// it is null.
					setLocationDescription(tv, shortCardNumber);
				}else{
					setLocationDescription(tv, null);
				}
			}
			// The account and home buttons are wired only in this signed-in branch.
			Button btn = (Button) this.findViewById(R.id.accountbtn);
			btn.setVisibility(LinearLayout.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocationsDetails.this,
							Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});
			Button btn1 = (Button) this.findViewById(R.id.homebtn);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LocationsDetails.this,
							Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});
		}

	}

	/**
	 * Picks one bottom-bar button by resource flags, in this order: third-party SSO; else the
	 * rewards button, shown only when signed in; else the embedded-browser button when the OLO
	 * flag is off; else the OLO SSO button. The SSO listeners launch their screen only after URL
	 * validation returns true.
	 */
	public void fourthTabConfiguration() {
		Boolean isThirdpartySSOConfiguration = new Boolean(
				getResources().getBoolean(R.bool.is_third_party_sso_enabled));
		if (isThirdpartySSOConfiguration.booleanValue() == true) {
			final Button btn = (Button) this.findViewById(R.id.btnThirdPartySso);
			btn.setVisibility(LinearLayout.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The literal string "null", not a null reference, is passed in the slot that
					// the OLO branch fills with its redirect URI.
					if (AppUtil.validateOloUrl(
							LocationsDetails.this,
							true,
							getResources().getBoolean(
									R.bool.is_third_party_sso_enabled),
							getResources().getString(
									R.string.third_party_sso_loggedin_url),
							getResources().getString(
									R.string.third_party_sso_non_loggedin_url),
							"null",
							getResources().getString(
									R.string.third_party_sso_client_id))) {
						Intent intentToOloBrowser = new Intent(
								LocationsDetails.this, OloSSO.class);
						intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intentToOloBrowser);

					}
				}
			});

		} else {

			Button btn = (Button) this.findViewById(R.id.tgRewardYourself);
			boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(
					R.bool.is_bottombar_rewards_button_enabled);

			isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();

			// With the rewards flag on but the user signed out, the button keeps the visibility
			// its layout gives it and gets no listener.
			if (isBottombarRewardsButtonEnabled) {

				if (isSignedIn == true) {
					btn.setVisibility(LinearLayout.VISIBLE);

					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(LocationsDetails.this,
									RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						}
					});
				}

			} else {

				Button embeddedBrowserButton = (Button) this.findViewById(R.id.embeddedbrowserbtn);
				// A bool resource is read as a string and parsed with Boolean(String), which gives
				// true only for "true" in any letter case.
				String isBrowser = this.getString(R.bool.embedded_browser_enabled);
				Boolean isBrowserEnabled = new Boolean(isBrowser);
				// Auto-unboxed, so the == false below compares plain booleans.
				Boolean isOloConfiguration = getResources().getBoolean(
						R.bool.is_olo_configuration_enabled);
				Button oloSsoButton = (Button) this.findViewById(R.id.olossobtn);

				if (isOloConfiguration == false) {
					if (isBrowserEnabled == true) {
						embeddedBrowserButton.setVisibility(LinearLayout.VISIBLE);

						embeddedBrowserButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								URLValidation urlValidator = new URLValidation(
										LocationsDetails.this);

								// The multi-SSO flag wins over URL validation: MultiSSO opens
								// without validateUrl being called.
								if (getResources().getBoolean(
										R.bool.is_multisso_configured)) {
									startActivity(new Intent(
											LocationsDetails.this,
											MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								} else if (urlValidator.validateUrl()) {
									startActivity(new Intent(
											LocationsDetails.this,
											EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
								}
							}
						});
					}
				} else {
					oloSsoButton.setVisibility(LinearLayout.VISIBLE);

					oloSsoButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							if (AppUtil.validateOloUrl(
									LocationsDetails.this,
									true,
									getResources()
											.getBoolean(
													R.bool.is_olo_configuration_enabled),
									getResources().getString(
											R.string.olo_loggedin_url),
									getResources().getString(
											R.string.olo_non_loggedin_url),
									getResources().getString(
											R.string.olo_redirect_uri),
									getResources().getString(
											R.string.olo_sso_client_id))) {
								Intent intentToOloBrowser = new Intent(
										LocationsDetails.this, OloSSO.class)
										.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intentToOloBrowser);
							}
						};
					});
				}
			}

		}
	}
	
	
	// Buttons functionality:-Enable, Disable, names, functions according to strings.xml values
		private void ButtonsFunctionality() {
			// For each of the six buttons, array location_details_button_N supplies entry 0 as the
			// label, entry 1 as an action name matched to Buttonenums, and entry 2 as the URL for
			// that action's listener.
			String homescreenButtonFeature = getResources().getString(R.string.homescreen_button_feature);
			// The check-in button is hidden when the home-screen feature is "barcode" or "qrcode",
			// in any letter case.
			Boolean hideCheckin = new Boolean(homescreenButtonFeature.equalsIgnoreCase("barcode")
					|| homescreenButtonFeature.equalsIgnoreCase("qrcode") ? true : false);
			Resources res = getResources();

			for (int i = 0; i < int_btns.length; i++) {
				// getIdentifier returns 0 when no resource of that name exists.
				int_btns[i] = res.getIdentifier(btn_names[i], "id", getPackageName());
				Loc_details_btns[i] = (Button) findViewById(int_btns[i]);
			}

			// i runs 1..6 to match the resource names, and j is the zero-based button index. Any
			// exception, for example valueOf on a name that is no Buttonenums constant, is printed
			// and breaks the loop, so the rest of this button's setup and every later button stay
			// unconfigured.
			for (int i = 1; i <= 6; i++) {
				try {
					int j = i - 1;
					final String str = "location_details_button_" + i;

					buttonArrayId = res.getIdentifier(str, "array", getPackageName());
					typedArray = res.obtainTypedArray(buttonArrayId);

					// Every entry is visited, but only k 0 and 1 act; entry 2 is read directly
					// inside the k == 1 switch.
					for (int k = 0; k < typedArray.length(); k++) {
						ButtonName = typedArray.getString(k);
						enumName = typedArray.getString(k);

						if (k == 0) {
							Loc_details_btns[j].setText(ButtonName);
						} else if (k == 1) {
							// After trimming, the name ends up lower-case to match the constants.
							// Example: " OrderOnline" becomes "orderonline", which selects the
							// orderonline listener.
							btnenums = Buttonenums.valueOf(enumName.trim().toUpperCase()
									.toLowerCase());
							switch (btnenums) {

							case call:
								Loc_details_btns[j].setOnClickListener(callfunction);
								call_func_url = typedArray.getString(2);
								break;
							case directions:
								Loc_details_btns[j].setOnClickListener(directionfunction);
								direction_func_url = typedArray.getString(2);
								break;
							case checkin:
								// When hidden, no listener is attached and check_func_url keeps
								// its previous value.
								if (hideCheckin)
									Loc_details_btns[j].setVisibility(View.GONE);
								else {
									Loc_details_btns[j].setOnClickListener(checkinfunction);
									check_func_url = typedArray.getString(2);
								}
								break;
							case reservations:
								Loc_details_btns[j].setOnClickListener(reservationfunction);
								reservation_func_url = typedArray.getString(2);
								break;
							case menu:
								Loc_details_btns[j].setOnClickListener(menufunction);
								menu_func_url = typedArray.getString(2);
								break;
							case orderonline:
								Loc_details_btns[j].setOnClickListener(orderonlinefunction);
								order_func_url = typedArray.getString(2);
								break;
							}
						}
					}
					// Releases the TypedArray; an exception earlier in the iteration skips this.
					typedArray.recycle();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

		}

		/**
		 * An empty URL selects the built-in action: with the boudin flag, LocationsMap opens with
		 * the store code; otherwise the store's phone is dialled. A non-empty URL opens in a
		 * browser.
		 */
		View.OnClickListener callfunction = new View.OnClickListener() {

			@TargetApi(Build.VERSION_CODES.GINGERBREAD)
			@Override
			public void onClick(View v) {

				if (call_func_url.isEmpty()) {

					if (getResources().getBoolean(R.bool.boudin)) {

						Intent i = new Intent(LocationsDetails.this,
								LocationsMap.class);
						Log.e("in store code",	mStore.getCode() == null ? "null" : mStore.getCode());
						i.putExtra("storeCode", mStore.getCode());
						startActivity(i);

					} else {

						String phoneNumber = mStore.getAddress().getPhone();

						// With no phone number on the store, a tap does nothing.
						if (phoneNumber != null) {
							makeCall(mStore.getAddress().getPhone());
						}
					}

				} else {

					openExternalBrowser(call_func_url);

				}
			}

		};

		@SuppressLint("NewApi")
		View.OnClickListener directionfunction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty URL builds directions from the current or delivered location; otherwise
				// the configured URL opens.
				if (direction_func_url.isEmpty()) {
					getMapDirections();
				} else {
					openExternalBrowser(direction_func_url);
				}
			}
		};

		/**
		 * Menu, reservation and order-online have no built-in fallback; each opens its configured
		 * URL.
		 */
		View.OnClickListener menufunction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openExternalBrowser(menu_func_url);
			}
		};

		View.OnClickListener reservationfunction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openExternalBrowser(reservation_func_url);
			}
		};

		View.OnClickListener orderonlinefunction = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openExternalBrowser(order_func_url);
			}
		};

		@SuppressLint("NewApi")
		View.OnClickListener checkinfunction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty URL runs the in-app check-in, which needs a signed-in user; signed-out
				// users get an alert instead.
				if (check_func_url.isEmpty()) {

					isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
					if (!isSignedIn) {

						final AlertDialog alert = new AlertDialog.Builder(
								LocationsDetails.this).create();
						alert.setTitle("Oops!");
						alert.setMessage("You need to sign in or register to check in to a location");

						// The first parameter is the button's label, the second
						// is the listener to call when the button is pressed
						alert.setButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										alert.cancel();
									}
								});

						alert.show();
					} else {
						// Kept in mTask so onBackPressed can cancel it.
						mTask = new CheckInProcess().execute();
					}

				}

				else {

					openExternalBrowser(check_func_url);

				}

			}
		};

	// Shows the store information and makes the phone number clickable

	private void setLocationDescription(TextView locationDescriptionview, String shortCardNumber) {
        // If the store has a phone but its formatted form does not appear in this text, the method
        // returns before setText, so the view keeps whatever text it had.
        String addressString = AppUtil.formatLocationInformation(this, mStore, shortCardNumber, true);
        // get phone number from the address
        final String phone = mStore.getAddress().getPhone();

        if (phone==null || phone.equals("")) {
                locationDescriptionview.setText(addressString);
        } else {
                String phoneFormat = AppUtil.formatPhone(phone);
                // if address doesn't contain formatted phone, return
                if (!addressString.contains(phoneFormat)) {
                        return;
                }

                // The span covers the first occurrence of the formatted phone. Example: a
                // 14-character formatted number starting at index 30 gives a span from 30 to 44,
                // end exclusive.
                int phoneLength = phoneFormat.length();
                int phoneStartingIndex = addressString.indexOf(phoneFormat);
                int phoneEndingIndex = phoneStartingIndex + phoneLength;

                // make phone number in the hyperlink
                locationDescriptionview.setMovementMethod(LinkMovementMethod.getInstance());

                // BUFFER_TYPE SPANNABLE makes getText return a Spannable, so the cast below works;
                // LinkMovementMethod, set just above, is what passes taps to the ClickableSpan.
                locationDescriptionview.setText(addressString, TextView.BufferType.SPANNABLE);

                Spannable mySpannable = (Spannable) locationDescriptionview.getText();

                ClickableSpan myClickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                                makeCall(mStore.getAddress().getPhone());
                        }
                };

                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
                mySpannable.setSpan(myClickableSpan, phoneStartingIndex, phoneEndingIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

	}

	// Google Map view and configuration
	private void setupMap() {
		// The fragment's map replaces any earlier one on each call.
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		// Turned off again in onPause.
		map.setMyLocationEnabled(true);

		changeLocation();
	}

	// Showing the exact store location on the google map with the use of
	// longitude and latitude
	private void changeLocation() {

		if (mStore != null) {

			LatLng storeLatLng = new LatLng(mStore.getLatitude(), mStore.getLongitude());
			// The camera jumps to zoom 15 on the store, then animates to zoom 14 on the same
			// point.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 15.0f));
			CameraPosition campos = new CameraPosition.Builder()
					.target(new LatLng(mStore.getLatitude(), mStore
							.getLongitude())).zoom(14).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(campos));
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

			// Each call adds another marker titled with the store name.
			map.addMarker(new MarkerOptions().position(
					new LatLng(mStore.getLatitude(), mStore.getLongitude()))
					.title(mStore.getName()));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same keys that onCreate reads back, so the store and API object survive
		// recreation.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		outState.putSerializable("store", mStore);

		super.onSaveInstanceState(outState);
	}

	// Used to open the direction, Call, reservation, menu, checkin and order
	// online buttons in the external browser
	private void openExternalBrowser(String url) {
		// The URL is parsed as given; no check is made here that an activity can handle it before
		// startActivity.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));
		startActivity(intent);

	}

	// Takes the user's current location, or the delivered one as a fallback,
	// and opens the directions to the store.
	public void getMapDirections() {
		// The device's last location is preferred, and the delivered coordinates are used only
		// when none is available.
		Location myLocation = AppUtil.getMyLastLocation(this);

		StringBuilder builder = new StringBuilder();
		Double lat, lng;

		if (myLocation != null) {
			lat = myLocation.getLatitude();
			lng = myLocation.getLongitude();
		} else {
			lat = mDeliveredLocationLat;
			lng = mDeliveredLocationLong;
		}

		// Both coordinates are needed. Example: start 40.1, -74.2 and store 40.2, -74.0 give the
		// query saddr=40.1,-74.2&daddr=40.2,-74.0; with either coordinate null, the no_location
		// toast is shown instead.
		if ((lat != null) && (lng != null)) {
			builder.append("http://maps.google.com/maps?");
			builder.append("saddr=");
			builder.append(lat);
			builder.append(",");
			builder.append(lng);
			builder.append("&");
			builder.append("daddr=");
			builder.append(mStore.getLatitude());
			builder.append(",");
			builder.append(mStore.getLongitude());
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse(builder.toString()));
			startActivity(intent);
		} else {
			Toast.makeText(this, getText(R.string.no_location), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Constant names are lower-case to match the lower-cased action names from the button arrays.
     */
    private enum Buttonenums {
    	
		call, directions, checkin, reservations, menu, orderonline;

	}
    
 // Method made to facilitate making a call from a activity
	private void makeCall(final String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call;
		// nothing happens when there is no telephony service or the phone type is NONE.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				final String uri = "tel:" + phoneNumber;
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));
				startActivity(intent);
			}
		}
	}
	
	// Keeps the screen in portrait orientation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each configuration change delivered here asks for portrait again.
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	// Process for Checking in to a location
	private class CheckInProcess extends AsyncTask<Void, Void, Object> {

		/**
		 * Views of the result dialog, created fresh in onPostExecute.
		 */
		Dialog d = null;
		Button dismissButton = null;
		TextView dialogTextView = null;
		TextView dialogTitle = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelling here when offline means the background work is skipped and onPostExecute
			// is not called, so no result dialog appears.
			if (!AppUtil.isConnected(LocationsDetails.this)) {

				AppUtil.notConnectedToast(LocationsDetails.this);
				cancel(true);
			}
		}

		@Override
		protected Object doInBackground(Void... thing) {

			Object o = null;
			try {
				// Exceptions are returned as the result instead of thrown, so onPostExecute can
				// branch on the result's type; already-checked-in is logged at debug level and
				// everything else at error level.
				o = AppUtil.sPxAPI.checkIn(LocationsDetails.this,
						mStore);
			} catch (PxAlreadyCheckedInException e) {
				Log.d("LocationDetails", e.getMessage(), e);
				o = e;
			} catch (Exception e) {
				Log.e("LocationDetails", e.getMessage(), e);
				o = e;
			}
			return o;
		}

		@Override
		protected void onPostExecute(final Object result) {
			super.onPostExecute(result);

			// A value of "0" puts the short card number in the body; any other value puts it in
			// the title. The body and title use opposite conditions, so the number appears in only
			// one of them.
			Boolean shortCodeInHeader = !getString(R.string.shortcode_in_header)
					.equalsIgnoreCase("0");
			String resultContent = null;
			d = new Dialog(LocationsDetails.this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.result_dialog);
			d.setCancelable(true);
			
			dialogTitle = (TextView) d.findViewById(R.id.result_title);
			dialogTextView = (TextView) d.findViewById(R.id.result_detail);
			dialogTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			dismissButton = (Button) d.findViewById(R.id.dismiss_button);
			dismissButton.setText(getString(R.string.dismiss_button));
			dismissButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					d.dismiss();
				}
			});
			
			// When Check-in process is completed successfully
			if (result != null && result instanceof CheckinReply) {
				// A successful check-in: the title, body, description and, for the same store, the
				// "loc_" preferences are all updated from the reply.
				CheckinReply reply = (CheckinReply) result;
				dialogTitle
						.setText(getString(R.string.success_dialog_title)
								+ (shortCodeInHeader.booleanValue() ? reply.getShortCardNumber() : ""));
				dismissButton.setText(getString(R.string.ok_button));

				String expiration = " ";
				// The minutes are computed only when the reply has both a short card number and an
				// expiration string. Example: an expiration 90 seconds away gives interval 90000
				// ms, shown as "1" minute after truncation, and "90000" is saved under
				// "autoInterval". A parse failure leaves the value " ".
				if (reply.getShortCardNumber() != null 	&& reply.getShortCardNumber().length() > 0
						&& reply.getExpirationTime() != null && !reply.getExpirationTime().equals("")) {
					try {
						SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z");

						long interval = format.parse(reply.getExpirationTime()).getTime() - new Date().getTime();
						expiration = (interval / 1000 / 60) + "";
						AppUtil.saveStringToPrefs(LocationsDetails.this, "autoInterval",	String.valueOf(interval));

					} catch (Exception e) {
						Log.e("LocationsDetails.beginCheckIn", "Unable to get checkin duration: "
										+ e.getMessage());
					}
				}
				
				// The body is built from the card-number label, the number (or "" when it is in
				// the header), the trimmed prefix, the minutes and the suffix.
				resultContent = getString(R.string.dialog_checkin_short_card_num_text)+ (shortCodeInHeader.booleanValue() ? "" : reply.getShortCardNumber())
						+ getString(R.string.checkin_expires_prefix).trim()+ expiration + getString(R.string.checkin_expires_suffix);

				if (reply != null && reply.getShortCardNumber() != null) {
					TextView locationDescriptionview = (TextView) findViewById(R.id.location_description_textview);
					setLocationDescription(locationDescriptionview, reply.getShortCardNumber());

				}

				// condition for same store for next checkin to same same short
				// card number
				if (AppUtil.getStringToPrefs(LocationsDetails.this, "store") != null
						&& (AppUtil.getStringToPrefs(LocationsDetails.this, "store").trim()).equals(mStore.getCode().trim())) {

					// null value provided to reset the previous checked-in
					// card.
					AppUtil.saveStringToPrefs(LocationsDetails.this,
							"short_card_number", null);
					// Only when the saved store equals this store: the plain keys are set to null
					// and the reply's numbers are saved under the "loc_" keys.
					AppUtil.saveStringToPrefs(LocationsDetails.this,
							"loc_short_card_number", reply.getShortCardNumber());
					AppUtil.saveStringToPrefs(LocationsDetails.this,
							"printed_card_number", null);
					AppUtil.saveStringToPrefs(LocationsDetails.this,
							"loc_printed_card_number",
							reply.getPrintedCardNumber());

				}

			}
			// When PxAlreadyCheckedInException error is received
			else if (result != null
					&& result 	instanceof PxAlreadyCheckedInException) {
				// A short card number on the exception means an existing check-in, shown with its
				// remaining minutes; otherwise the dialog uses the max-limit title.
				PxAlreadyCheckedInException pxAlreadyCheckedInExceptionObject = (PxAlreadyCheckedInException) result;
				if ((pxAlreadyCheckedInExceptionObject.getShortCardNumber() != null)
						&& (pxAlreadyCheckedInExceptionObject
								.getShortCardNumber().length() > 0)) {
					alert_Message = getString(R.string.already_checked_in_title);

					String expiration = pxAlreadyCheckedInExceptionObject.getExpiration() != null
							? pxAlreadyCheckedInExceptionObject.getExpiration().toString() : " ";
					Log.v("LocationsDetails.beginCheckin()","e.getExpiration: " + expiration);

					TextView locationDescriptionview = (TextView) findViewById(R.id.location_description_textview);
					setLocationDescription(locationDescriptionview, pxAlreadyCheckedInExceptionObject.getShortCardNumber());
					
					// Minutes are derived the same way as in the success branch, but from the
					// exception's Date rather than a parsed string.
					if (pxAlreadyCheckedInExceptionObject.getExpiration() != null && pxAlreadyCheckedInExceptionObject.getExpiration() instanceof Date) {

						long interval = pxAlreadyCheckedInExceptionObject.getExpiration().getTime() - new Date().getTime();
						expiration = (interval / 1000 / 60) + "";
						AppUtil.saveStringToPrefs(LocationsDetails.this, "autoInterval",String.valueOf(interval));
					}
					resultContent = getString(R.string.dialog_checkin_short_card_num_text)+ (!shortCodeInHeader.booleanValue() ? pxAlreadyCheckedInExceptionObject
							.getShortCardNumber() : "")
							+ getString(R.string.checkin_expires_prefix).trim()+ expiration + getString(R.string.checkin_expires_suffix);	

					if (AppUtil.getStringToPrefs(LocationsDetails.this, "store") != null) {

						String storecode = AppUtil.getStringToPrefs(LocationsDetails.this, "store");
						// condition for same store
						if ((storecode.trim()).equals(mStore.getCode().trim())) {
							AppUtil.saveStringToPrefs(LocationsDetails.this, "short_card_number", null);
							AppUtil.saveStringToPrefs(LocationsDetails.this, "loc_short_card_number", pxAlreadyCheckedInExceptionObject
									.getShortCardNumber());
							// For the same store, the printed number comes from the current token
							// info rather than from the exception.
							String printed_card_number = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
							AppUtil.saveStringToPrefs(LocationsDetails.this, "loc_printed_card_number", printed_card_number);

						}
					}

				} else {
					alert_Message = getString(R.string.max_limit_exceed_title);
				}
				dialogTitle
						.setText(alert_Message + (shortCodeInHeader.booleanValue() ? pxAlreadyCheckedInExceptionObject.getShortCardNumber() : ""));
				dismissButton.setText(getString(R.string.dismiss_button));
			}
			// When any other exception is received
			else if (result != null && result instanceof Exception) {
				Exception e = (Exception) result;
				
				// A NullPointerException is titled as already checked in, and any other exception
				// as an error; either way the exception's message becomes the body.
				if (result instanceof NullPointerException) {
					dialogTitle.setText(getString(R.string.already_checked_in_title));
					dismissButton.setText(getString(R.string.dismiss_button));
				} else {
					dialogTitle.setText(getString(R.string.error_dialog_title));
					dismissButton.setText(getString(R.string.dismiss_button));
				}
				resultContent = e.getMessage();

			}
			// When the result matches no branch, for example a null reply, the body is set to null
			// and the dialog still shows.
			dialogTextView.setText(resultContent);
			d.show();
		}
	}

	// To perform the check, if any API is running and user presses back button
	@Override
	public void onBackPressed() {
		// Cancelling the running check-in here keeps its onPostExecute, and so its dialog, from
		// running after the user leaves; clearing "locations_tab" undoes the value set in onCreate
		// and onResume.
		currentPosition = -1;
		if (null != mTask)
			mTask.cancel(true);
		AppUtil.saveStringToPrefs(this, "locations_tab", "");
		super.onBackPressed();
	}
}
