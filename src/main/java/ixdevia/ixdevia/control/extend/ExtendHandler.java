/*
 * Two-way JSON channel over the player's message link. Outbound, most static methods build a small
 * object with an action field and send it through the PlayerFeature singleton, catching any
 * failure. Inbound, dispatch and dispatchFiltered parse a string, read its action and call the
 * callback registered for it in the handlers map; the constructor fills that map with the built-in
 * actions, and registerHandler can add, replace or remove entries afterwards.
 */
package ixdevia.ixdevia.control.extend;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.media.DataCallback;
import com.cylara.utils.Base64;
import com.cylara.utils.Log2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ExtendHandler {
    private final Map<String, DataCallback<JSONObject>> handlers = new HashMap<>();
    private final Context context;
    private final Handler handler;

    public ExtendHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.registerHandlers();
    }


    /**
     * Wraps the caller's object under "data" in an envelope whose action is "_extraMessage"; the
     * object itself is not altered.
     */
    public static void sendExtraMessage(JSONObject msg) {
        try {
            JSONObject msg2 = new JSONObject();
            msg2.put("action", "_extraMessage");
            msg2.put("data", msg);
            PlayerFeature.getInstance().sendJsonInfo(msg2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null or empty package name sends the action with no pkg key at all.
     */
    public static void startGame(String pkg) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "_cp_startGame");
            if (!TextUtils.isEmpty(pkg)) {
                msg.put("pkg", pkg);
            }

            PlayerFeature.getInstance().sendJsonInfo(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setFrameAspectFromMediaInfo(int width, int height) {
        setFrameAspect(MediaInfo.translateFrameAspect(width, height));
    }

    /**
     * Aspects below 15 are sent as the name MediaInfo gives for them; 15 and above go as plain
     * decimal text, so 16 is sent as "16".
     */
    public static void setFrameAspect(int aspect) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("action", "setFrameAspect");
            if (aspect < 15) {
                msg.put("value", MediaInfo.translateFrameAspectName(aspect));
            } else {
                msg.put("value", String.valueOf(aspect));
            }

            PlayerFeature.getInstance().sendJsonInfo(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The incoming message is ignored; any inbound setFrameAspect just asks the player for profile
     * 2 again.
     */
    private static void reloadFrame(JSONObject msg) {
        PlayerFeature.getInstance().requestProfile(2);
    }

    /**
     * A missing or empty profileJson passes null to the native reload; otherwise the text is
     * Base64-decoded and turned into a string with the platform default charset before profile 2
     * is requested again.
     */
    private static void changeProfile(JSONObject msg) {
        String json = msg.optString("profileJson");
        String jsonString = TextUtils.isEmpty(json) ? null : new String(Base64.decode(json));
        AcsConfigEx.nativeReloadProfileJson(jsonString);
        PlayerFeature.getInstance().requestProfile(2);
    }

    /**
     * A missing action, bad JSON or an exception thrown inside the callback is caught and logged;
     * an action with no registered callback is dropped silently.
     */
    public void dispatch(String msg) {
        try {
            JSONObject obj = new JSONObject(msg);
            String action = obj.getString("action");
            DataCallback<JSONObject> handler = this.handlers.get(action);
            if (handler != null) {
                handler.onData(obj);
            }
        } catch (Exception e) {
            Log2.error("ExtendHandler", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Expects "filename;json" and adds the part before the semicolon as a filename field, e.g.
     * "a.txt;{"action":"appMessage"}" reaches the appMessage callback with filename "a.txt". Any
     * other number of parts, including JSON that itself holds a semicolon, is ignored without
     * logging.
     */
    public void dispatchFiltered(String msg) {
        try {
            String[] pair = msg.split(";");
            if (pair != null && pair.length == 2) {
                JSONObject obj = new JSONObject(pair[1]);
                obj.put("filename", pair[0]);
                String action = obj.getString("action");
                DataCallback<JSONObject> handler = this.handlers.get(action);
                if (handler != null) {
                    handler.onData(obj);
                }
            }
        } catch (Exception e) {
            Log2.error("ExtendHandler", e.toString());
            e.printStackTrace();
        }

    }

    /**
     * A null callback removes the action; otherwise the new callback replaces any earlier one,
     * built-in ones included.
     */
    public void registerHandler(String action, DataCallback<JSONObject> handler) {
        if (handler == null) {
            this.handlers.remove(action);
        } else {
            this.handlers.put(action, handler);
        }

    }

    /**
     * Unlike the other JSON senders, failures here are dropped without any output.
     */
    public static void sendReboot() {
        try {
            JSONObject msg = new JSONObject("{\"action\":\"reboot\"}");
            PlayerFeature.getInstance().sendJsonInfo(msg);
        } catch (Exception e) {
        }

    }

    private void registerHandlers() {
        this.handlers.put("android.intent.action.DYNAMIC_SENSOR_REGISTER", new DynamicSensorRegisterHandler(this));
        this.handlers.put("android.intent.action.DYNAMIC_SENSOR_UNREGISTER", new DynamicSensorUnregisterHandler(this));
        this.handlers.put("android.intent.action.LOCATION_EVENT", new LocationEventHandler(this));
        this.handlers.put("appMessage", new AppMessageHandler(this));
        this.handlers.put("platformMessage", new ExtendJsonListener(this));
        this.handlers.put("roomUpdateInfo", new MemberListHandler(this));
        // Inbound setFrameAspect and changeProfileJson go to the static helpers above, which both
        // end by requesting profile 2.
        this.handlers.put("setFrameAspect", (object) -> ExtendHandler.reloadFrame(object));
        this.handlers.put("changeProfileJson", (object) -> ExtendHandler.changeProfile(object));
    }

    public static void sendSdkMessage(String msg) {
        try {
            JSONObject sdkMsg = new JSONObject();
            sdkMsg.put("action", "_sdk2cloudapp");
            sdkMsg.put("message", msg);
            PlayerFeature manager = PlayerFeature.getInstance();
            manager.sendJsonInfo(sdkMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the array straight to kickOut, with no JSON envelope and no exception handling.
     */
    public static void sendIntArray(int[] message) {
        PlayerFeature instance = PlayerFeature.getInstance();
        instance.kickOut(message);
    }

}
