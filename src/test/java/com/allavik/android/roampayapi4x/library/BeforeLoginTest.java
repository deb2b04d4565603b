/*
 * Checks what the library answers with no login and no server. Each test first clears the static
 * login state through ApiTestSupport.resetLibrary. It then either starts a task and waits for its
 * callback, or calls a synchronous method and reads the return value. The expected codes fix how
 * each entry point refuses work before a session exists.
 */
package com.allavik.android.roampayapi4x.library;

import static com.allavik.android.roampayapi4x.library.ApiTestSupport.params;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the library answers before any login, with no server. */
@RunWith(RobolectricTestRunner.class)
public class BeforeLoginTest {

	private Context context;
	private ApiTestSupport.Answers answers;

	@Before
	public void setUp() {
		// Without this, static state left by another test class, such as isLogin set to true,
		// would carry over.
		ApiTestSupport.resetLibrary();
		context = RuntimeEnvironment.getApplication();
		answers = new ApiTestSupport.Answers();
	}

	@Test
	public void paymentNeedsLogin() throws Exception {
		new RoamPayApiCall(params("DF48", "CashSale", "DF24", "5.00"), answers, context, true, false, false).execute();
		assertEquals("4001", answers.await().get("DF39"));
	}

	@Test
	public void pingNeedsLogin() throws Exception {
		new RoamPayApiPing(10, answers, context).execute();
		// The refusal still arrives through onPingResponse, not onRoamPayApiResponse.
		assertEquals("4134", answers.await().get("DF39"));
		assertEquals("onPingResponse", answers.lastCallback);
	}

	@Test
	public void offlineCountNeedsLogin() {
		// -1 marks the logged-out case, as distinct from the 0 that OfflineJobsTest sees for an
		// empty store.
		assertEquals(-1, new RoamPayApiGetOfflineTransaction(context).getOfflineTransactions());
	}

	@Test
	public void userSettingOfUnknownUser() {
		String result = new InitiateUserSetting(context).getInitiateUserSettingResult(params("DF11", "nobody1"));
		// The result is a URL-style string, parsed here into fields.
		assertEquals("4002", UrlConverter.getUrlReturnData(result).get("DF39"));
	}

	@Test
	public void offlineLoginWithoutStoredSetting() throws Exception {
		HashMap<String, String> login = params("DF11", "nobody1", "DF12", "secret1", "DFA8", "1");
		// With a null activation URL and DFA8=1, allowing offline login gives 4412, while the same
		// request with false gives 4407.
		new InitiateSession(login, answers, null, context, true).execute();
		assertEquals("4412", answers.await().get("DF39"));

		login = params("DF11", "nobody1", "DF12", "secret1", "DFA8", "1");
		new InitiateSession(login, answers, null, context, false).execute();
		assertEquals("4407", answers.await().get("DF39"));
	}
}
