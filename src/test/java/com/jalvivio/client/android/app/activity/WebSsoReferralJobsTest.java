/*
 * Robolectric tests that open the referral, OAuth sign-in, embedded-browser, partner sign-on and
 * online-ordering screens much as a user would, then check what reaches the loyalty server or the
 * WebView. Most screens are launched with the intent that fromDrawer gets for a drawer label from
 * a fully set-up Balance screen. The referral tests tap buttons and numbered sheet rows in a fixed
 * order, and each tap acts on whichever dialog is newest. They then wait until the server's card
 * record gains a referrals array. The browser tests wait until the WebView has recorded a load,
 * then match its URL, token and card number.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvivio.client.android.app.R;

import loyaltystub.StubState;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 24 (refer a friend), 25 (web pages), 26 (two partner sites) and 27 (online ordering), from the
 * drawer of a signed-in screen, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSsoReferralJobsTest extends SignedInJobs {

	/**
	 * Setting up the Balance screen runs its whole start-up before the drawer is used. The intent
	 * returned is handed to the next screen's builder rather than started for real.
	 */
	private Intent fromDrawer(String label) throws Exception {
		return drawer(Robolectric.buildActivity(Balance.class).setup().get(), label);
	}

	/** The page a browser screen loaded, once it has. */
	private static String loaded(Activity screen, int webView) throws Exception {
		// The load is not assumed to have happened during setup, so the URL is read only once the
		// shadow reports one. If the screen loads more than once, the later URL is the one that
		// comes back.
		WebView page = screen.findViewById(webView);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		return shadowOf(page).getLastLoadedUrl();
	}

	/** Taps a row of the bottom sheet on screen. */
	private static void tapSheet(int row) {
		// Takes whichever dialog opened last and expects its list of rows to be the first child of
		// the content view. Any other layout there makes the cast fail.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		tapRow((ListView) content.getChildAt(0), row);
	}

	/** E-mail, then the short sheet's "Add recipient" by hand; returns that dialog. */
	private static AlertDialog addRecipientByHand(ReferFriend refer, String email) {
		// Row 1 of the sheet that the e-mail button opens is its add-recipient row. The dialog is
		// fetched straight after that tap, so it must be the newest one.
		refer.findViewById(R.id.btn_email).performClick();
		tapSheet(1);
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) add.findViewById(R.id.add_emails)).setText(email);
		// Confirming the dialog is what adds the address. The dialog is returned so that callers
		// can tell a later dialog apart from it.
		add.findViewById(R.id.btn_yes).performClick();
		return add;
	}

	/**
	 * optJSONArray gives null until the card's record has a referrals key, and the tests' waits
	 * poll for exactly that.
	 */
	private JSONArray referrals() throws Exception {
		return StubState.card(stub.server, CARD).optJSONArray("referrals");
	}

	@Test
	public void referralEmailsAddedInTheSheetsAreSentAndRecorded() throws Exception {
		ReferFriend refer = Robolectric.buildActivity(ReferFriend.class, fromDrawer("Refer a Friend")).setup().get();
		AlertDialog add = addRecipientByHand(refer, "friend@example.com");
		// Once a recipient has been added, row 1 of the newest sheet is the tap that gets the
		// referral stored, as the wait below shows.
		tapSheet(1);

		waitFor(() -> referrals() != null);
		assertEquals("friend@example.com", referrals().getJSONObject(0).getString("email"));
		// No message was typed, so the string resource for e-mail referrals is the message that
		// gets sent.
		assertEquals(refer.getString(R.string.custom_refer_message_mail), referrals().getJSONObject(0).getString("message"));
		// The add dialog stays the newest alert until another one opens. The wait therefore rules
		// out identity with it before checking that the new dialog is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != add && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** The device's contacts as the picker reads them: one e-mail address. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
			rows.addRow(new Object[] {"pal@example.com"});
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theLinkIsTextedThenAPickedContactAndACustomMessageAreListedAndSent() throws Exception {
		// Both the provider and the contacts permission are in place before the screen is built,
		// so the contact read later in the test finds them.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		ReferFriend refer = Robolectric.buildActivity(ReferFriend.class, fromDrawer("Refer a Friend")).setup().get();

		refer.findViewById(R.id.btn_chat).performClick();
		// The chat button starts an SMS intent rather than sending anything. Its body is the chat
		// message, a newline, then the server URL with refer/RF10001 appended.
		Intent sms = started(refer);
		assertEquals("sms:", sms.getDataString());
		assertEquals(refer.getString(R.string.custom_refer_message_chat) + "\n" + stub.url + "refer/RF10001",
				sms.getStringExtra("sms_body"));

		// after texting, the long sheet's "Pick from contacts" still opens the picker
		addRecipientByHand(refer, "friend@example.com");
		tapSheet(3);
		// Row 3 of the long sheet starts the picker for a result. The test then delivers RESULT_OK
		// with an e-mail data URI ending in id 1, which the screen resolves through the Contacts
		// provider above.
		Intent pick = shadowOf(refer).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(refer).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_URI, "1")));
		// Row 2 opens the custom message dialog. The text it confirms is the message that the
		// picked contact's referral carries, as the final assertion checks.
		tapSheet(2);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) message.findViewById(R.id.edit_custommsg)).setText("Come and join!");
		message.findViewById(R.id.btn_yes).performClick();
		// Row 5 shows the recipient list, in which the picked contact comes first, ahead of the
		// address typed earlier. btn_no then closes the list before row 1 sends.
		tapSheet(5);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview);
		assertEquals("pal@example.com", ((ListItem) list.getAdapter().getItem(0)).getEmail());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_no).performClick();
		tapSheet(1);

		waitFor(() -> referrals() != null);
		// Two referrals are stored, one for the typed address and one for the picked contact, and
		// the picked one is at index 0.
		assertEquals(2, referrals().length());
		assertEquals("pal@example.com", referrals().getJSONObject(0).getString("email"));
		assertEquals("Come and join!", referrals().getJSONObject(0).getString("message"));
	}

	@Test
	public void twitterSignInReturnsTheVerifierFromTheCallback() throws Exception {
		Intent signIn = new Intent(app, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL,
				"https://api.twitter.com/oauth/authenticate?oauth_token=t1");
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, signIn).setup().get();
		WebView web = page.findViewById(R.id.webView);
		assertEquals("https://api.twitter.com/oauth/authenticate?oauth_token=t1", shadowOf(web).getLastLoadedUrl());

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "oauth://referfriend?oauth_token=t1&oauth_verifier=v42"));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("v42", shadowOf(page).getResultIntent().getStringExtra("oauth_verifier"));
	}

	@Test
	public void drawerWebAndVideoLinksLoadWithTheSsoTokenInTheUrl() throws Exception {
		EmbeddedBrowserWeb member = Robolectric.buildActivity(EmbeddedBrowserWeb.class, fromDrawer("Member Site")).setup().get();
		String url = loaded(member, R.id.webView);
		// \\w+ accepts any non-empty token of letters, digits or underscores, so the token's value
		// is not pinned. The pcn value, however, must equal the signed-in card.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8089/member\\?token=\\w+&pcn=" + CARD));

		EmbeddedBrowserVideo video = Robolectric.buildActivity(EmbeddedBrowserVideo.class, fromDrawer("Videos")).setup().get();
		// The video page carries no token, so its URL is compared exactly.
		assertEquals("http://127.0.0.1:8089/pages/video", loaded(video, R.id.webView));
	}

	@Test
	public void theWebsiteTabLoadsTheConfiguredUrlWithTheSsoToken() throws Exception {
		EmbeddedBrowser website = Robolectric.buildActivity(EmbeddedBrowser.class).setup().get();
		String url = loaded(website, R.id.webView);
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8089/pages/website\\?token=\\w+&pcn=" + CARD));
	}

	@Test
	public void aPartnerSiteSignsInThenOpensWithItsTokenAndTheMemberSiteStillSignsOn() throws Exception {
		MultiSSO partners = Robolectric.buildActivity(MultiSSO.class, fromDrawer("Partner Sites")).setup().get();
		partners.findViewById(R.id.catering).performClick();
		Intent site = started(partners, MultiSSOBrowser.class);
		// The catering button starts the partner browser with multi_sso set to the string 2, which
		// shows up as the partner/2 path in the loaded URL.
		assertEquals("2", site.getStringExtra("multi_sso"));
		MultiSSOBrowser browser = Robolectric.buildActivity(MultiSSOBrowser.class, site).setup().get();
		String url = loaded(browser, R.id.webView);
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8089/partner/2\\?token=\\w+&pcn=" + CARD));

		// the partner's token now stands for the card: the member site still signs on with it
		EmbeddedBrowserWeb member = Robolectric.buildActivity(EmbeddedBrowserWeb.class, fromDrawer("Member Site")).setup().get();
		assertTrue(loaded(member, R.id.webView).matches("http://127\\.0\\.0\\.1:8089/member\\?token=\\w+&pcn=" + CARD));
	}

	@Test
	public void onlineOrderingOpensWithTheOloTokenHeaderAndGuestsGetTheGuestPage() throws Exception {
		OloSSO order = Robolectric.buildActivity(OloSSO.class, fromDrawer("Order Online")).setup().get();
		assertEquals("http://127.0.0.1:8089/olo/menu", loaded(order, R.id.oloWebView));
		WebView page = order.findViewById(R.id.oloWebView);
		// For ordering, the token travels in a request header passed with the load rather than in
		// the URL, which is why the URL is compared exactly.
		assertTrue(shadowOf(page).getLastAdditionalHttpHeaders().get("X-Olo-ExternalToken").matches("\\w+"));

		// The static API object is replaced with a fresh one from the stub before the next screen
		// is built. That screen, launched without a drawer intent, gets the guest page.
		com.jalvivio.client.android.app.util.AppUtil.sPxAPI = stub.api();
		OloSSO guest = Robolectric.buildActivity(OloSSO.class).setup().get();
		assertEquals("http://127.0.0.1:8089/olo/guest", loaded(guest, R.id.oloWebView));
	}
}
