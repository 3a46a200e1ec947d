// Stand-in for com.android.vending.billing.BillingService of the Android market in-app billing
// sample: only its request types, which the observer callbacks name. No market is reached, so
// no purchase is ever made.
package com.android.vending.billing;

public class BillingService {
    /** A request to buy one item. */
    public class RequestPurchase {
    }

    /** A request to restore the purchases already made. */
    public class RestoreTransactions {
    }
}
