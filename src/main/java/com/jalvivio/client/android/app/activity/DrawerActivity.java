/*
 * Supplies a base activity with a navigation drawer and a custom action bar. The drawer is built
 * from numbered array resources, where each array keeps its fields at fixed indexes: label at 1,
 * action at 2, URL at 3, browser type at 4, content type at 5, display name at 6, SSO setting at 7
 * and visibility at 8. When a row is tapped, findMenuItemValues looks up that row's array again by
 * its label, and selectItem dispatches on the action to start an activity or open a URL.
 * AppUtil.sPxAPI, the static currentPosition and isSignedInMenuEnabled are shared across
 * instances. The recharge entry fetches user information in the background and then routes by the
 * account's email state.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;

import java.io.IOException;
import java.util.ArrayList;

public class DrawerActivity extends FragmentActivity {


    /**
     * Used as the prefix of the log tags written by this class and its tasks.
     */
    private static final String TAG = DrawerActivity.class.getSimpleName();
    /**
     * Static, so it affects every drawer activity. When false, loadMenu and the "home" branch of
     * selectItem treat the user as signed out whatever the API object reports, and loadMenu clears
     * the header card number.
     */
    public static boolean isSignedInMenuEnabled = true;
    public static String IS_SIGNEDIN = "isSignedIn";
    public static String CARD_NUMBER = "cardNumber";
    public static Bundle webViewState;
    /**
     * Static list position of the last dispatched drawer entry, and -1 when there is none. A tap
     * on the same position does not dispatch again. Branches that leave for another app or for
     * sign-in reset it to -1 so the same row can be chosen again.
     */
    protected static int currentPosition = -1;
    public TextView titleTextView;
    public String strHomeTitle, strAccTitle, strRechargeTitle, strSwitchTitle, strAccountTitle,strRewardYourselfTitle,strLocationTitle;
    public Button btn1;
    public boolean[] drawerItem;
    public String cardNumber;
    public Intent intent;
    /**
     * When true, the header shows the last registered card number, selectItem refreshes token info
     * before dispatching, and the activity finishes after any dispatch.
     */
    public boolean isEnroll = false;
    TextView card_number_txt;
    int menuArrayResId, menuArrayResId1;
    String menuItemLabel, menuItemLabel1;
    String[] getItemValues;
    /**
     * Number of drawermenuitem_N arrays. It is set in loadMenu and reused by findMenuItemValues,
     * so loadMenu must run before any lookup.
     */
    int drawerItemcount;
    View v;
    ActionBar.LayoutParams params;
    RelativeLayout custom_titlebar;
    protected FrameLayout frameLayout;
    protected DrawerLayout mDrawerLayout;
    protected int actionBarHeight;
    protected float lastTranslate;
    Button btn_drawerIcon, locationbtn,privacy_policy_button;
    TextView filetrLabel;
    Spinner spinner;
    Button server_list;
    /**
     * Queue that RetrievePaymentConfigurationTask adds its retry tasks to.
     */
    private WorkQueue<AsyncTask<Void, Void, Object>> mQ;
    /**
     * Counts payment-configuration retries. It goes up to 2, then resets to 0 and stops retrying.
     */
    private int mRetryCountPaymentConfiguration = 0;
    private UserInformation userInfo = null;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    TypedArray typedArray = null, typedArray1 = null;
    /**
     * Set to true by loadMenu when some menu array has the action "recharge" or "switch". Neither
     * is ever set back to false in this class.
     */
    Boolean rechargeEnabled = false, is_switch_enabled = false;
    Boolean isSignedIn = false;
    /**
     * Read from a boolean resource in onCreate and checked in the "home" branch of selectItem.
     */
    private boolean isnewFeatureEnabled = false;
    @Override
    protected void onResume() {
		
        super.onResume();
    }

    /**
     * Setup order matters: the saved API object is restored first, because the card number and
     * signed-in state read it, and loadMenu needs the header and drawer views found just before it
     * runs.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_drawer);

        // Pairs with onSaveInstanceState, which stores AppUtil.sPxAPI under this key, so a
        // recreated activity gets its session object back before anything reads it.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }

        frameLayout = findViewById(R.id.frame_container);
        // Turns off the stock icon, title, logo and home affordance so that only the custom view
        // set below is shown.
        getActionBar().setIcon(null);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.drawer_background)));
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayUseLogoEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);//  Hide logo icon
        getActionBar().setDisplayHomeAsUpEnabled(false);


        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent, so its size comes from the FILL_PARENT ActionBar.LayoutParams
        // applied before setCustomView.
        v = inflater.inflate(R.layout.custom_title, null);
        params = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        titleTextView = v.findViewById(R.id.mytext);
        locationbtn = v.findViewById(R.id.locationbtn);
        filetrLabel = v.findViewById(R.id.filetrLabel);
        spinner = v.findViewById(R.id.distance_list);
        server_list = v.findViewById(R.id.server_list);
        custom_titlebar = v.findViewById(R.id.custom_titlebar);
        privacy_policy_button= v.findViewById(R.id.privacy_policy_button);

        // Added to the list as a header, which makes it list position 0. The click listener
        // ignores position 0 for that reason.
        View header = getLayoutInflater().inflate(
                R.layout.drawer_header_view, null);
        card_number_txt = header.findViewById(R.id.card_number_txt);

        isnewFeatureEnabled = getResources().getBoolean(R.bool.is_Signin_refresh_enabled);

        // If sPxAPI is null, the resulting exception is caught and logged, and cardNumber keeps
        // its previous value, null on first creation.
        try {
            cardNumber = AppUtil.sPxAPI.getCardNumber();
        } catch (Exception e) {
            Log.e("cardnumber", "" + e);
        }

        isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
        btn_drawerIcon = v.findViewById(R.id.drawer_icon);

        // Toggles the left drawer: closes it if it is open, otherwise opens it.
        btn_drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        titleTextView.setTypeface(null, Typeface.BOLD);

        v.setLayoutParams(params);
        getActionBar().setCustomView(v);

        // Resolves the theme's action bar height in pixels. If the attribute cannot be resolved,
        // actionBarHeight stays 0.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        getActionBar().setIcon(new ColorDrawable(Color.TRANSPARENT));
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.list_slidermenu);

        // Added before loadMenu calls setAdapter, which keeps the header as the first row of the
        // list.
        mDrawerList.addHeaderView(header);

        loadMenu();

    }

    /**
     * Sets the header text from the signed-in state, rebuilds the drawer entries from the numbered
     * arrays, attaches the click listener and adapter, and installs a new drawer toggle as the
     * drawer listener.
     */
    protected void loadMenu() {

        // With the signed-in menu disabled, the header is blanked and only "Common" entries will
        // pass the visibility check below.
        if (!isSignedInMenuEnabled) {
            card_number_txt.setText("");
            isSignedIn = false;
        } else {
            isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());
            if (isEnroll) {
                if (AppUtil.sPxAPI != null) {
                    card_number_txt.setText(AppUtil.sPxAPI.getLastRegCardnumber());
                }
            } else {
                card_number_txt.setText(cardNumber);
            }
        }

        // A fresh list on every call, so running loadMenu again replaces the entries instead of
        // appending to them.
        navDrawerItems = new ArrayList<NavDrawerItem>();
        // The count comes from a string resource. A non-numeric value throws
        // NumberFormatException, which is not caught here.
        drawerItemcount = Integer.parseInt(getString(R.string.drawermenuitem_count));

        ArrayList<String> selectedMenuList = new ArrayList<>();
        final Resources res = getResources();
        // Indexes are 1-based: a count of 3 reads drawermenuitem_1 to drawermenuitem_3. A missing
        // array gives identifier 0, and obtainTypedArray then throws NotFoundException. That
        // exception is caught per item, so only that entry is skipped.
        for (int j = 1; j <= drawerItemcount; j++) {
            try {
                String strItem = "drawermenuitem_" + j;
                menuArrayResId = res.getIdentifier(strItem, "array", getPackageName());
                typedArray = res.obtainTypedArray(menuArrayResId);

                // Every index is visited, but the loop acts only at 2 (action) and 8 (visibility).
                // An array with fewer than 9 entries can still set a title below but is never
                // added to the drawer.
                for (int k = 0; k < typedArray.length(); k++) {

                    menuItemLabel = typedArray.getString(1);

                    // Index 2 holds the action key. For the known keys, the display name at index
                    // 6 is kept as that section's title. "recharge" and "switch" also raise their
                    // flags, and the switch title is saved to preferences under "switch_title".
                    if (k == 2) {
                        if (typedArray.getString(k).equals("home")) {
                            strHomeTitle = typedArray.getString(6);
                        } else if (typedArray.getString(k).equals("editaccount")) {
                            strAccTitle = typedArray.getString(6);
                        } else if (typedArray.getString(k).equals("recharge")) {
                            rechargeEnabled = true;
                            strRechargeTitle =typedArray.getString(6);
                        } else if (typedArray.getString(k).equals("switch")) {
                            is_switch_enabled = true;
                            strSwitchTitle = typedArray.getString(6);
                            AppUtil.saveStringToPrefs(this, "switch_title", strSwitchTitle);
                        } else if (typedArray.getString(k).equals("redeemrewards")) {
                            strRewardYourselfTitle = typedArray.getString(6);
                        }else if (typedArray.getString(k).equals("myaccount")) {
                            strAccountTitle = typedArray.getString(6);
                        }else if (typedArray.getString(k).equals("location")) {
                            strLocationTitle = typedArray.getString(6);
                        }
                    }

                    // Index 8 decides visibility. "Common" entries are always added, "SignedIn"
                    // entries only when isSignedIn is true, and any other value hides the entry.
                    // The resource name goes into selectedMenuList in the same order as the item,
                    // so the adapter gets matching lists.
                    if (k == 8) {

                        if (typedArray.getString(k).equals("Common")) {
                            navDrawerItems.add(new NavDrawerItem(menuItemLabel));
                            selectedMenuList.add(strItem);
                        } else if (typedArray.getString(k).equals("SignedIn")) {

                            if (isSignedIn) {
                                selectedMenuList.add(strItem);
                                navDrawerItems.add(new NavDrawerItem(menuItemLabel));
                            }
                        }
                    }

                }
            } catch (Resources.NotFoundException e) {
                Log.e(TAG + "Resource not found exception", e.getMessage(), e);
            }
        }

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems, selectedMenuList);
        adapter.notifyDataSetChanged();
        mDrawerList.setAdapter(adapter);

        // A new toggle is built on each loadMenu call and set as the drawer listener, which
        // replaces the previous one.
        mDrawerToggle = new ActionBarDrawerToggle(this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name  /* "close drawer" description */
        ) {
            @Override
            public void onDrawerClosed(View view) {

                invalidateOptionsMenu();        // calls onPrepareOptionsMenu()
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                invalidateOptionsMenu();        // calls onPrepareOptionsMenu()
                mDrawerToggle.setDrawerIndicatorEnabled(true);
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                mDrawerToggle.setDrawerIndicatorEnabled(true);
                hideKeyboard();
                frameLayout.setTranslationX(mDrawerList.getWidth() * slideOffset);
                View actionBarView = getActionBarView();
                if (actionBarView != null) {
                    actionBarView.setTranslationX(mDrawerList.getWidth() * slideOffset);
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Aligns the indicator with the drawer's current open or closed state right after the
        // toggle is installed.
        mDrawerToggle.syncState();
    }

    /* The click listener for ListView in the navigation drawer */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        /**
         * Position 0 is the header and is ignored. A row with non-blank text1 is looked up by its
         * label and dispatched only if its position differs from currentPosition, then the drawer
         * closes. A row with blank text1 and blank text2 only closes the drawer. A blank text1
         * with non-blank text2 leaves the drawer open.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            TextView txtView = view.findViewById(android.R.id.text1);
            TextView txtView_section = view.findViewById(android.R.id.text2);

            if (position != 0) {
                if (!txtView.getText().toString().trim().equals("")) {
                    getItemValues = findMenuItemValues(txtView);
                    if (currentPosition != position) {
                        selectItem(getItemValues, position);
                    }
                    mDrawerLayout.closeDrawer(mDrawerList);
                } else if (txtView_section.getText().toString().trim().equals("")) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }
        }
    }

    /**
     * Finds the menu array whose label at index 1 equals the row text and copies indexes 2 to 7
     * into a six-element array, so element 4 is the display name used as the screen title. The
     * result is kept in a field that is not reset, so with no match the previous lookup's result
     * is returned, or null before any match.
     */
    public String[] findMenuItemValues(TextView txtView) {
        int i;
        boolean getValue = false;

        final Resources res = getResources();
        String menuLabelText = txtView.getText().toString();

        for (i = 1; i <= drawerItemcount; i++) {
            try {
                String strItem = "drawermenuitem_" + i;
                menuArrayResId1 = res.getIdentifier(strItem, "array", getPackageName());
                // As in loadMenu, a missing array throws NotFoundException, which is caught and
                // logged so the scan continues with the next index.
                typedArray1 = res.obtainTypedArray(menuArrayResId1);

                for (int k = 0; k < typedArray1.length(); k++) {
                    menuItemLabel1 = typedArray1.getString(1);
                    if (menuLabelText.equals(menuItemLabel1)) {
                        getItemValues = new String[6];
                        //It is assumed that
                        // Array value0 is the menu action
                        // Array value1 is "WebUrl"
                        // Array value2 is "BrowserType"
                        // Array value3 is "ContetType"
                        // Array value4 is "DisplayName"
                        // Array value5 is "SSO setting"
                        getItemValues[0] = typedArray1.getString(2);
                        getItemValues[1] = typedArray1.getString(3);
                        getItemValues[2] = typedArray1.getString(4);
                        getItemValues[3] = typedArray1.getString(5);
                        getItemValues[4] = typedArray1.getString(6);
                        getItemValues[5] = typedArray1.getString(7);
                        getValue = true;
                    }
                    // This leaves only the inner loop. The outer loop keeps scanning, so when
                    // several arrays share a label, the last one wins.
                    if (getValue)
                        break;
                }
            } catch (Resources.NotFoundException e) {
                Log.e(TAG + "Resource not found exception", e.getMessage(), e);
            }
        }
        return getItemValues;
    }

    /**
     * Dispatches on the action key in strItem[0]. Most branches start an activity and pass the
     * display name as the "title" extra. A null strItem only updates currentPosition, plus the
     * token refresh when enrolling.
     */
    private void selectItem(final String[] strItem, int position) {

        if (isEnroll) {
            if (AppUtil.sPxAPI != null) {
                AppUtil.sPxAPI.updateTokenInfo();
            }
        }
        // The position is recorded before dispatching. Branches below that leave the app or go to
        // sign-in set it back to -1.
        currentPosition = position;

        if (strItem != null) {

            String menuLabel = strItem[0];

            // Recomputes the signed-in state at tap time. Signed-out users go to HomeScreen,
            // signed-in users to Home, both with CLEAR_TOP so an existing instance is reused and
            // the activities above it are removed.
            if (menuLabel.equals("home")) {
                if (!isSignedInMenuEnabled) {
                    isSignedIn = false;
                } else {
                    isSignedIn = AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn();
                }
                if(!isSignedIn) {
                    if (isnewFeatureEnabled) {
                        Intent intent = new Intent(DrawerActivity.this, HomeScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", strItem[4]);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(DrawerActivity.this, HomeScreen.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", strItem[4]);
                        startActivity(intent);
                    }
                }else{

                    Intent intent = new Intent(DrawerActivity.this, Home.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", strItem[4]);
                    startActivity(intent);

                }

            } else if (menuLabel.equals("refer")) {
                Intent intent = new Intent(DrawerActivity.this, ReferFriend.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("title", strItem[4]);
                startActivity(intent);
            } else if (menuLabel.equals("messages")) {
                // Passes the signed-in username, which needs sPxAPI and its token info to be
                // present. No title extra is sent.
                startActivity(new Intent(DrawerActivity.this, Messages.class).putExtra(Messages.USERNAME, AppUtil.sPxAPI.getTokenInfo().getUsername()));
            } else if (menuLabel.equals("switch")) {
                // Sets the "addcard" preference to "true" before opening SignIn. currentPosition
                // is reset so "switch" can be chosen again later.
                AppUtil.saveStringToPrefs(getApplicationContext(), "addcard", "true");
                Intent signinIntent = new Intent(DrawerActivity.this, SignIn.class);
                signinIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                currentPosition = -1;
                startActivity(signinIntent);
            } else if (menuLabel.equals("editaccount")) {
                Intent intent = new Intent(DrawerActivity.this, EditAccount.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title", strItem[4]);
                startActivity(intent);
            } else if (menuLabel.equals("recharge")) {
                // Runs in the background. On success, rechargeAccount decides between editing the
                // account, verifying the email, or recharging.
                new RetrieveRechargeUserInformation().execute();
            } else if (menuLabel.equals("redeemrewards")) {
                Intent intent = new Intent(DrawerActivity.this, RewardYourself.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
               intent.putExtra("title", strItem[4]);
                startActivity(intent);
            } else if (menuLabel.equals("notification")) {
                Intent intent = new Intent(DrawerActivity.this, LocationSettings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("title", strItem[4]);
                startActivity(intent);
            } else if (menuLabel.equals("privacy")) {
                // Opens the URL from the menu array in whatever app handles ACTION_VIEW. The
                // position is reset because the user leaves this app.
                currentPosition = -1;
                String url = strItem[1];
                Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(privacyIntent);

            } else if (menuLabel.equals("myaccount")) {
                Intent intent = new Intent(DrawerActivity.this, Balance.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("title", strItem[4]);
                startActivity(intent);
            } else if (menuLabel.equals("locations")) {
                if(this instanceof LocationsDetails){
                    startActivity(new Intent(this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }else{
                    String location_pref = AppUtil.getStringToPrefs(this, "locations_tab");
                    if("2".equals(location_pref)){
                        startActivity(new Intent(this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }else if("3".equals(location_pref)){
                        startActivity(new Intent(this, LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }else{
                        startActivity(new Intent(this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                }
            } else if (menuLabel.contains("url")) {

                String url = strItem[1];
                String urlType = strItem[3];
                Intent intent;
                String browserType = strItem[2];
                if (strItem[5].contains("thirdpartysso")) {
                    // OloSSO opens only when validateOloUrl returns true for the given enable
                    // flag, URLs and client id.
                    boolean validate = AppUtil.validateOloUrl(this, true, getResources().getBoolean(R.bool.is_third_party_sso_enabled),
                            getResources().getString(R.string.third_party_sso_loggedin_url),
                            getResources().getString(R.string.third_party_sso_non_loggedin_url), "null",
                            getResources().getString(R.string.third_party_sso_client_id));
                    if (validate) {
                        Intent signinIntent = new Intent(DrawerActivity.this, OloSSO.class);
                        signinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        signinIntent.putExtra("title", strItem[4]);
                        startActivity(signinIntent);
                    }
                } else if (strItem[5].contains("olo")) {
                    boolean validate = AppUtil.validateOloUrl(this, true, getResources().getBoolean(R.bool.is_olo_configuration_enabled),
                            getResources().getString(R.string.olo_loggedin_url),
                            getResources().getString(R.string.olo_non_loggedin_url), getResources().getString(R.string.olo_redirect_uri),
                            getResources().getString(R.string.olo_sso_client_id));
                    // Same gate as above, but with the second set of configuration values,
                    // including a redirect URI.
                    if (validate) {
                        Intent signinIntent = new Intent(DrawerActivity.this, OloSSO.class);
                        signinIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        signinIntent.putExtra("title", strItem[4]);
                        startActivity(signinIntent);
                    }

                } else if (strItem[5].contains("ssso")) {
                    intent = new Intent(DrawerActivity.this, EmbeddedBrowserWeb.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", strItem[4]);
                    startActivity(intent);

                } else if (strItem[5].contains("msso")) {
                    intent = new Intent(DrawerActivity.this, MultiSSO.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title", strItem[4]);
                    startActivity(intent);

                } else if (browserType.contains("external")) {
                    // External URLs leave the app, so the position is reset to let this entry be
                    // chosen again.
                    currentPosition = -1;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                } else {
                    // A content type of "video" picks the video browser. Any other value uses the
                    // web browser, and both get the URL and title.
                    if (urlType.equals("video")) {
                        intent = new Intent(DrawerActivity.this, EmbeddedBrowserVideo.class);
                    } else {

                        intent = new Intent(DrawerActivity.this, EmbeddedBrowserWeb.class);
                    }
                    intent.putExtra("url", url);
                    intent.putExtra("title", strItem[4]);
                    startActivity(intent);
                }
            }
            // An enrolling instance removes itself after dispatching, whichever branch ran.
            if(isEnroll){
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle other action bar items...
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Called again after each invalidateOptionsMenu from the drawer callbacks. The result
        // comes from the default implementation.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Finds the action bar container so onDrawerSlide can move it. Below HONEYCOMB it looks the id
     * up in the app's own package, otherwise in the platform package. getIdentifier returns 0 when
     * nothing is found, which gives null here.
     */
    private View getActionBarView() {

        int resId;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            resId = getResources().getIdentifier("abs__action_bar_container", "id", getPackageName());
        } else {
            resId = Resources.getSystem().getIdentifier("action_bar_container", "id", "android");
        }
        return resId > 0 ? findViewById(resId) : null;
    }

    /**
     * Accounts with no email go to EditAccount with the "ENF" extra. A verified email opens
     * RechargeActivity. An unverified one shows a dialog that can send a verification email. A
     * null user, null fields or an unknown verification state open RechargeActivity directly.
     */
    private void rechargeAccount(UserInformation userinfo) {
        if (userinfo != null && userinfo.getFields() != null && userinfo.getFields().getEmail() == null) {
            currentPosition = -1;
            Intent emailintent = new Intent(DrawerActivity.this, EditAccount.class);
            emailintent.putExtra("ENF", "nf");
            startActivity(emailintent);
        } else {
            if (userinfo != null && userinfo.getFields() != null && userinfo.getFields().getEmailVerified() != null) {
                if (userinfo.getFields().getEmailVerified()) {
                    startActivity(new Intent(DrawerActivity.this, RechargeActivity.class));
                } else {
                    currentPosition = -1;
                    // currentPosition is reset before the dialog so the recharge row can be tapped
                    // again after either answer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                    builder.setTitle(getString(R.string.recharge_unverified_email_title));
                    builder.setMessage(getString(R.string.recharge_unverified_email_message));
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new SendVerificationEmail().execute();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(DrawerActivity.this, R.string.recharge_unverified_email_cannot_continue, Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                startActivity(new Intent(DrawerActivity.this, RechargeActivity.class));
            }
        }
    }

    /**
     * Stores the shared API object so onCreate can restore it. The object must be serializable for
     * this to work.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
    }

    /**
     * Does nothing when no view has focus, since there is then no window token to hide the
     * keyboard for.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) DrawerActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Fetches the signed-in user's information for the recharge entry. Offline, it shows a toast
     * and cancels before any network call. Otherwise a progress dialog stays up until the result
     * or cancellation arrives.
     */
    public class RetrieveRechargeUserInformation extends AsyncTask<Void, Void, Object> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(DrawerActivity.this)) {
                AppUtil.notConnectedToast(DrawerActivity.this);
                cancel(true);
            } else {
                mProgressDialog = AppUtil.showProgressDialog(DrawerActivity.this, R.string.loading_title_label, R.string.loading_title_label, this);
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

        /**
         * Returns the UserInformation, or the caught exception itself as the result object, so
         * onPostExecute can report it on the UI thread. Other exception types are not caught here.
         */
        @Override
        protected Object doInBackground(Void... params) {

            Object o = null;

            try {
                UserInformation results = null;
                if (!isCancelled()) {
                    results = AppUtil.sPxAPI.getUserInformation(DrawerActivity.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
                }
                o = results;
            } catch (IOException e) {
                o = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
            } catch (PxException e) {
                o = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
            } catch (PxInvalidTokenException e) {
                o = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground", e.getMessage(), e);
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

            // IO and API errors are shown as toasts. An invalid token is ignored. Anything else,
            // including null, is cast to UserInformation, stored, and passed to rechargeAccount,
            // which treats null as "go to recharge".
            if (result instanceof IOException) {
                Toast.makeText(DrawerActivity.this, ((IOException) result).getMessage(), Toast.LENGTH_LONG).show();
            } else if (result instanceof PxException) {
                Toast.makeText(DrawerActivity.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
            } else if (result instanceof PxInvalidTokenException) {
                // no-op
            } else {
                userInfo = (UserInformation) result;
                rechargeAccount((UserInformation) result);
            }
        }
    }

    /**
     * Loads the payment configuration for the card template that matches the selected server, and
     * re-queues itself when the result is unusable.
     */
    private class RetrievePaymentConfigurationTask extends AsyncTask<Void, Void, Object> {
        private PaymentConfig mConfig;
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(DrawerActivity.this)) {
                AppUtil.notConnectedToast(DrawerActivity.this);
                cancel(true);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(DrawerActivity.this);
                // The saved server URL is compared with the first three server_url entries, and
                // the card_template_code entry at the same index is chosen. For example, a match
                // with serverUrls[1] selects cardCode[1]. With no match, mCardTemplateCode stays
                // null.
                String server_selection_url = sharedPref.getString("server_key", DrawerActivity.this.getString(R.string.server_selection_default));
                String[] cardCode = DrawerActivity.this.getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = DrawerActivity.this.getResources().getStringArray(R.array.server_url);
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
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected Object doInBackground(Void... params) {
            Object o = null;
            try {
                // The configuration is kept on the task itself. The returned object is null on
                // success and the PxException on failure.
                mConfig = AppUtil.sPxAPI.getPaymentConfig(DrawerActivity.this, mCardTemplateCode);
            } catch (PxException e) {

                o = e;
            }
            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Errors are only logged. A null configuration, or recharge not being enabled,
            // triggers a retry. With the count at 0 and then 1, a new task is queued and the count
            // rises. At 2 the count resets to 0 and no task is queued.
            if (result instanceof Exception) {
                Log.e(TAG, ((Exception) result).toString());
            } else {
                if ((mConfig == null) || (!rechargeEnabled) ) {
                    if (mRetryCountPaymentConfiguration < 2) {
                        mQ.add(new RetrievePaymentConfigurationTask());
                        mRetryCountPaymentConfiguration++;
                    } else {
                        mRetryCountPaymentConfiguration = 0;
                    }
                }
            }
        }

    }

    /**
     * Asks the API to send a verification email for the signed-in user, with toasts before and
     * after. It cancels with a toast when offline.
     */
    private class SendVerificationEmail extends AsyncTask<Void, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(DrawerActivity.this)) {
                AppUtil.notConnectedToast(DrawerActivity.this);
                cancel(true);
            } else {
                Toast.makeText(DrawerActivity.this, R.string.recharge_notification_sending_email, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Void... thing) {
            Object o = null;

            try {
                // Any exception is returned as the result, so failures reach the UI thread as a
                // message instead of being thrown.
                o = AppUtil.sPxAPI.sendVerificationEmail(DrawerActivity.this, AppUtil.sPxAPI.getTokenInfo().getUsername());
            } catch (Exception e) {
                o = e;
            }

            return o;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null result or an empty string shows nothing. An exception shows its message. A
            // non-empty string is taken as the address the email went to.
            if (result != null) {

                if (result instanceof Exception) {
                    Exception e = (Exception) result;
                    Toast.makeText(DrawerActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } else if (result instanceof String) {
                    if (!((String) result).equals("")) {
                        String email = (String) result;
                        // The prefix is trimmed and joined to the address with exactly one space.
                        Toast.makeText(DrawerActivity.this, getString(R.string.recharge_unverified_email_sent_email_prefix).trim() + " " + email, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
    }


}
