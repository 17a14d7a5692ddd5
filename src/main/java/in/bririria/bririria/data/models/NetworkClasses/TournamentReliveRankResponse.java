/*
 * Response carrying a rank, an Integer that may be null, besides the inherited fields.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class TournamentReliveRankResponse extends BaseResponse {

    private Integer rank;

    public Integer getRank() {
        return rank;
    }
}
