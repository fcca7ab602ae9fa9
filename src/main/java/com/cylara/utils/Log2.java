package com.cylara.utils;

/**
 * The name most of the SDK logs through; the same facade as Logger.
 */
public class Log2 extends Logger {
}
