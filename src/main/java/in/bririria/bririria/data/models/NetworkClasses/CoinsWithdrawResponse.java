/*
 * Withdrawal response that adds a message string to the inherited success flag and error.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class CoinsWithdrawResponse extends BaseResponse {

    private String message;

    public String getMessage() {
        return message;
    }
}
