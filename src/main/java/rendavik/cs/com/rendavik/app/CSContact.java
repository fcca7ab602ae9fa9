package rendavik.cs.com.rendavik.app;

import android.app.Activity;

/**
 * 页面的 JS 对象 Contact（非H5页游模式时注册）；本工程的页面不调用它的方法
 */
public class CSContact {

    public CSContact(Activity activity) {
    }
}
