/*
 * Holds one display row of the overall leaderboard. The constructor copies the uid and coins
 * earned from an OverallLeaderboardUser, and leaves name, avatar and rank for other code to fill.
 */
package in.bririria.bririria.data.models.AdapterClasses;

import android.graphics.Bitmap;

import in.bririria.bririria.data.models.OverallLeaderboardUser;

public class OverallLeaderBoardEntry {
    public String uid;
    public String name;
    public Bitmap avatar;
    public int rank;
    /**
     * Both avatar flags start false, and nothing in this class changes them.
     */
    public boolean avatarNotFound = false;
    public boolean avatarRequested = false;
    public Integer coinsEarned;

    public OverallLeaderBoardEntry(String uid, OverallLeaderboardUser leaderBoardUser) {
        this.uid = uid;
        this.coinsEarned = leaderBoardUser.getCoinsEarned();
    }
}
