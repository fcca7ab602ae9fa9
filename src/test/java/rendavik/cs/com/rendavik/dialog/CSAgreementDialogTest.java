/*
 * Shows CSAgreementDialog over a bare activity and asks its WebViewClient about several links. An
 * https link on the agreement host stays in the dialog (false, no intent). A plain-http link to
 * that same host, an https link to another host and a tel: link are each handed out as an
 * ACTION_VIEW intent carrying the exact URL. The back key is consumed without closing the dialog.
 */
package rendavik.cs.com.rendavik.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rendavik.cs.com.rendavik.R;

/** The agreement dialog's link routing and its back key. */
@RunWith(RobolectricTestRunner.class)
public class CSAgreementDialogTest {

    @Test
    public void onlyHttpsLinksOfTheAgreementHostStayInTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CSAgreementDialog dialog = new CSAgreementDialog(activity);
        dialog.show();
        android.webkit.WebView view = (android.webkit.WebView) ((WebView) dialog.findViewById(R.id.webview)).getView();
        WebViewClient client = shadowOf(view).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(view, "https://portal.example/tg/privacy.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // getNextStartedActivity pops one intent per call, so each link must start exactly one. A
        // link that started nothing would give null and fail on getAction.
        for (String out : new String[]{"http://portal.example/tg/privacy.html", "https://www.agreement.example/tg/110564.html", "tel:10086"}) {
            assertTrue(out, client.shouldOverrideUrlLoading(view, out));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(out, intent.getDataString());
        }
        // onKeyDown returns true for back, and the dialog still showing afterwards proves the key
        // was swallowed rather than dismissing it.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
    }
}
