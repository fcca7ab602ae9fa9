/*
 * Builds the JSON control messages the session sends, and encodes and decodes the binary packet
 * whose body follows a 16-bit type. Each message is an object with an action name, a millisecond
 * timestamp under "t" and, for most, a data object. Every builder starts from newActionMessage,
 * which rethrows JSON failures unchecked; every other builder catches them, prints the stack trace
 * and returns null instead of a message. toErrorCode turns an event number into the code reported
 * for it.
 */
package acs.client.sdk.rtsa;

import android.text.TextUtils;

import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * 构造发送给设备端的 JSON 控制消息，并负责二进制消息包的编解码。
 */
final class StreamMessages {

    /**
     * 二进制消息包
     */
    static class BinaryPacket {
        /**
         * Filled by decode with the string read after the type; encode does not write it.
         */
        public String header;
        public int type;
        /**
         * Only encode reads this; its length is written as 16 bits, so a payload over 65535 bytes
         * wraps and the written length no longer matches it.
         */
        public byte[] payload;
        /**
         * Encode writes into this buffer, so it must be set and large enough beforehand. Decode
         * sets it to the incoming buffer, positioned just after the header, or to null for type
         * 0xffff.
         */
        public ByteBuffer buffer;
        /**
         * Text after the header for type 0xffff; encode appends it only for such a type and only
         * when it is non-empty.
         */
        public String extra;

        /**
         * Writes from position zero the marker 3, the type, the payload length and the payload,
         * and leaves the position after the last byte. Example: type 5 with a 2-byte payload
         * writes 00 03 00 05 00 02 and then the two bytes, eight bytes in all.
         */
        public ByteBuffer encode() {
            ((Buffer) buffer).clear();
            buffer.putShort((short) 3);
            buffer.putShort((short) type);
            buffer.putShort((short) payload.length);
            buffer.put(payload);
            // type is an int here, so the check passes for 0xffff or more, while the short written
            // above keeps only its low 16 bits.
            if (type >= 0xffff && !TextUtils.isEmpty(extra)) {
                buffer.put(extra.getBytes());
            }
            return buffer;
        }

        @Override
        public String toString() {
            return header + "," + type + "," + buffer;
        }

        /**
         * Expects the leading marker short to be consumed already, as onBinaryMessage does, so
         * reading starts at the type. Example: 00 05 00 02 'h' 'i' followed by data gives type 5,
         * header "hi" and buffer positioned at the data.
         */
        public BinaryPacket decode(ByteBuffer buffer) {
            // Masking makes the type unsigned, so 0xffff reads as 65535 rather than -1; that is
            // the only value that reaches the extra branch below.
            this.type = buffer.getShort() & 0xffff;
            // Read signed, so a length of 0x8000 or more is negative and the array allocation
            // throws.
            int hanbyte = buffer.getShort();
            byte[] bytes = new byte[hanbyte];
            buffer.get(bytes);
            this.header = new String(bytes);
            if (type >= 0xffff) {
                int count = buffer.remaining();
                if (count > 0) {
                    bytes = new byte[count];
                    buffer.get(bytes);
                    extra = new String(bytes);
                }
                this.buffer = null;
            } else {
                // The packet keeps the caller's buffer itself, so later reads through either move
                // the same position.
                this.buffer = buffer;
            }
            return this;
        }
    }

    /**
     * Adds the action name and the current wall-clock time in milliseconds. A JSON failure is
     * rethrown unchecked through sneakyThrow and lands in the catch of whichever builder called
     * this.
     */
    static JSONObject newActionMessage(String action) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("t", System.currentTimeMillis());
            return json;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    static JSONObject startStreamingMessage() {
        try {
            return newActionMessage("startStreaming");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “extend” 消息，用于传递扩展事件数据。
     */
    static JSONObject extendMessage(JSONObject event) {
        try {
            JSONObject json = newActionMessage("extend");
            json.put("data", event);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static JSONObject pauseMessage(boolean paused) {
        try {
            JSONObject json = newActionMessage("pauseStreaming");
            JSONObject data = new JSONObject();
            data.put("paused", paused);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “stopStreaming” 消息，用于停止推流。
     */
    static JSONObject stopStreamingMessage(int reason, final String text) {
        try {
            JSONObject json = newActionMessage("stopStreaming");
            JSONObject data = new JSONObject();
            data.put("code", reason);
            data.put("message", text);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “audioFormat” 消息
     */
    static JSONObject audioFormatMessage(MediaInfo format) {
        // The object returned by format.toJson with selector 1 becomes the data; the microphone
        // message also passes 1, while the camera and video messages pass 2.
        try {
            JSONObject json = newActionMessage("audioFormat");
            JSONObject data = new JSONObject();
            data = format.toJson(1, data);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “auth” 消息
     */
    static JSONObject authMessage(Slot slot, int frameAspect) {
        try {
            JSONObject json = newActionMessage("auth");
            JSONObject data = new JSONObject();
            data.put("slot", slot.toJson(new JSONObject()));
            data.put("frameAspect", frameAspect);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “_microphoneOpen” 消息
     */
    static JSONObject microphoneOpenMessage(MediaInfo format) {
        try {
            JSONObject json = newActionMessage("_microphoneOpen");
            JSONObject data = new JSONObject();
            data = format.toJson(1, data);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static JSONObject forceIframeMessage() {
        try {
            return newActionMessage("forceIframe");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “_cameraOpen” 消息
     */
    static JSONObject cameraOpenMessage(int cameraId, MediaInfo format) {
        try {
            JSONObject json = newActionMessage("_cameraOpen");
            JSONObject data = new JSONObject();
            // cameraId is put before the same object is handed to toJson, and the data sent is
            // whatever toJson returns from it.
            data.put("cameraId", cameraId);
            data = format.toJson(2, data);
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造 “videoFormat” 消息
     */
    static JSONObject videoFormatMessage(MediaInfo format, int vencType, final String vencToken) {
        try {
            JSONObject json = newActionMessage("videoFormat");
            JSONObject data = new JSONObject();
            data = format.toJson(2, data);
            // Encoder type and token are added together or not at all: only when vencType is zero
            // or more and the token is non-empty. Example: vencType -1 sends the format fields
            // alone.
            if (vencType >= 0 && !TextUtils.isEmpty(vencToken)) {
                data.put("vencType", vencType);
                data.put("token", vencToken);
            }
            json.put("data", data);
            return json;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps an event number to a code through a fixed table. For example 0 gives 1000, 3002 gives
     * 1001 and 3004 gives -994, while any number not listed, 3001 included, gives 3001.
     */
    static int toErrorCode(int event) {
        int errorCode;
        switch (event) {
            case 0:
                errorCode = 1000;
                break;
            case 3002:
                errorCode = 1001;
                break;
            case 3003:
                errorCode = 1011;
                break;
            case 3004:
                errorCode = -994;
                break;
            case 3005:
                errorCode = 1009;
                break;
            case 3006:
                errorCode = 1013;
                break;
            case 3007:
                errorCode = 1003;
                break;
            case 3008:
                errorCode = 1004;
                break;
            case 3009:
                errorCode = 1006;
                break;
            case 3010:
                errorCode = 1007;
                break;
            case 3011:
                errorCode = 1008;
                break;
            case 3012:
                errorCode = -998;
                break;
            case 3013:
                errorCode = 1010;
                break;
            case 3014:
                errorCode = 1014;
                break;
            default:
                errorCode = 3001;
                break;
        }
        return errorCode;
    }

    // 将受检异常原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // checked exception is thrown as it is without being declared. The method never returns;
        // its return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
