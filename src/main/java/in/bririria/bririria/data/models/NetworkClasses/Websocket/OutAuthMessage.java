/*
 * Authentication payload. It combines the token, mtid and language preference supplied by the
 * caller with fixed package name, platform and version values, plus the Firebase app instance id.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.annotations.SerializedName;

public class OutAuthMessage {
    @SerializedName("k")
    private String token;
    @SerializedName("l")
    private Long mtid;
    @SerializedName("m")
    private String languagePreference;

    @SerializedName("j")
    public String packageName = "in.bririria.bririria";
    @SerializedName("n")
    public String platform = "android";
    @SerializedName("o")
    public Integer version = 61;
    @SerializedName("p")
    private String appInstanceId;

    public OutAuthMessage(String token, Long mtid, String languagePreference) {
        this.token = token;
        this.mtid = mtid;
        this.languagePreference = languagePreference;
        // The instance id is looked up when the message is constructed, so each message carries
        // the id that is current at that moment.
        this.appInstanceId = FirebaseInstanceId.getInstance().getId();
    }
}
