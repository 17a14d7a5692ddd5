/*
 * Extends the tournament summary with full details: question count, registration code, prize
 * distribution list, score threshold and info lines. It also adds flags for hidden, result
 * processed, demo available, tickets allowed and dynamic prize distribution. Besides the single
 * prizeDistribution list, it holds a map from Integer keys to further prize lists. Apart from the
 * inherited setNumRegistrations, only the score threshold has a setter.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;
import java.util.HashMap;

public class TournamentNew extends TournamentMin {

    private int numQuestions;
    /**
     * registrationCode, both prize collections and info start as empty objects rather than null,
     * so their getters return non-null values unless something assigns null.
     */
    private String registrationCode = "";
    private ArrayList<PrizeDistributionEntry> prizeDistribution = new ArrayList<>();
    private boolean isHidden;
    private boolean isResultProcessed;
    private int scoreThreshold;
    private ArrayList<String> info = new ArrayList<>();
    private boolean demoAvailable = false;
    private boolean ticketsAllowed = false;
    private boolean dynamicPrizeDistribution;
    private HashMap<Integer, ArrayList<PrizeDistributionEntry>> prizeDistributions = new HashMap<>();

    public boolean isHidden() {
        return isHidden;
    }

    public ArrayList<PrizeDistributionEntry> getPrizeDistribution() {
        return prizeDistribution;
    }

    public int getNumQuestions() {
        return numQuestions;
    }

    public boolean isResultProcessed() {
        return isResultProcessed;
    }

    public String getRegistrationCode() {
        return registrationCode;
    }

    public boolean isDynamicPrizeDistribution() {
        return dynamicPrizeDistribution;
    }

    /**
     * Returns the map itself, so any changes a caller makes show in this object.
     */
    public HashMap<Integer, ArrayList<PrizeDistributionEntry>> getPrizeDistributions() {
        return prizeDistributions;
    }

    public int getScoreThreshold() {
        return scoreThreshold;
    }

    public void setScoreThreshold(int scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
    }

    public ArrayList<String> getInfo() {
        return info;
    }

    public boolean isDemoAvailable() {
        return demoAvailable;
    }

    public boolean isTicketsAllowed() {
        return ticketsAllowed;
    }

    /**
     * Pairs a start rank and an end rank with a Double value; as an inner class, each instance is
     * tied to a TournamentNew instance.
     */
    public class PrizeDistributionEntry {
        private Integer startRank;
        private Integer endRank;
        private Double value;

        /**
         * Unboxes startRank to an int, so a null startRank throws NullPointerException; getEndRank
         * behaves the same way.
         */
        public int getStartRank() {
            return startRank;
        }

        public int getEndRank() {
            return endRank;
        }

        public Double getValue() {
            return value;
        }
    }
}
