/*
 * Dialog confirm callback that revokes one user's control right: it removes that user id from the
 * layout's authorizedTokens list, logs it, then sends the cancel request.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.PlayDialog;
import com.cylara.utils.Log2;

class AuthCancelRightsDialogListener implements PlayDialog.OnButtonClickListener
{
	final AuthLayout layout;
	final String userId;

	AuthCancelRightsDialogListener(AuthLayout layout, String userId)
	{
		this.layout = layout;
		this.userId = userId;
	}

	@Override
	public void onClick(AlertDialog dialog)
	{
		if (layout.authorizedTokens.contains(userId))
		{
			// Only the first matching entry is removed, and the request below is sent whether or
			// not the id was listed.
			layout.authorizedTokens.remove(layout.authorizedTokens.indexOf(userId));
		}
		Log2.info("AuthLayout", "unAuthUser = " + userId);
		CloudAppClient.rightsCancel("control", userId);
	}
}
