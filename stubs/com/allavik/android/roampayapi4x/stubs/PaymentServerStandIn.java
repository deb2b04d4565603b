package com.allavik.android.roampayapi4x.stubs;

import com.allavik.android.roampayapi4x.library.CommonFunction;
import com.allavik.android.roampayapi4x.library.Crypto;
import com.allavik.android.roampayapi4x.library.StringConverter;
import com.allavik.android.roampayapi4x.library.UrlConverter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the RoamPay payment server, for the tests and the example; it is not the real
 * gateway. It speaks the library's protocol over HTTPS on 127.0.0.1 (reached as payments.example
 * through the JVM's hosts file) with the certificate in the JVM's trust store, and computes every
 * answer from the request: bodies are 3DES-decrypted with the global or the device key, their
 * HASH is checked, sessions are checked, and transactions are kept in memory.
 */
public class PaymentServerStandIn implements AutoCloseable {

	/** Fields that the server reads but never sends back. */
	private static final List<String> NOT_ECHOED = Arrays.asList("DF2A", "DF2B", "DF3F", "DF20", "DF23", "DF12",
			"DF65", "DFAC", "DFAE", "DF03", "DF84", "DF83", "DF01", "DF85", "DFC9", "HASH");

	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpsServer server;
	private final Crypto crypto;
	private final Map<String, String> passwords = new HashMap<String, String>();
	/** Player GUID (DF83) to its device key (DF80) and card key (DF81). */
	private final Map<String, byte[][]> devices = new HashMap<String, byte[][]>();
	/** Login token (DF03) to {user name, session GUID, player GUID}. */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private final List<LinkedHashMap<String, String>> transactions = new ArrayList<LinkedHashMap<String, String>>();
	private final Map<String, LinkedHashMap<String, String>> merchants = new HashMap<String, LinkedHashMap<String, String>>();
	private int nextGatewayId = 1000;

	/**
	 * Starts the server with the given accounts: user name, password, user name, password, ...
	 */
	public PaymentServerStandIn(String... usernamesAndPasswords) throws Exception {
		for (int i = 0; i < usernamesAndPasswords.length; i += 2) {
			passwords.put(usernamesAndPasswords[i], usernamesAndPasswords[i + 1]);
		}
		crypto = new Crypto(null, "", "", "");
		char[] storePassword = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, storePassword);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, storePassword);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL an app hands to InitiateSession as its activation URL. */
	public String activationUrl() {
		return "https://payments.example:" + server.getAddress().getPort() + "/roampay/activation";
	}

	/** The URL the server sends a device as DF82. */
	public String apiUrl() {
		return "https://payments.example:" + server.getAddress().getPort() + "/roampay/api";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		try (InputStream in = exchange.getRequestBody()) {
			reply = answer(UrlConverter.getUrlReturnData(exchange.getRequestURI().getRawQuery()), in.readAllBytes());
		} catch (Exception e) {
			reply = CommonFunction.errorResponseCodeString(null, "2902").getBytes();
		}
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private synchronized byte[] answer(Map<String, String> query, byte[] body) throws Exception {
		String action = query.get("DF48");
		byte[] key;
		String[] session = null;
		if ("DownloadSettings".equals(action) || "ChangePassword".equals(action) || "ForgotPassword".equals(action)) {
			key = CommonFunction.GLOBAL_DES3_KEY;
		} else if ("InitiateSession".equals(action) || "Ping".equals(action)) {
			if (!devices.containsKey(query.get("DF83"))) {
				return CommonFunction.errorResponseCodeString(action, "2831").getBytes();
			}
			key = devices.get(query.get("DF83"))[0];
		} else {
			session = sessions.get(query.get("DF03"));
			if (session == null) {
				return CommonFunction.errorResponseCodeString(action, "2001").getBytes();
			}
			key = devices.get(session[2])[0];
		}
		String plain;
		try {
			plain = new String(crypto.decryptDesData(body, key));
		} catch (Exception e) {
			return CommonFunction.errorResponseCodeString(action, "2007").getBytes();
		}
		if ("Ping".equals(action)) {
			LinkedHashMap<String, String> pong = new LinkedHashMap<String, String>();
			pong.put("DF39", "0000");
			return reply(action, pong).getBytes();
		}
		int hashAt = plain.lastIndexOf("&HASH=");
		if (hashAt < 0 || !Crypto.hashString(plain.substring(0, hashAt)).equals(plain.substring(hashAt + 6))) {
			return CommonFunction.errorResponseCodeString(action, "2820").getBytes();
		}
		LinkedHashMap<String, String> request = UrlConverter.getUrlReturnData(plain.substring(0, hashAt));
		if (session != null && !session[1].equals(request.get("DF84"))) {
			return CommonFunction.errorResponseCodeString(action, "2001").getBytes();
		}
		LinkedHashMap<String, String> fields = action(action, request, session);
		return crypto.encryptDesData(reply(action, fields).getBytes(), key);
	}

	private LinkedHashMap<String, String> action(String action, LinkedHashMap<String, String> request, String[] session)
			throws Exception {
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		switch (action) {
			case "DownloadSettings":
				byte[][] deviceKeys = { newKey(), newKey() };
				String playerGuid = UUID.randomUUID().toString();
				devices.put(playerGuid, deviceKeys);
				fields.put("DF39", "0000");
				fields.put("DF80", globalEncrypted(deviceKeys[0]));
				fields.put("DF81", globalEncrypted(deviceKeys[1]));
				fields.put("DF82", globalEncrypted(apiUrl().getBytes()));
				fields.put("DF83", globalEncrypted(playerGuid.getBytes()));
				return fields;
			case "InitiateSession":
				if (!isPassword(request)) {
					return refusal(fields, "2100");
				}
				String loginToken = UUID.randomUUID().toString();
				String sessionGuid = UUID.randomUUID().toString();
				sessions.put(loginToken, new String[] { request.get("DF11"), sessionGuid, request.get("DF83") });
				fields.put("DF39", "0000");
				fields.put("DF03", loginToken);
				fields.put("DF84", sessionGuid);
				return fields;
			case "ChangePassword":
				if (!isPassword(request)) {
					return refusal(fields, "2100");
				}
				passwords.put(request.get("DF11"), request.get("DF65"));
				return kept(fields, request);
			case "ForgotPassword":
				return passwords.containsKey(request.get("DF11")) ? kept(fields, request) : refusal(fields, "2002");
			default:
				return sessionAction(action, fields, request, session[0]);
		}
	}

	private LinkedHashMap<String, String> sessionAction(String action, LinkedHashMap<String, String> fields,
			LinkedHashMap<String, String> request, String username) throws Exception {
		byte[] cardKey = devices.get(request.get("DF83"))[1];
		String cardNumber = null;
		for (String cardField : new String[] { "DF2A", "DF3F", "DF2B" }) {
			if (request.get(cardField) != null) {
				String value = new String(crypto.decryptDesData(
						StringConverter.base64StringToByteArray(request.get(cardField).getBytes()), cardKey));
				cardNumber = cardField.equals("DF2A") ? value : cardNumber;
			}
		}
		LinkedHashMap<String, String> merchant = merchants.computeIfAbsent(username, name -> new LinkedHashMap<String, String>());
		LinkedHashMap<String, String> original = find(request, username);
		switch (action) {
			case "CreditSale":
			case "CashSale":
			case "CreditRefund":
			case "CashRefund":
			case "CreditVoid":
			case "CreditRefundAgainstTransaction":
			case "CashRefundAgainstTransaction":
				boolean refersToOriginal = action.equals("CreditVoid") || action.endsWith("AgainstTransaction");
				if (refersToOriginal && original == null) {
					return refusal(fields, "2108");
				}
				kept(fields, request);
				fields.put("DF3C", String.valueOf(nextGatewayId++));
				if (refersToOriginal) {
					fields.put("DF64", original.get("DF3C"));
				}
				if (cardNumber != null) {
					fields.put("DF5E", cardNumber.substring(cardNumber.length() - 4));
				}
				LinkedHashMap<String, String> transaction = new LinkedHashMap<String, String>(fields);
				transaction.remove("DF39");
				transaction.put("DF10", action);
				transaction.put("DF11", username);
				transactions.add(transaction);
				return fields;
			case "GetTransactions":
				int count = 0;
				for (LinkedHashMap<String, String> kept : transactions) {
					if (username.equals(kept.get("DF11"))) {
						UrlConverter indexed = new UrlConverter();
						indexed.hashUrlData(kept);
						fields.putAll(UrlConverter.getUrlReturnData(indexed.getUrlString(count++)));
					}
				}
				fields.put("DF6F", String.valueOf(count));
				fields.put("DF39", "0000");
				return fields;
			case "GetTransactionDetails":
			case "EmailReceipt":
			case "UpdateTransaction":
			case "UploadSignatureImage":
			case "UploadProductInfo":
			case "UploadAuxSignatureImage":
				if (original == null) {
					return refusal(fields, "2108");
				}
				if (!action.equals("GetTransactionDetails")) {
					original.putAll(kept(new LinkedHashMap<String, String>(), request));
					original.remove("DF39");
				}
				fields.putAll(original);
				fields.remove("DF11");
				fields.put("DF39", "0000");
				return fields;
			case "UpdateMerchantInfo":
			case "FirstLoginSetup":
				if (request.get("DF65") != null) {
					passwords.put(username, request.get("DF65"));
				}
				kept(merchant, request);
				return kept(fields, request);
			case "GetMerchantInfo":
			case "GetSecurityQuestions":
				fields.putAll(merchant);
				fields.put("DF39", "0000");
				return fields;
			case "GetCardInfo":
			case "EmailHistory":
			case "SystemInfo":
				return kept(fields, request);
			default:
				return refusal(fields, "2004");
		}
	}

	/** The transaction of this merchant that the request names by DF3C, DF42 or DF13. */
	private LinkedHashMap<String, String> find(Map<String, String> request, String username) {
		for (LinkedHashMap<String, String> kept : transactions) {
			if (username.equals(kept.get("DF11"))
					&& (matches(kept, "DF3C", request.get("DF3C")) || matches(kept, "DF13", request.get("DF42"))
							|| matches(kept, "DF13", request.get("DF13")))) {
				return kept;
			}
		}
		return null;
	}

	private static boolean matches(Map<String, String> kept, String tag, String value) {
		return value != null && value.equals(kept.get(tag));
	}

	private boolean isPassword(Map<String, String> request) {
		String password = passwords.get(request.get("DF11"));
		return password != null && password.equals(request.get("DF12"));
	}

	private static LinkedHashMap<String, String> kept(LinkedHashMap<String, String> fields, Map<String, String> request) {
		for (Map.Entry<String, String> entry : request.entrySet()) {
			if (!NOT_ECHOED.contains(entry.getKey()) && !entry.getKey().equals("DF48")) {
				fields.put(entry.getKey(), entry.getValue());
			}
		}
		fields.put("DF39", "0000");
		return fields;
	}

	private static LinkedHashMap<String, String> refusal(LinkedHashMap<String, String> fields, String code) {
		fields.clear();
		fields.put("DF39", code);
		return fields;
	}

	private static String reply(String action, LinkedHashMap<String, String> fields) throws Exception {
		UrlConverter reply = new UrlConverter();
		reply.hashUrlData("DF48", action);
		reply.hashUrlData(fields);
		reply.hashUrlData("HASH", Crypto.hashString(reply.getUrlString()));
		return reply.getUrlString();
	}

	private String globalEncrypted(byte[] data) throws Exception {
		return StringConverter.stringToBase64String(crypto.encryptDesData(data, CommonFunction.GLOBAL_DES3_KEY));
	}

	private static byte[] newKey() {
		byte[] key = new byte[24];
		RANDOM.nextBytes(key);
		return key;
	}
}
