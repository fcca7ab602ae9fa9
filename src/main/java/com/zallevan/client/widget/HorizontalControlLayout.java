/*
 * An overlay control bar that inflates its layout into itself and wires the profile, capture and
 * root listeners. It shows a round-trip-time label coloured by latency bucket. Menu visibility is
 * tracked in menuHidden: showMenu and hideMenu return early when the state already matches.
 * Auto-hide uses handler messages 0 (sent at once) and 1 (sent 3000 ms later), which MenuHandler
 * handles. The profile popup is built on first use and reused. Detaching clears and drops the
 * handler.
 */
package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.utils.Utils;
import com.sq.sdk.zennorio.R;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HorizontalControlLayout extends FrameLayout {

    /**
     * Latency buckets chosen by rttFromLatency; rttColor maps each one to a label colour.
     */
    private enum  RTT{
        NICE,
        SLOW,
        BAD,
    }

    View rootView;
    ViewGroup menuContainer;
    private TextView rttView, quitView, shareView;
    /**
     * The last bucket applied. It is null until the first profile is parsed, so the first
     * successful call always colours the label.
     */
    private RTT currentRtt;

    ImageView menuButton;
    TextView profileView;
    AtomicBoolean animating = new AtomicBoolean(false);
    /**
     * True while the menu is collapsed. It guards showMenu, hideMenu and scheduleAutoHide, so a
     * repeated call does nothing.
     */
    AtomicBoolean menuHidden = new AtomicBoolean(false);
    /**
     * Becomes null after detach. restartAutoHide, scheduleAutoHide and hideMenu use it without a
     * null check, so they must not be called after that.
     */
    Handler handler = new MenuHandler(this);
    PopupWindow profilePopup;
    View selectedProfileView;
    int profileIndex = -1;

    public HorizontalControlLayout(Context context) {
        this(context,null);
    }

    public HorizontalControlLayout(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public HorizontalControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        // With this layout as the root, View.inflate attaches the children here and returns the
        // root itself. rootView is therefore this FrameLayout, and its listeners cover the whole
        // control.
        rootView = View.inflate(context, R.layout.view_horizontain_control,this);
        menuContainer = rootView.findViewById(R.id.float_menu_container);
        menuButton = rootView.findViewById(R.id.float_menu);
        quitView = rootView.findViewById(R.id.float_quit);
        rttView = rootView.findViewById(R.id.float_rtt);
        profileView = rootView.findViewById(R.id.float_profile);
        shareView = rootView.findViewById(R.id.float_share);
        View captureView = rootView.findViewById(R.id.float_capture);

        profileView.setOnClickListener(new ProfileOpenListener(this));
        rootView.setOnTouchListener(new RootTouchListener(this, true));
        rootView.setOnClickListener(new RootClickListener(this));
        captureView.setOnClickListener(new CaptureClickListener(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(handler != null){
            // Drops pending 0 and 1 messages so none reach this view after it leaves the window.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void triggerRootClick(){
        // callOnClick runs the RootClickListener directly, without touch handling or a click
        // sound.
        rootView.callOnClick();
    }

    public void setProfile(String profile){
        try {
            // Expects a JSON object whose "rtt" field is text such as "45ms" or "2s". Any parse
            // failure lands in the catch and leaves both the label and its colour unchanged.
            JSONObject jobj = new JSONObject(profile);
            String RTT = jobj.optString("rtt");
            long rttMS = 0;
            // The "ms" check must come first because "ms" also contains "s". A missing key gives
            // "", so rttMS stays 0 and the bucket is NICE. A decimal such as "1.5s" makes
            // Long.valueOf throw.
            if(RTT.contains("ms")) {
                rttMS = Long.valueOf(RTT.replace("ms",""));
            }else if(RTT.contains("s")) {
                rttMS = Long.valueOf(RTT.replace("s", "")) * 1000;
            }
            Log.i("HorizontalControlLayout","=====rttMS====="+rttMS);
            rttView.setText(RTT);
            RTT rtt = rttFromLatency(rttMS);
            // The text is always refreshed, but colours change only when the bucket changes; for
            // example, 45ms followed by 80ms recolours nothing.
            if(rtt == currentRtt){
                return;
            }
            currentRtt = rtt;
            int color = rttColor(currentRtt);
            rttView.setTextColor(color);
            // API 23 and above tints all compound drawables. Older versions tint only index 1, the
            // top drawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                rttView.setCompoundDrawableTintList(ColorStateList.valueOf(color));
            } else {
                DrawableCompat.setTintList(rttView.getCompoundDrawables()[1], ColorStateList.valueOf(color));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isMenuHidden(){
        return menuHidden.get();
    }

    /**
     * Clears every pending message, sends 0 at once, then schedules 1 after 3 s unless the menu is
     * hidden.
     */
    final void restartAutoHide(){
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(0);
        scheduleAutoHide();
    }

    final void showMenu(){
        if(!menuHidden.get()){
            return;
        }
        // The runnable runs on a later UI pass, but the flag changes now, so a second call made
        // before the runnable runs returns early.
        menuContainer.post(new ShowMenuRunnable(this));
        menuHidden.set(false);
        restartAutoHide();
    }
    final void scheduleAutoHide(){
        if(menuHidden.get()){
            return;
        }
        // Unlike restartAutoHide, this method removes nothing first, so two calls queue two
        // delayed 1 messages.
        handler.sendEmptyMessageDelayed(1,3000);
    }

    final void hideMenu(){
        if(menuHidden.get()){
            return;
        }
        menuContainer.setVisibility(INVISIBLE);
        // The container hides at once while the button fades out and back in.
        // AnimatorSet.setDuration applies to each child, so each fade lasts 300 ms.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator hide = ObjectAnimator.ofFloat(menuButton, "alpha", 1f,0f);
        hide.addListener(new HideAnimatorListener(this));
        ObjectAnimator show = ObjectAnimator.ofFloat(menuButton,"alpha",0f,1f);
        animatorSet.play(hide).before(show);
        animatorSet.setDuration(300);
        animatorSet.start();
        menuContainer.post(new HideMenuRunnable(this));
        menuHidden.set(true);
        // Drops every queued message, including a pending 1.
        handler.removeCallbacksAndMessages(null);
    }

    final void showProfileMenu(){
        // Built once; later calls only show it again, keeping whatever item is selected.
        if(profilePopup == null){
            View menu = View.inflate(getContext(), R.layout.layout_profile_list,null);
            TextView autoView = menu.findViewById(R.id.profile_auto);
            TextView speedView = menu.findViewById(R.id.profile_speed);
            TextView normalView = menu.findViewById(R.id.profile_normal);
            TextView highView = menu.findViewById(R.id.profile_high);
            profilePopup = new PopupWindow(menu,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            profilePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            profilePopup.setOutsideTouchable(true);
            profilePopup.setTouchable(true);
            profilePopup.setFocusable(true);


            autoView.setOnClickListener(profileClickListener);
            speedView.setOnClickListener(profileClickListener);
            normalView.setOnClickListener(profileClickListener);
            highView.setOnClickListener(profileClickListener);
            autoView.setSelected(true);
            // Auto starts as the selected item.
            selectedProfileView = autoView;
        }
        // The negative x offset is half the gap between an 80 dp width and the profile view's
        // width, which centres an 80 dp popup under it. For example, 240 px against 120 px gives
        // -60.
        profilePopup.showAsDropDown(profileView,-(Utils.dpToPx(getContext(),80) - profileView.getWidth()) / 2,0);
    }

    /**
     * Field initializers run right after super(), before the constructor calls initViews, so this
     * listener and the handler already exist when the views are wired.
     */
    private View.OnClickListener profileClickListener = new ProfileClickListener(this);

    private int rttColor(RTT rtt){
        int result;
        // Any bucket other than NICE or SLOW, including null, gets the last colour.
        if(RTT.NICE == rtt){
            result = Color.parseColor("#2691FF");
        }else if(RTT.SLOW == rtt){
            result = Color.parseColor("#F09536");
        }else{
            result = Color.parseColor("#F50000");
        }
        return result;
    }

    private RTT rttFromLatency(long ms){
        RTT result;
        // Under 100 ms is NICE, 100–200 ms inclusive is SLOW, and anything higher is BAD. For
        // example, 200 gives SLOW and 201 gives BAD; negative values count as NICE.
        if(ms < 100){
            result = RTT.NICE;
        }else if(ms >= 100 && ms <= 200){
            result = RTT.SLOW;
        }else{
            result = RTT.BAD;
        }
        return result;
    }
}
