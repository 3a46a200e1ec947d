package com.welletro.pocketcloudfree.session;

/**
 * Interface fields are implicitly public static final, so MAX_SCALE is a constant like the others.
 */
public interface SessionConstants {

    float MAX_SCALE = 4f;

    /**
     * Default padding around bitmap.
     */
    public static final int BOTTOM_PADDING = 130;

    /**
     * Screen buffer between the right side of this view and the drawing area.
     */
    public static final int RIGHT_PADDING = 130;
    public static final int DOUBLETAP_FUZZ = 18;
    public static final int TIME_FUZZ = 500;
    /**
     * Value for 0 int.
     */
    public static final int ZERO = 0;
    /**
     * Value to signal that a request to send graphics update to device.
     */
    public static final int GRAPHICS_UPDATE_YES = 1;
    /**
     * Counterpart of GRAPHICS_UPDATE_YES; the two values must stay distinct.
     */
    public static final int GRAPHICS_UPDATE_NO = 0;

    public static final int TOP_PADDING = 5;

    /**
     * Delay (in ms) between when Extra Keys are used and when the keyboard goes
     * away.
     */
    public static final long EXTRA_KEYS_DELAY = 150;

    public static final long ZOOM_CONTROLS_TIMEOUT = 3200L;

    /**
     * Value for % increase or decrease when scaling.
     */
    public static final float ZOOM_FACTOR = 0.2f;
    /**
     * Unlike ZOOM_FACTOR, where 0.2 turns a scale of 1.0 into 1.2 or 0.8, this value is 0.18.
     */
    public static final float PZ_SCALE_ADJUST = 0.18f;

    /**
     * Size of the audio buffer.
     */
    public static final int AUDIO_BUFFER_SIZE = 32768;

    /**
     * The percentage amount of movement along the 'y' axis when using swipes to
     * hide/show the keyboard.
     */
    public static final float IME_SCROLL_PERCENTAGE = .70f;

    /**
     * Distance between the first touch and second touch to initiate a zoom
     * gesture
     */
    public static final float PZ_DISTANCE_TRESHOLD = 7.0f;
}
