package com.welletro.pocketcloudfree.keyboard;

/**
 * Maintain a mapping of entries on the language bar menu.
 * Route between the value and the user-visible name.
 *
 */
public class KeyboardLayout {
    // The keyboard code
    private int code;
    // The ASCII representation, as seen in a ListView/Spinner
    private String ascii;
    
    /**
     * Construct a new KeyboardLayout
     * @param i The integer code associated with the keyboard
     * @param s The user-visible label
     */
    public KeyboardLayout(int i, String s) {
        // s is shown as the item's label through toString().
        code = i;
        ascii = s;
    }
    
    /**
     * Get the keyboard code
     * @return The keyboard code
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Get the user-visible representation of the keyboard
     */
    public String toString() {
        return ascii;
    }

}
