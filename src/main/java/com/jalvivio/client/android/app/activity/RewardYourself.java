/*
 * Shows the reward catalogue for the signed-in account as a grid, together with the current point
 * balance, and lets the user redeem any item they can afford. Loading runs as a chain of
 * AsyncTasks. onResume and swipe-to-refresh queue RetrieveAccountInformation, whose success starts
 * GetSaleConfigForAccount, whose success starts RetrieveUserData. Each task is published through
 * mTask, and runQueue only starts a queued task while mTask is null. Redeeming goes from a grid
 * button to a confirmation dialog, then either straight to ExecuteSaleForAccount or first through
 * a shipping-address form. A successful sale reloads the account so the new balance shows.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Contact;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Program;
import com.jalvivio.client.android.api.RewardItemConfig;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Rewards Screen(tab) user will see all the rewards configured for his program
 * in this activity.
 */

@SuppressLint("NewApi")
public class RewardYourself extends DrawerActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Last account information fetched by RetrieveAccountInformation; its point balances supply
	 * points and strWalletName.
	 */
	private AccountInformation mAccInfo;
	/**
	 * Profile loaded by RetrieveUserData at the end of the load chain. It stays null until then,
	 * and while it is null filluserinfo leaves the shipping form empty.
	 */
	private UserInformation userInfo = null;
	/**
	 * Progress dialog shared by ExecuteSaleForAccount, RetrieveUserData and
	 * GetSaleConfigForAccount. A task only creates one while this is null and sets it back to null
	 * when it dismisses it, so these tasks never stack two dialogs through this field.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Bound again each time showShippingAddressDialog runs; filluserinfo and setAddressInfo read
	 * them, so they only hold usable views after that dialog has been built.
	 */
	Spinner stateSpinner, countrySpinner;
	ArrayAdapter<String> stateSpinnerAdapter, countrySpinnerAdapter;
	/**
	 * Balance of the wallet whose code matches reward_yourself_points_walletcode, taken as an int.
	 * It stays at its previous value, 0 at first, when no wallet matches. An item is redeemable
	 * when its whole-number price is at most this value.
	 */
	int points;
	TextView tvPointsValue, tvFirstText;
	/**
	 * Name of the matched wallet, used as the unit in the button and dialog texts. While it is
	 * null those texts stay empty.
	 */
	String strWalletName;
	Program program;
	String strSingularLabel, activeButtonColor;
	GridView grid;
	/**
	 * Pending tasks, started one at a time by runQueue. Only RetrieveAccountInformation is added
	 * here; the later steps of the chain are executed directly by the step before them.
	 */
	private WorkQueue<AsyncTask<Void, Void, Object>> mQ;
	/**
	 * Shipping-address dialog, kept so ExecuteSaleForAccount can dismiss it after a successful
	 * sale. The confirmation dialog uses a local variable of the same name instead.
	 */
	AlertDialog dialog;
	LinearLayout layoutstateSpinner, layoutcountrySpinner;
	/**
	 * Fields of the shipping form, rebound on each showShippingAddressDialog call and read by
	 * setContactInfo and setAddressInfo.
	 */
	EditText etFullName, etAddress1, etAddress2, etCity, etPostalCode,
			etEmailAddress, etPhone;
	/**
	 * Only rewardsSwipeLayout is bound. Its spinner is stopped by RetrieveUserData at the end of a
	 * successful chain, or by the error and cancel paths of the loading tasks.
	 */
	SwipeRefreshLayout swipeLayout, rewardsSwipeLayout;
	/**
	 * Static, so the field is shared by every instance of this activity. It is only assigned when
	 * third-party SSO is off and the rewards bottom-bar button is enabled, and every use checks it
	 * for null.
	 */
	private static ToggleButton select;
	/**
	 * Rebuilt by GetSaleConfigForAccount each time the catalogue is loaded.
	 */
	CustomGridActivity mAdapter;
	/**
	 * The task currently running. While it is non-null, runQueue starts nothing. Finishing paths
	 * set it to null or to the next task in the chain.
	 */
	private AsyncTask<Void, Void, Object> mTask;
	int counter = 0;
	public static final int MULTIPLE_PERMISSIONS = 10;
	String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, };
	Handler handler = new Handler();
	private boolean setRefreshAction = false;

	/**
	 * Inflates the reward layout into the drawer frame, wires swipe refresh and restores the
	 * static API object saved by onSaveInstanceState. Loading itself starts in onResume, not here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(
				R.layout.activity_reward_yourself, null, false);
		titleTextView.setText(R.string.reward_yourself_title);
		frameLayout.addView(contentView, 0);
		boolean isBottombarButtonEnabled = getResources().getBoolean(
				R.bool.is_bottombar_button_enabled);
		if (isBottombarButtonEnabled) {
			LinearLayout linearBottom = (LinearLayout) findViewById(R.id.bottombar);
			linearBottom.setVisibility(View.VISIBLE);
		}
		rewardsSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.rewardsSwipeContainer);
		grid = (GridView) findViewById(R.id.gridReward);
		tvPointsValue = (TextView) findViewById(R.id.tvPointsValue);
		tvFirstText = (TextView) findViewById(R.id.tvFirstText);
		rewardsSwipeLayout.setOnRefreshListener(this);
		rewardsSwipeLayout.setColorScheme(android.R.color.black,
				android.R.color.white,
				android.R.color.darker_gray,
				android.R.color.black);

		// Placeholder replaced in GetSaleConfigForAccount.doInBackground; the adapter and the
		// redeem handlers index into its item list.
		program = new Program();
		mQ = new WorkQueue<AsyncTask<Void, Void, Object>>();
		// Puts back the API object saved before the activity was recreated, so the tasks below
		// have it to call.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState
					.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		initialUISetup();
	}

	/**
	 * Wires the bottom-bar buttons; each one reorders an existing screen to the front instead of
	 * stacking a new copy. The middle slot depends on resource flags. With third-party SSO it
	 * shows the SSO button. Otherwise it shows the rewards toggle marking the current tab, or,
	 * when that toggle is disabled, the olossobtn button or the embedded-browser button.
	 */
	public void initialUISetup() {
		this.currentPosition = -1;
		Button btn = (Button) findViewById(R.id.homebtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(RewardYourself.this,
						Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

			}
		});

		Button btn1 = (Button) findViewById(R.id.locationbtn);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The stored preference selects the locations screen: "2" opens the map, "3" the
				// details screen, and any other value, null included, the list.
				String location_pref = AppUtil.getStringToPrefs(RewardYourself.this, "locations_tab");
				if("2".equals(location_pref))
				{
					startActivity(new Intent(RewardYourself.this,
							LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}else if("3".equals(location_pref))
				{
					startActivity(new Intent(RewardYourself.this,
							LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
				else{
					startActivity(new Intent(RewardYourself.this,
							LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}

			}
		});


		// When this flag is on, the SSO button takes the middle slot and the rewards toggle is
		// never looked up, so select is not assigned here.
		Boolean isThirdpartySSOConfiguration = new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));
		if (isThirdpartySSOConfiguration) {
			Button btn2 = (Button) findViewById(R.id.btnThirdPartySso);
			btn2.setVisibility(View.VISIBLE);
			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The SSO screen opens only when AppUtil.validateOloUrl accepts the configured
					// values; otherwise the tap does nothing here.
					boolean valid = AppUtil.validateOloUrl(RewardYourself.this,
							true,
							getResources().getBoolean(R.bool.is_third_party_sso_enabled),
							getResources().getString(R.string.third_party_sso_loggedin_url),
							getResources().getString(R.string.third_party_sso_non_loggedin_url),
							"null",
							getResources().getString(R.string.third_party_sso_client_id));
					if (valid) {
						Intent intentToOloBrowser = new Intent(
								RewardYourself.this, OloSSO.class);
						intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intentToOloBrowser);
					}
				}
			});
		} else {
			Button button = (Button) findViewById(R.id.tgRewardYourself);
			boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(
					R.bool.is_bottombar_rewards_button_enabled);
			if (isBottombarRewardsButtonEnabled) {
				Button btn2 = (Button) findViewById(R.id.tgRewardYourself);
				btn2.setVisibility(View.VISIBLE);
				// Marks the current tab: the toggle is drawn pressed but is not clickable, so
				// tapping it does nothing.
				select = (ToggleButton) findViewById(R.id.tgRewardYourself);
				select.setPressed(true);
				select.setClickable(false);
			} else {
				Button btn2 = (Button) findViewById(R.id.embeddedbrowserbtn);
				Boolean isBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);

				Boolean isOloConfiguration = getResources().getBoolean(R.bool.is_olo_configuration_enabled);
				Button oloButton = (Button)findViewById(R.id.olossobtn);
				// The olossobtn button and the embedded-browser button are exclusive: the
				// configuration flag decides which one becomes visible, and neither appears when
				// both flags are off.
				if(!isOloConfiguration)
				{
					if(isBrowserEnabled) {
						btn2
								.setVisibility(View.VISIBLE);
						btn2
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										URLValidation urlValidator = new URLValidation(
												RewardYourself.this);
										// A multi-SSO configuration skips URL validation and
										// always opens the MultiSSO screen.
										if (getResources().getBoolean(R.bool.is_multisso_configured))
										{
											startActivity(new Intent(RewardYourself.this,
													MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
										} else {
											// The embedded browser only opens when URLValidation
											// accepts the configured address.
											if (urlValidator.validateUrl()) {
												startActivity(new Intent(RewardYourself.this,
														EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

											}
										}
									}

								});
					}
				}else
				{
					oloButton.setVisibility(View.VISIBLE);
					oloButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean valid = AppUtil.validateOloUrl(RewardYourself.this,
									true,
									getResources().getBoolean(R.bool.is_olo_configuration_enabled),
									getResources().getString(R.string.olo_loggedin_url),
									getResources().getString(R.string.olo_non_loggedin_url),
									getResources().getString(R.string.olo_redirect_uri),
									getResources().getString(R.string.olo_sso_client_id));
							if (valid) {
								Intent intentToOloBrowser = new Intent(
										RewardYourself.this, OloSSO.class);
								intentToOloBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intentToOloBrowser);

							}
						}
					});
				}
			}
		}
		Button btn2 = (Button) findViewById(R.id.accountbtn);
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(new Intent(RewardYourself.this, Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

			}
		});

	}

	/**
	 * The swipe gesture reloads the whole chain, starting from the account balance. If a task is
	 * already running, runQueue starts nothing and the queued load waits for a later runQueue
	 * call.
	 */
	@Override
	public void onRefresh() {
		rewardsSwipeLayout.setRefreshing(true);
		mQ.add(new RetrieveAccountInformation());
		runQueue();
	}

	/**
	 * Prefills the shipping form from userInfo. It must run after the spinners have adapters,
	 * because it matches the stored state and country by scanning their items. A missing or
	 * unmatched value leaves position 0 selected. Null name parts become empty text, so a first
	 * name Ana with no last name gives "Ana ".
	 */
	private void filluserinfo() {
		if (userInfo != null) {
			if (userInfo.getFields() != null) {
				etFullName
						.setText((userInfo.getFields().getFirstName() != null ? userInfo
								.getFields().getFirstName()
								+ " " : "")
								+ (userInfo.getFields().getLastName() != null ? userInfo
										.getFields().getLastName() : ""));
				etAddress1
						.setText((userInfo.getFields().getAddress1() != null ? userInfo
								.getFields().getAddress1()
								: ""));
				etAddress2
						.setText((userInfo.getFields().getAddress2() != null ? userInfo
								.getFields().getAddress2()
								: ""));
				etCity.setText((userInfo.getFields().getCity() != null ? userInfo
						.getFields().getCity() : ""));
				etPostalCode
						.setText((userInfo.getFields().getPostalCode() != null ? userInfo
								.getFields().getPostalCode() : ""));
				etEmailAddress
						.setText((userInfo.getFields().getEmail() != null ? userInfo
								.getFields().getEmail() : ""));
				// Mobile phone takes priority over the other phone number; if both are null the
				// field is cleared.
				etPhone.setText((userInfo.getFields().getMobilePhone() != null ? userInfo
						.getFields().getMobilePhone() : (userInfo.getFields()
						.getPhone() != null) ? userInfo.getFields().getPhone()
						: ""));
			}
			int stateIndex;
			try {
				stateIndex = 0;
				if (userInfo.getFields().getStateProvince() != null) {
					// The scan keeps the last matching position rather than stopping at the first
					// one.
					for (int i = 0; i < stateSpinner.getCount(); i++) {
						if (stateSpinner.getItemAtPosition(i).equals(
								userInfo.getFields().getStateProvince())) {
							stateIndex = i;
						}
					}
				}
				stateSpinner.setSelection(stateIndex);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int countryIndex;
			try {
				countryIndex = 0;
				if (userInfo.getFields().getCountry() != null) {
					for (int i = 0; i < countrySpinner.getCount(); i++) {

						if (countrySpinner
								.getItemAtPosition(i)
								.toString()
								.equals(userInfo.getFields().getCountry())) {
							countryIndex = i;
						}
					}
				}
				countrySpinner.setSelection(countryIndex);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				Log.e("", ""+e);
			}
		}
	}

	/**
	 * Saves the static API object so onCreate can restore it after the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA,
				AppUtil.sPxAPI);
	}

	/**
	 * Starts the next queued task only when none is running, so queued loads never overlap. It
	 * takes at most one task per call. It also reapplies the pressed look to the rewards toggle.
	 */
	public void runQueue() {
		if (mTask == null) {
			if (select != null) {
				select.setPressed(true);
			}

			if (!mQ.isEmpty()) {
				mTask = mQ.poll();
				mTask.execute();
			}
		}
	}

	/**
	 * Looks up each id in requiredFields under v. For every EditText with empty text, and every
	 * Spinner still on position 0, it adds the message at the same index in strErrorMessage, so
	 * the message array must be at least as long and in the same order. Ids that are not found, or
	 * views of other types, add nothing. For example, an empty name and an empty city give "Full
	 * Name is required\nCity is required"; when every field is filled it returns "".
	 */
	public String requiredFieldValidation(int[] requiredFields,
			String[] strErrorMessage, View v) {

		String strRequiredFields = "";
		for (int i = 0; i < requiredFields.length; i++) {
			View view = (View) v.findViewById(requiredFields[i]);

			if (view instanceof EditText) {
				if (((EditText) view).getText().toString() == null
						|| ((EditText) view).getText().toString().equals("")) {

					// Messages are joined with newlines, with no newline before the first one.
					if (strRequiredFields == "") {
						strRequiredFields = strRequiredFields
								+ strErrorMessage[i];
					} else {
						strRequiredFields = strRequiredFields + "\n"
								+ strErrorMessage[i];
					}
				}
			} else {
				if (view instanceof Spinner) {
					if (((Spinner) view).getSelectedItemPosition() == 0) {
						if (strRequiredFields == "") {
							strRequiredFields = strRequiredFields
									+ strErrorMessage[i];
						} else {
							strRequiredFields = strRequiredFields + "\n"
									+ strErrorMessage[i];
						}
					}
				}
			}
		}

		return strRequiredFields;
	}

	/**
	 * Builds the shipping Address from the dialog's current values. Country and state are the
	 * texts of the selected spinner entries, which is the position 0 entry if nothing else was
	 * chosen. The fields must already be bound by showShippingAddressDialog.
	 */
	public Address setAddressInfo() {
		Address address = new Address();
		address.setAddress1(etAddress1.getText().toString());
		address.setAddress2(etAddress2.getText().toString());

		address.setCity(etCity.getText().toString());
		address.setCountry(countrySpinner.getItemAtPosition(
				countrySpinner.getSelectedItemPosition()).toString());
		address.setStateProvince(stateSpinner.getItemAtPosition(
				stateSpinner.getSelectedItemPosition()).toString());
		address.setPostalCode(etPostalCode.getText().toString());
		address.setPhone(etPhone.getText().toString());
		return address;
	}

	/**
	 * Splits the full-name field into first and last name through fullNameSeperation and copies
	 * email and phone; the phone text also goes into the Address built by setAddressInfo.
	 */
	private Contact setContactInfo() {
		Contact contact = new Contact();
		String[] strName = fullNameSeperation(etFullName.getText().toString());
		contact.setFirstName(strName[0]);
		contact.setLastName(strName[1]);
		contact.setEmail(etEmailAddress.getText().toString());
		contact.setPhone(etPhone.getText().toString());

		return contact;
	}

	/**
	 * Returns two strings: the first space-separated word, and the remaining words appended one
	 * after another. For example, "Ana Lopez" gives Ana and Lopez, and "Ana Maria Lopez" gives Ana
	 * and MariaLopez. A single word gives that word and "". An empty field gives two empty
	 * strings, because splitting "" yields one empty part.
	 */
	private String[] fullNameSeperation(String fullName) {
		String strName[] = fullName.split(" ");
		String tempArray[] = new String[2];
		if (strName.length > 1) {
			String secondName = "";
			for (int i = 0; i < strName.length; i++) {
				if (i == 0) {
					tempArray[0] = strName[i];
				} else {
					secondName += strName[i];
				}
			}
			tempArray[1] = secondName;
		} else {
			tempArray[0] = strName[0];
			tempArray[1] = "";
		}
		return tempArray;
	}

	/**
	 * Every return to the screen reloads balance, catalogue and profile by queuing
	 * RetrieveAccountInformation. The toggle is pressed again first when the rewards button is
	 * enabled.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.currentPosition = -1;
		boolean isBottombarRewardsButtonEnabled = getResources().getBoolean(
				R.bool.is_bottombar_rewards_button_enabled);
		if (isBottombarRewardsButtonEnabled && select != null) {
			select.setPressed(true);
		}
		mQ.add(new RetrieveAccountInformation());
		runQueue();
	}

	/**
	 * Requests portrait orientation again on each configuration change the activity handles
	 * itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Grid adapter over the sorted reward list: getView fills one cell and wires its redeem
	 * button. The click handler looks items up in program.getItemConfig() by the same position, so
	 * both lists must keep the same order.
	 */
	public class CustomGridActivity extends BaseAdapter {
		private Context mContext;

		private List<RewardItemConfig> programData = new ArrayList<RewardItemConfig>();

		public CustomGridActivity(Context ctx,
				List<RewardItemConfig> rewardItems) {
			this.mContext = ctx;
			this.programData = rewardItems;
		}

		@Override
		public int getCount() {
			return programData.size();
		}

		@Override
		public Object getItem(int position) {
			return programData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Reuses a recycled cell when one is given. Because of that, each branch below sets
			// every line count, text and background it touches, so nothing from the item last
			// shown in the cell carries over.
			View gridView = convertView;
			if (convertView == null) {
				gridView = new View(mContext);
				gridView = inflater.inflate(R.layout.reward, null);
			}
			TextView tvLabel = (TextView) gridView
					.findViewById(R.id.tvLinksPoints);
			TextView tvDescription = (TextView) gridView
					.findViewById(R.id.tvDescription);
			TextView tvExpirationDate = (TextView) gridView
					.findViewById(R.id.tvExpirationDate);
			TextView tvRedeem = (TextView) gridView
					.findViewById(R.id.tvRedeemPoints);
			ImageView imageView = (ImageView) gridView
					.findViewById(R.id.imgReward);
			tvLabel.setText(programData.get(position).getLabel());
			// With an expiry, the description gets two lines and the expiry one, so 30 gives
			// "Expires after 30 days". Without one, the description takes three lines and the
			// expiry line shrinks to zero lines.
			if (programData.get(position).getExpirationDays() != null) {
				tvDescription.setMaxLines(2);
				tvDescription.setMinLines(2);
				tvExpirationDate.setMinLines(1);
				tvExpirationDate.setMaxLines(1);
				tvExpirationDate.setText("Expires after "
						+ programData.get(position).getExpirationDays()
						+ " days");
			} else {
				tvDescription.setMaxLines(3);
				tvDescription.setMinLines(3);
				tvExpirationDate.setMinLines(0);
				tvExpirationDate.setMaxLines(0);
				tvExpirationDate.setText("");
			}
			tvDescription.setText(programData.get(position).getDescription());
			// Items without a thumbnail bitmap show the no_reward_img placeholder.
			if (programData.get(position).getImgThumbnailBitMap() == null) {
				imageView.setImageResource(R.drawable.no_reward_img);
			} else {
				Drawable thumbNailImage = new BitmapDrawable(getResources(),
						programData.get(position).getImgThumbnailBitMap());
				imageView.setImageDrawable(thumbNailImage);
			}
			tvRedeem.setText(programData.get(position).getPrice());

			// The price string is parsed and cut to whole points before the comparison, so "99.9"
			// becomes 99. A price that is not a number throws here.
			Double d = Double.parseDouble((programData.get(position)
					.getPrice()));

			String str_redeem_bolds = "";
			activeButtonColor = getResources().getString(R.color.reward_active_button_color);
			// Affordable items read "Redeem <b>N</b>" plus the unit. The singular label is used
			// only when N is at most 1 and the wallet name ends in s or S. With Points, price 1
			// gives Redeem 1 Point and price 250 gives Redeem 250 Points.
			if ((d.intValue()) <= points) {
				tvRedeem.setTextColor(getResources().getColor(
						R.color.titlebar_text_color));
				tvRedeem.setBackgroundResource(R.drawable.rectangle_shape_button);
				if (strWalletName != null) {
					if ((d.intValue()) <= 1) {
						if ((!strWalletName.endsWith("s") && !strWalletName
								.endsWith("S"))) {
							str_redeem_bolds = "Redeem <b>"
									+ (d.intValue()) + "</b> "
									+ strWalletName;
						} else {
							str_redeem_bolds = "Redeem <b>"
									+ (d.intValue()) + "</b> "
									+ strSingularLabel;
						}
					} else {
						str_redeem_bolds = "Redeem <b>" + (d.intValue())
								+ "</b> " + strWalletName;
					}
				}
				// Replaces the background chosen just above according to the activeButtonColor
				// switch.
				if(activeButtonColor.equals("@0")){

					tvRedeem.setBackgroundResource(R.drawable.rectangle_shape_button);
				}else{

					tvRedeem.setBackgroundResource(R.drawable.rectangle_shape_active_button);
				}
			} else {
				// Items the balance does not cover get the passive look and read "<b>N</b>" plus
				// the unit and "Required", with the same singular rule.
				tvRedeem.setTextColor(getResources().getColor(
						R.color.titlebar_text_color));
				tvRedeem.setBackgroundResource(R.drawable.rectangle_shape_passive_button);
				if (strWalletName != null) {
					if ((d.intValue()) <= 1) {
						if ((!strWalletName.endsWith("s") && !strWalletName
								.endsWith("S"))) {
							str_redeem_bolds = "<b>" + (d.intValue())
									+ "</b> " + strWalletName
									+ " Required";
						} else {
							str_redeem_bolds = "<b>" + (d.intValue())
									+ "</b> " + strSingularLabel
									+ " Required";
						}
					} else {
						str_redeem_bolds = "<b>" + (d.intValue())
								+ "</b> " + strWalletName + " Required";
					}
				}
			}

			tvRedeem
					.setText(Html.fromHtml(str_redeem_bolds));
			// Only affordable items react. The click marks this cell as selected, returns every
			// other visible cell to its affordable or passive look, and then opens the
			// confirmation dialog.
			tvRedeem.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Double d = Double.parseDouble((program.getItemConfig()
							.get(position).getPrice()));

					if ((d.intValue()) <= points) {
						for (int i = 0; i < grid.getChildCount(); i++) {
							// Visible child i shows adapter position firstVisible + i; the price
							// is read again for each cell to choose its look.
							int childPosition = grid.getFirstVisiblePosition() + i;
							TextView tvRedeemtext = (TextView) grid.getChildAt(i).findViewById(R.id.tvRedeemPoints);
							Double price = Double.parseDouble((program.getItemConfig()
									.get(childPosition).getPrice()));
							if ((price.intValue()) <= points){
								if (childPosition == position) {

									tvRedeemtext.setTextColor(getResources().getColor(
											R.color.titlebar_background_color1));

									tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_button_selected);

								} else {
									tvRedeemtext.setTextColor(getResources().getColor(
											R.color.titlebar_text_color));
									if(activeButtonColor.equals("@0")){

										tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_button);
									}else{

										tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_active_button);
									}
								}
							}else {
								tvRedeemtext.setTextColor(getResources().getColor(
										R.color.titlebar_text_color));
								tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_passive_button);
							}
						}
						redeemConfirmationDialog(program.getItemConfig().get(position), position);
					}
				}
			});
			return gridView;
		}
	}

	/**
	 * Not cancellable, so it closes only through its two buttons. Confirm sends ON_CARD_REWARD
	 * items straight to ExecuteSaleForAccount without address data and sends any other item type
	 * to the shipping form. Cancel restores the cell's look.
	 */
	private void redeemConfirmationDialog(final RewardItemConfig selectedItem, final int itemPosition){
		AlertDialog.Builder builderHalf = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View alertView = inflater.inflate(R.layout.confirm_redeem_reward, null, false);
		builderHalf.setView(alertView);
		final AlertDialog dialog = builderHalf.create();
		dialog.setCancelable(false);
		ImageView imgThumbnail = (ImageView) alertView.findViewById(R.id.img_popup);
		Button btnNegative = (Button) alertView.findViewById(R.id.but_nagative);
		Button btnPositive = (Button) alertView.findViewById(R.id.btn_positive);
		TextView tvConfirmRedemtionTitle = (TextView) alertView.findViewById(R.id.tvConfirmRedemtionTitle);
		TextView tvItemDescription = (TextView) alertView.findViewById(R.id.tvItemDescription);
		if(selectedItem.getImgThumbnailBitMap()==null)
		{
			imgThumbnail.setImageResource(R.drawable.no_reward_img);
		}
		tvItemDescription.setText(getResources().getString(R.string.rewards_description_alert)+" "+selectedItem.getLabel());
		if(selectedItem.getImgThumbnailBitMap()!=null)
		{
			Drawable drawable = new BitmapDrawable(getResources(), selectedItem.getImgThumbnailBitMap());
			imgThumbnail.setImageDrawable(drawable);
		}
		Double d = Double.parseDouble(selectedItem.getPrice());

		String str_redeem_bold = "";
		if (strWalletName != null) {
			// The title uses the same singular and plural rule as the grid button, so price 1 with
			// Points gives "Confirm Redemption of 1 Point".
			if ((d.intValue()) <= 1) {
				if ((!strWalletName.endsWith("s") && !strWalletName
						.endsWith("S"))) {
					str_redeem_bold = "Confirm Redemption of <b>"
							+ (d.intValue()) + "</b> " + strWalletName;
				} else {
					str_redeem_bold = "Confirm Redemption of <b>"
							+ (d.intValue()) + "</b> "
							+ strSingularLabel;
				}
			} else {
				str_redeem_bold = "Confirm Redemption of <b>"
						+ (d.intValue()) + "</b> " + strWalletName;
			}
		}
		int bgcolor;
		// The confirm button colour follows the same activeButtonColor switch as the grid buttons;
		// getView has already set that value for the cell that opened this dialog.
		if(activeButtonColor.equals("@0")){
			bgcolor = R.color.titlebar_background_color1;
		}else{
			bgcolor = R.color.reward_active_button_color;
		}
		btnPositive.setBackgroundResource(bgcolor);
		tvConfirmRedemtionTitle.setText(Html.fromHtml(str_redeem_bold));

		btnPositive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if(selectedItem.getItemType().equals("ON_CARD_REWARD"))
				{
					// Started directly and stored in mTask, not queued through mQ.
					mTask = new ExecuteSaleForAccount(selectedItem, itemPosition).execute();
				}else
				{
					showShippingAddressDialog(selectedItem, itemPosition);

				}
			}

		});
		btnNegative.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling takes the highlighted button back to its normal style. The index is
				// the adapter position; nothing is reset when the item is no longer on screen.
				resetRedeemViewBg(itemPosition);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Builds the non-cancellable shipping form and points the activity's form fields at this
	 * dialog's views. The dialog is stored in the dialog field so a successful sale can close it.
	 * Place Order validates the required fields and starts the sale; Cancel restores the grid
	 * cell's look.
	 */
	private void showShippingAddressDialog(final RewardItemConfig selectedItem, final int itemPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.shipping_address_layout, null);
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.setCancelable(false);
		// Resizes the window for the soft keyboard so the lower fields stay reachable while
		// typing.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		Button btnPlaceOrder = (Button) dialogView.findViewById(R.id.btnPlaceOrder);
		Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
		stateSpinner = (Spinner) dialogView.findViewById(R.id.stateSpinner);
		countrySpinner = (Spinner) dialogView.findViewById(R.id.countrySpinner);
		etFullName = (EditText) dialogView.findViewById(R.id.etFullName);
		etAddress1 = (EditText) dialogView.findViewById(R.id.etAddressOne);
		etAddress2 = (EditText) dialogView.findViewById(R.id.etAddressTwo);
		layoutstateSpinner = (LinearLayout) dialogView.findViewById(R.id.layoutstateSpinner);
		layoutcountrySpinner = (LinearLayout) dialogView.findViewById(R.id.layoutcountrySpinner);
		etPostalCode = (EditText) dialogView.findViewById(R.id.etPostalCode);
		etEmailAddress = (EditText) dialogView.findViewById(R.id.etEmailAddress);
		etPhone = (EditText) dialogView.findViewById(R.id.etPhone);
		etCity = (EditText) dialogView.findViewById(R.id.etCity);
		TextView tvShippingDescription = (TextView) dialogView.findViewById(R.id.tvShippingDescription);
		etFullName.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etAddress1.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etAddress2.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etCity.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etPostalCode.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etEmailAddress.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		etPhone.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		layoutstateSpinner.setBackgroundResource(R.drawable.shipping_fields_soft_corners);
		layoutcountrySpinner.setBackgroundResource(R.drawable.shipping_fields_soft_corners);

		tvShippingDescription.setText("Please confirm or edit shipping information below for your "+selectedItem.getLabel()+" reward:");
		int bgcolor;
		if(activeButtonColor.equals("@0")){
			bgcolor = R.color.titlebar_background_color1;
		}else{
			bgcolor = R.color.reward_active_button_color;
		}
		btnPlaceOrder.setBackgroundResource(bgcolor);
		dialog.show();
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetRedeemViewBg(itemPosition);
				dialog.dismiss();
			}
		});
		btnPlaceOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ids and messages are paired by index; the second address line is not listed, so
				// it may stay empty.
				int[] requiredFields = new int[] { etFullName.getId(),
						etAddress1.getId(), etCity.getId(),
						etPostalCode.getId(),
						stateSpinner.getId(), countrySpinner.getId(),etEmailAddress.getId(),
						etPhone.getId()};

				String[] strErrorMessage = {
						"Full Name is required",
						"address1 is required",
						"City is required",
						"Postal Code is required",
						"State is required",
						"Country required",
						"Email Address is required",
						"Phone is required" };

				String requiredFieldsVal = requiredFieldValidation(
						requiredFields, strErrorMessage, dialogView);
				// An empty result means every field passed. Otherwise all messages appear in one
				// toast and the form stays open for correction.
				if (requiredFieldsVal.equals("") || requiredFieldsVal == null) {
					mTask = new ExecuteSaleForAccount(selectedItem, itemPosition).execute();
				}else {Toast.makeText(getApplicationContext(), requiredFieldsVal, Toast.LENGTH_SHORT).show();}
			}


		});
		// AppUtil fills both spinners from the given prompt and array. This has to happen before
		// filluserinfo below scans their items.
		AppUtil.addDummyFirstEntryToState(this, stateSpinner,
				R.string.prompt_state, R.array.stateProvince_array, "", "");
		AppUtil.addDummyFirstEntryToCountry(this, countrySpinner,
				R.string.prompt_country, R.array.country_array, "", "");

		ImageView imgDownArrowState = (ImageView) dialogView.findViewById(R.id.imgview_state);
		imgDownArrowState.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtil.hideKeyboard(v, getApplicationContext());
				stateSpinner.performClick();
			}
		});
		ImageView imgDownArrowCountry = (ImageView) dialogView.findViewById(R.id.imgView_contry);
		imgDownArrowCountry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtil.hideKeyboard(v, getApplicationContext());
				countrySpinner.performClick();
			}
		});

		// Consumes every touch and opens the dropdown directly after AppUtil.hideKeyboard, so a
		// keyboard left open by a text field does not sit over the list.
		stateSpinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtil.hideKeyboard(v, getApplicationContext());
				stateSpinner.performClick();
				return true;
			}
		});
		countrySpinner.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtil.hideKeyboard(v, getApplicationContext());
				countrySpinner.performClick();
				return true;
			}
		});
		// Runs last, once both spinners have their entries to match against.
		filluserinfo();

	}

	/**
	 * Places the order for one item with quantity 1 and group 1. ON_CARD_REWARD items are sent
	 * with no contact or address; other items carry those built from the shipping form. A thrown
	 * exception becomes the result and is shown as a toast. A non-null response closes the
	 * shipping dialog and reloads the account.
	 */
	private class ExecuteSaleForAccount extends AsyncTask<Void, Void, Object> {
		JSONObject response;
		int itemPosition, quantity, groupNumber;
		RewardItemConfig selectedItem;

		public ExecuteSaleForAccount(RewardItemConfig selectedItem, int itemPosition) {
			response = null;
			this.selectedItem = selectedItem;
			this.itemPosition = itemPosition;
			this.groupNumber = 1;
			this.itemPosition = 1;
			this.quantity = 1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Offline, the task is cancelled here, and onCancelled then clears the progress dialog
			// and mTask.
			if (!AppUtil.isConnected(getApplicationContext())) {
				AppUtil.notConnectedToast(getApplicationContext());
				this.cancel(true);
			} else if (mProgressDialog == null) {
				mProgressDialog = AppUtil.showProgressDialog(RewardYourself.this, R.string.loading_title_label, R.string.loading_title_label,
						this);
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
				if(selectedItem.getItemType().equals("ON_CARD_REWARD")){
					// The account email is passed when the profile has one, otherwise null.
					response = AppUtil.sPxAPI.executeSaleForAccount(getApplicationContext(),
							(userInfo.getFields().getEmail() != null ? userInfo.getFields().getEmail() : null),
							selectedItem, itemPosition, groupNumber, quantity, selectedItem.getPrice(), null, null);
				}else{
					response = AppUtil.sPxAPI.executeSaleForAccount(getApplicationContext(),
							(userInfo.getFields().getEmail() != null ? userInfo.getFields().getEmail() : null),
							selectedItem, itemPosition, groupNumber, quantity, selectedItem.getPrice(), setContactInfo(), setAddressInfo());
				}
			} catch (PxException e) {
				return e;
			} catch (Exception e) {
				return e;
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
			// A null response is not treated as an error: it only clears the progress dialog and
			// mTask.
			if (result instanceof Exception) {
				Toast.makeText(getApplicationContext(),
						((Exception) result).getMessage(), Toast.LENGTH_SHORT)
				.show();
			} else if (result instanceof PxException) {
				Toast.makeText(getApplicationContext(),
						((PxException) result).getMessage(), Toast.LENGTH_SHORT)
				.show();
			} else if (result != null) {
				if(dialog!=null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				// Reloads the balance and catalogue so the spent points show at once.
				mTask = new RetrieveAccountInformation().execute();

			}
		}
	}

	/**
	 * First step of the load chain. It fetches account information, picks the wallet matching
	 * reward_yourself_points_walletcode, shows that wallet's name and balance, and starts
	 * GetSaleConfigForAccount. Unlike the other tasks, it keeps its own progress dialog field, so
	 * the activity's mProgressDialog stays null and the next task shows a dialog of its own.
	 */
	private class RetrieveAccountInformation extends
	AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			super.onPreExecute();
			if (!AppUtil.isConnected(getApplicationContext())) {
				AppUtil.notConnectedToast(getApplicationContext());
				this.cancel(true);
			} else if (mProgressDialog == null) {
				mProgressDialog = AppUtil.showProgressDialog(RewardYourself.this, R.string.loading_title_label, R.string.loading_title_label,
						this);
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (rewardsSwipeLayout.isRefreshing()) {
				rewardsSwipeLayout.setRefreshing(false);
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {

			AccountInformation results = null;
			Object output;

			try {
				if (!isCancelled()) {

					results = AppUtil.sPxAPI
							.getAccountInformation(RewardYourself.this);
				}
				// Null when the task was cancelled first; each of the three caught failures is
				// returned as the result instead.
				output = results;
			} catch (IOException e) {
				output = e;
			} catch (PxException e) {
				output = e;
			} catch (PxInvalidTokenException e) {
				output = e;
			}

			return output;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(select != null) {
				select.setPressed(true);
			}
			if (result instanceof Exception) {

				Toast.makeText(getApplicationContext(),
						((Exception) result).getMessage(), Toast.LENGTH_SHORT)
				.show();

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (rewardsSwipeLayout.isRefreshing()) {
					rewardsSwipeLayout.setRefreshing(false);
				}
				mTask = null;
			} else if (result instanceof PxException) {

				Toast.makeText(getApplicationContext(),
						((Exception) result).getMessage(), Toast.LENGTH_SHORT)
				.show();

				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (rewardsSwipeLayout.isRefreshing()) {
					rewardsSwipeLayout.setRefreshing(false);
				}
				mTask = null;

			} else {
				// This branch receives both a real result and null; only an AccountInformation
				// result updates the screen and continues the chain.
				mProgressDialog.dismiss();
				mProgressDialog = null;
				mAccInfo = (AccountInformation) result;
				if (result instanceof AccountInformation) {
					// Stops at the first wallet whose code, as a string, equals the configured
					// code. If no wallet matches, points and the wallet name keep their previous
					// values.
					for (com.jalvivio.client.android.api.Balance pointbalance : mAccInfo
							.getPointBalances()) {
						if ((getResources().getString(
								R.string.reward_yourself_points_walletcode) != null)
								&& (String
										.valueOf(pointbalance.getWalletCode())
										.equals(getResources()
												.getString(
														R.string.reward_yourself_points_walletcode)))) {
							points = pointbalance.getBalance().intValue();
							strWalletName = pointbalance.getName();
							tvFirstText.setText(strWalletName);
							// Drops the final letter to get the singular unit, so Points gives
							// Point; other names leave strSingularLabel unchanged.
							if (strWalletName.endsWith("s")
									|| strWalletName.endsWith("S")) {
								strSingularLabel = strWalletName.substring(0,
										strWalletName.length() - 1);
							}
							break;
						}
					}
					// The balance shows as a whole number, the same value the grid compares item
					// prices against.
					tvPointsValue.setText(String.valueOf(points));
					mTask = null;
					// The catalogue is fetched only after the balance, so getView already has
					// points and the wallet name when it colours the buttons.
					mTask = new GetSaleConfigForAccount().execute();
				}
			}

		}
	}

	/**
	 * Last step of the load chain. It loads the profile for the token's user name into userInfo,
	 * which filluserinfo and the sale read. Whatever the outcome, it dismisses the progress
	 * dialog, stops the swipe spinner and clears mTask.
	 */
	public class RetrieveUserData extends AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(RewardYourself.this)) {
				AppUtil.notConnectedToast(RewardYourself.this);
				this.cancel(true);
			} else if (mProgressDialog == null) {

				mProgressDialog = AppUtil.showProgressDialog(
						RewardYourself.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
				mProgressDialog.setCancelable(false);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (rewardsSwipeLayout.isRefreshing()) {
				rewardsSwipeLayout.setRefreshing(false);
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			UserInformation results = null;
			Object output;

			try {
				if (!isCancelled()) {

					// The user name comes from the API object's token info, so this needs the
					// session restored in onCreate.
					results = AppUtil.sPxAPI.getUserInformation(
							RewardYourself.this,
							AppUtil.sPxAPI.getTokenInfo().getUsername());
				}
				output = results;
			} catch (PxException e) {
				output = e;
			} catch (Exception e) {
				output = e;
			}
			return output;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (rewardsSwipeLayout.isRefreshing()) {
				rewardsSwipeLayout.setRefreshing(false);
			}
			mTask = null;
			if (result instanceof Exception) {
				Toast.makeText(RewardYourself.this,
						((Exception) result).getMessage(),
						Toast.LENGTH_LONG).show();

				return;
			} else if (result instanceof PxException) {
				Toast.makeText(RewardYourself.this,
						((PxException) result).getMessage(),
						Toast.LENGTH_LONG).show();
			} else {
				// A null result stores null, which leaves the shipping form empty later.
				userInfo = (UserInformation) result;
			}
		}

	}

	/**
	 * Second step of the load chain. It fetches the reward catalogue into program, passing
	 * reward_image_url for the item images, sorts the items by price and binds a new adapter to
	 * the grid. It then starts RetrieveUserData.
	 */
	private class GetSaleConfigForAccount extends
	AsyncTask<Void, Void, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(getApplicationContext())) {
				AppUtil.notConnectedToast(getApplicationContext());
				this.cancel(true);
			}

			if (mProgressDialog == null) {
				mProgressDialog = AppUtil.showProgressDialog(RewardYourself.this, R.string.loading_title_label, R.string.loading_title_label,
						this);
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
			if (rewardsSwipeLayout.isRefreshing()) {
				rewardsSwipeLayout.setRefreshing(false);
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {

				// Replaces the whole program, so the item list read later by the click handlers is
				// this new one.
				program = AppUtil.sPxAPI.getSaleConfigForAccount(
						getApplicationContext(), getResources().getString(R.string.reward_image_url));
			} catch (PxException e) {
				return e;
			} catch (Exception e) {
				return e;
			}
			return program;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			if (result instanceof PxException) {
				Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(),
						Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (rewardsSwipeLayout.isRefreshing()) {
					rewardsSwipeLayout.setRefreshing(false);
				}
				mTask = null;
			} else if (result instanceof Exception) {
				Toast.makeText(getApplicationContext(), ((Exception) result).getMessage(),
						Toast.LENGTH_SHORT).show();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (rewardsSwipeLayout.isRefreshing()) {
					rewardsSwipeLayout.setRefreshing(false);
				}
				mTask = null;
			} else {
				// A null program skips the grid update but still continues to RetrieveUserData.
				if (result != null) {
					List<RewardItemConfig> rewardItemConfig = new ArrayList<RewardItemConfig>();
					rewardItemConfig = program.getItemConfig();
					// Sorted in place by ascending price, and the adapter is built from the sorted
					// list, so grid positions follow price order.
					Collections.sort(rewardItemConfig, new ListComparator());
					program.setItemConfig(rewardItemConfig);
					mAdapter = new CustomGridActivity(RewardYourself.this,
							program.getItemConfig());
					grid.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
				mTask = new RetrieveUserData().execute();
			}
		}
	}

	/**
	 * Orders items by numeric price, ascending, so "50" comes before "100" even though it would
	 * not as text. If either price is null, the pair counts as equal; a price that is not a number
	 * throws from Double.valueOf.
	 */
	public class ListComparator implements Comparator<RewardItemConfig> {
		@Override
		public int compare(RewardItemConfig lhs, RewardItemConfig rhs) {
			int i = 0;
			if (lhs.getPrice() != null && rhs.getPrice() != null) {
				Double price = Double.valueOf(lhs.getPrice());
				Double price1 = Double.valueOf(rhs.getPrice());
				if (price.compareTo(price1) < 0) {
					i = -1;
				} else if (price.compareTo(price1) > 0) {
					i = 1;
				}
			}
			return i;
		}
	}
	/**
	 * Turns the adapter position into a child index, so position 7 with first visible position 5
	 * is child 2. It restores the affordable look, since only affordable cells can be selected.
	 */
	private void resetRedeemViewBg(int selectedPosition){
		// selectedPosition is an adapter position; nothing is reset when that item is not shown.
		View child = grid.getChildAt(selectedPosition - grid.getFirstVisiblePosition());
		if (child == null) {
			return;
		}
		TextView tvRedeemtext = (TextView) child.findViewById(R.id.tvRedeemPoints);
		tvRedeemtext.setTextColor(getResources().getColor(
				R.color.titlebar_text_color));
		if(activeButtonColor.equals("@0")){

			tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_button);
		}else{

			tvRedeemtext.setBackgroundResource(R.drawable.rectangle_shape_active_button);
		}
	}
	/**
	 * Cancels the running task before leaving, so its onCancelled closes any progress dialog it
	 * opened and clears mTask.
	 */
	@Override
	public void onBackPressed() {
		setRefreshAction = true;
		if(mTask != null) {
			mTask.cancel(true);
		}
		super.onBackPressed();
	}
}
