package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.data.models.DrawerMenuItem;
import in.bririria.bririria.util.BriririaAuth;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.server.StandInServer;
import standin.server.State;

/**
 * Base of the tests: starts the stand-in server once on 127.0.0.1 and points the app at it
 * (before any app class reads ApiEndpoints), and joins the app's screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    protected static final StandInServer server = startServer();

    /** The screens of this test that are created, started and resumed, as their lifecycle callbacks tell. */
    private final List<Activity> created = new ArrayList<>(), started = new ArrayList<>(), resumed = new ArrayList<>();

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

    /**
     * BriririaAuth is a process-wide singleton: each test starts signed out, as a new process does,
     * once the requests that an earlier test left running have ended (their answers would sign it in
     * again as that test's user).
     */
    @Before
    public void signOutOfBriririaAuth() {
        settle();
        BriririaAuth.getInstance().logout();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                resumed.add(activity);
            }

            public void onActivityPaused(Activity activity) {
                resumed.remove(activity);
            }

            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }

            public void onActivityStarted(Activity activity) {
                started.add(activity);
            }

            public void onActivityStopped(Activity activity) {
                started.remove(activity);
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
                created.remove(activity);
            }
        });
    }

    /**
     * The screens that a test left open are paused, stopped and destroyed, as when the process ends:
     * their timers, sockets and receivers would otherwise go on in the next test, signing the shared
     * BriririaAuth in as this test's user. Then the requests that they left running end, and their
     * answers are dropped unrun: run on a destroyed screen, one could start its timers again.
     * A test that goes on after its player has left the app calls it too.
     */
    @After
    public void endScreensLeftOpen() {
        for (Activity activity : new ArrayList<>(resumed)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        }
        for (Activity activity : new ArrayList<>(started)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnStop(activity);
        }
        for (Activity activity : new ArrayList<>(created)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        }
        awaitRequests(System.currentTimeMillis() + 10_000);
        dropPostsOfTheApp();
    }

    /**
     * Waits until no request of the app is running on a background thread, then runs their answers;
     * again while those answers start further requests (a sign-in, then the request it was for).
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 10_000;
        do {
            awaitRequests(end);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end && requestRunning());
    }

    /** Waits until no request of the app is running on a background thread, or the time is up. */
    private static void awaitRequests(long end) {
        while (System.currentTimeMillis() < end && requestRunning()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Drops what the app's code has posted to the main thread and that has not run yet. */
    private static void dropPostsOfTheApp() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        List<Message> posts = new ArrayList<>();
        try {
            Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            synchronized (queue) {
                for (Message m = (Message) head.get(queue); m != null; m = (Message) next.get(m)) {
                    if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith("in.bririria.bririria.")) {
                        posts.add(Message.obtain(m));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Message post : posts) {
            post.getTarget().removeCallbacks(post.getCallback());
        }
    }

    /** Whether a thread runs the app's code, or has been started by it and not yet begun ("Thread-N"). */
    private static boolean requestRunning() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
                && (Arrays.toString(t.getValue()).contains("in.bririria.bririria.")
                || t.getValue().length == 0 && t.getKey().getName().matches("Thread-\\d+")));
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

    /** The text of the TextView with that id under the view. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        UserHomeActivity started = Robolectric.buildActivity(UserHomeActivity.class, home).setup().get();
        settle();
        return started;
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

    /** POSTs the JSON to the stand-in, with the access token if one is given; returns the reply. */
    protected static String post(String path, String token, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) {
                c.setRequestProperty("Authorization", "Bearer " + token);
            }
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the user at the stand-in as a first sign-in does, with a username and a phone; returns its access token. */
    protected static String userWithProfile(String email) {
        String reply = post("/v1.0/auth/login", null, "{\"provider\":\"google\",\"idToken\":\"standin:" + email + "\"}");
        synchronized (server.state) {
            State.User user = server.state.userByEmail(email);
            user.username = user.name;
            user.phone = String.format("+9198%08d", user.uid);
        }
        return JsonParser.parseString(reply).getAsJsonObject().get("accessToken").getAsString();
    }
}
