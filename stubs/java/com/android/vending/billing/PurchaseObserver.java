// Stand-in for com.android.vending.billing.PurchaseObserver of the Android market in-app billing
// sample: the activity-bound receiver of billing answers.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
    protected final Activity mActivity;
    /**
     * The sample posts purchase-state changes through this handler; this stub never uses it.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);
}
