/*
 * Drives the app's JalvivioAPI client against a LoyaltyStub server and checks sign-in, refused
 * sign-ins, token renewal, enrolment, recharge and auto recharge against the seeded accounts.
 * startServer gives each test a fresh context, LoyaltyStub and client, and stopServer shuts that
 * server down afterwards. Most tests sign in first, because the client keeps the token, read back
 * through getTokenInfo, that later calls rely on. Some tests change server state directly, by
 * expiring tokens or approving payments, or read it through StubState to see what the client sent.
 */
package com.jalvivio.client.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalvivio.client.android.api.AccountFields;
import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Address;
import com.jalvivio.client.android.api.Address2;
import com.jalvivio.client.android.api.CreditCardPaymentMethod;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserFields;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxUniquenessException;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import loyaltystub.StubState;

/**
 * The API client (JalvivioAPIImpl through RestClient) against the loyalty stand-in of stubs/, seeded with
 * jane.doe (card 6001000010001, code 111111), an unregistered card 6001000010002 and a suspended sam.stone.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiAgainstStubServerTest {
	private Context ctx;
	/**
	 * Built anew for each test; api() yields a client bound to this server, and the enrolment test
	 * calls it again for a second client.
	 */
	private LoyaltyStub stub;
	private JalvivioAPI api;

	@Before
	public void startServer() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		stub = new LoyaltyStub(ctx);
		api = stub.api();
	}

	@After
	public void stopServer() {
		stub.server.stop();
	}

	/**
	 * Card-and-code sign-ins pass null for username and password, and username sign-ins pass null
	 * for card and code.
	 */
	private static GuestAuthenticationFields fields(String card, String code, String username, String password) {
		GuestAuthenticationFields f = new GuestAuthenticationFields();
		f.setPrintedCardNumber(card);
		f.setRegistrationCode(code);
		f.setUsername(username);
		f.setPassword(password);
		return f;
	}

	/**
	 * Every enrolled user gets the password Latte2024!, which the enrolment test later signs in
	 * with.
	 */
	private static UserFields user(String first, String last, String email, String username) {
		UserFields u = new UserFields();
		u.setFirstName(first);
		u.setLastName(last);
		u.setEmail(email);
		u.setUsername(username);
		u.setPassword("Latte2024!");
		return u;
	}

	@Test
	public void signInByCardAndCodeOrByUsernameAndPasswordReadsTheBalances() throws Exception {
		AccountInformation byCard = api.signIn(ctx, stub.cardTemplateCode, fields("6001000010001", "111111", null, null));
		assertTrue(byCard.isRegistered());
		assertEquals("jane.doe", api.getTokenInfo().getUsername());
		// BigDecimal.equals also compares scale, so the balance must come back as 25.00 with two
		// decimals; 25.0 would fail.
		assertEquals(new BigDecimal("25.00"), byCard.getStoredValueBalance().getBalance());
		assertEquals(750, byCard.getPointBalances().get(0).getBalance().intValue());
		assertEquals(2, byCard.getRewardBalances().get(0).getBalance().intValue());

		// Jane.Doe differs only in case from the seeded jane.doe, so this passes only if username
		// sign-in ignores case; the reply must still name the same primary card.
		AccountInformation byUser = api.signIn(ctx, stub.cardTemplateCode, fields(null, null, "Jane.Doe", "Coffee123!"));
		assertEquals("6001000010001", byUser.getPrimaryCard().getPrintedCardNumber());
		assertEquals("6001000010001", api.getTokenInfo().getPrintedCardNumber());
	}

	@Test
	public void refusedSignInsReachTheirExceptions() throws Exception {
		try {
			api.signIn(ctx, stub.cardTemplateCode, fields(null, null, "jane.doe", "wrong"));
			fail();
		} catch (PxException e) {
			assertTrue(e.getResponse().contains("authentication.invalid_credentials"));
		}
		try {
			// A card without its registration code is not enough to sign in; the exception lists
			// the sign-in methods, and the first must require a username.
			api.signIn(ctx, stub.cardTemplateCode, fields("6001000010001", null, null, null));
			fail();
		} catch (PxInsufficientAuthInfoException e) {
			assertTrue(e.getAuthenticationMethods().get(0).getRequiredFields().contains("username"));
		}
		try {
			api.signIn(ctx, stub.cardTemplateCode, fields("6001-0000", "1", null, null));
			fail();
		} catch (PxInvalidInputsException e) {
			// Field errors are keyed by their path in the request, here fields/printedCardNumber,
			// with a list of codes per field.
			assertEquals(Collections.singletonList("invalid_format"), e.getErrorsByField().get("fields/printedCardNumber"));
		}
		try {
			api.signIn(ctx, stub.cardTemplateCode, fields(null, null, "sam.stone", "Suspend123!"));
			fail();
		} catch (PxException e) {
			// the app reads the status as the second value of the raw reply
			String[] pairs = api.returnAccountStatus().split(",");
			// Splitting on colons keeps the JSON quotes, so the expected values include them.
			assertEquals("\"INVALID_STATUS\"", pairs[0].split(":")[1]);
			assertEquals("\"SUSPENDED\"", pairs[1].split(":")[1]);
		}
	}

	@Test
	public void anExpiredTokenIsRefreshed() throws Exception {
		api.signIn(ctx, stub.cardTemplateCode, fields("6001000010002", "222222", null, null));
		String expired = api.getTokenInfo().getAccessToken();
		// Expiring the tokens on the server forces the next call to renew its token, so the access
		// token afterwards must differ from the one saved before.
		stub.server.expireAccessTokens();

		AccountInformation info = api.getAccountInformation(ctx);
		assertFalse(info.isRegistered());
		assertEquals(new BigDecimal("5.00"), info.getStoredValueBalance().getBalance());
		assertNotEquals(expired, api.getTokenInfo().getAccessToken());
	}

	@Test
	public void enrolmentCreatesARegisteredCardThatSignsIn() throws Exception {
		String card = api.createAndRegister(ctx, user("Ann", "Lee", "ann@example.com", "ann.lee"), new AccountFields(),
				Collections.singletonList("email"), stub.cardTemplateCode);
		assertTrue(api.isSignedIn());
		assertEquals(card, api.getTokenInfo().getPrintedCardNumber());

		JalvivioAPI other = stub.api();
		AccountInformation info = other.signIn(ctx, stub.cardTemplateCode, fields(null, null, "ann.lee", "Latte2024!"));
		assertTrue(info.isRegistered());
		assertEquals(card, info.getPrimaryCard().getPrintedCardNumber());
		// signum is used instead of equals so that a zero of any scale passes.
		assertEquals(0, info.getPointBalances().get(0).getBalance().signum());
	}

	@Test
	public void enrolmentRefusesInvalidAndTakenFields() throws Exception {
		try {
			api.createAndRegister(ctx, user("Ann", null, "ann-at-example", "ann.lee"), new AccountFields(), null, stub.cardTemplateCode);
			fail();
		} catch (PxInvalidInputsException e) {
			// Both bad fields are reported in the same exception, so the test expects every field
			// error at once, not just the first.
			assertEquals(Collections.singletonList("null_field"), e.getErrorsByField().get("setUserFields/lastName"));
			assertEquals(Collections.singletonList("invalid_format"), e.getErrorsByField().get("setUserFields/email"));
		}
		try {
			// The email differs only in case from the seeded jane.doe one, and email is named as
			// unique, so the enrolment must be refused as a duplicate.
			api.createAndRegister(ctx, user("Jane", "Roe", "JANE.DOE@example.com", "jane.roe"), new AccountFields(),
					Collections.singletonList("email"), stub.cardTemplateCode);
			fail();
		} catch (PxUniquenessException e) {
			assertEquals("email", e.getField());
		}
		// Neither refused enrolment may leave the client signed in.
		assertFalse(api.isSignedIn());
	}

	@Test
	public void rechargeIsDeclinedUntilPaymentsAreApproved() throws Exception {
		api.signIn(ctx, stub.cardTemplateCode, fields("6001000010001", "111111", null, null));
		CreditCardPaymentMethod card = visa();
		Address2 address = new Address2();
		address.setStreet("1 Elm St");
		// Street and postal code are the address fields the recharge handler requires when a new
		// card is used.
		address.setPostalCode("97201");
		try {
			api.recharge(ctx, 20.0, card, address);
			fail();
		} catch (PxException e) {
			// The exception message carries the server's failure code.
			assertEquals("payment.declined", e.getMessage());
		}

		stub.server.setPaymentsApproved(true);
		// The approved recharge is also made on an expired token, so it must renew the token
		// before it succeeds.
		stub.server.expireAccessTokens();
		api.recharge(ctx, 20.0, card, address);
		// The seeded 25.00 plus the 20.00 reload gives 45.00; the declined attempt added nothing.
		assertEquals(new BigDecimal("45.00"), api.getAccountInformation(ctx).getStoredValueBalance().getBalance());
	}

	@Test
	public void autoRechargeIsEnabledWithTheCallersThreshold() throws Exception {
		api.signIn(ctx, stub.cardTemplateCode, fields("6001000010001", "111111", null, null));
		Address address = new Address();
		address.setAddress1("1 Elm St");
		api.autoRechargeEnabled(ctx, 20.0, 15.0, visa(), address);
		// The server stores the caller's threshold to two decimals and falls back to the card
		// template's autoRechargeThreshold only when none is sent, so 15.00 shows the 15.0
		// argument arrived.
		assertEquals("15.00", StubState.card(stub.server, "6001000010001").getJSONObject("autoRecharge").getString("threshold"));
	}

	private static CreditCardPaymentMethod visa() {
		CreditCardPaymentMethod card = new CreditCardPaymentMethod();
		card.setCardType("VISA");
		card.setCardHolderName("Jane Doe");
		// This number passes the Luhn check in Payments.card, and the year 2099 keeps the expiry
		// from being in the past.
		card.setCardNumber("4111111111111111");
		card.setCardSecurityCode("123");
		card.setExpirationMonth(12);
		card.setExpirationYear(2099);
		return card;
	}
}
