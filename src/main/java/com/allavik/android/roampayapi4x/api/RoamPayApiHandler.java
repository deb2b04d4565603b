package com.allavik.android.roampayapi4x.api;

import java.util.HashMap;

/**
 * Receives the answers of InitiateSession, RoamPayApiCall and RoamPayApiPing on the main thread.
 * The application using the library implements it.
 */
public interface RoamPayApiHandler {

	void onInitiateSessionResponse(HashMap<String, String> result);

	void onRoamPayApiResponse(HashMap<String, String> result);

	void onPingResponse(HashMap<String, String> result);
}
