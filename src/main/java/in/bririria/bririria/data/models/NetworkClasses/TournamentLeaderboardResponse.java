/*
 * Holds a tournament leaderboard whose entries carry a rank, score, numeric uid, small avatar url
 * and username.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class TournamentLeaderboardResponse extends BaseResponse {

    private ArrayList<LeaderboardEntry> leaderboard;

    public ArrayList<LeaderboardEntry> getLeaderboard() {
        return leaderboard;
    }

    public class LeaderboardEntry {
        public int rank;
        /**
         * score defaults to 0, while the other object fields have no default and may be null.
         */
        public Integer score = 0;
        public Long uid;
        public String avatarUrlMin;
        public String username;
    }
}
