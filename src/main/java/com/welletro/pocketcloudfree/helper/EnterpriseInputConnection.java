/*
 * Feeds soft-keyboard input into an EditText as upper-case text in five-character groups separated
 * by dashes, such as ABCDE-FGHIJ. Characters arrive through commitText or sendKeyEvent, and both
 * add a dash when the length reaches 5, 11, 17 or 23. Deletion takes two paths: a delete key event
 * trims the text at once, while deleteSurroundingText only sets a flag so that the next commitText
 * overwrites the last character instead of appending. At lengths 6, 12, 18 and 24 the text ends in
 * a dash, and both paths treat that dash and the character before it as one unit. Most other
 * InputConnection methods only log and return false, 0 or null.
 */
package com.welletro.pocketcloudfree.helper;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.EditText;

public class EnterpriseInputConnection implements InputConnection {

    /**
     * The view whose text every editing method reads and rewrites; the constructor casts the
     * target view, so it must be an EditText.
     */
    EditText thisText;
    /**
     * Set by deleteSurroundingText and cleared by the next commitText, which then replaces the
     * last character instead of appending.
     */
    boolean deleteSurroundingTextEntered = false;
    String lastTime = null;

    public EnterpriseInputConnection(View targetView, boolean fullEditor) {

        deleteSurroundingTextEntered = false;
        thisText = (EditText) targetView;
        // The trimmed length is only used for the log line.
        int textCount = thisText.getText().toString().trim().length();
        
        LogWrapper.e("In Constructor text Count: " + textCount);
        

    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition){

        LogWrapper.e("Set Compsing text");
        return false;
    }

    @Override
    public boolean beginBatchEdit(){
        LogWrapper.e("beginBatchEdit");
        return false;
    }

    @Override
    public boolean clearMetaKeyStates(int states){
        LogWrapper.e("clearMetaKeyStates");
        return false;
    }

    @Override
    public boolean commitCompletion(CompletionInfo text){
        LogWrapper.e("commitCompletion");
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correctionInfo){
        LogWrapper.e("commitCorrection");
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        LogWrapper.e("commitText");

        if (deleteSurroundingTextEntered) {
            // A delete was requested before this commit; replace the last character with the new text
            LogWrapper.e("Deleting Text:");
            String temp;
            int textCount = thisText.getText().toString().length();
            // Lengths 6, 12, 18 and 24 are one past the points where a dash is appended, so the
            // text ends in a dash there. For example, "ABC" with "x" committed gives "ABX", while
            // "ABCDE-" with "x" gives "ABCDX-".
            if(textCount!=6&&textCount!=12&&textCount!=18&&textCount!=24) {
                // Replace the last character with the newly entered character.
                temp = thisText.getText().toString();
                temp = temp.substring(0,temp.length()-1);
                temp = temp +text;
                // The whole text is upper-cased, not just the new character, and the cursor is
                // moved to the end.
                thisText.setText(temp.toString().toUpperCase());
                thisText.setSelection(temp.length());
            } else {
                // The text ends with "?-": replace the character before the dash and keep the dash.
                temp = thisText.getText().toString();
                temp = temp.substring(0,temp.length()-2);
                temp = temp + text + "-";
                thisText.setText(temp.toString().toUpperCase());
                thisText.setSelection(temp.length());
            }
            deleteSurroundingTextEntered = false;
        } else {
            LogWrapper.e("Appending Text");
            thisText.append(text.toString().toUpperCase());

        }

        // add a dash after each group of five characters
        int textCount = thisText.getText().toString().length();
        // Checked after both branches. Appending "E" to "ABCD" reaches length 5 and gives
        // "ABCDE-". A replacement at a dash boundary leaves the length at 6, 12, 18 or 24, so no
        // second dash is added.
        if(textCount==5||textCount==11||textCount==17||textCount==23) {
            thisText.append("-");

        }


        return false;
    }

    @Override
    public boolean deleteSurroundingText(int leftLength, int rightLength){

        // The next committed text replaces the last character
        deleteSurroundingTextEntered = true;
        // Keep the cursor at the end of the first group
        if(thisText.getText().toString().length()==5) {

            // Focus is requested first so that the cursor position set next applies to the focused
            // field.
            thisText.requestFocus();
            thisText.setSelection(5);

        }

        LogWrapper.e("deleteSurroundingText");
        // Nothing is removed here; the change waits for commitText. If no commit follows, the flag
        // stays set and affects the next commit.
        return false;
    }

    @Override
    public boolean endBatchEdit(){
        LogWrapper.e("endBatchEdit");
        return false;
    }

    @Override
    public boolean finishComposingText(){
        LogWrapper.e("getCursorCapsMode");
        return false;
    }

    @Override
    public  int getCursorCapsMode(int reqModes){
        LogWrapper.e("getCursorCapsMode");
        // 0 asks the keyboard for no automatic capitalisation; upper-casing is done in commitText
        // instead.
        return 0;
    }

    @Override
    public  ExtractedText getExtractedText(ExtractedTextRequest request, int flags){
        LogWrapper.e(request.toString());
        LogWrapper.e("getExtractedText");

        // get the current text
        String temp = thisText.getText().toString();
        // set the edittext to the current text and set the focus to the end of the current text
        thisText.setText(temp);
        thisText.setSelection(temp.length());

        // The text is set back to its own value with the cursor at the end, and null tells the
        // keyboard that no extracted text is available.
        return null;
    }

    @Override
    public CharSequence getSelectedText(int flags){
        LogWrapper.e("getSelectedText");
        return null;
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags){
        LogWrapper.e("getTextAfterCursor");
        return null;
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags){
        LogWrapper.e("getTextBeforeCursor");
        return null;
    }

    @Override
    public boolean performContextMenuAction(int id){
        LogWrapper.e("performContextMenuAction");
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction){
        LogWrapper.e("performEditorAction");
        return false;
    }

    @Override
    public boolean performPrivateCommand(String action, Bundle data){
        LogWrapper.e("performPrivateCommand");
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled){
        LogWrapper.e("reportFullscreenMode");
        return false;
    }



    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        LogWrapper.e("sendKeyEvent: " + event.getKeyCode());
        LogWrapper.e("event.getCharacters(): " + event.getCharacters());

        // Computed for every event, but only used for non-delete key-down events.
        char charPressed = (char) event.getUnicodeChar();
      
        String temp;
        // Key code 67 is KeyEvent.KEYCODE_DEL. Only the key-down half of a press acts, so each
        // press edits the text once.
        if (event.getKeyCode() == 67  && event.getAction() == KeyEvent.ACTION_DOWN) {

            // delete - get the text and remove last character
            temp = thisText.getText().toString();
            // we're checking to make sure you can't delete on an empty string
            if(temp.length()==0){
                // An empty field reports the delete as handled and changes nothing.
                return true;
            }
                
            if(temp.length()>0) {
                int textCount = thisText.getText().toString().length();

                // Same dash-boundary rule as commitText: "ABC" becomes "AB", and "ABCDE-" becomes
                // "ABCD".
                if(textCount!=6&&textCount!=12&&textCount!=18&&textCount!=24) {

                    temp = temp.substring(0,temp.length()-1);
                    LogWrapper.e("sendKeyEvent temp after 2:" + temp);
                    thisText.setText(temp);
                    thisText.setSelection(temp.length() );
                }
                else{

                    // remove the trailing dash together with the character before it
                    temp = temp.substring(0,temp.length()-2);
                    LogWrapper.e("sendKeyEvent temp after 1:" + temp);
                    thisText.setText(temp);
                    thisText.setSelection(temp.length());

                }
            }

        } else if(event.getAction() == KeyEvent.ACTION_DOWN){
            // Unlike commitText, the character is appended as the key event produced it, without
            // upper-casing; the same dash rule at 5, 11, 17 and 23 follows.
            thisText.append(charPressed + "");
            int textCount = thisText.getText().toString().length();
            if(textCount==5||textCount==11||textCount==17||textCount==23) {
                thisText.append("-");
            }


        }

        // Returns false for every event except a delete on empty text.
        return false;
    }

    @Override
    public boolean setComposingRegion(int start, int end){
        LogWrapper.e("setComposingRegion");
        return false;
    }

    @Override
    public boolean setSelection(int start, int end){
        LogWrapper.e("setSelection");
        return false;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength){
        LogWrapper.e("deleteSurroundingTextInCodePoints");
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode){
        LogWrapper.e("requestCursorUpdates");
        return false;
    }

    @Override
    public Handler getHandler(){
        LogWrapper.e("getHandler");
        return null;
    }

    @Override
    public void closeConnection(){
        LogWrapper.e("closeConnection");
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts){
        LogWrapper.e("commitContent");
        return false;
    }

}
