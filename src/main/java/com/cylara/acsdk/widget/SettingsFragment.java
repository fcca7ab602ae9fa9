/*
 * Settings panel for the player: switches and buttons in fragment_settings are wired to player
 * features once the view exists. The audio and video switches edit a shared track bitmask, read
 * from PlayerConfig and written through PlayerFeature. The soft-input button needs setPlayer to
 * have been called first. TestSpinnerListener calls back into sendClipboardTest and
 * toggleTransferAdmin.
 */
package com.cylara.acsdk.widget;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.acsdk.core.AcsCore;
import com.cylara.utils.StringCodec;
import com.sq.sdk.zennorio.R;

import org.json.JSONObject;

import ixdevia.ixdevia.control.extend.ExtendHandler;

public final class SettingsFragment extends Fragment {
    /**
     * Starts at 1, so the first aspect click passes 2 to setFrameAspect.
     */
    private int testStep = 1;
    /**
     * Last value sent to transferAdmin; it starts false, so the first toggle sends true.
     */
    private boolean mTransferAdmin;
    private PlayerFragment mPlayerFragment;

    private static void onCodecToggled(CompoundButton button, boolean checked) {
    }

    /**
     * The mask is re-read on each toggle and only bit value 1 changes, so other bits survive; e.g.
     * mask 2 becomes 3 when checked, and 3 goes back to 2 when unchecked.
     */
    private static void onAudioToggled(CompoundButton button, boolean checked) {
        int flag = PlayerConfig.getPlayTracks();
        if (checked) {
            PlayerFeature.getInstance().setPlayTracks(flag | 1);
        } else {
            PlayerFeature.getInstance().setPlayTracks(flag & ~1);
        }
    }

    /**
     * Same pattern with bit value 2; e.g. mask 3 unchecked gives 1, and 1 checked gives 3.
     */
    private static void onVideoToggled(CompoundButton button, boolean checked) {
        int flag = PlayerConfig.getPlayTracks();
        if (checked) {
            PlayerFeature.getInstance().setPlayTracks(flag | 2);
        } else {
            PlayerFeature.getInstance().setPlayTracks(flag & ~2);
        }
    }

    /**
     * Hides rather than removes the fragment, so its view and switch states stay in place for the
     * next time it is shown.
     */
    private void hidePanel(View view) {
        getFragmentManager()
            .beginTransaction()
            .hide(this)
            .commit();
    }

    private static void onMultiTaskClicked(View view) {
        AcsInputEx.sendKeyToBoth(KeyEvent.KEYCODE_APP_SWITCH);
    }

    /**
     * Cycles the aspect mode: clicks pass 2, 3 and 4 to setFrameAspect. The fifth click (testStep
     * 5) calls setFrameAspectFromMediaInfo(14, 9) and resets to 0. From then on the cycle is 1, 2,
     * 3, 4, then media info again.
     */
    private void onFrameAspectClicked(View view) {
        ++testStep;
        if (testStep > 4) {
            ExtendHandler.setFrameAspectFromMediaInfo(14, 9);
            testStep = 0;
        } else {
            ExtendHandler.setFrameAspect(testStep);
        }
    }

    /**
     * Does nothing until setPlayer has supplied a PlayerFragment.
     */
    private void onSoftInputClicked(View view) {
        if (mPlayerFragment != null)
            mPlayerFragment.triggerSoftInput();
    }

    /**
     * The reference is kept for the fragment's lifetime and may be set to null to disable the
     * soft-input button.
     */
    public void setPlayer(PlayerFragment playerFragment) {
        mPlayerFragment = playerFragment;
    }

    // 给控件绑定对应事件处理函数, 参数 view 为当前 fragment 的 root view
    private void bindListeners(View view) {
        // Each id must exist in fragment_settings; otherwise findViewById returns null and the
        // call throws here.
        view.findViewById(R.id.btnTest).setOnClickListener(this::onSoftInputClicked);
        view.findViewById(R.id.btnFrameAspect).setOnClickListener(this::onFrameAspectClicked);
        view.findViewById(R.id.btnMultiTask).setOnClickListener(SettingsFragment::onMultiTaskClicked);
        final Spinner spinnerTest = view.findViewById(R.id.spinnerTest);
        // The spinner listener keeps a reference to this fragment so it can call its
        // package-private test helpers.
        spinnerTest.setOnItemSelectedListener(new TestSpinnerListener(this));
        view.findViewById(R.id.layout_settings_panel).setOnClickListener(this::hidePanel);
        ((Switch) view.findViewById(R.id.swCodec)).setOnCheckedChangeListener(SettingsFragment::onCodecToggled);
        ((Switch) view.findViewById(R.id.swAudio)).setOnCheckedChangeListener(SettingsFragment::onAudioToggled);
        ((Switch) view.findViewById(R.id.swVideo)).setOnCheckedChangeListener(SettingsFragment::onVideoToggled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are bound before the switches are set below. A setChecked call that changes a
        // switch state therefore also runs onAudioToggled or onVideoToggled, which calls
        // setPlayTracks.
        bindListeners(view);
        // 评估通过设置Fragment的 setRetainInstance(true) 来保证当前fragment不会被重建
        setRetainInstance(true);

        // 根据当前状态来显示Switch的开关状态, setChecked(true)则表示开启开关
        int flag = PlayerConfig.getPlayTracks();
        ((Switch) view.findViewById(R.id.swAudio)).setChecked(AcsCore.isFlag1Set(flag));
        ((Switch) view.findViewById(R.id.swVideo)).setChecked(AcsCore.isFlag2Set(flag));
    }

    /**
     * The part is fixed to "1/1", so the text goes as a single piece. A random 5-character suffix
     * makes each message differ. Any JSON or send failure is swallowed, so the spinner callback
     * never throws.
     */
    void sendClipboardTest() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "onRemoteClipChanged");
            json.put("part", "1/1");
            json.put("message", "!efgh剪切板测试文本" + StringCodec.randomString(5));
            ExtendHandler.sendExtraMessage(json);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a slot marked admin can flip the flag. Each call inverts mTransferAdmin and sends the
     * new value, and the toast uses the application context so it does not hold the caller's
     * context.
     */
    void toggleTransferAdmin(Context context) {
        boolean isAdmin = PlayerFeature.getInstance().getSlotInfo().admin;
        if (isAdmin) {
            mTransferAdmin = !mTransferAdmin;
            PlayerFeature.getInstance().transferAdmin(mTransferAdmin);
            Toast.makeText(context.getApplicationContext(), "mTransferAdmin=" + mTransferAdmin, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), "你不是管理员，无权限修改!", Toast.LENGTH_SHORT).show();
        }
    }
}
