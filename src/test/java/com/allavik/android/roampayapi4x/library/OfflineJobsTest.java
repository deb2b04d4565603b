/*
 * Tests the offline path. setUp resets static state, logs in once online against
 * PaymentServerStandIn with offline login allowed, then clears the active network in Robolectric's
 * ConnectivityManager shadow. Later calls see no connection unless a test restores it. Sales are
 * then kept on the device and answered 4410 with a DF70 id, and listing, details, updates, cancel
 * and counting read that store. uploadStoredTransaction restores the saved NetworkInfo before
 * uploading. Each test gets its own server, closed in tearDown.
 */
package com.allavik.android.roampayapi4x.library;

import static com.allavik.android.roampayapi4x.library.ApiTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allavik.android.roampayapi4x.api.RoamPayApi;
import com.allavik.android.roampayapi4x.stubs.PaymentServerStandIn;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline jobs: one online login against the stand-in, then the device goes offline. */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

	private Context context;
	private ApiTestSupport.Answers answers;
	private PaymentServerStandIn server;
	private ConnectivityManager connectivity;
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		ApiTestSupport.resetLibrary();
		context = RuntimeEnvironment.getApplication();
		answers = new ApiTestSupport.Answers();
		server = new PaymentServerStandIn("merchant1", "secret123");
		// The online login must answer 0000 before the device goes offline, because the offline
		// login and the stored jobs use what it leaves in CommonFunction, such as the database
		// path and crypto.
		assertEquals("0000", login("secret123", true).get("DF39"));
		connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so that uploadStoredTransaction can bring the network back.
		network = connectivity.getActiveNetworkInfo();
		// With no active network, sales are stored locally and online-only actions are refused,
		// which gives the 44xx codes below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Map<String, String> login(String password, boolean allowOfflineLogin) throws Exception {
		// The fifth argument comes from allowOfflineLogin, and offlineLogin relies on it being
		// true.
		new InitiateSession(params("DF11", "merchant1", "DF12", password, "DF16", "storage1"), answers,
				server.activationUrl(), context, allowOfflineLogin).execute();
		return answers.await();
	}

	/**
	 * Each call waits for its own answer, so calls never overlap and answers cannot mix.
	 */
	private Map<String, String> call(boolean allowOfflineTransactions, String... tagsAndValues) throws Exception {
		new RoamPayApiCall(params(tagsAndValues), answers, context, allowOfflineTransactions, false, false).execute();
		return answers.await();
	}

	private Map<String, String> call(String... tagsAndValues) throws Exception {
		return call(true, tagsAndValues);
	}

	/**
	 * Adds the name DF4D, the signature DF51 and its format DF7B, so the stored record carries an
	 * image. Offline it answers 4410, and the id comes back in DF70.
	 */
	private String signedCreditSale(String clientTransactionId) throws Exception {
		Map<String, String> sale = call("DF48", "CreditSale", "DF24", "20.00", "DF13", clientTransactionId,
				"DF2A", "4111111111111111", "DF2B", ApiTestSupport.cardExpiry(), "DF3F", "123", "DF4D", "Anne",
				"DF51", ApiTestSupport.signature(), "DF7B", "PNG");
		assertEquals("4410", sale.get("DF39"));
		return sale.get("DF70");
	}

	@Test
	public void offlineLogin() throws Exception {
		// Offline login with the stored password gives 4411; a different password gives 4412.
		assertEquals("4411", login("secret123", true).get("DF39"));
		assertEquals("4412", login("secret999", true).get("DF39"));
	}

	@Test
	public void userSettingOfLoggedInUser() {
		String result = new InitiateUserSetting(context).getInitiateUserSettingResult(
				params("DF11", "merchant1", "DF16", "storage1"));
		assertEquals("0000", UrlConverter.getUrlReturnData(result).get("DF39"));
	}

	@Test
	public void offlineCapture() throws Exception {
		Map<String, String> cash = call("DF48", "CashSale", "DF24", "5.00");
		assertEquals("4410", cash.get("DF39"));
		// 36 characters is the length of the 8-4-4-4-12 form that RoamPayApi.generateGuid returns.
		assertEquals(36, cash.get("DF70").length());

		String offlineId = signedCreditSale(RoamPayApi.generateGuid());
		// The signature is stored as exactly one row of type DF51 for that id.
		assertEquals(1, new RoamPayApiDatabase(context, CommonFunction.getDatabasePath()).queryTypeCount(offlineId, "DF51"));

		// An online-only action gives 4406 while offline. A sale with allowOfflineTransactions
		// false gives 4405 instead of being stored.
		assertEquals("4406", call("DF48", "GetTransactions", "DF6A", "1").get("DF39"));
		assertEquals("4405", call(false, "DF48", "CashSale", "DF24", "5.00").get("DF39"));
	}

	@Test
	public void offlineStore() throws Exception {
		String cashId = call("DF48", "CashSale", "DF24", "5.00").get("DF70");
		String clientTransactionId = RoamPayApi.generateGuid();
		String saleId = signedCreditSale(clientTransactionId);

		Map<String, String> list = call("DF48", "GetOfflineTransactions");
		assertEquals("0000", list.get("DF39"));
		// Two records are stored, and the indexed entries (the _0 and _1 suffixes) carry no DF2A
		// card number and no DF3F.
		assertEquals("2", list.get("DF71"));
		assertNull(list.get("DF2A_0"));
		assertNull(list.get("DF2A_1"));
		assertNull(list.get("DF3F_1"));

		Map<String, String> details = call("DF48", "GetOfflineTransactionDetails", "DF70", saleId);
		assertEquals("CreditSale", details.get("DF10"));
		assertEquals(ApiTestSupport.signature(), details.get("DF51"));
		// Details give the action in DF10 and the full signature, but no card number.
		assertNull(details.get("DF2A"));
		// A lookup by client id in DF13 finds the same record as its DF70.
		assertEquals(saleId, call("DF48", "GetOfflineTransactionDetails", "DF13", clientTransactionId).get("DF70"));

		// An update to a stored sale also answers 4410, and the new name comes back in DF2E with a
		// trailing space.
		assertEquals("4410", call("DF48", "UpdateTransaction", "DF70", saleId, "DF4D", "Bea").get("DF39"));
		assertEquals("Bea ", call("DF48", "GetOfflineTransactionDetails", "DF70", saleId).get("DF2E"));

		assertEquals("0000", call("DF48", "CancelOfflineTransaction", "DF70", cashId).get("DF39"));
		// Cancel removes the record, so a second cancel finds nothing and gives 4402.
		assertEquals("4402", call("DF48", "CancelOfflineTransaction", "DF70", cashId).get("DF39"));
	}

	@Test
	public void resigningKeepsTheProductImage() throws Exception {
		String cashId = call("DF48", "CashSale", "DF24", "5.00").get("DF70");
		String productImage = ApiTestSupport.signature().replace('A', 'P');
		String secondSignature = ApiTestSupport.signature().replace('A', 'B');
		call("DF48", "UploadProductInfo", "DF70", cashId, "DF67", productImage, "DF7F", "5.00");
		call("DF48", "UploadSignatureImage", "DF70", cashId, "DF51", ApiTestSupport.signature());
		// A second signature upload replaces the first and still answers 4410.
		assertEquals("4410", call("DF48", "UploadSignatureImage", "DF70", cashId, "DF51", secondSignature).get("DF39"));

		Map<String, String> details = call("DF48", "GetOfflineTransactionDetails", "DF70", cashId);
		// The product image sent as DF67 is kept and comes back as DF67_0 after the re-signing.
		assertEquals(productImage, details.get("DF67_0"));
		assertEquals(secondSignature, details.get("DF51"));
	}

	@Test
	public void countStoredOfflineTransactions() throws Exception {
		// Right after login the store is empty and the count is 0. Refunds count the same as
		// sales.
		assertEquals(0, new RoamPayApiGetOfflineTransaction(context).getOfflineTransactions());
		call("DF48", "CashSale", "DF24", "5.00");
		call("DF48", "CashRefund", "DF24", "2.00");
		assertEquals(2, new RoamPayApiGetOfflineTransaction(context).getOfflineTransactions());
	}

	@Test
	public void uploadStoredTransaction() throws Exception {
		String saleId = signedCreditSale(RoamPayApi.generateGuid());
		// The network comes back before the upload, since the upload needs the server.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Map<String, String> upload = call("DF48", "UploadOfflineTransaction", "DF70", saleId);
		assertEquals("0000", upload.get("DF39"));
		assertEquals("CreditSale", upload.get("DF10"));
		// An uploaded offline record comes back with both DF76 and DFB6 set to "1".
		assertEquals("1", upload.get("DF76"));
		assertEquals("1", upload.get("DFB6"));
		assertNotNull(upload.get("DF3C"));

		// The server now holds the signature that was stored offline, and the local record is
		// gone, giving 4402.
		Map<String, String> atServer = call("DF48", "GetTransactionDetails", "DF3C", upload.get("DF3C"));
		assertEquals(ApiTestSupport.signature(), atServer.get("DF51"));
		assertEquals("1", atServer.get("DF76"));
		assertEquals("4402", call("DF48", "GetOfflineTransactionDetails", "DF70", saleId).get("DF39"));
	}
}
