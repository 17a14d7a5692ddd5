/*
 * Holds a user's coins earned, starting at 0; OverallLeaderBoardEntry reads it.
 */
package in.bririria.bririria.data.models;

public class OverallLeaderboardUser {
    private Integer coinsEarned = 0;

    public Integer getCoinsEarned() {
        return coinsEarned;
    }
}
