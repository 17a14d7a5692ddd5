/*
 * Answer payload: "g" is the question index, "h" the chosen option index, "i" the skip flag and
 * "q" a client response time. The constructor sets all four once, and there are no accessors
 * afterwards.
 */
package in.bririria.bririria.data.models.NetworkClasses.Websocket;

import com.google.gson.annotations.SerializedName;

public class OutAnswerMessage {
    @SerializedName("g")
    private Integer index;
    @SerializedName("h")
    private Integer answerIndex;
    @SerializedName("i")
    private boolean isSkipped;
    @SerializedName("q")
    private Long clientResponseTime;

    public OutAnswerMessage(Integer index, Integer answerIndex, boolean isSkipped, Long clientResponseTime) {
        this.index = index;
        this.answerIndex = answerIndex;
        this.isSkipped = isSkipped;
        this.clientResponseTime = clientResponseTime;
    }
}
