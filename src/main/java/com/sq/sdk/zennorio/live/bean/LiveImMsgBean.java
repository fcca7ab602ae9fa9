/*
 * Plain holder for one chat line: an image resource id, the sender's user id and the text, each
 * read and written through its own getter and setter with no checks.
 */
package com.sq.sdk.zennorio.live.bean;

/**
 * One line of the live chat.
 */
public class LiveImMsgBean {
    /**
     * Holds 0 until setMsgImageResId is called, since int fields default to zero.
     */
    private int msgImageResId;
    private String senderUid;
    private String message;

    public int getMsgImageResId() {
        return msgImageResId;
    }

    public void setMsgImageResId(int msgImageResId) {
        this.msgImageResId = msgImageResId;
    }

    public String getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(String senderUid) {
        this.senderUid = senderUid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
