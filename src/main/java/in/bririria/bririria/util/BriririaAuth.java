package in.bririria.bririria.util;

import android.content.Context;

/**
 * This class defines methods that help make calls to endpoints on Bririria's
 * servers. Note that this is a singleton class that is globally available.
 * This means that you will need to use {@link BriririaAuth#getInstance()}
 */
public class BriririaAuth {

    /*************
     * VARIABLES
     ************/

    // Store the instance on which method
    // calls are made
    private static BriririaAuth instance = null;

    // Define variables that store the access token
    // and its validity
    private String accessToken = null;
    /**
     * Expiry in epoch milliseconds. It stays 0 until the first login, so until then every request
     * goes through Google sign-in.
     */
    private long accessTokenValidity;



    /*****************
     * METHODS
     ***************/

    /**
     * Empty constructor to disallow constructing from outside
     */
    private BriririaAuth() {
    }

    /**
     * Gets the singleton instance of {@link BriririaAuth} from
     * which the public methods can be invoked
     *
     * @return A singleton instance
     */
    public static BriririaAuth getInstance() {
        // Created on first call and kept for the life of the process. Every request reads the
        // token from this single instance.
        if (instance == null) {
            instance = new BriririaAuth();
        }

        return instance;
    }



    /**
     * Gets the access token. If this method returns null, the access token has not been
     * generated yet or was cleared by {@link #logout()}. A non-null token is not
     * necessarily <b>valid</b>
     *
     * @return Access token as string
     */
    public String getAccessToken() {
        // May still return a token whose expiry has passed. Requests check accessTokenValidity
        // themselves.
        return accessToken;
    }

    /**
     * Call this method to perform log off. This clears the access token.
     */
    public void logout() {
        // Only the token is cleared; the expiry is kept. A null token alone sends
        // BriririaAuthenticatedRequest through sign-in.
        accessToken = null;
    }

    /**
     * Returns a BriririaAuthenticatedRequest instance that can be used to access and update
     * relevant user data. You must ensure that Google Sign In is performed before using this to make
     * calls to Bririria's servers
     *
     * @param verb The verb to make this method call as. This must be
     *             {@link BriririaAuthenticatedRequest#HTTP_GET} or
     *             {@link BriririaAuthenticatedRequest#HTTP_POST} and
     *             please use this constant to declare it
     * @param url The URL to which the request must be made.
     * @param data POJO object to serialize to json. This might be helpful
     *             if you require to send a request body along with the
     *             POST request. For GET request, just send null.
     */
    public BriririaAuthenticatedRequest makeRequest(Context context, int verb, String url, Object data) {
        // Return a pre-filled request instance that can be used
        BriririaAuthenticatedRequest mRequest =
                new BriririaAuthenticatedRequest(context, verb, url, data, accessToken, accessTokenValidity);

        // Set up listeners to keep access token and
        // related variables in sync
        mRequest.setOnAccessTokenGeneratedListener(new BriririaAuthenticatedRequest.OnAccessTokenGeneratedListener() {
            @Override
            public void onAccessTokenGenerated(String accessToken, int validity) {
                // validity is added as milliseconds. For example, 3600000 sets the expiry to one
                // hour after this callback runs. The callback is posted to the main thread, so
                // these fields are written from there.
                BriririaAuth.this.accessToken = accessToken;
                BriririaAuth.this.accessTokenValidity = System.currentTimeMillis() + validity;
            }
        });

        // Return the instance after setting up appropriate listeners
        return mRequest;
    }


    /**
     * Returns a BriririaAccessTokenRefreshRequest instance that can be used to refresh
     * the access token. You must ensure that Google Sign In is performed before using this to make
     * calls to Bririria's servers
     *
     */
    public BriririaAccessTokenRefreshRequest refreshAccessToken(Context context) {
        // Return a pre-filled request instance that can be used
        BriririaAccessTokenRefreshRequest mRequest = new BriririaAccessTokenRefreshRequest(context, accessToken, accessTokenValidity);

        // Set up listeners to keep access token and
        // related variables in sync
        mRequest.setOnAccessTokenGeneratedListener(new BriririaAccessTokenRefreshRequest.OnAccessTokenGeneratedListener() {
            @Override
            public void onAccessTokenGenerated(String accessToken, int validity) {
                // Same bookkeeping as for makeRequest. A request built before this runs keeps the
                // old token it was given.
                BriririaAuth.this.accessToken = accessToken;
                BriririaAuth.this.accessTokenValidity = System.currentTimeMillis() + validity;
            }
        });

        // Return the instance after setting up appropriate listeners
        return mRequest;
    }
}
