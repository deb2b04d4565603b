/*
 * Restores login state synchronously from the stored download setting, without any server call. It
 * validates the input and sets the shared database path and Crypto the same way the session task
 * does, then reads the AES-encrypted download_setting row. If a row exists, it is loaded into
 * CommonFunction and isLogin is set. If not, isLogin is cleared and InvalidLogin is returned.
 * Every return is a response-code string from errorResponseCodeString.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.util.Log;

import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class InitiateUserSetting {

	private Crypto crypto;
	private Context context;
	private RoamPayApiDatabase roamPayApiDatabase;

	/**
	 * Constructs an object
	 * 
	 * @param context
	 */
	public InitiateUserSetting(Context context) {
		this.context = context;
	}

	/**
	 * Validates the input parameters and loads the stored download
	 * setting.</br>
	 * 
	 * @param inputParameters
	 *            DF table and input parameters
	 * @return InitiateUserSetting result
	 */
	public String getInitiateUserSettingResult(
			HashMap<String, String> inputParameters) {
		try {
			// DF48 is set before validation so InputParam.doValidate checks the fields for this
			// action; the caller's map is changed.
			inputParameters.put("DF48",
					RoamPayApiInternalParams.RoamPayApiInternalAction.InitiateUserSetting
							.toString());

			// Inspect all input parameters
			HashMap<String, String> errorList = InputParam.doValidate(
					inputParameters, true);

			// If any input parameters failed
			if (errorList != null) {
				return CommonFunction.errorResponseCodeString(null,
						errorList.get("DF39"));
			}
			// Common work for separating database and database encryption

			CommonFunction.setDatabasePath(Crypto.hashDbString(inputParameters
					.get("DF11")));

			String storageCode = inputParameters.get("DF16");
			String phoneNumber = inputParameters.get("DF31");

			// The Crypto key inputs must match those used when the row was written, or AES
			// decryption fails below.
			crypto = CommonFunction.setCrypto(new Crypto(context,
					inputParameters.get("DF11"), storageCode, phoneNumber));
			
			roamPayApiDatabase = new RoamPayApiDatabase(context,
					CommonFunction.getDatabasePath());
			byte[] queryResult = roamPayApiDatabase
					.queryDownloadSetting("select * from download_setting");

			String downloadSettingString = null;
			// Any stored row counts as logged in; no secret or key in it is checked here.
			if (queryResult != null) {
				queryResult = crypto.decryptAesData(queryResult);
				downloadSettingString = new String(queryResult);
				CommonFunction.log("queryResult", "download setting loaded");
				CommonFunction.setDownloadSetting(UrlConverter
						.getUrlReturnData(downloadSettingString));
				Log.d("test", "download setting loaded");
				CommonFunction.isLogin = true;
				return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.Success);
			} else {
				CommonFunction.isLogin = false;
				return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
			}
		} catch (InvalidKeyException ike) {
			ike.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (NoSuchPaddingException nspe) {
			nspe.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (InvalidAlgorithmParameterException iape) {
			iape.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (IllegalBlockSizeException ibse) {
			ibse.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		} catch (BadPaddingException bpe) {
			bpe.printStackTrace();
			return CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.InvalidLogin);
		}
	}
}
