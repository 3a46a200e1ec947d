package com.welletro.pocketcloudfree.keyboard;

/**
 * Maintain a mapping between a Windows Locale name and the
 * integer value for that locale.
 *
 */
public enum KeyboardLocale {
    /**
     * Each constant holds the locale's integer id and its user-visible name.
     */
    JP(0x0411, "Japanese"),
    KO(0x0412, "Korean"),
    US(0x0409, "English (US)");
    
    public final int id;
    public final String name;
    
    KeyboardLocale(int value, String name) {
        this.id = value;
        this.name = name;
    }
}
