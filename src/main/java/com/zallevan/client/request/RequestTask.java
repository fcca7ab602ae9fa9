/*
 * Runs one reflective call to a request method on a background thread and reports the outcome to
 * an IRequestListener on the main thread. doInBackground invokes the named IRequestV2 method on
 * the object from RequestFactory. A retry happens when the response's data is empty or "null", or
 * the call throws, and loopCount is neither -1 nor above maxLoopCount. The task then sleeps
 * onceWait milliseconds, starts a fresh task through HttpRequester.startRequest with the count
 * raised by one, and returns null so it stays silent itself. Otherwise a result goes to
 * onPostExecute, and an error JSON goes through publishProgress to onProgressUpdate.
 */
package com.zallevan.client.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.zallevan.client.api.IRequestListener;
import com.zallevan.client.exception.AcsPlayerException;
import com.zallevan.client.trace.ApiExceptionReporter;
import com.cylara.utils.Log2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

class RequestTask extends AsyncTask<Object, Object, String> {

    /**
     * These fields are passed unchanged to the next task on a retry, except loopCount, which that
     * task receives incremented.
     */
    final String methodName;
    final int loopCount;
    final int maxLoopCount;
    final Context context;
    final long onceWait;
    final IRequestListener listener;
    final Bundle bundle;

    RequestTask(
        String method,
        int loopCount,
        int maxCount,
        long onceWait,
        Context context,
        Bundle bundle,
        IRequestListener requestListener) {

        this.methodName = method;
        this.loopCount = loopCount;
        this.maxLoopCount = maxCount;
        this.onceWait = onceWait;
        this.context = context;
        this.bundle = bundle;
        this.listener = requestListener;
    }


    /**
     * Serves as the error channel. publishProgress puts the listener in slot 0 and the error JSON
     * text in slot 1, and only slot 1 is read here.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if (this.listener != null) {
            this.listener.onError((String) values[1]);
        }
    }

    /**
     * An empty result also covers the null returned after a retry was scheduled or an error was
     * published, so in those cases the listener hears nothing from this task.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (TextUtils.isEmpty(result)) {
            Log2.info("HttpRequester", "onPostExecute result is null");
            return;
        }

        Log2.info(
            "HttpRequester", String.format("method is %s request" + " result is %s", this.methodName, result));

        if (this.listener == null) {
            Log2.info("HttpRequester", "onPostExecute requestListener is null");
            return;
        }
        this.listener.onSuccess(result);
    }

    @Override
    protected String doInBackground(Object... voids) {
        // Any failure in this block, such as a name with no public (Context, Bundle) method, a
        // request method that throws, or a response that is not JSON, goes to the catch below.
        try {
            // Invokes the IRequestV2 method named by methodName on the current request
            final Method requestMethod =
                IRequestV2.class.getMethod(methodName, Context.class, Bundle.class);

            Log2.info(
                "HttpRequester",
                String.format(
                    "execute method is %s" + "  loopCount is %s maxLoopCount is %s "
                        + " onceWait  is %s",
                    requestMethod.getName(), this.loopCount, maxLoopCount, onceWait));
            // The return value is cast to String, so each method reached this way must return a
            // String or null.
            String res = (String) requestMethod.invoke(RequestFactory.getRequest(), this.context, bundle);
            if (!TextUtils.isEmpty(res)) {
                JSONObject json = new JSONObject(res);
                String data = json.optString("data");
                // Both an empty data field and the text "null" count as no result yet.
                if (TextUtils.isEmpty(data)
                    || "null".equals(data)) { // 未获取到result，进行循环调用
                    // With loopCount 3 and maxLoopCount 3, one more task is started with 4. That
                    // task fails the 4 <= 3 test and returns its response as it is, so onSuccess
                    // receives it even when data is empty.
                    if (-1 != loopCount && loopCount <= maxLoopCount) {

                        int startCount = loopCount + 1;
                        // The sleep runs on this background thread before the next task is
                        // created, so attempts are spaced by onceWait plus the request time.
                        Thread.sleep(onceWait);
                        Log2.info(
                            "HttpRequester",
                            String.format(
                                "method  %s " + "loop start count is %s maxCount is %s",
                                methodName,
                                startCount,
                                maxLoopCount));

                        HttpRequester.startRequest(
                            this.context,
                            methodName,
                            this.bundle,
                            this.listener,
                            startCount,
                            maxLoopCount,
                            onceWait);
                        return null;
                    }
                }
            }
            // A null or empty response reaches onPostExecute and is dropped there without a
            // callback.
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are retried under the same count rule as empty data.
            if (-1 != loopCount && loopCount <= maxLoopCount) {
                int startCount = loopCount + 1;
                try {
                    Thread.sleep(onceWait);
                } catch (Exception ie) {
                    ie.printStackTrace();
                }
                Log2.info(
                    "HttpRequester",
                    String.format(
                        " Exception method  %s "
                            + "loop start count is %s maxCount is %s",
                        methodName,
                        startCount,
                        maxLoopCount));

                HttpRequester.startRequest(
                    this.context,
                    this.methodName,
                    this.bundle,
                    this.listener,
                    startCount,
                    this.maxLoopCount,
                    this.onceWait);
                return null;
            }

            // From here retries are exhausted or disabled, and a JSON with code and message is
            // built for onError.
            JSONObject json = new JSONObject();
            try {
                // An InvocationTargetException means the request method itself threw, and its
                // target holds that exception. If it is an AcsPlayerException, non-empty origin
                // data becomes the whole JSON; otherwise its code and message are used. Any other
                // throwable gets code -1.
                if (e instanceof InvocationTargetException) {
                    Throwable ee = ((InvocationTargetException) e).getTargetException();
                    if (ee instanceof AcsPlayerException) {
                        String messageJson = ((AcsPlayerException) ee).getOriginData();
                        if (TextUtils.isEmpty(messageJson)) {
                            json.putOpt("code", ((AcsPlayerException) ee).getCode());
                            json.putOpt("message", e.getCause().getMessage());
                        } else {
                            json = new JSONObject(messageJson);
                        }

                    } else {
                        json.putOpt("code", -1);
                        json.putOpt("message", ee.getMessage());
                    }
                    // Only exceptions thrown by the request method are sent to
                    // ApiExceptionReporter, with the code and message read back from the JSON.
                    ApiExceptionReporter.getInstance().reportException(bundle, json.optInt("code"),json.optString("message"),methodName);
                } else {
                    // For other exceptions the method returns null here, so no callback fires. If
                    // building this JSON throws first, the catch below lets execution fall through
                    // to publishProgress instead.
                    json.putOpt("code", -1);
                    json.putOpt("message", e.getCause().getMessage());
                    return null;
                }
            } catch (Exception je) {
                je.printStackTrace();
            }

            // onProgressUpdate receives these two values on the main thread and passes the JSON
            // text to onError.
            publishProgress(this.listener, json.toString());
        }
        return null;
    }
}
