/*
 * Gathers touch, key, sensor, location, cell-tower and text input, turns each into a sample object
 * and hands it to the PlayerFeature singleton. Two gates apply. The instance paused flag is
 * checked only by the Android listener callbacks, while the static controllable flag is checked by
 * every handler and by sendInputEvent. The sample objects are static and refilled on each event,
 * so they hold only the latest input. Synthetic key presses are built as KeyEvents stamped with
 * Clock.now and go through the same handleKey path as real keys.
 */
package com.cylara.acsdk.adapter;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.cylara.acsdk.core.AcsInput;
import com.cylara.acsdk.core.Clock;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.Log2;

import org.json.JSONObject;

import zennorio.sdk.control.sensor.LocationControl;
import zennorio.sdk.control.sensor.SensorControl;

public final class AcsInputEx extends AcsInput implements android.view.View.OnTouchListener, android.view.View.OnKeyListener, SensorEventListener, LocationListener {
		/**
		 * Per-instance; static entry points such as sendKey, handleInputText and handleCellInfo
		 * ignore it.
		 */
		private boolean paused = false;
		
		static native void nativeHandleInputEvent(byte[] data, int size);
		static native void nativeHandleTextInput(String text);
		static native void nativeHandleTouchEvent(TouchSample arg);
		static native void nativeHandleKeyEvent(KeySample arg);
		static native void nativeHandleMouseEvent(MouseSample arg);
		static native void nativeHandleMouseEvent2(int event, int action, int value, float x, float y);
		static native void nativeHandleJoypadEvent(int x, int y, int z, int rz, int ltrigger, int rtrigger, int buttons, int timeDelta, int deviceId);
		static native void nativeHandleSensorEvent(SensorSample arg);
		public static native void nativeReset(int major, int minor);
		
		/**
		 * Static, so one call to setControllable affects all instances and all static entry points
		 * at once.
		 */
		private static boolean controllable = true;
		/**
		 * A single sample of each kind is refilled per event; only touch input is forwarded
		 * through AcsInput.copyTouchSample, while the others are forwarded as the shared instance
		 * itself.
		 */
		private static final KeySample keySample = new KeySample();
		private static final TouchSample touchSample = new TouchSample();
		private static final MouseSample mouseSample = new MouseSample();
		private static final SensorSample sensorSample = new SensorSample();
		/**
		 * Location and cell input use their own holders, so a location or cell update does not
		 * overwrite the last sensor reading.
		 */
		private static final SensorSample locationSample = new SensorSample();
		private static final SensorSample cellSample = new SensorSample();
		
		public AcsInputEx() {
		}
		
		public void setPaused(boolean paused) {
				this.paused = paused;
		}
		
		public static void setControllable(boolean controllable) {
				AcsInputEx.controllable = controllable;
				Log2.info("AcsInputEx", "mControllable=" + controllable);
		}
		
		/**
		 * The second argument becomes the keycode of the synthetic event.
		 */
		public static void dispatchKey(int type, int flags, int meta) {
				handleKey(createKeyEvent(type, flags, meta));
		}

		/**
		 * Sends a down followed by an up for the same key, producing one complete press.
		 */
		public static void sendKeyToBoth(int key) {
				AcsInputEx.sendKey(KeyEvent.ACTION_DOWN, key);
				AcsInputEx.sendKey(KeyEvent.ACTION_UP, key);
		}
		/**
		 * Takes the first two dot-separated parts of the producer version, e.g. "3.12.1" gives
		 * nativeReset(3, 12); a missing key, a single-part version or a non-numeric part is caught
		 * and nativeReset is then not called.
		 */
		public static void resetFromVersion() {
				try {
						JSONObject obj = new JSONObject(AcsConfigEx.nativeGetPushProducer());
						obj = obj.getJSONObject("producer");
						obj = obj.getJSONObject("general");
						String sver = obj.getString("version");
						String[] sva = sver.split("\\.");
						int major = Integer.valueOf(sva[0]);
						int minor = Integer.valueOf(sva[1]);
						nativeReset(major, minor);
				} catch (Exception ignored) {
				}
		}
		
		/**
		 * Synthetic keys carry no meta state.
		 */
		public static void sendKey(int action, int key) {
				AcsInputEx.dispatchKey(action, key, 0);
		}		

		/**
		 * With activity auto-rotation on, -1 is passed for both sizes instead of the real view
		 * size.
		 */
		public static void updateViewSize(int width, int height) {
				if (PlayerFragment.activityAutoRotate()) {
						width = height = -1;
				}
				AcsInput.updateReverseXY(width, height);
		}
		
		/**
		 * Raw bytes go through unparsed and are gated only by controllable.
		 */
		public static void sendInputEvent(byte[] data, int size) {
				if (!controllable)
						return;
				PlayerFeature.getInstance().handleInputEvent(data, size);
		}
		
		private static void handleTouch(MotionEvent event) {
				if (!controllable)
						return;
				touchSample.fromMotionEvent(event);
				// An action of 3 from the event is forwarded as action 1; the rewrite happens
				// before the copy, so the forwarded sample carries 1.
				if (touchSample.action == 3) {
						touchSample.action = 1;
				}
				PlayerFeature.getInstance().handleTouchEvent(AcsInput.copyTouchSample(touchSample));
		}
		
		private static void handleLocation(Location location) { 
				if (!controllable) 
						return; 
				// Location samples are tagged 100, cell samples 101 and sensor samples with the
				// Android sensor type, so all three kinds can share handleSensorEvent.
				locationSample.fromLocation(100, location); 
				Log2.debugf("AcsInputEx", "Location = %.2f, %.2f, %.2f, %.2f, %.2f, %.2f", locationSample.values[0], locationSample.values[1], locationSample.values[2], locationSample.values[3], locationSample.values[4], locationSample.values[5]); 
				PlayerFeature.getInstance().handleSensorEvent(locationSample); 
		}
		 
		private static void handleSensor(SensorEvent event) {
				// SensorControl.shouldDeliver filters before the shared sample is touched, so a
				// rejected event leaves the previous reading intact.
				if (!controllable || !SensorControl.shouldDeliver(event))
						return;
				sensorSample.fromSensorEvent(event.sensor.getType(), event);
				PlayerFeature.getInstance().handleSensorEvent(sensorSample);
		}
		
		private static void handleKey(KeyEvent event) {
				if (!controllable)
						return;
				keySample.fromKeyEvent(event);
				PlayerFeature.getInstance().handleKeyEvent(keySample);
		}
		
		/**
		 * Down time and event time are both Clock.now, repeat count and scan code are 0, and the
		 * device is the virtual keyboard.
		 */
		private static KeyEvent createKeyEvent(int action, int keycode, int meta) {
				long time = Clock.now();
				return new KeyEvent(time, time, action, keycode, 0, meta, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, 0x0101);
		}

		public static void handleInputText(String str) {
				if (!controllable)
						return;
				PlayerFeature.getInstance().handleTextInput(str);
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
				// Always returns true, so the view consumes touches even while paused or not
				// controllable.
				if (!paused)
						handleTouch(motionEvent);
				return true;
		}
		
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Like onTouch, returns true even when the key is not forwarded.
				if (!paused)
						handleKey(keyEvent);
				return true;
		}
		 
		@Override 
		public void onLocationChanged(Location location) {
			// Forwards the location and then asks LocationControl for a cell report; both are
			// skipped when paused or when location is null.
			if (!paused && location != null) {
				handleLocation(location); 
				LocationControl.reportCellInfo();
			}
		} 
		
		public static void handleCellInfo(int type, float[] values) { 
				// Exactly six values are required; values[0] is logged as the cell type, and any
				// type other than 1 or 2 is forwarded without a log line.
				if (!controllable || values.length != 6) 
						return; 
				
				cellSample.fromValues(101, values); 
				if (type == 1) { 
					// Type 1 logs mcc, mnc, lac and cid; type 2 logs mcc, sid, nid and bid;
					// values[5] is never logged.
					Log2.info("AcsInputEx", String.format("cell_type=%d:mcc=%d:mnc=%d:lac=%d:cid=%d",(int)values[0],(int)values[1],(int)values[2],(int)values[3],(int)values[4]));
				} else if (type == 2) { 
					Log2.info("AcsInputEx", String.format("cell_type=%d:mcc=%d:sid=%d:nid=%d:bid=%d",(int)values[0],(int)values[1],(int)values[2],(int)values[3],(int)values[4]));
				} 
				PlayerFeature.getInstance().handleSensorEvent(cellSample); 
		}

		@Override 
		public void onStatusChanged(String provider, int status, Bundle extras) { 
				Log2.info("AcsInputEx", "status = " + status);
		} 

		@Override 
		public void onProviderEnabled(String provider) { 
				Log2.info("AcsInputEx", provider + " ON");
		} 

		@Override 
		public void onProviderDisabled(String provider) { 
				Log2.info("AcsInputEx", provider + " OFF");
		} 
		
		@Override
		public void onSensorChanged(SensorEvent event) {
				// Null events are dropped before handleSensor.
				if (!paused && event != null) {
						handleSensor(event);
				}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
				// Accuracy changes are only logged and never forwarded.
				Log2.debugf("AcsInputEx", "sensor=%d, accuracy=%d", sensor.getType(), accuracy);
		}
}
