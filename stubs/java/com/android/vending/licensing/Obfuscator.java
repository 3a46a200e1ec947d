// Stand-in for com.android.vending.licensing.Obfuscator of the Android market licensing
// library (LVL): turns a value into a stored form and back.
package com.android.vending.licensing;

public interface Obfuscator {
    String obfuscate(String original, String key);

    /** Returns the original value; throws IllegalArgumentException when obfuscated is not one of ours. */
    String unobfuscate(String obfuscated, String key);
}
