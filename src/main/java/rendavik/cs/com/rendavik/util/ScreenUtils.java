/*
 * Saves the current Activity window as a PNG on external storage. It draws the decor view into a
 * bitmap and writes the file. It then asks the media scanner to index the file and shows a toast
 * with the path, or a failure message.
 */
package rendavik.cs.com.rendavik.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截屏
 */
public class ScreenUtils {

    /**
     * 把当前界面保存为图片：外部存储下的shortPath目录，文件名fileName
     */
    public static void screenShot(final Activity activity, final String shortPath, final String fileName) {
        // Views must be drawn on the UI thread, so the whole capture is posted there even when the
        // caller runs on a worker.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getWindow().getDecorView();
                // Both sizes are clamped to at least 1 because createBitmap throws on a zero width
                // or height, as happens before the first layout.
                Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                File dir = new File(Environment.getExternalStorageDirectory(), shortPath);
                File file = new File(dir, fileName);
                dir.mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Toast.makeText(activity, "截屏失败", Toast.LENGTH_LONG).show();
                    return;
                }
                // The scan broadcast is sent only after a successful write, so gallery apps can
                // list the new image.
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                GenericToast.makeText(activity, "截屏文件已保存至" + file.getPath(), 3000).show();
            }
        });
    }
}
