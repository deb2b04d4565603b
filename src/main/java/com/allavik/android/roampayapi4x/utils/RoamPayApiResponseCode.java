/*
 * Defines the RoamPay response codes as public static final String constants, with no methods and
 * no state beyond those constants. Each value is a four-digit string whose leading digits pick a
 * block: 00xx for host codes, 2xxx for server codes and 4xxx for client/SDK codes, with
 * hundred-wide sub-blocks such as 21xx, 28xx or 44xx. No two constants share a value, so a
 * received code maps to at most one field. Codes are Strings, so matching has to use string
 * equality (for example equals), not numeric comparison.
 */
package com.allavik.android.roampayapi4x.utils;

/**
 * The RoamPay API error or success code. Basically in 3 categories - server
 * error (2xxx) - client error (4xxx) - others. This strings are separated by
 * hundred blocks.
 */

// TODO Segregate the response codes into proper category(server/client, RoamPay/Host)

// TODO 'The RoamPay API error or success code. Basically in 3 categories - server
// error (2xxx), client error (4xxx) and others.' - what doesn't fall into those 3 categories?

// TODO 'This strings are separated by hundred blocks' - what is hundred block? Is this a bitmap? It is better to state what we want to mean when we say something instead of just letting our readers guess.
public class RoamPayApiResponseCode {
	
	// 0xx - Successful/Host response code
	public static final String Success = "0000";
	
	// 00xx - Host response code
	public static final String Declined = "0005";
	/**
	 * Host values keep their leading zeros. Integer.parseInt("0005") gives 5, which would no
	 * longer match this field as a string, so keep these as text end to end.
	 */
	public static final String Error = "0006";
	public static final String InvalidTransaction = "0012";
	/**
	 * The same idea appears in three blocks under different suffixes: InvalidAmountIssuer is 0013,
	 * InvalidAmountRoam is 2117 and InvalidAmount is 4116. Pick the constant by the block the code
	 * came from, not by the name alone.
	 */
	public static final String InvalidAmountIssuer = "0013";
	public static final String InvalidCardNumberIssuer = "0014";
	public static final String InvalidIssuer = "0015";
	public static final String FormatError = "0030";
	public static final String ExpiredCard = "0033";
	public static final String InvalidCard = "0034";
	public static final String CallAcquirer = "0035";
	public static final String AllowablePinTriesExceeded = "0038";
	public static final String InvalidAccount = "0039";
	public static final String InsufficientFunds = "0051";
	public static final String IncorrentPin = "0055";
	public static final String WithdrawalFrequentLimitExceeded = "0065";
	public static final String TryLater = "0090";
	public static final String IssuerUnavailable = "0091";
	/**
	 * This is the last host value. The next constant, InvalidVersion, starts the server block at
	 * 2000, so any 00xx value not listed here has no field in this class.
	 */
	public static final String SystemMalfunction = "0096";
	
	// 20xx - Server error
//	- General
	public static final String InvalidVersion = "2000";
	/**
	 * Server codes are not contiguous. Values such as 2005, 2006 and 2009 have no constant, so a
	 * received code can match none of these fields.
	 */
	public static final String InvalidSession = "2001";
	public static final String InvalidMerchantAccount = "2002";
	public static final String InvalidDevice = "2003";
	public static final String InvalidActionRoam = "2004";
	public static final String DecryptError = "2007";
	public static final String MerchantFirstLoginPasswordResetAndSecurityQuestionSetup = "2008";
	/**
	 * The Roam suffix marks the server-side form of a client check. InvalidParameterRoam is 2010
	 * while InvalidParameter is 4100, and MissingParameterRoam is 2011 while MissingParameter is
	 * 4101.
	 */
	public static final String InvalidParameterRoam = "2010";
	public static final String MissingParameterRoam = "2011";
	public static final String LoginFailure = "2100";
	public static final String InvalidTrackFormat = "2101";
	public static final String ExceededCreditSaleMax = "2102";
	public static final String ExceededRefundMax = "2103";
	public static final String ExceededPreviousSaleMax = "2104";
	/**
	 * Several other codes also report a reversal: 2112, 2405 to 2407, and 4903 for a reversal
	 * after a network timeout. A check for "was reversed" must look at all of them.
	 */
	public static final String TransactionReversed = "2105";
	public static final String TransactionClosed = "2106";
	public static final String TransactionNotFound = "2108";
	public static final String NonSaleAndNonPreAuthTransactionDetected = "2110";
	public static final String PaymentWithoutProvisionNotAllowed = "2111";
	public static final String PartialAuthorizationNotAllowedAndTransactionReversed = "2112";
	public static final String SignatureImageUploadForCashTransactionNotAllowed = "2113";
	public static final String MissingEmailAddress = "2114";
	public static final String SignatureImageCannotUploadTwice = "2115";
	public static final String InvalidAmountRoam = "2117";
	public static final String InvalidKsnCounter = "2118";
	public static final String MissingEmailAddressToSendEmailReceipt = "2119";
	public static final String UnableToDoCreditVoid = "2121";
	public static final String UnableToDoPartialRefund = "2122";
	public static final String UnableToUploadMerchantLogo = "2123";
	public static final String InvalidImageSize = "2124";
	/**
	 * InvalidImageFormat, the client-side counterpart, is 4130. The Server suffix keeps the two
	 * names apart.
	 */
	public static final String InvalidImageFormatServer = "2125";
	public static final String DuplicateSecurityQuestionsNotAllowed = "2126";
	public static final String InvalidSecurityQuestionIndex = "2127";
	
	// More Roam Pay Specific Error Codes - OTT
	public static final String OTTExceedAmount = "2130";
	/**
	 * OTTExceedAmount through OTTTransactionRefunded form a contiguous run, 2130 to 2135.
	 * OTTFailedToRefundTransaction, listed below them, has the value 2316 instead, so a range test
	 * over 213x does not cover it.
	 */
	public static final String OTTMerchantNotFound = "2131";
	public static final String OTTFraudControlFailure = "2132";
	public static final String OTTFraudDetected = "2133";
	public static final String OTTInvalidOneTimeToken = "2134";
	public static final String OTTTransactionRefunded = "2135";
//	* OTT refund failure
	public static final String OTTFailedToRefundTransaction = "2316";
	
//	- Merchant Signature
	public static final String MSMaxImageSize = "2200";
	/**
	 * The merchant signature codes run without gaps from 2200 to 2207, so a 22xx code outside that
	 * span has no field here.
	 */
	public static final String MSMinImageWidth = "2201";
	public static final String MSMinImageHeight = "2202";
	public static final String MSMaxImageWidth = "2203";
	public static final String MSUnknownFileExtension = "2204";
	public static final String MSScalingError = "2205";
	public static final String MSInvalidCoordinate = "2206";
	public static final String MSBadSecurityToken = "2207";
	
//	* CVV and AVS error codes
	public static final String CvvMismatch = "2402";
	public static final String AvsMismatch = "2403";
	public static final String CvvAvsMismatch = "2404";
	/**
	 * Each reversed variant is its plain mismatch code plus 3. For example, CvvMismatch 2402 + 3
	 * gives 2405, and CvvAvsMismatch 2404 + 3 gives 2407.
	 */
	public static final String CvvMismatchTransactionReversed = "2405";
	public static final String AvsMismatchTransactionReversed = "2406";
	public static final String CvvAvsMismatchTransactionReversed = "2407";
	
// - RAS
	public static final String NullSessionGuid = "2800";
	/**
	 * RAS codes occupy 28xx. UnknownRasError at 2899 closes the block as its catch-all.
	 */
	public static final String NullPlayerGuid = "2801";
	public static final String NullHash = "2808";
	public static final String MissingRoamApiParameter = "2809";
	public static final String IllegalBlockSizeCaught = "2811";
	public static final String InvalidKey = "2812";
	public static final String HashMismatch = "2820";
	public static final String SessionGuidNotFound = "2830";
	public static final String PlayerGuidNotFound = "2831";
	public static final String UnknownRoamPayApiName = "2835";
	public static final String IntegrityConstraintVolation = "2841";
	public static final String NullCallElement = "2844";
	public static final String ActionExpired = "2849";
	public static final String MissingActionTimestamp = "2850";
	public static final String UnknownRasError = "2899";
	
//	- SYSTEM
	public static final String SystemError = "2902";
	public static final String DatabaseError = "2903";
	/**
	 * This is the catch-all for the 29xx system block, just as 2899 is for RAS and 4999 is for the
	 * library.
	 */
	public static final String UnknownSystemError = "2999";

	// 40xx - Client error
//	- SDK
	public static final String LibraryBusy = "4000";
	/**
	 * The SDK run skips 4005, so the constants are 4000 to 4004, then 4006 and 4007.
	 */
	public static final String InvalidActivation = "4001";
	public static final String InvalidLogin = "4002";
	public static final String EncryptionError = "4003";
	public static final String KeyError = "4004";
	public static final String InvalidBase64String = "4006";
	public static final String ServerHashMismatch = "4007";
	
//	- Parsing
	public static final String InvalidParameter = "4100";
	public static final String MissingParameter = "4101";
	public static final String InvalidAction = "4102";
	/**
	 * Parsing codes run from 4100 to 4104, and data validation resumes at 4110.
	 */
	public static final String InvalidExtraParameter = "4103";
	public static final String MissingConditionParameter = "4104";
	
//	- Data Validation
	public static final String InvalidBoolean = "4110";
	/**
	 * Validation codes run contiguously from 4110 to 4126, then jump to 4129 for
	 * InvalidCardNumber. 4127 and 4128 have no constant.
	 */
	public static final String InvalidString = "4111";
	public static final String InvalidDate = "4112";
	public static final String InvalidCardExpiry = "4113";
	public static final String InvalidTimestamp = "4114";
	public static final String InvalidInteger = "4115";
	public static final String InvalidAmount = "4116";
	public static final String InvalidCurrencyCode = "4117";
	public static final String InvalidCountryCode = "4118";
	/**
	 * The limit is on the count of decimal places in an amount, so a value like 1.2345 falls under
	 * this code while 1.234 does not.
	 */
	public static final String Exceed3DecimalPlaces = "4119";
	public static final String LessThanMinimum = "4120";
	public static final String GreaterThanMaximum = "4121";
	public static final String BelowMinimumFieldLength = "4122";
	public static final String ExceedMaximumFieldLength = "4123";
	public static final String DateOutOfRange = "4124";
	public static final String TimestampOutOfRange = "4125";
	public static final String CardExpiryNotInFuture = "4126";
	public static final String InvalidCardNumber = "4129";
	public static final String InvalidImageFormat = "4130";
	
// 	* GPS latitude/longitude out of valid range
	public static final String InvalidGpsLatitudeLongitude = "4131";
	
//	* Image format custom data sent without the image
	public static final String MissingImageWhileImageFormatCustomDataPresent = "4132";
	/**
	 * The 4133 to 4137 entries continue the validation run after 4132. The last two require paired
	 * fields to be supplied together.
	 */
	public static final String InvalidNewPassword = "4133";
	public static final String InitiateUserSettingOrInitiateSessionRequired = "4134";
	public static final String InvalidPingTimeoutValue = "4135";
	public static final String UserNewPasswordAndExistingPasswordMustBeSuppliedTogether = "4136";
	public static final String SecurityQuestionIndexAndAnswerMustBeSuppliedTogether = "4137";
	
//	- Device
	public static final String SecureStorageError = "4400";
	public static final String ExceedMaximumNumberOfOfflineTransaction = "4401";
	public static final String OfflineTransactionRecordNotFound = "4402";
	public static final String FailToCancelOfflineTransactionRecord = "4403";
	public static final String FailToWriteOfflineTransactionRecord = "4404";
	public static final String OfflineTransactionNotAllowed = "4405";
	public static final String ActionNotAllowedUnderOfflineMode = "4406";
	public static final String OfflineLoginNotAllowed = "4407";
	/**
	 * Although this sits in the 4xxx client range, SubmitOfflineTransactionOk (4410) and
	 * OfflineLoginSuccess (4411) report success. A leading 4 therefore does not by itself mean
	 * failure.
	 */
	public static final String SubmitOfflineTransactionOk = "4410";
	public static final String OfflineLoginSuccess = "4411";
	public static final String OfflineLoginFailure = "4412";
	
//	- Time Out
	public static final String NetworkTimeout = "4900";
	public static final String NetworkError = "4901";
	public static final String MobileDeviceNotOnline = "4902";
	/**
	 * Timeout outcomes are split across 4903 to 4907 by whether a reversal was attempted and how
	 * it ended. All of them share the 490x prefix with the plain NetworkTimeout at 4900.
	 */
	public static final String NetworkTimeoutTransactionReversed = "4903";
	public static final String NetworkTimeoutTransactionReversalFailed = "4904";
	public static final String NetworkTimeoutUnableToReverseDueToClientTransactionIdNotFoundInServer = "4905";
	/**
	 * This code differs from 4905 in where the client transaction id was absent: here it is in the
	 * client, while 4905 covers an id not found in the server.
	 */
	public static final String NetworkTimeouUnableToReverseDueToMissingClientTransactionIdInClient = "4906";
	public static final String NetworkTimeoutMobileDeviceNotOnline = "4907";
	
//	- External 3rd party
//	* Secure (SSL) connection to the endpoint failed
	public static final String SecureConnectionFailed = "4910";
//	* Invalid secure certificate
	public static final String InvalidSecureCertificate = "4911";

	// 4999 Unknown Library Error
	public static final String UnknownLibraryError = "4999";
}
