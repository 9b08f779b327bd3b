/*
 * Activity that inflates its layout into the frame DrawerActivity sets up, builds the bottom tab
 * bar from resource flags, and starts RetrieveAccountInformation on every resume. That task
 * returns either AccountInformation or the exception it caught, as one Object; onPostExecute then
 * shows a toast or calls showBalances. showBalances lists the stored-value balance first, then the
 * point balances, then the reward balances.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The account tab: lists the stored-value, point and reward balances of the signed-in account,
 * reloaded each time the screen is shown. Until the user has answered it, the rating dialog is
 * offered here.
 */
public class Balance extends DrawerActivity {

	private ListView balanceList;
	private TextView balanceEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so DrawerActivity's onCreate already sees it during that
		// call.
		isSignedInMenuEnabled = true;
		super.onCreate(savedInstanceState);
		View contentView = getLayoutInflater().inflate(R.layout.balance_layout, null, false);
		titleTextView.setText(strAccountTitle);
		frameLayout.addView(contentView, 0);

		// Kept for OloSSO, which restores a page pre-loaded during sign-in from this state.
		if (getIntent().getExtras() != null) {
			webViewState = getIntent().getExtras().getParcelable("loadWebview");
		}

		balanceList = findViewById(R.id.balance_list);
		balanceEmpty = findViewById(R.id.balance_empty);
		setupBottomBar();

		// The dialog is skipped only when the preference holds the exact string "false"; a missing
		// value or any other text still shows it.
		if (!"false".equals(AppUtil.getStringToPrefs(this, "shouldShowAlert"))) {
			AppRater.showRateDialog(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset in onResume rather than onCreate because the REORDER_TO_FRONT flag used by the
		// tabs brings back an existing instance without a new onCreate.
		currentPosition = -1;
		AppUtil.PREF = 0;
		// A new task is made each time because an AsyncTask runs only once; calling execute on it
		// a second time throws IllegalStateException.
		new RetrieveAccountInformation().execute();
	}

	private void setupBottomBar() {
		if (getResources().getBoolean(R.bool.is_bottombar_button_enabled)) {
			findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
		}
		ToggleButton select = findViewById(R.id.accountbtn);
		select.setPressed(true);
		select.setClickable(false);

		findViewById(R.id.homebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Balance.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});
		findViewById(R.id.locationbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String locationPref = AppUtil.getStringToPrefs(Balance.this, "locations_tab");
				// Example: "2" opens LocationsMap, "3" opens LocationsDetails, and null or any
				// other value, such as "1", falls back to LocationsList.
				Class<?> target = "2".equals(locationPref) ? LocationsMap.class
						: "3".equals(locationPref) ? LocationsDetails.class : LocationsList.class;
				startActivity(new Intent(Balance.this, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		// The fourth tab: third-party SSO, else rewards, else OLO, else the embedded browser.
		if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
			// When several flags are true, only the first one in this chain gets a visible tab;
			// for example, with SSO and rewards both enabled, only the SSO tab is shown.
			showTab(R.id.btnThirdPartySso, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The activity starts only when validateOloUrl returns true. The string "null"
					// is passed where the OLO branch below passes its redirect URI.
					if (AppUtil.validateOloUrl(Balance.this, true, true,
							getString(R.string.third_party_sso_loggedin_url), getString(R.string.third_party_sso_non_loggedin_url),
							"null", getString(R.string.third_party_sso_client_id))) {
						startActivity(new Intent(Balance.this, OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		} else if (getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled)) {
			showTab(R.id.tgRewardYourself, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Balance.this, RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			});
		} else if (getResources().getBoolean(R.bool.is_olo_configuration_enabled)) {
			showTab(R.id.olossobtn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppUtil.validateOloUrl(Balance.this, true, true,
							getString(R.string.olo_loggedin_url), getString(R.string.olo_non_loggedin_url),
							getString(R.string.olo_redirect_uri), getString(R.string.olo_sso_client_id))) {
						startActivity(new Intent(Balance.this, OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		} else if (getResources().getBoolean(R.bool.embedded_browser_enabled)) {
			showTab(R.id.embeddedbrowserbtn, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getResources().getBoolean(R.bool.is_multisso_configured)) {
						startActivity(new Intent(Balance.this, MultiSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					} else if (new URLValidation(Balance.this).validateUrl()) {
						startActivity(new Intent(Balance.this, EmbeddedBrowser.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					}
				}
			});
		}
	}

	private void showTab(int id, View.OnClickListener listener) {
		View tab = findViewById(id);
		tab.setVisibility(View.VISIBLE);
		tab.setOnClickListener(listener);
	}

	private void showBalances(AccountInformation accInfo) {
		ArrayList<RewardsListItem> rows = new ArrayList<RewardsListItem>();
		// Fully qualified because this activity's own name, Balance, hides the api class of the
		// same name.
		com.jalvivio.client.android.api.Balance storedValue = accInfo.getStoredValueBalance();
		if (storedValue != null) {
			// Only this row gets the dollar_sign prefix, stuck directly before the balance text;
			// point and reward rows show the bare value.
			rows.add(new RewardsListItem(storedValue.getName(),
					getString(R.string.dollar_sign) + storedValue.getBalance(), null, storedValue.getExpirations()));
		}
		addRows(rows, accInfo.getPointBalances());
		addRows(rows, accInfo.getRewardBalances());
		balanceList.setAdapter(new RewardListAdapter(this, rows));
		// The empty label appears only when there is no stored-value balance and both lists are
		// null or empty.
		balanceEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void addRows(List<RewardsListItem> rows, List<com.jalvivio.client.android.api.Balance> balances) {
		if (balances != null) {
			for (com.jalvivio.client.android.api.Balance balance : balances) {
				rows.add(new RewardsListItem(balance.getName(), String.valueOf(balance.getBalance()), null,
						balance.getExpirations()));
			}
		}
	}

	/**
	 * The result type is Object, so one return value can hold either AccountInformation or the
	 * caught exception; onPostExecute tells them apart with instanceof.
	 */
	private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Balance.this)) {
				AppUtil.notConnectedToast(Balance.this);
				// Once cancelled, onCancelled runs instead of onPostExecute; the dialog was never
				// made, which is why onCancelled checks it for null.
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Balance.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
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
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				return AppUtil.sPxAPI.getAccountInformation(Balance.this);
			} catch (IOException | PxException | PxInvalidTokenException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// A returned PxInvalidTokenException matches neither branch, so no toast is shown and
			// the list stays as it was.
			if (result instanceof IOException || result instanceof PxException) {
				Toast.makeText(Balance.this, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
			} else if (result instanceof AccountInformation) {
				showBalances((AccountInformation) result);
			}
		}
	}
}
