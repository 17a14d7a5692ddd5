/*
 * Incoming websocket envelope: "a" carries the method code and "b" a raw JSON object.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class InMessage {
    @SerializedName("a")
    public Integer method;
    @SerializedName("b")
    private JsonObject data = new JsonObject();

    /**
     * Turns the stored object back into text and parses it into the requested class, using a new
     * Gson on each call. If "b" was absent, the default empty object yields an instance with only
     * default field values.
     */
    public <T> T getData(Class<T> clazz) {
        Gson gson = new Gson();
        return gson.fromJson(this.data.toString(), clazz);
    }
}
