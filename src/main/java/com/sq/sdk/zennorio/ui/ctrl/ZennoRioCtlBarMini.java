/*
 * A floating control bar that sits at the left screen edge, slides partly off-screen after a
 * pause, and opens into a row of quit, keep-streaming, quality-profile and latency items. Handler
 * messages drive the slide in and out, and the slide-in always queues a delayed slide-out. mShown
 * records whether the bar is fully in and so whether dragging is allowed, while mExpand records
 * whether the row is open and blocks the auto-hide. Profile choices go to
 * CloudAppClient.setProfile, and setProfile(String) turns a JSON latency value into text and a
 * three-level color.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.api.CloudAppClient;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.FloatUIConfig;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.ui.MoveTouchListener;
import com.sq.sdk.zennorio.ui.help.UIHelper;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The bar's horizontal position is the state the user sees: x = 0 means fully shown, and a
 * negative x means partly hidden.
 */
public class ZennoRioCtlBarMini extends FrameLayout {
    private static final String TAG = "ZennoRioCtlBarMini";
    private ImageView mFloatMenu;
    private TextView mFloatQuit;
    private TextView mFloatProfile;
    private ViewGroup mFloatMenuContainer;
    private PopupWindow mPopupWindow;
    /**
     * The profile item now marked selected in the popup, so the next choice can clear it.
     */
    private View mSelectedView;
    private TextView mFloatRtt;
    /**
     * The last latency bucket applied; it starts null, so the first setProfile call always sets
     * the colors.
     */
    private RTT mRtt;
    private View mRootView;
    private TextView mFloatKeepingStream;

    /**
     * Buckets are: under 100 ms is NICE, 100 to 200 ms inclusive is SLOW, and anything above is
     * BAD.
     */
    private enum RTT {
        NICE,
        SLOW,
        BAD
    }

    /**
     * Set true once the slide-in starts and false once the slide-out starts; the touch listener
     * refuses drags while it is false.
     */
    private AtomicBoolean mShown = new AtomicBoolean(false);
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view, so the
     * animations run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_BUTTON:
                    ObjectAnimator.ofFloat(mRootView, "x", 0)
                            .setDuration(300)
                            .start();
                    mShown.set(true);
                    // Re-arms the delayed hide; sendHideMessage does nothing while the menu is
                    // expanded.
                    sendHideMessage();
                    break;

                case MSG_HIDE_BUTTON:
                    // Moving the bar 20 dp past the left edge leaves part of it visible, and the
                    // root click handler checks for this negative x.
                    ObjectAnimator.ofFloat(mRootView, "x",
                            -Utils.dip2px(getContext(), 20))
                            .setDuration(300)
                            .start();
                    mShown.set(false);
                    break;
            }
        }


    };
    /**
     * True while the menu row is open or opening; it is set at once, before the posted animations
     * run.
     */
    private AtomicBoolean mExpand = new AtomicBoolean(false);


    public ZennoRioCtlBarMini(Context context) {
        this(context, null);

    }

    public ZennoRioCtlBarMini(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZennoRioCtlBarMini(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Because a parent is passed, inflate attaches the layout and returns this view itself, so
        // animations and listeners on mRootView act on the whole bar.
        mRootView = inflate(context, R.layout.sq_cloudplay_ctr_menu_mini, this);
        mFloatMenuContainer = mRootView.findViewById(R.id.float_menu_container);
        mFloatMenu = mRootView.findViewById(R.id.float_menu);
        Bitmap floatBtnImg = getFloatBtnImg();
        // The layout's default icon is replaced only when the start config supplies one.
        if (floatBtnImg != null) {
            mFloatMenu.setImageBitmap(null);
            mFloatMenu.setImageBitmap(floatBtnImg);
        }
        mFloatQuit = mRootView.findViewById(R.id.float_quit);
        mFloatRtt = mRootView.findViewById(R.id.float_rtt);
        mFloatProfile = mRootView.findViewById(R.id.float_profile);
        mFloatKeepingStream = mRootView.findViewById(R.id.float_keeping_streaming);

        mFloatProfile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfilePop();
            }
        });

        mFloatQuit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In multiplexing mode the keeping time is set to 0 before stopping. In either
                // mode the client is stopped and the host is finished only if it is an Activity.
                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    CloudAppClient.setKeepingTime(0);
                }
                CloudAppClient.stop();
                Context context = ZennoRioCtlBarMini.this.getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        // Unlike quit, this never calls CloudAppClient.stop; it only extends the keeping time in
        // multiplexing mode and finishes the host Activity.
        mFloatKeepingStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CloudSdk) CloudSdk.getInstance()).getSdkConfig().isMultiplexing()) {
                    // keep the session alive for one year (in seconds)
                    CloudAppClient.setKeepingTime(60 * 60 * 24 * 365);
                }
                Context context = ZennoRioCtlBarMini.this.getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        mRootView.setOnTouchListener(new MoveTouchListener(true) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false while the bar is hidden lets the view's own touch handling run,
                // so a tap becomes the click that slides the bar in instead of a drag.
                if (!mShown.get()) {
                    return false;
                }
                return super.onTouch(v, event);
            }

            @Override
            protected void onMove(View view, float left, float top) {
                super.onMove(view, left, top);
                // Cancels the pending auto-hide so the bar does not slide away during a drag.
                mHandler.removeMessages(MSG_HIDE_BUTTON);
            }

            @Override
            protected void reLayout(View view) {
                // After the move ends, the bar is shown and the hide timer is restarted.
                hideButton();
            }
        });
        mRootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                float left = mRootView.getX();
                Log.d(TAG, "LEFT === " + left);
                // For example, with x at minus 20 dp a tap only slides the bar in; with x at 0 the
                // same tap opens or closes the menu.
                if (left < 0) {
                    mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
                } else {
                    if (!mExpand.get()) {
                        showMenuItem();
                    } else {
                        hideMenuItem();
                    }
                }
            }
        });
    }

    /**
     * No hide is queued while expanded, so an open menu stays on screen until it is closed.
     */
    private void sendHideMessage() {
        if (mExpand.get()) {
            return;
        }
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_BUTTON, HIDE_BUTTON_INTERVAL);
    }

    private void hideButton() {
        // Clearing every pending message first means only one show is queued and at most one hide
        // follows it. The net effect is that the bar is fully in for 3 s, then slides out.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(MSG_SHOW_BUTTON);
        sendHideMessage();
    }

    private static final int MSG_SHOW_BUTTON = 0;
    private static final int MSG_HIDE_BUTTON = 1;
    private static final int HIDE_BUTTON_INTERVAL = 3000;

    /**
     * The container's natural width, measured once; -1 means not yet measured. It must be cached
     * because the animations below rewrite layoutParams.width, so a later getWidth would return
     * the animated size.
     */
    private int mContainerWidth = -1;

    private void showMenuItem() {
        if (mExpand.get()) {
            return;
        }
        // INVISIBLE rather than GONE keeps the container in layout, so it has a real width when
        // the posted runnable reads it.
        mFloatMenuContainer.setVisibility(View.INVISIBLE);


        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mFloatMenu, "alpha", 1f, 0f);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mFloatMenu.setImageResource(R.drawable.ic_float_close);
            }
        });
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mFloatMenu, "alpha", 0f, 1f);
        // AnimatorSet.setDuration applies to each child, so the icon fades out for 300 ms,
        // switches to the close icon, then fades in for 300 ms.
        animatorSet.play(fadeOut).before(fadeIn);
        animatorSet.setDuration(300);
        animatorSet.start();

        // Posting defers the width read until after the pending layout pass; an unmeasured view
        // reports width 0.
        mFloatMenuContainer.post(new Runnable() {
            @Override
            public void run() {
                if (mContainerWidth <= 0) {
                    mContainerWidth = mFloatMenuContainer.getWidth();
                }
                Log.i(TAG, "width  is " + mContainerWidth);
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mFloatMenuContainer,
                        "alpha", 0.2F, 1f);

                // Growing layoutParams.width from 0 to the cached width over 500 ms, alongside the
                // alpha change, makes the items appear to slide out from the button.
                ValueAnimator move = ValueAnimator.ofInt(0, mContainerWidth);
                move.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ViewGroup.LayoutParams layoutParams =
                                mFloatMenuContainer.getLayoutParams();
                        layoutParams.width = (int) animator.getAnimatedValue();
                        mFloatMenuContainer.setLayoutParams(layoutParams);
                    }
                });
                animatorSet.play(fadeIn)
                        .with(move);
                animatorSet.setDuration(500);
                animatorSet.start();
                mFloatMenuContainer.setVisibility(View.VISIBLE);
            }
        });
        mExpand.set(true);
        // Drops any queued hide or show so the expanded bar stays put.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void hideMenuItem() {
        if (!mExpand.get()) {
            return;
        }

        mFloatMenuContainer.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "width  is " + mContainerWidth);
                AnimatorSet animatorSet = new AnimatorSet();
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mFloatMenuContainer,
                        "alpha", 1f, 0.2f);
                // Shrinks from the cached width to 0. If the menu was never expanded, hideMenuItem
                // returns early, so the cached width is always measured here.
                ValueAnimator move = ValueAnimator.ofInt(mContainerWidth, 0);
                move.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        ViewGroup.LayoutParams layoutParams =
                                mFloatMenuContainer.getLayoutParams();
                        layoutParams.width = (int) animator.getAnimatedValue();
                        mFloatMenuContainer.setLayoutParams(layoutParams);
                    }
                });
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // GONE at the end removes the zero-width container from layout;
                        // showMenuItem sets INVISIBLE again before measuring.
                        mFloatMenuContainer.setVisibility(View.GONE);
                    }
                });
                animatorSet.play(fadeOut)
                        .with(move);
                animatorSet.setDuration(500);
                animatorSet.start();

                AnimatorSet animatorSet2 = new AnimatorSet();
                ObjectAnimator fadeOut2 = ObjectAnimator.ofFloat(mFloatMenu, "alpha", 1f, 0f);
                fadeOut2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mFloatMenu.setImageResource(R.drawable.float_menu_control);
                    }
                });
                ObjectAnimator fadeIn2 = ObjectAnimator.ofFloat(mFloatMenu, "alpha", 0f, 1f);
                animatorSet2.play(fadeOut2).before(fadeIn2);
                animatorSet2.setDuration(300);
                animatorSet2.start();
            }
        });
        // mExpand must be cleared before hideButton, or sendHideMessage would skip queuing the
        // auto-hide.
        mExpand.set(false);
        hideButton();
    }


    private void showProfilePop() {
        // The popup is built once and reused, so the selected item survives between openings;
        // "auto" is selected at first creation.
        if (mPopupWindow == null) {
            View popView = inflate(getContext(), R.layout.layout_profile_list, null);
            TextView profileAuto = popView.findViewById(R.id.profile_auto);
            TextView profileSpeed = popView.findViewById(R.id.profile_speed);
            TextView profileNormal = popView.findViewById(R.id.profile_normal);
            TextView profileHigh = popView.findViewById(R.id.profile_high);

            mPopupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent background, together with outside-touchable and focusable, lets a tap
            // outside the popup dismiss it.
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            profileAuto.setOnClickListener(mProfileClickListener);
            profileSpeed.setOnClickListener(mProfileClickListener);
            profileNormal.setOnClickListener(mProfileClickListener);
            profileHigh.setOnClickListener(mProfileClickListener);
            profileAuto.setSelected(true);
            mSelectedView = profileAuto;
        }
        // Centers a popup taken to be 80 dp wide under the profile button. For example, at 3x
        // density with a 60 px button: -(240 - 60) / 2 = -90 px.
        int xoff = -(Utils.dip2px(getContext(), 80) - mFloatProfile.getWidth()) / 2;
        mPopupWindow.showAsDropDown(mFloatProfile, xoff, 0);
    }

    /**
     * Shared by the four profile items; it mirrors the chosen item's text on the profile button.
     */
    private OnClickListener mProfileClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The old selection is cleared only when another item is tapped; tapping the same item
            // just keeps it selected.
            if (mSelectedView != null) {
                if (view != mSelectedView) {
                    mSelectedView.setSelected(false);
                }
            }
            mSelectedView = view;
            mSelectedView.setSelected(true);
            mFloatProfile.setText(((TextView) view).getText().toString());
            int id = view.getId();
            // The four items map to profile codes 0 (auto), 1 (speed), 2 (normal) and 3 (high).
            if (id == R.id.profile_auto) {
                CloudAppClient.setProfile(0);
            } else if (id == R.id.profile_speed) {
                CloudAppClient.setProfile(1);
            } else if (id == R.id.profile_normal) {
                CloudAppClient.setProfile(2);
            } else if (id == R.id.profile_high) {
                CloudAppClient.setProfile(3);
            }
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    };

    /**
     * Reads the "rtt" string from the JSON, such as "45ms" or "2s", shows it as-is, and colors it
     * by bucket. A bad number or bad JSON is caught and printed, leaving the text unchanged.
     */
    public void setProfile(String profileInfo) {
        try {
            String rtt = new JSONObject(profileInfo).optString("rtt");
            long rttMS = 0;
            // "ms" must be tested first because it also contains "s". So "45ms" gives 45 (NICE),
            // and "2s" gives 2000 (BAD). A missing key gives an empty string, leaving 0 and NICE.
            if (rtt.contains("ms")) {
                rttMS = Long.valueOf(rtt.replace("ms", ""));
            } else if (rtt.contains("s")) {
                rttMS = 1000L * Long.valueOf(rtt.replace("s", ""));
            }

            Log.i(TAG, "=====rttMS=====" + rttMS);
            mFloatRtt.setText(rtt);
            RTT rtt1 = getRtt(rttMS);
            // Only recoloring is skipped when the bucket is unchanged; the text has already been
            // updated.
            if (rtt1 == mRtt) {
                return;
            }
            mRtt = rtt1;
            int rttColor = getRttColor(mRtt);

            mFloatRtt.setTextColor(rttColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mFloatRtt.setCompoundDrawableTintList(ColorStateList.valueOf(rttColor));
            } else {
                // Before API 23 the tint goes through DrawableCompat on compound drawable index 1,
                // which is the top drawable.
                DrawableCompat.setTintList(mFloatRtt.getCompoundDrawables()[1],
                        ColorStateList.valueOf(rttColor));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts exactly like a tap on the bar: it slides the bar in if hidden, and otherwise opens or
     * closes the menu.
     */
    public void toggle() {
        mRootView.callOnClick();
    }

    public boolean isExpand() {
        return mExpand.get();
    }

    /**
     * Boundaries worked through: 99 is NICE, 100 and 200 are SLOW, and 201 is BAD.
     */
    private RTT getRtt(long rttMS) {
        if (rttMS < 100) {
            return RTT.NICE;
        } else if (rttMS >= 100 && rttMS <= 200) {
            return RTT.SLOW;
        } else {
            return RTT.BAD;
        }
    }

    /**
     * Returns one fixed color per bucket, used both for the text and for the drawable tint.
     */
    private int getRttColor(RTT rtt) {
        if (RTT.NICE == rtt) {
            return Color.parseColor("#2691FF");
        } else if (RTT.SLOW == rtt) {
            return Color.parseColor("#F09536");
        } else {
            return Color.parseColor("#F50000");
        }

    }

    /**
     * Sends CloudAppClient.share() text as a plain-text ACTION_SEND through a system chooser,
     * started from this view's context.
     */
    private void share() {
        String share = CloudAppClient.share();
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", CloudAppClient.share());
        Context context = getContext();
        context.startActivity(Intent.createChooser(shareIntent, "分享"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing queued show and hide messages keeps animations from starting on a view that has
        // left the window.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Returns a bitmap only when both the start config and its float UI config exist. Otherwise it
     * returns null, and callers keep the layout's default icon.
     */
    public Bitmap getFloatBtnImg() {
        StartConfig startConfig = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();
        if (startConfig != null) {
            FloatUIConfig floatUIConfig = startConfig.getFloatUIConfig();
            if (floatUIConfig != null) {
                Log.i(TAG, " getFloatBtnImg use other ");
                return UIHelper.getBitmapFromResId(getContext(), floatUIConfig.floatIconResId);
            }
        }
        Log.i(TAG, " getFloatBtnImg use default ");
        return null;
    }

    /**
     * Gives the custom bitmap's pixel height if one is configured, or else the icon's layout-param
     * height. That value can be a negative constant such as WRAP_CONTENT, and it is 0 when neither
     * source is available.
     */
    public int getFloatBtnImgHW() {
        int floatHW = 0;
        Bitmap bitmap = getFloatBtnImg();
        if (bitmap != null) {
            floatHW = bitmap.getHeight();
        } else {
            if (mFloatMenu != null) {
                floatHW = mFloatMenu.getLayoutParams().height;
            }
        }
        Log.i(TAG, " getFloatBtnImgHW height =  " + floatHW);
        return floatHW;
    }


}
