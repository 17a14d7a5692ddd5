/*
 * Carries a registration code and whether to use tickets, in public fields set by the constructor.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class TournamentRegistrationRequest {

    public String registrationCode;
    public boolean useTickets;

    public TournamentRegistrationRequest(String registrationCode, boolean useTickets) {
        this.registrationCode = registrationCode;
        this.useTickets = useTickets;
    }
}
