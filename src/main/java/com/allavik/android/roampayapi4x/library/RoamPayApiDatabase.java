/*
 * Stores data in a local SQLite file through SQLiteOpenHelper, using three tables. One table holds
 * download-settings blobs. One holds transactions keyed by an offline id that also carry a client
 * id. One holds attachments, each with an integer row id. Transaction and attachment blobs pass
 * through CommonFunction.xorEncryptDecrypt on both write and read, and updateOfflineTransaction
 * also AES-decrypts and re-encrypts them through the supplied Crypto. Most methods open the
 * database, run their statements and close it again. queryOfflineAttachment instead leaves its
 * connection and cursor in shared fields, which insertOfflineAttachment and onDestroy close later.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RoamPayApiDatabase extends SQLiteOpenHelper{
	/**
	 * Column names shared by the CREATE statements, the queries and the ContentValues. Several
	 * methods have parameters with the same names as the first two, so those methods write this.
	 * to reach the column names.
	 */
	private final String offlineTransactionId = "offlineTransactionId";
	private final String clientTransactionId = "clientTransactionId";
	protected final String data = "data";
	protected final String rowIndex = "id";
	protected final String type = "type";
	/**
	 * Connection and cursor left open by queryOfflineAttachment so the caller can iterate the
	 * returned cursor. Each call to that method overwrites both fields.
	 */
	SQLiteDatabase sqlUploadImageDb;
	Cursor cursorUploadImage;
	
	public RoamPayApiDatabase(Context context, String databasePath) {
		// Schema version is 1. onCreate runs only when the file at databasePath does not exist
		// yet.
		super(context, databasePath, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase sqlDb) {
		sqlDb.execSQL(String.format("CREATE TABLE %s (%s BLOB)", "download_setting", data));
		// offlineTransactionId is the primary key here, so a second insert with the same id fails
		// instead of adding a duplicate.
		sqlDb.execSQL(String.format("CREATE TABLE %s (%s STRING, %s STRING, %s BLOB, PRIMARY KEY(%s))", "offline_transaction", offlineTransactionId, clientTransactionId, data, offlineTransactionId));
		// An INTEGER PRIMARY KEY lets SQLite assign the id when an insert leaves it out;
		// removeOfflineAttachment later deletes rows by these ids.
		sqlDb.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s STRING, %s STRING, %s BLOB)", "offline_Attachment", rowIndex, offlineTransactionId, type, data));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the versions and changes no schema; the constructor always asks for version 1.
		CommonFunction.log("DatabaseOnUpgrade", oldVersion + " , " + newVersion);
	}
	
	/**
	 * Runs the caller's SQL with no bound arguments and returns the data blob of the first row, or
	 * null when nothing matches. The result set must include the data column.
	 */
	protected byte[] queryDownloadSetting(String queryString){
		SQLiteDatabase sqlDb = getWritableDatabase();
		Cursor cursor = sqlDb.rawQuery(queryString, null);
		byte[] returnQuery = null;
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
            returnQuery = cursor.getBlob(cursor.getColumnIndex(data));
		}
		cursor.close();
		sqlDb.close();
		return returnQuery;
		
	}
	
	/**
	 * Writes new settings only when delete removed at least one row, so on an empty table nothing
	 * is stored. Four values from downloadSettingResult and a bCrypt hash of storePassword are
	 * serialized by UrlConverter, AES-encrypted and inserted. If hashing or encryption throws, the
	 * deleted row is not restored.
	 */
	protected void updateDownloadSetting(Crypto crypto, String storePassword, HashMap<String, String> downloadSettingResult) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		SQLiteDatabase sqlDb =  getWritableDatabase();
		// A null where clause deletes every row and returns how many were removed.
		int delSuccess = sqlDb.delete("download_setting", null, null);
		sqlDb.close();
		if (delSuccess > 0) {
			UrlConverter secureStorage = new UrlConverter();
			secureStorage.hashUrlData("DF80", downloadSettingResult.get("DF80"));
			secureStorage.hashUrlData("DF81", downloadSettingResult.get("DF81"));
			secureStorage.hashUrlData("DF83", downloadSettingResult.get("DF83"));
			secureStorage.hashUrlData("DF82", downloadSettingResult.get("DF82"));
			secureStorage.hashUrlData("DF12", Crypto.bCryptHash(storePassword, Crypto.bCryptGensalt(10)));
			String downloadSettingString = secureStorage.getUrlString();
			insertDownloadSetting(crypto.encryptAesData(downloadSettingString.getBytes()));
		}
	}
	
	protected void insertDownloadSetting(byte[] encryptedData){
		ContentValues values = new ContentValues();		
		values.put(data, encryptedData);
		SQLiteDatabase sqlDb = getWritableDatabase();
		sqlDb.insert("download_setting", null, values);
		sqlDb.close();
	}
	
	/**
	 * Returns one XOR-reversed data blob per row in cursor order. It returns null, not an empty
	 * array, when the table has no rows.
	 */
	protected byte[][] queryOfflineTransactions(){
		SQLiteDatabase sqlDb = getWritableDatabase();
		String queryString = String.format("SELECT * FROM %s ", "offline_transaction");
		Cursor cursor = sqlDb.rawQuery(queryString, null);
		CommonFunction.log("test", "Cursor count : " + cursor.getCount());
		byte[][] returnQuery = null;
		if (cursor.moveToFirst()) {
			int i = 0;
			returnQuery = new byte[cursor.getCount()][];
			do {
				returnQuery[i] = CommonFunction.xorEncryptDecrypt(cursor.getBlob(cursor.getColumnIndex(data)));
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlDb.close();
		return returnQuery;
	}
	
	protected int queryOfflineTransactionCount(){
		SQLiteDatabase sqlDb = getWritableDatabase();
		// COUNT(*) always yields exactly one row, so the logged cursor count is 1 and getInt(0)
		// reads the real transaction count.
		String queryString = String.format("SELECT COUNT(*) FROM %s ", "offline_transaction");
		Cursor cursor = sqlDb.rawQuery(queryString, null);
		CommonFunction.log("test", "Cursor count : " + cursor.getCount());
		int returnQuery = 0;
		cursor.moveToFirst();
		returnQuery = cursor.getInt(0);
		cursor.close();
		sqlDb.close();
		return returnQuery;
	}
	
	/**
	 * Filters by offlineTransactionId when it is non-null, otherwise by clientTransactionId.
	 * Returns the first match's blob after the XOR step, or null when none matches.
	 */
	protected byte[] queryOfflineTransactionDetails(String offlineTransactionId, String clientTransactionId){
		SQLiteDatabase sqlDb = getWritableDatabase();
		
		String queryString = "";
		String queryValue;
		if(offlineTransactionId == null){
			queryString = String.format("SELECT * FROM %s WHERE %s = ?", "offline_transaction", this.clientTransactionId);
			// String.valueOf turns a null client id into the text "null", so the query then binds
			// that text rather than failing.
			queryValue = String.valueOf(clientTransactionId);
		} else {
			queryString = String.format("SELECT * FROM %s WHERE %s = ?", "offline_transaction", this.offlineTransactionId);
			queryValue = offlineTransactionId;
		}
		Cursor cursor = sqlDb.rawQuery(queryString, new String[] { queryValue });
		byte[] returnQuery = null;
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			returnQuery = CommonFunction.xorEncryptDecrypt(cursor.getBlob(cursor.getColumnIndex(data)));
		}
		cursor.close();
		sqlDb.close();
		return returnQuery;
	}
	
	/**
	 * Returns -1 when both ids are null. Otherwise it resolves the transaction's offline id,
	 * deletes that transaction's attachments, then deletes the transaction rows matching the same
	 * key. It returns the delete count.
	 */
	protected int removeOfflineTransactionDetails(String offlineTransactionId, String clientTransactionId){
		SQLiteDatabase sqlDb = getWritableDatabase();
		
		String queryString = "";
		String queryOfflineAttachmentString = "";
		String queryValue;
		if(offlineTransactionId == null && clientTransactionId == null){
			return -1;
		}
		if(offlineTransactionId == null){
			queryString = String.format("%s = ?", this.clientTransactionId);
			queryOfflineAttachmentString = String.format("SELECT %s FROM %s where %s = ?", this.offlineTransactionId, "offline_transaction", this.clientTransactionId);
			queryValue = clientTransactionId;
		} else {
			queryString = String.format("%s = ?", this.offlineTransactionId);
			queryOfflineAttachmentString = String.format("SELECT %s FROM %s where %s = ?", this.offlineTransactionId, "offline_transaction", this.offlineTransactionId);
			queryValue = offlineTransactionId;
		}
		
		Cursor cursor = sqlDb.rawQuery(queryOfflineAttachmentString, new String[] { queryValue });
		String queryOfflineTransactionId = null;
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			queryOfflineTransactionId = cursor.getString(cursor.getColumnIndex(this.offlineTransactionId));
		}
		cursor.close();
		// The lookup connection is closed before removeOfflineAttachment opens its own.
		sqlDb.close();
		
		int removeImageResponse = 0;
		if(queryOfflineTransactionId != null){
			removeOfflineAttachment(queryOfflineTransactionId, null);
		}
		
		sqlDb = getWritableDatabase();
		int queryResponse = sqlDb.delete("offline_transaction", queryString, new String[] { queryValue });
		sqlDb.close();
		return queryResponse + removeImageResponse;
	}
	
	/**
	 * Returns -3 when no row has this offlineTransactionId. With isRemovePreviousData the stored
	 * record is replaced by the pairs parsed from data. Otherwise the stored record is decrypted
	 * and the new pairs overwrite matching keys, e.g. stored a=1, b=2 merged with b=3 gives a=1,
	 * b=3. Returns update's row count.
	 */
	protected long updateOfflineTransaction(String offlineTransactionId, String data, Crypto crypto, boolean isRemovePreviousData) throws ArrayIndexOutOfBoundsException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		byte[] offlineTransactionDetail = queryOfflineTransactionDetails(offlineTransactionId, null);
		if (offlineTransactionDetail != null){
			HashMap<String, String> updateData = UrlConverter.getUrlReturnData(data);
			UrlConverter updateTransactionData = new UrlConverter();
			SQLiteDatabase sqlDb = getWritableDatabase();
			ContentValues values = new ContentValues();
			if (isRemovePreviousData){
				updateTransactionData.hashUrlData(updateData);
			} else {
				// queryOfflineTransactionDetails has already undone the XOR step, so only AES
				// decryption remains here.
				HashMap<String, String> storedOfflineTransaction = UrlConverter.getUrlReturnData(new String(crypto.decryptAesData(offlineTransactionDetail)));
				storedOfflineTransaction.putAll(updateData);
				updateTransactionData.hashUrlData(storedOfflineTransaction);
			}
			// Applies the same AES-then-XOR layering that insertOfflineTransaction stores, so the
			// later reads reverse it consistently.
			values.put(this.data, CommonFunction.xorEncryptDecrypt(crypto.encryptAesData(updateTransactionData.getUrlString().getBytes())));
			long insertResponse = sqlDb.update("offline_transaction", values, this.offlineTransactionId + "=?", new String[] { String.valueOf(offlineTransactionId) });
			sqlDb.close();
			return insertResponse;
		}
		return -3;
	}
	
	/**
	 * The caller passes bytes that are already encrypted; only the XOR step is applied here.
	 * insert returns the new row id, or -1 when the insert fails, e.g. on a duplicate
	 * offlineTransactionId.
	 */
	protected long insertOfflineTransaction(String offlineTransactionId, String clientTransactionId, byte[] encryptedData) throws SQLiteException{
		ContentValues values = new ContentValues();
		values.put(this.offlineTransactionId, offlineTransactionId);
		values.put(this.clientTransactionId, clientTransactionId);
		values.put(data, CommonFunction.xorEncryptDecrypt(encryptedData));
		SQLiteDatabase sqlDb = getWritableDatabase();
		long insertResponse = sqlDb.insert("offline_transaction", null, values);
		sqlDb.close();
		return insertResponse;
	}
	
	/**
	 * Non-DF51 types always insert a new row. For DF51, an existing DF51 row of the transaction is
	 * overwritten in place, unless its stored DF13 value differs from clientTransactionId, which
	 * returns -2. With no DF51 row present, a new row is inserted.
	 */
	protected long insertOfflineAttachment(String offlineTransactionId, String clientTransactionId, String type, byte[] data, Crypto crypto) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{
		byte[] insertData = CommonFunction.xorEncryptDecrypt(data);
		
		int rowCount = queryTypeCount(null, null);
		// When the attachment table holds no rows, a DELETE over it is run; any exception from it
		// is ignored.
		if(rowCount == 0){
			String alterString = "DELETE FROM offline_Attachment";
			try{
				SQLiteDatabase sqlDb = this.getWritableDatabase();
				sqlDb.execSQL(alterString);
				sqlDb.close();
			} catch(Exception ex){}
		}
		
		if(type.equals("DF51")){
			ContentValues values = new ContentValues();
			values.put(this.offlineTransactionId, offlineTransactionId);
			values.put(this.type, type);
			values.put(this.data, insertData);
			// The returned cursor is already on its first row when non-empty, so the loop reads it
			// without calling moveToFirst.
			Cursor cursor = queryOfflineAttachment(offlineTransactionId);
			if (cursor.getCount() != 0) {
				do{
					String imageType = cursor.getString(cursor.getColumnIndex(this.type));
					// Stored blobs are XOR-reversed, AES-decrypted and parsed, so that the DF13
					// value can be compared.
					String imageData = new String(crypto.decryptAesData(CommonFunction.xorEncryptDecrypt(cursor.getBlob(cursor.getColumnIndex(this.data)))));
					HashMap<String, String> hmImageData = UrlConverter.getUrlReturnData(imageData);
					String offlineClientTransactionId = hmImageData.get("DF13");
					if(imageType.equals("DF51")){
						if (offlineClientTransactionId != null) {
							// clientTransactionId must be non-null whenever the stored row carries
							// DF13, because equals is called on it.
							if (!clientTransactionId.equals(offlineClientTransactionId)) {
								cursor.close();
								sqlUploadImageDb.close();
								return -2;
							}
						}
						CommonFunction.log("insertResponse", "update");
						SQLiteDatabase sqlDb = getWritableDatabase();
						// Updates every DF51 row of this transaction, not only the cursor's
						// current row.
						long insertResponse = sqlDb.update("offline_Attachment", values, this.offlineTransactionId + "=? and " + this.type + "=?", new String[] { String.valueOf(offlineTransactionId), type });
						cursor.close();
						sqlDb.close();
						return insertResponse;
					}			
				} while (cursor.moveToNext());
			}
			CommonFunction.log("insertResponse", "insert");
			SQLiteDatabase sqlDb = getWritableDatabase();
			long insertResponse = sqlDb.insert("offline_Attachment", null, values);
			cursor.close();
			sqlDb.close();
			return insertResponse;
			
		} else{
			ContentValues values = new ContentValues();
			values.put(this.offlineTransactionId, offlineTransactionId);
			values.put(this.type, type);
			values.put(this.data, insertData);
			SQLiteDatabase sqlDb = getWritableDatabase();
			long insertResponse = sqlDb.insert("offline_Attachment", null, values);
			sqlDb.close();
			return insertResponse;
		}	
		
	}
	
	/**
	 * Returns a cursor over the id, type and data columns for one transaction, moved to the first
	 * row when non-empty. The cursor and its connection stay open in the shared fields until
	 * closed elsewhere.
	 */
	protected Cursor queryOfflineAttachment(String offlineTransactionId){
		sqlUploadImageDb = getWritableDatabase();
		String queryString = String.format("SELECT %s FROM %s WHERE %s = ?", rowIndex + " , " + type + ", " + data, "offline_Attachment", this.offlineTransactionId);
				
		cursorUploadImage = sqlUploadImageDb.rawQuery(queryString, new String[] { String.valueOf(offlineTransactionId) });
		CommonFunction.log("queryOfflineAttachment", "Cursor count : " + cursorUploadImage.getCount() + " , " + queryString);
		if (cursorUploadImage.getCount() != 0) {
			cursorUploadImage.moveToFirst();
		}
		return cursorUploadImage;
	}
	
	/**
	 * Returns each matching blob after the XOR step, or null when no row has both this transaction
	 * id and this type.
	 */
	protected byte[][] queryOfflineAttachmentByType(String offlineTransactionId, String type){
		SQLiteDatabase sqlDb = getWritableDatabase();
		
		String queryString = String.format("SELECT %s FROM %s WHERE %s = ? and %s = ?", data, "offline_Attachment", this.offlineTransactionId, this.type);
		
		Cursor cursor = sqlDb.rawQuery(queryString, new String[] { String.valueOf(offlineTransactionId), String.valueOf(type) });
		byte[][] returnQuery = null;
		CommonFunction.log("queryOfflineAttachmentByType", queryString + " \n Cursor count : " + cursor.getCount());
		if (cursor.moveToFirst()){
			int i = 0;
			returnQuery = new byte[cursor.getCount()][];
			do {
				returnQuery[i] = CommonFunction.xorEncryptDecrypt(cursor.getBlob(cursor.getColumnIndex(data)));
				i++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		sqlDb.close();
		return returnQuery;
	}
	
	/**
	 * Counts all attachment rows when both arguments are null. If only one is null, String.valueOf
	 * binds the text "null" for it and both columns are still filtered.
	 */
	protected int queryTypeCount(String offlineTransactionId, String type){
		SQLiteDatabase sqlDb = getWritableDatabase();
		String queryString;
		String[] queryArgs = null;
		if(offlineTransactionId == null && type == null){
			queryString = String.format("SELECT * FROM %s", "offline_Attachment");
		} else {
			queryString = String.format("SELECT * FROM %s where %s = ? and %s = ?", "offline_Attachment", this.offlineTransactionId, this.type);
			queryArgs = new String[] { String.valueOf(offlineTransactionId), String.valueOf(type) };
		}
		Cursor cursor = sqlDb.rawQuery(queryString, queryArgs);
		int returnQuery = 0;
		cursor.moveToFirst();
		CommonFunction.log("queryTypeCount", "Cursor count : " + cursor.getCount());
		// The count comes from the size of the SELECT * result rather than from a COUNT query.
		returnQuery = cursor.getCount();
		cursor.close();
		sqlDb.close();
		return returnQuery;
	}
	
	/**
	 * Returns the number of attachment rows deleted. With a rowIndexList, rows are deleted by id.
	 * Otherwise every attachment of offlineTransactionId is deleted.
	 */
	protected int removeOfflineAttachment(String offlineTransactionId, List<String> rowIndexList){
		SQLiteDatabase sqlDb = getWritableDatabase();
		
		String queryString = "";
		
		int queryResponse = 0;
		if(rowIndexList != null){
			Iterator<String> indexIterator = rowIndexList.iterator();
			// Builds one placeholder per element: the list ["4","7"] yields id IN (?,?) with
			// arguments 4 and 7.
			String indexList = rowIndex + " IN (";
			String[] indexArgs = new String[rowIndexList.size()];
			int argIndex = 0;
			while (indexIterator.hasNext()) {
				indexArgs[argIndex++] = String.valueOf(indexIterator.next());
				indexList = indexList + "?";
				if (indexIterator.hasNext()) {
					indexList = indexList + ",";
				}
			}
			indexList = indexList + ")";
			queryResponse = sqlDb.delete("offline_Attachment", indexList, indexArgs);
		} else {
			queryString = String.format("%s = ?", this.offlineTransactionId);
			queryResponse = sqlDb.delete("offline_Attachment", queryString, new String[] { String.valueOf(offlineTransactionId) });
		}		
		
		sqlDb.close();
		return queryResponse;
	}
	
	/**
	 * Closes the cursor and connection left by queryOfflineAttachment. That method must have run
	 * first, or both fields are still null.
	 */
	public void onDestroy() {
		cursorUploadImage.close();
		sqlUploadImageDb.close();
	}
		
}
