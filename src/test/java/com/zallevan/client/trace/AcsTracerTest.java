/*
 * Runs one AcsTracer session: a start, a playing mark, then an end with code 5021008 and "user
 * exit". It then checks that a strm_session_stats report reaches CloudApi's TRACES list. The
 * report must carry the bundle's package and trace code and that result code, with success true
 * and exception false, so this exit counts as a normal end. The upload is asynchronous, so the
 * test polls TRACES.
 */
package com.zallevan.client.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.request.RequestFactory;
import com.cylara.utils.AppInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.CloudApi;

@RunWith(RobolectricTestRunner.class)
public class AcsTracerTest {

    @Test
    public void sessionStatsReachTheTraceServerWithoutAnExceptionForAUserExit() throws Exception {
        CloudApi.start();
        // TRACES is a static list shared with other tests, so it is cleared and only this
        // session's reports are searched.
        CloudApi.TRACES.clear();
        CloudAppClient.init(RuntimeEnvironment.getApplication(), null);
        AppInitializer.init(RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        bundle.putString("userId", "user-1");
        bundle.putString("userPhoneId", "phone-1");
        bundle.putString("pkgName", "com.demo.game");
        bundle.putString("traceCode", "trace-1");
        RequestFactory.getRequest().putBundle(bundle);

        AcsTracer.getInstance().startTrace(bundle);
        AcsTracer.getInstance().recordPlaying();
        AcsTracer.getInstance().endTrace(5021008, "user exit");

        JSONObject report = null;
        // Polls at most 400 times with 50 ms sleeps, about 20 seconds; on a timeout the assertion
        // message below prints every recorded trace.
        for (int i = 0; i < 400 && report == null; i++) {
            for (JSONObject trace : CloudApi.TRACES) {
                // Traces of other types can be in the list as well; only the body of the stats
                // report is kept.
                if ("strm_session_stats".equals(trace.getJSONObject("body").optString("type"))) {
                    report = trace.getJSONObject("body");
                }
            }
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(CloudApi.TRACES), report != null);
        assertEquals("com.demo.game", report.getString("pkg"));
        assertEquals("trace-1", report.getString("traceCode"));
        assertEquals(5021008, report.getInt("result_code"));
        assertEquals(false, report.getBoolean("exception"));
        assertTrue(report.getBoolean("success"));
    }
}
