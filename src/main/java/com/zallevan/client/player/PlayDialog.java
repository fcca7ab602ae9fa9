/*
 * Wraps an AlertDialog that is built from a layout resource, configured through the nested Builder
 * and created anew on each show(). buildDialog() picks a one- or two-button layout, fills in the
 * title, message and button texts or swaps in a custom view, and attaches click and dismiss
 * listeners that receive this wrapper. show() then makes the window immersive, extends it into a
 * display cutout on API 28 and above, and displays it. dismiss() and isShowing() act on the most
 * recently built dialog.
 */
package com.zallevan.client.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallevan.client.utils.Utils;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;

public class PlayDialog {
    private static String TAG = "AcsPlayDialog";
    AlertDialog dialog;
    private String title, cancelText, confirmText;
    private int iconResId;
    private CharSequence content;
    private View customView;
    OnButtonClickListener confirmListener, cancelListener;
    Context context;
    boolean cancelable;

    private void buildDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AcsDialog);

        //单按钮的需要处理
        int layoutResId;
        // If either button text is null or empty, the single-button layout is used, and both must
        // be non-empty for two buttons; for example, confirm text "OK" with no cancel text gives
        // one button.
        if (TextUtils.isEmpty(cancelText) || TextUtils.isEmpty(confirmText)) {
            //单按钮
            layoutResId = R.layout.view_dialog_tip_single_button;
        } else {
            //双按钮
            layoutResId = R.layout.view_dialog_tip_two_button;
        }
        View view = View.inflate(context, layoutResId, null);
        TextView titleTextView = view.findViewById(R.id.dialog_title);
        TextView contentTextView = view.findViewById(R.id.dialog_content);

        TextView confirmTextView = view.findViewById(R.id.dialog_confirm);
        TextView cancelTextView = view.findViewById(R.id.dialog_cancel);
        ViewGroup rootView = view.findViewById(R.id.parent);
        view.setOnClickListener(new RootClickListener(this));
        // A custom view replaces every child of R.id.parent, and the title, message and button
        // setup in the else branch is skipped.
        if (customView != null) {
            rootView.removeAllViews();//清除之前的子view
            // A View can have only one parent, and addView throws if it already has one, so the
            // view is first detached from any earlier dialog.
            ViewGroup parentView = (ViewGroup) customView.getParent();
            if (parentView != null) {
                parentView.removeView(customView);
            }
            rootView.addView(customView);
        } else {
            if (cancelTextView != null) {
                cancelTextView.setText(cancelText);
                cancelTextView.setOnClickListener(new CancelClickListener(this));
            }
            if (confirmTextView != null) {
                confirmTextView.setText(confirmText);
                confirmTextView.setOnClickListener(new ConfirmClickListener(this));
            }

            contentTextView.setText(content);
            // A null or empty title falls back to the dialog_title string resource.
            titleTextView.setText(TextUtils.isEmpty(title) ? context.getResources().getText(R.string.dialog_title) : title);
            confirmTextView.setText(confirmText);
        }

        builder.setView(view);

        builder.setCancelable(cancelable);

        dialog = builder.create();
        dialog.setCancelable(cancelable);
        // The transparent window background leaves only the inflated layout visible, and
        // MATCH_PARENT makes the width span the screen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The window is created non-focusable; show() clears this flag only after the immersive
        // settings are applied and the dialog is displayed.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.setOnDismissListener(new DismissListener(this));

    }

    /**
     * Logs and does nothing if show() has never been called.
     */
    public void dismiss() {
        if (dialog == null) {
            Log2.error(TAG, "dismiss error, dialog is null");
            return;
        }
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog == null ? false : dialog.isShowing();
    }

    public void show() {
        // Each call builds a new dialog and overwrites the field, so a dialog from an earlier
        // show() can no longer be reached through dismiss().
        buildDialog();
        if (dialog == null) {
            Log2.error(TAG, "createDialog error, dialog is null");
            return;
        }

        //隐藏虚拟按键, 并且全屏
        Utils.setImmersive(dialog.getWindow());
        //刘海屏全屏显示
        Window window = dialog.getWindow();
        // API 28 added display cutout modes. SHORT_EDGES lets the window extend into a cutout on
        // the short screen edges, and the layout flags lay content out behind the system bars.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
        }
        dialog.show();
        //显示后恢复获取焦点
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public interface OnButtonClickListener {
        void onClick(AlertDialog dialog);
    }


    public final static class Builder {

        private String title, cancelText, confirmText;
        /**
         * The defaults are a bell icon and a cancelable dialog; all other fields stay null until
         * they are set.
         */
        private int iconResId = R.drawable.ic_bell_white;
        private CharSequence content;
        private OnButtonClickListener confirmListener, cancelListener;
        private Context context;
        private View customView;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public PlayDialog build() {
            return new PlayDialog(this);
        }

        public Builder setCustomViewId(int customViewId) {
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setConfirmListener(OnButtonClickListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setConfirmText(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setIcon(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setMessage(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }

    /**
     * Copies every Builder field, so changing the Builder afterwards does not affect this dialog.
     */
    private PlayDialog(Builder builder) {
        this.title = builder.title;
        this.iconResId = builder.iconResId;
        this.content = builder.content;
        this.confirmText = builder.confirmText;

        this.confirmListener = builder.confirmListener;
        this.cancelText = builder.cancelText;
        this.cancelListener = builder.cancelListener;
        this.context = builder.context;
        this.customView = builder.customView;
        this.cancelable = builder.cancelable;
    }


}
