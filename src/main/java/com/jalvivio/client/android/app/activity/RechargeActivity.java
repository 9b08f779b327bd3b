/*
 * Lets a user add money to a stored-value balance, either with the card already saved on the
 * account or with a new card plus billing address. setupUI inflates the screen, wires the amount
 * buttons, the typed-amount fields, the spinners and swipe handling, then starts background tasks
 * that load the saved card, the account information (which then loads the recharge history) and
 * the accepted card types. Every amount control writes into the shared mAmount string, which both
 * submit paths read. gatherInput or gatherSavedCardInput fill payment objects that
 * RechargeAccountTask or SavedRechargeAccount send through AppUtil.sPxAPI. mTask is checked before
 * either recharge task starts and is cleared by the tasks' result and cancel handlers.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.Balance;
import com.jalvivio.client.android.api.CardTypeEntry;
import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.SavedCreditCardPaymentMethod;
import com.jalvivio.client.android.api.SavedCreditCardResponsePaymentMethod;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements SimpleGestureListener so that the detector built in setupUI can call onSwipe and
 * onDoubleTap here. dispatchTouchEvent feeds that detector every touch the activity receives.
 */
public class RechargeActivity extends DrawerActivity implements SimpleGestureFilter.SimpleGestureListener {

    private static final String     TAG = RechargeActivity.class.getSimpleName();

    /**
     * Bundle keys used by onSaveInstanceState. They are written only while mTask is non-null, and
     * onCreate reads back only the API object stored under IntentExtraKeys.PXCONTEXT_EXTRA.
     */
    private static final String     TASK = "task";
    private static final String     USERFIELDS = "userfields";
    private static final String     ACCOUNTFIELDS = "accountfields";
    private static final String     AMOUNT = "amount";
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). RetrieveAccountInformation compares
     * the age of sCheckAccountInformation against it.
     */
    private static final long       TEN_MINUTES = 600000L;


    /**
     * Rebuilt from the form on every tap of the new-card submit button by gatherInput, then read
     * on the background thread by RechargeAccountTask and written into the saved state.
     */
    private CreditCardPaymentMethod mPayment;
    private Address2                mAddress;
    /**
     * The selected amount as text, shared by all amount controls. The preset buttons store their
     * label text, and the two typed-amount fields store their trimmed text. Both recharge tasks
     * parse it with Double.valueOf, and text that does not parse comes back as a
     * NumberFormatException shown in a toast.
     */
    private String                  mAmount;
    private Button                  recharge_submit_button;
    private Button                  quick_pay_button;
    /**
     * Holds the running recharge task. The submit and quick-pay buttons only start a new task
     * while this is null.
     */
    private AsyncTask<?, ?, ?>      mTask;
    /**
     * Static, so it is shared by every instance of this activity. When it is set,
     * RetrieveAccountInformation cancels itself if fewer than ten minutes have passed since this
     * time.
     */
    private static Calendar         sCheckAccountInformation;
    private AccountInformation		mAccInfo;
    /**
     * Defaults used until the country and state spinners report a selection. Their listeners then
     * overwrite them with the array entry at the chosen position.
     */
    private String                  mCountry = "US";
    private String                  mState = "AL";
    private EditText                card_holder_name;
    private EditText                card_number;
    private EditText                card_cvv;
    private EditText                amount_recharge_edittext1;
    private EditText                others_option;
    private EditText				et_billing;
    /**
     * The month is 1-based and is derived from the month spinner's position. setupUI resets the
     * year to the current calendar year, which matches the year spinner's first entry.
     */
    private int                     expiration_month = 1;
    private int                     expiration_year = 2013;
    /**
     * Null until CreditCardTypes finishes. gatherInput reads the card-type spinner's selection
     * only when this is non-null.
     */
    private	List<CardTypeEntry>     cardTypes = null;
    /**
     * Set from the SavedcardDetailsTask result. gatherSavedCardInput copies its last four digits
     * and saved-card code into sPayment for a quick-pay recharge.
     */
    private SavedCreditCardResponsePaymentMethod    saveinfo=null;
    CheckBox                        save_card_checkbox;
    private ImageView               delete_card;
    RelativeLayout.LayoutParams 	bottombar_layoutparams;
    private RelativeLayout          layout_submit_cc;
    LinearLayout                    layout_lasttransaction;
    private TextView                tv_no_savecard;
    private TextView                tv_lastfourdigits;
    TextView                        last_transaction_text;
    String                          cardtype;
    String                          show_total_balance;
    String                          total_balance_str;
    String                          cardlastdigit;
    String                          savecardcode;
    String                          thershold;
    String                          cardvalue;
    /**
     * The saved-card payment built by gatherSavedCardInput and sent by SavedRechargeAccount.
     */
    private SavedCreditCardPaymentMethod   sPayment;
    boolean saveCard;
    String lastfour;
    boolean s_card = true;
    PaymentConfig info_PaymentConfig = null;

    private boolean is_recharge_background_image_required = false;
    /**
     * onSwipe sets both flags to false when the new-card form is revealed. onBackPressed branches
     * on device_back.
     */
    boolean app_back = true;
    boolean device_back = true;

    int visible = 0;
    Boolean keyboard = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a shared flag in AppUtil. onBackPressed puts it back to 0 when the user leaves from
        // the saved-card view.
        AppUtil.PREF = 2;

        // Restores the API object only if onSaveInstanceState stored it, which happens only while
        // a recharge task was pending.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        setupUI();
    }

    @SuppressLint("ResourceAsColor")
    private void setupUI() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated without a parent and then attached to frameLayout at index 0,
        // which places it before any existing children of that container.
        View view = inflater.inflate(R.layout.recharge_activity, null, false);

        RelativeLayout layout_mainmenu = (RelativeLayout) view.findViewById(R.id.title);
        layout_mainmenu.setVisibility(View.GONE);

        // titleTextView and strRechargeTitle are not declared in this class; the inherited header
        // shows the recharge title in place of the hidden title bar in this layout.
        titleTextView.setText(strRechargeTitle);

        // Hides the bottom menu (scroll view for main menu)
        LinearLayout layout_menulist = (LinearLayout) view.findViewById(R.id.bottombar);
        layout_menulist.setVisibility(View.GONE);

        frameLayout.addView(view, 0);


        // The lookups from here on use the activity's findViewById. They only find views from the
        // inflated layout because the layout was added to the window's hierarchy on the line
        // above.
        TextView total_balance1 = (TextView) RechargeActivity.this.findViewById(R.id.total_balance1);
        total_balance1.setVisibility(View.VISIBLE);

        Resources res =getResources();
        // fileExist and img are used at the end of setupUI to apply an optional shared background
        // to both pay buttons.
        Boolean fileExist = true;
        Drawable img = null;

        et_billing = (EditText)findViewById(R.id.billing_address_edittext );
        delete_card =(ImageView)findViewById(R.id.delete_card);
        layout_submit_cc =(RelativeLayout) findViewById(R.id.layout_submit_cc);
        others_option =(EditText)findViewById(R.id.dollar_amount_other);
        card_holder_name = (EditText)findViewById(R.id.cardholder_name_edittext );
        card_number =(EditText)findViewById(R.id.credit_card_number_edittext);
        card_cvv =(EditText)findViewById(R.id.cvv_edittext );
        RelativeLayout layout_view =(RelativeLayout)findViewById(R.id.innerrelativelayout);
        LinearLayout layout_bottmenu = (LinearLayout)findViewById(R.id.bottombar);
        last_transaction_text = (TextView)findViewById(R.id.last_transaction_empty);

        //recharge dynamic section

        //this code is used to display the keyboard when touches the edittext box.
        card_holder_name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                card_holder_name.setFocusableInTouchMode(true);
                return false;
            }
        });

        card_number.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                card_number.setFocusableInTouchMode(true);
                return false;
            }
        });

        card_cvv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                card_cvv.setFocusableInTouchMode(true);
                return false;
            }
        });

        // The saved-card flow starts with the quick-pay button, the amount row and the new-card
        // submit area hidden. A tap on the masked card number or a downward swipe shows them.
        quick_pay_button = (Button) findViewById(R.id.quick_pay);

        tv_lastfourdigits = (TextView)findViewById(R.id.save_cc);
        recharge_submit_button = (Button) findViewById(R.id.recharge_submit_button);
        save_card_checkbox =(CheckBox)findViewById(R.id.save_card_checkbox);

        // A boolean resource chooses between a full-page background drawable and a plain
        // background colour.
        is_recharge_background_image_required = getResources().getBoolean(R.bool.is_recharge_background_image_required);

        layout_submit_cc.setVisibility(View.GONE);
        quick_pay_button.setVisibility(View.GONE);

        LinearLayout dollar_layout = (LinearLayout)findViewById(R.id.dollar_layout);
        dollar_layout.setVisibility(View.GONE);

        RelativeLayout recharge_page = (RelativeLayout)findViewById(R.id.main_layout);

        if (is_recharge_background_image_required) {
            // if a configuration requires a full page background image, use the drawable named background.
            recharge_page.setBackgroundResource(R.drawable.background);
        } else {
            // no background image is desired, just set a background color
            recharge_page.setBackgroundColor(getResources().getColor(R.color.recharge_background));
        }

        // Tapping the masked saved-card number flips the preset amount row, the delete icon and
        // the quick-pay button together. For example, after the saved card loads, the row and
        // quick-pay button are hidden and the icon is visible, so the first tap shows the row and
        // button and hides the icon, and a second tap reverses that. mAmount is cleared so that an
        // earlier selection is not reused.
        tv_lastfourdigits.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(others_option.getWindowToken(),0);
                mAmount ="";

                LinearLayout dollar_layout = (LinearLayout)findViewById(R.id.dollar_layout);
                others_option.setTypeface(Typeface.DEFAULT);
                others_option.setCursorVisible(false);
                if(dollar_layout.getVisibility()==View.VISIBLE){
                    dollar_layout.setVisibility(View.GONE);
                }
                else {
                    dollar_layout.setVisibility(View.VISIBLE);
                }

                if(delete_card.getVisibility() == View.VISIBLE){
                    delete_card.setVisibility(View.INVISIBLE);
                }else {
                    delete_card.setVisibility(View.VISIBLE);
                }

                if(quick_pay_button.getVisibility() == View.VISIBLE){
                    quick_pay_button.setVisibility(View.GONE);
                }

                else {
                    quick_pay_button.setVisibility(View.VISIBLE);
                }
            }
        });

        amount_recharge_edittext1 = (EditText) findViewById(R.id.dollar_amount_other_cc);

        // Deletion runs only after the user confirms. DeleteSavedCard is not stored in mTask, so
        // it does not block the recharge buttons.
        delete_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(RechargeActivity.this);

                alertDialog.setTitle(R.string.delete_confirm_title);
                alertDialog.setMessage(R.string.delete_confirm_label);

                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        new DeleteSavedCard().execute();
                    }
                });

                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

            }
        });


        // The detector receives every touch through dispatchTouchEvent and reports swipes to
        // onSwipe.
        detector = new SimpleGestureFilter(this,this);

        // Each of these tasks shows its own modal progress dialog. With AsyncTask's default serial
        // executor they run one after another on a single background thread, in the order they are
        // started here.
        new SavedcardDetailsTask().execute();

        new RetrieveAccountInformation().execute();

        // Buttons with the _cc suffix belong to the new-card form and pair with
        // amount_recharge_edittext1. The unsuffixed buttons belong to the saved-card quick-pay row
        // and pair with others_option.
        final Button btn_ten = (Button) findViewById(R.id.dollar_amount_1_cc);
        final Button btn_twenty = (Button) findViewById(R.id.dollar_amount_2_cc);
        final Button btn_twenty_five = (Button) findViewById(R.id.dollar_amount_3_cc);
        final Button btn_fifty = (Button) findViewById(R.id.dollar_amount_4_cc);

        final Button btn_ten1 = (Button) findViewById(R.id.dollar_amount_1);
        final Button btn_twenty1 = (Button) findViewById(R.id.dollar_amount_2);
        final Button btn_twenty_five1 = (Button) findViewById(R.id.dollar_amount_3);
        final Button btn_fifty1 = (Button) findViewById(R.id.dollar_amount_4);

        // Tapping the typed-amount field in the quick-pay row clears mAmount, so nothing counts as
        // selected until digits are typed. It also restores all four preset labels to plain,
        // un-underlined text.
        others_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                others_option.setCursorVisible(true);
                mAmount="";
                others_option.requestFocusFromTouch();

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten1.setText(content);
                btn_ten1.setTypeface(Typeface.DEFAULT);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty1.setText(content1);
                btn_twenty1.setTypeface(Typeface.DEFAULT);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five1.setText(content2);
                btn_twenty_five1.setTypeface(Typeface.DEFAULT);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty1.setText(content3);
                btn_fifty1.setTypeface(Typeface.DEFAULT);


            }
        });

        // onTextChanged copies the text into mAmount even when it is empty, while afterTextChanged
        // copies it only when it is non-empty. Because onTextChanged runs first, clearing the
        // field still leaves mAmount as "". This is why each preset button clears the field before
        // it assigns its own label to mAmount.
        others_option.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (others_option.getText().toString().trim().length() > 0) {
                    mAmount = others_option.getText().toString().trim();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                others_option.setTypeface(Typeface.DEFAULT_BOLD);
                mAmount = others_option.getText().toString().trim();


            }
        });

        // Gaining focus only un-highlights the preset buttons. Losing focus commits the trimmed
        // text to mAmount and redisplays it underlined and bold as the active choice. That setText
        // call fires the watcher again, which stores the same trimmed value.
        others_option.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {

                    others_option.requestFocusFromTouch();
                    SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                    btn_ten1.setText(content);
                    btn_ten1.setTypeface(Typeface.DEFAULT);

                    SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                    btn_twenty1.setText(content1);
                    btn_twenty1.setTypeface(Typeface.DEFAULT);

                    SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                    btn_twenty_five1.setText(content2);
                    btn_twenty_five1.setTypeface(Typeface.DEFAULT);

                    SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                    btn_fifty1.setText(content3);
                    btn_fifty1.setTypeface(Typeface.DEFAULT);
                }
                else {

                    // The new-card field's loss-of-focus branch commits only non-empty text, but
                    // this field commits whatever it holds, including "".
                    mAmount=others_option.getText().toString().trim();


                    SpannableString content = new SpannableString(mAmount);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    others_option.setText(content);
                    others_option.setTypeface(Typeface.DEFAULT_BOLD);
                    SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                    btn_ten1.setText(content1);
                    btn_ten1.setTypeface(Typeface.DEFAULT);

                    SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                    btn_twenty1.setText(content2);
                    btn_twenty1.setTypeface(Typeface.DEFAULT);

                    SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                    btn_twenty_five1.setText(content3);
                    btn_twenty_five1.setTypeface(Typeface.DEFAULT);

                    SpannableString content4 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                    btn_fifty1.setText(content4);
                    btn_fifty1.setTypeface(Typeface.DEFAULT);

                }
            }
        });

        // On every keystroke in the new-card amount field, all four new-card presets are reset to
        // plain labels, so a typed amount and a highlighted preset are never shown together.
        amount_recharge_edittext1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if (amount_recharge_edittext1.getText().toString().trim().length() > 0) {
                    mAmount = amount_recharge_edittext1.getText().toString().trim();
                }



            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                amount_recharge_edittext1.setTypeface(Typeface.DEFAULT_BOLD);

                SpannableString doll_ten = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten.setText(doll_ten);
                btn_ten.setTypeface(Typeface.DEFAULT);

                SpannableString doll_twenty = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty.setText(doll_twenty);
                btn_twenty.setTypeface(Typeface.DEFAULT);

                SpannableString doll_twenty_five = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five.setText(doll_twenty_five);
                btn_twenty_five.setTypeface(Typeface.DEFAULT);

                SpannableString doll_fifty = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty.setText(doll_fifty);
                btn_fifty.setTypeface(Typeface.DEFAULT);

                mAmount = amount_recharge_edittext1.getText().toString().trim();
            }
        });


        // When the field gains focus, the keyboard is requested and focus and cursor are
        // re-enabled, since a preset tap leaves the cursor hidden. When it loses focus while
        // holding text, that text becomes mAmount and the presets are un-highlighted.
        amount_recharge_edittext1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInputFromInputMethod(amount_recharge_edittext1.getWindowToken(), 0);

                    amount_recharge_edittext1.setFocusableInTouchMode(true);
                    amount_recharge_edittext1.setFocusable(true);
                    amount_recharge_edittext1.setCursorVisible(true);

                    SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                    btn_ten.setText(content);
                    btn_ten.setTypeface(Typeface.DEFAULT);

                    SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                    btn_twenty.setText(content1);
                    btn_twenty.setTypeface(Typeface.DEFAULT);

                    SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                    btn_twenty_five.setText(content2);
                    btn_twenty_five.setTypeface(Typeface.DEFAULT);

                    SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                    btn_fifty.setText(content3);
                    btn_fifty.setTypeface(Typeface.DEFAULT);

                }
                else {

                    if (!amount_recharge_edittext1.getText().toString().trim().equals("")) {

                        mAmount=amount_recharge_edittext1.getText().toString().trim();

                        amount_recharge_edittext1.setTypeface(Typeface.DEFAULT_BOLD);
                        SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                        btn_ten.setText(content);
                        btn_ten.setTypeface(Typeface.DEFAULT);

                        SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                        btn_twenty.setText(content1);
                        btn_twenty.setTypeface(Typeface.DEFAULT);

                        SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                        btn_twenty_five.setText(content2);
                        btn_twenty_five.setTypeface(Typeface.DEFAULT);

                        SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                        btn_fifty.setText(content3);
                        btn_fifty.setTypeface(Typeface.DEFAULT);

                    }
                }
            }
        });

        // Each new-card preset follows the same order. request_focus moves focus to the billing
        // address, so the amount field's loss-of-focus handler may first store its typed text.
        // Clearing the field then sets mAmount to "" through the watcher. The button's label is
        // assigned last, so it wins.
        btn_ten.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                request_focus();
                amount_recharge_edittext1.setText("");
                // Turning focusability off and back on drops any focus the amount field still
                // holds, without leaving it unfocusable for the next tap.
                amount_recharge_edittext1.setFocusableInTouchMode(false);
                amount_recharge_edittext1.setFocusable(false);
                amount_recharge_edittext1.setFocusableInTouchMode(true);
                amount_recharge_edittext1.setFocusable(true);

                amount_recharge_edittext1.setCursorVisible(false);


                mAmount=btn_ten.getText().toString();
                btn_ten.setTypeface(Typeface.DEFAULT_BOLD);

                btn_twenty_five.setTypeface(Typeface.DEFAULT);
                btn_twenty.setTypeface(Typeface.DEFAULT);
                btn_fifty.setTypeface(Typeface.DEFAULT);

                // Labels are rebuilt from the string resources on every tap. Only the chosen
                // preset gets an UnderlineSpan across its whole length, which also removes the
                // underline from the one chosen before.
                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_ten.setText(content);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty.setText(content3);

                // The typed-amount field goes back to normal weight because a preset, not typed
                // text, is now the active amount.
                amount_recharge_edittext1.setTypeface(Typeface.DEFAULT);

            }
        });

        btn_twenty.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                request_focus();

                amount_recharge_edittext1.setText("");

                amount_recharge_edittext1.setFocusableInTouchMode(false);
                amount_recharge_edittext1.setFocusable(false);
                amount_recharge_edittext1.setFocusableInTouchMode(true);
                amount_recharge_edittext1.setFocusable(true);
                amount_recharge_edittext1.setCursorVisible(false);

                btn_ten.setTypeface(Typeface.DEFAULT);
                btn_twenty.setTypeface(Typeface.DEFAULT_BOLD);

                mAmount = btn_twenty.getText().toString();

                btn_fifty.setTypeface(Typeface.DEFAULT);
                btn_twenty_five.setTypeface(Typeface.DEFAULT);

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_twenty.setText(content);


                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty.setText(content3);

                amount_recharge_edittext1.setTypeface(Typeface.DEFAULT);

            }
        });

        btn_twenty_five.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                request_focus();

                amount_recharge_edittext1.setText("");

                amount_recharge_edittext1.setFocusableInTouchMode(false);
                amount_recharge_edittext1.setFocusable(false);
                amount_recharge_edittext1.setFocusableInTouchMode(true);
                amount_recharge_edittext1.setFocusable(true);

                amount_recharge_edittext1.setCursorVisible(false);

                btn_twenty_five.setTypeface(Typeface.DEFAULT_BOLD);

                btn_twenty.setTypeface(Typeface.DEFAULT);
                btn_ten.setTypeface(Typeface.DEFAULT);
                btn_fifty.setTypeface(Typeface.DEFAULT);

                mAmount = btn_twenty_five.getText().toString();

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_twenty_five.setText(content);


                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty.setText(content3);

                amount_recharge_edittext1.setTypeface(Typeface.DEFAULT);

            }
        });

        btn_fifty.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                request_focus();

                amount_recharge_edittext1.setText("");

                amount_recharge_edittext1.setFocusableInTouchMode(false);
                amount_recharge_edittext1.setFocusable(false);

                amount_recharge_edittext1.setFocusableInTouchMode(true);
                amount_recharge_edittext1.setFocusable(true);

                amount_recharge_edittext1.setCursorVisible(false);


                btn_fifty.setTypeface(Typeface.DEFAULT_BOLD);

                btn_ten.setTypeface(Typeface.DEFAULT);

                btn_twenty.setTypeface(Typeface.DEFAULT);
                btn_twenty_five.setTypeface(Typeface.DEFAULT);

                mAmount = btn_fifty.getText().toString();

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_fifty.setText(content);


                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five.setText(content3);


                amount_recharge_edittext1.setTypeface(Typeface.DEFAULT);

            }
        });
        //recharge static section

        btn_ten1.setOnClickListener(new View.OnClickListener() {
            // The quick-pay presets hide the keyboard directly instead of moving focus. Clearing
            // others_option first matters for the same reason as in the new-card presets: its
            // watcher would otherwise overwrite mAmount with "".
            @Override
            public void onClick(View arg0) {
                others_option.setText("");
                others_option.setCursorVisible(false);

                mAmount=btn_ten1.getText().toString();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(others_option.getWindowToken(), 0);

                btn_ten1.setTypeface(Typeface.DEFAULT_BOLD);

                btn_twenty_five1.setTypeface(Typeface.DEFAULT);
                btn_twenty1.setTypeface(Typeface.DEFAULT);
                btn_fifty1.setTypeface(Typeface.DEFAULT);

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_ten1.setText(content);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty1.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five1.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty1.setText(content3);

                // content is a new local SpannableString, and the only span placed on it is the
                // UnderlineSpan. others_option is not one of its spans, so this call leaves
                // content unchanged.
                content.removeSpan(others_option);

                others_option.setTypeface(Typeface.DEFAULT);
            }
        });

        btn_twenty1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                others_option.setText("");
                others_option.setCursorVisible(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(others_option.getWindowToken(), 0);

                btn_ten1.setTypeface(Typeface.DEFAULT);
                btn_twenty1.setTypeface(Typeface.DEFAULT_BOLD);
                btn_fifty1.setTypeface(Typeface.DEFAULT);
                btn_twenty_five1.setTypeface(Typeface.DEFAULT);

                mAmount = btn_twenty1.getText().toString();

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_twenty1.setText(content);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten1.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five1.setText(content2);


                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty1.setText(content3);

                content.removeSpan(others_option);

                others_option.setTypeface(Typeface.DEFAULT);
            }
        });

        btn_twenty_five1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                others_option.setText("");
                others_option.setCursorVisible(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(others_option.getWindowToken(), 0);

                btn_twenty_five1.setTypeface(Typeface.DEFAULT_BOLD);
                btn_twenty1.setTypeface(Typeface.DEFAULT);
                btn_ten1.setTypeface(Typeface.DEFAULT);
                btn_fifty1.setTypeface(Typeface.DEFAULT);

                mAmount = btn_twenty_five1.getText().toString();

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_twenty_five1.setText(content);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                btn_ten1.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty1.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                btn_fifty1.setText(content3);

                content.removeSpan(others_option);

                others_option.setTypeface(Typeface.DEFAULT);
            }
        });

        btn_fifty1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                others_option.setText("");
                others_option.setCursorVisible(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(others_option.getWindowToken(), 0);

                btn_fifty1.setTypeface(Typeface.DEFAULT_BOLD);

                btn_ten1.setTypeface(Typeface.DEFAULT);
                btn_twenty1.setTypeface(Typeface.DEFAULT);
                btn_twenty_five1.setTypeface(Typeface.DEFAULT);

                SpannableString content = new SpannableString(getResources().getString(R.string.dollar_amount_4));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                btn_fifty1.setText(content);

                SpannableString content1 = new SpannableString(getResources().getString(R.string.dollar_amount_1));
                // Reading btn_fifty1 after setText still gives the same characters, because the
                // underline changes only styling, not the text.
                mAmount = btn_fifty1.getText().toString();
                btn_ten1.setText(content1);

                SpannableString content2 = new SpannableString(getResources().getString(R.string.dollar_amount_3));
                btn_twenty_five1.setText(content2);

                SpannableString content3 = new SpannableString(getResources().getString(R.string.dollar_amount_2));
                btn_twenty1.setText(content3);

                content.removeSpan(others_option);

                others_option.setTypeface(Typeface.DEFAULT);

            }
        });

        // The new-card submit button collects and validates the form, and shows the missing-field
        // toast when any required value is empty. The mTask check drops extra taps while a
        // recharge task is still pending.
        Button btn = (Button) findViewById(R.id.recharge_submit_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean dataReady = gatherInput();
				
				if (!dataReady) {
					Toast.makeText(RechargeActivity.this, R.string.recharge_missing_field_error, Toast.LENGTH_LONG).show();
				} else {
                    if(mTask == null)
					mTask = new RechargeAccountTask().execute();
				}
				
			}
		});

        // With no amount chosen, quick pay only shows a prompt dialog. The second test is the
        // exact complement of the first, so exactly one of the two branches runs on each tap.
        Button btn1 = (Button) findViewById(R.id.quick_pay);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            if(mAmount == null || mAmount.equals("")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RechargeActivity.this);

                alertDialogBuilder.setTitle(getResources().getString(R.string.select_amount_dialog_label));

                alertDialogBuilder
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            if(mAmount != null && !mAmount.equals("")) {

                boolean dataReady = gatherSavedCardInput();

                if (!dataReady) {
                    Toast.makeText(RechargeActivity.this, R.string.recharge_missing_field_error, Toast.LENGTH_LONG).show();
                } else {
                    if (mTask == null)
                        mTask = new SavedRechargeAccount().execute();
                }
            }
            }
        });

        // The month list comes from a string-array resource. Only the selected position is used,
        // so the array is assumed to hold twelve months in calendar order.
        Spinner spinner = (Spinner) findViewById(R.id.expiration_month_spinner);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.months_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Positions are 0-based, so position 0 becomes month 1 and position 11 becomes
                // month 12.
                expiration_month = position + 1;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        Spinner spinner1 = (Spinner) findViewById(R.id.expiration_year_spinner);

        ArrayList<String> years = new ArrayList<>();



        // For a current year Y the list holds ten entries, Y through Y+9. Selecting position 3
        // parses the string at that position, so expiration_year becomes Y+3.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        expiration_year = thisYear;

        for (int i = thisYear; i <= (thisYear+9); i++) {

            years.add(Integer.toString(i));

        }

        ArrayAdapter<String> adapters = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, years);
        // spinYear and spinner1 are found by the same id, so they are the same spinner. The
        // adapter is set through one reference and the listener through the other.
        Spinner spinYear = (Spinner) findViewById(R.id.expiration_year_spinner);
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYear.setAdapter(adapters);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                String selectedYear = parent.getItemAtPosition(position).toString();

                expiration_year = Integer.parseInt(selectedYear);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });



        // Loads the accepted card types. The card-type spinner is filled only after the server
        // replies; until then gatherInput leaves the card type unset.
        new CreditCardTypes().execute();

        Spinner spinner2 = (Spinner) findViewById(R.id.state_spinner);
        // Create an ArrayAdapter using the string array and a default spinner
        // layout
        adapter = ArrayAdapter.createFromResource(this,
                R.array.stateProvince_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner2.setAdapter(adapter);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The listener indexes the same array resource the adapter was built from, so each
                // position maps to the code displayed at that position.
                mState = getResources().getStringArray(R.array.stateProvince_array)[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        Spinner spinner3 = (Spinner) findViewById(R.id.country_spinner);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.country_array,
                android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner3.setAdapter(adapter);

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                mCountry = getResources().getStringArray(R.array.country_array)[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

		try{
	        // getIdentifier returns 0 when no drawable with this name exists, and getDrawable(0)
	        // then throws NotFoundException. In that case both buttons keep their layout
	        // backgrounds.
	        img = res.getDrawable(res.getIdentifier("generic_button_image", "drawable", getPackageName()));
		}
		catch(Resources.NotFoundException e) {
			fileExist = false;
		}

        if(fileExist) {
            recharge_submit_button.setBackgroundDrawable(img);
            quick_pay_button.setBackgroundDrawable(img);
        }

    }
    //Display Card Balance
    private void addBalance(Balance balance) {

        // A null balance leaves the display unchanged. total_balance_str keeps the formatted text
        // so that onSwipe can copy it into the new-card form's balance view.
        if(balance != null) {

            TextView total_balance = (TextView) RechargeActivity.this.findViewById(R.id.total_balance1);
            total_balance_str = getResources().getString(R.string.dollar_sign) + balance.getBalance().toString();
            total_balance.setText(getResources().getString(R.string.dollar_sign) + balance.getBalance().toString());
        }
    }
    /**
     * Fetches the account information on the background thread and shows the stored-value balance.
     * It checks the account status for terminated or suspended accounts, and on success starts
     * GetRechargeHistoryInfo, so the history loads only after the account information arrives.
     */
    private class RetrieveAccountInformation extends AsyncTask<Void, Void, Object> {

        private ProgressDialog mProgressDialog;
        private String accountStatus;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With no connection the task cancels itself before any dialog is created. That is why
            // onCancelled null-checks mProgressDialog.
            if (!AppUtil.isConnected(RechargeActivity.this)) {

                AppUtil.notConnectedToast(RechargeActivity.this);
                cancel(true);

            } else {

                if (sCheckAccountInformation != null) {

                    Calendar rightNow = Calendar.getInstance();

                    // Example: if the last check was five minutes ago, the difference is 300000
                    // ms, which is less than 600000, so the task is cancelled. The dialog shown
                    // below is then dismissed by onCancelled, because cancelled tasks get
                    // onCancelled instead of onPostExecute.
                    if (rightNow.getTimeInMillis() - sCheckAccountInformation.getTimeInMillis() < TEN_MINUTES) {
                        cancel(true);
                    }

                }

                mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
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
        protected Object doInBackground(Void... params) {
            AccountInformation results = null;
            try {

                // A task cancelled in onPreExecute still reaches doInBackground. This check skips
                // the network call in that case, leaving results null.
                if (!isCancelled()) {
                    results = AppUtil.sPxAPI.getAccountInformation(RechargeActivity.this);
                }

            } catch (IOException | PxException | PxInvalidTokenException e) {
                // Exceptions are returned as the result so that onPostExecute, on the UI thread,
                // can branch on their type and show messages. The finally block still runs before
                // the exception is handed back.
                return e;
            } finally {
                // Read on this thread: the next queued task's request would replace the last reply.
                accountStatus = AppUtil.sPxAPI.returnAccountStatus();
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String stringvalue="";
            // The status text is split on commas, and each piece keeps what follows its first
            // colon, with double quotes removed. For text shaped like a:"X",b:"Y",c:"Z", the
            // status is X. stringvalue becomes Y when X is INVALID_STATUS and Z when X is SUCCESS,
            // ignoring case. Any other status leaves stringvalue as the "" literal assigned above.
            String returnvalue = accountStatus;

            String status =returnvalue.split(",")[0].split(":")[1].replace("\"", "");

            if(status.toUpperCase().equals("INVALID_STATUS"))
            {
                stringvalue = returnvalue.split(",")[1].split(":")[1].replace("\"","");
            }
            else if(status.toUpperCase().equals("SUCCESS"))
            {
                stringvalue = returnvalue.split(",")[2].split(":")[1].replace("\"", "");
            }

            if (result instanceof IOException) {

                Toast.makeText(RechargeActivity.this, ((IOException) result)
                        .getMessage(), Toast.LENGTH_LONG).show();
                mTask = null;

            } else if (result instanceof PxException) {
                // The comparison is by reference, so it is true only when stringvalue was replaced
                // by one of the split results above, that is, when the status was INVALID_STATUS
                // or SUCCESS.
                if(stringvalue !="" )
                {
                    if(stringvalue.toUpperCase().equals("TERMINATED"))
                    {
                        Toast.makeText(RechargeActivity.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    }
                    else if(stringvalue.toUpperCase().equals("SUSPENDED")){
                        Toast.makeText(RechargeActivity.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();

                    }

                    else
                    {
                        // A status detail other than terminated or suspended falls back to the
                        // exception's own message.
                        Toast.makeText(RechargeActivity.this, ((PxException) result).getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

                mTask = null;

            } else if (result instanceof PxInvalidTokenException) {

                // An invalid-token result only clears mTask, and no message is shown from this
                // screen.
                mTask = null;

            } else {
                //To check Account Status
                if(stringvalue !="" )
                {
                    if(stringvalue.toUpperCase().equals("TERMINATED"))
                    {
                        Toast.makeText(RechargeActivity.this, "Your account has been terminated", Toast.LENGTH_SHORT).show();
                    }
                    else if(stringvalue.toUpperCase().equals("SUSPENDED"))
                    {
                        Toast.makeText(RechargeActivity.this, "Your account has been suspended", Toast.LENGTH_SHORT).show();
                    }
                }

                // The successful branch first warns about terminated or suspended accounts, but it
                // still shows the balance and loads the history. fillData skips the balance when
                // the API returned null.
                mAccInfo = (AccountInformation) result;

                fillData(mAccInfo);

                new GetRechargeHistoryInfo().execute();

            }

        }

        private void fillData(AccountInformation acctInfo) {

            if (acctInfo != null){
                addBalance(acctInfo.getStoredValueBalance());

            }

        }

    }

    /**
     * Sends a new-card recharge built from mAmount, mPayment and mAddress. It reports server
     * validation errors, one field at a time, as readable toasts, and on success offers to reload
     * the screen.
     */
    private class RechargeAccountTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog 			mProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(RechargeActivity.this)) {

                AppUtil.notConnectedToast(RechargeActivity.this);
                cancel(true);

            }
            else {

                mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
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
        protected Object doInBackground(Void... arg0) {

            JSONObject response = null;
            try {

                if (!isCancelled()) {
                    // mAmount is parsed here on the background thread. Text such as "abc" throws
                    // NumberFormatException, which is caught and shown as a toast by
                    // onPostExecute.
                    response = AppUtil.sPxAPI.recharge(RechargeActivity.this, Double.valueOf(mAmount), mPayment, mAddress);
                }

            } catch (PxInvalidInputsException | NumberFormatException | PxException e) {
                return e;

            }
            return response;

        }

        @Override
        protected void onPostExecute(Object result){
            super.onPostExecute(result);

            // A task cancelled for lack of connection gets onCancelled instead of this method, and
            // this check adds a second guard against that case.
            if (!isCancelled()) {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (result instanceof PxInvalidInputsException) {

                    PxInvalidInputsException e = (PxInvalidInputsException) result;

                    Map<String, List<String>> errorMap = e.getErrorsByField();

                    // Only the first field whose error list is non-empty is reported, because the
                    // loop breaks after one toast. The order depends on the map's key iteration.
                    for (String key : errorMap.keySet()) { // map fields for validation

                        List<String> values = errorMap.get(key);

                        if (values.size() < 1)
                            continue;

                        // The field name is the last path segment of the error key. For example,
                        // "payment/cardNumber" gives "cardNumber". A key made only of slashes
                        // splits into an empty array, and then the whole key is used.
                        String[] keySplit = key.split("/");
                        String fieldName;
                        if (keySplit.length != 0) {
                            fieldName = keySplit[keySplit.length - 1];
                        } else {
                            fieldName = key;
                        }

                        String firstFieldError = values.get(0);

                        if (fieldName.length() > 0) {

                            // The first character is upper-cased and a space is inserted before
                            // each later capital letter, so "cardNumber" becomes "Card Number"
                            // and, with too_short, the toast reads "Card Number is too short".
                            char[] fieldNameCharArray = fieldName.toCharArray();
                            fieldName = ("" + fieldNameCharArray[0]).toUpperCase();
                            for (int i = 1; i <= fieldNameCharArray.length - 1; i++) {

                                if (Character.isUpperCase(fieldNameCharArray[i])) {
                                    fieldName += " ";
                                }
                                fieldName += fieldNameCharArray[i];
                            }
                        }

                        String fieldError;
                        // Known error codes are matched ignoring case. Any other code replaces the
                        // whole message with the generic invalid-input string and blanks the field
                        // name.
                        if (firstFieldError.equalsIgnoreCase("too_low")) {

                            fieldError = " is too low.";

                        } else if (firstFieldError.equalsIgnoreCase("too_high")) {

                            fieldError = " is too high";

                        } else if (firstFieldError.equalsIgnoreCase("null_field")) {

                            fieldError = " cannot be empty";

                        } else if (firstFieldError.equalsIgnoreCase("too_short")) {

                            fieldError = " is too short";

                        } else if (firstFieldError.equalsIgnoreCase("too_long")) {

                            fieldError = " is too long";

                        } else if (firstFieldError.equalsIgnoreCase("invalid_date")) {

                            fieldError = " is an invalid date";

                        } else {
                            fieldError = RechargeActivity.this.getString(R.string.invalid_recharge_inputs);
                            fieldName = "";

                        }

                        Toast.makeText(RechargeActivity.this, fieldName + fieldError, Toast.LENGTH_LONG).show();
                        break;
                    }

                    mTask = null;

                } else if (result instanceof PxException) {

                    Toast.makeText(RechargeActivity.this, ((PxException) result)
                            .getMessage(), Toast.LENGTH_LONG).show();

                    mTask = null;

                } else if (result instanceof NumberFormatException) {

                    Toast.makeText(RechargeActivity.this, ((NumberFormatException) result)
                            .getMessage(), Toast.LENGTH_LONG).show();

                    mTask = null;

                } else {

                    // mTask is cleared before the dialog is shown, so the buttons accept a new
                    // submission. A null response shows nothing.
                    mTask = null;

                    if (result != null) {

                        AlertDialog alertDialog = new AlertDialog.Builder(RechargeActivity.this).create();
                        alertDialog.setTitle(R.string.recharge_successful_title);
                        alertDialog.setMessage(getString(R.string.recharge_successful_label));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK clears the chosen amount and starts a fresh instance of this
                                // activity, which reloads the balance, the saved card and the
                                // history.
                                mAmount=null;
                                startActivity(new Intent(RechargeActivity.this, RechargeActivity.class));
                            }
                        });
                        alertDialog.show();
                    }
                }

            }

        }
    }

    /**
     * Quick-pay counterpart of RechargeAccountTask. It sends the saved card's last four digits and
     * saved-card code in sPayment instead of full card and address data, maps errors the same way,
     * and its success dialog also starts a fresh instance of this activity.
     */
    private class SavedRechargeAccount extends AsyncTask<Void, Void, Object> {

        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (!AppUtil.isConnected(RechargeActivity.this)) {

                AppUtil.notConnectedToast(RechargeActivity.this);
                cancel(true);

            }
            else {
                mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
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
        protected Object doInBackground(Void... arg0) {

            JSONObject response = null;

            try {
                if (!isCancelled()) {

                    // As in the new-card task, the amount text is parsed here and a parse failure
                    // comes back as the result.
                    response = AppUtil.sPxAPI.savedrecharge(RechargeActivity.this, Double.valueOf(mAmount), sPayment);
                }
            }
            catch (PxInvalidInputsException | NumberFormatException | PxException e) {

                return e;

            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {

            super.onPostExecute(result);

            if (!isCancelled()) {

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                }

                if (result instanceof PxInvalidInputsException) {

                    PxInvalidInputsException e = (PxInvalidInputsException) result;

                    // map fields for validation
                    Map<String, List<String>> errorMap = e.getErrorsByField();


                    // Same error-to-message mapping as in RechargeAccountTask: take the last path
                    // segment of the key, space it before capitals, add the phrase for the first
                    // error code, and toast only the first field that has errors.
                    for (String key : errorMap.keySet()) {
                        List<String> values = errorMap.get(key);

                        if (values.size() < 1) {
                            continue;
                        }

                        String[] keySplit = key.split("/");
                        String fieldName;
                        if (keySplit.length != 0) {
                            fieldName = keySplit[keySplit.length - 1];
                        } else {
                            fieldName = key;
                        }

                        String firstFieldError = values.get(0);


                        if (fieldName.length() > 0) {

                            char[] fieldNameCharArray = fieldName.toCharArray();
                            fieldName = ("" + fieldNameCharArray[0]).toUpperCase();
                            for (int i = 1; i <= fieldNameCharArray.length - 1; i++) {

                                if (Character.isUpperCase(fieldNameCharArray[i])) {

                                    fieldName += " ";
                                }
                                fieldName += fieldNameCharArray[i];

                            }

                        }

                        String fieldError;
                        if (firstFieldError.equalsIgnoreCase("too_low")) {

                            fieldError = " is too low.";

                        } else if (firstFieldError.equalsIgnoreCase("too_high")) {

                            fieldError = " is too high";

                        } else if (firstFieldError.equalsIgnoreCase("null_field")) {

                            fieldError = " cannot be empty";

                        } else if (firstFieldError.equalsIgnoreCase("too_short")) {

                            fieldError = " is too short";

                        } else if (firstFieldError.equalsIgnoreCase("too_long")) {

                            fieldError = " is too long";

                        } else if (firstFieldError.equalsIgnoreCase("invalid_date")) {

                            fieldError = " is an invalid date";

                        } else {

                            fieldError = getString(R.string.invalid_recharge_inputs);
                            fieldName = "";

                        }

                        Toast.makeText(RechargeActivity.this, fieldName + fieldError, Toast.LENGTH_LONG).show();
                        break;

                    }
                    mTask = null;

                } else if (result instanceof PxException) {

                    Toast.makeText(RechargeActivity.this, ((PxException) result)
                            .getMessage(), Toast.LENGTH_LONG).show();
                    mTask = null;

                } else if (result instanceof NumberFormatException) {

                    Toast.makeText(RechargeActivity.this, ((NumberFormatException) result)
                            .getMessage(), Toast.LENGTH_LONG).show();

                    mTask = null;

                } else {

                    // Unlike the new-card task, the success dialog's OK leaves mAmount as it is
                    // before restarting the activity. mTask is cleared whether or not the response
                    // was null.
                    if (result != null) {

                        AlertDialog alertDialog = new AlertDialog.Builder(RechargeActivity.this).create();
                        alertDialog.setTitle(R.string.recharge_successful_title);
                        alertDialog.setMessage(RechargeActivity.this.getString(R.string.recharge_successful_label));
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(RechargeActivity.this, RechargeActivity.class));
                            }
                        });

                        alertDialog.show();

                    }
                    mTask = null;
                }

            }

        }
    }

    /**
     * Looks up which card types the selected server accepts and fills the card-type spinner
     * through setupCardTypes.
     */
    private class CreditCardTypes extends AsyncTask<Void, Void, Object> {
        private String mCardTemplateCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(RechargeActivity.this)) {
                AppUtil.notConnectedToast(RechargeActivity.this);
                cancel(true);

            } else {

                SharedPreferences 	sharedPref = PreferenceManager.getDefaultSharedPreferences(RechargeActivity.this);
                // The server preference falls back to a default string resource when it has never
                // been stored. Its value selects the matching template code.
                String server_selection_url = sharedPref.getString("server_key", getString(R.string.server_selection_default));

                String[] cardCode = RechargeActivity.this.getResources().getStringArray(R.array.card_template_code);
                String[] serverUrls = RechargeActivity.this.getResources().getStringArray(R.array.server_url);

                // The first three server URLs are matched position by position to the template
                // codes. For example, a preference equal to serverUrls[1] selects cardCode[1]. A
                // preference matching none of the three leaves mCardTemplateCode null.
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
        protected Object doInBackground(Void... params) {
            Spinner spinner = (Spinner) findViewById(R.id.card_type_spinner);
            try {
                spinner.setClickable(true);
                // The list is stored in the shared cardTypes field, which gatherInput and
                // getAllCardTypes read, and is also returned so that onPostExecute can tell
                // success from a PxException.
                cardTypes = AppUtil.sPxAPI.getPaymentConfig(RechargeActivity.this,mCardTemplateCode).getCardTypes();
            } catch (PxException e) {
                return e;
            }

            return cardTypes;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            if (result instanceof PxException) {
                Toast.makeText(RechargeActivity.this, ((PxException) result)
                        .getMessage(), Toast.LENGTH_LONG).show();
            }

            else{
                setupCardTypes();
            }
        }
    }

    /**
     * Turns the loaded card types into SpinnerObject entries. The spinner shows each entry's
     * toString, which is the label, while gatherInput sends the selected entry's code.
     */
    private void setupCardTypes() {
        Spinner spinner = (Spinner) findViewById(R.id.card_type_spinner);
        List<SpinnerObject> card_types = getAllCardTypes();
        ArrayAdapter<SpinnerObject> dataAdapter = new ArrayAdapter<SpinnerObject>(
                this, android.R.layout.simple_spinner_item, card_types);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs a card type's code, sent to the server, with its label, shown to the user.
     */
    public class SpinnerObject {

        private String CardTypeCode;
        private String CardTypeValue;

        public SpinnerObject(String CardTypeCode, String CardTypeValue) {
            this.CardTypeCode = CardTypeCode;
            this.CardTypeValue = CardTypeValue;
        }

        public String getCode() {
            return CardTypeCode;
        }

        public String getValue() {
            return CardTypeValue;
        }

        //Will be returned and added to your spinner
        @Override
        public String toString() {
            return CardTypeValue;
        }
    }

    /**
     * Reads every field fresh by id and replaces mPayment and mAddress with new objects, so
     * nothing carries over from an earlier submission. State and country come from the spinner
     * fields, and expiry from the month and year fields.
     */
    private boolean gatherInput() {

        mPayment = new CreditCardPaymentMethod();

        EditText et = (EditText)findViewById(R.id.cardholder_name_edittext);
        String cardHolderName = et.getText().toString();

        EditText et1 = (EditText)findViewById(R.id.credit_card_number_edittext);
        String credit_card_number = et1.getText().toString();

        EditText et2 = (EditText)findViewById(R.id.cvv_edittext);
        String cvv = et2.getText().toString();

        CheckBox chkBox = (CheckBox) findViewById(R.id.save_card_checkbox);
        saveCard = chkBox.isChecked();

        mPayment.setCardHolderName(cardHolderName);
        mPayment.setCardNumber(credit_card_number);
        mPayment.setCardSecurityCode(cvv);
        Spinner spinner = (Spinner) findViewById(R.id.card_type_spinner);

        // Before the card types load, the spinner has no SpinnerObject entries, so the card type
        // is set only once cardTypes exists.
        if(cardTypes!=null){
            mPayment.setCardType(((SpinnerObject)spinner.getSelectedItem()).CardTypeCode);
        }


        mPayment.setExpirationMonth(expiration_month);
        mPayment.setExpirationYear(expiration_year);
        mPayment.setSavedCard(saveCard);

        mAddress = new Address2();

        EditText et3 = (EditText)findViewById(R.id.billing_address_edittext);
        String billingaddress = et3.getText().toString();

        EditText et4 = (EditText)findViewById(R.id.city_edittext);
        String city = et4.getText().toString();

        EditText et5 = (EditText)findViewById(R.id.zip_edittext);
        String zip = et5.getText().toString();

        mAddress.setStreet(billingaddress);
        mAddress.setCity(city);
        mAddress.setCountry(mCountry);
        mAddress.setPostalCode(zip);
        mAddress.setState(mState);
        return validateRechargeFields(mPayment, mAddress, mAmount);
    }

    /**
     * Returns true only when the holder name, card number, security code, street, city, postal
     * code and amount are all non-null and non-empty, and the card type is non-null. Text is not
     * trimmed, so a value of only spaces passes. State, country and expiry are not checked here.
     */
    private boolean validateRechargeFields(CreditCardPaymentMethod mPayment,
                                           Address2 mAddress, String mAmount) {

        return ((mPayment.getCardHolderName() != null)
                && (!mPayment.getCardHolderName().equals(""))
                && (mPayment.getCardNumber() != null)
                && (!mPayment.getCardNumber().equals(""))
                && (mPayment.getCardSecurityCode() != null)
                && (mPayment.getCardType() != null)
                && (!mPayment.getCardSecurityCode().equals(""))
                && (mAddress.getStreet() != null)
                && (!mAddress.getStreet().equals(""))
                && (mAddress.getCity() != null)
                && (!mAddress.getCity().equals(""))
                && (mAddress.getPostalCode() != null)
                && (mAddress.getPostalCode().equals("") == false)
                && ((mAmount != null)
                && (mAmount.equals("") == false)));

    }

    /**
     * Builds the saved-card payment from the card details loaded by SavedcardDetailsTask, then
     * validates it together with the current amount.
     */
    private boolean gatherSavedCardInput() {

        sPayment = new SavedCreditCardPaymentMethod();

        sPayment.setLastFour(saveinfo.getLastFour());
        sPayment.setSavedCardCode(saveinfo.getSavedCardCode());
        return savedvalidateRechargeFields(sPayment, mAmount);
    }

    /**
     * Requires a non-null last-four value, a non-empty getSavedCard value and a non-empty amount.
     */
    private boolean savedvalidateRechargeFields(SavedCreditCardPaymentMethod sPayment, String mAmount) {

        return ((sPayment.getLastFour() != null)
                && (!sPayment.getSavedCard().equals(""))
                && ((mAmount != null)
                && (mAmount.equals("") == false)));
    }

    /**
     * Loads the account's saved card. If one comes back, it shows the card's brand icon and masked
     * number; if the call fails, it shows the empty-state text.
     */
    private class SavedcardDetailsTask extends AsyncTask<Void, Void, Object> {

        private ProgressDialog 			mProgressDialog;

        @Override
        protected Object doInBackground(Void... params) {

            SavedCreditCardResponsePaymentMethod results= null;

            try {

                if (!isCancelled()) {

                    // Skipped when onPreExecute cancelled the task for lack of connection, which
                    // leaves results null.
                    results = AppUtil.sPxAPI.getsavecarddetails(RechargeActivity.this);
                }

            } catch (IOException e) {

                // Each failure is logged with a tag naming this task and then returned, so that
                // onPostExecute can switch the screen to the empty state.
                Log.e(TAG + ".SavedCardDetails.doInBackground", e.getMessage(), e);
                return e;

            } catch (PxException e) {

                Log.e(TAG + ".SavedCardDetails.doInBackground", e.getMessage(), e);
                return e;

            } catch (PxInvalidTokenException e) {

                Log.e(TAG + ".SavedCardDetails.doInBackground", e.getMessage(), e);
                return e;

            }

            return results;

        }

        @Override
        protected void onPreExecute() {
            if (!AppUtil.isConnected(RechargeActivity.this)) {

                AppUtil.notConnectedToast(RechargeActivity.this);

                cancel(true);

            }
            else {
                mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);

                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);

                mProgressDialog.show();

                super.onPreExecute();
            }
        }

        @Override
        protected void onPostExecute(Object result){
            super.onPostExecute(result);
            if (mProgressDialog != null) {

                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // The saved-card section is shown before the result is checked. An exception result
            // hides it again and shows the "no saved card" text instead.
            RelativeLayout savecard_layout1 =(RelativeLayout)findViewById(R.id.savecard_layout);
            savecard_layout1.setVisibility(View.VISIBLE);

            tv_no_savecard = (TextView)findViewById(R.id.save_card_empty);
            tv_no_savecard.setVisibility(View.GONE);
            delete_card =(ImageView)findViewById(R.id.delete_card);
            delete_card.setVisibility(View.VISIBLE);

            if (result instanceof PxInvalidInputsException) {

                Log.e("InvalidInputException",((PxInvalidInputsException) result).getMessage());

            }
            if(result instanceof PxException || result instanceof PxInvalidInputsException
                    || result instanceof IOException || result instanceof PxInvalidTokenException)
            {

                RelativeLayout savecard_layout =(RelativeLayout)findViewById(R.id.savecard_layout);
                savecard_layout.setVisibility(View.GONE);

                tv_no_savecard = (TextView)findViewById(R.id.save_card_empty);
                tv_no_savecard.setVisibility(View.VISIBLE);

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // The failure path ends here, so saveinfo stays as it was and quick pay has no
                // card details to send.
                mTask = null;
                return;

            }
            else if(result instanceof NumberFormatException)
            {

                Log.e("NumberFormatException",((NumberFormatException) result).getMessage());
                mTask = null;
                return;

            }

            // Any other result is treated as the card details. A null result sets saveinfo to
            // null, which filldetails skips, and leaves the saved-card section visible without a
            // number.
            saveinfo = (SavedCreditCardResponsePaymentMethod)result;
            filldetails();


        }
        /**
         * Caches type, last four and code for DeleteSavedCard. It picks the brand image by exact,
         * case-sensitive type name, leaving the image unchanged for unlisted types, and masks the
         * number, so "1234" is shown as "****1234".
         */
        private void filldetails() {
            if (saveinfo != null){

                cardtype = saveinfo.getCardType().toString();
                cardlastdigit= saveinfo.getLastFour();
                savecardcode = saveinfo.getSavedCardCode();

                ImageView card_image =(ImageView)findViewById(R.id.card_image);
                if(cardtype.equals("VISA")){
                    card_image.setBackgroundResource(R.drawable.visa);
                }
                if(cardtype.equals("MASTERCARD")){
                    card_image.setBackgroundResource(R.drawable.mastercard);
                }
                if(cardtype.equals("AMEX")){
                    card_image.setBackgroundResource(R.drawable.americanexpress);
                }
                if(cardtype.equals("DISCOVER")){
                    card_image.setBackgroundResource(R.drawable.discover);
                }
                if(cardtype.equals("DINERS_CLUB")){
                    card_image.setBackgroundResource(R.drawable.dinersclub);
                }
                if(cardtype.equals("JCB")){
                    card_image.setBackgroundResource(R.drawable.jcb);
                }
                tv_lastfourdigits = (TextView)findViewById(R.id.save_cc);
                tv_lastfourdigits.setText("****"+cardlastdigit);

            }
        }

    }

    /**
     * State is saved only while a task is pending. It stores the class name, the payment and
     * address objects, the amount and the API object, but onCreate reads back only the API object.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mTask != null) {

            outState.putString(TASK, RechargeActivity.class.getSimpleName());
            outState.putSerializable(USERFIELDS, mPayment);
            outState.putSerializable(ACCOUNTFIELDS, mAddress);
            outState.putString(AMOUNT, mAmount);

            outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);

        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered to this method re-requests portrait orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Writes the integer 2 under the key "recharge" in the default shared preferences. commit()
     * writes synchronously before returning.
     */
    public static void saveIntegerToPrefs(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("recharge", 2);
        editor.commit();
    }
    /**
     * Every pause clears the form, so typed card and address data is gone when the user comes back
     * to the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        ClearAllFields();
    }

    /**
     * Walks the direct children of MainParent and, one level deeper, the children of any
     * LinearLayout among them. It clears EditTexts and resets Spinners to their first item. Views
     * nested deeper, or inside other container types, are left as they are. If an amount field is
     * among the cleared views, its text watcher sets mAmount to "".
     */
    private void ClearAllFields()
    {
        ViewGroup group = (ViewGroup)findViewById(R.id.MainParent);

        final int count = group.getChildCount();
        for (int i=0; i<count; i++) {
            final View view = group.getChildAt(i);
            if( view instanceof LinearLayout){

                final int count1 = ((LinearLayout) view).getChildCount();
                for (int j = 0; j<count1; j++) {
                    final View view1 = ((LinearLayout) view).getChildAt(j);
                    if( view1 instanceof EditText){
                        ((EditText) view1).setText("");
                    }
                    if( view1 instanceof Spinner){
                        ((Spinner) view1).setSelection(0);        }
                }

            } // if(view instanceof LinearLayout

            if( view instanceof EditText){
                ((EditText) view).setText("");

            }
            else if( view instanceof Spinner){
                ((Spinner) view).setSelection(0);            }

        }  // for (int i=0; i<count; i++)

    } //ClearAllFields()

    /**
     * Requires cardTypes to be loaded. It is called only from setupCardTypes, after
     * CreditCardTypes has stored the list. Entries keep the server's order.
     */
    public List<SpinnerObject> getAllCardTypes() {
        List<SpinnerObject> objcardtypes = new ArrayList<SpinnerObject>();
        for (int i = 0; i < cardTypes.size(); i++) {
            objcardtypes.add(new SpinnerObject(cardTypes.get(i).getCode(),cardTypes.get(i).getLabel()));
        }
        return objcardtypes;
    }

    /**
     * Double taps reported by the detector are ignored.
     */
    @Override
    public void onDoubleTap() {

    }

    /**
     * The detector sees every touch before normal dispatch, so swipes are noticed even over child
     * views that consume the touch. Returning the default result keeps normal touch handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        // Call onTouchEvent of SimpleGestureFilter class
        this.detector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }

@Override
public void onSwipe(int direction) {
        switch (direction) {
            // Only SWIPE_DOWN is handled. It reveals the new-card form and hides the
            // saved-card section.
            case SimpleGestureFilter.SWIPE_DOWN:
                // Taking focus away from the card fields keeps the keyboard from opening on one of
                // them as the form appears. Their touch listeners restore focus when the user taps
                // them.
                card_holder_name.setFocusable(false);
                card_number.setFocusable(false);
                card_cvv.setFocusable(false);

                recharge_submit_button.setVisibility(View.VISIBLE);

                RelativeLayout top_text_total = (RelativeLayout)findViewById(R.id.top_text_total);
                top_text_total.setVisibility(View.VISIBLE);

                RelativeLayout savecard_layout = (RelativeLayout)findViewById(R.id.savecard_layout);
                savecard_layout.setVisibility(View.GONE);

                RelativeLayout innerrelativelayout = (RelativeLayout)findViewById(R.id.innerrelativelayout);
                innerrelativelayout.setVisibility(View.GONE);

                RelativeLayout address = (RelativeLayout) findViewById(R.id.address);
                address.setVisibility(View.VISIBLE);
                RelativeLayout card = (RelativeLayout) findViewById(R.id.card);
                card.setVisibility(View.VISIBLE);

                LinearLayout recharge_amount = (LinearLayout) findViewById(R.id.recharge_amount);
                recharge_amount.setVisibility(View.VISIBLE);

                recharge_submit_button.setVisibility(View.VISIBLE);

                TextView total_bal = (TextView) RechargeActivity.this.findViewById(R.id.total_bal_cc);
                // Copies the balance text cached by addBalance into the new-card form. If the
                // account information has not loaded yet, the cached string is null.
                total_bal.setText(total_balance_str);

                TextView total_balance1 = (TextView) RechargeActivity.this.findViewById(R.id.total_balance1);
                total_balance1.setVisibility(View.GONE);

                TextView notice = (TextView) findViewById(R.id.recharge_notification);
                notice.setVisibility(View.GONE);

                // From here on, back no longer leaves the screen; onBackPressed starts a fresh
                // instance of this activity, which opens with the saved-card view.
                app_back = false;
                device_back = false;

                layout_submit_cc.setVisibility(View.VISIBLE);

                save_card_checkbox.setVisibility(View.VISIBLE);
                break;
        }
}

        /**
         * Created in setupUI and fed in dispatchTouchEvent.
         */
        private SimpleGestureFilter detector;
        @Override
        public boolean onDown(MotionEvent e) {
            // Returns false, so a touch-down is not consumed here.
            return false;
        }

        @Override
        public void onBackPressed() {

            super.onBackPressed();

            // Before any swipe, device_back is true: the handler resets AppUtil.PREF to 0 and
            // currentPosition to -1 and defers to the default back handling. After a downward
            // swipe it starts a new instance of this activity.
            if (device_back) {
                AppUtil.PREF = 0;
                currentPosition = -1;
                super.onBackPressed();
            } else if (!device_back) {
                startActivity(new Intent(this, RechargeActivity.class));
            } else {
                currentPosition = -1;
                super.onBackPressed();
            }
        }

        /**
         * Started only from the successful path of RetrieveAccountInformation. It fetches a
         * formatted last-transaction text, passing the failure label, success label and dollar
         * sign from resources so the API can build the text, and shows it.
         */
        private class GetRechargeHistoryInfo extends AsyncTask<Void, Void, Object> {

            private ProgressDialog mProgressDialog;
            String rechargeHistory = null;

            @Override
            protected Object doInBackground(Void... params) {

                try {

                    // Not-found and PxException errors are only printed, leaving rechargeHistory
                    // null so that onPostExecute shows the empty-history text.
                    rechargeHistory = AppUtil.sPxAPI.rechargeHistory(RechargeActivity.this,getResources().getString(R.string.last_transaction_failure_label),getResources().getString(R.string.last_transaction_success_label),getResources().getString(R.string.dollar_sign));

                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (PxException e) {
                    e.printStackTrace();
                }
                return rechargeHistory;


            }

            @Override
            protected void onPreExecute() {

                super.onPreExecute();

                if (!AppUtil.isConnected(RechargeActivity.this)) {

                    AppUtil.notConnectedToast(RechargeActivity.this);
                    cancel(true);

                } else {
                    mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                            R.string.loading_title_label, R.string.loading_title_label, this);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);

                    mProgressDialog.show();

                }

            }

            @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

                TextView last_transaction_text = (TextView)findViewById(R.id.last_transaction_empty);

                // Null means no history text came back or the call failed, and both cases show the
                // same empty-history string.
                if (rechargeHistory !=null){
                last_transaction_text.setText(rechargeHistory);
            }else {
                    last_transaction_text.setText(getResources().getString(R.string.last_transaction_empty));
            }

        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Deletes the saved card using the last four digits and code cached by filldetails. On success
     * it confirms and reloads the screen.
     */
    private class DeleteSavedCard extends AsyncTask<Void, Void, Object> {

        private ProgressDialog mProgressDialog;
        JSONObject result =null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            if (!AppUtil.isConnected(RechargeActivity.this)) {

                AppUtil.notConnectedToast(RechargeActivity.this);
                cancel(true);

            }
            else {
                mProgressDialog = AppUtil.showProgressDialog(RechargeActivity.this,
                        R.string.loading_title_label, R.string.loading_title_label, this);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);

                mProgressDialog.show();
            }
        }


        @Override
        protected Object doInBackground(Void... params) {
            try {

                result =  AppUtil.sPxAPI.deleteSavedCreditCard(RechargeActivity.this, cardlastdigit,savecardcode);

            } catch (PxException e) {

                e.printStackTrace();

                // When the delete call fails with a message equal to "failure", ignoring case, the
                // task calls autoRechargeDisable with true and uses that call's reply as the
                // result. A failure there is only printed and leaves result null.
                if(e.getMessage().equalsIgnoreCase("failure"))
                {
                    try {

                        result =  AppUtil.sPxAPI.autoRechargeDisable(RechargeActivity.this, true);
                    } catch (PxException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            if (result instanceof PxInvalidInputsException) {


                Log.e("PxInvalidInputsException",((PxInvalidInputsException) result).toString());

            }
            else if(result instanceof PxException)
            {

                Log.e("PxException",((PxException) result).getMessage());
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;

                }

                mTask = null;
                return;

            }
            else if(result instanceof NumberFormatException)
            {

                Log.e("NumberFormatException",((NumberFormatException) result).getMessage());
                mTask = null;
                return;

            }

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // A null result dismisses the progress dialog without any confirmation. A non-null
            // reply shows a dialog whose OK starts a fresh instance of this activity, so the
            // saved-card section reloads.
            if(result != null){

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RechargeActivity.this);

                alertDialogBuilder.setTitle(getResources().getString(R.string.delete_confirmation_label));

                alertDialogBuilder
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        Intent intent = new Intent(RechargeActivity.this, RechargeActivity.class);
                                        RechargeActivity.this.startActivity(intent);
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }
    }

    /**
     * Used by the new-card preset buttons to pull focus away from the typed-amount field. That
     * triggers the field's loss-of-focus handler before the button stores its amount, and asks for
     * the keyboard on the billing address field.
     */
    public void request_focus(){

        et_billing.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et_billing, InputMethodManager.SHOW_IMPLICIT);
    }
}
