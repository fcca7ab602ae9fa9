package com.zallevan.client.player;

import com.zallevan.client.api.CloudAppClient;
import com.cylara.acsdk.widget.PlayerFragment;

/**
 * Mutes the stream while the player is paused and unmutes it on resume.
 */
class PlayerFragmentListener implements PlayerFragment.FragmentListener {

    PlayerFragmentListener(AcsPlayerActivity activity) {
    }

    @Override
    public void onPause() {
        CloudAppClient.muteVoice(true);
    }

    @Override
    public void onResume() {
        CloudAppClient.muteVoice(false);
    }
}
