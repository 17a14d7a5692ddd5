/*
 * Runs the signed-in home screen. It shows a HomeFragment in the content area and opens a
 * right-hand drawer whose items are sent, by title string, to other screens, external links,
 * support email or logout. onCreate wires the drawer and wallet buttons and routes the launch
 * intent's "type" extra. It also registers the push token with the server, sends install
 * attribution once per install and asks Play services to update the security provider. Each resume
 * refreshes tournaments, syncs the clock, listens for clock-skew broadcasts until pause and loads
 * the remote config until one load succeeds.
 */
package in.bririria.bririria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryActivity;
import in.bririria.bririria.adapters.DrawerMenuAdapter;
import in.bririria.bririria.data.models.DrawerMenuItem;
import in.bririria.bririria.data.models.NetworkClasses.RemoteConfig;
import in.bririria.bririria.data.models.NetworkClasses.SetAndroidTokenRequest;
import in.bririria.bririria.data.models.NetworkClasses.SetAttributionRequest;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.fragments.HomeFragment;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.BriririaClock;

import io.branch.referral.Branch;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class UserHomeActivity extends AppCompatActivity {
    /**
     * Rows come from populateMenuItems(); a click position is used directly as an index into that
     * same array.
     */
    ListView navigationListView;
    FrameLayout notificationSettingsIndicatorCircle;
    /**
     * True from the end of onResume until onPause; public so code holding this activity can tell
     * whether it is in the foreground.
     */
    public boolean active = false;
    /**
     * Created once in onCreate and reused for every "home" selection, so its state survives
     * switching away and back within this activity.
     */
    private HomeFragment mUserHomeFragment;
    /**
     * Passed to the Play services error dialog and matched again in onActivityResult to tell its
     * result apart from others.
     */
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;
    /**
     * Set by onActivityResult for the error dialog and read and cleared in onPostResume, so each
     * dialog result triggers at most one retry.
     */
    private boolean mRetryProviderInstall;
    BriririaApplication application;

    /**
     * Registered in onResume and unregistered in onPause, so the tournament list is repopulated
     * after a "timestamp-skew-changed" local broadcast only while the screen is in the foreground.
     * The fragment is created in onCreate before the first onResume.
     */
    BroadcastReceiver timestampSkewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUserHomeFragment.populateTournaments();
        }
    };

    /**
     * Compares the title with case-sensitive equals, so the strings here must match
     * populateMenuItems exactly. A title that matches nothing, such as the blank header "", only
     * closes the drawer. The drawer is closed after every branch, including logout.
     */
    private void selectItem(String action) {

        if (action.equals("home")) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Replaces whatever is in the content area with the existing home fragment instance
            // instead of building a new one.
            fragmentTransaction.replace(R.id.userContentRelativeLayout, mUserHomeFragment);
            fragmentTransaction.commit();
        }

        else if (action.equals("my profile")) {
            startActivity(new Intent(this, UserProfileActivity.class));
        }
        else if (action.equals("my wallet")) {
            startActivity(new Intent(this, UserCoinsActivity.class));
        }
        else if (action.equals("Refer and Earn")) {
            startActivity(new Intent(this, UserReferralActivity.class));
        }
        else if (action.equals("More")) {
            startActivity(new Intent(this, MoreMenuItemsActivity.class));
        }
        else if (action.equals("how to play")) {
            startActivity(new Intent(this, HowToPlayActivity.class));
        }
        else if (action.equals("log out")) { // log out
            logout();
        }
        else if (action.equals("Feedback/help")) {
            // The support address comes from the remote config currently held by the application,
            // which may be the one fetched by loadRemoteConfig.
            Functions.composeSupportEmail(UserHomeActivity.this, application.remoteConfig.supportEmail);
        }
        else if (action.equals("Leaderboard")) {
            startActivity(new Intent(UserHomeActivity.this, OverallLeaderBoardActivity.class));
        }
        else if (action.equals("check for updates")) {
            // If the config URL is null or no installed app handles the VIEW intent, the exception
            // is caught and nothing happens.
            String url = application.remoteConfig.briririaLink;
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            catch (Exception e) {

            }
        }
        else if (action.equals("terms and conditions")) {
            String url = application.remoteConfig.tnc;
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            catch (Exception e) {

            }
        }
        else if (action.equals("privacy policy")) {
            // Same pattern as the links above: parse the remote-config URL, launch a VIEW intent
            // and ignore any failure.
            String url = application.remoteConfig.privacy;
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
            catch (Exception e) {

            }
        }
        else if (action.equals("Question Factory")) {
            startActivity(new Intent(this, QuestionFactoryActivity.class));
        }
        else if (action.equals("Notifications")) {
            startActivity(new Intent(this, NotificationSettingsActivity.class));
        }

        // Close drawer
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.END);
    }

    /**
     * Array order sets drawer positions. Index 0 is a blank header with icon 0 and title "", so
     * tapping it matches no branch in selectItem.
     */
    private DrawerMenuItem[] populateMenuItems()
    {
        return new DrawerMenuItem[] {
                new DrawerMenuItem(0, ""),
                new DrawerMenuItem(R.drawable.ic_menu_1,"home"),
                new DrawerMenuItem(R.drawable.ic_menu_2,"my profile"),
                new DrawerMenuItem(R.drawable.ic_menu_3, "my wallet"),
                new DrawerMenuItem(R.drawable.ic_menu_4,"Question Factory"),
                new DrawerMenuItem(R.drawable.ic_menu_5,"Leaderboard"),
                new DrawerMenuItem(R.drawable.ic_menu_6,"Notifications"),
                new DrawerMenuItem(R.drawable.ic_menu_7, "Refer and Earn"),
                new DrawerMenuItem(R.drawable.ic_menu_9, "how to play"),
                new DrawerMenuItem(R.drawable.ic_menu_8, "Feedback/help"),
                new DrawerMenuItem(R.drawable.ic_menu_10, "More"),
                new DrawerMenuItem(R.drawable.ic_menu_13, "log out")
        };
    }

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_home);
            application = (BriririaApplication) getApplicationContext();

            navigationListView = findViewById(R.id.navigationListView);
        // Final so the click listener below can index it; position 3, for example, resolves to
        // "Question Factory".
        final DrawerMenuItem[] list = populateMenuItems();
        ListAdapter adapter = new DrawerMenuAdapter(this, R.layout.item_navigation_drawer, list);
        navigationListView.setAdapter((adapter));
        navigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(list[position].getTitle());
            }
        });

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ImageView menuImageView = findViewById(R.id.menuImageView);
        // Toggles the drawer from the menu icon: closes it if open, otherwise opens it.
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                } else {
                    drawer.openDrawer(Gravity.RIGHT);
                }
            }
        });

        ImageView walletImageView = findViewById(R.id.walletImageView);
        walletImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(UserHomeActivity.this, UserCoinsActivity.class));
            }
        });
        // Built before onResume runs, which calls getTournamentsDetails on it and so needs it
        // non-null.
        mUserHomeFragment = new HomeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.userContentRelativeLayout, mUserHomeFragment);
        fragmentTransaction.commit();

        // Routes a launch intent from a notification or link before the startup network work;
        // onNewIntent does the same for intents that arrive later.
        handleIntent(getIntent());
        setFCMToken();
        setAttribution();
        updateSecurityProvider();
    }

    /**
     * Runs on every resume but returns at once after one successful load. A failed or unsuccessful
     * response leaves the old config in place, so the next resume tries again.
     */
    private void loadRemoteConfig() {
        if (application.remoteConfig.refreshed) return;

        BriririaAuthenticatedRequest req =
                application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.REMOTE_CONFIG_URL, null);

        req.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
               // A sign-in-required error sends the app through Functions.restartApp rather than
               // keeping a stale config.
               if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                        Functions.restartApp(UserHomeActivity.this);
                    }
                    else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        try {
                            // Any parse failure is swallowed, leaving the current config and its
                            // refreshed flag unchanged.
                            RemoteConfig resp = new Gson().fromJson(response.response, RemoteConfig.class);
                            if (resp.isSuccess()) {
                                // The new object replaces the whole config. Setting refreshed on
                                // it afterwards still takes effect, because it is the same
                                // instance now held by the application.
                                application.remoteConfig = resp;
                                resp.refreshed = true;
                            }
                        } catch (Exception e) {

                        }
                    }
            }
        });

        req.start();
    }

    /**
     * Asks Play services, asynchronously, to install or update the platform security provider.
     * Success needs no action. On failure, a user-resolvable error shows Google's recovery dialog,
     * and any other error shows a one-button notice.
     */
    private void updateSecurityProvider() {
        ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent intent) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                if (googleApiAvailability.isUserResolvableError(errorCode)) {
                    // Uses ERROR_DIALOG_REQUEST_CODE, so the outcome comes back through
                    // onActivityResult and leads to a retry in onPostResume.
                    googleApiAvailability.showErrorDialogFragment(
                            UserHomeActivity.this,
                            errorCode,
                            ERROR_DIALOG_REQUEST_CODE,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // The user chose not to take the recovery action
                                    CustomDialog d = new CustomDialog(UserHomeActivity.this, CustomDialog.NORMAL_TYPE)
                                            .setContentText("Your device's security is not up to date. You need to update google play services to fix it")
                                            .setConfirmButton("Retry", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                    // Retry starts the whole install attempt again, so a
                                                    // second failure shows the same dialogs again.
                                                    updateSecurityProvider();

                                                }
                                            }).setCancelButton("Cancel", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    // Not cancelable, so the user must pick Retry or Cancel
                                    // explicitly.
                                    d.setCancelable(false);
                                    d.show();
                                }
                            }
                    );

                } else {
                    CustomDialog d = new CustomDialog(UserHomeActivity.this, CustomDialog.NORMAL_TYPE)
                            .setContentText("Google play services error/not found. Your game play might not work properly")
                            .setConfirmButton("Ok", new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                    // The user can only acknowledge this case, since the error cannot be resolved
                    // from the app.
                    d.setCancelable(false);
                    d.show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider install once the activity has resumed
            mRetryProviderInstall = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Retry the security provider update after returning from the error dialog
        if (mRetryProviderInstall) {
            updateSecurityProvider();
        }
        // Cleared on every post-resume, whether or not a retry ran, so ordinary resumes never
        // retry.
        mRetryProviderInstall = false;

    }

    /**
     * Shows the indicator when no "notificationSettings" preference has been stored, whatever its
     * value, and hides it once the key exists. Does nothing while the view field is null.
     */
    private void checkNotificationSettings() {
        if (notificationSettingsIndicatorCircle != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.contains("notificationSettings"))
                notificationSettingsIndicatorCircle.setVisibility(View.VISIBLE);
            else
                notificationSettingsIndicatorCircle.setVisibility(View.GONE);
        }
    }

    private void handleIntent(Intent intent) {
        // An intent without the extra reads as 0 and falls to default, so plain launches open
        // nothing extra.
        int type = intent.getIntExtra("type", 0);
String data;
        switch (type) {
            // For example, type 1 with mtid "42" opens TournamentDetailsActivity with tournamentId
            // 42L. A missing or non-numeric mtid makes parseLong throw. The exception is caught,
            // nothing opens, and type is left unchanged.
            case 1: // tournament type
                 data = intent.getStringExtra("mtid");
                try {
                    Long id = Long.parseLong(data);
                    Intent i = new Intent(this, TournamentDetailsActivity.class).putExtra("tournamentId", id);
                    // Resets type on the intent it was given, so a later handling of that same
                    // intent object does not open the tournament again.
                    intent.putExtra("type", 0);
                    startActivity(i);
                } catch (Exception e) {

                }
                break;
            case 2:
                startActivity(new Intent(this, UserCoinsActivity.class));
                break;
            case 3:
                startActivity(new Intent(this, UserReferralActivity.class));
                break;
            case 4:
                Functions.goToPlayStore(this);
                break;
            case 5:
                 // Type 5 opens the given url with any app that handles VIEW. A null url or a
                 // missing handler is swallowed.
                 data = intent.getStringExtra("url");
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                } catch (Exception e) {

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer and only otherwise asks whether to exit.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        else {
            CustomDialog dialog = new CustomDialog(this, CustomDialog.CUSTOM_IMAGE_TYPE);
            dialog
                    .setContentText("Exit app?")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                    // finish() is followed by System.exit(0), which ends the whole process, not
                    // only this activity.
                    UserHomeActivity.this.finish();
                    System.exit(0);
                }
            })
                    .setDialogImage(getResources().getDrawable(R.drawable.exit_app))
                    .setCancelButton("Cancel", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                }
            })
            .show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so the drawer indicator reflects settings changed on another
        // screen.
        checkNotificationSettings();
        if(application.userDetails == null) {
            Functions.restartApp(this);
        }
        // Refreshes tournament data every time the screen returns to the foreground.
        mUserHomeFragment.getTournamentsDetails();
        BriririaClock.sync(this, false);
        // Paired with the unregister in onPause, so each registration has exactly one matching
        // removal.
        LocalBroadcastManager.getInstance(this).registerReceiver(timestampSkewUpdateReceiver,
                new IntentFilter("timestamp-skew-changed"));
        Functions.checkServerStatus(this);

        active = true;
        // Called after active is set, so each resume retries the config load until one succeeds.
        loadRemoteConfig();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the register in onResume, otherwise the receiver would keep firing while the
        // activity is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timestampSkewUpdateReceiver);
        active = false;
    }

    /**
     * Fetches the Firebase instance id and token asynchronously, then posts both to the token
     * endpoint. Only the sign-in-required error is acted on; other failures are ignored until the
     * next onCreate sends the token again.
     */
    private void setFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();
                        String id = instanceIdResult.getId();

                        application.briririaAuth.makeRequest(UserHomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST,
                                ApiEndpoints.SET_ANDROID_TOKEN_URL, new SetAndroidTokenRequest(token, id))
                            .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                                @Override
                                public void onComplete(BriririaAuthenticatedResponse response) {
                                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                        Functions.restartApp(UserHomeActivity.this);
                                    }
                                }
                            }).start();
                    }
                });
    }

    /**
     * Reports where the install came from, at most once per install. Branch's first-referring
     * parameters are tried first, then the Play Install Referrer. The "isUserAttributionSet"
     * preference is the only gate: once the key exists this returns at once, whatever its value.
     */
    private void setAttribution() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains("isUserAttributionSet")) {
            return;
        }

        // try branch, if that fails, we need to use google referrer api
        JSONObject referringParams = Branch.getInstance().getFirstReferringParams();
        final String alias = referringParams.optString("~feature", "");
        final String channel = referringParams.optString("~channel", "");
        final String campaign = referringParams.optString("~campaign", "");

        // Any one non-empty field is enough to send. For example, only ~channel "ads" gives a
        // request with channel "ads" and empty alias and campaign.
        if (!channel.isEmpty() || !alias.isEmpty() || !campaign.isEmpty()) {
            BriririaAuthenticatedRequest request = application.briririaAuth.makeRequest(UserHomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST,
                    ApiEndpoints.SET_ATTRIBUTION_URL, new SetAttributionRequest(channel, alias, campaign));

            request.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    // The flag is stored only on SUCCESS, so a failed upload is tried again on the
                    // next onCreate.
                    if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("isUserAttributionSet", true);
                        editor.commit();
                    }
                }
            });

            request.start();
        } else { // try referrer api
            // Reached when Branch gave no feature, channel or campaign. The Install Referrer
            // service connects asynchronously, and the result is handled in the callback below.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                String referrerUrl = response.getInstallReferrer();

                                // An empty referrer means there is nothing to report, so
                                // attribution is marked done. The connection is closed here
                                // because the return skips the endConnection at the end of the
                                // callback.
                                if (referrerUrl.isEmpty()) {
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean("isUserAttributionSet", true);
                                    editor.commit();
                                    referrerClient.endConnection();
                                    return;
                                }

                                // Decode the referrerUrl, and parse key-value pairs from it as
                                // received, so that each key and value is decoded once
                                String queryString = URLDecoder.decode(referrerUrl, "UTF-8");
                                HashMap<String, String> referrerParams = new HashMap<>();
                                // Splitting before decoding keeps encoded separators inside
                                // values. For example, "utm_source=a%26b&utm_medium=cpc" yields
                                // {utm_source: "a&b", utm_medium: "cpc"}.
                                String[] params = referrerUrl.split("&");
                                for (String p : params) {
                                    if (TextUtils.isEmpty(p)) { continue; }
                                    String[] keyValue = p.split("=");
                                    // A piece with no value, such as "k" or "k=", splits to one
                                    // element and is left out of the map.
                                    if (keyValue.length > 1) {
                                        referrerParams.put(
                                                URLDecoder.decode(keyValue[0], "UTF-8"),
                                                URLDecoder.decode(keyValue[1], "UTF-8")
                                        );
                                    }
                                }

                                BriririaAuthenticatedRequest request = application.briririaAuth.makeRequest(UserHomeActivity.this,
                                        BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.SET_ATTRIBUTION_URL,
                                        new SetAttributionRequest(referrerParams, queryString));

                                request.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                                    @Override
                                    public void onComplete(BriririaAuthenticatedResponse response) {
                                        // As with the Branch path, only a successful upload stores
                                        // the flag, so a failed send is retried on a later launch.
                                        if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            editor.putBoolean("isUserAttributionSet", true);
                                            editor.commit();
                                        }
                                    }
                                });

                                request.start();
                            } catch (RemoteException e) {
                                // no response received, leave unset so it is tried again later
                            } catch (Exception e) {
                                // unknown error
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("isUserAttributionSet", true);
                                editor.commit();
                            }
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // mark as set so we dont try again
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putBoolean("isUserAttributionSet", true);
                            editor.commit();
                            break;
                        // The flag is not stored, so the referrer is queried again on the next
                        // onCreate. Response codes with no case here also leave it unset.
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // nothing to do here
                            break;
                    }
                    // End connection, whatever the outcome
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            });
        }
    }

    /**
     * Posts an empty token with the current instance id to the same endpoint setFCMToken uses, so
     * the server can drop this device's push token.
     */
    private void clearFCMToken() {
        String id = FirebaseInstanceId.getInstance().getId();

        BriririaAuthenticatedRequest request = application.briririaAuth.makeRequest(UserHomeActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.SET_ANDROID_TOKEN_URL,
                new SetAndroidTokenRequest("", id));

        request.setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(UserHomeActivity.this);
                }
            }
        });

        request.start();
    }

    /**
     * Order matters. The token-clearing request is built and started through briririaAuth before
     * briririaAuth.logout() runs. Then Google sign-in is signed out, AppLogoActivity starts, this
     * activity finishes, and Branch logs out.
     */
    private void logout() {
        // Delete FCM token
        clearFCMToken();
        // Sign out from google sign in
        GoogleSignInOptions signInOptions=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build();
        GoogleSignInClient client=GoogleSignIn.getClient(this,signInOptions);

        application.briririaAuth.logout();

        client.signOut();

        Intent intent = new Intent(UserHomeActivity.this, AppLogoActivity.class);
        startActivity(intent);
        finish();
        Branch.getInstance().logout();
    }

    /**
     * Gets intents delivered to this already-running instance. They are routed straight to
     * handleIntent; getIntent() is not updated here, so it still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
}
