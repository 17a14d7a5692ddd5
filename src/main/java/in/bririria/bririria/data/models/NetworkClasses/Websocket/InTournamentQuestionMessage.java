/*
 * Question payload extending InMessage: "g" holds its index, "f" a factor, "d" the question text
 * and "e" the list of option strings.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InTournamentQuestionMessage extends InMessage {
    @SerializedName("g")
    public Integer index;
    @SerializedName("f")
    public Integer factor;
    @SerializedName("d")
    public String question;
    @SerializedName("e")
    public ArrayList<String> options;
}
