package com.cylara.utils;

/**
 * The name the player service logs through; the same facade as Logger.
 */
public class Log extends Logger {
}
