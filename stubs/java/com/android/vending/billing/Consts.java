// Stand-in for com.android.vending.billing.Consts of the Android market in-app billing sample:
// the purchase states and the market's response codes.
package com.android.vending.billing;

public class Consts {
    /** The states of a purchase as the market reports them. */
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }

    /** The market's answers to a billing request. */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
    }
}
