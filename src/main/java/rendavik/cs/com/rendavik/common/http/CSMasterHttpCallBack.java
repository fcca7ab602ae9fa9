package rendavik.cs.com.rendavik.common.http;

/**
 * 网络请求回调，在主线程回调
 */
public interface CSMasterHttpCallBack {
    /** 请求成功，返回内容 */
    void onResponse(String response);

    /** 请求失败或中断 */
    void onCancel();
}
