package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

/**
 * State the library's tasks share (login, the download setting held in memory, the user's
 * database and crypto) and the helpers they use.
 */
public class CommonFunction {

	public static boolean isLogin = false;

	/** The 3DES key that the library and the RoamPay server share before a device has its own. */
	public static final byte[] GLOBAL_DES3_KEY = { 0x52, 0x6f, 0x61, 0x6d, 0x50, 0x61, 0x79, 0x34, 0x78, 0x2d,
			0x47, 0x6c, 0x6f, 0x62, 0x61, 0x6c, 0x2d, 0x33, 0x44, 0x45, 0x53, 0x2d, 0x4b, 0x31 };

	/** Timestamps sent as DF85 and stored as DF72. */
	public static final SimpleDateFormat dateFormatYymmdd = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

	private static final String provisionUrl = "https://payments.example/roampay/api";
	private static String activationUrl;
	private static String databasePath;
	private static Crypto crypto;
	private static final HashMap<String, String> downloadSetting = new HashMap<String, String>();

	public static void log(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	/**
	 * The URL string DF48=action&DF39=code, without DF48 when action is null.
	 */
	public static String errorResponseCodeString(String action, String code) {
		UrlConverter response = new UrlConverter();
		if (action != null) {
			response.hashUrlData("DF48", action);
		}
		response.hashUrlData("DF39", code);
		return response.getUrlString();
	}

	/**
	 * Parses a reply. When it carries HASH, the hash over the other fields in their order must
	 * match, else the answer is ServerHashMismatch 4007. Returns the fields without HASH.
	 */
	public static HashMap<String, String> isValidHash(String message) throws NoSuchAlgorithmException {
		HashMap<String, String> result = UrlConverter.getUrlReturnData(message);
		String hash = result.remove("HASH");
		if (hash != null) {
			UrlConverter fields = new UrlConverter();
			fields.hashUrlData(result);
			if (!hash.equals(Crypto.hashString(fields.getUrlString()))) {
				return UrlConverter.getUrlReturnData(errorResponseCodeString(result.get("DF48"), RoamPayApiResponseCode.ServerHashMismatch));
			}
		}
		return result;
	}

	public static HashMap<String, String> returnHashMapData(HashMap<String, String> data) {
		HashMap<String, String> result = new HashMap<String, String>(data);
		result.remove("HASH");
		return result;
	}

	public static void setDatabasePath(String path) {
		databasePath = path;
	}

	public static String getDatabasePath() {
		return databasePath;
	}

	public static Crypto setCrypto(Crypto newCrypto) {
		crypto = newCrypto;
		return newCrypto;
	}

	public static Crypto getCrypto() {
		return crypto;
	}

	public static HashMap<String, String> getDownloadSetting() {
		return downloadSetting;
	}

	public static String getDownloadSetting(String key) {
		return downloadSetting.get(key);
	}

	public static void setDownloadSetting(HashMap<String, String> setting) {
		downloadSetting.clear();
		downloadSetting.putAll(setting);
	}

	public static void putDownloadSetting(String key, String value) {
		downloadSetting.put(key, value);
	}

	public static void resetDownloadSetting() {
		downloadSetting.clear();
	}

	public static String getProvisionUrl() {
		return provisionUrl;
	}

	public static void setActivationUrl(String url) {
		activationUrl = url;
	}

	/** The activation URL last handed to InitiateSession. */
	public static String getActivationUrl() {
		return activationUrl;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getPlatformAndVersion() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getMACAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/**
	 * XOR with a fixed mask; applying it twice gives the input back.
	 */
	public static byte[] xorEncryptDecrypt(byte[] data) {
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ GLOBAL_DES3_KEY[i % GLOBAL_DES3_KEY.length]);
		}
		return result;
	}
}
