/*
 * Static entry points that turn each client call into a named request method and start a
 * background RequestTask for it. Every public method takes the application context from
 * AppInitializer and ends in startRequest, which passes the bundle's secretKey to Utils and then
 * runs the task. The loop arguments set the retry behaviour. startSingleRequest passes a loopCount
 * of -1, which RequestTask treats as no retry. The log upload, AFK and screenshot polling calls
 * instead pass a start count, an upper bound and a wait between attempts. Results reach the caller
 * through the listener's onSuccess or onError.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;

public final class HttpRequester {

    /**
     * Hands the bundle to whichever request object RequestFactory currently returns, without
     * starting any task.
     */
    public final static void pushBundle(Bundle bundle) {
        RequestFactory.getRequest().putBundle(bundle);
    }


    public static void requestLogUploadUrl(Bundle bundle, IRequestListener listener) {

        Context context = AppInitializer.getAppContext();
        // Starts at 1 with an upper bound of 3. RequestTask retries while the count is at most the
        // bound, so a response with empty data leads to attempts numbered 1 through 4, one second
        // apart.
        startRequest(
            context,
            "getLogUploadObsUrl",
            bundle,
            listener,
            1,
            3,
            1000L);
    }

    public final static void requestSetAfkTime(Bundle bundle, IRequestListener listener) {
        Context context = AppInitializer.getAppContext();
        // Counts from 0 to 3, so there are up to five attempts, 500 ms apart, while the response
        // carries no data.
        startRequest(
            context,
            "setAFKTime",
            bundle,
            listener,
            0,
            3,
            500);
    }

    public final static void requestRoomRightGrant(Bundle bundle, IRequestListener listener) {
        startSingleRequest(AppInitializer.getAppContext(), "roomRightGrant", bundle, listener);
    }

    public final static void requestDeviceRenewal(Bundle b, IRequestListener l) {

        startSingleRequest(AppInitializer.getAppContext(), "deviceRenewal", b, l);
    }

    public final static void requestConfigInfo(Bundle bundle, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "queryConfigInfo", bundle, l);
    }

    public final static void requestServiceAlertInfo(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "getServiceAlertInfo", b, l);
    }

    public final static void requestDeviceDistribute(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "deviceDistribute", b, l);
    }

    public final static void requestDeviceRecycle(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "deviceRecycle", b, l);
    }

    public final static void requestCaptureScreenshot(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "captureScreenshot", b, l);
    }

    public final static void requestUserPhoneIp(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "getUserPhoneIP", b, l);
    }

    public final static void requestDeviceList(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "deviceList", b, l);
    }

    public final static void requestDeviceFreeze(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "deviceFreeze", b, l);
    }

    public final static void requestAuthToken(Bundle bundle, IRequestListener listener) {
        Log2.info("HttpRequester", "requestTempAuthToken begin ");
        startSingleRequest(AppInitializer.getAppContext(), "getAuthToken", bundle, listener);
    }



    public final static void requestNotifyScreenshot(Bundle b, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "notifyScreenshot", b, l);
    }

    public final static void requestRoomRightRefresh(Bundle bundle, IRequestListener l) {
        startSingleRequest(AppInitializer.getAppContext(), "roomRightRefresh", bundle, l);
    }

    /**
     * Polls until a response with non-empty data arrives or the attempts run out, and -1 for
     * either argument selects the default. Here loopCount is the upper bound, handed on as
     * maxLoopCount, and counting starts at 0. With the defaults the counter runs 0 through 60,
     * giving up to 61 attempts one second apart.
     */
    public final static void pollCaptureScreenshotUrl(
        Bundle bundle, IRequestListener l, int loopCount, long onceWait) {

        Log2.info("HttpRequester", " --- pollingGetCaptureScreenshotUrl begin ----");
        if (-1 == loopCount) {
            loopCount = 60;
        }
        if (-1 == onceWait) {
            onceWait = 1000L;
        }
        Context context = AppInitializer.getAppContext();
        startRequest(
            context,
            "getCaptureScreenshotUrl",
            bundle,
            l,
            0,
            loopCount,
            onceWait);
    }

    /**
     * RequestTask also calls this to schedule its next attempt with an incremented loopCount. The
     * bundle must not be null because its secretKey is read first, and that key goes to
     * Utils.setSecretKey on every attempt, retries included. methodName must name a public
     * IRequestV2 method taking (Context, Bundle), because the task looks it up by reflection.
     */
    static void startRequest(
        Context context,
        String methodName,
        Bundle bundle,
        IRequestListener requestListener,
        int loopCount,
        int maxLoopCount,
        long onceWait) {

        Utils.setSecretKey(bundle.getString("secretKey"));
        RequestTask requester =
            new RequestTask(
                methodName,
                loopCount,
                maxLoopCount,
                onceWait,
                context,
                bundle,
                requestListener);
        requester.execute();

    }

    public final static void requestShare(
        CloudShareApiType apiType, Bundle bundle, IRequestListener listener) {

        // An apiType with no mapping, null included, leaves the name empty, and the method then
        // returns below without calling the listener.
        String methodName = "";
        if (apiType == CloudShareApiType.SHARE_API_TYPE_AVAILABLE_DEVICES) {
            methodName = "getAvailableDevices";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_DEVICE_SHARING_LIST) {
            methodName = "getDevicesShareList";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_CHECK_RECONNECT) {
            methodName = "getShareDevicesReconnect";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_CREATE_SHARE) {
            methodName = "createShare";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_BE_SHARED) {
            methodName = "getShearedDevices";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_SHARING_LIST) {
            methodName = "getSharingDevices";
        } else if (apiType == CloudShareApiType.SHARE_API_TYPE_END_SHARE) {
            methodName = "finishShare";
        }

        if (TextUtils.isEmpty(methodName)) {
            return;
        }

        Context context = AppInitializer.getAppContext();
        startSingleRequest(context, methodName, bundle, listener);
    }

    public final static void requestInstallBlackList(Bundle bundle, IRequestListener l) {

        startSingleRequest(AppInitializer.getAppContext(), "getInstallBlackList", bundle, l);
    }

    /**
     * A loopCount of -1 disables both retry branches in RequestTask, so the maxLoopCount of 0 and
     * the 1000 ms wait are never used and the first outcome is final.
     */
    private static void startSingleRequest(
        Context context, String methodName, Bundle bundle, IRequestListener listener) {
        startRequest(context, methodName, bundle, listener, -1, 0, 1000);
    }

}
