/*
 * Adds a registration count, read from JSON key "c", to the fields inherited from InMessage.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.annotations.SerializedName;

public class InTournamentInfoMessage extends InMessage {
    @SerializedName("c")
    public int numRegistrations;
}
