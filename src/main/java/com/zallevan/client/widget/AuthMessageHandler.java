/*
 * Handler on the supplied Looper that passes user-list JSON to the layout: message 0xFF00 goes to
 * addUsers and 0xFF11 goes to addUsersOld.
 */
package com.zallevan.client.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylara.utils.Log2;

import org.json.JSONObject;

class AuthMessageHandler extends Handler
{
	final AuthLayout layout;

	AuthMessageHandler(AuthLayout layout, Looper looper)
	{
		super(looper);
		this.layout = layout;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Log2.info("AuthLayout", "======Message======" + msg.what);
		super.handleMessage(msg);
		// Other codes are only logged; for the two handled codes msg.obj must be a JSONObject, or
		// the cast throws.
		switch (msg.what)
		{
			case 0xFF00:
				layout.addUsers((JSONObject) msg.obj);
				break;

			case 0xFF11:
				layout.addUsersOld((JSONObject) msg.obj);
				break;
		}
	}
}
