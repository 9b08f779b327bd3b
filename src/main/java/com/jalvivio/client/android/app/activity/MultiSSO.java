/*
 * Shows a screen with two single sign-on buttons and optional bottom-bar buttons, and sends each
 * tap either to a browser screen or through a background sign-in first. onCreate restores the
 * shared API object from saved state. On API 11 and above it then inflates the layout into the
 * drawer's frame and applies optional button images. onResume refreshes the account and home
 * buttons through tabUI and reloads the menu. Signed-in state is read from the static
 * AppUtil.sPxAPI into isSignedIn. Each SSO tap checks its URL with validateUrl, and SSOLoginTask
 * signs in off the main thread before opening MultiSSOBrowser with the button's index.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

public class MultiSSO extends DrawerActivity {

    /**
     * API level checked in both onCreate and onResume; below it no layout is inflated and no
     * listeners are attached.
     */
    private static final int MIN_SUPPORTED_VERSION = 11;
    /**
     * Set in onCreate and recomputed in tabUI on every resume; click handlers read it at tap time,
     * so they see the value from the latest resume.
     */
    boolean isSignedIn;
    private static final String TAG = "EmbeddedBrowser";
    /**
     * Shared with SSOLoginTask, which creates it only when null and dismisses and nulls it when it
     * finishes or is cancelled, so each task gets a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Cleared by SSOLoginTask when it finishes or is cancelled.
     */
    private AsyncTask<?, ?, ?> mTask;
    private VideoEnabledWebChromeClient webChromeClient;
    Context mContext;
    private static ToggleButton select;
    ProgressBar pBar;
    Drawable img_Logo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed before the saved-state restore below; tabUI recomputes it in onResume, after
        // any restore.
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        currentPosition = -1;

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                // Replaces the static shared API object with the one onSaveInstanceState wrote
                // under the same key.
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
        }
        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            initialUISetup();
            applyGenericImage();

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // UI for MultiSSO
    public void initialUISetup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and added at index 0 of the inherited frameLayout, so it sits
        // beneath any children added later.
        View contentView = inflater.inflate(R.layout.multi_sso, null, false);

        frameLayout.addView(contentView, 0);

        // The bottom bar stays hidden unless this bool resource is true.
        boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);

        if (isBottombarButtonEnabled) {
            LinearLayout linearBottom = (LinearLayout) findViewById(R.id.bottombar);
            linearBottom.setVisibility(View.VISIBLE);
        }

        Button Catering = (Button) findViewById(R.id.catering);

        Resources res = getResources();
        ImageView imgLogo = (ImageView) findViewById(R.id.multisso_logo);
        try {
            // If no drawable named home_logo exists, getIdentifier returns 0 and getDrawable
            // throws NotFoundException; the empty catch then leaves the layout's own image.
            img_Logo = res.getDrawable(res.getIdentifier("home_logo", "drawable", v.getContext().getPackageName()));
            imgLogo.setImageDrawable(img_Logo);
        } catch (Resources.NotFoundException nf) {
        }

        // Same view id as imgLogo above, looked up again.
        ImageView logoMultiSSO = (ImageView) findViewById(R.id.multisso_logo);
        titleTextView.setText(R.string.multi_sso_title);

        if (isSignedIn) {
            // Adds 30 raw pixels of top padding only when signed in.
            logoMultiSSO.setPadding(0, 30, 0, 0);

         }

        LinearLayout onlineOrdering = (LinearLayout) findViewById(R.id.button_layout);
        onlineOrdering.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Button "1" uses the resources ending in _1; if validateUrl returns false, a
                // toast has already been shown and nothing else happens.
                if (validateUrl("1")) {
                    // Signed in: the task signs in with this button's client id and secret, then
                    // opens the browser; signed out: the browser opens at once with the same
                    // "multi_sso" extra.
                    if (isSignedIn) {
                        new SSOLoginTask(getString(R.string.multi_sso_client_id_1), getString(R.string.multi_sso_client_secret_1), "1").execute();
                    } else {
                        Intent intentToMultiSSOBrowser = new Intent(MultiSSO.this, MultiSSOBrowser.class);
                        intentToMultiSSOBrowser.putExtra("multi_sso", "1");
                        startActivity(intentToMultiSSOBrowser);
                    }
                }
            }
        });

        Catering.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same flow as the first button, using the _2 resources and index "2".
                if (validateUrl("2")) {
                    if (isSignedIn) {
                        new SSOLoginTask(getString(R.string.multi_sso_client_id_2), getString(R.string.multi_sso_client_secret_2), "2").execute();
                    } else {
                        Intent intentToMultiSSOBrowser = new Intent(MultiSSO.this, MultiSSOBrowser.class);
                        intentToMultiSSOBrowser.putExtra("multi_sso", "2");
                        startActivity(intentToMultiSSOBrowser);
                    }

                }
            }
        });

        /*-------------------------------Code to include embedded browser button and olo button----------------------*/
        Boolean isThirdPartySSOEnabled = new Boolean(getResources().getBoolean(R.bool.is_third_party_sso_enabled));

        // Three exclusive branches: third-party SSO, then the rewards button (only when signed
        // in), and otherwise the embedded-browser or OLO button.
        if (isThirdPartySSOEnabled) {
            Button btn = (Button) findViewById(R.id.btnThirdPartySso);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean useCallback = true;

                    // Opens OloSSO only if validateOloUrl returns true; it is given the enable
                    // flag, the logged-in and non-logged-in URLs, the literal string "null" as
                    // redirect, and the client id.
                    if (AppUtil.validateOloUrl(MultiSSO.this, useCallback, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                            getResources().getString(R.string.third_party_sso_loggedin_url),
                            getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
                            getResources().getString(R.string.third_party_sso_client_id))) {
                        Intent intentToOloBrowser = new Intent(MultiSSO.this, OloSSO.class);
                        // REORDER_TO_FRONT brings an existing OloSSO instance forward instead of
                        // stacking a new one.
                        intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intentToOloBrowser);
                    }
                }
            });
        } else if (getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled) && isSignedIn) {
            Button btn = (Button) findViewById(R.id.tgRewardYourself);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(MultiSSO.this,
                            RewardYourself.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
        } else {
            Button embeddedBrowserButton = (Button) findViewById(R.id.embeddedbrowserbtn);
            Button oloSsoButton = (Button) findViewById(R.id.olossobtn);
            Boolean isBrowserEnabled = getResources().getBoolean(R.bool.embedded_browser_enabled);
            Boolean isOloSSOEnabled = getResources().getBoolean(R.bool.is_olo_configuration_enabled);

            // With OLO disabled and the embedded browser enabled, that button is shown held
            // pressed and made unclickable, with no listener, so it acts as an indicator rather
            // than a control.
            if (!isOloSSOEnabled) {
                if (isBrowserEnabled) {
                    embeddedBrowserButton.setVisibility(View.VISIBLE);
                    // Same view as embeddedBrowserButton, cast to ToggleButton and kept in a
                    // static field.
                    select = (ToggleButton) findViewById(R.id.embeddedbrowserbtn);
                    select.setPressed(true);
                    select.setClickable(false);
                }

            } else {
                // With OLO enabled, its button is shown and the embedded-browser button stays
                // hidden.
                oloSsoButton.setVisibility(View.VISIBLE);

                oloSsoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Boolean useCallback = true;

                        if (AppUtil.validateOloUrl(MultiSSO.this, useCallback, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                                getResources().getString(R.string.olo_loggedin_url),
                                getResources().getString(R.string.olo_non_loggedin_url),
                                getResources().getString(R.string.olo_redirect_uri),
                                getResources().getString(R.string.olo_sso_client_id))) {

                            startActivity(new Intent(MultiSSO.this,
                                    OloSSO.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                        }
                    }
                });
            }
        }

        Button btn = (Button) findViewById(R.id.locationbtn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // The locations_tab preference chooses the screen: "2" opens the map, "3" the
                // details, and any other value opens the list. Calling equals on the literal also
                // sends a null value to the list.
                String location_pref = AppUtil.getStringToPrefs(MultiSSO.this, "locations_tab");
                if ("2".equals(location_pref)) {
                    startActivity(new Intent(MultiSSO.this,
                            LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                }
                else if ("3".equals(location_pref))
                {
                    startActivity(new Intent(MultiSSO.this,
                            LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                }
                else
                {
                    startActivity(new Intent(MultiSSO.this, LocationsList.class)
                            .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT));
                }

            }
        });

    }

    public void tabUI() {

        // Recomputed on every resume, so a sign-in or sign-out since creation shows up here.
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        if (!isSignedIn) {
        }

        // Signed in: the account button is shown and opens Balance, and the home button opens
        // Home. Signed out: tab_Preferences runs with true and the account button is hidden; the
        // home button gets no listener here.
        if (isSignedIn) {


            Button btn = (Button) findViewById(R.id.accountbtn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    startActivity(new Intent(MultiSSO.this,
                            Balance.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });

            Button hmbtn = (Button) findViewById(R.id.homebtn);

            hmbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startActivity(new Intent(MultiSSO.this,
                            Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
        } else {
            AppUtil.tab_Preferences(this, true);

            Button btn2 = (Button) findViewById(R.id.accountbtn);
            btn2.setVisibility(View.GONE);
        }
    }

    private void applyGenericImage() {

        // Each optional drawable is looked up by name. A missing one gives identifier 0,
        // getDrawable throws NotFoundException, the flag turns false, and the layout's background
        // stays.
        Resources res = getResources();
        Boolean fileExist = true;
        Drawable OnlineOrdering = null;
        Drawable Catering = null;
        Button btnCatering = (Button) findViewById(R.id.catering);
        LinearLayout btnOrdering = (LinearLayout) findViewById(R.id.button_layout);
        try {
            OnlineOrdering = res.getDrawable(res.getIdentifier("multi_sso_button_image_1", "drawable", getPackageName()));
        } catch (Resources.NotFoundException nf) {
            fileExist = false;
        }
        if (fileExist) {
            btnOrdering.setBackgroundDrawable(OnlineOrdering);
        }
        // Reset so the second lookup does not depend on the first.
        fileExist = true;
        try {
            Catering = res.getDrawable(res.getIdentifier("multi_sso_button_image_2", "drawable", getPackageName()));
        } catch (Resources.NotFoundException nf) {
            fileExist = false;
        }
        if (fileExist) {
            btnCatering.setBackgroundDrawable(Catering);
        }
    }

    public Boolean validateUrl(String multiSSO) {
        // The argument picks the resource, e.g. "2" becomes multi_sso_browser_url_2. A name with
        // no matching string resource gives identifier 0, and getString then throws
        // NotFoundException, which this method does not catch.
        String urlResName = "multi_sso_browser_url_" + multiSSO;
        Resources res = getResources();
        String url = res.getString(res.getIdentifier(urlResName, "string", getPackageName()));
        Boolean b;
        // An empty URL fails with a log entry and a toast.
        if ((url != null) && (url.length() == 0)) {
            Log.e("EmbeddedBrowser.validateUrl", "Forgot to configure the multi_sso_browser_url");
            Toast.makeText(getApplicationContext(), "Button URL is Missing", Toast.LENGTH_LONG).show();
            b = Boolean.valueOf(false);
        } else if ((url.indexOf("$OAUTH") == -1) && (url.indexOf("$PCN") == -1)) {
            Toast.makeText(getApplicationContext(), "Button is enabled for SSO configuration but Arguments are missing in URL", Toast.LENGTH_LONG).show();
            Log.e("EmbeddedBrowser.validateUrl", "Looks like is_sso_configured is set to  but the url: " + url + " does not have substitution parameters ($OAUTH or $PCN)");
            b = Boolean.valueOf(false);
        }
        else {
            b = Boolean.valueOf(true);
        }
        return b;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the key onCreate checks, so a recreated activity gets the same API object
        // back.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered to this activity pins the orientation to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        currentPosition = -1;
        super.onResume();

        if (Build.VERSION.SDK_INT >= MIN_SUPPORTED_VERSION) {
            tabUI();
        }

        // Runs on every resume, whatever the API level.
        loadMenu();
    }

    /**
     * Carries one button's client credentials and index. onPreExecute gathers the inputs on the
     * main thread, doInBackground performs the SSO sign-in, and onPostExecute opens the browser
     * for that index.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

        private String mCardTemplateCode;
        public GuestAuthenticationFields mFields;

        private String clientID = null;
        private String clientSecret = null;
        private String multiSSO = null;

        public SSOLoginTask(String clientID, String clientSecret, String multiSSO)
        {
            this.clientID = clientID;
            this.clientSecret = clientSecret;
            this.multiSSO = multiSSO;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            // Mirrors the cleanup in onPostExecute, but does not open the browser.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mTask = null;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // When offline, a toast is shown and the task cancels itself; AsyncTask then calls
            // onCancelled instead of onPostExecute, so the browser is not opened.
            if (!AppUtil.isConnected(MultiSSO.this)) {
                AppUtil.notConnectedToast(MultiSSO.this);
                cancel(true);
            } else {

                if (mProgressDialog == null) {

                    // Passes this task to showProgressDialog and makes the dialog impossible to
                    // dismiss by touch or back, so it stays until the task ends.
                    mProgressDialog = AppUtil.showProgressDialog(MultiSSO.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }


                // Set template code based on app's template selection option.
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(MultiSSO.this);
                // The server_key preference is compared with the first three server_url entries,
                // and the matching index picks the card template code. With no match,
                // mCardTemplateCode stays null.
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String serverUrls[] = getResources().getStringArray(R.array.server_url);
                if (server_selection_url.equals(serverUrls[0])) {
                    mCardTemplateCode = cardCode[0];

                } else if (server_selection_url.equals(serverUrls[1])) {
                    mCardTemplateCode = cardCode[1];

                } else if (server_selection_url.equals(serverUrls[2])) {
                    mCardTemplateCode = cardCode[2];

                }

                mFields = new GuestAuthenticationFields();
                // Reads username and printed card number from the shared API's token info; this
                // path starts only from button taps made while isSignedIn was true.
                mFields.setUsername(AppUtil.sPxAPI.getTokenInfo().getUsername().toString());

                mFields.setPrintedCardNumber(
                        AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // Requests the scopes "account_read user_read" with this button's client id and
                // secret.
                AppUtil.sPxAPI.signInSSO(MultiSSO.this, mCardTemplateCode, mFields ,this.clientID, this.clientSecret,
                        "account_read user_read");
            } catch (Exception e) {

                // Any failure is only logged, so onPostExecute still runs and opens the browser
                // even if sign-in failed.
                Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;

            // Opens the browser with the same "multi_sso" index the signed-out path uses.
            Intent intentToMultiSSOBrowser = new Intent(MultiSSO.this, MultiSSOBrowser.class);
            intentToMultiSSOBrowser.putExtra("multi_sso", multiSSO);
            startActivity(intentToMultiSSOBrowser);
        }
    }
}
