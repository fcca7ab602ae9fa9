/*
 * Asks MdidSdkHelper for the device OAID and keeps the answer in a static field for later reads.
 * initOAID must have called back before getOAID can return a value. The callback runs even when
 * the OAID is not supported and then passes whatever is stored, possibly null.
 */
package rendavik.cs.com.rendavik.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class OaIdUtils {
    private static String oaid;

    public static void initOAID(Context context, final CSOAIDCallBack callBack) {
        MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean b, IdSupplier idSupplier) {
                Log.e("tag", "返回值："+b);
                if (b) {
                    oaid = idSupplier.getOAID();
                    Log.e("tag", "获取oaid:" + oaid);
                }
                callBack.getOAIDSuccess(oaid);
            }
        });
    }

    public static String getOAID() {
        // An unset or empty OAID becomes null, and string concatenation turns that into "null".
        if (TextUtils.isEmpty(oaid)) {
            return null;
        } else {
            return oaid;
        }
    }
}
