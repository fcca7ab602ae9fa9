/*
 * Converts dp to pixels and reads the screen width using the display density.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸换算
 */
public class AbScreenUtils {

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 屏幕宽度，isDp为true时单位为dp，否则为px
     */
    public static int getScreenWidth(Context context, boolean isDp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The dp width is truncated: 1080 px at density 2.75 gives 392.
        return isDp ? (int) (dm.widthPixels / dm.density) : dm.widthPixels;
    }
}
