package com.cylara.acsdk.adapter;

import com.cylara.acsdk.core.AcsConfig;
import com.cylara.acsdk.core.MediaInfo;

import org.json.JSONObject;

public final class AcsConfigEx extends AcsConfig {
		private static native void nativeClassInit();
		/**
		 * Binds native classes for this class and both nested config classes.
		 * AcsPlayer.initClasses calls this.
		 */
		static void initClasses() {
				nativeClassInit();
				AcsCfgNetwork.nativeClassInit();
				AcsCfgPerformance.nativeClassInit();
		}
		
		public static class AcsCfgNetwork {
				static native void nativeClassInit();
				public String address = "";
				public String aSockType = "";
				public int audioSockType = 0;
				public int audioPort = 0;
				public int audioExternalPort = 0;
				public String vSockType = "";
				public int videoSockType = 0;
				public int videoPort = 0;
				public int videoExternalPort = 0;
				public int mtu = 0;

				AcsCfgNetwork() {
				}
		}
		
		public static class AcsCfgPerformance {
				static native void nativeClassInit();
				/**
				 * Every limit starts at -1. A field that nativeReadPerformance does not set keeps
				 * that value.
				 */
				public int maxCacheFrameCount = -1;
				public int maxCacheCtrlCount = -1;
				public int aDirectDropThreshold = -1;
				public int aPeriodicDropInterval = -1;
				public int aPeriodicDropThreshold = -1;
				public int vDirectDropThreshold = -1;
		}
		/**
		 * Returns null for any key not listed. Some public keys read a different native name:
		 * "enableCtrlPerf" reads "enableCtrlPerformance", and "peerDisplayRotation" reads
		 * "displayRotation".
		 */
		public static Object getSetting(String key) {
				Object val = null;
				switch (key) {
						case "networkType":
								val = nativeReadInt(6, key);
								break;
						case "appName":
						case "boxid":
						case "sdkVersion":
								val = nativeReadString(0, key);
								break;
						case "vencType":
								val = nativeReadInt(11, key);
								break;
						case "enableCtrlPerf":
								val = nativeReadInt(5, "enableCtrlPerformance");
								break;
						case "enableAudioPerf":
								val = nativeReadInt(5, "enableAudioPerformance");
								break;
						case "enableVideoPerf":
								val = nativeReadInt(5, "enableVideoPerformance");
								break;
						case "playTracks":
								val = nativeReadInt(11, key);
								break;
						case "peerDisplayRotation":
								val = nativeReadInt(7, "displayRotation");
								break;
						case "frameAspect":
								val = nativeReadInt(4, key);
								break;
				}
				return val;
		}
		
		/**
		 * Unknown keys are ignored. value must match the cast for its key (Integer, Boolean or
		 * String), or a ClassCastException is thrown. A null Integer or Boolean throws on
		 * unboxing.
		 */
		public static void setSetting(String key, Object value) {
				switch (key) {
						case "frameAspect":
								nativeWriteInt(4, key, (Integer) value);
								break;
						case "vBuffering":
								nativeWriteInt(4, key, (Boolean) value ? 1 : 0);
								break;
						case "useHEVC":
								// The boolean picks one of two values stored under "vcodec", not
								// under "useHEVC".
								nativeWriteInt(1, "vcodec", (Boolean) value ? 32 : 31);
								break;
						case "extraUserAgent":
								// Any object is accepted and written through toString(). A null
								// value throws.
								nativeWriteString(0, "userAgent", value.toString());
								break;
						case "userPhoneId":
							nativeWriteString(0, key, (String) value);
							break;
						case "enableCtrlPerf":
								nativeWriteInt(5, "enableCtrlPerformance", (Integer) value);
								break;
						case "enableAudioPerf":
								nativeWriteInt(5, "enableAudioPerformance", (Integer) value);
								break;
						case "enableVideoPerf":
								nativeWriteInt(5, "enableVideoPerformance", (Integer) value);
								break;
						case "networkType":
								nativeWriteInt(6, key, (Integer) value);
								break;
						case "devType":
						case "traceId":
						case "boxid":
							nativeWriteString(0, key, (String) value);
							break;
						case "vencType":
							nativeWriteInt(11, key, (Integer) value);
							break;
						case "playTracks":
							nativeWriteInt(11, key, (Integer) value);
							break;
						case "defaultProfileGroup":
							nativeWriteInt(5, key, (Integer) value);
							break;
				}
		}
		
		public static native String nativeGetPushProducer();
		
		/**
		 * Returns "<producer.general.version>, <build version>". Returns null when the producer
		 * JSON is malformed or lacks one of these fields.
		 */
		public static String getVersionInfo() {
				try {
						JSONObject obj = new JSONObject(nativeGetPushProducer());
						obj = obj.getJSONObject("producer");
						obj = obj.getJSONObject("general");
						return obj.getString("version") + ", " + getBuildVersion();
				} catch (Exception ignored) {
				}
				return null;
		}
		
		private static native void nativeReadPerformance(AcsCfgPerformance ret);
		
		/**
		 * Each call returns a fresh instance, so callers may keep or change it.
		 */
		public static AcsCfgPerformance getPerformance() {
				AcsCfgPerformance ret = new AcsCfgPerformance();
				nativeReadPerformance(ret);
				return ret;
		}
		
		public static native String nativeMakeConsumer();
		static native MediaInfo nativeReadProfile(int index);
		public static native int nativeGetProfileInfo(int dir, MediaInfo dst);
		public static native int nativeGetProfileLevels();
		public static native void nativeReloadProfileJson(String stub);
		public static native void nativeSetProxyGroup(short[] ranges, short[] ports);
		
		public static native void nativeShadowVersion();
		public static native void nativeSetRecordType(int version, String suffix);
		public static native void nativeSetDecodeType(int version, String type);
		public static native void nativeSetEncodeType(int version, String type);
		public static native void nativeSetRenderType(int version, String suffix);
		public static native void nativeSetFixedProfile(int version, int type, int mtu, int maxDegradeRange);
		
		static native boolean nativeSetProfileGroup(int group);
		public static void setVdecOptimize(int position) {
				nativeWriteInt(11, "vdecOptimize", position);
		}
		
		static native void nativeRunAsGuest(boolean val);
		
		private static native String nativeIsockType(int type);
		
		public static native void nativeWriteNetwork(AcsCfgNetwork data);
		
		// type 1 is audio, type 2 is video
		public static void setSocketType(int type, int socktype) {
				// A type other than 1 or 2 writes nothing.
				if (type == 1) {
						nativeWriteInt(3, "audioSockType", socktype);
				} else if (type == 2) {
						nativeWriteInt(3, "videoSockType", socktype);
				}
		}
		
		private static native void nativeReadNetwork(AcsCfgNetwork ret);
		
		/**
		 * The socket types arrive as ints. They are also stored as names in aSockType and
		 * vSockType.
		 */
		public static AcsCfgNetwork getNetwork() {
				AcsCfgNetwork ret = new AcsCfgNetwork();
				nativeReadNetwork(ret);
				ret.aSockType = nativeIsockType(ret.audioSockType);
				ret.vSockType = nativeIsockType(ret.videoSockType);
				return ret;
		}
		
		/**
		 * ip needs at least two entries: [0] is internal and [1] is external. Any further entries
		 * are ignored.
		 */
		public static void setAddresses(String[] ip) {
				nativeWriteString(3, "internalAddr", ip[0]);
				nativeWriteString(3, "externalAddr", ip[1]);
		}
		
		/**
		 * Reads "address", which is neither of the two keys setAddresses writes.
		 */
		public static String getAddress() {
				return nativeReadString(3, "address");
		}
		
		public static void setAutoPlay(boolean autoplay) {
				nativeWriteInt(11, "autoPlay", autoplay ? 1 : 0);
		}
}
