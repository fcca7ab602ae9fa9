package ren.yale.android.cachewebviewlib;

/** Stand-in for the WebView cache library's shared instance (not served): init builds the interceptor. */
public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        if (builder != null) {
            new WebViewCacheInterceptor(builder);
        }
    }
}
