/*
 * Exercises the profile screens reached from the home drawer: editing and saving name, username
 * and language, the avatar picked through the crop activity, adding a phone by OTP, and the
 * referral code screen. Each test signs in with its own e-mail, drives the activity through its
 * views, then checks both the app's cached user details and the server's user record, reading the
 * latter under the server state lock. Result dialogs are caught with waitForDialog and dismissed
 * with tapOk, which also runs the main looper so the click's follow-up work finishes before the
 * next step.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import in.bririria.bririria.activities.OTPActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.activities.UserProfileActivity;
import in.bririria.bririria.activities.UserReferralActivity;
import in.bririria.bririria.data.models.NetworkClasses.SupportedLanguagesResponse.Language;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.State;

/** Issue 5: the profile, its avatar, the phone number by OTP, and Refer and Earn, from the home drawer. */
public class ProfileTest extends StandInTest {

    /**
     * Opens the profile from the drawer and waits until the language spinner has an adapter,
     * because later assertions read the spinner's items and selection.
     */
    private static ActivityController<UserProfileActivity> openProfile(UserHomeActivity home) {
        Intent intent = openFromDrawer(home, "my profile");
        assertEquals(UserProfileActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        Spinner spinner = profile.get().findViewById(R.id.languageSpinner);
        waitUntil(() -> spinner.getAdapter() != null);
        return profile;
    }

    /**
     * Sets the text only; nothing is clicked, so no validation runs yet.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** Types the value into the field and taps the button. */
    private static void submit(Activity activity, int field, String value, int button) {
        type(activity, field, value);
        activity.findViewById(button).performClick();
    }

    /** Waits for a CustomDialog whose title or message reads the text, and returns it. */
    private static Dialog waitForDialog(String text) {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Dialogs without the dailog_title view never match, and neither does a latest dialog
            // that is hidden or dismissed.
            if (d == null || !d.isShowing() || d.findViewById(R.id.dailog_title) == null) return false;
            return text.equals(((TextView) d.findViewById(R.id.dailog_title)).getText().toString())
                    || text.equals(((TextView) d.findViewById(R.id.dailog_message)).getText().toString());
        });
        // Returns whichever dialog is latest after the wait, which is the matched one unless
        // another opened in between.
        return ShadowDialog.getLatestDialog();
    }

    private static void tapOk(Dialog dialog) {
        dialog.findViewById(R.id.dialog_btn_pos).performClick();
        // Idles the main looper so work posted by the button's click runs before the caller
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Not synchronized itself; every caller in this class wraps it in a synchronized block on
     * server.state.
     */
    private static State.User serverUser(String email) {
        return server.state.userByEmail(email);
    }

    @Test
    public void profileShowsUserAndSavesEdits() {
        UserHomeActivity home = startSignedIn("profile-edit@example.com");
        UserProfileActivity profile = openProfile(home).get();
        Spinner spinner = profile.findViewById(R.id.languageSpinner);
        // Before any edit the name shows the e-mail's local part and the username is empty.
        assertEquals("profile-edit", text(profile, R.id.nameEditText));
        assertEquals("", text(profile, R.id.usernameEditText));
        assertEquals("profile-edit@example.com", text(profile, R.id.emailTextView));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Two languages are offered with en selected; position 1 is hi.
        assertEquals(2, spinner.getCount());
        assertEquals("en", ((Language) spinner.getSelectedItem()).code);

        type(profile, R.id.nameEditText, "Priya Shah");
        type(profile, R.id.usernameEditText, "priya_s");
        spinner.setSelection(1);
        profile.findViewById(R.id.saveButton).performClick();
        // Save succeeds here because both name and username are non-blank, which the next test
        // shows is required.
        tapOk(waitForDialog("Success"));

        BriririaApplication app = (BriririaApplication) profile.getApplication();
        assertEquals("Priya Shah", app.userDetails.getName());
        assertEquals("priya_s", app.userDetails.getUsername());
        assertEquals("hi", app.userDetails.getLanguagePreference());
        synchronized (server.state) {
            State.User user = serverUser("profile-edit@example.com");
            assertEquals("Priya Shah", user.name);
            assertEquals("priya_s", user.username);
            assertEquals("hi", user.languagePreference);
        }

        // Reopening from the same home checks that the saved values load back, including the
        // spinner selection.
        UserProfileActivity again = openProfile(home).get();
        assertEquals("Priya Shah", text(again, R.id.nameEditText));
        assertEquals("priya_s", text(again, R.id.usernameEditText));
        assertEquals("hi", ((Language) ((Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItem()).code);
    }

    @Test
    public void profileSaveRefusesEmptyFieldsAndATakenUsername() {
        UserProfileActivity profile = openProfile(startSignedIn("profile-refused@example.com")).get();

        // Both fields are invalid at once, yet Username Empty comes first: the username is checked
        // before the name, and a whitespace-only username counts as empty.
        type(profile, R.id.usernameEditText, "  ");
        submit(profile, R.id.nameEditText, "", R.id.saveButton);
        tapOk(waitForDialog("Username Empty"));

        // Once a username is set, the empty name is reported.
        submit(profile, R.id.usernameEditText, "someone", R.id.saveButton);
        tapOk(waitForDialog("Name Empty"));

        type(profile, R.id.nameEditText, "Some One");
        // asha is a username another user already holds on the server; the save fails with an
        // Error dialog, and neither the server record nor the app's cached details gain a
        // username.
        submit(profile, R.id.usernameEditText, "asha", R.id.saveButton);
        Dialog error = waitForDialog("Username already taken");
        assertEquals("Error", ((TextView) error.findViewById(R.id.dailog_title)).getText().toString());
        synchronized (server.state) {
            assertNull(serverUser("profile-refused@example.com").username);
        }
        assertNull(((BriririaApplication) profile.getApplication()).userDetails.getUsername());
    }

    @Test
    @Config(shadows = FileImageDecoderShadow.class)
    public void avatarFromTheCropIsSavedAndCanBeChangedAgain() throws Exception {
        UserHomeActivity home = startSignedIn("profile-avatar@example.com");
        UserProfileActivity profile = openProfile(home).get();

        // With no avatar yet, tapping the picture starts the crop activity for a result under the
        // crop library's request code.
        profile.findViewById(R.id.pictureImageView).performClick();
        assertEquals(CropImageActivity.class.getName(), nextStarted(profile).getComponent().getClassName());
        ShadowActivity.IntentForResult toCrop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, toCrop.requestCode);

        // The person picks an 800x600 picture in the crop stand-in's image chooser.
        File picked = new File(profile.getCacheDir(), "picked.png");
        // A solid red 800x600 PNG in the cache directory serves as the picked picture.
        Bitmap source = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop.intent).setup().get();
        // The crop activity asks for an image with ACTION_GET_CONTENT; feeding back the file uri
        // makes it finish with RESULT_OK and the cropped result.
        Intent chooser = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(crop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // The crop's result intent is handed to the profile as the answer to its own request; the
        // profile only keeps the picture and asks the user to tap Save.
        shadowOf(profile).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals("Please don't forget to tap on Save!", ShadowToast.getTextOfLatestToast());
        // A username is required to save, so one is typed before Save is tapped.
        submit(profile, R.id.usernameEditText, "avatar_owner", R.id.saveButton);
        tapOk(waitForDialog("Success"));

        synchronized (server.state) {
            State.User user = serverUser("profile-avatar@example.com");
            // The bytes the server stored decode to 400x400, although the source was 800x600.
            Bitmap saved = BitmapFactory.decodeByteArray(user.avatar, 0, user.avatar.length);
            assertEquals(400, saved.getWidth());
            assertEquals(400, saved.getHeight());
            // The avatar URL points under the server's /avatars/ path.
            assertTrue(user.avatarUrl.startsWith(server.httpUrl() + "/avatars/"));
        }
        assertNotNull(((BriririaApplication) profile.getApplication()).userDetails.getAvatar());

        // With the avatar now cached, the picture opens the crop again.
        UserProfileActivity again = openProfile(home).get();
        // With the avatar cached, the second tap also starts the crop activity.
        again.findViewById(R.id.pictureImageView).performClick();
        assertEquals(CropImageActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addPhoneByOtp() {
        ActivityController<UserProfileActivity> profileController = openProfile(startSignedIn("profile-otp@example.com"));
        UserProfileActivity profile = profileController.get();
        // The phone row stays hidden while the user has no phone.
        assertEquals(View.GONE, profile.findViewById(R.id.phoneLayout).getVisibility());
        profile.findViewById(R.id.addPhoneButton).performClick();
        Intent toOtp = nextStarted(profile);
        // Pausing and stopping the profile mirrors it going behind the OTP screen, so the later
        // restart().resume() can refresh it.
        profileController.pause().stop();
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, toOtp).setup().get();

        // A ten-digit number starting with 5 is refused on the device with a dialog.
        submit(otp, R.id.phoneEditText, "5876543210", R.id.phoneSubmitButton);
        tapOk(waitForDialog("Please enter a valid number"));

        // The accepted number is shown with +91 in front, and the send panel gives way to the
        // verify panel.
        submit(otp, R.id.phoneEditText, "9812345001", R.id.phoneSubmitButton);
        waitUntil(() -> otp.findViewById(R.id.verifyRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, otp.findViewById(R.id.sendRelativeLayout).getVisibility());
        assertEquals("An OTP is sent to +919812345001. Please enter it here", text(otp, R.id.verifyHeaderTextView));
        // Reads the code the server generated for that number so the test can enter it later.
        String code = server.otpFor("+919812345001");

        // A code containing a letter is refused with a dialog.
        submit(otp, R.id.otpEditText, "12a4", R.id.otpSubmitButton);
        tapOk(waitForDialog("Please enter a valid otp"));

        // Picks a six-digit code sure to differ from the real one: 222222 if the real code is
        // 111111, else 111111. The refusal arrives as a toast, not a dialog.
        submit(otp, R.id.otpEditText, code.equals("111111") ? "222222" : "111111", R.id.otpSubmitButton);
        waitUntil(() -> "Wrong OTP".equals(ShadowToast.getTextOfLatestToast()));

        submit(otp, R.id.otpEditText, code, R.id.otpSubmitButton);
        // The right code saves the phone on the server, and the OTP activity is finishing once
        // Success is dismissed.
        tapOk(waitForDialog("Success"));
        assertTrue(otp.isFinishing());
        synchronized (server.state) {
            assertEquals("+919812345001", serverUser("profile-otp@example.com").phone);
        }

        // Restarting and resuming the profile reloads the user, so the phone row shows and the add
        // button hides.
        profileController.restart().resume();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.phoneLayout).getVisibility());
        assertEquals("+919812345001", text(profile, R.id.phoneTextView));
        assertEquals(View.GONE, profile.findViewById(R.id.addPhoneButton).getVisibility());
    }

    @Test
    public void referAndEarnCopiesSharesAndRedeems() {
        UserHomeActivity home = startSignedIn("profile-refer@example.com");
        Intent intent = openFromDrawer(home, "Refer and Earn");
        UserReferralActivity referral = Robolectric.buildActivity(UserReferralActivity.class, intent).setup().get();
        String code;
        synchronized (server.state) {
            // The expected code comes from the server record, so the screen is checked against it.
            code = serverUser("profile-refer@example.com").referralCode;
        }
        assertEquals(code, text(referral, R.id.myReferralCodeTextView));

        // Copying puts the code as the first item of the clipboard's primary clip and toasts a
        // confirmation.
        referral.findViewById(R.id.copyCodeButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) referral.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Referral code copied", ShadowToast.getTextOfLatestToast());

        // Share wraps an ACTION_SEND in a chooser; its text holds the referral link and the user's
        // code.
        referral.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play quizzes and win at https://links.quizapp.example/referral. Use my referral code "
                + code + " for extra coins.", send.getStringExtra(Intent.EXTRA_TEXT));

        // Surrounding spaces are trimmed before redeeming, so the server stores RAVI20; a
        // successful redeem hides the redeem section.
        submit(referral, R.id.redeemCodeEditText, " RAVI20 ", R.id.redeemCodeButton);
        tapOk(waitForDialog("Success"));
        assertEquals(View.GONE, referral.findViewById(R.id.redeemCodeRelativeLayout).getVisibility());
        synchronized (server.state) {
            assertEquals("RAVI20", serverUser("profile-refer@example.com").referredBy);
        }
    }

    @Test
    public void redeemRefusesABlankAndAnUnknownCode() {
        Intent intent = openFromDrawer(startSignedIn("profile-refer-bad@example.com"), "Refer and Earn");
        UserReferralActivity referral = Robolectric.buildActivity(UserReferralActivity.class, intent).setup().get();

        // A whitespace-only code is refused on the device and an unknown one by the server, each
        // with its own dialog; either way the section stays visible and referredBy stays null.
        submit(referral, R.id.redeemCodeEditText, "   ", R.id.redeemCodeButton);
        tapOk(waitForDialog("Please enter valid code"));

        submit(referral, R.id.redeemCodeEditText, "NOPE99", R.id.redeemCodeButton);
        tapOk(waitForDialog("Invalid referral code"));
        assertEquals(View.VISIBLE, referral.findViewById(R.id.redeemCodeRelativeLayout).getVisibility());
        synchronized (server.state) {
            assertNull(serverUser("profile-refer-bad@example.com").referredBy);
        }
    }
}
