package com.cylara.utils;

/**
 * The name the request and log code reaches StringCodec through.
 */
public class StringUtils extends StringCodec {
}
