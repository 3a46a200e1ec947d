/*
 * Forwards billing observer callbacks to a PurchaseCallback. The constructor rejects an activity
 * that does not implement that interface. Each callback casts the inherited mActivity to
 * PurchaseCallback and calls the method of the same name with the same arguments.
 * onBillingSupported is delivered on a new thread named "BillingSupportedThread", while the other
 * three run on whatever thread called them.
 */
package com.welletro.pocketcloudfree.services.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.Consts;
import com.android.vending.billing.PurchaseCallback;
import com.android.vending.billing.PurchaseObserver;

public class InAppPurchaseObserver extends PurchaseObserver {

	public InAppPurchaseObserver(Activity activity, Handler handler) throws IllegalAccessException {
		super(activity, handler);
		// The check must come after super(...), since Java requires that call first; a failing
		// activity throws IllegalAccessException, an odd but checked type that callers must catch.
		if (!(activity instanceof PurchaseCallback)) {
			throw new IllegalAccessException(activity + " does not implement PurchaseCallback");
		}
	}

	/**
	 * @see com.android.vending.billing.PurchaseObserver#onBillingSupported(boolean)
	 */
	@Override
	public void onBillingSupported(final boolean supported) {
		// A new thread is started on every call, so the callback never runs on the caller's
		// thread.
		new Thread("BillingSupportedThread") {
			@Override
			public void run() {
				((PurchaseCallback) mActivity).onBillingSupported(supported);
			}
		}.start();
	}

	/**
	 * @see com.android.vending.billing.PurchaseObserver#onPurchaseStateChange(com.android.vending.billing.Consts.PurchaseState,
	 *      java.lang.String, int, long, java.lang.String)
	 */
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		((PurchaseCallback) mActivity).onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
	}

	/**
	 * @see com.android.vending.billing.PurchaseObserver#onRequestPurchaseResponse(com.android.vending.billing.BillingService.RequestPurchase,
	 *      com.android.vending.billing.Consts.ResponseCode)
	 */
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		((PurchaseCallback) mActivity).onRequestPurchaseResponse(request, responseCode);
	}

	/**
	 * @see com.android.vending.billing.PurchaseObserver#onRestoreTransactionsResponse(com.android.vending.billing.BillingService.RestoreTransactions,
	 *      com.android.vending.billing.Consts.ResponseCode)
	 */
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		((PurchaseCallback) mActivity).onRestoreTransactionsResponse(request, responseCode);
	}
}
