package com.zallevan.client.player;

/**
 * Stream type of a session: the box stream (ACS) or the RTSA stream.
 */
public enum PlayerType {
    PLAYER_ACS,
    PLAYER_RTSA
}
