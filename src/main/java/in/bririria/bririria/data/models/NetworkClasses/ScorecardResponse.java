/*
 * Holds a scorecard list. Each entry records a question, its options, the correct and chosen
 * indices, a factor, a skip flag, and the read and response timestamps.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class ScorecardResponse extends BaseResponse {
    public ArrayList<ScorecardEntry> scorecard;

    public static class ScorecardEntry {
        public Integer index;
        public String question;
        public ArrayList<String> options;
        public Integer answerIndex;
        public Integer factor;
        public Integer responseIndex;
        public Long responseTimestamp;
        public Long readTimestamp;
        public boolean isSkipped;

        /**
         * Subtracts the read timestamp from the response timestamp and divides by 10 using long
         * division, so 5230 and 5000 give 23. Both timestamps must be non-null.
         */
        public Long getResponseTime() {
            return (responseTimestamp - readTimestamp) / 10;
        }

        /**
         * Treats an entry as skipped when it is flagged, or when either timestamp is null, the
         * case where getResponseTime cannot compute.
         */
        public boolean isSkipped() {
            return isSkipped || (responseTimestamp == null) || (readTimestamp == null);
        }
    }
}
