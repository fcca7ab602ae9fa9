package com.zallevan.client.player;

/**
 * Reports the room state once the stream has started or resumed, while it is still playing.
 */
class StateCheckTask implements Runnable {
    final AcsPlayerService owner;

    StateCheckTask(AcsPlayerService service) {
        this.owner = service;
    }

    @Override
    public void run() {
        if (owner.isPlaying()) {
            owner.requestRoomState();
        }
    }
}
