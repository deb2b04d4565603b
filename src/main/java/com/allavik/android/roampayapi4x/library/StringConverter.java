package com.allavik.android.roampayapi4x.library;

import android.util.Base64;

public class StringConverter {

	public static byte[] base64StringToByteArray(byte[] base64String) {
		return Base64.decode(base64String, Base64.NO_WRAP);
	}

	/**
	 * Base64 without line breaks, as values travel inside URL strings.
	 */
	public static String stringToBase64String(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
