/*
 * Turns queue callbacks into queue UI. Most events launch AcsQueueDialogActivity with a Bundle
 * whose "handle" entry names the event; playing, and queue-position updates when broadcasting is
 * enabled, are sent instead as a broadcast on CLOUD_APP_BROADCAST_ACTION_QUEUE. Two atomic flags
 * shape onQueuing: mBackground drops position updates after onQueuingBackground until a join,
 * switch or quit clears it, and mBroadcastRegister chooses a broadcast over relaunching the
 * dialog. Polling, quitting, refusing, switching and starting play all go to one
 * CloudAppQueueHelper.
 */
package com.zallevan.client.api;

import android.content.Intent;
import android.os.Bundle;

import com.zallevan.client.queue.AcsQueueDialogActivity;
import com.zallevan.client.utils.Utils;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

public class CloudAppDefaultQueueUiListener extends CloudAppQueueListener {

    private final static String TAG = "AcsDefaultQueueUiListener";
    /**
     * Starts false; while it stays false, onQueuing relaunches the dialog instead of broadcasting.
     */
    private final AtomicBoolean mBroadcastRegister = new AtomicBoolean(false);
    private final AtomicBoolean mBackground = new AtomicBoolean(false);

    private final CloudAppQueueHelper mQueueHelper = new CloudAppQueueHelper();

    private void handleDialog(Bundle bundle) {
        AcsQueueDialogActivity.launch(bundle);
    }

    private final void setRegisterStatus(boolean broadcastRegister) {
        this.mBroadcastRegister.set(broadcastRegister);
    }

    /**
     * Sends "onPlaying" as a broadcast rather than a dialog launch, so only a receiver registered
     * for the queue action reacts; unlike onQueuing, it does not check mBroadcastRegister.
     */
    protected void dismissDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("handle", "onPlaying");
        Intent intent = new Intent(CloudAppConst.CLOUD_APP_BROADCAST_ACTION_QUEUE);
        intent.putExtras(bundle);
        AppInitializer.getContext().sendBroadcast(intent);
    }

    @Override
    public void onFailure(int code, String msg) {
        super.onFailure(code, msg);
        Logger.info(TAG, "==onFailure====code==" + code + "==message==" + msg);
        Bundle bundle = new Bundle();
        bundle.putString("handle", "failure");
        bundle.putInt("code", code);
        bundle.putString("message", msg);
        this.handleDialog(bundle);
    }

    @Override
    public void onJoinQueue(Bundle data) {
        // A fast launch returns before mBackground is reset, so any earlier background state is
        // kept.
        if (data.getBoolean(CloudAppConst.CLOUD_APP_KEY_FAST_LAUNCH)) {
            Logger.info(TAG, "====== onJoinQueue fast launch no handle====" + Thread.currentThread().toString());
            return;
        }
        this.mBackground.set(false);
        Logger.info(TAG, "==onJoinQueue==" + data.toString());
        data.putString("handle", "join");
        this.handleDialog(data);
    }

    @Override
    public void onPlaying() {
        super.onPlaying();
        Logger.info(TAG, "==onPlaying==");
        this.dismissDialog();
    }

    @Override
    public void onQueueTurn(Bundle data, boolean monthCard, boolean auto) {
        Logger.info(TAG, "==onQueueTurn==" + data.toString() + "==optimal==" + monthCard + "==immediately==" + auto);
        // With auto set, play starts at once on the fragment from Utils.getPlayerFragment and no
        // dialog is shown; otherwise the dialog gets "onTurn" with monthCard stored under
        // "optimal".
        if (auto) {
            this.startPlay(Utils.getPlayerFragment());
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("handle", "onTurn");
            bundle.putBoolean("optimal", monthCard);
            this.handleDialog(bundle);
        }
    }

    @Override
    public void onQueuing(Bundle data, int queuePos) {
        Logger.info(TAG, "==onQueuing==" + data.toString() + "==queueIndex==" + queuePos);
        // These puts also change the caller's Bundle, and they happen before the background check.
        data.putString("handle", "queuing");
        data.putInt("index", queuePos);
        Intent intent = new Intent(CloudAppConst.CLOUD_APP_BROADCAST_ACTION_QUEUE);
        intent.putExtras(data);
        // While backgrounded, position updates are dropped entirely.
        if (this.mBackground.get()) {
            return;
        }
        if (this.mBroadcastRegister.get()) {
            AppInitializer.getContext().sendBroadcast(intent);
        } else {
            this.handleDialog(data);
        }
    }

    public void onQueuingBackground() {
        this.mBackground.set(true);
    }

    @Override
    public void onQuitQueue(Bundle data) {
        super.onQuitQueue(data);
        this.mBackground.set(false);
    }

    @Override
    public void onSwitchQueue(Bundle data) {
        this.mBackground.set(false);
        Logger.info(TAG, "==onSwitchQueue==" + data.toString());
        data.putString("handle", "switch");
        this.handleDialog(data);
    }

    protected final void pollingQueue() {
        mQueueHelper.pollingQueue();
    }

    /**
     * Shorthand for quitQueue(true), the delayed form.
     */
    protected final void quitQueue() {
        this.quitQueue(true);
    }

    protected final void refusedQueue() {
        this.mQueueHelper.refusedQueue();
    }

    protected final void startPlay(PlayerFragment acsPlayerFragment) {
        this.mQueueHelper.startPlay(acsPlayerFragment);
    }

    protected final void switchQueue(Bundle data) {
        this.mQueueHelper.switchQueue(data);
    }

    protected final void quitQueue(boolean delayed) {
        this.mQueueHelper.quitQueue(delayed);
    }

}
