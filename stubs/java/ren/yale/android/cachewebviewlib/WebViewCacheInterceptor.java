package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/**
 * Stand-in for the WebView cache library's interceptor (not served): it makes the cache folder the
 * builder names. No page request goes through it, so the other settings are taken and not kept.
 */
public class WebViewCacheInterceptor {

    WebViewCacheInterceptor(Builder builder) {
        builder.cachePath.mkdirs();
    }

    public static class Builder {
        private File cachePath;

        public Builder(Context context) {
            cachePath = new File(context.getCacheDir(), "CacheWebViewCache");
        }

        public Builder setCachePath(File file) {
            cachePath = file;
            return this;
        }

        public Builder setCacheSize(long size) {
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            return this;
        }
    }
}
