/*
 * Runs a sign-up wizard of up to four pages inside the drawer screen: two pages of profile fields
 * named by comma-separated string resources, an existing-card page and a create-password page.
 * Which pages exist comes from resource flags and the isFb extra and is tracked in totalPageList,
 * pageCount and tagPos. onCreate sets up the shared AppUtil.sPxAPI instance, and initializeUi
 * binds every view, starts StoreInformationTask and CustomQuestionsTask to fill the favorite store
 * spinner and the custom question and perk widgets, builds the numbered page circles and shows the
 * first page. The Next buttons, circles, skip link and back key move between pages through
 * pageNavigation and circlePageBackground, while a card number goes through register and
 * SignInTask and a finished form goes through createandregister, validation and RegisterTask.
 * Server field errors collect in errorMap for displayError, and the background tasks share mTask,
 * mQ and mProgressDialog.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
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
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.dialog.CheckBoxHelper;
import com.jalvivio.client.android.app.dialog.DatePickerHelper;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;
import com.jalvivio.client.android.database.PxDatabase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Clicks on the two Next buttons, nextTextView and the one held in Scrolltext, come to this
 * class's onClick; every other button gets its own anonymous listener in initializeUi.
 */
public class SignUpActivity extends DrawerActivity implements View.OnClickListener {

    /**
     * When favorite_store_group_code holds exactly one entry and it equals this value,
     * StoreInformationTask cancels itself and no store list is fetched.
     */
    private static final String NO_STORE_GROUP_CODE = "999";

    /**
     * View ids given to the custom question widgets built at runtime; index i belongs to the
     * config field custom(i+1). CUSTOM_QUESTION_ALERT and CUSTOM_QUESTION_SPIN_LAY use the same
     * index, and setupCustomQuestionsUI reads index 5 for custom6, so all three arrays need at
     * least six entries.
     */
    public static final int[] CUSTOM_QUESTION_IDS = {R.id.Custom_Question_1, R.id.Custom_Question_2, R.id.Custom_Question_3, R.id.Custom_Question_4,
            R.id.Custom_Question_5, R.id.Custom_Question_6};

    /**
     * Ids of the small error text views placed under each custom question, same index as
     * CUSTOM_QUESTION_IDS.
     */
    private static final int[] CUSTOM_QUESTION_ALERT = {R.id.Custom_Question_Alert_1, R.id.Custom_Question_Alert_2, R.id.Custom_Question_Alert_3, R.id.Custom_Question_Alert_4,
            R.id.Custom_Question_Alert_5, R.id.Custom_Question_Alert_6};

    /**
     * Ids of the row layouts wrapping selection-type custom questions; entry-type questions get a
     * row without an id.
     */
    private static final int[] CUSTOM_QUESTION_SPIN_LAY = {R.id.Custom_Spin_Lay_1, R.id.Custom_Spin_Lay_2, R.id.Custom_Spin_Lay_3, R.id.Custom_Spin_Lay_4,
            R.id.Custom_Spin_Lay_5, R.id.Custom_Spin_Lay_6};

    /**
     * Replaced by listPerks.getCheckedItemPositions() on every perk tap; makeAccountFields reads
     * the list's own checked positions instead.
     */
    private SparseBooleanArray checked;
    private boolean chkvalue = false;
    private CheckBoxHelper optInHelper;
    /**
     * Null until StoreInformationTask returns a list. Spinner position p above 0 maps to
     * storeLocations.get(p - 1), because position 0 holds the placeholder entry.
     */
    private List<Store> storeLocations = null;
    private String externalIdentifier;
    public LinearLayout titleParentLay;
    private LinearLayout pageCountParentLay, fieldParentLay, parentLay;

    private RelativeLayout existingCardParentLay, passwordParentLay;
    private TextView pageTitleTextView, nextTextView, registerTextView, plasticNextTextView, txtExistingCard;
    private ListView listPerks;
    private PerksListViewAdapter listviewadapter;
    /**
     * Set by CustomQuestionsTask; while null, makeUserFields adds no custom question answers and
     * setupCustomQuestionsUI leaves the custom question container hidden.
     */
    private EnrollmentConfig enrollConfig = null;
    /**
     * Filled in config order from the perks multi-selection field; its indexes match ListView
     * positions, which makeAccountFields uses to turn checked rows into perk codes.
     */
    private List<PerksItem> perksList = new ArrayList<PerksItem>();
    private EditText registercodes;
    EditText editText;
    /**
     * Static flag read in onResume: when set, it is reset and Main is started once.
     */
    public static boolean isRegisterd = false;
    private int width, height;
    private EditText etfirstName, etlastName, etemail, etuserName, etphone, etfax, etmobilePhone, etanniversaryDate, etdateofBirth, etcompanyName, etaddress1, etaddress2, etcity,
            etpostalCode, etpwdHintAns, etcustomerNumber, printedCardNumber;
    Spinner salutation, stateSpinner, favoriteStore, passwordHintQuestion, countrySpinner;
    private CheckBox chkEmailOptin;
    TextView txtPerksLabel, tv_privacypolicy, tv_privacypolicy_new, titleCountText,
            privacy_button_card_number, privacy_button_password_screen;
    /**
     * Keyed by custom question view id and holding that question's selectable values; spinner
     * position p maps to values[p - 1] because position 0 is the placeholder.
     */
    private SparseArray<EnrollmentConfigSelectionFieldValues[]> customQuestionsConfig = new SparseArray<EnrollmentConfigSelectionFieldValues[]>();
    private DatePickerHelper dateOfBirthHelper;
    private DatePickerHelper anniversaryDateHelper;
    TextView tv_salutation, tv_firstName, tv_lastName, tv_email,  tv_mobilePhone, tv_phone, tv_fax, tv_conformPassword, tv_password, tv_anniversaryDate,
            tv_dateOfBirth,  tv_companyName, tv_address1, tv_address2, tv_city, tv_stateProvince,tv_country, tv_postalCode, tv_username,
        tv_passwordHintQuestion, tv_passwordHintAnswer, tv_customerNumber, tv_registrationCode, tv_favoriteStore, tv_printedCardNumber;
    int leftRightSpace;
    private RelativeLayout rlCardNumber, rlRegisterCode;
    /**
     * Phone digit count from NumberOfDigitsForPhone, null when that resource is empty; drives the
     * phone formatters, the length filters and validPhoneNumber.
     */
    private Integer sPhone;
    private boolean isFacebookSignInEnabled = false;
    boolean existDOBDialog = false;
    private boolean existAnniversaryDialog = false;
    WebView webView;
    Bundle state;
    /**
     * Card number last looked up and found not yet registered; the card page button compares
     * against it to skip a repeat lookup of the same number.
     */
    private String sExPlasticCard = "";
    /**
     * Field name to server error code. displayFieldLevelError fills it, displayError shows it,
     * setViewBg removes a field's entry when the user touches that field, and createandregister
     * clears it before each new attempt.
     */
    Map<String, String> errorMap = new HashMap<String, String>();
    /**
     * Set by displayFieldLevelError when a server error belongs to page one or two, so showing
     * that page re-displays its errors.
     */
    boolean isFirstPageError = false;
    boolean isSecondPageError = false;
    MyFocusListener myFocusListener = new MyFocusListener();
    MyTouchListener myTouchListener = new MyTouchListener();
    private EditText etConformPassword, etPassword;
    /**
     * Set by pageNavigation; the layout listener only restyles the Next button while one of the
     * two field pages is showing.
     */
    boolean isFirstPage;
    boolean isSecondPage;
    private Typeface primaryTypeface, secondaryTypeface;
    private String strPrimaryFont, strSecondaryFont, strRequiredFirstPage, strRequiredSecondPage;
    InputStream isStreamPrimary, isStreamSecondary;
    private TextView skip;
    ImageView imgSalute, img_stateProvince, img_country, img_passwordHintQuestion, img_favoriteStore;
    ScrollView scrollViews;
    String signupRequiredFieldFirst, signupRequiredFieldSecond, ellipsizedLabel;
    /**
     * pageCount is the page on screen, 1 to 4. tagPos is the page number that page circles compare
     * against: a circle is clickable only when its page number is below tagPos.
     */
    private int pageCount = 0, tagPos = -1;
    private boolean isPlasticCard = false, isReverseEnrolled = false, isFb = false;
    /**
     * Page numbers 1 to 4 that exist in this configuration, in order; one circle is built per
     * entry and several branches test it for page 2.
     */
    List<String> totalPageList = new ArrayList<String>();
    private boolean isReverseEnroll = false;
    boolean redirect = false;
    TextView Scrolltext;
    TextView alertText;
    String[] title = new String[4];
    /**
     * Progress dialog shared by most tasks; each creates one only when this is null and nulls it
     * after dismissing. SignInTask keeps its own dialog field instead.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Tasks waiting to run; runQueue starts the head only when mTask is null.
     */
    private WorkQueue<AsyncTask<?, ?, ?>> mQ;
    /**
     * The task currently tracked; completion and cancel paths set it to null so runQueue can move
     * on.
     */
    private AsyncTask<?, ?, ?> mTask;

    /**
     * Order matters here: the inherited drawer layout is filled first, the resource flags are read
     * before initializeUi uses them, and initializeActivityDefaults fills width and height before
     * initializeUi turns them into spacing.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.signup_activity, null, false);
        // The inflated sign-up layout goes in at index 0 of the inherited frameLayout; the drawer
        // button is hidden because the drawer is locked closed for this screen.
        frameLayout.addView(contentView, 0);
        btn_drawerIcon.setVisibility(View.GONE);
        titleTextView.setText(getString(R.string.register_button));

        // isPlasticCard and isReverseEnrolled together decide whether the existing-card page
        // exists and whether its skip link shows; the branches below test combinations of these
        // two flags.
        isPlasticCard = getResources().getBoolean(R.bool.is_plastic_card_enabled);
        isReverseEnrolled = getResources().getBoolean(R.bool.is_reverse_enroll_enabled);
        // isFb comes from the ISFB boolean extra and stays false without extras; when true there
        // is no password page and the last page registers directly.
        if (getIntent().getExtras() != null) {
            isFb = getIntent().getBooleanExtra("ISFB", false);
        }
        privacy_policy_button.setVisibility(View.GONE);
        privacy_policy_button.setTransformationMethod(null);
        // setContentInsetsAbsolute on the framework Toolbar exists only from API 21, so the call
        // is guarded by the SDK version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }
        // Reads the same resource as isReverseEnrolled; mTextWatcher uses this copy to decide
        // whether skip shows.
        isReverseEnroll = getResources().getBoolean(R.bool.is_reverse_enroll_enabled);
        // Kept for checkScrollable, which compares them with the empty string when styling the
        // Next buttons.
        strRequiredFirstPage = getResources().getString(R.string.signup_required_fields_firstpage);
        strRequiredSecondPage = getResources().getString(R.string.signup_required_fields_secondpage);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.primary_color)));

        custom_titlebar.setBackgroundColor(ContextCompat.getColor(this, R.color.primary_color));


        // Fresh queue for this screen; the privacy policy button swaps in an empty one again.
        mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
        // A JalvivioAPI restored from saved state replaces the shared instance. A new one is
        // built only when neither the saved state nor AppUtil already holds one.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }
        // The keyboard starts hidden; MyFocusListener switches to always visible when an EditText
        // gains focus, and the date fields force it hidden again.
        SignUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before initializeUi, which reads width and height to compute its spacing units.
        initializeActivityDefaults();
        initializeUi();
        // Installed after all views are bound, because its layout callback reads nextTextView,
        // pageCount and the page flags on every pass.
        watchLayoutForNextButton();

    }

    /**
     * Binds all views, sizes margins from screen fractions, wires listeners, prefills fields from
     * saved preference strings, then derives totalPageList, builds one circle per page and shows
     * the first page that exists. checkFontStyle runs at the end because it sets typefaces on
     * views bound here; custom question EditTexts are built later by CustomQuestionsTask and take
     * primaryTypeface then.
     */
    private void initializeUi() {

        // The drawer stays closed throughout; the back key goes to onBackPressed, which steps back
        // through pages.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // AsyncTask.execute runs tasks one at a time on a shared serial executor, so the store
        // lookup finishes its background work before the enrollment config request starts. mTask
        // ends up holding the second task; each task clears mTask and calls runQueue when done.
        mTask = new StoreInformationTask().execute();
        mTask = new CustomQuestionsTask().execute();
        // Row that receives one numbered circle per page; circlePageBackground and the circle
        // click handler walk its children.
        pageCountParentLay = (LinearLayout) this.findViewById(R.id.pageCountParentLay);
        titleParentLay = (LinearLayout) this.findViewById(R.id.titleParentLay);
        pageTitleTextView = (TextView) this.findViewById(R.id.pageTitleTextView);
        ImageView backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        nextTextView = (TextView) findViewById(R.id.nextTextView);
        printedCardNumber = (EditText) findViewById(R.id.printedCardNumber);
        plasticNextTextView = (TextView) findViewById(R.id.plasticNextTextView);
        registerTextView = (TextView) findViewById(R.id.registerTextView);
        txtPerksLabel = (TextView) findViewById(R.id.perks_label);
        parentLay = (LinearLayout) this.findViewById(R.id.parentLay);

        View leftLine = this.findViewById(R.id.leftLine);
        View rightLine = this.findViewById(R.id.rightLine);
        passwordParentLay = (RelativeLayout) this.findViewById(R.id.passwordParentLay);
        existingCardParentLay = (RelativeLayout) this.findViewById(R.id.existingCardParentLay);
        fieldParentLay = (LinearLayout) this.findViewById(R.id.fieldParentLay);
        scrollViews = (ScrollView) this.findViewById(R.id.scroll);
        Scrolltext = (TextView) this.findViewById(R.id.nextTextView_new);
        imgSalute = (ImageView) this.findViewById(R.id.img_salutation);
        img_stateProvince = (ImageView) this.findViewById(R.id.img_stateProvince);
        img_country = (ImageView) this.findViewById(R.id.img_country);
        img_passwordHintQuestion = (ImageView) this.findViewById(R.id.img_passwordHintQuestion);
        img_favoriteStore = (ImageView) this.findViewById(R.id.img_favoriteStore);

        imgSalute.setPadding(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        img_stateProvince.setPadding(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        img_country.setPadding(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        img_passwordHintQuestion.setPadding(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        img_favoriteStore.setPadding(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        tv_salutation = (TextView) findViewById(R.id.tv_salutation);
        tv_firstName = (TextView) findViewById(R.id.tv_firstName);
        tv_lastName = (TextView) findViewById(R.id.tv_lastName);
        tv_email = (TextView) findViewById(R.id.tv_email);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_fax = (TextView) findViewById(R.id.tv_fax);
        tv_mobilePhone = (TextView) findViewById(R.id.tv_mobilePhone);
        tv_dateOfBirth = (TextView) findViewById(R.id.tv_dateOfBirth);
        tv_anniversaryDate = (TextView) findViewById(R.id.tv_anniversaryDate);
        tv_companyName = (TextView) findViewById(R.id.tv_companyName);
        tv_address1 = (TextView) findViewById(R.id.tv_address1);
        tv_address2 = (TextView) findViewById(R.id.tv_address2);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_stateProvince = (TextView) findViewById(R.id.tv_stateProvince);
        tv_postalCode = (TextView) findViewById(R.id.tv_postalCode);
        tv_country = (TextView) findViewById(R.id.tv_country);
        tv_username = (TextView) findViewById(R.id.tv_username);
        tv_passwordHintQuestion = (TextView) findViewById(R.id.tv_passwordHintQuestion);
        tv_passwordHintAnswer = (TextView) findViewById(R.id.tv_passwordHintAnswer);
        tv_customerNumber = (TextView) findViewById(R.id.tv_customerNumber);
        tv_favoriteStore = (TextView) findViewById(R.id.tv_favoriteStore);
        tv_printedCardNumber = (TextView) findViewById(R.id.tv_printedCardNumber);
        tv_registrationCode = (TextView) findViewById(R.id.tv_registrationCode);
        tv_password = (TextView) findViewById(R.id.tv_password);
        tv_conformPassword = (TextView) findViewById(R.id.tv_conformPassword);
        tv_privacypolicy = (TextView) findViewById(R.id.tv_privacypolicy);
        tv_privacypolicy_new = (TextView) findViewById(R.id.tv_privacypolicy_new);
        privacy_button_card_number = (TextView) findViewById(R.id.privacy_button_card_number);
        privacy_button_password_screen = (TextView) findViewById(R.id.privacy_button_password_screen);

        // Spacing units come from the screen size: on a 1080 by 1920 display, (int)(1080 * 0.0153)
        // gives 16 px and (int)(1920 * 0.0089) gives 17 px.
        int leftRightSpace = (int) (width * 0.0153);
        int topBottomSpace = (int) (height * 0.0089);

        // The page circle row gets four vertical units above it and one below.
        RelativeLayout.LayoutParams titleTextParams = (RelativeLayout.LayoutParams) pageCountParentLay.getLayoutParams();
        titleTextParams.setMargins(0, topBottomSpace * 4, 0, topBottomSpace);
        pageCountParentLay.setLayoutParams(titleTextParams);

        // The page title sits between two divider lines, each inset two horizontal units from the
        // screen edge.
        pageTitleTextView.setPadding(leftRightSpace, 0, leftRightSpace, 0);
        LinearLayout.LayoutParams leftLineParams = (LinearLayout.LayoutParams) leftLine.getLayoutParams();
        leftLineParams.setMargins(leftRightSpace * 2, 0, 0, 0);
        leftLine.setLayoutParams(leftLineParams);
        LinearLayout.LayoutParams rightLineParams = (LinearLayout.LayoutParams) rightLine.getLayoutParams();
        rightLineParams.setMargins(0, 0, leftRightSpace * 2, 0);
        rightLine.setLayoutParams(rightLineParams);

        LinearLayout.LayoutParams nextTextViewParams = (LinearLayout.LayoutParams) nextTextView.getLayoutParams();
        // The Next buttons, the card and password action buttons and the privacy texts below all
        // take two horizontal units on each side and two or three vertical units below.
        nextTextViewParams.setMargins(leftRightSpace * 2, topBottomSpace * 2, leftRightSpace * 2, topBottomSpace * 3);
        nextTextView.setLayoutParams(nextTextViewParams);

        RelativeLayout.LayoutParams plasticnextTextViewParams = (RelativeLayout.LayoutParams) plasticNextTextView.getLayoutParams();
        plasticnextTextViewParams.setMargins(leftRightSpace * 2, 0, leftRightSpace * 2, topBottomSpace * 3);
        plasticNextTextView.setLayoutParams(plasticnextTextViewParams);

        RelativeLayout.LayoutParams plasticprivacypolicy = (RelativeLayout.LayoutParams) privacy_button_card_number.getLayoutParams();
        plasticprivacypolicy.setMargins(leftRightSpace * 2, 0, leftRightSpace * 2, topBottomSpace * 3);
        privacy_button_card_number.setLayoutParams(plasticprivacypolicy);
        privacy_button_card_number.setPadding(0, 0, 0, topBottomSpace * 3);


        RelativeLayout.LayoutParams passwordprivacypolicy = (RelativeLayout.LayoutParams) privacy_button_password_screen.getLayoutParams();
        passwordprivacypolicy.setMargins(leftRightSpace * 2, 0, leftRightSpace * 2, topBottomSpace * 3);
        privacy_button_password_screen.setLayoutParams(passwordprivacypolicy);

        RelativeLayout.LayoutParams registernextTextViewParams = (RelativeLayout.LayoutParams) registerTextView.getLayoutParams();
        registernextTextViewParams.setMargins(leftRightSpace * 2, 0, leftRightSpace * 2, topBottomSpace * 3);
        registerTextView.setLayoutParams(registernextTextViewParams);

        LinearLayout.LayoutParams nextTextViewParams1 = (LinearLayout.LayoutParams) Scrolltext.getLayoutParams();
        nextTextViewParams1.setMargins(leftRightSpace * 2, topBottomSpace * 3, leftRightSpace * 2, topBottomSpace * 3);
        Scrolltext.setLayoutParams(nextTextViewParams1);

        LinearLayout.LayoutParams privacyDynamicButton = (LinearLayout.LayoutParams) tv_privacypolicy_new.getLayoutParams();
        privacyDynamicButton.setMargins(leftRightSpace * 2, topBottomSpace * 3, leftRightSpace * 2, topBottomSpace * 3);
        tv_privacypolicy_new.setLayoutParams(privacyDynamicButton);

        LinearLayout.LayoutParams privacyFixedButton = (LinearLayout.LayoutParams) tv_privacypolicy.getLayoutParams();
        privacyFixedButton.setMargins(leftRightSpace * 3, 0, leftRightSpace * 3, topBottomSpace * 2);
        tv_privacypolicy.setLayoutParams(privacyFixedButton);

        // The terms text gets a clickable, colored span over characters 0 to 13; setSpan throws
        // IndexOutOfBoundsException if signup_termsofuse is shorter than 14 characters. The same
        // SpannableString goes into all four privacy text views.
        SpannableString ss = new SpannableString(getResources().getString(R.string.signup_termsofuse));
        // Tapping the span opens privacy_policy_url through an ACTION_VIEW intent.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setFakeBoldText(true);
            }
        };
        ss.setSpan(clickableSpan, 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Color.parseColor needs a color string, so the color resource is read through getString,
        // which gives its hex text form.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor(getResources().getString(R.color.low_contrast_color))), 0, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_privacypolicy.setText(ss);
        tv_privacypolicy_new.setText(ss);
        privacy_button_card_number.setText(ss);
        privacy_button_password_screen.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tv_privacypolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privacypolicy_new.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_button_card_number.setMovementMethod(LinkMovementMethod.getInstance());
        privacy_button_password_screen.setMovementMethod(LinkMovementMethod.getInstance());

        // Both Next buttons go to onClick, which picks the next page from pageCount.
        nextTextView.setOnClickListener(this);
        Scrolltext.setOnClickListener(this);
        registercodes = (EditText) this.findViewById(R.id.registrationCode);
        // Touching the registration code field clears its error label and styling through
        // setViewBg; returning false lets the EditText handle the touch as usual.
        registercodes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setViewBg(view);
                return false;
            }
        });
        // Card page button. With isFb, an empty card number registers straight away and a filled
        // one is looked up by register. Otherwise a number that differs from sExPlasticCard is
        // looked up, after deleting the stored identity and clearing the registration code when an
        // earlier card had been found. Entering that same number again skips the lookup and opens
        // the password page. An empty card number without isFb does nothing.
        plasticNextTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String card = printedCardNumber.getText().toString().trim();
                if (isFb) {
                    if (TextUtils.isEmpty(card)) {
                        createandregister();
                    } else {
                        register();
                    }
                } else {
                    if (!TextUtils.isEmpty(card)) {
                        if (!sExPlasticCard.equalsIgnoreCase(card)) {
                            if (!TextUtils.isEmpty(sExPlasticCard)) {
                                AppUtil.sPxAPI.deleteIdentity(SignUpActivity.this);
                                registercodes.setVisibility(View.GONE);
                                registercodes.setText("");
                            }
                            register();
                        } else {
                            // circlePageBackground takes a zero-based child index: with pages 1 to
                            // 4 all present the password circle is index 3, and with pages 1, 3
                            // and 4 it is index 2.
                            if (totalPageList.contains("2")) {
                                circlePageBackground("3");
                            } else {
                                circlePageBackground("2");
                            }
                            pageNavigation(4);
                        }
                    }
                }
            }
        });

        // Registration from the password page needs both password fields non-empty after trimming;
        // mTextWatcher disables this button while the two trimmed values differ.
        registerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String s1 = etPassword.getText().toString().trim();
                String s2 = etConformPassword.getText().toString().trim();
                if (!s1.equals("") && !s2.equals("")) {
                    createandregister();
                }
            }
        });
        listPerks = (ListView) this.findViewById(R.id.perks);
        // Multiple choice mode makes the ListView track checked rows itself; makeAccountFields
        // later reads getCheckedItemPositions to build the perks list.
        listPerks.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        checked = new SparseBooleanArray();
        // Only the tapped row's label changes color: the selected color when its position is now
        // checked, the default color otherwise. The loop visits every position but acts only at
        // the tapped one.
        listPerks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView text1 = (TextView) view.findViewById(R.id.perkLabel);
                int len = listPerks.getCount();
                checked = listPerks.getCheckedItemPositions();
                for (int i = 0; i < len; i++) {

                    if (i == position) {

                        if (checked.get(i)) {
                            text1.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.perks_selected_item_text_color));
                        } else {
                            text1.setTextColor(ContextCompat.getColor(SignUpActivity.this, R.color.perks_default_item_text_color));
                        }
                    }
                }
            }
        });
        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        // Each DatePickerHelper is bound to its EditText by view id; onCreateDialog asks these
        // helpers for the picker dialogs and makeUserFields reads their dates with asDate.
        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
        RelativeLayout.LayoutParams dateofBirth = (RelativeLayout.LayoutParams) etdateofBirth.getLayoutParams();
        dateofBirth.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
        RelativeLayout.LayoutParams anniversaryDate = (RelativeLayout.LayoutParams) etanniversaryDate.getLayoutParams();
        anniversaryDate.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        etanniversaryDate = (EditText) findViewById(R.id.anniversaryDate);
        // Cancels the tracked task and drops queued ones before opening the privacy policy URL; a
        // task still running gets cancel(true), whose onCancelled clears mTask.
        privacy_policy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTask != null) {
                    mTask.cancel(true);
                }
                mQ = new WorkQueue<AsyncTask<?, ?, ?>>();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
            }
        });
        etdateofBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                existDOBDialog = true;
                if (existAnniversaryDialog) {
                    dismissDialog(R.id.anniversaryDate);
                }
                existAnniversaryDialog = false;
                if (hasFocus) {
                    SignUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    showDialog(R.id.dateOfBirth);
                }
            }
        });
        // On finger lift the field stops being focusable, so it cannot take focus and raise the
        // keyboard on later taps, and the birth date picker opens with the keyboard hidden.
        // Returning false keeps the normal touch handling.
        etdateofBirth.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    etdateofBirth.setFocusable(false);
                    etdateofBirth.setCursorVisible(false);
                    showDialog(R.id.dateOfBirth);
                    AppUtil.hideKeyboard(etdateofBirth, SignUpActivity.this);
                }
                return false;
            }
        });
        // Same tap handling as the birth date field, opening the anniversary picker instead.
        etanniversaryDate.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    etanniversaryDate.setFocusable(false);
                    etanniversaryDate.setCursorVisible(false);
                    showDialog(R.id.anniversaryDate);
                    AppUtil.hideKeyboard(etanniversaryDate, SignUpActivity.this);
                }
                return false;
            }

        });
        // Spinner element
        AppUtil.signUpAddDummyFirstEntryToSpinner(SignUpActivity.this, R.id.salutation, R.string.salutation_label, R.array.salutation_array, "salutation");
        // Each spinner is set up by AppUtil from its id, label string, value array and field name;
        // identifyRequiredFields counts a spinner as filled only when its selection is above
        // position 0.
        AppUtil.signUpAddDummyFirstEntryToSpinner(SignUpActivity.this, R.id.stateProvince, R.string.stateProvince_label, R.array.stateProvince_array, "stateProvince");
        AppUtil.signUpAddDummyFirstEntryToSpinner(SignUpActivity.this, R.id.passwordHintQuestion, R.string.passwordHintQuestion_label, R.array.passwordHintQuestion_array, "passwordHintQuestion");
        AppUtil.signUpAddDummyFirstEntryToSpinner(SignUpActivity.this, R.id.country, R.string.country_label, R.array.country_array, "country");

        dateOfBirthHelper = new DatePickerHelper(this, R.id.dateOfBirth);
        anniversaryDateHelper = new DatePickerHelper(this, R.id.anniversaryDate);
        // optInHelper reaches the required-field and uniqueness checks through getCheckBoxFields.
        optInHelper = new CheckBoxHelper(this, R.id.optIn);

        // field_order, the fieldParentLay container and the two date field names from
        // getWrapperFields are handed to AppUtil.
        AppUtil.signUpOrderFields(this, R.string.field_order, R.id.fieldParentLay, getWrapperFields());

        int circle_bg_with_secondary_color = R.drawable.circle_bg_with_secondary_color;
        externalIdentifier = getResources().getString(R.string.external_identifier);
        // first name
        etfirstName = (EditText) findViewById(R.id.firstName);
        RelativeLayout.LayoutParams firstName = (RelativeLayout.LayoutParams) etfirstName.getLayoutParams();
        firstName.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etfirstName.setOnFocusChangeListener(myFocusListener);

        // Each prefill reads a string saved in preferences under a user_ key and writes it only
        // when non-empty, so a missing value leaves the field as laid out.
        String sUserFirstName = AppUtil.getStringToPrefs(SignUpActivity.this, "user_FirstName");
        if (!TextUtils.isEmpty(sUserFirstName)) {
            etfirstName.setText(sUserFirstName);
        }
        // last name
        etlastName = (EditText) findViewById(R.id.lastName);
        RelativeLayout.LayoutParams lastName = (RelativeLayout.LayoutParams) etlastName.getLayoutParams();
        lastName.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        String sUserLastName = AppUtil.getStringToPrefs(SignUpActivity.this, "user_Lastname");
        if (!TextUtils.isEmpty(sUserLastName)) {
            etlastName.setText(sUserLastName);
        }

        etlastName.setOnFocusChangeListener(myFocusListener);
        // email
        etemail = (EditText) findViewById(R.id.email);
        etemail.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams email = (RelativeLayout.LayoutParams) etemail.getLayoutParams();
        email.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        String sUserEmail = AppUtil.getStringToPrefs(SignUpActivity.this, "user_Email");
        if (!TextUtils.isEmpty(sUserEmail)) {
            etemail.setText(sUserEmail);
        }
        etdateofBirth = (EditText) findViewById(R.id.dateOfBirth);
        etdateofBirth.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams dateofbirth = (RelativeLayout.LayoutParams) etdateofBirth.getLayoutParams();
        dateofbirth.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        String sUserBirthDay = AppUtil.getStringToPrefs(SignUpActivity.this, "user_Birthday");
        if (!TextUtils.isEmpty(sUserBirthDay)) {
            etdateofBirth.setText(sUserBirthDay);
        }

        // Hide the username field when the email address is used as username
        RelativeLayout username_lay = (RelativeLayout) findViewById(R.id.username_lay);
        // When this flag is set, validateRequiredFields also drops Username from the missing-field
        // list.
        if (getResources().getBoolean(R.bool.is_email_as_username_enabled)) {
            username_lay.setVisibility(View.GONE);
        } else {
            username_lay.setVisibility(View.VISIBLE);
        }
        etuserName = (EditText) findViewById(R.id.username);
        etuserName.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams userName = (RelativeLayout.LayoutParams) etuserName.getLayoutParams();
        userName.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        String sUserName = AppUtil.getStringToPrefs(SignUpActivity.this, "user_Name");
        if (!TextUtils.isEmpty(sUserName)) {
            etuserName.setText(sUserName);
        }
        etcity = (EditText) findViewById(R.id.city);
        etcity.setOnFocusChangeListener(myFocusListener);
        // City and address come from the user_Location and user_Address preference strings.
        String sUserLocation = AppUtil.getStringToPrefs(getApplicationContext(), "user_Location");
        if (!TextUtils.isEmpty(sUserLocation)) {
            etcity.setText(sUserLocation);
        }
        etaddress1 = (EditText) findViewById(R.id.address1);
        etaddress1.setOnFocusChangeListener(myFocusListener);
        String sUserAddress = AppUtil.getStringToPrefs(getApplicationContext(), "user_Address");
        if (!TextUtils.isEmpty(sUserAddress)) {
            etaddress1.setText(sUserAddress);
        }
        ((TextView) findViewById(R.id.enroll_section_title)).setText(getString(R.string.enroll_section_new_title));
        ((EditText) findViewById(R.id.fax)).addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        etmobilePhone = (EditText) findViewById(R.id.mobilePhone);
        etmobilePhone.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams mobilePhone = (RelativeLayout.LayoutParams) etmobilePhone.getLayoutParams();
        mobilePhone.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etfax = (EditText) findViewById(R.id.fax);
        etfax.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams fax = (RelativeLayout.LayoutParams) etfax.getLayoutParams();
        fax.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etphone = (EditText) findViewById(R.id.phone);
        etphone.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams phone = (RelativeLayout.LayoutParams) etphone.getLayoutParams();
        phone.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        etcompanyName = (EditText) findViewById(R.id.companyName);
        etcompanyName.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams companyName = (RelativeLayout.LayoutParams) etcompanyName.getLayoutParams();
        companyName.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        RelativeLayout.LayoutParams address1 = (RelativeLayout.LayoutParams) etaddress1.getLayoutParams();
        address1.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etaddress2 = (EditText) findViewById(R.id.address2);
        etaddress2.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams address2 = (RelativeLayout.LayoutParams) etaddress2.getLayoutParams();
        address2.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        RelativeLayout.LayoutParams city = (RelativeLayout.LayoutParams) etcity.getLayoutParams();
        city.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        etpostalCode = (EditText) findViewById(R.id.postalCode);
        etpostalCode.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams postalCode = (RelativeLayout.LayoutParams) etpostalCode.getLayoutParams();
        postalCode.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        salutation = (Spinner) findViewById(R.id.salutation);
        salutation.setOnTouchListener(myTouchListener);
        RelativeLayout.LayoutParams salute = (RelativeLayout.LayoutParams) salutation.getLayoutParams();
        salute.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        CustomArrayAdapter mySpinnerArrayAdapter = new CustomArrayAdapter(this, R.layout.simple_spinner_item_loader);
        mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner = (Spinner) findViewById(R.id.stateProvince);
        stateSpinner.setOnTouchListener(myTouchListener);
        RelativeLayout.LayoutParams state_Spinner = (RelativeLayout.LayoutParams) stateSpinner.getLayoutParams();
        state_Spinner.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        countrySpinner = (Spinner) findViewById(R.id.country);
        countrySpinner.setOnTouchListener(myTouchListener);
        RelativeLayout.LayoutParams country_Spinner = (RelativeLayout.LayoutParams) countrySpinner.getLayoutParams();
        country_Spinner.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        favoriteStore = (Spinner) findViewById(R.id.favoriteStore);
        favoriteStore.setOnTouchListener(myTouchListener);
        RelativeLayout.LayoutParams favorite_Store = (RelativeLayout.LayoutParams) favoriteStore.getLayoutParams();
        favorite_Store.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, 0);

        RelativeLayout.LayoutParams Perks = (RelativeLayout.LayoutParams) listPerks.getLayoutParams();
        Perks.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        passwordHintQuestion = (Spinner) findViewById(R.id.passwordHintQuestion);
        passwordHintQuestion.setOnTouchListener(myTouchListener);
        RelativeLayout.LayoutParams HintQuestion = (RelativeLayout.LayoutParams) passwordHintQuestion.getLayoutParams();
        HintQuestion.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        etpwdHintAns = (EditText) findViewById(R.id.passwordHintAnswer);
        etpwdHintAns.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams pwdHintAns = (RelativeLayout.LayoutParams) etpwdHintAns.getLayoutParams();
        pwdHintAns.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        etcustomerNumber = (EditText) findViewById(R.id.customerNumber);
        etcustomerNumber.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams customerNumber = (RelativeLayout.LayoutParams) etcustomerNumber.getLayoutParams();
        customerNumber.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);
        chkEmailOptin = (CheckBox) findViewById(R.id.optIn);
        chkEmailOptin.setOnFocusChangeListener(myFocusListener);
        RelativeLayout.LayoutParams EmailOptin = (RelativeLayout.LayoutParams) chkEmailOptin.getLayoutParams();
        EmailOptin.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        // special case related to phone number
        String NumberOfDigitForPhoneString = getResources().getString(R.string.NumberOfDigitsForPhone);
        // An empty NumberOfDigitsForPhone leaves sPhone null; any other value must parse as an
        // integer, or Integer.valueOf throws NumberFormatException while the screen starts.
        sPhone = NumberOfDigitForPhoneString.equals("") ? null : Integer.valueOf(getResources().getString(R.string.NumberOfDigitsForPhone));

        // Formatting watchers go on the phone and mobile fields only when no digit count is set or
        // it is 14; with a count of 8, onClick checks exact digit counts through validPhoneNumber
        // before moving on.
        if (sPhone == null || sPhone == 14) {
            EditText phoneTextView = (EditText) findViewById(R.id.phone);
            phoneTextView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            phoneTextView = (EditText) findViewById(R.id.mobilePhone);
            phoneTextView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        } else {

            EditText phoneTextView = (EditText) findViewById(R.id.phone);
            phoneTextView.removeTextChangedListener(new PhoneNumberFormattingTextWatcher());

            phoneTextView = (EditText) findViewById(R.id.mobilePhone);
            phoneTextView.removeTextChangedListener(new PhoneNumberFormattingTextWatcher());

        }

        // Caps the characters typed, formatting included: sPhone when set, 14 otherwise.
        // setFilters replaces any filters the layout declared.
        if (sPhone != null) {
            etphone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sPhone)});
            etmobilePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(sPhone)});
        } else {
            etphone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
            etmobilePhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        }

        txtExistingCard = (TextView) findViewById(R.id.txtExistingCard);

        chkEmailOptin.setOnFocusChangeListener(myFocusListener);

        rlCardNumber = (RelativeLayout) findViewById(R.id.rlCardNumber);
        rlRegisterCode = (RelativeLayout) findViewById(R.id.registrationCode_lay);
        RelativeLayout.LayoutParams registerCode = (RelativeLayout.LayoutParams) registercodes.getLayoutParams();
        registerCode.setMargins(leftRightSpace * 2, leftRightSpace, leftRightSpace * 2, leftRightSpace);

        isFacebookSignInEnabled = getResources().getBoolean(R.bool.isFacebookSignInEnabled);
        etPassword = (EditText) findViewById(R.id.password);
        // Both password fields are masked.
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        etConformPassword = (EditText) findViewById(R.id.conformPassword);
        etConformPassword.setTransformationMethod(new PasswordTransformationMethod());

        // The card number and both password fields share mTextWatcher, so any edit re-evaluates
        // both the register button and the card page button.
        printedCardNumber.addTextChangedListener(mTextWatcher);
        printedCardNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setViewBg(view);
                return false;
            }
        });
        etPassword.addTextChangedListener(mTextWatcher);
        etPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                setViewBg(view);
                return false;
            }
        });
        etConformPassword.addTextChangedListener(mTextWatcher);

        // The window pans rather than resizes for the keyboard when the card field can take input
        // in any of these ways.
        if (printedCardNumber.isFocusable() || printedCardNumber.isClickable() || printedCardNumber.isFocused() || printedCardNumber.isFocusableInTouchMode()) {
            SignUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        // first and second only test whether a page has any fields at all, so the pieces are
        // joined with no separator.
        String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
        String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
        String first = "" + pageOneRequiredField + "" + pageOneOptionalField;

        String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);
        String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);
        String second = "" + pageTwoRequiredField + "" + pageTwoOptionalField;

        // totalPageList lists the pages that exist, in order. Page 3 is left out only when plastic
        // cards are off and reverse enrollment is on; page 4 only with isFb. Example: both field
        // lists set, plastic off, reverse on and isFb false gives 1, 2, 4.
        if (!TextUtils.isEmpty(first)) {
            totalPageList.add("1");
        }
        if (!TextUtils.isEmpty(second)) {
            totalPageList.add("2");
        }
        if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled) || (isPlasticCard && !isReverseEnrolled)) {
            totalPageList.add("3");
        }
        if (!isFb) {
            totalPageList.add("4");
        }
        skip = (TextView) findViewById(R.id.skip);
        // Skip jumps from the card page to the password page without a card, clearing any
        // registration code; with isFb it does nothing, since there is no password page.
        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isFb) {
                    if (totalPageList.contains("2")) {
                        circlePageBackground("3");
                    } else {
                        circlePageBackground("2");
                    }
                    pageNavigation(4);
                    pageTitleTextView.setText(R.string.page_title_4);
                    registercodes.setVisibility(View.GONE);
                    registercodes.setText("");
                }
            }
        });
        int j = 0;

        // One circle per existing page: its text is the running count j and its tag the page
        // number, so for pages 1, 2, 4 the circles read 1, 2, 3 and carry tags 1, 2, 4. The
        // secondary font is opened from assets for each circle; a missing asset is printed and the
        // default typeface kept.
        for (int i = 0; i < totalPageList.size(); i++) {
            j++;
            titleCountText = new TextView(this);
            AssetManager assetManager = getResources().getAssets();
            String secondaryFont = getResources().getString(R.string.secondary_font);
            if (!TextUtils.isEmpty(secondaryFont)) {
                try {
                    isStreamSecondary = assetManager.open(secondaryFont);
                    if (isStreamSecondary != null) {
                        secondaryTypeface = Typeface.createFromAsset(getAssets(), secondaryFont);
                        titleCountText.setTypeface(secondaryTypeface);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pageCountParentLay.addView(titleCountText);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // The first circle starts highlighted and tagPos starts at 1, so no circle can be
            // tapped until a later page has been reached.
            if (i == 0) {
                tagPos = 1;
                titleCountText.setBackgroundResource(R.drawable.circle_bg_with_secondary_color);

            } else {
                titleCountText.setBackgroundResource(R.drawable.circle_bg_with_low_contrast_color);
            }
            titleCountText.setGravity(Gravity.CENTER);
            // margin
            params.setMargins(leftRightSpace * 4, 0, 0, 0);
            titleCountText.setTextSize(12);
            titleCountText.setTag(totalPageList.get(i));
            titleCountText.setTextColor(ContextCompat.getColor(this, R.color.white));
            titleCountText.setLayoutParams(params);
            // A circle navigates only to a page before tagPos, so taps can go back but never
            // ahead. The tapped page is shown with a fixed English title, and the circle whose tag
            // matches is highlighted; matching by tag works even when missing pages make circle
            // positions differ from page numbers.
            titleCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheck = false;
                    String tag = (String) v.getTag();
                    int val = Integer.parseInt(tag);


                    if (val < tagPos) {

                        if (tag.equalsIgnoreCase("1")) {
                            isCheck = true;
                            pageNavigation(val);
                            tagPos = 1;
                            nextTextView.setText("Next");
                            pageTitleTextView.setText("Personal Information");
                        } else if (tag.equalsIgnoreCase("2")) {
                            isCheck = true;
                            pageNavigation(val);
                            tagPos = 2;
                            pageTitleTextView.setText("Account Details");
                        } else if (tag.equalsIgnoreCase("3")) {
                            isCheck = true;
                            pageNavigation(val);
                            tagPos = 3;
                            pageTitleTextView.setText("Existing Member Card");
                        } else if (tag.equalsIgnoreCase("4")) {
                            isCheck = true;
                            pageNavigation(val);
                            tagPos = 4;
                            pageTitleTextView.setText("Create Password");
                        }
                        if (isCheck) {
                            LinearLayout parent = (LinearLayout) v.getParent();
                            int chCount = parent.getChildCount();
                            for (int i = 0; i < chCount; i++) {
                                TextView textView = (TextView) parent.getChildAt(i);
                                String sTag = (String) textView.getTag();
                                if (tag.equals(sTag)) {
                                    textView.setBackgroundResource(R.drawable.circle_bg_with_secondary_color);
                                } else {
                                    textView.setBackgroundResource(R.drawable.circle_bg_with_low_contrast_color);
                                }
                            }
                        }
                    }
                }
            });
            titleCountText.setText(j + "");
        }

        // Skip visibility from the two flags: both on or both off keeps the layout's setting,
        // plastic off with reverse on shows it, plastic on with reverse off hides it. mTextWatcher
        // can change it again once the card field is edited.
        if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled)) {

        } else {
            if ((!isPlasticCard && isReverseEnrolled)) {
                skip.setVisibility(View.VISIBLE);
            } else if ((isPlasticCard && !isReverseEnrolled)) {
                skip.setVisibility(View.GONE);
            }
        }

        // Starts on the first page that exists, checked in the same order used to build
        // totalPageList.
        if (!TextUtils.isEmpty(first)) {
            pageNavigation(1);

        } else if (!TextUtils.isEmpty(second)) {
            pageNavigation(2);

        } else if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled) || (isPlasticCard && !isReverseEnrolled)) {
            pageNavigation(3);

        } else if (!isFb) {
            pageNavigation(4);

        }
        // Runs after every view above is bound, since the font setters touch them all.
        checkFontStyle();
        // With this flag set, opt-in starts checked only when the text optIn appears somewhere in
        // the four field lists, which are joined with commas and searched as one string.
        if (getResources().getBoolean(R.bool.is_default_email_optin_checked)) {
            String pageOneOptionalFieldFirstPage = getResources().getString(R.string.signup_optional_fields_firstpage);
            String pageTwoOptionalFieldSecondPage = getResources().getString(R.string.signup_optional_fields_secondpage);

            String optFieldsString = "" + pageOneOptionalFieldFirstPage + "," + pageTwoOptionalFieldSecondPage;

            String pageOneRequiredFieldFirstPage = getResources().getString(R.string.signup_required_fields_firstpage);
            String pageTwoRequiredFieldSecondPage = getResources().getString(R.string.signup_required_fields_secondpage);

            String reqFieldsString = "" + pageOneRequiredFieldFirstPage + "," + pageTwoRequiredFieldSecondPage;
            String sFinal = "" + optFieldsString + "," + reqFieldsString;
            if (sFinal.contains("optIn")) {
                chkEmailOptin.setChecked(true);
            }
        }
    }

    /**
     * A font is applied only when its resource names an asset that opens; AssetManager.open throws
     * IOException for a missing file, which is printed and leaves the default typefaces. The
     * opened stream serves as the existence check before Typeface.createFromAsset.
     */
    private void checkFontStyle() {
        strPrimaryFont = getResources().getString(R.string.primary_font);
        strSecondaryFont = getResources().getString(R.string.secondary_font);
        AssetManager assetManager = getResources().getAssets();
        if (!TextUtils.isEmpty(strPrimaryFont)) {
            try {
                isStreamPrimary = assetManager.open(strPrimaryFont);
                if (isStreamPrimary != null) {
                    primaryTypeface = Typeface.createFromAsset(getAssets(), strPrimaryFont);
                    setPrimaryFont();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (!TextUtils.isEmpty(strSecondaryFont)) {
            try {
                isStreamSecondary = assetManager.open(strSecondaryFont);
                if (isStreamSecondary != null) {
                    secondaryTypeface = Typeface.createFromAsset(getAssets(), strSecondaryFont);
                    setSecondaryFont();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The primary typeface goes on the input fields, the action buttons, skip and the privacy
     * texts.
     */
    private void setPrimaryFont() {
        titleTextView.setTypeface(primaryTypeface);
        etfirstName.setTypeface(primaryTypeface);
        etlastName.setTypeface(primaryTypeface);
        etemail.setTypeface(primaryTypeface);
        etphone.setTypeface(primaryTypeface);
        etfax.setTypeface(primaryTypeface);
        etmobilePhone.setTypeface(primaryTypeface);
        etdateofBirth.setTypeface(primaryTypeface);
        etanniversaryDate.setTypeface(primaryTypeface);
        etcompanyName.setTypeface(primaryTypeface);
        etaddress1.setTypeface(primaryTypeface);
        etaddress2.setTypeface(primaryTypeface);
        etcity.setTypeface(primaryTypeface);
        etpostalCode.setTypeface(primaryTypeface);
        etpwdHintAns.setTypeface(primaryTypeface);
        etcustomerNumber.setTypeface(primaryTypeface);
        etuserName.setTypeface(primaryTypeface);
        chkEmailOptin.setTypeface(primaryTypeface);
        printedCardNumber.setTypeface(primaryTypeface);
        registercodes.setTypeface(primaryTypeface);
        etPassword.setTypeface(primaryTypeface);
        etConformPassword.setTypeface(primaryTypeface);
        registerTextView.setTypeface(primaryTypeface);
        skip.setTypeface(primaryTypeface);
        tv_privacypolicy_new.setTypeface(primaryTypeface);
        tv_privacypolicy.setTypeface(primaryTypeface);
        privacy_button_card_number.setTypeface(primaryTypeface);
        privacy_button_password_screen.setTypeface(primaryTypeface);
        txtExistingCard.setTypeface(primaryTypeface);
    }

    /**
     * The secondary typeface goes on the page title, the Next buttons and every field label.
     */
    private void setSecondaryFont() {
        Scrolltext.setTypeface(secondaryTypeface);
        nextTextView.setTypeface(secondaryTypeface);
        pageTitleTextView.setTypeface(secondaryTypeface);
        plasticNextTextView.setTypeface(secondaryTypeface);
        txtPerksLabel.setTypeface(secondaryTypeface);
        tv_salutation.setTypeface(secondaryTypeface);
        tv_firstName.setTypeface(secondaryTypeface);
        tv_lastName.setTypeface(secondaryTypeface);
        tv_email.setTypeface(secondaryTypeface);
        tv_phone.setTypeface(secondaryTypeface);
        tv_fax.setTypeface(secondaryTypeface);
        tv_mobilePhone.setTypeface(secondaryTypeface);
        tv_dateOfBirth.setTypeface(secondaryTypeface);
        tv_anniversaryDate.setTypeface(secondaryTypeface);
        tv_companyName.setTypeface(secondaryTypeface);
        tv_address1.setTypeface(secondaryTypeface);
        tv_address2.setTypeface(secondaryTypeface);
        tv_city.setTypeface(secondaryTypeface);
        tv_stateProvince.setTypeface(secondaryTypeface);
        tv_postalCode.setTypeface(secondaryTypeface);
        tv_country.setTypeface(secondaryTypeface);
        tv_username.setTypeface(secondaryTypeface);
        tv_passwordHintQuestion.setTypeface(secondaryTypeface);
        tv_passwordHintAnswer.setTypeface(secondaryTypeface);
        tv_customerNumber.setTypeface(secondaryTypeface);
        tv_favoriteStore.setTypeface(secondaryTypeface);
        tv_printedCardNumber.setTypeface(secondaryTypeface);
        tv_registrationCode.setTypeface(secondaryTypeface);
        tv_password.setTypeface(secondaryTypeface);
        tv_conformPassword.setTypeface(secondaryTypeface);
    }

    /**
     * pos is a zero-based child index given as text: that circle gets the highlight and every
     * other one the low-contrast background. An index at or past the child count highlights none;
     * onBackPressed passes 0 to 2 and navigatePage passes the page number minus one.
     */
    private void circlePageBackground(String pos) {
        int poss = Integer.parseInt(pos);
        int chCount = pageCountParentLay.getChildCount();
        for (int i = 0; i < chCount; i++) {
            TextView textView1 = (TextView) pageCountParentLay.getChildAt(i);
            if (poss == i) {
                textView1.setBackgroundResource(R.drawable.circle_bg_with_secondary_color);

            } else {
                textView1.setBackgroundResource(R.drawable.circle_bg_with_low_contrast_color);
            }
        }
    }

    /**
     * Shows page-one required fields as required and optional ones as optional, re-shows pending
     * server errors when page one has any, then hides page-two fields. A field named in both
     * pages' lists ends hidden, because hiding runs last.
     */
    private void displayFirstPageFields() {
        AppUtil.signUpDisplayFields(this, R.string.signup_required_fields_firstpage, true);
        AppUtil.signUpDisplayFields(this, R.string.signup_optional_fields_firstpage, false);
        if (isFirstPageError) {
            displayError();
        }
        AppUtil.hideFieldsInSignUp(this, R.string.signup_required_fields_secondpage);
        AppUtil.hideFieldsInSignUp(this, R.string.signup_optional_fields_secondpage);
    }

    /**
     * Mirror of displayFirstPageFields for page two: shows its fields and errors, then hides
     * page-one fields.
     */
    private void displaySecondPageFields() {
        AppUtil.signUpDisplayFields(this, R.string.signup_required_fields_secondpage, true);
        AppUtil.signUpDisplayFields(this, R.string.signup_optional_fields_secondpage, false);
        if (isSecondPageError) {
            displayError();
        }
        AppUtil.hideFieldsInSignUp(this, R.string.signup_required_fields_firstpage);
        AppUtil.hideFieldsInSignUp(this, R.string.signup_optional_fields_firstpage);
    }

    /**
     * Central page switch: records pageCount and tagPos, clears the page flags, sets button labels
     * and at the end applies visibility to the fields, card and password containers and the fixed
     * Next button. Each of these starts visible and each branch turns off what its page does not
     * use, so a value outside 1 to 4 leaves all four visible.
     */
    private void pageNavigation(int pos) {
        int nextText = View.VISIBLE, fieldsLay = View.VISIBLE, cardLay = View.VISIBLE, passLay = View.VISIBLE;
        isFirstPage = false;
        isSecondPage = false;
        if (pos == 1) {
            pageCount = 1;
            displayFirstPageFields();
            cardLay = View.GONE;
            passLay = View.GONE;
            nextTextView.setText("Next");
            nextText = View.VISIBLE;
            isFirstPage = true;
            tagPos = 1;
            // With isFb, plastic off and reverse on, neither the card page nor the password page
            // exists, so page one keeps Next while page two becomes the Register step.
            if (isFb && !isPlasticCard && isReverseEnrolled) {
                nextTextView.setText("Next");
                Scrolltext.setText("Next");
                // The scroll preference saved by checkScrollable decides which of the two privacy
                // texts, tv_privacypolicy_new or tv_privacypolicy, this branch hides.
                if (AppUtil.getBoolToPrefs(getApplicationContext(), "scroll")) {
                    tv_privacypolicy_new.setVisibility(View.GONE);
                } else {
                    tv_privacypolicy.setVisibility(View.GONE);
                }
            }
            // A single-page wizard turns Next into Register and shows a privacy text; onClick then
            // finds no later page and calls createandregister.
            if (totalPageList.size() == 1) {
                nextTextView.setText("Register");
                Scrolltext.setText("Register");
                if (AppUtil.getBoolToPrefs(getApplicationContext(), "scroll")) {
                    tv_privacypolicy_new.setVisibility(View.VISIBLE);
                } else {
                    tv_privacypolicy.setVisibility(View.VISIBLE);
                }
            }
        } else if (pos == 2) {
            pageCount = 2;
            cardLay = View.GONE;
            passLay = View.GONE;
            nextTextView.setText("Next");
            Scrolltext.setText("Next");
            displaySecondPageFields();
            nextText = View.VISIBLE;
            isSecondPage = true;
            tagPos = 2;
            // The Register label set here is what onClick checks on page two before calling
            // createandregister.
            if (isFb && !isPlasticCard && isReverseEnrolled) {
                nextTextView.setText("Register");
                Scrolltext.setText("Register");
                if (AppUtil.getBoolToPrefs(getApplicationContext(), "scroll")) {
                    tv_privacypolicy_new.setVisibility(View.VISIBLE);
                } else {

                    tv_privacypolicy.setVisibility(View.VISIBLE);
                }

            }
        } else if (pos == 3) {
            // The card page hides both Next buttons and both bottom privacy texts; its own button,
            // plasticNextTextView, moves on from here.
            pageCount = 3;
            fieldsLay = View.GONE;
            passLay = View.GONE;
            nextTextView.setVisibility(View.GONE);
            Scrolltext.setVisibility(View.GONE);

            tv_privacypolicy.setVisibility(View.GONE);
            tv_privacypolicy_new.setVisibility(View.GONE);
            nextText = View.GONE;
            tagPos = 3;

            // With isFb no password page follows, so the card button reads Register, shows the
            // card-page privacy text, and skip is disabled and greyed.
            if (isFb) {
                skip.setEnabled(false);
                skip.setClickable(false);
                skip.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
                plasticNextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                plasticNextTextView.setText("Register");
                privacy_button_card_number.setVisibility(View.VISIBLE);
            }

        } else if (pos == 4) {
            // The password page hides the fields and card containers; registerTextView on that
            // page submits.
            pageCount = 4;
            fieldsLay = View.GONE;
            cardLay = View.GONE;
            nextText = View.GONE;
            pageTitleTextView.setText("Create Password");
            tagPos = 4;
        }
        fieldParentLay.setVisibility(fieldsLay);
        existingCardParentLay.setVisibility(cardLay);
        passwordParentLay.setVisibility(passLay);
        nextTextView.setVisibility(nextText);
    }

    /**
     * Screen size in pixels from the default display, read once; initializeUi derives its spacing
     * units from it.
     */
    protected void initializeActivityDefaults() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
    }

    /**
     * Advances from pageCount to the next page that exists and marks the next circle. With a digit
     * count of 8, nothing advances until validPhoneNumber passes.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.nextTextView || i == R.id.nextTextView_new) {
            if (sPhone != null && sPhone == 8) {
                if (!validPhoneNumber()) {
                    return;
                }
            }
            if (pageCount == 1) {
                // Child index 1 is the second circle, the one after page one.
                circlePageBackground("1");
                String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);
                String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);
                String second = "" + pageTwoRequiredField + "" + pageTwoOptionalField;
                if (!TextUtils.isEmpty(second)) {
                    pageNavigation(2);
                    pageTitleTextView.setText(R.string.page_title_2);
                } else if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled) || (isPlasticCard && !isReverseEnrolled)) {
                    pageNavigation(3);
                    pageTitleTextView.setText(R.string.page_title_3);
                } else if (!isFb) {
                    pageNavigation(4);
                    pageTitleTextView.setText(R.string.page_title_4);
                } else {
                    // No later page exists, as in a single-page isFb wizard, so Next submits the
                    // form.
                    createandregister();
                }

            } else if (pageCount == 2) {
                // Child index 2 is the third circle, the one after page two when page one exists.
                circlePageBackground("2");
                // "3" is for existing card page.
                if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled) || (isPlasticCard && !isReverseEnrolled)) {
                    pageNavigation(3);
                    pageTitleTextView.setText(R.string.page_title_3);
                } else if (!isFb) {
                    pageNavigation(4);
                    pageTitleTextView.setText(R.string.page_title_4);
                }
                // pageNavigation(2) sets Register for isFb with plastic off and reverse on; in
                // that case neither branch above navigates, so the label is still Register and
                // page two submits the form.
                if (nextTextView.getText().toString().equalsIgnoreCase("Register")) {
                    createandregister();
                }
            } else if (pageCount == 3) {
                circlePageBackground("3");
                // From the card page, Next goes on to the password page.
                pageNavigation(4);
                pageTitleTextView.setText(R.string.page_title_4);
            } else if (pageCount == 4) {
                pageTitleTextView.setText(R.string.page_title_4);
            }
        }
    }

    /**
     * Starts SignInTask only with a non-empty trimmed card number; otherwise shows
     * valid_edit_text_required.
     */
    private void register() {
        GuestAuthenticationFields fields = makeFields();
        if (printedCardNumber.getText().toString().trim().length() > 0) {
            mTask = new SignInTask(fields).execute();
        } else {
            Toast.makeText(this, getString(R.string.valid_edit_text_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds lookup credentials: username and password only when a username was typed, card number
     * and registration code always.
     */
    private GuestAuthenticationFields makeFields() {
        GuestAuthenticationFields ga = new GuestAuthenticationFields();

        if (etuserName.getText().toString().trim().length() > 0) {
            ga.setUsername(AppUtil.getEditTextValue(this, R.id.username));
            ga.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        }
        ga.setPrintedCardNumber(AppUtil.getEditTextValue(this, R.id.printedCardNumber));
        ga.setRegistrationCode(AppUtil.getEditTextValue(this, R.id.registrationCode));
        return ga;
    }

    /**
     * validateRequiredFields returns true when something is missing, so the negation goes ahead
     * only on a complete form. Before RegisterTask starts, each field in errorMap gets its normal
     * background back and its label hidden, and the map and both page error flags are cleared, so
     * errors from the last attempt do not stay on screen.
     */
    private void createandregister() {
        if (!validateRequiredFields()) {
            if (errorMap != null) {
                for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                    String field = entry.getKey();
                    int nameID = getResources().getIdentifier("tv_" + field, "id", getPackageName());
                    int fieldID = getResources().getIdentifier(field, "id", getPackageName());
                    View etText = findViewById(fieldID);
                    TextView eView = (TextView) findViewById(nameID);
                    if ((etText != null) && (eView != null)) {
                        etText.setBackgroundResource(R.drawable.input_field_bg);
                        eView.setVisibility(View.GONE);

                    }
                }
                errorMap.clear();
                isFirstPageError = false;
                isSecondPageError = false;
            }

            mTask = new RegisterTask().execute();

        }
    }

    /**
     * Checks phone and mobile against the configured digit count, ignoring non-digits and skipping
     * empty fields; a resource of 14 or an empty one passes. With 8, 555-1234 strips to 7 digits
     * and is flagged with phonenumber_too_short, while 12-34-56-78 strips to 8 and passes. Both
     * fields are checked, so both can be flagged at once.
     */
    private boolean validPhoneNumber() {
        boolean isValid = true;
        String NumberOfDigitForPhoneString = getResources().getString(R.string.NumberOfDigitsForPhone);
        if (!NumberOfDigitForPhoneString.equals("14")) {
            if (NumberOfDigitForPhoneString != null && !TextUtils.isEmpty(NumberOfDigitForPhoneString)) {
                isValid = true;

                if (etphone != null) {
                    String sPhoneNumber = etphone.getText().toString();
                    if (!TextUtils.isEmpty(sPhoneNumber)) {
                        String sPhNumber = sPhoneNumber.replaceAll("[^0-9]", "");
                        if (sPhNumber.length() != sPhone) {
                            isValid = false;
                            tv_phone.setText(getResources().getString(R.string.phonenumber_too_short));
                            tv_phone.setVisibility(View.VISIBLE);
                            etphone.setBackgroundResource(R.drawable.input_field_error_bg);
                        }
                    }
                }

                if (etmobilePhone != null) {
                    String sMobileNumber = etmobilePhone.getText().toString();
                    if (!TextUtils.isEmpty(sMobileNumber)) {
                        String sMobile = sMobileNumber.replaceAll("[^0-9]", "");
                        if (sMobile.length() != sPhone) {
                            isValid = false;
                            tv_mobilePhone.setText(getResources().getString(R.string.mobilephone_too_short));
                            tv_mobilePhone.setVisibility(View.VISIBLE);
                            etmobilePhone.setBackgroundResource(R.drawable.input_field_error_bg);
                        }
                    }
                }

            }
        }
        return isValid;
    }

    /**
     * Returns true when required fields are missing, not when the form is valid. Missing names
     * come from AppUtil for both pages' required lists, then custom questions and the favorite
     * store are added. Each missing name goes on its own line under required_fields_text in a long
     * toast, and the wizard jumps to page one if any missing name is among page one's missing
     * fields, otherwise to page two.
     */
    private boolean validateRequiredFields() {
        String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
        String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);

        String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
        String first = "" + pageOneRequiredField + "," + pageOneOptionalField;

        String reqFieldsString = pageOneRequiredField + "," + pageTwoRequiredField;

        List<String> emptyFields = AppUtil.signUpRequiredFields(this, reqFieldsString, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields(), getListViewFields());

        // Username is not required when the email address is used as username
        if (getResources().getBoolean(R.bool.is_email_as_username_enabled) && emptyFields.contains("Username")) {
            emptyFields.remove("Username");
        }

        validateRequiredCustomFields(emptyFields);
        validateRequiredFavoriteStore(emptyFields);

        boolean isFirst = false;

        boolean rtnval = false;
        if (emptyFields.size() > 0) {
            StringBuilder sb = new StringBuilder(getString(R.string.required_fields_text));
            for (String field : emptyFields) {
                sb.append("\n").append(field);
                // Recomputes page one's missing fields to tell whether this name belongs to page
                // one.
                if (AppUtil.signUpRequiredFields(this, pageOneRequiredField, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields(), getListViewFields()).contains(field)) {
                    isFirst = true;
                }
            }
            if (isFirst) {
                navigatePage("1");
            } else {
                navigatePage("2");
            }
            Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
            rtnval = true;
        }
        return rtnval;
    }

    /**
     * Runs only when enroll_required_fields is non-empty and the store spinner is visible. A
     * spinner with no selection at all, INVALID_POSITION from an empty adapter, always counts as
     * missing; position 0, the placeholder entry, counts as missing only when favoriteStore is
     * listed in enroll_required_fields.
     */
    private void validateRequiredFavoriteStore(List<String> emptyFields) {

        String fieldsStr = getString(R.string.enroll_required_fields);
        if (fieldsStr != null && fieldsStr.trim().length() > 0) {
            String[] fields = fieldsStr.split(",");
            ArrayList<String> reqFields = new ArrayList<String>();
            for (String field : fields) {
                reqFields.add(field.trim());
            }

            View view = findViewById(R.id.favoriteStore);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                if (view instanceof Spinner) {
                    Spinner spinner = (Spinner) view;
                    int selection = spinner.getSelectedItemPosition();

                    if (selection == AdapterView.INVALID_POSITION) {
                        emptyFields.add(getString(R.string.favorite_store));
                    } else if (selection == 0) {
                        if (reqFields.contains("favoriteStore")) {
                            emptyFields.add(getString(R.string.favorite_store));
                        }
                    }
                }
            }
        }

    }

    /**
     * Field names AppUtil treats as list views when checking required fields; perks is the only
     * one.
     */
    private List<String> getListViewFields() {
        List<String> listView = new ArrayList<String>();
        listView.add("perks");
        return listView;
    }

    /**
     * For each custom question view that exists, index i is checked as custom(i+1) against
     * enroll_required_fields: an EditText needs trimmed text and a Spinner a selection past its
     * placeholder. A missing required one is reported with c turned to C, so custom3 appears as
     * Custom3; replace changes every lowercase c, and these names hold only one.
     */
    private void validateRequiredCustomFields(List<String> emptyFields) {
        String fieldsStr = getString(R.string.enroll_required_fields);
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
                        Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " EditText");
                        hasValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]) != null && !AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]).trim().equals("");
                    } else if (view instanceof Spinner) {
                        Log.v("Enroll.validateRequiredCustomFields", "Iteration: " + i + " Spinner");
                        Spinner spinner = (Spinner) view;
                        int selection = spinner.getSelectedItemPosition();
                        if (selection == AdapterView.INVALID_POSITION || selection == 0) {

                        } else {
                            hasValue = true;
                        }
                    }

                    if (reqFields.contains(fieldName)) {
                        if (!hasValue) {
                            emptyFields.add(fieldName.replace("c", "C"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the favorite store spinner once stores arrive, or hides its row. The row stays only
     * when storeLocations is non-null and favoriteStore is named in one of the four signup lists.
     * Position 0 holds favorite_store_spinner_default and position p holds store p - 1, which
     * makeAccountFields relies on. When both lists of a kind are empty, the joined text is a lone
     * comma, which split turns into a zero-length array, so that list stays null.
     */
    private void setupFavoriteStoresUI() {
        Spinner spinner = (Spinner) findViewById(R.id.favoriteStore);
        RelativeLayout favoriteStore_lay = (RelativeLayout) findViewById(R.id.favoriteStore_lay);
        if (storeLocations != null) {
            List<String> optionalFields = null;
            List<String> requiredFields = null;

            String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
            String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);

            String optFieldsString = "" + pageOneOptionalField + "," + pageTwoOptionalField;
            if (optFieldsString != null && optFieldsString.trim().length() > 0) {
                String[] fields = optFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    optionalFields = new ArrayList<String>();

                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }

            String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
            String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);

            String reqFieldsString = "" + pageOneRequiredField + "," + pageTwoRequiredField;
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
            if (optionalFields != null) {
                if (optionalFields.contains("favoriteStore")) {
                    favoriteField = true;
                }
            }
            if (requiredFields != null) {
                if (requiredFields.contains("favoriteStore")) {
                    favoriteField = true;
                }
            }

            if (favoriteField) {
                ArrayList<String> stringStores = new ArrayList<String>();
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringStores);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                CustomArrayAdapter mySpinnerArrayAdapter = new CustomArrayAdapter(this, R.layout.simple_spinner_item_loader);
                mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mySpinnerArrayAdapter.add(getResources().getString(R.string.favorite_store_spinner_default));
                for (int i = 0; i < storeLocations.size(); i++) {
                    mySpinnerArrayAdapter.add(storeLocations.get(i).getName());
                }

                spinner.setAdapter(mySpinnerArrayAdapter);
            } else {
                favoriteStore_lay.setVisibility(View.GONE);
            }
        } else {
            favoriteStore_lay.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a layout listener that compares the scroll view's height with its content after each
     * layout pass. Content taller than the view, say 1500 px in a 1200 px view, saves scroll as
     * true and shows the in-scroll Next button in place of the fixed one; otherwise it saves false
     * and shows the fixed button except on pages 3 and 4. pageNavigation reads the saved flag. The
     * listener stays registered and keeps running alongside watchLayoutForNextButton.
     */
    public void checkScrollable() {

        ViewTreeObserver observer = scrollViews.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewHeight = scrollViews.getMeasuredHeight();
                int contentHeight = scrollViews.getChildAt(0).getHeight();
                if (viewHeight - contentHeight < 0) {
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "scroll", true);
                    if (strRequiredFirstPage.equals("")) {
                        Scrolltext.setVisibility(View.VISIBLE);
                        Scrolltext.setBackgroundResource(R.drawable.button_primary_color_bg);
                        nextTextView.setVisibility(View.GONE);
                    } else {
                        Scrolltext.setVisibility(View.VISIBLE);
                        nextTextView.setVisibility(View.GONE);
                    }

                } else {
                    AppUtil.saveBoolToPrefs(getApplicationContext(), "scroll", false);
                    if (strRequiredSecondPage.equals("")) {
                        if (pageCount == 3 || pageCount == 4) {
                            nextTextView.setVisibility(View.GONE);
                            Scrolltext.setVisibility(View.GONE);
                        } else {
                            nextTextView.setVisibility(View.VISIBLE);
                            nextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                            Scrolltext.setVisibility(View.GONE);
                        }
                    } else {
                        Scrolltext.setVisibility(View.GONE);
                        if (pageCount == 3 || pageCount == 4) {
                            nextTextView.setVisibility(View.GONE);
                            Scrolltext.setVisibility(View.GONE);
                        } else {
                            nextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Focuses the password field each time the screen resumes; the static isRegisterd flag is
     * reset before Main starts, so it triggers a single launch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        etPassword.requestFocus();
        if (isRegisterd) {
            Intent i = new Intent(SignUpActivity.this, Main.class);
            isRegisterd = false;
            startActivity(i);
        }
    }

    /**
     * Builds widgets from enrollConfig. A perks field of type multi-selection fills perksList and
     * the perks adapter. A custom1 to custom6 field is built only when named in one of the signup
     * lists: a selection becomes a spinner with dropdown icon and alert text in a hidden row, an
     * entry becomes a hidden EditText with alert text, with ids from the three CUSTOM_QUESTION
     * arrays at the same index. The container starts hidden and turns visible once any custom
     * field appears in the config, built or not.
     */
    private void setupCustomQuestionsUI() {
        LinearLayout custQuesLayout = (LinearLayout) findViewById(R.id.custom_questions_enroll_layout);
        custQuesLayout.setVisibility(View.GONE);
        if (enrollConfig != null) {
            List<String> optionalFields = null;
            List<String> requiredFields = null;

            String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
            String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);
            String optFieldsString = "" + pageOneOptionalField + "," + pageTwoOptionalField;
            if (optFieldsString != null && optFieldsString.trim().length() > 0) {
                String[] fields = optFieldsString.split(",");
                if (fields != null && fields.length != 0) {
                    optionalFields = new ArrayList<String>();

                    for (int i = 0; i < fields.length; i++) {
                        optionalFields.add(fields[i].trim());
                    }
                }
            }
            String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
            String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);
            String reqFieldsString = "" + pageOneRequiredField + "," + pageTwoRequiredField;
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
                if (field.getField().equalsIgnoreCase("perks")) {
                    if (field instanceof EnrollmentConfigSelectionField) {
                        if (field.getType().equalsIgnoreCase("multi-selection")) {
                            EnrollmentConfigMultiSelectionField multiSelectionField = (EnrollmentConfigMultiSelectionField) field;

                            if (multiSelectionField != null && multiSelectionField.getValues() != null) {
                                txtPerksLabel.setText(multiSelectionField.getLabel());
                                // The perks label is shown only if the perks list is already
                                // visible.
                                if (listPerks.getVisibility() == View.VISIBLE) {
                                    txtPerksLabel.setVisibility(View.VISIBLE);
                                }

                                for (EnrollmentConfigSelectionFieldValues value : multiSelectionField.getValues()) {
                                    // Appended in config order so list positions line up with
                                    // perksList indexes.
                                    PerksItem perkItem = new PerksItem(value.getCode(), value.getLabel());
                                    perksList.add(perkItem);
                                }

                                if (perksList.size() > 0) {
                                    listviewadapter = new PerksListViewAdapter(this, R.layout.perks_item, perksList, "new");
                                    listPerks.setAdapter(listviewadapter);
                                }
                            }
                        }
                    }
                }

                if (field.getField().equalsIgnoreCase("custom1") || field.getField().equalsIgnoreCase("custom2") || field.getField().equalsIgnoreCase("custom3")
                        || field.getField().equalsIgnoreCase("custom4") || field.getField().equalsIgnoreCase("custom5") || field.getField().equalsIgnoreCase("custom6")) {
                    int custQuestNum;
                    try {
                        // The text after custom gives a zero-based index: custom4 yields 4 - 1 =
                        // 3.
                        custQuestNum = Integer.parseInt(field.getField().substring(6)) - 1;
                    } catch (Exception e) {
                        Log.e("SignUp.setupCustomQuestionsUI",
                                "Unable to parse field from enrollment config to determine which custom question needs to be built.");
                        continue;
                    }

                    boolean customField = false;
                    if (optionalFields != null) {
                        if (optionalFields.contains("custom" + (custQuestNum + 1))) {
                            customField = true;
                        }
                    }
                    if (requiredFields != null) {
                        if (requiredFields.contains("custom" + (custQuestNum + 1))) {
                            customField = true;
                        }
                    }

                    // Converts dp to px with rounding: at density 2.0, 10 dp gives (int)(20.5) =
                    // 20 px and 50 dp gives (int)(100.5) = 100 px.
                    int padding_in_dp = 10;
                    final float scale = getResources().getDisplayMetrics().density;
                    int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
                    int height_in_dp = 50;
                    int height_in_px = (int) (height_in_dp * scale + 0.5f);

                    if (customField) {
                        if (field instanceof EnrollmentConfigSelectionField) {
                            if (field.getType().equalsIgnoreCase("selection")) {
                                EnrollmentConfigSelectionField selectionField = (EnrollmentConfigSelectionField) field;
                                String prefix = getResources().getString(R.string.spinner_first_item_prefix);
                                String suffix = getResources().getString(R.string.spinner_first_item_suffix);
                                // A required question marks its placeholder entry with an asterisk
                                // after the suffix.
                                if (AppUtil.getRequired(this, selectionField.getField())) {
                                    suffix = suffix + "*";
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SignUpActivity.this, android.R.layout.simple_spinner_item);
                                RelativeLayout parent = new RelativeLayout(this);
                                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                parentParams.setMargins(0, padding_in_px, 0, 0);
                                parent.setId(CUSTOM_QUESTION_SPIN_LAY[custQuestNum]);
                                parent.setLayoutParams(parentParams);
                                Spinner spinner = new Spinner(this);

                                RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height_in_px);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinner.setBackgroundResource(R.drawable.input_field_bg);
                                spinner.setAdapter(adapter);
                                spinner.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                                int maxLength = 25;
                                setTextwithDots(selectionField.getLabel(), maxLength);
                                ellipsizedLabel = setTextwithDots(selectionField.getLabel(), maxLength);
                                CustomArrayAdapter mySpinnerArrayAdapter = new CustomArrayAdapter(this, R.layout.simple_spinner_item_loader);
                                mySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                // The placeholder at position 0 is prefix, shortened label and
                                // suffix, so selection p maps to the value at index p - 1, which
                                // makeUserFields uses through customQuestionsConfig.
                                mySpinnerArrayAdapter.add(prefix.trim() + ellipsizedLabel + suffix.trim());
                                for (EnrollmentConfigSelectionFieldValues values : selectionField.getValues()) {
                                    mySpinnerArrayAdapter.add(values.getLabel());
                                }
                                spinner.setAdapter(mySpinnerArrayAdapter);
                                spinnerParams.setMargins(leftRightSpace, 0, leftRightSpace, leftRightSpace);
                                spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                spinner.setLayoutParams(spinnerParams);
                                spinner.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
                                parent.addView(spinner);
                                ImageView imageView = new ImageView(this);
                                parent.addView(imageView);
                                RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                imgParams.addRule(RelativeLayout.CENTER_VERTICAL);
                                imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                imageView.setBackgroundResource(R.drawable.ic_dropdown);
                                imgParams.setMargins(leftRightSpace * 2, leftRightSpace * 2, 0, leftRightSpace);
                                imageView.setPadding(0, padding_in_px, 0, 0);
                                imageView.setLayoutParams(imgParams);
                                alertText = new TextView(this);
                                parent.addView(alertText);

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                alertText.setId(CUSTOM_QUESTION_ALERT[custQuestNum]);
                                // The alert text lines up with the spinner's bottom edge inside
                                // the same row.
                                params.addRule(RelativeLayout.ALIGN_BOTTOM, spinner.getId());
                                params.setMargins(padding_in_px, 0, 0, 0);
                                alertText.setTextSize(10);
                                alertText.setTextColor(ContextCompat.getColor(this, R.color.signup_error_msg_color));
                                alertText.setLayoutParams(params);
                                alertText.setVisibility(View.GONE);
                                alertText.setEllipsize(TextUtils.TruncateAt.END);

                                // Stored by view id so makeUserFields can turn a spinner position
                                // into the chosen value's code.
                                customQuestionsConfig.put(CUSTOM_QUESTION_IDS[custQuestNum], selectionField.getValues());

                                parent.setVisibility(View.GONE);
                                custQuesLayout.addView(parent);
                            }
                        } else if (field instanceof EnrollmentConfigEntryField) {
                            if (field.getType().equalsIgnoreCase("entry")) {
                                EnrollmentConfigEntryField entryField = (EnrollmentConfigEntryField) field;

                                RelativeLayout parent = new RelativeLayout(this);
                                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                parentParams.setMargins(0, padding_in_px, 0, 0);
                                parent.setLayoutParams(parentParams);

                                editText = new EditText(this);
                                RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height_in_px);
                                editText.setId(CUSTOM_QUESTION_IDS[custQuestNum]);
                                editText.setTypeface(primaryTypeface);
                                String hint = entryField.getLabel();

                                if (AppUtil.getRequired(this, entryField.getField())) {
                                    hint = hint + "*";
                                }
                                editText.setHint(hint);
                                editText.setSingleLine();
                                // A maximum length of 0 or less adds no length filter.
                                if (entryField.getMaxLength() > 0) {
                                    InputFilter[] filter = {new InputFilter.LengthFilter(entryField.getMaxLength())};
                                    editText.setFilters(filter);
                                }
                                editText.setBackgroundResource(R.drawable.input_field_bg);

                                editText.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
                                editParams.setMargins(leftRightSpace, leftRightSpace, leftRightSpace, leftRightSpace);
                                editText.setLayoutParams(editParams);
                                // For entry questions the EditText itself starts hidden, while its
                                // row is added visible.
                                editText.setVisibility(View.GONE);
                                parent.addView(editText);
                                alertText = new TextView(this);
                                parent.addView(alertText);

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                alertText.setId(CUSTOM_QUESTION_ALERT[custQuestNum]);
                                params.setMargins(padding_in_px, 0, 0, 0);
                                // ALIGN_PARENT_BOTTOM treats any non-zero subject as true, so the
                                // alert is pinned to the bottom of the row.
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, editText.getId());
                                alertText.setTextSize(10);
                                alertText.setTextColor(ContextCompat.getColor(this, R.color.signup_error_msg_color));
                                alertText.setLayoutParams(params);
                                alertText.setVisibility(View.GONE);
                                custQuesLayout.addView(parent);
                            }
                        }
                    }
                    custQuesLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shortens text to maxLength characters followed by three dots, passing null through. With 25,
     * a 30-character label becomes its first 25 characters and dots, a 24-character one is
     * unchanged, and one of exactly 25 still gets dots because the test is >=.
     */
    String setTextwithDots(String input, int maxLength) {
        if (input != null) {
            if (input.length() >= maxLength) {
                return input.substring(0, maxLength) + "...";
            } else {
                return input;
            }
        } else {
            return input;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Date of birth uses allowFuture false, and anniversary uses true. Any other id returns
        // null, so no dialog is shown.
        Boolean allowFuture = true;
        // Activity.showDialog calls this only the first time for each id and reuses the dialog
        // afterwards.
        DatePickerHelper h = null;
        if (id == R.id.dateOfBirth) {
            SignUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            allowFuture = false;
            h = dateOfBirthHelper;
        }
        if (id == R.id.anniversaryDate) {
            h = anniversaryDateHelper;
        }

        return (h != null) ? h.makeDatePickerDialog(this, allowFuture) : null;

    }

    /**
     * Starts the next queued task only when no task is tracked; the completion paths clear mTask
     * before calling here, otherwise the queue would not advance.
     */
    private void runQueue() {

        if (mTask == null && !mQ.isEmpty()) {

            mTask = mQ.poll();

            mTask.execute();
        }
    }

    /**
     * The two date field names handed to AppUtil.signUpOrderFields.
     */
    private List<String> getWrapperFields() {
        List<String> wrappers = new ArrayList<String>();
        wrappers.add("dateOfBirth");
        wrappers.add("anniversaryDate");
        return wrappers;
    }

    /**
     * On every layout pass, first restyles the Next buttons from required-field completeness on
     * page one or two, then hides the fixed Next button while the keyboard is open. The keyboard
     * counts as open when the root view is more than 100 px taller than the visible window frame;
     * a 1920 px root over a 1100 px frame gives 820 and hides it. With the keyboard closed on page
     * one or two, an empty required list enables the button outright; otherwise the button is
     * shown again with the styling identifyRequiredFields chose.
     */
    private void watchLayoutForNextButton() {
        final View signupRootLay = findViewById(R.id.signupRootLay);
        signupRootLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (pageCount == 1) {
                    identifyRequiredFields(R.string.signup_required_fields_firstpage);
                } else if (pageCount == 2) {
                    identifyRequiredFields(R.string.signup_required_fields_secondpage);

                }
                Rect r = new Rect();
                signupRootLay.getWindowVisibleDisplayFrame(r);

                int screenHeight = signupRootLay.getRootView().getHeight();
                int keypadHeight = screenHeight - (r.bottom - r.top);
                if (keypadHeight > 100) {
                    nextTextView.setVisibility(View.GONE);
                } else {
                    if (isFirstPage || isSecondPage) {

                        signupRequiredFieldFirst = getResources().getString(R.string.signup_required_fields_firstpage);
                        signupRequiredFieldSecond = getResources().getString(R.string.signup_required_fields_secondpage);
                        if (signupRequiredFieldFirst.equals("") && pageCount == 1) {
                            nextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                            nextTextView.setClickable(true);
                        } else if (signupRequiredFieldSecond.equals("") && pageCount == 2) {
                            nextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                            nextTextView.setClickable(true);
                        } else {
                            nextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts listed fields that hold a value and enables both Next buttons only when all of them
     * do. A name that resolves to a view id counts when its EditText has trimmed text or its
     * Spinner is past the placeholder; only EditText and Spinner views can count. A name without
     * an id that contains custom uses its last character as the question number, so custom2 checks
     * CUSTOM_QUESTION_IDS[1]. Example: firstName,email,custom2 needs all three filled for count ==
     * 3.
     */
    private void identifyRequiredFields(int resID) {
        String fieldsStr = getString(resID);
        if (!TextUtils.isEmpty(fieldsStr) && fieldsStr.trim().length() > 0) {
            String[] fields = fieldsStr.split(",");
            int count = 0;
            int cnt, rsID;

            for (String field : fields) {
                field = field.trim();
                rsID = getResources().getIdentifier(field, "id", getPackageName());
                View v;
                if (rsID != 0) {
                    v = findViewById(rsID);
                    if (v != null) {
                        if (v instanceof EditText) {
                            EditText edit = (EditText) v;
                            String text = edit.getText().toString().trim();
                            if (!TextUtils.isEmpty(text)) {
                                count++;
                            }
                        } else if (v instanceof Spinner) {
                            Spinner spin = (Spinner) v;
                            int selection = spin.getSelectedItemPosition();
                            if (selection > 0) {
                                count++;
                            }
                        }
                    }
                } else if (field.contains("custom")) {
                    String id = field.charAt(field.length() - 1) + "";
                    cnt = Integer.parseInt(id);
                    cnt--;
                    if (cnt >= 0) {
                        View view = findViewById(CUSTOM_QUESTION_IDS[cnt]);

                        if (view instanceof EditText) {
                            EditText edit = (EditText) view;
                            String text = edit.getText().toString();
                            if (!TextUtils.isEmpty(text)) {
                                count++;
                            }
                        } else if (view instanceof Spinner) {
                            Spinner spin = (Spinner) view;
                            int selection = spin.getSelectedItemPosition();
                            if (selection > 0) {
                                count++;
                            }
                        }
                    }
                }
            }
            if (count == fields.length) {
                nextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                Scrolltext.setBackgroundResource(R.drawable.button_primary_color_bg);
                nextTextView.setClickable(true);
                Scrolltext.setClickable(true);
            } else {
                nextTextView.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
                Scrolltext.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
                nextTextView.setClickable(false);
                Scrolltext.setClickable(false);
            }
        }
    }


    /**
     * Shared by the card and password fields. Register is enabled only when both password fields
     * are non-empty and equal after trimming, so abc and abc with a trailing space match. A
     * non-empty card number enables the card button and hides skip; an empty one disables it,
     * except with isFb where an empty card registers directly, and shows skip only when reverse
     * enrollment is on.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String s1 = etPassword.getText().toString().trim();
            String s2 = etConformPassword.getText().toString().trim();
            String s3 = printedCardNumber.getText().toString().trim();
            if (s1.equals("") || s2.equals("")) {
                registerTextView.setEnabled(false);
                registerTextView.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
            } else {
                if (s1.equals(s2)) {
                    registerTextView.setEnabled(true);
                    registerTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                } else {
                    registerTextView.setEnabled(false);
                    registerTextView.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
                }
            }

            if (!s3.equals("")) {
                plasticNextTextView.setEnabled(true);
                plasticNextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                skip.setVisibility(View.GONE);
            } else if (s3.equals("")) {
                plasticNextTextView.setEnabled(false);
                plasticNextTextView.setBackgroundResource(R.drawable.button_low_contrast_color_bg);
                skip.setVisibility(View.VISIBLE);
                if (isFb) {
                    plasticNextTextView.setEnabled(true);
                    plasticNextTextView.setBackgroundResource(R.drawable.button_primary_color_bg);
                }
                if (!isReverseEnroll) {
                    skip.setVisibility(View.GONE);
                } else {
                    skip.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Creates a fresh WebView with JavaScript and DOM storage and a client that reacts only to the
     * first finished page: 2.5 s later it dismisses the progress dialog, saves the WebView state
     * into state and opens Welcome when not signed in, otherwise Home or Balance, passing the
     * bundle as loadWebview. Callers assign state first. The URL is loaded into this webView later
     * by RequestAuthGrant or OloSSOLoginTask, whose results are delivered only after the caller's
     * current onPostExecute returns.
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
                // The flag makes the first finished page the only one that schedules the next
                // screen.
                if (redirect == false) {
                    redirect = true;
                    // Created on the UI thread, where onPageFinished runs, so the delayed runnable
                    // runs there too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            SignUpActivity.this.webView.saveState(SignUpActivity.this.state);
                            if (!isSignedIn) {
                                startActivity(new Intent(SignUpActivity.this, Welcome.class).putExtra("loadWebview", SignUpActivity.this.state));
                            } else {
                                if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                                    startActivity(new Intent(SignUpActivity.this, Home.class).putExtra("loadWebview", SignUpActivity.this.state));
                                } else {
                                    startActivity(new Intent(SignUpActivity.this, Balance.class).putExtra("loadWebview", SignUpActivity.this.state));

                                }
                            }
                        }
                    }, 2500);
                }
            }
        });
    }

    /**
     * Collects account data: customer number, one Perk per checked row with its code parsed as int
     * (a non-numeric code throws NumberFormatException), the favorite store code, and an external
     * account entry when a user_ID preference exists. Store position p maps to
     * storeLocations.get(p - 1); position 0 or no selection leaves the favorite store null.
     */
    private AccountFields makeAccountFields() {
        AccountFields accountFields = new AccountFields();
        ArrayList<ExternalAccount> list = new ArrayList<ExternalAccount>();
        ExternalAccount ea = new ExternalAccount();
        accountFields.setCustomerNumber(AppUtil.getEditTextValue(this, R.id.customerNumber));
        int len = listPerks.getCount();
        SparseBooleanArray checked = listPerks.getCheckedItemPositions();
        List<Perk> perks = new ArrayList<Perk>();
        for (int i = 0; i < len; i++) {
            if (checked.get(i)) {

                String s = perksList.get(i).getCode() + " " + perksList.get(i).getLabel();
                Perk perk = new Perk();
                perk.setCode(Integer.parseInt(perksList.get(i).getCode().trim()));
                perk.setLabel(perksList.get(i).getLabel().trim());
                perks.add(perk);
            }
        }
        accountFields.setPerks(perks);
        accountFields.setFavoriteStore(null);

        Spinner spinner = (Spinner) findViewById(R.id.favoriteStore);
        if (spinner != null) {
            int spinnerPosition = spinner.getSelectedItemPosition();
            if (spinnerPosition != AdapterView.INVALID_POSITION) {
                if (spinnerPosition > 0) {
                    accountFields.setFavoriteStore(storeLocations.get(spinnerPosition - 1).getCode());
                }
            }
        }
        /*
         * To pass external account token to server
         */
        if (AppUtil.getStringToPrefs(getApplicationContext(), "user_ID") != null) {
            // The external account carries the saved access token, the saved user_ID as account
            // code and external_identifier as its integration.
            ea.setAccessToken(AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken"));
            ea.setAccountCode(AppUtil.getStringToPrefs(getApplicationContext(), "user_ID"));
            ea.setIntegration(getResources().getString(R.string.external_identifier));

            list.add(ea);
        }
        accountFields.setExternalAccounts(list);
        return accountFields;
    }

    /**
     * Copies every profile field into UserFields, shown or not: spinners through
     * getSpinnerEntryWithDummyFirstEntry, phones through getPhoneValue, dates from the picker
     * helpers. Custom questions are added only once enrollConfig has loaded: an EditText gives its
     * text, a Spinner the code of values[p - 1] for position p, and the placeholder or a missing
     * value list gives null. setCustomQuestion receives the 1-based question number.
     */
    private UserFields makeUserFields() {
        UserFields userFields = new UserFields();
        if (chkEmailOptin.isChecked()) {
            userFields.setOptIn(true);
        } else {
            userFields.setOptIn(false);
        }
        userFields.setSalutation(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.salutation));
        userFields.setFirstName(AppUtil.getEditTextValue(this, R.id.firstName));
        userFields.setLastName(AppUtil.getEditTextValue(this, R.id.lastName));
        userFields.setEmail(AppUtil.getEditTextValue(this, R.id.email));
        userFields.setPhone(AppUtil.getPhoneValue(this, R.id.phone));
        userFields.setFax(AppUtil.getPhoneValue(this, R.id.fax));
        userFields.setMobilePhone(AppUtil.getPhoneValue(this, R.id.mobilePhone));
        userFields.setDateOfBirth(dateOfBirthHelper.asDate());
        userFields.setAnniversaryDate(anniversaryDateHelper.asDate());
        userFields.setCompanyName(AppUtil.getEditTextValue(this, R.id.companyName));
        userFields.setAddress1(AppUtil.getEditTextValue(this, R.id.address1));
        userFields.setAddress2(AppUtil.getEditTextValue(this, R.id.address2));
        userFields.setCity(AppUtil.getEditTextValue(this, R.id.city));
        userFields.setStateProvince(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.stateProvince));
        userFields.setPostalCode(AppUtil.getEditTextValue(this, R.id.postalCode));
        userFields.setCountry(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.country));
        userFields.setUsername(AppUtil.getEditTextValue(this, R.id.username));
        userFields.setPassword(AppUtil.getEditTextValue(this, R.id.password));
        userFields.setPasswordHintQuestion(AppUtil.getSpinnerEntryWithDummyFirstEntry(this, R.id.passwordHintQuestion));
        userFields.setPasswordHintAnswer(AppUtil.getEditTextValue(this, R.id.passwordHintAnswer));

        if (enrollConfig != null) {
            String customQuestionValue = "";
            for (int i = 0; i < CUSTOM_QUESTION_IDS.length; i++) {
                View view = findViewById(CUSTOM_QUESTION_IDS[i]);
                if (view != null) {
                    if (view instanceof EditText) {
                        Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " EditText");
                        customQuestionValue = AppUtil.getEditTextValue(this, CUSTOM_QUESTION_IDS[i]);
                    } else if (view instanceof Spinner) {
                        Log.v("Enroll.makeUserFIelds", "Iteration: " + i + " Spinner");
                        AppUtil.getSpinnerEntryWithDummyFirstEntry(this, CUSTOM_QUESTION_IDS[i]);
                        Spinner spinner = (Spinner) view;
                        int selection = spinner.getSelectedItemPosition();
                        if (selection == AdapterView.INVALID_POSITION || selection == 0) {
                            customQuestionValue = null;
                        } else {
                            EnrollmentConfigSelectionFieldValues[] eConfigSelFieldValues = customQuestionsConfig.get(CUSTOM_QUESTION_IDS[i]);
                            if (eConfigSelFieldValues != null) {
                                customQuestionValue = eConfigSelFieldValues[(selection - 1)].getCode();
                            } else {
                                customQuestionValue = null;
                            }
                        }
                    }
                    userFields.setCustomQuestion(customQuestionValue, i + 1);
                }
            }
        }
        return userFields;
    }

    /**
     * Unique-field names from unique_fields, resolved with the same date, checkbox, spinner and
     * phone field maps as the required-field checks; RegisterTask sends them with the
     * registration.
     */
    private List<String> makeUniqueFieldsList() {
        return AppUtil.uniqueFields(this, R.string.unique_fields, getDateFields(), getCheckBoxFields(), getSpinnerFields(), getPhoneFields(), false);
    }

    private List<String> getPhoneFields() {
        List<String> phones = new ArrayList<String>();

        phones.add("phone");
        phones.add("fax");
        phones.add("mobilePhone");
        return phones;
    }

    private List<String> getSpinnerFields() {
        List<String> spinners = new ArrayList<String>();
        spinners.add("salutation");
        spinners.add("stateProvince");
        spinners.add("passwordHintQuestion");
        spinners.add("country");
        return spinners;
    }


    /**
     * Maps the opt-in field name to the helper holding its checkbox state for AppUtil's field
     * checks.
     */
    private Map<String, CheckBoxHelper> getCheckBoxFields() {
        Map<String, CheckBoxHelper> checkboxes = new HashMap<String, CheckBoxHelper>();
        checkboxes.put("optIn", optInHelper);
        return checkboxes;
    }

    /**
     * Maps date field names to the helpers holding their picked dates for AppUtil's field checks.
     */
    private Map<String, DatePickerHelper> getDateFields() {
        Map<String, DatePickerHelper> dates = new HashMap<String, DatePickerHelper>();
        dates.put("dateOfBirth", dateOfBirthHelper);
        dates.put("anniversaryDate_edittext", anniversaryDateHelper);
        return dates;
    }

    /**
     * Back steps to the previous existing page, mirroring onClick, and highlights its circle by
     * zero-based index. From the password page it goes to the card page when that exists, else to
     * page two or one; from the card page to two or one; from two to one. On page one the default
     * back handling runs. Example: with pages 1, 3, 4, back from the password page shows the card
     * page and highlights index 1.
     */
    @Override
    public void onBackPressed() {
        String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);
        String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);
        String second = "" + pageTwoRequiredField + "" + pageTwoOptionalField;
        if (pageCount == 4) {

            if ((isPlasticCard && isReverseEnrolled) || (!isPlasticCard && !isReverseEnrolled) || (isPlasticCard && !isReverseEnrolled)) {
                pageNavigation(3);
                pageTitleTextView.setText(getResources().getString(R.string.page_title_3));
                if (totalPageList.contains("2")) {
                    circlePageBackground("2");
                } else {
                    circlePageBackground("1");
                }
            } else {
                if (!TextUtils.isEmpty(second)) {
                    pageNavigation(2);
                    pageTitleTextView.setText(getResources().getString(R.string.page_title_2));
                    circlePageBackground("1");
                } else {
                    pageNavigation(1);
                    pageTitleTextView.setText(getResources().getString(R.string.page_title_1));
                    circlePageBackground("0");
                }
            }
        } else if (pageCount == 3) {
            if (!TextUtils.isEmpty(second)) {
                pageNavigation(2);
                pageTitleTextView.setText(getResources().getString(R.string.page_title_2));
                circlePageBackground("1");
            } else {
                pageNavigation(1);
                pageTitleTextView.setText(getResources().getString(R.string.page_title_1));
                circlePageBackground("0");
            }
        } else if (pageCount == 2) {
            pageNavigation(1);
            pageTitleTextView.setText(getResources().getString(R.string.page_title_1));
            circlePageBackground("0");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stores server validation errors and shows the page holding them. Each key's part after the
     * first slash is the field name, so a key fields/email yields email, and only the last message
     * per field stays in errorMap. Page membership is a substring test on each page's joined
     * lists. Page one wins when both pages have errors, and navigatePage then shows them through
     * the page display methods; errors on neither page are displayed directly.
     */
    private void displayFieldLevelError(Map<String, List<String>> errorsByField) {
        String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
        String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
        String first = "" + pageOneRequiredField + "," + pageOneOptionalField;

        String pageTwoRequiredField = getResources().getString(R.string.signup_required_fields_secondpage);
        String pageTwoOptionalField = getResources().getString(R.string.signup_optional_fields_secondpage);
        String second = "" + pageTwoRequiredField + "," + pageTwoOptionalField;
        boolean isSecond = false;
        for (Map.Entry<String, List<String>> entry : errorsByField.entrySet()) {
            String name = entry.getKey().split("/")[1];
            for (String err : entry.getValue()) {
                errorMap.put(name, err);
            }
            if (first.contains(name)) {
                isFirstPageError = true;
            }
            if (second.contains(name)) {
                isSecond = true;
                isSecondPageError = true;
            }
        }
        if (isFirstPageError) {
            navigatePage("1");
        } else if (isSecond) {
            navigatePage("2");
        } else {
            displayError();
        }
    }

    /**
     * For each errorMap entry, tv_<field> is the label id and <field> the input id. A
     * RewardsListView field gets a toast from the string resource <field>_<code>; a labelled
     * EditText turns red and its label shows the string resource named by the code; other labelled
     * views get a toast. Missing string resources fall back to uniqueness_other.
     */
    private void displayError() {
        if (errorMap.size() > 0) {
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                String field = entry.getKey();
                String value = entry.getValue();
                int nameID = getResources().getIdentifier("tv_" + field, "id", getPackageName());
                int fieldID = getResources().getIdentifier(field, "id", getPackageName());
                View v = findViewById(nameID);
                View v1 = findViewById(fieldID);
                if (v1 instanceof RewardsListView) {
                    int resID = getResources().getIdentifier(field + "_" + value, "string", getPackageName());
                    if (resID == 0) {
                        resID = R.string.uniqueness_other;
                    }
                    Toast.makeText(this, getString(resID), Toast.LENGTH_SHORT).show();
                } else if (v instanceof TextView) {
                    int resID = getResources().getIdentifier(value, "string", getPackageName());
                    if (resID == 0) {
                        resID = R.string.uniqueness_other;
                    }
                    if (v1 instanceof EditText) {
                        View etText = findViewById(fieldID);
                        TextView eView = (TextView) findViewById(nameID);
                        if ((etText != null) && (eView != null)) {
                            etText.setBackgroundResource(R.drawable.input_field_error_bg);
                            eView.setVisibility(View.VISIBLE);
                            eView.setText(getString(resID));
                        }
                    } else {
                        Toast.makeText(this, getString(resID), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Page number minus one gives the circle index, as when every earlier page exists; the title
     * is set in fixed English before the page is shown.
     */
    private void navigatePage(String tag) {
        String pos = "";
        if (tag.equalsIgnoreCase("1")) {
            pos = "0";
            nextTextView.setText("Next");
            pageTitleTextView.setText("Personal Information");
        } else if (tag.equalsIgnoreCase("2")) {
            pos = "1";
            pageTitleTextView.setText("Account Details");
        } else if (tag.equalsIgnoreCase("3")) {
            pos = "2";
            pageTitleTextView.setText("Existing Member Card");
        } else if (tag.equalsIgnoreCase("4")) {
            pos = "3";
            pageTitleTextView.setText("Create Password");
        }
        pageNavigation(Integer.parseInt(tag));
        circlePageBackground(pos);
    }

    /**
     * On gaining focus, an EditText forces the keyboard visible, and any focused view loses its
     * error styling through setViewBg.
     */
    public class MyFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                if (v instanceof EditText) {
                    SignUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
                setViewBg(v);
            }
        }
    }

    /**
     * Clears a field's error state: hides its tv_<name> label, drops its errorMap entry and
     * restores the normal background; views without a tv_ label are left alone. The view needs a
     * resource id, since getResourceEntryName throws Resources.NotFoundException otherwise.
     * Padding is set again because a new background drawable can replace the view's padding: 3 dp
     * for spinners, 10 dp otherwise, giving 9 px and 30 px at density 3.0.
     */
    private void setViewBg(View v) {
        int id = v.getId();
        String name = getResources().getResourceEntryName(id);
        if (!TextUtils.isEmpty(name)) {
            int nameID = getResources().getIdentifier("tv_" + name, "id", getPackageName());
            if (nameID > 0) {
                ((TextView) findViewById(nameID)).setVisibility(View.GONE);
                errorMap.remove(name);
                v.setBackgroundResource(R.drawable.input_field_bg);
                int padding_in_dp = 10;
                if (v instanceof Spinner) {
                    padding_in_dp = 3;
                }
                final float scale = getResources().getDisplayMetrics().density;
                int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
                v.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
            }
        }
    }

    /**
     * Spinner touches clear error styling; returning false lets the spinner still open its
     * dropdown.
     */
    public class MyTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setViewBg(v);
            return false;
        }
    }


    /**
     * Looks up a guest by card number, registration code and optional username and password. It
     * keeps its own progress dialog field, separate from the activity's. doInBackground returns
     * the AccountInformation or the caught exception, and onPostExecute branches on which it got.
     */
    private class SignInTask extends AsyncTask<Void, Void, Object> {
        private final GuestAuthenticationFields mFields;
        private ProgressDialog mProgressDialog;
        private String mCardTemplateCode;

        /**
         * Makes sure the shared API exists before the task runs.
         */
        public SignInTask(GuestAuthenticationFields fields) {
            mFields = fields;
            if (AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(SignUpActivity.this);
            }
        }

        /**
         * Replaces the shared AppUtil.sPxAPI with the given instance.
         */
        public SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
            mFields = fields;
            AppUtil.sPxAPI = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Offline, the task cancels itself, so doInBackground's isCancelled check skips the
            // request. Otherwise the card template code is taken from the position of the saved
            // server_key URL within server_url: a server_key equal to server_url[1] selects
            // card_template_code[1], and a URL matching none of the first three leaves it null.
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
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
                mProgressDialog = AppUtil.showProgressDialog(SignUpActivity.this, R.string.loading_title_label, R.string.loading_title_label, this);
                // The user cannot dismiss the dialog, so it stays until this task ends.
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
            Object o = null;

            try {
                if (!isCancelled()) {
                    o = AppUtil.sPxAPI.signIn(SignUpActivity.this, mCardTemplateCode, mFields, false);
                }
            } catch (Exception e) {
                o = e;
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            mTask = null;
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String accountMessage = "", resultMessage = "";

            // The status string is parsed as comma-separated key:value pairs with quotes removed.
            // The first value decides: INVALID_STATUS takes the status from the second pair,
            // SUCCESS from the third. Example: "s":"SUCCESS","a":"b","c":"SUSPENDED" gives
            // SUSPENDED. Null or empty leaves accountMessage empty.
            resultMessage = AppUtil.sPxAPI.returnAccountStatus();

            if (resultMessage == null || resultMessage == "") {

            } else {
                String checkMessage = resultMessage.split(",")[0].split(":")[1].replace("\"", "");
                if (checkMessage.toUpperCase().equals("INVALID_STATUS")) {
                    accountMessage = resultMessage.split(",")[1].split(":")[1].replace("\"", "");
                } else if (checkMessage.toUpperCase().equals("SUCCESS")) {
                    accountMessage = resultMessage.split(",")[2].split(":")[1].replace("\"", "");
                }
            }

            // Insufficient auth info: when any offered method needs username the card already has
            // an account; otherwise the fields each method requires are shown for the user to
            // fill.
            if (result instanceof PxInsufficientAuthInfoException) {
                boolean isRegistered = false;
                List<AuthenticationMethod> methods = ((PxInsufficientAuthInfoException) result).getAuthenticationMethods();
                if (methods != null) {
                    for (AuthenticationMethod method : methods) {
                        Log.i(toString(), "Required Fields: " + method.getRequiredFields());
                        if (method.getRequiredFields().contains("username")) {
                            isRegistered = true;
                        } else {
                            AppUtil.signUpdisplayFields(SignUpActivity.this, method.getRequiredFields());
                        }
                    }
                }
                if (isRegistered) {
                    Toast.makeText(SignUpActivity.this, getString(R.string.already_registered_card), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SignUpActivity.this, getString(R.string.more_auth_fields_required), Toast.LENGTH_SHORT).show();
                }
                mTask = null;
            } else if (result instanceof PxInvalidInputsException) {
                Map<String, List<String>> errorsByField = ((PxInvalidInputsException) result).getErrorsByField();
                for (Map.Entry<String, List<String>> entry : errorsByField.entrySet()) {
                    String errorkey = entry.getKey();
                    String name = errorkey.split("/")[1];
                    String val = "";
                    for (String err : entry.getValue()) {
                        val = err;
                    }
                    if (!TextUtils.isEmpty(name)) {
                        int nameID = getResources().getIdentifier("tv_" + name, "id", getPackageName());
                        int fieldID = getResources().getIdentifier(name, "id", getPackageName());
                        View v = findViewById(nameID);
                        View v1 = findViewById(fieldID);
                        View etText = findViewById(fieldID);
                        TextView eView = (TextView) findViewById(nameID);
                        int resID = getResources().getIdentifier(name + "_" + val, "string", getPackageName());
                        if (resID == 0) {
                            resID = R.string.uniqueness_other;
                        }
                        if ((etText != null) && (eView != null)) {
                            etText.setBackgroundResource(R.drawable.input_field_error_bg);
                            eView.setVisibility(View.VISIBLE);
                            eView.setText(getString(resID));
                        }
                    }
                }
                mTask = null;
            } else if (result instanceof Exception) {

                if (accountMessage != "") {
                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(SignUpActivity.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(SignUpActivity.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SignUpActivity.this, AppUtil.mapError(SignUpActivity.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if ((etuserName.getText().toString().length() > 0 && etPassword.getText().toString().length() == 0)
                            || (etuserName.getText().toString().length() == 0 && etPassword.getText().toString().length() > 0)
                            || ((etuserName.getText().toString().length() > 0 && etuserName.getText().toString().length() > 0))) {
                        Toast.makeText(SignUpActivity.this, getResources().getString(R.string.invalid_user_input), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "No matching guest found", Toast.LENGTH_SHORT).show();
                    }
                }
                mTask = null;
            } else {

                if (accountMessage != "") {
                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(SignUpActivity.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(SignUpActivity.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
                    }
                }

                // Success path: status warnings still show, then the account information decides
                // what follows.
                AccountInformation accInfo = (AccountInformation) result;
                // A registered card is stored first: the single sign-on tasks below keep their
                // tokens with the stored identity.
                if (accInfo.isRegistered()) {
                    AppUtil.sPxAPI.updateIdentity(SignUpActivity.this, accInfo);
                    AppUtil.sPxAPI.updateDefaultIdentity(SignUpActivity.this);
                }

                // A new WebView and state bundle are ready before any sign-on task starts, since
                // RequestAuthGrant loads into webView.
                webView = new WebView(getApplicationContext());
                state = new Bundle();
                Resources res = getResources();
                // At most one sign-on flow starts, tried in order: third-party SSO, then the
                // is_olo_configuration_enabled setup, then plain SSO; the first two also need
                // validateOloUrl to accept their settings.
                if (res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, false, getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                    mTask = new SignUpActivity.RequestAuthGrant(getResources().getString(R.string.third_party_sso_client_id), getResources().getString(R.string.third_party_sso_client_secret)).execute();
                } else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, false, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                    mTask = new SignUpActivity.RequestAuthGrant(getResources().getString(R.string.olo_sso_client_id), getResources().getString(R.string.olo_sso_client_secret)).execute();
                } else if (res.getBoolean(R.bool.is_sso_configured)) {
                    mTask = new SignUpActivity.SSOLoginTask(AppUtil.sPxAPI, mFields).execute();
                }
                // An unregistered card continues to the password page and is kept in
                // sExPlasticCard, so pressing the card button again with the same number skips the
                // lookup; with isFb it registers straight away. A registered card clears the saved
                // card preferences and moves on to the web flow, Home or Balance.
                if (!accInfo.isRegistered()) {

                    if (!isFb) {
                        if (totalPageList.contains("2")) {
                            circlePageBackground("3");
                        } else {
                            circlePageBackground("2");
                        }
                        pageNavigation(4);
                        sExPlasticCard = printedCardNumber.getText().toString().trim();
                    } else {
                        createandregister();
                    }
                } else {
                    AppUtil.saveStringToPrefs(SignUpActivity.this, "loc_printed_card_number", null);
                    AppUtil.saveStringToPrefs(SignUpActivity.this, "printed_card_number", null);
                    AppUtil.saveStringToPrefs(SignUpActivity.this, "corporate_checkin", null);

                    if (res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                        loadWeb();
                    } else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                        loadWeb();
                    } else if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                        startActivity(new Intent(SignUpActivity.this, Home.class));
                    } else {
                        startActivity(new Intent(SignUpActivity.this, Balance.class));
                    }
                }
                mTask = null;
            }
        }
    }

    /**
     * Exchanges client credentials for a token with oloSSOAccessToken and loads olo_loggedin_url
     * into webView with the token in a custom request header. It shows no dialog of its own; the
     * activity's dialog, if one is up, is dismissed on failure here or by loadWeb's client once
     * the page finishes.
     */
    private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {

        private String clientID, clientSecret, response, redirectUri, mCardTemplateCode;

        public OloSSOLoginTask(String cID, String cSecret) {
            clientID = cID;
            clientSecret = cSecret;
            redirectUri = getResources().getString(R.string.olo_redirect_uri);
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
            // Same connectivity check and server-based card template choice as SignInTask.
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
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
            }
        }

        @Override
        protected Object doInBackground(Void... args) {
            try {

                response = AppUtil.sPxAPI.oloSSOAccessToken(SignUpActivity.this, clientID, clientSecret, redirectUri, mCardTemplateCode);
            } catch (PxException e) {
                // A PxException is returned so onPostExecute can show its message; other
                // exceptions are only logged and leave response null.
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
            if (result instanceof PxException) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
            } else if (response != null) {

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

    /**
     * Signs in for single sign-on through the shared AppUtil.sPxAPI with the guest credentials,
     * the sso client id and secret and the scope string account_read user_read. Failures are only
     * logged, and both completion paths clear mTask and drain the queue.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {
        private final GuestAuthenticationFields mGuestFields;
        private String mCardTemplateCode;

        public SSOLoginTask(JalvivioAPI sPxAPI, GuestAuthenticationFields fields) {
            mGuestFields = fields;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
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

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask = null;
            runQueue();
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                AppUtil.sPxAPI.signInSSO(SignUpActivity.this, mCardTemplateCode, mGuestFields, getString(R.string.sso_client_id), getString(R.string.sso_client_secret), "account_read user_read");
            } catch (Exception e) {
                Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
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

    /**
     * Creates or updates the account from the form. onPreExecute, on the main thread, records
     * isSignedIn and gathers UserFields and AccountFields from the views before the background
     * work starts. A signed-in user is registered onto the current account; otherwise
     * createAndRegister makes a new one. doInBackground returns null on success or the caught
     * exception.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Object> {
        private UserFields mUserFields;
        private AccountFields mAccountFields;
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else {
                // isSignedIn is an inherited field; loadWeb's delayed runnable and this task's
                // success path both read it to pick the next screen.
                isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(SignUpActivity.this, R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                mUserFields = makeUserFields();
                mAccountFields = makeAccountFields();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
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
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Exception e = null;
            try {
                if (!isCancelled()) {
                    if (!isSignedIn) {
                        AppUtil.sPxAPI.createAndRegister(SignUpActivity.this, mUserFields, mAccountFields, makeUniqueFieldsList(), mCardTemplateCode);
                    } else {
                        AppUtil.sPxAPI.register(SignUpActivity.this, mUserFields, mAccountFields, makeUniqueFieldsList());
                    }
                }
            } catch (Exception ex) {

                e = ex;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Success: the new username and password become GuestAuthenticationFields for sign-on,
            // one sign-on flow is started as in SignInTask, then the web flow or the next activity
            // follows. The return statements skip the failure handling below.
            if (result == null) {
                AppUtil.sPxAPI.updateDefaultIdentity(SignUpActivity.this);
                final GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
                gaFields.setUsername(mUserFields.getUsername());
                gaFields.setPassword(mUserFields.getPassword());

                Resources res = getResources();
                state = new Bundle();
                if (res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, false, getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                    // With a task still tracked the grant request starts; otherwise the queue is
                    // drained instead.
                    if (mTask != null) {
                        String clientID = getResources().getString(R.string.third_party_sso_client_id);
                        String clientSecret = getResources().getString(R.string.third_party_sso_client_secret);
                        mTask = new SignUpActivity.RequestAuthGrant(clientID, clientSecret).execute();
                    } else {
                        runQueue();
                    }
                } else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, false, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                    if (mTask != null) {
                        String clientID = getResources().getString(R.string.olo_sso_client_id);
                        String clientSecret = getResources().getString(R.string.olo_sso_client_secret);
                        mTask = new SignUpActivity.RequestAuthGrant(clientID, clientSecret).execute();
                    } else {
                        runQueue();
                    }
                } else if (res.getBoolean(R.bool.is_sso_configured)) {
                    if (mTask != null) {
                        mTask = new SignUpActivity.SSOLoginTask(AppUtil.sPxAPI, gaFields).execute();
                    } else {
                        runQueue();
                    }
                }

                // The web flow runs when validateOloUrl accepts the settings with its second
                // argument true; otherwise a user not signed in before registering goes to
                // Welcome, and a signed-in one to Home or Balance.
                if (res.getBoolean(R.bool.is_third_party_sso_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                    loadWeb();
                } else if (res.getBoolean(R.bool.is_olo_configuration_enabled) && AppUtil.validateOloUrl(SignUpActivity.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url), getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                    loadWeb();
                } else {
                    if (!isSignedIn) {
                        startActivity(new Intent(SignUpActivity.this, Welcome.class));
                        return;
                    } else {
                        if (getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                            startActivity(new Intent(SignUpActivity.this, Home.class));
                            return;
                        } else {
                            startActivity(new Intent(SignUpActivity.this, Balance.class));
                            return;
                        }
                    }
                }
            }
            // A uniqueness conflict opens the page holding that field, by substring test on page
            // one's lists, and toasts the formatted message.
            if (result instanceof PxUniquenessException) {
                String field = ((PxUniquenessException) result).getField();
                if (!TextUtils.isEmpty(field)) {
                    String pageOneRequiredField = getResources().getString(R.string.signup_required_fields_firstpage);
                    String pageOneOptionalField = getResources().getString(R.string.signup_optional_fields_firstpage);
                    String first = "" + pageOneRequiredField + "," + pageOneOptionalField;
                    if (first.contains(field)) {
                        navigatePage("1");
                    } else {
                        navigatePage("2");
                    }
                    String err = ((PxUniquenessException) result).getField();
                    Toast.makeText(SignUpActivity.this, AppUtil.registerFormatUniquenessError(SignUpActivity.this, err), Toast.LENGTH_SHORT).show();
                }
                mTask = null;
                runQueue();
            } else if (result instanceof PxInvalidInputsException) {
                displayFieldLevelError(((PxInvalidInputsException) result).getErrorsByField());
                mTask = null;
                runQueue();
            } else {
                if (result instanceof Exception) {
                    // Any other exception message is turned into user text by AppUtil.mapError.
                    Toast.makeText(SignUpActivity.this, AppUtil.mapError(SignUpActivity.this, ((Exception) result).getMessage()), Toast.LENGTH_SHORT).show();
                    mTask = null;
                    runQueue();
                }
                mTask = null;
                runQueue();
            }
        }
    }

    /*
     * Requests a third-party authentication grant.
     */
    private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {
        /**
         * onPostExecute checks this field rather than its argument; a thrown exception leaves it
         * null.
         */
        JSONObject response = null;
        String clientID, clientSecret;

        RequestAuthGrant(String clientID, String clientSecret) {
            this.clientID = clientID;
            this.clientSecret = clientSecret;
        }

        /**
         * Shows the shared progress dialog only if none is already showing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(SignUpActivity.this, R.string.loading_title_label, R.string.loading_title_label, this);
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
        protected Object doInBackground(Void... args) {

            try {
                // NotFoundException and other non-Px exceptions are printed and leave response
                // null; a PxException is returned so onPostExecute can toast its message.
                response = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientID, clientSecret);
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
            if (result instanceof PxException) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
            }
            // With a grant and third-party SSO on, the stored refresh token for the current card
            // replaces every XXX in third_party_sso_loggedin_url and that URL loads into webView;
            // otherwise OloSSOLoginTask continues the flow. Without a grant the dialog is
            // dismissed.
            if (response != null) {
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase px = new PxDatabase(getApplicationContext());
                    final String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    final String sUrl = getResources().getString(R.string.third_party_sso_loggedin_url).replace("XXX", refreshToken);
                    webView.loadUrl(sUrl);
                } else {
                    mTask = new SignUpActivity.OloSSOLoginTask(getResources().getString(R.string.olo_sso_client_id), getResources().getString(R.string.olo_sso_client_secret)).execute();
                }

            } else if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Fetches the enrollment config for the server's card template. On success it builds the
     * custom question and perk widgets and then installs the scroll check; on failure it toasts
     * the exception and builds nothing. Being queued after StoreInformationTask, it shows and
     * dismisses the startup progress dialog.
     */
    private class CustomQuestionsTask extends AsyncTask<Void, Void, Object> {
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else {
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(SignUpActivity.this, R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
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
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object o = null;
            try {
                o = AppUtil.sPxAPI.getEnrollmentConfig(SignUpActivity.this, mCardTemplateCode);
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
            if (result instanceof Exception) {
                Toast.makeText(SignUpActivity.this, result.toString(), Toast.LENGTH_LONG).show();
                mTask = null;
                runQueue();
            } else {
                // A result of any other type counts as no config, so setupCustomQuestionsUI only
                // hides the custom question container.
                if (result != null && result instanceof EnrollmentConfig) {
                    enrollConfig = (EnrollmentConfig) result;
                } else {
                    enrollConfig = null;
                }
                setupCustomQuestionsUI();
                checkScrollable();
                mTask = null;
                runQueue();
            }
        }
    }

    /**
     * Fetches the stores of the server's store group for the favorite store spinner. A single
     * entry in favorite_store_group_code equal to NO_STORE_GROUP_CODE cancels the task, while a
     * single entry of any other value leaves mStoreGroupCode null. With several entries the code
     * is chosen by the server_key position, as card template codes are.
     */
    private class StoreInformationTask extends AsyncTask<Void, Void, Object> {
        private String mStoreGroupCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(SignUpActivity.this)) {
                AppUtil.notConnectedToast(SignUpActivity.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this);
                String serverSelectionUrl = sharedPref.getString("server_key", getString(R.string.server_selection_default));

                String[] storeGroup = getResources().getStringArray(R.array.favorite_store_group_code);
                String[] serverUrls = getResources().getStringArray(R.array.server_url);
                if (storeGroup.length == 1) {
                    if (storeGroup[0].equals(NO_STORE_GROUP_CODE)) {
                        cancel(true);
                    }
                } else if (serverSelectionUrl.equals(serverUrls[0])) {
                    mStoreGroupCode = storeGroup[0];
                } else if (serverSelectionUrl.equals(serverUrls[1])) {
                    mStoreGroupCode = storeGroup[1];
                } else if (serverSelectionUrl.equals(serverUrls[2])) {
                    mStoreGroupCode = storeGroup[2];
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object o = null;

            try {
                o = AppUtil.sPxAPI.getStoresByStoreGroup(SignUpActivity.this, mStoreGroupCode);
            } catch (Exception e) {
                o = e;
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // On failure the exception text is toasted and the store spinner is not set up.
            if (result instanceof Exception) {
                Toast.makeText(SignUpActivity.this, result.toString(), Toast.LENGTH_LONG).show();
                mTask = null;
                runQueue();
            } else {
                // Any list result is taken as the store list; anything else clears storeLocations,
                // so setupFavoriteStoresUI hides the store row.
                if (result != null && result instanceof List<?>) {
                    storeLocations = (List<Store>) result;
                } else {
                    storeLocations = null;
                }
                setupFavoriteStoresUI();
                mTask = null;
                runQueue();
            }
        }
    }
}
