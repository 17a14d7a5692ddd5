/*
 * Payload whose single-letter JSON keys "r" and "s" map to the preferred client ping and pong
 * timeouts.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.annotations.SerializedName;

public class InInitializedMessage {
    @SerializedName("r")
    public int preferredClientPingTimeout;
    @SerializedName("s")
    public int preferredClientPongTimeout;
}
