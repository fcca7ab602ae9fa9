/*
 * Dialog button handler that appends the user string to AuthLayout's shared authorizedTokens list
 * when it is not already there, and logs it. It then calls CloudAppClient.rightsAdd with "control"
 * for that user on every click, including a repeated one.
 */
package com.zallevan.client.widget;

import android.app.AlertDialog;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.player.PlayDialog;
import com.cylara.utils.Log2;

class AuthUserClickListener implements PlayDialog.OnButtonClickListener {
    final AuthLayout layout;
    final String user;
    AuthUserClickListener(AuthLayout layout, String user) {
        this.layout = layout;
        this.user = user;
    }

    /**
     * 记录授权用户，并为其添加控制权限
     */
    @Override
    public void onClick(AlertDialog dialog) {
        if (!layout.authorizedTokens.contains(user)) {
            layout.authorizedTokens.add(user);
        }
        Log2.info("AuthLayout", "authUser = " + user);
        CloudAppClient.rightsAdd("control",user);
    }
}
