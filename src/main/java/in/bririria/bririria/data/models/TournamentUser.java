/*
 * Holds one participant's score and registration time, both primitives that default to 0;
 * TournamentLeaderBoardEntry reads the score.
 */
package in.bririria.bririria.data.models;

public class TournamentUser {
    private int score;
    private long registeredOn;

    public int getScore() {
        return score;
    }

    public long getRegisteredOn() {
        return registeredOn;
    }
}
