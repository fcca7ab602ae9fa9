/*
 * Lets the soft keyboard type into the cloud phone. The view reports itself as a text editor, so
 * an input method attaches to it. Its connection forwards commits and deletes to AcsInputEx and
 * keeps no local text.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.cylara.acsdk.adapter.AcsInputEx;

/**
 * Invisible view that takes the soft keyboard for the cloud phone: committed text goes to the
 * remote side as text input, and a delete as the DEL key.
 */
public final class SoftInputView extends View {
    /**
     * This is the state last requested through show, and toggle flips it; it does not read whether
     * the keyboard is actually visible.
     */
    private boolean shown;

    public SoftInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, requestFocus in show can fail in touch mode, and showSoftInput only acts
        // on the focused view.
        setFocusableInTouchMode(true);
    }

    public void show(boolean show) {
        shown = show;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            requestFocus();
            imm.showSoftInput(this, 0);
        } else {
            // Hiding uses the window token rather than focus, so it still works after another view
            // has taken focus.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void toggle() {
        show(!shown);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true is what makes the input method ask this view for a connection.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new RemoteInputConnection(this);
    }

    static class RemoteInputConnection extends BaseInputConnection {
        RemoteInputConnection(View view) {
            // With fullEditor false the connection holds no editable buffer, so committed text is
            // not stored here.
            super(view, false);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            AcsInputEx.handleInputText(text.toString());
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // One DEL is sent whatever beforeLength and afterLength are, so a request to delete 3
            // characters sends a single key.
            AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_DEL);
            return true;
        }
    }
}
