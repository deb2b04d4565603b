/*
 * Checks InputParam.doValidate directly, with no tasks or callbacks. It returns null for a valid
 * request and otherwise a map whose DF39 holds the error code. creditSale builds a passing card
 * sale, and each test copies it and breaks one field, so each code traces to one rule.
 */
package com.allavik.android.roampayapi4x.library;

import static com.allavik.android.roampayapi4x.library.ApiTestSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputParamTest {

	private static HashMap<String, String> creditSale() {
		return params("DF48", "CreditSale", "DF24", "10.00", "DF2A", "4111111111111111",
				"DF2B", ApiTestSupport.cardExpiry(), "DF3F", "123");
	}

	/**
	 * Only for input expected to fail; on a valid map doValidate returns null and .get would throw
	 * NullPointerException.
	 */
	private static String code(Map<String, String> params) {
		return InputParam.doValidate(params, false).get("DF39");
	}

	@Test
	public void validCreditSalePasses() {
		assertNull(InputParam.doValidate(creditSale(), false));
	}

	@Test
	public void actionAndPresenceRules() {
		// Missing DF48 gives 4101, and an unknown action such as "Refund" gives 4102.
		assertEquals("4101", code(new HashMap<String, String>()));
		assertEquals("4102", code(params("DF48", "Refund")));

		Map<String, String> noCard = params("DF48", "CreditSale", "DF24", "10.00");
		Map<String, String> error = InputParam.doValidate(noCard, false);
		assertEquals("4104", error.get("DF39"));
		// DF5C names the missing field in the form "Error Field: <tag>".
		assertEquals("Error Field: DF2A", error.get("DF5C"));

		HashMap<String, String> empty = creditSale();
		empty.put("DF24", "");
		// A field that is present but empty gives 4100.
		assertEquals("4100", code(empty));

		HashMap<String, String> extra = creditSale();
		extra.put("DF65", "secret1");
		// DF65 is not accepted with CreditSale and gives 4103.
		assertEquals("4103", code(extra));
	}

	@Test
	public void cardAndAmountFormats() {
		HashMap<String, String> luhn = creditSale();
		// Changing the last digit from 1 to 2 raises the Luhn sum by 1, so it is no longer a
		// multiple of 10 and the result is 4129.
		luhn.put("DF2A", "4111111111111112");
		assertEquals("4129", code(luhn));

		HashMap<String, String> decimals = creditSale();
		decimals.put("DF24", "10.1234");
		// An amount with four decimals gives 4119.
		assertEquals("4119", code(decimals));
	}

	@Test
	public void cashSaleAmountBoundsAreInclusiveOthersExclusive() {
		// CashSale accepts 0 and 1000000000 themselves. CreditSale rejects 0 with 4120, and
		// CashRefund rejects 1000000000 with 4121.
		assertNull(InputParam.doValidate(params("DF48", "CashSale", "DF24", "0"), false));
		assertNull(InputParam.doValidate(params("DF48", "CashSale", "DF24", "1000000000"), false));

		HashMap<String, String> zero = creditSale();
		zero.put("DF24", "0");
		assertEquals("4120", code(zero));
		assertEquals("4121", code(params("DF48", "CashRefund", "DF24", "1000000000")));
	}

	@Test
	public void crossFieldRules() {
		HashMap<String, String> formatOnly = creditSale();
		formatOnly.put("DF7B", "PNG");
		// A format in DF7B with no image in DF51 gives 4132.
		assertEquals("4132", code(formatOnly));

		// A new password in DF65 equal to the current one in DF12 gives 4133.
		assertEquals("4133", code(params("DF48", "ChangePassword", "DF11", "merchant",
				"DF12", "secret1", "DF65", "secret1")));
	}
}
