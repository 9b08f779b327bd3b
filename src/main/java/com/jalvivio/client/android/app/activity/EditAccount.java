/*
 * Presents a form for editing the user's profile and account details, fills it from the server,
 * and sends the edits back. onCreate makes sure the shared API client in AppUtil.sPxAPI exists,
 * then setupUI builds the form and starts StoreInformationTask and CustomQuestionsTask. When its
 * config arrives, CustomQuestionsTask builds the custom-question and perk widgets, then fetches
 * user information, fills the form through filluserinfo, and starts RetrieveAccountInformation,
 * which selects the favourite store and the checked perks. The submit button validates required
 * fields and, when sPhone is 8, phone lengths; EditAccountTask then reads the widgets into
 * UserFields and AccountFields and calls editAccount. The tasks share mTask, mQ, mProgressDialog
 * and the lists they fill, and each fill step depends on widgets an earlier step created.
 */
package com.jalvivio.client.android.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.EnrollmentConfig;
import com.jalvivio.client.android.api.EnrollmentConfigEntryField;
import com.jalvivio.client.android.api.EnrollmentConfigField;
import com.jalvivio.client.android.api.EnrollmentConfigMultiSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionField;
import com.jalvivio.client.android.api.EnrollmentConfigSelectionFieldValues;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Perk;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.BaseAndroidApp;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.common.RetrieveUserInformation;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits titleTextView, strAccTitle, frameLayout and currentPosition from DrawerActivity. This
 * screen inflates its layout into frameLayout instead of supplying a whole content view.
 */
public class EditAccount extends DrawerActivity  {

    public static final int MULTIPLE_PERMISSIONS = 10;
    private static final String TAG = EditAccount.class.getSimpleName();
    /**
     * View ids for the six custom questions. Index i stands for the field "custom" + (i + 1) and
     * is the tag stored on the generated widget. The id is also the key into
     * customQuestionsConfig, so all three must stay in step.
     */
    private static final int[] CUSTOM_QUESTION_IDS = { R.id.Custom_Question_1, R.id.Custom_Question_2, R.id.Custom_Question_3, R.id.Custom_Question_4,
            R.id.Custom_Question_5, R.id.Custom_Question_6 };

    /**
     * True when a client exists and reports being signed in at the time setupUI runs.
     */
    private boolean isSignedIn;

    private CheckBoxHelper optInHelper;

    private DatePickerHelper dateOfBirthHelper;

    private DatePickerHelper anniversaryDateHelper;

    /**
     * Shared dialog for EditAccountTask; it is null when none is open, and that null is what lets
     * the next save create one.
     */
    private ProgressDialog mProgressDialog;

    /**
     * mTask holds the task treated as running and is null when none is. runQueue starts the head
     * of mQ only while mTask is null. Each task clears mTask when it finishes or is cancelled, so
     * the next queued one can start.
     */
    private WorkQueue<AsyncTask<?, ?, ?>> mQ;
    private AsyncTask<?, ?, ?> mTask;

    private Button button;

    private UserInformation userInfo;

    private AccountInformation accInfo;

    /**
     * Stores returned by StoreInformationTask, in the order the favourite-store spinner shows them
     * after its placeholder, so spinner position p refers to storeLocations.get(p - 1). When the
     * task yields something other than a list, setupFavoriteStoresUI sees null here and hides the
     * spinner.
     */
    private List<Store> storeLocations = null;

    private String mLocationStoreGroupCode;

    /**
     * Null until CustomQuestionsTask delivers a config, and it stays null if that request fails.
     * makeUserFields reads custom questions only when this is set.
     */
    private EnrollmentConfig enrollConfig = null;

    /**
     * Selection values of each spinner-type custom question, keyed by that question's view id.
     * Because the spinner shows a placeholder at position 0, position p maps to values[p - 1].
     */
    private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig = new SparseArray<EnrollmentConfigSelectionFieldValues[]>();

    private LinearLayout custQuesLayout;

    /**
     * Required digit count for phone and mobile numbers, read from R.string.NumberOfDigitsForPhone
     * in filluserinfo. It is null until user information has been filled; after that it holds the
     * parsed value, or 14 when the resource is empty.
     */
    private Integer sPhone;

    /**
     * Assigned in filluserinfo; until then these are null, and validPhoneNumber skips the matching
     * check.
     */
    private EditText etPhone;
    private EditText etMobilePhone;
    private EditText etFax;
    /**
     * Mobile number as loaded from the server. After a successful save it is compared with the
     * form value to decide whether to rewrite the "mobile_number" preference.
     */
    String prevMobileNumber;
    /**
     * Passed to Geofencing by startGeofence; once set to true it stays true for the life of the
     * activity.
     */
    private Boolean checkSettings = false;
    SparseBooleanArray checked;
    ListView listPerks;
    /**
     * The optIn checkbox. makeUserFields reads it directly, while optInHelper wraps the same view
     * id for the required and unique checks.
     */
    CheckBox chkEmailOptin;
    private boolean chkValue = false;
    /**
     * Perk rows in ListView order, appended when the enrollment config arrives. makeAccountFields
     * and fillaccountInfo use a list position as an index into this list, so it must match the
     * adapter row for row.
     */
    List<PerksItem> perksList = new ArrayList<PerksItem>();
    String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Reused for both date fields during setupUI and left holding the anniversary date field.
     */
    EditText et;
    PerksListViewAdapter listviewadapter;
    /**
     * When R.array.favorite_store_group_code holds only this code, StoreInformationTask cancels
     * itself and makes no store lookup.
     */
    private static final String NO_STORE_GROUP_CODE = "999";

    /**
     * Restores or creates the API client before building the UI, because setupUI starts network
     * tasks that use AppUtil.sPxAPI straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtil.PREF = 1;
        mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
        mLocationStoreGroupCode = AppUtil.getLocationStoreGroupCode(this);

        // A client saved under PXCONTEXT_EXTRA replaces the static one, so a recreated activity
        // keeps the client it was saved with.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
        }

        // A new client is built only when none was restored and none was left by an earlier
        // screen.
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }

        setupUI();

        Intent myIntent = getIntent();
        if ( myIntent != null) {
            // Only the extra "ENF" with the value "nf" shows the prompt to enter an email address;
            // a missing extra or any other value shows nothing. OK just closes the dialog.
            String checkEmail = myIntent.getStringExtra("ENF");
            if (checkEmail != null && checkEmail.equals("nf")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No email found");
                builder.setMessage("Please enter your email address here");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Builds the form, wires its listeners and starts the data loading; the tasks started here
     * later fill the views looked up in this method.
     */
    public void setupUI() {
        // The edit_account layout is inflated without a parent and added at index 0 of the
        // drawer's frameLayout. Its own header and the bottom bar are hidden, and the drawer title
        // shows strAccTitle.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.edit_account, null, false);
        RelativeLayout editAccHeader = (RelativeLayout) contentView.findViewById(R.id.edit_acc_header);
        editAccHeader.setVisibility(View.GONE);
        titleTextView.setText(strAccTitle);
        frameLayout.addView(contentView, 0);

        LinearLayout layout1 = (LinearLayout) findViewById(R.id.editacc_layout);
        View bottomBar = findViewById(R.id.bottombar);
        bottomBar.setVisibility(View.GONE);

        // Each of these spinners gets a placeholder at position 0 built from its label.
        // getSpinnerEntryWithDummyFirstEntry reads them later, and filluserinfo leaves position 0
        // selected when no stored value matches.
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.salutation, R.string.salutation_label, R.array.salutation_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array);
        AppUtil.addDummyFirstEntryToSpinner(this, R.id.country, R.string.country_label, R.array.country_array);

        // getDateFields and getCheckBoxFields hand these helpers to AppUtil for the required and
        // unique checks. The two date helpers also supply the dates for UserFields and build the
        // picker dialogs.
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
        optInHelper = new CheckBoxHelper(this, R.id.optIn);
        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();

        //Perks List View

        listPerks = (ListView) findViewById(R.id.perks);
        // Multiple choice mode makes the ListView keep checked positions; makeAccountFields reads
        // them and fillaccountInfo sets them.
        listPerks.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        checked = new SparseBooleanArray();

        // On each tap the tapped row's label gets the selected colour if its position is now
        // checked, and the default colour otherwise. The loop acts only on the index equal to
        // position, so other rows keep their colours. The checked field is also refreshed from the
        // ListView here.
        listPerks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView text1 = (TextView) view.findViewById(R.id.perkLabel);
                int len = listPerks.getCount();
                checked = listPerks.getCheckedItemPositions();
                for (int i = 0; i < len; i++)
                    if (i == position)
                        if (checked.get(i)) {
                            text1.setTextColor(getResources().getColor(R.color.perks_selected_item_text_color));
                        } else {
                            text1.setTextColor(getResources().getColor(R.color.perks_default_item_text_color));
                        }
            }
        });

        // Field visibility is applied from the required, optional and immutable lists before
        // orderFields is given R.string.edit_field_order, with the two date fields passed as
        // wrapper fields.
        displayFields();

        EditText etfax = (EditText) findViewById(R.id.fax);
        // The fax field always gets number formatting. Phone and mobile phone get it in
        // filluserinfo, and only when sPhone ends up as 14.
        etfax.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        AppUtil.orderFields(this, R.string.edit_field_order, R.id.edit_field_layout, getWrapperFields());
        custQuesLayout = (LinearLayout) findViewById(R.id.custom_questions_edit_layout);
        chkEmailOptin = (CheckBox) findViewById(R.id.optIn);

        // Both loads start at once, and mTask ends up referring to CustomQuestionsTask. Each task
        // sets mTask back to null when it completes or is cancelled.
        mTask = new StoreInformationTask().execute();
        mTask = new CustomQuestionsTask().execute();

        // This button opens ServerSelectionActivity and is shown only in debug builds. The tasks
        // below read the current server from the "server_key" preference to choose their codes.
        button = (Button) findViewById(R.id.signin_server_list);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EditAccount.this , ServerSelectionActivity.class));
            }
        });

        if (BaseAndroidApp.isDebugBuild) {
            button.setVisibility(View.VISIBLE);
        }

        button = (Button) findViewById(R.id.do_submit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phone lengths are only checked for 8-digit phone numbers
                if ((sPhone == null || sPhone != 8 || validPhoneNumber()) && !editvalidateRequiredFields()) {
                    // With no task recorded, runQueue first starts the head of mQ if there is one;
                    // EditAccountTask then runs and becomes mTask.
                    if (mTask == null) {
                        runQueue();
                    }
                    mTask = new EditAccountTask().execute();
                }
            }
        });

        et = (EditText) findViewById(R.id.dateOfBirth);

        // On finger lift, the date of birth picker opens through showDialog, which has the
        // activity call onCreateDialog with this id, and the soft keyboard is hidden.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    et.setFocusable(false);
                    showDialog(R.id.dateOfBirth);
                    AppUtil.hideKeyboard(et, EditAccount.this);
                }
                // Returning false leaves the touch unconsumed, so the EditText still runs its own
                // handling of the event.
                return false; // return is important...
            }
        });

        et = (EditText) findViewById(R.id.anniversaryDate);

        // Same handling for the anniversary date, whose picker allows future dates.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    et.setFocusable(false);
                    showDialog(R.id.anniversaryDate);
                    AppUtil.hideKeyboard(et, EditAccount.this);
                }
                return false; // return is important...
            }
        });
        // Runs last, once the submit button has its listener.
        applyGenericImage();

    }

    /**
     * Looks up a drawable named generic_button_image by name at run time. When none exists the id
     * is 0, getDrawable throws NotFoundException, and the submit button keeps the background from
     * its layout.
     */
    private void applyGenericImage() {
        Resources res = getResources();
        Boolean fileExist = true;
        Drawable img = null;
        Button btnSubmit = (Button) findViewById(R.id.do_submit);
        try {
            img = res.getDrawable(res.getIdentifier("generic_button_image",
                    "drawable", getPackageName()));
        } catch (Resources.NotFoundException e) {
            fileExist = false;
        }

        if (fileExist) {
            btnSubmit.setBackgroundDrawable(img);
        }
    }

    /**
     * Splits the comma-separated names in the optional and immutable string resources, trims each
     * one and passes the lists to AppUtil; for example " email , phone" becomes email and phone. A
     * blank resource yields a null list, not an empty one. The required list is handed over as a
     * resource id with the flag true.
     */
    private void displayFields() {

        // mandatory fields
        AppUtil.displayFields(this, R.string.edit_required_fields, true);

        // optional fields
        ArrayList<String> optionalFields = null;
        String optFieldsString = getString(R.string.edit_optional_fields);
        if (optFieldsString != null && optFieldsString.trim().length() > 0) {
            String[] fields = optFieldsString.split(",");
            if (fields != null && fields.length != 0) {
                optionalFields = new ArrayList<String>();
                for (int i = 0; i < fields.length; i++) {
                    optionalFields.add(fields[i].trim());
                }
            }
        }
        AppUtil.displayFields(this, optionalFields);

        // immutable fields
        ArrayList<String> immutableFields = null;
        String immutableString = getString(R.string.immutable_fields);
        if (immutableString != null && immutableString.trim().length() > 0) {
            String[] fields = immutableString.split(",");
            if (fields != null && fields.length != 0) {
                immutableFields = new ArrayList<String>();
                for (int i = 0; i < fields.length; i++)
                    immutableFields.add(fields[i].trim());
            }
        }
        AppUtil.displayImmutableFields(this, immutableFields);

    }

    /**
     * Reads every form widget into a new UserFields on the UI thread, which is why EditAccountTask
     * calls it in onPreExecute. Spinners go through the placeholder-aware reader, phones through
     * getPhoneValue, and dates through their helpers.
     */
    private UserFields makeUserFields() {
        UserFields u = new UserFields();
        // Opt-in follows the checkbox state at the moment of submit.
        if(chkEmailOptin.isChecked()){

            u.setOptIn(true);

        }else {

            u.setOptIn(false);

        }

        u.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
        u.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
        u.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
        u.setEmail(AppUtil.getEditTextValue(this, R.id.email));
        u.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
        u.setFax(AppUtil.getPhoneValue(this, R.id.fax));
        u.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
        u.setDateOfBirth(dateOfBirthHelper.asDate());
        u.setAnniversaryDate(anniversaryDateHelper.asDate());
        u.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
        u.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
        u.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
        u.setCity(AppUtil.getEditTextValue(this, R.id.city));
        u.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
        u.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
        u.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));


        // Custom questions are sent only when the enrollment config loaded, and only for ids that
        // have a widget in the layout. Question index i is stored as number i + 1.
        if (enrollConfig != null) {
            String customQuestionValue = "";
            for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
                View view = findViewById(CUSTOM_QUESTION_IDS[i]);
                if (view != null) {
                    if (view instanceof EditText) {
                        customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]);
                    } else if (view instanceof Spinner) {
                        AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);
                        Spinner spinner = (Spinner) view;
                        int selection = spinner.getSelectedItemPosition();
                        // The placeholder at position 0, or no selection, sends null. Otherwise
                        // the code of values[selection - 1] is sent: with values A and B, choosing
                        // position 2 sends B's code, not its label.
                        if (selection == Spinner.INVALID_POSITION || selection == 0) {
                            customQuestionValue = null;
                        } else {
                            EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
                            if (eConfigSelFieldValues != null) {
                                customQuestionValue = eConfigSelFieldValues[selection - 1].getCode();
                            } else {
                                customQuestionValue = null;
                            }
                        }
                    }

                    u.setCustomQuestion(customQuestionValue, (i + 1));
                }
            }
        }

        return u;
    }

    /**
     * Builds AccountFields from the perk list and the favourite store spinner. Each checked
     * position i becomes a Perk whose code is perksList.get(i)'s code parsed as an int after
     * trimming, so a non-numeric code throws NumberFormatException out of this method.
     */
    private AccountFields makeAccountFields() {
        AccountFields a = new AccountFields();
        int len = listPerks.getCount();
        SparseBooleanArray checked = listPerks.getCheckedItemPositions();
        List<Perk> perks = new ArrayList<Perk>();

        for (int i = 0; i < len; i++)
            if (checked.get(i)) {
                String item = perksList.get(i).getCode() + " " + perksList.get(i).getLabel();
                Log.e("Selected Item", "" + item);
                Perk perk = new Perk();
                perk.setCode(Integer.parseInt(perksList.get(i).getCode().trim()));
                perk.setLabel(perksList.get(i).getLabel().trim());
                perks.add(perk);
            }
        a.setPerks(perks);
        // code for FavoriteStore spinner
        a.setFavoriteStore(null);
        // The favourite store stays null when the spinner is missing, shows its placeholder or has
        // no selection. Position p sends the code of storeLocations.get(p - 1), so position 3
        // sends the third store's code.
        Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
        if (spinner != null) {
            int spinnerPosition = spinner.getSelectedItemPosition();
            if (spinnerPosition != Spinner.INVALID_POSITION && spinnerPosition > 0) {
                a.setFavoriteStore(storeLocations.get(spinnerPosition - 1).getCode());
            }
        }

        return a;
    }

    /**
     * Keys must match the names used in the required and unique field string resources, since
     * AppUtil looks the helpers up under those names. Each call builds a new map.
     */
    private Map<String, DatePickerHelper> getDateFields() {
        Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
        dates.put("dateOfBirth", dateOfBirthHelper);
        dates.put("anniversaryDate", anniversaryDateHelper);
        return dates;
    }

    private Map<String, CheckBoxHelper> getCheckBoxFields() {
        Map<String, CheckBoxHelper> checkBoxes = new HashMap<String, CheckBoxHelper>();
        checkBoxes.put("optIn", optInHelper);
        return checkBoxes;
    }

    /**
     * Names of the date fields handed to orderFields as wrapper fields.
     */
    private List<String> getWrapperFields() {
        List<String> wrappers = new ArrayList<String>();
        wrappers.add("dateOfBirth");
        wrappers.add("anniversaryDate");
        return wrappers;
    }

    /**
     * Names of the placeholder-backed spinners, so the required and unique checks can treat
     * position 0 as empty.
     */
    private List<String> getSpinnerFields() {
        List<String> spinners = new ArrayList<String>();
        spinners.add("salutation");
        spinners.add("stateProvince");
        spinners.add("country");
        return spinners;
    }

    /**
     * Names of the fields read through getPhoneValue, passed to the required and unique checks.
     */
    private List<String> getPhoneFields() {
        List<String> phones = new ArrayList<String>();
        phones.add("phone");
        phones.add("fax");
        phones.add("mobilePhone");
        return phones;
    }

    /**
     * Name of the perk list, passed only to the required check.
     */
    private List<String> getListViewFields() {
        List<String> listView = new ArrayList<String>();
        listView.add("perks");
        return listView;
    }
    /**
     * Gathers display names of empty required fields: standard fields from AppUtil.requiredFields,
     * then custom questions, then the favourite store. Any entry produces a long toast of
     * required_fields_text followed by one name per line, and a true result that stops submission.
     */
    private boolean editvalidateRequiredFields() {
        List<String> emptyFields = AppUtil.requiredFields(this, R.string.edit_required_fields, getDateFields(), getCheckBoxFields(),
                getSpinnerFields(), getPhoneFields(), getListViewFields());
        validateRequiredCustomFields(emptyFields);
        validateRequiredFavoriteStore(emptyFields);
        Log.e("Size", "" + emptyFields.size());
        boolean hasEmptyFields;
        if (emptyFields.size() > 0) {
            StringBuilder sb = new StringBuilder(this.getString(R.string.required_fields_text));
            for (String field : emptyFields) {
                sb.append("\n").append(field);
            }
            Toast.makeText(this, sb.toString(),
                    Toast.LENGTH_LONG).show();
            hasEmptyFields = true;
        } else {
            hasEmptyFields = false;
        }
        return hasEmptyFields;
    }

    /**
     * Called only when sPhone is 8. Phone and mobile phone are each checked unless the immutable
     * field string contains the field's name, its view is not yet loaded, or it is empty. Digits
     * are counted after every non-digit is removed and must equal sPhone exactly: with sPhone 8,
     * "12-34-56-7" has 7 digits and fails as too short. All messages are joined into one short
     * toast.
     */
    private boolean validPhoneNumber() {
        String sImmutable = getResources().getString(R.string.immutable_fields);
        boolean isValid = true;
        String sPhoneMessageShort = getResources().getString(R.string.phonenumber_too_short);
        String sMobilePhoneMessageShort = getResources().getString(R.string.mobilephone_too_short);
        String sPhoneMessageLong = getResources().getString(R.string.phonenumber_too_long);
        String sMobilePhoneMessageLong = getResources().getString(R.string.mobilephone_too_long);
        String errorMessage = "";
        if (!sImmutable.contains("phone") && etPhone != null) {
            String sPhoneNumber = etPhone.getText().toString();
            if (!TextUtils.isEmpty(sPhoneNumber)) {
                String sPhNumber = sPhoneNumber.replaceAll("[^0-9]", "");
                if (sPhNumber.length() < sPhone) {
                    isValid = false;
                    errorMessage = sPhoneMessageShort + "\n";
                } else if (sPhNumber.length() > sPhone) {
                    isValid = false;
                    errorMessage = sPhoneMessageLong + "\n";
                }
            }
        }
        if (!sImmutable.contains("mobilePhone") && etMobilePhone != null) {
            String sMobileNumber = etMobilePhone.getText().toString();
            if (!TextUtils.isEmpty(sMobileNumber)) {
                String sMobile = sMobileNumber.replaceAll("[^0-9]", "");
                if (sMobile.length() < sPhone) {
                    isValid = false;
                    errorMessage += sMobilePhoneMessageShort;
                } else if (sMobile.length() > sPhone) {
                    isValid = false;
                    errorMessage += sMobilePhoneMessageLong;
                }
            }
        }
        if(!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }


    /**
     * Sends the edited profile and account fields. Widget values are captured in onPreExecute on
     * the UI thread, doInBackground only calls the API, and the result or error comes back to
     * onPostExecute on the UI thread.
     */
    private class EditAccountTask extends AsyncTask<Void, Void, Object> {

        private UserFields mUserFields;
        private AccountFields mAccountFields;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Without a connection the task cancels itself before any work. doInBackground is then
            // skipped and onCancelled runs, which clears mTask and runs the queue.
            if (!AppUtil.isConnected(EditAccount.this)) {
                AppUtil.notConnectedToast(EditAccount.this);
                cancel(true);
                return;
            }
            mUserFields = makeUserFields();
            mAccountFields = makeAccountFields();
            // A progress dialog is created only if the activity has none open.
            // setCancelable(false) keeps the user from dismissing it, so it closes only in
            // onCancelled or onPostExecute.
            if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(EditAccount.this, R.string.edit_loading_label, R.string.edit_loading_text, this);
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
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                AppUtil.sPxAPI.editAccount(EditAccount.this, mUserFields, mAccountFields, makeUniqueFieldsList());
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Boolean boolCheck = true;
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Every non-null result is an Exception caught in doInBackground, so the two specific
            // types are tested before the generic check, which would otherwise take them. Each
            // failure shows a short toast, clears mTask and runs the queue.
            if (result instanceof PxUniquenessException) {
                Toast.makeText(EditAccount.this, AppUtil.editformatUniquenessError(EditAccount.this, ((PxUniquenessException) result).getField()),
                        Toast.LENGTH_SHORT).show();
                boolCheck = false;
                mTask = null;
                runQueue();
            } else if (result instanceof PxInvalidInputsException) {
                Toast.makeText(EditAccount.this, AppUtil.editformatInvalidInputsError(EditAccount.this, ((PxInvalidInputsException) result).getErrorsByField()),
                        Toast.LENGTH_SHORT).show();
                boolCheck = false;
                mTask = null;
                runQueue();
            } else if (result instanceof Exception) {
                Toast.makeText(EditAccount.this, AppUtil.mapError(EditAccount.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                boolCheck = false;
                mTask = null;
                runQueue();
            }

            // On success a toast confirms the save. The "mobile_number" preference is rewritten
            // when the number differs from the loaded one or none was loaded, and then
            // startGeofence runs.
            if (boolCheck) {
                Toast.makeText(EditAccount.this, "Changes Saved", Toast.LENGTH_SHORT).show();
                if(prevMobileNumber == null || !prevMobileNumber.equals(AppUtil.getPhoneValue(EditAccount.this, R.id.mobilePhone))) {
                    AppUtil.saveStringToPrefs(EditAccount.this, "mobile_number", AppUtil.getPhoneValue(EditAccount.this, R.id.mobilePhone));
                }
                startGeofence();
            }

        }
    }

    /**
     * Adds "CustomN" for each custom question that has a widget, is listed as "customN" in the
     * required fields string, and has no answer. A text answer counts when it is non-empty after
     * trimming; a spinner counts only when moved off its placeholder. For example, required
     * "email,custom2" with the custom2 spinner at position 0 adds "Custom2". Questions the config
     * never built have no view and are not checked.
     */
    private void validateRequiredCustomFields(List<String> emptyFields) {
        String fieldsStr = getString(R.string.edit_required_fields);
        if (fieldsStr != null && fieldsStr.trim().length() > 0) {
            String[] fields = fieldsStr.split(",");
            ArrayList<String> reqFields = new ArrayList<String>();
            for (String field : fields) {
                reqFields.add(field.trim());
            }

            for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
                View view = findViewById(CUSTOM_QUESTION_IDS[i]);
                if (view != null) {
                    String fieldName = "custom" + (i + 1);
                    boolean hasValue = false;
                    if (view instanceof EditText) {
                        if ((AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null) && !(AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i])).trim().equals("")) {
                            hasValue = true;
                        }
                    } else if (view instanceof Spinner) {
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
    }

    /**
     * Applies only when the favourite store spinner is visible and the required string is not
     * blank. No selection at all always adds the favorite_store label; the placeholder adds it
     * only when "favoriteStore" is listed as required.
     */
    private void validateRequiredFavoriteStore(List<String> emptyFields) {
        String fieldsStr = getString(R.string.edit_required_fields);
        if (fieldsStr != null && fieldsStr.trim().length() > 0) {
            String[] fields = fieldsStr.split(",");
            ArrayList<String> reqFields = new ArrayList<String>();
            for (String field : fields) {
                reqFields.add(field.trim());
            }
            View view = findViewById(R.id.favorite_store);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    int selection = spinner.getSelectedItemPosition();
                    if ((selection == Spinner.INVALID_POSITION) || (selection == 0 && reqFields.contains("favoriteStore"))) {
                        emptyFields.add(this.getString(R.string.favorite_store));
                    }
                }
            }
        }
    }

    // return the fields marked as unique
    private List<String> makeUniqueFieldsList() {
        // Takes the field list from R.string.edit_unique_fields and uses the same helper maps as
        // the required check, without the list-view fields.
        return AppUtil.uniqueFields(this, R.string.edit_unique_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields(),
                true);
    }

    /**
     * Runs after a successful save and acts only when account information was loaded with a
     * favourite store. The stored value has its quotes and the text "code" removed, is split on
     * ':', and the second piece loses its last character. For example, {"code":"12"} becomes
     * {:12}, then ["{", "12}"], then "12".
     */
    public void startGeofence() {
        if (accInfo != null) {
            String favoriteStore;
            Boolean chkFavoriteField = false;
            if (accInfo.getFields().getFavoriteStore() != null) {
                String arrayFavoriteStore[] = accInfo.getFields().getFavoriteStore().replace("\"", "").replace("code", "")
                        .split(":");
                favoriteStore = arrayFavoriteStore[1].substring(0, arrayFavoriteStore[1].length() - 1);
                Spinner spFavoriteStore = (Spinner) findViewById(R.id.favorite_store);
                try {
                    // chkFavoriteField becomes true at the first spinner entry that differs from
                    // favoriteStore. An empty spinner leaves it false, and no geofence starts.
                    for (int i = 0; i < spFavoriteStore.getCount(); i++) {
                        if (!spFavoriteStore.getItemAtPosition(i).equals(favoriteStore)) {
                            chkFavoriteField = true;
                            break;
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (chkFavoriteField) {
                    // checkSettings is set to true when the "location_geofence" preference is
                    // absent or is "true"; any other value leaves it as it was. A new Geofencing
                    // is then started with it.
                    if (AppUtil.getStringToPrefs(this, "location_geofence") == null) {
                        checkSettings = true;
                    } else {
                        if (AppUtil.getStringToPrefs(this, "location_geofence").equals("true")) {
                            checkSettings = true;
                        }
                    }
                    Geofencing geofence = new Geofencing(this, checkSettings);
                    geofence.startGeofence();
                }
            }
        }
    }

    /**
     * Called from StoreInformationTask once the stores are known. With stores present and
     * "favoriteStore" named in the optional or required fields, the spinner gets the
     * favorite_store_spinner_default placeholder followed by every store name in list order, and
     * is made visible. With a null list the spinner is hidden; with stores but no such field
     * named, it is left untouched.
     */
    private void setupFavoriteStoresUI() {
        if (storeLocations != null) {
            List<String> optionalFields = null;
            String optFieldsString = getString(R.string.edit_optional_fields);
            if (optFieldsString != null && optFieldsString.trim().length() > 0) {
                String[] fields = optFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    optionalFields = new ArrayList<String>();
                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }

            List<String> requiredFields = null;
            String reqFieldsString = getString(R.string.edit_required_fields);
            if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
                String[] fields = reqFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    requiredFields = new ArrayList<String>();
                    for (int i = 0; i < fields.length; i++) {
                        requiredFields.add(fields[i].trim());
                    }
                }
            }

            boolean favoriteField = false;
            if (optionalFields != null && optionalFields.contains("favoriteStore")) {
                favoriteField = true;
            }
            if (requiredFields != null && requiredFields.contains("favoriteStore")) {
                favoriteField = true;
            }

            if (favoriteField) {
                ArrayList<String> stringStores = new ArrayList<String>();
                stringStores.add(this.getString(R.string.favorite_store_spinner_default));
                for (int i = 0; i < storeLocations.size(); i++) {
                    stringStores.add(storeLocations.get(i).getName());
                }

                Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringStores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setVisibility(View.VISIBLE);
            }
        } else {
            Spinner spinner = (Spinner) findViewById(R.id.favorite_store);
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Called through showDialog for the two date fields. The date of birth picker disallows future
     * dates, the anniversary picker allows them, and any other id gets null. The framework keeps
     * the dialog returned for each id and reuses it on later showDialog calls.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret;
        DatePickerHelper h = null;
        Boolean allowFuture = true;
        if (id == R.id.dateOfBirth) {
            allowFuture = false;
            h = dateOfBirthHelper;
        }

        if (id == R.id.anniversaryDate) {
            h = anniversaryDateHelper;
        }

        if (h != null) {
            ret = h.makeDatePickerDialog(this, allowFuture);
        } else {
            ret = null;
        }
        return ret;
    }
    /**
     * Starts at most one queued task, and only when mTask is null. Tasks call this after
     * finishing, so queued work runs one task at a time.
     */
    private void runQueue() {
        if (mTask == null && !mQ.isEmpty()) {
            mTask = mQ.poll();
            mTask.execute();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // keep the screen in portrait
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Loads account information once user information has been filled. Its own mProgressDialog
     * hides the activity's field, so this dialog never stops EditAccountTask from opening its own.
     */
    private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Offline, the task cancels before showing a dialog; onCancelled then clears mTask.
            if (!AppUtil.isConnected(EditAccount.this)) {
                AppUtil.notConnectedToast(EditAccount.this);
                cancel(true);
                return;
            }
            this.mProgressDialog = AppUtil.showProgressDialog(EditAccount.this, R.string.loading_title_label, R.string.loading_title_label, this);
            this.mProgressDialog.show();
            this.mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (this.mProgressDialog != null) {
                this.mProgressDialog.dismiss();
                this.mProgressDialog = null;
            }
            mTask = null;
        }

        @Override
        protected Object doInBackground(Void... params) {
            AccountInformation results = null;
            try {
                // A task cancelled by this point skips the call and returns null.
                if (!isCancelled()) {
                    results = AppUtil.sPxAPI.getAccountInformation(EditAccount.this);
                }
            } catch (IOException e) {
                Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
                return e;
            } catch (PxException e) {
                Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
                return e;
            } catch (PxInvalidTokenException e) {
                Log.e(TAG + ".RetrieveAccountInformation.doInBackground", e.getMessage(), e);
                return e;
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (this.mProgressDialog != null) {
                this.mProgressDialog.dismiss();
                this.mProgressDialog = null;
            }

            // IO and API failures show their message in a long toast.
            if (result instanceof IOException) {
                Toast.makeText(EditAccount.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
            } else if (result instanceof PxException) {
                Toast.makeText(EditAccount.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
            } else if (result instanceof PxInvalidTokenException) {
                // nothing to do for an invalid token
            } else {
                // Any other result becomes accInfo, including null from a skipped call;
                // fillaccountInfo does nothing when accInfo is null.
                accInfo = (AccountInformation) result;
                mTask = null;
                fillaccountInfo();
            }

        }
    }
    /**
     * Applies the loaded account information: it selects the favourite store by its label and
     * checks the stored perks. It relies on the store spinner and perksList already being filled.
     */
    private void fillaccountInfo() {
        String favoriteStore;
        if (accInfo != null) {
            if (accInfo.getFields().getFavoriteStore() != null) {
                // The label is found by removing quotes, splitting on commas, taking the piece
                // that contains "label", dropping braces and splitting on ':'. For
                // {"code":"12","label":"Main St"} this gives "label:Main St" and then "Main St".
                // Without such a piece favoriteStore is null.
                String arrayFavoriteStore[] = accInfo.getFields().getFavoriteStore().replace("\"", "").split(",");
                String splitArrayFavoriteStore[] = null;
                int i;
                for (i = 0; i < arrayFavoriteStore.length; i++) {
                    if (arrayFavoriteStore[i].contains("label")) {
                        splitArrayFavoriteStore = (arrayFavoriteStore[i].replace("{", "").replace("}", "")).split(":");
                    }
                }
                favoriteStore = (splitArrayFavoriteStore != null && splitArrayFavoriteStore.length > 1) ? splitArrayFavoriteStore[1] : null;
                Spinner spFavoriteStore = (Spinner) findViewById(R.id.favorite_store);
                // The last matching entry wins; no match selects the placeholder at position 0.
                int favoriteIndex = 0;
                try {
                    for (i = 0; i < spFavoriteStore.getCount(); i++) {
                        if (spFavoriteStore.getItemAtPosition(i).equals(favoriteStore)) {
                            favoriteIndex = i;
                        }
                    }
                    spFavoriteStore.setSelection(favoriteIndex);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // Each stored perk checks every row whose code parses to the same int. getChildAt
            // indexes only the rows currently laid out, so v is null for rows not present, and
            // only present rows get the white label.
            if (accInfo.getFields().getPerks() != null) {
                List<Perk> perks = accInfo.getFields().getPerks();
                int len = listPerks.getCount();
                for (Perk perk : perks) {
                    for (int i = 0; i < len; i++) {
                        if (perk.getCode() == Integer.parseInt(perksList.get(i).getCode())) {
                            listPerks.setItemChecked(i, true);
                            View v = listPerks.getChildAt(i);
                            if (v != null) {
                                TextView text1 = (TextView) v.findViewById(R.id.perkLabel);
                                text1.setTextColor(Color.WHITE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the enrollment config, builds the custom-question and perk widgets from it, and then
     * starts the user information chain.
     */
    private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {

        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Offline cancellation stops the whole chain, so no user information is loaded.
            // Otherwise the card template code is the one at the same index as the "server_key"
            // URL among the first three server_url entries; with no match it stays null.
            if (!AppUtil.isConnected(EditAccount.this)) {
                AppUtil.notConnectedToast(EditAccount.this);
                cancel(true);
                return;
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EditAccount.this);
                String serverSelectionUrl = sharedPref.getString("server_key", getString(R.string.server_selection_default));
                String[] cardCode = getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                if (serverSelectionUrl.equals(serverUrls[0])) {
                    mCardTemplateCode = cardCode[0];
                } else if (serverSelectionUrl.equals(serverUrls[1])) {
                    mCardTemplateCode = cardCode[1];
                } else if (serverSelectionUrl.equals(serverUrls[2])) {
                    mCardTemplateCode = cardCode[2];
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EditAccount.this.mTask = null;
            runQueue();

        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Returns the config or the exception, to be sorted out on the UI thread.
                return AppUtil.sPxAPI.getEnrollmentConfig(EditAccount.this, mCardTemplateCode);
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A failure shows the exception text and leaves enrollConfig null;
            // setupCustomQuestionsUI then keeps the custom questions layout hidden.
            if (result instanceof Exception) {
                Toast.makeText(EditAccount.this, result.toString(), Toast.LENGTH_LONG).show();
            }
            if (result != null && result instanceof EnrollmentConfig) {
                enrollConfig = (EnrollmentConfig) result;
            } else {
                enrollConfig = null;
            }
            setupCustomQuestionsUI();

            // Fetch the user information now.
            new RetrieveUserInformation(EditAccount.this, new RetrieveUserInformation.UserInfoCallback() {
                // The callback fills the form and only then starts RetrieveAccountInformation. As
                // a result the favourite store and perks are applied after the widgets and perk
                // rows exist.
                @Override
                public void onUserInfo(UserInformation userInfo) {
                    EditAccount.this.userInfo = userInfo;
                    userInfo.toString();
                    mTask = null;
                    filluserinfo();
                    new RetrieveAccountInformation().execute();
                }
            }, true).execute();

            // mTask is cleared without waiting for the user information, so queued work can start
            // in the meantime.
            mTask = null;
            runQueue();
        }
    }
    /**
     * Copies user information into the form inside one try block, so an exception stops the
     * remaining fields and only prints the stack trace. It also sets the phone length rule and the
     * phone field references used by validPhoneNumber.
     */
    private void filluserinfo() {
        if ((userInfo != null) || (userInfo == null)) {

            if (userInfo.getFields() != null) {
                try {
                    EditText etEmail = (EditText) findViewById(R.id.email);
                    EditText etFirstName = (EditText) findViewById(R.id.firstName);
                    EditText etLastName = (EditText) findViewById(R.id.lastName);
                    etPhone = (EditText) findViewById(R.id.phone);
                    etFax = (EditText) findViewById(R.id.fax);
                    etMobilePhone = (EditText) findViewById(R.id.mobilePhone);
                    EditText etDateOfBirth = (EditText) findViewById(R.id.dateOfBirth);
                    EditText etCompanyName = (EditText) findViewById(R.id.companyName);
                    EditText etAnniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
                    EditText etAddress1 = (EditText) findViewById(R.id.address1);
                    EditText etAddress2 = (EditText) findViewById(R.id.address2);
                    EditText etCity = (EditText) findViewById(R.id.city);
                    Spinner spCountry = (Spinner) findViewById(R.id.country);
                    Spinner spStateProvince = (Spinner) findViewById(R.id.stateProvince);
                    EditText etPostalCode = (EditText) findViewById(R.id.postalCode);
                    Spinner spSalutation = (Spinner) findViewById(R.id.salutation);
                    CheckBox chkOptIn = (CheckBox) findViewById(R.id.optIn);

                    // The opt-in checkbox is set from the stored value before any other field.
                    chkOptIn.setChecked(userInfo.getFields().getOptIn());

                    int selectedIndex = 0;
                    etFirstName.setText(userInfo.getFields().getFirstName());
                    etEmail.setText(userInfo.getFields().getEmail());
                    etLastName.setText(userInfo.getFields().getLastName());

                    // With the resource "8", sPhone is 8: no formatting watcher is added, the
                    // fields take 8 characters, and submit then checks phone lengths. An empty
                    // resource gives 14, with formatting watchers and a 14-character limit that
                    // counts the formatter's punctuation. A non-numeric value throws, and the
                    // outer catch skips the rest.
                    sPhone = getResources().getString(R.string.NumberOfDigitsForPhone).equals("") ? null : Integer.valueOf(getResources().getString(
                            R.string.NumberOfDigitsForPhone));
                    if (sPhone != null && sPhone != 14) {
                        EditText et = (EditText) findViewById(R.id.phone);
                        et.removeTextChangedListener(new PhoneNumberFormattingTextWatcher());
                        EditText etMphone = (EditText) findViewById(R.id.mobilePhone);
                        etMphone.removeTextChangedListener(new PhoneNumberFormattingTextWatcher());
                    } else {
                        sPhone = 14;
                        EditText et = (EditText) findViewById(R.id.phone);
                        et.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                        EditText etMphone = (EditText) findViewById(R.id.mobilePhone);
                        etMphone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                    }
                    // Numbers are set after the watchers are attached, so in the 14 case they are
                    // formatted as loaded. The length filters are set afterwards and limit later
                    // edits.
                    etPhone.setText(userInfo.getFields().getPhone());
                    etMobilePhone.setText(userInfo.getFields().getMobilePhone());
                    // Remembered so a successful save can tell whether the mobile number changed.
                    prevMobileNumber = userInfo.getFields().getMobilePhone();
                    if(sPhone != null){
                        etPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sPhone)});
                        etMobilePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sPhone)});
                    }
                    else {
                        etPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                        etMobilePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                    }
                    etFax.setText(userInfo.getFields().getFax());
                    etCompanyName.setText(userInfo.getFields().getCompanyName());

                    // Each date is shown through its object's toString. A failure on one date is
                    // caught by itself, so the other fields still load.
                    try {
                        if (userInfo.getFields().getDateOfBirth() != null) {
                            etDateOfBirth.setText(userInfo.getFields().getDateOfBirth().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (userInfo.getFields().getAnniversaryDate() != null) {
                            etAnniversaryDate.setText(userInfo.getFields().getAnniversaryDate().toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    etAddress1.setText(userInfo.getFields().getAddress1());
                    etAddress2.setText(userInfo.getFields().getAddress2());
                    etCity.setText(userInfo.getFields().getCity());
                    etPostalCode.setText(userInfo.getFields().getPostalCode());
                    // Each spinner selects the last entry equal to the stored value, or position 0
                    // if none matches; selectedIndex is reset between spinners.
                    try {
                        for (int i = 0; i < spCountry.getCount(); i++) {
                            if (spCountry.getItemAtPosition(i).equals(userInfo.getFields().getCountry())) {
                                selectedIndex = i;
                            }
                        }
                        spCountry.setSelection(selectedIndex);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    selectedIndex = 0;
                    try {
                        for (int i = 0; i < spStateProvince.getCount(); i++) {
                            if (spStateProvince.getItemAtPosition(i).equals(userInfo.getFields().getStateProvince())) {
                                selectedIndex = i;
                            }
                        }
                        spStateProvince.setSelection(selectedIndex);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    selectedIndex = 0;
                    try {
                        for (int i = 0; i < spSalutation.getCount(); i++) {
                            if (spSalutation.getItemAtPosition(i).equals(userInfo.getFields().getSalutation())) {
                                selectedIndex = i;
                            }
                        }
                        spSalutation.setSelection(selectedIndex);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Fill the custom questions built from the enrollment config.
                    fillCustomQuestionsData(userInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Fills the widgets built by setupCustomQuestionsUI. Each child's Integer tag is its
     * zero-based question number, so a child without one would fail the cast. Text questions get
     * the stored answer as their text.
     */
    private void fillCustomQuestionsData(UserInformation userInfo) {
        ViewGroup group = custQuesLayout;
        int count = group.getChildCount();
        int customQuestionIndex = 0;
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            int custQuestNum = (Integer) view.getTag();
            if (view instanceof EditText) {
                EditText etCustomQues = (EditText) group.findViewById(CUSTOM_QUESTION_IDS[custQuestNum]);
                switch (custQuestNum) {
                    case 0:
                        etCustomQues.setText(userInfo.getFields().getCustom1());
                        break;
                    case 1:
                        etCustomQues.setText(userInfo.getFields().getCustom2());
                        break;
                    case 2:
                        etCustomQues.setText(userInfo.getFields().getCustom3());
                        break;
                    case 3:
                        etCustomQues.setText(userInfo.getFields().getCustom4());
                        break;
                    case 4:
                        etCustomQues.setText(userInfo.getFields().getCustom5());
                        break;
                    case 5:
                        etCustomQues.setText(userInfo.getFields().getCustom6());
                        break;
                }
            } else if (view instanceof Spinner) {
                Spinner spCustomQues = (Spinner) group.findViewById(CUSTOM_QUESTION_IDS[custQuestNum]);
                // The answer is stored as the choice's code; position j shows values[j - 1].
                EnrollmentConfigSelectionFieldValues[] values = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[custQuestNum]);
                // customQuestionIndex restarts at 0, so an answer that matches no code leaves the
                // placeholder selected. j stops at getCount() - 1, which equals values.length
                // because the adapter holds the placeholder plus one row per value.
                switch (custQuestNum) {
                    case 0:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom1())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                    case 1:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom2())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                    case 2:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom3())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                    case 3:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom4())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                    case 4:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom5())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                    case 5:
                        customQuestionIndex = 0;
                        for (int j = 1; j < spCustomQues.getCount(); j++) {
                            if (values[j - 1].getCode().equals(userInfo.getFields().getCustom6())) {
                                customQuestionIndex = j;
                            }
                        }
                        break;
                }
                spCustomQues.setSelection(customQuestionIndex);
            }
        }
    }

    /**
     * Builds widgets from enrollConfig for the perks field and for custom1 to custom6. Custom
     * questions are built only when they are also named in the optional or required field strings.
     */
    private void setupCustomQuestionsUI() {
        // Hide the layout first; it is shown again when the config has a custom question.
        custQuesLayout.setVisibility(View.GONE);
        if (enrollConfig != null) {
            // Spinners wrap their content, while text questions take the full width.
            ViewPager.LayoutParams spinnerLayoutParams = new ViewPager.LayoutParams();
            spinnerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            spinnerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            ViewPager.LayoutParams textLayoutParams = new ViewPager.LayoutParams();
            textLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            textLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            List<String> optionalFields = null;
            String optFieldsString = getString(R.string.edit_optional_fields);
            if (optFieldsString != null && optFieldsString.trim().length() > 0) {
                String[] fields = optFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    optionalFields = new ArrayList<String>();
                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }

            List<String> requiredFields = null;
            String reqFieldsString = getString(R.string.edit_required_fields);
            if (reqFieldsString != null && reqFieldsString.trim().length() > 0) {
                String[] fields = reqFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    requiredFields = new ArrayList<String>();
                    for (int i = 0; i < fields.length; i++) {
                        requiredFields.add(fields[i].trim());
                    }
                }
            }

            for (EnrollmentConfigField field : enrollConfig.getConfig()) {

                // Perks are used only when configured as a selection field of type
                // "multi-selection". The label is shown, and each value is added to perksList in
                // config order. The adapter is set in "edit" mode when there is at least one row,
                // and a null values list hides the perk list.
                if (field.getField().equalsIgnoreCase("perks")) {

                    if (field instanceof EnrollmentConfigSelectionField && field.getType().equalsIgnoreCase("multi-selection")) {

                        EnrollmentConfigMultiSelectionField multiSelectionField = (EnrollmentConfigMultiSelectionField) field;
                        TextView txtPerksLabel = (TextView) findViewById(R.id.perks_label);
                        if(multiSelectionField == null){
                            listPerks.setVisibility(View.GONE);
                        }
                        else {
                            if (multiSelectionField.getValues() != null) {
                                listPerks.setVisibility(View.VISIBLE);
                                txtPerksLabel.setText(multiSelectionField.getLabel());

                                if (listPerks.getVisibility() == View.VISIBLE)
                                    txtPerksLabel.setVisibility(View.VISIBLE);

                                for (EnrollmentConfigSelectionFieldValues values : multiSelectionField.getValues()) {

                                    PerksItem perkItem = new PerksItem(values.getCode(), values.getLabel());
                                    Log.e("MultiSelectionValues", values.getLabel() + values.getCode());
                                    perksList.add(perkItem);
                                }


                                if (perksList.size() > 0) {
                                    listviewadapter = new PerksListViewAdapter(this, R.layout.perks_item, perksList, "edit");
                                    listPerks.setAdapter(listviewadapter);
                                }
                            }
                            else { listPerks.setVisibility(View.GONE); }
                        }
                    }
                }

                if (field.getField().equalsIgnoreCase("custom1") || field.getField().equalsIgnoreCase("custom2") ||
                        field.getField().equalsIgnoreCase("custom3") || field.getField().equalsIgnoreCase("custom4") ||
                        field.getField().equalsIgnoreCase("custom5") || field.getField().equalsIgnoreCase("custom6")) {
                    int custQuestNum;
                    try {
                        // For example, "custom3" gives the substring "3" and index 2, so it uses
                        // CUSTOM_QUESTION_IDS[2]. A name that does not parse is logged and
                        // skipped.
                        custQuestNum = Integer.parseInt(field.getField().substring(6)) - 1;
                    } catch (Exception e) {
                        Log.e("Enroll.setupCustomQuestionsUI", "Unable to parse field from enrollment config to determine which custom question needs to be built.");
                        continue;
                    }
                    boolean customField = false;
                    if (optionalFields != null && optionalFields.contains("custom" + (custQuestNum + 1))) {
                        customField = true;
                    }
                    if (requiredFields != null && requiredFields.contains("custom" + (custQuestNum + 1))) {
                        customField = true;
                    }

                    if (customField) {
                        // The spinner gets a placeholder built from the prefix, label and suffix,
                        // then every value label in config order, so position p shows values[p -
                        // 1]. Its id lets makeUserFields and validation find it, its tag serves
                        // fillCustomQuestionsData, and its values go into customQuestionsConfig
                        // under the same id.
                        if (field instanceof EnrollmentConfigSelectionField && field.getType().equalsIgnoreCase("selection")) {
                            Log.v("Enroll.setupCustomQuestions", "SelectionField field");

                            // the spinner widget (e.g. dropdown) used to display it
                            Spinner spinner = new Spinner(this);

                            EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField) field;

                            String prefix = this.getString(R.string.spinner_first_item_prefix);
                            String suffix = this.getString(R.string.spinner_first_item_suffix);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                            adapter.add(prefix.trim() + selectionField.getLabel() + suffix);
                            for (EnrollmentConfigSelectionFieldValues values : selectionField.getValues()) {
                                adapter.add(values.getLabel());
                            }
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);

                            spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                            spinner.setTag(Integer.valueOf(custQuestNum));
                            spinner.setPrompt(selectionField.getLabel());
                            spinner.setLayoutParams(spinnerLayoutParams);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(adapter);
                            customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum],selectionField.getValues());
                            custQuesLayout.addView(spinner);
                        } else if (field instanceof EnrollmentConfigEntryField && field.getType().equalsIgnoreCase("entry")) {
                            Log.v("Enroll.setupCustomQuestions", "EntryField field");

                            EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField) field;

                            // Text widget used to display it
                            EditText editText = new EditText(this);
                            editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                            editText.setTag(Integer.valueOf(custQuestNum));
                            editText.setHint(entryField.getLabel());
                            editText.setLayoutParams(textLayoutParams);
                            editText.setSingleLine();
                            if (entryField.getMaxLength().intValue() > 0) {
                                InputFilter[] filter = new InputFilter[1];
                                filter[0] = new InputFilter.LengthFilter(entryField.getMaxLength().intValue());
                                editText.setFilters(filter);
                            }
                            custQuesLayout.addView(editText);
                        }
                    }
                    // show the custom questions layout
                    custQuesLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the stores of one store group to fill the favourite store spinner.
     */
    private class StoreInformationTask extends AsyncTask<Void, Void, Object> {

        private String mStoreGroupCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(EditAccount.this)) {
                AppUtil.notConnectedToast(EditAccount.this);
                cancel(true);
                return;
            }
            else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EditAccount.this);
                String serverSelectionUrl = sharedPref.getString("server_key", getString(R.string.server_selection_default));
                String[] storeGroup = getResources().getStringArray(R.array.favorite_store_group_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                // A single-entry array applies to every server. If that entry is
                // NO_STORE_GROUP_CODE the task cancels instead: doInBackground is skipped,
                // onCancelled clears mTask and runs the queue, and setupFavoriteStoresUI is not
                // called. With several entries and no URL match, mStoreGroupCode stays null.
                if (storeGroup.length == 1) {
                    if (storeGroup[0].equals(NO_STORE_GROUP_CODE))
                        cancel(true);
                    else
                        mStoreGroupCode = storeGroup[0];
                } else {
                    // This branch only runs for multi-entry arrays.
                    if (serverSelectionUrl.equals(serverUrls[0])) {
                        mStoreGroupCode = storeGroup[0];
                    } else if (serverSelectionUrl.equals(serverUrls[1])) {
                        mStoreGroupCode = storeGroup[1];
                    } else if (serverSelectionUrl.equals(serverUrls[2])) {
                        mStoreGroupCode = storeGroup[2];
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            EditAccount.this.mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                // Returns the store list or the exception, to be handled on the UI thread.
                return AppUtil.sPxAPI.getStoresByStoreGroup(EditAccount.this, mStoreGroupCode);
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On failure the exception text is shown and the spinner keeps its layout state.
            // Otherwise a List result becomes storeLocations and anything else sets it to null
            // before the spinner is filled or hidden. Both paths clear mTask and run the queue.
            if (result instanceof Exception) {
                Toast.makeText(EditAccount.this, result.toString(), Toast.LENGTH_LONG).show();
                mTask = null;
                runQueue();
            } else {
                if (result != null && result instanceof List<?>) {
                    storeLocations = (List<Store>) result;
                } else {
                    storeLocations = null;
                }
                // Populate the "Favorite Stores" list on UI
                setupFavoriteStoresUI();
                mTask = null;
                runQueue();
            }

        }
    }

    /**
     * Sets DrawerActivity's currentPosition to -1 before the default back handling.
     */
    @Override
    public void onBackPressed() {
        currentPosition = -1;
        super.onBackPressed();
    }

    /**
     * Adds nothing to the default onResume; the form is filled by the tasks started in onCreate.
     */
    @Override
    protected void onResume(){
        super.onResume();
    }
}
