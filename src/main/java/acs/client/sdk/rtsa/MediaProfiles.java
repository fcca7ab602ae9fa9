package acs.client.sdk.rtsa;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The producer's media profiles (the profileJson of its _auth answer):
 * {"audio":{"relay":{..},"direct":{..}},"video":[{..},..]}, each entry in MediaInfo's JSON form.
 * The video entries are the levels BitrateAdapter steps through, lowest first; the audio entry is
 * chosen by the transport.
 */
final class MediaProfiles {
    private static final List<MediaInfo> levels = new ArrayList<>();
    private static MediaInfo relayAudio = new MediaInfo();
    private static MediaInfo directAudio = new MediaInfo();

    private MediaProfiles() {
    }

    static synchronized void init() {
        levels.clear();
        relayAudio = new MediaInfo();
        directAudio = new MediaInfo();
    }

    /** A null profile keeps the current table. */
    static synchronized void load(JSONObject profile) {
        if (profile == null) {
            return;
        }
        init();
        JSONObject audio = profile.optJSONObject("audio");
        if (audio != null) {
            relayAudio.fromJson(1, audio.optJSONObject("relay") != null ? audio.optJSONObject("relay") : new JSONObject());
            directAudio.fromJson(1, audio.optJSONObject("direct") != null ? audio.optJSONObject("direct") : new JSONObject());
        }
        JSONArray video = profile.optJSONArray("video");
        for (int i = 0; video != null && i < video.length(); i++) {
            levels.add(new MediaInfo().fromJson(2, video.optJSONObject(i)));
        }
    }

    /** A new display format turns every level to its orientation. */
    static synchronized void update(MediaInfo display, JSONObject data) {
        for (MediaInfo level : levels) {
            level.orientation = display.orientation;
            level.frameOrientation = display.frameOrientation;
        }
    }

    static JSONObject toJson(MediaInfo info, JSONObject json) {
        return info.toJson(2, json);
    }

    /** Completes the user's slot with what the engine's settings hold for this session. */
    static Slot resolve(Slot slot) {
        slot.version = AcsConfig.getVersion();
        slot.userPhoneId = AcsConfig.nativeReadString(0, "userPhoneId");
        slot.devType = AcsConfig.nativeReadString(0, "devType");
        slot.traceId = AcsConfig.nativeReadString(0, "traceId");
        slot.authFeature = AcsConfig.nativeCacheGet("_auth_feature");
        slot.authArgs = AcsConfig.nativeCacheGet("_auth_args");
        return slot;
    }

    /** The audio format for a direct (p2p) or a relayed transport. */
    static synchronized MediaInfo select(boolean direct) {
        return new MediaInfo().copyFrom(1, direct ? directAudio : relayAudio);
    }

    static synchronized int getProfileCount() {
        return levels.size();
    }

    static synchronized MediaInfo getProfile(int level) {
        return new MediaInfo().copyFrom(2, levels.get(level));
    }
}
