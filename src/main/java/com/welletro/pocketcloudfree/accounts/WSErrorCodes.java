package com.welletro.pocketcloudfree.accounts;

/**
 * Results of the account web service, as named in its "result" field. UNKNOWN stands for any
 * other answer and for no answer at all.
 */
public enum WSErrorCodes {
    OK, USER_ALREADY_REGISTERED, USER_NOT_FOUND, NOT_AUTHORIZED, UNKNOWN
}
