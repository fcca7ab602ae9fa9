package acs.room.data.json;

import org.json.JSONObject;

/**
 * Takes the data of the cloud's extraMessage; replies to the cloud go out through a Sink.
 */
public abstract class FXJsonDispatcher {

    public interface Sink {
        void send(JSONObject object);
    }

    public abstract void dispatch(JSONObject data);
}
