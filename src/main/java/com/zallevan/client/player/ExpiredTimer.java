/*
 * Keeps one shared countdown of the remaining trial time, read from the "maxTrialTime" int in a
 * Bundle. start(bundle) creates the handler if needed, drops any pending 5010 message, applies the
 * bundle, then posts one 5010 message 60 seconds later, so back-to-back calls do not stack them. A
 * negative or missing value resets state and requests room state. Zero stops everything and
 * reports expiry, and because stop() also discards the handler, no follow-up message is posted. A
 * larger positive value restarts the countdown.
 */
package com.zallevan.client.player;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.cylara.utils.Log2;

public final class ExpiredTimer {
    private static volatile ExpiredTimer instance = null;
    private CountDownTimer countDownTimer;

    private ExpiredTimer() {

    }

    //上次收到的剩余时间
    int lastTrialTime = -1;
    long timeOffset = 0;

    Handler handler;


    private void initHandler() {
        if (null != handler) {
            return;
        }
        handler = new ExpiredTimerHandler(this);
    }

    private void reset() {
        lastTrialTime = -1;
        timeOffset = 0;
        //立即上报一次房间状态
        AcsPlayerService.getInstance().requestRoomState();

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public static ExpiredTimer getInstance() {
        if (instance == null) {
            synchronized (ExpiredTimer.class) {
                if (instance == null) {
                    instance = new ExpiredTimer();
                }
            }
        }
        return instance;
    }

    private void initExpiredTimer(Bundle bundle) {
        Log2.info("AcsExpiredTimer", "initExpiredTimer");
        if (bundle == null) {
            return;
        }

        int expiredTime = bundle.getInt("maxTrialTime", -1);
        Log2.info("AcsExpiredTimer", "expiredTime == " + expiredTime);
        if (expiredTime < 0) {
            //停止定时器
            reset();
            return;
        }

        if (expiredTime == 0) {
            stop();
            //到点结束
            AcsPlayerService.getInstance().notifyExpired();
            return;
        }

        // A positive value is ignored unless it exceeds the last accepted one: with 300 stored,
        // 250 or 300 is dropped while 400 restarts the countdown. After a reset the stored -1 lets
        // any positive value through.
        if (lastTrialTime > 0 && lastTrialTime >= expiredTime) {
            //过期时间不大于上次收到的时间
            return;
        }

        //更新成最新的剩余时间
        lastTrialTime = expiredTime;

        //剩余时间大于0,开始定时器
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Milliseconds for the countdown, less the offset: 300 s with offset 0 gives 300000 ms,
        // ticking once per second.
        long receiveTime = expiredTime * 1000 - timeOffset;
        Log2.info("AcsExpiredTimer", "receive expired time is " + receiveTime + " start timer");
        countDownTimer = new ExpiredTickTimer(this, receiveTime, 1000L);
        countDownTimer.start();
    }


    /**
     * 重置一些自变量，和timer同生命周期
     */
    void stop() {
        reset();

        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    /**
     * 处理剩余时间回调。剩余时间为0则立即停止播放，否则60秒发送一次消息。
     */
    public void start(Bundle bundle) {
        //先初始化Handler
        initHandler();

        if (null != handler) {
            //清理掉，保证只有一个心跳消息
            handler.removeMessages(5010);
        }

        initExpiredTimer(bundle);

        if (null != handler) {
            handler.sendEmptyMessageDelayed(5010, 60 * 1000);
        }
    }
}
