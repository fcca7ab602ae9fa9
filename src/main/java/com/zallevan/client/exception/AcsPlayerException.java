package com.zallevan.client.exception;

import com.zallevan.client.api.CloudAppConst;

/**
 * An SDK failure with its result code. Built from a raw server answer, it keeps that answer as the
 * origin data and carries the generic code 5021000.
 */
public class AcsPlayerException extends Exception {
    private final int code;
    private final String originData;
    private final String originCode;

    public AcsPlayerException(int code, String message) {
        this(code, message, null, "");
    }

    public AcsPlayerException(int code, String message, String originData) {
        this(code, message, originData, "");
    }

    /**
     * originCode is the server's own code (or HTTP status) as text, never null.
     */
    public AcsPlayerException(int code, String message, String originData, String originCode) {
        super(message);
        this.code = code;
        this.originData = originData;
        this.originCode = originCode == null ? "" : originCode;
    }

    public AcsPlayerException(String originData) {
        super(originData);
        this.code = CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR;
        this.originData = originData;
        this.originCode = "";
    }

    public int getCode() {
        return code;
    }

    public String getOriginData() {
        return originData;
    }

    public String getOriginCode() {
        return originCode;
    }
}
