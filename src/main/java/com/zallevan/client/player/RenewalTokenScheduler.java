/*
 * Schedules message 0xff00 on a static handler after a random delay between the minimum and
 * maximum minutes. start replaces any pending one, and cancel drops everything queued on that
 * handler.
 */
package com.zallevan.client.player;

import android.os.Handler;

import com.cylara.utils.Log2;

import java.security.SecureRandom;

public class RenewalTokenScheduler {

    // Renewal interval bounds in minutes.
    static int minInterval = 45;
    static int maxInterval = 60;
    private static Handler handler = new RenewalTokenHandler();

    private static int randomInterval() {
        SecureRandom secureRandom = new SecureRandom();
        // nextInt(max - min + 1) + min yields min to max inclusive, 45 to 60 by default; it needs
        // max >= min, since nextInt rejects a bound below 1.
        return secureRandom.nextInt(maxInterval - minInterval + 1) + minInterval;
    }

    public static void cancel() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static void start(int min, int max) {
        // Only positive values replace a bound, and because the fields are static the change
        // persists for later calls. For example, start(0, 90) keeps 45 and sets 90, giving 45 to
        // 90.
        if (minInterval != min && min > 0){
            minInterval = min;
        }

        if (maxInterval != max && max > 0){
            maxInterval = max;
        }
        Log2.info("RenewalTokenHandler", String.format("***** start  min is %s  max is %s  ******", minInterval, maxInterval));
        int nextInterval = randomInterval();
        Log2.info("RenewalTokenHandler", String.format("***** start  nextInterval  %s ******",  nextInterval));
        handler.removeMessages(0xff00);
        // Minutes become ms, so 50 gives 3,000,000 ms.
        handler.sendEmptyMessageDelayed(0xff00, nextInterval * 60 * 1000);
    }
}
