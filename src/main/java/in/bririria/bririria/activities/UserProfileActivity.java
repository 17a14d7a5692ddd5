/*
 * Lets the signed-in user edit their name, username, language preference and profile picture, and
 * shows their email and phone. onCreate fills the fields from the application-wide userDetails,
 * loads the avatar, and asks the server for supported languages to fill the spinner. onResume
 * switches between showing the phone number and an add-phone button. Tapping the picture opens the
 * crop library, and a successful crop sets imageChanged. Saving checks the input and posts an
 * update, adding the picture as Base64 JPEG only when it changed; the saved values reach
 * userDetails only after the success dialog is confirmed. Loading and saving share one
 * progress-dialog field.
 */
package in.bririria.bririria.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.SupportedLanguagesAdapter;
import in.bririria.bririria.data.models.NetworkClasses.SupportedLanguagesResponse;
import in.bririria.bririria.data.models.NetworkClasses.UpdateUserDetailsRequest;
import in.bririria.bririria.data.models.NetworkClasses.UpdateUserDetailsResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.io.ByteArrayOutputStream;

public class UserProfileActivity extends AppCompatActivity {

    BriririaApplication application;
    EditText nameEditText, usernameEditText, emailTextView, phoneTextView;
    RelativeLayout saveButton;
    TextView saveButtonTextView;
    CircleImageView pictureImageView;
    AppCompatSpinner languageSpinner;
    TextView languageHeaderTextView, phoneHeaderTextView, addPhoneButtonTextView;
    RelativeLayout addPhoneButton, phoneLayout;
    CustomDialog mProgressDialog;
    ZInnerToolbar zInnerToolbar;
    /**
     * Set only in onActivityResult after a successful crop. It decides whether save encodes the
     * picture and whether the avatar in userDetails is replaced. Nothing in this class sets it
     * back to false, so later saves from the same screen send the image again.
     */
    private boolean imageChanged = false;


    /**
     * Reads the trimmed fields and the selected language code, then checks username before name,
     * so a form with both empty reports only "Username Empty". It then builds the request and
     * posts it. The Retry button also runs this listener through saveButton.callOnClick().
     */
    View.OnClickListener saveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String name = nameEditText.getText().toString().trim();
            final String username = usernameEditText.getText().toString().trim();
            // The cast relies on loadSupportedLanguages having filled the spinner through
            // SupportedLanguagesAdapter with SupportedLanguagesResponse.Language items.
            final String languagePreference = ((SupportedLanguagesResponse.Language) languageSpinner.getSelectedItem()).code;

            if (username.isEmpty()) {
                CustomDialog dialog = new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE)
                        .setTitleText("Username Empty")
                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                // Returning here closes nothing but the error dialog; no progress dialog is open
                // yet and no request is sent.
                return;
            }

            if (name.isEmpty()) {
                CustomDialog dialog = new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE)
                        .setTitleText("Name Empty")
                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
                return;
            }

            UpdateUserDetailsRequest request;
            if (imageChanged) {
                // Takes the pixels of the drawable that setImageURI put in the view after
                // cropping. The crop was requested at exactly 400 by 400.
                Bitmap yourSelectedImage = ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG quality 40 (out of 100) keeps the upload small, at the cost of image
                // quality.
                yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 40, stream);
                byte[] byte_arr = stream.toByteArray();
                // Base64.DEFAULT adds line breaks to the encoded text, and the string is sent as
                // it is inside the request.
                String imageStr = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                request = new UpdateUserDetailsRequest(username, name, languagePreference, imageStr);
            } else
                request = new UpdateUserDetailsRequest(username, name, languagePreference);

            // Opens a non-cancelable progress dialog. cancelDialog at the start of the callback
            // closes it whatever the outcome.
            showDialog("Saving");
            application.briririaAuth.makeRequest(UserProfileActivity.this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.USER_UPDATE_URL, request)
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {
                            cancelDialog();

                            // If sign-in is required, the app restarts. SUCCESS only means the
                            // exchange worked: the JSON body carries its own success flag, checked
                            // below. Any other code shows the generic toast.
                            if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                                Functions.restartApp(UserProfileActivity.this);
                            } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                                try {
                                    // A body that fails to parse, or that leaves the parsed object
                                    // null, throws inside this try and ends in the catch's generic
                                    // toast.
                                    UpdateUserDetailsResponse updateDetailsResponse = new Gson().fromJson(response.response, UpdateUserDetailsResponse.class);
                                    if (updateDetailsResponse.isSuccess()) {
                                        CustomDialog dialog = new CustomDialog(UserProfileActivity.this, CustomDialog.SUCCESS_TYPE)
                                                .setTitleText("Success")
                                                .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog dialog) {
                                                        // userDetails is updated only when Ok is tapped.
                                                        // Until then, the in-memory details keep the old
                                                        // values even though the server accepted the new
                                                        // ones.
                                                        application.userDetails.setName(name);
                                                        application.userDetails.setUsername(username);
                                                        application.userDetails.setLanguagePreference(languagePreference);
                                                        if (imageChanged) {
                                                            // Takes the bitmap from the image view at confirm
                                                            // time instead of reusing the one encoded for the
                                                            // request.
                                                            Bitmap bitmap = ((BitmapDrawable) pictureImageView.getDrawable()).getBitmap();
                                                            application.userDetails.setAvatar(bitmap);
                                                        }
                                                        dialog.dismiss();
                                                    }
                                                });
                                        dialog.setCancelable(false);
                                        dialog.show();
                                    } else {
                                        new CustomDialog(UserProfileActivity.this, CustomDialog.ERROR_TYPE)
                                                .setTitle("Error")
                                                .setContentText(updateDetailsResponse.getError())
                                                .setConfirmButton("Retry", new CustomDialog.Callback() {
                                                    @Override public void onClick(CustomDialog dialog) {
                                                        dialog.dismiss();
                                                        // Retry runs the whole save listener again, so it
                                                        // rereads the current fields, checks them again and
                                                        // posts a new request.
                                                        saveButton.callOnClick();
                                                    }
                                                })
                                                .setCancelButton("Back", new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog dialog) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(UserProfileActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(UserProfileActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).start();
        }
    };

    /**
     * Opens the crop screen with guidelines and a fixed 1:1 frame, and asks for output of exactly
     * 400x400. The result comes back to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    View.OnClickListener pickImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // start picker to get image for cropping and then use the image in cropping activity
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .setRequestedSize(400, 400, CropImageView.RequestSizeOptions.RESIZE_EXACT)
                    .start(UserProfileActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        application = (BriririaApplication) getApplicationContext();

        // Without user details, the screen cannot be filled, so Functions.restartApp is called.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("My Profile").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                UserProfileActivity.this.finish();
            }
        });

        nameEditText = findViewById(R.id.nameEditText);
        usernameEditText = findViewById(R.id.usernameEditText);
        emailTextView = findViewById(R.id.emailTextView);
        saveButton = findViewById(R.id.saveButton);
        saveButtonTextView = findViewById(R.id.saveButtonTextView);
        pictureImageView = findViewById(R.id.pictureImageView);
        languageHeaderTextView = findViewById(R.id.languageHeaderTextView);
        languageSpinner = findViewById(R.id.languageSpinner);
        phoneHeaderTextView = findViewById(R.id.phoneHeaderTextView);
        phoneTextView = findViewById(R.id.phoneTextView);
        addPhoneButton = findViewById(R.id.addPhoneButton);
        phoneLayout = findViewById(R.id.phoneLayout);
        addPhoneButtonTextView = findViewById(R.id.addPhoneButtonTextView);

        // The fields are filled from the shared details, so saving without edits sends the current
        // values again.
        nameEditText.setText(application.userDetails.getName());
        emailTextView.setText(application.userDetails.getEmail());
        usernameEditText.setText(application.userDetails.getUsername());

        saveButton.setOnClickListener(saveButtonClickListener);

        //setup image picker
        if (application.userDetails.getAvatar() != null)
            pictureImageView.setImageBitmap(application.userDetails.getAvatar());
        else {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon);
            Glide.with(application).setDefaultRequestOptions(options).load(application.userDetails.getAvatarUrl()).into(pictureImageView);
        }
        pictureImageView.setOnClickListener(pickImageListener);

        // Starts the language request behind a blocking progress dialog; the spinner is filled
        // when the response arrives.
        loadSupportedLanguages();
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so a phone number put into userDetails while the
        // user was away shows up here.
        super.onResume();

        // setup phone related views
        if (application.userDetails.getPhone() == null) {
            phoneTextView.setVisibility(View.GONE);
            phoneLayout.setVisibility(View.GONE);
            addPhoneButton.setVisibility(View.VISIBLE);
            // Set on each resume while there is no phone number; each call replaces the previous
            // listener.
            addPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(UserProfileActivity.this, OTPActivity.class));
                }
            });
        } else {
            phoneTextView.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            phoneTextView.setText(application.userDetails.getPhone());
            addPhoneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a GET to the supported-languages endpoint. On success it shows the chooser only for
     * two or more languages, sets the adapter and selects the user's current preference. If the
     * body reports failure, it shows the server's error; on a parse or transport failure, a
     * generic toast. Either way it calls onBackPressed to leave the screen, because save needs a
     * selected language.
     */
    private void loadSupportedLanguages() {
        showDialog("Loading..");
        application.briririaAuth.makeRequest(UserProfileActivity.this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.SUPPORTED_LANGUAGES_URL, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();

                        if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(UserProfileActivity.this);
                        } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                SupportedLanguagesResponse supportedLanguagesResponse = new Gson().fromJson(response.response, SupportedLanguagesResponse.class);
                                if (supportedLanguagesResponse.isSuccess()) {
                                    // With exactly one language, the chooser is hidden but the
                                    // adapter still holds it, so save sends that single code.
                                    if (supportedLanguagesResponse.languages.size() <= 1) {
                                        // no need to display this because there is just one language choice available
                                        languageHeaderTextView.setVisibility(View.GONE);
                                        languageSpinner.setVisibility(View.GONE);
                                    } else {
                                        languageHeaderTextView.setVisibility(View.VISIBLE);
                                        languageSpinner.setVisibility(View.VISIBLE);
                                    }

                                    SupportedLanguagesAdapter adapter = new SupportedLanguagesAdapter(UserProfileActivity.this, supportedLanguagesResponse.languages);
                                    languageSpinner.setAdapter(adapter);

                                    // set the selection to the current user's language preference in order to display it at first
                                    String user_locale = application.userDetails.getLanguagePreference();
                                    // Linear search. The loop stops at the first code equal to
                                    // user_locale; if none matches, languagePosition ends equal to
                                    // size. For example, preference "fr" against ["en","hi"] gives
                                    // 2, which falls back to index 0. A null preference never
                                    // matches, so it also gets index 0.
                                    int languagePosition = 0;
                                    for (SupportedLanguagesResponse.Language language : supportedLanguagesResponse.languages) {
                                        if (language.code.equals(user_locale))
                                            break;
                                        languagePosition++;
                                    }
                                    if (languagePosition < supportedLanguagesResponse.languages.size())
                                        languageSpinner.setSelection(languagePosition);
                                    else
                                        languageSpinner.setSelection(0);

                                } else {
                                    Toast.makeText(UserProfileActivity.this, supportedLanguagesResponse.getError(), Toast.LENGTH_LONG).show();
                                    onBackPressed();
                                }
                            } catch (Exception e) {
                                Toast.makeText(UserProfileActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        } else {
                            Toast.makeText(UserProfileActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                }).start();
    }

    /**
     * Creates a new non-cancelable progress dialog and keeps it in mProgressDialog. Only one
     * dialog is tracked, so each call should be paired with cancelDialog.
     */
    void showDialog(String message) {
        mProgressDialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        mProgressDialog.setTitle(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Dismisses the dialog only if it is showing, then clears the field. Further calls do nothing
     * while the field is null.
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
        // Closes any progress dialog still open when the activity is destroyed, such as one whose
        // request has not finished.
        cancelDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only crop results. On RESULT_OK it shows the cropped image from its URI, marks
        // it changed and reminds the user to save. On the crop error code it shows the error text.
        // A cancelled crop leaves everything unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                pictureImageView.setImageURI(resultUri);
                imageChanged = true;
                Toast.makeText(this, "Please don't forget to tap on Save!", Toast.LENGTH_LONG).show();
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, result.getError().toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
