/*
 * Captures the screen of the Activity given to the constructor; only screenShot is exposed to
 * JavaScript, and it delegates to ScreenUtils. The private paths read the decor view's drawing
 * cache as a Bitmap and write it as a PNG to external storage. GetandSaveCurrentImage saves into
 * CSGAME/ScreenImage under a timestamp name, registers the file with MediaStore and sends a
 * media-scan broadcast. onRequestPermissionsResult runs it when request code REQUEST_WRITE is
 * granted, the code showAlert uses when it asks for the storage permission.
 */
package rendavik.cs.com.rendavik.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import rendavik.cs.com.rendavik.R;
import rendavik.cs.com.rendavik.util.GenericToast;
import rendavik.cs.com.rendavik.util.ScreenUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CopyCard extends Activity {
 

	private Activity mContext;
	ClipboardManager cmb;
	private ClipboardManager myClipboard;
	private ClipData myClip;
	private String fileName;
	/**
	 * Equals the literal request code 1 passed to requestPermissions in showAlert.
	 */
	final int REQUEST_WRITE = 1;

	public CopyCard(Activity activity) {
		this.mContext = activity;
	}

	@JavascriptInterface
	public void add(String string) {
	}

	@JavascriptInterface
	public void screenShot(String activityName,String shortPath,String filename){
		// activityName is not passed on; only the held Activity, shortPath and filename reach
		// ScreenUtils.
		ScreenUtils.screenShot(mContext,shortPath,filename);
	}

	/**
	 * 弹出对话框
	 */
	private void showAlert(){

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("权限说明")
				.setMessage("我们需要这个权限给你提供存储服务")
				.setIcon(R.drawable.icon)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();


	}

	/**
	 * 截屏
	 */
	private void screenshot() {
		// 获取屏幕
		View dView = mContext.getWindow().getDecorView();
		// Enabling and building the cache lets getDrawingCache return the window's current pixels;
		// if it still returns null, nothing is saved.
		dView.setDrawingCacheEnabled(true);
		dView.buildDrawingCache();
		Bitmap bmp = dView.getDrawingCache();
		if (bmp != null) {
			try {
				// 获取内置SD卡路径
				String sdCardPath = Environment.getExternalStorageDirectory().getPath();
				// 图片文件路径
				String filePath = sdCardPath + File.separator + "screenshot.png";
				// Every call writes the same screenshot.png at the storage root, replacing the
				// previous capture.
				File file = new File(filePath);
				FileOutputStream os = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
				os.close();
				Toast.makeText(mContext, "截屏文件已保存至SDCard/SampleDemo/ScreenImage/下",
						Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		}
	}

	private void GetandSaveCurrentImage() {
		// 1.构建Bitmap
		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		int w = display.getWidth();
		int h = display.getHeight();

		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		// 2.获取屏幕

		View decorview = mContext.getWindow().getDecorView();

		decorview.setDrawingCacheEnabled(true);
		// If the drawing cache is null, compress throws NullPointerException and the catch at the
		// end of this method logs it.
		bitmap = decorview.getDrawingCache();
		// getSDCardPath runs before the try, so its exception on unmounted storage leaves this
		// method.
		String SavePath = getSDCardPath() + "/CSGAME/ScreenImage";

		// 3.保存Bitmap
		try {
			File path = new File(SavePath);
			// 文件
			fileName = getFileName() + ".png";
			String filepath = SavePath + "/" + fileName;
			File file = new File(filepath);
			// The directory is created before the file because createNewFile fails when its parent
			// is missing.
			if (!path.exists()) {
				path.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fos = null;
			fos = new FileOutputStream(file);
			if (null != fos) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();

				GenericToast.makeText(mContext,
						 "截屏文件已保存至SDCard/CSGAME/ScreenImage/下", 5000).show();
				try {
					// Adds a copy to the MediaStore image collection with fileName as title; a
					// FileNotFoundException is logged and the broadcast below still runs.
					MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
																	file.getAbsolutePath(), fileName, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				// The scan broadcast names the storage root, not the saved file.
				mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath())));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the external storage root when it is mounted; otherwise sdcardDir stays null and
	 * toString throws NullPointerException to the caller.
	 */
	private String getSDCardPath(){
		File sdcardDir = null;
		boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdcardExist){
			sdcardDir = Environment.getExternalStorageDirectory();
		}
		return sdcardDir.toString();
	}
	
	/**
	 * Formats the current time as yyyyMMddHHmmss using the default locale and time zone.
	 */
	public static String getCharacterAndNumber() {
		String rtn = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		rtn = dateFormat.format(new Date(System.currentTimeMillis()));
		return rtn;
	}
	public static String getFileName() {
		return getCharacterAndNumber();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Other request codes are ignored; a grant runs the capture at once.
		if (requestCode == REQUEST_WRITE) {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				/**
				 * 权限被用户同意，执行操作
				 */
				GetandSaveCurrentImage();

			}
			return;
		}

	}
}
