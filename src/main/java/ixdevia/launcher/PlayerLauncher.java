/*
 * Singleton that drives player launches. launch submits a LaunchTask to a cached thread pool, and
 * that task calls back into startFromCache, startConnect, joinImpl or shareConnect. Each of these
 * puts a bundle into the shared request from RequestFactory and asks AcsPlayerService to start
 * with it. That request bundle is the state every path shares: the connect methods overwrite it,
 * while requestHangUp and updateRoomSession read tokens and ids back out of it. cancelLaunch shuts
 * the pool down, and only the next getInstance call builds a new one, so launch must follow a
 * getInstance call after any cancel.
 */
package ixdevia.launcher;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cloudplay.sdk.core.cache.PlayerLicenseCache;
import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.player.AcsPlayerService;
import com.zallevan.client.player.RetryHelper;
import com.zallevan.client.request.HttpRequester;
import com.zallevan.client.request.IRequest;
import com.zallevan.client.request.RequestFactory;
import com.zallevan.client.trace.AcsTracer;
import com.zallevan.client.utils.Utils;
import com.cylara.utils.AppInitializer;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.Logger;
import com.sq.sdk.zennorio.R;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class PlayerLauncher {
    private static volatile PlayerLauncher instance;
    /**
     * This pool is static and shared by every caller. getInstance replaces it once it is shut down
     * or terminated.
     */
    private static ExecutorService executor;
    /**
     * startTime is never set in this class; LaunchTask subtracts it from launchTime for the
     * start-to-launch trace.
     */
    public long startTime;
    public long launchTime;

    /**
     * Only the latest launch is held here, so cancelLaunch can interrupt that one launch and no
     * earlier ones.
     */
    private Future<?> launchFuture;

    public static PlayerLauncher getInstance() {
        if (instance == null) {
            synchronized (PlayerLauncher.class) {
                if (instance == null) {
                    instance = new PlayerLauncher();
                }
            }
        }
        // This check runs on every call, outside the lock. After cancelLaunch's shutdownNow, the
        // next getInstance therefore builds a fresh pool.
        if (executor == null || executor.isTerminated() || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        return instance;
    }

    public void prepareLaunch() {
        AsyncExecutor.getInstance().execute(new PrepareLaunchTask(this));
    }

    /**
     * These dispatch and post methods only wrap their arguments in a task and hand it to
     * AsyncExecutor; nothing is processed on the calling thread.
     */
    public void dispatchDetailJson(JSONObject detailJson) {
        AsyncExecutor.getInstance().execute(new DispatchDetailTask(this, detailJson));
    }

    public void dispatchStateJson(JSONObject json) {
        AsyncExecutor.getInstance().execute(new DispatchStateTask(this, json));
    }

    public void postLaunchJson(JSONObject json) {
        AsyncExecutor.getInstance().execute(new PostLaunchJsonTask(this, json));
    }

    public void postRawMessage(String msg) {
        AsyncExecutor.getInstance().execute(new PostRawMessageTask(this, msg));
    }

    public void postNamedJson(final String type, final JSONObject data) {
        AsyncExecutor.getInstance().execute(new PostNamedJsonTask(this, type, data));
    }

    public Bundle getRequestBundle() {
        return RequestFactory.getRequest().getBundle();
    }

    public IRequest getRequest() {
        return RequestFactory.getRequest();
    }

    /**
     * The member id that the stream allocation answered with becomes the one later requests and
     * traces carry. An empty id keeps the current one.
     */
    public void updateMemberId(String memberId) {
        if (!TextUtils.isEmpty(memberId)) {
            RequestFactory.getRequest().setMemberId(memberId);
        }
    }

    public boolean hasValidBundle() {
        Bundle b = RequestFactory.getRequest().getBundle();
        return Utils.isCustomize(b);
    }

    public void cancelLaunch() {
        Logger.info("PlayerLauncher", " =====cancel==== " + AcsPlayerService.getInstance().getStateCode());
        // shutdownNow interrupts running tasks. A launch interrupted during I/O surfaces as
        // InterruptedIOException, which startConnect and joinImpl log without reporting.
        if (executor != null && !executor.isShutdown()) executor.shutdownNow();
        if (launchFuture != null) launchFuture.cancel(true);
    }

    public void cancelPending() {
        AsyncExecutor.getInstance().execute(new CancelPendingTask(this));
    }

    /**
     * The current request's roomSession, or "" when it has none, overwrites any roomSession the
     * caller put in args before the task starts.
     */
    public void updateRoomSession(Bundle args) {
        Bundle current = this.getRequestBundle();
        String roomSession = current.getString("roomSession", "");
        args.putString("roomSession", roomSession);
        Utils.startTask(args);
    }

    public boolean launch(Bundle args) {
        Logger.info("PlayerLauncher", "[trace] launch begin ");
        Runnable mLaunchTask = new LaunchTask(this, args);
        // executor must already exist, and getInstance creates it. The returned true only means
        // the task was submitted; the launch outcome happens later on the pool thread.
        launchFuture = executor.submit(mLaunchTask);
        return true;
    }

    /**
     * Maps the verify response to a code. It returns 0 when "result" is true. It returns 1 when
     * "result" is false and "type" is 2: the player is stopped and a remote error 5021200 is
     * raised. It returns -1 for an empty response or any other type. For example,
     * {"result":false,"type":2,"msg":""} uses the connect_error text and returns 1.
     */
    private int requestLicenseVerify(Context context, Bundle args, int type) throws Exception {
        int ret = -1;
        Logger.info("PlayerLauncher", "[trace] requestHttpLicenseVerify begin ");
        String resData = RequestFactory.getRequest().getPlayerLicenseVerify(context, args);
        Logger.info("PlayerLauncher", "[trace] getPlayerLicenseVerify resp data = " + resData);
        if (!TextUtils.isEmpty(resData)) {
            Logger.info("PlayerLauncher", " getPlayerLicenseVerify response ok ");
            JSONObject resJson = new JSONObject(resData);
            Logger.info("PlayerLauncher", "getPlayerLicenseVerify result " + resJson.toString());
            if (resJson.optBoolean("result")) {
                Logger.info("PlayerLauncher", " getPlayerLicenseVerify available !!! ");
                ret = 0;
            } else {
                int rtsaType = resJson.optInt("type");
                if (rtsaType == 2) {
                    String res_cause = resJson.optString("msg");
                    if (TextUtils.isEmpty(res_cause)) {
                        res_cause = AppInitializer.getContext().getResources().getString(R.string.connect_error);
                    }
                    Logger.info("PlayerLauncher", " getPlayerLicenseVerify unavailable to show dialog ...");
                    AcsPlayerService.getInstance().stopPlayer();
                    // This sleep blocks the launch thread for 500 ms between stopping the player
                    // and raising the error. If the thread is interrupted, the resulting
                    // InterruptedException reaches startFromCache's catch, which treats the cache
                    // launch as failed.
                    Thread.sleep(500);
                    AcsPlayerService.getInstance().onRemoteError(5021200, res_cause);
                    ret = 1;
                } else {
                    Logger.info("PlayerLauncher", " getPlayerLicenseVerify go autostream !!! ");
                }
            }
        }
        return ret;
    }

    /**
     * Copies the tokens into the cached launch bundle, refreshing them first when required,
     * and stores the updated copy in the license cache.
     */
    private void refreshCachedTokens(Bundle args, Bundle cachedBundle) {
        // In auth-token mode, the request's bundle is refilled from the cached bundle and given
        // the caller's token as originalAccessToken. getAuthToken is then called, and the
        // accessToken and secretKey read back from the request's bundle are copied into the cached
        // bundle. Any exception is only printed, so the cached bundle may keep its old tokens.
        // Without auth-token mode, the caller's tokens are copied in directly.
        if (Utils.isUseAuthToken(args)) {
            try {
                Bundle current = RequestFactory.getRequest().getBundle();
                if (current != null) {
                    current.clear();
                    current.putAll(cachedBundle);
                } else {
                    // With no request bundle, current is the cached bundle itself, so the token
                    // writes below land directly in cachedBundle.
                    current = cachedBundle;
                }
                current.putString("originalAccessToken", args.getString("accessToken"));
                RequestFactory.getRequest().getAuthToken(AppInitializer.getContext());
                cachedBundle.putString("originalAccessToken", args.getString("accessToken"));
                cachedBundle.putString("accessToken", current.getString("accessToken"));
                cachedBundle.putString("secretKey", current.getString("secretKey"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cachedBundle.putString("accessToken", args.getString("accessToken"));
            cachedBundle.putString("secretKey", args.getString("secretKey"));
        }
        // The cache receives a separate copy, so the trace fields that startFromCache puts on
        // cachedBundle afterwards are not written into the saved object.
        Bundle copy = new Bundle();
        copy.putAll(cachedBundle);
        PlayerLicenseCache.getInstance().save(args, copy);
    }


    /**
     * Returns true when the verify code is not -1. A code of 0 also needs onBundleStarted to
     * succeed. A code of 1 returns true without starting, because the error is already raised, and
     * this keeps LaunchTask from connecting afresh. A false result comes from a failed license
     * check, a missing cached bundle, a code of -1, a failed start or any exception, and it sends
     * LaunchTask to startConnect.
     */
    final boolean startFromCache(Context context, Bundle args) {
        boolean ret_data = false;
        boolean isLaunchFromCacheSuccess = false;
        try {
            long ts = System.currentTimeMillis();
            String pkgName = args.getString("pkgName");
            String userPhoneId = args.getString("userPhoneId");
            // An empty userPhoneId falls back to userId, and that same key is used for both the
            // license check and the bundle lookup.
            if (TextUtils.isEmpty(userPhoneId)) {
                userPhoneId = args.getString("userId");
            }
            Logger.info("PlayerLauncher", "startImplFromCache userPhoneId = " + userPhoneId);
            boolean flag = PlayerLicenseCache.getInstance().checkLicense(pkgName, userPhoneId);
            Logger.info("PlayerLauncher", "PlayerLicenseCache isExist = " + flag);
            if (flag) {
                Bundle cachedBundle = PlayerLicenseCache.getInstance().getCachedBundle(userPhoneId);
                ret_data = cachedBundle != null;
                if (ret_data) {// repack for launch
                    refreshCachedTokens(args, cachedBundle);
                    //repack params
                    cachedBundle.putString("traceCode", args.getString("traceCode"));
                    cachedBundle.putString("traceId", args.getString("traceId"));
                    cachedBundle.putString("clientGroupCode", args.getString("clientGroupCode"));// 替换trace info

                    try {
                        int ret_code = requestLicenseVerify(context, cachedBundle, 0);
                        Logger.warn("PlayerLauncher", "requestHttpLicenseVerify resp code  " + ret_code);
                        isLaunchFromCacheSuccess = ret_code != -1;
                        if (isLaunchFromCacheSuccess && ret_code == 0) {
                            Logger.warn("PlayerLauncher", "callSuperLaunch " + cachedBundle.keySet());
                            isLaunchFromCacheSuccess = AcsPlayerService.getInstance().onBundleStarted(cachedBundle);
                            Logger.info("PlayerLauncher", "===> getPlayerLicenseVerify callSuperLaunch result = " + isLaunchFromCacheSuccess);
                            if (isLaunchFromCacheSuccess) {
                                // Only a bundle that actually started becomes the request's
                                // bundle, which later calls such as requestHangUp read.
                                RequestFactory.getRequest().putBundle(cachedBundle);
                            } //成功了

                        }
                        long endTs = System.currentTimeMillis();
                        Logger.info("PlayerLauncher", String.format("[trace] For Cache endConnect is %s , cost is %s ", endTs, (endTs - ts)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        isLaunchFromCacheSuccess = false;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLaunchFromCacheSuccess;
    }

    /**
     * Copies pkgName into "pkgs" and makes args the request's bundle. useQueue defaults to true.
     * When it is false, restoreBundle and start run before onBundleStarted. The method returns
     * onBundleStarted's result, or false after any exception.
     */
    final boolean startConnect(Context context, Bundle args) {
        try {
            String pkgs = args.getString("pkgName");
            args.putString("pkgs", pkgs);
            RequestFactory.getRequest().putBundle(args);
            boolean useQueue = args.getBoolean("useQueue", true);
            if (!useQueue) {
                RequestFactory.restoreBundle(context);
                RequestFactory.getRequest().start(context);
            }
            long ts = System.currentTimeMillis();
            Logger.info("PlayerLauncher", " startConnect  begin = " + ts);
            boolean ret = AcsPlayerService.getInstance().onBundleStarted(RequestFactory.getRequest().getBundle());
            long endTs = System.currentTimeMillis();
            Logger.info("PlayerLauncher", String.format("endConnect is %s ,  retry count %s ，cost is %s ", endTs, RetryHelper.getInstance().getRetryCount(), (endTs - ts)));
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            // This is treated as the result of cancelLaunch interrupting the thread, so it is only
            // logged; every other exception goes to handleException.
            if (e instanceof InterruptedIOException) {
                Logger.info("PlayerLauncher", "shutdown ，no handle ");
            } else {
                AcsPlayerService.getInstance().handleException(e);
            }
            return false;
        }
    }

    /**
     * Defaults an empty "pkgs" to "qcom.android". Unlike startConnect, it always runs
     * restoreBundle and join, and it does so after the bundle is in the request, then starts the
     * player with the request's bundle.
     */
    boolean joinImpl(Context context, Bundle bundle) {
        try {
            String pkgs = bundle.getString("pkgs");
            if (TextUtils.isEmpty(pkgs)) {
                pkgs = "qcom.android";
                bundle.putString("pkgs", pkgs);
            }
            Logger.info("PlayerLauncher", "joinImpl " + bundle.keySet());
            RequestFactory.getRequest().putBundle(bundle);
            //恢复
            RequestFactory.restoreBundle(context);
            RequestFactory.getRequest().join(context);
            long ts = System.currentTimeMillis();
            Logger.info("PlayerLauncher", " joinConnect  begin = " + ts);
            boolean ret = AcsPlayerService.getInstance().onBundleStarted(RequestFactory.getRequest().getBundle());
            long endTs = System.currentTimeMillis();
            Logger.info("PlayerLauncher", String.format("joinConnect is %s ,  retry count %s ，cost is %s ", endTs, RetryHelper.getInstance().getRetryCount(), (endTs - ts)));
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedIOException) {
                Logger.info("PlayerLauncher", "shutdown ，no handle ");
            } else {
                //上报错误
                AcsPlayerService.getInstance().handleException(e);
            }
            return false;
        }
    }

    /**
     * "pkgs" is forced to "android" and overwrites the caller's value. Unlike startConnect and
     * joinImpl, every exception here, including InterruptedIOException, goes to handleException.
     */
    final boolean shareConnect(Context context, Bundle bundle) {
        try {
            bundle.putString("pkgs", "android");
            RequestFactory.getRequest().putBundle(bundle);
            RequestFactory.getRequest().openSharedDevice(context, bundle);
            long ts = System.currentTimeMillis();
            Logger.info("PlayerLauncher", " shareConnect  begin = " + ts);
            boolean ret = AcsPlayerService.getInstance().onBundleStarted(RequestFactory.getRequest().getBundle());
            long endTs = System.currentTimeMillis();
            Logger.info("PlayerLauncher", String.format("shareConnect is %s ,  retry count %s ，cost is %s ", endTs, RetryHelper.getInstance().getRetryCount(), (endTs - ts)));
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            //上报错误
            AcsPlayerService.getInstance().handleException(e);
            return false;
        }
    }

    public void requestHangUp(int sec, int type, IRequestListener listener) {
        Bundle hangUpArgs = new Bundle();
        // The request must already hold a bundle, normally the one a connect path put there. The
        // tokens and ids sent are copied from it into a fresh bundle.
        Bundle serverBundle = RequestFactory.getRequest().getBundle();

        hangUpArgs.putString("accessToken", serverBundle.getString("accessToken"));
        hangUpArgs.putString("secretKey", serverBundle.getString("secretKey"));

        String pkgName = serverBundle.getString("pkgName");
        // An empty name or "android" is sent as "qcom.android"; for example, pkgName "android"
        // goes out with pkg "qcom.android".
        if (TextUtils.isEmpty(pkgName) || "android".equals(pkgName)) { //强制
            pkgName = "qcom.android";
        }
        hangUpArgs.putString("pkg", pkgName);

        String userPhoneId = serverBundle.getString("userPhoneId");
        String userId = serverBundle.getString("userId");
        // As in startFromCache, an empty userPhoneId falls back to userId.
        hangUpArgs.putString("userPhoneId", !TextUtils.isEmpty(userPhoneId) ? userPhoneId : userId);
        hangUpArgs.putString("userId", serverBundle.getString("userId"));
        // The seconds value is sent as a decimal string (300 becomes "300") and recorded in the
        // tracer before the request is made.
        hangUpArgs.putString("hangUpTime", String.valueOf(sec));
        AcsTracer.getInstance().setHangUpTime(sec);

        // AfkTimeListener passes the outcome on to listener, which may be null, and records
        // success or failure in the tracer.
        HttpRequester.requestSetAfkTime(hangUpArgs, new AfkTimeListener(this, listener));
    }
}
