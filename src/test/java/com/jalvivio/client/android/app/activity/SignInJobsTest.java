/*
 * Covers the signed-out entry points: the Main start screen, sign-in through AddCard and SignIn,
 * password reset, server selection, and the HomeScreen landing with its access-token login. Each
 * test sets up location providers, saved cards or a signed-in session, opens a screen and taps its
 * views. It then checks the next started activity, the toasts, and the API singleton
 * AppUtil.sPxAPI. Sign-ins that end on Home first load a page in the screen's web view, so those
 * tests read the started intent only after that load. Error paths are checked by their toast text
 * and by no activity having started.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.Arrays;

import loyaltystub.StubState;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start, sign in, switch cards, reset password, server choice and the signed-out landing,
 * each from the screen where the user reaches it. Besides jane.doe and the unregistered card, the
 * stand-in server holds the suspended sam.stone (card …0003, code 333333, e-mail
 * sam.stone@example.com, no hint question) and the terminated card …0004 (444444).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends AppJourney {

    void locations(boolean gps, boolean network) {
        // Sets both providers on the shadowed LocationManager before a screen opens, since Main's
        // start-up warning depends on these flags.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /** Answers the hint question that the reset screen asks. */
    void answerHint(String question, String answer) {
        // Reads the latest dialog, so it must run right after the reset submit that showed the
        // hint. A null question skips the check of the question text.
        Dialog hint = ShadowDialog.getLatestDialog();
        if (question != null) {
            assertEquals(question, ((TextView) hint.findViewById(R.id.dialog_password_hint_question)).getText().toString());
        }
        ((EditText) hint.findViewById(R.id.dialog_password_hint_answer)).setText(answer);
        hint.findViewById(R.id.dialog_submit_button).performClick();
        // Settling after submit lets the caller read the toast from the reply.
        settle();
    }

    // job 1
    @Test
    public void startShowsSignInJoinAndTheBottomBarAndWarnsWhenLocationIsOff() {
        // GPS off with network on gives exactly one no-location toast at start.
        locations(false, true);
        Main main = open(Main.class);

        assertEquals(app.getString(R.string.no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(shown(main, R.id.main_do_signin) && shown(main, R.id.join_button));
        assertTrue(shown(main, R.id.bottombar) && shown(main, R.id.homebtn));
        tap(main, R.id.join_button);
        assertEquals(Enroll.class.getName(), started(main));
    }

    // job 2
    @Test
    public void startSignsInAgainWithTheSavedDefaultCard() throws Exception {
        // A saved default card lets Main sign that card in again by itself and go straight to
        // Balance.
        saveCard(JANE, "111111");

        Main main = open(Main.class);

        assertEquals(Balance.class.getName(), started(main));
        assertEquals(JANE, AppUtil.sPxAPI.getCardNumber());
        assertTrue(AppUtil.sPxAPI.isSignedIn());
    }

    // job 3
    @Test
    public void signInByCardNumberThenRegistrationCodeOpensHomeAfterTheOloPage() {
        Main main = open(Main.class);
        tap(main, R.id.main_do_signin);
        AddCard addCard = next(main, AddCard.class);
        type(addCard, R.id.printedCardNumber, JANE);
        tap(addCard, R.id.signin_btn);
        // A card number alone is not enough, so the screen reveals the registration code field.
        assertTrue(shown(addCard, R.id.registrationCode));

        type(addCard, R.id.registrationCode, "111111");
        tap(addCard, R.id.signin_btn);
        // The Home intent is read only after the web view page loads. It carries loadWebview, and
        // the card becomes the default.
        Intent home = afterPageLoad(addCard, addCard.webView);

        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasExtra("loadWebview"));
        assertEquals(JANE, AppUtil.sPxAPI.getDefaultCardNumber(app));
    }

    // job 4
    @Test
    public void switchToAnotherSavedCardFromTheDrawer() throws Exception {
        saveCard(JANE, "111111");
        // Signed in on the second card with JANE also saved, so the switch screen lists both
        // cards.
        signedIn("6001000010002", "222222");
        Balance balance = open(Balance.class);
        drawer(balance, "Switch Card");
        SignIn signIn = next(balance, SignIn.class);
        Spinner cards = signIn.findViewById(R.id.card_list);
        assertEquals(2, cards.getCount());

        // Selecting by the index in the screen's cards list, then settling, lets the selection
        // take effect before next is tapped.
        cards.setSelection(signIn.cards.indexOf(JANE));
        settle();
        tap(signIn, R.id.signin_do_next);

        assertEquals(Home.class.getName(), afterPageLoad(signIn, signIn.webView).getComponent().getClassName());
        assertEquals(JANE, AppUtil.sPxAPI.getCardNumber());
        assertEquals(JANE, AppUtil.sPxAPI.getDefaultCardNumber(app));
    }

    // job 5
    @Test
    public void resetThePasswordByUsernameAnsweringTheHintQuestion() throws Exception {
        signedIn(JANE, "111111");
        AddCard addCard = open(AddCard.class);
        // When signed in, AddCard shows the username field and reset button, and the typed
        // username is carried over to ResetPassword.
        type(addCard, R.id.username, "jane.doe");
        tap(addCard, R.id.reset_btn);
        ResetPassword reset = next(addCard, ResetPassword.class);
        assertEquals("jane.doe", text(reset, R.id.username_title_reset_password_label_edittext));

        tap(reset, R.id.submit_reset_password_button);
        // A username reset asks the account's hint question, and the right answer sends the
        // credentials by email.
        answerHint("Name of your first pet?", "Rex");

        assertEquals("Your username and temporary password was sent to jane.doe@example.com", ShadowToast.getTextOfLatestToast());
    }

    // job 9
    @Test
    public void chooseTheServer() {
        ServerSelectionActivity servers = open(ServerSelectionActivity.class);
        ListPreference server = (ListPreference) servers.findPreference("server_key");
        // The preference offers exactly the entries of the server_url array.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.server_url)), Arrays.asList(server.getEntryValues()));

        // Choosing index 2 stores that entry under server_key in the default preferences.
        server.setValueIndex(2);

        assertEquals("http://127.0.0.1:8091/", PreferenceManager.getDefaultSharedPreferences(app).getString("server_key", null));
    }

    // job 10
    @Test
    public void signedOutLandingLoopsThePromotionsAndLinksToSignInAndSignUp() {
        HomeScreen landing = open(HomeScreen.class);
        // The adapter loops two real promotions over many pages. Page 5001 maps to 5001 mod 2 = 1,
        // the second promotion, and both the indicator and the caption follow it.
        assertEquals(2, ((LoopingPagerAdapter) landing.mAdapter).getRealCount());
        ((ViewPager) landing.findViewById(R.id.pager)).setCurrentItem(5001, false);
        settle();
        assertEquals(1, landing.circlePageIndicator.mCurrentPage);
        assertEquals("Rewards are waiting for you", text(landing, R.id.tvImageText));

        tap(landing, R.id.tvSignInText);
        Intent signIn = shadowOf(landing).getNextStartedActivity();
        assertEquals(AddCard.class.getName(), signIn.getComponent().getClassName());
        // Sign-in from the landing opens AddCard with sign_in set, the mode in which the username
        // fields are hidden.
        assertTrue(signIn.getBooleanExtra("sign_in", false));
        tap(landing, R.id.home_signup);
        assertEquals(SignUpActivity.class.getName(), started(landing));
    }

    @Test
    public void facebookLogInSignsInTheLinkedMemberOnlyWithAToken() {
        HomeScreen landing = open(HomeScreen.class);
        tap(landing, R.id.tvLoginWithFacebook);
        // Without a current access token, the login tap starts nothing and leaves the button
        // enabled.
        assertNull(started(landing));
        assertTrue(landing.mButtonLogin.isEnabled());

        // With a token for an account id linked to the JANE card, the same tap signs that card in
        // and reaches Home after the page load.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "10001", null));
        tap(landing, R.id.tvLoginWithFacebook);

        assertEquals(Home.class.getName(), afterPageLoad(landing, landing.webView).getComponent().getClassName());
        assertEquals(JANE, AppUtil.sPxAPI.getCardNumber());
    }

    // rules, branches and error paths

    @Test
    public void startWarnsOnlyForProvidersThatAreOffAndAnUnregisteredSavedCardStaysOnJoin() throws Exception {
        // With both providers on, no toast shows. The saved card is unregistered, so Main does not
        // sign in and keeps Join visible.
        locations(true, true);
        saveCard("6001000010002", "222222");

        Main main = open(Main.class);

        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(started(main));
        assertTrue(shown(main, R.id.join_button));
    }

    @Test
    public void bottomBarTabsOpenTheLandingStoresAndOnlineOrdering() {
        Main main = open(Main.class);
        // While signed out, the account and embedded-browser tabs are hidden.
        assertTrue(!shown(main, R.id.accountbtn) && !shown(main, R.id.embeddedbrowserbtn));

        tap(main, R.id.homebtn);
        assertEquals(HomeScreen.class.getName(), started(main));
        tap(main, R.id.locationbtn);
        assertEquals(LocationsList.class.getName(), started(main));
        tap(main, R.id.olossobtn);
        assertEquals(OloSSO.class.getName(), started(main));
        // tab_pref holds "1" after the online-ordering tab is tapped last.
        assertEquals("1", AppUtil.getStringToPrefs(app, "tab_pref"));
    }

    @Test
    public void signInReportsAWrongCodeASuspendedOrTerminatedAccountAndSendsAnUnregisteredCardToEnrol() {
        // The sign_in extra switches AddCard into sign-in mode: the title reads as the sign-in
        // button, and the username, reset and server views are hidden.
        AddCard addCard = open(AddCard.class, new Intent(app, AddCard.class).putExtra("sign_in", true));
        assertEquals(app.getString(R.string.signin_button), addCard.titleTextView.getText().toString());
        assertTrue(!shown(addCard, R.id.username) && !shown(addCard, R.id.reset_btn) && !shown(addCard, R.id.server_list));

        String[][] cases = {
                {JANE, "999999", "No matching guest found"},
                {"6001000010003", "333333", "Your account has been suspended"},
                {"6001000010004", "444444", "Your account has been terminated"}};
        // Both fields are retyped for each case, so earlier input does not carry over. Each
        // refused pair toasts the server's reason and starts no screen.
        for (String[] c : cases) {
            type(addCard, R.id.printedCardNumber, c[0]);
            type(addCard, R.id.registrationCode, c[1]);
            tap(addCard, R.id.signin_btn);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(started(addCard));
        }

        type(addCard, R.id.printedCardNumber, "6001000010002");
        // The unregistered card with an empty code gets the more-fields toast. With its code, the
        // same card goes to enrollment.
        type(addCard, R.id.registrationCode, "");
        tap(addCard, R.id.signin_btn);
        assertEquals(app.getString(R.string.more_auth_fields_required), ShadowToast.getTextOfLatestToast());
        type(addCard, R.id.registrationCode, "222222");
        tap(addCard, R.id.signin_btn);
        assertEquals(Enroll.class.getName(), started(addCard));
    }

    @Test
    public void signedInAddCardSignsInByUsernameAndPasswordAndBackGoesToTheCardSwitch() throws Exception {
        signedIn("6001000010002", "222222");
        AddCard addCard = open(AddCard.class);
        // When signed in, AddCard shows username, password and reset. Submitting them empty gives
        // the same more-fields toast.
        assertTrue(shown(addCard, R.id.username) && shown(addCard, R.id.password) && shown(addCard, R.id.reset_btn));
        tap(addCard, R.id.signin_btn);
        assertEquals(app.getString(R.string.more_auth_fields_required), ShadowToast.getTextOfLatestToast());

        type(addCard, R.id.username, "jane.doe");
        type(addCard, R.id.password, "Coffee123!");
        tap(addCard, R.id.signin_btn);
        assertEquals(Home.class.getName(), afterPageLoad(addCard, addCard.webView).getComponent().getClassName());
        assertEquals(JANE, AppUtil.sPxAPI.getDefaultCardNumber(app));

        // Pressing back from a signed-in AddCard returns to the card switch screen.
        addCard.onBackPressed();
        assertEquals(SignIn.class.getName(), started(addCard));
    }

    @Test
    public void resetNeedsExactlyOneFieldAndReportsTheServersRefusal() throws Exception {
        signedIn("6001000010002", "222222");
        ResetPassword reset = open(ResetPassword.class);
        // Reset takes exactly one of username, card number or email. Both none and two filled are
        // refused, each with its own toast.
        tap(reset, R.id.submit_reset_password_button);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("fill in a maximum of one field"));
        type(reset, R.id.username_title_reset_password_label_edittext, "jane.doe");
        type(reset, R.id.printed_card_number_title_label_edittext, JANE);
        tap(reset, R.id.submit_reset_password_button);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("do not fill in more than one field"));

        type(reset, R.id.username_title_reset_password_label_edittext, "");
        type(reset, R.id.printed_card_number_title_label_edittext, "");
        // The suspended account has no hint question, so its email reset completes with no hint
        // dialog.
        type(reset, R.id.email_address_edittext, "sam.stone@example.com");
        tap(reset, R.id.submit_reset_password_button);
        assertEquals("Your username and temporary password was sent to sam.stone@example.com", ShadowToast.getTextOfLatestToast());

        type(reset, R.id.email_address_edittext, "");
        type(reset, R.id.printed_card_number_title_label_edittext, JANE);
        tap(reset, R.id.submit_reset_password_button);
        // A card-number reset asks a hint question whose text is not checked here, and a wrong
        // answer is reported with the toast text shown.
        answerHint(null, "tom");
        assertEquals(" reset.incorrect_answer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchRefusesACardThatIsNotSavedAndOffersAddCard() throws Exception {
        signedIn(JANE, "111111");
        SignIn signIn = open(SignIn.class);
        // A card that is not saved on the device is refused with a toast, and add card is offered
        // instead.
        type(signIn, R.id.printedCardNumber, "6001000010002");
        tap(signIn, R.id.signin_do_next);
        assertEquals("Unable to get card", ShadowToast.getTextOfLatestToast());
        assertNull(started(signIn));
        tap(signIn, R.id.signin_add_card);
        assertEquals(AddCard.class.getName(), started(signIn));
    }

    @Test
    public void facebookLogInOfAnUnknownMemberOffersSignInOrSignUp() {
        // A token for an unknown account id shows a choice. The negative button starts sign-up
        // flagged ISFB, and the positive button starts a screen with sign_in set.
        HomeScreen landing = logInWithFacebook("fb-token-2", "77777");

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        Intent signUp = shadowOf(landing).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
        assertTrue(signUp.getBooleanExtra("ISFB", false));
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(shadowOf(landing).getNextStartedActivity().getBooleanExtra("sign_in", false));
    }

    @Test
    public void facebookLogInOfAnUnknownUserLinksTheMemberWhoSignsInFromTheDialog() throws Exception {
        HomeScreen landing = logInWithFacebook("fb-token-3", "77777");
        // Signing in from the dialog's AddCard links the account id and token to that card as its
        // second external account, and clears the fromfb flag.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AddCard addCard = next(landing, AddCard.class);
        type(addCard, R.id.printedCardNumber, JANE);
        tap(addCard, R.id.signin_btn);
        type(addCard, R.id.registrationCode, "111111");
        tap(addCard, R.id.signin_btn);

        JSONObject linked = StubState.card(stub.server, JANE).getJSONObject("account").getJSONArray("externalAccounts").getJSONObject(1);
        assertEquals("facebook 77777 fb-token-3", linked.getString("integration") + " " + linked.getString("accountCode") + " " + linked.getString("accessToken"));
        assertFalse(AppUtil.getBoolToPrefs(app, "fromfb"));

        // Clearing the API singleton makes the next login start fresh, and the same account id
        // with a new token now signs in the linked card directly.
        AppUtil.sPxAPI = null;
        HomeScreen again = logInWithFacebook("fb-token-4", "77777");
        assertEquals(Home.class.getName(), afterPageLoad(again, again.webView).getComponent().getClassName());
        assertEquals(JANE, AppUtil.sPxAPI.getCardNumber());
    }
}
