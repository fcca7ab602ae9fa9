/*
 * Click listener that, when allowed, opens the layout's authorize or unauthorize dialog for a
 * string target id, passing the input view's text as read at click time; otherwise it starts the
 * layout's child animation.
 */
package com.zallevan.client.widget;

import android.view.View;
import android.widget.TextView;

class AuthGuardedClickListener implements View.OnClickListener
{
	final AuthLayout layout;
	final boolean requireAdmin;
	final boolean useAlternate;
	final String targetId;
	final TextView input;

	AuthGuardedClickListener(AuthLayout layout, boolean requireAdmin, boolean useAlternate, String targetId, TextView input)
	{
		this.layout = layout;
		this.requireAdmin = requireAdmin;
		this.useAlternate = useAlternate;
		this.targetId = targetId;
		this.input = input;
	}

	@Override
	public void onClick(View v)
	{
		// The dialog opens only when requireAdmin is false and the layout has no slot or an admin
		// slot; a true requireAdmin always leads to animateChildren.
		if (!requireAdmin && (layout.slot == null || layout.slot.admin))
		{
			if (!useAlternate)
			{
				layout.showAuthDialog(targetId, input.getText().toString());
			}
			else
			{
				layout.showUnAuthDialog(targetId, input.getText().toString());
			}
		}
		else
		{
			layout.animateChildren();
		}
	}
}
