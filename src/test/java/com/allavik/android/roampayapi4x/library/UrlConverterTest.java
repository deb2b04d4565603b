/*
 * Runs UrlConverter under Robolectric to check two things: that getUrlString and getUrlReturnData
 * give back the same keys, in insertion order, with the same values, and that getUrlString with an
 * index adds that index to every key.
 */
package com.allavik.android.roampayapi4x.library;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlConverterTest {

	@Test
	public void roundTripKeepsKeysOrderAndValues() {
		UrlConverter converter = new UrlConverter();
		converter.hashUrlData("DF4D", "Anne Marie");
		converter.hashUrlData("DF2D", "a&b=c%d/e+f");
		converter.hashUrlData("DF36", "anne@example.com");
		String urlString = converter.getUrlString();
		// Spaces become + and the reserved characters &, =, %, /, + and @ become %XX escapes, so
		// every raw & and = in the output is a pair separator.
		assertEquals("DF4D=Anne+Marie&DF2D=a%26b%3Dc%25d%2Fe%2Bf&DF36=anne%40example.com", urlString);

		LinkedHashMap<String, String> back = UrlConverter.getUrlReturnData(urlString);
		assertEquals(Arrays.asList("DF4D", "DF2D", "DF36"), new ArrayList<String>(back.keySet()));
		assertEquals("a&b=c%d/e+f", back.get("DF2D"));
		assertEquals("Anne Marie", back.get("DF4D"));
	}

	@Test
	public void indexedStringReadsBackUnderIndexedKeys() {
		UrlConverter converter = new UrlConverter();
		converter.hashUrlData("DF24", "10.00");
		converter.hashUrlData("DF4D", "Anne Marie");
		LinkedHashMap<String, String> back = UrlConverter.getUrlReturnData(converter.getUrlString(1));
		// With index 1, DF24 comes back as DF24_1, still in insertion order.
		assertEquals(Arrays.asList("DF24_1", "DF4D_1"), new ArrayList<String>(back.keySet()));
		assertEquals("Anne Marie", back.get("DF4D_1"));
	}
}
