/*
 * Tracks retry state for cloud playback errors as one process-wide instance. markErrorCode records
 * each error and keeps the first code of a round in lastErrorCode. retryWithDelay picks a delay of
 * 500 ms or 3000 ms from that code and hands it to startRetry, which counts the attempt, reports
 * it to BehaviorTracer and asks AcsPlayerService to retry. Only one retry runs at a time: once
 * startRetry sets the retrying flag, later calls return early until reset or setRetrying(false)
 * clears it. canRetry allows five attempts per round, and updateLastRetryCode starts a new round.
 */
package com.zallevan.client.player;

import com.zallevan.client.api.CloudAppConst;
import com.zallevan.client.trace.BehaviorTracer;
import com.cylara.utils.Log2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import ixdevia.launcher.PlayerLauncher;

/**
 * 云端状态重试代理类
 **/
public class RetryHelper {
    /**
     * Volatile so that threads outside the lock in getInstance see a fully built instance under
     * double-checked locking.
     */
    private static volatile RetryHelper instance = null;
    private AtomicInteger retryCount = new AtomicInteger(0);

    /**
     * Set by startRetry after the retry request is sent; while it is true, further startRetry
     * calls do nothing.
     */
    private AtomicBoolean retrying = new AtomicBoolean(false);

    private String errorMessage;

    private int errorCode;

    /**
     * Starts at 0 rather than -1, so markErrorCode records nothing until reset has run once.
     */
    private int lastErrorCode;

    private RetryHelper() {

    }

    public static RetryHelper getInstance() {

        if (instance == null) {
            synchronized (RetryHelper.class) {
                if (instance == null) {
                    instance = new RetryHelper();
                }
            }
        }
        return instance;
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public boolean isRetrying() {
        boolean result = retrying.get();
        Log2.info("RetryHelper", "=======isRetrying======" + result);
        return result;
    }

    /**
     * 重置数据
     */
    public synchronized void reset() {
        Log2.info("RetryHelper", " ====reset==== ");
        // -1 marks "no error yet this round", which lets markErrorCode take the next nonzero code
        // it sees.
        lastErrorCode = -1;
        retryCount.set(0);
        setRetrying(false);
    }

    /**
     * 延迟重试
     */
    public synchronized void retryWithDelay() {
        RetryHelper retryHelper = RetryHelper.getInstance();
        int errorCode = lastErrorCode;
        // For example, a last code of 6660 gives a 500 ms delay, while any unlisted code,
        // including -1 right after reset, gives 3000 ms.
        long delay = 3000L;
        if (errorCode == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_TOKEN || errorCode == 6660 || errorCode == 6670 || errorCode == 6661
                || errorCode == 6680 || errorCode == CloudAppConst.CLOUD_APP_RET_CODE_INVALID_CONNECTION || errorCode == CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY) {
            delay = 500L;
        }

        retryHelper.startRetry(lastErrorCode, delay);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 是否能够重试
     */
    public boolean canRetry() {
        Log2.info("RetryHelper", String.format("retry count is %s ", retryCount.get()));
        // Counts 0 to 4 pass; after the fifth startRetry the count is 5 and this is false.
        boolean canRetry = getRetryCount() < 5;
        return canRetry && (canRetry || isRetrying());
    }

    /**
     * 当前错误码是否可以重试
     */
    public boolean isRetryErrorCode(int errorCode) {
        // Boxed values are compared with equals, so any Integer with a listed value matches.
        return retryErrorCodes.contains(errorCode);
    }

    /**
     * 同一时间只允许一个重试操作
     */
    public synchronized void startRetry(int errCode, long delay) {
        if (isRetrying()) {
            Log2.info("RetryHelper", String.format("retrying  last retry errCode is %s and current retry errCode is %s", lastErrorCode, errCode));
            //正在重试中不再执行其它操作
            return;
        }

        //重试次数增1
        int count = retryCount.get() + 1;

        Log2.info("RetryHelper", String.format("retrying  last retry errCode is %s and current retry errCode is %s count is %s", lastErrorCode, errCode, count));

        // The count is raised before the request, so the first attempt is reported to the tracer
        // as 1.
        retryCount.set(count);
        lastErrorCode = errCode;

        //上报重试轨迹
        BehaviorTracer.getInstance().uploadBehavior(PlayerLauncher.getInstance().getRequestBundle(), "retry " + errCode, String.valueOf(retryCount.get()));

        AcsPlayerService.getInstance().requestRetry(errCode, delay);

        setRetrying(true);
    }

    void markErrorCode(int errCode, String errMessage) {
        errorCode = errCode;
        errorMessage = errMessage;

        Log2.info("RetryHelper", " markErrorCode " + errCode);

        // For example, after reset, an error 1014 is stored as lastErrorCode, and a later error
        // 6660 only updates errorCode and errorMessage.
        if (-1 == lastErrorCode
                && -1 != errCode) {
            Log2.info("RetryHelper", "markErrorCode errCode is " + errCode);
            //每轮重试中的首次错误码标记为当前轮重试的首个报错
            lastErrorCode = errCode;
            return;
        }

        Log2.info("RetryHelper", "mLastRetryCode errCode is " + lastErrorCode + " current is " + errCode + " no handle");
    }

    /**
     * 设置当前重试状态
     */
    void setRetrying(boolean state) {
        Log2.info("RetryHelper", " ===setRetryState=== " + state);
        retrying.set(state);
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * 更新最新的错误码
     */
    public void updateLastRetryCode(int errCode) {
        Log2.info("RetryHelper", " updateLastRetryCode " + errCode);
        //标记为新的一轮重试
        retryCount.set(0);
        // Unlike reset, this leaves the retrying flag alone and stores a real code, so
        // markErrorCode ignores new errors until reset runs.
        lastErrorCode = errCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    //可重试的错误码
    private static final List<Integer> retryErrorCodes = new ArrayList<Integer>() {
        {
            // Filled once at class load through an anonymous ArrayList subclass; isRetryErrorCode
            // is the only reader here.
            add(CloudAppConst.CLOUD_APP_RET_CODE_DROP_LINE);
            add(CloudAppConst.CLOUD_APP_RET_CODE_HEARTBEAT_TIMEOUT);
            add(CloudAppConst.CLOUD_APP_RET_CODE_INVALID_CONNECTION);
            add(CloudAppConst.CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY);
            add(CloudAppConst.CLOUD_APP_RET_CODE_VIDEO_CONNECT_FAIL);
            add(2);
            add(-995);
            add(-994);
            add(60110014);
            add(1014);
            add(6660);
            add(6670);
            add(6661);
            add(6680);
        }
    };
}
