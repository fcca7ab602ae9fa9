package com.sq.sdk.zennorio.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Drags a view (the touched one, or the given move target) with the finger. A touch that does not
 * move past the touch slop is left to the view, so its click still fires.
 */
public class MoveTouchListener implements View.OnTouchListener {
    private final boolean mKeepInParent;
    private final View mMoveTarget;
    private float mDownRawX;
    private float mDownRawY;
    private float mStartX;
    private float mStartY;
    private boolean mMoving;

    /**
     * @param keepInParent true keeps the moved view inside its parent's bounds
     */
    public MoveTouchListener(boolean keepInParent) {
        this(keepInParent, null);
    }

    public MoveTouchListener(boolean keepInParent, View moveTarget) {
        mKeepInParent = keepInParent;
        mMoveTarget = moveTarget;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View target = mMoveTarget != null ? mMoveTarget : v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mStartX = target.getX();
                mStartY = target.getY();
                mMoving = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (!mMoving) {
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                        return false;
                    }
                    mMoving = true;
                    // A drag is no tap: the view must not click on release.
                    v.setPressed(false);
                    v.cancelLongPress();
                }
                float x = mStartX + dx;
                float y = mStartY + dy;
                if (mKeepInParent && target.getParent() instanceof View) {
                    View parent = (View) target.getParent();
                    x = Math.max(0, Math.min(x, parent.getWidth() - target.getWidth()));
                    y = Math.max(0, Math.min(y, parent.getHeight() - target.getHeight()));
                }
                onMove(target, x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoving) {
                    mMoving = false;
                    reLayout(target);
                    return true;
                }
                return false;
            default:
                return mMoving;
        }
    }

    /**
     * Puts the moved view at x, y (in its parent).
     */
    protected void onMove(View v, float x, float y) {
        v.setX(x);
        v.setY(y);
    }

    /**
     * Called once a drag ends.
     */
    protected void reLayout(View v) {
    }
}
