/*
 * Shows the SDK's small interaction windows: a confirmation dialog, a loading dialog, a popup menu
 * with one checked item, a single-choice list and a selection dialog. The confirmation and loading
 * dialogs are each kept in a static field. Because of that, a new call first dismisses the one
 * still on screen, and the matching close method clears the field. The other three windows are
 * created on each call and are not tracked.
 */
package com.sq.sdk.zennorio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;

import com.sq.sdk.zennorio.R;

/**
 * Dialog 工具类 <br>
 * 对外提供统一规范的小窗口交互
 */
public final class DialogUtils {
    /**
     * Most recent confirmation dialog; it is replaced on each showOkDialog call and cleared by
     * closeDialog.
     */
    private static CloudPlayerDialog mAlertDialog;
    private static SimpleLoadingDialog mSimpleLoadingDialog;

    /**
     * 显示确认框
     */
    public static CloudPlayerDialog showOkDialog(Context context, String content, CloudPlayerDialog.DialogListener listener) {
        // Only one confirmation dialog stays visible: a previous one that is still showing is
        // dismissed before the field is overwritten.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = new CloudPlayerDialog.Builder(context)
                .content(content)
                .confirm(context.getResources().getString(R.string.sq_cloudplay_ok))
                .confirmListener(listener)
                .build();

        mAlertDialog.show();

        return mAlertDialog;
    }

    /**
     * 关闭提示
     */
    public static void closeDialog(AlertDialog dialog) {
        // A non-null argument is dismissed and the tracked confirmation field is cleared,
        // whichever dialog was passed; a null argument does nothing.
        if (dialog != null) {
            dialog.dismiss();
            mAlertDialog = null;
        }
    }

    public static Dialog showLoadingDialog(Context context, String content) {
        if (mSimpleLoadingDialog != null && mSimpleLoadingDialog.isShowing()) {
            mSimpleLoadingDialog.dismiss();
        }
        mSimpleLoadingDialog = new SimpleLoadingDialog(context, content);
        mSimpleLoadingDialog.show();
        return mSimpleLoadingDialog;
    }

    public static void closeSimpleLoadingDialog() {
        if (mSimpleLoadingDialog != null) {
            mSimpleLoadingDialog.dismiss();
            mSimpleLoadingDialog = null;
        }
    }


    public static void showPopupMenu(Context context,
                                     View anchor,
                                     int menuRes,
                                     int menuSelectedIndex,
                                     PopupMenu.OnMenuItemClickListener listener) {
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        popupMenu.getMenuInflater().inflate(menuRes, popupMenu.getMenu());
        // menuSelectedIndex must be a valid position in the inflated menu, or getItem fails before
        // the menu is shown.
        popupMenu.getMenu().getItem(menuSelectedIndex).setChecked(true);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(listener);
    }

    public static void showSimpleChooseDialog(Context context, String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, 0, listener);
        builder.show();
    }

    public static void showSelectedDialog(Context context, int titleDialog, int selectedItem, final SelectDialog.OnClickListener listener) {
        SelectDialog selectDialog = new SelectDialog(context, titleDialog, listener);
        selectDialog.selected(selectedItem);
        selectDialog.show();
    }
}
