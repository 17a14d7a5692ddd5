package in.bririria.bririria.util;

/**
 * The result that BriririaAuthenticatedRequest hands to its OnCompleteListener. response holds the
 * server's body only when errorCode is SUCCESS; otherwise it is empty.
 */
public class BriririaAuthenticatedResponse {
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_ENDPOINT = 2;
    public static final int ERROR_BRIRIRIA_LOGIN_FAILED = 3;
    public static final int ERROR_GOOGLE_SIGN_IN_REQUIRED = 4;

    public boolean success;
    public String response;
    public int errorCode;

    public BriririaAuthenticatedResponse(boolean success, String response, int errorCode) {
        this.success = success;
        this.response = response;
        this.errorCode = errorCode;
    }
}
