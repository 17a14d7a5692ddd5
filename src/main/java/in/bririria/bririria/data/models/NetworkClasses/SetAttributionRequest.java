/*
 * Carries campaign attribution: source, medium, campaign and a raw referrer string.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.HashMap;

public class SetAttributionRequest {

    private String source;
    private String medium;
    private String campaign;
    private String referrerString;

    /**
     * Sets referrerString to an empty string, so it is never null when built this way.
     */
    public SetAttributionRequest(String source, String medium, String campaign) {
        this.source = source;
        this.medium = medium;
        this.campaign = campaign;
        referrerString = "";
    }

    /**
     * Copies only the utm_source, utm_medium and utm_campaign keys and ignores all other keys; a
     * missing key leaves its field null. utmParams must not be null.
     */
    public SetAttributionRequest(HashMap<String, String> utmParams, String referrerString) {
        this.referrerString = referrerString;
        if (utmParams.containsKey("utm_source")) source = utmParams.get("utm_source");
        if (utmParams.containsKey("utm_medium")) medium = utmParams.get("utm_medium");
        if (utmParams.containsKey("utm_campaign")) campaign = utmParams.get("utm_campaign");
    }

}
