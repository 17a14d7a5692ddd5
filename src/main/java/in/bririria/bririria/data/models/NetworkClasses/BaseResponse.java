/*
 * Supplies the success flag and error text that the response classes here inherit; no shown method
 * assigns either field.
 */
package in.bririria.bririria.data.models.NetworkClasses;

public class BaseResponse {
    private boolean success;
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}
