package com.bytedance.applog;

/** Stand-in for the attribution analytics SDK's OAID callback (not served); the stand-in never calls it. */
public interface IOaidObserver {

    void onOaidLoaded(Oaid oaid);

    class Oaid {
        public String id;
    }
}
