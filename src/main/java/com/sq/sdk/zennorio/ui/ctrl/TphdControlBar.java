/*
 * Renders a horizontal strip of avatar chips from a members JSON snapshot and turns taps on those
 * chips into control-permission requests through CloudAppClient. addUsers is the single entry
 * point for a snapshot. It moves the admin member to the front, adds a divider after it and pads
 * the strip to four chips. It also refreshes the shared state that the click handlers and
 * authorization dialogs read: mMasterSlot, mAuthList and mListMemberBean. Only one dialog is open
 * at a time, held in mCloudPlayDialog, and each dialog method dismisses the previous one first.
 * Static helpers build a share link from the SDK start config and show it as a QR code with a copy
 * button.
 */
package com.sq.sdk.zennorio.ui.ctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.google.gson.Gson;
import com.king.zxing.util.CodeUtils;
import com.cylara.acsdk.core.Slot;
import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.StartConfig;
import com.sq.sdk.zennorio.Utils;
import com.sq.sdk.zennorio.live.bean.MemberBean;
import com.sq.sdk.zennorio.ui.CloudPlayerDialog;
import com.sq.sdk.zennorio.ui.MoveTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TphdControlBar extends LinearLayout {

    private static final String TAG = "TphdControlBar";

    /**
     * mSlot describes this device's user and is filled lazily from CloudAppClient.getUserInfo on
     * the first addUsers call. mMasterSlot holds the admin found in the latest non-empty snapshot
     * and is null when that snapshot has no admin.
     */
    private Slot mSlot, mMasterSlot;
    /**
     * Set to true when a snapshot holds exactly one member; nothing in this class sets it back to
     * false.
     */
    private boolean mIsAdmin;

    /**
     * When non-null, receives one detail row per member, each with grant and revoke buttons,
     * during addUsers.
     */
    private LinearLayout mUserList;

    /**
     * Static, so every bar instance and the static share helpers see the same last-built share
     * URL.
     */
    private static String mShareLinkUrl;

    /**
     * String form of the last rendered snapshot; an identical string makes addUsers return without
     * rebuilding anything.
     */
    private String mLastUserInfo;

    /**
     * A single dialog slot shared by every dialog method, so opening a new prompt closes whichever
     * one is showing.
     */
    private CloudPlayerDialog mCloudPlayDialog;

    /**
     * Tokens of audience members that currently hold control. addUsers rebuilds the list from each
     * snapshot's permissions, and authUser sends the whole list to rightsAdd.
     */
    private List<String> mAuthList = new ArrayList<>();

    /**
     * Control flag of the member processed last in addUsers; showTipDialog reads it to pick
     * between the granted and revoked wording.
     */
    private AtomicBoolean mAuth = new AtomicBoolean(false);

    private boolean mIsShowUserAvatar = true;

    private boolean mIsDisableSdkAuthCtrl = false;

    /**
     * Path and query prefix placed after the environment host; it ends with '?', so
     * getShareUrlFormat appends the parameters directly.
     */
    private static final String SHARE_URL = "/fastcloud_h5/game.html?sqcloudsample://open/params?";

    /**
     * Beans from the latest snapshot, in display order. Each one is flagged newAdd when its id was
     * missing from the previous snapshot.
     */
    private List<MemberBean> mListMemberBean = new ArrayList<>();

    public TphdControlBar(Context context) {
        super(context);
    }

    public TphdControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TphdControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Takes effect on the next addUsers call. When false, that call hides the whole strip, but the
     * chips are still built.
     */
    public void setIsShowUserAvatar(boolean isShow) {
        mIsShowUserAvatar = isShow;
    }

    /**
     * When true, applyUserAuth, authUser and unAuthUser only dismiss the open dialog and return,
     * so no rights call is made from this bar.
     */
    public void setDisableSdkAuthCtrl(boolean disable) {
        mIsDisableSdkAuthCtrl = disable;
    }

    /**
     * Expects a "members" array whose objects carry uid, id, token, admin and permissions.control.
     * It rebuilds every chip from scratch, and the first call also loads mSlot.
     */
    public void addUsers(JSONObject json) {
        Log.i(TAG, "addUsers");

        // If getUserInfo returns nothing, mSlot stays null and is retried on the next call; until
        // then isMasterUser returns false and taps on audience chips take the apply path.
        if (mSlot == null) {
            mSlot = getCurrentUserInfo();
        }
        //不重复刷新
        if (!TextUtils.isEmpty(mLastUserInfo) && mLastUserInfo.equals(json.toString())) {
            Log.i(TAG, "addUsers same with last info return");
            return;
        }

        mLastUserInfo = json.toString();

        // Clearing the key_animation tag to false marks the strip as expanded, so the next tap on
        // the admin chip collapses it.
        this.removeAllViews();
        this.setTag(null);
        this.setTag(R.id.key_animation, false);

        JSONArray userArray = json.optJSONArray("members");

        boolean isExistAdmin = false;
        int adminPosition = 0;
        // An empty or missing array hides the strip and returns before the member lists are reset,
        // so mListMemberBean, mAuthList and mMasterSlot keep their previous contents.
        if (userArray == null || userArray.length() == 0) {
            Log.i(TAG, "empty handle");
            this.setVisibility(View.GONE);
            return;
        }

        if (mIsShowUserAvatar) {
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }
        this.setPadding(Utils.dip2px(getContext(), 16), Utils.dip2px(getContext(), 6),
                Utils.dip2px(getContext(), 8), Utils.dip2px(getContext(), 3));
        this.setBackgroundResource(R.drawable.sq_shape_tphd_avatar_bg);
        this.setGravity(Gravity.CENTER_VERTICAL);


        // A snapshot with a single member is treated as this device being the admin.
        if (!mIsAdmin && userArray.length() == 1) {
            Log.i(TAG, "current is admin user");
            mIsAdmin = true;
        }

        // Copy the previous beans before clearing them; addToLocalMembers compares against this
        // copy to flag members who just joined.
        List<MemberBean> mBakupList = copyTempMembers();

        resetLocalMembers();
        mAuthList.clear();

        Log.i(TAG, "addUsers userArray = " + userArray.toString());

        int count = userArray.length();
        // First pass: stop at the first member with admin true and reuse the mMasterSlot object
        // for its id, token and uid. Any later admins are not recorded here.
        for (int i = 0; i < count; i++) {
            JSONObject object = userArray.optJSONObject(i);

            if (object != null && object.optBoolean("admin")) {
                isExistAdmin = true;
                adminPosition = i;

                if (mMasterSlot == null) {
                    mMasterSlot = new Slot();
                }
                mMasterSlot.admin = true;
                mMasterSlot.id = object.optInt("id");
                mMasterSlot.token = object.optString("token");
                mMasterSlot.userId = object.optString("uid");
                break;
            }
        }

        android.util.Log.i(TAG, "isExistAdmin " + isExistAdmin + ", adminPosition " + adminPosition);

        if (!isExistAdmin) {
            mMasterSlot = null;
        }

        //将主播用户放到第一位
        if (isExistAdmin && adminPosition != 0) {
            JSONObject admin = userArray.optJSONObject(0);
            JSONObject masterObject = userArray.optJSONObject(adminPosition);
            try {
                userArray.put(0, masterObject);
                userArray.put(adminPosition, admin);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, " reorder exception ");
            }
        }

        // Counts the avatar chips added, meaning members plus any placeholder anchor chip. The
        // padding step uses it to fill the strip to four.
        int resultSize = 0;
        for (int i = 0; i < count; i++) {
            JSONObject object = userArray.optJSONObject(i);
            if (object != null) {

                // Every member gets a bean, including those whose detail row stays hidden because
                // id is 0.
                addToLocalMembers(mBakupList, object.toString());

                String userId = object.optString("uid");
                int id = object.optInt("id");
                String token = object.optString("token");
                boolean admin = object.optBoolean("admin");
                JSONObject permission = object.optJSONObject("permissions");

                // Each member chip is tagged with its uid.
                ViewGroup circleViewRoot = (ViewGroup)
                        View.inflate(getContext(), R.layout.view_circle_item_user, null);
                circleViewRoot.setTag(userId);
                TextView mUserName = circleViewRoot.findViewById(R.id.user_name);
                ImageView mUserPhoto = circleViewRoot.findViewById(R.id.user_photo);
                mUserPhoto.setImageResource(R.mipmap.ss_tphd_user_avatar);
                TextView mUserStatus = circleViewRoot.findViewById(R.id.user_status);

                // Audience chips default to the un_auth colour; only members holding control
                // switch to auth_color below.
                int userColor = getContext().getResources().getColor(R.color.un_auth_color);

                mUserStatus.setText(admin ? R.string.user_anchor_text : R.string.user_audience_text);
                mUserStatus.setTextColor(admin ?
                        getContext().getResources().getColor(R.color.master_color) : Color.WHITE);

                // When the admin is the only member, the strip is hidden even if avatars are
                // enabled.
                if (admin && count == 1) {
                    this.setVisibility(GONE);
                }

                //状态栏只保留一个主播显示
                if (!admin && !isExistAdmin) {
                    createUnLockAdminAvatar();
                    resultSize += 1;
                    isExistAdmin = true;
                }

                // Control counts as held only when permissions.control is exactly 1; a missing
                // permissions object or key means no control.
                boolean control = (permission != null && 1 == permission.optInt("control", 0));
                if (!admin) {
                    if (control) {
                        userColor = getContext().getResources().getColor(R.color.auth_color);
                        mUserStatus.setText(R.string.user_authorized_text);
                        mAuthList.add(token);
                    }

                    // From API 21 the background tint is set directly on the views; on older
                    // versions the existing background drawables are tinted with DrawableCompat
                    // instead.
                    if (Build.VERSION.SDK_INT >= 21) {
                        mUserPhoto.setBackgroundTintList(ColorStateList.valueOf(userColor));
                        mUserStatus.setBackgroundTintList(ColorStateList.valueOf(userColor));
                    } else {
                        DrawableCompat.setTint(mUserStatus.getBackground(), userColor);
                        DrawableCompat.setTint(mUserPhoto.getBackground(), userColor);
                    }
                }
                // The name view is hidden, but its text is still set because the click handler
                // reads it as the nickname for the dialogs.
                mUserName.setVisibility(GONE);

                // An empty uid falls back to the generic user name string, both for display and as
                // the nickname passed to the dialogs.
                String name = TextUtils.isEmpty(userId) ? getContext().getString(R.string.user_name_text) : userId;
                mUserName.setText(name);
                // Admin chips expand or collapse the strip. For an audience chip without control,
                // the master user gets the grant dialog and anyone else gets the apply dialog. For
                // an audience chip with control, only the master user can open the revoke dialog;
                // other users' taps do nothing.
                circleViewRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, " onClick circleViewRoot auth admin " + admin + ", ctrl " + control);
                        if (admin) {
                            toggleUserContainer();
                        } else {
                            if (!control) {
                                if (isMasterUser()) {
                                    Log.i(TAG, " onClick circleViewRoot to authUser ");
                                    authUser(token, mUserName.getText().toString());
                                } else {
                                    Log.i(TAG, " onClick circleViewRoot to applyUserAuth ");
                                    applyUserAuth(token);
                                }
                            } else {
                                if (isMasterUser()) {
                                    unAuthUser(token, mUserName.getText().toString());
                                }
                            }
                        }
                    }
                });

                // Each chip gets its own MoveTouchListener tied to this bar, the same as the
                // placeholder chips below.
                MoveTouchListener f = new MoveTouchListener(false, this);
                circleViewRoot.setOnTouchListener(f);


                LayoutParams params = (LayoutParams) circleViewRoot.getLayoutParams();

                if (i < count) {
                    Log.i(TAG, " circleViewRoot  layoutParams " + i + ", count = " + count);
                    // A view inflated with a null parent has no layout params, so WRAP_CONTENT
                    // params are created here before the margin is set.
                    if (params == null) {
                        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                    params.rightMargin = Utils.dip2px(getContext(), 8);
                    params.gravity = Gravity.CENTER;
                    circleViewRoot.setLayoutParams(params);
                    Log.i(TAG, " set layoutParams ");
                }

                this.addView(circleViewRoot);
                resultSize += 1;

                //空间分割线
                if (admin) {
                    createSplitLine();
                }
                // Stores the snapshot object, including the reordered members array, as the
                // strip's tag.
                this.setTag(json);
                Log.i(TAG, "addUsers add = " + id);

                // A detail row per member. Exactly one of its grant and revoke buttons is visible,
                // chosen to match the member's current control state.
                View item = View.inflate(getContext(), R.layout.view_item_user, null);
                item.setTag(userId);
                ImageView userView = item.findViewById(R.id.user_photo);
                TextView itemUserName = item.findViewById(R.id.user_name);
                TextView auth = item.findViewById(R.id.auth_user);
                TextView unAuth = item.findViewById(R.id.un_auth_user);

                itemUserName.setText(name);

                userView.setImageResource(R.mipmap.ss_tphd_user_avatar);
                auth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //授权
                        authUser(token, itemUserName.getText().toString());
                    }
                });
                unAuth.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //收回授权
                        unAuthUser(token, itemUserName.getText().toString());
                    }
                });

                // Overwritten for each member in turn, so after the loop mAuth holds the control
                // flag of the last member in display order.
                if (control != mAuth.get()) {
                    Log.i(TAG, "showTipDialog");
                    mAuth.set(control);
                }

                if (control) {
                    unAuth.setVisibility(VISIBLE);
                    auth.setVisibility(GONE);
                } else {
                    unAuth.setVisibility(GONE);
                    auth.setVisibility(VISIBLE);
                }
                // optInt returns 0 when id is missing, so members without an id get no visible
                // detail row.
                if (id == 0) {
                    item.setVisibility(View.GONE);
                } else {
                    item.setVisibility(View.VISIBLE);
                }
                if (null != mUserList) {
                    mUserList.addView(item);
                }

                Log.i(TAG, "addUsers add = " + id + "complete");
            }
        }

        // For example, an admin plus one audience member gives resultSize 2, so two placeholders
        // tagged availableAvatar0 and availableAvatar1 are added. When resultSize is 4 or more,
        // dif is zero or negative and no placeholders are added.
        int dif = 4 - resultSize;
        for (int i = 0; i < dif; i++) {
            ViewGroup emptyUserRoot = (ViewGroup) View.inflate(getContext(), R.layout.view_circle_item_user, null);
            emptyUserRoot.setTag("availableAvatar" + i);

            MoveTouchListener f = new MoveTouchListener(false, this);
            emptyUserRoot.setOnTouchListener(f);

            LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.rightMargin = Utils.dip2px(getContext(), 8);
            params.gravity = Gravity.CENTER;
            emptyUserRoot.setLayoutParams(params);

            TextView mUserStatus = emptyUserRoot.findViewById(R.id.user_status);
            mUserStatus.setText(R.string.user_audience_text);
            mUserStatus.setTextColor(Color.WHITE);

            this.addView(emptyUserRoot);
        }
        // Only the comparison copy is cleared; the new beans stay in mListMemberBean.
        mBakupList.clear();
        this.bringToFront();
    }

    /**
     * A 1 by 16 dp white vertical bar with an 8 dp right margin, centred vertically between chips.
     */
    private void createSplitLine() {
        View split = new View(getContext());
        LayoutParams splitParams = new LayoutParams(Utils.dip2px(getContext(), 1),
                Utils.dip2px(getContext(), 16));
        splitParams.rightMargin = Utils.dip2px(getContext(), 8);
        splitParams.gravity = Gravity.CENTER_VERTICAL;
        split.setLayoutParams(splitParams);
        split.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
        this.addView(split);
        Log.i(TAG, " add space line ");
    }

    /**
     * Stands in for a missing admin. It is tagged availableMaster, shows the anchor label and
     * colour, toggles the strip on tap and is followed by a divider, so the layout matches a real
     * admin chip.
     */
    private void createUnLockAdminAvatar() {
        ViewGroup circleViewRoot = (ViewGroup)
                View.inflate(getContext(), R.layout.view_circle_item_user, null);
        circleViewRoot.setTag("availableMaster");

        MoveTouchListener f = new MoveTouchListener(false, this);
        circleViewRoot.setOnTouchListener(f);
        LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = Utils.dip2px(getContext(), 8);
        params.gravity = Gravity.CENTER;
        circleViewRoot.setLayoutParams(params);
        TextView mUserStatus = circleViewRoot.findViewById(R.id.user_status);
        mUserStatus.setText(R.string.user_anchor_text);
        mUserStatus.setTextColor(getContext().getResources().getColor(R.color.master_color));

        this.addView(circleViewRoot);

        circleViewRoot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleUserContainer();
            }
        });

        //分割线
        createSplitLine();
    }


    /**
     * Empties the live list in place, so any caller holding the list from getListMemberBean sees
     * it emptied and then refilled.
     */
    private void resetLocalMembers() {
        if (mListMemberBean != null) {
            mListMemberBean.clear();
        }
    }

    /**
     * A shallow copy of the bean references, so resetLocalMembers can clear the live list without
     * losing the previous snapshot for comparison.
     */
    private List<MemberBean> copyTempMembers() {
        List<MemberBean> mBackList = new ArrayList<>(mListMemberBean.size());
        for (MemberBean b : mListMemberBean) {
            mBackList.add(b);
        }

        return mBackList;
    }

    /**
     * Parses one member with Gson and flags it newAdd when no bean in originList has the same id.
     * For example, previous ids {3, 5} and current ids {3, 7} give newAdd false for 3 and true for
     * 7.
     */
    private void addToLocalMembers(List<MemberBean> originList, String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        boolean exist = false;
        MemberBean memberBean = new Gson().fromJson(json, MemberBean.class);
        if (memberBean != null) {
            Log.i(TAG, "addToLocalMembers");
            for (MemberBean b : originList) {
                if (b != null && b.getId() == memberBean.getId()) {
                    exist = true;
                    break;
                }
            }
        }

        if (!exist) {
            Log.i(TAG, "addToLocalMembers new User");
            memberBean.setNewAdd(true);
        } else {
            memberBean.setNewAdd(false);
        }
        mListMemberBean.add(memberBean);

        Log.i(TAG, "addToLocalMembers userList " + mListMemberBean.size());
    }


    //小动画
    private void toggleUserContainer() {
        if (this.getChildCount() < 1) {
            return;
        }

        AnimatorSet animatorSet = new AnimatorSet();

        // play(x).after(y) starts x once y ends, so all child fades begin together and this no-op
        // alpha animation on the bar runs after them.
        AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(this, "alpha", 1f, 1f));

        for (int i = 1; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child != null) {
                if (this.getTag(R.id.key_animation) != null && (boolean) this.getTag(R.id.key_animation)) {

                    ObjectAnimator alpha = ObjectAnimator.ofFloat(child, "alpha", 0.3f, 1f)
                            .setDuration(300);
                    alpha.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            child.setVisibility(VISIBLE);
                        }
                    });
                    // The tag is flipped only while handling the last child, so the state changes
                    // once per tap.
                    if (i == this.getChildCount() - 1) {
                        this.setTag(R.id.key_animation, false);
                    }
                    builder.after(alpha);
                } else {
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(child, "alpha", 1f, 0.3f)
                            .setDuration(300);
                    alpha.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            child.setVisibility(GONE);
                        }
                    });
                    if (i == this.getChildCount() - 1) {
                        this.setTag(R.id.key_animation, true);
                    }

                    builder.after(alpha);
                }
            }
        }
        animatorSet.start();
    }


    /**
     * Path for a non-master user asking the anchor for control. With no admin in the latest
     * snapshot it shows an informational dialog with only an OK button and makes no request.
     */
    private void applyUserAuth(String token) {
        if (mCloudPlayDialog != null) {
            mCloudPlayDialog.dismiss();
        }

        if (mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "authUser not to do the switch in up layer return. ");
            return;
        }

        if (mMasterSlot == null) {
            mCloudPlayDialog = new CloudPlayerDialog.Builder(getContext())
                    .icon(R.drawable.ic_bell_white)
                    .title(getResources().getString(R.string.dialog_title))
                    .content("当前主播不在线，无法申请授予权限! ")
                    .confirm(getResources().getString(R.string.ok))
                    .confirmListener(new CloudPlayerDialog.DialogListener() {
                        @Override
                        public void onClick(AlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            mCloudPlayDialog.show();
            return;
        }

        String content = "是否需要向主播端申请控制权限？";
        mCloudPlayDialog = new CloudPlayerDialog.Builder(getContext())
                .icon(R.drawable.ic_bell_white)
                .title(getResources().getString(R.string.dialog_title))
                .content(content)
                .cancel(getResources().getString(R.string.dialog_cancel))
                .confirm("申请授权")
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        // mMasterSlot is checked again because a later addUsers can set it to null
                        // while this dialog is open.
                        if (mMasterSlot != null) {
                            CloudAppClient.rightsApply("control", mMasterSlot.token, "APPLICANT");
                        }
                    }
                }).build();
        mCloudPlayDialog.show();
    }

    /**
     * Confirmation adds the token if it is not already present and sends the entire list to
     * rightsAdd, not just the new token. For example, with [t1] already held, granting t2 sends
     * [t1, t2]. Cancelling leaves the list unchanged.
     */
    private void authUser(String token, String nickName) {
        if (mCloudPlayDialog != null) {
            mCloudPlayDialog.dismiss();
        }

        Log.i(TAG, " to do authUser mIsDisableSdkAuthCtrl " + mIsDisableSdkAuthCtrl);
        if (mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "authUser not to do the switch in up layer return. ");
            return;
        }

        Log.i(TAG, " to do authUser ");
        String content = String.format("是否授予控制权限给您已分享出去的用户 %s, 授权后他将有权限操控您当前应用的屏幕，可以与您和其他观众进行同屏互动!", nickName);

        mCloudPlayDialog = new CloudPlayerDialog.Builder(getContext())
                .icon(R.drawable.ic_bell_white)
                .title(getResources().getString(R.string.dialog_title))
                .content(content)
                .cancel("不授权")
                .confirm(getResources().getString(R.string.dialog_auth))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        if (!mAuthList.contains(token)) {
                            mAuthList.add(token);
                        }
                        for (String t : mAuthList) {
                            Log.i(TAG, "authUser ==> " + t);
                        }

                        String[] aa = new String[mAuthList.size()];
                        mAuthList.toArray(aa);
                        CloudAppClient.rightsAdd("control", aa);
                    }
                })
                .build();
        mCloudPlayDialog.show();
    }

    /**
     * Confirmation removes the token locally and revokes it with rightsCancel for that single
     * token. The next addUsers rebuilds mAuthList from the snapshot's permissions.
     */
    private void unAuthUser(String token, String nickName) {
        if (mCloudPlayDialog != null) {
            mCloudPlayDialog.dismiss();
        }

        if (mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "unAuthUser not to do the switch in up layer return. ");
            return;
        }

        String content = String.format("确定收回您的好友 %s 的操控权限吗? 收回后他将只能观看您当前应用的屏幕，您可再次授权给他进行同屏互动", nickName);

        mCloudPlayDialog = new CloudPlayerDialog.Builder(getContext())
                .icon(R.drawable.ic_bell_white)
                .title(getResources().getString(R.string.dialog_title))
                .content(content)
                .cancel(getResources().getString(R.string.dialog_cancel))
                .confirm(getResources().getString(R.string.dialog_un_auth))
                .confirmListener(new CloudPlayerDialog.DialogListener() {
                    @Override
                    public void onClick(AlertDialog dialog) {
                        if (mAuthList.contains(token)) {
                            mAuthList.remove(token);
                        }
                        Log.i(TAG, "unAuthUser ==> " + token);
                        CloudAppClient.rightsCancel("control", token);
                    }
                }).build();
        mCloudPlayDialog.show();
    }

    /**
     * The message is chosen by the current mAuth value, formatted with the nickname and rendered
     * as HTML. The dialog has only an acknowledge button.
     */
    private void showTipDialog(String nickName) {
        String title = getResources().getString(R.string.dialog_title);
        Spanned content = mAuth.get() ?
                Html.fromHtml(String.format(getResources().getString(R.string.auth_label_audience), nickName)) :
                Html.fromHtml(String.format(getResources().getString(R.string.un_auth_label_audience), nickName));

        if (mCloudPlayDialog != null) {
            mCloudPlayDialog.dismiss();
        }

        mCloudPlayDialog = new CloudPlayerDialog.Builder(getContext())
                .icon(R.drawable.ic_bell_white)
                .confirm(getResources().getString(R.string.dialog_know))
                .title(title)
                .content(content)
                .build();
        mCloudPlayDialog.show();
    }

    public boolean isAdmin() {
        return mIsAdmin;
    }

    /**
     * The result comes from the hasAdmin field read into mSlot; it is false until mSlot has been
     * loaded in addUsers.
     */
    public boolean isMasterUser() {
        if (mSlot != null) {
            Log.i(TAG, "isMasterUser " + mSlot.admin);
            return mSlot.admin;
        }
        return false;
    }

    /**
     * Returns the first newAdd bean in display order, so the admin is checked first; returns null
     * when nobody joined since the previous snapshot.
     */
    public MemberBean getNewUser() {
        MemberBean newUser = null;
        for (MemberBean b : mListMemberBean) {
            if (b.isNewAdd()) {
                newUser = b;
                break;
            }
        }
        return newUser;
    }

    /**
     * Returns the live field itself, which the next addUsers clears and refills.
     */
    public List<MemberBean> getListMemberBean() {
        return mListMemberBean;
    }

    /**
     * Maps uid, id, hasAdmin and enableControl (stored as 1 or 0) into a new Slot, and returns
     * null for empty info or for any parse failure.
     */
    private Slot getCurrentUserInfo() {
        String info = CloudAppClient.getUserInfo();
        Log.i(TAG, " getCurrentUserInfo " + info);
        if (TextUtils.isEmpty(info)) {
            return null;
        }

        try {
            Slot slot = new Slot();
            JSONObject json = new JSONObject(info);
            slot.userId = json.optString("uid");
            slot.id = json.optInt("id");
            slot.admin = json.optBoolean("hasAdmin");
            slot.perm_control = json.optBoolean("enableControl") ? 1 : 0;
            return slot;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * The payload's "from" object supplies the requester's token and uid, and the uid is used as
     * the nickname in the grant dialog. Any exception while parsing is caught and printed, so a
     * malformed payload opens no dialog.
     */
    public void onMasterProducerAcquireAuth(String tag) {
        Log.i(TAG, "onMasterProducerAcquireAuth begin ");
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(tag);
            JSONObject from = object.optJSONObject("from");
            String token = from.optString("token");
            String name = from.optString("uid");
            from.optJSONObject("permissions").optInt("control");
            Log.i(TAG, "onMasterProducerAcquireAuth authUser " + token);
            authUser(token, name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only for the master user while the strip is visible; a hidden strip, whether from an
     * empty snapshot or avatars being off, suppresses the share button.
     */
    public boolean isMasterUserAllowTphdShareBtn() {
        return (isMasterUser() && (TphdControlBar.this.getVisibility() == View.VISIBLE));
    }

    /**
     * Requires the SDK start config and returns null without it. Otherwise it asks
     * CloudAppClient.share for a key, builds the URL, stores it in the static field and returns
     * it.
     */
    public static String createTphdShareData(Context context) {
        CloudSdk sdk = (CloudSdk) CloudSdk.getInstance();
        StartConfig config = sdk.getStartConfig();
        if (config == null) {
            return null;
        }
        String shareKey = CloudAppClient.share();
        mShareLinkUrl = getShareUrlFormat(shareKey, config);

        createTphdLiveIM(context, config.getUserId(), config.getUserPhoneId());

        return mShareLinkUrl;
    }


    /**
     * The host depends on the SDK environment; any environment other than PRO_CLUSTER, PRO or
     * LOCAL uses the same host as PRO_CLUSTER.
     */
    public static String getShareUrlFormat(String shareKey, StartConfig config) {
        if (config == null) {
            return null;
        }

        CloudSdk sdk = (CloudSdk) CloudSdk.getInstance();
        String shareUrl;

        CloudAppEnv env = sdk.getSdkConfig().getAppEnv();

        if (env == CloudAppEnv.PRO_CLUSTER) {
            shareUrl = "https://cluster.zennorio.example" + SHARE_URL;
        } else if (env == CloudAppEnv.PRO) {
            shareUrl = "https://pro.zennorio.example" + SHARE_URL;
        } else if (env == CloudAppEnv.LOCAL) {
            shareUrl = "https://test.zennorio.example" + SHARE_URL;
        } else {
            shareUrl = "https://cluster.zennorio.example" + SHARE_URL;
        }

        // Appends s=share key, p=package name, k=no value, t=original token, d=phone id and o=user
        // id directly after the prefix's trailing '?'.
        shareUrl = String.format("%ss=%s&p=%s&k=%s&t=%s&d=%s&o=%s", shareUrl, shareKey, config.getPkgName(), "",
                config.getOriginalToken(), config.getUserPhoneId(), config.getUserId());
        return shareUrl;
    }

    /**
     * Returns null until createTphdShareData has run in this process.
     */
    public static String getCurShareLinkUrl() {
        return mShareLinkUrl;
    }

    public static void createTphdLiveIM(Context context, String userId, String phoneId) {
        Log.i(TAG, " createTphdLiveIM entry " + phoneId);
        if (TextUtils.isEmpty(phoneId)) {
            return;
        }
    }

    /**
     * When no URL can be built, for example without a start config, it returns without showing
     * anything.
     */
    public static void shareTphd(final Context context) {
        final String url = TphdControlBar.createTphdShareData(context);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // A centred dialog with a transparent background and no decor padding, showing the QR code
        // and a copy-link button.
        final Dialog dialog = new Dialog(context, R.style.AcsDialog);
        View contentView = View.inflate(context, R.layout.sq_view_qrcode, null);
        dialog.setContentView(contentView);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus, so key input stays
        // with the window behind it.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        ImageView close = contentView.findViewById(R.id.close);
        ImageView qrCodeView = contentView.findViewById(R.id.sq_qr_code);
        TextView copyAddress = contentView.findViewById(R.id.sq_copy_address);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The QR code encodes the same URL that the copy button places on the clipboard, with 300
        // as its size.
        qrCodeView.setImageBitmap(CodeUtils.createQRCode(url, 300));
        copyAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the URL as plain text labelled with the share-link string and confirms
                // with a short toast.
                ClipboardManager clipboardManager = (ClipboardManager)
                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData
                        .newPlainText(context.getResources().getString(R.string.sq_cloudplay_share_link), url);
                clipboardManager.setPrimaryClip(clip);
                Toast.makeText(context, context.getResources().getString(R.string.sq_cloudplay_share_link_copied),
                        Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

}
