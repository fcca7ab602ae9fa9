package player.client.core.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zallevan.client.player.HeadsetPlugReceiver;
import com.zallevan.client.player.RebootHelper;
import com.zallevan.client.player.Rtsa2StreamHelper;

/**
 * Starts what needs the user-phone cache once it is loaded: the reboot monitor, the
 * RTSA-to-stream records and the headset audio routing (its broadcasts reach only a receiver
 * registered at run time).
 */
public final class StartupInitializer {
    private static final StartupInitializer INSTANCE = new StartupInitializer();
    private HeadsetPlugReceiver headsetReceiver;

    public static StartupInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        RebootHelper.getInstance().init(context);
        Rtsa2StreamHelper.getInstance().init(context);
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetPlugReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            context.getApplicationContext().registerReceiver(headsetReceiver, filter);
        }
    }
}
