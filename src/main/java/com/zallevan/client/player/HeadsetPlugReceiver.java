/*
 * Switches audio routing through SdkHelper's AudioManager in response to headset and Bluetooth
 * broadcasts. A wired plug routes to the earpiece and an unplug to the speaker. A Bluetooth
 * headset connect or disconnect turns SCO on or off. When the SCO link drops while a headset is
 * still connected, SCO is restarted up to the retry count set at connection. The adapter is looked
 * up once in the constructor and used only to check the headset profile state; bond and adapter
 * state changes are only logged.
 */
package com.zallevan.client.player;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.cylara.utils.AppInitializer;
import com.cylara.utils.Log2;
import ixdevia.ixdevia.control.SdkHelper;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";

    /**
     * Null if lookup failed, in which case isHeadsetConnected reports false.
     */
    private final BluetoothAdapter bluetoothAdapter;

    /**
     * Reset to 5 on each headset connect; each SCO drop while a headset is connected spends one
     * retry.
     */
    private int remainingScoRetries=0;

    private void showToast(String msg){
        Toast.makeText(AppInitializer.getAppContext(), msg,Toast.LENGTH_SHORT).show();
    }

    private void switchToSpeaker() {
        // Skipped while a Bluetooth headset is connected, so unplugging a wired headset leaves
        // Bluetooth routing alone.
        if(!isHeadsetConnected()){
            AudioManager audio = SdkHelper.getAudioManager();
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audio.stopBluetoothSco();
            audio.setBluetoothScoOn(false);
            audio.setSpeakerphoneOn(true);
        }
    }


    private static BluetoothAdapter getBluetoothAdapter(){
        try {
            // Below API 18 the default adapter is used, otherwise BluetoothManager's. Any
            // exception yields null.
            if (android.os.Build.VERSION.SDK_INT < 18) {
                return BluetoothAdapter.getDefaultAdapter();
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) AppInitializer.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
                return bluetoothManager.getAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public HeadsetPlugReceiver() {
        bluetoothAdapter = getBluetoothAdapter();
    }

    private boolean isHeadsetConnected(){
        if (bluetoothAdapter ==null){
            return false;
        }
        return bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    private void updateBluetoothSco(boolean enable){
        AudioManager audio = SdkHelper.getAudioManager();
        // The mode is set to in-communication in both cases. Enabling turns the speaker off.
        // Disabling turns the speaker on only when no wired headset is plugged in.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (enable){
            if (!audio.isBluetoothScoOn()){
                Log2.info(TAG,"[startBluetoothSco] headset=" + (isHeadsetConnected() ? "on":"off"));
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            }
            audio.setSpeakerphoneOn(false);
        }else {
            if (audio.isBluetoothScoOn()){
                Log2.info(TAG,"[stopBluetoothSco] headset=" + (isHeadsetConnected() ? "on":"off"));
                audio.stopBluetoothSco();
                audio.setBluetoothScoOn(false);
            }
            if (!audio.isWiredHeadsetOn()){
                audio.setSpeakerphoneOn(true);
            }
        }
    }

    private void switchToEarpiece() {
            AudioManager audio = SdkHelper.getAudioManager();
            audio.setSpeakerphoneOn(false);
            // The speaker is turned off first, then the mode is chosen by API level.
            if(Build.VERSION.SDK_INT >= 11) {
                audio.setMode(3);
            } else {
                audio.setMode(2);
            }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log2.info(TAG,"======onReceive========"+action);
        try{
            if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing extra defaults to 0 and is treated as an unplug.
                int state = intent.getIntExtra("state", 0);
                Log2.info(TAG,"======ACTION_HEADSET_PLUG========"+state);
                if(state == 0) {
                    this.switchToSpeaker();
                } else if(state == 1) {
                    this.switchToEarpiece();
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int btBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log2.info(TAG,action+"="+btBondState+","+bluetoothDevice.getName());
            }else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,-1);
                if(state == BluetoothAdapter.STATE_ON) {
                    Log2.info(TAG,"BluetoothAdapter:on");
                }else if(state == BluetoothAdapter.STATE_OFF){
                    Log2.info(TAG,"BluetoothAdapter:off");
                }
            }else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                // If the device extra is absent, getName throws before any routing change and the
                // outer catch swallows it.
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    Log2.info(TAG,"BluetoothHeadset:connected "+bluetoothDevice.getName());
                    remainingScoRetries = 5;
                    updateBluetoothSco(true);
                    showToast(bluetoothDevice.getName()+" 已连接!");
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    Log2.info(TAG,"BluetoothHeadset:disconnected "+bluetoothDevice.getName());
                    updateBluetoothSco(false);
                    showToast(bluetoothDevice.getName()+" 已断开!");
                }
            }else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)){
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED){
                    Log2.info(TAG,"SCO_AUDIO_STATE_CONNECTED");
                    updateBluetoothSco(true);
                }else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED){
                    Log2.info(TAG,"SCO_AUDIO_STATE_DISCONNECTED");
                    // Short-circuit: with no headset the counter is untouched. Post-decrement
                    // compares the old value: starting at 5, five drops restart SCO (5 to 0), and
                    // the sixth sees 0 <= 0 and turns SCO off.
                    if (!isHeadsetConnected() || remainingScoRetries-- <= 0){
                        updateBluetoothSco(false);
                    }else{
                        updateBluetoothSco(true);
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
