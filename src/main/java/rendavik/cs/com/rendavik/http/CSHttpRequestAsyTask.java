/*
 * Keeps the parent's request, threading and callback flow, and replaces only the value-encoding
 * step.
 */
package rendavik.cs.com.rendavik.http;

import rendavik.cs.com.rendavik.common.http.CSMasterAsyTask;

/**
 * 异步表单POST，参数值按调用方给出的原样发送（调用方自行编码），键仍做URL编码
 */
public class CSHttpRequestAsyTask extends CSMasterAsyTask {

    public static CSHttpRequestAsyTask newInstance() {
        return new CSHttpRequestAsyTask();
    }

    /**
     * A null value still arrives here as an empty string from buildBody.
     */
    @Override
    protected String encode(String value) {
        return value;
    }
}
