/*
 * A floating menu button that opens and closes a separate anchor container in the activity with a
 * scale-and-fade animation, and hides itself after a period without use. When attached, it finds
 * the anchor container by ID in the hosting Activity. The context must therefore be an Activity
 * whose layout has that ID. showControl makes the button visible and schedules a hide after 3000
 * ms through autoHideHandler, which also closes an open menu. menuExpanded makes showMenu and
 * hideMenu run only from the opposite state, and a running animation is cancelled before a new one
 * starts.
 */
package com.zallevan.client.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class ControlLayout extends FrameLayout {

    private ImageView menuControl;
    private AnimatorSet animatorSet;
    int controlHeight;
    private int controlWidth;
    /**
     * Changes when an animation starts, not when it ends.
     */
    AtomicBoolean menuExpanded = new AtomicBoolean(false);
    /**
     * Cleared when the hide animation ends.
     */
    AtomicBoolean transitioning = new AtomicBoolean(false);
    private View controlView;
    ViewGroup anchorContainer;
    /**
     * The no-argument Handler uses the looper of the thread that builds the view. A what of 0
     * shows the button. Any other value closes the menu and hides the button.
     */
    Handler autoHideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setVisibility(VISIBLE);
            } else {
                hideMenu();
                setVisibility(INVISIBLE);
            }
        }
    };

    public ControlLayout(Context context) {
        this(context, null);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    /**
     * Passed on to the inner menu button, so a long press on it reaches the same listener.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        menuControl.setOnLongClickListener(l);
    }

    final void attachToAnchor() {
        findAnchorContainer();
    }

    /**
     * Removing all pending messages drops any earlier hide timer, so each call restarts the 3000
     * ms countdown. The show is queued rather than run directly.
     */
    final void showControl() {
        autoHideHandler.removeCallbacksAndMessages(null);
        Message message = autoHideHandler.obtainMessage(0);
        autoHideHandler.sendMessage(message);
        scheduleAutoHide();
    }

    private void initControl() {
        setClipChildren(false);

        Context context = getContext();
        controlView = View.inflate(context, R.layout.view_control, this);
        // The anchor container is given this 132 by 222 dp size in showMenu.
        controlWidth = Utils.dpToPx(context, 132);
        controlHeight = Utils.dpToPx(context, 222);
        menuControl = controlView.findViewById(R.id.menu_control);
        menuControl.setOnTouchListener(new FloatActionItemTouchListener(this, true, this));
        menuControl.setOnClickListener(new MenuControlClickListener(this));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachToAnchor();
    }

    final void scheduleAutoHide() {
        autoHideHandler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Scale and alpha run from 1 to 0 over 300 ms, with the pivot at the container's left edge and
     * vertical middle. The container becomes INVISIBLE only when the animation ends.
     */
    private void hideMenu() {
        if (!menuExpanded.get()) return;
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 1, 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 1, 0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 1, 0);
        anchorContainer.setPivotX(0);
        anchorContainer.setPivotY(anchorContainer.getHeight() / 2);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(scaleX).with(alpha).with(scaleY);
        animatorSet.setDuration(300);
        animatorSet.start();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                transitioning.set(false);
                anchorContainer.setVisibility(INVISIBLE);
            }
        });
        menuExpanded.set(false);
    }

    /**
     * The flag alone decides the direction.
     */
    public void toggleMenu() {
        if (!menuExpanded.get()) {
            showMenu();
        } else {
            hideMenu();
        }
    }

    /**
     * Sizes the container and then centres it vertically on this view, 20 dp to the right of this
     * view's left edge. For example, at y 500 with height 100 and controlHeight 666 px, the new y
     * is 500 + 50 − 333 = 217. getX and getY are relative to this view's parent, so the placement
     * assumes the container uses the same origin.
     */
    private void showMenu() {
        if (menuExpanded.get()) return;
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        animatorSet = new AnimatorSet();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchorContainer.getLayoutParams();
        layoutParams.width = controlWidth;
        layoutParams.height = controlHeight;
        anchorContainer.setLayoutParams(layoutParams);
        anchorContainer.setVisibility(VISIBLE);
        anchorContainer.setY(getY() + getHeight() / 2 - controlHeight / 2);
        anchorContainer.setX(getX() + Utils.dpToPx(getContext(), 20));
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(anchorContainer, "scaleX", 0, 1);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(anchorContainer, "scaleY", 0, 1);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(anchorContainer, "alpha", 0, 1);
        anchorContainer.setPivotX(0);
        anchorContainer.setPivotY(controlHeight / 2);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(scaleX).with(alpha).with(scaleY);
        animatorSet.setDuration(300);
        animatorSet.start();
        menuExpanded.set(true);
    }

    /**
     * The cast throws unless the context is an Activity. findViewById returns null when no view
     * has that ID, and showMenu uses the result without checking.
     */
    private void findAnchorContainer() {
        anchorContainer = ((Activity) getContext()).findViewById(getLayerId());
    }

    private int getLayerId() {
        return R.id.anchor_container;
    }



}
