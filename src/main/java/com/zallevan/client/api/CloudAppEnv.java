package com.zallevan.client.api;

/**
 * Server environment. The value is the suffix of the host resources, e.g. access_url_pro_cluster.
 */
public enum CloudAppEnv {
    PRO_CLUSTER("pro_cluster"),
    PRO("pro"),
    LOCAL("local");

    private final String value;

    CloudAppEnv(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
