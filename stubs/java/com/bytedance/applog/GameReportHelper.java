package com.bytedance.applog;

/** Stand-in for the attribution analytics SDK's game events (not served): the events are dropped. */
public class GameReportHelper {

    public static void onEventLogin(String method, boolean success) {
    }

    public static void onEventRegister(String method, boolean success) {
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
    }
}
