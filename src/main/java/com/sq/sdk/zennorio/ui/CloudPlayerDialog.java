/*
 * Wraps an AlertDialog built from options collected by a chained Builder. The dialog is created
 * anew in show(), from one of two tip layouts picked by whether both button texts are present or
 * from a caller-given layout, and a custom view, when set, replaces the layout's content. show()
 * then sizes the window to the screen's shorter side, hides navigation and, on Android P and
 * later, lets the window extend into a display cutout. dismiss, isShowing, setCountdown and
 * autoClickConfirm act on the dialog and views made by the last show(), and do nothing before the
 * first one.
 */
package com.sq.sdk.zennorio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.sq.sdk.zennorio.Log;
import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.Utils;

/**
 * 对话框封装类
 */
public class CloudPlayerDialog {
    private static String TAG = "AcsPlayDialog";

    /**
     * Called after the dialog has already been dismissed.
     */
    public interface DialogListener {
        void onClick(AlertDialog dialog);
    }

    /**
     * Defaults are the bell icon, not cancelable and layout id 0, which selects the built-in
     * layouts. build() copies the current values, so later changes to the builder do not reach a
     * dialog already built.
     */
    public static final class Builder {
        private CharSequence content;
        private int icon;
        private String title;
        private String confirm;
        private DialogListener confirmListener;
        private String cancel;
        private DialogListener cancelListener;
        private Context context;
        private View mCustomView;
        private boolean mCancelable;
        private DialogInterface.OnDismissListener mDismissListener;
        private int mDialogLayoutId; //自定义dialog view布局

        public Builder(Context context) {
            this.icon = R.drawable.ic_bell_white;
            this.mCancelable = false;
            this.context = context;
        }

        public CloudPlayerDialog build() {
            return new CloudPlayerDialog(this);
        }

        public Builder orientation(int orientation) {
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder confirm (String confirm) {
            this.confirm = confirm;
            return this;
        }

        public Builder confirmListener (DialogListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder cancel(String cancel) {
            this.cancel = cancel;
            return this;
        }

        public Builder cancelListener (DialogListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder customView (View customView) {
            this.mCustomView = customView;
            return this;
        }

        public Builder cancelable (boolean canceled) {
            this.mCancelable = canceled;
            return this;
        }

        public Builder dismissListener (DialogInterface.OnDismissListener dismissListener){
            this.mDismissListener = dismissListener;
            return this;
        }

        public Builder setDialogLayout(int dialogLayoutId){
            this.mDialogLayoutId = dialogLayoutId;
            return this;
        }

    }

    private String title;
    private int icon;
    private CharSequence content;
    private String confirm;
    private DialogListener confirmListener;
    private String cancel;
    private DialogListener cancelListener;
    private Context context;
    private AlertDialog mDialog;
    private View mCustomView;
    private boolean mCancelable;
    private DialogInterface.OnDismissListener mDismissListener;
    private int mDialogLayoutId;

    /**
     * Kept as fields, unlike the other views, because setCountdown and autoClickConfirm use them
     * after creation.
     */
    private TextView mDialogConfirm;
    private TextView mDialogCountdown;

    private CloudPlayerDialog(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.content = builder.content;
        this.confirm= builder.confirm;
        this.confirmListener = builder.confirmListener;
        this.cancel= builder.cancel;
        this.cancelListener = builder.cancelListener;
        this.context = builder.context;
        this.mCustomView = builder.mCustomView;
        this.mCancelable = builder.mCancelable;
        this.mDismissListener = builder.mDismissListener;
        this.mDialogLayoutId = builder.mDialogLayoutId;
    }

    /**
     * Each call inflates and creates a new dialog before any check, replacing mDialog.
     */
    public void show() {
        createDialog();
        if (mDialog == null) {
            Log.e(TAG, "createDialog error, dialog is null");
            return;
        }
        // Showing is skipped when the context is a finishing Activity; the new dialog still stays
        // in mDialog.
        if (context != null && context instanceof Activity && ((Activity) context).isFinishing()) return;
        mDialog.show();
        Window window = mDialog.getWindow();
        Utils.hideNavigation(window);
        // 设置窗口
        WindowManager.LayoutParams attr = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (attr != null)
                attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        if (attr != null) {
            // Width is the smaller screen dimension, so the dialog keeps a portrait width in
            // landscape, e.g. 1080 on a 1080x2340 screen in either orientation; 0 falls back to
            // full width.
            int width = Math.min(Utils.getScreenWidth(context), Utils.getScreenHeight(context));
            attr.width = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
            attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(attr);
        }
        // Clears the flag bit 8 that createDialog set, once the window is shown and navigation is
        // hidden.
        mDialog.getWindow().clearFlags(8);
    }

    public void dismiss() {
        if (mDialog == null) {
            Log.e(TAG, "dismiss error, dialog is null");
            return;
        }
        mDialog.dismiss();
    }

    public boolean isShowing () {
        if (mDialog == null) return false;
        return mDialog.isShowing();

    }

    private void createDialog() {
        // Two buttons are used only when both cancel and confirm texts are non-empty, otherwise
        // the single-button layout. A non-zero mDialogLayoutId overrides either and, without a
        // custom view, must provide dialog_title, dialog_content and dialog_confirm, which are
        // used without null checks.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AcsDialog);
        // setting dialog layout
        int resId = (TextUtils.isEmpty(cancel) || TextUtils.isEmpty(confirm)) ?
                R.layout.custom_view_dialog_tip_single_button : R.layout.custom_view_dialog_tip_two_button;
        if(mDialogLayoutId != 0){
            resId = mDialogLayoutId;
        }
        View dialogContentView = View.inflate(context, resId, null);
        TextView mDialogTitle = dialogContentView.findViewById(R.id.dialog_title);
        TextView mDialogContent = dialogContentView.findViewById(R.id.dialog_content);
        mDialogConfirm = dialogContentView.findViewById(R.id.dialog_confirm);
        mDialogCountdown = dialogContentView.findViewById(R.id.dialog_count_down);
        TextView mDialogCancel = dialogContentView.findViewById(R.id.dialog_cancel);
        final ViewGroup cView = dialogContentView.findViewById(R.id.parent);
        // Tapping the content outside the buttons acts like cancel, but only when the dialog is
        // cancelable.
        dialogContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mCancelable) return;
                mDialog.dismiss();
                if (null == cancelListener) return;
                cancelListener.onClick(mDialog);
            }
        });
        // A custom view replaces everything under R.id.parent and skips the title, content and
        // button setup. It is detached from any earlier parent first, because a view can have only
        // one parent.
        if (mCustomView != null) { // 自定义 dialog
            cView.removeAllViews();
            ViewGroup temp = (ViewGroup) mCustomView.getParent();
            if (temp != null) {
                temp.removeView(mCustomView);
            }
            cView.addView(mCustomView);
        } else {
            // other cancel
            if (mDialogCancel != null) {
                mDialogCancel.setText(cancel);
                mDialogCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss runs before the listener, so listeners receive an already
                        // dismissed dialog; confirm below works the same way.
                        mDialog.dismiss();
                        if (null == cancelListener) return;
                        cancelListener.onClick(mDialog);
                    }
                });
            }

            // confirm
            if (mDialogConfirm != null) {
                mDialogConfirm.setText(confirm);
                mDialogConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        if (confirmListener == null) return;
                        confirmListener.onClick(mDialog);
                    }
                });
            }
            mDialogContent.setText(content);
            // An empty title falls back to the dialog_title string resource.
            mDialogTitle.setText(TextUtils.isEmpty(title) ? context.getResources().getText(R.string.dialog_title) : title);
            mDialogConfirm.setText(confirm);

        }
        builder.setView(dialogContentView);
        // Set on both builder and dialog; with false, the back key and outside taps do not close
        // it.
        builder.setCancelable(mCancelable);
        mDialog = builder.create();
        mDialog.setCancelable(mCancelable);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Flag bit 8 is set here and cleared in show() once the dialog is visible.
        mDialog.getWindow().setFlags(8,8);
        // Navigation is hidden again on dismiss, on the Activity's window when the context is one,
        // else on the dialog's own window.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mDismissListener != null) {
                    mDismissListener.onDismiss(dialog);
                }

                Utils.hideNavigation(context != null
                        && context instanceof Activity ? ((Activity) context).getWindow() : mDialog.getWindow());
            }
        });
    }

    /**
     * Makes the countdown view visible and shows the number as text; does nothing if show() has
     * not run or the layout has no dialog_count_down view.
     */
    public void setCountdown(int remainTime) {
        if (mDialogCountdown != null) {
            mDialogCountdown.setVisibility(View.VISIBLE);
            mDialogCountdown.setText(remainTime + "");
        }
    }

    /**
     * Runs the confirm button's click handler, which dismisses the dialog and then calls
     * confirmListener.
     */
    public void autoClickConfirm() {
        if (mDialogConfirm != null) mDialogConfirm.performClick();
    }

}
