/*
 * Runs the launcher against the local server in four cases: a first sign-in through
 * SignInStandInActivity, a returning account, a refused login, and a server status that sends the
 * launcher to the server-down screen. Remembered accounts and the signed-out BriririaAuth at the
 * start of each test come from StandInTest; server.state is read under its lock because server
 * threads write it.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.activities.ServerDownActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import standin.server.State;

/** Sign-in and server status, from the launcher against the stand-in server. */
public class SignInTest extends StandInTest {

    /**
     * Builds the launcher and waits until it shows its sign-in options, the point where a user
     * picks an account.
     */
    private static AppLogoActivity launcherWithSignInOptions(Intent launch) {
        AppLogoActivity logo = Robolectric.buildActivity(AppLogoActivity.class, launch).setup().get();
        waitUntil(() -> logo.findViewById(R.id.signInOptions).getVisibility() == View.VISIBLE);
        return logo;
    }

    /**
     * Counts the access tokens the server holds for that uid; comparing the counts before and
     * after a request shows whether it logged in again.
     */
    private static int tokensOf(long uid) {
        synchronized (server.state) {
            return (int) server.state.tokens.values().stream().filter(u -> u == uid).count();
        }
    }

    @Test
    public void firstSignInMakesTheUserAndOpensHome() {
        AppLogoActivity logo = launcherWithSignInOptions(new Intent(Intent.ACTION_MAIN));
        logo.findViewById(R.id.googleSignInButton).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(logo).getNextStartedActivityForResult();
        // Robolectric also records the for-result start as a plain start; taking it off that queue
        // lets nextStarted below return the home intent.
        shadowOf(logo).getNextStartedActivity();

        SignInStandInActivity account = Robolectric.buildActivity(SignInStandInActivity.class, forResult.intent).setup().get();
        account.emailField.setText("first-sign-in@example.com");
        account.signInButton.performClick();
        // Hands the sign-in activity's result code and intent back to the launcher, as the system
        // does when that activity returns.
        shadowOf(logo).receiveResult(forResult.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

        Intent home = nextStarted(logo);
        assertEquals(UserHomeActivity.class.getName(), home.getComponent().getClassName());
        State.User made;
        synchronized (server.state) {
            made = server.state.userByEmail("first-sign-in@example.com");
        }
        assertNotNull(made);
        // The app's userDetails must carry the uid that the server gave the new user.
        assertEquals(made.uid, ((BriririaApplication) logo.getApplication()).userDetails.getUid());
    }

    @Test
    public void returningUserGoesStraightHomeAndKeepsItsToken() {
        UserHomeActivity home = startSignedIn("returning@example.com");
        long uid = ((BriririaApplication) home.getApplication()).userDetails.getUid();
        int tokens = tokensOf(uid);

        // -1 means no answer yet; the listener replaces it with the response's error code.
        AtomicInteger code = new AtomicInteger(-1);
        ((BriririaApplication) home.getApplication()).briririaAuth
                .makeRequest(home, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.USER_INFO_URL, null)
                .setOnCompleteListener(response -> code.set(response.errorCode)).start();
        waitUntil(() -> code.get() != -1);

        assertEquals(BriririaAuthenticatedResponse.SUCCESS, code.get());
        // An unchanged token count means the request used the token from the earlier sign-in and
        // did not log in again.
        assertEquals(tokens, tokensOf(uid));
    }

    @Test
    public void refusedLoginShowsTheSignInOptionsAgain() {
        // An email with no "@" is refused by the server, as the error code asserted below shows.
        rememberAccount("no-at-sign");
        AppLogoActivity logo = launcherWithSignInOptions(new Intent(Intent.ACTION_MAIN));
        // No screen is started: the launcher stays on its sign-in options.
        assertNull(shadowOf(logo).getNextStartedActivity());

        AtomicInteger code = new AtomicInteger(-1);
        ((BriririaApplication) logo.getApplication()).briririaAuth
                .makeRequest(logo, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.USER_INFO_URL, null)
                .setOnCompleteListener(response -> code.set(response.errorCode)).start();
        waitUntil(() -> code.get() != -1);
        assertEquals(BriririaAuthenticatedResponse.ERROR_BRIRIRIA_LOGIN_FAILED, code.get());
    }

    @Test
    public void serverStatusSendsTheLauncherToServerDown() {
        server.setServerStatus(true, 62);
        // Any System.exit reached during the launch throws a SecurityException instead of ending
        // the test JVM; every other permission check passes, so the test runs normally and can
        // remove the manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit trapped");
            }
        });
        try {
            AppLogoActivity logo = Robolectric.buildActivity(AppLogoActivity.class).setup().get();
            Intent relaunch = nextStarted(logo);
            assertEquals("server_check", relaunch.getStringExtra("purpose"));
            assertFalse(relaunch.getBooleanExtra("status", true));

            AppLogoActivity again = Robolectric.buildActivity(AppLogoActivity.class, relaunch).create().get();
            Intent down = nextStarted(again);
            assertEquals(ServerDownActivity.class.getName(), down.getComponent().getClassName());
            ServerDownActivity screen = Robolectric.buildActivity(ServerDownActivity.class, down).setup().get();
            String expected;
            synchronized (server.state) {
                // The expected footer is the server's own unsupported-version message, with its
                // placeholder filled in.
                expected = server.state.serverStatus.get("androidVersionUnsupportedMessage").getAsString().replace("{currentVersionCode}", "61");
            }
            assertEquals(expected, ((TextView) screen.findViewById(R.id.footerTextView)).getText().toString());
        } finally {
            // Removes the exit trap and resets the shared server's status, so later tests do not
            // see either.
            System.setSecurityManager(null);
            server.setServerStatus(true, 0);
        }
    }
}
