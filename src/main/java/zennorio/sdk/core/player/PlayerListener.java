package zennorio.sdk.core.player;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.widget.PermissionCallback;

/**
 * Player events handed to the host: PlayerDaemon reports the session, the video decoders report
 * whether a frame is on screen.
 */
public interface PlayerListener {
    void onInitialized();

    void onFirstFrame();

    void onTerminated();

    void onError(int code, String msg);

    void onDisplayChanged(int orientation);

    void onStreamSample(int feature, StreamSample sample);

    void onRendering(boolean rendering);

    void requestPermissions(PermissionCallback callback, String... permissions);

    default void onResized() {
    }

    default void onChatMessage(ChatMessage message) {
    }
}
