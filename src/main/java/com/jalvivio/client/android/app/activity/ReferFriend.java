/*
 * Runs a refer-a-friend screen that sends a server-issued referral link by SMS, by Facebook share,
 * as a Twitter status, or as a referral e-mail sent by the server. Each channel button first
 * checks connectivity. ReferralLinkTask then fetches the link into str_url, and callReferral hands
 * it to the SMS intent, the share dialog or the Twitter login-and-tweet chain. E-mail recipients
 * come from bottom sheets, either typed in or picked from contacts. They are kept both in the
 * emails list and as a string set under "emails" in the private "mypref" preferences, and
 * ReferralAccountTask sends them. Twitter login carries a static request token from
 * PostTask_loggedIn through WebViewActivity to onActivityResult, which stores the access token in
 * a second preference file that updateTwitterStatus reads.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.bottomsheet.BottomSheet;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * 
 * ReferFriend Class is used to show the Refer a Friend Screen
 * 
 * 
 */

@SuppressWarnings("deprecation")
public class ReferFriend extends DrawerActivity implements OnClickListener {
	/**
	 * Key of the referral link in the JSON object returned by the referral API call;
	 * ReferralLinkTask copies that value into str_url.
	 */
	private static final String TAG_URL = "url";
	Dialog auth_dialog;
	WebView web;
	String oauth_url, oauth_verifier, profile_url;

	/**
	 * Static, so the client built in loginToTwitter and the token fetched by PostTask_loggedIn
	 * outlive this instance; onActivityResult and onCreate read them again for the OAuth exchange.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	private View shareLayout;

	/**
	 * Set to this activity in onCreate; the click handlers pass it to the connectivity check and
	 * the offline toast.
	 */
	private static Context ctx;

	private AlertDialog tweetAlert;
	BottomSheet sheet;
	EditText tweet_text;
	private ProgressDialog pDialog;
	Button post_tweet;
	Button btn_chat;
	Button btn_email;
	Button btn_twitlogin;
	EditText mShareEditText;
	private TextView userName;
	private View loginLayout;
	private ListView mList;
	private ListAdapter adapter;
	AlertDialog.Builder tDialog;

	/**
	 * Holds the screen's own state: the "emails" recipient set and the "Custom_msg" text. Twitter
	 * credentials live separately in mSharedPreferences.
	 */
	private static SharedPreferences sharedpreferences;
	public static final String mypreference = "mypref";

	/**
	 * Preference file and keys for Twitter login state; saveTwitterInfo writes all four keys in
	 * one commit, and updateTwitterStatus reads the token and secret back.
	 */
	private static final String PREF_NAME = "sample_twitter_pref";
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String PREF_KEY_TWITTER_LOGIN = "is_twitter_loggedin";
	private static final String PREF_USER_NAME = "twitter_user_name";
	private CallbackManager callbackManager;
	FacebookSdk facebook;
	private ShareDialog shareDialog;
	public static final String str_custom_msg = "";
	private boolean canPresentShareDialog;
	/**
	 * Request codes: 1 and 100 tell the contact-pick result apart from the WebView login result in
	 * onActivityResult, and 10 identifies the contacts permission request.
	 */
	private static final int REQUEST_CODE_PICK_CONTACTS = 1;
    MenuItem item;
	/**
	 * Assigned only in onCreate, when the consumer key and secret are both non-empty;
	 * loginToTwitter, saveTwitterInfo and updateTwitterStatus all read it.
	 */
	private static SharedPreferences mSharedPreferences;
	public static final int WEBVIEW_REQUEST_CODE = 100;
	static String[] contactpermissions = { Manifest.permission.READ_CONTACTS };
	public static final int CONTACT_PERMISSIONS = 10;
	AccessToken accessToken;
	private ArrayList<ListItem> nListItems;
	/**
	 * Referral link from the last successful ReferralLinkTask. The SMS body, the tweet text and
	 * the share dialog all embed it, so those steps run only after that task.
	 */
	String str_url;
	private String consumerKey = null;
	private String consumerSecret = null;
	private String callbackUrl = null;
	/**
	 * Name of the callback query parameter or result extra that carries the OAuth verifier, loaded
	 * from resources in initTwitterConfigs.
	 */
	private String oAuthVerifier = null;
	String FILENAME = "AndroidSSO_data";
	Menu short_menu,long_menu;
	String emailAddress = "";
	String emailContact;
	// Editors
	EditText editText_add_emails;
	String[] mStringArray;
	String str;
	String[] stockArr;
	String tweetText;
	String pnumber;
	Dialog listDialog;
    EditText edit_emails;
    EditText edit_add_emails;
	ArrayList<String> contactlist = new ArrayList<String>();
	String result,username;
	/**
	 * Message sent with referral e-mails. It starts as a resource string and is replaced when the
	 * user saves a customized message.
	 */
	String send_referral_cust_msg;
	List<String> lists;
	/**
	 * In-memory recipients. Every add rewrites the "emails" preference from this whole list, and
	 * RemoveSharedPreferences clears both together.
	 */
	public List<String> emails = new ArrayList<String>();
	/**
	 * Facebook action to run next; handlePendingAction resets it to NONE before running it.
	 */
	private PendingAction pendingAction = PendingAction.NONE;
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebookdemo:PendingAction";
	ArrayAdapter<String> itemAdapter;
	/**
	 * Snapshot of the stored recipients taken by getEmails before the preference is cleared;
	 * ReferralAccountTask sends this list.
	 */
	ArrayList<String> listemails;

	/**
	 * Only POST_STATUS_UPDATE leads to work in handlePendingAction; NONE and POST_PHOTO do
	 * nothing.
	 */
	private enum PendingAction {
		NONE, POST_PHOTO, POST_STATUS_UPDATE
	}

	/**
	 * Called when the ReferFriend Activity is created
	 * 
	 * @param savedInstanceState
	 *            : saved state of the activity
	 */

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The SDK must be initialized and the callback manager created before the ShareDialog
		// below registers shareCallback with that manager.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		// Loads the Twitter keys, callback URL and verifier parameter name first, because the
		// emptiness check and the callback URI test further down depend on them.
		initTwitterConfigs();
		if (savedInstanceState != null) {
			// valueOf throws when the key is absent (null name) or holds an unknown name; the
			// catch only logs, so pendingAction stays NONE.
			try {
				String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
				pendingAction = PendingAction.valueOf(name);
			} catch (Exception e) {
				Log.e("ReferFriend-Exception", e + "");
			}
		}
		
		// Restores the API object that onSaveInstanceState stored, so the referral tasks still
		// have a client after the activity is recreated.
		if(savedInstanceState!=null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);
		// Lifts every StrictMode thread check, so the OAuth token exchange and showUser calls that
		// onCreate makes on the main thread run without a StrictMode penalty.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.referral_main, null, false);

		// Adding it to drawer layout
		frameLayout.addView(contentView, 0);

		// getting title from intent
		Intent intent = getIntent();
		titleTextView.setText(intent.getStringExtra("title"));

		ctx = this;

		loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		shareLayout = (LinearLayout) findViewById(R.id.share_layout);
		mShareEditText = (EditText) findViewById(R.id.share_text);
		userName = (TextView) findViewById(R.id.user_name);
		sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
		this.btnFbLogin = (Button) findViewById(R.id.btn_fblogin);

		btn_chat = (Button) findViewById(R.id.btn_chat);
		btn_email = (Button) findViewById(R.id.btn_email);
		btn_twitlogin = (Button) findViewById(R.id.btn_twitlogin);
        
		send_referral_cust_msg = getResources().getString(R.string.custom_refer_message_mail);
		
		// custom dialog
		listDialog = new Dialog(this);

		// SMS path: "pressed" is set to true before the permission check, which then fetches the
		// referral link and opens the SMS app instead of the contact picker.
		this.btn_chat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				} else {
					AppUtil.saveBoolToPrefs(getApplicationContext(), "pressed", true);
					checkcontactPermission(ReferFriend.this);
				}

			}
		});

		this.btn_email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				} else {
					// The long sheet, with send and list options, appears only once a recipient
					// set is stored; otherwise the short sheet offers only ways to add recipients.
					if (sharedpreferences.contains("emails")) {
						show_long_menu();

					} else {
						show_short_menu();
					}
				}

			}
		});
		// Both social buttons fetch a fresh referral link first; on success ReferralLinkTask calls
		// callReferral with the same tag given here.
		this.btn_twitlogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				} else {
					new ReferralLinkTask("twitter").execute();
				}

			}
		});
		this.btnFbLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!AppUtil.isConnected(ctx)) {
					AppUtil.notConnectedToast(ctx);
				} else {
					new ReferralLinkTask("fb").execute();
				}

			}
		});
		// These two buttons route to the empty onClick below, so tapping them has no effect.
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		// When either Twitter credential resource is empty, only a toast is shown. The Twitter
		// preference file, the share-capability flag and the recipient reset below are all
		// skipped.
		if (!TextUtils.isEmpty(consumerKey) && !TextUtils.isEmpty(consumerSecret)) {
			// check if user already logged in
			mSharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
			boolean isLoggedIn = mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);

			// A stored login hides both layouts; a later tweet then goes straight to the dialog
			// through loginToTwitter.
			if (isLoggedIn) {
				loginLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				String username = mSharedPreferences.getString(PREF_USER_NAME, "");

				userName.setVisibility(View.GONE);
			} else {
				loginLayout.setVisibility(View.GONE);
				shareLayout.setVisibility(View.GONE);
				Uri uri = getIntent().getData();
				// Handles a launch whose data URI starts with the callback URL. The verifier is
				// exchanged for an access token, the credentials are saved and the share layout is
				// shown; any failure is swallowed and both layouts stay hidden.
				if (uri != null && uri.toString().startsWith(callbackUrl)) {
					String verifier = uri.getQueryParameter(oAuthVerifier);

					try {
						AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);

						long userID = accessToken.getUserId();
						twitter4j.User user = twitter.showUser(userID);
						String username = user.getName();

						// Shared Preferences
						saveTwitterInfo(accessToken);
						loginLayout.setVisibility(View.GONE);
						shareLayout.setVisibility(View.VISIBLE);

					} catch (Exception e) {
					}
				}

			}
			// Cached for postStatusUpdate, which skips the ShareApi route when the dialog can be
			// shown.
			canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
			// A new instance starts with no recipients: any set left in preferences from an
			// earlier visit is removed together with the in-memory list.
			if (emails != null && sharedpreferences.contains("emails")) {
				RemoveSharedPreferences();
			}
		} else {
			Toast.makeText(ReferFriend.this, "Twitter key and secret not configured", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Action for Bottom sheet
	 */
	private void show_long_menu() {

		// Each call builds and shows a new sheet and overwrites sheet and long_menu; the dialog
		// handlers below end by calling this method again to bring the sheet back.
		sheet = new BottomSheet.Builder(this).sheet(R.menu.long_bottom_sheet).show();

		long_menu = sheet.getMenu();
		// Colours the first item's title with the clear-recipients colour and the rest with the
		// popup text colour. The handler registrations also sit inside this loop and repeat on
		// every pass; each setter replaces the earlier listener, leaving one per item. The sheet
		// must hold at least six items, or getItem fails.
		for (int i = 0; i < long_menu.size(); i++) {
			item = long_menu.getItem(i);
			SpannableString s = new SpannableString(item.getTitle());
			if (i == 0) {
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.clear_recipients_color)), 0, s.length(),
						0);
				item.setTitle(s);
			} else {
				s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.poptextcolor)), 0, s.length(), 0);
				item.setTitle(s);
			}

			// Item 0 clears the stored recipients and falls back to the short sheet; with no
			// stored set it only closes the short menu.
			long_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// short_menu is closed even though this handler belongs to the long sheet. It
					// is skipped if the short menu was never created.
					if (short_menu != null) {
						short_menu.close();
					}
					if (sharedpreferences.contains("emails")) {
						RemoveSharedPreferences();
						show_short_menu();
					}
					return true;
				}
			});

			// Item 1 sends. Offline it shows a toast; otherwise referralEmail snapshots and clears
			// the recipients and starts ReferralAccountTask. The final removal clears stored
			// recipients even when the device was offline.
			long_menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (short_menu != null) short_menu.close();
					if (!AppUtil.isConnected(ctx)) {
						AppUtil.notConnectedToast(ctx);
					}
					else {
						if (short_menu != null) short_menu.close();
						referralEmail();
					}
					if (sharedpreferences.contains("emails")) {
						RemoveSharedPreferences();
					}
					return true;
				}
			});

			// Item 2 edits the e-mail message; the text is saved both to the field the send task
			// uses and to "Custom_msg", so the dialog can prefill it next time.
			long_menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (short_menu != null) short_menu.close();
					showInputDialog_customize();
					return true;
				}

				private void showInputDialog_customize() {

					LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
					View promptView = layoutInflater.inflate(R.layout.mail_cutomize_message, null);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							new ContextThemeWrapper(ReferFriend.this, android.R.style.Theme_DeviceDefault));
					alertDialogBuilder.setView(promptView);
					alertDialogBuilder.setCancelable(false);
					final EditText edit_edit_custommsg = (EditText) promptView.findViewById(R.id.edit_custommsg);
					if (sharedpreferences.contains("Custom_msg")) {
						edit_edit_custommsg.setText(sharedpreferences.getString("Custom_msg", null));
					}
					final AlertDialog alert = alertDialogBuilder.create();
					alert.show();
					Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);
					btnAdd.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String edit_customvalue = edit_edit_custommsg.getText().toString();
							// Saving an empty text is allowed and makes the message sent with the
							// e-mail empty.
							send_referral_cust_msg = edit_edit_custommsg.getText().toString();
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("Custom_msg", edit_customvalue);
							editor.commit();
							hideKeyboard();
							alert.cancel();
							if (short_menu != null) short_menu.close();
							// Both buttons of this dialog end by opening a fresh long sheet.
							show_long_menu();
						}
					});
					Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
					btnCancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							hideKeyboard();
							alert.cancel();
							if (short_menu != null) short_menu.close();
							show_long_menu();

						}
					});

				}

			});
			// Item 3 adds recipients from contacts; "pressed" is set to false first, so the
			// permission check opens the contact picker rather than the SMS path.
			long_menu.getItem(3).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					AppUtil.saveBoolToPrefs(getApplicationContext(), "pressed", false);
					checkcontactPermission(ReferFriend.this);

					return true;
				}
			});
			long_menu.getItem(4).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (short_menu != null) short_menu.close();
					showInputDialog_addmore();
					return true;
				}

				private void showInputDialog_addmore() {
					LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
					View promptView = layoutInflater.inflate(R.layout.mail_add_recipients, null);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							new ContextThemeWrapper(ReferFriend.this, android.R.style.Theme_DeviceDefault));
					alertDialogBuilder.setView(promptView);
					alertDialogBuilder.setCancelable(false);

					// setup a dialog window

					final AlertDialog alert = alertDialogBuilder.create();
					alert.show();

					editText_add_emails = (EditText) promptView.findViewById(R.id.add_emails);

					final Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);

					// Add starts disabled, and the watcher enables it only while the trimmed text
					// is non-empty, so a blank entry never reaches validation.
					btnAdd.setEnabled(false);

					editText_add_emails.addTextChangedListener(new TextWatcher() {
						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						public void onTextChanged(CharSequence s, int start, int before, int count) {
							if (s.toString().trim().length() > 0) {
								btnAdd.setEnabled(true);
							} else {
								btnAdd.setEnabled(false);
							}
						}
					});

					btnAdd.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (short_menu != null) short_menu.close();
							String email = editText_add_emails.getText().toString().trim();
							// The trimmed text must pass isValidEmail; an invalid entry shows a
							// toast and leaves the dialog open for correction.
							if (isValidEmail(email)) {
								saveMails(editText_add_emails.getText().toString().trim());
								hideKeyboard();
								alert.cancel();
							} else {
								Toast.makeText(v.getContext(),
										getResources().getString(R.string.email_validation_text), Toast.LENGTH_SHORT)
										.show();
							}

						}

						// Appends to the list, then rewrites the whole preference set from it. The
						// HashSet drops duplicates, so an address typed twice is stored once while
						// the list holds two copies. commit writes synchronously, so contains
						// normally sees the key and the long sheet opens.
						private void saveMails(String editTextValue) {

							emails.add(editTextValue);

							SharedPreferences.Editor editor = sharedpreferences.edit();

							Set<String> set = new HashSet<String>();
							set.addAll(emails);
							editor.putStringSet("emails", set);
							editor.commit();
							if (sharedpreferences.contains("emails")) {
								show_long_menu();
							} else {
								show_short_menu();
							}

							Set<String> Getemails = sharedpreferences.getStringSet("emails", null);
						}
					});
					Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
					btnCancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							hideKeyboard();
							alert.cancel();
							if (short_menu != null) short_menu.close();
							show_long_menu();

						}
					});
				}

			});
			// Item 5 shows the stored recipients; any exception while building the dialog is
			// caught and ignored by this handler.
			long_menu.getItem(5).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (short_menu != null) short_menu.close();
					try {
						showInputDialog_List();
					} catch (Exception e) {

					}
					return true;
				}

				private void showInputDialog_List() {

					LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
					View promptView = layoutInflater.inflate(R.layout.mail_list_dialog, null);
					final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							new ContextThemeWrapper(ReferFriend.this, android.R.style.Theme_DeviceDefault));
					alertDialogBuilder.setView(promptView);
					alertDialogBuilder.setCancelable(false);

					// setup a dialog window

					final AlertDialog alert = alertDialogBuilder.create();
					alert.show();

					mList = (ListView) promptView.findViewById(R.id.listview);

					nListItems = new ArrayList<ListItem>();

					// The list follows the stored set's iteration order, which has no defined
					// relation to the order of entry.
					Set<String> getset = sharedpreferences.getStringSet("emails", null);

					for (String str : getset) {
						nListItems.add(new ListItem(str));
					}
					adapter = new ListAdapter(getApplicationContext(), nListItems);

					mList.setAdapter(adapter);

					Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
					btnCancel.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							alert.cancel();
							if (short_menu != null) short_menu.close();
							show_long_menu();

						}
					});

				}

			});

		}

	}

	/**
	 * Action for Bottom sheet
	 */
	private void show_short_menu() {

		// Short sheet, used while no recipients are stored: every item gets the same colour, item
		// 0 picks from contacts and item 1 takes a typed address.
		sheet = new BottomSheet.Builder(this).sheet(R.menu.short_bottom_sheet).show();

		short_menu = sheet.getMenu();
		for (int i = 0; i < short_menu.size(); i++) {
			MenuItem item = short_menu.getItem(i);
			SpannableString s = new SpannableString(item.getTitle());
			s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.poptextcolor)), 0, s.length(), 0);
			item.setTitle(s);
		}

		short_menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// As in the long sheet, "pressed" must be false before the permission check so
				// that it leads to the contact picker.
				AppUtil.saveBoolToPrefs(getApplicationContext(), "pressed", false);
				checkcontactPermission(ReferFriend.this);
				short_menu.close();
				

				return true;
			}

		});
		short_menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The dialog opens before the sheet closes. Its add logic matches the long sheet's
				// version, except that Cancel reopens the short sheet.
				showInputDialog_addmore();
				short_menu.close();
				return true;
			}

			private void showInputDialog_addmore() {
				
				LayoutInflater layoutInflater = LayoutInflater.from(ReferFriend.this);
				View promptView = layoutInflater.inflate(R.layout.mail_add_recipients, null);
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						new ContextThemeWrapper(ReferFriend.this, android.R.style.Theme_DeviceDefault));
				alertDialogBuilder.setView(promptView);
				alertDialogBuilder.setCancelable(false);

				// setup a dialog window

				final AlertDialog alert = alertDialogBuilder.create();
				alert.show();

				editText_add_emails = (EditText) promptView.findViewById(R.id.add_emails);

				final Button btnAdd = (Button) promptView.findViewById(R.id.btn_yes);

				btnAdd.setEnabled(false);

				editText_add_emails.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {
						if (s.toString().trim().length() > 0) {
							btnAdd.setEnabled(true);
						} else {
							btnAdd.setEnabled(false);
						}
					}
				});

				btnAdd.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String email = editText_add_emails.getText().toString().trim();
						if (isValidEmail(email)) {
							saveMails(editText_add_emails.getText().toString().trim());
							hideKeyboard();
							alert.cancel();
						} else {
							Toast.makeText(v.getContext(), getResources().getString(R.string.email_validation_text),
									Toast.LENGTH_SHORT).show();
						}

					}

					// After the first valid address the key exists, so this moves the user to the
					// long sheet with its send and list options.
					private void saveMails(String editTextValue) {

						emails.add(editTextValue);

						SharedPreferences.Editor editor = sharedpreferences.edit();

						Set<String> set = new HashSet<String>();
						set.addAll(emails);
						editor.putStringSet("emails", set);
						editor.commit();
						if (sharedpreferences.contains("emails")) {
							show_long_menu();
						} else {
							show_short_menu();
						}

						Set<String> Getemails = sharedpreferences.getStringSet("emails", null);
					}
				});
				Button btnCancel = (Button) promptView.findViewById(R.id.btn_no);
				btnCancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						hideKeyboard();
						alert.cancel();
						show_short_menu();

					}
				});

			}

		});

	}

	/**
	 * Precondition: the "emails" key must be present, because a missing key yields null and the
	 * ArrayList copy constructor throws on null.
	 */
	private void getEmails() {
		Set<String> getemails = sharedpreferences.getStringSet("emails", null);

		listemails = new ArrayList<String>(getemails);
	}

	/**
	 * Referral for SMS
	 */
	private void referralSMS() {
		try{
		// Opens the default messaging app through an sms: URI, with the chat message and link
		// passed as the sms_body extra. When no app handles it, startActivity throws and the toast
		// explains this.
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", getResources().getString(R.string.custom_refer_message_chat) + "\n" + str_url);
		startActivity(smsIntent);
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.messanger_no_default_apps), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Referral for Email
	 */

	private void referralEmail() {

		// Order matters: the snapshot must be taken before RemoveSharedPreferences deletes the
		// key, since ReferralAccountTask later sends listemails.
		getEmails();

		if (sharedpreferences.contains("emails")) {

			RemoveSharedPreferences();
		}
		if (short_menu != null) short_menu.close();

		new ReferralAccountTask().execute();

	}

	/**
	 * Referral for FB
	 */
	private void referralFB() {

		onClickPostStatusUpdate();

	}

	/**
	 * Referral For Twitter
	 */
	private void referralTwitter() {

		new PostTweeter().execute();
	}

	/**
	 * Call Referral Process
	 */
	private void callReferral(String value) {

		// The == tests compare references. They match because every caller passes one of these
		// string literals, and equal literals share one interned instance; any other value does
		// nothing.
		if (value == "sms") {

			referralSMS();

		} else if (value == "fb") {
			referralFB();

		} else if (value == "twitter") {

			referralTwitter();

		}

	}

	private void onClickPostStatusUpdate() {
		performPublish(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog);
	}

	/**
	 * True only when a current Facebook token exists and includes publish_actions;
	 * postStatusUpdate needs this for the ShareApi route.
	 */
	private boolean hasPublishPermission() {
		com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		// Only POST_STATUS_UPDATE does any work; the other cases leave pendingAction at NONE.
		switch (previouslyPendingAction) {
		case NONE:

			break;
		case POST_PHOTO:
			break;
		case POST_STATUS_UPDATE:
			postStatusUpdate();
			break;
		}
	}

	/**
	 * The fixed linkContent is used only by the ShareApi route, taken when the share dialog is
	 * unavailable and the profile has publish permission; with neither, the action stays pending.
	 * The referral dialog below is shown whenever ShareDialog.canShow allows it, whatever the
	 * first branch chose.
	 */
	private void postStatusUpdate() {
		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentTitle("Hello Facebook")
				.setContentDescription("The 'Hello Facebook' sample  showcases simple Facebook integration")
				.setContentUrl(Uri.parse("http://developers.facebook.com/docs/android")).build();
		if (canPresentShareDialog) {
		} else if (profile != null && hasPublishPermission()) {
			ShareApi.share(linkContent, shareCallback);
		} else {
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
		if (ShareDialog.canShow(ShareLinkContent.class)) {

			// Spaces in the link become hyphens for the URL (for example "a b" becomes "a-b"),
			// while the description keeps the raw link.
			String eventUrl = str_url.replaceAll(" ", "-");
			String content_title = getResources().getString(R.string.app_name);
			ShareLinkContent adShareContent = new ShareLinkContent.Builder().setContentTitle(content_title)
					.setContentDescription(str_url).setContentUrl(Uri.parse(eventUrl)).build();
			shareDialog.show(adShareContent);
		}

	}

	/**
	 * Both branches do the same thing: the action runs when a Facebook token exists or when
	 * allowNoToken is true. With neither, nothing happens and pendingAction is unchanged.
	 */
	private void performPublish(PendingAction action, boolean allowNoToken) {
		com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			pendingAction = action;
			handlePendingAction();
		} else if (allowNoToken) {
			pendingAction = action;
			handlePendingAction();
		}
	}

	/**
	 * Registered with shareDialog in onCreate and also passed to ShareApi.share; dialog results
	 * reach it through callbackManager in onActivityResult.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.d("HelloFacebook", "Canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
			String alertMessage = error.getMessage();

			Toast.makeText(ReferFriend.this, alertMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			// Only a result with a post id gets a toast, and both outcomes of the
			// installed-package lookup show the same share_post message.
			if (result.getPostId() != null) {

				try {
					getPackageManager().getApplicationInfo("com.facebook.katana", 0);
					String share1_post = getResources().getString(R.string.share_post);
					Toast.makeText(ReferFriend.this, share1_post, Toast.LENGTH_SHORT).show();

				} catch (PackageManager.NameNotFoundException e) {

					if (result.getPostId() != null) {
						String share_post = getResources().getString(R.string.share_post);

						Toast.makeText(ReferFriend.this, share_post, Toast.LENGTH_SHORT).show();
					}
				}

			}
		}
	};

	/**
	 * onClick Event on View(Button)
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
	}

	/**
	 * Builds the tweet dialog prefilled with the tweet message, a comma and newline, then str_url.
	 * Post runs updateTwitterStatus only for non-blank text, and the dialog stays open until that
	 * task succeeds or Cancel is pressed.
	 */
	private void callTweet() {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.tweet_dialog, null);
		tDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
		tDialog.setView(promptView);
		tDialog.setCancelable(false);
		tweetAlert = tDialog.create();

		tweet_text = (EditText) promptView.findViewById(R.id.share_text);
		// The new EditText is not yet focused, so this hides any keyboard still open for the view
		// that currently has focus.
		if (!tweet_text.isFocused()) {
			hideKeyboard();
		}
		tweet_text.setText(getResources().getString(R.string.custom_refer_message_tweet) + ", \n" + str_url);

		post_tweet = (Button) promptView.findViewById(R.id.post_tweet);
		post_tweet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				String status = tweet_text.getText().toString();
				if (status.trim().length() > 0) {
					new updateTwitterStatus().execute(status);
				}

			}
		});

		tweetAlert.show();
		Button cancel_btn = (Button) promptView.findViewById(R.id.tweet_diolog_button1);
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tweetAlert.cancel();
			}
		});

	}

	/**
	 * Saving user information, after user is authenticated for the first time.
	 * You don't need to show user to login, until user has a valid access toen
	 */
	private void saveTwitterInfo(AccessToken accessToken) {
		// Makes a showUser network call for the display name before writing. If it fails nothing
		// is stored, so the login flag stays false and the next tweet attempt starts the login
		// again.
		long userID = accessToken.getUserId();
		User user;
		try {
			user = twitter.showUser(userID);

			String username = user.getName();

			SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
			e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
			e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
			e.putString(PREF_USER_NAME, username);
			e.commit();
		} catch (TwitterException e1) {
			e1.printStackTrace();
		}

	}

	private void initTwitterConfigs() {
		consumerKey = getString(R.string.twitter_consumer_key);
		consumerSecret = getString(R.string.twitter_consumer_secret);
		callbackUrl = getString(R.string.twitter_callback);
		oAuthVerifier = getString(R.string.twitter_oauth_verifier);
	}

	/**
	 * Function to login twitter
	 */
	private void loginToTwitter() {
		// Check if already logged in
		boolean isLoggedIn = mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
		// Not logged in: builds the static client from the consumer credentials and starts
		// PostTask_loggedIn, which fetches the request token and opens WebViewActivity; the tweet
		// dialog opens later from onActivityResult. The progress dialog here is dismissed right
		// after the client is built.
		if (!isLoggedIn) {
			progress = new ProgressDialog(this);
			progress.setMessage("Loading.......");
			progress.show();
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			twitter = factory.getInstance();
			progress.dismiss();

			new PostTask_loggedIn().execute("");

		} else {
			// Logged in: updateTwitterStatus builds its client from the stored token, so the
			// dialog can open directly.
			loginLayout.setVisibility(View.GONE);
			shareLayout.setVisibility(View.GONE);
			callTweet();
		}

	}

	/**
	 * After taking call back from twitter already logged in then posting the status;
	 * also stores the e-mail addresses picked from the contacts
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A WebView result that returns no intent is skipped here. requestToken must have been
		// set earlier by PostTask_loggedIn.
		if (requestCode == WEBVIEW_REQUEST_CODE && data != null) {

			// The verifier comes back in the result extras under the oAuthVerifier name. The token
			// exchange and saveTwitterInfo's showUser call are network calls, so they run in an
			// AsyncTask, and the tweet dialog opens only if both succeed.
			final String verifier = data.getExtras().getString(oAuthVerifier);
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
						saveTwitterInfo(accessToken);
						return true;
					} catch (TwitterException e) {
						e.printStackTrace();
						return false;
					}
				}

				@Override
				protected void onPostExecute(Boolean ok) {
					if (ok) {
						callTweet();
					}
				}
			}.execute();
		} else if (requestCode == REQUEST_CODE_PICK_CONTACTS) {
			// Reads the picked contact e-mail row; the first query only checks that the URI yields
			// a row before the second query walks it.
			if (resultCode == Activity.RESULT_OK) {
				Uri uriContact = data.getData();

				Cursor c = getContentResolver().query(uriContact, null, null, null, null);
				if (c.moveToFirst()) {

					uriContact = data.getData();

					Cursor emails = getContentResolver().query(uriContact, null, null, null, null);
					while (emails.moveToNext()) {

						// Each row adds its address to the list, rewrites the stored set and opens
						// the long sheet, so after a pick the user lands on the sheet with send
						// options.
						emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

						ReferFriend.this.emails.add(emailAddress);

						SharedPreferences.Editor editor = sharedpreferences.edit();

						Set<String> set = new HashSet<String>();
						set.addAll(ReferFriend.this.emails);
						editor.putStringSet("emails", set);
						editor.commit();
						if (sharedpreferences.contains("emails")) {
							show_long_menu();
						} else {
							show_short_menu();
						}

						Set<String> Getemails = sharedpreferences.getStringSet("emails", null);

					}

				}

			}

		}
		// Runs for every request code, so Facebook share results reach shareCallback through
		// callbackManager.
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the ReferFriend Activity is stopped
	 */

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Called when the device back button is pressed
	 */

	@Override
	public void onBackPressed() {

		// Sets the inherited currentPosition to -1 before handing the back press to DrawerActivity
		// and finishing.
		currentPosition = -1;
		super.onBackPressed();
		finish();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Pairs with the restore in onCreate: the shared API object is stored so that a recreated
		// activity can put it back into AppUtil.sPxAPI.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
		super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Called when the ReferFriend Activity is resumed
	 */

	@Override
	protected void onResume() {
		
		super.onResume();

	}

	/** Facebook Login */
    Button btnFbLogin;
    Button btnPostToWall;
    Button btnShowAccessTokens;

    Button btnFbGetProfile;
    
	ProgressDialog progress;

    /**
     * To check valid email id
     */
	private boolean isValidEmail(String email) {
		// The local part is letters, digits, underscore, hyphen or plus, optionally followed by
		// dot-separated parts that drop the plus. After @, hyphens may appear only in the first
		// domain label, and the last label must be two or more letters. A domain with no dot, or
		// ending in a single letter such as ".c", fails.
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Matcher matcher;
		Pattern pattern;
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Remove SharedPreferences
	 */
	private void RemoveSharedPreferences() {
		// Removes the stored set and clears the in-memory list together, so the next add starts
		// from an empty list and old addresses are not written back.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.remove("emails");
		editor.commit();
		emails.clear();

	}

	/**
	 * Hide Keyboard
	 */
	private void hideKeyboard() {
		// With no focused view there is no window token to use, and nothing happens.
		View view = ReferFriend.this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Only READ_CONTACTS is checked. If granted, the action runs at once: "pressed" true fetches
	 * the referral link for SMS, false opens the contact e-mail picker. If not, the permission is
	 * requested, false is returned, and onRequestPermissionsResult repeats the same branch after a
	 * grant.
	 */
	private boolean checkcontactPermission(Activity activity) {
		boolean permissionGranted = true;
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p : contactpermissions) {
			int result = ContextCompat.checkSelfPermission(activity, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			} else {
				if (AppUtil.getBoolToPrefs(getApplicationContext(), "pressed")) {
					new ReferralLinkTask("sms").execute();
				} else {
					// Reads every contact e-mail row only to see whether any exists; emailContact
					// keeps the last address read and is then tested just for null before the
					// picker opens.
					Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID, null, null);
					while (emails.moveToNext()) {
						emailContact = emails
								.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					}
					if (emailContact != null) {
						try {
							Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
							startActivityForResult(intentPickContact, REQUEST_CODE_PICK_CONTACTS);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(this, getResources().getString(R.string.no_contact_email), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), CONTACT_PERMISSIONS);
			permissionGranted=false;
		}
		return permissionGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case CONTACT_PERMISSIONS:
				// Only the first result is checked, since a single permission is requested; a
				// denial does nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (AppUtil.getBoolToPrefs(getApplicationContext(), "pressed")) {
						new ReferralLinkTask("sms").execute();
					} else {
						Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID, null, null);
						while (emails.moveToNext()) {
							emailContact = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						}
						if (emailContact != null) {
							try {
								Intent intentPickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
								startActivityForResult(intentPickContact, REQUEST_CODE_PICK_CONTACTS);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Toast.makeText(this, getResources().getString(R.string.no_contact_email), Toast.LENGTH_LONG).show();
						}

					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Background Async Task to update Twitter Status
	 * */
	class updateTwitterStatus extends AsyncTask<String, String, Void> {
		/**
		 * Set by doInBackground on failure and read by onPostExecute on the main thread after the
		 * background step ends.
		 */
		TwitterException error;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ReferFriend.this);
			String posting=getResources().getString(R.string.posting_message);
			pDialog.setMessage(posting);
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Posting the status to Twitter
		 * */
		protected Void doInBackground(String... args) {
		  // Builds its own client from the consumer keys and the stored access token and secret,
		  // not the static one, so it works whenever a login was saved earlier.
		  String status = args[0];
		  try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(consumerKey);
				builder.setOAuthConsumerSecret(consumerSecret);
	
				// Access Token
				String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				// Access Token Secret
				String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");
	
				AccessToken accessToken = new AccessToken(access_token, access_token_secret);
				Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);
	
			  
				// Update status
				twitter4j.StatusUpdate statusUpdate = new StatusUpdate(status);
	
				twitter4j.Status response = twitter.updateStatus(statusUpdate);
				Log.d("Status", response.getText());
	
				
		  } catch (TwitterException e) {
				// Error in updating status
				error = e;
				Log.d("Failed to post!", e.getMessage());
		  }
		  return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog and show
		 * the result in UI
		 * **/
		protected void onPostExecute(Void result) {
			// dismiss the dialog after posting status
			pDialog.dismiss();
			// On failure the tweet dialog stays open with the typed text for another try. On
			// success it closes, and mShareEditText from the main layout is cleared, not the
			// dialog's field.
			if (error != null) {
				Toast.makeText(ReferFriend.this, error.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			tweetAlert.cancel();
			String tweet_posted=getResources().getString(R.string.tweeted_post);
			Toast.makeText(ReferFriend.this, tweet_posted, Toast.LENGTH_SHORT).show();
			// Clearing EditText field
			mShareEditText.setText("");
		}

	}

	/**
	 * This class is used for referral link
	 */
	 private class ReferralLinkTask extends AsyncTask<Void, Void, Object> {
	        private ProgressDialog mProgressDialog;
	        String referralValue;
	        JSONObject res = null;
	       Boolean url_Referral = false;

	        /**
	         * Constructor of this Task
	         *
	         * @param strValue
	         */
	        public ReferralLinkTask(String strValue) {
	        referralValue = strValue;
	        }

	        /**
	         * On pre-execute this task
	         */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // create the progress dialog and show
	             mProgressDialog = new ProgressDialog(ReferFriend.this);
				 mProgressDialog.setMessage(getResources().getString(R.string.loading_referral_label));
	             mProgressDialog.setCanceledOnTouchOutside(false);
	             mProgressDialog.setCancelable(false);
	             mProgressDialog.show();
	        }

	        /**
	         * On post-execute the task
	         */
	        @Override
	        protected void onPostExecute(Object result) {
	            super.onPostExecute(result);

	            if (mProgressDialog != null) {
	                mProgressDialog.dismiss();
	                mProgressDialog = null;
	            }

	            // A null result shows nothing. Failures come back as the exception object: the two
	            // API exception types get a toast, other exceptions are silent, and a
	            // non-exception result triggers callReferral with the constructor's tag.
	            if (result != null) {
	                if (result instanceof PxException) {
	                    Toast.makeText(ReferFriend.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
	                } else if (result instanceof PxInvalidInputsException) {
	                    Toast.makeText(ReferFriend.this, ((PxInvalidInputsException) result).getMessage(), Toast.LENGTH_LONG).show();
	                } else if (!(result instanceof Exception)) {
	                    // handle success case
	                	callReferral(referralValue);
	                }
	            }
	        }

	        @Override
	        protected Object doInBackground(Void... params) {

	            try {
	            	// An API failure is returned as the task result, so onPostExecute handles it
	            	// on the main thread.
	            	res = AppUtil.sPxAPI.referral(ReferFriend.this);
	            } catch (Exception e) {
	                Log.e("res", "" + e);
	                return e;
	            }

	            try {
	                // A JSONException, such as a missing url key, is only printed and res is still
	                // returned, so callReferral runs with str_url unchanged from before.
	                str_url = res.getString(TAG_URL);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            } catch (Exception e) {
	                e.printStackTrace();
	                return e;
	            }

	            return res;
	        }
	    } 
	 /**
	  * This class is used for referral email
	  */
	private class ReferralAccountTask extends AsyncTask<Void, Void, Object> {

		JSONObject response = null;
		private ProgressDialog mProgressDialog;
		private String mCardTemplateCode;

		/**
		 * On pre-execute this task
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (short_menu != null) short_menu.close();

			// Picks the card template code by matching the stored server selection against the
			// first three server URLs in index-aligned arrays. For example, a selection equal to
			// serverUrls[1] gives cardCode[1]; with no match the code stays null.
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ReferFriend.this);
			String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));
			String[] cardCode = getResources().getStringArray(R.array.card_template_code);
			String[] serverUrls = getResources().getStringArray(R.array.server_url);
			if (server_selection_url.equals(serverUrls[0])) {
				mCardTemplateCode = cardCode[0];
			} else if (server_selection_url.equals(serverUrls[1])) {
				mCardTemplateCode = cardCode[1];
			} else if (server_selection_url.equals(serverUrls[2])) {
				mCardTemplateCode = cardCode[2];
			}

			// create the progress dialog and show
			mProgressDialog = new ProgressDialog(ReferFriend.this);
			mProgressDialog.setMessage(getResources().getString(R.string.validating_referral_label));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		/**
		 * On post-execute the task
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				if (short_menu != null) short_menu.close();

			}
			// A null response shows nothing. Otherwise the API exceptions get a toast, and any
			// other result shows the success dialog and removes the saved custom message, while
			// send_referral_cust_msg keeps its value.
			if (result != null) {
				if (result instanceof PxException) {
					Toast.makeText(ReferFriend.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
				} else if (result instanceof PxInvalidInputsException) {
					Toast.makeText(ReferFriend.this, ((PxInvalidInputsException) result).getMessage(), Toast.LENGTH_LONG).show();
				} else {
					// handle success case
					new AlertDialog.Builder(ReferFriend.this)
					.setTitle("Success")
					.setMessage(R.string.success_referral_email_label)
					.setPositiveButton(R.string.ok, null)
					.show()
					.setCancelable(false);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.remove("Custom_msg");
					editor.commit();

				}
			}

		}

	 @Override
	        protected Object doInBackground(Void... params) {

		try{
		 // short_menu is touched from the background thread here. It is null unless the short
		 // menu has been shown at some point, and then skipped.
		 if (short_menu != null) short_menu.close();

		    // Sends the API token owner's username and the listemails snapshot from referralEmail,
		    // with the custom message and template code; the two API exception types are returned
		    // as the result.
		    username = AppUtil.sPxAPI.getTokenInfo().getUsername();
		 response = AppUtil.sPxAPI.addreferral(ReferFriend.this, username,
				 listemails, send_referral_cust_msg,mCardTemplateCode);
		}

		 catch (PxException|PxInvalidInputsException e) {
		 return e;
		}

		return response;
	 }

	}
	    
	
   private class PostTask_loggedIn extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
	    try {

		// Stores the request token for the callback URL in the static field that onActivityResult
		// later exchanges. It then opens WebViewActivity on the authentication URL with request
		// code 100; a TwitterException is only printed.
		requestToken = twitter.getOAuthRequestToken(callbackUrl); 
		
		// send to the WebViewActivity
		Intent intent = new Intent(ReferFriend.this, WebViewActivity.class);
		intent.putExtra(WebViewActivity.EXTRA_URL, requestToken.getAuthenticationURL()); 
		startActivityForResult(intent, WEBVIEW_REQUEST_CODE);

	    } catch (TwitterException e) {
		e.printStackTrace();
	    }

	    return null;
	}

	@Override
	protected void onPreExecute() {
	    // execute runs this on the calling thread, so when PostTweeter starts the login this
	    // dialog replaces the one in the shared progress field; onPostExecute here does not
	    // dismiss it.
	    progress = new ProgressDialog(ReferFriend.this);
	    progress.setMessage("please wait....");
	    progress.setIndeterminate(true);
	    progress.setCancelable(false);
	    progress.show();
	  
	    super.onPreExecute();
	}

	@Override
	protected void onPostExecute(String result) {
	    super.onPostExecute(result);

	}
    }
   
    private class PostTweeter extends AsyncTask<String, String, String> {

    	protected void onPreExecute() {
    	    super.onPreExecute();
    	    // The Twitter flow runs from here on the main thread, and doInBackground does nothing.
    	    // When not logged in: this dialog is created, loginToTwitter shows and dismisses its
    	    // own, then PostTask_loggedIn puts a third into progress. The show below and the
    	    // dismissal in onPostExecute therefore act on that third dialog. When logged in, the
    	    // tweet dialog opens and this spinner is shown, then dismissed.
    	    progress = new ProgressDialog(ReferFriend.this);
    	    progress.setMessage("Loading please wait ...");
    	    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	    progress.setIndeterminate(true);
    	    loginToTwitter();
    	        progress.show();
    		
    	}

    	@Override
    	protected String doInBackground(String... args) {
    	    return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    	    super.onPostExecute(result);
    	    progress.dismiss();
    	}
       }
  }
