package com.allavik.android.roampayapi4x.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allavik.android.roampayapi4x.api.RoamPayApiHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * What the tests share: the app's handler, which records each answer, and a fresh library state.
 */
public class ApiTestSupport {

	/** The library keeps its login in static fields; each test starts logged out. */
	public static void resetLibrary() {
		CommonFunction.isLogin = false;
		CommonFunction.resetDownloadSetting();
		CommonFunction.setCrypto(null);
		CommonFunction.setDatabasePath(null);
	}

	public static HashMap<String, String> params(String... tagsAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			params.put(tagsAndValues[i], tagsAndValues[i + 1]);
		}
		return params;
	}

	/** A card expiry, MM/yy, two years ahead. */
	public static String cardExpiry() {
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.YEAR, 2);
		return new SimpleDateFormat("MM/yy", Locale.ENGLISH).format(expiry.getTime());
	}

	/** An image as base64 text, long enough for InputParam's image rule. */
	public static String signature() {
		return new String(new char[1200]).replace('\0', 'A');
	}

	/** A RoamPayApiHandler as an app writes it, keeping what it is given. */
	public static class Answers implements RoamPayApiHandler {
		private final LinkedBlockingQueue<HashMap<String, String>> answers = new LinkedBlockingQueue<HashMap<String, String>>();
		public String lastCallback;

		@Override
		public void onInitiateSessionResponse(HashMap<String, String> result) {
			lastCallback = "onInitiateSessionResponse";
			answers.add(result);
		}

		@Override
		public void onRoamPayApiResponse(HashMap<String, String> result) {
			lastCallback = "onRoamPayApiResponse";
			answers.add(result);
		}

		@Override
		public void onPingResponse(HashMap<String, String> result) {
			lastCallback = "onPingResponse";
			answers.add(result);
		}

		/** Idles the main looper until the next answer arrives. */
		public Map<String, String> await() throws InterruptedException {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				HashMap<String, String> answer = answers.poll();
				if (answer != null) {
					return answer;
				}
				Thread.sleep(10);
			}
			fail("no answer reached the handler");
			return null;
		}
	}
}
