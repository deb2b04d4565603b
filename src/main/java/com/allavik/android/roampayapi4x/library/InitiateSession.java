/*
 * Runs the initiate-session login as an AsyncTask. doInBackground validates the input map, points
 * CommonFunction at a database and Crypto derived from the input, and loads any stored encrypted
 * download setting. It then either answers offline from a stored bcrypt hash or contacts the
 * server. When DF80, DF81, DF82 or DF83 is missing, downloadSetting fetches them under the global
 * 3DES key and stores them. initiateSession then sends the request encrypted with the DF80 key.
 * Raw bytes containing the text DF39 are treated as a ready error string rather than ciphertext.
 * onPostExecute parses the final string on the UI thread, updates CommonFunction's login state and
 * gives the handler a trimmed map.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.os.AsyncTask;

import com.allavik.android.roampayapi4x.api.RoamPayApiHandler;
import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Every return path of doInBackground yields a String, which onPostExecute casts back from Object.
 */
public class InitiateSession extends AsyncTask<String, Long, Object> {

	/**
	 * The caller's map, used without copying; doInBackground adds DF48 to it, and onPostExecute
	 * later reads DF12 from it.
	 */
	private HashMap<String, String> inputParameters;
	/**
	 * Local copy of the download setting, filled from the database row or from downloadSetting. It
	 * is read for the DF80 to DF83 keys and for the stored DF12 hash.
	 */
	private HashMap<String, String> hashDownloadSetting;
	/**
	 * Set by doInBackground and reused by onPostExecute, so both stay null if validation fails
	 * first.
	 */
	private Crypto crypto;
	private Context context;
	private RoamPayApiDatabase roamPayApiDatabase;
	private RoamPayApiHandler roamPayApiHandler;
	private String activationUrl;
	/**
	 * Checked only by offlineLoginResponse; when false, every offline path reports
	 * OfflineLoginNotAllowed.
	 */
	private boolean allowOfflineLogin;

	public InitiateSession(HashMap<String, String> inputParameters,
			RoamPayApiHandler roamPayApiHandler, String activationUrl,
			Context context, boolean allowOfflineLogin) {
		this.inputParameters = inputParameters;
		this.roamPayApiHandler = roamPayApiHandler;
		this.context = context;
		this.activationUrl = activationUrl;
		// Stored in CommonFunction at construction time, before the task runs, so other code
		// reading it sees this URL at once.
		CommonFunction.setActivationUrl(activationUrl);
		hashDownloadSetting = new HashMap<String, String>();
		this.allowOfflineLogin = allowOfflineLogin;
	}

	@Override
	protected Object doInBackground(String... params) {
		String responseMessage = "";

		try {
			// The action tag is added before validation, so InputParam.doValidate sees DF48 along
			// with the caller's fields.
			inputParameters.put("DF48",
					RoamPayApiInternalParams.RoamPayApiInternalAction.InitiateSession
							.toString());

			// Inspect all input parameters
			HashMap<String, String> errorList = InputParam.doValidate(
					inputParameters, true);

			// If any input parameters failed
			if (errorList != null) {
				// The error map's DF39 becomes the response code; nothing else is set up on this
				// path.
				return CommonFunction.errorResponseCodeString(null,
						errorList.get("DF39"));
			}
			// Common work for separating database and database encryption

			CommonFunction.setDatabasePath(Crypto.hashDbString(inputParameters
					.get("DF11")));
			String storageCode = inputParameters.get("DF16");
			String phoneNumber = inputParameters.get("DF31");

			// The database path is a hash of DF11, and the Crypto is keyed by DF11, DF16 and DF31.
			// Each DF11 value therefore gets its own database, readable only with matching inputs.
			crypto = CommonFunction.setCrypto(new Crypto(context,
					inputParameters.get("DF11"), storageCode, phoneNumber));
			roamPayApiDatabase = new RoamPayApiDatabase(context,
					CommonFunction.getDatabasePath());

			// Query for check if the internal parameter already inserted in
			// database
			byte[] queryResult = roamPayApiDatabase
					.queryDownloadSetting("select * from download_setting");

			// The request body is all input fields plus DF85 (today's date), DFC9 (time-zone ID)
			// and DF01. HASH is then computed over the string as built so far, so HASH itself is
			// not part of its input.
			UrlConverter inputUrlConverter = new UrlConverter();
			inputUrlConverter.hashUrlData(inputParameters);
			Calendar now = Calendar.getInstance();
			// Convert date to string
			inputUrlConverter.hashUrlData("DF85",
					CommonFunction.dateFormatYymmdd.format(now.getTime()));
			inputUrlConverter.hashUrlData("DFC9", now.getTimeZone().getID());
			inputUrlConverter.hashUrlData("DF01", "RP40");
			byte[] returnMessage = null;
			inputUrlConverter.hashUrlData("HASH",
					Crypto.hashString(inputUrlConverter.getUrlString()));
			// This body is encrypted with the global 3DES key and is sent only by downloadSetting.
			// initiateSession builds its own body under the DF80 key.
			byte[] hashUrlByte = crypto.encryptDesData(inputUrlConverter
					.getUrlString().getBytes(),
					CommonFunction.GLOBAL_DES3_KEY);

			String downloadSettingString = null;
			// If the data have already existed, then return it to initiateSession
			if (queryResult != null) {
				// The stored row is AES-encrypted by crypto. It is decrypted, parsed into
				// CommonFunction's shared setting, and then copied into hashDownloadSetting.
				queryResult = crypto.decryptAesData(queryResult);
				downloadSettingString = new String(queryResult);
				CommonFunction.log("queryResult", "download setting loaded");
				CommonFunction.setDownloadSetting(UrlConverter
						.getUrlReturnData(downloadSettingString));
				hashDownloadSetting.putAll(CommonFunction.getDownloadSetting());
			}

			NetworkConnectivity networkConnectivity = new NetworkConnectivity(
					context);
			boolean isConnected = networkConnectivity.isConnected();

			// A missing DFA8 counts as "0"; only the exact value "1" forces the offline path.
			String isForceOffline = inputParameters.get("DFA8");
			if (isForceOffline == null) {
				isForceOffline = "0";
			}
			// With no active network, or offline forced, the answer comes from
			// offlineLoginResponse without any server call.
			if (!isConnected || isForceOffline.equals("1")) {
				return offlineLoginResponse();
			} else {
				// With no stored row, the setting must be downloaded first. A successful download
				// returns a string built without DF39, so any DF39 here means failure.
				if (queryResult == null) {
					downloadSettingString = downloadSetting(hashUrlByte);
					if (downloadSettingString.contains("DF39")) {
						return downloadSettingString;
					}
				}
			}

			// A stored row can still lack one of the four keys, which forces a fresh download.
			// When the download just above filled all four, this block is skipped.
			if (hashDownloadSetting.get("DF80") == null
					|| hashDownloadSetting.get("DF81") == null
					|| hashDownloadSetting.get("DF83") == null
					|| hashDownloadSetting.get("DF82") == null) {
				// downloadSetting stores the new settings itself
				downloadSettingString = downloadSetting(hashUrlByte);
				if (downloadSettingString.contains("DF39")) {
					return downloadSettingString;
				}
			}

			// downloadSettingString is either the decrypted database row or the freshly built
			// string; initiateSession reads DF80 and DF83 from it.
			returnMessage = initiateSession(inputUrlConverter,
					downloadSettingString);

			if (new String(returnMessage).contains("DF39")) {
				return new String(returnMessage);
			}

			// Return plain text message to UI
			responseMessage = new String(crypto.decryptDesData(returnMessage,
					StringConverter.base64StringToByteArray(hashDownloadSetting
							.get("DF80").getBytes())));
			return responseMessage;
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (Exception e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.UnknownLibraryError);
		}
	}

	@Override
	protected void onPostExecute(Object message) {
		super.onPostExecute(message);

		String responseMessage = (String) message;
		try {
			// Parse plain text to Object
			HashMap<String, String> result = UrlConverter
					.getUrlReturnData(responseMessage);
			result = CommonFunction.returnHashMapData(result);
			HashMap<String, String> tempResult = new HashMap<String, String>();

			// A null DF39 throws here and lands in the catch below as UnknownLibraryError.
			if (result.get("DF39").compareTo(RoamPayApiResponseCode.Success) == 0) {
				CommonFunction.isLogin = true;
				CommonFunction.putDownloadSetting("DF03", result.get("DF03"));
				// The denial response should not occur in performing initiate
				// session, but just in case
				if (result.get("DF84") == null) {
					CommonFunction.isLogin = false;
					tempResult.put("DF39", RoamPayApiResponseCode.InvalidLogin);
				} else {
					// On accepted login, DF84 joins the shared setting, DFC6 and DF5C are passed
					// through when present, and the whole setting is written back with DF12.
					CommonFunction.putDownloadSetting("DF84", result.get("DF84"));
					tempResult.put("DF39", RoamPayApiResponseCode.Success);
					if (result.get("DFC6") != null) {
						tempResult.put("DFC6", result.get("DFC6"));
					}
					if (result.get("DF5C") != null) {
						tempResult.put("DF5C", result.get("DF5C"));
					}
					roamPayApiDatabase.updateDownloadSetting(crypto,
							inputParameters.get("DF12"), CommonFunction.getDownloadSetting());
				}
				// On the success branch, the handler receives only tempResult, never the raw
				// server map.
				roamPayApiHandler.onInitiateSessionResponse(tempResult);
				return;
			} else if (result.get("DF39").compareTo(RoamPayApiResponseCode.NetworkTimeout) == 0) {
				CommonFunction.log("TestTimeoutOfflineLogin", "");
				result = UrlConverter.getUrlReturnData(offlineLoginResponse());
				roamPayApiHandler.onInitiateSessionResponse(result);
				return;
			} else if (result.get("DF39").compareTo(RoamPayApiResponseCode.OfflineLoginSuccess) != 0) {
				CommonFunction.isLogin = false;
				resetLoginInternalParameters();
			} else {
				CommonFunction.isLogin = true;
			}
			// Return to UI without the internal fields
			roamPayApiHandler.onInitiateSessionResponse(removeResult(result));
			return;
		} catch (Exception e) {
			e.printStackTrace();
			HashMap<String, String> result = UrlConverter
					.getUrlReturnData(CommonFunction.errorResponseCodeString(
							null, RoamPayApiResponseCode.UnknownLibraryError));
			roamPayApiHandler.onInitiateSessionResponse(result);
			return;
		}
	}

	/**
	 * Sends the initiate session request to the RoamPay server.
	 * 
	 * @param inputUrlConverter
	 *            DF table data
	 * @param queryString
	 *            download setting
	 * @return RoamPay server return message. If error, return error response
	 *         code
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws NoSuchPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws InvalidAlgorithmParameterException
	 */
	private byte[] initiateSession(UrlConverter inputUrlConverter,
			String queryString) throws NoSuchAlgorithmException,
			InvalidKeyException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException,
			InvalidAlgorithmParameterException {
		// queryString must carry DF80 and DF83; a missing DF80 throws NullPointerException, which
		// doInBackground maps to InvalidLogin.
		HashMap<String, String> queryMap = UrlConverter
				.getUrlReturnData(queryString);
		inputUrlConverter.hashUrlData("DF83", queryMap.get("DF83"));
		// The old HASH is removed before rehashing so the new digest covers DF83 and not the
		// previous HASH value.
		inputUrlConverter.removeHashUrlData("HASH");
		inputUrlConverter.hashUrlData("HASH",
				Crypto.hashString(inputUrlConverter.getUrlString()));
		CommonFunction.log("initiateSession", "sending request");
		byte[] hashUrlByte = crypto.encryptDesData(inputUrlConverter
				.getUrlString().getBytes(), StringConverter
				.base64StringToByteArray(queryMap.get("DF80").getBytes()));
		// DF48 and DF83 travel in the URL query string, beside the encrypted body, so the server
		// can read them before decrypting.
		Network network = new Network(hashUrlByte, activationUrl);
		network.hashProvisionData(
				"DF48",
				RoamPayApiInternalParams.RoamPayApiInternalAction.InitiateSession
						.toString());
		network.hashProvisionData("DF83", queryMap.get("DF83"));
		return network.connect();
	}

	/**
	 * Fetches keys from the server and stores them AES-encrypted in the database. It returns
	 * either an error string containing DF39 or a rebuilt string holding only DF80 to DF83 plus
	 * the DF12 hash.
	 */
	private String downloadSetting(byte[] hashUrlByte)
			throws InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, NullPointerException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchPaddingException {
		Network network = new Network(hashUrlByte, activationUrl);
		network.hashProvisionData(
				"DF48",
				RoamPayApiInternalParams.RoamPayApiInternalAction.DownloadSettings
						.toString());

		byte[] message = network.connect();
		// Network returns its own failures as plain response-code bytes, so DF39 in the raw bytes
		// means no ciphertext to decrypt.
		if (new String(message).contains("DF39")) {
			return new String(message);
		}
		String responseMessage = new String(crypto.decryptDesData(message,
				CommonFunction.GLOBAL_DES3_KEY));
		HashMap<String, String> responseData = UrlConverter
				.getUrlReturnData(responseMessage);
		// A missing DF39 is treated like Success here; only an explicit non-Success code stops the
		// download.
		if (responseData.get("DF39") != null && !responseData.get("DF39").equals(RoamPayApiResponseCode.Success)) {
			return responseMessage;
		}
		// DF80 and DF81 are base64-decoded, 3DES-decrypted and re-encoded as base64, so they stay
		// as key bytes in text form. DF83 and DF82 are decrypted to plain text. All other keys are
		// dropped.
		Iterator<Map.Entry<String, String>> i = responseData.entrySet().iterator();
		UrlConverter urlString = new UrlConverter();
		while (i.hasNext()) {
			Map.Entry<String, String> entry = i.next();
			byte[] urlDecodeString = null;
			if (entry.getKey().compareTo("DF80") == 0
					|| entry.getKey().compareTo("DF81") == 0) {
				urlDecodeString = StringConverter.base64StringToByteArray(entry
						.getValue().getBytes());
				CommonFunction.log("test", entry.getKey());
				urlDecodeString = crypto.decryptDesData(urlDecodeString,
						CommonFunction.GLOBAL_DES3_KEY);
				urlDecodeString = StringConverter.stringToBase64String(
						urlDecodeString).getBytes();
				if (entry.getKey().compareTo("DF80") == 0) {
					urlString.hashUrlData("DF80", new String(urlDecodeString));
					CommonFunction.putDownloadSetting("DF80",
							new String(urlDecodeString));
				} else if (entry.getKey().compareTo("DF81") == 0) {
					urlString.hashUrlData("DF81", new String(urlDecodeString));
					CommonFunction.putDownloadSetting("DF81",
							new String(urlDecodeString));
				}
			} else if (entry.getKey().compareTo("DF83") == 0
					|| entry.getKey().compareTo("DF82") == 0) {
				urlDecodeString = StringConverter.base64StringToByteArray(entry
						.getValue().getBytes());
				urlDecodeString = crypto.decryptDesData(urlDecodeString,
						CommonFunction.GLOBAL_DES3_KEY);
				if (entry.getKey().compareTo("DF83") == 0) {
					urlString.hashUrlData("DF83", new String(urlDecodeString));
					CommonFunction.putDownloadSetting("DF83",
							new String(urlDecodeString));
				} else if (entry.getKey().compareTo("DF82") == 0) {
					urlString.hashUrlData("DF82", new String(urlDecodeString));
					CommonFunction.putDownloadSetting("DF82",
							new String(urlDecodeString));
				}
			}
		}
		// DF12 is stored only as a bcrypt hash with a fresh salt; offlineLoginResponse later
		// checks the input against it.
		urlString.hashUrlData("DF12",
				Crypto.bCryptHash(inputParameters.get("DF12"), Crypto.bCryptGensalt(10)));
		String downloadSettingString = urlString.getUrlString();
		roamPayApiDatabase.insertDownloadSetting(crypto.encryptAesData(downloadSettingString
				.getBytes()));
		// Only the keys put into CommonFunction's setting above are copied here; DF12 stays in the
		// stored string only.
		hashDownloadSetting.putAll(CommonFunction.getDownloadSetting());
		return downloadSettingString;
	}

	/**
	 * Mutates and returns the same map; removing a key that is absent has no effect.
	 */
	private HashMap<String, String> removeResult(
			HashMap<String, String> result) {
		result.remove("DF48");
		result.remove("DF5C");
		result.remove("DF73");
		result.remove("DF03");
		result.remove("DF84");
		result.remove("DF79");
		return result;
	}

	/**
	 * Hashes the input DF12 using the stored hash as salt and compares the two strings; equal
	 * means the same secret. The result is a response-code string that onPostExecute parses like a
	 * server answer.
	 */
	private String offlineLoginResponse() {
		String responseMessage;
		if (allowOfflineLogin) {
			if (hashDownloadSetting.get("DF12") != null) {
				String privateHash = Crypto.bCryptHash(
						inputParameters.get("DF12"),
						hashDownloadSetting.get("DF12"));
				if (privateHash.compareTo(hashDownloadSetting.get("DF12")) == 0) {
					responseMessage = CommonFunction.errorResponseCodeString(
							null, RoamPayApiResponseCode.OfflineLoginSuccess);
				} else {
					responseMessage = CommonFunction.errorResponseCodeString(
							null, RoamPayApiResponseCode.OfflineLoginFailure);
				}
			} else {
				responseMessage = CommonFunction.errorResponseCodeString(null,
						RoamPayApiResponseCode.OfflineLoginFailure);
			}
		} else {
			responseMessage = CommonFunction.errorResponseCodeString(null,
					RoamPayApiResponseCode.OfflineLoginNotAllowed);
		}
		return responseMessage;
	}

	/**
	 * Clears the download setting held in CommonFunction; the database row is left unchanged.
	 */
	private void resetLoginInternalParameters() {
		CommonFunction.resetDownloadSetting();
	}
}
