/*
 * Removes the uid held in index from the AuthLayout's authorized list when the dialog button is
 * clicked, then sends the remaining uids as an int array through ExtendHandler.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.player.PlayDialog;
import com.cylara.utils.Log2;

class UnAuthUidDialogListener implements PlayDialog.OnButtonClickListener
{
	final AuthLayout layout;
	final int index;

	UnAuthUidDialogListener(AuthLayout layout, int index)
	{
		this.layout = layout;
		this.index = index;
	}

	@Override
	public void onClick(AlertDialog dialog)
	{
		if (layout.authorizedUids.contains(index))
		{
			// Removing by the found position avoids treating the uid value itself as a list
			// position.
			layout.authorizedUids.remove(layout.authorizedUids.indexOf(index));
		}

		// Send the remaining authorized uids
		int[] unAuthUserOld = new int[layout.authorizedUids.size()];
		int length = layout.authorizedUids.size();
		for (int j = 0; j < length; j++)
		{
			unAuthUserOld[j] = layout.authorizedUids.get(j);
		}
		Log2.info("AuthLayout", "unAuthUserOld" + layout.authorizedUids.toString());
		ixdevia.ixdevia.control.extend.ExtendHandler.sendIntArray(unAuthUserOld);
	}
}
