/*
 * Builds the AlertDialog once, in the constructor, around the inflated radio layout. selected can
 * preset a choice before show, and the positive button reads whichever button is checked at click
 * time and hands its id to the listener.
 */
package com.sq.sdk.zennorio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sq.sdk.zennorio.R;

/**
 * Dialog with one choice among the radio buttons of a layout (its RadioGroup is
 * sq_dialog_select_group); confirm hands the checked id to the listener.
 */
public class SelectDialog {

    public interface OnClickListener {
        void onConfirm(int checkedId);
    }

    private final AlertDialog mDialog;
    private final RadioGroup mGroup;

    public SelectDialog(Context context, int layoutId, final OnClickListener listener) {
        View view = View.inflate(context, layoutId, null);
        // The layout must contain this id, because selected and the confirm handler both use
        // mGroup without a null check.
        mGroup = view.findViewById(R.id.sq_dialog_select_group);
        mDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(R.string.sq_cloudplay_cancel, null)
                .setPositiveButton(R.string.sq_cloudplay_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // getCheckedRadioButtonId returns -1 when nothing is checked, so the
                            // listener can receive -1.
                            listener.onConfirm(mGroup.getCheckedRadioButtonId());
                        }
                    }
                })
                .create();
    }

    public void selected(int checkedId) {
        // The search covers only the group and its children, so an id outside the group, or -1,
        // finds nothing and leaves the current check as it is.
        RadioButton button = mGroup.findViewById(checkedId);
        if (button != null) {
            button.setChecked(true);
        }
    }

    public void show() {
        mDialog.show();
    }
}
