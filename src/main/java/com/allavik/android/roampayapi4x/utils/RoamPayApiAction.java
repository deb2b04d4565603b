package com.allavik.android.roampayapi4x.utils;

/**
 * The actions a caller names in DF48. None marks a stored record without an action.
 */
public enum RoamPayApiAction {
	None,
	CreditSale,
	CreditVoid,
	CashSale,
	CreditRefund,
	CreditRefundAgainstTransaction,
	CashRefund,
	CashRefundAgainstTransaction,
	GetTransactionDetails,
	GetTransactions,
	UpdateTransaction,
	EmailReceipt,
	EmailHistory,
	UploadSignatureImage,
	UploadProductInfo,
	UploadAuxSignatureImage,
	GetCardInfo,
	GetOfflineTransactionDetails,
	CancelOfflineTransaction,
	GetOfflineTransactions,
	UploadOfflineTransaction,
	ChangePassword,
	ForgotPassword,
	UpdateMerchantInfo,
	FirstLoginSetup,
	GetMerchantInfo,
	GetSecurityQuestions,
	SystemInfo
}
