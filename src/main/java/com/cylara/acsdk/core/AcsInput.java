/*
 * Converts Android touch, key, sensor and location input into the SDK's plain sample objects and
 * back, and packs touch, key and sensor samples into a ByteBuffer as a short tag, an int length
 * and fixed-order fields. Static TimeChecker instances keep one clock offset per input kind.
 * Converting from Android events starts that offset if it is unset; rebuilding touch events needs
 * an ACTION_DOWN to start it, and an ACTION_UP or ACTION_CANCEL ends it. Touch coordinates are
 * scaled against the view size from setViewSize and turned by the reverseXY mode from
 * updateReverseXY, both static and shared by every sample.
 */
package com.cylara.acsdk.core;

import android.hardware.SensorEvent;
import android.location.Location;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AcsInput {
    /**
     * Holds one gesture's timing: a zero offset on clock means not started, and startTime and
     * lastTime are the converted down time and the latest event time handed out. Offset changes
     * are made under the clock's lock.
     */
    static class TimeChecker {
        final Clock clock = new Clock();

        long startTime;
        long lastTime;

        void ensureStarted() {
            // Zero is the unstarted marker, so the offset is computed only on the first call after
            // construction or reset(); later calls keep the existing offset.
            if (clock.getOffset() == 0) {
                synchronized (clock) {
                    clock.setOffset(Clock.uptimeNow() - Clock.now());
                }
            }
        }

        boolean isStarted() {
            return clock.getOffset() != 0;
        }

        /**
         * Putting the offset back to zero is what makes isStarted false and lets the next
         * ensureStarted or ACTION_DOWN set a fresh one.
         */
        void reset() {
            clock.setOffset(0);
            lastTime = 0;
            startTime = 0;
        }

        /**
         * ACTION_UP or ACTION_CANCEL ends the gesture. The timer is cleared, so the next sequence must begin with
         * ACTION_DOWN.
         */
        void onAction(int action) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                synchronized (clock) {
                    reset();
                }
            }
        }

        /**
         * Returns the larger of this converted time and any earlier one, so times never go
         * backwards within a gesture: with lastTime 1000, a time that converts to 990 returns
         * 1000, and one that converts to 1010 is stored and returned.
         */
        long updateEventTime(long et) {
            long nowTime = clock.applyOffset(et);
            if (nowTime > lastTime) {
                lastTime = nowTime;
            }
            return lastTime;
        }

        /**
         * Returns false only for ACTION_DOWN when the timer is already started, and leaves state
         * untouched then; any other action returns true without changing anything, so callers must
         * check isStarted separately.
         */
        boolean startOnDown(int action, long downTime) {
            if (MotionEvent.ACTION_DOWN == action) {
                synchronized (clock) {
                    if (clock.getOffset() != 0) {
                        return false;
                    }
                    // startTime becomes the converted down time, which every later event of the
                    // gesture reports as its down time.
                    clock.setOffset(Clock.uptimeNow() - downTime);
                    lastTime = clock.applyOffset(downTime);
                    startTime = lastTime;
                }
            }
            return true;
        }

        long toTimestamp(long uptimeMillis) {
            return clock.fromUptime(uptimeMillis);
        }

        long toEventTime(long sysMillis) {
            return clock.toUptime(sysMillis);
        }
    }

    private static final int[] lookupTable = {1, 0, 1, 2, 8, 0, 1, 2, 8};

    /**
     * One timer per input kind, static and so shared by every sample of that kind.
     */
    private final static TimeChecker keyTimer = new TimeChecker();
    private final static TimeChecker touchTimer = new TimeChecker();
    private final static TimeChecker mouseTimer = new TimeChecker();

    /**
     * After this, toMotionEvent returns null for every sample until an ACTION_DOWN arrives, since
     * any other action finds the timer unstarted.
     */
    public static void resetTimers() {
        keyTimer.reset();
        touchTimer.reset();
        mouseTimer.reset();
    }

    /**
     * Zero until setViewSize is called; while either is not positive, normalizeTouch and
     * denormalizeTouch leave coordinates unchanged.
     */
    private static int viewWidth, viewHeight;
    /**
     * 0 keeps the axes, 1 maps normalized (x, y) to (y, 1 - x) and -1 maps it to (1 - y, x); set
     * only by updateReverseXY.
     */
    private static int reverseXY;

    public static void setViewSize(int w, int h) {
        Logger.info("AcsInput", "viewUpdate(" + w + ", " + h + ")");
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Works in place on the given sample and returns it, touching only the first fingerCount
     * fingers. With a 1080x1920 view, (540, 480) becomes (0.5, 0.25), then (0.25, 0.5) when
     * reverseXY is 1 or (0.75, 0.5) when it is -1.
     */
    public static TouchSample normalizeTouch(TouchSample sample) {
        if (viewWidth > 0 && viewHeight > 0) {
            for (int i = 0; i < sample.fingerCount; ++i) {
                TouchFinger finger = sample.fingers[i];
                finger.x /= viewWidth;
                finger.y /= viewHeight;
                if (reverseXY > 0) {
                    // x = y, y = 1 - x
                    float v = finger.y;
                    finger.y = 1 - finger.x;
                    finger.x = v;
                } else if (reverseXY < 0) {
                    // x = 1 - y, y = x
                    float v = finger.x;
                    finger.x = 1 - finger.y;
                    finger.y = v;
                }
            }
        }
        return sample;
    }

    /**
     * A new sample with src's values, normalized: the caller's reused sample stays as it was.
     */
    public static TouchSample copyTouchSample(TouchSample src) {
        TouchSample copy = new TouchSample();
        copy.id = src.id;
        copy.downTime = src.downTime;
        copy.eventTime = src.eventTime;
        copy.action = src.action;
        copy.fingerCount = src.fingerCount;
        for (int i = 0; i < src.fingerCount; ++i) {
            copy.fingers[i].id = src.fingers[i].id;
            copy.fingers[i].x = src.fingers[i].x;
            copy.fingers[i].y = src.fingers[i].y;
        }
        return normalizeTouch(copy);
    }

    /**
     * Applies the reverseXY turn before scaling, the opposite order to normalizeTouch. With a
     * 1080x1920 view and reverseXY 1, (0.25, 0.5) turns to (0.5, 0.75) and scales to (540, 1440).
     */
    public static TouchSample denormalizeTouch(TouchSample sample) {
        if (viewWidth > 0 && viewHeight > 0) {
            for (int i = 0; i < sample.fingerCount; ++i) {
                TouchFinger finger = sample.fingers[i];
                if (reverseXY > 0) {
                    // x = y, y = 1 - x
                    float v = finger.y;
                    finger.y = 1 - finger.x;
                    finger.x = v;
                } else if (reverseXY < 0) {
                    // x = 1 - y, y = x
                    float v = finger.x;
                    finger.x = 1 - finger.y;
                    finger.y = v;
                }
                finger.x *= viewWidth;
                finger.y *= viewHeight;
            }
        }
        return sample;
    }

    public static void updateReverseXY(int orientation, int rotation) {
        if (MediaHelper.isPortrait(orientation)) {
            reverseXY = 0;
        } else if (MediaHelper.isLandscape(orientation)) {
            // Rotation 3 selects -1 and every other landscape rotation selects 1; portrait and any
            // orientation that is neither give 0.
            reverseXY = 3 == rotation ? -1 : 1;
        } else {
            reverseXY = 0;
        }
        Logger.info("AcsInput", "reverseXY = " + reverseXY);
    }

    public static class MouseSample {
        public int id;
        public long downTime, eventTime;
        public int action;
        public int buttons, wheel;
        public float x, y;

        @Override
        public String toString() {
            return String.format("%d,%d,%d,%d,%d,%d,%.3f,%.3f",
                    id, downTime, eventTime, action, buttons, wheel, x, y);
        }
    }

    public static class TouchFinger {
        public int id;
        public float x, y;

        @Override
        public String toString() {
            return String.format("%d,%.3f,%.3f", id, x, y);
        }
    }

    public static class TouchSample {
        public int id;
        public long downTime, eventTime;
        public int action;
        public int fingerCount;
        /**
         * Twelve preallocated fingers are reused on every fill; more than twelve pointers makes
         * fromMotionEvent or copyTouchSample throw ArrayIndexOutOfBoundsException.
         */
        public final TouchFinger[] fingers = createFingers(12);

        private static TouchFinger[] createFingers(int num) {
            TouchFinger[] fingers = new TouchFinger[num];
            for (int i = 0; i < num; ++i) {
                fingers[i] = new TouchFinger();
            }
            return fingers;
        }

        /**
         * Writes tag 5, then a length counted from the length field itself to the end (the tag is
         * not counted), then the fields. With two fingers: 4 length + 1 id + 8 + 8 + 4 action + 4
         * count = 29, plus 2 x 12 = 53. The id is cut to one byte.
         */
        public ByteBuffer serialize(ByteBuffer out) {
            out.putShort((short) 5);
            int lenPos = out.position();
            out.putInt(0); // length placeholder
            out.put((byte) this.id);
            out.putLong(this.downTime);
            out.putLong(this.eventTime);
            out.putInt(this.action);
            out.putInt(this.fingerCount);
            for (int i = 0; i < this.fingerCount; ++i) {
                out.putInt(this.fingers[i].id);
                out.putFloat(this.fingers[i].x);
                out.putFloat(this.fingers[i].y);
            }
            // 29 + 12 fingers * 12 bytes = 173
            int nbytes = out.position() - lenPos;
            // The absolute put fills the placeholder without moving the position, which stays at
            // the end of the record.
            out.putInt(lenPos, nbytes);
            if (nbytes < 29 || nbytes > 173) {
                throw new RuntimeException("serialize error");
            }
            // flip sets the limit at the end of this record and the position to zero, so any bytes
            // the buffer held before the tag are part of what the caller reads.
            return (ByteBuffer) ((Buffer) out).flip();
        }

        public TouchSample fromMotionEvent(MotionEvent event) {
            // The timer needs an offset before toTimestamp, so it is started here on first use
            // rather than by ACTION_DOWN; id is left as it was.
            touchTimer.ensureStarted();
            this.downTime = touchTimer.toTimestamp(event.getDownTime());
            this.eventTime = touchTimer.toTimestamp(event.getEventTime());
            // getAction keeps the pointer index bits of secondary pointer actions, and they pass
            // through to toMotionEvent unchanged.
            this.action = event.getAction();
            this.fingerCount = event.getPointerCount();
            for (int i = 0; i < this.fingerCount; i++) {
                this.fingers[i].id = event.getPointerId(i);
                this.fingers[i].x = event.getX(i);
                this.fingers[i].y = event.getY(i);
            }
            return this;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(String.format("%d,%d,%d,%d,%d", id, downTime, eventTime, action, fingerCount));
            for (int i = 0; i < fingerCount; ++i) {
                s.append(",{").append(fingers[i]).append("}");
            }
            return s.toString();
        }

        /**
         * Rebuilds a touchscreen MotionEvent, or returns null when an ACTION_DOWN arrives
         * mid-gesture or another action arrives before any down. For example, DOWN starts the
         * timer, MOVE gets a time no earlier than the DOWN's, and UP is built with zero pressure
         * and then clears the timer.
         */
        public MotionEvent toMotionEvent() {
            // check if already started at MotionEvent.ACTION_DOWN
            if (!touchTimer.startOnDown(this.action, downTime)) {
                Logger.warn("AcsInput", "Already MotionEvent.ACTION_DOWN");
                return null;
            }

            // check that the timer has been started
            if (!touchTimer.isStarted()) {
                Logger.warn("AcsInput", "Already MotionEvent.ACTION_UP");
                return null;
            }

            final MotionEvent.PointerProperties[] ptp = new MotionEvent.PointerProperties[this.fingerCount];
            final MotionEvent.PointerCoords[] ptc = new MotionEvent.PointerCoords[this.fingerCount];
            for (int i = 0; i < this.fingerCount; ++i) {
                ptp[i] = createPointerProperties(this.fingers[i].id);
                ptc[i] = createPointerCoords(this.action, this.fingers[i].x, this.fingers[i].y);
            }
            // The event's down time is the gesture's start, not this sample's own downTime field.
            final long downTime = touchTimer.startTime;
            final long eventTime = touchTimer.updateEventTime(this.eventTime);
            // Both times are read before the reset, so the ending event still carries this
            // gesture's times.
            touchTimer.onAction(this.action); // resets the timer on ACTION_UP
            // metaState, buttonState, deviceId, edgeFlags and flags are 0, and both precisions are
            // 1.0.
            return MotionEvent.obtain(downTime, eventTime, this.action, this.fingerCount,
                    ptp, ptc, 0, 0, 1.0f, 1.0f, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0
            );
        }
    }

    private static MotionEvent.PointerProperties createPointerProperties(int pointerId) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = pointerId;
        properties.toolType = MotionEvent.TOOL_TYPE_FINGER;
        return properties;
    }

    private static MotionEvent.PointerCoords createPointerCoords(int action, float x, float y) {
        MotionEvent.PointerCoords coordinates = new MotionEvent.PointerCoords();
        coordinates.x = x;
        coordinates.y = y;
        // Only an exact ACTION_UP gets zero pressure; cancel, move and actions carrying pointer
        // index bits get 1.0.
        coordinates.pressure = (action == MotionEvent.ACTION_UP) ? 0 : 1.0f;
        return coordinates;
    }

    public static class TextSample {
        public int id;
        public String text;
    }

    public static class KeySample {
        public int id;
        public long downTime, eventTime;
        public int action;
        public int modifiers, keyCode, scanCode;

        public KeyEvent toKeyEvent() {
            final int repeatCount = 0;
            // The result is ignored, so a repeated ACTION_DOWN still yields an event. Nothing here
            // clears keyTimer on key up, so the first offset holds until resetTimers.
            keyTimer.startOnDown(this.action, this.downTime);
            long downTime = keyTimer.toEventTime(this.downTime);
            long eventTime = keyTimer.toEventTime(this.eventTime);
            // Repeat count, scan code and flags are 0, the device is VIRTUAL_KEYBOARD and the
            // source is the keyboard.
            return new KeyEvent(
                    downTime, eventTime,
                    this.action, this.keyCode, repeatCount,
                    this.modifiers, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    0, InputDevice.SOURCE_KEYBOARD
            );
        }

        public KeySample fromKeyEvent(KeyEvent ev) {
            // Starts keyTimer on first use so the down time and event time share one offset.
            keyTimer.ensureStarted();
            this.downTime = keyTimer.toTimestamp(ev.getDownTime());
            this.eventTime = keyTimer.toTimestamp(ev.getEventTime());
            this.action = ev.getAction();
            this.modifiers = ev.getModifiers();
            this.keyCode = ev.getKeyCode();
            this.scanCode = ev.getScanCode();
            return this;
        }

        @Override
        public String toString() {
            return String.format("%d,%d,%d,%d,%d,%d,%d",
                    id, downTime, eventTime, action, modifiers, keyCode, scanCode);
        }

        /**
         * Fixed-size record under tag 4: 4 length + 1 id + 8 + 8 + four ints = 37 bytes counted
         * from the length field, so any other count throws.
         */
        public ByteBuffer serialize(ByteBuffer out) {
            out.putShort((short) 4);
            int lenPos = out.position();
            out.putInt(0); // length placeholder
            out.put((byte) this.id);
            out.putLong(this.downTime);
            out.putLong(this.eventTime);
            out.putInt(this.action);
            out.putInt(this.modifiers);
            out.putInt(this.keyCode);
            out.putInt(this.scanCode);
            int nbytes = out.position() - lenPos;
            out.putInt(lenPos, nbytes);
            if (37 != nbytes) {
                throw new RuntimeException("serialize error");
            }
            return (ByteBuffer) ((Buffer) out).flip();
        }
    }

    // joypad input sample
    public static class JoypadSample {
        public int id;

        public int pid;

        public long timestamp;

        public int x;

        public int y;

        public int rx;

        public int ry;

        public int throttle;

        public int buttons;
    }

    public static class SensorSample {
        public int id;
        public long timestamp;
        public int sensorType;
        public int valueCount;
        public int accuracy;
        public final float[] values = new float[8];

        public SensorSample fromSensorEvent(int sensorType, SensorEvent ev) {
            // The timestamp is taken when the sample is filled, not from the event; at most eight
            // values are copied, and later slots keep older contents that serialize skips.
            this.timestamp = Clock.now();
            this.sensorType = sensorType;
            this.valueCount = Math.min(this.values.length, ev.values.length);
            this.accuracy = ev.accuracy;
            for (int i = 0; i < this.valueCount; i++) {
                this.values[i] = ev.values[i];
            }
            return this;
        }

        /**
         * Tag 8; the length counts from its own field: 4 + 1 id + 8 timestamp + three ints = 25,
         * plus 4 per value, so three values give 37 and eight give 57.
         */
        public ByteBuffer serialize(ByteBuffer out) {
            out.putShort((short) 8);
            int lenPos = out.position();
            out.putInt(0); // length placeholder
            out.put((byte) this.id);
            out.putLong(this.timestamp);
            out.putInt(this.sensorType);
            out.putInt(this.valueCount);
            out.putInt(this.accuracy);
            for (int i = 0; i < this.valueCount; i++) {
                out.putFloat(this.values[i]);
            }
            // 25 + 8 values * 4 bytes = 57
            int nbytes = out.position() - lenPos;
            out.putInt(lenPos, nbytes);
            if (nbytes < 25 || nbytes > 57) {
                throw new RuntimeException("serialize error");
            }
            return (ByteBuffer) ((Buffer) out).flip();
        }

        public void fromLocation(int sensorType, Location location) {
            this.timestamp = Clock.now();
            this.sensorType = sensorType;
            final Bundle bundle = location.getExtras();
            // accuracy holds the extras' satellites count, which is 0 when the key or the extras
            // are absent.
            this.accuracy = (null != bundle) ? bundle.getInt("satellites") : 0;
            this.valueCount = 0;
            // Six values in this order; the double longitude, latitude and altitude are narrowed
            // to float.
            this.values[this.valueCount++] = location.getAccuracy();
            this.values[this.valueCount++] = (float) location.getLongitude();
            this.values[this.valueCount++] = (float) location.getLatitude();
            this.values[this.valueCount++] = (float) location.getAltitude();
            this.values[this.valueCount++] = location.getBearing();
            this.values[this.valueCount++] = location.getSpeed();
        }

        /**
         * accuracy keeps whatever an earlier fill left, and input values past eight are dropped.
         */
        public void fromValues(int sensorType, float[] values) {
            this.timestamp = Clock.now();
            this.sensorType = sensorType;
            this.valueCount = Math.min(values.length, this.values.length);
            System.arraycopy(values, 0, this.values, 0, this.valueCount);
        }
    }

    public static native void nativeClassInit();
}
