/*
 * Checks whether the Alipay or WeChat app is installed by asking the package manager for its
 * package, and shows a plain message box with one confirm button.
 */
package rendavik.cs.com.rendavik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 通用工具：应用安装检查、提示框
 */
public class CommonUtil {

    public static boolean isAlipayInstall(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    public static boolean isWxInstall(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which is
            // read as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 弹出提示框
     */
    public static void showMessage(Activity activity, String message) {
        // With a null listener, the button only closes the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).show();
    }
}
