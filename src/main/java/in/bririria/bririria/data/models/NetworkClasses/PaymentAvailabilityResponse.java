/*
 * Reports whether payment is available, with a message, on top of the inherited success flag and
 * error.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class PaymentAvailabilityResponse extends BaseResponse {
    private boolean available;
    private String message;

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }
}
