/*
 * Routes Handler messages by their what code to PlayerEventHub notifications, taking arg1 and obj
 * as each case needs. Each case casts obj to String, Long or Integer, so a sender must put the
 * matching type in obj or the cast throws. A few cases do more work: 1201 forwards a remote error
 * and a termination to AcsPlayerService only while the service is not ready, and 300090 parses a
 * JSON reply into reboot success or failure.
 */
package com.zallevan.client.player;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;
import com.sq.sdk.zennorio.R;
import com.zallevan.client.api.CloudAppConst;

import org.json.JSONObject;

// Dispatches player UI messages to the event hub.
class PlayerMessageHandler implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        // Codes not listed reach the default branch and are ignored.
        switch (msg.what) {
            case 30000:
                PlayerEventHub.notifySuccess();
                break;
            case 30001:
                PlayerEventHub.notifyTerminated();
                break;
            case 30002:
                PlayerEventHub.callbackFailure(msg.arg1, (String) msg.obj);
                break;
            case 30003:
                PlayerEventHub.handleMessage(null, (String) msg.obj);
                break;
            case 30005:
                PlayerEventHub.notifyAcquireCtrl((String) msg.obj);
                break;
            case 30009:
                PlayerEventHub.notifyPermissionRequest((String) msg.obj);
                break;
            case 1208:
                PlayerEventHub.parseResolution(msg.obj.toString());
                break;
            case 1206:
                PlayerEventHub.onRawProfile(msg.obj);
                break;
            case 1210:
                PlayerEventHub.notifyOrientationChange(PlayerEventHub.toPlayerOrientation(msg.arg1));
                break;
            case 1201: {
                Object tmsgObj = msg.obj;
                int code = msg.arg1;
                // For a termination with arg1 7001, the code only logs; it forwards no error and
                // no termination.
                if (7001 == code) {
                    Log2.info("CloudAppClientInternal", "MSGID_UI_TERMINATE -> MSGID_UI_PAUSE_TIMEOUT has callback not do sth.");
                } else {
                    Log2.info("CloudAppClientInternal", String.format("===handleTermination code is %s , message is %s" +
                            "== retrying is %s  setup state is %s ", code, tmsgObj, RetryHelper.getInstance().isRetrying(), AcsPlayerService.getInstance().isStateOne()));
                    AcsPlayerService owner = AcsPlayerService.getInstance();
                    // The error and handleTerminated(false) are forwarded only while the service
                    // reports not ready. A null obj becomes an empty message string.
                    if (!owner.isReady()) {
                        owner.onRemoteError(code, tmsgObj == null ? "" : String.valueOf(tmsgObj));
                        owner.handleTerminated(false);
                    }
                }

                break;
            }
            case 1217:
                PlayerEventHub.notifyExitConfirm();
                break;
            case 30007:
                PlayerEventHub.notifyUserIdle();
                break;
            case 30012:
                PlayerEventHub.notifyScreenshotUpdate((String) msg.obj);
                break;
            case 300070:
                PlayerEventHub.notifyPermissionResult((String) msg.obj);
                break;
            case 300080:
                PlayerEventHub.notifyHttpResponse((String) msg.obj);
                break;
            case 7000: {
                Log2.info("CloudAppClientInternal", "MSGID_UI_PAUSE_TIMEOUT callbackFailure");
                // The text comes from the app resources, so AppInitializer must already hold a
                // context.
                PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_PAUSE_TIMEOUT, AppInitializer.getContext()
                        .getResources().getString(R.string.background_timeout));
            }
            break;
            case 7001: {
                Object object = msg.obj;
                // A null obj falls back to the localized poor-network string; otherwise obj's
                // toString is the message.
                PlayerEventHub.notifyError(CloudAppConst.CLOUD_APP_RET_CODE_POOR_NETWORK, object == null ?
                        AppInitializer.getContext().getResources().getString(R.string.poor_network)
                        : object.toString());
            }
            break;
            case 300090:
                try {
                    Object object = msg.obj;
                    // A null or empty payload is reported as a reboot failure with a fixed text.
                    if (object != null && !TextUtils.isEmpty(object.toString())) {
                        JSONObject jsonObject = new JSONObject(object.toString());
                        int code = jsonObject.optInt("code", -1);
                        // A missing code defaults to -1. For example, {"message":"busy"} goes to
                        // notifyRebootFailed("busy"), and only code 1 counts as success.
                        if (1 == code) {
                            PlayerEventHub.notifyRebootSuccess(jsonObject.toString());
                        } else {
                            PlayerEventHub.notifyRebootFailed(jsonObject.optString("message"));
                        }
                    } else {
                        PlayerEventHub.notifyRebootFailed("重启失败");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PlayerEventHub.notifyRebootFailed(ex.getMessage());
                }
                break;
            case 30014:
                // A null obj falls back to RetryHelper's last error code; otherwise obj must be an
                // Integer.
                PlayerEventHub.notifyRetry(null == msg.obj ? RetryHelper.getInstance().getLastErrorCode() : (Integer) msg.obj);
                break;
            case 30013:
                PlayerEventHub.notifyScreenshotFailed((String) msg.obj);
                break;
            case 30004:
                PlayerEventHub.notifyExpiredTick(null, (Long) msg.obj);
                break;
            case 300061:
                PlayerEventHub.notifyScreenshotAuthFailed((String) msg.obj);
                break;
            case 300060:
                PlayerEventHub.notifyRoomInfoUpdate((String) msg.obj);
                break;
            default:
                break;
        }
        // Returning false tells the Handler the message was not consumed by this callback, so the
        // Handler's own handleMessage still runs.
        return false;
    }
}
