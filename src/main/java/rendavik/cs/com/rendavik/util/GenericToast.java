/*
 * Wraps a Toast so callers can give a duration in milliseconds, which makeText maps to one of the
 * two fixed toast lengths.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 按毫秒指定时长的提示，超过2秒按长提示显示
 */
public class GenericToast {

    private final Toast toast;

    private GenericToast(Toast toast) {
        this.toast = toast;
    }

    public static GenericToast makeText(Context context, String text, int durationMs) {
        // Example: 3000 ms gives LENGTH_LONG, while 2000 ms or less gives LENGTH_SHORT.
        return new GenericToast(Toast.makeText(context, text, durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    public void show() {
        toast.show();
    }
}
