/*
 * Summarises one tournament: its id, topic, start and end times, name, entry fee, pot limits,
 * registration count, participant cap, gold flag and tags. It also inherits the success flag and
 * error of BaseResponse. getPotSize works out the pot from the base pot, registrations and fee,
 * then clamps the result between the minimum and maximum pot.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class TournamentMin extends BaseResponse {
    private Long mtid;
    private Integer topic;
    private long startTime;
    private long endTime;
    private String name;
    private Integer entryFee = 0;
    private Integer basePotSize = 0;
    private Integer minPotSize = 0;
    /**
     * maxPotSize defaults to Integer.MAX_VALUE and maxParticipants to -1.
     */
    private Integer maxPotSize = Integer.MAX_VALUE;
    private Integer numRegistrations = 0;
    private Integer maxParticipants = -1;
    private boolean isGold = false;
    private ArrayList<String> tags = new ArrayList<>();

    public Long getMtid() {
        return mtid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public Integer getEntryFee() {
        return entryFee;
    }

    public boolean isGold() {
        return isGold;
    }

    /**
     * Returns startTime minus 25 * 1000, so 100000 gives 75000.
     */
    public Long getStartTimeWithOffset() {
        return startTime - 25 * 1000;
    }

    public Integer getBasePotSize() {
        return basePotSize;
    }

    public Integer getMinPotSize() {
        return minPotSize;
    }

    public Integer getMaxPotSize() {
        // A stored -1 means no upper limit and maps to Integer.MAX_VALUE.
        if (maxPotSize == -1) return Integer.MAX_VALUE;
        else return maxPotSize;
    }

    public int getNumRegistrations() {
        return numRegistrations;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    /**
     * Changing the count changes what getPotSize returns.
     */
    public void setNumRegistrations(int numRegistrations) {
        this.numRegistrations = numRegistrations;
    }

    public Integer getPotSize() {
        // For example, a base of 100 plus 20 registrations at a fee of 10 gives 300; a minimum of
        // 500 raises this to 500, and a maximum of 250 lowers it to 250. The minimum is checked
        // first, so if the minimum exceeds the maximum, the maximum wins.
        Integer tempPotSize = getBasePotSize() + getNumRegistrations() * getEntryFee();
        if (tempPotSize < getMinPotSize()) tempPotSize = getMinPotSize();
        if (tempPotSize > getMaxPotSize()) tempPotSize = getMaxPotSize();
        return tempPotSize;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public Integer getTopic() {
        return topic;
    }
}
