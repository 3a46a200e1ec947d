// Stand-in for com.android.vending.licensing.ServerManagedPolicy of the Android market licensing
// library (LVL): the policy that keeps the market's last answer in obfuscated preferences. No
// market answers on this machine, so it keeps nothing.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
