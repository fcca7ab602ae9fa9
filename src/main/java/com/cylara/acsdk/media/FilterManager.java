/*
 * Keeps two ordered lists of media components, one for audio and one for video, builds them from
 * numeric feature codes, and sends lifecycle calls and named parameters to their members.
 * addFilter prepends, so in each preset the component built last sits at the head, and process
 * hands incoming data only to that head. openChain, startChain, invoke, quit and interrupt walk a
 * whole chain under the instance lock. The typed helpers are thin wrappers that route one named
 * parameter through invoke. Static helpers store and read the chosen feature codes in the SDK
 * preference store, with defaults that match presets in createFilters.
 */
package com.cylara.acsdk.media;

import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.media.codec.AudioDecoder;
import com.cylara.acsdk.media.codec.CodecPlayer;
import com.cylara.acsdk.media.codec.VideoEncoder;
import com.cylara.acsdk.media.render.AudioTrackPlayer;
import com.cylara.acsdk.media.render.SurfaceViewInput;
import com.cylara.acsdk.media.render.SurfaceViewPlayer;
import com.cylara.acsdk.media.render.TextureViewInput;
import com.cylara.acsdk.media.render.TextureViewPlayer;
import com.cylara.acsdk.media.capture.CameraViewInput;
import com.cylara.acsdk.media.capture.CameraRecorder;
import com.cylara.acsdk.media.capture.MicrophoneRecorder;
import com.cylara.utils.Log2;

import ixdevia.ixdevia.control.SdkHelper;
import zennorio.sdk.core.player.EventListener;
import zennorio.sdk.core.player.PlayerListener;
import zennorio.sdk.core.player.ZegoStreamListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内部维护了音视频处理链表。
 */
public final class FilterManager {

	/**
	 * 按功能编号查找的处理链工厂。
	 */
	static private final Map<Integer, FilterFactory<FilterManager>> filterFactories = 
				new ConcurrentHashMap<Integer, FilterFactory<FilterManager>>();

	/**
	 * 音频（类型 1）与视频（其他类型）的处理链。
	 */
	private final LinkedList<FilterListener> audioChain = new LinkedList<FilterListener>();
	/**
	 * Every synchronized method guards both lists with this object's monitor, and the head of each
	 * list is the entry point used by process.
	 */
	private final LinkedList<FilterListener> videoChain = new LinkedList<FilterListener>();
	
	/**
	 * 设置处理链中所有组件的启用状态。
	 * @param type
	 * @param enabled
	 */
	public synchronized void setEnabled(int type, boolean enabled) {
		// Walks head to tail, which is the reverse of the order in which the components were
		// added.
		for (FilterListener filter : getChain(type)) {
			filter.setEnabled(enabled);
		}
	}
	
	/**
	 * 向处理链中属于 target 类型的组件设置参数；target 为 null 时设置所有组件。
	 * 
	 * @param type
	 * @param target
	 * @param method
	 * @param param
	 */
	public synchronized void invoke(int type, Class<?> target, String method, Object param) {
		// getChain maps 1 to audio and any other value to video, so type 2 and type 0 both reach
		// the video chain.
		Iterator<FilterListener> i = getChain(type).iterator();
		if (target == null) {
			while (i.hasNext()) {
				//调用对应的setParam
				i.next().setParam(method, param);
			}
		} else {
			while (i.hasNext()) {
				FilterListener filter = i.next();
				// isInstance also matches subclasses, so a target of CodecPlayer reaches every
				// component that extends or implements it; components of other classes are skipped
				// without error.
				if (target.isInstance(filter)) {
					filter.setParam(method, param);
				}
			}
		}
		
	}

	/**
	 * 清空处理链。
	 */
	public synchronized void clearChain(int type) {
		// Only drops the references and sends no quit or interrupt, so quit has to run first when
		// the components must be told to stop.
		getChain(type).clear();
	}

	/**
	 * 返回对应的处理链：1 为音频，其他为视频。
	 * @param type
	 */
	private LinkedList<FilterListener> getChain(int type) {
		return type == 1 ? audioChain : videoChain;
	}

	/**
	 * 创建音频视频流水线。
	 * @param type
	 */
	public void createFilters(final int type) {
		// In most presets the sink is built first and passed to the constructor of the next stage;
		// because addFilter prepends, for 100 the audio chain ends as AudioDecoder ->
		// AudioTrackPlayer and process feeds the decoder.
		if (type == 100) {
			final AudioTrackPlayer fi = new AudioTrackPlayer();
			addFilter(1, fi);
			addFilter(1, new AudioDecoder(fi));
		} else if (type == 101) {
			final SurfaceViewInput fi = new SurfaceViewInput();
			addFilter(2, fi);
			addFilter(2, new SurfaceViewPlayer(fi));
		} else if (type == 102) {
			final TextureViewInput fi = new TextureViewInput();
			addFilter(2, fi);
			addFilter(2, new TextureViewPlayer(fi));
		} else if (type == 103) {
			// Single-component preset, so this player is itself the head of the audio chain.
			addFilter(1, new com.cylara.acsdk.media.render.AmlogicAudioPlayer());
		} else if (type == 104) {
			// These two are added side by side rather than one being built on the other; the
			// player ends at the head with the view input behind it.
			addFilter(2, new TextureViewInput());
			addFilter(2, new com.cylara.acsdk.media.render.AmlogicVideoPlayer());
		} else if (type == 105) {
			final AudioTrackPlayer fi = new AudioTrackPlayer();
			addFilter(1, fi);
			addFilter(1, new com.cylara.acsdk.media.codec.JniDecoder(1, fi));
		} else if (type == 106) {
			final SurfaceViewInput fi = new SurfaceViewInput();
			addFilter(2, fi);
			addFilter(2, new com.cylara.acsdk.media.render.GLSurfaceViewPlayer(fi));
		} else if (type == 107) {
			final TextureViewInput fi = new TextureViewInput();
			addFilter(2, fi);
			addFilter(2, new com.cylara.acsdk.media.render.GLTextureViewPlayer(fi));
		} else if (type == 108) {
			addFilter(1, new AudioTrackPlayer());
		} else if (type == 200) {
			final com.cylara.acsdk.media.source.CaptureSource fi = 
				new com.cylara.acsdk.media.source.CaptureSource();
			addFilter(1, fi);
			addFilter(1, new com.cylara.acsdk.media.capture.MicrophoneRecorder(fi));
		} else if (type == 201) {
			// The view input goes in first and is passed to no constructor, so it ends at the
			// tail: CameraRecorder -> CaptureSource -> CameraViewInput.
			addFilter(2, new CameraViewInput());
			final com.cylara.acsdk.media.source.CaptureSource fi = new com.cylara.acsdk.media.source.CaptureSource();
			addFilter(2, fi);
			addFilter(2, new com.cylara.acsdk.media.capture.CameraRecorder(fi));
		} else if (type == 203) {
			final com.cylara.acsdk.media.source.CaptureSource fi = 
					new com.cylara.acsdk.media.source.CaptureSource();
			addFilter(1, fi);
			addFilter(1, new com.cylara.acsdk.media.capture.PcmMicrophoneRecorder(fi));
		} else if (type == 204) {
			addFilter(2, new CameraViewInput());
			final com.cylara.acsdk.media.source.AlternateCaptureSource fi = 
					new com.cylara.acsdk.media.source.AlternateCaptureSource();
			addFilter(2, fi);
			addFilter(2, new com.cylara.acsdk.media.capture.CameraRecorder(fi));
		} else if (type == 205) {
			final com.cylara.acsdk.media.source.CaptureSource fi = 
					new com.cylara.acsdk.media.source.CaptureSource();
			addFilter(1, fi);
			// Three stages: the encoder is built on the capture source and the recorder on the
			// encoder, giving PcmMicrophoneRecorder -> JniEncoder -> CaptureSource.
			final com.cylara.acsdk.media.codec.JniEncoder fe = 
					new com.cylara.acsdk.media.codec.JniEncoder(1, fi);
			addFilter(1, fe);
			addFilter(1, new com.cylara.acsdk.media.capture.PcmMicrophoneRecorder(fe));
		} else if (type == 300) {
			final com.cylara.acsdk.media.source.CaptureSource fi = 
					new com.cylara.acsdk.media.source.CaptureSource();
			addFilter(2, fi);
			addFilter(2, new VideoEncoder(fi));
		} else if (type == 301) {
			final com.cylara.acsdk.media.rtmp.RtmpPublishFilter fi = 
			        new com.cylara.acsdk.media.rtmp.RtmpPublishFilter(2, null);
			addFilter(2, fi);
			addFilter(2, new VideoEncoder(fi));
		} else if (type == 901) {
			final AudioTrackPlayer fA = new AudioTrackPlayer();
			addFilter(1, fA);
			addFilter(1, new AudioDecoder(fA));
			// Fills both chains in one call: audio as AudioDecoder -> AudioTrackPlayer and video
			// as SurfaceViewPlayer -> StreamInput(2).
			final StreamInput fV = new StreamInput(2);
			addFilter(2, fV);
			final SurfaceViewPlayer pl = new SurfaceViewPlayer(fV);
			addFilter(2, pl);
		} else if (type == 902) {
			// Unlike 901, the audio chain ends in StreamInput(1) instead of an AudioTrackPlayer.
			final StreamInput fA = new StreamInput(1);
			addFilter(1, fA);
			addFilter(1, new AudioDecoder(fA));
			final StreamInput fV = new StreamInput(2);
			addFilter(2, fV);
			final SurfaceViewPlayer pl = new SurfaceViewPlayer(fV);
			addFilter(2, pl);
		} else if (type == 900) {
			final com.cylara.acsdk.media.rtmp.RtmpPublishFilter fV = 
			        new com.cylara.acsdk.media.rtmp.RtmpPublishFilter(1, null);
			addFilter(1, fV);
			// The recorder is built on the publish filter, and the video chain's CameraRecorder
			// below is built on this audio-chain recorder, so the two chains are linked through
			// it.
			final com.cylara.acsdk.media.capture.MicrophoneRecorder ra = 
			         new com.cylara.acsdk.media.capture.MicrophoneRecorder(fV);
			addFilter(1, ra)	;	 
			addFilter(2, new com.cylara.acsdk.media.capture.CameraRecorder(ra));
		} else {
			// Codes with no built-in preset fall back to a factory registered under the same code;
			// with no factory both chains stay unchanged, and an exception from setup is caught
			// here, so createFilters does not throw from this path.
			try {
				FilterFactory<FilterManager> fa = 
					filterFactories.get(type);
				if (fa != null) {
					// setup receives this manager, so it can add components through addFilter.
					fa.setup(this);
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * 通知每一个filter去执行start操作。
	 * @param type
	 */
	public synchronized void startChain(int type) {
		for (FilterListener filter : getChain(type)) {
			// For preset 100 this starts AudioDecoder before AudioTrackPlayer, head first.
			filter.start();
		}
	}
	
	public synchronized void quit(int type) {
		// Components stay in the chain after quit; only clearChain removes them.
		for (FilterListener filter : getChain(type)) {
			filter.quit();
		}
	}
	
	public synchronized void interrupt(int type) {
		for (FilterListener filter : getChain(type)) {
			filter.interrupt();
		}
	}
	
	/**
	 * 将对应的滤镜添加到Chain的头部。
	 * @param type
	 * @param f
	 */
	public synchronized void addFilter(int type, FilterListener f) {
		// Prepending makes the newest component the head; any type other than 1 goes to the video
		// chain, which matches getChain.
		if (type == 1) {
			audioChain.addFirst(f);
		} else {
			videoChain.addFirst(f);
		}
	}

	/**
	 * process其实为： 音视频的流水线中的第一个组件的process。
	 * @param type
	 * @param data
	 */
	public boolean process(int type, Object data) {
		// peek returns null on an empty chain, so process then returns false; otherwise it returns
		// whatever the head's process returns. This method takes no lock.
		FilterListener f = getChain(type).peek();
		if (f != null) {
			return f.process(data);
		}
		return false;
	}

	public static boolean isSupported() {
		// Returns false on every call.
		return false;
	}

	/**
	 * 音频采集参数设置。
	 * @param type
	 */
	public static void setAudioRecordFeature(int type) {
		Log2.info("FilterManager", "audioRecordFeature=" + type);
		// commit writes synchronously, and its boolean result is not checked.
		SdkHelper.getPreferences().edit()
			.putInt("audioRecordFeature", type).commit();
	}

	public static int getAudioRecordFeature() {
		// The default 200 selects the audio capture preset made of CaptureSource and
		// MicrophoneRecorder.
		return SdkHelper.getPreferences()
			.getInt("audioRecordFeature", 200);
	}
	
	public static void setAudioPlayFeature(int type) {
		Log2.info("FilterManager", "audioPlayFeature=" + type);
		SdkHelper.getPreferences().edit()
			.putInt("audioPlayFeature", type).commit();
	}

	public static int getAudioPlayFeature() {
		// Default 100 is the AudioTrackPlayer and AudioDecoder pipeline.
		return SdkHelper.getPreferences()
			.getInt("audioPlayFeature", 100);
	}

	public static int getVideoPlayFeature() {
		// The default 101 matches the SurfaceViewInput plus SurfaceViewPlayer preset.
		return SdkHelper.getPreferences()
			.getInt("videoPlayFeature", 101);
	}
	
	public static void setCameraRecordFeature(int value) {
		Log2.info("FilterManager", "cameraRecordFeature=" + value);
		SdkHelper.getPreferences().edit()
			.putInt("cameraRecordFeature", value).commit();
	}

	public static int getCameraRecordFeature() {
		// The default 201 matches the camera preset CameraRecorder -> CaptureSource ->
		// CameraViewInput.
		return SdkHelper.getPreferences().getInt("cameraRecordFeature", 201);
	}

	public void setBuffering(int type) {
		// Only types 1 and 2 act: audio reaches AudioDecoder instances and video reaches
		// CodecPlayer instances.
		if (type == 1) {
			invoke(type, AudioDecoder.class, "buffering", null);
		} else if (type == 2) {
			invoke(type, CodecPlayer.class, "buffering", null);
		}
	}
	
	public void bindVideoView(View view) {
		// A null target means every video component receives the view in its own setParam.
		invoke(2, null, "bindVideoView", view);
	}
	
	public void bindCameraView(View view) {
		invoke(2, null, "bindCameraView", view);
	}

	public void requestIframe() {
		// Only CameraRecorder instances get this, and the parameter is a fresh Object rather than
		// null.
		invoke(2, CameraRecorder.class, "reqIframe", new Object());
	}
	
	public void setOrientation(int width, int height) {
		// The size is packed into a Point with x as width and y as height.
		invoke(2, null, "changeOrientation", new Point(width, height));
	}

	/**
	 * 清除播放回调。
	 */
	public void clearPlayCallback(int type) {
		// The cast selects the PlayerListener overload; since setPlayCallback acts only on type 2,
		// clearPlayCallback(1) does nothing.
		setPlayCallback(type, (PlayerListener) null);
	}
	
	/**
	 * 为视频播放组件设置播放回调。
	 * @param type
	 * @param cb
	 */
	public void setPlayCallback(int type, PlayerListener cb) {
		if (type == 2) {
			invoke(type, CodecPlayer.class, "setPlayCallback", cb);
		}
	}
	
	public void clearRecordCallback(int type) {
		setRecordCallback(type, (EventListener) null);
	}
	
	public void setRecordCallback(int type, EventListener recCb) {
		if (type == 1) {
			// Audio goes to MicrophoneRecorder instances and video to CameraRecorder instances;
			// other types are ignored.
			invoke(type, MicrophoneRecorder.class, "setRecordCallback", recCb);
		} else if (type == 2) {
			invoke(type, CameraRecorder.class, "setRecordCallback", recCb);
		}
	}

	public void clearUiCallback(int type) {
		setUiCallback(type, (ZegoStreamListener) null);
	}

	public void setUiCallback(int type, ZegoStreamListener uiCb) {
		if (type == 2) {
			// Three separate passes over the video chain, one per input class.
			invoke(type, SurfaceViewInput.class, "setUICallback", uiCb);
			invoke(type, TextureViewInput.class, "setUICallback", uiCb);
			invoke(type, CameraViewInput.class, "setUICallback", uiCb);
		}
	}

	public void onTouch(View v, MotionEvent event) {
		// The view and the event are wrapped into one TouchEvent because setParam takes a single
		// parameter.
		TouchEvent e = new TouchEvent(v, event);
		invoke(2, CameraRecorder.class, "onTouch", e);
	}

	public void onKey(View v, KeyEvent event) {
		// Unlike onTouch, only the KeyEvent is forwarded, not the view.
		invoke(2, CameraRecorder.class, "onKey", event);
	}

	public void changeCodec(int type, int codecId) {
		if (type == 1) {
			// The codec id is boxed as an Integer to fit setParam's Object parameter.
			invoke(type, AudioDecoder.class, "changeCodecId", Integer.valueOf(codecId));
		} else if (type == 2) {
			invoke(type, CodecPlayer.class, "changeCodecId", Integer.valueOf(codecId));
		}
	}

	/**
	 * 用参数打开处理链中的所有组件。
	 * @param type
	 * @param params
	 */
	public synchronized void openChain(int type, Bundle params) {
		// Logs the chain layout, such as "->tagA->tagB", together with the bundle, then opens each
		// component head to tail with that same Bundle.
		Log2.info("FilterManager", describeChain(type) + "\t" + params);
		for (FilterListener filter : getChain(type)) {
			filter.open(params);
		}
	}
	
	/**
	 * 描述当前的处理链表。
	 * @param type
	 */
	public String describeChain(int type) {
		StringBuilder sb = new StringBuilder();
		// The raw cast reads each member as a BaseMediaComponent to get its tag, so every chain
		// member has to be one for this loop to complete.
		for (BaseMediaComponent i : (LinkedList<BaseMediaComponent>) (LinkedList) getChain(type)) {
			sb.append("->");
			sb.append(i.tag);
		}
		// An empty chain yields an empty string.
		return sb.toString();
	}
}
