package in.bririria.bririria.util;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import in.bririria.bririria.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A class that encapsulates refreshing the access token
 */
public class BriririaAccessTokenRefreshRequest {

    /**
     * The token and its expiry are captured at construction. Expiry is epoch milliseconds. A
     * refresh stored in BriririaAuth later does not update this instance.
     */
    private final String accessToken;
    private final long accessTokenValidity;

    private Context context;
    private OnCompleteListener onCompleteListener;
    private Handler mainHandler;
    private OnAccessTokenGeneratedListener onAccessTokenGeneratedListener;

    public BriririaAccessTokenRefreshRequest(
            Context context,
            String accessToken,
            long accessTokenValidity) {
        this.context = context;
        // Every onComplete call is posted through this handler, so the listener always runs on the
        // main thread, whatever the outcome.
        mainHandler = new Handler(context.getMainLooper());
        this.accessToken = accessToken;
        this.accessTokenValidity = accessTokenValidity;
    }

    /**
     * Starts the refresh. If the current access token has not expired, it is returned
     * as is. Otherwise, the token is refreshed by signing in with Google and calling
     * the login API.
     */
    public void start() {

        // Without a completion listener, start does nothing: no result is reported and no sign-in
        // is attempted.
        if (onCompleteListener == null) {
            return;
        }

        // If the access token has not expired, we are done
        if (accessTokenValidity > System.currentTimeMillis()) {
            // We do not want to perform actions in the main thread before
            // returning the result. So, we post a runnable that runs in the
            // main thread. The reason we don't just use the code twice is,
            // we need to run this code from the runnable itself. We cannot
            // return the result from within the runnable before the start method
            // is finished. So, we immediately return, and set this up to trigger
            // the result
            mainHandler.post(new Runnable() {
                // Posted rather than called directly, so the listener never runs inside start().
                // This matches the asynchronous paths below.
                @Override
                public void run() {
                    // Trigger and return result
                    onCompleteListener.onComplete(true, accessToken);
                }
            });


            // Return to prevent other code from being run
            return;
        }

        // If access token has expired, checkout Google Sign in
        checkGoogleSignIn();
    }

    /**
     * Checks for google sign in
     */
    private void checkGoogleSignIn() {
        // Asking for an ID token bound to server_client_id is what lets getIdToken below return a
        // value the login API can verify.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // silentSignIn shows no UI. It only reuses an account that signed in earlier. Without an
        // executor, the completion listener runs on the main thread.
        mGoogleSignInClient.silentSignIn()
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        handleSignInResult(task);
                    }
                });
    }

    /**
     * Handles the result of the Google Sign In callback
     *
     * @param completedTask A {@link Task} containing the result of the
     *                      sign in request
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // getResult rethrows a failed sign-in as ApiException. That is handled at the end of this
        // method as "not signed in".
        try {
            // First, check if the user is signed in
            final GoogleSignInAccount acct = completedTask.getResult(ApiException.class);


            // Over here, the user is signed in, so we can use the token
            // to communicate to Bririria
            final String idToken = acct.getIdToken();

            // Over here, we will make request to Bririria's Login endpoint
            // and see if all is good

            // Prepare a thread to perform the rest of the operations in
            Runnable r = new Runnable() {
                // The network call runs off the main thread, because Android throws
                // NetworkOnMainThreadException for network I/O there.
                @Override
                public void run() {

                    // Prepare to make request to login API
                    final InternalResponse loginResponse =
                            makeRequest(new GoogleAuthLoginRequest(idToken));

                    // Check response from login API
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            // Catches failures from Gson parsing or from the listeners, and
                            // reports them as a failed refresh.
                            try {
                                // We are looking for a 200 response, which means
                                // login was successful. If not, we just return an error
                                if (loginResponse != null && loginResponse.code == 200) {
                                    // Parse the response to json

                                    LoginResponse loginResponseObject = new Gson()
                                            .fromJson(loginResponse.response, LoginResponse.class);

                                    // Report the new access token to the host
                                    onCompleteListener.onComplete(true, loginResponseObject.accessToken);


                                    // Run callbacks. Note that it will be null unless the
                                    // host specifically set it
                                    if (onAccessTokenGeneratedListener != null) {
                                        // onComplete has already run at this point, so code inside
                                        // onComplete that reads BriririaAuth still sees the previous
                                        // token. validity is passed through exactly as the login
                                        // API returned it.
                                        onAccessTokenGeneratedListener.onAccessTokenGenerated(loginResponseObject.accessToken,
                                                loginResponseObject.validity);
                                    }
                                } else {
                                    // We simply report that sign in has failed, to the host
                                    onCompleteListener.onComplete(false, "");
                                }
                            } catch (Exception e) {
                                // Ideally never reached. This is only here for robustness
                                onCompleteListener.onComplete(false, "");
                            }
                        }
                    });
                }
            };

            // Start the runnable we defined
            (new Thread(r)).start();
        } catch (ApiException e) {
            // If there is an exception, then a user is not
            // logged in. We just send a response to the callback
            mainHandler.post(new Runnable() {
                // A failed silent sign-in is reported with an empty token, on the main thread like
                // every other outcome.
                @Override
                public void run() {
                    onCompleteListener.onComplete(false, "");
                }
            });
        }
    }


    /************
     * Interface Definitions
     **********/

    /**
     * A listener for a callback that is called when a token is generated
     */
    public interface OnAccessTokenGeneratedListener {
        /**
         * A special callback that is triggered when access token is refreshed.
         * If you want to save the access token for future use, you must implement this method
         *
         * @param validity Time for which the access token is valid, as returned by the login API
         */
        void onAccessTokenGenerated(String accessToken, int validity);
    }

    /**
     * A listener for a callback for when a request is complete
     */
    public interface OnCompleteListener {
        /**
         * Called when the request is complete. Note that it returns
         * true even when there is an old, valid access token.
         *
         * @param result The result of the operation
         * @param accessToken The access token, or an empty string on failure
         */
        void onComplete(boolean result, String accessToken);
    }

    /*************
     * CLASSES
     *************/


    /**
     * Internal class used to hold responses from make request
     */
    private class InternalResponse {
        /**
         * response is empty for any status other than 200.
         */
        public InternalResponse(String response, int code) {
            this.response = response;
            this.code = code;
        }

        public String response;
        public int code;
    }

    /**
     * Defines flags that are used to wrap returned responses from login API
     */
    private class LoginResponse {
        /**
         * Gson fills these fields by name from the login JSON. Keys that are missing keep the
         * defaults shown, and validity stays 0.
         */
        public String accessToken = null;
        public boolean newUser = false;
        public boolean success = false;
        public String error = "";
        public int validity;
    }

    /**
     * Defines the login request passed for login API
     */
    private class GoogleAuthLoginRequest {
        /**
         * The field names form the request body Gson writes, e.g.
         * {"provider":"google","idToken":"..."}.
         */
        String provider = "google";
        String idToken;

        GoogleAuthLoginRequest(String idToken) {
            this.idToken = idToken;
        }
    }

    /**
     * Performs a POST request to the login API
     */
    private InternalResponse makeRequest(GoogleAuthLoginRequest request) {
        // Returns null on any exception (malformed URL, connect failure, timeout, I/O). For a
        // non-200 status it returns the code with an empty body.
        try {
            // Setup the URL and define the connection type
            URL u = new URL(ApiEndpoints.LOGIN);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();

            c.setRequestMethod("POST");

            // Setup common headers
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Platform", "android");
            c.setRequestProperty("Version", String.valueOf(61));
            c.setRequestProperty("Package-Name", "in.bririria.bririria");
            // Only connecting is limited, to 5 s. Reading the response uses the connection's
            // default timeout.
            c.setConnectTimeout(5000);

            c.setRequestProperty("Content-Type", "application/json");
            String jsonData = (new Gson()).toJson(request);

            c.setDoOutput(true);
            DataOutputStream output = new DataOutputStream(c.getOutputStream());
            // The body is encoded explicitly as UTF-8 ("UTF8" is a Java charset alias).
            output.write(jsonData.getBytes("UTF8"));
            output.close();


            if (c.getResponseCode() == 200) {
                // Here, we read the result as string

                InputStream is = c.getInputStream();
                // readLine drops line terminators, so each line is re-joined with '\r'. For
                // example, "a\nb" becomes "a\rb\r". Gson treats '\r' between tokens as whitespace.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                return new InternalResponse(response.toString(), 200);
            } else {
                // If response is not 200, then its an error
                // So we report the error
                return new InternalResponse("", c.getResponseCode());
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the listener for the callback to be called when a request is complete
     * and a response is received
     *
     * @param onCompleteListener The listener that would handle the callback
     */
    public BriririaAccessTokenRefreshRequest setOnCompleteListener(OnCompleteListener onCompleteListener) {
        // Returns this for chaining. Must be set before start(), or start() does nothing.
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    /**
     * Sets the listener for the callback to be called when a new access token
     * is generated
     *
     * @param onAccessTokenGeneratedListener The listener that would handle the callback
     */
    public BriririaAccessTokenRefreshRequest setOnAccessTokenGeneratedListener(OnAccessTokenGeneratedListener onAccessTokenGeneratedListener) {
        // Optional. BriririaAuth sets it to store the refreshed token.
        this.onAccessTokenGeneratedListener = onAccessTokenGeneratedListener;
        return this;
    }


}
