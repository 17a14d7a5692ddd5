/*
 * Attaches a phone number to the signed-in user in two steps. The send step posts the +91 number
 * to the request-OTP endpoint through the application's authenticated request helper; on success,
 * the send section is hidden and the verify section shown. The verify step posts that same number
 * with the typed code; on success, it sets the phone on userDetails and shows a dialog whose Ok
 * closes the screen. The number field carries the value from the first step to the second. Both
 * steps share one progress dialog.
 */
package in.bririria.bririria.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.BaseResponse;
import in.bririria.bririria.data.models.NetworkClasses.RequestOTPRequest;
import in.bririria.bririria.data.models.NetworkClasses.VerifyOTPRequest;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

public class OTPActivity extends AppCompatActivity {

    ZInnerToolbar zInnerToolbar;
    TextView phoneHeaderTextView, verifyHeaderTextView, phoneSubmitButtonTextView, otpSubmitButtonTextView;
    EditText phoneEditText, otpEditText;
    RelativeLayout phoneSubmitButton, otpSubmitButton, sendRelativeLayout, verifyRelativeLayout;
    CustomDialog mProgressDialog;

    /**
     * Supplies briririaAuth for requests and userDetails, which is updated after a successful
     * verification.
     */
    BriririaApplication application;

    /**
     * Set on every send tap, even one that fails validation. Verify sends whatever value it holds.
     */
    String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        this.application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = (ZInnerToolbar) findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Add Number");

        zInnerToolbar.setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        phoneHeaderTextView = (TextView) findViewById(R.id.phoneHeaderTextView);
        verifyHeaderTextView = (TextView) findViewById(R.id.verifyHeaderTextView);

        phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        otpEditText = (EditText) findViewById(R.id.otpEditText);

        phoneSubmitButton = (RelativeLayout) findViewById(R.id.phoneSubmitButton);
        otpSubmitButton = (RelativeLayout) findViewById(R.id.otpSubmitButton);

        sendRelativeLayout = (RelativeLayout) findViewById(R.id.sendRelativeLayout);
        verifyRelativeLayout = (RelativeLayout) findViewById(R.id.verifyRelativeLayout);

        phoneSubmitButtonTextView = (TextView) findViewById(R.id.phoneSubmitButtonTextView);
        otpSubmitButtonTextView = (TextView) findViewById(R.id.otpSubmitButtonTextView);

        // The listener fields are assigned when the activity is constructed, so they already exist
        // here.
        phoneSubmitButton.setOnClickListener(sendOtpListener);
        otpSubmitButton.setOnClickListener(verifyOtpListener);
    }

    View.OnClickListener sendOtpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The user types only the local digits, and the country prefix is added here.
            number = "+91" + phoneEditText.getText().toString();

            // Requires +91 followed by ten digits, the first being 6, 7, 8 or 9. Example:
            // "9876543210" becomes "+919876543210" and passes; "5876543210" and "09876543210" both
            // fail.
            if (number.matches("^\\+91[6789][0-9]{9}$")) {
                showDialog("Processing");

                // Blocks repeat taps while the request is in flight. onComplete turns the button
                // back on.
                phoneSubmitButton.setClickable(false);
                application.briririaAuth.makeRequest(OTPActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.REQUEST_OTP_URL, new RequestOTPRequest(number)).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        phoneSubmitButton.setClickable(true);
                        // A lost Google sign-in cannot be fixed on this screen, so the app is
                        // restarted.
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OTPActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            // Catches Gson parse errors and the exception thrown when parsing
                            // returns null.
                            try {
                                BaseResponse resp = new Gson().fromJson(response.response, BaseResponse.class);
                                if (resp.isSuccess()) {
                                    showVerifyButton();
                                } else {
                                    Toast.makeText(OTPActivity.this, resp.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(OTPActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(OTPActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                        }
                    }
                }).start();
            } else {
                (new CustomDialog(OTPActivity.this, CustomDialog.ERROR_TYPE)).setContentText("Please enter a valid number")
                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    };

    /**
     * Sends the stored number together with the typed code.
     */
    View.OnClickListener verifyOtpListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String otp = otpEditText.getText().toString();

            // Accepts 4 to 10 digits and nothing else. Example: "1234" passes, while "123" and
            // "12a4" fail.
            if (otp.matches("^[0-9]{4,10}$")) {

                showDialog("Processing");

                // Same repeat-tap guard as in the send step.
                otpSubmitButton.setClickable(false);
                application.briririaAuth.makeRequest(OTPActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.VERIFY_OTP_URL, new VerifyOTPRequest(number, otp)).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        otpSubmitButton.setClickable(true);
                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(OTPActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                BaseResponse resp = new Gson().fromJson(response.response, BaseResponse.class);
                                // The phone on userDetails is set right after the success dialog
                                // is shown, before the user taps Ok.
                                if (resp.isSuccess()) {
                                    (new CustomDialog(OTPActivity.this, CustomDialog.SUCCESS_TYPE)).setTitleText("Success")
                                            .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog dialog) {
                                                    dialog.dismiss();
                                                    onBackPressed();
                                                }
                                            }).show();
                                    //update userDetails
                                    application.userDetails.setPhone(number);
                                } else {
                                    Toast.makeText(OTPActivity.this, resp.getError(), Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(OTPActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(OTPActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                        }
                    }
                }).start();
            } else {
                (new CustomDialog(OTPActivity.this, CustomDialog.ERROR_TYPE)).setContentText("Please enter a valid otp")
                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    };

    /**
     * Switches from the send section to the verify section and names the number the code was sent
     * to.
     */
    private void showVerifyButton() {
        sendRelativeLayout.setVisibility(View.GONE);
        phoneSubmitButton.setVisibility(View.GONE);

        verifyRelativeLayout.setVisibility(View.VISIBLE);
        otpSubmitButton.setVisibility(View.VISIBLE);

        verifyHeaderTextView.setText("An OTP is sent to " + number + ". Please enter it here");
    }

    /**
     * Does nothing while a dialog exists, so a second call keeps the first dialog and its message.
     */
    void showDialog(String msg) {
        if (mProgressDialog == null) {
            mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
            mProgressDialog.setTitle(msg);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    /**
     * Dropping the reference lets the next showDialog create a new dialog.
     */
    void cancelDialog() {

        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from outliving its window when the activity is destroyed
        // mid-request.
        cancelDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
