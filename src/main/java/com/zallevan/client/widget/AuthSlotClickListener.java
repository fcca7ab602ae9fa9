/*
 * Click listener that opens the layout's authorize dialog for a fixed uid index with no permission
 * check, passing the input view's current text.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

class AuthSlotClickListener implements View.OnClickListener
{
	final AuthLayout layout;
	final int index;
	final TextView input;

	AuthSlotClickListener(AuthLayout layout, int index, TextView input)
	{
		this.layout = layout;
		this.index = index;
		this.input = input;
	}

	@Override
	public void onClick(View v)
	{
		layout.showAuthDialogForUid(index, input.getText().toString());
	}
}
