/*
 * Runs the cloud-app queue as a message-driven state machine on a worker looper and reports each
 * step to a CloudAppQueueListener on the main thread. Public methods such as startWithBundle,
 * pollQueue, sendQueueTurn and quitQueue only post worker messages (codes 0 to 9). handleMessage
 * does the request work for those codes and posts main-thread messages (10000 to 10006), whose
 * handling calls the listener. A single instance from getInstance owns the shared state: package
 * name, queue token, queue index and player fragment. An exception thrown while handling a message
 * becomes a failure message, which the main thread passes to the listener and to PlayerEventHub.
 */
package com.zallevan.client.queue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.api.CloudAppQueueListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.player.AcsPlayerActivity;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.PlayerEventHub;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.AcsTracer;
import com.cylara.acsdk.widget.PlayerFragment;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.BSLog;
import com.cylara.utils.Log2;
import ixdevia.launcher.PlayerLauncher;

/**
 * Acts as the callback for both handlers, so one handleMessage receives both worker and
 * main-thread messages. The two code ranges never overlap, so each message matches at most one of
 * its two switches.
 */
public final class QueueController implements Handler.Callback {

    /**
     * Package of the current queue. switchPackage compares each new pkgName against it to detect a
     * package change.
     */
    private String packageName;
    /**
     * Created only when the player service has no looper.
     */
    private HandlerThread workThread;
    /**
     * Player fragment for the next launch, which prepareLaunch uses to decide customize. quitQueue
     * clears it.
     */
    private PlayerFragment fragment;

    private static volatile QueueController instance;

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second check keeps two threads that both saw null from creating two
     * controllers.
     */
    public static QueueController getInstance() {
        if (instance == null) {
            synchronized (QueueController.class) {
                if (instance == null) {
                    instance = new QueueController();
                }
            }
        }
        return instance;
    }


    /**
     * With a player service looper, queue work runs on that looper. Otherwise a QueueThread is
     * started, which assigns threadHandler on its own looper.
     */
    private QueueController() {
        BSLog.setupDefault();
        Looper looper = AcsPlayerService.getInstance().getLooper();
        if (looper == null) {
            Log2.info("AcsQueue", "========AcsQueue looper is null=========");
            workThread = new QueueThread(this, "AcsQueue");
            workThread.start();
        } else {
            threadHandler = new Handler(looper, this);
        }
    }

    /**
     * Posts a QuitQueueTask for the current request bundle to the worker. It does so only when
     * that bundle has content and useQueue is not set to false; a missing useQueue counts as true.
     * Worker cases 5, 6 and 8 call it.
     */
    private void startQueueIfNeeded(Context context) {
        Bundle bundle = RequestFactory.getRequest().getBundle();
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        if (!bundle.getBoolean("useQueue", true)) {
            return;
        }
        threadHandler.post(new QuitQueueTask(this, context, bundle));
    }

    private CloudAppQueueListener listener;

    /**
     * Main-looper handler with this controller as its callback. It carries the 10000-range codes
     * so that listener callbacks run on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper(), this);

    /**
     * Each send method below posts one main-thread code, and the matching notify method runs when
     * handleMessage receives that code.
     */
    private void sendJoinMessage() {
        mainHandler.obtainMessage(10000).sendToTarget();
    }

    private void sendPlayingMessage() {
        mainHandler.obtainMessage(10004).sendToTarget();
    }

    private void sendQueueIndexMessage() {
        mainHandler.obtainMessage(10001).sendToTarget();
    }

    private void sendQuitMessage() {
        mainHandler.obtainMessage(10005).sendToTarget();
    }

    /**
     * Listener calls are skipped when no listener is set. The request bundle is read when the
     * notification runs, not when it was sent.
     */
    private void notifyJoinQueue() {
        if (listener == null) {
            return;
        }
        listener.onJoinQueue(RequestFactory.getRequest().getBundle());
    }

    private void notifyPlaying() {
        if (listener == null) {
            return;
        }
        listener.onPlaying();
    }

    private void notifyQueuing() {
        if (listener == null) {
            return;
        }
        listener.onQueuing(RequestFactory.getRequest().getBundle(), queueIndex);
    }

    private void notifyQuitQueue() {
        if (listener == null) {
            return;
        }
        listener.onQuitQueue(RequestFactory.getRequest().getBundle());
    }

    /**
     * Last position set through setQueueIndex. A value of 0 means no position: case 9 then sends
     * no notification, and pollQueue polls at once.
     */
    private int queueIndex;

    /**
     * Any pending message 9 is dropped before a new one is posted, so repeated calls produce one
     * queuing notification rather than a backlog.
     */
    private void sendQueuingMessage() {
        Log2.info("AcsQueue", "=======sendQueuingMessage=======");
        threadHandler.removeMessages(9);
        threadHandler.obtainMessage(9).sendToTarget();
    }

    private void sendQueueTurnMessage(boolean immediately) {
        mainHandler.obtainMessage(10002, immediately).sendToTarget();
    }

    private void notifyQueueTurn(boolean immediately) {
        Bundle bundle = RequestFactory.getRequest().getBundle();
        // optimal is true unless optimalType is exactly "0". A missing value reads as "" and so
        // counts as optimal.
        boolean optimal = !"0".equals(bundle.getString("optimalType", ""));
        if (listener == null) {
            return;
        }
        listener.onQueueTurn(bundle, optimal, immediately);
    }

    /**
     * An AcsPlayerException keeps its own code; any other exception is reported with the
     * internal-error code. Both carry the exception message as text.
     */
    private void handleException(Exception e) {
        if (e instanceof AcsPlayerException) {
            AcsPlayerException exception = (AcsPlayerException) e;
            sendFailureMessage(exception.getCode(), e.getMessage());
        } else {
            sendFailureMessage(CloudAppConst.CLOUD_APP_RET_CODE_INTERNAL_ERROR, e.getMessage());
        }
    }

    private void notifySwitchQueue(Bundle bundle) {
        if (listener == null) {
            return;
        }
        listener.onSwitchQueue(bundle);
    }

    private void sendFailureMessage(int code, String msg) {
        // The code travels in arg1 and the text in obj, which case 10006 reads back.
        mainHandler.obtainMessage(10006, code, -1, msg).sendToTarget();
    }

    /**
     * Worker handler. The constructor sets it when a player service looper exists; otherwise
     * QueueThread sets it, so until then it can be null.
     */
    Handler threadHandler;

    /**
     * Stamps workmode 1 into the given bundle in place before handing it to PlayerLauncher.
     */
    private void startStreaming(Bundle bundle) {
        Log2.info("AcsQueue", "[trace] startStreaming ");
        bundle.putInt("workmode", 1);
        PlayerLauncher.getInstance().launch(bundle);
    }

    private void notifyFailure(int code, String message) {
        if (listener != null) {
            listener.onFailure(code, message);
        }
        // PlayerEventHub is told about the error even when no listener is set.
        PlayerEventHub.notifyError(code, message);
    }

    public CloudAppQueueListener getListener() {
        return listener;
    }


    @Override
    public boolean handleMessage(Message msg) {
        try {
            Context context = AppInitializer.getContext();
            Log2.info("AcsQueue", "=======handleMessage========" + msg.what);
            switch (msg.what) {
                case 0: {
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.START);
                    // The stored queue token is copied into the request bundle, or removed so that
                    // a stale one from an earlier run is not sent. This happens before the join is
                    // announced and the request is started.
                    if (!TextUtils.isEmpty(queueToken)) {
                        RequestFactory.getRequest().getBundle().putString("queueToken", queueToken);
                    } else {
                        RequestFactory.getRequest().getBundle().remove("queueToken");
                    }
                    sendJoinMessage();
                    RequestFactory.restoreBundle(context);
                    RequestFactory.getRequest().start(context);
                    break;
                }
                case 1: {
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUEUING);
                    // Sends the poll request, then a queuing notification for the current index.
                    RequestFactory.getRequest().getQueue(context, RequestFactory.getRequest().getBundle());
                    sendQueuingMessage();
                    break;
                }
                case 2: {
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUEUE_TURN);
                    AcsTracer.getInstance().recordQueueTurn();
                    Bundle bundle = (Bundle) msg.obj;
                    // The immediately flag was stored by sendQueueTurn and is removed here so it
                    // does not linger in the bundle for later turns.
                    boolean immediately = bundle != null && bundle.getBoolean("immediately", false);
                    bundle.remove("immediately");
                    sendQueueTurnMessage(immediately);
                    break;
                }
                case 3: {
                    RequestFactory.getRequest().refuseQueue(context, RequestFactory.getRequest().getBundle());
                    break;
                }
                case 4: {
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.STREAMING);
                    // Uses the fragment stored by setFragmentAndStart.
                    startAutoStream(context);
                    sendPlayingMessage();
                    break;
                }
                case 5: {
                    startQueueIfNeeded(context);
                    //quit queue
                    break;
                }
                case 6:
                    AcsTracer.getInstance().setLastStatus(AcsTracer.QueueTraceStatus.QUIT_QUEUE);
                    startQueueIfNeeded(context);
                    // Only an explicit Boolean true in obj triggers onQuitQueue; false or any
                    // other object quits without a callback.
                    if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                        sendQuitMessage();
                    }
                    break;
                case 7:
                    // A valid stored token skips the queue: the turn is announced at once with
                    // immediately set to true. An invalid token is dropped and a new join (message
                    // 0) is posted, which then sends no token.
                    boolean enable = RequestFactory.getRequest().checkQueueToken(context, queueToken);
                    AcsTracer.getInstance().recordCheckQueueTime();
                    if (enable) {
                        sendQueueTurn(RequestFactory.getRequest().getBundle(), true);
                    } else {
                        queueToken = null;
                        threadHandler.obtainMessage(0).sendToTarget();
                    }
                    break;
                case 8:
                    try {
                        // Quits with the bundle that is still current, then starts the new bundle
                        // with no fragment.
                        startQueueIfNeeded(AppInitializer.getContext());
                        startQueue(null, (Bundle) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 9:
                    // With no known position, nothing is sent to the listener.
                    if (queueIndex == 0) {
                        return true;
                    }
                    sendQueueIndexMessage();
                    break;
                default:
                    break;
            }

            // Second switch, for the main-thread codes; worker codes fall to its default.
            switch (msg.what) {
                //main
                case 10000:
                    notifyJoinQueue();
                    break;
                case 10001:
                    notifyQueuing();
                    break;
                case 10002:
                    notifyQueueTurn((boolean) msg.obj);
                    break;
                case 10003:
                    notifySwitchQueue((Bundle) msg.obj);
                    break;
                case 10004:
                    notifyPlaying();
                    break;
                case 10005:
                    notifyQuitQueue();
                    break;
                case 10006:
                    notifyFailure(msg.arg1, (String) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions from either switch end up here.
            handleException(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Token from setQueueToken. It is cleared on a package change or a failed check, and sent with
     * the join when present.
     */
    private String queueToken;

    /**
     * Prepares the request bundle with the current fragment, asks the request to auto-stream, then
     * launches. With fastLaunch and no custom player, prepareLaunch also opens AcsPlayerActivity
     * before the launch.
     */
    void startAutoStream(Context context) {
        Bundle bundle = prepareLaunch(fragment, RequestFactory.getRequest().getBundle());
        RequestFactory.getRequest().autoStream(context);
        startStreaming(bundle);
    }

    public void setFragmentAndStart(PlayerFragment fragment) {
        this.fragment = fragment;
        // The fragment must be stored before message 4 is handled, because case 4 reads it through
        // startAutoStream.
        threadHandler.obtainMessage(4, RequestFactory.getRequest().getBundle()).sendToTarget();
    }

    public void refuseQueue() {
        // Drops any pending refuse, so only one is queued.
        threadHandler.removeMessages(3);
        Log2.info("AcsQueue", "============refusedQueue===========");
        threadHandler.obtainMessage(3, RequestFactory.getRequest().getBundle()).sendToTarget();
    }

    public void quitQueue() {
        // Clears the fragment and any pending poll, then posts message 5, which quits without a
        // listener callback.
        fragment = null;
        threadHandler.removeMessages(1);
        Log2.info("AcsQueue", "============quitQueue===========");
        threadHandler.obtainMessage(5).sendToTarget();
    }

    public void pollQueue() {
        // Removing any pending poll first keeps polls from stacking. With no position the poll
        // runs at once; otherwise it is delayed 10,000 ms and the current position is announced
        // now. For example, index 12 gives onQueuing(..., 12) right away and the poll request ten
        // seconds later.
        threadHandler.removeMessages(1);
        Log2.info("AcsQueue", "============polling===========");
        if (queueIndex == 0) {
            threadHandler.sendMessage(threadHandler.obtainMessage(1, RequestFactory.getRequest().getBundle()));
        } else {
            threadHandler.sendMessageDelayed(threadHandler.obtainMessage(1, RequestFactory.getRequest().getBundle()), 10_000);
            sendQueuingMessage();
        }
    }

    /**
     * Drops pending polls, joins and starts so that the newest bundle wins, then lets the worker
     * handle the start as message 8.
     */
    public void startWithBundle(Bundle bundle) {
        threadHandler.removeMessages(1);
        threadHandler.removeMessages(0);
        threadHandler.removeMessages(8);
        threadHandler.obtainMessage(8, bundle).sendToTarget();
    }

    public void startQueue(PlayerFragment fragment, Bundle bundle) {
        Log2.info("AcsQueue", String.format("bundle is %s , current bundle is %s mQueuePkg is %s", bundle.toString(), RequestFactory.getRequest().getBundle().toString(), packageName));
        // A bundle with useQueue set to false skips the queue and launches directly; a missing
        // value counts as true. Otherwise the fragment is stored and switchPackage decides the
        // next step.
        if (!bundle.getBoolean("useQueue", true)) {
            prepareLaunch(fragment, bundle);
            startStreaming(bundle);
            return;
        }
        this.fragment = fragment;
        switchPackage(bundle);
    }

    /**
     * Example with packageName "a": a bundle for "b" while a poll is pending cancels the poll and
     * sends onSwitchQueue instead of restarting. A bundle for "b" with no pending poll resets the
     * token, records "b" and rejoins. A bundle for "a" rejoins and keeps the token. Every rejoin
     * makes the bundle the request bundle first.
     */
    public void switchPackage(Bundle bundle) {
        String pkgName = bundle.getString("pkgName", "");
        if (!pkgName.equals(packageName)) {
            if (!(threadHandler != null && threadHandler.hasMessages(1))) {
                Log2.info("AcsQueue", "switch package normal");
                queueToken = null;
                packageName = pkgName;
            } else {
                Log2.info("AcsQueue", "switch package callbackSwitchPackage");
                threadHandler.removeMessages(1);
                sendSwitchMessage(bundle);
                return;
            }
        }
        RequestFactory.getRequest().putBundle(bundle);
        if (threadHandler == null) {
            Log2.info("AcsQueue", "mThreadHandler is null");
            return;
        }
        // Clearing every pending message and runnable means this join is the only work that runs
        // next.
        threadHandler.removeCallbacksAndMessages(null);
        threadHandler.obtainMessage(0).sendToTarget();
    }

    public void quitQueueWithResult(boolean result) {
        threadHandler.removeMessages(1);
        Log2.info("AcsQueue", "============quitQueue===========");
        // result decides in case 6 whether onQuitQueue is sent.
        threadHandler.obtainMessage(6, result).sendToTarget();
    }

    public void postCheckQueueToken(Bundle bundle) {
        // Case 7 checks the stored queueToken against the current request, not this bundle.
        threadHandler.obtainMessage(7, bundle).sendToTarget();
    }

    public void setQueueToken(String queueToken) {
        this.queueToken = queueToken;
        Log2.info("AcsQueue", "======setQueueToken=====");
    }

    public void sendQueueTurn(Bundle bundle, boolean immediately) {
        // Cancels pending polls and queuing notifications so no position update follows the turn.
        // The flag travels in the bundle to case 2.
        threadHandler.removeMessages(1);
        threadHandler.removeMessages(9);
        bundle.putBoolean("immediately", immediately);
        threadHandler.obtainMessage(2, bundle).sendToTarget();
    }


    private void sendSwitchMessage(Bundle bundle) {
        // Delivered to the listener as onSwitchQueue with the new bundle, on the main thread.
        mainHandler.obtainMessage(10003, bundle).sendToTarget();
    }

    /**
     * Changes the bundle in place and returns it: customize is true only when a fragment with a
     * player exists, and method is set to start. fastLaunch opens AcsPlayerActivity immediately,
     * but only for a launch that is not customized.
     */
    Bundle prepareLaunch(PlayerFragment fragment, Bundle bundle) {
        boolean fastLaunch = bundle.getBoolean("fastLaunch", false);
        boolean customize = fragment != null && fragment.getPlayer() != null;
        bundle.putBoolean("customize", customize);
        bundle.putString("method", "start");
        if (fastLaunch && !customize) {
            Log2.info("AcsQueue", "====fastLaunch====");
            AcsPlayerActivity.start(bundle);
        }
        return bundle;
    }

    public void setListener(CloudAppQueueListener listener) {
        this.listener = listener;
    }

    public void setQueueIndex(int index) {
        Log2.info("AcsQueue", "======setQueueIndex=====" + index);
        // A plain field write that posts no message; later pollQueue calls and case 9 read the
        // value.
        queueIndex = index;
    }
}
