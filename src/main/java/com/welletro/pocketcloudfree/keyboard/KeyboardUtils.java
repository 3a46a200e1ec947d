/*
 * Turns Android key events into PC scancodes and X11 keysyms, and shows or hides the soft
 * keyboard. keyEventToScancode is the main entry: it drops events from ignored devices and asks
 * getAlphaNumericUnicode, which relies on keyEventToUnicode, for a letter or digit to pass to the
 * native getScanCode. Failing that, it falls back to the raw hardware scan code or a SessionKeyMap
 * lookup. scanCodeToX11KeySym and unicodeToKeySym produce keysyms, with the native getX11KeySym as
 * last resort. The force helpers start one thread per content child, post focus requests to the
 * given Handler and share the static abort flags.
 */
package com.welletro.pocketcloudfree.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.secure.SecureActivity;
import com.welletro.pocketcloudfree.session.AbstractSessionActivity;
import com.welletro.pocketcloudfree.utils.StringUtils;

public class KeyboardUtils implements Scancodes
{
    /**
     * Device ids that builtIn treats as built-in keyboards; only GALAXY_S_BUILTIN_ID is also
     * checked by ignoreDevice.
     */
    private static final int ANDROID_DEFAULT_BUILTIN_ID = 0;
    private static final int GALAXY_S_BUILTIN_ID    = 65538;

    /**
     * Returns a letter or digit code point for the event, or 0. keyEventToUnicode is tried first
     * and its value is kept only if it lies in [0-9A-Za-z]. A non-alphanumeric character such as
     * '!' (33) on a real key code matches neither later branch and yields 0.
     */
    private static int getAlphaNumericUnicode(KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        int unicode = keyEventToUnicode( event );

        if( unicode > 0 && isAlphaNumericUC( unicode ) )
        {
            return unicode;
        }
        else
        if( keyCode == 0 && event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getCharacters().length() == 1 )
        {
            unicode = event.getCharacters().charAt( 0 );
            if( isAlphaNumericUC( unicode ) )
            {
                return unicode;
            }
        }
        else
        if( unicode == 0 && keyCode != 0 )
        {
            return keyEventToUnicode( event );
        }
        return 0;
    }

    /**
     * Relies on KEYCODE_0..9 and KEYCODE_A..Z being contiguous ranges; it looks at the key only,
     * not at the shift state.
     */
    public static boolean isKeyCodeAlphaNumeric(int kc)
    {
        return ( kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9 ) ||
               ( kc >= KeyEvent.KEYCODE_A && kc <= KeyEvent.KEYCODE_Z ) ;
    }

    /**
     * IsAlphaNumericUC checks if uc is in [0-9A-Za-z]
     *
     * @param uc Unicode to check.
     * @return
     *        true if uc is alphanumeric.
     */
    private static boolean isAlphaNumericUC(int uc)
    {
        // 'A' == 65, 'Z' == 90, 'a' == 97, 'z' == 122, '0' == 48, '9' == 57
        return ( uc >= 65 && uc <= 90 ) || ( uc >= 97 && uc <= 122 ) || ( uc >= 48 && uc <= 57 );
    }

    /**
     * The master function that coerces keyboard android input
     * (web/ime) into a valid scancode.
     * @param event
     * @return scancode  valid scancode (otherwise 0);
     */
    public static final int keyEventToScancode(KeyEvent event)
    {
        // Checks run in this order: device filter, modifier filter, alphanumeric lookup, then the
        // raw scan code or key map fallback. A return of 0 means the event could not be mapped.
        LogWrapper.v("KeyboardUtils keyEventToScancode - in");
        if( ignoreDevice(event) )
        {
            return 0;
        }
        int uc = getAlphaNumericUnicode(event);
        // A shifted or alt-modified key that still produces a character returns 0 here, even for a
        // letter: shift+a, with unicode 'A', never reaches getScanCode.
        if( ( MetaSupport.shift( event.getMetaState() ) && event.getUnicodeChar() != 0 ) ||
            ( MetaSupport.alt( event.getMetaState() ) && event.getUnicodeChar() != 0 ) )
        {
            return 0;
        }

        boolean eventIsUnknown      = ( event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN );
        boolean eventIsAlphaNumeric = ( uc > 0 );
        boolean eventHasScanCode    = ( event.getScanCode() != 0 );

        int scancode = 0;

        // With no letter or digit, an unknown key code can still use the device's own scan code,
        // which is passed on unchanged.
        if( !eventIsAlphaNumeric && eventIsUnknown )
        {
           if( eventHasScanCode )
           {
               LogWrapper.w("last ditch effort");
               scancode = event.getScanCode();
           }
        }
        else
        if( !eventIsAlphaNumeric && !eventIsUnknown )
        {
            // Known key codes that carry no letter or digit are translated through SessionKeyMap.
            LogWrapper.d("No alpha-numeric unicode char defined, trying keycode lookup");
            scancode = SessionKeyMap.keyCodeToScanCode( event.getKeyCode() );
        }

        // The alphanumeric path takes priority over any fallback. A value above 255 is only logged
        // and is still passed to getScanCode.
        if( eventIsAlphaNumeric )
        {
            if( uc > 255 )
            {
                LogWrapper.w("invalid lookup uc?");
            }
            return getScanCode( uc );
        }

        if( scancode != 0 )
        {
            return scancode;
        }
        // Reaching here means neither path found a code; the event details are logged so unmapped
        // keys can be diagnosed.
        LogWrapper.v("Can't coerce event to scancode: " + event.toString() );
        LogWrapper.v("Event unicode char: " + event.getUnicodeChar() );
        LogWrapper.v("Event chars: " + event.getCharacters() );
        LogWrapper.v("(unreliable) Scancode: " + event.getScanCode() );

        return 0;
    }

    /**
     * Clears focus from the view and hides the input method for its window. A null context or
     * view, a view with no window token (not attached to a window), or a missing
     * InputMethodManager each log and return without hiding anything.
     */
    public static void closeSoftKeyboard(Context context,View view)
    {

        if(context == null || view == null)
        {
            LogWrapper.e("Invalid arguments!");
            return;
        }
        // Focus is cleared before the token check, so even a request that is then rejected leaves
        // the view unfocused.
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE );
        IBinder windowToken = view.getWindowToken();

        if( windowToken == null )
        {
            LogWrapper.e("No window token! Ignoring close keyboard request.");
            return;
        }

        if( imm == null )
        {
            LogWrapper.w( "No input method manager." );
            return;
        }
        imm.hideSoftInputFromWindow( windowToken, 0 );
    }

    /**
     * Focuses the view and asks for the keyboard, escalating through up to three calls while
     * showSoftInput reports false. The first call uses SHOW_IMPLICIT. The last goes through
     * showSoftInputFromInputMethod with the application window token, and its result is not
     * checked.
     */
    public static void requestSoftKeyboard(Context mContext, View searchField)
    {
        final InputMethodManager imm = (InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
        // The view must be focusable and focused first, because showSoftInput acts on the focused
        // view.
        searchField.setFocusable(true);
        searchField.requestFocus();
        boolean result = imm.showSoftInput( searchField, InputMethodManager.SHOW_IMPLICIT );
        if( result == false )
        {
            LogWrapper.w( "Limp keyboard detected." );
            result = imm.showSoftInput( searchField, InputMethodManager.RESULT_UNCHANGED_SHOWN );
        }
        if( result == false )
        {
            LogWrapper.e("Limp keyboard persists, final attempt to get it up!");
            imm.showSoftInputFromInputMethod( searchField.getApplicationWindowToken(), 0 );
        }
    }

    /**
     * Focuses the view, then flips the keyboard: it is shown if hidden, and hidden only if it was
     * shown implicitly (HIDE_IMPLICIT_ONLY). Nothing is returned, so the caller cannot tell which
     * way it went.
     */
    public static void toggleSoftKeyboard(Context mContext, View searchField)
    {
        final InputMethodManager imm = (InputMethodManager)mContext.getSystemService( Context.INPUT_METHOD_SERVICE );
        searchField.setFocusable(true);
        searchField.requestFocus();
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * Sets the dialog window's soft input state instead of calling the input method; the state
     * applies when the window takes input focus.
     */
    public static void closeSoftKeyboardFromDialog( Dialog dialog )
    {
        Window window = dialog.getWindow();
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
    }

    /**
     * Counterpart of closeSoftKeyboardFromDialog; it asks for the keyboard to be visible when the
     * dialog window gets focus.
     */
    public static void requestSoftKeyboardFromDialog( Dialog dialog )
    {
        Window window = dialog.getWindow();
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
    }

    /**
     * Static flags read by every worker loop of forceKeyboardDown and forceKeyboardUp; setting one
     * to true stops retries after the current attempt. Each worker resets its flag to false on
     * exit, so with several children the first worker to finish clears the flag for the rest.
     */
    public static boolean abortForceKBDown = false;
    public static boolean abortForceKBUp = false;

    /**
     * Passes the activity's own Handler, so the posted focus requests run on it.
     */
    public static void forceKeyboardDown(SecureActivity activity)
    {
        forceKeyboardDown( activity, activity.getHandler() );
    }
    /**
     * Attempt to programmatically force the keyboard down, retrying a few times.
     * @param activity
     */
    public static void forceKeyboardDown(final Activity activity, final Handler h)
    {
        // Starts one thread per direct child of the content root. Each thread posts requestFocus
        // for its child to the Handler, then calls hideSoftInputFromWindow repeatedly and reads
        // the outcome from its IMMResultReceiver. A missing content root or zero children returns
        // without starting any thread.
        ViewGroup  vg = (ViewGroup)activity.findViewById(android.R.id.content);
        if(vg!=null)
        {
            int childCount = vg.getChildCount();
            if(childCount==0)
            {
                return;
            }
            LogWrapper.i("root view found "+childCount);
            for(int x = 0;x < childCount;x++)
            {
                final IMMResultReceiver receiver =  new IMMResultReceiver(h);
                final View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(x);
                final InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Focus changes are posted to the Handler rather than made on this
                            // background thread.
                            h.post(new Runnable()
                            {
                                public void run()
                                {
                                    v.requestFocus();
                                }
                            });
                            boolean loop = true;
                            int count = 0;
                            while(loop)
                            {
                                    imm.hideSoftInputFromWindow( v.getWindowToken(), 0, receiver );
                                    String r = receiver.getResult();
                                    LogWrapper.i("IMM "+r);
                                    // Either hidden result ends the loop; any other result
                                    // retries.
                                    if(r.equals("RESULT_HIDDEN") || r.equals("RESULT_UNCHANGED_HIDDEN"))
                                    {
                                        loop = false;
                                    }
                                    else
                                    {
                                        // count++<3 compares before incrementing: failures at
                                        // count 0, 1 and 2 retry and the one at 3 stops. That
                                        // allows at most four attempts unless the abort flag is
                                        // set.
                                        loop = count++<3&&!abortForceKBDown;
                                    }
                                    try
                                    {
                                        // A 250 ms pause follows every attempt, including a
                                        // successful or final one, so four attempts add up to
                                        // about one second of sleep.
                                        Thread.sleep(250);
                                    }
                                    catch(InterruptedException e){}
                            }
                            // Clearing here lets a later call retry again, but it also clears an
                            // abort meant for sibling workers that are still running.
                            abortForceKBDown = false;
                        }
                    }).start();
            }
        }
    }
    /**
     * Attempt to programmatically force the keyboard up, retrying a few times.
     * @param activity
     */
    public static void forceKeyboardUp(SecureActivity activity)
    {
        // Delegates with the activity's Handler.
        forceKeyboardUp( activity, activity.getHandler() );
    }

    /**
     * Mirrors forceKeyboardDown for showing: one thread per child, a posted focus request, and up
     * to four attempts 250 ms apart. It calls showSoftInput instead, stops on the two shown
     * results and checks abortForceKBUp.
     */
    public static void forceKeyboardUp(final Activity activity,final Handler h)
    {
        ViewGroup  vg = (ViewGroup)activity.findViewById(android.R.id.content);
        if(vg!=null)
        {
            int childCount = vg.getChildCount();
            if(childCount==0)
            {
                return;
            }
            LogWrapper.i("root view found "+childCount);
            for(int x = 0;x < childCount;x++)
            {
                final IMMResultReceiver receiver =  new IMMResultReceiver(h);
                final View v = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(x);
                final InputMethodManager imm = (InputMethodManager)activity.getSystemService( Context.INPUT_METHOD_SERVICE );
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        h.post(new Runnable()
                        {
                            public void run()
                            {
                                v.requestFocus();
                            }
                        });
                        boolean loop = true;
                        int count = 0;
                        while(loop)
                        {
                            imm.showSoftInput( v, 0, receiver );
                            String r = receiver.getResult();
                            LogWrapper.i("IMM "+r);
                            if(r.equals("RESULT_SHOWN") || r.equals("RESULT_UNCHANGED_SHOWN"))
                            {
                                loop = false;
                            }
                            else
                            {
                                loop = count++<3&&!abortForceKBUp;
                            }
                            try
                            {
                                Thread.sleep(250);
                            }
                            catch(InterruptedException e){}
                        }
                        abortForceKBUp = false;
                    }
                }).start();
            }
        }
    }

        /**
         * Both lookups run in native code. getScanCode turns a character code into a scancode;
         * getX11KeySym is the last fallback of scanCodeToX11KeySym.
         */
        public static native int getScanCode(int uc);
        private static native int getX11KeySym(int sc);

        /**
         * Converts all characters or none: it returns one scancode per character, or an empty
         * array when the text is empty, the keyboard flag is false, or any character falls outside
         * [0-9A-Za-z]. "ab1" gives three codes, while "a b" gives none because of the space.
         */
        @SuppressWarnings("unused")
        public static int[] getScancodes(String chars,boolean keyboardOn)
        {
            int err[] = new int[0];
            if( StringUtils.isEmpty( chars )  || !keyboardOn )
            {
                return err;
            }
            int[] codes = new int[chars.length()];
            for( int i = 0; i < chars.length(); i++ )
            {
                char upper = chars.charAt( i );
                if( isAlphaNumericUC( upper ) && upper != 0 )
                {
                    codes[i] = getScanCode( upper );
                }
                else
                {
                    return err;
                }
            }
            return codes;
        }

        /**
         * Checks whether a key event should be ignored: modifier keys,
         * game controller buttons and, above API 10, ctrl/meta/function keys.
         *
         * @param event
         * @return
         *          Check if should be ignored
         */
        public static boolean ignore(KeyEvent event)
        {
            // Game buttons are matched as two key code ranges; && binds tighter than ||, so each
            // range is tested on its own.
            int keycode = event.getKeyCode();
            if((keycode >= KeyEvent.KEYCODE_BUTTON_A && keycode <= KeyEvent.KEYCODE_BUTTON_MODE) ||
                keycode >= KeyEvent.KEYCODE_BUTTON_1 && keycode <= KeyEvent.KEYCODE_BUTTON_16)
            {
                LogWrapper.v("Ignoring game keycode button");
                return true;
            }
            switch( keycode )
            {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                    LogWrapper.v("Ignoring KEYCODE_SHIFT_LEFT");
                    return true;
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    LogWrapper.v("Ignoring KEYCODE_SHIFT_RIGHT");
                    return true;
                case KeyEvent.KEYCODE_ALT_LEFT:
                    LogWrapper.v("Ignoring KEYCODE_ALT_LEFT");
                    return true;
                case KeyEvent.KEYCODE_ALT_RIGHT:
                    LogWrapper.v("Ignoring KEYCODE_ALT_RIGHT");
                    return true;
                case KeyEvent.KEYCODE_CAPS_LOCK:
                    LogWrapper.v("Ignoring KEYCODE_CAPS_LOCK");
                    return true;
                case KeyEvent.KEYCODE_SYM:
                    LogWrapper.v("Ignoring KEYCODE_SYM");
                    return true;
            }

            // Ctrl, meta and function keys are only checked above API 10; on older platforms they
            // are not ignored.
            if( android.os.Build.VERSION.SDK_INT > 10 )
            {
                switch( keycode )
                {
                    case KeyEvent.KEYCODE_CTRL_LEFT:
                        LogWrapper.v("Ignoring KEYCODE_CTRL_LEFT");
                        return true;
                    case KeyEvent.KEYCODE_CTRL_RIGHT:
                        LogWrapper.v("Ignoring KEYCODE_CTRL_RIGHT");
                        return true;
                    case KeyEvent.KEYCODE_META_LEFT:
                        LogWrapper.v("Ignoring KEYCODE_META_LEFT");
                        return true;
                    case KeyEvent.KEYCODE_META_RIGHT:
                        LogWrapper.v("Ignoring KEYCODE_META_RIGHT");
                        return true;
                    // This key is matched by its literal value, and the log names it as the
                    // function key.
                    case 119:
                        LogWrapper.v("Ignoring KEYCODE_FUNCTION");
                        return true;
                }
            }
            return false;
        }

        /**
         * Checks whether the default input method is a phonetic one.
         *
         * @param context
         * @return
         */
        public static boolean isPhonetic(Context context)
        {
            String immId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            // An empty or missing setting counts as not phonetic. Otherwise the IME id is
            // lowercased and searched for any of three substrings, so the match is
            // case-insensitive and partial.
            if(!com.welletro.pocketcloudfree.utils.StringUtils.isEmpty(immId))
            {
                return immId!=null&&(immId.toLowerCase().contains("wnn")||immId.toLowerCase().contains("atok")||immId.toLowerCase().contains("axt9ime"));
            }
            return false;
        }

        /**
         * Checks whether shift, or above API 10 alt or ctrl, is pressed.
         *
         * @param event
         * @return
         */
        public static boolean isPressed(KeyEvent event)
        {
            // The non-short-circuit | makes every query run; the result is true if any checked
            // modifier is down.
            boolean isPressed = event.isShiftPressed();
            if( android.os.Build.VERSION.SDK_INT > 10 )
            {
                isPressed =isPressed | event.isAltPressed();
                isPressed = isPressed | event.isCtrlPressed();
            }
            return isPressed;
        }


        /**
         * Some keyboard debugging stuff, so we have something to test by.
         *
         * @param activity
         * @param outAttrs
         */
        public static void debugKeyboard(AbstractSessionActivity activity, EditorInfo outAttrs)
        {
            // Writes build fields, the editor attributes and the default IME id to the debug log;
            // nothing is changed.
            LogWrapper.d("Model: " + Build.MODEL);
            LogWrapper.d("Board: " + Build.BOARD);
            LogWrapper.d("Device: " + Build.DEVICE);
            LogWrapper.d("Product: " + Build.PRODUCT);

            LogWrapper.d("PrivateIMEOptions: "+outAttrs.privateImeOptions);
            LogWrapper.d("IME inputType: "+outAttrs.inputType);
            LogWrapper.d("IME options: "+outAttrs.imeOptions);
            LogWrapper.d("Package Name: "+outAttrs.packageName);


            String immId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            LogWrapper.d("IME (default): " + immId);
        }

    /**
     * Returns true, with a log line, for the two known built-in ids; any other id gives false.
     */
    public static boolean builtIn(int deviceId)
    {
        switch( deviceId )
        {
            case GALAXY_S_BUILTIN_ID:
                LogWrapper.d("Built in galaxy s keyboard");
                return true;
            case ANDROID_DEFAULT_BUILTIN_ID:
                LogWrapper.d("Built in android keyboard");
                return true;
            default:
                return false;
        }
    }

    /**
     * Only left-alt events from the Galaxy S built-in id are dropped; keyEventToScancode returns 0
     * for them before any lookup.
     */
    public static boolean ignoreDevice(KeyEvent event)
    {
        switch( event.getDeviceId() )
        {
            case GALAXY_S_BUILTIN_ID:
                return ( event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT );
            default:
                return false;
        }
    }

    /**
     * Prefers the event's own unicode character. When that is 0 or negative, letters and digits
     * are rebuilt from the key code by adding a fixed offset, in upper case when MetaSupport.shift
     * reports shift. KEYCODE_B (30) without shift gives 68 + 30 = 98, 'b'; KEYCODE_7 (14) gives 41
     * + 14 = 55, '7'. Other key codes return 0.
     */
    public static int keyEventToUnicode(KeyEvent event)
    {
        int unicode = 0;

        if( event.getUnicodeChar() > 0 )
        {
            unicode = event.getUnicodeChar();
        }
        else
        {
            LogWrapper.i("keyEventToUnicode: no unicode char - trying keycode to unicode conversion");
            int keyCode  = event.getKeyCode();
            boolean isShift = MetaSupport.shift(event.getMetaState() );
            int alphabet_c_ord  = ( ( isShift ) ? 'A' : 'a' );
            int number_c_ord    = '0';
            int alph_numeric_c  = alphabet_c_ord - KeyEvent.KEYCODE_A;     // 36 or 68
            int digit_numeric_c = number_c_ord - KeyEvent.KEYCODE_0;       // 41

            if( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
            {
                unicode = digit_numeric_c + keyCode;
            }
            else
            if( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )
            {
                unicode = alph_numeric_c + keyCode;
            }
            else
            {
                LogWrapper.v("Couldn't convert keycode (" + keyCode + ") to unicode.");
            }
        }

        return unicode;
    }

    /**
     * Line feed (10) becomes 13 first. Codes 1 to 31 then have 0xFF00 ORed in, so 13 becomes
     * 0xFF0D and 9 becomes 0xFF09, the same values scanCodeToX11KeySym gives Enter and Tab. Zero,
     * negative values and codes above 31 pass through unchanged.
     */
    public static int unicodeToKeySym(int unicode)
    {
        int keySym = unicode;
        switch( unicode )
        {
            case 10:
                keySym = 13;
                break;
        }
        // check to see if we still think the key is a control char.
        // these fall in the ascii range control chars of 0-31. currently,
        // this includes the ctrl keys.
        if( keySym > 0 && keySym <= 31 )
        {
            keySym |= 0xFF00;
            LogWrapper.i("converted unicode control char to x11-keysym: " + keySym);
        }
        return keySym;
    }

    /**
     * Overrides only two scan codes; every other code returns 0. Scan code 56, labelled left alt
     * in scanCodeToX11KeySym, maps to a different keysym here.
     */
    public static int scanCodeToX11KeySymForMac(int scanCode)
    {
        int keySym = 0;

        switch( scanCode )
        {
            case 56:
                keySym = 0xFFE7;
                break;

            case 157:
                keySym = 0xFFE9;
                break;

            default:
                break;
        }

        return keySym;
    }

    /**
     * Explicit cases are checked first. In the default branch, digits are computed, codes already
     * in the printable ranges are kept, and anything else goes to native getX11KeySym. Scan code 2
     * becomes 2 + 47 = 49, '1', and 11 becomes 48, '0'.
     */
    public static int scanCodeToX11KeySym(int scanCode)
    {
        switch( scanCode )
        {
            case 1:			// Esc
                scanCode = 0xFF1B;
                break;

            case 14:		// Backspace
                scanCode = 0xFF08;
                break;

            case 15:		// Tab
                scanCode = 0xFF09;
                break;

            case 28:		// Enter
                scanCode = 0xFF0D;
                break;

            case 29:		// Left ctrl
                scanCode = 0xFFE3;
                break;

            case 42:		// Left shift
                scanCode = 0xFFE1;
                break;

            case 56:		// Left alt
                scanCode = 0xFFE9;
                break;

            case 57:		// Space
                scanCode = 0x0020;
                break;

            case 59:		// F1
                scanCode = 0xFFBE;
                break;
            case 60:
                scanCode = 0xFFBF;
                break;
            case 61:
                scanCode = 0xFFC0;
                break;
            case 62:
                scanCode = 0xFFC1;
                break;
            case 63:
                scanCode = 0xFFC2;
                break;
            case 64:
                scanCode = 0xFFC3;
                break;
            case 65:
                scanCode = 0xFFC4;
                break;
            case 66:
                scanCode = 0xFFC5;
                break;
            case 67:
                scanCode = 0xFFC6;
                break;
            case 68:		// F10
                scanCode = 0xFFC7;
                break;

            case 71:
                scanCode = 0xFF50;
                break;

            case 72:
                scanCode = 0xFF52;
                break;

            case 73:
                scanCode = 0xFF55;
                break;

            case 75:
                scanCode = 0xFF51;
                break;

            case 77:
                scanCode = 0xFF53;
                break;

            case 79:
                scanCode = 0xFF57;
                break;

            case 80:
                scanCode = 0xFF54;
                break;

            case 81:
                scanCode = 0xFF56;
                break;

            case 82:
                scanCode = 0xFF63;
                break;

            case 83:
                scanCode = 0xFFFF;
                break;

            case 87:		// F11
                scanCode = 0xFFC8;
                break;
            case 88:		// F12
                scanCode = 0xFFC9;
                break;
            default:
                LogWrapper.v("default x11 lookup");
                // Codes 32 to 90 and 97 to 126 are returned as they are; codes with explicit cases
                // above, such as 57, never reach this test.
                if( scanCode >= 2 && scanCode <= 10 )
                {
                    // digits 1-9
                    scanCode += 47;
                }
                else
                if( scanCode == 11 )
                {
                    scanCode = 48;
                }
                else
                if( ( scanCode >= 32 && scanCode <= 90 ) ||
                ( scanCode >= 97 && scanCode <= 126 ) )
                {
                    // already a printable keysym
                }
                else
                {
                    // Any remaining code, for example 12 or 13, is handed to the native lookup and
                    // its result is returned as is.
                    LogWrapper.w("last-ditch effort for " + scanCode);
                    scanCode = getX11KeySym(scanCode);
                }
        }

        return scanCode;
    }
}
