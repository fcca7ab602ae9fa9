/*
 * Edit text that treats the drawable on its right side as a clear button: the icon shows only
 * while the field holds text (and, on focus changes, only while focused), and a tap on it empties
 * the field. At construction the four compound drawables are saved and the right one is kept as
 * the icon, so every later redraw reuses the saved left, top and bottom drawables. The view
 * listens to its own focus and text changes and passes each text callback on to one optional
 * listener.
 */
package com.sq.sdk.zennorio.ui.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class RightIconEditText extends AppCompatEditText
        implements View.OnFocusChangeListener, TextWatcher {

    /**
     * Left, top, right and bottom drawables as they were when the view was built; only indices 0,
     * 1 and 3 are reused when the right slot is toggled.
     */
    private Drawable[] mCompoundDrawables;

    /**
     * Icon shown in the right slot; while it is null, toggling does nothing and taps are never
     * treated as clear taps.
     */
    private Drawable mCompoundRightDrawable;

    private OnTextChangeListener mOnTextChangeListener;

    public interface OnTextChangeListener {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    public RightIconEditText(Context context) {
        this(context, null);
    }

    public RightIconEditText(Context context, AttributeSet ats) {
        this(context, ats, android.R.attr.editTextStyle);
    }

    public RightIconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the super constructor, so drawables from XML attributes are already applied; the
     * icon starts hidden even if the field already has text.
     */
    private void init() {
        mCompoundDrawables = getCompoundDrawables();
        mCompoundRightDrawable = mCompoundDrawables[2];
        setCleanIconVisible(false);
        this.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * 设置清除图标的显示与隐藏
     *
     * @param visible
     */
    public void setCleanIconVisible(boolean visible) {
        // Without an icon the current drawables are left untouched.
        if (mCompoundRightDrawable == null) return;
        Drawable right =  !visible ? null : mCompoundRightDrawable;
        setCompoundDrawablesWithIntrinsicBounds
                (mCompoundDrawables[0], mCompoundDrawables[1], right, mCompoundDrawables[3]);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            setCleanIconVisible(getText().length() > 0);
        } else {
            setCleanIconVisible(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mCompoundRightDrawable != null) {
            float eventX = event.getX();
            // The hit area runs from the start of the right compound padding to the inner padding
            // edge, that is, the icon plus its drawable padding. With width 500, compound padding
            // 80 and padding 20, an up event at x between 420 and 480 clears the text and is
            // consumed.
            int startX = getWidth() - getCompoundPaddingRight();
            int endX = getWidth() - getPaddingRight();
            boolean isInnerWidth = (eventX > startX) && (eventX < endX);
            if (isInnerWidth) {
                setText("");
                setCleanIconVisible(false);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (mOnTextChangeListener != null) {
            mOnTextChangeListener.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the icon whenever the text is non-empty, with or without focus; clearing through
        // setText("") also passes through here.
        setCleanIconVisible(s.toString().length() > 0);
        if (mOnTextChangeListener != null) {
            mOnTextChangeListener.onTextChanged(s, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mOnTextChangeListener != null) {
            mOnTextChangeListener.afterTextChanged(s);
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mOnTextChangeListener = listener;
    }

    /**
     * Replaces the icon and shows it at once if there is text; passing null hides it and turns off
     * later toggling and tap clearing.
     */
    public void setCompoundRightDrawable(Drawable drawable) {
        mCompoundRightDrawable = drawable;
        setCompoundDrawablesWithIntrinsicBounds
                (mCompoundDrawables[0],
                        mCompoundDrawables[1],
                        getText().length() > 0 ? mCompoundRightDrawable : null,
                        mCompoundDrawables[3]);
    }

}
