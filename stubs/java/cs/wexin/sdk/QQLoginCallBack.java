package cs.wexin.sdk;

/** Stand-in for the QQ/WeChat login wrapper's QQ result callback (the wrapper is not available). */
public interface QQLoginCallBack {
    void onResponse(QQInfo qqInfo);

    void onCancel();
}
