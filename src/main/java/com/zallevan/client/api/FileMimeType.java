package com.zallevan.client.api;

/**
 * Kind of a file uploaded to the cloud phone; the action tells the phone what to do with it.
 */
public enum FileMimeType {
    APK("installApk"),
    FILES("uploadFile"),
    IMAGE("uploadImage");

    private final String action;

    FileMimeType(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
