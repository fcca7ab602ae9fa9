/*
 * Sets up the WebView resource cache, either with the library defaults or with a custom folder,
 * size, timeouts and file-type list. Both methods end by passing their builder to the shared
 * interceptor instance, so an app calls one of them once, before pages are loaded through the
 * cache.
 */
package rendavik.cs.com.rendavik.cachewebview;

import android.content.Context;

import java.io.File;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class CacheWebviewUtils {

    /**
     * 直接使用默认配置初始化 webCache
     */
    public static void  initWebViewCacheInterceptorInst(Context context){
        WebViewCacheInterceptor.Builder builder=new WebViewCacheInterceptor.Builder(context);
        WebViewCacheInterceptorInst.getInstance().init(builder);
    }

    /**
     * 自定义 缓存 配置信息
     */
    public static void cacheWebviewSetting(Context context){
        WebViewCacheInterceptor.Builder  builder =new WebViewCacheInterceptor.Builder(context);
        // The cache folder sits under the app's private cache directory, and 300*1024*1024 is
        // 314,572,800 bytes, which still fits in an int.
        builder.setCachePath(new File(context.getCacheDir(),"cache_path_name")) //路径
                .setCacheSize(300*1024*1024)//大小 300M
                .setConnectTimeoutSecond(20) //设置连接超时时间
                .setReadTimeoutSecond(20); //设置读取超时时间
        // 设置后缀文件缓存（全局）
        CacheExtensionConfig.removeGlobalExtension("html");
        CacheExtensionConfig.removeGlobalExtension("htm");
        CacheExtensionConfig.addGlobalExtension("json");
        CacheExtensionConfig.addGlobalExtension("mp3");
        CacheExtensionConfig extensionConfig=new CacheExtensionConfig();

// builder设置给`WebCache`
        builder.setCacheExtensionConfig(extensionConfig);
        WebViewCacheInterceptorInst.getInstance().init(builder);
    }
}
