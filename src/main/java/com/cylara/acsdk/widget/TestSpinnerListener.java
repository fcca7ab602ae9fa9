/*
 * Maps spinner positions 1 to 8 to one-shot test actions on the player, the extension channel and
 * the owning SettingsFragment. Position 0 and any other value do nothing. Position 7 moves file
 * submission onto AsyncExecutor, while position 8 sends the same JSON directly on the calling
 * thread.
 */
package com.cylara.acsdk.widget;

import android.view.View;
import android.widget.AdapterView;

import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.utils.AsyncExecutor;
import com.cylara.utils.StringCodec;

import org.json.JSONObject;

import ixdevia.ixdevia.control.extend.ExtendHandler;

class TestSpinnerListener implements AdapterView.OnItemSelectedListener {
    final SettingsFragment owner;

    TestSpinnerListener(SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 has no action, so the selection a spinner reports when it is first laid out
        // triggers nothing.
        if (position == 1) {
            owner.toggleTransferAdmin(view.getContext());
        } else if (position == 2) {
            // Positions 2 and 3 differ only in the array sent: two elements {0, 1} versus the
            // single element {0}.
            int[] values = new int[]{
                    0, 1
            };
            ExtendHandler.sendIntArray(values);
        } else if (position == 3) {
            int[] values = new int[]{
                    0
            };
            ExtendHandler.sendIntArray(values);
        } else if (position == 4) {
            PlayerFeature.getInstance().kickOut(new int[]{0, 1});
        } else if (position == 5) {
            owner.sendClipboardTest();
        } else if (position == 6) {
            // The random 5-character suffix makes repeated custom messages distinguishable.
            ExtendHandler.sendSdkMessage("!efgh自定义消息测试" + StringCodec.randomString(5));
        } else if (position == 7) {
            // File submission runs on the executor instead of the UI thread that delivers spinner
            // selections.
            AsyncExecutor.getExecutor().execute(() -> {
                String json = "{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}";
                loadTestLibrary(json);
            });
        } else if (position == 8) {
            // Parse or send failures are swallowed, so a selection never throws back into the
            // spinner.
            try {
                String json = "{\"action\":\"privateUserData\",\"userId\":\"user-001\",\"filename\":\"libapptest.so\"}";
                JSONObject jobj = new JSONObject(json);
                PlayerFeature.getInstance().sendJsonInfo(jobj);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Submits a fixed file path with the JSON descriptor; the leading 2 and trailing 100 are
     * passed through to submitFile unchanged.
     */
    private static void loadTestLibrary(String json) {
        String filePath = "/sdcard/Download/libapptest.so";
        PlayerFeature.getInstance().submitFile(2, filePath, json, 100);
    }
}
