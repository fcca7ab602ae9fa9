package rendavik.cs.com.rendavik.cloudphone;

import static com.sq.sdk.zennorio.ui.CloudPlayerActivityTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.sq.sdk.zennorio.CloudSdk;
import com.sq.sdk.zennorio.StartConfig;
import com.zallevan.client.api.CloudAppClientTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import rendavik.cs.com.rendavik.cloudphone.model.CpSdkApiModel;
import stub.CloudApi;

/** The page's cloud-phone calls through the host's model of the SDK. */
@RunWith(RobolectricTestRunner.class)
public class CpSdkApiModelTest {

    /** The page's refresh of a phone's screenshot over the SDK channel; its answer, "code json". */
    private static String refresh() throws InterruptedException {
        return answer(l -> CpSdkApiModel.notifyScreenshot("phone-shot", "token-u-shot", "secret-u-shot", "u-shot", "", l));
    }

    @Test
    public void eachScreenshotRefreshOfThePageIsAnswered() throws Exception {
        CloudApi.start();
        CloudApi.reset(1, 0);
        Application app = RuntimeEnvironment.getApplication();
        CpSdkApiModel.init(app);
        Bundle user = CloudAppClientTest.user("u-shot", "phone-shot");
        assertTrue(answer(l -> CloudSdk.getInstance().requestDeviceDistribute(user, l)).startsWith("200 "));

        String answer = refresh();
        assertTrue(answer, answer.startsWith("200 "));
        JSONObject data = new JSONObject(answer.substring(4)).getJSONObject("data");
        assertEquals("phone-shot", data.getString("deviceId"));
        assertTrue(new File(data.getString("path")).isFile());
        // before any start, a second refresh connects the open channel anew
        answer = refresh();
        assertTrue(answer, answer.startsWith("200 "));

        // the page starts the phone, which closes the screenshot channel; a refresh a second later opens it anew
        CloudSdk.getInstance().start(app, new StartConfig.Builder("token-u-shot", "secret-u-shot", "com.game.shot")
                .setUserId("u-shot").setUserPhoneId("phone-shot").create());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer = refresh();
        assertTrue(answer, answer.startsWith("200 "));
        // a second later, with the channel open, the next refresh asks the phone for its screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        answer = refresh();
        assertTrue(answer, answer.startsWith("200 "));

        // a refresh with a callback URL goes through the server and is answered with that URL
        answer = answer(l -> CpSdkApiModel.notifyScreenshot("phone-shot", "token-u-shot", "secret-u-shot", "u-shot", "http://site.example/shots/shot.png", l));
        assertEquals(answer, "http://site.example/shots/shot.png", new JSONObject(answer.substring(4)).getJSONObject("data").getString("path"));
    }
}
