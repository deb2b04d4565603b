/*
 * Runs a ping to the payment server on a background thread and gives the parsed reply to a
 * RoamPayApiHandler. The constructor takes a copy of the download settings and the crypto object.
 * doInBackground checks the settings, the timeout and connectivity before calling
 * networkConnection, which encrypts a DF83 query with the DF80 key and sends it to DF82. Each
 * outcome, success or error, comes back as a URL-encoded key=value string, which onPostExecute
 * parses on the UI thread, strips of DF48 and passes to onPingResponse.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.allavik.android.roampayapi4x.api.RoamPayApiHandler;
import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RoamPayApiPing extends AsyncTask<String, Long, Object>{
	
	/**
	 * Filled with putAll in the constructor, so later changes to the source settings map do not
	 * reach a ping already created.
	 */
	private HashMap<String, String> hashDownloadSetting;
	private RoamPayApiHandler roamPayApiHandler;
	private String action = RoamPayApiInternalParams.RoamPayApiInternalAction.Ping.toString();
	/**
	 * Handed to Network.setTimeout; values of zero or below are rejected before any network work.
	 */
	private int timeout;
	private Crypto crypto;
	private boolean isConnected;
	private Context context;
	
	public RoamPayApiPing(int timeOut, RoamPayApiHandler roamPayApiHandler, Context context) {
		this.timeout = timeOut;
		this.roamPayApiHandler = roamPayApiHandler;
		this.crypto = CommonFunction.getCrypto();
		this.context = context;
		hashDownloadSetting = new HashMap<String, String>();
		hashDownloadSetting.putAll(CommonFunction.getDownloadSetting());
	}
	
	@Override
	protected Object doInBackground(String... params) {
		try {
			CommonFunction.log("pingDownloadSetting", String.valueOf(hashDownloadSetting));
			// All four keys and the crypto object must be present; if any is missing, the result
			// is InitiateUserSettingOrInitiateSessionRequired and nothing is sent.
			if(hashDownloadSetting.get("DF80") == null || hashDownloadSetting.get("DF81") == null || 
					hashDownloadSetting.get("DF82") == null || hashDownloadSetting.get("DF83") == null || crypto == null)
				return CommonFunction.errorResponseCodeString(RoamPayApiInternalParams.RoamPayApiInternalAction.Ping.toString(), 
						RoamPayApiResponseCode.InitiateUserSettingOrInitiateSessionRequired);
			
			// For example, a timeout of 0 or -5 yields InvalidPingTimeoutValue rather than
			// reaching Network.
			if(timeout<=0){
				return CommonFunction.errorResponseCodeString(RoamPayApiInternalParams.RoamPayApiInternalAction.Ping.toString(), 
						RoamPayApiResponseCode.InvalidPingTimeoutValue);
			}
			
			NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
			isConnected = networkConnectivity.isConnected();
			if(isConnected){
				return networkConnection(action);
			}else{
				return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.MobileDeviceNotOnline);
			}
			
		} catch (InvalidKeyException e) {
			// Only InvalidKeyException maps to KeyError; every other caught exception, including
			// SQLite errors and null pointers, becomes EncryptionError.
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.KeyError);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (BadPaddingException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (SQLiteException e){
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		}catch(Exception e){
			e.printStackTrace();
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.EncryptionError);
		}
	}

	@Override
    protected void onPostExecute(Object message) {
        super.onPostExecute(message);
        // The cast holds because every return in doInBackground is either networkConnection's
        // String or an errorResponseCodeString result, which getUrlReturnData below also accepts
        // as a String.
        String responseMessage = (String) message;
        CommonFunction.log("PINGonPostExecute",responseMessage);
        try {
			HashMap<String, String> result = CommonFunction.isValidHash(responseMessage);
			// DF48 carries the action name added on the way out, so the handler receives only the
			// server's fields.
			result.remove("DF48");
			roamPayApiHandler.onPingResponse(result);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// The fallback error map is built with a null action, so it carries no DF48 entry to
			// remove.
			roamPayApiHandler.onPingResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, 
					RoamPayApiResponseCode.EncryptionError)));
		}
    }
	
	private String networkConnection(String action) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException{
		 
		
		UrlConverter queryConverter = new UrlConverter();
		
		queryConverter.hashUrlData("DF83", hashDownloadSetting.get("DF83"));
		CommonFunction.log("queryConverter", queryConverter.getUrlString());
		// The plain query is DES-encrypted with the key obtained by base64-decoding the DF80
		// setting.
		byte[] hashUrlByte = crypto.encryptDesData(queryConverter.getUrlString().getBytes(), 
				StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF80").getBytes()));
		
		Network network = new Network(hashUrlByte, hashDownloadSetting.get("DF82"));
		network.setTimeout(timeout);
		// The action and DF83 are also attached separately through hashProvisionData, alongside
		// the encrypted query.
		network.hashProvisionData("DF48", action);
		network.hashProvisionData("DF83", hashDownloadSetting.get("DF83"));
		
		byte[] returnMessage= network.connect();
		
		NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
		UrlConverter responseCode = new UrlConverter();
		HashMap<String, String> responseData = UrlConverter.getUrlReturnData(new String(returnMessage));
		// A reply without DF39 makes get return null and equals throw NullPointerException, which
		// doInBackground turns into EncryptionError.
		if(responseData.get("DF39").equals(RoamPayApiResponseCode.NetworkTimeout)){
			// Connectivity is checked again after the call, so a timeout while offline is reported
			// as NetworkTimeoutMobileDeviceNotOnline.
			if(!networkConnectivity.isConnected())
				return CommonFunction.errorResponseCodeString(action, 
						RoamPayApiResponseCode.NetworkTimeoutMobileDeviceNotOnline);
			// DF48 and DF39 go in first; re-adding DF39 from the parsed reply overwrites the value
			// but keeps the LinkedHashMap position.
			responseCode.hashUrlData("DF48",action);
			responseCode.hashUrlData("DF39",RoamPayApiResponseCode.NetworkTimeout);
			responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));
			
			return responseCode.getUrlString();
		}else{
			// Even a normal reply is discarded if the device lost its connection during the call.
			if(!networkConnectivity.isConnected()){
				return CommonFunction.errorResponseCodeString(action, 
						RoamPayApiResponseCode.MobileDeviceNotOnline);
			}
			
			// The parsed reply is re-encoded in its original key order, with no fields added.
			responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));
			return responseCode.getUrlString();
		}
		
	}
}
