/*
 * Holds the key strings used to name fields exchanged or stored by the library, plus an enum of
 * internal actions. Pk1, Pk2, PlayerGuid and AuthUrl equal the keys that
 * RoamPayApiDatabase.updateDownloadSetting writes into the stored settings. Pk1 and Pk2 are the
 * keys that RoamPayApiGetOfflineTransaction checks before counting.
 */
package com.allavik.android.roampayapi4x.library;

public class RoamPayApiInternalParams {
	protected static final String Version = "DF01";
	protected static final String AppId = "DF02";
	protected static final String LoginToken = "DF03";
	protected static final String CaptureTimestamp = "DF72";
	protected static final String Pk1 = "DF80";
	protected static final String Pk2 = "DF81";
	protected static final String AuthUrl = "DF82";
	protected static final String PlayerGuid = "DF83";
	protected static final String SessionGuid = "DF84";
	protected static final String ActionTimestamp = "DF85";
	protected static final String SecurityToken = "DF86";
	
	protected static final String AllowPartialAuth = "DF8F";
	protected static final String AllowAvsMismatch = "DFA1";
	protected static final String ActionTimeZone = "DFC9";
	
	protected static final String StoreHashedDataValue = "HASH";
	
	protected enum RoamPayApiInternalAction{
		DownloadSettings,
		InitiateSession,
		InitiateUserSetting,
		Ping
	}
}
