package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.data.models.DrawerMenuItem;
import in.bririria.bririria.util.BriririaAuth;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Base of the tests: starts the stand-in server once on 127.0.0.1 and points the app at it
 * (before any app class reads ApiEndpoints), and joins the app's screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static final StandInServer server = startServer();

    private static StandInServer startServer() {
        try {
            StandInServer s = StandInServer.start(Paths.get("stubs/server/data.json"));
            System.setProperty("bririria.api", s.httpUrl());
            System.setProperty("bririria.realtimeWs", s.realtimeWsUrl());
            System.setProperty("bririria.gameplayWs", s.gameplayWsUrl());
            return s;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** BriririaAuth is a process-wide singleton: each test starts signed out, as a new process does. */
    @Before
    public void signOutOfBriririaAuth() {
        BriririaAuth.getInstance().logout();
    }

    /** Runs the main looper until the condition holds, while background requests go on. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Remembers the account in the sign-in stand-in, as a former sign-in leaves it. */
    protected static void rememberAccount(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences(SignInStandInActivity.PREFS, 0)
                .edit().putString(SignInStandInActivity.KEY_EMAIL, email).commit();
    }

    /** From the launcher to the home screen of a signed-in user, with the given launch intent. */
    protected static UserHomeActivity startSignedIn(String email, Intent launch) {
        rememberAccount(email);
        AppLogoActivity logo = Robolectric.buildActivity(AppLogoActivity.class, launch).setup().get();
        Intent home = nextStarted(logo);
        assertEquals(UserHomeActivity.class.getName(), home.getComponent().getClassName());
        assertNotNull(((BriririaApplication) logo.getApplication()).userDetails);
        return Robolectric.buildActivity(UserHomeActivity.class, home).setup().get();
    }

    protected static UserHomeActivity startSignedIn(String email) {
        return startSignedIn(email, new Intent(Intent.ACTION_MAIN));
    }

    /** Opens the home drawer, taps the item with that title and returns the intent it started. */
    protected static Intent openFromDrawer(UserHomeActivity home, String title) {
        home.findViewById(R.id.menuImageView).performClick();
        ListView menu = home.findViewById(R.id.navigationListView);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((DrawerMenuItem) menu.getItemAtPosition(i)).getTitle().equals(title)) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                return nextStarted(home);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }
}
