/*
 * Exercises redeeming points on RewardYourself and reloading stored value on RechargeActivity,
 * checking the results both on screen and in the card's JSON held by StubState. Balances in that
 * JSON are keyed by strings: key 1 holds stored value as a decimal string and key 2 holds points.
 * Tests edit these values before a screen opens to reach particular states. Screens load
 * asynchronously, so each step waits for text or a dialog before acting. Small helpers read text
 * views, type into fields, return the showing alert's title, and simulate the swipe that reveals
 * the new-card form.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;

import loyaltystub.StubState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Redeeming points (RewardYourself) and reloading stored value (RechargeActivity) against the
 * loyalty stand-in, signed in as jane.doe (card 6001000010001: $25.00 stored value, 750 points; the
 * catalogue has a free coffee for 100 points, on the card, and a travel mug for 500 that ships).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsReloadJobsTest extends SignedInJobs {

	@Before
	public void freshScreens() {
		// DrawerActivity keeps its current position in a static field that outlives a single test,
		// so it is reset before each test to keep one test's drawer selection from carrying into
		// the next.
		DrawerActivity.currentPosition = -1;
	}

	@Test
	public void job14_redeemAnOnCardRewardAndAnItemThatShips() throws Exception {
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		RewardYourself rewards = Robolectric.buildActivity(RewardYourself.class, drawer(balance, "Reward Yourself")).setup().get();
		GridView grid = rewards.findViewById(R.id.gridReward);
		// Waits until both catalogue cells are laid out and the points label shows the starting
		// 750.
		waitFor(() -> grid.getChildCount() == 2 && text(rewards, R.id.tvPointsValue).equals("750"));
		assertEquals("Free coffee", text(grid.getChildAt(0), R.id.tvLinksPoints));
		assertEquals("Redeem 500 Points", text(grid.getChildAt(1), R.id.tvRedeemPoints));

		// Redeeming the 100-point coffee drops the label from 750 to 650 and sets balance key 3 to
		// "3" on the server.
		redeem(grid, 0);
		waitFor(() -> text(rewards, R.id.tvPointsValue).equals("650"));
		assertEquals("3", balances().getString("3"));

		// The grid is rebuilt after a redemption, so the test waits for both cells again before
		// touching the second one.
		waitFor(() -> grid.getChildCount() == 2);
		// The 500-point mug ships, so confirming it opens a shipping dialog instead of redeeming
		// at once.
		redeem(grid, 1);
		Dialog shipping = ShadowDialog.getLatestDialog();
		// Placing the order with every field empty lists all missing fields in one toast, one per
		// line.
		shipping.findViewById(R.id.btnPlaceOrder).performClick();
		assertEquals("address1 is required\nCity is required\nState is required\nCountry required", ShadowToast.getTextOfLatestToast());
		((EditText) shipping.findViewById(R.id.etAddressOne)).setText("1 Elm St");
		((EditText) shipping.findViewById(R.id.etCity)).setText("Portland");
		((Spinner) shipping.findViewById(R.id.stateSpinner)).setSelection(1);
		((Spinner) shipping.findViewById(R.id.countrySpinner)).setSelection(1);
		// With address, city, state and country filled, the order goes through and the points fall
		// 650 − 500 = 150. The card's second stored order carries the city and the user's last
		// name as contact, and the dialog closes.
		shipping.findViewById(R.id.btnPlaceOrder).performClick();
		waitFor(() -> text(rewards, R.id.tvPointsValue).equals("150"));
		JSONObject order = StubState.card(stub.server, CARD).getJSONArray("orders").getJSONObject(1);
		assertEquals("Portland", order.getJSONObject("shippingAddress").getString("city"));
		assertEquals("Doe", order.getJSONObject("shippingContact").getString("lastName"));
		assertFalse(shipping.isShowing());
	}

	@Test
	public void job15_drawerReloadIsDeclinedUntilPaymentIsApprovedThenAddsToTheBalance() throws Exception {
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		// The drawer entry starts RechargeActivity from Balance, and the test builds that screen
		// from the started intent.
		drawer(balance, "Reload Card");
		RechargeActivity reload = Robolectric.buildActivity(RechargeActivity.class, startedScreen(balance, RechargeActivity.class)).setup().get();
		Spinner types = reload.findViewById(R.id.card_type_spinner);
		// Loading fills the card-type spinner with three types and shows the balance. With no
		// saved card, the empty saved-card view is visible.
		waitFor(() -> types.getAdapter() != null && text(reload, R.id.total_balance1).equals("$25.00"));
		assertEquals(3, types.getAdapter().getCount());
		assertEquals(View.VISIBLE, reload.findViewById(R.id.save_card_empty).getVisibility());

		// The new-card form is hidden until the swipe.
		swipeDown(reload);
		assertEquals(View.VISIBLE, reload.findViewById(R.id.card).getVisibility());
		fillNewCard(reload);
		// The first preset adds 10.00, as the later 25.00 → 35.00 shows, and the save-card box is
		// checked before submitting.
		reload.findViewById(R.id.dollar_amount_1_cc).performClick();
		reload.findViewById(R.id.save_card_checkbox).performClick();
		reload.findViewById(R.id.recharge_submit_button).performClick();
		// The server declines payments until setPaymentsApproved(true) is called, so the first
		// submit toasts payment.declined and leaves the balance at 25.00.
		waitFor(() -> "payment.declined".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("25.00", balances().getString("1"));

		// Once payments are approved, the same filled form succeeds and the card is saved under
		// its last four digits.
		stub.server.setPaymentsApproved(true);
		reload.findViewById(R.id.recharge_submit_button).performClick();
		waitFor(() -> "Reload complete".equals(dialogTitle()));
		assertEquals("35.00", balances().getString("1"));
		assertEquals("1111", StubState.card(stub.server, CARD).getJSONArray("savedCards").getJSONObject(0).getString("lastFour"));
	}

	@Test
	public void savedCardReloadsWithOneTapShowsTheLastReloadAndCanBeDeleted() throws Exception {
		// A saved card is seeded before the screen opens, so it appears masked as ****4242, and
		// the stored value starts at zero.
		StubState.card(stub.server, CARD).put("savedCards", new JSONArray().put(new JSONObject()
				.put("savedCardCode", "SC1").put("lastFour", "4242").put("cardType", "VISA").put("expirationMonth", 12).put("expirationYear", 2099)));
		balances().put("1", "0"); // as a new card starts
		stub.server.setPaymentsApproved(true);
		RechargeActivity reload = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		waitFor(() -> text(reload, R.id.save_cc).equals("****4242") && text(reload, R.id.total_balance1).equals("$0.00"));
		// Choosing the saved card, the second preset and quick pay reloads without the card form,
		// taking the balance from 0.00 to 20.00.
		reload.findViewById(R.id.save_cc).performClick();
		reload.findViewById(R.id.dollar_amount_2).performClick();
		reload.findViewById(R.id.quick_pay).performClick();
		waitFor(() -> "Reload complete".equals(dialogTitle()));
		assertEquals("20.00", balances().getString("1"));

		// A fresh screen shows the last reload's amount. Deleting the card, after confirming,
		// empties savedCards on the server.
		RechargeActivity again = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		waitFor(() -> text(again, R.id.last_transaction_empty).startsWith("Last reload : $20.00 on ")
				&& text(again, R.id.total_balance1).equals("$20.00"));
		again.findViewById(R.id.delete_card).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Your saved card has been deleted.".equals(dialogTitle()));
		assertEquals(0, StubState.card(stub.server, CARD).getJSONArray("savedCards").length());
	}

	@Test
	public void reloadGateSendsUsersWithoutAnEmailToTheProfileAndOffersToVerifyOne() throws Exception {
		// With the email removed from the user, the reload entry sends the user to EditAccount
		// with ENF set to nf instead of opening RechargeActivity.
		JSONObject user = StubState.card(stub.server, CARD).getJSONObject("user");
		Object email = user.remove("email");
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		drawer(balance, "Reload Card");
		assertEquals("nf", startedScreen(balance, EditAccount.class).getStringExtra("ENF"));

		// With the email restored but unverified, the same entry shows an alert instead. Accepting
		// it has the server record one verification email.
		user.put("email", email).put("emailVerified", false);
		drawer(balance, "Reload Card");
		waitFor(() -> "E-mail not verified".equals(dialogTitle()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "A verification e-mail was sent to jane.doe@example.com".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, StubState.card(stub.server, CARD).getJSONArray("verificationEmails").length());
	}

	@Test
	public void reloadReportsAnAmountUnderTheMinimumAndASuspendedAccount() throws Exception {
		stub.server.setPaymentsApproved(true);
		RechargeActivity reload = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		waitFor(() -> text(reload, R.id.total_balance1).equals("$25.00"));
		swipeDown(reload);
		fillNewCard(reload);
		// An amount of 5 in the other-amount field is under the minimum, so the reload is refused
		// with a toast and the balance stays 25.00.
		type(reload, R.id.dollar_amount_other_cc, "5");
		reload.findViewById(R.id.recharge_submit_button).performClick();
		waitFor(() -> "Amount is too low.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("25.00", balances().getString("1"));

		// A suspended card status is reported as soon as a new reload screen loads, before any
		// input.
		StubState.card(stub.server, CARD).put("status", "SUSPENDED");
		Robolectric.buildActivity(RechargeActivity.class).setup();
		waitFor(() -> "Your account has been suspended".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void rewardsBeyondThePointsShowWhatIsRequiredAndCannotBeRedeemed() throws Exception {
		// With only 50 points, the 100-point coffee shows the points required instead of a redeem
		// label.
		balances().put("2", "50");
		RewardYourself rewards = Robolectric.buildActivity(RewardYourself.class).setup().get();
		GridView grid = rewards.findViewById(R.id.gridReward);
		waitFor(() -> grid.getChildCount() == 2 && text(rewards, R.id.tvPointsValue).equals("50"));
		assertEquals("100 Points Required", text(grid.getChildAt(0), R.id.tvRedeemPoints));
		// No dialog may open on tap, which is checked by comparing the shown-dialog count before
		// and after.
		int dialogs = ShadowDialog.getShownDialogs().size();
		grid.getChildAt(0).findViewById(R.id.tvRedeemPoints).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aRewardCellReusedForAnotherItemShowsAndRedeemsThatItem() throws Exception {
		RewardYourself rewards = Robolectric.buildActivity(RewardYourself.class).setup().get();
		GridView grid = rewards.findViewById(R.id.gridReward);
		waitFor(() -> grid.getChildCount() == 2);
		// The grid hands a cell that scrolled away back to the adapter for another position.
		View reused = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		// Passing child 0 as the convert view makes the adapter rebind it to position 1. Both the
		// cell's text and the description in the dialog opened from its button must then follow
		// the mug, not the item the cell first showed.
		assertEquals("Travel mug", text(reused, R.id.tvLinksPoints));
		reused.findViewById(R.id.tvRedeemPoints).performClick();
		assertEquals(rewards.getString(R.string.rewards_description_alert) + " Travel mug",
				text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvItemDescription));
	}

	/** The title of the alert dialog on screen, if one is. */
	private static String dialogTitle() {
		// Returns null when the latest dialog is not an alert or is no longer showing, so a wait
		// on a title keeps polling until the expected alert is up.
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getTitle()) : null;
	}

	/**
	 * Fills every field of the new-card form, using a card number ending in 1111, which the
	 * saved-card check relies on. Spinner index 11 picks the twelfth month entry.
	 */
	private static void fillNewCard(Activity reload) {
		type(reload, R.id.cardholder_name_edittext, "Jane Doe");
		type(reload, R.id.credit_card_number_edittext, "4111111111111111");
		type(reload, R.id.cvv_edittext, "123");
		((Spinner) reload.findViewById(R.id.expiration_month_spinner)).setSelection(11);
		type(reload, R.id.billing_address_edittext, "1 Elm St");
		type(reload, R.id.city_edittext, "Portland");
		type(reload, R.id.zip_edittext, "97201");
	}

	/** Taps an item's redeem button and confirms. */
	private static void redeem(GridView grid, int position) {
		// The confirm button is looked up on the latest dialog, so the cell's click must have
		// shown that dialog before this line runs.
		grid.getChildAt(position).findViewById(R.id.tvRedeemPoints).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
	}

	private JSONObject balances() throws Exception {
		return StubState.card(stub.server, CARD).getJSONObject("balances");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A downward fling across the screen, which opens the new-card form. */
	private static void swipeDown(Activity a) {
		// All three events share one down time and move straight down the same x, from 100 to 600
		// pixels over 60 ms.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 350, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 200, 600, 0));
	}

	private static Intent startedScreen(Activity from, Class<?> screen) throws Exception {
		// Delegates to the static helper in HomeJobsTest, so both classes find the started screen
		// the same way.
		return HomeJobsTest.startedScreen(from, screen);
	}
}
