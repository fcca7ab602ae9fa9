/*
 * Shows and hides a blocking progress dialog. showProgress builds the dialog, makes it
 * non-cancelable, shows it and returns it. The caller later hands it back to dismiss.
 */
package rendavik.cs.com.rendavik.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 加载框
 */
public class DialogUtils {

    public static Dialog showProgress(Context context, String message, DialogInterface.OnDismissListener listener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        // The back key cannot close the dialog; dismiss closes it, and that fires the listener.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(listener);
        dialog.show();
        return dialog;
    }

    public static void dismiss(Dialog dialog) {
        // A null dialog or one not showing is ignored, so repeated calls do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
