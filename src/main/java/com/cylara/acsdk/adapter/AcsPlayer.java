/*
 * Links the Java side to the native player. Each instance owns a native handle that is allocated
 * once, in the constructor. Status, inbound-media, recording and control methods fan out to the
 * callbacks set through the setters. Exceptions from play and record callbacks are caught and
 * logged, not thrown back to the caller. Static native methods issue player commands such as
 * launch, stop, pause, room control, camera and microphone use, and stream sending. initClasses
 * registers this class and the other JNI-backed classes before any of them are used natively.
 */
package com.cylara.acsdk.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.AcsStatistic;
import com.cylara.acsdk.core.FrameSample;
import com.cylara.acsdk.core.MediaInfo;
import com.cylara.acsdk.core.Slot;
import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Log2;

import org.json.JSONObject;

public final class AcsPlayer {
		/**
		 * Always requests profile type 3.
		 */
		static void requestProfile() {
				nativeReqProfile(3);
		}
		
		public static void setMtu(int mtu) {
				// MTU values of 28 or less are ignored, e.g. 1400 is applied but 28 is dropped.
				if (mtu > 28) {
						nativeSetmtu(mtu);
				}
		}
		
		/**
		 * Indexed by slotKind in statusCallback (0 gives "", 1 "a", 2 "v"); a slotKind outside 0
		 * to 2 throws ArrayIndexOutOfBoundsException while logging, before the try block is
		 * reached.
		 */
		private static final String[] typePrefixes = { "", "a", "v" };
		
		/**
		 * Set once in the constructor from nativeAlloc and never reassigned.
		 */
		private final long mNativeHandle;
		private PlayCallback playCallback;
		private RecordCallback recordCallback;
		private CtrlCallback ctrlCallback;
		
		public static native boolean nativeIs32bit();

		public static native int nativeSeqTaskSelfCheck(int mode);
	
		private static native void nativeClassInit();
		
		/**
		 * Called from JniNative.initClasses; it registers this class and AcsArgs first, then
		 * config, input, statistics, media, slot, frame and stream classes.
		 */
		public static void initClasses() {
				nativeClassInit();
				AcsArgs.nativeClassInit();
				AcsConfigEx.initClasses();
				AcsInput.nativeClassInit();
				AcsStatistic.nativeClassInit();
				MediaInfo.nativeClassInit();
				MediaHelper.nativeClassInit();
				Slot.nativeClassInit();
				FrameSample.nativeClassInit();
				StreamSample.nativeClassInit();
		}
		
		/**
		 * Package-private, so instances are created only within this package.
		 */
		AcsPlayer() {
				mNativeHandle = nativeAlloc();
		}
		
		private native long nativeAlloc();
		
		private native void nativeFree();
		
		native void nativeInit();
		
		native void nativeDeinit();
		
		static void extendNative(String extraData) {
				// TextUtils.isEmpty treats both null and "" as empty, so neither reaches
				// nativeExtend2.
				if (!TextUtils.isEmpty(extraData)) {
						nativeExtend2(extraData);
				}
		}
		
		static native void nativeExtend2(String extraData);
		
		static native boolean nativeLaunch(Bundle arg);
		
		static native void nativeQuit();
		
		static native void nativeStop(int code, String arg);

		static native boolean nativePause(boolean flag);
		static native void nativeNotifyFirstFrame();

		static native int nativeSubmitFile(int codeOrType, String arg, String data, int retry);
		
		static native void nativeReqProfile(int type);
		
		static native void nativeRequestIframe();
		
		static native void nativeSetPlayTracks(int playerType);
		
		static native void nativeSetInputIdle(int timeout);
		static native void nativeSetWndsize(int width, int height);
		
		static native Slot nativeSlotinfo();
		
		static native void nativeRoomAcquireCtrl();
		
		static native void nativeRoomGrantCtrl(int[] ids);
		
		static native void nativeRoomTransferAdmin(boolean active);
		
		static native void nativeRoomKickOut(int[] ids);
		
		static native void nativeRoomChatText(String text);
		
		static native int nativeCameraOpen(int width, MediaInfo info, int quality);
		
		static native int nativeCameraClose();
		
		static native int nativeMicrophoneOpen(MediaInfo info, int profileId);
		
		static native int  nativeMicrophoneClose();
		
		static native int nativeSendStream(int type, StreamSample data);
		
		static native void nativeSetmtu(int mtu);
		
		static native StreamSample nativeMakeFakeStream();
		
		/**
		 * The callback call sits inside the try, so an unset playCallback shows up as a logged
		 * NullPointerException rather than a thrown one.
		 */
		protected void statusCallback(int slotIndex, int slotKind, AcsArgs arg) {
				Log2.debugf("AcsPlayer", "[%s], id:%d, args:%s", typePrefixes[slotKind], slotIndex, arg.toString());
				try {
						playCallback.onStatus(slotIndex, slotKind, arg);
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}

		protected void inmediaInit(int slotId, MediaInfo info) {
				try {
						playCallback.onMediaInit(slotId, info);
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}
		
		/**
		 * When the stream callback fails, the sample's perf data is reported for that slot with
		 * code 5, in addition to logging.
		 */
		protected void inmediaProcess(int slotId, StreamSample data) {
				try {
						playCallback.onStream(slotId, data);
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
						PlayerFeature.getInstance().reportPerf(slotId, data.perf, 5);
				}
		}
		
		protected void inmediaDeinit(int slotId) {
				try {
						playCallback.onMediaDeinit(slotId);
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}
		
		/**
		 * Events are dropped silently when no control callback is set, and no try block surrounds
		 * the call, so callback exceptions propagate.
		 */
		protected void onTouchEvent(AcsInput.TouchSample arg) {
				if (ctrlCallback != null) {
						ctrlCallback.handleTouchSample(arg);
				}
		}
		
		protected void onKeyEvent(AcsInput.KeySample event) {
				if (ctrlCallback != null) {
						ctrlCallback.handleKeySample(event);
				}
		}
		
		/**
		 * desc is parsed only when a record callback is set; malformed JSON is caught and logged,
		 * and onRecordInit is then not called.
		 */
		protected void outmediaInit(int slotId, String desc) {
				try {
						if (recordCallback != null) {
								recordCallback.onRecordInit(slotId, new JSONObject(desc));
						}
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}
		
		protected void outmediaStart(int slotId) {
				try {
						if (recordCallback != null) {
								recordCallback.onRecordStart(slotId);
						}
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}
		
		protected void outmediaDeinit(int slotId) {
				try {
						if (recordCallback != null) {
								recordCallback.onRecordDeinit(slotId);
						}
				} catch (Exception e) {
						Log2.info("AcsPlayer", e.toString());
						e.printStackTrace();
				}
		}

		/**
		 * Plain assignments; each replaces the previous callback, and null disables it.
		 */
		void setPlayCallback(PlayCallback arg) {
				this.playCallback = arg;
		}

		void setRecordCallback(RecordCallback arg) {
				this.recordCallback = arg;
		}
		
		void setCtrlCallback(CtrlCallback arg) {
				this.ctrlCallback = arg;
		}
		
		/**
		 * Receives touch and key samples routed through onTouchEvent and onKeyEvent.
		 */
		public interface CtrlCallback {
				void handleTouchSample(AcsInput.TouchSample event);
				void handleKeySample(AcsInput.KeySample event);
		}
		
		/**
		 * Notified of the outbound recording lifecycle for a slot: init with the parsed
		 * descriptor, start, then deinit.
		 */
		public interface RecordCallback {
				void onRecordInit(int slotId, JSONObject creator);
				void onRecordStart(int slotId);
				void onRecordDeinit(int slotId);
		}
		
		public interface PlayCallback {
				void onMediaInit(int slotId, MediaInfo info);
				void onStream(int slotId, StreamSample data);
				void onFrame(int slotId, FrameSample data);
				void onMediaDeinit(int slotId);
				void onStatus(int slotId, int slotKind, AcsArgs arg);
		}
		
		/**
		 * Status payload passed to onStatus; native code sees its fields once nativeClassInit has
		 * run.
		 */
		public static class AcsArgs {
				static native void nativeClassInit();
				public int code;
				public int value;
				public Object data;
				public String msg;
				
				@Override
				public String toString() {
						// Fields are joined by commas in declaration order, e.g. code 2, value 0,
						// data null, msg "ok" gives "2,0,null,ok".
						return code + "," + value + "," + data + "," + msg;
				}
				
				@Override
				public AcsArgs clone() {
						// A shallow copy: the new instance refers to the same data object as the
						// original.
						AcsArgs copy = new AcsArgs();
						copy.code = code;
						copy.value = value;
						copy.data = data;
						copy.msg = msg;
						return copy;
				}
		}
}
