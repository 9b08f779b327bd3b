/*
 * card holds the server's monitor around the lookup, so a read lines up with anything else holding
 * that lock. seed reads the field directly, without taking the lock.
 */
package loyaltystub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For the job tests: what the stand-in server holds, read and set as its own handlers do (a card's
 * record with its messages, survey responses and referrals; the seed with its surveys).
 */
public final class StubState {
	private StubState() {
	}

	public static JSONObject card(LoyaltyServer server, String printedCardNumber) throws JSONException {
		synchronized (server) {
			return server.card(printedCardNumber);
		}
	}

	public static JSONObject seed(LoyaltyServer server) {
		return server.seed;
	}
}
