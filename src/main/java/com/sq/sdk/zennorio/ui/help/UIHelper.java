package com.sq.sdk.zennorio.ui.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap helpers of the SDK's screens.
 */
public final class UIHelper {
    private UIHelper() {
    }

    /**
     * @return the decoded file, or null when it cannot be decoded
     */
    public static Bitmap getBitmapFromFilePath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Drawable getDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * @return the decoded image resource, or null for 0 or a resource that is no image
     */
    public static Bitmap getBitmapFromResId(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
