package com.zallevan.client.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.player.PlayDialog;
import com.zallevan.client.player.TouchFeedbackListener;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.core.Slot;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 授权UI组件
 *
 */
public class AuthLayout extends LinearLayout {
    /**
     * Every show method dismisses this dialog before replacing it, so the layout keeps at most one
     * of its dialogs open.
     */
    private PlayDialog dialog;
    List<String> authorizedTokens = new ArrayList<>();
    List<Integer> authorizedUids = new ArrayList<>();
    private Handler handler;
    Slot slot;
    private AtomicBoolean tipShown = new AtomicBoolean(false);
    private ArrayMap<String, JSONObject> userInfoMap;
    private LinearLayout userContainer;
    /**
     * These two flags pick one protocol per layout. Once either path has rebuilt the views, the
     * other path returns early. Nothing here clears them.
     */
    private AtomicBoolean newProtocolHandled = new AtomicBoolean(false);
    private AtomicBoolean oldProtocolHandled = new AtomicBoolean(false);
    private Handler messageHandler = new AuthMessageHandler(this, Looper.getMainLooper());

    public AuthLayout(Context context) {
        super(context);
    }

    public AuthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fades every child after the first in the same direction, then flips the key_animation tag.
     * Successive calls therefore alternate between fading out to 0.3 and fading back in to 1. With
     * fewer than two children nothing animates.
     */
    final void animateChildren() {
        if (getChildCount() >= 1) {
            AnimatorSet enterSet = new AnimatorSet();
            // The 1-to-1 alpha animation on the layout itself changes nothing. builder.after makes
            // each child fade start once it ends.
            AnimatorSet.Builder builder = enterSet.play(ObjectAnimator.ofFloat(this, "alpha", 1, 1));
            for (int i = 1; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v != null) {
                    // A missing tag counts as false, so the first call fades out. The tag is
                    // flipped only at the last child, so every child reads the same value.
                    if (getTag(R.id.key_animation) != null && (boolean) getTag(R.id.key_animation)) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1f).setDuration(300);
                        animator.addListener(new ChildFadeInListener(this, v));
                        if (i == getChildCount() - 1) {
                            setTag(R.id.key_animation, false);
                        }
                        builder.after(animator);
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.3f).setDuration(300);
                        animator.addListener(new ChildFadeOutListener(this, v));
                        if (i == getChildCount() - 1) {
                            setTag(R.id.key_animation, true);
                        }
                        builder.after(animator);
                    }
                    enterSet.start();
                }
            }
        }
    }

    /**
     * The four dialog builders differ only in label, button text and confirm listener. The token
     * variants key the action by token, the uid variants by uid. The tag fills the %s of the HTML
     * string resource.
     */
    final void showAuthDialog(String token, String tag) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.auth_label), tag)))
                .setCancelText(getResources().getString(R.string.dialog_cancel))
                .setConfirmText(getResources().getString(R.string.dialog_auth))
                .setConfirmListener(new AuthUserClickListener(this, token))
                .build();
            dialog.show();
    }

    final void showUnAuthDialog(String token, String tag) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label), tag)))
                .setCancelText(getResources().getString(R.string.dialog_cancel))
                .setConfirmText(getResources().getString(R.string.dialog_un_auth))
                .setConfirmListener(new AuthCancelRightsDialogListener(this, token))
                .build();
        dialog.show();
    }

    final void showAuthDialogForUid(int uid, String tag) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.auth_label), tag)))
                .setCancelText(getResources().getString(R.string.dialog_cancel))
                .setConfirmText(getResources().getString(R.string.dialog_auth))
                .setConfirmListener(new AuthIdClickListener(this, uid))
                .build();
        dialog.show();
    }

    final void showUnAuthDialogForUid(int uid, String tag) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setTitle(getResources().getString(R.string.dialog_title))
                .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label), tag)))
                .setCancelText(getResources().getString(R.string.dialog_cancel))
                .setConfirmText(getResources().getString(R.string.dialog_un_auth))
                .setConfirmListener(new UnAuthUidDialogListener(this, uid))
                .build();
        dialog.show();
    }

    /**
     * Handles the "members" protocol. A payload without "members" is re-posted as an old-protocol
     * message instead. Nothing happens until bindViews has supplied a container.
     */
    public void addUsers(JSONObject slot) {
        Log2.info("AuthLayout", "addUsers");
        if (userContainer == null || slot == null) {
            return;
        }
        JSONArray userArray = slot.optJSONArray("members");
        if (userArray == null) {
            Log2.info("AuthLayout", "add old");
            sendSlotOldMessage(slot);
            return;
        }else {
            // Once the old protocol has rebuilt the views for this layout, new-protocol payloads
            // are ignored.
            if (oldProtocolHandled.get()) {
                Log2.info("AuthLayout", "handle slot old , no handle");
                return;
            }

            // only the first admin's version decides the protocol
            boolean versionChecked = true;
            for(int i = 0, ilen = userArray.length(); i < ilen; ++i){
                JSONObject userInfo = userArray.optJSONObject(i);
                boolean adminPermission = userInfo.optBoolean("admin");
                if (!adminPermission) {
                    continue;
                }
                String versionName = userInfo.optString("version");
                int versionCode = -1;
                try {
                    // Dots are stripped before parsing, e.g. "2.2.0" becomes 220. A version that
                    // fails to parse stays -1 and counts as new, as does a list with no admin.
                    versionCode = Integer.valueOf(versionName.replace(".",""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                Log2.info("AuthLayout", "admin versionCode is "+versionCode);
                // Only a parsed code below 22115 blocks this path, and then the views are left
                // untouched. addUsersOld proceeds only in the opposite case.
                if (versionCode != -1 && versionCode < CloudAppConst.CLOUD_APP_DEMARCATION_VERSION) {
                    versionChecked = false;
                }
                break;
            }
            if (!versionChecked) {
                Log2.info("AuthLayout", "=======admin not new version return =======");
                return;
            }

            // Set before rebuilding so that later old-protocol payloads stop at the check in
            // addUsersOld.
            newProtocolHandled.set(true);

            Log2.info("AuthLayout", "reset all views");
            // Full replace: both the avatar views and the list rows are dropped, and
            // authorizedTokens is refilled from this payload only.
            authorizedTokens.clear();
            userContainer.removeAllViews();
            this.removeAllViews();
            // setTag(null) clears only the plain tag. The key_animation tag is reset separately to
            // false, so the next animateChildren call fades out.
            setTag(null);
            setTag(R.id.key_animation, false);
            if (userArray == null || userArray.length()==0) {
                Log2.info("AuthLayout", "empty handle");
                setVisibility(View.GONE);
            }else if(this.slot!=null&&this.slot.admin&&1==userArray.length()) {
                Log2.info("AuthLayout", "empty handle");
                setVisibility(View.GONE);
            }else{
                setVisibility(View.VISIBLE);
            }

            Log2.info("AuthLayout", "addUsers userArray = "+userArray.toString());
            for(int i = 0, len = userArray.length(); i < len; ++i) {
                JSONObject userInfo = userArray.optJSONObject(i);
                if (userInfo == null) {
                    continue;
                }
                String token = userInfo.optString("token");
                boolean anchor = userInfo.optBoolean("admin");
                JSONObject permissions = userInfo.optJSONObject("permissions");
                // Admins always count as authorised. Others need permissions.control equal to 1,
                // and a missing permissions object means not authorised.
                boolean authenticated = anchor || (permissions!=null&&1==permissions.optInt("control",0));
                int uid = userInfo.optInt("uid");
                View view = View.inflate(getContext(), R.layout.view_circle_item_user, null);
                // Both views built for a member carry the member's uid, boxed to Integer, as their
                // tag.
                view.setTag(Integer.valueOf(uid));
                TextView userName = view.findViewById(R.id.user_name);
                ImageView userPhoto = view.findViewById(R.id.user_photo);
                userPhoto.setImageResource(Utils.getAvatarResId(getContext()));
                TextView userStatus = view.findViewById(R.id.user_status);
                int bindColor = getContext().getResources().getColor(R.color.un_auth_color);
                userStatus.setText(anchor ? R.string.user_anchor_text : R.string.user_audience_text);
                userStatus.setTextColor(anchor ? getResources().getColor(R.color.anchor_color) : Color.WHITE);

                Log2.info("AuthLayout", "==========setControllable======="+authenticated);
                // An admin keeps input control whatever the payload says.
                if(this.slot.userId.equals(String.valueOf(uid))){//只设置自己的操作权限
                    boolean realControl = this.slot.admin?true:authenticated;
                    AcsInputEx.setControllable(realControl);
                }

                if (authenticated) {
                    bindColor = getContext().getResources().getColor(R.color.auth_color);
                    if (!anchor) {
                        userStatus.setText(R.string.user_authorized_text);
                    }
                    authorizedTokens.add(token);
                }
                if (!anchor) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        userPhoto.setBackgroundTintList(ColorStateList.valueOf(bindColor));
                        userStatus.setBackgroundTintList(ColorStateList.valueOf(bindColor));
                    } else {
                        DrawableCompat.setTint(userStatus.getBackground(), bindColor);
                        DrawableCompat.setTint(userPhoto.getBackground(), bindColor);
                    }
                }
                String tag = getContext().getString(R.string.user_name_text);
                userName.setText(tag);
                // The member's role and state are fixed into the listener when the view is built.
                // A later payload rebuilds the view with new values.
                view.setOnClickListener(new AuthGuardedClickListener(this, anchor, authenticated, token, userName));
                view.setOnTouchListener(new TouchFeedbackListener(false, this));
                addView(view);
                // The parameter slot is the JSON payload and shadows the Slot field. this.slot
                // still refers to the Slot from bindViews.
                this.setTag(slot);

                Log2.info("AuthLayout", "addUsers add = "+token);

                // Second view for the same member: a row in userContainer with grant and revoke
                // buttons.
                view = View.inflate(getContext(), R.layout.view_item_user, null);
                view.setTag(Integer.valueOf(uid));

                userPhoto = view.findViewById(R.id.user_photo);
                userName = view.findViewById(R.id.user_name);
                TextView authUser = view.findViewById(R.id.auth_user);
                TextView unAuthUser = view.findViewById(R.id.un_auth_user);
                userName.setText(tag);
                userPhoto.setImageResource(Utils.getAvatarResId(getContext()));
                authUser.setOnClickListener(new AuthByteClickListener(this, token, userName));
                unAuthUser.setOnClickListener(new AuthCaseClickListener(this, token, userName));

                // tipShown records the state last announced to the local user and starts false. An
                // unauthorised start therefore shows no tip, and each later change shows one. The
                // local user is matched by token, and a slot id of 0 suppresses the tip.
                if (authenticated != tipShown.get()) {
                    if (token.equals(this.slot.token)) {
                        if (this.slot.id != 0) {
                            Log2.info("AuthLayout", "showTipDialog");
                            // Set before showTipDialog, because that method reads the flag to
                            // choose the granted or revoked message.
                            tipShown.set(authenticated);
                            showTipDialog(userName.getText().toString());
                        }
                    }
                }

                // Only the button that would change the current state is shown.
                if (authenticated) {
                    unAuthUser.setVisibility(View.VISIBLE);
                    authUser.setVisibility(View.GONE);
                } else {
                    unAuthUser.setVisibility(View.GONE);
                    authUser.setVisibility(View.VISIBLE);
                }
                // Admin rows are hidden in the list, so an admin cannot be granted or revoked from
                // there.
                if (anchor) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
                userContainer.addView(view);
                Log2.info("AuthLayout", "addUsers add = "+token+"complete");
            }
        }
    }

    /**
     * Handles the older "data" protocol, but only when the first admin reports a parsed version
     * below 22115. Otherwise, or once the new protocol has run, it returns without changes.
     */
    public void addUsersOld(JSONObject slot) {
        Log2.info("AuthLayout", "addUsersOld");
        if (userContainer == null || slot == null) {
            return;
        }
        if (newProtocolHandled.get()) {
            Log2.info("AuthLayout", "handle slot new , no handle");
            return;
        }
        JSONArray userArray = slot.optJSONArray("data");
        // only the first admin's version decides the protocol
        boolean versionChecked = true;
        // Without "data" the loop is skipped, and the version check below returns.
        for(int i = 0, ilen = userArray == null ? 0 : userArray.length(); i < ilen; ++i){
            JSONObject userInfo = userArray.optJSONObject(i);
            boolean anchor = userInfo.optBoolean("admin");
            userInfo.optString("authFeature");
            if (!anchor) {
                continue;
            }
            String versionName = userInfo.optString("version");
            int versionCode = -1;
            try {
                versionCode = Integer.valueOf(versionName.replace(".",""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            Log2.info("AuthLayout", "admin versionCode is "+versionCode);
            if(versionCode != -1 && versionCode < CloudAppConst.CLOUD_APP_DEMARCATION_VERSION){//当前版本不切换新协议
                versionChecked = false;
            }
            break;
        }

        // Opposite of addUsers: a new, unparsable or absent admin version leaves this path unused.
        if (versionChecked) {
            Log2.info("AuthLayout", "=======admin is new version return =======");
            return;
        }

        oldProtocolHandled.set(true);

        Log2.info("AuthLayout", "addUsersOld reset all views");
        authorizedTokens.clear();
        userContainer.removeAllViews();
        this.removeAllViews();
        setTag(null);
        setTag(R.id.key_animation, false);
        if (userArray == null || userArray.length()==0) {
            Log2.info("AuthLayout", "empty handle");
            setVisibility(View.GONE);
        }else if(this.slot!=null&&this.slot.admin&&1==userArray.length()) {
            Log2.info("AuthLayout", "empty handle");
            setVisibility(View.GONE);
        }else{
            setVisibility(View.VISIBLE);
        }
        Log2.info("AuthLayout", "addUsersOld userArray = "+userArray.toString());
        for(int i = 0, len = userArray.length(); i < len; ++i) {
            JSONObject userInfo = userArray.optJSONObject(i);
            if (userInfo == null) {
                continue;
            }
            int id = userInfo.optInt("id");
            boolean anchor = userInfo.optBoolean("admin");
            // optString turns a JSON boolean into text, so both true and "true" count. Anything
            // else, or a missing key, means not authorised.
            boolean authenticated = "true".equals(userInfo.optString("control","false"));
            int uid = userInfo.optInt("uid");
            View view = View.inflate(getContext(), R.layout.view_circle_item_user, null);
            view.setTag(Integer.valueOf(uid));
            TextView userName = view.findViewById(R.id.user_name);
            ImageView userPhoto = view.findViewById(R.id.user_photo);
            userPhoto.setImageResource(Utils.getAvatarResId(getContext()));
            TextView userStatus = view.findViewById(R.id.user_status);
            int bindColor = getContext().getResources().getColor(R.color.un_auth_color);
            userStatus.setText(anchor ? R.string.user_anchor_text : R.string.user_audience_text);
            userStatus.setTextColor(anchor ? getResources().getColor(R.color.anchor_color) : Color.WHITE);

            Log2.info("AuthLayout", "==========addUsersOld setControllable======="+authenticated);
            if(this.slot.userId.equals(String.valueOf(uid))){//只设置自己的操作权限
                boolean realControl = this.slot.admin?true:authenticated;
                AcsInputEx.setControllable(realControl);
            }

            if (authenticated) {
                bindColor = getContext().getResources().getColor(R.color.auth_color);
                if (!anchor) {
                    userStatus.setText(R.string.user_authorized_text);
                }
                // This list holds id values, not uid, and is not cleared on reset. contains()
                // keeps an id from being added twice.
                if (!authorizedUids.contains(id)) {
                    authorizedUids.add(id);
                }
            }
            if (!anchor) {
                if (Build.VERSION.SDK_INT >= 21) {
                    userPhoto.setBackgroundTintList(ColorStateList.valueOf(bindColor));
                    userStatus.setBackgroundTintList(ColorStateList.valueOf(bindColor));
                } else {
                    DrawableCompat.setTint(userStatus.getBackground(), bindColor);
                    DrawableCompat.setTint(userPhoto.getBackground(), bindColor);
                }
            }
            String tag = getContext().getString(R.string.user_name_text);
            userName.setText(tag);
            view.setOnClickListener(new AuthGuardedIndexClickListener(this, anchor, authenticated, id, userName));
            view.setOnTouchListener(new TouchFeedbackListener(false, this));
            addView(view);
            this.setTag(slot);

            Log2.info("AuthLayout", "addUsersOld add = "+id);

            view = View.inflate(getContext(), R.layout.view_item_user, null);
            view.setTag(Integer.valueOf(uid));

            userPhoto = view.findViewById(R.id.user_photo);
            userName = view.findViewById(R.id.user_name);
            TextView authUser = view.findViewById(R.id.auth_user);
            TextView unAuthUser = view.findViewById(R.id.un_auth_user);
            userName.setText(tag);
            userPhoto.setImageResource(Utils.getAvatarResId(getContext()));
            authUser.setOnClickListener(new AuthSlotClickListener(this, id, userName));
            unAuthUser.setOnClickListener(new UnAuthSlotClickListener(this, id, userName));

            // Same tip rule as the new protocol, except the local user is matched by id against
            // slot.id instead of by token.
            if (authenticated != tipShown.get() && id == this.slot.id) {
                if (this.slot.id != 0) {
                    Log2.info("AuthLayout", "showTipDialog");
                    tipShown.set(authenticated);
                    showTipDialog(userName.getText().toString());
                }
            }
            if (authenticated) {
                unAuthUser.setVisibility(View.VISIBLE);
                authUser.setVisibility(View.GONE);
            } else {
                unAuthUser.setVisibility(View.GONE);
                authUser.setVisibility(View.VISIBLE);
            }
            if (anchor) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            userContainer.addView(view);
            Log2.info("AuthLayout", "addUsersOld add = "+id+"complete");
        }
    }

    /**
     * Reads tipShown to choose the message, so callers set it to the new state first. The dialog
     * has only an acknowledge button.
     */
    private void showTipDialog(String userName) {
        String title = getResources().getString(R.string.dialog_title);
        Spanned tips = tipShown.get() ? Html.fromHtml(String.format(getResources().getString(R.string.auth_label_audience), userName)) : Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label_audience), userName));
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new PlayDialog.Builder(getContext())
                .setIcon(R.drawable.ic_bell_white)
                .setConfirmText(getResources().getString(R.string.dialog_know))
                .setTitle(title)
                .setMessage(tips)
                .build();
        dialog.show();
    }

    /**
     * Both senders hand the payload to a handler on the main looper, so it is processed on the UI
     * thread whatever thread calls them. The codes 65280 and 65297 keep the two protocols apart.
     */
    public void sendSlotMessage(JSONObject slot){
        Log2.info("AuthLayout", "send MESSAGE_SLOT");
        messageHandler.obtainMessage(65280, slot).sendToTarget();
    }

    public void sendSlotOldMessage(JSONObject slot){
        Log2.info("AuthLayout", "send MESSAGE_SLOT_OLD");
        messageHandler.obtainMessage(65297, slot).sendToTarget();
    }

    /**
     * Must run before addUsers or addUsersOld. Without a container they return, and their loops
     * read the local user's id, token and admin flag from slot.
     */
    public void bindViews(Handler handler, LinearLayout userContainer, Slot slot, ArrayMap<String, JSONObject> userInfoMap) {
        this.handler = handler;
        this.userContainer = userContainer;
        this.slot = slot;
        this.userInfoMap = userInfoMap;
    }
}
