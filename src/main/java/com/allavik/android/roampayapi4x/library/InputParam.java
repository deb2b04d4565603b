/*
 * Checks a request, given as a map from field tag to string value, against the rules of the action
 * named in its Action tag. It returns null when the request passes, or a small map with the
 * action, a response code and the offending tag when it fails. The static initializer fills five
 * tables: the action names, value lists for currency, country and image format, a six-part format
 * definition per tag, the allowed tags with presence codes per action, and the alternative tag
 * groups per action. doValidate walks them in a fixed order: the action, the condition groups,
 * each listed tag in list order, any unlisted tag, and then the cross-field rules in
 * validateForSpecialCases. The first failure ends the call, so one request yields at most one
 * error, and the tables, the three formatters and the Amount entry rewritten per call are static
 * and shared by every call.
 */
package com.allavik.android.roampayapi4x.library;

import com.allavik.android.roampayapi4x.utils.RoamPayApiAction;
import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * This class validates a request's parameter map, which is keyed by field tag, against tables
 * built once in the static initializer. Each action has allowed tags with a presence rule,
 * alternative groups of conditional tags, and a per-tag format definition. Except for the
 * Amount bounds that doValidate rewrites, the tables are only read after initialization.
 */
public class InputParam {
    /**
     * Presence codes kept as the second element of each TRANSACTION_MAP entry. doValidate acts
     * only on M, reporting MissingParameter when that tag's value is null. O and C tags are both
     * skipped when absent, so whether a C tag must be sent is decided solely by the groups in
     * CONDITION_MAP.
     */
    private static final String PRESENT_MANDATORY = "M";
    private static final String PRESENT_OPTIONAL = "O";
    private static final String PRESENT_CONDITIONAL = "C";
    
    /**
     * Type codes kept at IDX_FIELD_TYPE, and doValidate picks the validator by comparing against
     * them. S and H both go to validateString, so a hex field differs from a plain string only
     * through its regex. A definition whose type code matched no branch in doValidate would leave
     * the response code null and be accepted without any check.
     */
    private static final String FIELD_STRING = "S";
    private static final String FIELD_HEXDECIMAL = "H";
    private static final String FIELD_BASE64_STRING = "B64";
    private static final String FIELD_BOOLEAN = "B";
    private static final String FIELD_INTEGER = "I";
    private static final String FIELD_DECIMAL = "D";
    private static final String FIELD_AMOUNT = "A";
    /**
     * Largest number of decimal places an amount may carry, compared with BigDecimal.scale().
     * "12.345" has scale 3 and passes, while "12.3450" has scale 4 and returns
     * Exceed3DecimalPlaces even though its value is the same.
     */
    private static final int AMOUNT_SCALE = 3;
    /**
     * Largest number of decimal places for D fields, the GPS coordinates. "51.1234567" has scale 7
     * and returns InvalidGpsLatitudeLongitude before any range check.
     */
    private static final int DECIMAL_SCALE = 6;
    private static final String FIELD_DATE = "DATE";
    private static final String FIELD_TIMESTAMP = "T";
    private static final String FIELD_CARDEXP = "E";
    
    
    /**
     * Boolean field values must be exactly these strings. The same "1" also serves as the
     * inclusive flag at IDX_INCLUSIVE and, in date and timestamp bounds, as a marker meaning the
     * current time.
     */
    private static final String BOOLEAN_TRUE = "1";
    private static final String BOOLEAN_FALSE = "0";
    
    /**
     * Shared parsers for the DATE, T and E types, set to UTC in the static initializer. Each
     * validator parses the input and formats the result back, rejecting input whose round trip
     * differs. That catches what lenient parsing would otherwise roll over, such as month 13, and
     * trailing text that parse ignores.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    private static final SimpleDateFormat TIMESTAMP_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    private static final SimpleDateFormat CARDEXP_FORMATTER = new SimpleDateFormat("MM/yy", Locale.ENGLISH);
    
    
    /**
     * Positions in the array built by getFieldMapParam. They must stay in step with that method's
     * parameter order, because doValidate reads each definition only through these indexes.
     */
    private static final int IDX_FIELD_TYPE = 0;
    private static final int IDX_MIN = 1;
    private static final int IDX_MAX = 2;
    private static final int IDX_INCLUSIVE = 3;
    private static final int IDX_REG_EX = 4;
    private static final int IDX_REPOSITORY = 5;
    
    
    /**
     * The toString of every RoamPayApiAction constant, filled in the static initializer.
     * doValidate uses indexOf on it to reject an unknown Action value unless isInitiateSession is
     * set.
     */
    private static final List<String> API_ACTION_LIST = new ArrayList<String>();
    
    /**
     * Tag to format definition: six strings indexed by the IDX constants. When a tag that an
     * action lists is sent but has no entry here, doValidate answers with InvalidParameter.
     */
    private static final Map<String, String[]> FIELD_MAP = new HashMap<String, String[]>();
    /**
     * Action to a list of alternative groups. A request meets the condition when every tag of at
     * least one group is present as a key. Actions without an entry skip the condition check
     * entirely.
     */
    private static final Map<String, List<String[]>> CONDITION_MAP = new HashMap<String, List<String[]>>();
    /**
     * Action to its allowed tags as {tag, presence} pairs. The list order is the validation order,
     * so when several fields are bad, the one listed first is reported. A tag missing from the
     * list is rejected as InvalidExtraParameter.
     */
    private static final Map<String, List<String[]>> TRANSACTION_MAP = new HashMap<String, List<String[]>>();
    /**
     * Repository name to its allowed values, searched by exact, case-sensitive indexOf in
     * validateRepository.
     */
    private static final Map<String, List<String>> REPOSITORY_MAP = new HashMap<String, List<String>>();
    
    /**
     * Repository names stored at IDX_REPOSITORY. CardNumber and IpAddress get no list in
     * REPOSITORY_MAP, so the list lookup fails for them on every call. validateString then decides
     * by the Luhn check or by the address lookup instead.
     */
    private static final String COUNTRY = "Country";
    private static final String CURRENCY = "Currency";
    private static final String CARD_NUMBER = "CardNumber";
    private static final String IMAGE_FORMAT = "ImageFormat";
    private static final String IP_ADDRESS = "IpAddress";
    
    /**
     * Plain strings used as TRANSACTION_MAP keys rather than enum constants. If they are not among
     * the enum's names, doValidate lets them past the action check only when isInitiateSession is
     * true. Neither has a CONDITION_MAP entry, so no alternative group applies to them.
     */
    private static String initiateSession = "InitiateSession";
    private static String initiateUserSetting = "InitiateUserSetting";

    
    static {        
        // Collects each constant's toString, the same form used for the TRANSACTION_MAP and
        // CONDITION_MAP keys, so the raw Action string can be matched directly.
        for (int i=0;i<RoamPayApiAction.values().length;i++) {
            API_ACTION_LIST.add(RoamPayApiAction.values()[i].toString());
        }
        
        // The four builders each fill their own map and read none of the others, so their order
        // among themselves does not matter. The two lists below are added after
        // setTransactionDefinition and sit beside its entries in the same map.
        setRepositoryMap();        
        setFieldDefinition();
        setTransactionDefinition();
        setConditionDefinition();
        List<String[]> aTransactionList;
        
        // InitiateSession list: username and password must be present. The secure storage code,
        // offline flag, phone, email and first-login status may accompany them, and any other tag
        // is rejected as extra.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF11_USERNAME, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF12_USER_PASSWORD, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF16_SECURE_STORAGE_CODE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA8_FORCE_OFFLINE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFC6_FIRST_LOGIN_STATUS, PRESENT_OPTIONAL));		
        TRANSACTION_MAP.put(initiateSession, aTransactionList);
        
        // InitiateUserSetting list: only the username is required, with the secure storage code
        // and phone allowed. No password tag is listed, so sending one returns
        // InvalidExtraParameter.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF11_USERNAME, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF16_SECURE_STORAGE_CODE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(initiateUserSetting, aTransactionList);

        
        // All three formatters work in UTC. Parsing, re-formatting and the comparisons with the
        // current time therefore give the same result whatever the device's zone is, and the
        // current card-expiry month is also taken in UTC.
        DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        TIMESTAMP_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
        CARDEXP_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    

    /**
     * Builds one FIELD_MAP definition in IDX order. An empty min, max, regex or repository means
     * no such check. Only "1" in the inclusive slot makes range checks inclusive; "" or "0" makes
     * them exclusive, and the string types ignore the slot.
     */
    private static String[] getFieldMapParam(String sFieldType, String sMin, String sMax, String sIsInclusive, String sRegex, String sRepository) {
        return new String[]{sFieldType, sMin, sMax, sIsInclusive, sRegex, sRepository};
    }
    
    /**
     * Builds one {tag, presence} pair for a TRANSACTION_MAP list.
     */
    private static String[] getTransactionMapParam(String sTagName, String sPresent) {
        return new String[]{sTagName, sPresent};
    }
    
    /**
     * Fills REPOSITORY_MAP. Currency codes are matched exactly, so "usd" fails with
     * InvalidCurrencyCode while "USD" passes.
     */
    private static void setRepositoryMap() {
        List<String> aCurrencyList = new ArrayList<String>();
        aCurrencyList.add("USD"); //US Dollar	
        aCurrencyList.add("EUR");//Euro	
        aCurrencyList.add("AUD");//Australian Dollar	
        aCurrencyList.add("BRL");//Brazilian Real	
        aCurrencyList.add("CAD");//Canadian Dollar	
        aCurrencyList.add("GBP");//Pound Sterling	
        aCurrencyList.add("HKD");//Hong Kong Dollar
        REPOSITORY_MAP.put(CURRENCY, aCurrencyList);
        
        List<String> aCountryList = new ArrayList<String>();
        // The country list holds the ISO two-letter codes the JDK knows, in upper case, so "US"
        // passes and "us" fails with InvalidCountryCode. Sorting does not affect the lookup, which
        // is a linear indexOf.
        for (String sCountry : Locale.getISOCountries()) {
            aCountryList.add(sCountry);
        }
        Collections.sort(aCountryList);
        REPOSITORY_MAP.put(COUNTRY, aCountryList);
        
        // Image formats. validateString retries the lookup in upper case, so "png" passes, while
        // "JPEG" fails with InvalidImageFormat even though it fits the four-character limit.
        List<String> aImageFormatList = new ArrayList<String>();
        aImageFormatList.add("PNG");
        aImageFormatList.add("JPG");
        REPOSITORY_MAP.put(IMAGE_FORMAT, aImageFormatList);
    }
    
    /**
     * Fills FIELD_MAP. Min and max are inclusive length limits for the S, H and B64 types, and
     * value bounds for the I, A and D types.
     */
    private static void setFieldDefinition() {
        // Hyphenated GUID with optional braces. The braced form is 38 characters, but the GUID
        // fields allow exactly 36, so it stops at ExceedMaximumFieldLength before the regex runs.
        String guidRegex = "^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$";
        // Base64 with padding: the total length must be a multiple of four, ending in "==", "=" or
        // a full group of four. The 1000 to 50000 length limits are checked before this pattern.
        String base64ImageRegex = "^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{4})$";

        FIELD_MAP.put(FieldConstants.DF16_SECURE_STORAGE_CODE, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        // Pattern.matches needs the whole input to match, so the missing "$" changes nothing. With
        // the length fixed at 2, "0A" passes and "0G" fails with InvalidString.
        FIELD_MAP.put(FieldConstants.DFC6_FIRST_LOGIN_STATUS, getFieldMapParam(FIELD_HEXDECIMAL, "2", "2", "", "^[0-9a-fA-F]{2}", ""));
        // Amount components allow 0 to 999999999 inclusive with at most three decimals. "0" and
        // "999999999.999" pass, and "-0.01" returns LessThanMinimum.
        FIELD_MAP.put(FieldConstants.DF26_TIP_AMOUNT, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF27_TAX_AMOUNT, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF49_DISCOUNT, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DFA7_SUBTOTAL, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF87_SURCHARGE, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF7F_PRODUCT_SUBTOTAL, getFieldMapParam(FIELD_AMOUNT, "0", "999999999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF4A_TAX_DESCRIPTOR, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF88_SURCHARGE_DESCRIPTOR, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF4B_DISCOUNT_DESCRIPTOR, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        // Exactly three characters, and then a member of the currency list.
        FIELD_MAP.put(FieldConstants.DF4C_CURRENCY_CODE, getFieldMapParam(FIELD_STRING, "3", "3", "", "", CURRENCY));
        FIELD_MAP.put(FieldConstants.DF13_CLIENT_TRANSACTION_ID, getFieldMapParam(FIELD_STRING, "36", "36", "", guidRegex, ""));
        FIELD_MAP.put(FieldConstants.DF29_TRANSACTION_REF_GUID, getFieldMapParam(FIELD_STRING, "36", "36", "", guidRegex, ""));
        FIELD_MAP.put(FieldConstants.DF42_ORIGINAL_CLIENT_TRANSACTION_ID, getFieldMapParam(FIELD_STRING, "36", "36", "", guidRegex, ""));
        FIELD_MAP.put(FieldConstants.DF28_ORDER_ID, getFieldMapParam(FIELD_STRING, "1", "50", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF2D_TRANSACTION_NOTE, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        // Boolean: exactly "1" or "0".
        FIELD_MAP.put(FieldConstants.DF44_SEND_CUSTOMER_EMAIL_RECEIPT, getFieldMapParam(FIELD_BOOLEAN, "", "", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF37_SEND_MERCHANT_EMAIL_RECEIPT, getFieldMapParam(FIELD_BOOLEAN, "", "", "", "", ""));
        // Local part, "@", one or more dot-terminated labels, then a two-to-four letter ending, so
        // an ending of five letters or more fails with InvalidString. The 5 to 128 length limits
        // are checked first.
        FIELD_MAP.put(FieldConstants.DF36_EMAIL, getFieldMapParam(FIELD_STRING, "5", "128", "", "^[A-Za-z0-9._%+-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$", "")); //For email notification
        FIELD_MAP.put(FieldConstants.DF2E_NAME, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF4D_FIRST_NAME, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF4E_LAST_NAME, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF4F_MIDDLE_NAME, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF32_ZIP, getFieldMapParam(FIELD_STRING, "1", "50", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF2F_ADDRESS1, getFieldMapParam(FIELD_STRING, "1", "128", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF30_ADDRESS2, getFieldMapParam(FIELD_STRING, "1", "128", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF33_CITY, getFieldMapParam(FIELD_STRING, "1", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF34_STATE, getFieldMapParam(FIELD_STRING, "1", "50", "", "", ""));
        // One or two characters, then an exact match in the ISO country list, which holds only
        // two-letter upper-case codes.
        FIELD_MAP.put(FieldConstants.DF35_COUNTRY, getFieldMapParam(FIELD_STRING, "1", "2", "", "", COUNTRY));
        FIELD_MAP.put(FieldConstants.DF31_PHONE, getFieldMapParam(FIELD_STRING, "1", "50", "", "", ""));
        // The regex requires 15 or 16 digits. CardNumber has no repository list, so
        // isCardNumberValid then decides and returns InvalidCardNumber when the Luhn sum fails.
        FIELD_MAP.put(FieldConstants.DF2A_CARD_NUMBER, getFieldMapParam(FIELD_STRING, "15", "16", "", "\\d{15,16}", CARD_NUMBER));
        // In the class "[a-z -_]", the part " -_" is a range from space to underscore. It also
        // admits upper-case letters, digits and most ASCII punctuation, while letters outside
        // ASCII and characters such as "~" or "{" fail with InvalidString.
        FIELD_MAP.put(FieldConstants.DF50_CARDHOLDER_NAME, getFieldMapParam(FIELD_STRING, "1", "50", "", "^[a-z -_]+$", ""));
        // The E type goes to validateCardExp, which receives neither bounds nor this regex. The
        // MM/yy format is enforced by the formatter round trip instead.
        FIELD_MAP.put(FieldConstants.DF2B_CARD_EXP, getFieldMapParam(FIELD_CARDEXP, "", "", "", "\\d{2}[/]\\d{2}", ""));
        // Three or four digits, enforced by both the length limits and the regex.
        FIELD_MAP.put(FieldConstants.DF3F_CVV2, getFieldMapParam(FIELD_STRING, "3", "4", "", "\\d{3,4}", ""));
        FIELD_MAP.put(FieldConstants.DF20_ENCRYPTED_TRACK, getFieldMapParam(FIELD_STRING, "1", "256", "", "", ""));
        // The KSN is either 16 or 20 hex digits. The length bounds alone would also admit
        // 17 to 19 characters, but the regex rejects them.
        FIELD_MAP.put(FieldConstants.DF23_KSN, getFieldMapParam(FIELD_HEXDECIMAL, "16", "20", "", "[0-9a-fA-F]{16}|[0-9a-fA-F]{20}", ""));
        // Length 7 to 50, then validateIpAddress decides, because IpAddress has no repository
        // list. A failure there returns InvalidString.
        FIELD_MAP.put(FieldConstants.DF52_IP_ADDRESS, getFieldMapParam(FIELD_STRING, "7", "50", "", "", IP_ADDRESS));
        // Latitude -90 to 90 inclusive and longitude -180 to 180 inclusive, with at most six
        // decimals. "90" passes and "90.000001" fails.
        FIELD_MAP.put(FieldConstants.DF53_GPS_LAT, getFieldMapParam(FIELD_DECIMAL, "-90", "90", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF54_GPS_LONG, getFieldMapParam(FIELD_DECIMAL, "-180", "180", "1", "", ""));
        // Free text of up to 2000 characters.
        FIELD_MAP.put(FieldConstants.DF7C_CUSTOM_DATA, getFieldMapParam(FIELD_STRING, "1", "2000", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFCA_AUX_SIGNATURE_CUSTOM_DATA, getFieldMapParam(FIELD_STRING, "1", "2000", "", "", ""));
        
        FIELD_MAP.put(FieldConstants.DF55_CUSTOM_DATA1, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF56_CUSTOM_DATA2, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF57_CUSTOM_DATA3, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF58_CUSTOM_DATA4, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF59_CUSTOM_DATA5, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF5A_CUSTOM_DATA6, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));

        
        // The inclusive flag is "0", so both ends are exclusive. Accepted gateway transaction ids
        // therefore run from 2 to Integer.MAX_VALUE - 1, and 1 returns 4120.
        FIELD_MAP.put(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, getFieldMapParam(FIELD_INTEGER, "1", Integer.MAX_VALUE+"", "0", "", "")); //Int32
        // Page and past days are integers from 0 to 999 inclusive.
        FIELD_MAP.put(FieldConstants.DF69_PAGE, getFieldMapParam(FIELD_INTEGER, "0", "999", "1", "", ""));
        FIELD_MAP.put(FieldConstants.DF6A_PAST_DAYS, getFieldMapParam(FIELD_INTEGER, "0", "999", "1", "", ""));
        // Timestamp with no lower bound and an upper bound of "1", meaning the current time,
        // inclusive. A start or end time later than now in UTC returns TimestampOutOfRange.
        FIELD_MAP.put(FieldConstants.DF6B_START_DATE_TIME, getFieldMapParam(FIELD_TIMESTAMP, "", "1", "1", "", "")); 
        FIELD_MAP.put(FieldConstants.DF6C_END_DATE_TIME, getFieldMapParam(FIELD_TIMESTAMP, "", "1", "1", "", ""));
        // Two hex digits, the same rule as the first-login status.
        FIELD_MAP.put(FieldConstants.DF6D_TRANSACTION_TYPE_FLAG, getFieldMapParam(FIELD_HEXDECIMAL, "2", "2", "", "^[0-9a-fA-F]{2}", ""));
        FIELD_MAP.put(FieldConstants.DFB7_TRANSACTION_STATUS_FLAG, getFieldMapParam(FIELD_HEXDECIMAL, "2", "2", "", "^[0-9a-fA-F]{2}", ""));


        // The card's last digits are exactly four digits.
        FIELD_MAP.put(FieldConstants.DF5E_CARD_LAST_DIGITS, getFieldMapParam(FIELD_STRING, "4", "4", "", "[0-9]{4}", ""));
        // The same pattern as guidRegex, written out in full.
        FIELD_MAP.put(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, getFieldMapParam(FIELD_STRING, "36", "36", "", "^(\\{){0,1}[0-9a-fA-F]{8}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{4}\\-[0-9a-fA-F]{12}(\\}){0,1}$", ""));

        
        // Images are base64 text of 1000 to 50000 characters.
        FIELD_MAP.put(FieldConstants.DF51_SIGNATURE_IMAGE, getFieldMapParam(FIELD_BASE64_STRING, "1000", "50000", "", base64ImageRegex, ""));
        FIELD_MAP.put(FieldConstants.DF67_PRODUCT_IMAGE, getFieldMapParam(FIELD_BASE64_STRING, "1000", "50000", "", base64ImageRegex, ""));
        FIELD_MAP.put(FieldConstants.DFC7_AUX_SIGNATURE_IMAGE, getFieldMapParam(FIELD_BASE64_STRING, "1000", "50000", "", base64ImageRegex, ""));
        // The "1" in the inclusive slot has no effect on a string type.
        FIELD_MAP.put(FieldConstants.DF89_PRODUCT_NAME, getFieldMapParam(FIELD_STRING, "1", "255", "1", "", ""));
        // Quantity 1 to 99999 inclusive: "0" returns LessThanMinimum and "100000" returns
        // GreaterThanMaximum.
        FIELD_MAP.put(FieldConstants.DF7E_PRODUCT_QUANTITY, getFieldMapParam(FIELD_INTEGER, "1", "99999", "1", "", ""));
        // Length 0 to 4, then the image format list. The zero minimum never triggers, because
        // doValidate rejects empty values before any validator runs.
        FIELD_MAP.put(FieldConstants.DF7B_IMAGE_FORMAT, getFieldMapParam(FIELD_STRING, "0", "4", "", "", IMAGE_FORMAT));
        FIELD_MAP.put(FieldConstants.DF7D_PRODUCT_ID, getFieldMapParam(FIELD_STRING, "0", "50", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF66_PRODUCT_IMAGE_URL, getFieldMapParam(FIELD_STRING, "0", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF68_PRODUCT_DESCRIPTION, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));

        // Credentials are 5 to 64 characters, so "abcd" returns BelowMinimumFieldLength.
        FIELD_MAP.put(FieldConstants.DF11_USERNAME, getFieldMapParam(FIELD_STRING, "5", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF12_USER_PASSWORD, getFieldMapParam(FIELD_STRING, "5", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF65_NEW_USER_PASSWORD, getFieldMapParam(FIELD_STRING, "5", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF8B_MERCHANT_URL1, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF8C_MERCHANT_URL2, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF8D_MERCHANT_FACEBOOK_URL, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DF8E_MERCHANT_TWITTER_URL, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFA6_MERCHANT_LOGO_URL, getFieldMapParam(FIELD_STRING, "1", "255", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFB8_MERCHANT_LOGO, getFieldMapParam(FIELD_BASE64_STRING, "1000", "50000", "", base64ImageRegex, ""));
        FIELD_MAP.put(FieldConstants.DFA5_MERCHANT_RECEIPT_MESSAGE, getFieldMapParam(FIELD_STRING, "1", "140", "", "", ""));
        // Security question indexes are integers from 0 to 99 inclusive.
        FIELD_MAP.put(FieldConstants.DFAB_SECURITY_QUESTION_INDEX1, getFieldMapParam(FIELD_INTEGER, "0", "99", "1", "", ""));        
        FIELD_MAP.put(FieldConstants.DFAC_SECURITY_QUESTION_ANSWER1, getFieldMapParam(FIELD_STRING, "1", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFAD_SECURITY_QUESTION_INDEX2, getFieldMapParam(FIELD_INTEGER, "0", "99", "1", "", ""));        
        FIELD_MAP.put(FieldConstants.DFAE_SECURITY_QUESTION_ANSWER2, getFieldMapParam(FIELD_STRING, "1", "64", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFB9_CLIENT_APP_VERSION, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBA_READER_API_VERSION, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBB_DEVICE_MODEL, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBC_DEVICE_SERIAL_NUMBER, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBD_DEVICE_OS_VERSION, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBE_IMEI_OR_MEID, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFBF_MAC, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFC0_IMSI, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        FIELD_MAP.put(FieldConstants.DFC1_TELCO, getFieldMapParam(FIELD_STRING, "1", "512", "", "", "")); 
        FIELD_MAP.put(FieldConstants.DFC3_READER_FIRMWARE_VERSION, getFieldMapParam(FIELD_STRING, "1", "512", "", "", ""));
        // Boolean flags take no bounds and accept only "1" or "0".
        FIELD_MAP.put(FieldConstants.DF77_IS_DESCENDING, getFieldMapParam(FIELD_BOOLEAN, "", "", "", "", ""));   
        FIELD_MAP.put(FieldConstants.DFA8_FORCE_OFFLINE, getFieldMapParam(FIELD_BOOLEAN, "", "", "", "", ""));   
        FIELD_MAP.put(FieldConstants.DFCB_ACCEPT_TERMS_AND_CONDITIONS, getFieldMapParam(FIELD_BOOLEAN, "", "", "", "", ""));   
    }

    /**
     * Fills TRANSACTION_MAP for the enum actions. Each list starts with Action. That entry is what
     * puts Action among the allowed tags for the final extra-tag check, so a list without it would
     * make every request for that action fail that check.
     */
    private static void setTransactionDefinition() {
        // This first ArrayList is replaced by the next line.
        List<String[]> aTransactionList = new ArrayList<String[]>();

        aTransactionList = new ArrayList<String[]>();
        // CreditSale: Amount is mandatory, and the card tags are conditional, with their groups
        // held in CONDITION_MAP.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA7_SUBTOTAL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF26_TIP_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF27_TAX_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF49_DISCOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF87_SURCHARGE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4A_TAX_DESCRIPTOR, PRESENT_OPTIONAL)); 
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4B_DISCOUNT_DESCRIPTOR, PRESENT_OPTIONAL)); 
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF88_SURCHARGE_DESCRIPTOR, PRESENT_OPTIONAL)); 
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF29_TRANSACTION_REF_GUID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4D_FIRST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4E_LAST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4F_MIDDLE_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF32_ZIP, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2F_ADDRESS1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF30_ADDRESS2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF33_CITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF34_STATE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF35_COUNTRY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        // Card entry fields are conditional for CreditSale. Either EncryptedTrack with Ksn or
        // CardNumber with CardExp must be sent, as required by listConditionA.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2A_CARD_NUMBER, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF50_CARDHOLDER_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2B_CARD_EXP, PRESENT_CONDITIONAL));
        // CVV2 is marked conditional but belongs to no group in listConditionA, so leaving it out
        // is never reported. When it is sent, it is still checked as three or four digits.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3F_CVV2, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF20_ENCRYPTED_TRACK, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF23_KSN, PRESENT_CONDITIONAL));
        // Optional here, but validateForSpecialCases fails CreditSale when ImageFormat or
        // CustomData is sent without this image.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF51_SIGNATURE_IMAGE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7B_IMAGE_FORMAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7C_CUSTOM_DATA, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA8_FORCE_OFFLINE, PRESENT_OPTIONAL));
        // Keyed by toString, the same form that API_ACTION_LIST holds.
        TRANSACTION_MAP.put(RoamPayApiAction.CreditSale.toString(), aTransactionList);
        

        // CreditVoid takes no amount. listConditionB requires either the gateway id or the
        // original client transaction id.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF42_ORIGINAL_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CreditVoid.toString(), aTransactionList);


        // CashSale has no card tags and no CONDITION_MAP entry, so only Amount is required besides
        // Action.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA7_SUBTOTAL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF26_TIP_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF27_TAX_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF49_DISCOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF87_SURCHARGE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4A_TAX_DESCRIPTOR, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4B_DISCOUNT_DESCRIPTOR, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF88_SURCHARGE_DESCRIPTOR, PRESENT_OPTIONAL)); 
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF29_TRANSACTION_REF_GUID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));

        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4D_FIRST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4E_LAST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4F_MIDDLE_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF32_ZIP, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2F_ADDRESS1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF30_ADDRESS2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF33_CITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF34_STATE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF35_COUNTRY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));

        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA8_FORCE_OFFLINE, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CashSale.toString(), aTransactionList);


        // CreditRefund uses the same card group as CreditSale but allows fewer optional tags. It
        // has no amount breakdown, descriptors, reference GUID, signature image, image format or
        // custom data.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4D_FIRST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4E_LAST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4F_MIDDLE_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF32_ZIP, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2F_ADDRESS1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF30_ADDRESS2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF33_CITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF34_STATE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF35_COUNTRY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2A_CARD_NUMBER, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF50_CARDHOLDER_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2B_CARD_EXP, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3F_CVV2, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF20_ENCRYPTED_TRACK, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF23_KSN, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA8_FORCE_OFFLINE, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CreditRefund.toString(), aTransactionList);


        // CreditRefundAgainstTransaction: Amount is optional here. The original transaction is
        // named by one of the two listConditionB ids.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF42_ORIGINAL_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CreditRefundAgainstTransaction.toString(), aTransactionList);


        // CashRefund: Amount is mandatory, with no card tags and no condition group.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));	
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4D_FIRST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4E_LAST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4F_MIDDLE_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF32_ZIP, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2F_ADDRESS1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF30_ADDRESS2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF33_CITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF34_STATE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF35_COUNTRY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA8_FORCE_OFFLINE, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CashRefund.toString(), aTransactionList);


        // CashRefundAgainstTransaction uses the same condition group as the credit variant, with
        // Amount optional.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF24_AMOUNT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4C_CURRENCY_CODE, PRESENT_OPTIONAL)); //ISO 4217 currency code
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF42_ORIGINAL_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF52_IP_ADDRESS, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CashRefundAgainstTransaction.toString(), aTransactionList);


        // GetTransactionDetails: only Action and the listConditionC ids may be sent, and any
        // further tag returns InvalidExtraParameter.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.GetTransactionDetails.toString(), aTransactionList);


        // GetTransactions: listConditionD needs PastDays or StartDateTime, so EndDateTime alone
        // does not meet it.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF69_PAGE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF77_IS_DESCENDING, PRESENT_OPTIONAL)); 
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6A_PAST_DAYS, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6B_START_DATE_TIME, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6C_END_DATE_TIME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6D_TRANSACTION_TYPE_FLAG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2E_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5E_CARD_LAST_DIGITS, PRESENT_OPTIONAL)); 
        TRANSACTION_MAP.put(RoamPayApiAction.GetTransactions.toString(), aTransactionList);


        // UpdateTransaction: listConditionE needs the gateway id or the offline id. Everything
        // else is optional customer and order data.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4D_FIRST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4E_LAST_NAME, PRESENT_OPTIONAL));		
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF4F_MIDDLE_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF32_ZIP, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2F_ADDRESS1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF30_ADDRESS2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF33_CITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF34_STATE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF35_COUNTRY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF28_ORDER_ID, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF2D_TRANSACTION_NOTE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF53_GPS_LAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF54_GPS_LONG, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF55_CUSTOM_DATA1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF56_CUSTOM_DATA2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF57_CUSTOM_DATA3, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF58_CUSTOM_DATA4, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF59_CUSTOM_DATA5, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF5A_CUSTOM_DATA6, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF50_CARDHOLDER_NAME, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.UpdateTransaction.toString(), aTransactionList);


        // EmailReceipt: listConditionC needs the gateway id or the client transaction id. Both
        // receipt flags are optional booleans.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF44_SEND_CUSTOMER_EMAIL_RECEIPT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF37_SEND_MERCHANT_EMAIL_RECEIPT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.EmailReceipt.toString(), aTransactionList);


        // EmailHistory has no condition group. Its optional start and end times must each not lie
        // after the current time.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        // TransactionStatusFlag is mandatory for EmailHistory. It is exactly two hex digits.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFB7_TRANSACTION_STATUS_FLAG, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6B_START_DATE_TIME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF6C_END_DATE_TIME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.EmailHistory.toString(), aTransactionList);
        

        
        // UploadSignatureImage: the image is mandatory, so the image check in
        // validateForSpecialCases finds it for this action whenever that check runs.
        // listConditionE names the transaction.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF51_SIGNATURE_IMAGE, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7B_IMAGE_FORMAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7C_CUSTOM_DATA, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.UploadSignatureImage.toString(), aTransactionList);
        
        //UploadProductInfo
        aTransactionList = new ArrayList<String[]>();
        // UploadProductInfo: the product subtotal is mandatory and the image optional. CustomData
        // is not listed, so of the tags the special-case image check looks at, only ImageFormat
        // can arrive for this action.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF67_PRODUCT_IMAGE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7B_IMAGE_FORMAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF89_PRODUCT_NAME, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7D_PRODUCT_ID, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF68_PRODUCT_DESCRIPTION, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7E_PRODUCT_QUANTITY, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7F_PRODUCT_SUBTOTAL, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF66_PRODUCT_IMAGE_URL, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.UploadProductInfo.toString(), aTransactionList);
        
        
        // UploadAuxSignatureImage: the aux image is mandatory, so the special-case image check for
        // this action finds it whenever that check runs.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        // GatewayTransactionId is mandatory for this action, and the action has no condition
        // group.
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF3C_GATEWAY_TRANSACTION_ID, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFC7_AUX_SIGNATURE_IMAGE, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF7B_IMAGE_FORMAT, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFCA_AUX_SIGNATURE_CUSTOM_DATA, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.UploadAuxSignatureImage.toString(), aTransactionList);
        

        // GetCardInfo: the encrypted track and the KSN are both mandatory, and there is no
        // condition group.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF20_ENCRYPTED_TRACK, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF23_KSN, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.GetCardInfo.toString(), aTransactionList);

        // GetOfflineTransactionDetails and the CancelOfflineTransaction list below share
        // listConditionF.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.GetOfflineTransactionDetails.toString(), aTransactionList);

        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_CONDITIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF13_CLIENT_TRANSACTION_ID, PRESENT_CONDITIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.CancelOfflineTransaction.toString(), aTransactionList);

        // GetOfflineTransactions accepts Action and nothing else.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.GetOfflineTransactions.toString(), aTransactionList);

        // UploadOfflineTransaction: the offline id is mandatory, so no condition group is needed.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF70_OFFLINE_TRANSACTION_ID, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.UploadOfflineTransaction.toString(), aTransactionList);


        // ChangePassword: all three credentials are mandatory. validateForSpecialCases then
        // rejects a new password equal to the old one.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF11_USERNAME, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF12_USER_PASSWORD, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF65_NEW_USER_PASSWORD, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.ChangePassword.toString(), aTransactionList);
        
        // ForgotPassword: Action and username only.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF11_USERNAME, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.ForgotPassword.toString(), aTransactionList);
        
        
        // UpdateMerchantInfo: every listed field is optional, so Action alone passes.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF8B_MERCHANT_URL1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF8C_MERCHANT_URL2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF8D_MERCHANT_FACEBOOK_URL, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF8E_MERCHANT_TWITTER_URL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFB8_MERCHANT_LOGO, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFA5_MERCHANT_RECEIPT_MESSAGE, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.UpdateMerchantInfo.toString(), aTransactionList);
        

        // FirstLoginSetup: each tag is optional on its own, but validateForSpecialCases requires
        // each security question index to come with its answer.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF65_NEW_USER_PASSWORD, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFAB_SECURITY_QUESTION_INDEX1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFAC_SECURITY_QUESTION_ANSWER1, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFAD_SECURITY_QUESTION_INDEX2, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFAE_SECURITY_QUESTION_ANSWER2, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF36_EMAIL, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFCB_ACCEPT_TERMS_AND_CONDITIONS, PRESENT_OPTIONAL));
        TRANSACTION_MAP.put(RoamPayApiAction.FirstLoginSetup.toString(), aTransactionList);
        
        
        // GetMerchantInfo accepts Action and nothing else.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.GetMerchantInfo.toString(), aTransactionList);
        
        
        // GetSecurityQuestions accepts Action and nothing else.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        TRANSACTION_MAP.put(RoamPayApiAction.GetSecurityQuestions.toString(), aTransactionList);
        
        
        // SystemInfo: device and reader details, all optional.
        aTransactionList = new ArrayList<String[]>();
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF48_ACTION, PRESENT_MANDATORY));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFB9_CLIENT_APP_VERSION, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFBA_READER_API_VERSION, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFBC_DEVICE_SERIAL_NUMBER, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFBE_IMEI_OR_MEID, PRESENT_OPTIONAL ));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFC0_IMSI, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF31_PHONE, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFC1_TELCO, PRESENT_OPTIONAL));   
        aTransactionList.add(getTransactionMapParam(FieldConstants.DF23_KSN, PRESENT_OPTIONAL));
        aTransactionList.add(getTransactionMapParam(FieldConstants.DFC3_READER_FIRMWARE_VERSION, PRESENT_OPTIONAL ));
        TRANSACTION_MAP.put(RoamPayApiAction.SystemInfo.toString(), aTransactionList);
    }
    
    /**
     * Fills CONDITION_MAP. A list is an OR of groups, and each group is an AND of tags. Several
     * actions share the same list object.
     */
    private static void setConditionDefinition() {
        ArrayList<String[]> listConditionA = new ArrayList<String[]>();
        // listConditionA: the encrypted track with the KSN, or the card number with the expiry. A
        // request carrying only CardNumber meets neither group.
        listConditionA.add(new String[]{FieldConstants.DF20_ENCRYPTED_TRACK, FieldConstants.DF23_KSN});
        listConditionA.add(new String[]{FieldConstants.DF2A_CARD_NUMBER, FieldConstants.DF2B_CARD_EXP});

        
        ArrayList<String[]> listConditionB = new ArrayList<String[]>();
        // Groups B through F each hold single-tag groups, so each reduces to "at least one of two
        // tags".
        listConditionB.add(new String[]{FieldConstants.DF3C_GATEWAY_TRANSACTION_ID});
        listConditionB.add(new String[]{FieldConstants.DF42_ORIGINAL_CLIENT_TRANSACTION_ID});
        
        ArrayList<String[]> listConditionC = new ArrayList<String[]>();
        listConditionC.add(new String[]{FieldConstants.DF3C_GATEWAY_TRANSACTION_ID});
        listConditionC.add(new String[]{FieldConstants.DF13_CLIENT_TRANSACTION_ID});
        
        ArrayList<String[]> listConditionD = new ArrayList<String[]>();
        listConditionD.add(new String[]{FieldConstants.DF6A_PAST_DAYS});
        listConditionD.add(new String[]{FieldConstants.DF6B_START_DATE_TIME});
        
        ArrayList<String[]> listConditionE = new ArrayList<String[]>();
        listConditionE.add(new String[]{FieldConstants.DF3C_GATEWAY_TRANSACTION_ID});
        listConditionE.add(new String[]{FieldConstants.DF70_OFFLINE_TRANSACTION_ID});
        
        ArrayList<String[]> listConditionF = new ArrayList<String[]>();
        listConditionF.add(new String[]{FieldConstants.DF13_CLIENT_TRANSACTION_ID});
        listConditionF.add(new String[]{FieldConstants.DF70_OFFLINE_TRANSACTION_ID});

        CONDITION_MAP.put(RoamPayApiAction.CreditSale.toString(), listConditionA);
        CONDITION_MAP.put(RoamPayApiAction.CreditRefund.toString(), listConditionA);

        CONDITION_MAP.put(RoamPayApiAction.CreditVoid.toString(), listConditionB);
        CONDITION_MAP.put(RoamPayApiAction.CreditRefundAgainstTransaction.toString(), listConditionB);
        CONDITION_MAP.put(RoamPayApiAction.CashRefundAgainstTransaction.toString(), listConditionB);

        CONDITION_MAP.put(RoamPayApiAction.GetTransactionDetails.toString(), listConditionC);
        CONDITION_MAP.put(RoamPayApiAction.EmailReceipt.toString(), listConditionC);

        // GetTransactions requires either PastDays or StartDateTime.
        CONDITION_MAP.put(RoamPayApiAction.GetTransactions.toString(), listConditionD);

        CONDITION_MAP.put(RoamPayApiAction.UpdateTransaction.toString(), listConditionE);
        CONDITION_MAP.put(RoamPayApiAction.UploadSignatureImage.toString(), listConditionE);
        CONDITION_MAP.put(RoamPayApiAction.UploadProductInfo.toString(), listConditionE);
        
        // These two actions require either the offline transaction id or the client transaction
        // id.
        CONDITION_MAP.put(RoamPayApiAction.GetOfflineTransactionDetails.toString(), listConditionF);
        CONDITION_MAP.put(RoamPayApiAction.CancelOfflineTransaction.toString(), listConditionF);
    }
    
    /**
     * Entry point. It needs a non-null map, and returns null when the request passes every check
     * or getResponseParameter's map for the first failure found. With isInitiateSession true, an
     * Action value outside API_ACTION_LIST gets through, and validateForSpecialCases returns null
     * at once.
     */
    public static HashMap<String, String> doValidate(Map<String, String> inputParameters, boolean isInitiateSession ) {
        // The action comes from the map itself, so Action is both the selector and one of the tags
        // later checked against the action's allowed list.
        String sAction = inputParameters.get(FieldConstants.DF48_ACTION);
        String aFieldTag;
        
        // *** Check API action parameter, report error if missing or invalid.
        if (sAction == null) {
        	// The action is null here, so the response carries no Action entry, only the
        	// code and the field name.
        	return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingParameter, FieldConstants.DF48_ACTION, sAction);
        }
        else if (API_ACTION_LIST.indexOf(sAction) < 0 && isInitiateSession==false) {
        	// The unknown value is passed as the action, so it is echoed back in the response's
        	// Action entry.
        	return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.InvalidAction, FieldConstants.DF48_ACTION, sAction);
        }
        
        // *** Check that at least one condition group of conditional PTags is fully present.
        List<String[]> aConditionList = CONDITION_MAP.get(sAction);
        // Starts true, so an action with an empty group list passes. It turns false only after the
        // last group has also failed.
        boolean isCurrentConditionMet = true;
        // Ends up holding the first missing tag of the last group tried, which is what the error
        // names. For example, CreditSale with only CardNumber misses EncryptedTrack in group one
        // and CardExp in group two, so CardExp is reported.
        String sMissingConditionalField = "";
        String sConditionAry[];
        if (CONDITION_MAP.get(sAction) != null) {
            for (int i=0; i<aConditionList.size(); i++) {
                sConditionAry = aConditionList.get(i);
                
                boolean isCurrentConditionAllFieldsExist = true;

                for (int j=0; j<sConditionAry.length; j++) {
                    // containsKey is used here, so a tag sent with an empty value meets the
                    // condition and is rejected later as InvalidParameter instead.
                    if (!inputParameters.containsKey(sConditionAry[j])) {
                        isCurrentConditionAllFieldsExist = false;
                        sMissingConditionalField = sConditionAry[j];
                        break;
                    }
                }
                
                // The first fully present group ends the search, and later groups are not
                // examined.
                if (isCurrentConditionAllFieldsExist) {
                    break;
                }
                
                //current condition is not met.  Try next condition.
                if (i == aConditionList.size()-1) {
                    isCurrentConditionMet = false;
                }
                
            }                
            
            if (!isCurrentConditionMet) {//Report error if current condition is not met
            	// The error names one tag from the last group only, even though completing any
            	// group would have satisfied the condition.
            	return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingConditionParameter, sMissingConditionalField, sAction);
            }
        }
        
        
        // *** Check and List transaction code list
        List<String[]> aTransactionList = TRANSACTION_MAP.get(sAction);
        // Collects every listed tag for the extra-tag check after the loop.
        List<String> aTransactionFieldTagList = new ArrayList<String>();
        
        
        String[] sFieldAry;
        // Walks the action's list in order, and the first field error returns at once.
        for (int i=0; i<aTransactionList.size(); i++) {
            sFieldAry = aTransactionList.get(i);
            
            // The tag is recorded before any skip, so every defined tag is allowed in the later
            // extra-tag check even when it is absent. Action is allowed this way too.
            aTransactionFieldTagList.add(sFieldAry[0]);
            
            // Action was checked above and has no FIELD_MAP entry, so validating it here
            // would return 4100.
            if (FieldConstants.DF48_ACTION.equals(sFieldAry[0])) {
                continue;
            }
            
            // The mandatory test uses get(), so a key mapped to null counts as missing and gives
            // MissingParameter rather than InvalidParameter.
            if (PRESENT_MANDATORY.equals(sFieldAry[1]) && inputParameters.get(sFieldAry[0]) == null) {
            	//check presence of mandatory PTag
            	//report PTag missing when field presence is mandatory but missing.
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingParameter, sFieldAry[0], sAction);                
            }
            
            
            // Read before the containsKey test. An absent optional or conditional tag is skipped,
            // while a key present with a null value goes on and fails at the empty-value check
            // below.
            String sInputValue = inputParameters.get(sFieldAry[0]);
            
            if (!inputParameters.containsKey(sFieldAry[0])) {
                continue;
            }
            
            String sResponseCode = null;

            // Amount's bounds depend on the action, so its FIELD_MAP entry is rewritten
            // here, before the lookup below, on every field of every call. For CashSale the bounds
            // are inclusive, so 0 and 1000000000 both pass. For every other action they are
            // exclusive, so 0 gives 4120, 1000000000 gives 4121, and 0.001 passes.
            if (sAction.equals(RoamPayApiAction.CashSale.toString())) {
                FIELD_MAP.put(FieldConstants.DF24_AMOUNT, getFieldMapParam(FIELD_AMOUNT, "0", "1000000000", "1", "", ""));
            }
            else {
                FIELD_MAP.put(FieldConstants.DF24_AMOUNT, getFieldMapParam(FIELD_AMOUNT, "0", "1000000000", "0", "", ""));
            }            
            
            // Looks up the definition by tag. Amount always finds the entry written just above.
            String[] sFieldParam = FIELD_MAP.get(sFieldAry[0]);
            
            // Reported as InvalidParameter for this tag, with a message printed to standard error.
            if (sFieldParam == null) {
                System.err.println("Missing Field Definition.");
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.InvalidParameter, sFieldAry[0], sAction);
            }

            // Empty values are rejected here for every type, before any validator, so zero minimum
            // lengths never come into play.
            if (sInputValue == null || sInputValue.equals("")) {//Report error if a present PTag is not being filled.
            	return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.InvalidParameter, sFieldAry[0], sAction);
            }

        
            if (FIELD_STRING.equals(sFieldParam[IDX_FIELD_TYPE])) {
                sResponseCode = validateString(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_REG_EX], sFieldParam[IDX_REPOSITORY]);
            }
            else if (FIELD_HEXDECIMAL.equals(sFieldParam[IDX_FIELD_TYPE])) {
                // Hex fields go through validateString, and only the regex enforces the hex
                // digits.
                sResponseCode = validateString(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_REG_EX], sFieldParam[IDX_REPOSITORY]);
            }
            else if (FIELD_BASE64_STRING.equals(sFieldParam[IDX_FIELD_TYPE])) {
                sResponseCode = validateBase64String(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_REG_EX], sFieldParam[IDX_REPOSITORY]);
            }
            else if (FIELD_BOOLEAN.equals(sFieldParam[IDX_FIELD_TYPE])) {
                sResponseCode = validateBoolean(sInputValue);
            }
            else if (FIELD_INTEGER.equals(sFieldParam[IDX_FIELD_TYPE])) {
                // Integers receive the bounds and the inclusive flag, but not the regex.
                sResponseCode = validateInteger(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_INCLUSIVE]);
            }
            else if (FIELD_AMOUNT.equals(sFieldParam[IDX_FIELD_TYPE])) {
                // Amounts and decimals also receive the regex, which is empty in every current A
                // and D definition.
                sResponseCode = validateAmount(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_REG_EX], sFieldParam[IDX_INCLUSIVE]);
            }
            else if (FIELD_DECIMAL.equals(sFieldParam[IDX_FIELD_TYPE])) {
                sResponseCode = validateDecimal(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_REG_EX], sFieldParam[IDX_INCLUSIVE]);
            }
            else if (FIELD_DATE.equals(sFieldParam[IDX_FIELD_TYPE])) {
                // The min and max strings are passed through unchanged; "1" in either means the
                // current time.
                sResponseCode = validateDate(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_INCLUSIVE]);
            }
            else if (FIELD_TIMESTAMP.equals(sFieldParam[IDX_FIELD_TYPE])) {
                sResponseCode = validateTimestamp(sInputValue, sFieldParam[IDX_MIN], sFieldParam[IDX_MAX], sFieldParam[IDX_INCLUSIVE]);
            }
            else if (FIELD_CARDEXP.equals(sFieldParam[IDX_FIELD_TYPE])) {
                // The card expiry check receives only the value.
                sResponseCode = validateCardExp(sInputValue);
            }
            
            // A non-null code ends the call and names this tag.
            if (sResponseCode != null) {
                return (HashMap<String, String>) getResponseParameter(sResponseCode, sFieldAry[0], sAction);
            }

        }
        
        //check extra PTags not included in definition
        Iterator<String> iterator = inputParameters.keySet().iterator();
        // Even after every listed field passed, any key the action's list lacks returns
        // InvalidExtraParameter, even one with a FIELD_MAP definition. When several extras are
        // sent, which one is named follows the iteration order of the caller's map.
        while(iterator.hasNext())  {
            aFieldTag = iterator.next();
            if(aTransactionFieldTagList.indexOf(aFieldTag) >= 0) {
                continue;
            }
            return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.InvalidExtraParameter, aFieldTag, sAction);
        }
        
        // Reached only when every table-driven check has passed.
        return validateForSpecialCases(inputParameters, isInitiateSession);
    }
    
    private static HashMap<String, String> validateForSpecialCases(Map<String, String> inputParameters, boolean isInitiateSession) {
        // Initiate requests have no cross-field rules.
        if ( isInitiateSession) {
            return null;
        }
        
        // valueOf matches the constant name. With isInitiateSession false, doValidate has already
        // found this string among the constants' toString forms.
        RoamPayApiAction action = RoamPayApiAction.valueOf( inputParameters.get(FieldConstants.DF48_ACTION));
        
        // Actions without a case have no cross-field rule and fall through to the null return.
        switch (action) {
        
        case FirstLoginSetup:
            // Each index must come with its answer, and each answer with its index. For example,
            // index1 "3" without answer1 fails, while sending neither pair passes.
            if (!isParametersCoExist(inputParameters, FieldConstants.DFAB_SECURITY_QUESTION_INDEX1, FieldConstants.DFAC_SECURITY_QUESTION_ANSWER1) || 
                    !isParametersCoExist(inputParameters, FieldConstants.DFAD_SECURITY_QUESTION_INDEX2, FieldConstants.DFAE_SECURITY_QUESTION_ANSWER2)) {
                // A null field is passed, so the response holds only the action and the code.
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.SecurityQuestionIndexAndAnswerMustBeSuppliedTogether, null, action.toString());
            }                
            break;

        // Both actions allow CustomData and ImageFormat alongside the signature image.
        case CreditSale:
        case UploadSignatureImage:
            if (!isImageExistWhileImageFormatOrCustomDataPresent(inputParameters, FieldConstants.DF51_SIGNATURE_IMAGE)) {
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingImageWhileImageFormatCustomDataPresent, null, action.toString());
            }
            break;
        
        case UploadProductInfo:
            if (!isImageExistWhileImageFormatOrCustomDataPresent(inputParameters, FieldConstants.DF67_PRODUCT_IMAGE)) {
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingImageWhileImageFormatCustomDataPresent, null, action.toString());
            }
            break;
            
        case UploadAuxSignatureImage:
            if (!isImageExistWhileImageFormatOrCustomDataPresent(inputParameters, FieldConstants.DFC7_AUX_SIGNATURE_IMAGE)) {
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.MissingImageWhileImageFormatCustomDataPresent, null, action.toString());
            }
            break;
        
        // Both passwords are mandatory for this action, so get() is non-null here. The comparison
        // is exact and case-sensitive, so a new password that differs only in letter case passes.
        case ChangePassword:
            if (inputParameters.get(FieldConstants.DF12_USER_PASSWORD).equals(inputParameters.get(FieldConstants.DF65_NEW_USER_PASSWORD))) {
                return (HashMap<String, String>) getResponseParameter(RoamPayApiResponseCode.InvalidNewPassword, null, action.toString());
            }
            break;
            
        }
        
        return null;
    }
    
    /**
     * Only presence is tested, through get() returning non-null. By Java precedence the condition
     * reads as (no format and no custom data and no aux custom data) or image present. For
     * example, ImageFormat "PNG" without the image returns false.
     */
    private static boolean isImageExistWhileImageFormatOrCustomDataPresent(Map<String, String> inputParameters, String imageTag) {
        String imageFormat = inputParameters.get(FieldConstants.DF7B_IMAGE_FORMAT);
        String customData = inputParameters.get(FieldConstants.DF7C_CUSTOM_DATA);
        String auxSignatureCustomData = inputParameters.get(FieldConstants.DFCA_AUX_SIGNATURE_CUSTOM_DATA);
        String image = inputParameters.get(imageTag);
        
        if (imageFormat == null && customData == null && auxSignatureCustomData == null || image != null) {
            return true;
        }
        else {
            return false;
        }

    }
    /**
     * True when both tags or neither have a non-null value, and false when exactly one does.
     */
    private static boolean isParametersCoExist(Map<String, String> inputParameters, String firstTag, String secondTag) {
        String firstTagValue = inputParameters.get(firstTag);
        String secondTagValue = inputParameters.get(secondTag);
        
        if (firstTagValue != null && secondTagValue == null) {
            return false;
        }
        else if (firstTagValue == null && secondTagValue != null) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * InetAddress.getByName accepts IPv4 and IPv6 literals and also host names, which it resolves.
     * A resolvable name therefore passes too, and the result can depend on the network. Failures
     * are logged together with the input.
     */
    private static boolean validateIpAddress(String ipAddress) {
    	try { 
    	    InetAddress.getByName(ipAddress);
    	    return true;
    	} catch (UnknownHostException e) {
    	    CommonFunction.log("checkip", ipAddress + " , " + e.toString());
    		return false;
    	} 
    }
    
    /**
     * The callers' cast to HashMap relies on this method always building a HashMap. The
     * cross-field checks pass a null field, so their responses carry no error message entry.
     */
    private static Map<String, String> getResponseParameter(String sResponseCode, String sField, String action) {
        Map<String, String> retVal = new HashMap<String, String>();
        
        if (action != null) {
            retVal.put(FieldConstants.DF48_ACTION, action);
        }
        
        retVal.put(FieldConstants.DF39_RESPONSE_CODE, sResponseCode);
        
        if (sField != null) {
            // The offending tag travels in the error message field as "Error Field: <tag>".
            retVal.put(FieldConstants.DF5C_ERROR_MESSAGE, "Error Field: " + sField);
        }
        
        return retVal;
    }
    
            
    /**
     * Runs the length limits, the regex and the repository in that order, and returns the first
     * failing code or null. Limits are inclusive and count UTF-16 chars through String.length().
     * For example, CVV2 "12345" has length 5, over the maximum of 4, so ExceedMaximumFieldLength
     * is returned before the digit regex runs.
     */
    private static String validateString(String sInput, String sMin, String sMax, String sRegex, String sRepository) {
        
        if (sMin.length()>0 && sInput.length() < Integer.valueOf(sMin)) {
            return RoamPayApiResponseCode.BelowMinimumFieldLength;
        }
        
        // The maximum is inclusive: a 36-character GUID passes a limit of 36, and 37 characters
        // fail.
        if ((sMin.length()>0 && sInput.length() < Integer.valueOf(sMin)) || (sMax.length()>0 && sInput.length() > Integer.valueOf(sMax))) {
            return RoamPayApiResponseCode.ExceedMaximumFieldLength;            
        }

        // Pattern.matches compiles the regex on every call and needs the whole input to match.
        if (sRegex.length()>0 && !Pattern.matches(sRegex, sInput)) {
            return RoamPayApiResponseCode.InvalidString;
        }
        
        // The exact list lookup runs first. Only when it fails does the branch below decide, and
        // for CardNumber and IpAddress that happens on every call, since they have no list.
        if (sRepository.length()>0 && !validateRepository(sInput, sRepository)) {
            if (CURRENCY.equals(sRepository)) {
                return RoamPayApiResponseCode.InvalidCurrencyCode;
            }
            else if (COUNTRY.equals(sRepository)) {
                return RoamPayApiResponseCode.InvalidCountryCode;
            }
            else if (CARD_NUMBER.equals(sRepository)) {
                // Runs after the regex above, so the input is known to be 15 or 16 digits when it
                // reaches the Luhn check.
                if (!isCardNumberValid(sInput)) {
                    return RoamPayApiResponseCode.InvalidCardNumber;
                }
            }
            else if (IMAGE_FORMAT.equals(sRepository)) {
                // Retried in upper case, so "jpg" passes.
                if (!validateRepository( sInput.toUpperCase(), sRepository) ) {
                    return RoamPayApiResponseCode.InvalidImageFormat;
                }
            }
            else if (IP_ADDRESS.equals(sRepository)) {
                if (!validateIpAddress( sInput) ) {
                    return RoamPayApiResponseCode.InvalidString;
                }
            }        
            else {
                // A repository name with no branch here fails with InvalidString.
                return RoamPayApiResponseCode.InvalidString;
            }
            

        }
        
        return null;        
    }
    
    /**
     * Applies the same length checks as validateString and then always applies the regex. Each B64
     * definition therefore needs a regex: an empty one matches only the empty string, which
     * doValidate never passes here.
     */
    private static String validateBase64String(String sInput, String sMin, String sMax, String sRegex, String sRepository) {
        if (sMin.length()>0 && sInput.length() < Integer.valueOf(sMin)) {
            return RoamPayApiResponseCode.BelowMinimumFieldLength;
        }
        
        if ((sMin.length()>0 && sInput.length() < Integer.valueOf(sMin)) || (sMax.length()>0 && sInput.length() > Integer.valueOf(sMax))) {
                return RoamPayApiResponseCode.ExceedMaximumFieldLength;            
        }
        
        if (!Pattern.matches(sRegex, sInput)) {
            return RoamPayApiResponseCode.InvalidBase64String;
        }

        return null;        
    }
    
    /**
     * Exact, case-sensitive match, so "true", "yes" or " 1" return InvalidBoolean.
     */
    private static String validateBoolean(String sInput) {
        if (!BOOLEAN_TRUE.equals(sInput) && !BOOLEAN_FALSE.equals(sInput)) {
            return RoamPayApiResponseCode.InvalidBoolean;
        }
        
        return null;
    }

    
    /**
     * Parses with Integer.valueOf, so a sign is allowed, but decimals, spaces and values beyond
     * the int range throw and come back as InvalidInteger. For the gateway id, the upper bound
     * Integer.MAX_VALUE is exclusive, so "2147483647" returns GreaterThanMaximum and "2147483648"
     * returns InvalidInteger.
     */
    private static String validateInteger(String sInput, String sMin, String sMax, String sIsInclusive) {
        
        try {
            int testVal = Integer.valueOf(sInput).intValue();
            boolean bIsInclusive = BOOLEAN_TRUE.equals(sIsInclusive);
            
            if (sMin.length() > 0) {
                int minVal = Integer.valueOf(sMin);
                
                // Exclusive bounds use <= and >=, so a value equal to the bound fails.
                if ((bIsInclusive && testVal < minVal) || (!bIsInclusive && testVal <= minVal)) {
                    return RoamPayApiResponseCode.LessThanMinimum;
                }
            }
            
            if (sMax.length() > 0) {
                int maxVal = Integer.valueOf(sMax);
                
                if ((bIsInclusive && testVal > maxVal) || (!bIsInclusive && testVal >= maxVal)) {
                    return RoamPayApiResponseCode.GreaterThanMaximum;
                }
            }
            
            
        }
        catch (Exception e) {
            CommonFunction.log("validateInteger", e.toString());
            return RoamPayApiResponseCode.InvalidInteger;
        }
        
        return null;        
    }
    
    /**
     * Returns null or the first failing code, checking exponent, scale, minimum, maximum and regex
     * in that order. For example, with bounds 0 and 1000000000, "-5" gives LessThanMinimum and
     * "12.3456" gives Exceed3DecimalPlaces.
     */
    private static String validateAmount(String sInput, String sMin, String sMax, String sRegex, String sIsInclusive) {
        
        try {
            // Rejects exponent notation before BigDecimal sees it, since BigDecimal would read
            // "1E3" as 1000. Upper-casing the input first catches "1e3" too.
            if (sInput.toUpperCase().contains("E")) {
            	return RoamPayApiResponseCode.InvalidAmount;
            }
            
            BigDecimal testVal = new BigDecimal(sInput);
            
            // Scale counts written decimals, while the compareTo calls below ignore scale, so
            // "5.000" passes both.
            if (testVal.scale() > AMOUNT_SCALE) {
                return RoamPayApiResponseCode.Exceed3DecimalPlaces;                
            }
            
            boolean bIsInclusive = BOOLEAN_TRUE.equals(sIsInclusive);
            
            if (sMin.length() > 0) {
                BigDecimal minVal = new BigDecimal(sMin);
                
                if ((bIsInclusive && testVal.compareTo(minVal) < 0) || (!bIsInclusive && testVal.compareTo(minVal) <= 0)) {
                    return RoamPayApiResponseCode.LessThanMinimum;
                }
            }
            
            if (sMax.length() > 0) {
                BigDecimal maxVal = new BigDecimal(sMax);
                
                if ((bIsInclusive && testVal.compareTo(maxVal) > 0) || (!bIsInclusive && testVal.compareTo(maxVal) >= 0)) {
                    return RoamPayApiResponseCode.GreaterThanMaximum;
                }
            }
            
            // Runs after the range checks, so a value that is both out of range and off-pattern is
            // reported as out of range.
            if (sRegex.length() > 0 && !Pattern.matches(sRegex, sInput)) {
            	return RoamPayApiResponseCode.InvalidAmount;
            }
            
        }
        catch (Exception e) {
            // Non-numeric text such as "12,50" makes the BigDecimal constructor throw, and it ends
            // here.
            return RoamPayApiResponseCode.InvalidAmount;
        }
        
        return null;        
    }
    
    /**
     * Checks in the same order as validateAmount, but every failure, parse errors included,
     * returns InvalidGpsLatitudeLongitude. Exponent notation is accepted here: "9E+1" parses as 90
     * with scale -1 and passes the inclusive latitude bound.
     */
    private static String validateDecimal(String sInput, String sMin, String sMax, String sRegex, String sIsInclusive) {
        
        try {
            BigDecimal testVal = new BigDecimal(sInput);
            
            if (testVal.scale() > DECIMAL_SCALE) {
                return RoamPayApiResponseCode.InvalidGpsLatitudeLongitude;                
            }
            
            boolean bIsInclusive = BOOLEAN_TRUE.equals(sIsInclusive);
            
            if (sMin.length() > 0) {
                BigDecimal minVal = new BigDecimal(sMin);
                
                if ((bIsInclusive && testVal.compareTo(minVal) < 0) || (!bIsInclusive && testVal.compareTo(minVal) <= 0)) {
                    return RoamPayApiResponseCode.InvalidGpsLatitudeLongitude;
                }
            }
            
            if (sMax.length() > 0) {
                BigDecimal maxVal = new BigDecimal(sMax);
                
                if ((bIsInclusive && testVal.compareTo(maxVal) > 0) || (!bIsInclusive && testVal.compareTo(maxVal) >= 0)) {
                    return RoamPayApiResponseCode.InvalidGpsLatitudeLongitude;
                }
            }
            
            if (sRegex.length() > 0 && !Pattern.matches(sRegex, sInput)) {
            	return RoamPayApiResponseCode.InvalidGpsLatitudeLongitude;
            }
            
        }
        catch (Exception e) {
            return RoamPayApiResponseCode.InvalidGpsLatitudeLongitude;
        }
        
        return null;        
    }    
    
    /**
     * Parses yyyyMMdd in UTC, requires the round trip to give back the same string, then checks
     * the optional bounds. A parse failure in the input or in a bound returns InvalidDate.
     */
    private static String validateDate(String sInput, String sMin, String sMax, String sIsInclusive) {
        
        try {
            Date testVal = DATE_FORMATTER.parse(sInput);
            
            // parse reads from the start and ignores text after a valid date, and its lenient mode
            // rolls day 32 into the next month. Both change the formatted result, so both end
            // here.
            if (!sInput.equals(DATE_FORMATTER.format(testVal))) {
            	return RoamPayApiResponseCode.InvalidDate;
            }
            
            boolean bIsInclusive = BOOLEAN_TRUE.equals(sIsInclusive);
            
            Date compareDate = null;
            
            if (sMin.length() > 0) {
                // The string "1" marks the current moment, including the time of day. Any other
                // non-empty bound is parsed in the same format.
                if (BOOLEAN_TRUE.equals(sMin)) {
                    compareDate = new Date();
                }
                else {
                    compareDate = DATE_FORMATTER.parse(sMin);
                }
                
                // The comparison is against a moment. With an inclusive max of "1", today's date,
                // which parses to midnight UTC, passes, while tomorrow's fails.
                if ((bIsInclusive && testVal.compareTo(compareDate) < 0) || (!bIsInclusive && testVal.compareTo(compareDate) <= 0)) {
                    return RoamPayApiResponseCode.DateOutOfRange;
                }
            }
            
            if (sMax.length() > 0) {
                if (BOOLEAN_TRUE.equals(sMax)) {
                    compareDate = new Date();
                }
                else {
                    compareDate = DATE_FORMATTER.parse(sMax);
                }
                
                if ((bIsInclusive && testVal.compareTo(compareDate) > 0) || (!bIsInclusive && testVal.compareTo(compareDate) >= 0)) {
                    return RoamPayApiResponseCode.DateOutOfRange;
                }
            }
            
        } catch (Exception e) {
        	return RoamPayApiResponseCode.InvalidDate;
        }
        
        return null;        
    } 
    
    /**
     * Follows the same steps as validateDate, at second resolution, with yyyyMMddHHmmss. For the
     * start and end time fields the max is "1", so a value even one second ahead of the clock
     * returns TimestampOutOfRange.
     */
    private static String validateTimestamp(String sInput, String sMin, String sMax, String sIsInclusive) {
        
        try {
            Date testVal = TIMESTAMP_FORMATTER.parse(sInput);
            
            // The same round-trip check as in validateDate.
            if (!sInput.equals(TIMESTAMP_FORMATTER.format(testVal))) {
            	return RoamPayApiResponseCode.InvalidTimestamp;
            }
            
            boolean bIsInclusive = BOOLEAN_TRUE.equals(sIsInclusive);
            
            Date compareDate = null;
            
            if (sMin.length() > 0) {
                if (BOOLEAN_TRUE.equals(sMin)) {
                    compareDate = new Date();
                }
                else {
                    compareDate = TIMESTAMP_FORMATTER.parse(sMin);
                }
                
                if ((bIsInclusive && testVal.compareTo(compareDate) < 0) || (!bIsInclusive && testVal.compareTo(compareDate) <= 0)) {
                    return RoamPayApiResponseCode.TimestampOutOfRange;
                }
            }
            
            if (sMax.length() > 0) {
                if (BOOLEAN_TRUE.equals(sMax)) {
                    compareDate = new Date();
                }
                else {
                    compareDate = TIMESTAMP_FORMATTER.parse(sMax);
                }
                
                if ((bIsInclusive && testVal.compareTo(compareDate) > 0) || (!bIsInclusive && testVal.compareTo(compareDate) >= 0)) {
                    return RoamPayApiResponseCode.TimestampOutOfRange;
                }
            }
            
        } catch (Exception e) {
            return RoamPayApiResponseCode.InvalidTimestamp;
        }
        
        return null;        
    }
    
    /**
     * Parses MM/yy in UTC, giving the first instant of that month, and compares it with the
     * current month reduced the same way. The current month therefore passes, and earlier months
     * return CardExpiryNotInFuture. A single-digit month fails the round trip, because format
     * writes two digits.
     */
    private static String validateCardExp(String sInput) {
        
        try {
            Date testVal = CARDEXP_FORMATTER.parse(sInput);
            
            if (!sInput.equals(CARDEXP_FORMATTER.format(testVal))) {
            	return RoamPayApiResponseCode.InvalidCardExpiry;
            }
            
            // Formatting and parsing back drops the day and time, leaving the start of the current
            // UTC month.
            Date currentDate = CARDEXP_FORMATTER.parse(CARDEXP_FORMATTER.format(new Date()));
            
            // Logs both dates on every call.
            CommonFunction.log("validateCardExp", testVal + " , " + currentDate);
            
            if (testVal.compareTo( currentDate) < 0) {
                return RoamPayApiResponseCode.CardExpiryNotInFuture;                
            }
            
        } catch (Exception e) {
        	return RoamPayApiResponseCode.InvalidCardExpiry;
        }
        
        return null;        
    }  
    
    /**
     * Exact, case-sensitive list lookup. A repository with no list prints a message to standard
     * error and returns false, which is how validateString reaches its CardNumber and IpAddress
     * branches.
     */
    private static boolean validateRepository(String sInput, String sRepository) {
        List<String> aRepositoryItemList = REPOSITORY_MAP.get(sRepository);
        
        if (aRepositoryItemList == null) {
            System.err.println("Repository is missing");
        }
        
        if (aRepositoryItemList != null && aRepositoryItemList.indexOf(sInput) >= 0) {
            return true;
        }        

        return false;
    }

    // Luhn checksum over the card number digits
   private static Boolean isCardNumberValid(String cardNumber)
    {
        // Walks from the rightmost digit, doubling every second one. For a doubled digit above 9,
        // n % 10 + 1 equals n - 9, so 7 becomes 14 and then 5. The number is valid when the sum is
        // a multiple of 10: for "18", 8 is taken as is and 1 is doubled to 2, giving 10. Every
        // character must be a digit or parseInt throws, and validateString's regex ensures that
        // first.
        boolean alternate = false;
        int sum = 0;
        for (int i = cardNumber.length() - 1; i >= 0; i--)
        {
            int n = Integer.parseInt(cardNumber.substring(i, i + 1));
            if (alternate)
            {
                n *= 2;
                if (n > 9)
                {
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        if ((sum % 10) == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
   

}
