/*
 * Gives outside callers the number of stored offline transactions, using the Crypto obtained from
 * CommonFunction when the object is built.
 */
package com.allavik.android.roampayapi4x.library;

import android.content.Context;

public class RoamPayApiGetOfflineTransaction {
	
	private Context context;
	private Crypto crypto;

	public RoamPayApiGetOfflineTransaction(Context context) {
		this.context = context;
		crypto = CommonFunction.getCrypto();
	}

	/**
	 * Returns the number of offline transactions.
	 * @return Number of offline transaction
	 */
	public int getOfflineTransactions(){
		// Returns -1 when either stored download-setting value is missing or no Crypto is
		// available. Otherwise it counts the rows in the database at
		// CommonFunction.getDatabasePath.
		if (CommonFunction.getDownloadSetting(RoamPayApiInternalParams.Pk1) == null || CommonFunction.getDownloadSetting(RoamPayApiInternalParams.Pk2) == null || crypto == null){
			return -1;
		}

		RoamPayApiDatabase roamPayApiDatabase = new RoamPayApiDatabase(context, CommonFunction.getDatabasePath());
		return roamPayApiDatabase.queryOfflineTransactionCount();
		
	}
}
