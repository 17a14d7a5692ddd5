/*
 * Wraps a list of TournamentMin summaries; the getter returns the list itself, which may be null.
 */
package in.bririria.bririria.data.models.NetworkClasses;

import java.util.ArrayList;

public class TournamentLobbyResponse extends BaseResponse {
    private ArrayList<TournamentMin> tournaments;

    public ArrayList<TournamentMin> getTournaments() {
        return tournaments;
    }
}
