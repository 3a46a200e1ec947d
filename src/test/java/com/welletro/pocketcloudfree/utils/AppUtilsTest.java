/*
 * Checks, under Robolectric, that AppUtils reports the free tier until an AccountInfo is
 * persisted, and then reports a subscription and no connection limit based on that stored account.
 */
package com.welletro.pocketcloudfree.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.welletro.pocketcloudfree.accounts.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freeLimitsHoldUntilAStoredAccountLiftsThem() throws Exception {
        assertFalse(AppUtils.isSubscribed());
        assertEquals(1, AppUtils.getConnectionLimit());
        // With a limit of 1, zero open connections are still allowed, and one connection reaches
        // the limit.
        assertFalse(AppUtils.isConnectionLimited(0));
        assertTrue(AppUtils.isConnectionLimited(1));

        AccountInfo account = new AccountInfo(context, "me@example.com", "me@example.com", "google", "Xacto", null);
        // The JSON sets the subscription fields that the later asserts read, and the end date must
        // come back unchanged through persist and retrieve.
        account.fromJSONString("{\"computerCount\":-1,\"subscribed\":true,\"subscriptionEndDate\":1700000000000}");
        account.persist();

        assertTrue(AppUtils.isSubscribed());
        assertFalse(AppUtils.isConnectionLimited(5));
        assertEquals(1700000000000L, AccountInfo.retrieve().subscriptionEndDate);
    }
}
