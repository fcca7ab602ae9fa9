/*
 * Single-method callback that delivers the OAID string; it declares no failure method.
 */
package rendavik.cs.com.rendavik.util;

/**
 * OAID获取回调
 */
public interface CSOAIDCallBack {
    void getOAIDSuccess(String oaid);
}
