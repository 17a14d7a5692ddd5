/*
 * Carries the number an OTP is requested for, set once in the constructor.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class RequestOTPRequest {
    private String number;

    public RequestOTPRequest(String number) {
        this.number = number;
    }
}
