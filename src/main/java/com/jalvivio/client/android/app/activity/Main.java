/*
 * Serves as the app's entry screen, signing a user in with a saved card or sending them to add a
 * card or enroll. onCreate shows a toast for each location provider that is off, restores or
 * builds the shared AppUtil.sPxAPI, builds the buttons, and starts CheckSavedCards. When that task
 * finds a saved card it sets mHasIdentity and runs SignInWithExistingCardTask. That task signs in
 * off the UI thread, then opens Home or Balance, or shows the join button for an unregistered
 * card. If SSO is configured and no refresh token is stored for the card, it first starts
 * SSOLoginTask in the background.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

public class Main extends Activity {
    /**
     * Computed once in onCreate, before sPxAPI is restored from the bundle, so it is true only
     * when an API object already existed and reported itself signed in; it only decides whether
     * tab_UI is called.
     */
    boolean isSignedIn;
    /**
     * Set true by CheckSavedCards when a saved card exists and false when sign-in finds the card
     * unregistered; it picks the sign-in button's path.
     */
    private boolean mHasIdentity;
    /**
     * Assigned only after setupUI inflates the layout; CheckSavedCards cancels itself if this is
     * still null.
     */
    private Button mJoinButton;
    /**
     * Holds the task started from the sign-in button or for SSO; each task's completion and cancel
     * callbacks set it back to null.
     */
    private AsyncTask<?, ?, ?> mTask;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*** check for current connection and location manager **/
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Read before the saved-state restore below, so when sPxAPI is still null at this point
        // the result is false, even if a saved API is restored a few lines later.
        isSignedIn = (AppUtil.sPxAPI != null) && AppUtil.sPxAPI.isSignedIn();

        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Any exception from the provider check is swallowed and the flag stays false, so the
        // provider is treated as disabled and its toast is shown.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        
        // Each disabled provider gets its own long toast, so both messages can appear one after
        // the other.
        if (!gps_enabled || !network_enabled) {
            StringBuilder error = new StringBuilder();
            if (!gps_enabled) {
                error.append(getString(R.string.no_location));
                error.append('\n');
                Toast.makeText(getApplicationContext(), R.string.no_location, Toast.LENGTH_LONG).show();
            }
            if (!network_enabled) {
                error.append(getString(R.string.not_connected));
                Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_LONG).show();
            }
        }
        // Android requires window features to be requested before setContentView, which setupUI
        // calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        /*** makes sure our AppUtil.sPxAPI is not null **/
        if(savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        // Reached when there was no saved state and no instance from an earlier launch, so sPxAPI
        // is non-null from here on, which CheckSavedCards relies on.
        if(AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }
        
        setupUI();
        // Must be set before CheckSavedCards runs, since its onPreExecute cancels the check when
        // this field is null.
        mJoinButton = (Button) findViewById(R.id.join_button);

        // Check to see if user has saved card data
        new CheckSavedCards().execute();

        if (!isSignedIn) {
            AppUtil.tab_UI(Main.this,"1",R.id.main);
        }

    }  
    
    /**
     * Inflates the layout, wires both buttons, and then applies any custom button images.
     */
    public void setupUI() {
        setContentView(R.layout.main);
        Button btn = (Button) findViewById(R.id.main_do_signin);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // With a known saved card it signs in directly; otherwise the user is sent to
                // AddCard with the sign_in extra set to true.
                if(mHasIdentity) {
                    mTask = new SignInWithExistingCardTask().execute();
                }
                else {
                    Intent intent = new Intent(Main.this, AddCard.class);
                    intent.putExtra("sign_in", true);
                    startActivity(intent);
                }
            }
        });
        // The join button starts hidden and is shown only when the is_reverse_enroll_enabled
        // resource is true; a failed sign-in with an unregistered card can also reveal it later.
        Button btn1 = (Button) findViewById(R.id.join_button);
        btn1.setVisibility(View.GONE);
        if(getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
            btn1.setVisibility(View.VISIBLE);
        }
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Main.this, Enroll.class));
            }
        });
        
        // Runs last, so any drawable found replaces the background set by the layout.
        applyImage();
    }

    /**
     * For each button, it looks up a dedicated drawable by name. If found, that drawable becomes
     * the background and the label is cleared. Otherwise generic_button_image is used and the
     * label is kept. If neither exists, the layout's background stays. getIdentifier returns 0 for
     * a missing name, and getDrawable(0) throws NotFoundException, which is how a missing image is
     * detected.
     */
    private void applyImage() {
        Resources res = getResources();
        
        Boolean fileExist = true;
        Drawable addcardimg = null;
        Drawable signinimg = null;
                
        Button btnregister = (Button) findViewById(R.id.join_button);
        Button btnsignin = (Button) findViewById(R.id.main_do_signin);
        
        try{
            addcardimg = res.getDrawable( res.getIdentifier("add_card_button_image", "drawable", getPackageName()));
        }
        catch(Resources.NotFoundException rnfe){
            fileExist = false;
        }
        
        if(fileExist) {
            btnregister.setBackgroundDrawable(addcardimg);
            btnregister.setText("");
        }
        else {
            // Reset so the fallback lookup's result is tracked on its own.
            fileExist = true;
            
            try{
                addcardimg = res.getDrawable( res.getIdentifier("generic_button_image", "drawable", getPackageName()));
            }
            catch(Resources.NotFoundException rnfe){
                fileExist = false;
            }
            if(fileExist) {                
                btnregister.setBackgroundDrawable(addcardimg);
            }
        }
        
        // Reset before the sign-in button's lookup, because the join button's branch may have left
        // it false.
        fileExist = true;
        
        try{
            signinimg = res.getDrawable( res.getIdentifier("sign_in_button_image", "drawable", getPackageName()));
        }
        catch(Resources.NotFoundException rnfe){
            fileExist = false;
        }        
        if(fileExist) {
            btnsignin.setBackgroundDrawable(signinimg);
            btnsignin.setText("");
        }
        else {
            fileExist = true;
            
            try{
                signinimg = res.getDrawable( res.getIdentifier("generic_button_image", "drawable", getPackageName()));
            }
            catch(Resources.NotFoundException rnfe){
                fileExist = false;
            }
            if(fileExist) {                
                btnsignin.setBackgroundDrawable(signinimg);
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the serializable API object so onCreate can restore it when the activity is
        // recreated.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        super.onSaveInstanceState(outState);
    }   
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as a rotation, pins the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    /**
     * Fetches and stores an SSO refresh token for a registered card, using the card template code
     * chosen from the selected server.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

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
            // When offline, the task is cancelled before any network call, so onCancelled runs
            // instead of onPostExecute and mTask is cleared.
            if (!AppUtil.isConnected(Main.this)) {
                AppUtil.notConnectedToast(Main.this);
                cancel(true);
            }
            else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main.this);
                // The saved server_key, or the default string, is compared with the first three
                // entries of server_url, and the card_template_code entry at the matching index is
                // used. For example, a saved value equal to serverUrls[1] gives cardCode[1]. If
                // nothing matches, the code stays null.
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                if(server_selection_url.equals(serverUrls[0])) {
                    mCardTemplateCode = cardCode[0];
                }
                else if(server_selection_url.equals(serverUrls[1])) {
                    mCardTemplateCode = cardCode[1];
                }
                else {
                    if(server_selection_url.equals(serverUrls[2])) {
                        mCardTemplateCode = cardCode[2];
                    }
                }
            }
        }
        
        @Override
        protected Void doInBackground(Void... v) {
            try {
                // Failures are only logged, and the task returns nothing, so the caller never
                // learns whether a token was obtained.
                AppUtil.sPxAPI.signInSSO(Main.this,
                                         mCardTemplateCode, mFields, 
                                         getString(R.string.sso_client_id), getString(R.string.sso_client_secret),
                                         "account_read user_read");
            }
            catch (Exception e) {
                Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            mTask = null;
        }
    }

    /**
     * Signs in with the device's default card number and routes the user based on whether the
     * account is registered.
     */
    private class SignInWithExistingCardTask extends
            AsyncTask<String, Void, Object> {

        private String mCardNum;
        private ProgressDialog mProgressDialog;
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Makes sure the API exists before reading the default card number, which is done even
            // when the task is about to be cancelled for being offline.
            if (AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(Main.this);
            }
            mCardNum = AppUtil.sPxAPI.getDefaultCardNumber(Main.this);

            if (!AppUtil.isConnected(Main.this)) {
                AppUtil.notConnectedToast(Main.this);
                cancel(true);
            }
            else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Main.this);
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                if(server_selection_url.equals(serverUrls[0])) {
                    mCardTemplateCode = cardCode[0];
                }
                else if(server_selection_url.equals(serverUrls[1])) {
                    mCardTemplateCode = cardCode[1];
                }
                else {
                    if(server_selection_url.equals(serverUrls[2])) {
                        mCardTemplateCode = cardCode[2];
                    }
                }
                // The dialog is shown only on the connected path, which is why the cancel and
                // completion callbacks check it for null.
                mProgressDialog = AppUtil.showProgressDialog(Main.this,
                        R.string.loading_title_label, R.string.loading_title_label,
                        this);
                mProgressDialog.show();
            }
        }

        @Override
        protected Object doInBackground(String... params) {

            AccountInformation accInfo = null;

            // Exceptions are returned as the result instead of thrown, so onPostExecute can tell
            // failure from success with instanceof.
            try {
                if (!isCancelled()) {
                    accInfo = AppUtil.sPxAPI.signInWithExistingCard(Main.this, mCardNum);
                }
            } catch (Exception e) {
                return e;
            }

            return accInfo;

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
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            
            // The exception message is passed through mapError to produce the user-facing toast
            // text.
            if (result instanceof Exception) {
                Toast.makeText(Main.this, AppUtil.mapError(Main.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                mTask = null;
            } else {

                AccountInformation accInfo = (AccountInformation) result;

                // An unregistered card clears mHasIdentity, so the next sign-in tap opens AddCard;
                // the join button appears if reverse enrollment is enabled.
                if (!accInfo.isRegistered()) {
                    mTask = null;
                    mHasIdentity = false;
                    if(getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                        mJoinButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    
                    // Holds the username and printed card number that SSOLoginTask will send.
                    GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
                    gaFields.setUsername(accInfo.getUsername());
                    gaFields.setPrintedCardNumber(mCardNum);
                    
                    Resources res = getResources();
                    // With SSO configured, a missing stored refresh token for this card starts
                    // SSOLoginTask, unless this task was cancelled. Navigation to the next screen
                    // follows at once and does not wait for the token.
                    if(res.getBoolean(R.bool.is_sso_configured)) {
                        PxDatabase pxDb = new PxDatabase(Main.this);
                        if(pxDb.getThirdPartyRefreshToken(mCardNum) == null) {
                            Log.i(this.toString(), "Failed to find SSO token in DB. Looking for one now.");
                            if(!isCancelled()) {
                                mTask = new SSOLoginTask(gaFields).execute();
                            }
                            else {
                                mTask = null;
                            }
                        }
                        // The boudin resource flag chooses Home when true and Balance otherwise;
                        // the non-SSO branch makes the same choice.
                        if(getResources().getBoolean(R.bool.boudin)) {
                            startActivity(new Intent(Main.this, Home.class));
                        }
                        else {
                            startActivity(new Intent(Main.this, Balance.class));
                        }
                    }
                    else {
                        if(getResources().getBoolean(R.bool.boudin)) {
                            startActivity(new Intent(Main.this, Home.class));
                        }
                        else {
                            startActivity(new Intent(Main.this, Balance.class));
                        }
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    mTask = null;
                }
            }
        }

    }

    /**
     * Checks for a saved card off the UI thread and, if one is found, starts a sign-in
     * automatically.
     */
    private class CheckSavedCards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mJoinButton == null) {
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // sPxAPI is non-null here because onCreate assigns it before starting this task.
            return AppUtil.sPxAPI.hasSavedCard(Main.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A saved card triggers an automatic sign-in and hides the join button.
            if (result) {
                mHasIdentity = true;

                new SignInWithExistingCardTask().execute();

                mJoinButton.setVisibility(View.GONE);
            }
        }

    }
    


}
