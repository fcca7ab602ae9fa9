package com.sq.sdk.zennorio.live.event;

/**
 * EventBus event: a chat message of the live room.
 */
public class ImMessageReceivedEvent {
    public String senderId;
    public String message;

    public ImMessageReceivedEvent(String senderId, String message) {
        this.senderId = senderId;
        this.message = message;
    }
}
