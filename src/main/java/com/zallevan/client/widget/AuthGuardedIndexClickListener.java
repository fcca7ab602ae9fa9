/*
 * Same gate as the string-id variant, but the dialogs it opens (showAuthDialogForUid or
 * showUnAuthDialogForUid) take an integer uid index, and the input view's text is read at click
 * time.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

class AuthGuardedIndexClickListener implements View.OnClickListener
{
	final AuthLayout layout;
	final boolean requireAdmin;
	final boolean useAlternate;
	final int index;
	final TextView input;

	AuthGuardedIndexClickListener(AuthLayout layout, boolean requireAdmin, boolean useAlternate, int index, TextView input)
	{
		this.layout = layout;
		this.requireAdmin = requireAdmin;
		this.useAlternate = useAlternate;
		this.index = index;
		this.input = input;
	}

	@Override
	public void onClick(View v)
	{
		// The dialog opens only if requireAdmin is false and slot is null or admin; otherwise
		// animateChildren runs instead.
		if (!requireAdmin && (layout.slot == null || layout.slot.admin))
		{
			if (!useAlternate)
			{
				layout.showAuthDialogForUid(index, input.getText().toString());
			}
			else
			{
				layout.showUnAuthDialogForUid(index, input.getText().toString());
			}
		}
		else
		{
			layout.animateChildren();
		}
	}
}
