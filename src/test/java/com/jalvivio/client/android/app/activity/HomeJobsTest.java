/*
 * Tests of the signed-in screens. Each activity is built with Robolectric directly and waited on
 * with waitFor, and the intents the screens start are read instead of opening every next screen.
 * The helpers turn list rows into name=value strings, find the dialogs and fragments on screen,
 * and decode drawn barcodes with ZXing to check what they hold.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import loyaltystub.StubState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The signed-in home with its dashboard, the account tab (Balance), the QR code, the drawer
 * and the rate prompt, against the loyalty stand-in, signed in as jane.doe (card 6001000010001: $25.00
 * stored value, 750 points, 2 free-coffee rewards).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends SignedInJobs {

	/**
	 * Resets static fields the screens keep between activities, so one test's values do not carry
	 * into the next: Home calls its service again, no drawer position is current, and PREF starts
	 * at 0.
	 */
	@Before
	public void freshScreens() {
		Home.isHomeServiceCalled = false;
		DrawerActivity.currentPosition = -1;
		AppUtil.PREF = 0;
	}

	@Test
	public void job11_homeTabShowsTheDashboardAndPullToRefreshReloadsIt() throws Exception {
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		balance.findViewById(R.id.homebtn).performClick();
		// Home is built from the intent started by Balance's home button.
		Home home = Robolectric.buildActivity(Home.class, shadowOf(balance).getNextStartedActivity()).setup().get();
		ListView rewards = home.findViewById(R.id.list);
		// Waits for both dashboard rows, which load in the background.
		waitFor(() -> rewards.getAdapter() != null && rewards.getAdapter().getCount() == 2);
		// The dashboard lists amounts without a currency sign and leaves points out. The points
		// drive the progress bar instead.
		assertEquals(set("Stored Value=25.00", "Free Coffee=2"), rows(rewards));
		assertEquals("You have a reward waiting!", text(home, R.id.generic_message));
		// With 750 points on a bar of 1000, the message after the refresh gives 1000 - 750 = 250
		// points to go.
		assertEquals(1000, ((ProgressBar) home.findViewById(R.id.default_progress_bar)).getMax());
		// Polls until the survey screen is started, dropping any other starts.
		Intent survey = startedScreen(home, SurveyHome.class);
		assertEquals("SV-1", ((com.jalvivio.client.android.api.Message) survey.getSerializableExtra("surveyMessage")).getContextCode());

		// Each button is checked through the next started intent, and each read consumes that
		// intent.
		home.findViewById(R.id.tgRewardYourself).performClick();
		assertEquals(RewardYourself.class, target(shadowOf(home).getNextStartedActivity()));
		home.findViewById(R.id.locationbtn).performClick();
		assertEquals(LocationsList.class, target(shadowOf(home).getNextStartedActivity()));
		home.findViewById(R.id.accountbtn).performClick();
		assertEquals(Balance.class, target(shadowOf(home).getNextStartedActivity()));

		// Zeroes the balance under key 3 in the server's card record. After the refresh, the
		// reward message gives way to the points message.
		StubState.card(stub.server, CARD).getJSONObject("balances").put("3", "0");
		// Calls the dashboard's refresh listener, as a pull gesture would.
		dashboard(home).onRefresh();
		// Lets the clock run, so delayed work posted by the refresh is processed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		waitFor(() -> text(home, R.id.generic_message).startsWith("Only"));
		assertEquals("Only 250 more points to your next reward!", text(home, R.id.generic_message));
	}

	@Test
	public void job12_appStartLandsOnTheAccountTabWithItsBalances() throws Exception {
		// With no API set, Main works from the saved card and goes to the account tab.
		AppUtil.sPxAPI = null;
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Intent next = started(main);
		assertEquals(Balance.class.getName(), next.getComponent().getClassName());
		Balance balance = Robolectric.buildActivity(Balance.class, next).setup().get();
		ListView list = balance.findViewById(R.id.balance_list);
		waitFor(() -> list.getAdapter() != null);
		// The account tab formats stored value with a dollar sign and also lists points.
		assertEquals(set("Stored Value=$25.00", "Points=750", "Free Coffee=2"), rows(list));
		assertTrue(balance.findViewById(R.id.accountbtn).isPressed());
	}

	@Test
	public void job13_dashboardButtonShowsTheCardAsAQrCode() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		waitFor(() -> ((ListView) home.findViewById(R.id.list)).getAdapter() != null);
		home.findViewById(R.id.btn_code).performClick();
		QRScreen qr = Robolectric.buildActivity(QRScreen.class, startedScreen(home, QRScreen.class)).setup().get();
		assertEquals(CARD, text(qr, R.id.card_number));
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable()).getBitmap();
		// The bitmap in the image view decodes back to the card number.
		assertEquals(CARD, decode(code));
	}

	@Test
	public void job16_drawerListsTheMenuShowsTheCardAndOpensEachItem() throws Exception {
		Balance screen = Robolectric.buildActivity(Balance.class).setup().get();
		assertEquals(CARD, text(screen, R.id.card_number_txt));
		// Each drawer item is tapped, and the class of the intent it starts is checked.
		assertEquals(Balance.class, target(drawer(screen, "My Account")));
		assertEquals(Home.class, target(drawer(screen, "Home")));
		assertEquals(RewardYourself.class, target(drawer(screen, "Reward Yourself")));
		assertEquals(EditAccount.class, target(drawer(screen, "Edit Profile")));
		assertEquals(SignIn.class, target(drawer(screen, "Switch Card")));
		// Switch Card also leaves addcard set to "true" in preferences.
		assertEquals("true", AppUtil.getStringToPrefs(app, "addcard"));
		assertEquals(ReferFriend.class, target(drawer(screen, "Refer a Friend")));
		assertEquals(LocationSettings.class, target(drawer(screen, "Notification Settings")));
		assertEquals(LocationsList.class, target(drawer(screen, "Locations")));
		assertEquals(OloSSO.class, target(drawer(screen, "Order Online")));
		assertEquals(MultiSSO.class, target(drawer(screen, "Partner Sites")));
		Intent member = drawer(screen, "Member Site");
		assertEquals(EmbeddedBrowserWeb.class, target(member));
		assertTrue(member.getStringExtra("url").contains("$OAUTH"));
		Intent story = drawer(screen, "Our Story");
		assertEquals(EmbeddedBrowserWeb.class, target(story));
		assertEquals("Our Story", story.getStringExtra("title"));
		assertEquals(EmbeddedBrowserVideo.class, target(drawer(screen, "Videos")));
		// These items start intents with a data URL and no component, so their data is compared
		// instead of their target.
		assertEquals("http://127.0.0.1:8089/pages/home", drawer(screen, "Visit Our Website").getDataString());
		assertEquals("http://127.0.0.1:8089/pages/privacy", drawer(screen, "Privacy Policy").getDataString());
		// Reload Card's screen is read through started after the tap, not from drawer's return
		// value.
		drawer(screen, "Reload Card");
		assertEquals(RechargeActivity.class, target(started(screen)));
	}

	@Test
	public void job28_accountTabOffersTheRatingUntilTheUserAnswers() throws Exception {
		Robolectric.buildActivity(Balance.class).setup();
		android.app.Dialog rate = rateDialog();
		// Closing the prompt hides it and stores shouldShowAlert as "false", so a second Balance
		// shows no prompt.
		rate.findViewById(R.id.btnClose).performClick();
		assertFalse(rate.isShowing());
		assertEquals("false", AppUtil.getStringToPrefs(app, "shouldShowAlert"));
		Robolectric.buildActivity(Balance.class).setup();
		assertNull(rateDialog());
	}

	@Test
	public void qrAccountTabReturnsToTheAccountSubScreenLastOpened() throws Exception {
		Robolectric.buildActivity(RechargeActivity.class).setup();
		// Opening RechargeActivity has set PREF to 2.
		assertEquals(2, AppUtil.PREF);
		QRScreen qr = Robolectric.buildActivity(QRScreen.class).setup().get();
		qr.findViewById(R.id.accountbtn).performClick();
		// The QR screen's account button first returns to the recharge screen, and a second tap
		// goes to Balance.
		assertEquals(RechargeActivity.class, target(shadowOf(qr).getNextStartedActivity()));
		qr.findViewById(R.id.accountbtn).performClick();
		assertEquals(Balance.class, target(shadowOf(qr).getNextStartedActivity()));
	}

	@Test
	public void signedOutDrawerShowsOnlyCommonItemsAndHomeLeadsToTheLandingScreen() throws Exception {
		// An API with no sign-in, so the drawer is built for a signed-out user.
		AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
		AddCard screen = Robolectric.buildActivity(AddCard.class, new Intent(app, AddCard.class).putExtra("sign_in", true)).setup().get();
		ListView menu = screen.findViewById(R.id.list_slidermenu);
		// Eight items plus the list's header rows, and no card number is shown.
		assertEquals(8 + menu.getHeaderViewsCount(), menu.getAdapter().getCount());
		assertEquals("", text(screen, R.id.card_number_txt));
		assertEquals(HomeScreen.class, target(drawer(screen, "Home")));
	}

	@Test
	public void accountTabRefreshesAnExpiredSessionAndReportsAServerThatIsDown() throws Exception {
		stub.server.expireAccessTokens();
		// With the access tokens expired, Balance still loads its three rows, so the session is
		// renewed along the way.
		Balance balance = Robolectric.buildActivity(Balance.class).setup().get();
		ListView list = balance.findViewById(R.id.balance_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());

		// With the server down, a toast appears and the list gets no adapter.
		stub.server.stop();
		Balance offline = Robolectric.buildActivity(Balance.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertNull(((ListView) offline.findViewById(R.id.balance_list)).getAdapter());
	}

	@Test
	public void barcodeEncodesTheCardAndNothingIsDrawnForAnEmptyCard() throws Exception {
		// A 600x200 CODE_128 bitmap decodes back to the card. An empty text gives no bitmap at
		// all.
		assertEquals(CARD, decode(new QRCodeEncoder(CARD, null, BarcodeFormat.CODE_128.toString(), 600, 200).encodeAsBitmap()));
		assertNull(new QRCodeEncoder("", null, BarcodeFormat.QR_CODE.toString(), 300, 300).encodeAsBitmap());
	}

	/** The rate prompt on screen, if one is. */
	private static android.app.Dialog rateDialog() {
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			// Only a dialog that is still showing and holds the rate button counts. Dismissed ones
			// from earlier are skipped.
			if (shown.isShowing() && shown.findViewById(R.id.btnRateNow) != null) {
				return shown;
			}
		}
		return null;
	}

	private static DashboardScreen dashboard(Home home) {
		for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof DashboardScreen) {
				return (DashboardScreen) f;
			}
		}
		// Reached when Home holds no dashboard fragment.
		throw new AssertionError("no dashboard page");
	}

	private static Set<String> rows(ListView list) {
		// A set, so row order is ignored and identical rows collapse into one.
		Set<String> rows = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.rewards_name)).getText() + "=" + ((TextView) row.findViewById(R.id.rewards_balence)).getText());
		}
		return rows;
	}

	private static Set<String> set(String... items) {
		return new HashSet<>(java.util.Arrays.asList(items));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The intent by which the activity started that screen, once it has (other starts are skipped). */
	static Intent startedScreen(android.app.Activity from, Class<?> screen) throws Exception {
		// A one-element array, because the lambda cannot assign a local. Each poll consumes one
		// started intent, and non-matching ones are lost.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next = shadowOf(from).getNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Class<?> target(Intent intent) throws ClassNotFoundException {
		// Throws NullPointerException for an intent without a component, such as the website
		// intents above.
		return Class.forName(intent.getComponent().getClassName());
	}

	static String decode(Bitmap bitmap) throws Exception {
		// For example, a 600x200 bitmap gives 120000 ARGB ints, read row by row.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// HybridBinarizer turns the luminance into black and white. MultiFormatReader tries the
		// formats it knows and throws NotFoundException when none matches.
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
	}
}
