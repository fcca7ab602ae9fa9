/*
 * Takes a download URL from JavaScript, derives an APK file name from it into apkName, deletes any
 * file of that name in the public Downloads folder, and passes the unchanged URL to
 * UpdateNewVersion.downNewApk.
 */
package rendavik.cs.com.rendavik.app;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import rendavik.cs.com.rendavik.util.L;
import rendavik.cs.com.rendavik.util.UpdateNewVersion;

import java.io.File;
import java.util.Random;

public class CSDownloadGame {

    String apkName;
    private Activity activity;

    public CSDownloadGame(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void getGameUrl(String downUrl) {
        L.e("tag","downUrl:"+downUrl);
        /**
         * 获取下载链接，自动更新下载
         *
         */
        if(TextUtils.isEmpty(downUrl)||!downUrl.contains("http")){
            Toast.makeText(activity,"下载链接有问题",Toast.LENGTH_LONG).show();
            return;
        }


        try {
            if (downUrl.contains("php")) {
                String[] split = downUrl.split("&");
                // Default when no part contains "url": a random number from 0 to 99 followed by
                // "game.apk", e.g. "42game.apk".
                apkName = new Random().nextInt(100)+"game.apk";
                for (String value : split) {
                    if(value.contains("url")){
                        String[] split1 = value.split("/");
                        apkName = split1[split1.length - 1];
                    }
                }

            } else {
                String[] split = downUrl.split("/");
                apkName = split[split.length - 1];
            }
        }catch (Exception e){
            Log.e("tag","游戏下载出错");
            apkName = new Random().nextInt(100)+"game.apk";
        }

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
        File outputFile = new File(path, apkName);
        // The boolean result of delete is ignored.
        if (outputFile.exists()){
            outputFile.delete();//删除原有的apk
            Log.e("tag","存在文件");
        }else{
            Log.e("tag","不存在文件");
        }

        Toast.makeText(activity,"正在下载",Toast.LENGTH_LONG).show();

        UpdateNewVersion updateNewVersion = new UpdateNewVersion(activity, new Handler());
        // downNewApk receives downUrl, not apkName.
        updateNewVersion.downNewApk(downUrl);

    }

}
