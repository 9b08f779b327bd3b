/*
 * Drives the launch screen: a looping pager of promotional images, buttons that lead to sign-up or
 * card sign-in, and a Facebook login that feeds a chain of background sign-in tasks. A successful
 * Facebook login fetches the user's Graph object, stores parts of it in preferences and starts
 * SignInTask with fields built from the access token. SignInTask's result and a set of boolean
 * resources then decide the next step: a linking dialog, sign-up, an auth-grant or SSO task, or a
 * hidden WebView that hands off to Home or Balance. The tasks share mTask, mProgressDialog,
 * webView, state and the static AppUtil.sPxAPI, so each task clears or replaces them when it ends.
 * onCreate must run screenDisplay before checkFontStyle and before the click listeners are
 * attached, because both use the views that screenDisplay looks up.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.AuthenticationMethod;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity class for the home screen.
 */
public class HomeScreen extends FragmentActivity {
    /**
     * Screen size in pixels, filled by initializeActivityDefaults; screenDisplay scales every
     * margin and padding from these, so the measuring has to happen first or all spacing comes out
     * as zero.
     */
    protected int width = 0;
    protected int height = 0;
    /**
     * Dot indicator bound to mPager; besides drawing the dots, its mCurrentPage is the index used
     * to pick the description shown in tvImageText while the pager scrolls.
     */
    LoopingCirclePageIndicator circlePageIndicator;
    Context ctx;
    /**
     * Description strings indexed by the indicator's current page, read in onPageScrolled; they
     * line up with the promotional images by position.
     */
    TypedArray textDescription;
    RelativeLayout relativeLayout;
    LinearLayout linearLayout;
    LoginButton mButtonLogin;
    /**
     * Bundle that loadWeb fills from the WebView's saved state and passes to the next screen as
     * the loadWebview extra; both sign-in tasks create a new one before any path that can call
     * loadWeb.
     */
    Bundle state;
    /**
     * When set, the next PxException result in SignInTask is consumed without any routing and the
     * flag is reset to false.
     */
    Boolean exceptionUser = false;
    /**
     * Read by onBackPressed together with backPosition: a negative backPosition or a zero
     * currentPosition finishes the activity, otherwise the pager scrolls to backPosition.
     */
    int currentPosition = 0;
    int backPosition = 0;
    Typeface primaryTypeface, secondaryTypeface;
    ViewGroup mFrameLayout;
    /**
     * One callback manager shared by the login button and the share dialog; onActivityResult
     * forwards every result to it so their callbacks run.
     */
    private CallbackManager callbackManager;
    ProfileTracker profileTracker;
    /**
     * Action to run after a login or profile change; restored from the saved bundle under
     * PENDING_ACTION_BUNDLE_KEY and reset to NONE by handlePendingAction before it dispatches.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Set to true when fbAlert shows the account-linking dialog.
     */
    boolean alertDialog_visibility = false;
    /**
     * Built by createPromotionalPager during screenDisplay and then attached to mPager.
     */
    public PromotionalAdapter mAdapter;
    private ViewPager mPager;
    TextView tvImageText;
    ShareDialog shareDialog;
    /**
     * Created by loadWeb and never added to the layout; RequestAuthGrant and OloSSOLoginTask load
     * the post-login URL into it, and loadWeb's page-finished hook moves on to the next screen.
     */
    WebView webView;
    /**
     * Makes onPageFinished schedule the hand-off to the next screen only once per loadWeb call,
     * even when redirects finish several pages.
     */
    boolean redirect = false;
    String strPrimaryFont, strSecondaryFont;
    /**
     * Opened only to test that the named font asset exists before the typeface is created from it.
     */
    InputStream isStreamPrimary, isStreamSecondary;
    TextView tvSignInText, tvLoginWithFacebook, tvSignUpScreen;
    public String externalIdentifier;
    /**
     * Single loading dialog shared by every task: each task creates it only when it is null, and
     * each completion or cancel path dismisses it and sets it back to null so a later task can
     * show its own.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Facebook profile values gathered partly in the Graph callback and partly in updateUI, then
     * written to preferences by updateUI.
     */
    public String userID, integrationId, userBirthday, userLocation, userFirstName, userLastname, struserName,
            userAccessToken, userAddress;
    Drawable homeBgImage = null;
    /**
     * The task currently in flight; tasks replace it with the follow-up task they start, or set it
     * to null when they finish or are cancelled.
     */
    public AsyncTask<?, ?, ?> mTask;
    /**
     * Bundle key under which the name of pendingAction is read back in onCreate.
     */
    String PENDING_ACTION_BUNDLE_KEY = "com.jalvivio.client.android.app.activity.SocialLogin:PendingAction";
    /**
     * Configuration orientation recorded by initializeActivityDefaults; in landscape screenDisplay
     * swaps width and height when computing spacing.
     */
    protected int orientation;

    /**
     * Fragment adapter over a resource array of drawables that makes the pager look endless: it
     * reports Integer.MAX_VALUE pages and maps each position onto the real array by remainder,
     * while getRealCount gives the true image count to the looping indicator.
     */
    private static class PromotionalAdapter extends FragmentStatePagerAdapter implements LoopingPagerAdapter {
        private final TypedArray mPictures;

        private PromotionalAdapter(FragmentManager fm, TypedArray pictures) {
            super(fm);
            mPictures = pictures;
        }

        @Override
        public Fragment getItem(int arg0) {
            PromotionalFragment fragment;
            try {
                // Wraps the virtual position into the array; with 3 pictures, position 5000 maps
                // to 5000 % 3 = 2 and position 5001 to 0. The array needs at least one entry,
                // since a length of zero makes the remainder throw ArithmeticException.
                arg0 = arg0 % mPictures.length();
                fragment = PromotionalFragment.newInstance(mPictures.getDrawable(arg0));
            } catch (Resources.NotFoundException e) {
                // If the drawable at the wrapped index cannot be resolved, the page falls back to
                // the first picture instead of failing.
                fragment = PromotionalFragment.newInstance(mPictures.getDrawable(0));
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Return a HUGE number for "endless" looping
            return Integer.MAX_VALUE;
        }

        @Override
        public int getRealCount() {
            // The real number of pictures, used by the looping indicator to draw one dot per image
            // rather than one per virtual page.
            return mPictures.length();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the API object saved under PXCONTEXT_EXTRA before anything below reads
        // AppUtil.sPxAPI.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
            }
        }
        ctx = this;
        // Has to come before setContentView; the platform rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Initialize the SDK before executing any other operations,
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Adds SDK logging of Graph requests on top of the SDK's defaults.
        FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);

        setContentView(R.layout.launchscreen_layout);
        // The SDK button is looked up here but screenDisplay hides it; the visible
        // tvLoginWithFacebook forwards its clicks to it through performClick.
        mButtonLogin = (LoginButton) findViewById(R.id.login_button);
        // Order matters: initializeActivityDefaults measures the screen, screenDisplay uses those
        // sizes and finds the text views, and checkFontStyle then applies typefaces to those same
        // views.
        initializeActivityDefaults();
        screenDisplay();
        checkFontStyle();

        // Log out of any Facebook session that is still active.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }

        mButtonLogin.setReadPermissions(Arrays.asList("public_profile, email,user_birthday,user_location"));
        // Created before the share dialog registers on it, and used by the login callback that is
        // registered on each click.
        callbackManager = CallbackManager.Factory.create();
        mButtonLogin.setEnabled(true);
        mButtonLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled for the duration of a login attempt; the success, cancel and error
                // callbacks each enable it again.
                mButtonLogin.setEnabled(false);
                fbCallBack();

            }

            // Registers the login callback on every click, just before the SDK button opens its
            // login flow; the login result comes back through callbackManager in onActivityResult.
            private void fbCallBack() {

                // Login Callback
                mButtonLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // Kept for makeFields and updateUI, which both skip their token-dependent
                        // work while this is null.
                        userAccessToken = loginResult.getAccessToken().getToken();

                        // Fetches the signed-in user's own Graph object; the callback runs when
                        // the request completes, after onSuccess has already returned.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {

                                    @Override
                                    public void onCompleted(JSONObject object,
                                                            GraphResponse response) {
                                        Log.e("response", response + "");
                                        // Without a JSON body nothing is stored and no sign-in
                                        // task starts.
                                        if (object == null) {
                                            return;
                                        }

                                        // optString gives an empty string for a missing key, so
                                        // absent values are stored as empty strings rather than
                                        // null.
                                        String email = object.optString("email");
                                        AppUtil.saveStringToPrefs(getApplicationContext(), "user_Email", email);
                                        userID = object.optString("id");
                                        AppUtil.saveStringToPrefs(HomeScreen.this, "user_ID", userID);
                                        userBirthday = object.optString("birthday");
                                        userLocation = object.optString("hometown");
                                        userAddress = object.optString("address");
                                        // Built from userID and userAccessToken, both set earlier
                                        // in this flow; the one-argument SignInTask constructor
                                        // also replaces AppUtil.sPxAPI with a new API object.
                                        GuestAuthenticationFields fields = makeFields();
                                        mTask = new SignInTask(fields).execute();
                                    }
                                });

                        Bundle parameters = new Bundle();
                        // Restricts the me request to these fields.
                        parameters.putString("fields", "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();

                        // These run right away, without waiting for the Graph response: updateUI
                        // writes profile data only once the SDK's current profile exists, and the
                        // button is usable again.
                        handlePendingAction();
                        updateUI();
                        mButtonLogin.setEnabled(true);
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login while an action was waiting tells the user permission
                        // was not granted and drops the action.
                        if (pendingAction != PendingAction.NONE) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        updateUI();
                        mButtonLogin.setEnabled(true);
                    }

                    @Override
                    public void onError(FacebookException exception) {

                        // Only an authorization failure drops a waiting action; any other error
                        // leaves pendingAction as it was.
                        if (pendingAction != PendingAction.NONE
                                && exception instanceof FacebookAuthorizationException) {
                            showAlert();
                            pendingAction = PendingAction.NONE;
                        }
                        updateUI();
                        mButtonLogin.setEnabled(true);
                    }

                    private void showAlert() {
                        new AlertDialog.Builder(HomeScreen.this).setTitle(R.string.cancelled)
                                .setMessage(R.string.permission_not_granted).setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
            }
        });

        // The visible text view stands in for the hidden SDK button; performClick runs the
        // button's listener above, which disables it, registers the callback and starts the login.
        tvLoginWithFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v == tvLoginWithFacebook || tvLoginWithFacebook.getVisibility() == View.VISIBLE) {
                    mButtonLogin.performClick();// call facebook default
                }
            }
        });
        // Share dialog results are reported through shareCallback
        shareDialog = new ShareDialog(this);
        // Shares callbackManager with the login button, so the single forwarding call in
        // onActivityResult serves both.
        shareDialog.registerCallback(callbackManager, shareCallback);

        // Rebuilds an interrupted sign-in from the saved bundle: the saved fields and API object
        // are reinstated and a SignInTask is constructed into mTask, but it is not executed here.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("task")) {
                JalvivioAPI jalvivioAPI;
                String task = savedInstanceState.getString("task");
                GuestAuthenticationFields fields = (GuestAuthenticationFields) savedInstanceState
                        .getSerializable("fields");
                jalvivioAPI = (JalvivioAPI) savedInstanceState
                        .getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
                AppUtil.sPxAPI = jalvivioAPI;
                if (task.equals("SignInTask")) {
                    mTask = new SignInTask(jalvivioAPI, fields);
                }
            }
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            if (name != null) {
                // valueOf throws IllegalArgumentException for any saved name that is not a
                // PendingAction constant.
                pendingAction = PendingAction.valueOf(name);
            }
        }

        // Fallback when neither the saved bundle nor an earlier screen supplied the API object.
        if (AppUtil.sPxAPI == null) {
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(this);
        }

        // A ProfileTracker starts tracking when constructed; onDestroy stops it.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Each time the SDK's current profile changes, such as when a login completes,
                // updateUI gets another chance to store the profile fields.
                updateUI();
                if (currentProfile != null) {
                    currentProfile.getLastName();
                    currentProfile.getMiddleName();
                    currentProfile.getName();
                }
                // A pending action may have been waiting for the profile to be updated.
                handlePendingAction();
            }
        };
    }

    /**
     * Applies optional typefaces named by string resources: an empty name skips that font, and a
     * name with no matching asset makes open throw, which is printed and leaves the default
     * typeface on the views.
     */
    private void checkFontStyle() {
        strPrimaryFont = getResources().getString(R.string.primary_font);
        strSecondaryFont = getResources().getString(R.string.secondary_font);
        AssetManager mg = getResources().getAssets();

        if (!TextUtils.isEmpty(strPrimaryFont)) {
            try {
                isStreamPrimary = mg.open(strPrimaryFont);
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
                isStreamSecondary = mg.open(strSecondaryFont);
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
     * Relies on the text views found by screenDisplay; running before that method would hit null
     * fields.
     */
    private void setPrimaryFont() {
        tvLoginWithFacebook.setTypeface(primaryTypeface);
        tvSignUpScreen.setTypeface(primaryTypeface);
    }

    private void setSecondaryFont() {
        tvImageText.setTypeface(secondaryTypeface);
        tvSignInText.setTypeface(secondaryTypeface);
    }

    /**
     * Clears pendingAction before dispatching so the handler can set it again if it stays pending;
     * NONE falls through to the default branch and does nothing.
     */
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case POST_PHOTO:
                postPhoto();
                break;
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
            default:
                break;
        }
    }

    /**
     * Records the orientation and the display's pixel size for the spacing arithmetic in
     * screenDisplay.
     */
    private void initializeActivityDefaults() {

        orientation = Utilz.getOrientation(HomeScreen.this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

    }

    /**
     * Builds the launch layout: the looping pager and its indicator, the description text under
     * it, the sign-up and sign-in handlers, spacing scaled from the screen size, and which
     * Facebook control is visible.
     */
    private void screenDisplay() {
        TypedArray drawables = getResources().obtainTypedArray(R.array.launch_screen_promotional_images);
        textDescription = getResources().obtainTypedArray(R.array.launch_screen_description);
        mPager = (ViewPager) findViewById(R.id.pager);

        // Stores the adapter in mAdapter, which is attached to mPager a few lines below.
        createPromotionalPager(this, drawables);

        tvLoginWithFacebook = (TextView) findViewById(R.id.tvLoginWithFacebook);
        tvSignUpScreen = (TextView) findViewById(R.id.home_signup);
        // Image Text
        tvImageText = (TextView) findViewById(R.id.tvImageText);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        tvSignInText = (TextView) findViewById(R.id.tvSignInText);
        LinearLayout viewLayout = (LinearLayout) findViewById(R.id.pagesContainer);
        mFrameLayout = (ViewGroup) findViewById(R.id.pagesContainer);
        linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);
        // Posted so it runs after the adapter is attached; starting at 5000 leaves room to swipe
        // backwards on the endless adapter. With 3 images, 5000 % 3 = 2, so the third image is
        // shown first.
        mPager.post(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(5000, false);
            }
        });

        mPager.setAdapter(mAdapter);

        // Spacing units as fractions of the screen: on a 1080 by 1920 portrait screen,
        // leftRightSpace = (int)(1080 × 0.0153) = 16 and topBottomSpace = (int)(1920 × 0.0089) =
        // 17.
        int leftRightSpace = (int) ((double) width * 0.0153);
        int topBottomSpace = (int) ((double) height * 0.0089);
        // In landscape width and height trade places in the formulas, so the same device gives the
        // same units in both orientations.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            leftRightSpace = (int) ((double) height * 0.0153);
            topBottomSpace = (int) ((double) width * 0.0089);
        }

        circlePageIndicator = new LoopingCirclePageIndicator(this);
        circlePageIndicator.setViewPager(mPager);
        circlePageIndicator.setPadding(0, 0, 15, 0);

        circlePageIndicator.setFillColor(ContextCompat.getColor(ctx, R.color.primary_color));
        circlePageIndicator.setPageColor(ContextCompat.getColor(ctx, R.color.low_contrast_color));
        circlePageIndicator.setStrokeColor(Color.TRANSPARENT);

        // With more than one image the indicator is added under the pager; with exactly one, no
        // indicator is added and the touch listener consumes every touch, so the pager cannot be
        // swiped.
        if (drawables.length() != 1) {
            mFrameLayout.addView(circlePageIndicator);
        } else {
            mPager.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        // Looks up the background drawable by name at run time; getIdentifier returns 0 when no
        // such drawable exists, getDrawable(0) then throws NotFoundException, and the catch falls
        // back to the plain background color on both layouts.
        try {
            Resources res = getResources();
            homeBgImage = res.getDrawable(res.getIdentifier("sign_in_sign_up_bottom_image", "drawable",
                    getPackageName()));
            relativeLayout.setBackgroundDrawable(homeBgImage);
        } catch (Resources.NotFoundException e1) {
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
            linearLayout.setBackgroundColor(getResources().getColor(R.color.background_color));
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Uses the indicator's page instead of the scroll arguments; a null or empty
                // description clears the text rather than leaving the previous one.
                int pos = circlePageIndicator.mCurrentPage;
                String sDescription = textDescription.getString(pos);
                if (!TextUtils.isEmpty(sDescription)) {
                    tvImageText.setText(sDescription);
                } else {
                    tvImageText.setText("");
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        // Clears the profile values an earlier Facebook login may have saved and resets fromLogin,
        // so sign-up starts without them.
        tvSignUpScreen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Email", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_externalIdentifier", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_FirstName", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Name", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Lastname", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Birthday", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Location", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Address", null);
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromLogin", false);
                Intent intent = new Intent(HomeScreen.this, SignUpActivity.class);
                startActivity(intent);
            }
        });

        tvSignInText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The sign_in extra is also sent by the SIGN IN button in fbAlert.
                Intent intent = new Intent(HomeScreen.this, AddCard.class).putExtra("sign_in", true);
                startActivity(intent);
            }
        });

        // With topBottomSpace 17, the container gets 15 px padding on left, top and right and 34
        // px at the bottom; the side padding also uses the vertical unit.
        viewLayout.setPadding(topBottomSpace - 2, topBottomSpace - 2,
                topBottomSpace - 2, topBottomSpace * 2);

        LinearLayout.LayoutParams fbLoginTextViewParamsDefault = (LinearLayout.LayoutParams) mButtonLogin
                .getLayoutParams();

        // With units 16 and 17, the SDK button gets 80 px side margins, a 51 px top margin and a
        // 34 px bottom margin.
        fbLoginTextViewParamsDefault.setMargins(leftRightSpace * 5,
                topBottomSpace * 3, leftRightSpace * 5, topBottomSpace * 2);

        mButtonLogin.setPadding(0, topBottomSpace * 2, 0, topBottomSpace * 2);

        mButtonLogin.setLayoutParams(fbLoginTextViewParamsDefault);

        LinearLayout.LayoutParams fbLoginTextViewParams = (LinearLayout.LayoutParams) tvLoginWithFacebook
                .getLayoutParams();

        // The visible Facebook text is inset further than the SDK button: 16 × 8 = 128 px on each
        // side with the same units.
        fbLoginTextViewParams.setMargins(leftRightSpace * 8,
                topBottomSpace * 3, leftRightSpace * 8, topBottomSpace * 2);

        tvLoginWithFacebook.setPadding(0, topBottomSpace * 2, 0,
                topBottomSpace * 2);

        tvLoginWithFacebook.setLayoutParams(fbLoginTextViewParams);

        LinearLayout.LayoutParams signUpTextViewParams = (LinearLayout.LayoutParams) tvSignUpScreen
                .getLayoutParams();

        signUpTextViewParams.setMargins(leftRightSpace * 8,
                topBottomSpace * 1, leftRightSpace * 8, topBottomSpace * 2);

        tvSignUpScreen.setLayoutParams(signUpTextViewParams);

        tvSignUpScreen.setPadding(0, topBottomSpace * 2, 0,
                topBottomSpace * 2);

        LinearLayout.LayoutParams signInTextViewParams = (LinearLayout.LayoutParams) tvSignInText
                .getLayoutParams();

        signInTextViewParams.setMargins(leftRightSpace * 3, 0,
                leftRightSpace * 3, topBottomSpace * 2);

        tvSignInText.setLayoutParams(signInTextViewParams);

        tvSignInText.setGravity(Gravity.CENTER);
        tvSignInText.setPadding(0, topBottomSpace * 2, 0,
                topBottomSpace * 1);

        tvImageText.setGravity(Gravity.CENTER);
        tvImageText.setPadding(0, topBottomSpace * 1, 0, topBottomSpace * 8);
        // Both Facebook controls start hidden; only the text view is shown, and only when
        // isFacebookSignInEnabled is true. The SDK button stays hidden and is only clicked from
        // code.
        mButtonLogin.setVisibility(View.GONE);
        tvLoginWithFacebook.setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.isFacebookSignInEnabled)) {
            tvLoginWithFacebook.setVisibility(View.VISIBLE);
            // Resets fromfb on every visit; fbAlert's SIGN IN button is the path that sets it to
            // true.
            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);

            // A stored access token means an earlier Facebook login saved profile values; they are
            // cleared here while the token entry is kept.
            if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Email", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_externalIdentifier", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_FirstName", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Name", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Lastname", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Birthday", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Location", null);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Address", null);
            }
        }
    }

    /**
     * Copies the SDK's current profile into fields and, once this activity's login supplied a
     * token, writes them all to preferences; nothing happens until both a current access token and
     * a current profile exist.
     */
    private void updateUI() {

        boolean enableButtons = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        if (enableButtons && profile != null) {

            integrationId = getString(R.string.client_id);
            externalIdentifier = getResources().getString(R.string.external_identifier);
            struserName = profile.getName();
            userFirstName = profile.getFirstName();
            userLastname = profile.getLastName();
            // userID and the birthday, location and address fields are passed as they stand, so
            // they may still be unset when the Graph callback has not completed yet.
            if (userAccessToken != null) {
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_AccessToken", userAccessToken);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_externalIdentifier", externalIdentifier);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_FirstName", userFirstName);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_ID", userID);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Name", struserName);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Lastname", userLastname);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Birthday", userBirthday);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Location", userLocation);
                AppUtil.saveStringToPrefs(HomeScreen.this, "user_Address", userAddress);
            }
        }
    }

    /**
     * Without a token the fields object comes back empty; with one it carries the Facebook user id
     * as the external account code, the configured external identifier and the token.
     */
    private GuestAuthenticationFields makeFields() {
        GuestAuthenticationFields ga = new GuestAuthenticationFields();
        if (userAccessToken != null) {
            ga.setExternalAccountCode(userID);
            ga.setExternalIdentifier(getResources().getString(R.string.external_identifier));
            ga.setExternalAccessToken(userAccessToken);
        }
        return ga;
    }

    private void postPhoto() {

    }

    private void postStatusUpdate() {

    }

    /**
     * Actions that can wait for a login; handlePendingAction maps the two non-NONE values to
     * postPhoto and postStatusUpdate.
     */
    private enum PendingAction {
        NONE, POST_PHOTO, POST_STATUS_UPDATE
    }

    /*
     * This method is called if user tries to signIn with facebook, but the linked jalvivio account is not
     * authenticated. Then user will be directed to a new page, based on the settings chosen.
     */
    private void fbAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // d is the dialog returned by this first show; both button handlers close it with cancel.
        final Dialog d = alertDialog.show();
        d.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(getResources().getString(R.string.facebook_linking_title));
        alertDialog.setMessage(getResources().getString(R.string.facebook_linking_description));
        alertDialog.setCancelable(false);
        alertDialog_visibility = true;

        alertDialog.setPositiveButton("SIGN IN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets fromfb before opening card sign-in; the SIGN UP button and the normal
                // sign-in paths set it back to false.
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", true);
                startActivity(new Intent(HomeScreen.this, AddCard.class).putExtra("sign_in", true));
                d.cancel();
            }
        });

        alertDialog.setNegativeButton("SIGN UP", new DialogInterface.OnClickListener() {

            @Override
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
                AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                Intent in = new Intent(HomeScreen.this, SignUpActivity.class);
                // ISFB marks that sign-up was opened from this linking dialog.
                in.putExtra("ISFB", true);
                startActivity(in);
                d.cancel();
            }
        });
        alertDialog.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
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

                // Later finished pages, such as redirects, do not schedule a second hand-off.
                if (!redirect) {
                    redirect = true;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                                mProgressDialog = null;
                            }
                            // saveState writes into the bundle in state, so state must already
                            // exist; both sign-in tasks create it before any path that calls this
                            // method.
                            webView.saveState(state);
                            // Either flag sends the user to Home; with both off the user goes to
                            // Balance.
                            if (getResources().getBoolean(R.bool.boudin) || getResources().getBoolean(R.bool.is_home_screen_enabled)) {
                                startActivity(new Intent(
                                        HomeScreen.this, Home.class)
                                        .putExtra("loadWebview", state));
                            } else {
                                startActivity(new Intent(
                                        HomeScreen.this, Balance.class)
                                        .putExtra("loadWebview", state));

                            }

                        }
                    }, 2500);
                }
            }
        });
    }

    /**
     * Signs in with guest authentication fields off the UI thread and routes the user by the
     * result. doInBackground returns either the account information or the thrown exception, and
     * onPostExecute branches on its type before choosing a follow-up task or screen.
     */
    private class SignInTask extends AsyncTask<Void, Void, Object> {
        private final GuestAuthenticationFields mFields;
        private String mCardTemplateCode;

        private SignInTask(GuestAuthenticationFields fields) {
            mFields = fields;
            // The one-argument form replaces the shared API object with a new one; the
            // two-argument form, used when restoring from a saved bundle, installs the saved one.
            AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(HomeScreen.this);
        }

        private SignInTask(JalvivioAPI api, GuestAuthenticationFields fields) {
            mFields = fields;
            AppUtil.sPxAPI = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Without a connection the task is cancelled before any network work; onCancelled then
            // closes the dialog and clears mTask.
            if (!AppUtil.isConnected(HomeScreen.this)) {
                AppUtil.notConnectedToast(HomeScreen.this);
                cancel(true);

            } else {
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(HomeScreen.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeScreen.this);
                // Picks the card template code by matching the selected server URL against
                // server_url by position; if it equals the second entry, cardCode[1] is used. When
                // none of the first three match, mCardTemplateCode stays null, and reaching the
                // third comparison needs at least three entries in both arrays.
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
            Object o;
            AccountInformation accInfo = null;
            try {
                // A task cancelled in onPreExecute skips the server call here and returns null.
                if (!isCancelled()) {
                    accInfo = AppUtil.sPxAPI.signIn(HomeScreen.this, mCardTemplateCode, mFields);
                }
                o = accInfo;

            } catch (Exception e) {
                // Exceptions are returned instead of thrown, so onPostExecute can tell failure
                // kinds apart by type.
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

            // Check for terminated or suspended account
            String accountMessage = "";
            // Reads a status string from the API and picks values by position: it splits on
            // commas, then each piece on a colon, and strips quotes. For
            // "status":"SUCCESS","a":"b","state":"SUSPENDED", the first value is SUCCESS, so the
            // third pair's value SUSPENDED becomes accountMessage; INVALID_STATUS takes the second
            // pair's value instead, and any other first value leaves it empty.
            String resultMessage = AppUtil.sPxAPI.returnAccountStatus();
            if ((resultMessage != null) && !resultMessage.equals("")) {
                String checkMessage = resultMessage.split(",")[0].split(":")[1].replace("\"", "");
                if (checkMessage.toUpperCase().equals("INVALID_STATUS")) {
                    accountMessage = resultMessage.split(",")[1].split(":")[1].replace("\"", "");
                } else if (checkMessage.toUpperCase().equals("SUCCESS")) {
                    accountMessage = resultMessage.split(",")[2].split(":")[1].replace("\"", "");
                }
            }

            if (result instanceof PxException) {

                PxException pe = (PxException) result;
                if (pe.getResponse().contains("authentication.no_matching_guests")) {
                }

                // When is_Signin_refresh_enabled is false, equal reverse-enroll and plastic-card
                // flags show fbAlert, only plastic card on opens AddCard, and only reverse enroll
                // on opens SignUpActivity. When it is true, every combination of the two flags
                // shows fbAlert.
                if (exceptionUser) {
                    exceptionUser = false;
                } else {

                    boolean isSignUpFeature = getResources().getBoolean(R.bool.is_Signin_refresh_enabled);
                    if (!isSignUpFeature) {
                        if (getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled)
                                || !getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                            fbAlert();
                        } else if (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled)) {
                            startActivity(new Intent(HomeScreen.this, AddCard.class));
                        } else if (!getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                            startActivity(new Intent(HomeScreen.this, SignUpActivity.class));
                        }
                    } else {
                        if (getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled)
                                || !getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                            fbAlert();
                        } else if (!getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && getResources().getBoolean(R.bool.is_plastic_card_enabled)
                                || getResources().getBoolean(R.bool.is_reverse_enroll_enabled) && !getResources().getBoolean(R.bool.is_plastic_card_enabled)) {
                            fbAlert();
                        }
                    }
                }
            }
            // Passes each authentication method's required fields to AppUtil.displayFields, logs
            // them, and tells the user more details are needed.
            if (result instanceof PxInsufficientAuthInfoException) {
                final List<AuthenticationMethod> methods = ((PxInsufficientAuthInfoException) result)
                        .getAuthenticationMethods();
                TextView textView = (TextView) findViewById(R.id.add_card_section_title);
                textView.setText(R.string.add_card_section_title_post);
                if (methods != null) {
                    for (AuthenticationMethod method : methods) {

                        AppUtil.displayFields(HomeScreen.this, method.getRequiredFields());
                        Log.i(toString(), "Required Fields: " + method.getRequiredFields());
                    }
                }
                Toast.makeText(HomeScreen.this, getString(R.string.more_auth_fields_required),
                        Toast.LENGTH_SHORT).show();
                mTask = null;
            } else if (result instanceof PxInvalidInputsException) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_user_input), Toast.LENGTH_SHORT).show();
                mTask = null;
            } else if (result instanceof Exception) {
                if (!accountMessage.equals("")) {

                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(HomeScreen.this, "Your account has been terminated",
                                Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(HomeScreen.this, "Your account has been suspended",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(
                                HomeScreen.this,
                                AppUtil.mapError(HomeScreen.this, ((Exception) result)
                                        .getMessage()), Toast.LENGTH_SHORT).show();
                    }
                }
                mTask = null;
            } else {

                // On success, a terminated or suspended status is still reported, but routing
                // continues below.
                if (!accountMessage.equals("")) {

                    if (accountMessage.toUpperCase().equals("TERMINATED")) {
                        Toast.makeText(HomeScreen.this, "Your account has been terminated",
                                Toast.LENGTH_SHORT).show();
                    } else if (accountMessage.toUpperCase().equals("SUSPENDED")) {
                        Toast.makeText(HomeScreen.this, "Your account has been suspended",
                                Toast.LENGTH_SHORT).show();
                    }
                }
                AccountInformation accInfo = (AccountInformation) result;
                final Resources res = getResources();

                // Once sign-in succeeds, the profile values saved from a Facebook login are
                // cleared while the token entry is kept.
                if (AppUtil.getStringToPrefs(getApplicationContext(), "user_AccessToken") != null) {
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Email", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_externalIdentifier", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_FirstName", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Name", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Lastname", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Birthday", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Location", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "user_Address", null);
                }
                state = new Bundle();

                // Starts the post-login token step: the third-party grant when third-party SSO is
                // enabled and its URLs validate, otherwise the SSO task when SSO is configured and
                // is_olo_configuration_enabled is off, otherwise the grant for that configuration
                // when it is enabled and validates.
                if (res.getBoolean(R.bool.is_third_party_sso_enabled)
                        && AppUtil.validateOloUrl(HomeScreen.this, false, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                        getResources().getString(R.string.third_party_sso_loggedin_url),
                        getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                    String clientID = getResources().getString(R.string.third_party_sso_client_id);
                    String clientSecret = getResources().getString(R.string.third_party_sso_client_secret);

                    mTask = new RequestAuthGrant(clientID, clientSecret).execute();
                } else if (res.getBoolean(R.bool.is_sso_configured) && !res.getBoolean(R.bool.is_olo_configuration_enabled)) {
                    mTask = new SSOLoginTask(mFields).execute();
                } else {

                    state = new Bundle();

                    if (res.getBoolean(R.bool.is_olo_configuration_enabled)
                            && AppUtil.validateOloUrl(HomeScreen.this, false, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                            getResources().getString(R.string.olo_loggedin_url),
                            getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri),
                            getResources().getString(R.string.olo_sso_client_id))) {
                        String clientID = getResources().getString(R.string.olo_sso_client_id);
                        String clientSecret = getResources().getString(R.string.olo_sso_client_secret);

                        mTask = new RequestAuthGrant(clientID, clientSecret).execute();
                    }
                }

                // Apart from the task started above, an unregistered account goes to sign-up; a
                // registered one clears the stored card values and either loads the WebView for
                // the web flow or opens Home or Balance.
                if (!accInfo.isRegistered()) {
                    startActivity(new Intent(HomeScreen.this, SignUpActivity.class));
                } else {
                    AppUtil.saveStringToPrefs(HomeScreen.this, "loc_printed_card_number", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "printed_card_number", null);
                    AppUtil.saveStringToPrefs(HomeScreen.this, "corporate_checkin", null);

                    if (res.getBoolean(R.bool.is_third_party_sso_enabled)
                            && AppUtil.validateOloUrl(HomeScreen.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                            getResources().getString(R.string.third_party_sso_loggedin_url),
                            getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                        // loadWeb creates the WebView here, in the same UI-thread pass, so it
                        // exists before the grant task started above reaches its onPostExecute and
                        // loads a URL into it.
                        loadWeb();
                    } else if (res.getBoolean(R.bool.is_olo_configuration_enabled)
                            && AppUtil.validateOloUrl(HomeScreen.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled), getResources().getString(R.string.olo_loggedin_url),
                            getResources().getString(R.string.olo_non_loggedin_url),
                            getResources().getString(R.string.olo_redirect_uri), getResources().getString(R.string.olo_sso_client_id))) {
                        loadWeb();
                    } else {

                        if(getResources().getBoolean(R.bool.is_home_screen_enabled)){
                            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                            startActivity(new Intent(HomeScreen.this, Home.class));
                        } else {
                            AppUtil.saveBoolToPrefs(getApplicationContext(), "fromfb", false);
                            startActivity(new Intent(HomeScreen.this, Balance.class));
                        }

                    }
                }
                mTask = null;

            }
        }
    }

    /**
     * Signs in with the device's default saved card; CheckSavedCards starts it when a saved card
     * exists. On success it builds fields from the account's username and the card number, then
     * picks follow-up work the way SignInTask does, always checking the logged-in URLs.
     */
    private class SignInWithExistingCardTask extends AsyncTask<String, Void, Object> {

        private String mCardNum;
        public String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fallback in case no earlier step created the API object.
            if (AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(HomeScreen.this);
            }

            if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(HomeScreen.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }

            // Read on the UI thread before the connectivity check, so doInBackground can use it
            // without touching the API's card lookup.
            mCardNum = AppUtil.sPxAPI.getDefaultCardNumber(HomeScreen.this);

            if (!AppUtil.isConnected(HomeScreen.this)) {
                AppUtil.notConnectedToast(HomeScreen.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeScreen.this);
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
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
        protected Object doInBackground(String... params) {

            Object o;
            AccountInformation accInfo = null;
            try {
                if (!isCancelled()) {
                    accInfo = AppUtil.sPxAPI.signInWithExistingCard(HomeScreen.this, mCardNum);
                }
                o = accInfo;

            } catch (Exception e) {
                o = e;
            }
            return o;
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
            if (result instanceof Exception) {

                Toast.makeText(HomeScreen.this, AppUtil.mapError(HomeScreen.this, ((Exception) result).getMessage()),
                        Toast.LENGTH_SHORT)
                        .show();
                mTask = null;

            } else {
                AccountInformation accInfo = (AccountInformation) result;
                // An unregistered account ends the task here without opening another screen.
                if (!accInfo.isRegistered()) {

                    mTask = null;
                } else {
                    GuestAuthenticationFields gaFields = new GuestAuthenticationFields();
                    gaFields.setUsername(accInfo.getUsername());
                    gaFields.setPrintedCardNumber(mCardNum);
                    final Resources res = getResources();
                    state = new Bundle();
                    if (res.getBoolean(R.bool.is_third_party_sso_enabled)
                            && AppUtil.validateOloUrl(HomeScreen.this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                            getResources().getString(R.string.third_party_sso_loggedin_url),
                            getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {
                        // Each follow-up task starts only when this task is not cancelled;
                        // otherwise mTask is set to null instead.
                        if (!isCancelled()) {
                            String clientID = getResources().getString(R.string.third_party_sso_client_id);
                            String clientSecret = getResources().getString(R.string.third_party_sso_client_secret);

                            mTask = new RequestAuthGrant(clientID, clientSecret).execute();
                        } else {
                            mTask = null;
                        }
                        // loadWeb runs within this same onPostExecute, so the WebView exists
                        // before the grant task's onPostExecute runs later on the UI thread and
                        // loads a URL into it.
                        loadWeb();
                    } else if (res.getBoolean(R.bool.is_olo_configuration_enabled)
                            && AppUtil.validateOloUrl(HomeScreen.this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                            getResources().getString(R.string.olo_loggedin_url),
                            getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri),
                            getResources().getString(R.string.olo_sso_client_id))) {
                        Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
                        if (!isCancelled()) {
                            String clientID = getResources().getString(R.string.olo_sso_client_id);
                            String clientSecret = getResources().getString(R.string.olo_sso_client_secret);

                            mTask = new RequestAuthGrant(clientID, clientSecret).execute();
                        } else {
                            mTask = null;
                        }
                        loadWeb();
                    } else if (res.getBoolean(R.bool.is_sso_configured)) {
                        // With plain SSO, the SSO task runs only when no third-party refresh token
                        // is stored for this card; the next screen opens either way.
                        PxDatabase pxDb = new PxDatabase(HomeScreen.this);
                        if (pxDb.getThirdPartyRefreshToken(mCardNum) == null) {
                            Log.i(toString(), "Failed to find SSO token in DB. Looking for one now.");
                            if (!isCancelled()) {
                                mTask = new SSOLoginTask(gaFields).execute();
                            } else {
                                mTask = null;
                            }
                        }

                        // boudin or is_home_screen_enabled leads to Home; otherwise Balance.
                        if(getResources().getBoolean(R.bool.boudin)){
                            startActivity(new Intent(HomeScreen.this, Home.class));
                        } else if(getResources().getBoolean(R.bool.is_home_screen_enabled)){
                            startActivity(new Intent(HomeScreen.this, Home.class));
                        } else {
                            startActivity(new Intent(HomeScreen.this, Balance.class));
                        }
                    } else {
                       if(getResources().getBoolean(R.bool.boudin)){
                           startActivity(new Intent(HomeScreen.this, Home.class));
                       } else if(getResources().getBoolean(R.bool.is_home_screen_enabled)){
                           startActivity(new Intent(HomeScreen.this, Home.class));
                       } else {
                           startActivity(new Intent(HomeScreen.this, Balance.class));
                       }
                    }
                    mTask = null;
                }
            }

        }
    }

    /**
     * Checks off the UI thread whether a saved card exists and, if so, starts
     * SignInWithExistingCardTask. Its dialog is closed first, because the next task shows its own
     * only when mProgressDialog is null.
     */
    private class CheckSavedCards extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mProgressDialog == null) {
                mProgressDialog = AppUtil.showProgressDialog(HomeScreen.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Creates the API object if no earlier step did; this runs on the background thread.
            if (AppUtil.sPxAPI == null) {
                AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(HomeScreen.this);
            }
            return AppUtil.sPxAPI.hasSavedCard(HomeScreen.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // With no saved card nothing further happens and the launch screen stays as it is.
            if (result) {
                new SignInWithExistingCardTask().execute();
            }
        }
    }

    /**
     * Requests an auth grant with the given client credentials. With a non-null response,
     * third-party SSO loads the logged-in URL with the stored refresh token into webView;
     * otherwise it chains to OloSSOLoginTask, which gets the external token and loads that page.
     */
    private class RequestAuthGrant extends AsyncTask<Void, Void, Object> {

        String clientID, clientSecret;
        JSONObject response = null;

        RequestAuthGrant(String clientID, String clientSecret) {
            this.clientID = clientID;
            this.clientSecret = clientSecret;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(HomeScreen.this)) {
                AppUtil.notConnectedToast(HomeScreen.this);
                cancel(true);

            } else {
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(HomeScreen.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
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
            mTask = null;
        }

        @Override
        protected Object doInBackground(Void... paramss) {

            try {
                // The result is kept in the response field, and onPostExecute tests that field
                // rather than its argument.
                response = AppUtil.sPxAPI.requestAuthGrant(getApplicationContext(), clientID, clientSecret);
                Toast.makeText(getApplicationContext(), "getClientID" + clientID + "getClientSecret" + clientSecret, Toast.LENGTH_LONG).show();

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (PxException e1) {
                return e1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared first; the success branch may assign the next task to it below.
            mTask = null;

            // A PxException shows its message; response is still null then, so the null branch
            // below also runs and finds the dialog already closed.
            if (result instanceof PxException) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                Toast.makeText(getApplicationContext(), ((PxException) result).getMessage(), Toast.LENGTH_SHORT).show();
            }

            if (response != null) {

                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase px = new PxDatabase(getApplicationContext());
                    String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    // The refresh token replaces the XXX placeholder in the logged-in URL; a URL
                    // ending in token=XXX becomes token= followed by the refresh token.
                    String sUrl = getResources().getString(R.string.third_party_sso_loggedin_url).replace("XXX", refreshToken);
                    // webView is created by loadWeb; if loadWeb has not run, no page is loaded
                    // and the dialog is closed.
                    if (webView != null) {
                        webView.loadUrl(sUrl);
                    } else if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                } else {
                    // The loading dialog stays open for the chained task, which does not create
                    // one of its own.
                    mTask = new OloSSOLoginTask(getResources().getString(R.string.olo_sso_client_id),
                            getResources().getString(R.string.olo_sso_client_secret)).execute();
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
     * Exchanges the client credentials, redirect URI and card template code for an external token,
     * then loads the logged-in page into webView, either with the third-party refresh token as
     * query parameters or with the token in the X-Olo-ExternalToken header.
     */
    private class OloSSOLoginTask extends AsyncTask<Void, Void, Object> {

        private String response;
        private String clientID, clientSecret, redirectUri, mCardTemplateCode;

        private OloSSOLoginTask(String clientID, String clientSecret) {

            this.clientID = clientID;
            this.clientSecret = clientSecret;
            // The redirect URI is read once, when the task is constructed.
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

            // Same connectivity check and template-code selection as SignInTask, but no dialog is
            // created; the one left open by RequestAuthGrant stays up.
            if (!AppUtil.isConnected(HomeScreen.this)) {
                AppUtil.notConnectedToast(HomeScreen.this);
                cancel(true);

            } else {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeScreen.this);
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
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
        protected Object doInBackground(Void... arg0) {
            try {

                response = AppUtil.sPxAPI.oloSSOAccessToken(HomeScreen.this, clientID, clientSecret,
                        redirectUri, mCardTemplateCode);

            } catch (PxException e1) {
                return e1;
            } catch (Exception e) {
                // Other exceptions are logged and leave response null, so onPostExecute only
                // closes the dialog.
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
                if (getResources().getBoolean(R.bool.is_third_party_sso_enabled)) {
                    PxDatabase px = new PxDatabase(getApplicationContext());
                    String refreshToken = px.getThirdPartyRefreshToken(AppUtil.sPxAPI.getCardNumber());
                    // Uses webView without a null check, so loadWeb must have run first. A refresh
                    // token abc gives the logged-in URL followed by ?code=abc&expires_in=300.
                    webView.loadUrl(getResources().getString(R.string.third_party_sso_loggedin_url) + "?code=" + refreshToken + "&expires_in=300");
                } else {
                    Map<String, String> customHeaders = new HashMap<String, String>();
                    customHeaders.put("X-Olo-ExternalToken", response);
                    // Here the external token travels only in the request header, not in the URL.
                    webView.loadUrl(getResources().getString(R.string.olo_loggedin_url), customHeaders);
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
     * Signs in through SSO with the configured SSO client id and secret and the scopes
     * account_read user_read. Errors are only logged, and on every finish the task closes the
     * dialog and clears mTask.
     */
    private class SSOLoginTask extends AsyncTask<Void, Void, Void> {

        private GuestAuthenticationFields mFields;
        private String mCardTemplateCode;

        private SSOLoginTask(GuestAuthenticationFields fields) {
            mFields = fields;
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

            if (!AppUtil.isConnected(HomeScreen.this)) {
                AppUtil.notConnectedToast(HomeScreen.this);
                cancel(true);

            } else {
                if (mProgressDialog == null) {
                    mProgressDialog = AppUtil.showProgressDialog(HomeScreen.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(HomeScreen.this);
                String server_selection_url = sharedPref.getString("server_key",
                        getString(R.string.server_selection_default));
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
        protected Void doInBackground(Void... arg0) {
            try {
                AppUtil.sPxAPI.signInSSO(HomeScreen.this, mCardTemplateCode, mFields,
                        getString(R.string.sso_client_id), getString(R.string.sso_client_secret),
                        "account_read user_read");

            } catch (Exception e) {
                Log.e(toString(), "Exception thrown while trying to get SSO refresh token", e);
            }
            // Returns nothing; any failure is visible only in the log.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            mTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        mButtonLogin.setEnabled(false);

    }

    /**
     * Page fragment that shows one drawable stretched across the picture view; the drawable is
     * kept only in the field set by newInstance.
     */
    public static class PromotionalFragment extends Fragment {
        private Drawable mDrawable;

        public static PromotionalFragment newInstance(Drawable drawable) {
            final PromotionalFragment fragment = new PromotionalFragment();
            fragment.setDrawable(drawable);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.promotional_layout, container, false);

            ImageView iv = (ImageView) v.findViewById(R.id.promotional_picture);
            // FIT_XY fills the view on both axes without keeping the image's aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageDrawable(mDrawable);
            return v;
        }

        public void setDrawable(Drawable drawable) {
            mDrawable = drawable;
        }
    }

    /**
     * Builds the adapter on the activity's support fragment manager and stores it in mAdapter; the
     * caller then attaches it to the pager, as screenDisplay does.
     */
    public static void createPromotionalPager(HomeScreen homeFragment, TypedArray typedArray) {
        homeFragment.mAdapter = new PromotionalAdapter(homeFragment.getSupportFragmentManager(), typedArray);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the SDK's app events logger that the app left the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the profile tracker that onCreate started, so profile changes no longer reach this
        // activity.
        profileTracker.stopTracking();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change reported to the activity locks it to portrait.
        HomeScreen.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reports share results in an alert: an error shows the SDK's message, a success shows the
     * post id when one is returned, and a cancel does nothing.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            String title = getString(R.string.error);
            String alertMessage = error.getMessage();
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {


            // A share that returns no post id shows nothing.
            if (result.getPostId() != null) {
                String title = getString(R.string.success);
                String id = result.getPostId();
                String alertMessage = getString(R.string.successfully_posted_post, id);
                showResult(title, alertMessage);
            }
        }

        private void showResult(String title, String alertMessage) {
            new AlertDialog.Builder(HomeScreen.this)
                    .setTitle(title)
                    .setMessage(alertMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    };

    /**
     * Hides the soft keyboard when a touch ends outside the focused EditText. The event is
     * dispatched first, so the touch still reaches its target before the keyboard check.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);
        if (v instanceof EditText) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            if (w != null) {
                w.getLocationOnScreen(scrcoords);
                // Converts the raw screen point into the view's parent coordinates: raw position
                // minus the view's screen origin plus its left or top. For a view at screen x 100
                // with left 20, a tap at raw x 50 gives 50 + 20 - 100 = -30, which is below left
                // 20, so on ACTION_UP the keyboard is hidden.
                float x = ev.getRawX() + w.getLeft() - scrcoords[0];
                float y = ev.getRawY() + w.getTop() - scrcoords[1];

                if (ev.getAction() == MotionEvent.ACTION_UP
                        && (x < w.getLeft() || x >= w.getRight() || y < w
                        .getTop() || y > w.getBottom())) {

                    InputMethodManager imm = (InputMethodManager) this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getWindow() != null && this.getWindow().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                }
            }
        }

        return ret;
    }

    @Override
    public void onBackPressed() {

        // A negative backPosition or a zero currentPosition closes the screen; any other
        // combination scrolls the pager to backPosition with animation instead of leaving.
        if (backPosition < 0) {
            finish();
        } else {

            if (currentPosition == 0) {
                finish();
            } else {
                mPager.setCurrentItem(backPosition, true);
            }
        }
    }

}
