/*
 * Carries the referral code for activation; the constructor sets it once and no getter exposes it.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class ActivateReferralRequest {
    private String referralCode;

    public ActivateReferralRequest(String referralCode) {
        this.referralCode = referralCode;
    }
}
