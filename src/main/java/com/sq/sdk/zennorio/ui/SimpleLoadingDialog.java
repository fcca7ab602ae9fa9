/*
 * Builds its whole content in code as a padded row of a spinner followed by a text, with no layout
 * resource.
 */
package com.sq.sdk.zennorio.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text.
 */
public class SimpleLoadingDialog extends Dialog {

    public SimpleLoadingDialog(Context context, String content) {
        super(context);
        // Back presses and outside taps cannot close it, so the caller has to dismiss it.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is given in raw pixels, not dp, so its visible size changes with screen density.
        layout.setPadding(32, 32, 32, 32);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setPadding(32, 0, 0, 0);
        text.setText(content);
        layout.addView(text);
        setContentView(layout);
    }
}
