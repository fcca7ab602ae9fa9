package com.sq.sdk.zennorio.callback;

import android.content.Context;
import android.text.TextUtils;

import com.sq.sdk.zennorio.R;
import com.zallevan.client.api.CloudAppConst;

import org.json.JSONObject;

/**
 * Reads the error answers of the cloud client: {"code", "message"} JSON or plain text.
 */
public final class ErrMessage {
    private static String invalidTokenText;

    private ErrMessage() {
    }

    public static void initMessage(Context context) {
        invalidTokenText = context.getString(R.string.invalid_token_401);
    }

    public static boolean checkInvalidToken(String errorMessage) {
        if (TextUtils.isEmpty(errorMessage)) {
            return false;
        }
        String message = errorMessage;
        try {
            JSONObject json = new JSONObject(errorMessage);
            if (json.optInt("code") == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN) {
                return true;
            }
            message = json.optString("message");
        } catch (Exception e) {
            // plain text
        }
        return !TextUtils.isEmpty(invalidTokenText) && message.contains(invalidTokenText);
    }
}
