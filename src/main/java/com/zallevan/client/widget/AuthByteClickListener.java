/*
 * Click handler that reads the TextView's current text at click time and passes it to
 * AuthLayout.showAuthDialog, along with the string fixed at construction.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

class AuthByteClickListener implements View.OnClickListener {

    final AuthLayout layout;
    final String text;
    final TextView textView;

    AuthByteClickListener(AuthLayout layout, String text, TextView textView) {
        this.layout = layout;
        this.text = text;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        layout.showAuthDialog(text, textView.getText().toString());
    }
}
