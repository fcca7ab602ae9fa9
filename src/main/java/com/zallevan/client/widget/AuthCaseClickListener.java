/*
 * Click handler that reads the TextView's current text at click time and passes it to
 * AuthLayout.showUnAuthDialog, along with the string fixed at construction.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

class AuthCaseClickListener implements View.OnClickListener {
    final AuthLayout layout;
    final String text;
    final TextView textView;

    AuthCaseClickListener(AuthLayout layout, String text, TextView textView) {
        this.layout = layout;
        this.text = text;
        this.textView = textView;
    }

    @Override
    public void onClick(View view) {
        layout.showUnAuthDialog(text, textView.getText().toString());
    }
}
