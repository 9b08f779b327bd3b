/*
 * Shows the user's card identifier as a full-brightness QR code or Code 128 barcode sized to the
 * screen, with a bottom bar of navigation buttons. onCreate copies the current item preference
 * into dash_index, maxes the window brightness and then calls generateQRImage. generateQRImage
 * wires the buttons, picks the payload (mobile number or printed card number, wrapped in the
 * configured prefix and suffix), sizes the image and renders it through QRCodeEncoder. Navigation
 * relies on shared state in AppUtil: the static PREF value chooses the account screen, and the
 * locations_tab and dash_index preferences steer other taps.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

@SuppressLint("NewApi")
public class QRScreen extends Activity {

    /**
     * Log tag taken from the class name, used when no mobile number is stored.
     */
    private final String TAG = QRScreen.class.getSimpleName();

    /**
     * Built on each generateQRImage call with the chosen payload, format and pixel size; its
     * bitmap fills img_QRCode.
     */
    QRCodeEncoder qrCodeEncoder;

    /**
     * Pixel size of the rendered code, set in generateQRImage from a dimension resource or from
     * the screen's smaller side.
     */
    int imgWidth, imgHeight;

    ImageView img_QRCode;

    /**
     * Static, so it holds the home button of the last screen instance created; it is used only to
     * show that button as pressed and to disable clicks on it.
     */
    private static ToggleButton select;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.qr_code_layout);

        // Carries the current item selection into dash_index; if curr_item is absent, dash_index
        // keeps whatever value it already had.
        if(AppUtil.getStringToPrefs(this,"curr_item")!=null)
        {
            AppUtil.saveStringToPrefs(this,"dash_index",AppUtil.getStringToPrefs(this,"curr_item"));
        }
        // Full screen brightness while the code is shown
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        // The brightness override takes effect only once the modified attributes are written back
        // to the window.
        getWindow().setAttributes(layout);

        // Must run after setContentView, since it looks up every view in qr_code_layout.
        generateQRImage();

    }

    private void generateQRImage() {

        // The payload is built as prefix + identifier + suffix, with both ends taken from string
        // resources.
        String qrcode_prefix = getResources().getString(R.string.qrcode_prefix);
        String qrcode_suffix = getResources().getString(R.string.qrcode_suffix);
        // The printed number is the default label and the payload whenever mobile numbers are
        // disabled.
        String cardPrintNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
        TextView txt_cardnumber = (TextView) findViewById(R.id.card_number);
        Button btn_back = (Button) findViewById(R.id.back_button);
        txt_cardnumber.setText(cardPrintNumber);

        img_QRCode = (ImageView) findViewById(R.id.img_qrcode);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent back = new Intent(QRScreen.this, Home.class);
                QRScreen.this.startActivity(back);
            }
        });

        Button btn = (Button) findViewById(R.id.accountbtn);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the saved dashboard index before leaving for an account screen.
                AppUtil.saveStringToPrefs(QRScreen.this,"dash_index",null);
                // AppUtil.PREF picks the destination: 0 opens Balance reordered to front, 1
                // EditAccount, 2 RechargeActivity, 3 LocationSettings. Values 1 to 3 are reset to
                // 0 so the next tap falls back to Balance, and any other value does nothing.
                if(AppUtil.PREF == 0) {
                    final Intent intent = new Intent(QRScreen.this, Balance.class);
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }else if(AppUtil.PREF==1){
                    final Intent intent = new Intent(QRScreen.this, EditAccount.class);
                    startActivity(intent);
                    AppUtil.PREF = 0;
                }else if(AppUtil.PREF==2){
                    final Intent intent = new Intent(QRScreen.this, RechargeActivity.class);
                    startActivity(intent);
                    AppUtil.PREF = 0;
                }else if(AppUtil.PREF==3){
                    final Intent intent = new Intent(QRScreen.this, LocationSettings.class);
                    startActivity(intent);
                    AppUtil.PREF = 0;
                }
            }
        });

        Button btn1 = (Button) findViewById(R.id.homebtn);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(QRScreen.this, Home.class);

                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

            }
        });
        Button btn2 = (Button) findViewById(R.id.locationbtn);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtil.saveStringToPrefs(QRScreen.this,"dash_index",null);
                // locations_tab remembers the last locations view: "2" opens the map, "3" the
                // details, and anything else, including no stored value, the list.
                String location_pref = AppUtil.getStringToPrefs(QRScreen.this,"locations_tab");
                if ("2".equals(location_pref)) {
                    final Intent map = new Intent(QRScreen.this, LocationsMap.class);
                    QRScreen.this.startActivity(map.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else if ("3".equals(location_pref)){
                    final Intent map = new Intent(QRScreen.this, LocationsDetails.class);
                    QRScreen.this.startActivity(map.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                } else{

                    final Intent intent = new Intent(QRScreen.this, LocationsList.class);
                    QRScreen.this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }

            }
        });

        // Looks up the same view as the home button and marks it pressed and unclickable, showing
        // home as the current tab.
        select=(ToggleButton)findViewById(R.id.homebtn);

        select.setPressed(true);
        select.setClickable(false);

        // One extra bottom-bar button is chosen in this priority: third-party SSO, then rewards,
        // then Olo, then the embedded browser. If Olo and the browser are both disabled in the
        // last branch, no extra button is shown.
        Boolean isThirdPartyEnabled = Boolean.valueOf(this.getResources().getBoolean(R.bool.is_third_party_sso_enabled));
        if(isThirdPartyEnabled){
            Button btn3 = (Button) findViewById(R.id.btnThirdPartySso);
            btn3.setVisibility(View.VISIBLE);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tap opens OloSSO only when validateOloUrl accepts the third-party SSO
                    // URLs and client id.
                    if(AppUtil.validateOloUrl(QRScreen.this, true,getResources().getBoolean(R.bool.is_third_party_sso_enabled), getResources().getString(R.string.third_party_sso_loggedin_url), getResources().getString(R.string.third_party_sso_non_loggedin_url), "null", getResources().getString(R.string.third_party_sso_client_id))) {

                        final Intent intentToOloBrowser = new Intent(QRScreen.this,OloSSO.class );
                        intentToOloBrowser.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        QRScreen.this.startActivity(intentToOloBrowser);
                    }
                }
            });
        }else{
            Button btn3 = (Button) findViewById(R.id.tgRewardYourself);
            Boolean isRewardYourself = Boolean.valueOf(this.getResources().getBoolean(R.bool.is_bottombar_rewards_button_enabled));
            if(isRewardYourself) {
                btn3.setVisibility(View.VISIBLE);
                btn3.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent rewardActivity = new Intent(QRScreen.this, RewardYourself.class);
                        QRScreen.this.startActivity(rewardActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                });

            }else{
                Button btn4 = (Button) findViewById(R.id.embeddedbrowserbtn);
                Boolean isBrowserEnabled = Boolean.valueOf(this.getResources().getBoolean(R.bool.embedded_browser_enabled));

                Boolean isOloEnabled = this.getResources().getBoolean(R.bool.is_olo_configuration_enabled);

                final Button oloButton=(Button) findViewById(R.id.olossobtn);

                // Olo configuration takes precedence over the embedded browser flag.
                if(!isOloEnabled) {
                    if (isBrowserEnabled) {
                        btn4.setVisibility(View.VISIBLE);
                        btn4.setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AppUtil.saveStringToPrefs(QRScreen.this,"dash_index",null);
                                URLValidation urlValidation = new URLValidation(QRScreen.this);
                                // A multi-SSO setup goes straight to MultiSSO without URL
                                // validation; otherwise EmbeddedBrowser opens only when
                                // URLValidation approves the configured URL.
                                if (QRScreen.this.getResources().getBoolean(R.bool.is_multisso_configured)) {
                                    final Intent intentMultiSSO = new Intent(QRScreen.this, MultiSSO.class);
                                    QRScreen.this.startActivity(intentMultiSSO.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                                } else if (urlValidation.validateUrl()) {
                                    final Intent intentToEmbeddedBrowser = new Intent(QRScreen.this, EmbeddedBrowser.class);
                                    QRScreen.this.startActivity(intentToEmbeddedBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                                }
                            }
                        });
                    }
                }
                    else{
                    oloButton.setVisibility(View.VISIBLE);

                    oloButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same gate as the third-party button, but fed the Olo resources,
                            // including its redirect URI.
                            if(AppUtil.validateOloUrl(QRScreen.this, true, QRScreen.this.getResources().getBoolean(R.bool.is_olo_configuration_enabled), QRScreen.this.getResources().getString(R.string.olo_loggedin_url), QRScreen.this.getResources().getString(R.string.olo_non_loggedin_url), QRScreen.this.getResources().getString(R.string.olo_redirect_uri), QRScreen.this.getResources().getString(R.string.olo_sso_client_id))) {

                                final Intent intentToOloBrowser = new Intent(QRScreen.this,OloSSO.class );
                                intentToOloBrowser.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                QRScreen.this.startActivity(intentToOloBrowser);
                            }
                        }
                        });
                    }
            }
        }

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // getSize fills the display size in pixels for the current orientation. Only the smaller
        // side is used, so the code fits in either orientation.
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // For example, a 1080 by 1920 display gives 1080.
        int smallerDimension = width < height ? width : height;

        String card_data = "";
        String isMobileNumberEnabled = String.valueOf(this.getResources().getBoolean(R.bool.is_mobile_number_enabled));
        // With mobile numbers enabled, a stored mobile number replaces the card number as both
        // payload and label. If none is stored, only a log line is written and the label keeps the
        // printed card number.
        if(isMobileNumberEnabled.equalsIgnoreCase("true") && AppUtil.getStringToPrefs(this, "mobile_number")!=null) {
            card_data = qrcode_prefix + AppUtil.getStringToPrefs(this, "mobile_number") + qrcode_suffix;
            txt_cardnumber.setText(AppUtil.getStringToPrefs(this, "mobile_number"));
        }else if(isMobileNumberEnabled.equalsIgnoreCase("true")&& AppUtil.getStringToPrefs(this, "mobile_number")==null) {
            Log.d(TAG,"No mobile number has been found");
        }else	{
            card_data = qrcode_prefix + cardPrintNumber + qrcode_suffix;
            txt_cardnumber.setText(cardPrintNumber);
        }

        // homescreen_button_feature selects the format; it is compared, ignoring case, against
        // only "qrcode" and "barcode".
        String isQrandBarcode = getResources().getString(R.string.homescreen_button_feature);
        if (isQrandBarcode.equalsIgnoreCase("qrcode")) {

            // A non-zero qr_or_barcode_image_width resource fixes the size; zero means the size
            // comes from the screen.
            if(this.getResources().getDimension(R.dimen.qr_or_barcode_image_width)!=0){
                imgWidth = this.getResources().getDimensionPixelSize(R.dimen.qr_or_barcode_image_width);
                imgHeight = this.getResources().getDimensionPixelSize(R.dimen.qr_or_barcode_image_width);
            }
            else
            {
                // The code is square at three quarters of the smaller side: 1080 gives 810 by 810.
                imgWidth = smallerDimension * 3 / 4;
                imgHeight = smallerDimension * 3 / 4;
            }
            qrCodeEncoder = new QRCodeEncoder(card_data, null, BarcodeFormat.QR_CODE.toString(), imgWidth, imgHeight);
        }else if (isQrandBarcode.equalsIgnoreCase("barcode")) {

            if(this.getResources().getDimension(R.dimen.qr_or_barcode_image_width)!=0) {
                imgWidth = this.getResources().getDimensionPixelSize(R.dimen.qr_or_barcode_image_width);
                // Barcodes use a 3:1 strip, so a 600 px width gives a 200 px height.
                imgHeight = imgWidth / 3;
            } else {
                // Without the resource, the bar is 80 dp tall and spans the smaller side minus
                // that height. If 80 dp is 160 px on a 1080 px side, the bar is 920 by 160.
                int px80 = AppUtil.dpToPixel(this, 80);
                imgHeight = px80;
                imgWidth = smallerDimension - px80;
            }
            qrCodeEncoder = new QRCodeEncoder(card_data, null, BarcodeFormat.CODE_128.toString(), imgWidth, imgHeight);
        }

        try{
            // Encoding errors are only printed, leaving the image view without a bitmap.
            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
            img_QRCode.setImageBitmap(bitmap);
            img_QRCode.setVisibility(1);
        }catch(WriterException e){
            e.printStackTrace();
        }

    }

}
