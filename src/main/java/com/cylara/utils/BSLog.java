/*
 * Routes log messages from Java and from native code to one replaceable ILog sink, under a shared
 * minimum level. setup installs the sink and, if Logger has no logger yet, registers a BSLog
 * instance, so Logger calls return here. Java messages get a "[bs-java]" tag and their call site;
 * jnilog decodes UTF-8 ByteBuffers and uses a "[bs-jni]" tag. Messages below the level, or with a
 * priority other than debug, info, warn or error, are dropped.
 */
package com.cylara.utils;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.concurrent.atomic.AtomicInteger;

public final class BSLog implements ILog {
    /**
     * Minimum priority that gets through; starts at DEBUG, so verbose messages are dropped by
     * default.
     */
    private static AtomicInteger level = new AtomicInteger(Log.DEBUG);
    /**
     * A CharsetDecoder is not thread-safe, which is why jnilog, its only user, is synchronized.
     */
    private static CharsetDecoder decoder;

    static {
        decoder = Charset.forName("UTF-8").newDecoder();
    }

    private static final ILog defaultLogger = new DefaultLogger();
    /**
     * Current sink; setup swaps it, and setupDefault restores the default.
     */
    private static ILog logger = defaultLogger;

    private BSLog() {
    }

    public static void setupDefault() {
        setup(defaultLogger);
    }

    public static void setLevel(int level) {
        setLevelAndNative(level, level);
    }

    /**
     * A nativeLevel of 0 or less leaves the native level unchanged. Example: setLevel(Log.WARN)
     * applies WARN to Java, native and Logger alike.
     */
    public static void setLevelAndNative(int javaLevel, int nativeLevel) {
        level.set(javaLevel);
        if (nativeLevel > 0)
            nativeSetLevel(nativeLevel);
        Logger.setLevel(javaLevel);
    }

    /**
     * Decoding advances each buffer's position. A malformed UTF-8 sequence prints a stack trace
     * and the message is lost.
     */
    private static synchronized void jnilog(int priority, ByteBuffer tag, ByteBuffer message) {
        if (level.get() <= priority) {
            try {
                String tagName = decoder.decode(tag).toString();
                tagName = "[bs-jni][" + tagName + "]";
                String messageText = decoder.decode(message).toString();
                switch (priority) {
                    case Log.DEBUG:
                        logger.debug(tagName, messageText);
                        break;
                    case Log.INFO:
                        logger.info(tagName, messageText);
                        break;
                    case Log.WARN:
                        logger.warn(tagName, messageText);
                        break;
                    case Log.ERROR:
                        logger.error(tagName, messageText);
                        break;
                }
            }
            catch (CharacterCodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sink is replaced on every call, but the BSLog instance is registered with Logger only
     * once, so later calls just switch the sink.
     */
    public static void setup(ILog logger) {
        BSLog.logger = logger;
        if (Logger.getLogger() == null)
            Logger.setLogger(new BSLog());
    }

    private static void log(int priority, String tag, String message) {
        if (level.get() <= priority) {
            // Index 5 is a fixed depth above this frame. It names the real call site only when
            // debug, info, warn or error is reached through exactly one wrapper. Adding or
            // removing a layer shifts the reported file and line; a shallower stack (a JVM keeps
            // one frame less above getStackTrace than Android) gives its last frame.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            StackTraceElement traceElement = trace[Math.min(5, trace.length - 1)];

            tag = "[bs-java][" + tag + "]";
            message = String.format("[%s:%d:%s()] %s", traceElement.getFileName(),
                    traceElement.getLineNumber(), traceElement.getMethodName(), message);
            switch (priority) {
                case Log.DEBUG:
                    logger.debug(tag, message);
                    break;
                case Log.INFO:
                    logger.info(tag, message);
                    break;
                case Log.WARN:
                    logger.warn(tag, message);
                    break;
                case Log.ERROR:
                    logger.error(tag, message);
                    break;
            }
        }
    }

    @Override
    public void debug(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    @Override
    public void info(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    @Override
    public void warn(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    @Override
    public void error(String tag, String message) {
        log(Log.ERROR, tag, message);
    }


    private static native void nativeSetLevel(int level);

}
