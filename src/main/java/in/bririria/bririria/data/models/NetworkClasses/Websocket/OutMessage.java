/*
 * Outgoing envelope mirroring InMessage: "a" is the method code and "b" an optional JSON object
 * payload.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class OutMessage {
    @SerializedName("a")
    public Integer method;
    @SerializedName("b")
    public JsonObject data;

    /**
     * Leaves data null, for messages that carry only a method code.
     */
    public OutMessage(Integer method) {
        this.method = method;
    }

    /**
     * Serializes the payload with Gson and parses the text back into a JsonObject. The payload
     * must therefore serialize to a JSON object, not a primitive or an array; a null payload
     * leaves data null.
     */
    public <T> OutMessage(Integer method, T data) {
        this.method = method;
        Gson gson = new Gson();
        this.data = gson.fromJson(gson.toJson(data), JsonObject.class);
    }
}
