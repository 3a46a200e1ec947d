// Stand-in for com.android.vending.licensing.Policy of the Android market licensing library (LVL):
// the rule that turns the market's answers into allow or don't allow. The stand-in LicenseChecker
// answers not licensed without asking it.
package com.android.vending.licensing;

public interface Policy {
}
