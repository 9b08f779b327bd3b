/*
 * Drives the enrollment screen: it builds and prefills a form, loads a favorite-store list and an
 * enrollment configuration in the background, validates input, and submits a registration through
 * AppUtil.sPxAPI. Background work runs as AsyncTask subclasses coordinated through two fields:
 * mTask holds the task currently running, mQ holds tasks waiting, and runQueue starts the next
 * waiting task only when mTask is null. Tasks that show progress share one dialog in
 * mProgressDialog, creating it when absent and dismissing and nulling it when done. After a
 * successful registration the result may chain into SSO token requests and a WebView page load
 * before the activity opens Welcome, Home or Balance.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigMultiSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;
import com.jalvivio.client.android.api.ExternalAccount;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Perk;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;
import com.jalvivio.client.android.database.PxDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Several names used here without a declaration, such as titleTextView, frameLayout,
 * privacy_policy_button, isEnroll, IS_SIGNEDIN and currentPosition, come from DrawerActivity or
 * its supertypes.
 */
public class Enroll extends DrawerActivity {
    /**
     * No Favorite store configured
     */
    private static final String NO_STORE_GROUP_CODE = "999";

    /**
     * View ids given to custom question views built at runtime; index i belongs to config field
     * "custom" + (i + 1), so custom3 gets index 2 and R.id.Custom_Question_3. Views that were
     * never built are absent from the layout, and every loop over these ids skips them when
     * findViewById returns null.
     */
    private static final int[] CUSTOM_QUESTION_IDS =
            new int[] { R.id.Custom_Question_1, R.id.Custom_Question_2, R.id.Custom_Question_3, R.id.Custom_Question_4,
                    R.id.Custom_Question_5, R.id.Custom_Question_6 };

    private DatePickerHelper dateOfBirthHelper;
    private DatePickerHelper anniversaryDateHelper;
    private CheckBoxHelper optInHelper;
    /**
     * Tasks waiting for mTask to become null; runQueue takes one at a time, and onBackPressed and
     * the privacy policy button replace the queue with an empty one to drop pending work.
     */
    private WorkQueue<AsyncTask<?, ?, ?>> mQ;
    /**
     * The task currently running, or null when none is; a RegisterTask is started directly only
     * while this is null, otherwise it is queued in mQ.
     */
    private AsyncTask<?, ?, ?> mTask;
    /**
     * Shared by every task that shows progress: each creates the dialog only if this is null, so
     * overlapping tasks reuse one dialog, and whichever finishes first dismisses it and sets it
     * back to null.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Stores from StoreInformationTask in spinner order; the favorite store spinner has a default
     * entry first, so spinner position p maps to index p - 1 here.
     */
    private List<Store> storeLocations = null;
    /**
     * Set by CustomQuestionsTask; null until it succeeds, and makeUserFields writes custom
     * question answers only when it is non-null.
     */
    private EnrollmentConfig enrollConfig = null;
    private EditText etfirstName, etlastName, etmobilePhone;
    private EditText etemail, etdateofBirth, etuserName;
    String externalIdentifier;
    private EditText etaddress1, etaddress2;
    private EditText etanniversaryDate;
    private EditText etcity, etphone;
    private EditText etcompanyName, etfax;
    private EditText etpostalCode, etpwdHintAns;
    private EditText etcustomerNumber, etpassword;
    /**
     * Makes onPageFinished schedule navigation once per loadWeb call, even if the WebView finishes
     * further pages such as redirects.
     */
    private boolean redirect = false;
    WebView webView;
    /**
     * Created in RegisterTask.onPostExecute before loadWeb can run, then filled by
     * webView.saveState and passed to the next screen under the "loadWebview" extra.
     */
    Bundle state;
    /**
     * Keyed by custom question view id; holds the option values behind each selection spinner so a
     * chosen position can be turned back into its option code.
     */
    private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig =
            new SparseArray<>();
    /**
     * These two flags record which date dialog may be on screen, and other fields' focus listeners
     * dismiss a flagged one. Activity.dismissDialog throws IllegalArgumentException for an id
     * never shown through showDialog, so the flags gate those calls.
     */
    private boolean existDOBDialog = false;
    private boolean existAnniversaryDialog = false;
    /**
     * True once the bottom bar has been added after the keyboard closed; bottombarLayout resets it
     * so the bar can be added again.
     */
    private boolean bottomBarAdded = false;
    /**
     * Required digit count for phone numbers, parsed from R.string.NumberOfDigitsForPhone in
     * dialogDismiss; null when that string is empty, which selects formatted input with a
     * 14-character limit.
     */
    private Integer sPhone;
    CheckBox chkEmailOptin;
    ListView listPerks;
    PerksListViewAdapter listviewadapter;
    List<PerksItem> perksList = new ArrayList<>();
    /**
     * Replaced by the ListView's own checked-position array on each perk click; makeAccountFields
     * reads the ListView directly rather than this field.
     */
    SparseBooleanArray checked;
    /**
     * Set in setupUI; chooses createAndRegister versus register, whether the bottom bar appears,
     * and which screen follows a successful enrollment.
     */
    private boolean isSignedIn;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the inherited flag already holds while the base
        // class's onCreate runs.
        isEnroll = true;
        super.onCreate(savedInstanceState);

        mQ = new WorkQueue<>();

        // An API object saved in the instance state replaces the static AppUtil.sPxAPI; if neither
        // exists a new one is built, so the rest of the activity can assume sPxAPI is non-null.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI =
                    (JalvivioAPI) savedInstanceState
                            .getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }

        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }

        // Inflate and Add layout
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then inserted at index 0 of frameLayout, so it is placed
        // before any child the base class already added.
        View contentView = inflater.inflate(R.layout.enroll, null, false);

        titleTextView.setText(getResources().getString(R.string.enroll_new_title));
        privacy_policy_button.setVisibility(View.VISIBLE);
        // Add the new layout to the frame
        frameLayout.addView(contentView, 0);

        // setupUI runs last because every findViewById it makes depends on the content view added
        // just above.
        setupUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (AppUtil.sPxAPI != null) {
            AppUtil.sPxAPI.updateTokenInfo();
        }
    }

    /**
     * Removes the bottom bar while the keyboard is up. Resetting bottomBarAdded lets the global layout
     * listener add it back once the keyboard closes. Signed-in users never get the bar.
     */
    private void bottombarLayout() {
        if (!isSignedIn) {
            bottomBarAdded = false;
            LinearLayout parent = (LinearLayout) findViewById(R.id.enroll);
            LayoutInflater inflater2 =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns the root passed in, so childLayout is the
            // view found by R.id.bottombar, which removeView then detaches from the enroll layout.
            View childLayout = inflater2.inflate(R.layout.bottombar, (ViewGroup) findViewById(R.id.bottombar), true);
            parent.removeView(childLayout);
        }
    }

    /**
     * Builds the form: resolves sign-in state, wires list, date, keyboard and button listeners,
     * prefills fields from saved preferences, orders fields, starts the store and custom question
     * lookups, and finally calls dialogDismiss. The order matters: dialogDismiss installs
     * listeners on etfirstName, etlastName, etemail, etdateofBirth, etuserName, etcity and
     * etaddress1, which are assigned earlier here, and displayFields runs before the opt-in
     * default, which checks the box's visibility.
     */
    public void setupUI() {
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();

        // An IS_SIGNEDIN boolean extra overrides the API's own state; when the extra is absent,
        // the value just computed is kept as the default.
        if(getIntent().getExtras() != null) {
            isSignedIn =
                    getIntent().getExtras().getBoolean(IS_SIGNEDIN, isSignedIn);
        }

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.field_layout);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        /**
         * Perks
         */
        listPerks = (ListView) findViewById(R.id.perks);
        // Checked positions are tracked by the ListView itself; makeAccountFields later reads them
        // with getCheckedItemPositions.
        listPerks.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // 'checked' SparseBooleanArray stores status of the selected list
        // items for CHOICE_MODE_MULTIPLE
        checked = new SparseBooleanArray();

        // handle onItemClick for multi selection
        listPerks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Runs after the ListView has toggled the clicked row, so the checked array already
            // holds the new state; only the row at the clicked position is recolored, with the
            // selected color when checked and the default color otherwise.
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // get reference to TextView in layout
                TextView text1 = (TextView) view
                        .findViewById(R.id.perkLabel);

                // get item count in the ListView
                int len = listPerks.getCount();

                // get selected items if any from 'checked' array
                checked = listPerks.getCheckedItemPositions();

                // find the clicked item among the list items
                for (int i = 0; i < len; i++) {
                    if (i == position) {
                        // color the label by its checked state
                        if (checked.get(i)) {
                            text1.setTextColor(getResources()
                                    .getColor(R.color.perks_selected_item_text_color));
                        } else {
                            text1.setTextColor(getResources()
                                    .getColor(R.color.perks_default_item_text_color));
                        }
                    }
                }
            }
        });

        /**
         * Anniversary date and Date of birth
         */
        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);

        // On finger lift the field stops being focusable so no keyboard appears, and the date
        // dialog opens; returning false leaves the touch to the view's normal handling. The mobile
        // phone focus listener later makes both date fields focusable again.
        etdateofBirth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    etdateofBirth.setFocusable(false);
                    showDialog(R.id.dateOfBirth);
                    AppUtil.hideKeyboard(etdateofBirth, Enroll.this);
                }

                return false;
            }
        });

        etanniversaryDate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    etanniversaryDate.setFocusable(false);
                    showDialog(R.id.anniversaryDate);
                    AppUtil.hideKeyboard(etanniversaryDate, Enroll.this);
                }

                return false;
            }
        });

        final LinearLayout view = (LinearLayout) findViewById(R.id.enroll);

        // Keyboard shown (root noticeably taller than the layout): drop the bottom bar
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats the keyboard as shown when the root view is more than a third taller than
                // the enroll layout: with a 1800-pixel root and a 1000-pixel layout, 800 > 600, so
                // the bar is removed. Otherwise the bar is added once for signed-out users;
                // bottomBarAdded turns true even when the resource disables the button, so no
                // later layout pass retries.
                if (view.getRootView().getHeight() - view.getHeight() > view.getRootView().getHeight() / 3) {
                    bottombarLayout();
                } else if (!isSignedIn && !bottomBarAdded) {
                    bottomBarAdded = true;
                    boolean isBottombarButtonEnabled = getResources().getBoolean(R.bool.is_bottombar_button_enabled);
                    if(isBottombarButtonEnabled) {
                        AppUtil.tab_UI(Enroll.this, "3", R.id.enroll);
                    }
                }
            }
        });

        // Each spinner gets a placeholder first entry, so position 0 means nothing chosen;
        // getSpinnerEntryWithDummyFirstEntry is used to read these spinners and ClearAllFields
        // resets them to that entry.
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation,
                R.string.salutation_label, R.array.salutation_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince,
                R.string.stateProvince_label, R.array.stateProvince_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.passwordHintQuestion,
                R.string.passwordHintQuestion_label,
                R.array.passwordHintQuestion_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.country,
                R.string.country_label, R.array.country_array);
        // These helpers own the date values: makeUserFields reads them with asDate, onCreateDialog
        // builds the pickers from them, and getDateFields hands them to the validation helpers.
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper =
                new DatePickerHelper(this, R.id.anniversaryDate);
        optInHelper = new CheckBoxHelper(this, R.id.optIn);

        displayFields();

        externalIdentifier = getResources().getString(R.string.external_identifier);

        etfirstName = (EditText) findViewById(R.id.firstName);
        // Each field with a saved preference value is prefilled from it; onResume repeats this for
        // the name, email, birth date and username fields after onPause has cleared the form.
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_FirstName") != null) {
            etfirstName.setText(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_FirstName").toString());
        }

        etlastName = (EditText) findViewById(R.id.lastName);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Lastname") != null) {
            etlastName.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Lastname").toString());
        }

        etemail = (EditText) findViewById(R.id.email);
        if (AppUtil.getStringToPrefs(getApplicationContext(), "user_Email") != null) {
            etemail.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Email").toString());
        }

        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Birthday") != null) {
            etdateofBirth.setText(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_Birthday").toString());
        }

        etuserName = (EditText) findViewById(R.id.username);
        // With email as username the username field is hidden, and validateRequiredFields drops
        // "Username" from the missing list so the hidden field cannot block submission.
        if (this.getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
            etuserName.setVisibility(View.GONE);
        } else {
            etuserName.setVisibility(View.VISIBLE);
        }

        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Name") != null) {
            etuserName.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Name").toString());
        }

        etcity = (EditText) findViewById(R.id.city);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Location") != null) {
            etcity.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Location").toString());
        }

        etaddress1 = (EditText) findViewById(R.id.address1);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Address") != null) {
            etaddress1.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Address").toString());
        }

        // This local variable hides the inherited titleTextView, so it sets the form's section
        // title, not the title set in onCreate.
        TextView titleTextView = (TextView) findViewById(R.id.enroll_section_title);
        titleTextView.setText(getString(R.string.enroll_section_new_title));

        EditText etFax = (EditText) findViewById(R.id.fax);
        etFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // The same ordering call runs again in dialogDismiss when no phone digit count is
        // configured.
        AppUtil.orderFields(this, R.string.field_order, R.id.field_layout,
                getWrapperFields());

        EditText etpassword = (EditText) findViewById(R.id.password);
        etpassword.setTypeface(Typeface.DEFAULT);
        etpassword.setTransformationMethod(new PasswordTransformationMethod());

        chkEmailOptin = (CheckBox) findViewById(R.id.optIn);
        // The opt-in box starts checked only when the resource asks for it and displayFields left
        // the box visible, so a hidden opt-in is never pre-checked.
        if(this.getResources().getBoolean(R.bool.is_default_email_optin_checked) &&
                chkEmailOptin.getVisibility() == View.VISIBLE) {
            chkEmailOptin.setChecked(true);
        }

        // Both lookups start here and mTask ends up holding CustomQuestionsTask; while mTask is
        // non-null the submit button queues its RegisterTask rather than starting it.
        mTask = new StoreInformationTask().execute();
        mTask = new CustomQuestionsTask().execute();

        Button btn = (Button) findViewById(R.id.signin_server_list);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Enroll.this,
                        ServerSelectionActivity.class));
            }
        });

        // The server selection button is made visible only in debug builds; otherwise it keeps the
        // visibility set in the layout.
        if (BaseAndroidApp.isDebugBuild) {
            btn.setVisibility(View.VISIBLE);
        }

        privacy_policy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for the browser cancels the running task and empties the queue, so a
                // queued registration is dropped rather than submitted later.
                if (mTask != null) {
                    mTask.cancel(true);
                }

                mQ = new WorkQueue<>();

                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
            }
        });

        Resources res = getResources();
        Boolean fileExist = true;

        Drawable img = null;
        Button btn1 = (Button) findViewById(R.id.enroll_do_next);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone length check runs only when the configured digit count is 8; with any
                // other count or none, submission goes straight to the required-field check.
                if (sPhone != null && (sPhone == 8)) {
                    if (validPhoneNumber() == false) {
                        return;
                    }
                }

                // validateRequiredFields returns true when something is missing, so this branch
                // runs only when every required field has a value. If nothing is running, runQueue
                // first starts any waiting task; the RegisterTask starts now only if that left
                // mTask null, otherwise it waits in mQ.
                if (!validateRequiredFields()) {
                    if (mTask == null) {
                        runQueue();

                        if (mTask == null) {
                            mTask = new RegisterTask().execute();
                        } else {
                            mQ.add(new RegisterTask());
                        }
                    } else {
                        mQ.add(new RegisterTask());
                    }
                }
            }
        });

        try {
            // getIdentifier returns 0 when no drawable of that name exists, and getDrawable(0)
            // then throws Resources.NotFoundException; catching it leaves the button's layout
            // background in place.
            img = res.getDrawable(res.getIdentifier("generic_button_image",
                    "drawable", getPackageName()));
        } catch (Resources.NotFoundException e) {
            fileExist = false;
        }

        if (fileExist) {
            btn1.setBackgroundDrawable(img);
        }

        // Must follow the field assignments above, since dialogDismiss attaches listeners to those
        // fields.
        dialogDismiss();
    }

    /**
     * Strips every non-digit from the phone and mobile fields and compares the digit count with
     * sPhone; empty fields are skipped. For "12-34-56" the digits "123456" count 6, so with sPhone
     * 8 the field fails and its message joins the toast. Returns false if either field fails, and
     * the caller then stops submission.
     */
    private boolean validPhoneNumber() {
        String immutableFields = getResources().getString(R.string.immutable_fields);
        boolean isValid = true;
        String sPhoneNumber;

        String sPhoneMessageShort = getResources().getString(R.string.phonenumber_too_short);
        String sMobilePhoneMessageShort = getResources().getString(R.string.mobilephone_too_short);
        String sPhoneMessageLong = getResources().getString(R.string.phonenumber_too_long);
        String sMobilePhoneMessageLong = getResources().getString(R.string.mobilephone_too_long);

        String errorMessage = "";

        if (etphone != null) {
            sPhoneNumber = etphone.getText().toString();
            if (!TextUtils.isEmpty(sPhoneNumber)) {
                String sPhNumber = sPhoneNumber.replaceAll("[^0-9]", "");
                if (sPhNumber.length() != sPhone) {
                    isValid = false;
                    errorMessage = sPhoneMessageShort + "\n";
                }
            }
        }

        if (etmobilePhone != null) {
            String sMobileNumber = etmobilePhone.getText().toString();
            if (!TextUtils.isEmpty(sMobileNumber)) {
                String sMobile = sMobileNumber.replaceAll("[^0-9]", "");
                if (sMobile.length() != sPhone) {
                    isValid = false;
                    errorMessage = errorMessage + sMobilePhoneMessageShort;
                }
            }
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT)
                    .show();
        }

        return isValid;
    }

    /**
     * Installs a focus listener on every text field and sets up phone input handling. A non-date
     * field gaining or losing focus dismisses any date dialog flagged open and, on gaining focus,
     * keeps the keyboard visible. The two date fields instead set their own flag, dismiss the
     * other date dialog and show their picker with the keyboard hidden.
     */
    private void dialogDismiss() {
        etfirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etlastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }
                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etemail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }
                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etphone = (EditText) findViewById(R.id.phone);
        etphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                }
            }
        });

        etfax = (EditText) findViewById(R.id.fax);
        etfax.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etmobilePhone = (EditText) findViewById(R.id.mobilePhone);
        // An empty resource yields null; any other value goes through Integer.valueOf, so a
        // non-numeric value throws NumberFormatException and aborts setupUI.
        sPhone = getResources().getString(R.string.NumberOfDigitsForPhone).equals("") ? null : Integer.valueOf(getResources().getString(R.string.NumberOfDigitsForPhone));

        // Formatting watchers go on the phone and mobile fields only when no count is configured
        // or the count is 14; with any other count those two fields get no watcher, so users type
        // raw digits.
        if ((sPhone == null) || (sPhone == 14)) {
            ((EditText) findViewById(R.id.phone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            ((EditText) findViewById(R.id.mobilePhone)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {
            ((EditText) findViewById(R.id.phone)).removeTextChangedListener(new PhoneNumberFormattingTextWatcher());
            ((EditText) findViewById(R.id.mobilePhone)).removeTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        // The length filter caps typed characters, including separators a formatting watcher
        // inserts, at the configured count, or at 14 when none is set.
        if (sPhone != null) {
            etphone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(sPhone) });
            etmobilePhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(sPhone) });
        } else {
            etphone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
            etmobilePhone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
            // With no configured count the fax and mobile fields get another formatting watcher
            // and the field order is applied again.
            EditText etFax = (EditText) findViewById(R.id.fax);
            etFax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            EditText etmobilephone = (EditText) findViewById(R.id.mobilePhone);
            etmobilephone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            AppUtil.orderFields(this, R.string.field_order, R.id.field_layout, getWrapperFields());
        }

        etmobilePhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                // Only this listener makes the date fields focusable in touch mode again, undoing
                // setFocusable(false) from their touch listeners.
                if (hasFocus) {
                    etdateofBirth.setFocusableInTouchMode(true);
                    etanniversaryDate.setFocusableInTouchMode(true);

                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // The flag turns true on both focus gain and loss; the picker opens only on gain, after
        // any flagged anniversary dialog is dismissed and its flag cleared.
        etdateofBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                existDOBDialog = true;

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                existAnniversaryDialog = false;

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    showDialog(R.id.dateOfBirth);
                }

            }
        });

        etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
        // Mirrors the birth date listener, except that showDialog runs whether focus is gained or
        // lost.
        etanniversaryDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                existAnniversaryDialog = true;

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }
                existDOBDialog = false;
                showDialog(R.id.anniversaryDate);

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        etcompanyName = (EditText) findViewById(R.id.companyName);
        etcompanyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etaddress1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etaddress2 = (EditText) findViewById(R.id.address2);
        etaddress2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etcity.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etpostalCode = (EditText) findViewById(R.id.postalCode);
        etpostalCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etpwdHintAns = (EditText) findViewById(R.id.passwordHintAnswer);
        etpwdHintAns.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }

            }
        });

        etcustomerNumber = (EditText) findViewById(R.id.customerNumber);
        etcustomerNumber
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (existDOBDialog) {
                            dismissDialog(R.id.dateOfBirth);
                        }

                        if (existAnniversaryDialog) {
                            dismissDialog(R.id.anniversaryDate);
                        }

                        if (hasFocus) {
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }

                    }
                });

        etuserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        etpassword = (EditText) findViewById(R.id.password);
        etpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (existDOBDialog) {
                    dismissDialog(R.id.dateOfBirth);
                }

                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }

                if (hasFocus) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Field visibility comes from two comma-separated name lists in resources, with true marking
     * the required list.
     */
    private void displayFields() {
        AppUtil.displayFields(this, R.string.enroll_required_fields, true);
        AppUtil.displayFields(this, R.string.enroll_optional_fields, false);
    }

    @SuppressWarnings("ConstantConditions")
    private UserFields makeUserFields() {
        // Every value is read from the views on the calling thread; RegisterTask calls this in
        // onPreExecute, which runs on the main thread before the background call.
        UserFields userFields = new UserFields();

        if (chkEmailOptin.isChecked()) {
            userFields.setOptIn(true);
        } else {
            userFields.setOptIn(false);
        }

        // Spinner values go through the dummy-entry helper because position 0 of these spinners is
        // the placeholder added in setupUI.
        userFields.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(
                this, R.id.salutation));
        userFields.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
        userFields.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
        userFields.setEmail(AppUtil.getEditTextValue(this, R.id.email));
        userFields.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
        userFields.setFax(AppUtil.getPhoneValue(this, R.id.fax));
        userFields.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
        userFields.setDateOfBirth(dateOfBirthHelper.asDate());
        userFields.setAnniversaryDate(anniversaryDateHelper.asDate());
        userFields.setCompanyName(AppUtil.getEditTextValue(this,
                R.id.companyName));
        userFields.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
        userFields.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
        userFields.setCity(AppUtil.getEditTextValue(this, R.id.city));
        userFields.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(
                this, R.id.stateProvince));
        userFields
                .setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
        userFields.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this,
                R.id.country));
        userFields.setUsername(AppUtil.getEditTextValue(this,R.id.username));
        userFields.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        userFields.setPasswordHintQuestion(AppUtil
                .getSpinnerEntryWithDummyFirstEntry(this,
                        R.id.passwordHintQuestion));
        userFields.setPasswordHintAnswer(AppUtil.getEditTextValue(this,
                R.id.passwordHintAnswer));

        // Custom answers are written only after the configuration has loaded, each built view
        // going to custom question number i + 1. Text fields give their text; a spinner at
        // position 0 or with no selection gives null, and position p gives the code of option p -
        // 1, so position 2 sends the code of the first... the code at index 1 of the configured
        // options.
        if (enrollConfig != null) {

            String customQuestionValue = "";
            for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
                View view = findViewById(CUSTOM_QUESTION_IDS[i]);
                if (view == null) {
                    continue;
                }

                if (view instanceof EditText) {
                    Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " EditText");
                    customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]);
                } else if (view instanceof Spinner) {
                    Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " Spinner");
                    AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);

                    Spinner spinner = (Spinner) view;
                    int selection = spinner.getSelectedItemPosition();

                    if ((selection == Spinner.INVALID_POSITION) || (selection == 0)) {
                        customQuestionValue = null;
                    } else {
                        EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues =
                                customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
                        if (eConfigSelFieldValues != null) {
                            // - 1 due to the first entry in spinner
                            customQuestionValue = eConfigSelFieldValues[(selection - 1)].getCode();
                        } else {
                            customQuestionValue = null;
                        }
                    }
                }

                userFields.setCustomQuestion(customQuestionValue, (i + 1));
            }
        }

        return userFields;
    }

    /**
     * Collects the customer number, checked perks, favorite store and an optional external account
     * into the account part of the registration.
     */
    @SuppressWarnings("ConstantConditions")
    private AccountFields makeAccountFields() {
        AccountFields accountFields = new AccountFields();
        ArrayList<ExternalAccount> list = new ArrayList<>();
        ExternalAccount externalAccount = new ExternalAccount();

        accountFields.setCustomerNumber(AppUtil.getEditTextValue(this,
                R.id.customerNumber));
        int len = listPerks.getCount();
        SparseBooleanArray checked = listPerks.getCheckedItemPositions();
        List<Perk> perks = new ArrayList<>();

        // Each checked row becomes a Perk whose code is the item's trimmed code parsed as an int,
        // so a perk code that is not a decimal integer throws NumberFormatException here.
        for (int i = 0; i < len; i++) {
            if (checked.get(i)) {
                String s = perksList.get(i).getCode() + " "
                        + perksList.get(i).getLabel();

                Perk perk = new Perk();
                perk.setCode(Integer.parseInt(perksList.get(i).getCode().trim()));

                perk.setLabel(perksList.get(i).getLabel().trim());

                perks.add(perk);
            }
        }

        accountFields.setPerks(perks);

        // The favorite store stays null unless the spinner shows a real store: position p > 0 maps
        // to storeLocations index p - 1, matching the order setupFavoriteStoresUI used to fill the
        // spinner.
        accountFields.setFavoriteStore(null);
        Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
        if (spinner != null) {
            int spinnerPosition = spinner.getSelectedItemPosition();
            if (spinnerPosition != Spinner.INVALID_POSITION) {
                if (spinnerPosition > 0) {
                    accountFields.setFavoriteStore(storeLocations
                            .get(spinnerPosition - 1).getCode());
                }
            }
        }

        // An external account is attached only when a "user_ID" preference exists, taking the
        // saved access token, that id and the external_identifier resource; otherwise the list
        // sent is empty.
        if (AppUtil.getStringToPrefs(getApplicationContext(), "user_ID") != null) {
            externalAccount.setAccessToken(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_AccessToken"));

            externalAccount.setAccountCode(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_ID"));

            externalAccount.setIntegration(getResources().getString(
                    R.string.external_identifier));
            list.add(externalAccount);
        }

        accountFields.setExternalAccounts(list);

        return accountFields;
    }

    /**
     * Keys are field names the AppUtil validation and uniqueness helpers receive; the anniversary
     * helper is registered as "anniversaryDate_edittext", not "anniversaryDate".
     */
    private Map<String, DatePickerHelper> getDateFields() {
        Map<String, DatePickerHelper> dates = new HashMap<>();
        dates.put("dateOfBirth", dateOfBirthHelper);
        dates.put("anniversaryDate_edittext", anniversaryDateHelper);
        return dates;
    }

    /**
     * optIn is the only checkbox handed to the validation and uniqueness helpers.
     */
    private Map<String, CheckBoxHelper> getCheckBoxFields() {
        Map<String, CheckBoxHelper> checkboxes = new HashMap<>();
        checkboxes.put("optIn", optInHelper);
        return checkboxes;
    }

    /**
     * Date field names passed to AppUtil.orderFields in setupUI and dialogDismiss.
     */
    private List<String> getWrapperFields() {
        List<String> wrappers = new ArrayList<>();
        wrappers.add("dateOfBirth");
        wrappers.add("anniversaryDate");
        return wrappers;
    }

    /**
     * The same four spinners that setupUI gives a placeholder first entry.
     */
    private List<String> getSpinnerFields() {
        List<String> spinners = new ArrayList<>();
        spinners.add("salutation");
        spinners.add("stateProvince");
        spinners.add("passwordHintQuestion");
        spinners.add("country");
        return spinners;
    }

    // User type phone numbers
    private List<String> getPhoneFields() {
        List<String> phones = new ArrayList<>();
        phones.add("phone");
        phones.add("fax");
        phones.add("mobilePhone");
        return phones;
    }

    // Perks multi select
    private List<String> getListViewFields() {
        List<String> listView = new ArrayList<>();
        listView.add("perks");
        return listView;
    }

    /**
     * Returns true when at least one required field is empty; callers proceed only on false.
     * Missing names come from AppUtil.requiredFields, the custom question and favorite store
     * checks then add theirs, and all are shown in one long toast under the required_fields_text
     * header, one per line.
     */
    private boolean validateRequiredFields() {
        List<String> emptyFields = AppUtil.requiredFields(this, R.string.enroll_required_fields,
                getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields(), getListViewFields());

        // For example a missing list of ["Username", "Custom2"] with email as username becomes
        // ["Custom2"]; remove takes out only the first "Username".
        if (this.getResources().getBoolean(R.bool.is_email_as_username_enabled)
                && emptyFields.contains("Username")) {
            emptyFields.remove("Username");
        }

        validateRequiredCustomFields(emptyFields);
        validateRequiredFavoriteStore(emptyFields);

        // If there are empty fields, indicate that and return true
        if (emptyFields.size() > 0) {
            StringBuilder sb = new StringBuilder(getString(R.string.required_fields_text));
            for (String field : emptyFields) {
                sb.append("\n").append(field);
            }

            Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();

            return true;
        }

        return false;
    }

    /**
     * Appends "Custom" + n for each built custom question whose field "custom" + n is in the
     * required list but has no answer. A text field needs non-blank text and a spinner needs a
     * position above 0; with a required list "firstName, custom2" and Custom_Question_2 left on
     * its placeholder, "Custom2" is added. A blank required list adds nothing.
     */
    private void validateRequiredCustomFields(List<String> emptyFields) {
        // Check the config and add any missing required custom fields to the emptyFields list
        String fieldsStr = getString(R.string.enroll_required_fields);
        if ((fieldsStr != null) && (fieldsStr.trim().length() > 0)) {
            String[] fields = fieldsStr.split(",");

            ArrayList<String> reqFields = new ArrayList<>();
            for (String field : fields) {
                reqFields.add(field.trim());
            }

            for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
                View view = findViewById(CUSTOM_QUESTION_IDS[i]);
                if (view == null) {
                    continue;
                }

                String fieldName = "custom" + (i + 1);
                boolean hasValue = false;
                if (view instanceof EditText) {
                    Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " EditText");
                    if ((AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null) &&
                            (!AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]).trim().equals(""))) {
                        hasValue = true;
                    }
                } else if (view instanceof Spinner) {
                    Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " Spinner");
                    Spinner spinner = (Spinner) view;
                    int selection = spinner.getSelectedItemPosition();
                    if ((selection == Spinner.INVALID_POSITION) || (selection == 0)) {
                        hasValue = false;
                    } else {
                        hasValue = true;
                    }
                }

                if (reqFields.contains(fieldName) && !hasValue) {
                    emptyFields.add("Custom" + (i + 1));
                }
            }
        }
    }

    /**
     * Applies only while the favorite store spinner is visible. A spinner with no selection is
     * reported even if the field is optional, while position 0, the default entry, is reported
     * only when "favoriteStore" is in the required list. The name added is the favorite_store
     * string.
     */
    private void validateRequiredFavoriteStore(List<String> emptyFields) {
        // Check the config and add a missing required favorite store to the emptyFields list
        String fieldsStr = getString(R.string.enroll_required_fields);
        if ((fieldsStr != null) && (fieldsStr.trim().length() > 0)) {
            String[] fields = fieldsStr.split(",");

            ArrayList<String> reqFields = new ArrayList<>();
            for (String field : fields) {
                reqFields.add(field.trim());
            }

            View view = findViewById(R.id.favorite_store);
            if ((view != null) && (view.getVisibility() == View.VISIBLE)) {
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    int selection = spinner.getSelectedItemPosition();
                    if ((selection == Spinner.INVALID_POSITION) ||
                            (((selection == 0) && reqFields.contains("favoriteStore")))) {
                        emptyFields.add(getString(R.string.favorite_store));
                    }
                }
            }
        }
    }

    /**
     * Field names that must be unique come from R.string.unique_fields, resolved against the same
     * date, checkbox, spinner and phone collections that validation uses; RegisterTask sends the
     * list with the registration.
     */
    private List<String> makeUniqueFieldsList() {
        return AppUtil.uniqueFields(this, R.string.unique_fields, getDateFields(),
                getCheckBoxFields(), getSpinnerFields(), getPhoneFields(), false);
    }

    /**
     * Creates the WebView that the auth grant and SSO tasks load pages into, and arranges what
     * happens after the first page finishes. JavaScript and DOM storage are enabled for those
     * pages; resetting redirect allows one navigation per call.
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

                if (!redirect) {
                    redirect = true;

                    // WebViewClient callbacks run on the main thread, so this Handler posts back
                    // to it; after 2500 ms the progress dialog is closed, the WebView state saved
                    // into state and the next screen opened with that bundle.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }

                            webView.saveState(state);

                            // Same destination rule as the non-web path in RegisterTask: Welcome
                            // when signed out, otherwise Home when the home screen resource is on,
                            // else Balance.
                            if (!isSignedIn) {
                                startActivity(new Intent(Enroll.this,
                                        Welcome.class)
                                        .putExtra("loadWebview", state));
                            } else if(getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                                startActivity(new Intent(Enroll.this, Home.class)
                                        .putExtra("loadWebview", state));
                            } else{
                                startActivity(new Intent(Enroll.this, Balance.class)
                                        .putExtra("loadWebview", state));
                            }
                        }
                    }, 2500);
                }
            }
        });
    }

    /**
     * Fills and shows the favorite store spinner only when the store list loaded and
     * "favoriteStore" appears in the optional or required field lists; in every other case the
     * spinner is hidden. Entry 0 is the default label and store names follow in list order, so
     * stores [A, B] give ["default", A, B] and choosing B at position 2 maps back to
     * storeLocations index 1.
     */
    private void setupFavoriteStoresUI() {
        if (storeLocations != null) {
            ArrayList<String> optionalFields = null;
            ArrayList<String> requiredFields = null;

            String[] fields;

            String optFieldsString = getString(R.string.enroll_optional_fields);
            if ((optFieldsString != null) && (optFieldsString.trim().length() > 0)) {
                fields = optFieldsString.split(",");

                if ((fields != null) && (fields.length != 0)) {
                    optionalFields = new ArrayList<>();

                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }

            String reqFieldsString = getString(R.string.enroll_required_fields);
            if ((reqFieldsString != null) && (reqFieldsString.trim().length() > 0)) {
                fields = reqFieldsString.split(",");

                if ((fields != null) && (fields.length != 0)) {
                    requiredFields = new ArrayList<>();

                    for (int i = 0; i < fields.length; i++) {
                        requiredFields.add(fields[i].trim());
                    }
                }
            }

            boolean favoriteField = false;
            if ((optionalFields != null) && optionalFields.contains("favoriteStore")) {
                favoriteField = true;
            }

            if ((requiredFields != null) && requiredFields.contains("favoriteStore")) {
                favoriteField = true;
            }

            if (favoriteField) {
                ArrayList<String> stringStores = new ArrayList<>();
                stringStores.add(getString(R.string.favorite_store_spinner_default));

                for (int i = 0; i < storeLocations.size(); i++) {
                    stringStores.add(storeLocations.get(i).getName());
                }

                Spinner spinner = (Spinner) findViewById(R.id.favorite_store);

                ArrayAdapter<String> adapter =
                        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, stringStores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                spinner.setVisibility(View.VISIBLE);
            } else {
                Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
                spinner.setVisibility(View.GONE);
            }
        } else {
            Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * The container starts hidden and is shown again once the configuration contains a custom1 to
     * custom6 entry. Perks from a "multi-selection" perks entry are appended to perksList and
     * bound to listPerks; each custom entry listed in the optional or required resource lists
     * becomes a Spinner for type "selection" or an EditText for type "entry", with the matching id
     * from CUSTOM_QUESTION_IDS.
     */
    private void setupCustomQuestionsUI() {
        LinearLayout custQuesLayout = (LinearLayout) findViewById(R.id.custom_questions_enroll_layout);
        custQuesLayout.setVisibility(View.GONE);

        if (enrollConfig != null) {
            // Only width and height are set; LinearLayout converts layout params of another class
            // when the view is added.
            ViewPager.LayoutParams spinnerLayoutParams = new ViewPager.LayoutParams();
            spinnerLayoutParams.width = ViewPager.LayoutParams.WRAP_CONTENT;
            spinnerLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;

            ViewPager.LayoutParams textLayoutParams = new ViewPager.LayoutParams();
            textLayoutParams.width = ViewPager.LayoutParams.MATCH_PARENT;
            textLayoutParams.height = ViewPager.LayoutParams.WRAP_CONTENT;

            List<String> optionalFields = null;
            List<String> requiredFields = null;

            String[] fields;

            String optFieldsString = getString(R.string.enroll_optional_fields);
            if ((optFieldsString != null) && (optFieldsString.trim().length() > 0)) {
                fields = optFieldsString.split(",");

                if ((fields != null) && (fields.length != 0)) {
                    optionalFields = new ArrayList<>();

                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }

            String reqFieldsString = getString(R.string.enroll_required_fields);
            if ((reqFieldsString != null) && (reqFieldsString.trim().length() > 0)) {
                fields = reqFieldsString.split(",");

                if ((fields != null) && (fields.length != 0)) {
                    requiredFields = new ArrayList<>();

                    for (int i = 0; i < fields.length; i++) {
                        requiredFields.add(fields[i].trim());
                    }
                }
            }

            for (EnrollmentConfigField field : enrollConfig.getConfig()) {
                /**
                 * Perks
                 */
                if (field.getField().equalsIgnoreCase("perks")) {
                    if (field instanceof EnrollmentConfigSelectionField &&
                            field.getType().equalsIgnoreCase("multi-selection")) {
                        EnrollmentConfigMultiSelectionField multiSelectionField = (EnrollmentConfigMultiSelectionField) field;
                        TextView txtPerksLabel = (TextView) findViewById(R.id.perks_label);
                        if ((multiSelectionField != null) &&
                                (multiSelectionField.getValues() != null)) {
                            txtPerksLabel.setText(multiSelectionField.getLabel());
                            // The label is shown only if displayFields already made the perks list
                            // visible.
                            if (listPerks.getVisibility() == View.VISIBLE) {
                                txtPerksLabel.setVisibility(View.VISIBLE);
                            }
                            for (EnrollmentConfigSelectionFieldValues value : multiSelectionField.getValues()) {
                                PerksItem perkItem = new PerksItem(value.getCode(), value.getLabel());
                                perksList.add(perkItem);
                            }

                            if (perksList.size() > 0) {
                                // An adapter is set only when at least one perk was loaded, so an
                                // empty perks list keeps whatever adapter the ListView already
                                // had.
                                listviewadapter = new PerksListViewAdapter(this, R.layout.perks_item, perksList, "new");
                                listPerks.setAdapter(listviewadapter);
                            }
                        }
                    }
                }

                /**
                 * End: Perks
                 */
                if (field.getField().equalsIgnoreCase("custom1") ||
                        field.getField().equalsIgnoreCase("custom2") ||
                        field.getField().equalsIgnoreCase("custom3") ||
                        field.getField().equalsIgnoreCase("custom4") ||
                        field.getField().equalsIgnoreCase("custom5") ||
                        field.getField().equalsIgnoreCase("custom6")) {
                    int custQuestNum;
                    try {
                        // "custom" has six characters, so substring(6) leaves the number:
                        // "custom3" gives 3 and index 2. The case-insensitive match above also
                        // accepts "CUSTOM3"; a parse failure is logged and that entry skipped.
                        custQuestNum = Integer.parseInt(field.getField().substring(6)) - 1;
                    } catch (Exception e) {
                        Log.e("Enroll.setupCustomQuestionsUI", "Unable to parse field from enrollment config to determine which custom question needs to be built.");
                        continue;
                    }

                    boolean customField = false;

                    // A custom question is built only when its lower-case name appears in the
                    // optional or required list; being in the configuration alone is not enough.
                    if ((optionalFields != null) && optionalFields.contains("custom" + (custQuestNum + 1))) {
                        customField = true;
                    }

                    if ((requiredFields != null) && requiredFields.contains("custom" + (custQuestNum + 1))) {
                        customField = true;
                    }

                    if (customField) {
                        if (field instanceof EnrollmentConfigSelectionField &&
                                field.getType().equalsIgnoreCase("selection")) {
                            Log.v("Enroll.setupCustomQuestions", "SelectionField field");
                            EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField) field;

                            Spinner spinner = new Spinner(this);

                            String prefix = getString(R.string.spinner_first_item_prefix);
                            String suffix = getString(R.string.spinner_first_item_suffix);
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
                            // The placeholder entry joins the trimmed prefix, the question label
                            // and the suffix; it takes position 0, which makeUserFields and
                            // validation treat as no answer, so option k of the configuration sits
                            // at position k + 1.
                            adapter.add(prefix.trim() + selectionField.getLabel() + suffix);
                            for (EnrollmentConfigSelectionFieldValues value : selectionField.getValues()) {
                                adapter.add(value.getLabel());
                            }

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                            spinner.setPrompt(selectionField.getLabel());
                            spinner.setLayoutParams(spinnerLayoutParams);

                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);

                            // Saved so makeUserFields can turn a chosen spinner position back into
                            // the option code.
                            customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum], selectionField.getValues());

                            custQuesLayout.addView(spinner);
                        } else if (field instanceof EnrollmentConfigEntryField &&
                                field.getType().equalsIgnoreCase("entry")) {
                            Log.v("Enroll.setupCustomQuestions", "EntryField field");
                            EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField) field;

                            EditText editText = new EditText(this);
                            editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                            editText.setHint(entryField.getLabel());
                            editText.setLayoutParams(textLayoutParams);
                            editText.setSingleLine();
                            // A maximum length of 0 or less leaves the field unlimited.
                            if (entryField.getMaxLength() > 0) {
                                InputFilter[] filter = {new InputFilter.LengthFilter(entryField.getMaxLength())};
                                editText.setFilters(filter);
                            }

                            custQuesLayout.addView(editText);
                        }
                    }

                    // Runs for every parsed custom entry, built or not, so the container can
                    // become visible with no question inside.
                    custQuesLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only the two date field ids produce a dialog; any other id returns null. The birth date
     * passes false for allowFuture and the anniversary date passes true.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id) {
        DatePickerHelper helper = null;
        Boolean allowFuture = true;

        if (id == R.id.dateOfBirth) {
            // Activity builds a managed dialog through onCreateDialog only the first time an id is
            // shown and reuses it afterwards, so this keyboard setting applies on that first
            // build.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            allowFuture = false;
            helper = dateOfBirthHelper;
        }

        if (id == R.id.anniversaryDate) {
            helper = anniversaryDateHelper;
        }

        // Returns null for any id other than the two date fields.
        return (helper != null) ? helper.makeDatePickerDialog(this,
                allowFuture) : null;
    }

    /**
     * A queued task is started only when none is running; polling removes it from mQ, so each
     * queued AsyncTask instance executes at most once, as AsyncTask requires.
     */
    private void runQueue() {
        if ((mTask == null) && (!mQ.isEmpty())) {
            mTask = mQ.poll();
            mTask.execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered here locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * The shared dialog is dismissed and dropped so the next task builds a fresh one; the form is
     * then cleared, and onResume refills only the fields that have saved preference values.
     */
    @Override
    public void onPause() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        super.onPause();

        ClearAllFields();
    }

    /**
     * Scans the direct children of field_layout and the children of any LinearLayout among them,
     * one level deep: EditTexts are emptied and Spinners set back to their placeholder at position
     * 0. Views nested deeper are left unchanged.
     */
    private void ClearAllFields() {
        ViewGroup group = (ViewGroup) findViewById(R.id.field_layout);

        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            if (view instanceof LinearLayout) {
                int count1 = ((LinearLayout) view).getChildCount();
                for (int j = 0; j < count1; j++) {
                    View view1 = ((LinearLayout) view).getChildAt(j);
                    if (view1 instanceof EditText) {
                        ((EditText) view1).setText("");
                    }
                    if (view1 instanceof Spinner) {
                        ((Spinner) view1).setSelection(0);
                    }
                }
            }

            if (view instanceof EditText) {
                ((EditText) view).setText("");
            } else if (view instanceof Spinner) {
                ((Spinner) view).setSelection(0);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling with true may interrupt the background call; the emptied queue keeps any
        // waiting registration from starting later.
        if (mTask != null) {
            mTask.cancel(true);
        }

        mQ = new WorkQueue<>();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume always follows onCreate, so etfirstName is already assigned here even though
        // this method does not look it up again.
        currentPosition=-1;
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_FirstName") != null) {
            etfirstName.setText(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_FirstName").toString());
        }

        etlastName = (EditText) findViewById(R.id.lastName);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Lastname") != null) {
            etlastName.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Lastname").toString());
        }

        etemail = (EditText) findViewById(R.id.email);
        if (AppUtil.getStringToPrefs(getApplicationContext(), "user_Email") != null) {
            etemail.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Email").toString());
        }

        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        if (AppUtil.getStringToPrefs(getApplicationContext(),
                "user_Birthday") != null) {
            etdateofBirth.setText(AppUtil.getStringToPrefs(
                    getApplicationContext(), "user_Birthday").toString());
        }

        etuserName = (EditText) findViewById(R.id.username);
        if (this.getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
            etuserName.setVisibility(View.GONE);
        } else {
            etuserName.setVisibility(View.VISIBLE);
        }

        if (AppUtil.getStringToPrefs(getApplicationContext(), "user_Name") != null) {
            etuserName.setText(AppUtil.getStringToPrefs(getApplicationContext(),
                    "user_Name").toString());
        }
    }

    /**
     * Loads the enrollment configuration for the card template that belongs to the selected
     * server, showing the shared progress dialog, then builds the custom questions and perks from
     * it.
     */
    private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {
        private String mCardTemplateCode;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(Enroll.this)) {
                AppUtil.notConnectedToast(Enroll.this);
                // Cancelling inside onPreExecute keeps doInBackground from running and makes
                // AsyncTask call onCancelled instead of onPostExecute, which clears mTask and
                // advances the queue.
                cancel(true);
            } else {
                if (mProgressDialog == null) {
                    mProgressDialog =
                            AppUtil.showProgressDialog(Enroll.this,
                                    R.string.loading_title_label,
                                    R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                // The selected server comes from the "server_key" preference, defaulting to
                // server_selection_default, and is compared with the first three server_url
                // entries in order; a match at index k picks card_template_code[k], and no match
                // leaves the code null. Each array needs as many entries as the comparisons reach,
                // or the lookup throws ArrayIndexOutOfBoundsException.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
                String serverSelectionUrl = sharedPref.getString("server_key",getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                if(serverSelectionUrl.equals(serverUrls[0])){
                    mCardTemplateCode = cardCode[0];
                }else if(serverSelectionUrl.equals(serverUrls[1])){
                    mCardTemplateCode = cardCode[1];
                }else if(serverSelectionUrl.equals(serverUrls[2])){
                    mCardTemplateCode = cardCode[2];
                }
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
            runQueue();
        }

        @Override 
        protected Object doInBackground(Void... arg0) { 
            Object o = null; 

            // Any exception is returned as the result so onPostExecute can report it on the main
            // thread.
            try { 
                o = AppUtil.sPxAPI.getEnrollmentConfig(Enroll.this, mCardTemplateCode); 
            } catch (Exception e) { 
                o = e; 
            } 

            return o; 
        } 

        @Override 
        protected void onPostExecute(Object result) { 
            super.onPostExecute(result); 

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // On failure only a toast appears: enrollConfig keeps its previous value and the
            // custom question UI is not built.
            if (result instanceof Exception) { 
                Toast.makeText(Enroll.this, result.toString(), Toast.LENGTH_LONG).show(); 

                mTask = null;
                runQueue();
            } else { 
                // A null result or one of another type sets enrollConfig to null, and
                // setupCustomQuestionsUI then only hides the custom question container.
                if ((result != null) && (result instanceof EnrollmentConfig)) {
                    enrollConfig = (EnrollmentConfig)result;
                } else {
                    enrollConfig = null;
                }

                setupCustomQuestionsUI(); 

                mTask = null;
                runQueue();
            } 
        } 
    } 

    /**
     * Loads the stores of the store group that belongs to the selected server and fills the
     * favorite store spinner; unlike the other lookups it shows no progress dialog.
     */
    private class StoreInformationTask extends AsyncTask<Void, Void, Object> {
        private String mStoreGroupCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(Enroll.this)) {
                AppUtil.notConnectedToast(Enroll.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
                String serverSelectionUrl = sharedPref.getString("server_key",getString(R.string.server_selection_default));
                String[] storeGroup = getResources().getStringArray(R.array.favorite_store_group_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                // With a single configured group code the server is not consulted:
                // NO_STORE_GROUP_CODE cancels the task, and any other single value leaves
                // mStoreGroupCode null for the lookup. With more entries, a match with server_url
                // index k picks entry k.
                if(storeGroup.length == 1){
                    if(storeGroup[0].equals(NO_STORE_GROUP_CODE)) {
                        cancel(true);
                    }
                }else if(serverSelectionUrl.equals(serverUrls[0])){
                    mStoreGroupCode = storeGroup[0];
                }else if(serverSelectionUrl.equals(serverUrls[1])){
                    mStoreGroupCode = storeGroup[1];
                }else if(serverSelectionUrl.equals(serverUrls[2])){
                    mStoreGroupCode = storeGroup[2];
                }
            }
        }

        @Override
        protected void onCancelled() {
            // No dialog to dismiss here, since this task never opens one.
            super.onCancelled();

            mTask = null;
            runQueue();
        }

        @Override 
        protected Object doInBackground(Void... arg0) { 
            Object o = null; 

            try { 
                o = AppUtil.sPxAPI.getStoresByStoreGroup(Enroll.this, mStoreGroupCode);
            } catch (Exception e) { 
                o = e; 
            } 

            return o; 
        } 

        @Override 
        protected void onPostExecute(Object result) { 
            super.onPostExecute(result); 

            if (result instanceof Exception) { 
                Toast.makeText(Enroll.this, result.toString(), Toast.LENGTH_LONG).show(); 

                mTask = null;
                runQueue();
            } else { 
                // Any List is accepted and cast unchecked to List<Store>; a null or non-list
                // result hides the spinner through setupFavoriteStoresUI.
                if ((result != null) && (result instanceof List<?>)) {
                    storeLocations = (List<Store>)result;
                } else {
                    storeLocations = null;
                }

                setupFavoriteStoresUI(); 

                mTask = null;
                runQueue();
            } 
        } 
    } 

    /**
     * Submits the enrollment: form values are captured on the main thread before the background
     * call, and the outcome decides between error toasts, chained SSO work and navigation.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Object> {
        private UserFields mUserFields;
        private AccountFields mAccountFields;
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(Enroll.this)) {
                AppUtil.notConnectedToast(Enroll.this);
                cancel(true);
            } else {
                if (mProgressDialog == null) {
                    mProgressDialog =
                            AppUtil.showProgressDialog(Enroll.this,
                                    R.string.loading_title_label,
                                    R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                // Reading the form happens here on the main thread; doInBackground then uses these
                // captured copies plus the unique field list.
                mUserFields = makeUserFields();
                mAccountFields = makeAccountFields();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
                String serverSelectionUrl = sharedPref.getString("server_key",getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                // Same server-to-card-template mapping as CustomQuestionsTask; with no match a
                // null code reaches createAndRegister.
                if(serverSelectionUrl.equals(serverUrls[0])){
                    mCardTemplateCode = cardCode[0];
                }else if(serverSelectionUrl.equals(serverUrls[1])){
                    mCardTemplateCode = cardCode[1];
                }else if(serverSelectionUrl.equals(serverUrls[2])){
                    mCardTemplateCode = cardCode[2];
                }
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
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... args) {
            Object ob = null;

            try {
                // If the task was cancelled by now the API call is skipped, and AsyncTask then
                // delivers onCancelled instead of onPostExecute.
                if (!isCancelled()) {
                    // Signed-out users get an account created and registered with the card
                    // template code; signed-in users only register the user and account details.
                    if (!isSignedIn) {
                        AppUtil.sPxAPI.createAndRegister(Enroll.this, mUserFields,
                                mAccountFields, makeUniqueFieldsList(), mCardTemplateCode);
                    } else {
                        AppUtil.sPxAPI.register(Enroll.this, mUserFields, mAccountFields,
                                makeUniqueFieldsList());
                    }
                }
            } catch (Exception e) {
                ob = e;
            }

            // null signals success; any other value is the exception thrown.
            return ob;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Success first updates the default identity and builds sign-in fields from the
            // submitted username and password. Then at most one follow-up task is chosen in order:
            // third-party SSO, then the is_olo_configuration_enabled setup, then plain SSO, each
            // gated by its resource and a validateOloUrl check passing false. mTask normally still
            // refers to this task, so the follow-up replaces it; if mTask is already null the
            // queue runs instead.
            if (result == null) {
                AppUtil.sPxAPI.updateDefaultIdentity(Enroll.this);

                final GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
                gaFields.setUsername(mUserFields.getUsername());
                gaFields.setPassword(mUserFields.getPassword());

                Resources res = getResources();

                // Created before loadWeb can run, since the delayed callback in loadWeb saves the
                // WebView state into it.
                state = new Bundle();

                if (res.getBoolean(R.bool.is_third_party_sso_enabled) &&
                        AppUtil.validateOloUrl(Enroll.this,
                                false,
                                getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                                getResources().getString(R.string.third_party_sso_loggedin_url),
                                getResources().getString(R.string.third_party_sso_non_loggedin_url),
                                "null",
                                getResources().getString(R.string.third_party_sso_client_id))) {

                    if (mTask != null) {
                        String clientID = getResources().getString(R.string.third_party_sso_client_id);
                        String clientSecret = getResources().getString(R.string.third_party_sso_client_secret);
                        mTask = new RequestAuthGrant(clientID, clientSecret)
                                .execute();
                    } else {
                        runQueue();
                    }
                } else if (res.getBoolean(R.bool.is_olo_configuration_enabled) &&
                        AppUtil.validateOloUrl(Enroll.this,
                                false,
                                getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                                getResources().getString(R.string.olo_loggedin_url),
                                getResources().getString(R.string.olo_non_loggedin_url),
                                getResources().getString(R.string.olo_redirect_uri),
                                getResources().getString(R.string.olo_sso_client_id))) {

                    if (mTask != null) {

                        String clientID = getResources().getString(R.string.olo_sso_client_id);
                        String clientSecret = getResources().getString(R.string.olo_sso_client_secret);
                        mTask = new RequestAuthGrant(clientID, clientSecret)
                                .execute();
                    } else {
                        runQueue();
                    }
                } else if (res.getBoolean(R.bool.is_sso_configured)) {
                    if (mTask != null) {
                        mTask = new SSOLoginTask(gaFields).execute();
                    } else {
                        runQueue();
                    }
                }

                // The second check, passing true, decides navigation. When a web flow applies,
                // loadWeb creates the WebView now, before the RequestAuthGrant started above can
                // reach its onPostExecute on this same thread, so the WebView exists when that
                // task loads its page. Otherwise the next screen opens at once and the method
                // returns.
                if (res.getBoolean(R.bool.is_third_party_sso_enabled) &&
                        AppUtil.validateOloUrl(Enroll.this,
                                true,
                                getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                                getResources().getString(R.string.third_party_sso_loggedin_url),
                                getResources().getString(R.string.third_party_sso_non_loggedin_url),
                                "null",
                                getResources().getString(R.string.third_party_sso_client_id))) {
                        // After loadWeb, control falls through to the final else below, which sets
                        // mTask to null and runs the queue.
                        loadWeb();
                } else if(res.getBoolean(R.bool.is_olo_configuration_enabled) &&
                        (AppUtil.validateOloUrl(Enroll.this,
                                true,
                                getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                                getResources().getString(R.string.olo_loggedin_url),
                                getResources().getString(R.string.olo_non_loggedin_url),
                                getResources().getString(R.string.olo_redirect_uri),
                                getResources().getString(R.string.olo_sso_client_id)))) {
                        loadWeb();
                } else if (!isSignedIn) {

                    startActivity(new Intent(Enroll.this, Welcome.class));
                    return;
                } else if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                    startActivity(new Intent(Enroll.this, Home.class));
                    return;
                }else{
                    startActivity(new Intent(Enroll.this, Balance.class));
                    return;
                }
            }

            // Uniqueness errors name the clashing field and invalid-input errors list the errors
            // by field; both clear mTask so another submit can start at once.
            if (result instanceof PxUniquenessException) {
                Toast.makeText(Enroll.this, AppUtil
                        .formatUniquenessError(Enroll.this,
                                ((PxUniquenessException) result).getField()),
                        Toast.LENGTH_SHORT).show();

                mTask = null;
                runQueue();
            } else if (result instanceof PxInvalidInputsException) {
                Toast.makeText(Enroll.this, AppUtil
                        .formatInvalidInputsError(Enroll.this,
                                ((PxInvalidInputsException) result)
                                        .getErrorsByField()),
                        Toast.LENGTH_SHORT).show();

                mTask = null;
                runQueue();
            } else {
                // Other exceptions show a message mapped by AppUtil.mapError; the last two lines
                // of this branch also run for a null result that reached here after loadWeb.
                if (result instanceof Exception) {
                    Toast.makeText(
                            Enroll.this,
                            AppUtil.mapError(Enroll.this,
                                    ((Exception) result).getMessage()),
                            Toast.LENGTH_SHORT).show();

                    mTask = null;
                    runQueue();
                }

                mTask = null;
                runQueue();
            }
        }
    }

    /**
     * Signs in with SSO using the username and password just registered; it runs no connectivity
     * check, only logs failures, and always clears mTask and runs the queue when done.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
        private final GuestAuthenticationFields mGuestFields;
        private String mCardTemplateCode;
        public SSOLoginTask(GuestAuthenticationFields fields) {
            mGuestFields = fields;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
            String serverSelectionUrl = sharedPref.getString("server_key",getString(R.string.server_selection_default));
            String[] cardCode = getResources().getStringArray(R.array.card_template_code);
            String[] serverUrls = getResources().getStringArray(R.array.server_url);
            if(serverSelectionUrl.equals(serverUrls[0])){
                mCardTemplateCode = cardCode[0];
            }else if(serverSelectionUrl.equals(serverUrls[1])){
                mCardTemplateCode = cardCode[1];
            }else if(serverSelectionUrl.equals(serverUrls[2])){
                mCardTemplateCode = cardCode[2];
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            mTask = null;
            runQueue();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Sign in with SSO
                AppUtil.sPxAPI.signInSSO(Enroll.this, mCardTemplateCode, mGuestFields,
                        getString(R.string.sso_client_id),
                        getString(R.string.sso_client_secret),
                        "account_read user_read");
            } catch (Exception e) {
                // Failure is only logged
                Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mTask = null;
            runQueue();
        }
    }

    // Requests an auth grant, then opens the third-party SSO page or starts the Olo SSO login
    private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {
        String clientID, clientSecret;
        /**
         * Filled by doInBackground; onPostExecute tests this field rather than its argument, so a
         * PxException result still leaves it null and ends in the dialog-dismiss branch.
         */
        JSONObject response = null;

        RequestAuthGrant(String clientID, String clientSecret) {
            this.clientID = clientID;
            this.clientSecret = clientSecret;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(Enroll.this)) {
                AppUtil.notConnectedToast(Enroll.this);
                cancel(true);
            } else {
                if (mProgressDialog == null) {
                    mProgressDialog =
                            AppUtil.showProgressDialog(Enroll.this,
                                    R.string.loading_title_label,
                                    R.string.loading_title_label, this);

                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Unlike the lookup tasks, this clears mTask without running the queue.
            mTask = null;
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                response = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(),
                        clientID, clientSecret);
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
            // mTask is cleared first and the queue is not advanced; an OloSSOLoginTask started
            // below becomes the new mTask.
            mTask = null;

            if (result instanceof PxException) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }

            // A missing grant closes the dialog and leaves the user on the form. With a grant and
            // third-party SSO off, an OloSSOLoginTask follows, and the progress dialog stays open
            // until a page finishes or that task fails.
            if (response != null) {
                // With third-party SSO on, the refresh token stored for the current card number
                // replaces every "XXX" in the logged-in URL template, so "t=XXX" with token "r1"
                // becomes "t=r1", and the page loads into the WebView from loadWeb, whose first
                // finished page triggers navigation. A null token makes replace throw
                // NullPointerException.
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase px = new PxDatabase(getApplicationContext());
                    String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    String loggedInUrlTemplate =
                            getResources().getString(R.string.third_party_sso_loggedin_url);
                    String sUrl = loggedInUrlTemplate.replace("XXX", refreshToken);
                    webView.loadUrl(sUrl);
                } else {
                    // Olo SSO login
                    mTask = new OloSSOLoginTask(getResources().getString(R.string.olo_sso_client_id),
                            getResources().getString(R.string.olo_sso_client_secret))
                            .execute();
                }
            } else {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    }

    /**
     * Exchanges the client credentials and redirect URI for an access token tied to the selected
     * card template, then loads the logged-in page into the WebView with that token in a custom
     * request header.
     */
    private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {
        private String clientID, clientSecret, redirectUri;
        private String response;
        private String mCardTemplateCode;

        public OloSSOLoginTask(String clientID, String clientSecret) {
            this.clientID = clientID;
            this.clientSecret = clientSecret;
            // The redirect URI is read in the constructor, which runs on the main thread where
            // RequestAuthGrant creates this task.
            this.redirectUri = getResources().getString(R.string.olo_redirect_uri);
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
            if (!AppUtil.isConnected(Enroll.this)) {
                AppUtil.notConnectedToast(Enroll.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Enroll.this);
                String server_selection_url = sharedPref.getString("server_key",getString(R.string.server_selection_default));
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
        protected Object doInBackground(Void... voids) {
            try {
                response = AppUtil.sPxAPI.oloSSOAccessToken(Enroll.this, clientID, clientSecret, redirectUri, mCardTemplateCode);
            } catch (PxException e) {
                return e;
            } catch (Exception e) {
                // Failures other than PxException are only logged, so response stays null and
                // onPostExecute just closes the dialog.
                Log.e(this.toString(), "Exception thrown while trying to get SSO refresh token", e);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            mTask = null;

            if (result instanceof PxException) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT)
                        .show();
            } else {
                // Once the page finishes, loadWeb's callback closes the progress dialog and opens
                // the next screen.
                if (response != null) {
                    Map<String, String> customHeaders = new HashMap<>();
                    customHeaders.put("X-Olo-ExternalToken", response);

                    webView.loadUrl(getResources().getString(R.string.olo_loggedin_url), customHeaders);
                } else {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            }
        }
    }
}
