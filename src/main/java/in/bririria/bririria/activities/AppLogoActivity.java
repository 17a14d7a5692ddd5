/*
 * Acts as the launch gate. It first diverts to ServerDownActivity when started with a failed
 * server check, then updates the Play services security provider, then asks the backend for the
 * current user. A successful user fetch stores the details on the shared BriririaApplication, tags
 * Branch with the user id and forwards the launch intent to UserHomeActivity. Any failure reveals
 * Google sign-in, whose result re-runs the same user fetch. Provider install failures offer Retry
 * or Cancel, and Cancel still continues to the user fetch, with a progress dialog shown around
 * each network or sign-in step.
 */
package in.bririria.bririria.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.UserDetails;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;

import org.json.JSONObject;

public class AppLogoActivity extends AppCompatActivity {

    /**
     * Progress dialog for the current sign-in step; it is null when none is showing, so
     * cancelDialog can be called any number of times.
     */
    private CustomDialog mProgressDialog;

    /**
     * Request code that routes the Google sign-in result in onActivityResult; it must differ from
     * ERROR_DIALOG_REQUEST_CODE (2).
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Built in prepareSignInOptions, so it is null until the user fetch or a sign-in has failed at
     * least once; googleSignIn relies on that order.
     */
    private GoogleSignInClient googleSignInClient;

    BriririaApplication application;


    /**
     * Hidden at start and shown only by prepareSignInOptions, so the sign-in button appears only
     * after a failure.
     */
    private RelativeLayout signInOptions;
    private CheckBox ageCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_logo);
        application = (BriririaApplication) getApplicationContext();

        TextView tncTextView = findViewById(R.id.tncTextView);
        TextView privacyTextView = findViewById(R.id.privacyTextView);
        ageCheckBox = findViewById(R.id.ageCheckBox);
        // Pre-checked, so a first tap on the sign-in button goes ahead unless the user unticks it.
        ageCheckBox.setChecked(true);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "volterounded_semibold.otf");
        ageCheckBox.setTypeface(typeface);
        signInOptions = findViewById(R.id.signInOptions);
        signInOptions.setVisibility(View.GONE);

        tncTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Links come from the remote config held by the application; any exception from
                // parsing or launching, such as no app to handle the link, is caught and the tap
                // does nothing.
                String tnc = application.remoteConfig.tnc;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tnc)));
                } catch (Exception e) {

                }
            }
        });

        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same handling as the terms link, using the privacy URL.
                String privacy = application.remoteConfig.privacy;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy)));
                } catch (Exception e) {

                }
            }
        });

        Intent intent = getIntent();
        String purpose = intent.getStringExtra("purpose");

        // Only a purpose of server_check with status false diverts; a missing status extra
        // defaults to true, so the normal flow continues.
        if (purpose != null) {
            if (purpose.equals("server_check")) {
                if (!intent.getBooleanExtra("status", true)) {
                    // Copying the launch intent carries its extras, including purpose and status,
                    // over to ServerDownActivity; finish and return keep the provider update from
                    // starting.
                    Intent serverDownIntent = new Intent(getIntent());
                    serverDownIntent.setComponent(new ComponentName(this, ServerDownActivity.class));
                    startActivity(serverDownIntent);
                    finish();
                    return;
                }
            }
        }

        // Update Google Play Service Provider
        updateSecurityProvider();

    }


    /**
     * Request code for the Play services error dialog; onActivityResult turns it into a retry
     * flag.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 2;
    /**
     * Set when the error dialog returns and cleared in onPostResume after at most one retry.
     */
    private boolean mRetryProviderInstall;

    /**
     * Control only continues from the listener: success goes straight to the user fetch, while
     * failure goes through a dialog whose Retry calls this method again and whose Cancel proceeds
     * to the user fetch anyway.
     */
    private void updateSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                setUserAndNavigate();
            }

            @Override
            public void onProviderInstallFailed(final int errorCode, Intent intent) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // A resolvable error gets the Play services dialog; completing it reaches
                // onActivityResult with ERROR_DIALOG_REQUEST_CODE, while cancelling it opens the
                // Retry or Cancel prompt below.
                if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    googleApiAvailability.showErrorDialogFragment(AppLogoActivity.this, errorCode, ERROR_DIALOG_REQUEST_CODE,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    final CustomDialog customDialog = new CustomDialog(AppLogoActivity.this, CustomDialog.NORMAL_TYPE)
                                            .setContentText("Google play services update required. Your game might not work properly without that")
                                            .setConfirmButton("Retry", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                    updateSecurityProvider();
                                                }
                                            })
                                            .setCancelButton("Cancel", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                    setUserAndNavigate();
                                                }
                                            });
                                    // Not cancelable, so the user must pick Retry or Cancel and
                                    // the flow cannot stall with neither.
                                    customDialog.setCancelable(false);
                                    customDialog.show();
                                }
                            }
                    );
                    // Without this return the generic error prompt below would also be shown.
                    return;
                }
                // Non-resolvable errors skip the Play services dialog and go straight to the same
                // Retry or Cancel choice.
                final CustomDialog customDialog = new CustomDialog(AppLogoActivity.this, CustomDialog.NORMAL_TYPE)
                        .setContentText("Google play services error/not found. Your game might not work properly")
                        .setConfirmButton("Retry", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                                updateSecurityProvider();
                            }
                        })
                        .setCancelButton("Cancel", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                                setUserAndNavigate();
                            }
                        });
                customDialog.setCancelable(false);
                customDialog.show();
            }
        });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        // Clears the progress dialog that the sign-in button opened.
        cancelDialog();
        try {
            // Signed in successfully
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            // Goes back through the same authenticated user fetch used at launch, which decides
            // whether to move on to the home screen.
            setUserAndNavigate();
        } catch (ApiException e) {
            // Signed in failed
            Toast.makeText(AppLogoActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            // Re-shows the sign-in options so the user can try again.
            prepareSignInOptions();
        }
    }

    /**
     * GETs USER_INFO_URL through the shared auth helper with a progress dialog up for the
     * duration. A non-success error code, a response the server marks unsuccessful, or a body that
     * fails to map all end in the sign-in options, the last two with a toast.
     */
    private void setUserAndNavigate() {
        showDialog();
        // Both listeners are attached before start(), so the request begins with them in place.
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.USER_INFO_URL, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if (response.errorCode != BriririaAuthenticatedResponse.SUCCESS) {
                            prepareSignInOptions();
                            return;
                        }
                        try {
                            // Any exception here, including a Gson parse failure, lands in the
                            // catch below instead of escaping the callback.
                            UserDetails userDetails = new Gson().fromJson(response.response, UserDetails.class);
                            if (userDetails.isSuccess()) {
                                Branch branch = Branch.getInstance();
                                // Ties Branch events to this user by the uid converted to a
                                // string.
                                branch.setIdentity(String.valueOf(userDetails.getUid()));

                                // Stored on the application so later screens can read it;
                                // MoreMenuItemsActivity restarts the app when it is null.
                                application.userDetails = userDetails;
                                // Copying the current intent forwards its extras and data, such as
                                // a deep link, to UserHomeActivity; finish removes this screen
                                // from the back stack.
                                Intent userActivityIntent = new Intent(getIntent());
                                userActivityIntent.setComponent(new ComponentName(AppLogoActivity.this, UserHomeActivity.class));
                                startActivity(userActivityIntent);
                                finish();
                            } else {
                                Toast.makeText(AppLogoActivity.this, userDetails.getError(), Toast.LENGTH_LONG).show();
                                prepareSignInOptions();
                            }
                        } catch (Exception e) {
                            Toast.makeText(AppLogoActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            prepareSignInOptions();
                        }
                    }
                }).setOnSignUpListener(new BriririaAuthenticatedRequest.OnSignUpListener() {
            @Override
            public void onSignUp() {
                // When the auth helper reports a new sign-up, a Branch registration event is
                // logged with the method tagged as google.
                new BranchEvent(BRANCH_STANDARD_EVENT.COMPLETE_REGISTRATION)
                        .addCustomDataProperty("sign_up_method", "google")
                        .logEvent(AppLogoActivity.this);
            }
        }).start();
    }

    /**
     * Builds the Google client asking for an ID token for the server client id plus the email,
     * reveals the sign-in area and attaches the button handler. Each call replaces the client and
     * the listener, so repeated failures do not stack handlers.
     */
    private void prepareSignInOptions() {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        signInOptions.setVisibility(View.VISIBLE);

        findViewById(R.id.googleSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-in proceeds only with the age and terms box ticked; otherwise a toast asks
                // the user to accept.
                if (ageCheckBox.isChecked()) {
                    showDialog();
                    googleSignIn();
                } else {
                    Toast.makeText(AppLogoActivity.this, "Please accept the terms and conditions", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The retry after the Play services error dialog waits for onPostResume, because showing
        // a dialog fragment before the activity state is restored can throw.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            mRetryProviderInstall = true;
        } else if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);

        }
    }

    /**
     * Dismisses and drops the progress dialog; any exception from dismissing is ignored so
     * callbacks and teardown keep going.
     */
    void cancelDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Skipped while the activity is finishing, since a new window cannot be shown then; each call
     * assigns a fresh dialog to mProgressDialog.
     */
    void showDialog() {
        if (!isFinishing()) {
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle("Signing In");
            mProgressDialog.setCancelable(false);
            mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
            mProgressDialog.show();
        }
    }

    private void googleSignIn() {
        // Requires prepareSignInOptions to have built googleSignInClient; the result arrives in
        // onActivityResult under RC_SIGN_IN.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    @Override
    protected void onResume() {
        // Runs the server status check on every return to this screen, including after the sign-in
        // and Play services screens close.
        Functions.checkServerStatus(this);
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            // We can now safely retry installation.
            updateSecurityProvider();
        }
        // Cleared even when no retry was pending, so each error dialog result causes at most one
        // retry.
        mRetryProviderInstall = false;
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Starts the Branch session on each start with the current intent's data as the possible
        // deep link; onNewIntent keeps that intent up to date.
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // params are the deep linked params associated with the link that the user clicked before showing up
            }
        }, this.getIntent().getData(), this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any open progress dialog so it does not outlive the activity.
        cancelDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets getIntent in onStart and the forwarded intents see the
        // newest launch data.
        this.setIntent(intent);
    }
}
