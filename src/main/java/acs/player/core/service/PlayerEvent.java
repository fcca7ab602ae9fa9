package acs.player.core.service;

/**
 * An event of the player, handed to the player listener.
 */
public class PlayerEvent {
}
