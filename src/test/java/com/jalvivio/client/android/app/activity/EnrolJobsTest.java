/*
 * Each job test starts where a user would and fills the form with type, pickDate and the Spinner
 * or ListView calls. It submits with tap, follows the started screens with next or afterPageLoad,
 * and then signs in afresh through member to check what the server stored. The rule tests submit
 * bad input step by step on one screen and read the latest toast, or a field's label, after each
 * submit.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import loyaltystub.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Enrol on one page, sign up on four pages, edit the profile, each from the screen where
 * the user reaches it, against the stand-in server. The sign-up screens run on a 411x891dp phone:
 * on a screen where page 1 does not fit, two of its layout listeners disagree about the Next button
 * and the layout never settles.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolJobsTest extends AppJourney {

    /** The user picks the date in the field's date picker. */
    void pickDate(Activity a, int id, int year, int month, int day) {
        // An ACTION_UP touch at 0,0 is what opens the field's picker here. The latest dialog is
        // then taken to be that picker.
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 0, 0, 0));
        // The cast fails if another dialog was shown after the picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, so month 5 is passed as 4.
        picker.updateDate(year, month - 1, day);
        // Settling after the positive button lets any work started by the choice finish before the
        // next step.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** What the server now holds for a member, read as the member signed in. */
    JalvivioAPI member(String username, String password) throws Exception {
        GuestAuthenticationFields f = new GuestAuthenticationFields();
        f.setUsername(username);
        f.setPassword(password);
        // A new API object, so the app's own sign-in in AppUtil.sPxAPI is untouched.
        JalvivioAPI api = stub.api();
        api.signIn(app, stub.cardTemplateCode, f, false);
        return api;
    }

    /**
     * The last name is always Lee. The username is skipped when null, because the four-page
     * sign-up asks for it on its second page.
     */
    void fillPersonal(Activity a, String first, String email, String username) {
        type(a, R.id.firstName, first);
        type(a, R.id.lastName, "Lee");
        type(a, R.id.email, email);
        if (username != null) {
            type(a, R.id.username, username);
        }
    }

    // job 6
    @Test
    public void enrolFromJoinCreatesTheMemberAndWelcomesThem() throws Exception {
        // AppUtil.sPxAPI is null here, cleared by startServer, and the join button leads to
        // Enroll.
        Main main = open(Main.class);
        tap(main, R.id.join_button);
        Enroll enroll = next(main, Enroll.class);
        Spinner store = enroll.findViewById(R.id.favorite_store);
        ListView perks = enroll.findViewById(R.id.perks);
        // The steps below need these counts: store position 2 and perk position 1 must exist.
        assertEquals(4, store.getCount());
        assertEquals(3, perks.getCount());

        fillPersonal(enroll, "Ann", "ann.lee@example.com", "ann.lee");
        type(enroll, R.id.password, "Latte2024!");
        pickDate(enroll, R.id.dateOfBirth, 1990, 5, 17);
        // Position 2 is the third store, the one whose name the account check at the end expects.
        store.setSelection(2);
        // Perk position 1 is stored on the server as perk code 2, as the account check below
        // shows.
        perks.setItemChecked(1, true);
        ((Spinner) enroll.findViewById(R.id.Custom_Question_1)).setSelection(3);
        // Submitting after the custom question is set to position 3 saves the answer as custom1
        // "3".
        tap(enroll, R.id.enroll_do_next);
        // The submit ends on the pre-loaded page, and its hand-off goes to Welcome with the
        // loadWebview extra.
        Intent welcome = afterPageLoad(enroll, enroll.webView);

        assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.hasExtra("loadWebview"));
        Welcome hello = open(Welcome.class, welcome);
        tap(hello, R.id.welcome_continue);
        assertEquals(Home.class.getName(), started(hello));
        JalvivioAPI ann = member("ann.lee", "Latte2024!");
        // The new member's card is now the app's default card.
        assertEquals(ann.getCardNumber(), AppUtil.sPxAPI.getDefaultCardNumber(app));
        UserFields user = ann.getUserInformation(app, "ann.lee").getFields();
        assertEquals("Ann", user.getFirstName());
        // The stored date matches the picked values, with month 5 stored as 05, so the shift in
        // pickDate is correct.
        assertEquals("1990-05-17", user.getDateOfBirth().toString());
        assertEquals("3", user.getCustom1());
        AccountInformation account = ann.getAccountInformation(app);
        assertEquals(2, account.getFields().getPerks().get(0).getCode());
        assertTrue(account.getFields().getFavoriteStore().contains("Riverside"));
    }

    // job 7
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void signUpOnFourPagesWithAnExistingPlasticCard() throws Exception {
        // Runs on a 411x891dp screen, where page 1 fits and its layout settles.
        HomeScreen landing = open(HomeScreen.class);
        tap(landing, R.id.home_signup);
        SignUpActivity signUp = next(landing, SignUpActivity.class);
        fillPersonal(signUp, "Bea", "bea.lee@example.com", null);
        tap(signUp, R.id.nextTextView);
        // Next hides page 1 and shows the username page.
        assertTrue(!shown(signUp, R.id.firstName) && shown(signUp, R.id.username));
        type(signUp, R.id.username, "bea.lee");
        tap(signUp, R.id.nextTextView);
        assertTrue(shown(signUp, R.id.existingCardParentLay));

        type(signUp, R.id.printedCardNumber, "6001000010002");
        // The first plasticNext only reveals the registration code field. The second, with the
        // code filled in, moves on to the password page.
        tap(signUp, R.id.plasticNextTextView);
        assertTrue(shown(signUp, R.id.registrationCode));
        type(signUp, R.id.registrationCode, "222222");
        tap(signUp, R.id.plasticNextTextView);
        assertTrue(shown(signUp, R.id.passwordParentLay));
        type(signUp, R.id.password, "Latte2024!");
        type(signUp, R.id.conformPassword, "Latte2024!");
        // Register submits the data of all four pages at once.
        tap(signUp, R.id.registerTextView);

        // With an existing card the flow ends on Home. Sign-up with a new card ends on Welcome, as
        // the skip test below shows.
        assertEquals(Home.class.getName(), afterPageLoad(signUp, signUp.webView).getComponent().getClassName());
        JalvivioAPI bea = member("bea.lee", "Latte2024!");
        // The member owns the printed card that was entered, not a new one.
        assertEquals("6001000010002", bea.getCardNumber());
        assertEquals("Bea", bea.getUserInformation(app, "bea.lee").getFields().getFirstName());
    }

    // job 7, Facebook path
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void facebookSignUpFromTheLinkDialogRegistersAMemberWithThatFacebookAccount() throws Exception {
        // The Facebook token and user id are made current before the tap. The app then shows an
        // alert, and its negative button leads to sign-up.
        HomeScreen landing = logInWithFacebook("fb-token-3", "88888");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        SignUpActivity signUp = next(landing, SignUpActivity.class);
        fillPersonal(signUp, "Eve", "eve.lee@example.com", null);
        tap(signUp, R.id.nextTextView);
        type(signUp, R.id.username, "eve.lee");
        tap(signUp, R.id.nextTextView);
        assertTrue(shown(signUp, R.id.existingCardParentLay));
        // With nothing typed on the card page, plasticNext registers at once on this path. Its
        // label is Register, as the Facebook page test checks.
        tap(signUp, R.id.plasticNextTextView);
        assertEquals(Welcome.class.getName(), afterPageLoad(signUp, signUp.webView).getComponent().getClassName());

        // The member is found again by the Facebook account code, identifier and token instead of
        // a password.
        GuestAuthenticationFields f = new GuestAuthenticationFields();
        f.setExternalAccountCode("88888");
        f.setExternalIdentifier(app.getString(R.string.external_identifier));
        f.setExternalAccessToken("fb-token-3");
        JalvivioAPI eve = stub.api(); // the server finds the new member by that Facebook account
        eve.signIn(app, stub.cardTemplateCode, f, false);
        // The card the app received at sign-up is the new member's card.
        assertEquals(AppUtil.sPxAPI.getCardNumber(), eve.getCardNumber());
        assertEquals("Eve", eve.getUserInformation(app, "eve.lee").getFields().getFirstName());
    }

    // job 8
    @Test
    public void editTheProfileFromTheDrawer() throws Exception {
        // Sets the answer in the server's card record before sign-in, so EditAccount loads it with
        // the profile.
        StubState.card(stub.server, JANE).getJSONObject("user").put("custom1", "2"); // answered at enrolment
        signedIn(JANE, "111111");
        // Balance is opened directly, and Edit Profile is then reached from its drawer.
        Balance balance = open(Balance.class);
        drawer(balance, "Edit Profile");
        EditAccount edit = next(balance, EditAccount.class);
        assertEquals("Jane", text(edit, R.id.firstName));
        // The member's saved store is preselected, and perk position 0 is checked.
        assertEquals("Main Street", ((Spinner) edit.findViewById(R.id.favorite_store)).getSelectedItem());
        assertTrue(((ListView) edit.findViewById(R.id.perks)).isItemChecked(0));
        // The date of birth cannot be changed here.
        assertTrue(!edit.findViewById(R.id.dateOfBirth).isEnabled());
        // The stored answer "2" is shown by its label, not by its value.
        assertEquals("Social media", ((Spinner) edit.findViewById(R.id.Custom_Question_1)).getSelectedItem());

        type(edit, R.id.lastName, "Doe-Smith");
        // The number typed with brackets, a space and a dash is saved as its ten digits, both in
        // the mobile_number preference and on the server.
        type(edit, R.id.mobilePhone, "(503) 555-0199");
        tap(edit, R.id.do_submit);

        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("5035550199", AppUtil.getStringToPrefs(app, "mobile_number"));
        UserFields jane = member("jane.doe", "Coffee123!").getUserInformation(app, "jane.doe").getFields();
        assertEquals("Doe-Smith", jane.getLastName());
        assertEquals("5035550199", jane.getMobilePhone());
        // Fields the form did not touch, such as custom1, keep their values after the save.
        assertEquals("2", jane.getCustom1());
    }

    // rules, branches and error paths

    @Test
    public void enrolChecksRequiredFieldsThenShowsTheServersUniquenessAndInputErrors() throws Exception {
        Enroll enroll = open(Enroll.class);
        // An empty form is checked before anything is sent. The toast lists the missing fields one
        // per line, in form order.
        tap(enroll, R.id.enroll_do_next);
        assertEquals("Please fill in:\nFirst name\nLast name\nE-mail\nUsername\nPassword\nDate of birth",
                ShadowToast.getTextOfLatestToast());

        // A username the seeded member already holds passes the local check and is refused by the
        // server's uniqueness rule.
        fillPersonal(enroll, "Ann", "ann.lee@example.com", "jane.doe");
        type(enroll, R.id.password, "Latte2024!");
        pickDate(enroll, R.id.dateOfBirth, 1990, 5, 17);
        tap(enroll, R.id.enroll_do_next);
        assertEquals("That Username is already in use.", ShadowToast.getTextOfLatestToast());

        // A space makes the username malformed. The message names the field and the problem.
        type(enroll, R.id.username, "ann lee");
        tap(enroll, R.id.enroll_do_next);
        assertEquals("Please check:\nUsername: not in the right format", ShadowToast.getTextOfLatestToast());
        type(enroll, R.id.username, "ann.lee");
        // Checking all three perks is refused as too many.
        for (int i = 0; i < 3; i++) {
            ((ListView) enroll.findViewById(R.id.perks)).setItemChecked(i, true);
        }
        tap(enroll, R.id.enroll_do_next);
        assertEquals("Please check:\nPerks: too many chosen", ShadowToast.getTextOfLatestToast());
        // None of the failed submits started a screen.
        assertNull(shadowOf(enroll).getNextStartedActivity());
    }

    @Test
    public void enrolWhileSignedInWithAnUnregisteredCardRegistersThatCard() throws Exception {
        // Signs the app in with the unregistered card and its code, and puts that API in
        // AppUtil.sPxAPI for Enroll to find.
        GuestAuthenticationFields f = new GuestAuthenticationFields();
        f.setPrintedCardNumber("6001000010002");
        f.setRegistrationCode("222222");
        AppUtil.sPxAPI = stub.api();
        AppUtil.sPxAPI.signIn(app, stub.cardTemplateCode, f, false);
        Enroll enroll = open(Enroll.class);
        fillPersonal(enroll, "Cal", "cal.lee@example.com", "cal.lee");
        type(enroll, R.id.password, "Latte2024!");
        pickDate(enroll, R.id.dateOfBirth, 1985, 1, 2);
        tap(enroll, R.id.enroll_do_next);

        // Enrolling on a signed-in card ends on Home, and the new member owns that card.
        assertEquals(Home.class.getName(), afterPageLoad(enroll, enroll.webView).getComponent().getClassName());
        assertEquals("6001000010002", member("cal.lee", "Latte2024!").getCardNumber());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void signUpSendsTheUserBackToThePageOfAMissingOrTakenFieldAndSkipCreatesANewCard() throws Exception {
        // Opened directly, without going through the landing screen.
        SignUpActivity signUp = open(SignUpActivity.class);
        // The last name is left empty on purpose, and the username typed later is already taken.
        type(signUp, R.id.firstName, "Dee");
        type(signUp, R.id.email, "dee.lee@example.com");
        tap(signUp, R.id.nextTextView);
        type(signUp, R.id.username, "jane.doe");
        tap(signUp, R.id.nextTextView);
        // Skip passes over the card page, so the member gets a new card.
        tap(signUp, R.id.skip);
        type(signUp, R.id.password, "Latte2024!");
        type(signUp, R.id.conformPassword, "Latte2024!");
        // The local check runs first and returns to page 1 for the missing last name.
        tap(signUp, R.id.registerTextView);
        assertEquals("Please fill in:\nLast name", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(signUp, R.id.firstName) && shown(signUp, R.id.fieldParentLay));

        type(signUp, R.id.lastName, "Lee");
        // Only after the local check passes does the server refuse the taken username, and the
        // flow moves to the username page.
        tap(signUp, R.id.registerTextView);
        assertEquals("This Username is currently in use.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(signUp, R.id.username) && !shown(signUp, R.id.firstName));

        type(signUp, R.id.username, "dee.lee");
        // A five-character password is refused with a message under the password field instead of
        // a toast.
        type(signUp, R.id.password, "Latte");
        type(signUp, R.id.conformPassword, "Latte");
        tap(signUp, R.id.registerTextView);
        assertEquals("This is too short.", text(signUp, R.id.tv_password));

        type(signUp, R.id.password, "Latte2024!");
        type(signUp, R.id.conformPassword, "Latte2024!");
        tap(signUp, R.id.registerTextView);
        // Sign-up with a new card ends on Welcome.
        assertEquals(Welcome.class.getName(), afterPageLoad(signUp, signUp.webView).getComponent().getClassName());
        assertEquals("Dee", member("dee.lee", "Latte2024!").getUserInformation(app, "dee.lee").getFields().getFirstName());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void facebookSignUpHasNoPasswordPageAndRegistersFromTheCardPage() {
        // ISFB set to true starts the Facebook variant.
        SignUpActivity signUp = open(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("ISFB", true));
        // There is one page indicator per page: three here, because the password page is left out.
        assertEquals(3, ((ViewGroup) signUp.findViewById(R.id.pageCountParentLay)).getChildCount());
        tap(signUp, R.id.nextTextView);
        tap(signUp, R.id.nextTextView);
        // The card page's button submits directly, and skip cannot be used.
        assertEquals("Register", text(signUp, R.id.plasticNextTextView));
        assertTrue(!signUp.findViewById(R.id.skip).isEnabled());
    }

    @Test
    public void editRefusesAMissingOrMalformedValueKeepsEmailOutOfTheUniqueCheckAndAsksForAMissingEmail() throws Exception {
        signedIn(JANE, "111111");
        EditAccount edit = open(EditAccount.class);
        // A blank first name is caught before anything is sent.
        type(edit, R.id.firstName, "");
        tap(edit, R.id.do_submit);
        assertEquals("Please fill in:\nFirst name", ShadowToast.getTextOfLatestToast());

        type(edit, R.id.firstName, "Jane");
        // The server's format error comes back with a note in front saying that nothing was saved.
        type(edit, R.id.email, "jane.doe@");
        tap(edit, R.id.do_submit);
        assertEquals("Your changes were not saved. Please check:\nE-mail: not in the right format", ShadowToast.getTextOfLatestToast());
        // the e-mail is not the username here, so another member's e-mail is no conflict
        type(edit, R.id.email, "sam.stone@example.com");
        tap(edit, R.id.do_submit);
        assertEquals("Changes Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("sam.stone@example.com", member("jane.doe", "Coffee123!").getUserInformation(app, "jane.doe").getFields().getEmail());

        // ENF set to "nf" opens the screen with a prompt for the missing e-mail.
        open(EditAccount.class, new Intent(app, EditAccount.class).putExtra("ENF", "nf"));
        boolean asked = false;
        // Every dialog shown during the test is scanned, since others may have opened before. Once
        // a match is found, |= keeps the result true.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            asked |= d instanceof AlertDialog && "No email found".equals(shadowOf((AlertDialog) d).getTitle().toString());
        }
        assertTrue(asked);
    }
}
