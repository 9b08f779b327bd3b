/*
 * Lets the user pick one of the saved cards from a spinner and sign in with it on background
 * AsyncTasks, then routes them to enrolment, to the home or balance screen, or through a WebView
 * sign-in. SignInWithExistingCardTask signs in first. On the main thread it then picks one
 * follow-up among third-party SSO, Olo and plain SSO, which may start RequestAuthGrant, then
 * OloSSOLoginTask, or SSOLoginTask. The tasks share mTask, the progress dialog fields, webView and
 * the state Bundle. webView and state are created by the sign-in task before any follow-up task or
 * loadWeb uses them. mTask is also what onSaveInstanceState writes out so onCreate can restart the
 * interrupted task.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields used here but not declared in this class, such as frameLayout, titleTextView and
 * server_list, are inherited from DrawerActivity.
 */
public class SignIn extends DrawerActivity{


	/**
	 * Dialog shared by RequestAuthGrant, OloSSOLoginTask and the WebView hand-off;
	 * SignInWithExistingCardTask declares its own field of the same name, which shadows this one
	 * inside that task.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The task currently in flight, or null; the Next button starts a sign-in only while it is
	 * null, and onSaveInstanceState reads it to decide what to persist.
	 */
	private AsyncTask<?, ?, ?> mTask;
	TextView tvtitleBarText;
	/**
	 * Copy of mProgressDialog taken when OloSSOLoginTask starts, so that task can dismiss the
	 * dialog RequestAuthGrant left open.
	 */
	ProgressDialog mProgressDialogOlo ;
	/**
	 * Bundle key for the card number; onCreate reads the same key as the literal "cardNumber", so
	 * the two must stay equal.
	 */
	private static final String CARD_NUMBER = "cardNumber";
	WebView webView;
	boolean loadingFinished = true;
	/**
	 * Reset to false in loadWeb and set true on the first finished page, so the delayed hand-off
	 * runs only once per WebView client.
	 */
	boolean redirect = false;
	/**
	 * Saved card numbers in spinner order; onItemSelected indexes this list by adapter position,
	 * so it must match the adapter data built in setup.
	 */
	List<String> cards;
	/**
	 * Created in the sign-in task's onPostExecute, filled by webView.saveState and sent to the
	 * next screen under the extra "loadWebview".
	 */
	Bundle state;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the API object written by onSaveInstanceState before falling back to creating a
        // new one.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI =
                (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        // Creates the API object only when neither saved state nor an earlier run provided one.
        if (AppUtil.sPxAPI == null) {
        	AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }
        // Restarts the task that was running when state was saved; the card sign-in is re-executed
        // with the saved card number.
        if (savedInstanceState != null && savedInstanceState.containsKey("task")) {
            String task = savedInstanceState.getString("task");
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            if (task.equals("SignInTaskWithExistingCardTask")) {
            	String cardNumber = savedInstanceState.getString("cardNumber");
                mTask = new SignInWithExistingCardTask(cardNumber).execute();
            } else if (task.equals("SSOLoginTask")) {
            	GuestAuthenticationFields fields  =  (GuestAuthenticationFields) savedInstanceState.getSerializable("fields");
            	// Rebuilds the SSO task from the serialized guest fields written by
            	// onSaveInstanceState.
            	mTask = new SSOLoginTask(fields);
            }
        }
		// The layout must be added to frameLayout before setup runs, because setup looks up its
		// views by id.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.signin, null, false);
        frameLayout.addView(contentView, 0);
		setup();

	}

	private void setup() {
		// The title text comes from the stored preference "switch_title".
		titleTextView.setText(AppUtil.getStringToPrefs(this, "switch_title"));
		cards = AppUtil.sPxAPI.getSavedCards(this);

		// Each card becomes a one-entry map under "card", the key the adapter binds to
		// android.R.id.text1.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		for (String card : cards) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("card", card);
			data.add(m);
		}

		Spinner cardList = (Spinner) findViewById(R.id.card_list);
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				android.R.layout.simple_spinner_item, new String[] { "card" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Sets the text directly and returns true, so SimpleAdapter skips its own default binding.
		SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data, String textRepresentation) {
				TextView textView = (TextView) view;
				textView.setText(textRepresentation);
				return true;
			}
		};
		adapter.setViewBinder(viewBinder);
		cardList.setAdapter(adapter);
		// A negative index means no default card, so the spinner keeps its first item; a valid
		// index triggers onItemSelected, which fills the card number field.
		int index = AppUtil.sPxAPI.getDefaultCardIndex(this);
		if (index >= 0) {
			cardList.setSelection(index);
		}

		cardList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Copies the chosen card into the editable card number field that the Next button
				// reads.
				if (position >= 0) {
					EditText cardNumEditText = (EditText) findViewById(R.id.printedCardNumber);
					cardNumEditText.setText(cards.get(position));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> view) { }

		});
		
		server_list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	startActivity(new Intent(SignIn.this, ServerSelectionActivity.class));

            }
        });
		
		// The server chooser is shown only in debug builds.
		if(BaseAndroidApp.isDebugBuild){
			server_list.setVisibility(View.VISIBLE);
		}else{
			server_list.setVisibility(View.GONE);
		}

		Button btn = (Button) findViewById(R.id.signin_add_card);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SignIn.this, AddCard.class));
			}
		});

		Button btn1 = (Button) findViewById(R.id.signin_do_next);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				EditText cardNumEditText = (EditText) findViewById(R.id.printedCardNumber);
				// Both the mid string resource and the typed card number must be non-blank; if
				// either is blank, the required-field toast is shown and nothing starts.
				String mid = getString(R.string.mid);
				String cardNum = cardNumEditText.getText().toString();
				if (mid.trim().length() == 0 || cardNum.trim().length() == 0) {
					Toast.makeText(SignIn.this,
							getString(R.string.printedCardNumber_label) + getString(R.string.required_field_suffix),
							Toast.LENGTH_SHORT).show();
				} else if (!AppUtil.sPxAPI.isCardSaved(SignIn.this, cardNum)) {
					Toast.makeText(SignIn.this, "Unable to get card", Toast.LENGTH_SHORT).show();
				} else if (mTask == null) {
					mTask = new SignInWithExistingCardTask(cardNum).execute();
				}

			}

			
		});
		applyGenericImage();
	}

	// set the background of buttons from  generic one
	private void applyGenericImage() {
		// getIdentifier returns 0 when no such drawable exists, and getDrawable then throws
		// NotFoundException, which is caught so both buttons keep their default backgrounds.
		Resources res = getResources();
		Boolean fileExist = true;
		Drawable img = null;
		Button btnaddcard = (Button)findViewById(R.id.signin_add_card);
		Button btnsignin = (Button)findViewById(R.id.signin_do_next);
		try {
			img = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		} catch (Resources.NotFoundException e) {
			fileExist = false;
		}
		if (fileExist) {
			btnaddcard.setBackgroundDrawable(img);
			btnsignin.setBackgroundDrawable(img);
		}
	}
	
	/**
	 * Replaces the WebView made in the sign-in task's onPostExecute with one carrying the hand-off
	 * client; the auth task started there finishes later, so its loadUrl reaches this WebView.
	 */
	private void loadWeb(){
		
		webView = new WebView(getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// Cleared so that the first page to finish in this WebView triggers the hand-off.
		redirect = false;
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				// Only the first onPageFinished acts; pages loaded later by redirects in the same
				// WebView are ignored.
				if(redirect==false){
					redirect = true;
			        Handler handler = new Handler();
			        // Waits 2500 ms after the first page finishes, then closes the dialog and
			        // leaves for the next screen.
			        handler.postDelayed(new Runnable() {
			            public void run() {
			            	if(mProgressDialog != null){
			            		mProgressDialog.dismiss();
			            		mProgressDialog = null;
			            	}
			    			// Saves the WebView's state into the shared Bundle, which is passed on
			    			// under the extra "loadWebview".
			    			webView.saveState(state);
			    			// CLEAR_TASK together with NEW_TASK starts the target as the root of a
			    			// fresh task, so Back does not return to sign-in.
			    			if(getResources().getBoolean(R.bool.is_home_screen_enabled))
			    				startActivity(new Intent(SignIn.this, Home.class).putExtra("loadWebview", state).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			    			else
			    				startActivity(new Intent(SignIn.this, Balance.class).putExtra("loadWebview", state).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			            }
			        }, 2500);
				}
				
			}
		});
	}
	
	/**
	 * Requests an auth grant with the given client credentials. On success it either loads the
	 * third-party logged-in URL with the stored refresh token, or starts OloSSOLoginTask with the
	 * Olo credentials.
	 */
	private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {

		JSONObject response = null;
		String clientID;
		String clientSecret;
		RequestAuthGrant(String clientID, String clientSecret){
			this.clientID = clientID;
			this.clientSecret = clientSecret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Offline: cancel(true) stops doInBackground from running, and onCancelled then clears
			// the dialog and mTask.
			if (!AppUtil.isConnected(SignIn.this)) {
				AppUtil.notConnectedToast(SignIn.this);
				cancel(true);
			} else if (mProgressDialog == null) {
				mProgressDialog = AppUtil.showProgressDialog(SignIn.this, R.string.loading_title_label, R.string.loading_title_label, this);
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

			// A PxException is returned as the result so onPostExecute can show its message; other
			// exceptions leave response null, which onPostExecute reports as a failed sign-in.
			try {
				response = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(),clientID,clientSecret);
				Toast.makeText(getApplicationContext(), "getClientID"+clientID, Toast.LENGTH_LONG).show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (PxException e) {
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
			// The dialog is dismissed here, so the null-response branch below finds it null and
			// does not show a second toast.
			if(result instanceof PxException){
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
			}
			
			// On success the dialog stays open; the WebView hand-off or OloSSOLoginTask dismisses
			// it later.
			if (response != null) {
				if(getResources().getBoolean(R.bool.is_third_party_sso_enabled)){
					PxDatabase px = new PxDatabase(getApplicationContext());
					String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
					String sUrl = getResources().getString(R.string.third_party_sso_loggedin_url);
					// The placeholder "XXX" in the configured URL is replaced by the refresh token
					// stored for the current card.
					sUrl = sUrl.replace("XXX", refreshToken);
					webView.loadUrl(sUrl);
				}else{
					// Stored in mTask so the Olo token request counts as the running task.
					mTask = new OloSSOLoginTask(getResources().getString(R.string.olo_sso_client_id), getResources().getString(R.string.olo_sso_client_secret)).execute();
				}
			}else if (mProgressDialog != null) {
		  		mProgressDialog.dismiss();
				mProgressDialog = null;
				Toast.makeText(SignIn.this, "Unable to sign in", Toast.LENGTH_SHORT).show();
		  	}
			
		}
	}
	
	/**
	 * Signs in with a saved card number off the main thread. On the main thread it then chooses an
	 * SSO follow-up and the next screen.
	 */
	private class SignInWithExistingCardTask extends AsyncTask<String, Void, Object> {

		private final String mCardNum;
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;
		/**
		 * Creates the API object if it is missing, since doInBackground calls it.
		 */
		public SignInWithExistingCardTask(String cardNum) {
			if (AppUtil.sPxAPI == null) {
				AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SignIn.this);
			}
			mCardNum = cardNum;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(SignIn.this)) {
				AppUtil.notConnectedToast(SignIn.this);
				cancel(true);
			} else {
				
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignIn.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				
				// The template code is picked by the position of the selected server URL; for
				// example, if "server_key" equals serverUrls[1], the code is cardCode[1]. With no
				// match among the first three, it stays null.
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				
				if(server_selection_url.equals(serverUrls[0])){
					mCardTemplateCode = cardCode[0];
				}else if(server_selection_url.equals(serverUrls[1])){
					mCardTemplateCode = cardCode[1];
				}else if(server_selection_url.equals(serverUrls[2])){
					mCardTemplateCode = cardCode[2];
				}
				
				// This dialog belongs to this task's own field, not the activity's shared one.
				mProgressDialog = AppUtil.showProgressDialog(SignIn.this, R.string.loading_title_label, R.string.loading_title_label, this);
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
		protected Object doInBackground(String... params) {
			AccountInformation accInfo = null;
			try {
				// If the task was cancelled before running, the network call is skipped and null
				// is returned.
				if(!isCancelled()){
					accInfo = AppUtil.sPxAPI.signInWithExistingCard(SignIn.this, mCardNum);
				}
				return accInfo;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				try {
					// If dismissing the dialog throws, the method returns without showing anything
					// or navigating.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
				} catch (Exception e) {
					return;
				}

				// The exception message is turned into user-facing text by AppUtil.mapError.
				if (result instanceof Exception) {
					Toast.makeText(SignIn.this,
								AppUtil.mapError(SignIn.this, ((Exception) result).getMessage()),
								Toast.LENGTH_SHORT).show();
					mTask = null;
				} else {
					AccountInformation accInfo = (AccountInformation) result;
					final String clientID;
					final String clientSecret;
					// Guest fields carry the account username and card number for a possible
					// SSOLoginTask.
					GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
					gaFields.setUsername(accInfo.getUsername());
					gaFields.setPrintedCardNumber(mCardNum);
					Resources res = getResources();
					// A fresh WebView and an empty Bundle are made before any follow-up task or
					// loadWeb uses them.
					webView = new WebView(getApplicationContext());
					state = new Bundle();
					// The three SSO modes are tried in order: third-party, Olo, then plain SSO.
					// The first whose flag and validateOloUrl check both pass starts its follow-up
					// task.
					if(res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignIn.this, false,
							getResources().getBoolean(R.bool.is_third_party_sso_enabled),
	    					getResources().getString(R.string.third_party_sso_loggedin_url),
	    					getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
	    					getResources().getString(R.string.third_party_sso_client_id)))
			    		{
			    			Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
			    			// A cancelled task does not start a follow-up.
			    			if (!isCancelled()) {
			    				clientID=getResources().getString(R.string.third_party_sso_client_id);
			    				clientSecret = getResources().getString(R.string.third_party_sso_client_secret);
			    				mTask = new RequestAuthGrant(clientID, clientSecret).execute();
			    			} else {
			    				mTask = null;
			    			}
			    		}else if(res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignIn.this, false,
								getResources().getBoolean(R.bool.is_olo_configuration_enabled),
		    					getResources().getString(R.string.olo_loggedin_url),
		    					getResources().getString(R.string.olo_non_loggedin_url),
		    					getResources().getString(R.string.olo_redirect_uri),
		    					getResources().getString(R.string.olo_sso_client_id)))
				    		{
				    			Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
				    			if (!isCancelled()) {
				    				clientID=getResources().getString(R.string.olo_sso_client_id);
				    				clientSecret = getResources().getString(R.string.olo_sso_client_secret);
				    				mTask = new RequestAuthGrant(clientID, clientSecret).execute();
				    			} else {
				    				mTask = null;
				    			}
				    	}else if (res.getBoolean(R.bool.is_sso_configured)) {
						
							PxDatabase pxDb = new PxDatabase(SignIn.this);
							// Plain SSO requests a token only when none is stored for this card.
							if(pxDb.getThirdPartyRefreshToken(mCardNum) == null) {
								Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
								if (!isCancelled()) {
									mTask = new SSOLoginTask(gaFields).execute();
								} else {
									mTask = null;
								}
							}
						
					}
					
					// An account that is not registered goes to enrolment; otherwise the three
					// stored preferences are cleared and navigation continues.
					if ((accInfo != null && !accInfo.isRegistered())) {
						startActivity(new Intent(SignIn.this, Enroll.class));
					} else {
					
						AppUtil.saveStringToPrefs(SignIn.this, "loc_printed_card_number", null);
						AppUtil.saveStringToPrefs(SignIn.this, "printed_card_number", null);
						AppUtil.saveStringToPrefs(SignIn.this, "corporate_checkin", null);
						boolean isThirdPartySSOConfiguration =getResources().getBoolean(R.bool.is_third_party_sso_enabled);
							// In third-party mode, passing validation calls loadWeb so the auth
							// task's page finishes in the hand-off WebView; otherwise the app goes
							// straight to Home or Balance, depending on is_home_screen_enabled.
							if (isThirdPartySSOConfiguration) {
								if(res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignIn.this, true,
							    		getResources().getBoolean(R.bool.is_third_party_sso_enabled),
							        	getResources().getString(R.string.third_party_sso_loggedin_url),
							        	getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
							        	getResources().getString(R.string.third_party_sso_client_id)) ){

									loadWeb();
								} else if(getResources().getBoolean(R.bool.is_home_screen_enabled))
									startActivity(new Intent(SignIn.this, Home.class));
								else
									startActivity(new Intent(SignIn.this, Balance.class));
							}else if(res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignIn.this, true,
						    			getResources().getBoolean(R.bool.is_olo_configuration_enabled),
					    				getResources().getString(R.string.olo_loggedin_url),
					    				getResources().getString(R.string.olo_non_loggedin_url),
					    				getResources().getString(R.string.olo_redirect_uri),
					    				getResources().getString(R.string.olo_sso_client_id))){
								loadWeb();
							}
							else if(getResources().getBoolean(R.bool.is_home_screen_enabled))
								startActivity(new Intent(SignIn.this, Home.class));
							else
								startActivity(new Intent(SignIn.this, Balance.class));
						}
					mTask = null;
				}
			}
		}

	/**
	 * Requests an SSO token for the guest fields with the scopes "account_read user_read". The
	 * result is discarded, errors are only logged, and no dialog is shown.
	 */
	private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Public so onSaveInstanceState can serialize it.
		 */
		public GuestAuthenticationFields mFields;
		private String mCardTemplateCode;
		
		public SSOLoginTask(GuestAuthenticationFields fields) {
			mFields = fields;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(SignIn.this)) {
				AppUtil.notConnectedToast(SignIn.this);
				cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignIn.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				
				// Same server-to-template mapping as in SignInWithExistingCardTask; the code stays
				// null when no URL matches.
				if(server_selection_url.equals(serverUrls[0])){
					mCardTemplateCode = cardCode[0];
				}else if(server_selection_url.equals(serverUrls[1])){
					mCardTemplateCode = cardCode[1];
				}else if(server_selection_url.equals(serverUrls[2])){
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Any failure is only logged, and the user gets no message.
				AppUtil.sPxAPI.signInSSO(SignIn.this, mCardTemplateCode, mFields, getString(R.string.sso_client_id),
							getString(R.string.sso_client_secret), "account_read user_read");
			} catch (Exception e) {
				Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}
	}
	
	/**
	 * Obtains an Olo access token and loads the Olo logged-in URL in webView, with the token sent
	 * as a header.
	 */
	private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {
		
		private String response;
		private String redirectUri;
		private String clientID;
		private String clientSecret;
		private String mCardTemplateCode;
		
		public OloSSOLoginTask(String clientID, String clientSecret){
			this.clientID = clientID;
			this.clientSecret = clientSecret;
			// The redirect URI is read when the task is built on the main thread.
			redirectUri = getResources().getString(R.string.olo_redirect_uri);
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// mProgressDialog is nulled too because both fields refer to the same dialog.
			if(mProgressDialogOlo!=null){
				mProgressDialogOlo.dismiss();
				mProgressDialogOlo = null;
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Takes over the dialog RequestAuthGrant left open; it may be null.
			mProgressDialogOlo = mProgressDialog;
			if (!AppUtil.isConnected(SignIn.this)) {
				AppUtil.notConnectedToast(SignIn.this);
				cancel(true);
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignIn.this);
				String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
				
				String[] cardCode = getResources().getStringArray(R.array.card_template_code);
				String[] serverUrls = getResources().getStringArray(R.array.server_url);
				
				if(server_selection_url.equals(serverUrls[0])){
					mCardTemplateCode = cardCode[0];
				}else if(server_selection_url.equals(serverUrls[1])){
					mCardTemplateCode = cardCode[1];
				}else if(server_selection_url.equals(serverUrls[2])){
					mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				 // A PxException is returned for display; other exceptions are logged and leave
				 // response null.
				 response = AppUtil.sPxAPI.oloSSOAccessToken(SignIn.this,clientID,clientSecret,redirectUri,mCardTemplateCode);
			}  catch (PxException e) {
				return e;
			} catch (Exception e) {
				Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mTask = null;
			
			if(result instanceof PxException){
				if(mProgressDialogOlo!=null){
					mProgressDialogOlo.dismiss();
					mProgressDialogOlo = null;
					mProgressDialog = null;
				}
				Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
				
			}else if(response != null){
					// The token goes in the "X-Olo-ExternalToken" header; the dialog stays open
					// until the WebView hand-off dismisses mProgressDialog.
					Map<String, String> customHeaders = new HashMap<String, String>();
				  	customHeaders.put("X-Olo-ExternalToken", response);
				  	webView.loadUrl( getResources().getString(R.string.olo_loggedin_url), customHeaders );
			 }else if(mProgressDialogOlo!=null){
				 mProgressDialogOlo.dismiss();
				 mProgressDialogOlo = null;
				 mProgressDialog = null;
			}
		}
	}
	
	/**
	 * Only the card sign-in and SSO tasks are persisted. Their "task" strings must match the
	 * literals onCreate compares against, including "SignInTaskWithExistingCardTask".
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mTask != null) {
            if (mTask instanceof SignInWithExistingCardTask) {
            	outState.putString("task", "SignInTaskWithExistingCardTask");
            	outState.putString(CARD_NUMBER, ((SignInWithExistingCardTask) mTask).mCardNum);
            	outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
            }
            else if (mTask instanceof SSOLoginTask) {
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
		// Forces portrait orientation after any configuration change this activity handles itself.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

}
