/*
 * Exercises the online tasks, with fresh static state and a new PaymentServerStandIn for each
 * test. login sends user, password and storage code to the server's activation URL with offline
 * login allowed, plus any extra tags. call runs a RoamPayApiCall with the last flag true and waits
 * for the answer. Most tests log in first, because calls use the download setting and crypto that
 * the login leaves in CommonFunction.
 */
package com.allavik.android.roampayapi4x.library;

import static com.allavik.android.roampayapi4x.library.ApiTestSupport.cardExpiry;
import static com.allavik.android.roampayapi4x.library.ApiTestSupport.params;
import static com.allavik.android.roampayapi4x.library.ApiTestSupport.signature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.allavik.android.roampayapi4x.api.RoamPayApi;
import com.allavik.android.roampayapi4x.stubs.PaymentServerStandIn;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The online jobs, started as an app starts them, against the payment-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {

	private Context context;
	private ApiTestSupport.Answers answers;
	private PaymentServerStandIn server;

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.resetLibrary();
		context = RuntimeEnvironment.getApplication();
		answers = new ApiTestSupport.Answers();
		server = new PaymentServerStandIn("merchant1", "secret123");
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Map<String, String> login(String password, String... more) throws Exception {
		HashMap<String, String> login = params("DF11", "merchant1", "DF12", password, "DF16", "storage1");
		// Extra pairs are added last, so they can override DF11, DF12 or DF16.
		login.putAll(params(more));
		new InitiateSession(login, answers, server.activationUrl(), context, true).execute();
		return answers.await();
	}

	private Map<String, String> call(String... tagsAndValues) throws Exception {
		// Unlike OfflineJobsTest, the sixth argument here is true.
		new RoamPayApiCall(params(tagsAndValues), answers, context, true, false, true).execute();
		return answers.await();
	}

	private Map<String, String> creditSale(String clientTransactionId) throws Exception {
		return call("DF48", "CreditSale", "DF24", "12.50", "DF13", clientTransactionId, "DF2A", "4111111111111111",
				"DF2B", cardExpiry(), "DF3F", "123");
	}

	@Test
	public void onlineLoginDownloadsAndThenReusesSettings() throws Exception {
		assertEquals("0000", login("secret123").get("DF39"));
		assertTrue(CommonFunction.isLogin);
		// The downloaded setting holds the API URL in DF82 and, in DF80, the base64 of 24 bytes,
		// the key length triple DES takes in Crypto.
		assertEquals(server.apiUrl(), CommonFunction.getDownloadSetting("DF82"));
		assertEquals(24, StringConverter.base64StringToByteArray(CommonFunction.getDownloadSetting("DF80").getBytes()).length);
		String playerGuid = CommonFunction.getDownloadSetting("DF83");

		// The setting is stored encrypted with the user's AES key. DF83 therefore does not appear
		// in the raw bytes, but does after decryptAesData.
		byte[] stored = new RoamPayApiDatabase(context, CommonFunction.getDatabasePath())
				.queryDownloadSetting("select * from download_setting");
		assertFalse(new String(stored).contains("DF83"));
		String decrypted = new String(CommonFunction.getCrypto().decryptAesData(stored));
		assertEquals(playerGuid, UrlConverter.getUrlReturnData(decrypted).get("DF83"));

		// A second login keeps the same DF83, as the stored setting is reused rather than
		// downloaded again.
		assertEquals("0000", login("secret123").get("DF39"));
		assertEquals(playerGuid, CommonFunction.getDownloadSetting("DF83"));

		// A wrong password gives 2100 and leaves isLogin false.
		assertEquals("2100", login("wrong-password").get("DF39"));
		assertFalse(CommonFunction.isLogin);
	}

	@Test
	public void loginDownloadsAgainWhenTheStoredSettingLacksAField() throws Exception {
		login("secret123");
		HashMap<String, String> withoutUrl = new HashMap<String, String>(CommonFunction.getDownloadSetting());
		withoutUrl.remove("DF82");
		new RoamPayApiDatabase(context, CommonFunction.getDatabasePath())
				.updateDownloadSetting(CommonFunction.getCrypto(), "secret123", withoutUrl);

		// The next login finds the missing field, downloads again and restores DF82. The renewed
		// setting then lets an offline login with DFA8=1 pass with 4411.
		assertEquals("0000", login("secret123").get("DF39"));
		assertEquals(server.apiUrl(), CommonFunction.getDownloadSetting("DF82"));
		assertEquals("4411", login("secret123", "DFA8", "1").get("DF39"));
	}

	@Test
	public void loginReachesNoOtherHost() throws Exception {
		// Swaps the activation URL's host for a longer name, which login refuses with 4911.
		String otherHost = server.activationUrl().replace("payments.example", "payments.example.net");
		new InitiateSession(params("DF11", "merchant1", "DF12", "secret123"), answers, otherHost, context, true).execute();
		assertEquals("4911", answers.await().get("DF39"));
	}

	@Test
	public void creditSaleAndItsVoid() throws Exception {
		login("secret123");
		String clientTransactionId = RoamPayApi.generateGuid();
		Map<String, String> sale = creditSale(clientTransactionId);
		assertEquals("0000", sale.get("DF39"));
		assertNotNull(sale.get("DF3C"));
		// DF5E gives the last four digits of 4111111111111111, and neither the card number nor
		// DF3F is echoed back.
		assertEquals("1111", sale.get("DF5E"));
		assertEquals("1", sale.get("DF8F"));
		assertNull(sale.get("DF2A"));
		assertNull(sale.get("DF3F"));

		// A void names the sale by client id in DF42, and DF64 in the answer is the sale's gateway
		// id from DF3C. An unknown client id gives 2108.
		Map<String, String> voided = call("DF48", "CreditVoid", "DF42", clientTransactionId);
		assertEquals("0000", voided.get("DF39"));
		assertEquals(sale.get("DF3C"), voided.get("DF64"));
		assertEquals("2108", call("DF48", "CreditVoid", "DF42", RoamPayApi.generateGuid()).get("DF39"));
	}

	@Test
	public void followUpsFindTheSale() throws Exception {
		login("secret123");
		String clientTransactionId = RoamPayApi.generateGuid();
		String gatewayId = creditSale(clientTransactionId).get("DF3C");

		Map<String, String> list = call("DF48", "GetTransactions", "DF6A", "1");
		assertEquals("0000", list.get("DF39"));
		// DF6F counts the listed entries, and DF3C_0 is the first entry's gateway id.
		assertEquals("1", list.get("DF6F"));
		assertEquals(gatewayId, list.get("DF3C_0"));

		// Lookup by client id in DF13 finds the same gateway id, and a signature upload addressed
		// by DF3C succeeds.
		assertEquals(gatewayId, call("DF48", "GetTransactionDetails", "DF13", clientTransactionId).get("DF3C"));
		assertEquals("0000", call("DF48", "UploadSignatureImage", "DF3C", gatewayId, "DF51", signature()).get("DF39"));
	}

	@Test
	public void merchantAccount() throws Exception {
		login("secret123");
		Map<String, String> systemInfo = call("DF48", "SystemInfo");
		assertEquals("0000", systemInfo.get("DF39"));
		assertNotNull(systemInfo.get("DFBB"));
		assertNotNull(systemInfo.get("DFBD"));
		assertNotNull(systemInfo.get("DFBF"));

		// FirstLoginSetup with DFAB set to 3 is refused with 4137.
		assertEquals("4137", call("DF48", "FirstLoginSetup", "DFAB", "3").get("DF39"));
	}

	@Test
	public void changePasswordChangesOfflineLogin() throws Exception {
		login("secret123");
		// A wrong current password gives 2100. After a change that succeeds, offline login takes
		// the new password (4411) and refuses the old one (4412), so the change reaches the local
		// store.
		assertEquals("2100", call("DF48", "ChangePassword", "DF11", "merchant1", "DF12", "wrong-password",
				"DF65", "secret456").get("DF39"));
		assertEquals("0000", call("DF48", "ChangePassword", "DF11", "merchant1", "DF12", "secret123",
				"DF65", "secret456").get("DF39"));

		assertEquals("4411", login("secret456", "DFA8", "1").get("DF39"));
		assertEquals("4412", login("secret123", "DFA8", "1").get("DF39"));
	}

	@Test
	public void forgotPasswordNeedsNoLogin() throws Exception {
		// The failed login leaves no session, yet ForgotPassword still answers 0000.
		assertEquals("2100", login("forgotten").get("DF39"));
		assertEquals("0000", call("DF48", "ForgotPassword", "DF11", "merchant1").get("DF39"));
	}

	@Test
	public void ping() throws Exception {
		login("secret123");
		// A first argument of 10 succeeds and 0 gives 4135. With no active network the ping gives
		// 4902.
		new RoamPayApiPing(10, answers, context).execute();
		assertEquals("0000", answers.await().get("DF39"));
		new RoamPayApiPing(0, answers, context).execute();
		assertEquals("4135", answers.await().get("DF39"));

		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new RoamPayApiPing(10, answers, context).execute();
		assertEquals("4902", answers.await().get("DF39"));
	}

	@Test
	public void replyWithWrongHashAnswers4007() throws Exception {
		// Builds a reply as the server would. A HASH over the URL string of the other fields
		// passes and returns them; a hash of any other string gives 4007, with DF48 kept.
		UrlConverter reply = new UrlConverter();
		reply.hashUrlData("DF48", "Ping");
		reply.hashUrlData("DF39", "0000");
		String fields = reply.getUrlString();
		assertEquals("0000", CommonFunction.isValidHash(fields + "&HASH=" + Crypto.hashString(fields)).get("DF39"));
		assertEquals("4007", CommonFunction.isValidHash(fields + "&HASH=" + Crypto.hashString(fields + "x")).get("DF39"));
	}
}
