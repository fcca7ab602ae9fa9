/*
 * Screen geometry helpers that return the physical screen size in pixels and the current
 * orientation, and place a rectangle of a given size on that screen.
 */
package com.zallevan.client.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {
  //竖屏时水平居中；横屏时宽高互换后垂直居中
  public static Rect getCenterRect(Context context, int width, int height) {
    // Example: a portrait screen of 1080x1920 with width 720 and height 1280 gives left 180, top
    // 0, right 900, bottom 1280; a landscape screen of 1920x1080 with the same sizes gives left 0,
    // top 180, right 1280, bottom 900.
    int[] screenSize = getScreenSize(context);

    int screenWidth = screenSize[0];
    int screenHeight = screenSize[1];

    boolean isPortrait = isPortrait(context);

    int top = 0;
    int left;
    int right;
    int bottom;
    if (isPortrait) {
      left = (screenWidth - width) / 2;
      right = left + width;
      bottom = height;
    } else {
      top = (screenHeight - width) / 2;
      left = 0;
      right = height;
      bottom = top + width;
    }

    return new Rect(left, top, right, bottom);
  }

  //判断横屏竖屏
  public static boolean isPortrait(Context context) {
    int orientation = context.getResources().getConfiguration().orientation;
    return Configuration.ORIENTATION_PORTRAIT == orientation;
  }

  //获取屏幕宽高
  public static int[] getScreenSize(Context context) {
    int[] result = new int[2];
    Display display = ((WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);

    int width = metrics.widthPixels;
    int height = metrics.heightPixels;

    // getRealSize is called by reflection from API 17 and includes system decorations; if the call
    // fails, the metrics values are kept, and these may exclude the decorations.
    if (Build.VERSION.SDK_INT >= 17) {
      try {
        Point point = new Point();
        Display.class.getMethod("getRealSize", Point.class)
            .invoke(display, point);
        width = point.x;
        height = point.y;
      } catch (Throwable ignored) {
      }
    }
    result[0] = width;
    result[1] = height;
    return result;
  }

}
