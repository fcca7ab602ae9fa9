package zennorio.sdk.core.player;

/**
 * A chat line from the room: sender slot id, user id and the decoded text.
 */
public class ChatMessage {
    public int id;
    public String uid;
    public String text;
}
