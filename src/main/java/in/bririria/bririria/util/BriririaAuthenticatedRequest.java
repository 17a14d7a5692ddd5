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
 * A class that encapsulates entire Bririria API flow. Use {@link BriririaAuth#makeRequest(Context, int, String, Object)} to create
 * an instance of this class.
 */
public class BriririaAuthenticatedRequest {

    /*****
     * CONSTANTS
     *****/

    public static final int HTTP_POST = 1;
    /**
     * Any verb other than HTTP_POST is sent as GET.
     */
    public static final int HTTP_GET = 2;

    /*****
     * VARIABLES ******/

    private int verb;
    private String url;
    /**
     * For POST, this is serialized with Gson as the JSON body. It is ignored for GET.
     */
    private Object data;
    private Context context;


    // We have a copy of the access token, incase the original instance has changed it and we
    // don't want to update this
    private String accessToken;
    /**
     * Expiry in epoch milliseconds, captured at construction.
     */
    private final long accessTokenValidity;

    /**
     * Optional. It is called only when the login API reports newUser.
     */
    private OnSignUpListener onSignUpListener;
    private OnCompleteListener onCompleteListener;
    private OnAccessTokenGeneratedListener onAccessTokenGeneratedListener;

    /**
     * All callbacks are posted through this handler, so every listener runs on the main thread.
     */
    private Handler mainHandler;

    /*****************
     * METHODS
     *****************/

    BriririaAuthenticatedRequest(Context context,
                              int verb,
                              String url,
                              Object data,
                              String accessToken,
                              long accessTokenValidity) {
        this.verb = verb;
        this.url = url;
        this.data = data;
        this.accessToken = accessToken;
        this.accessTokenValidity = accessTokenValidity;

        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Starts the Bririria Request. If there is a valid access token, the request is made with it.
     * If there is no token, the token has expired or the request fails, the token is refreshed
     * by signing in with Google and calling Bririria's login API.
     */
    public void start() {

        // Without a completion listener, start does nothing: no request and no sign-in.
        if (onCompleteListener == null) {
            return;
        }

        // If access token is available and its not expired, try using it, else
        // refresh and use
        if (accessToken != null) {
            // An expiry equal to the current time counts as expired.
            if (accessTokenValidity > System.currentTimeMillis()) {
                // Run the thread
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a background thread, because Android forbids network I/O on the
                        // main thread.
                        final InternalResponse response = makeRequest(
                                verb,
                                url,
                                accessToken,
                                data
                        );

                        // Move to main thread for finally sending response
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Response will only be null
                                // if it has an exception. So in that case,
                                // we just need to say it didn't work
                                if (response != null) {
                                    // Only 200 counts as success. Any other status triggers a
                                    // single sign-in and retry, because a status code alone does
                                    // not show the token is invalid. The retry path never calls
                                    // checkGoogleSignIn again, so this cannot loop.
                                    switch (response.code) {
                                        case 200:
                                            // SUCCESS
                                            BriririaAuthenticatedResponse res =
                                                    new BriririaAuthenticatedResponse(true, response.response, BriririaAuthenticatedResponse.SUCCESS);

                                            // Send response
                                            onCompleteListener.onComplete(res);
                                            break;
                                        default:
                                            // The request with the existing token failed. We cannot
                                            // be sure if it is access token invalidity, so we sign in again
                                            checkGoogleSignIn();
                                    }

                                } else {
                                    // Unknown error occurred during internal network request
                                    BriririaAuthenticatedResponse errorResponse = new BriririaAuthenticatedResponse(false,
                                            "",
                                            BriririaAuthenticatedResponse.ERROR_UNKNOWN);

                                    // null means the request threw. That is reported as
                                    // ERROR_UNKNOWN and not retried.
                                    onCompleteListener.onComplete(errorResponse);
                                }
                            }
                        });
                    }

                };

                // Start the thread
                (new Thread(r)).start();
            } else {
                // An expired token is not tried. The request goes straight through sign-in.
                checkGoogleSignIn();
            }
        } else {
            checkGoogleSignIn(); // grab a new token with new sign in
        }
    }

    /**
     * Checks for google sign in
     */
    private void checkGoogleSignIn() {
        // The ID token is bound to server_client_id so the login API can verify it.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestEmail()
                .build();

        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        // silentSignIn shows no UI and only reuses an account that signed in earlier. Its listener
        // runs on the main thread.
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
        // getResult rethrows a failed sign-in as ApiException. That leads to
        // ERROR_GOOGLE_SIGN_IN_REQUIRED below.
        try {
            // First, check if the user is signed in
            final GoogleSignInAccount acct = completedTask.getResult(ApiException.class);


            // Over here, the user is signed in, so we can use the token
            // to communicate to Bririria
            final String idToken = acct.getIdToken();

            // Over here, we will make request to Bririria's Login endpoint
            // and, if it succeeds, the originally intended request

            // Prepare a thread to perform the rest of the operations in
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // Prepare to make request to login API
                    final InternalResponse loginResponse =
                            makeRequest(HTTP_POST, ApiEndpoints.LOGIN, null,
                                    new GoogleAuthLoginRequest(idToken)
                            );
                    // A null response or a non-200 login response both end as
                    // ERROR_BRIRIRIA_LOGIN_FAILED, and the intended request is never sent.
                    if (loginResponse != null && loginResponse.code == 200) {
                        // Parse the response to json

                        final LoginResponse response = new Gson()
                                .fromJson(loginResponse.response, LoginResponse.class);

                        // Post a message to the main thread to run the
                        // sign up and access token callbacks
                        mainHandler.post(
                                new Runnable() {
                                    // Posted before the intended request starts, so the sign-up
                                    // and token callbacks run before onComplete on the main
                                    // thread's queue.
                                    @Override
                                    public void run() {
                                        // If it is a new user, make a callback
                                        if (response.newUser) {
                                            // Trigger callback
                                            if (onSignUpListener != null) {
                                                onSignUpListener.onSignUp();
                                            }
                                        }

                                        // Run callbacks. Note that it will be null unless the
                                        // host specifically set it
                                        if (onAccessTokenGeneratedListener != null) {
                                            onAccessTokenGeneratedListener.onAccessTokenGenerated(response.accessToken,
                                                    response.validity);
                                        }
                                    }
                                });


                        // Prepare to make a call the original intended API
                        final InternalResponse apiResponse =
                                makeRequest(verb, url, response.accessToken, data);


                        // Both an exception and a non-200 status on the retried request are
                        // reported as ERROR_ENDPOINT.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Response will only be null
                                // if it has an exception. So in that case,
                                // we just need to say it didn't work
                                if (apiResponse != null && apiResponse.code == 200) {
                                    BriririaAuthenticatedResponse result = new BriririaAuthenticatedResponse(true,
                                            apiResponse.response,
                                            BriririaAuthenticatedResponse.SUCCESS);
                                    onCompleteListener.onComplete(result);
                                } else {
                                    BriririaAuthenticatedResponse result = new BriririaAuthenticatedResponse(false,
                                            "",
                                            BriririaAuthenticatedResponse.ERROR_ENDPOINT);
                                    onCompleteListener.onComplete(result);
                                }
                            }
                        });

                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BriririaAuthenticatedResponse response = new BriririaAuthenticatedResponse(false,
                                        "",
                                        BriririaAuthenticatedResponse.ERROR_BRIRIRIA_LOGIN_FAILED);
                                onCompleteListener.onComplete(response);
                            }
                        });
                    }
                }
            };

            // Start the runnable we defined
            (new Thread(r)).start();
        } catch (ApiException e) {
            // If there is an exception, then a user is not
            // logged in. We just send a response to the callback
            mainHandler.post(new Runnable() {
                // Silent sign-in failed, so the user must sign in with Google interactively before
                // retrying.
                @Override
                public void run() {
                    BriririaAuthenticatedResponse response = new BriririaAuthenticatedResponse(false,
                            "",
                            BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED);
                    onCompleteListener.onComplete(response);
                }
            });
        }
    }


    /************
     * Interface Definitions
     **********/

    /**
     * A listener for a callback that is called when a new access token is generated
     */
    public interface OnAccessTokenGeneratedListener {
        /**
         * A special callback that is triggered when access token is refreshed.
         * If you want to save the access token for future use, you must implement this method
         */
        void onAccessTokenGenerated(String accessToken, int validity);
    }

    /**
     * This defines sign up callback that is sent after
     * a new user has logged in via Google. It is sent before the
     * general completion callback.
     */
    public interface OnSignUpListener {
        /**
         * Called when a new user is signed up. Use this opportunity
         * to send events.
         */
        void onSignUp();
    }

    /**
     * This defines the completion callback. If a sign in happens, it is
     * called after the sign up and access token callbacks
     */
    public interface OnCompleteListener {
        /**
         * Called when the request is complete, whether it succeeded or failed.
         * The response tells whether the request was successful and, if not,
         * the kind of error.
         */
        void onComplete(BriririaAuthenticatedResponse response);
    }

    /*************
     * CLASSES
     *************/


    /**
     * Internal class used to hold responses from make request
     */
    private class InternalResponse {
        /**
         * res is empty for any status other than 200.
         */
        InternalResponse(String res, int code) {
            response = res;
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
         * defaults shown.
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
         * The field names form the login request body, e.g. {"provider":"google","idToken":"..."}.
         */
        String provider = "google";
        String idToken;

        GoogleAuthLoginRequest(String idToken) {
            this.idToken = idToken;
        }
    }

    /**
     * Performs a request to the specified BRIRIRIA API URL. If the verb
     * is HTTP_POST, data is sent as a json body, else it is a GET request
     */
    private InternalResponse makeRequest(int verb, String url, String accessToken, Object data) {
        // Returns null on any exception. For a non-200 status it returns the code with an empty
        // body.
        try {
            // Setup the URL and define the connection type
            URL u = new URL(url);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();

            // Determine the verb
            c.setRequestMethod(
                    verb == HTTP_POST ?
                            "POST" : "GET"
            );

            // Setup common headers
            c.setRequestProperty("Accept", "*/*");
            c.setRequestProperty("Platform", "android");
            c.setRequestProperty("Version", String.valueOf(61));
            // The login call passes null here, so it is sent without an Authorization header.
            if (accessToken != null) {
                c.setRequestProperty("Authorization", "Bearer " + accessToken);
            }

            c.setRequestProperty("Package-Name", "in.bririria.bririria");
            c.setConnectTimeout(5000);

            // For a POST request, send the data as json
            if (verb == HTTP_POST) {
                c.setRequestProperty("Content-Type", "application/json");
                // Gson writes a null data object as the literal text "null".
                String jsonData = (new Gson()).toJson(data);

                c.setDoOutput(true);
                DataOutputStream output = new DataOutputStream(c.getOutputStream());
                output.write(jsonData.getBytes("UTF8"));
                output.close();
            }


            if (c.getResponseCode() == 200) {
                // Here, we read the result as string

                InputStream is = c.getInputStream();
                // Lines are re-joined with '\r' because readLine drops terminators. For example,
                // "a\nb" becomes "a\rb\r".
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
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sets the listener for the callback to be called when a request is complete
     * and a response is received
     *
     * @param onCompleteListener The listener that would handle the callback
     */
    public BriririaAuthenticatedRequest setOnCompleteListener(OnCompleteListener onCompleteListener) {
        // Must be set before start(), or start() does nothing.
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    /**
     * Sets the listener for the callback to be called when a new access token
     * is generated
     *
     * @param onAccessTokenGeneratedListener The listener that would handle the callback
     */
    public BriririaAuthenticatedRequest setOnAccessTokenGeneratedListener(OnAccessTokenGeneratedListener onAccessTokenGeneratedListener) {
        // BriririaAuth sets this to store a newly issued token.
        this.onAccessTokenGeneratedListener = onAccessTokenGeneratedListener;
        return this;
    }

    /**
     * Sets the listener for the callback to be called when a sign up is complete
     *
     * @param onSignUpListener The listener that would handle the callback
     */
    public BriririaAuthenticatedRequest setOnSignUpListener(OnSignUpListener onSignUpListener) {
        // Optional. It is called before onComplete when a new user signs up.
        this.onSignUpListener = onSignUpListener;
        return this;
    }
}
