package com.allavik.android.roampayapi4x.api;

import java.util.UUID;

public class RoamPayApi {

	/**
	 * Returns a new random GUID, 36 characters in the 8-4-4-4-12 form.
	 */
	public static String generateGuid() {
		return UUID.randomUUID().toString();
	}
}
