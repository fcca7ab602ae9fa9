package com.cylara.utils;

/**
 * A log sink: Logger hands every line to one.
 */
public interface ILog {
    void debug(String tag, String message);

    void info(String tag, String message);

    void warn(String tag, String message);

    void error(String tag, String message);
}
