/*
 * Shows the user's own referral code with copy and share actions, and lets a user who has not yet
 * been referred redeem someone else's code. The header image, policy link and share text come from
 * application.remoteConfig. updateUIElements builds the redeem and code views from userDetails. It
 * runs on resume, after a successful redeem is acknowledged, and when a local
 * "userDetails-changed" broadcast arrives while the screen is in the foreground. Redeeming posts
 * the entered code. On success it records referredBy, stores false for "showReferralCardView" and
 * logs an event.
 */
package in.bririria.bririria.activities;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.ActivateReferralRequest;
import in.bririria.bririria.data.models.NetworkClasses.ActivateReferralResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import io.branch.referral.util.BranchEvent;

public class UserReferralActivity extends AppCompatActivity {

    BriririaApplication application;
    ImageView imageView, redeemCodeButton, shareButton, copyCodeButton;
    TextView redeemCodeHeaderTextView, myReferralCodeTextView;
    EditText redeemCodeEditText;
    RelativeLayout redeemCodeRelativeLayout;
    BorderedLayout learnMoreBorderedLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_referral);
        application = (BriririaApplication) getApplicationContext();


        // Without user details, the referral code and referredBy cannot be read, so
        // Functions.restartApp is called.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Refer & Earn").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                UserReferralActivity.this.finish();
            }
        });

        imageView = findViewById(R.id.imageView);
        redeemCodeHeaderTextView = findViewById(R.id.redeemCodeHeaderTextView);
        myReferralCodeTextView = findViewById(R.id.myReferralCodeTextView);
        redeemCodeEditText = findViewById(R.id.redeemCodeEditText);
        shareButton = findViewById(R.id.shareButton);
        redeemCodeRelativeLayout = findViewById(R.id.redeemCodeRelativeLayout);
        redeemCodeButton = findViewById(R.id.redeemCodeButton);
        copyCodeButton = findViewById(R.id.copyCodeButton);
        learnMoreBorderedLayout = findViewById(R.id.learnMoreBorderedLayout);

        Glide.with(this).load(application.remoteConfig.referralImage).into(imageView);
        // The learn-more row appears only when the policy URL is non-empty. Tapping it opens the
        // URL with ACTION_VIEW, and any exception, such as no app able to handle it, is swallowed
        // silently.
        if (!application.remoteConfig.referralPolicyUrl.isEmpty()) {
            learnMoreBorderedLayout.setVisibility(View.VISIBLE);
            learnMoreBorderedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String url = application.remoteConfig.referralPolicyUrl;
                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        UserReferralActivity.this.startActivity(myIntent);
                    } catch (Exception e) {

                    }
                }
            });
        } else
            learnMoreBorderedLayout.setVisibility(View.GONE);

        updateUIElements();

        setShareButton();

    }

    /**
     * The share text is built when the button is tapped, not when the screen opens, so it uses the
     * current remote config and referral code.
     */
    private void setShareButton() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String referral_link = application.remoteConfig.briririaReferralLink;
                String referral_text = application.remoteConfig.referralText;
                String referral_header = application.remoteConfig.referralTextHeader;

                // Replace link and code in referral text
                String referral_code = application.userDetails.getReferralCode();
                // Every occurrence of each placeholder is replaced, link first. For example, "Use
                // %code at %link" with code AB12 and link L becomes "Use AB12 at L". A link that
                // itself contains "%code" would also have that part replaced by the code.
                referral_text = referral_text.replace("%link", referral_link).replace("%code", referral_code);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, referral_text);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, referral_header);
                sendIntent.setType("text/plain");
                // createChooser always shows the app picker titled "Invite a friend" instead of
                // going to a default share target.
                startActivity(Intent.createChooser(sendIntent, "Invite a friend"));
            }
        });

    }

    /**
     * Can run many times. The redeem listener is cleared first and attached again only while
     * referredBy is null, so after a successful redeem the hidden section cannot be triggered.
     */
    private void updateUIElements() {
        redeemCodeButton.setOnClickListener(null);
        if (application.userDetails.getReferredBy() == null) {
            redeemCodeRelativeLayout.setVisibility(View.VISIBLE);
            redeemCodeButton.setOnClickListener(redeemCodeClickListener);
        } else {
            redeemCodeRelativeLayout.setVisibility(View.GONE);
        }

        myReferralCodeTextView.setText(application.userDetails.getReferralCode());
        copyCodeButton.setOnClickListener(null);
        copyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the code current at tap time. A failure in setPrimaryClip is caught and
                // reported with a toast.
                ClipData clip = ClipData.newPlainText("Playhub referral code", application.userDetails.getReferralCode());
                try {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(UserReferralActivity.this, "Referral code copied", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(UserReferralActivity.this, "Error in copying", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A code that is blank after trimming shows a plain dialog and sends nothing. Otherwise the
     * trimmed code is posted as an ActivateReferralRequest.
     */
    View.OnClickListener redeemCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (redeemCodeEditText.getText().toString().trim().equals("")) {
                new CustomDialog(UserReferralActivity.this, CustomDialog.NORMAL_TYPE)
                        .setContentText("Please enter valid code")
                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                showDialog("Redeeming");
                final String referralCode = redeemCodeEditText.getText().toString().trim();
                application.briririaAuth.makeRequest(UserReferralActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.REFERRAL_URL, new ActivateReferralRequest(referralCode))
                        .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                            @Override
                            public void onComplete(BriririaAuthenticatedResponse response) {
                                cancelDialog();

                                // Same outcome handling as the other authenticated requests:
                                // restart if sign-in is required, parse the body on SUCCESS, and a
                                // generic toast otherwise.
                                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                    Functions.restartApp(UserReferralActivity.this);
                                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                    try {
                                        ActivateReferralResponse activateReferralResponse = new Gson().fromJson(response.response, ActivateReferralResponse.class);
                                        if (activateReferralResponse.isSuccess()) {
                                            new CustomDialog(UserReferralActivity.this, CustomDialog.SUCCESS_TYPE)
                                                    .setTitleText("Success")
                                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog dialog) {
                                                            dialog.dismiss();
                                                            // Runs after Ok is tapped. By then setReferredBy
                                                            // below has already run, because it follows show()
                                                            // in the same callback, so the redeem section is
                                                            // hidden.
                                                            updateUIElements();
                                                        }
                                                    })
                                                    .show();
                                            application.userDetails.setReferredBy(referralCode);
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(UserReferralActivity.this);
                                            SharedPreferences.Editor editor = sharedPref.edit();
                                            // Stores false under "showReferralCardView" in the
                                            // default shared preferences; apply writes to disk in
                                            // the background.
                                            editor.putBoolean("showReferralCardView", false);
                                            editor.apply();

                                            // Logs a "REFERRAL_SUCCESSFUL" event through
                                            // BranchEvent, only after the server confirmed the
                                            // redeem.
                                            BranchEvent branchEvent = new BranchEvent("REFERRAL_SUCCESSFUL");
                                            branchEvent.logEvent(UserReferralActivity.this);
                                        } else {
                                            new CustomDialog(UserReferralActivity.this, CustomDialog.ERROR_TYPE)
                                                    .setContentText(activateReferralResponse.getError())
                                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                        @Override
                                                        public void onClick(CustomDialog dialog) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(UserReferralActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(UserReferralActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                }
                            }
                        }).start();
            }
        }
    };

    /**
     * The progress dialog shared by showDialog and cancelDialog; it is null when none is open.
     */
    CustomDialog dialog;

    /**
     * Dismisses the dialog only if it is showing, then clears the field. Further calls do nothing.
     */
    void cancelDialog() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Replaces the tracked dialog with a new non-cancelable progress dialog. It should be paired
     * with cancelDialog.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(UserReferralActivity.this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    ZInnerToolbar zInnerToolbar;

    /**
     * Treats the action-bar home item as back; all other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Rebuilds the referral views from userDetails whenever a "userDetails-changed" local
     * broadcast arrives.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIElements();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so the receiver listens only in the
        // foreground. Broadcasts missed while paused are covered by the updateUIElements call on
        // resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("userDetails-changed"));
        updateUIElements();
    }
}
