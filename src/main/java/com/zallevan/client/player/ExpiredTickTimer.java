/*
 * Counts down a trial period: each tick stores the elapsed time in the owning ExpiredTimer and
 * forwards the remaining milliseconds to AcsPlayerService, and on finish it cancels itself and
 * reports expiry.
 */
package com.zallevan.client.player;

import android.os.CountDownTimer;

import com.cylara.utils.Log2;

class ExpiredTickTimer extends CountDownTimer {
  private static final String TAG = "AcsExpiredTimer";
  final ExpiredTimer owner;

    ExpiredTickTimer(ExpiredTimer owner,long millisInFuture,
        long countDownInterval) {
        super(millisInFuture, countDownInterval);
      this.owner = owner;
    }

    @Override
    public void onFinish() {
        Log2.info(TAG, "ExpiredTimer: onFinish  ");
        cancel();
        AcsPlayerService.getInstance().notifyExpired();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // lastTrialTime is in seconds, so 60 seconds with 45000 ms left gives an offset of 15000
        // ms.
        owner.timeOffset = owner.lastTrialTime * 1000 - millisUntilFinished;
        AcsPlayerService.getInstance().notifyRemainingTime(millisUntilFinished);
    }
}
