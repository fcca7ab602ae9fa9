/*
 * Player worker thread: when its looper is ready it initializes the player feature and
 * configuration, then requests a location fix. run returns only after the looper quits, and then
 * tears down in order: unbinding the view, terminating, releasing the player, and finally
 * releasing all player features.
 */
package zennorio.sdk.core.player;

import android.os.HandlerThread;

import com.cylara.acsdk.adapter.AcsConfigEx;
import com.cylara.acsdk.adapter.PlayerConfig;
import com.cylara.acsdk.adapter.PlayerFeature;
import com.cylara.utils.AppInitializer;
import com.sq.sdk.zennorio.R;

import ixdevia.ixdevia.control.extend.NetworkProbe;
import zennorio.sdk.control.sensor.LocationControl;

class PlayerThread extends HandlerThread {
    final PlayerDaemon owner;

    PlayerThread(PlayerDaemon owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    protected void onLooperPrepared() {
        PlayerFeature.initAll();
        AcsConfigEx.setAutoPlay(false);
        PlayerConfig.setDevType(AppInitializer.getContext().getString(R.string.devType));
        NetworkProbe.runConfigTask();
        LocationControl.requestFix();
    }

    @Override
    public void run() {
        super.run();
        this.owner.handleBindView(this.owner.view = null);
        this.owner.handlePlayerTerminate();
        this.owner.handlePlayerRelease();
        PlayerFeature.releaseAll();
    }
}
