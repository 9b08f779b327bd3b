/*
 * Builds the home screen: a swipeable pager of promotional images, one of which may become a
 * dashboard page, and a bottom bar of navigation buttons chosen by boolean resources. When the
 * shared API object in AppUtil.sPxAPI is missing or has no token, onCreate and onResume first run
 * a background sign-in with the stored default card; its completion sets up the pager and may
 * start an SSO token fetch. mTask holds the running task, and each task sets it back to null when
 * it finishes or is cancelled, so onResume does not start a second sign-in while one is held. The
 * static fields ctx, dashFrag, count and is_dashboard_enabled are shared between the activity and
 * its static pager adapter. Back must be pressed twice within three seconds to leave.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.RetrieveUserInformation;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class Home extends DrawerActivity {

	/**
	 * Home toggle in the bottom bar, shown pressed again on every resume so it stays highlighted
	 * while this screen is visible.
	 */
	private static ToggleButton select;
	/**
	 * Set to true only by PromotionalAdapter.getItem when it builds the dashboard page; onResume
	 * and the "resume" sign-in path restore the saved page only when it is true. Being static, it
	 * keeps its value across Home instances in the same process.
	 */
	private static Boolean is_dashboard_enabled = false;
	private ViewPager mPager;
	/**
	 * Written by PromotionalAdapter.getCount with the number of pager entries; screenDisplay hides
	 * the page indicator when it equals 1.
	 */
	private static int count = 0;
	private PromotionalAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	public static final int MULTIPLE_PERMISSIONS = 10;
	/**
	 * Preference key under which the user's mobile phone number is cached, or null when the user
	 * has none.
	 */
	public static final String MOBILE_NUM = "mobile_number";
	private static final String TAG = Home.class.getSimpleName();
	/**
	 * Latest Home instance, used by the tasks and the static adapter for preferences, toasts,
	 * dialogs and resources.
	 */
	public static Context ctx;
	/**
	 * Dashboard fragment created by the adapter; setRetrievedUserInfo forwards to it only once it
	 * exists.
	 */
	private static DashboardScreen dashFrag;
	WebView webView;
	Bundle state;
	/**
	 * Cleared on every pause.
	 */
	public static boolean isHomeServiceCalled = false;
	/**
	 * Sign-in or SSO task currently held by this activity, or null when none is held.
	 */
	private AsyncTask<?, ?, ?> mTask;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		this.isSignedInMenuEnabled=true;
		super.onCreate(savedInstanceState);

		// Restores the API object that onSaveInstanceState serialized, so a recreated activity
		// keeps the signed-in session instead of signing in again.
		if(savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}

		// ctx must be assigned before the UI setup and the tasks below, which all read it.
		ctx = this;
		initialUISetup();
		// Runs after initialUISetup because it looks up the pager and indicator inside the layout
		// that call inflates.
		screenDisplay();
		// Without an API object or token, the sign-in task runs first and its "create" path
		// rebuilds the pager; otherwise permissions are checked and the saved page is restored
		// right away.
		if(AppUtil.sPxAPI == null) {
			mTask = new SignInWithExistingCardTask("create").execute();
		} else if(AppUtil.sPxAPI.getTokenInfo() == null) {
			mTask = new SignInWithExistingCardTask("create").execute();
		} else {
			checkPermission(this);
			// The stored string is parsed as a page index for both the pager and its indicator so
			// the two stay in step; the navigation buttons clear it to null, so no saved page is
			// restored after them.
			if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
				mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
				mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
			}
		}
	}

	private void setRetrievedUserInfo(boolean retrieved) {
		if (dashFrag != null) dashFrag.setRetrievedUserInfo(retrieved);
	}

	/**
	 * When the boudin resource is true, no pager is built and that layout's own buttons are wired
	 * in initialUISetup instead. This can run several times: in onCreate, after sign-in, and once
	 * per already granted permission. Each run creates a new adapter from a newly obtained
	 * TypedArray.
	 */
	private void screenDisplay () {
		boolean boudinapp_home = getResources().getBoolean(R.bool.boudin);
		if(!boudinapp_home) {
			final TypedArray imgs = getResources().obtainTypedArray(R.array.promotional_images);
			createPromotionalPager(this, imgs);
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.setAdapter(mAdapter);
			mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
			mIndicator.setViewPager(mPager);
			if (count == 1) {
				mIndicator.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores a new adapter on the given Home; screenDisplay calls it just before handing mAdapter
	 * to the pager.
	 */
	public static final void createPromotionalPager(final Home home, final TypedArray array) {
		home.mAdapter = new PromotionalAdapter(home.getSupportFragmentManager(), array);
	}

	/**
	 * Inflates home_layout into the base class's frameLayout at index 0, hides the layout's top
	 * bar, sets the title and wires every button. Which optional buttons become visible depends on
	 * boolean resources.
	 */
	public void initialUISetup() {
		LayoutInflater inflater = (LayoutInflater) getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View content_view = inflater.inflate(R.layout.home_layout, null, false);
		RelativeLayout home_topbar = (RelativeLayout) content_view.findViewById(R.id.home_topbar);
		home_topbar.setVisibility(View.GONE);
		titleTextView.setText(strHomeTitle);
		frameLayout.addView(content_view, 0);
		boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);

		if (isBottombarButtonEnabled) {
			LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottombar);
			bottomBar.setVisibility(View.VISIBLE);
		}

		// Takes any saved web view state passed in the launching intent under "loadWebview" and
		// stores it in the base class field.
		if (getIntent().getExtras() != null) {
			webViewState = null;
			Bundle extras = getIntent().getExtras();
			webViewState = extras.getParcelable("loadWebview");
		}

		select = (ToggleButton) findViewById(R.id.homebtn);
		// Home is already showing, so its toggle is held pressed and made unclickable.
		select.setPressed(true);
		select.setClickable(false);

		Button btn = (Button) findViewById(R.id.accountbtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent refresh = new Intent(Home.this, Balance.class);
				// With CLEAR_TOP, an existing instance of the target in this task is brought
				// forward and the activities above it are finished.
				startActivity(refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});

		Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.saveStringToPrefs(ctx, "dash_index", null);
				// locations_tab picks the locations screen: "2" opens the map, "3" the details,
				// and any other value, including null, opens the list.
				String location_pref = AppUtil.getStringToPrefs(Home.this, "locations_tab");
				if ("2".equals(location_pref)) {
					Intent intent = new Intent(Home.this, LocationsMap.class);
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else if ("3".equals(location_pref)) {
					Intent details = new Intent(Home.this, LocationsDetails.class);
					startActivity(details.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				} else {
					Intent list = new Intent(Home.this, LocationsList.class);
					startActivity(list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		});
		// Only one optional button is wired, chosen in this order: third-party SSO, then
		// bottom-bar rewards, then OLO, then the embedded browser. When none of these flags is
		// set, none of these buttons is made visible here.
		Boolean isThirdpartySSOConfiguration = new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));
		if(isThirdpartySSOConfiguration) {
			Button btn1sso = (Button) findViewById(R.id.btnThirdPartySso);
			btn1sso.setVisibility(View.VISIBLE);
			btn1sso.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The SSO screen opens only when validateOloUrl returns true for the
					// configured URLs and client id.
					if (AppUtil.validateOloUrl(Home.this, true,
							getResources().getBoolean(R.bool.is_third_party_sso_enabled),
							getResources().getString(R.string.third_party_sso_loggedin_url),
							getResources().getString(R.string.third_party_sso_non_loggedin_url),
							"null",
							getResources().getString(R.string.third_party_sso_client_id))) {
						Intent intentToOloBrowser = new Intent(Home.this, OloSSO.class);
						intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Home.this.startActivity(intentToOloBrowser);
					}
				}
			});
		} else {
			Button btnrewardyourself = (Button) findViewById(R.id.tgRewardYourself);

			boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled);
			if (isBottombarRewardsButtonEnabled) {
				btnrewardyourself.setVisibility(View.VISIBLE);
				btnrewardyourself.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent rewardYourself = new Intent(Home.this, RewardYourself.class);
						startActivity(rewardYourself.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				});
			} else {
				Button btn3 = (Button) findViewById(R.id.embeddedbrowserbtn);
				Boolean isBrowserEnabled = new Boolean(getResources().getBoolean(R.bool.embedded_browser_enabled));
				//if OLO configuration button is enabled, Enable OLO config button and
				//disable button for loading web view with url configured from the server
				Boolean isOloConfiguration = new Boolean(getResources().getBoolean(R.bool.is_olo_configuration_enabled));
				Button oloButton = (Button) findViewById(R.id.olossobtn);
				if (isOloConfiguration) {
					oloButton.setVisibility(View.VISIBLE);
					oloButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Same check as the third-party button, but with the OLO URLs,
							// redirect URI and client id; the saved page index is cleared only
							// when navigation goes ahead.
							if (AppUtil.validateOloUrl(Home.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
									getResources().getString(R.string.olo_loggedin_url),
									getResources().getString(R.string.olo_non_loggedin_url),
									getResources().getString(R.string.olo_redirect_uri),
									getResources().getString(R.string.olo_sso_client_id))) {
								AppUtil.saveStringToPrefs(ctx, "dash_index", null);
								final Intent intentToOloBrowser = new Intent(Home.this, OloSSO.class);
								intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								Home.this.startActivity(intentToOloBrowser);
							}
						}
					});
				} else if (isBrowserEnabled) {
					btn3.setVisibility(View.VISIBLE);
					btn3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppUtil.saveStringToPrefs(ctx, "dash_index", null);
							URLValidation validate = new URLValidation(Home.this);
							// When multi-SSO is configured, it opens directly and the browser URL
							// is not validated; otherwise the embedded browser opens only if
							// URLValidation accepts its URL.
							if(getResources().getBoolean(R.bool.is_multisso_configured)) {
								final Intent intentToMulti = new Intent(Home.this, MultiSSO.class);
								startActivity(intentToMulti.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							} else if (validate.validateUrl()) {
								final Intent intentToBrowser = new Intent(Home.this, EmbeddedBrowser.class);
								startActivity(intentToBrowser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							}
						}
					});
				}
			}
		}

		// The boudin layout's four buttons start their screens without CLEAR_TOP, unlike the
		// bottom-bar buttons above.
		boolean boudinapp = getResources().getBoolean(R.bool.boudin);
		if (boudinapp) {
			Button site_button = (Button) findViewById(R.id.site_button);
			site_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the site in an external browsing app through an ACTION_VIEW intent
					// instead of an in-app activity.
					Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setData(Uri.parse("http://m.shop.example/"));
					startActivity(browserIntent);
				}
			});
			Button locations_button = (Button) findViewById(R.id.locations_button);
			locations_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent list = new Intent(Home.this, LocationsList.class);
					startActivity(list);
				}
			});
			Button order_button = (Button) findViewById(R.id.order_button);
			order_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent map = new Intent(Home.this, LocationsMap.class);
					startActivity(map);
				}
			});
			Button rewards_button = (Button) findViewById(R.id.rewards_button);
			rewards_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent refresh = new Intent(Home.this, Balance.class);
					startActivity(refresh);
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Stores the API object under the same key onCreate reads back from the saved state.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change, such as a rotation, is answered by locking the screen to
		// portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The user's mobile number is fetched only when the home-screen feature is "qrcode" or
		// "barcode" (any letter case) and mobile numbers are enabled. The dashboard is told to
		// wait until the callback runs.
		if (getResources().getString(R.string.homescreen_button_feature).equalsIgnoreCase("qrcode") ||
				getResources().getString(R.string.homescreen_button_feature).equalsIgnoreCase("barcode")) {
			if (getResources().getBoolean(R.bool.is_mobile_number_enabled)) {
				// Let the dashboard know to wait for the user information
				setRetrievedUserInfo(false);
				new RetrieveUserInformation(this, new RetrieveUserInformation.UserInfoCallback() {
					@Override
					public void onUserInfo(UserInformation userInfo) {
						// A null or empty number is stored as null, so readers of MOBILE_NUM check
						// a single "no number" value.
						if(userInfo.getFields().getMobilePhone() != null &&
								!userInfo.getFields().getMobilePhone().equals("")) {
							AppUtil.saveStringToPrefs(Home.this, MOBILE_NUM, userInfo.getFields().getMobilePhone());
						} else {
							AppUtil.saveStringToPrefs(Home.this, MOBILE_NUM, null);
						}
						// Signal that we got the user info
						setRetrievedUserInfo(true);
					}
				}, false).execute();
			}
		}
		if(mTask instanceof SignInWithExistingCardTask) {
			// A sign-in is already running; its result sets up the pager.
		} else if(AppUtil.sPxAPI == null) {
			// The "resume" variant re-presses the home toggle after sign-in and rebuilds the pager
			// only if the dashboard page exists.
			mTask = new SignInWithExistingCardTask("resume").execute();
		} else if(AppUtil.sPxAPI.getTokenInfo() == null) {
			mTask = new SignInWithExistingCardTask("resume").execute();
		} else {
			select.setPressed(true);
			// The saved page is restored only once the adapter has built a dashboard page.
			if(is_dashboard_enabled == true){
				if(AppUtil.getStringToPrefs(ctx, "dash_index")!=null){
					mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
					mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isHomeServiceCalled = false;
	}

	// Signs in with the stored default card and fetches an SSO token if one is missing.
	private class SignInWithExistingCardTask extends AsyncTask<String, Void, Object> {
		/**
		 * Default card number, read on the UI thread in onPreExecute and then used both for
		 * sign-in and for the SSO token lookup.
		 */
		private String mCardNum;
		private ProgressDialog mProgressDialog;
		/**
		 * "create" or "resume", selecting which UI path onPostExecute takes after a successful
		 * sign-in.
		 */
		private String activityValue;

		public SignInWithExistingCardTask(String strValue) {
			this.activityValue = strValue;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Creates the API object lazily, so from here on sPxAPI is non-null for this task and
			// for onResume's checks.
			if (AppUtil.sPxAPI == null) {
				AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(ctx);
			}

			mCardNum = AppUtil.sPxAPI.getDefaultCardNumber(ctx);
			boolean isConnected= AppUtil.isConnected(ctx);
			// Offline, the task shows a toast and cancels itself; a cancelled AsyncTask ends in
			// onCancelled rather than onPostExecute, which dismisses any dialog and clears mTask.
			if(!isConnected){
				AppUtil.notConnectedToast(ctx);
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(ctx, R.string.loading_title_label, R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			AccountInformation accInfo = null;
			Object output = accInfo;
			try {
				if (!isCancelled()) {
					accInfo = AppUtil.sPxAPI.signInWithExistingCard(ctx, mCardNum);
				}
				output = accInfo;
			} catch (final Exception e) {
				output = e;
			}
			return output;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog= null;
			}
			mTask = null;
		}

		@Override
		protected void onPostExecute(Object obj) {
			super.onPostExecute(obj);

			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if(obj instanceof Exception) {
				// The exception message is mapped to user-facing text before being shown.
				Toast.makeText(ctx, AppUtil.mapError(Home.this, ((Exception)obj).getMessage()), Toast.LENGTH_SHORT).show();
				mTask = null;
			} else {
				final AccountInformation accInfo = (AccountInformation) obj;

				// For a card that is not registered, no pager or page restoration is done.
				if(!accInfo.isRegistered()) {
					mTask = null;
				} else {
					final GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
					gaFields.setUsername(accInfo.getUsername());
					gaFields.setPrintedCardNumber(mCardNum);
					final Resources res = getResources();

					// An SSO token is fetched only when SSO is configured and the database holds
					// no refresh token for this card; that fetch runs while the UI setup below
					// continues.
					if(res.getBoolean(R.bool.is_sso_configured)) {
						final PxDatabase pxDb = new PxDatabase(ctx);
						if(pxDb.getThirdPartyRefreshToken(mCardNum) == null) {
							Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
							if(!isCancelled()) mTask = new SSOLoginTask(gaFields).execute();
							else mTask = null;
						}
					}

					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}

					// Example: started from onCreate, "create" rebuilds the pager and restores
					// dash_index. Started from onResume, "resume" rebuilds only when
					// is_dashboard_enabled is true.
					if(activityValue.equals("create")){
						screenDisplay();
						if(AppUtil.getStringToPrefs(ctx, "dash_index") != null){
							mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
							mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
						}
					} else if(activityValue.equals("resume")){
						select.setPressed(true);
						if(is_dashboard_enabled == true) {
							screenDisplay();
							if(AppUtil.getStringToPrefs(ctx, "dash_index") !=null){
								mPager.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
								mIndicator.setCurrentItem(Integer.parseInt(AppUtil.getStringToPrefs(ctx, "dash_index")));
							}
						}
					}
					mTask = null;
				}
			}
		}
	}

	/**
	 * Signs in through SSO with the card template code matching the selected server, requesting
	 * the "account_read user_read" scopes. Its outcome is not returned; any exception is logged
	 * and the task still finishes normally.
	 */
	private class SSOLoginTask extends AsyncTask<Void,Void,Void> {
		public GuestAuthenticationFields mFields;
		private String mCardTemplateCode;

		public SSOLoginTask(final GuestAuthenticationFields fields) {
			this.mFields = fields;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			final boolean isConnected = AppUtil.isConnected(ctx);
			if(!isConnected) {
				AppUtil.notConnectedToast(ctx);
				cancel(true);
			} else {
				final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
				// The server URL comes from the "server_key" preference, falling back to
				// server_selection_default.
				String server_selection_url = sharedPref.getString("server_key", ctx.getString(R.string.server_selection_default));;
				final String[] cardCode = ctx.getResources().getStringArray(R.array.card_template_code);
				final String[] serverUrls = ctx.getResources().getStringArray(R.array.server_url);
				// The matching index in server_url picks the same index in card_template_code. For
				// example, if the URL equals serverUrls[1], cardCode[1] is used. When none of the
				// first three entries match, mCardTemplateCode stays null.
				if ( server_selection_url.equals(serverUrls[0])) {
					this.mCardTemplateCode = cardCode[0];
				} else if ( server_selection_url.equals(serverUrls[1])) {
					this.mCardTemplateCode = cardCode[1];
				} else if(server_selection_url.equals(serverUrls[2])) {
					this.mCardTemplateCode = cardCode[2];
				}
			}
		}

		@Override
		protected Void doInBackground(Void... parms) {
			try {
				AppUtil.sPxAPI.signInSSO(ctx, mCardTemplateCode, this.mFields, 
					ctx.getString(R.string.sso_client_id), ctx.getString(R.string.sso_client_secret), "account_read user_read");
			} catch(final Exception e) {
				// Failing to get the SSO token here is only logged
				Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mTask = null;
		}
	}

	// Helper class for our promotional image viewing
	public static class PromotionalFragment extends Fragment {
		/**
		 * Set by newInstance through setDrawable and shown center-cropped when the view is
		 * created.
		 */
		private Drawable mDrawable;

		public static PromotionalFragment newInstance(final Drawable drawable) {
			final PromotionalFragment f = new PromotionalFragment();
			f.setDrawable(drawable);

			return f;
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.promotional_fragment, container, false);
			final ImageView iv = (ImageView) v.findViewById(R.id.promotional_picture);

			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setImageDrawable(mDrawable);

			return v;
		}

		public void setDrawable(final Drawable drawable) {
			mDrawable = drawable;
		}
	}

	/**
	 * Maps each entry of the promotional TypedArray to a page, in array order.
	 */
	public static class PromotionalAdapter extends FragmentPagerAdapter {
		private final TypedArray mPictures;

		public PromotionalAdapter(final FragmentManager fm, final TypedArray array) {
			super(fm);
			mPictures = array;
		}

		@Override
		public Fragment getItem(final int position) {
			final Fragment f;
			try {
				// Example: with three entries where index 2 throws NotFoundException, pages 0 and
				// 1 show images and page 2 is the dashboard, with "curr_item" saved as "2".
				f = PromotionalFragment.newInstance(mPictures.getDrawable(position));
			} catch(final Resources.NotFoundException e) {
				// A non-drawable entry marks the dashboard page
				is_dashboard_enabled = true;
				AppUtil.saveStringToPrefs(ctx, "curr_item", String.valueOf(position));
				dashFrag = new DashboardScreen();
				return dashFrag;
			}
			return f;
		}

		@Override
		public int getCount() {
			// Also records the length in the static count that screenDisplay reads.
			count = mPictures.length();
			return mPictures.length();
		}
	}

	/**
	 * For each of the two location permissions, a granted one sets "locationalreadygranted" and
	 * calls screenDisplay, so the pager can be rebuilt twice. Missing ones are requested together
	 * in one call. Returns true only when nothing needs to be requested.
	 */
	private boolean checkPermission(Activity act) {
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p : permissions) {
			int result = ContextCompat.checkSelfPermission(act, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			} else {
				AppUtil.saveBoolToPrefs(getApplicationContext(), "locationalreadygranted",true);
				screenDisplay();
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(act, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MULTIPLE_PERMISSIONS: {
				// Only the first result is examined. For example, requesting coarse and fine with
				// results [GRANTED, DENIED] stores "locationgranted" as true.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					AppUtil.saveBoolToPrefs(getApplicationContext(), "locationgranted", true);
				} else {
					AppUtil.saveBoolToPrefs(getApplicationContext(), "locationgranted", false);
				}
				return;
			}
		}
	}

	/**
	 * True during the three seconds after a first back press; a second press in that window leaves
	 * the app.
	 */
	boolean exit = false;
	String[] permissions= new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// On API 16 and later, finishAffinity closes this task's activities. Older versions launch
		// the home screen in a cleared task and finish this activity.
		if (exit) {
			currentPosition = -1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				finishAffinity();
			} else {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(startMain);
				finish();
			}
		} else {
			Toast.makeText(this, "Tap again to exit.", Toast.LENGTH_SHORT).show();
			exit = true;
			// The Handler is created on the UI thread, so the reset runs there 3000 ms later and
			// disarms exit.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 3 * 1000);
		}
	}
}
