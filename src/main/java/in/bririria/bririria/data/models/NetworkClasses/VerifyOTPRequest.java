/*
 * Holds a number and an otp string, both fixed by the only constructor, with no accessors.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class VerifyOTPRequest {
    private String number;
    private String otp;

    public VerifyOTPRequest(String number, String otp) {
        this.number = number;
        this.otp = otp;
    }
}
