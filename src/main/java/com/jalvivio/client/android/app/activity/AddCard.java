/*
 * Lets a guest enter a printed card number, or a username and password, and sign in through the
 * shared API object AppUtil.sPxAPI. The sign-in button builds a GuestAuthenticationFields from the
 * form and starts SignInTask. That task's onPostExecute reads the account status and shows
 * messages. It stores a registered identity, may start a single sign-on chain, and opens Enroll,
 * Home or Balance. The web chain runs RequestAuthGrant, which either loads a URL itself or hands
 * off to OloSSOLoginTask; loadWeb's client then passes the saved WebView state to the next screen.
 * The named tasks share the mTask field, which each clears when it finishes or is cancelled, and
 * the web tasks share the activity-level mProgressDialog.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Add_Card allows a user to add a JalviVio Card number associated with a user
 * profile.
 * 
 */

public class AddCard extends DrawerActivity {

	/**
	 * Bound in setup(). makeFields copies username and password into the fields only when the
	 * username is non-blank after trimming.
	 */
	EditText userName;
	EditText passWord;
	EditText cardnumber;
	/**
	 * Bundle that loadWeb's delayed runnable saves the WebView state into; SignInTask's success
	 * branch creates a fresh one before any web chain starts.
	 */
	Bundle state;
	private CheckBoxHelper optInHelper;
	/** Placeholder for any ongoing asynchronous task. */
	private AsyncTask<?, ?, ?> mTask;
	/**
	 * Both date helpers are built in setup() and handed out by onCreateDialog, keyed by view id.
	 */
	private DatePickerHelper anniversaryDateHelper;
	private DatePickerHelper dateOfBirthHelper;
	/** Will be used to display loading animation. */
	private ProgressDialog mProgressDialog;
	Button btnReset;
	/**
	 * Guard in loadWeb's client so that only the first finished page schedules navigation; loadWeb
	 * resets it to false each time it builds a new WebView.
	 */
	boolean redirect = false;
	/**
	 * Snapshot taken once in setup(). The sign-in button handler reads this value, not the live
	 * API state.
	 */
	Boolean isSignedIn;
	/**
	 * Replaced by loadWeb. RequestAuthGrant and OloSSOLoginTask load their URLs into whatever
	 * instance this field holds when their onPostExecute runs.
	 */
	WebView webView;

	@Override 
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The inflated layout goes in at index 0 of the inherited frameLayout. setup() looks views
		// up with findViewById, so inflation must come before it.
		View contentView = inflater.inflate(R.layout.add_card, null, false);
		frameLayout.addView(contentView, 0);
		setup();
				
		//Check whether to show register or Sign_in
		Boolean isSignedIn_button = getIntent().getBooleanExtra("sign_in", false);
		
		// The sign_in extra defaults to false and only picks which title text is shown.
		if (isSignedIn_button)
			titleTextView.setText(R.string.signin_button);
		else
			titleTextView.setText(getResources().getString(R.string.add_card_title));
		
		// Rebuilds the task object that onSaveInstanceState recorded by name, with the fields and
		// API instance saved alongside it. The restored API also becomes the shared
		// AppUtil.sPxAPI.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("task")) {
				String task = savedInstanceState.getString("task");
				GuestAuthenticationFields fields = (GuestAuthenticationFields) savedInstanceState
						.getSerializable("fields");
				JalvivioAPI api = (JalvivioAPI) savedInstanceState
						.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
				AppUtil.sPxAPI = api;
				if (task.equals("SignInTask")) {
					mTask = new SignInTask(api, fields);
				} else if (task.equals("SSOLoginTask")) {
					mTask = new SSOLoginTask(api, fields);
				}
			}

		}

		// setup() has already run by this point, so on a first launch with no shared API,
		// isSignedIn was computed as false before this API is created.
		if (AppUtil.sPxAPI == null) {
			AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
		}

	}

	@Override
	protected void onResume() {
		// The inherited currentPosition is set to -1 before the base onResume runs.
		currentPosition = -1;
		super.onResume();
	}

	private void setup() {

		userName = (EditText) findViewById(R.id.username);
		passWord = (EditText) findViewById(R.id.password);
		
		// The email-as-username flag only changes the hint text; validation and makeFields treat
		// the field the same either way.
		if (getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
			userName.setHint(getResources().getString(R.string.email_address_label));
		}
	   
		TextView tv_signed =  (TextView) findViewById(R.id.add_card_section_title); 

		// Null check first, so a missing shared API counts as not signed in instead of throwing.
		isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();

		AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label,
				R.array.stateProvince_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.password_hint_question, R.string.passwordHintQuestion_label,
				R.array.passwordHintQuestion_array);
		AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);

		dateOfBirthHelper = new DatePickerHelper(this, R.id.date_of_birth_edittext);
		anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);

		optInHelper = new CheckBoxHelper(this, R.id.optIn);

		AppUtil.displayFields(this, R.string.add_card_default_fields, false);

		((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		((EditText) findViewById(R.id.mobile_phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		cardnumber = (EditText) findViewById(R.id.printedCardNumber);
		// Link to password reset screen
		btnReset = (Button) findViewById(R.id.reset_btn);
		
		// Signed-in users get the username, password and reset controls shown. Otherwise these
		// keep the visibility set by the layout and displayFields.
		if (isSignedIn){
			tv_signed.setText(R.string.add_card_section_title_initial_switch);
			userName.setVisibility(View.VISIBLE);
			passWord.setVisibility(View.VISIBLE);
			btnReset.setVisibility(View.VISIBLE);
		}
		
		// The bottom bar tab is only set up for users who are not signed in, and only when the
		// resource flag enables it.
		if (!isSignedIn) {
			boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
			if (isBottombarButtonEnabled)
				AppUtil.tab_UI(this, "2", R.id.add_card);
		}	

		// Any running task is cancelled before server selection opens. This is needed because the
		// task's card template code depends on the selected server.
		server_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				Intent intent = new Intent(AddCard.this, ServerSelectionActivity.class);
				startActivity(intent);
			}
		});

		// The server list is shown only in debug builds.
		if (BaseAndroidApp.isDebugBuild) {
			server_list.setVisibility(View.VISIBLE);
		} else {
			server_list.setVisibility(View.GONE);
		}

		Button btn = (Button) findViewById(R.id.signin_btn);
		btn.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are built before validation. With a blank username they carry no username
				// or password, only the card number and registration code.
				GuestAuthenticationFields fields = makeFields();
				if (isSignedIn) {
					// if a user is already signed in, then this screen
					// allows
					// them to add a card. if the user does not enter a card
					// number, then
					// we need to enforce the requirement to enter a username
					// and
					// password. Otherwise, we can attempt to associated the
					// username
					// with the card they are trying to register if the PIN is
					// correct
					if (cardnumber.getText().toString().trim().length() > 0) {
						mTask = new SignInTask(fields).execute();
					} else if (userName.getText().toString().trim().length() != 0
							&& passWord.getText().toString().trim().length() != 0) {
						Log.e("CLICK", "SIGNIN CLICK");
						mTask = new SignInTask(fields).execute();
					} else {
						// at this point, the user did not enter the card number
						// and they did not enter a username or password
						Toast.makeText(AddCard.this,
								AddCard.this.getString(R.string.more_auth_fields_required), Toast.LENGTH_SHORT).show();
					}

				} else {
					// if a user is not already logged in, then all they MUST do
					// is enter a card number
					if (cardnumber.getText().toString().trim().length() > 0) {
						mTask = new SignInTask(fields).execute();
					} else {
						// at this point, the user did not enter a card number
						Toast.makeText(AddCard.this, AddCard.this.getString(R.string.valid_edit_text_required),
								Toast.LENGTH_SHORT).show();
					}
				}

			}

		});

		
		
		// Cancels any running task, then passes the current username and card number text to
		// ResetPassword; either may be an empty string.
		btnReset.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTask != null) {
					mTask.cancel(true);
					mTask = null;
				}
				EditText username = (EditText) findViewById(R.id.username);
				Intent intent = new Intent(AddCard.this, ResetPassword.class);
				intent.putExtra("username", username.getText().toString());
				intent.putExtra("cardnumber", cardnumber.getText().toString());
				startActivity(intent);
			}
		});
		
		
		// Each date button cancels any task, then asks for a dialog by id. onCreateDialog maps
		// date_of_birth_btn to the birth-date helper.
		Button btn1 = (Button) findViewById(R.id.date_of_birth_btn);
		 btn1.setOnClickListener(new View.OnClickListener(){
			 @Override
		     public void onClick(View v) {
				 if (mTask != null) {
						mTask.cancel(true);
						mTask = null;
					}
				 showDialog(R.id.date_of_birth_btn);
			 }
		 });
		 
		 // The dialog id used here is R.id.anniversaryDate, not the button id, because
		 // onCreateDialog matches on that id.
		 Button btn2 = (Button) findViewById(R.id.anniversay_date_btn);
		 btn2.setOnClickListener(new View.OnClickListener(){
			 @Override
		     public void onClick(View v) {
				 if (mTask != null) {
						mTask.cancel(true);
						mTask = null;
					}
				 showDialog(R.id.anniversaryDate);
			 }
		 });

		
		EditText etpassword = (EditText) findViewById(R.id.password);
		etpassword.setTypeface(Typeface.DEFAULT);
		etpassword.setTransformationMethod(new PasswordTransformationMethod());
	
		applyGenericImage();

	}
	
	/**
	 * Looks up the generic_button_image drawable by name at runtime. If it is missing,
	 * getIdentifier returns 0, getDrawable throws NotFoundException, and both buttons keep their
	 * layout backgrounds.
	 */
	private void applyGenericImage() {
		Button btnsignin = (Button) findViewById(R.id.signin_btn );
		Button btnreset = (Button) findViewById(R.id.reset_btn);
		
		Resources res = getResources();
		Boolean fileExist = true;
		Drawable img_signin = null;
		Drawable img_reset = null;
		try {
		 img_signin = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		 
         img_reset = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		}
		catch (Resources.NotFoundException e){
			fileExist = false;
		}
		
		
		if (fileExist){
			btnsignin.setBackgroundDrawable(img_signin);
			btnreset.setBackgroundDrawable(img_reset);
		   }
	}	
	

	/**
	 * Compile all the fields into a GuestAuthenticationFields object.
	 * 
	 * @return the authentication fields entered by the user
	 */
	private GuestAuthenticationFields makeFields() {
		// The card number and registration code are always set, possibly to empty text. Username
		// and password are set as a pair, only when a username was typed.
		GuestAuthenticationFields ga = new GuestAuthenticationFields();
		if (userName.getText().toString().trim().length() > 0) {
			ga.setUsername(AppUtil.getEditTextValue(this, R.id.username));
			ga.setPassword(AppUtil.getEditTextValue(this, R.id.password));
		}
		ga.setPrintedCardNumber(AppUtil.getEditTextValue(this, R.id.printedCardNumber));
		ga.setRegistrationCode(AppUtil.getEditTextValue(this, R.id.registrationCode));
		return ga;
	}

	/**
	 * The result is an AccountInformation on success, the caught Exception on failure, or null
	 * when the task was cancelled before signing in.
	 */
	private class SignInTask extends AsyncTask<Void, Void, Object> {
		private final GuestAuthenticationFields mFields;

		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		/**
		 * Creates the shared API if it does not exist yet. The two-argument constructor instead
		 * replaces the shared API with the given instance.
		 */
		public SignInTask(GuestAuthenticationFields fields) {
			mFields = fields;
			if (AppUtil.sPxAPI == null) {
				AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(AddCard.this);
			}
		}

		public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
			mFields = fields;
			AppUtil.sPxAPI = api;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If not network connection, alert the user and cancel the task
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			}

			else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url =  sharedPref.getString("server_key", getString(R.string.server_selection_default));  
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// The index of the saved server_key in server_url picks the entry at the same
				// index of card_template_code. For example, a match on serverUrls[1] gives
				// cardCode[1]. Only the first three entries are compared; with no match,
				// mCardTemplateCode stays null.
				if (server_selection_url.equals(serverUrls[0]))
					mCardTemplateCode = cardCode[0];
				else if (server_selection_url.equals(serverUrls[1]))
					mCardTemplateCode = cardCode[1];
				else if (server_selection_url.equals(serverUrls[2]))
					mCardTemplateCode = cardCode[2];

				// This dialog is the task's own field, which hides the activity's mProgressDialog.
				// Because it is not cancelable, it closes only in onCancelled or onPostExecute.
				mProgressDialog = AppUtil.showProgressDialog(AddCard.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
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
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				if (!isCancelled()) {
					return AppUtil.sPxAPI.signIn(AddCard.this, mCardTemplateCode, mFields, false);
				}
			} catch (Exception e) {
				// Exceptions are returned instead of thrown, so onPostExecute can branch on their
				// type on the UI thread.
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Link to DashBoard
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			String accountMessage = "";
			// Parses comma-separated key:value pairs and strips the quotes. For example,
			// "a":"INVALID_STATUS","b":"SUSPENDED" gives checkMessage INVALID_STATUS and takes the
			// second pair's value, SUSPENDED. A SUCCESS status takes the third pair's value
			// instead. Only the text between the first and second colon of each pair is kept.
			String resultMessage = AppUtil.sPxAPI.returnAccountStatus();

			if (resultMessage != null && resultMessage!= ""){
				String checkMessage = resultMessage.split(",")[0].split(":")[1].replace("\"", "");
				if (checkMessage.toUpperCase().equals("INVALID_STATUS")){
					accountMessage = resultMessage.split(",")[1].split(":")[1].replace("\"", "");
				}	
				else if (checkMessage.toUpperCase().equals("SUCCESS")){
					accountMessage = resultMessage.split(",")[2].split(":")[1].replace("\"", "");
				}		
			}

			// If any returned method requires a username, the card counts as already registered.
			// The required fields of every other method are revealed on the form so the user can
			// fill them in.
			if (result instanceof PxInsufficientAuthInfoException) {
				boolean isRegistered = false;
				PxInsufficientAuthInfoException e = (PxInsufficientAuthInfoException) result;
				List<AuthenticationMethod> methods = e.getAuthenticationMethods();
				if (methods != null) {
					for (AuthenticationMethod method : methods) {
						Log.i(this.toString(), "Required Fields: " + method.getRequiredFields());
						if (method.getRequiredFields().contains("username")) {
							isRegistered = true;

						} else {
							AppUtil.displayFields(AddCard.this, method.getRequiredFields());
						}
					}
				}
				if (isRegistered) {
					Toast.makeText(AddCard.this, AddCard.this.getString(R.string.already_registered_card),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AddCard.this, AddCard.this.getString(R.string.more_auth_fields_required),
							Toast.LENGTH_SHORT).show();
				}
				mTask = null;

			} else if (result instanceof PxInvalidInputsException) {
				Toast.makeText(AddCard.this.getApplicationContext(),
						AddCard.this.getResources().getString(R.string.invalid_user_input), Toast.LENGTH_SHORT).show();
				mTask = null;
			}

			else if (result instanceof Exception) {
				if (accountMessage != ""){
					if (accountMessage.toUpperCase().equals("TERMINATED"))
						Toast.makeText(AddCard.this, "Your account has been terminated",
								Toast.LENGTH_SHORT).show();
					else if (accountMessage.toUpperCase().equals("SUSPENDED"))
						Toast.makeText(AddCard.this, "Your account has been suspended",
								Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(AddCard.this, AppUtil.mapError(AddCard.this, ((Exception) result).getMessage()),
								Toast.LENGTH_SHORT).show();
				}	
				else if ((userName.getText().toString().length() > 0) && (passWord.getText().toString().length() == 0) ||  
						(userName.getText().toString().length() == 0) && (passWord.getText().toString().length() > 0) ||
						(userName.getText().toString().length() > 0) && (passWord.getText().toString().length() > 0)){
					Toast.makeText(AddCard.this, AddCard.this.getResources().getString(R.string.invalid_user_input),
							Toast.LENGTH_SHORT).show();
				}	
				else
					Toast.makeText(AddCard.this.getApplicationContext(), "No matching guest found", Toast.LENGTH_SHORT).show();

				mTask = null;
			}

			else {
				// The terminated or suspended warnings are shown here, but the success flow below
				// still goes on.
				if (accountMessage != ""){
					if (accountMessage.toUpperCase().equals("TERMINATED"))
						Toast.makeText(AddCard.this, "Your account has been terminated",
								Toast.LENGTH_SHORT).show();
					else if (accountMessage.toUpperCase().equals("SUSPENDED"))
						Toast.makeText(AddCard.this, "Your account has been suspended",
								Toast.LENGTH_SHORT).show();
				}	
				AccountInformation accInfo = (AccountInformation) result;
				// A registered card is stored first: the single sign-on tasks below keep their
				// tokens with the stored identity.
				if (accInfo.isRegistered()) {
					AppUtil.sPxAPI.updateIdentity(AddCard.this, accInfo);
					AppUtil.sPxAPI.updateDefaultIdentity(AddCard.this);
					// Opened from the Facebook link dialog: the Facebook account is added to the member.
					if (AppUtil.getBoolToPrefs(AddCard.this, "fromfb")) {
						// The flag is cleared before the background request starts. A failed link
						// is then only logged and is not tried again on the next sign-in.
						AppUtil.saveBoolToPrefs(AddCard.this, "fromfb", false);
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// The external account is built from the integration resource and
								// the user_ID and user_AccessToken values saved in preferences.
								ExternalAccount externalAccount = new ExternalAccount();
								externalAccount.setIntegration(getString(R.string.external_identifier));
								externalAccount.setAccountCode(AppUtil.getStringToPrefs(AddCard.this, "user_ID"));
								externalAccount.setAccessToken(AppUtil.getStringToPrefs(AddCard.this, "user_AccessToken"));
								List<ExternalAccount> externalAccounts = new ArrayList<ExternalAccount>();
								externalAccounts.add(externalAccount);
								try {
									AppUtil.sPxAPI.editExternalAccounts(AddCard.this, externalAccount.getIntegration(), "add", externalAccounts);
								} catch (Exception e) {
									Log.e(this.toString(), "Exception thrown while trying to link the Facebook account", e);
								}
								return null;
							}
						}.execute();
					}
				}
				// Created before the web chains start so RequestAuthGrant has a WebView and Bundle
				// to use. loadWeb later swaps in its own configured instance.
				webView = new WebView(AddCard.this.getApplicationContext());
				state = new Bundle();
				Resources res =  AddCard.this.getResources();
				// At most one chain starts, in this order: third-party SSO, then the olo
				// configuration, then plain SSO. Each web option must pass both its resource flag
				// and validateOloUrl.
				if (res.getBoolean(R.bool.is_third_party_sso_enabled) && 
						AppUtil.validateOloUrl(AddCard.this, false, AddCard.this.getResources().getBoolean(R.bool.is_third_party_sso_enabled),
								AddCard.this.getResources().getString(R.string.third_party_sso_loggedin_url), 
								AddCard.this.getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
								AddCard.this.getResources().getString(R.string.third_party_sso_client_id)))
				{
					mTask = new RequestAuthGrant(AddCard.this.getResources().getString(R.string.third_party_sso_client_id),
							AddCard.this.getResources().getString(R.string.third_party_sso_client_secret)).execute();
				}
				else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && 
						AppUtil.validateOloUrl(AddCard.this, false, AddCard.this.getResources().getBoolean(R.bool.is_olo_configuration_enabled),
								AddCard.this.getResources().getString(R.string.olo_loggedin_url),
								AddCard.this.getResources().getString(R.string.olo_non_loggedin_url),AddCard.this.getResources().getString(R.string.olo_redirect_uri),
								AddCard.this.getResources().getString(R.string.olo_sso_client_id))){
					mTask = new RequestAuthGrant(AddCard.this.getResources().getString(R.string.olo_sso_client_id),
							AddCard.this.getResources().getString(R.string.olo_sso_client_secret)).execute();
				}
					
				else if (res.getBoolean(R.bool.is_sso_configured)){
					mTask = new SSOLoginTask(AppUtil.sPxAPI, mFields).execute();
				}	

				// Unregistered cards go to Enroll whether or not a chain was started. Registered
				// cards clear their saved card data and then go on.
				if (accInfo.isRegistered() == false) {
					Intent intent = new Intent(AddCard.this, Enroll.class);
					startActivity(intent);
				} else {
					// Clear the saved local printed card numbers.
					AppUtil.saveStringToPrefs(AddCard.this, "loc_printed_card_number", null);
					AppUtil.saveStringToPrefs(AddCard.this, "printed_card_number", null);
					AppUtil.saveStringToPrefs(AddCard.this, "corporate_checkin", null);

					// When a web single-sign-on target validates, navigation waits for the web
					// page in loadWeb. Otherwise the next screen opens at once.
					if (res.getBoolean(R.bool.is_third_party_sso_enabled) && 
							AppUtil.validateOloUrl(AddCard.this, true, AddCard.this.getResources().getBoolean(R.bool.is_third_party_sso_enabled),
									AddCard.this.getResources().getString(R.string.third_party_sso_loggedin_url), 
									AddCard.this.getResources().getString(R.string.third_party_sso_non_loggedin_url),"null",
									AddCard.this.getResources().getString(R.string.third_party_sso_client_id)))
					{
						loadWeb();
					}
					else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && 
							AppUtil.validateOloUrl(AddCard.this, true, AddCard.this.getResources().getBoolean(R.bool.is_olo_configuration_enabled),
									AddCard.this.getResources().getString(R.string.olo_loggedin_url),
									AddCard.this.getResources().getString(R.string.olo_non_loggedin_url),AddCard.this.getResources().getString(R.string.olo_redirect_uri),
									AddCard.this.getResources().getString(R.string.olo_sso_client_id)))
					{
						loadWeb();
					}
					else
					{
						// With no web target validating, the home-screen flag picks Home over
						// Balance.
						if(getResources().getBoolean(R.bool.is_home_screen_enabled))
						{
							Intent intent = new Intent(AddCard.this, Home.class);
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(AddCard.this, Balance.class);
							startActivity(intent);
						}
						
					}
					
				}
				mTask = null;
			}
		}
	}

	/**
	 * Fetches SSO tokens with the sso_client_id and secret and the "account_read user_read" scope.
	 * Nothing is shown to the user; failures are only logged.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
		private final GuestAuthenticationFields mFields;
		private String mCardTemplateCode;
		private ProgressDialog mProgressDialog;

		public SSOLoginTask(JalvivioAPI pxAPI, GuestAuthenticationFields fields) {
			mFields = fields;
		}

		// If not network connection, alert the user and cancel the task
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If not network connection, alert the user and cancel the task
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			}

			else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url =  sharedPref.getString("server_key", getString(R.string.server_selection_default));  
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// Same server-to-card-template mapping as in SignInTask: the matching index picks
				// the code, and a missing match leaves it null.
				if (server_selection_url.equals(serverUrls[0]))
					mCardTemplateCode = cardCode[0];
				else if (server_selection_url.equals(serverUrls[1]))
					mCardTemplateCode = cardCode[1];
				else if (server_selection_url.equals(serverUrls[2]))
					mCardTemplateCode = cardCode[2];

			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (!isCancelled()) {
					AppUtil.sPxAPI.signInSSO(AddCard.this, mCardTemplateCode,
							mFields, getString(R.string.sso_client_id),
							getString(R.string.sso_client_secret),
							"account_read user_read");
				}
			} catch (Exception e) {
				// The exception is logged and swallowed, so onPostExecute still runs and clears
				// mTask.
				Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}
	};

	/**
	 * Builds the WebView that the web tasks load into, with JavaScript and DOM storage on. It
	 * loads no URL itself; navigation starts only once a later task's page finishes.
	 */
	private void loadWeb() {
		webView = new WebView(getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		redirect = false;

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Only the first finished page counts; any redirects after it are ignored. After
				// 2500 ms the runnable dismisses the activity-level dialog that the web tasks
				// opened, saves the WebView state into state and opens the next screen.
				if (!redirect) {
					redirect = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
								mProgressDialog = null;
							}
							if (AddCard.this.getResources().getBoolean(R.bool.is_home_screen_enabled)){
								webView.saveState(state);
								// The saved state travels as the loadWebview extra. CLEAR_TASK
								// together with NEW_TASK clears the existing task, so Back does
								// not come back to this screen.
								Intent intent = new Intent(AddCard.this, Home.class)
									.putExtra("loadWebview", state)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
							else {
								webView.saveState(state);
								Intent intent = new Intent(AddCard.this, Balance.class)
									.putExtra("loadWebview", state)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}	
						}
					}, 2500);

				}
			}

		});

	}

	/**
	 * Provide custom created dialogs.
	 */
	protected Dialog onCreateDialog(int id) {
		// The birth date, opened from either its field or its button, does not allow future dates;
		// the anniversary date does. Any other id gets no helper, so the method returns null.
		DatePickerHelper h = null;
		Boolean allowFuture = true;
		// "date_of_birth_edittext" and "date_of_birth_btn" uses the DatepickerHelper
        if(id == R.id.date_of_birth_edittext || id == R.id.date_of_birth_btn){ 
		h = dateOfBirthHelper;
		allowFuture = false;
        }
		if (id == R.id.anniversaryDate) {
			h = anniversaryDateHelper;
		}

		return h != null ? h.makeDatePickerDialog(this,allowFuture) : null;
	}
	
	
	/**
	 * Only SignInTask and SSOLoginTask are recorded, each with its fields and the Serializable
	 * shared API, for onCreate to rebuild. Other task types are not saved.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		if (mTask != null) {
			if (mTask instanceof SignInTask) {
				outState.putString("task", "SignInTask");
				outState.putSerializable("fields", ((SignInTask) mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
			} else if (mTask instanceof SSOLoginTask) {
				outState.putString("task", "SSOLoginTask");
				outState.putSerializable("fields", ((SSOLoginTask) mTask).mFields);
				outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
			}
		}
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// lock the orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	/*
	 * Pressing Back opens the sign-in screen when the signed-in menu is enabled
	 */
	@Override
	public void onBackPressed() {
		// SignIn is started before the task is cancelled and before super.onBackPressed finishes
		// this screen.
		if(isSignedInMenuEnabled)
		{
			Intent intent = new Intent(this, SignIn.class );
			startActivity(intent);
		}
		
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		super.onBackPressed();
	}

	/*
	 * OLO SSO LOGIN API
	 */
	
	private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {
		private String clientID;
		private String clientSecret;
		private String redirectUri;
		private String mCardTemplateCode;
		private String response;

		/**
		 * The redirect URI is read from the olo_redirect_uri resource when the task is built; the
		 * card template code is set later, in onPreExecute.
		 */
		public OloSSOLoginTask(String clientID, String clientSecret) {
			this.clientID=clientID;
		   this.clientSecret=clientSecret;
		   redirectUri = AddCard.this.getResources().getString(R.string.olo_redirect_uri);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If not network connection, alert the user and cancel the task
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			}

				else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AddCard.this);
				String server_selection_url =  sharedPref.getString("server_key", getString(R.string.server_selection_default));  
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);

				// Same server-to-card-template mapping as in the other tasks; a missing match
				// leaves mCardTemplateCode null.
				if (server_selection_url.equals(serverUrls[0]))
					mCardTemplateCode = cardCode[0];
				else if (server_selection_url.equals(serverUrls[1]))
					mCardTemplateCode = cardCode[1];
				else if (server_selection_url.equals(serverUrls[2]))
					mCardTemplateCode = cardCode[2];
				
				}
			}
		
		@Override
		protected Object doInBackground(Void... params) {
			try {
				// There is no isCancelled check here. A PxException is returned for onPostExecute
				// to show; any other exception is logged, and the field is returned, still null
				// unless the call succeeded.
				response = AppUtil.sPxAPI.oloSSOAccessToken(AddCard.this, clientID, clientSecret, redirectUri, mCardTemplateCode);

			} 
			catch (PxException e) {
					return e;
			} catch (Exception e) {
			Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {

			super.onPostExecute(result);
			mTask = null;

			// This task has no dialog of its own, so it uses the activity's. On success the dialog
			// stays open until loadWeb's delayed runnable closes it; on failure or a null token it
			// is closed here.
			if (result instanceof PxException) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(AddCard.this.getApplicationContext(),((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			   else if (response != null) {
				   // The token is sent as the X-Olo-ExternalToken header when loading
				   // olo_loggedin_url into the current webView.
				   Map<String, String> customHeaders = new HashMap <String , String>();
				   customHeaders.put("X-Olo-ExternalToken", response); 

				   webView.loadUrl(AddCard.this.getResources().getString(R.string.olo_loggedin_url), customHeaders);
			   }	
			   else{
				   if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
			   }
		}
	}
	
	/**
	 * Requests an auth grant with the given client credentials. A non-null response either loads
	 * the third-party URL directly or chains into OloSSOLoginTask.
	 */
	private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {
		JSONObject response =null;
		String clientID;
		String clientSecret;

		RequestAuthGrant(String clientID, String clientSecret) {
			this.clientID = clientID;
			this.clientSecret = clientSecret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// If not network connection, alert the user and cancel the task
			if (!AppUtil.isConnected(AddCard.this)) {
				AppUtil.notConnectedToast(AddCard.this);
				this.cancel(true);
			}

			else if (mProgressDialog == null) {
				mProgressDialog = AppUtil.showProgressDialog(AddCard.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setCancelable(false);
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
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// A PxException is returned for display. Other exceptions are printed, and the
				// method returns the response field, still null unless the call succeeded.
				response = AppUtil.sPxAPI.requestAuthGrant(AddCard.this.getApplicationContext(), clientID, clientSecret);
				
			}
		
			catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} 
			
			catch (PxException e) {
				return e;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mTask = null;

			// No return here, so the response check below still runs. The response is still null
			// after a PxException, so the else branch's dismiss check finds nothing to close.
			if (result instanceof PxException) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(AddCard.this.getApplicationContext(),((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
			}

			if (response != null) {
					if (AddCard.this.getResources().getBoolean(R.bool.is_third_party_sso_enabled)){
						// The refresh token comes from PxDatabase, keyed by the card number. Each
						// "XXX" in the URL template is replaced with it; for example, a template
						// ending in =XXX with token abc ends in =abc.
						PxDatabase px = new PxDatabase(getApplicationContext());
						String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
						String sUrl = AddCard.this.getResources().getString(R.string.third_party_sso_loggedin_url).replace("XXX", refreshToken);
						webView.loadUrl(sUrl);
					}
					else{
						// The olo path needs a second request, so it goes on in OloSSOLoginTask,
						// which stores its task in mTask and keeps the same dialog.
						mTask = new OloSSOLoginTask(AddCard.this.getResources().getString(R.string.olo_sso_client_id),
								AddCard.this.getResources().getString(R.string.olo_sso_client_secret)).execute();
					}	
					} 
			else {
						if (mProgressDialog != null) {
									mProgressDialog.dismiss();
									mProgressDialog = null;
								}
			}
	}
	}

}
