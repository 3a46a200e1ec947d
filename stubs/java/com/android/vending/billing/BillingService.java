// Stand-in for com.android.vending.billing.BillingService of the Android market in-app billing
// sample: its request types, which the observer callbacks name, and the purchase request. No
// market is reached, so no purchase is ever made: every request is answered, through
// ResponseHandler, with RESULT_BILLING_UNAVAILABLE.
package com.android.vending.billing;

import android.content.Context;

public class BillingService {
    /** A request to buy one item. */
    public class RequestPurchase {
    }

    /** A request to restore the purchases already made. */
    public class RestoreTransactions {
    }

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Sends the request; true when it was sent. The answer, not purchased, reaches the registered
     * observer.
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        ResponseHandler.responseCodeReceived(mContext, new RequestPurchase(),
                Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
        return true;
    }
}
