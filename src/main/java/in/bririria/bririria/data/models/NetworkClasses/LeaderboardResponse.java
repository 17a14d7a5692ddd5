/*
 * Holds the overall leaderboard as a list of entries, each with rank, coins earned, a numeric uid,
 * a small avatar url and a username.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class LeaderboardResponse extends BaseResponse {

    private ArrayList<LeaderboardEntry> leaderboard;

    public ArrayList<LeaderboardEntry> getLeaderboard() {
        return leaderboard;
    }

    public class LeaderboardEntry {
        public int rank;
        public Integer coinsEarned;
        /**
         * uid is a Long here, whereas OverallLeaderBoardEntry keeps its uid as a String.
         */
        public Long uid;
        public String avatarUrlMin;
        public String username;
    }
}
