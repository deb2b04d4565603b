/*
 * Drives the library as an app would under Robolectric. The class implements RoamPayApiHandler
 * itself, so each of the three callbacks stores its map in answer. run starts one library task at
 * a time and waits in waitForAnswer before starting the next, against a PaymentServerStandIn
 * opened for the run. The login must come first, because BeforeLoginTest shows payments answer
 * 4001 without it. The cash sale's DF70 id is read from its answer and passed to the upload, so
 * the steps must keep this order.
 */
package com.allavik.android.roampayapi4x.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.allavik.android.roampayapi4x.api.RoamPayApiHandler;
import com.allavik.android.roampayapi4x.library.InitiateSession;
import com.allavik.android.roampayapi4x.library.RoamPayApiCall;
import com.allavik.android.roampayapi4x.library.RoamPayApiGetOfflineTransaction;
import com.allavik.android.roampayapi4x.library.RoamPayApiPing;
import com.allavik.android.roampayapi4x.stubs.PaymentServerStandIn;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, run under Robolectric as the Android host against the
 * payment-server stand-in: log in, take a card sale, ping, store a cash sale offline, list and
 * upload it. Run with: mvn -B test -Dtest=RoamPayApiExample
 */
@RunWith(RobolectricTestRunner.class)
public class RoamPayApiExample implements RoamPayApiHandler {

	/**
	 * Holds the last map handed to any callback. waitForAnswer sets it to null before waiting, so
	 * a non-null value means a reply to the current call.
	 */
	private HashMap<String, String> answer;

	@Override
	public void onInitiateSessionResponse(HashMap<String, String> result) {
		System.out.println("onInitiateSessionResponse " + result);
		answer = result;
	}

	@Override
	public void onRoamPayApiResponse(HashMap<String, String> result) {
		System.out.println("onRoamPayApiResponse " + result);
		answer = result;
	}

	@Override
	public void onPingResponse(HashMap<String, String> result) {
		System.out.println("onPingResponse " + result);
		answer = result;
	}

	/** Lets the main looper deliver the answer, as an app's UI thread would. */
	private HashMap<String, String> waitForAnswer() throws InterruptedException {
		// Cleared first so that the previous call's answer is not taken as this call's answer.
		answer = null;
		// Runs up to 3000 rounds of idle plus a 10 ms sleep, so it waits at least 30 seconds. If
		// no answer comes it returns null, and the .get("DF70") in run would then throw
		// NullPointerException.
		for (int i = 0; i < 3000 && answer == null; i++) {
			// Callbacks arrive on the main thread, and under Robolectric that looper runs its
			// queued work only when idled here on the test thread.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return answer;
	}

	private static HashMap<String, String> request(String... tagsAndValues) {
		HashMap<String, String> request = new HashMap<String, String>();
		// Pairs the arguments as tag, value, tag, value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last tag, and a repeated tag keeps its last value.
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			request.put(tagsAndValues[i], tagsAndValues[i + 1]);
		}
		return request;
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Try-with-resources closes the server when run ends, even if a step throws.
		try (PaymentServerStandIn server = new PaymentServerStandIn("merchant1", "secret123")) {
			// The fifth argument is the one OfflineJobsTest names allowOfflineLogin.
			new InitiateSession(request("DF11", "merchant1", "DF12", "secret123"), this, server.activationUrl(),
					context, true).execute();
			waitForAnswer();

			new RoamPayApiCall(request("DF48", "CreditSale", "DF24", "12.50", "DF2A", "4111111111111111",
					"DF2B", "12/40", "DF3F", "123"), this, context, true, false, false).execute();
			waitForAnswer();

			new RoamPayApiPing(10, this, context).execute();
			waitForAnswer();

			// The answer to this cash sale carries in DF70 the id that the upload below needs.
			new RoamPayApiCall(request("DF48", "CashSale", "DF24", "5.00", "DFA8", "1"), this, context, true, false,
					false).execute();
			String offlineTransactionId = waitForAnswer().get("DF70");

			new RoamPayApiCall(request("DF48", "GetOfflineTransactions"), this, context, true, false, false).execute();
			waitForAnswer();

			new RoamPayApiCall(request("DF48", "UploadOfflineTransaction", "DF70", offlineTransactionId), this, context,
					true, false, false).execute();
			waitForAnswer();

			// getOfflineTransactions runs synchronously with no callback and returns a count,
			// which BeforeLoginTest shows is -1 when not logged in.
			System.out.println("stored offline transactions: "
					+ new RoamPayApiGetOfflineTransaction(context).getOfflineTransactions());
		}
	}
}
