/*
 * Declares the callbacks a billing client implements to learn whether billing is supported, of
 * purchase state changes, and of responses to purchase and restore-transactions requests.
 */
package com.android.vending.billing;

/**
 * Interface defining callbacks for different types of requests.
 */
public interface PurchaseCallback {
	void onBillingSupported(boolean supported);
	
	void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime, String developerPayload);
	
	void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);
	
	void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
