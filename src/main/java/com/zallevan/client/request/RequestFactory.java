/*
 * Chooses which IRequestV2 instance serves requests. Four instances are created once and shared.
 * getRequest picks one from the stored player type and, on every call, from the client-token flag
 * in PlayerEventHub. The player type starts as ACS, and setPlayerType also switches PlayerFeature
 * to match. The environment and project id are held statically in IRequest and are only forwarded
 * here.
 */
package com.zallevan.client.request;

import android.content.Context;

import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.player.PlayerType;
import com.huawei.rtsa.IHRTSAEngine;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.utils.Log2;

public final class RequestFactory {

    private final static AcsPlayerRequest acsRequest = new AcsPlayerRequest();
    private final static AcsClientTokenPlayerRequest acsClientTokenRequest =
        new AcsClientTokenPlayerRequest();
    private final static RtsaPlayerRequest rtsaRequest = new RtsaPlayerRequest();
    private final static RtsaClientTokenPlayerRequest rtsaClientTokenRequest =
        new RtsaClientTokenPlayerRequest();
    /**
     * Read by getRequest on every call, so changing it redirects all later requests, including
     * retry tasks that have not yet run.
     */
    private static PlayerType playerType;

    static {
        playerType = PlayerType.PLAYER_ACS;
    }

    public final static CloudAppEnv getCloudAppEnv() {
        return IRequest.getEnv();
    }

    public final static IRequestV2 getRequest() {
        return requestFor(playerType);
    }

    public static PlayerType getPlayerType() {
        return playerType;
    }

    public static void setProjectId(String projectId) {
        IRequest.setProjectId(projectId);
    }

    /**
     * Copies a stored bundle into the request that is now selected; any error is printed and
     * swallowed. After setPlayerType or a change of the client-token flag, this is what moves the
     * bundle to the new instance.
     */
    public static void restoreBundle(Context context) {
        try {
            // the bundle last put into any request follows a change of player type
            IRequest r = IRequest.lastFilled != null ? IRequest.lastFilled : getRequest();
            IRequestV2 v2 = getRequest();
            v2.putBundle(r.getBundle());} catch(Exception e)  {e.printStackTrace();}
    }

    /**
     * Any type other than PLAYER_RTSA, including ACS, gets an ACS request.
     */
    public final static IRequestV2 requestFor(PlayerType playerType) {

        switch (playerType) {
            case PLAYER_RTSA:
                return PlayerEventHub.PlayerFlags.clientTokenEnabled
                    ? rtsaClientTokenRequest
                    : rtsaRequest;

            default:
                return PlayerEventHub.PlayerFlags.clientTokenEnabled
                    ? acsClientTokenRequest
                    : acsRequest;
        }
    }

    public static void setCloudAppEnv(CloudAppEnv env) {
        IRequest.setEnv(env);
    }

    public static void setPlayerType(PlayerType playerType) {
        // Without RTSA SDK support the type falls back to ACS whatever was asked for. The feature
        // selection below follows the stored type, not the argument.
        if (!IHRTSAEngine.isSdkSupported()) {
            RequestFactory.playerType = PlayerType.PLAYER_ACS;
        } else {
            RequestFactory.playerType = playerType;
        }
        Log2.info("RequestFactory"," setPlayerType "+RequestFactory.playerType);
        switch (RequestFactory.playerType) {
            case PLAYER_RTSA:
                PlayerFeature.selectFeature(1);
                break;
            case PLAYER_ACS:
            default:
                PlayerFeature.selectFeature(0);
                break;
        }
    }
}
