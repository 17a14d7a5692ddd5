/*
 * Holds one display row of a tournament leaderboard. The constructor copies the uid and score from
 * a TournamentUser, and leaves name, avatar and rank for other code to fill.
 */
package in.bririria.bririria.data.models.AdapterClasses;

import android.graphics.Bitmap;

import in.bririria.bririria.data.models.TournamentUser;

public class TournamentLeaderBoardEntry {
    public String uid;
    public String name;
    public Bitmap avatar;
    public int rank;
    public boolean avatarNotFound = false;
    public boolean avatarRequested = false;
    public Integer score;

    public TournamentLeaderBoardEntry(String uid, TournamentUser tournamentUser) {
        this.uid = uid;
        // getScore returns an int, which is boxed into the Integer field.
        this.score = tournamentUser.getScore();
    }
}
