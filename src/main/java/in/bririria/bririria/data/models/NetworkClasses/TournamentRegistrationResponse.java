/*
 * Registration response that adds the registration count, an Integer that may be null, to the
 * inherited fields.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class TournamentRegistrationResponse extends BaseResponse {

    private Integer numRegistrations;

    public Integer getNumRegistrations() {
        return numRegistrations;
    }
}
