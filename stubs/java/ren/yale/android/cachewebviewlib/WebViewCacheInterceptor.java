package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Stand-in for the WebView cache library's interceptor (not served): it keeps the cache settings
 * the builder collects and makes the cache folder.
 */
public class WebViewCacheInterceptor {

    final File cachePath;
    final long cacheSize;
    final long connectTimeoutSecond;
    final long readTimeoutSecond;
    final CacheExtensionConfig extensionConfig;

    WebViewCacheInterceptor(Builder builder) {
        cachePath = builder.cachePath;
        cacheSize = builder.cacheSize;
        connectTimeoutSecond = builder.connectTimeoutSecond;
        readTimeoutSecond = builder.readTimeoutSecond;
        extensionConfig = builder.extensionConfig;
        cachePath.mkdirs();
    }

    public static class Builder {
        private File cachePath;
        private long cacheSize = 100 * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheExtensionConfig extensionConfig = new CacheExtensionConfig();

        public Builder(Context context) {
            cachePath = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        public Builder setCachePath(File file) {
            cachePath = file;
            return this;
        }

        public Builder setCacheSize(long size) {
            cacheSize = size;
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            readTimeoutSecond = seconds;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            extensionConfig = config;
            return this;
        }
    }
}
