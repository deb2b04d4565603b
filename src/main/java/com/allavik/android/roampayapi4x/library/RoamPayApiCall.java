/*
 * Runs one API request off the UI thread and delivers the result as a map. doInBackground copies
 * the stored download settings, checks that the session permits the action named in DF48, and
 * validates the inputs. It then answers from the local offline store, sends the request online, or
 * queues it as an encrypted record in RoamPayApiDatabase. onPostExecute parses the returned
 * string, persists settings after a successful ChangePassword, and hands the map to the
 * RoamPayApiHandler. The settings map, activationUrl and crypto are set in doInBackground's
 * opening block and read by the network and storage helpers, so those helpers depend on that block
 * having run.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.allavik.android.roampayapi4x.api.RoamPayApi;
import com.allavik.android.roampayapi4x.api.RoamPayApiHandler;
import com.allavik.android.roampayapi4x.utils.RoamPayApiAction;
import com.allavik.android.roampayapi4x.utils.RoamPayApiResponseCode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RoamPayApiCall extends AsyncTask<String, Long, Object>{
	/**
	 * The caller's map is held by reference, not copied. doInBackground adds entries such as DF8F,
	 * DFA1 and the SystemInfo device fields to it before sending.
	 */
	private HashMap<String, String> inputParameters;
	/**
	 * Empty until doInBackground copies CommonFunction.getDownloadSetting() into it. The network
	 * helpers read their keys and session fields from it, and onPostExecute passes it to
	 * updateDownloadSetting.
	 */
	private HashMap<String, String> hashDownloadSetting;
	private RoamPayApiHandler roamPayApiHandler;
	/**
	 * Taken from CommonFunction in the constructor. doInBackground replaces it with a new Crypto
	 * for actions allowed without login, and every encrypt and decrypt call in this class goes
	 * through this instance.
	 */
	private Crypto crypto;
	private Context context;
	/**
	 * Server address handed to Network. It is set from setting DF82, or from
	 * CommonFunction.getActivationUrl() when the action is ForgotPassword.
	 */
	private String activationUrl;
	/**
	 * Captured once per request in doInBackground. networkConnection checks connectivity again on
	 * its own when a reply reports a timeout.
	 */
	private boolean isConnected;
	private RoamPayApiDatabase roamPayApiDatabase;
	private boolean allowOfflineTransactions;
	private boolean allowAvsMismatch;
	private boolean allowPartialAuth;
	
	/**
	 * Only stores its arguments and opens the database helper. No settings are read here, so
	 * hashDownloadSetting stays empty until the task executes.
	 */
	public RoamPayApiCall (HashMap<String, String> inputParameters, RoamPayApiHandler roamPayApiHandler, 
							Context context, boolean allowOfflineTransactions, boolean allowAvsMismatch, boolean allowPartialAuth) {
		this.inputParameters = inputParameters;
		this.roamPayApiHandler = roamPayApiHandler;
		this.crypto = CommonFunction.getCrypto();
		this.context = context;
		roamPayApiDatabase = new RoamPayApiDatabase(context, CommonFunction.getDatabasePath());
		this.allowOfflineTransactions = allowOfflineTransactions;
		this.allowAvsMismatch = allowAvsMismatch;
		this.allowPartialAuth = allowPartialAuth;
		hashDownloadSetting = new HashMap<String, String>();
	}
	
	/**
	 * Works in three stages: a session gate that may return InvalidActivation or a setup error,
	 * input validation through InputParam, and routing by action, connectivity, the DFA8 flag and
	 * allowOfflineTransactions. Every path returns a String, either a server reply or one built by
	 * CommonFunction.errorResponseCodeString or UrlConverter. Exceptions from the routing stage
	 * are turned into KeyError or EncryptionError strings instead of propagating.
	 */
	@Override
	protected Object doInBackground(String... params){
		try {
			// Copying into the field lets networkConnection and onPostExecute read the same
			// settings snapshot. DF82 becomes the default server address.
			hashDownloadSetting.putAll(CommonFunction.getDownloadSetting());
			activationUrl = hashDownloadSetting.get("DF82");
			// ForgotPassword is the only action allowed without login, and it skips the login
			// check. The helper also overwrites activationUrl, and crypto is replaced by a fresh
			// Crypto built from the context.
			if (isAllowedActionWithoutLogin(RoamPayApiAction.valueOf(inputParameters.get("DF48")))) {
				crypto = new Crypto(context, "", "", "");
			}
			else if (isValidActionBeforeLogin(RoamPayApiAction.valueOf(inputParameters.get("DF48")))) {
				if (hashDownloadSetting.get("DF80") == null ||
					hashDownloadSetting.get("DF81") == null || 
					hashDownloadSetting.get("DF82") == null || 
					hashDownloadSetting.get("DF83") == null || crypto == null) {
					return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.InitiateUserSettingOrInitiateSessionRequired);
				}
			}
			else if (CommonFunction.isLogin == false || hashDownloadSetting.get("DF80") == null ||
					hashDownloadSetting.get("DF81") == null || 
					hashDownloadSetting.get("DF82") == null || 
					hashDownloadSetting.get("DF83") == null || crypto == null) {
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.InvalidActivation);
			}
		} 
		catch (Exception e) {
			CommonFunction.log("Test", "CannotGetValidAction");
		}
		// doValidate returns null when the inputs pass. Otherwise its error map is serialized and
		// returned, so invalid input causes no network or database work.
		HashMap<String, String> errorList = InputParam.doValidate(inputParameters, false);
		if (errorList != null) {
			UrlConverter errorUrl = new UrlConverter();
			errorUrl.hashUrlData(errorList);
			return errorUrl.getUrlString();
		} 
		else {
			CommonFunction.log("test", "--"+inputParameters.get("DF13"));
			try {
				NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
				isConnected = networkConnectivity.isConnected();			
				RoamPayApiAction action = RoamPayApiAction.valueOf(inputParameters.get("DF48"));
				// DFA8 set to "1" forces the offline path even when a connection exists. An absent
				// DFA8 counts as "0".
				String isForceOffline = inputParameters.get("DFA8");
				if (isForceOffline == null) {
					isForceOffline = "0";
				}				
				// Listing, reading and cancelling stored offline records need no network and are
				// answered from the database. This happens only when the caller enabled offline
				// transactions; otherwise these actions continue to the online path.
				if (allowOfflineTransactions == true && isValidLocalOfflineAction(action)) {
					switch (action) {
						case GetOfflineTransactionDetails : 
							return getOfflineTransactionDetail(inputParameters.get("DF48"),
															   inputParameters.get("DF70"),
															   inputParameters.get("DF13"), false);
						case GetOfflineTransactions :
							return getOfflineTransactions(inputParameters.get("DF48"));
						case CancelOfflineTransaction :
							return removeOfflineTransaction(inputParameters.get("DF48"),
															inputParameters.get("DF70"),
															inputParameters.get("DF13"));
						default : break;
					}
				}
				// A request carrying an offline transaction id in DF70 refers to a queued record.
				// Signature images, product info and updates are therefore stored against that
				// record locally, whatever the connectivity. Other actions that carry DF70
				// continue below.
				if (allowOfflineTransactions && inputParameters.get("DF70") != null) {
					switch (action) {					
						case UploadSignatureImage : 
							return setOfflineUploadImage(inputParameters, "DF51");
						case UploadProductInfo : 
							return setOfflineUploadImage(inputParameters, "DF67");
						case UpdateTransaction : 
							return updateTransaction(inputParameters, false);
						default : break;
					}
				}
				// The online path is taken when a connection was reported at the start of the call
				// and DFA8 is not "1".
				if (isConnected == true && !isForceOffline.equals("1")) {
					// Apart from ForgotPassword and before-login actions, an online request needs
					// the session values DF03 and DF84 in the settings, because networkConnection
					// sends both. Without them InvalidLogin is returned.
					if (isAllowedActionWithoutLogin(RoamPayApiAction.valueOf(inputParameters.get("DF48"))) == false && 
						  (hashDownloadSetting.get("DF03") == null || hashDownloadSetting.get("DF84") == null) && 
							isValidActionBeforeLogin(RoamPayApiAction.valueOf(inputParameters.get("DF48"))) == false) {
						return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.InvalidLogin);
					}
					switch (action) {
						// CreditSale has no break. It gets the partial-auth flag DF8F and then the
						// DFA1 flag it shares with CreditRefund, and both actions go on to the
						// generic send after the switch.
						case CreditSale : 
							inputParameters.put("DF8F", allowPartialAuth ? "1" : "0");
						case CreditRefund :
							inputParameters.put("DFA1", allowAvsMismatch ? "1" : "0");
							break;
						// Image uploads and SystemInfo return their own reply directly.
						// UploadOfflineTransaction replays a stored record through
						// uploadOfflineTransactions.
						case UploadSignatureImage : 
							String onlineResponse = networkConnection(inputParameters);
							CommonFunction.log("UploadSignatureImage", onlineResponse);
							return onlineResponse;
						case UploadProductInfo : 
							return networkConnection(inputParameters);
						case UploadOfflineTransaction : 
							return uploadOfflineTransactions(inputParameters);
						// Password actions skip networkConnection and use
						// networkBeforeLoginConnection, which encrypts with
						// CommonFunction.GLOBAL_DES3_KEY instead of the session keys.
						case ChangePassword :
						case ForgotPassword :
							return networkBeforeLoginConnection(inputParameters);
						// Device model and OS version are added only when they are non-null. DFBF
						// is set to whatever getMACAddress returns.
						case SystemInfo :
							String deviceModel = CommonFunction.getDeviceModel();
							String deviceOSVersion = CommonFunction.getPlatformAndVersion();
							if (deviceModel != null) {
								inputParameters.put("DFBB", deviceModel);
							}
							if (deviceOSVersion != null) {
								inputParameters.put("DFBD", deviceOSVersion);								
							}
							inputParameters.put("DFBF", CommonFunction.getMACAddress(context));
							String systemInfoResponse = networkConnection(inputParameters);
							CommonFunction.log("SystemInfoOnlineResponse", systemInfoResponse);
							return systemInfoResponse;
						default : break;
					}
					// Every action without its own return above reaches this send, including
					// credit and cash sales after their flags are set.
					String onlineResponse = networkConnection(inputParameters);
					CommonFunction.log("onlineResponse", onlineResponse);
					return onlineResponse;
				} 
				else if (allowOfflineTransactions == false){
					return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.OfflineTransactionNotAllowed);
				}
				// Only CreditSale, CreditRefund, CashSale and CashRefund can be queued. The credit
				// cases set DFA1 and fall through to the shared break; any other action gets
				// ActionNotAllowedUnderOfflineMode.
				switch (action) {
					case CreditSale :
					case CreditRefund : inputParameters.put("DFA1", allowAvsMismatch ? "1" : "0");  
					case CashSale :
					case CashRefund :  break;
					default : 
						return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.ActionNotAllowedUnderOfflineMode);
				}
				// A new GUID becomes the record's DF70 id. The caller later passes it back to
				// read, update, cancel or upload the record.
				String offlineTransactionId = RoamPayApi.generateGuid();
				CommonFunction.log("offlineTransactionId", "offlineTransactionId = " + offlineTransactionId);
				return setOfflineTransaction(inputParameters, offlineTransactionId);
			}
			catch (InvalidKeyException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.KeyError);
			} 
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} 
			catch (NoSuchPaddingException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} 
			catch (IllegalBlockSizeException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} 
			catch (BadPaddingException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} 
			catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} catch (SQLiteException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} catch (NullPointerException e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			} catch (Exception e) {
				e.printStackTrace();
				return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.EncryptionError);
			}
		}
	}

	/**
	 * Runs on the UI thread with doInBackground's return value. Every return path there produces a
	 * String, so the cast holds. CommonFunction.isValidHash turns that string into the map the
	 * handler receives.
	 */
	@Override
	protected void onPostExecute(Object message){
		super.onPostExecute(message);
		String responseMessage = (String) message;
		CommonFunction.log("CALonPostExecute", responseMessage);
		try {			
			HashMap<String, String> result = CommonFunction.isValidHash(responseMessage);
			// After a successful ChangePassword, the stored settings are rewritten through
			// updateDownloadSetting before the handler is called. The call uses the DF65 input
			// value, the settings snapshot and crypto.
			if (result.get("DF39") != null && result.get("DF39").equals(RoamPayApiResponseCode.Success) &&
					inputParameters.get("DF48").equals(RoamPayApiAction.ChangePassword.toString())) {
				roamPayApiDatabase.updateDownloadSetting(crypto, inputParameters.get("DF65"), hashDownloadSetting);
			}
			roamPayApiHandler.onRoamPayApiResponse(result);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		} 
		catch (InvalidKeyException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		} 
		catch (NoSuchPaddingException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		} 
		catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		} 
		catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		} 
		catch (BadPaddingException e) {
			e.printStackTrace();
			roamPayApiHandler.onRoamPayApiResponse(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.EncryptionError)));
		}
	}
	
	/**
	 * Queues a sale or refund. The inputs are serialized with the new id in DF70 and a DF72
	 * timestamp, AES-encrypted, and inserted with the DF13 value as client id. A signature in DF51
	 * is split out first and stored as a separate DF51 attachment, so the stored transaction holds
	 * no image. The reply comes from getInsertResponse plus DF48 and DF70, except that an insert
	 * result of -1 returns ExceedMaximumNumberOfOfflineTransaction.
	 */
	private String setOfflineTransaction(HashMap<String, String> inputParameters, String offlineTransactionId) throws Exception {
		HashMap<String, String> setOfflineImageData = null;
		if (inputParameters.get("DF51") != null) {
			setOfflineImageData = extractSetSignatureImageDataFromOfflineCreditSale(inputParameters, offlineTransactionId);
			// DF7B and DF7C travel with the signature in the attachment map, so they are removed
			// from the transaction as well.
			inputParameters.remove("DF51");
			inputParameters.remove("DF7B");
			inputParameters.remove("DF7C");
		}
		UrlConverter offlineUrlConverter = new UrlConverter();
		offlineUrlConverter.hashUrlData(inputParameters);		
		// The timestamp is taken from CommonFunction.dateFormatYymmdd when the record is queued,
		// not when it is later uploaded.
		String timestamp = CommonFunction.dateFormatYymmdd.format(new Date());
		offlineUrlConverter.hashUrlData("DF70", offlineTransactionId);
		offlineUrlConverter.hashUrlData("DF72", timestamp);
		String offlineQuery = offlineUrlConverter.getUrlString();
		byte[] offlineQueryData = crypto.encryptAesData(offlineQuery.getBytes()); 
		long response = roamPayApiDatabase.insertOfflineTransaction(offlineTransactionId, inputParameters.get("DF13"), offlineQueryData);
		if (response == -1) {
			return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.ExceedMaximumNumberOfOfflineTransaction);
		}
		// The attachment is written only after the transaction row exists. Its own insert result
		// is not checked or reported.
		if (setOfflineImageData != null) {
			setOfflineUploadImage(setOfflineImageData, "DF51");
		}
		UrlConverter urlConverter = getInsertResponse(response);
		urlConverter.hashUrlData("DF48", inputParameters.get("DF48"));
		urlConverter.hashUrlData("DF70", offlineTransactionId);
		return urlConverter.getUrlString();
	}
	
	/**
	 * Replays one queued record, identified by DF70, to the server, then sends its attachments,
	 * then deletes the local data. The stored query becomes the request, with its saved action
	 * restored to DF48 and DF76 set to "1". A record whose saved action is None is not sent, and
	 * its stored fields stand in for the server reply. The result reports
	 * UploadOfflineTransaction, the original action in DF10, and DFB6 as 1 or 0 when any
	 * attachment was sent.
	 */
	private String uploadOfflineTransactions(HashMap<String, String> inputParameters) throws Exception {
		// isUploadAction true keeps every stored field. Because the action here is not
		// GetOfflineTransactionDetails, no attachments are merged into the detail.
		String offlineDetail = getOfflineTransactionDetail(inputParameters.get("DF48"), 
															inputParameters.get("DF70"), null, true);
		HashMap<String, String> offlineDetailResponse = UrlConverter.getUrlReturnData(offlineDetail);
		// A missing record returns the OfflineTransactionRecordNotFound string unchanged.
		if (!offlineDetailResponse.get("DF39").equals(RoamPayApiResponseCode.Success)) {
			return offlineDetail;
		}
		// getOfflineTransactionDetail moved the saved action into DF10. Moving it back makes the
		// map a request for that action, and DF39 is dropped so the status of the local lookup is
		// not sent.
		String offlineTransactionType = offlineDetailResponse.get("DF10");
		offlineDetailResponse.put("DF48", offlineTransactionType);
		offlineDetailResponse.remove("DF10");
		offlineDetailResponse.remove("DF39");
		HashMap<String, String> hashMapUploadResponse;
		if (offlineDetailResponse.get("DF48").equals(RoamPayApiAction.None.toString())) {
			hashMapUploadResponse = new HashMap<String, String>();
			hashMapUploadResponse.putAll(offlineDetailResponse);
		}
		else {
			// DF76 "1" is set on the replayed transaction here and on each attachment request
			// below.
			offlineDetailResponse.put("DF76", "1");
			String transactionUploadResponse = networkConnection(offlineDetailResponse);
			hashMapUploadResponse = UrlConverter.getUrlReturnData(transactionUploadResponse);
			// HASH and DF13 from the server reply are removed so they do not appear in the final
			// result.
			hashMapUploadResponse.remove("HASH");
			hashMapUploadResponse.remove("DF13");
			String transactionResponseCode = hashMapUploadResponse.get("DF39");
			CommonFunction.log("uploadOfflineTransactions", "" + hashMapUploadResponse);
			// On a server failure, the local record is deleted only when the reply carries DF3C;
			// otherwise it stays queued. The server reply is returned, tagged with the
			// UploadOfflineTransaction action.
			if (transactionResponseCode.compareTo(RoamPayApiResponseCode.Success) != 0) {			
				if (hashMapUploadResponse.get("DF3C") != null) {
					removeOfflineTransaction(inputParameters.get("DF48"), inputParameters.get("DF70"), null);
				}				
				UrlConverter responseCode = new UrlConverter();
				responseCode.hashUrlData(hashMapUploadResponse);
				responseCode.hashUrlData("DF48", inputParameters.get("DF48"));
				return responseCode.getUrlString();
			}
		}
		UrlConverter responseCode = new UrlConverter();
		HashMap<String, String> imageInputParameters = new HashMap<String, String>();
		imageInputParameters.putAll(inputParameters);
		// The do-while reads the current row before advancing. So when the count is nonzero, the
		// cursor must already be positioned on its first row.
		Cursor cursor = roamPayApiDatabase.queryOfflineAttachment(inputParameters.get("DF70"));
		int uploadImageCount = 0;
		boolean isUploadImageAllSuccess = true;
		List <String> imageFailUpload = new ArrayList<String>();
		if (cursor.getCount() != 0) {
			do {
				uploadImageCount++;
				String imageType = cursor.getString(cursor.getColumnIndex("type"));
				// The attachment type decides the upload action. DF51 rows are sent as
				// UploadSignatureImage, and every other type as UploadProductInfo.
				if (imageType.equals("DF51")) {
					imageInputParameters.put("DF48", RoamPayApiAction.UploadSignatureImage.toString());
				}
				else {
					imageInputParameters.put("DF48", RoamPayApiAction.UploadProductInfo.toString());
				}			
				// Attachment blobs pass through CommonFunction.xorEncryptDecrypt before AES
				// decryption. Transaction rows read elsewhere in this class are only
				// AES-decrypted.
				byte[] returnQuery = crypto.decryptAesData(CommonFunction.xorEncryptDecrypt(cursor.getBlob(cursor.getColumnIndex("data"))));
				// Each request merges the input map with the chosen action, the stored attachment
				// fields, the DF3C value from the transaction reply and DF76 "1". The result is
				// serialized and parsed again before networkConnection.
				UrlConverter urlReturnQuery = new UrlConverter();
				urlReturnQuery.hashUrlData(imageInputParameters);
				urlReturnQuery.hashUrlData(UrlConverter.getUrlReturnData(new String(returnQuery)));
				urlReturnQuery.hashUrlData("DF3C", hashMapUploadResponse.get("DF3C"));
				urlReturnQuery.hashUrlData("DF76", "1");
				String imageResponseCode = networkConnection(UrlConverter.getUrlReturnData(urlReturnQuery.getUrlString()));
				HashMap<String, String> hashMapImageResponse = UrlConverter.getUrlReturnData(imageResponseCode);
				CommonFunction.log("hashMapImageResponse", ""+hashMapImageResponse);
				// One failed image marks the whole set unsuccessful, but the remaining images are
				// still sent.
				if (!hashMapImageResponse.get("DF39").equals(RoamPayApiResponseCode.Success)) {
					isUploadImageAllSuccess = false;
				}
				else {
					CommonFunction.log("cursorIndex", ""+cursor.getInt(cursor.getColumnIndex("id")));
					// The list receives the id of each attachment whose upload returned Success,
					// and that list is what removeOfflineAttachment gets below.
					imageFailUpload.add("" + cursor.getInt(cursor.getColumnIndex("id")));
				}
			} while (cursor.moveToNext());
		}
		roamPayApiDatabase.onDestroy();
		// Attachment cleanup runs only when at least one row was read. The transaction record
		// itself is removed either way.
		if (uploadImageCount != 0) {
			roamPayApiDatabase.removeOfflineAttachment(inputParameters.get("DF70"), imageFailUpload);
		}
		CommonFunction.log("UploadOfflineTransactions", "" + inputParameters);
		removeOfflineTransaction(inputParameters.get("DF48"), inputParameters.get("DF70"), null);
		
		responseCode.hashUrlData(hashMapUploadResponse);
		responseCode.hashUrlData("DF48", RoamPayApiAction.UploadOfflineTransaction.toString());
		responseCode.hashUrlData("DF10", offlineDetailResponse.get("DF48"));
		// DFB6 is set only when there were attachments: 1 if every upload returned Success, 0 if
		// any did not. With no attachments it is absent.
		if (uploadImageCount > 0) {
			if (isUploadImageAllSuccess) {
				responseCode.hashUrlData("DFB6", "1");
			}
			else {
				responseCode.hashUrlData("DFB6", "0");
			}
		}		
		return responseCode.getUrlString();
	}
	
	/**
	 * Lists every queued record. Each encrypted row is decrypted, its action is moved from DF48 to
	 * DF10, it is trimmed by obtainOfflineTransaction, and it is serialized with its row index
	 * before being merged into one result. The reply adds DF48, the record count from
	 * queryOfflineTransactionCount in DF71, and Success in DF39.
	 */
	private String getOfflineTransactions(String action) throws Exception {
		byte[][] response = roamPayApiDatabase.queryOfflineTransactions();
		// A null array means no records. A non-null empty array skips the loop and still returns
		// Success.
		if (response == null) {
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.OfflineTransactionRecordNotFound);
		}
		UrlConverter resultConverter = new UrlConverter();
		for (int i = 0; i < response.length; i++) {
			UrlConverter converter = new UrlConverter();
			// Each array element is replaced in place by its decrypted bytes.
			response[i] = crypto.decryptAesData(response[i]);
			String sResponse = new String(response[i]);
			HashMap<String, String> converterData = UrlConverter.getUrlReturnData(sResponse);			
			// DF48 is reused for the reply's own action, so each record's saved action is reported
			// under DF10.
			converterData.put("DF10", converterData.get("DF48"));
			converterData.remove("DF48");
			converter.hashUrlData(obtainOfflineTransaction(converterData));
			CommonFunction.log("getOfflineTransactions", ""+converter.getUrlString(i));
			// Serializing with index i and parsing back merges each record into resultConverter.
			// The merged string is parsed once more so that DF48, DF71 and DF39 can be added at
			// the top level.
			resultConverter.hashUrlData(UrlConverter.getUrlReturnData(converter.getUrlString(i)));
		}
		String returnTransactions = resultConverter.getUrlString();
		HashMap<String, String> urlMultiValueHashMap = UrlConverter.getUrlReturnData(returnTransactions);
		UrlConverter converter = new UrlConverter();
		converter.hashUrlData(urlMultiValueHashMap);
		converter.hashUrlData("DF48", action);
		converter.hashUrlData("DF71", Integer.toString(roamPayApiDatabase.queryOfflineTransactionCount()));
		converter.hashUrlData("DF39", RoamPayApiResponseCode.Success);
		returnTransactions = converter.getUrlString();		
		return returnTransactions;
	}
	
	/**
	 * Loads one record by offline id or client id, decrypts it, and reports its saved action in
	 * DF10. For display (isUploadAction false), name and card fields are reduced by
	 * obtainOfflineTransactionDetail; for uploads the full stored fields are kept. Only the
	 * GetOfflineTransactionDetails action also appends the DF51 signature and DF67 product
	 * attachments. A missing row returns OfflineTransactionRecordNotFound.
	 */
	private String getOfflineTransactionDetail (String action, String offlineTransactionId, String clientTransactionId, boolean isUploadAction) throws Exception {
		byte[] response = roamPayApiDatabase.queryOfflineTransactionDetails(offlineTransactionId, clientTransactionId);
		UrlConverter responseCode = new UrlConverter();
		responseCode.hashUrlData("DF48", action);
		if (response != null) {
			response = crypto.decryptAesData(response);
			HashMap<String, String> responseData = UrlConverter.getUrlReturnData(new String(response));			
			responseData.put("DF10", responseData.get("DF48"));
			responseData.remove("DF48");
			if (isUploadAction == false) {
				responseCode.hashUrlData(obtainOfflineTransactionDetail(responseData));
			}
			else {
				responseCode.hashUrlData(responseData);
			}
			responseCode.hashUrlData("DF70", offlineTransactionId);
			responseCode.hashUrlData("DF39", RoamPayApiResponseCode.Success);
			if (action.equals(RoamPayApiAction.GetOfflineTransactionDetails.toString())) {
				int signatureImageCount = roamPayApiDatabase.queryTypeCount(offlineTransactionId, "DF51");
				if (signatureImageCount > 0) {
					byte[][] signatureImageResponse = roamPayApiDatabase.queryOfflineAttachmentByType(offlineTransactionId, "DF51");
					HashMap<String, String> signatureImageMap = new HashMap<String, String>();
					for (int i = 0; i < signatureImageResponse.length; i++) {
						UrlConverter signatureUrlconverter = new UrlConverter();
						// offlineTransactionDetailFilter strips DF70 and DF48 from each decrypted
						// attachment, so only the attachment's own fields are added to the reply.
						signatureImageMap = offlineTransactionDetailFilter(UrlConverter.getUrlReturnData(new String(crypto.decryptAesData(signatureImageResponse[i]))), RoamPayApiAction.UploadSignatureImage);
						signatureUrlconverter.hashUrlData(signatureImageMap);
						responseCode.hashUrlData(UrlConverter.getUrlReturnData(signatureUrlconverter.getUrlString()));
					}
				}
				// Product attachments are serialized with their array index i, while signature
				// attachments above are serialized without an index.
				int productImageCount = roamPayApiDatabase.queryTypeCount(offlineTransactionId, "DF67");
				HashMap<String, String> productImageMap = new HashMap<String, String>();
				if (productImageCount > 0) {
					byte[][] productImageResponse = roamPayApiDatabase.queryOfflineAttachmentByType(offlineTransactionId, "DF67");
					for (int i = 0; i < productImageResponse.length; i++) {
						UrlConverter productUrlconverter = new UrlConverter();
						productImageMap = offlineTransactionDetailFilter(UrlConverter.getUrlReturnData(new String(crypto.decryptAesData(productImageResponse[i]))), RoamPayApiAction.UploadProductInfo);
						productUrlconverter.hashUrlData(productImageMap);
						responseCode.hashUrlData(UrlConverter.getUrlReturnData(productUrlconverter.getUrlString(i)));
					}
				}				
			}
			return responseCode.getUrlString();
		}
		return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.OfflineTransactionRecordNotFound);
	}
	
	/**
	 * Rewrites a queued record from the given map. With isFailUploadImage false, DF48 is dropped,
	 * so the update action's own name is not written into the stored query. Database result codes
	 * map through getInsertResponse, and DF48 is echoed back when present.
	 */
	private String updateTransaction(HashMap<String, String> inputParameters, boolean isFailUploadImage) throws Exception {
		UrlConverter updateUrlConverter = new UrlConverter();
		updateUrlConverter.hashUrlData(inputParameters);
		if (isFailUploadImage == false) {
			updateUrlConverter.removeHashUrlData("DF48");
		}
		String updateQuery = updateUrlConverter.getUrlString();
		CommonFunction.log("updateTransaction", "update");
		// The query is passed unencrypted along with crypto, unlike setOfflineTransaction, which
		// encrypts before inserting.
		long response = roamPayApiDatabase.updateOfflineTransaction(inputParameters.get("DF70"), updateQuery, crypto, isFailUploadImage);
		updateUrlConverter = getInsertResponse(response);
		if (inputParameters.get("DF48") != null) {
			updateUrlConverter.hashUrlData("DF48", inputParameters.get("DF48"));
		}
		return updateUrlConverter.getUrlString();
	}
	
	/**
	 * Deletes a record by offline id or client id. A database result of 0 means nothing matched,
	 * and -1 means missing parameters. Any other value returns Success, echoing DF48 and whichever
	 * ids were given. The calls in uploadOfflineTransactions ignore the returned string.
	 */
	private String removeOfflineTransaction(String action, String offlineTransactionId, String clientTransactionId) {
		int response = roamPayApiDatabase.removeOfflineTransactionDetails(offlineTransactionId, clientTransactionId);
		UrlConverter responseCode = new UrlConverter();
		responseCode.hashUrlData("DF48", action);
		if (offlineTransactionId != null) {
			responseCode.hashUrlData("DF70", offlineTransactionId);
		}
		if (clientTransactionId != null) {
			responseCode.hashUrlData("DF13", clientTransactionId);
		}
		if (response == 0) {
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.OfflineTransactionRecordNotFound);
		}
		else if (response == -1) {
			return CommonFunction.errorResponseCodeString(action, RoamPayApiResponseCode.MissingParameter);
		}
		responseCode.hashUrlData("DF39", RoamPayApiResponseCode.Success);
		CommonFunction.log("removeOfflineTransaction", "" + UrlConverter.getUrlReturnData(responseCode.getUrlString()));
		return responseCode.getUrlString();
	}
	
	/**
	 * Stores an attachment of the given type for the record in DF70; the callers here pass DF51 or
	 * DF67. The whole input map is serialized and AES-encrypted, and the reply is
	 * getInsertResponse's code with DF48 and DF70 added.
	 */
	private String setOfflineUploadImage (HashMap<String, String> inputParameters, String type) throws Exception {
		UrlConverter imageUrlConverter = new UrlConverter();
		imageUrlConverter.hashUrlData(inputParameters);
		String imageQuery = imageUrlConverter.getUrlString();
		byte[] imageQueryData = crypto.encryptAesData(imageQuery.getBytes());
		CommonFunction.log("setOfflineUploadImage", "" + inputParameters.get("DF70") + " , " + inputParameters.get("DF13"));		
		long response = roamPayApiDatabase.insertOfflineAttachment(inputParameters.get("DF70"), 
																   inputParameters.get("DF13"), type, imageQueryData, crypto);
		UrlConverter urlResponse = getInsertResponse(response);
		urlResponse.hashUrlData("DF48", inputParameters.get("DF48"));
		urlResponse.hashUrlData("DF70", inputParameters.get("DF70"));
		return urlResponse.getUrlString();
	}
	
	/**
	 * Maps a database write result to a response. -1 gives FailToWriteOfflineTransactionRecord, -2
	 * and -3 both give OfflineTransactionRecordNotFound, and any other value, for example 0 or 5,
	 * gives SubmitOfflineTransactionOk. The returned converter carries no action, so callers add
	 * DF48 themselves.
	 */
	private UrlConverter getInsertResponse(long response) {
		UrlConverter urlConverter = new UrlConverter();
		if (response == -1) {						
			urlConverter.hashUrlData(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.FailToWriteOfflineTransactionRecord)));
		}
		else if (response == -2) {				
			urlConverter.hashUrlData(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.OfflineTransactionRecordNotFound)));
		}
		else if (response == -3) {
			urlConverter.hashUrlData(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.OfflineTransactionRecordNotFound)));
		}
		else {
			urlConverter.hashUrlData(UrlConverter.getUrlReturnData(CommonFunction.errorResponseCodeString(null, RoamPayApiResponseCode.SubmitOfflineTransactionOk)));
		}
		return urlConverter;
	}
	
	/**
	 * Sends a session request and returns the decrypted reply. Card fields DF2A, DF3F and DF2B are
	 * DES-encrypted with the Base64 key in setting DF81 and then Base64-encoded. Session fields,
	 * DF01, the local time and the time zone are added, a HASH of that string is appended, and the
	 * whole string is encrypted with the DF80 key. A NetworkTimeout status triggers connectivity
	 * checks and, for credit sales and refunds, an automatic CreditVoid.
	 */
	private String networkConnection(HashMap<String, String> inputParameters) 
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, 
			   InvalidAlgorithmParameterException {
		UrlConverter queryConverter = new UrlConverter();
		Iterator<Map.Entry<String, String>> iterator = inputParameters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			// Keys other than the three card fields are copied unchanged.
			if (entry.getKey().compareTo("DF2A") != 0 && 
				entry.getKey().compareTo("DF3F") != 0 && 
				entry.getKey().compareTo("DF2B") != 0) {
				queryConverter.hashUrlData(entry.getKey(), entry.getValue());
			}
			else {
				// For a value like 12/25, characters 0-1 and 3-4 give 1225. A value shorter than
				// five characters throws StringIndexOutOfBoundsException, which doInBackground
				// reports as EncryptionError.
				if (entry.getKey().compareTo("DF2B") == 0) {
					// drop the separator from the expiry date before encrypting it
					String cardExp = entry.getValue().substring(0, 2) + entry.getValue().substring(3, 5);
					queryConverter.hashUrlData(entry.getKey(), 
							StringConverter.stringToBase64String(crypto.encryptDesData(cardExp.getBytes(), 
							StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF81").getBytes()))));					
				}
				else {	
					queryConverter.hashUrlData(entry.getKey(), 
							StringConverter.stringToBase64String(crypto.encryptDesData(entry.getValue().getBytes(), 
							StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF81").getBytes()))));
				}
			}
		}		
		// DF03 and DF84 come from the session settings checked in doInBackground, and DF01 is the
		// constant RP40.
		queryConverter.hashUrlData("DF03", hashDownloadSetting.get("DF03"));
		queryConverter.hashUrlData("DF84", hashDownloadSetting.get("DF84"));
		queryConverter.hashUrlData("DF83", hashDownloadSetting.get("DF83"));
		queryConverter.hashUrlData("DF01", "RP40");
		// DF85 and DFC9 carry the device's current local time and time zone ID.
		Calendar now = Calendar.getInstance();
		queryConverter.hashUrlData("DF85", CommonFunction.dateFormatYymmdd.format(now.getTime()));
		queryConverter.hashUrlData("DFC9", now.getTimeZone().getID());			  
		// HASH is computed over the query as built so far and must be the last field added;
		// anything put in after it would not be covered by the hash.
		queryConverter.hashUrlData("HASH", Crypto.hashString(queryConverter.getUrlString()));
		byte[] hashUrlByte = crypto.encryptDesData(queryConverter.getUrlString().getBytes(), 
														StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF80").getBytes())); 
		// Besides the encrypted body, Network receives DF48 and DF03 as provision data, which are
		// not part of the encrypted string.
		Network network = new Network(hashUrlByte, activationUrl);		
		network.hashProvisionData("DF48", inputParameters.get("DF48"));
		network.hashProvisionData("DF03", hashDownloadSetting.get("DF03"));
		byte[] returnMessage = network.connect();
		// A reply whose raw text contains DF39 is treated as an unencrypted status. Any other
		// reply is DES-decrypted with the DF80 key.
		if (new String(returnMessage).contains("DF39")) { 
			NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
			UrlConverter responseCode = new UrlConverter();
			HashMap<String, String> responseData = UrlConverter.getUrlReturnData(new String(returnMessage));
			if (responseData.get("DF39").equals(RoamPayApiResponseCode.NetworkTimeout)) {
				CommonFunction.log("TOR", "LIBRARY_NETWORK_TIMEOUT");
				// After a timeout, connectivity is checked again. If the device is now offline,
				// the caller gets NetworkTimeoutMobileDeviceNotOnline and no reversal is
				// attempted.
				if (networkConnectivity.isConnected() == false) {
					CommonFunction.log("TOR", "!networkConnectivity.isConnected()");
					return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutMobileDeviceNotOnline);
				}
				else {
					CommonFunction.log("TOR", "networkConnectivity.isConnected() , " + inputParameters.get("DF13"));
					// a timed out credit transaction is reversed with a void
					if (	inputParameters.get("DF48").equals(RoamPayApiAction.CreditSale.toString()) || 
							inputParameters.get("DF48").equals(RoamPayApiAction.CreditRefund.toString()) || 
							inputParameters.get("DF48").equals(RoamPayApiAction.CreditRefundAgainstTransaction.toString())) {
						CommonFunction.log("TOR", "START CreditVoid");
						// The void identifies the original by its client transaction id, sent as
						// DF42, so a request without DF13 cannot be reversed.
						if (inputParameters.get("DF13") == null) {
							CommonFunction.log("TOR", "inputParameters.get(RoamPayApiParams.CLIENT_TRANSACTION_ID) == null");
							return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeouUnableToReverseDueToMissingClientTransactionIdInClient);
						}
						HashMap<String, String> reversalCreditSale = new HashMap<String, String>();
						reversalCreditSale.put("DF48", RoamPayApiAction.CreditVoid.toString());
						reversalCreditSale.put("DF42", inputParameters.get("DF13"));
						// The void goes through this same method. CreditVoid is not one of the
						// three reversing actions, so a timed-out void comes back as
						// NetworkTimeout and ends in NetworkTimeoutTransactionReversalFailed
						// rather than starting another reversal.
						String reversalResponse = networkConnection(reversalCreditSale);
						reversalCreditSale = UrlConverter.getUrlReturnData(reversalResponse);
						if (reversalCreditSale.get("DF39").equals(RoamPayApiResponseCode.Success)) {
							CommonFunction.log("TOR", "CreditSale ISSUER_APPROVED");
							return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutTransactionReversed);
						}
						else if (reversalCreditSale.get("DF39").equals(RoamPayApiResponseCode.TransactionNotFound)) {
							CommonFunction.log("TOR", "CreditSale ROAM_ORIGINAL_CLIENT_TRANSACTION_ID_NOT_FOUND_TO_REVERSE");
							return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutUnableToReverseDueToClientTransactionIdNotFoundInServer);
						}
						else {
							CommonFunction.log("TOR", "CreditSale LIBRARY_NETWORK_TIMEOUT_TRANSACTION_REVERSAL_FAIL");
							return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutTransactionReversalFailed);
						}
					}
				}
				// Non-credit actions that time out while the device is still online get
				// NetworkTimeout with their action, followed by the reply's own fields.
				responseCode.hashUrlData("DF48", inputParameters.get("DF48"));
				responseCode.hashUrlData("DF39", RoamPayApiResponseCode.NetworkTimeout);
				responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));				
				return responseCode.getUrlString();
			}
			else {
				CommonFunction.log("TOR", "NOT LIBRARY_NETWORK_TIMEOUT");
				CommonFunction.log("TOR", new String(returnMessage));
				// A non-timeout status is replaced by MobileDeviceNotOnline when the device has
				// lost its connection. Otherwise the server's status is passed through below.
				if (networkConnectivity.isConnected() == false) {
					CommonFunction.log("TOR", "LIBRARY_DEVICE_NOT_ONLINE");
					responseCode.hashUrlData("DF48", inputParameters.get("DF48"));
					responseCode.hashUrlData("DF39", RoamPayApiResponseCode.MobileDeviceNotOnline);
					return responseCode.getUrlString();
				}
			}
			responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));			
			return responseCode.getUrlString();
		}
		else {
			String onlineResponse = new String(crypto.decryptDesData(returnMessage, 
																		 StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF80").getBytes())));
			return onlineResponse;
		}
	}
	
	/**
	 * Sends a request that needs no session. All input fields go in unencrypted, only time, time
	 * zone and DF01 are added before the HASH, and the whole string is encrypted with
	 * CommonFunction.GLOBAL_DES3_KEY instead of a settings key. A reply containing DF39 is
	 * returned as plain text, and any other reply is decrypted with the same global key. There is
	 * no timeout or reversal handling.
	 */
	private String networkBeforeLoginConnection(HashMap<String, String> inputParameters) 
		throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, 
														InvalidAlgorithmParameterException {
		UrlConverter inputUrlConverter = new UrlConverter();
		inputUrlConverter.hashUrlData(inputParameters);
		Calendar now = Calendar.getInstance();
		inputUrlConverter.hashUrlData("DF85", CommonFunction.dateFormatYymmdd.format(now.getTime()));
 		inputUrlConverter.hashUrlData("DFC9", now.getTimeZone().getID());
 		inputUrlConverter.hashUrlData("DF01", "RP40");
		inputUrlConverter.hashUrlData("HASH", Crypto.hashString(inputUrlConverter.getUrlString()));
		byte[] hashUrlByte = crypto.encryptDesData(inputUrlConverter.getUrlString().getBytes(), CommonFunction.GLOBAL_DES3_KEY);
		Network network = new Network(hashUrlByte, activationUrl);
		network.hashProvisionData("DF48", inputParameters.get("DF48"));
		byte[] message = network.connect();
		if (new String(message).contains("DF39")) { 
			return new String(message); 
		}
		else {
			return new String(crypto.decryptDesData(message, CommonFunction.GLOBAL_DES3_KEY));
		}
	}
	/**
	 * Builds the same encrypted request as networkConnection, but sends setting DF83 instead of
	 * DF03 and DF84, both in the body and as provision data. Its timeout and reversal handling
	 * mirrors networkConnection, and the reversing void itself is sent through networkConnection.
	 */
	private String networkOtherConnection(HashMap<String, String> inputParameters) 
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, 
				   InvalidAlgorithmParameterException {
			UrlConverter queryConverter = new UrlConverter();
			Iterator<Map.Entry<String, String>> iterator = inputParameters.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				if (entry.getKey().compareTo("DF2A") != 0 && 
					entry.getKey().compareTo("DF3F") != 0 && 
					entry.getKey().compareTo("DF2B") != 0) {
					queryConverter.hashUrlData(entry.getKey(), entry.getValue());
				}
				else {
					if (entry.getKey().compareTo("DF2B") == 0) {
						String cardExp = entry.getValue().substring(0, 2) + entry.getValue().substring(3, 5);
						queryConverter.hashUrlData(entry.getKey(), 
								StringConverter.stringToBase64String(crypto.encryptDesData(cardExp.getBytes(), 
								StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF81").getBytes()))));					
					}
					else {	
						queryConverter.hashUrlData(entry.getKey(), 
								StringConverter.stringToBase64String(crypto.encryptDesData(entry.getValue().getBytes(), 
								StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF81").getBytes()))));
					}
				}
			}		
			queryConverter.hashUrlData("DF83", hashDownloadSetting.get("DF83"));
			queryConverter.hashUrlData("DF01", "RP40");
			Calendar now = Calendar.getInstance();
			queryConverter.hashUrlData("DF85", CommonFunction.dateFormatYymmdd.format(now.getTime()));
			queryConverter.hashUrlData("DFC9", now.getTimeZone().getID());			  
			queryConverter.hashUrlData("HASH", Crypto.hashString(queryConverter.getUrlString()));
			byte[] hashUrlByte = crypto.encryptDesData(queryConverter.getUrlString().getBytes(), 
															StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF80").getBytes())); 
			Network network = new Network(hashUrlByte, activationUrl);		
			network.hashProvisionData("DF48", inputParameters.get("DF48"));
			network.hashProvisionData("DF83", hashDownloadSetting.get("DF83"));
			byte[] returnMessage = network.connect();
			if (new String(returnMessage).contains("DF39")) { 
				NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
				UrlConverter responseCode = new UrlConverter();
				HashMap<String, String> responseData = UrlConverter.getUrlReturnData(new String(returnMessage));
				if (responseData.get("DF39").equals(RoamPayApiResponseCode.NetworkTimeout)) {
					CommonFunction.log("TOR", "LIBRARY_NETWORK_TIMEOUT");
					if (networkConnectivity.isConnected() == false) {
						CommonFunction.log("TOR", "!networkConnectivity.isConnected()");
						return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutMobileDeviceNotOnline);
					}
					else {
						CommonFunction.log("TOR", "networkConnectivity.isConnected() , " + inputParameters.get("DF13"));
						if (	inputParameters.get("DF48").equals(RoamPayApiAction.CreditSale.toString()) || 
								inputParameters.get("DF48").equals(RoamPayApiAction.CreditRefund.toString()) || 
								inputParameters.get("DF48").equals(RoamPayApiAction.CreditRefundAgainstTransaction.toString())) {
							CommonFunction.log("TOR", "START CreditVoid");
							if (inputParameters.get("DF13") == null) {
								CommonFunction.log("TOR", "inputParameters.get(RoamPayApiParams.CLIENT_TRANSACTION_ID) == null");
								return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeouUnableToReverseDueToMissingClientTransactionIdInClient);
							}
							HashMap<String, String> reversalCreditSale = new HashMap<String, String>();
							reversalCreditSale.put("DF48", RoamPayApiAction.CreditVoid.toString());
							reversalCreditSale.put("DF42", inputParameters.get("DF13"));
							String reversalResponse = networkConnection(reversalCreditSale);
							reversalCreditSale = UrlConverter.getUrlReturnData(reversalResponse);
							if (reversalCreditSale.get("DF39").equals(RoamPayApiResponseCode.Success)) {
								CommonFunction.log("TOR", "CreditSale ISSUER_APPROVED");
								return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutTransactionReversed);
							}
							else if (reversalCreditSale.get("DF39").equals(RoamPayApiResponseCode.TransactionNotFound)) {
								CommonFunction.log("TOR", "CreditSale ROAM_ORIGINAL_CLIENT_TRANSACTION_ID_NOT_FOUND_TO_REVERSE");
								return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutUnableToReverseDueToClientTransactionIdNotFoundInServer);
							}
							else {
								CommonFunction.log("TOR", "CreditSale LIBRARY_NETWORK_TIMEOUT_TRANSACTION_REVERSAL_FAIL");
								return CommonFunction.errorResponseCodeString(inputParameters.get("DF48"), RoamPayApiResponseCode.NetworkTimeoutTransactionReversalFailed);
							}
						}
					}
					responseCode.hashUrlData("DF48", inputParameters.get("DF48"));
					responseCode.hashUrlData("DF39", RoamPayApiResponseCode.NetworkTimeout);
					responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));				
					return responseCode.getUrlString();
				}
				else {
					CommonFunction.log("TOR", "NOT LIBRARY_NETWORK_TIMEOUT");
					if (networkConnectivity.isConnected() == false) {
						CommonFunction.log("TOR", "LIBRARY_DEVICE_NOT_ONLINE");
						responseCode.hashUrlData("DF48", inputParameters.get("DF48"));
						responseCode.hashUrlData("DF39", RoamPayApiResponseCode.MobileDeviceNotOnline);
						return responseCode.getUrlString();
					}
				}
				responseCode.hashUrlData(UrlConverter.getUrlReturnData(new String(returnMessage)));			
				return responseCode.getUrlString();
			}
			else {
				String onlineResponse = new String(crypto.decryptDesData(returnMessage, 
																			 StringConverter.base64StringToByteArray(hashDownloadSetting.get("DF80").getBytes())));
				return onlineResponse;
			}
		}

	
	/**
	 * Returns false for every action, since the switch has only a default case.
	 */
	protected static boolean isValidActionBeforeLogin(RoamPayApiAction action) {
		switch (action) {
			default : 
				return false;
		}
	}
	
	/**
	 * Only ForgotPassword qualifies, and it also points activationUrl at
	 * CommonFunction.getActivationUrl(). doInBackground calls this at the session gate and again
	 * at the online login check, so the URL is set each time.
	 */
	private boolean isAllowedActionWithoutLogin(RoamPayApiAction action) {
		switch (action) {
			case ForgotPassword : 
				CommonFunction.log("isAllowedActionWithoutLogin", action.toString());
				activationUrl = CommonFunction.getActivationUrl();
				return true;
			default : 
				return false;
		}
	}
	
	/**
	 * These are the actions doInBackground serves entirely from the local database.
	 */
	private boolean isValidLocalOfflineAction(RoamPayApiAction currentAction) {
		switch (currentAction) {
			case GetOfflineTransactionDetails :
			case GetOfflineTransactions :
			case CancelOfflineTransaction : 
				return true;
			default :
				return false;
		}
	}
		
	/**
	 * Edits and returns the same map it receives rather than a copy. The CreditSale case removes
	 * the signature fields, and the attachment actions drop DF70 and DF48. In this class only the
	 * two attachment actions are passed in.
	 */
	private HashMap<String, String> offlineTransactionDetailFilter(HashMap<String, String> inputParameters, RoamPayApiAction action) {
		HashMap <String, String> outputData = inputParameters;
		switch (action) {
			case CreditSale : 
				outputData.remove("DF51");
				outputData.remove("DF7B");
				outputData.remove("DF7C"); break;
			case UploadSignatureImage : 
				outputData.remove("DF70");
				outputData.remove("DF48"); break;
			case UploadProductInfo : 
				outputData.remove("DF70");
				outputData.remove("DF48"); break;
			default : break;
		}
		return outputData;
	}
	
	/**
	 * Builds the attachment map for a signature supplied with an offline sale. It always contains
	 * DF51, contains DF7B and DF7C only when present, and adds the UploadSignatureImage action and
	 * the new offline id. This lets setOfflineUploadImage store it like a separately uploaded
	 * signature.
	 */
	private HashMap<String, String> extractSetSignatureImageDataFromOfflineCreditSale (HashMap<String, String> inputParameters, String offlineTransactionId) {
		HashMap<String, String> outputData = new HashMap<String, String>();
		outputData.put("DF51", inputParameters.get("DF51"));
		if (inputParameters.get("DF7B") != null) {
			outputData.put("DF7B", inputParameters.get("DF7B"));
		}
		if (inputParameters.get("DF7C") != null) {
			outputData.put("DF7C", inputParameters.get("DF7C"));
		}	
		outputData.put("DF48", RoamPayApiAction.UploadSignatureImage.toString());
		outputData.put("DF70", offlineTransactionId);
		return outputData;
	}
	
	/**
	 * Prepares a stored record for display by working on a copy, so the input map is unchanged.
	 * DF4D, DF4F and DF4E are joined into DF2E: for example "Ann", no DF4F, and "Lee" give "Ann
	 * Lee", while "Ann" alone gives "Ann " with a trailing space. Credit actions also drop DF2A,
	 * DF2B, DF3F, DF20 and DF23. A null or unknown DF10 makes valueOf throw, which doInBackground
	 * reports as EncryptionError.
	 */
	private HashMap<String, String> obtainOfflineTransactionDetail (HashMap<String, String> offlineTransactionDetail) {
		RoamPayApiAction action = RoamPayApiAction.valueOf(offlineTransactionDetail.get("DF10"));
		HashMap <String, String> returnDetail = new HashMap<String, String>();
		returnDetail.putAll(offlineTransactionDetail);	
		String name = "";
		
		switch (action) {
			case CreditSale :
 				// CreditSale and CashSale also remove DF29, and only CreditSale removes DF7B.
 				returnDetail.remove("DF29");
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
 				returnDetail.remove("DF4D");
 				returnDetail.remove("DF4E");
				returnDetail.remove("DF4F");
				returnDetail.remove("DF20");
				returnDetail.remove("DF23");
				returnDetail.remove("DF2A");
				returnDetail.remove("DF2B");
				returnDetail.remove("DF3F");
				returnDetail.remove("DF7B");
				return returnDetail;
			case CreditRefund :				
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
 				returnDetail.remove("DF4D");
 				returnDetail.remove("DF4E");
				returnDetail.remove("DF4F");
				returnDetail.remove("DF20");
				returnDetail.remove("DF23");
				returnDetail.remove("DF2A");
				returnDetail.remove("DF2B");
				returnDetail.remove("DF3F");
				return returnDetail;
			case CashSale : 
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
				returnDetail.remove("DF29");
 				returnDetail.remove("DF4D");
 				returnDetail.remove("DF4E");
				returnDetail.remove("DF4F");
				return returnDetail;
			case CashRefund : 
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
 				returnDetail.remove("DF4D");
 				returnDetail.remove("DF4E");
				returnDetail.remove("DF4F");
				return returnDetail; 
			default :
				return returnDetail;
		}
	}
	
	/**
	 * List-view counterpart of obtainOfflineTransactionDetail. It builds the same copy and the
	 * same DF2E name, but keeps the separate DF4D, DF4E and DF4F fields. All four handled actions
	 * remove DF36, DF2F, DF30, DF32 to DF35 and DF52 to DF5A. Any other action returns an
	 * unchanged copy without DF2E.
	 */
	private HashMap<String, String> obtainOfflineTransaction (HashMap<String, String> offlineTransactionDetail) {
		RoamPayApiAction action = RoamPayApiAction.valueOf(offlineTransactionDetail.get("DF10"));
		HashMap <String, String> returnDetail = new HashMap<String, String>();
		returnDetail.putAll(offlineTransactionDetail);	
		String name = "";
		
		switch (action) {
			// Sales also drop DFA7, DF26, DF27, DF49, DF87, DF4A, DF4B, DF88 and DF29. Credit
			// actions also drop DF20, DF23, DF2A, DF50, DF2B and DF3F. CreditSale alone drops DF28
			// and the signature fields DF51, DF7B and DF7C.
			case CreditSale : 
				returnDetail.remove("DFA7");
				returnDetail.remove("DF26");
				returnDetail.remove("DF27");
				returnDetail.remove("DF49");
				returnDetail.remove("DF87");
				returnDetail.remove("DF4A");
				returnDetail.remove("DF4B");
				returnDetail.remove("DF88");
				returnDetail.remove("DF29");
				returnDetail.remove("DF28");
				returnDetail.remove("DF36");
				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
				returnDetail.remove("DF32");
				returnDetail.remove("DF2F");
				returnDetail.remove("DF30");
				returnDetail.remove("DF33");
				returnDetail.remove("DF34");
				returnDetail.remove("DF35");
				returnDetail.remove("DF20");
				returnDetail.remove("DF23");
				returnDetail.remove("DF2A");
				returnDetail.remove("DF50");
				returnDetail.remove("DF2B");
				returnDetail.remove("DF3F");
				returnDetail.remove("DF51");
				returnDetail.remove("DF7B");
				returnDetail.remove("DF7C");
				returnDetail.remove("DF52");
				returnDetail.remove("DF53");
				returnDetail.remove("DF54");
				returnDetail.remove("DF55");
				returnDetail.remove("DF56");
				returnDetail.remove("DF57");
				returnDetail.remove("DF58");
				returnDetail.remove("DF59");
				returnDetail.remove("DF5A");
				return returnDetail;
			case CreditRefund : 
				returnDetail.remove("DF36");
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
				returnDetail.remove("DF32");
				returnDetail.remove("DF2F");
				returnDetail.remove("DF30");
				returnDetail.remove("DF33");
				returnDetail.remove("DF34");
				returnDetail.remove("DF35");
				returnDetail.remove("DF20");
				returnDetail.remove("DF23");
				returnDetail.remove("DF2A");
				returnDetail.remove("DF50");
				returnDetail.remove("DF2B");
				returnDetail.remove("DF3F");
				returnDetail.remove("DF52");
				returnDetail.remove("DF53");
				returnDetail.remove("DF54");
				returnDetail.remove("DF55");
				returnDetail.remove("DF56");
				returnDetail.remove("DF57");
				returnDetail.remove("DF58");
				returnDetail.remove("DF59");
				returnDetail.remove("DF5A");
				return returnDetail; 
			case CashSale :  
				returnDetail.remove("DFA7");
				returnDetail.remove("DF26");
				returnDetail.remove("DF27");
				returnDetail.remove("DF49");
				returnDetail.remove("DF87");
				returnDetail.remove("DF4A");
				returnDetail.remove("DF4B");
				returnDetail.remove("DF88");
				returnDetail.remove("DF29");
				returnDetail.remove("DF36");
				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
				returnDetail.remove("DF32");
				returnDetail.remove("DF2F");
				returnDetail.remove("DF30");
				returnDetail.remove("DF33");
				returnDetail.remove("DF34");
				returnDetail.remove("DF35");
				returnDetail.remove("DF52");
				returnDetail.remove("DF53");
				returnDetail.remove("DF54");
				returnDetail.remove("DF55");
				returnDetail.remove("DF56");
				returnDetail.remove("DF57");
				returnDetail.remove("DF58");
				returnDetail.remove("DF59");
				returnDetail.remove("DF5A");
				return returnDetail;
			case CashRefund : 
				returnDetail.remove("DF36");
 				name = (offlineTransactionDetail.get("DF4D") == null ? "" : (offlineTransactionDetail.get("DF4D") + " "));
 				name += (offlineTransactionDetail.get("DF4F") == null ? "" : (offlineTransactionDetail.get("DF4F") + " "));
 				name += (offlineTransactionDetail.get("DF4E") == null ? "" : offlineTransactionDetail.get("DF4E"));
 				returnDetail.put("DF2E", name);
				returnDetail.remove("DF32");
				returnDetail.remove("DF2F");
				returnDetail.remove("DF30");
				returnDetail.remove("DF33");
				returnDetail.remove("DF34");
				returnDetail.remove("DF35");
				returnDetail.remove("DF52");
				returnDetail.remove("DF53");
				returnDetail.remove("DF54");
				returnDetail.remove("DF55");
				returnDetail.remove("DF56");
				returnDetail.remove("DF57");
				returnDetail.remove("DF58");
				returnDetail.remove("DF59");
				returnDetail.remove("DF5A");
				return returnDetail; 
			default :
				return returnDetail;
		}
	}
}
