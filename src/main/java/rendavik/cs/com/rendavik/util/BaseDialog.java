/*
 * Gives subclasses a dialog with no title that stays open on outside touches, with its views built
 * in their hooks; the base class also serves as the click listener they can attach.
 */
package rendavik.cs.com.rendavik.util;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框模板：创建时依次调用 loadLayout、findViewById、setListener、processLogic，
 * 宽度为屏幕宽度乘以 widthRatio
 */
public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    private final float widthRatio;

    public BaseDialog(Activity context, float widthRatio) {
        super(context);
        this.widthRatio = widthRatio;
        // requestWindowFeature must come before any content is set, so it runs here, ahead of
        // loadLayout in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLayout();
        // This is the subclass hook with no arguments, an overload beside Dialog's own
        // findViewById(int).
        findViewById();
        setListener();
        processLogic();
        // Applied after the hooks: on a 1080 px wide display, a ratio of 0.8 gives 864 px, cast
        // down to int.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthRatio);
        getWindow().setAttributes(lp);
    }

    protected abstract void loadLayout();

    protected abstract void findViewById();

    protected abstract void setListener();

    protected abstract void processLogic();
}
