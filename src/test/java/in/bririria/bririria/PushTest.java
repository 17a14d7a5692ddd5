/*
 * Acts as the Android host around the app's push features: it hands data and notification messages
 * straight to the messaging service, reads the notification slot, taps notifications through their
 * pending intents, and fires alarms and install-referrer broadcasts itself. Notification checks go
 * through posted(), which reads the notification at Constants.NOTIFICATION_ID, so a new post there
 * replaces the one read before. Server records are read through user() under the server state
 * lock, while the token, reminder and attribution tests wait for the app's requests to change
 * them. The time-zone test restores the default zone in a finally block so later tests see the
 * original.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.services.BriririaFirebaseInstanceIdService;
import in.bririria.bririria.services.BriririaFirebaseMessagingService;
import in.bririria.bririria.util.BriririaClock;
import in.bririria.bririria.util.Constants;
import in.bririria.bririria.util.NotificationUtils;

import io.branch.referral.PrefHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standin.server.State;

/** Issue 11: push messages, push token, start reminder and install attribution; the test plays the host. */
public class PushTest extends StandInTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Null until something is posted under NOTIFICATION_ID; later posts with that id replace
     * earlier ones.
     */
    private static Notification posted() {
        return shadowOf(notifications()).getNotification(Constants.NOTIFICATION_ID);
    }

    /**
     * Holds the lock only for the lookup; callers then read the returned record's fields outside
     * it.
     */
    private static State.User user(String email) {
        synchronized (server.state) {
            return server.state.userByEmail(email);
        }
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at the
     * last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Builds the service through Robolectric's lifecycle and calls onMessageReceived directly, as
     * Firebase would on delivery.
     */
    private static void push(RemoteMessage message) {
        Robolectric.setupService(BriririaFirebaseMessagingService.class).onMessageReceived(message);
    }

    /** The tap of the posted notification opens the start, which routes to that tournament's details. */
    private static void tapOpensDetails(String email, Notification notification, long mtid) {
        // The intent saved inside the notification's PendingIntent targets the launch activity,
        // not the details screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppLogoActivity.class.getName(), tap.getComponent().getClassName());
        // Starting signed in with that intent makes the home forward to the tournament named by
        // the message.
        UserHomeActivity home = startSignedIn(email, tap);
        Intent details = nextStarted(home);
        assertEquals(TournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(mtid, details.getLongExtra("tournamentId", 0));
    }

    @Test
    public void dataMessagePostsNotificationWhoseTapOpensTheTournament() {
        // A type 1 message with mtid 103 posts a notification whose tap leads to tournament 103.
        push(new RemoteMessage(data("title", "Quiz at 9", "body", "Big prizes tonight", "type", "1", "mtid", "103")));
        Notification n = posted();
        assertEquals("Quiz at 9", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Big prizes tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Posted on the app's channel, which must exist on the manager with the expected name.
        assertEquals(NotificationUtils.ANDROID_CHANNEL_ID, n.getChannelId());
        assertEquals(NotificationUtils.ANDROID_CHANNEL_NAME,
                notifications().getNotificationChannel(n.getChannelId()).getName().toString());
        tapOpensDetails("push-message@example.com", n, 103);
    }

    /** Sets the default time zone so that the device's hour now is the given one. */
    private static void deviceHour(int hour) {
        // Offset is the target hour minus the current UTC hour, wrapped into 0..23 and then into
        // -11..12. Example: UTC 20:00 and target 3 give floorMod(-17, 24) = 7, so GMT+07:00; UTC
        // 22:00 and target 12 give 14, which becomes -10, so GMT-10:00. %+03d always writes a sign
        // and two digits.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
    }

    @Test
    public void topicAndNightSettingsDropDataMessagesAndNotificationOnlyShows() {
        // Topic 1 allowed, topics 2 and 3 disallowed, no night notifications; commit writes the
        // settings before any push is handled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("notificationSettings",
                "{\"version\":1,\"allowed\":[1],\"disallowed\":[2,3],\"nightNotificationsAllowed\":false}").commit();
        TimeZone zone = TimeZone.getDefault();
        try {
            deviceHour(12);
            // Every topic of this message is disallowed, so it is dropped even at noon.
            push(new RemoteMessage(data("title", "Sports", "body", "b", "type", "2", "topics", "[2,3]")));
            assertNull(posted());
            deviceHour(3);
            // It has an allowed topic but arrives at 3 a.m. with night notifications off, so it is
            // dropped too.
            push(new RemoteMessage(data("title", "Night", "body", "b", "type", "2", "topics", "[1,2]")));
            assertNull(posted());
            deviceHour(12);
            // The same topics pass at noon: one allowed topic is enough.
            push(new RemoteMessage(data("title", "Day", "body", "b", "type", "2", "topics", "[1,2]")));
            assertEquals("Day", posted().extras.getString(Notification.EXTRA_TITLE));
        } finally {
            TimeZone.setDefault(zone);
        }
        // A notification-only message with an empty data map is shown from its title and body.
        push(new RemoteMessage(new HashMap<>(), "Hello", "A new week of quizzes"));
        assertEquals("Hello", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new week of quizzes", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushTokenIsStoredOnTheUserAtStartAndOnRefresh() {
        String email = "push-token@example.com";
        startSignedIn(email);
        // The token and id of this run's instance id; both must reach the user record.
        String token = FirebaseInstanceId.getInstance().getToken();
        String id = FirebaseInstanceId.getInstance().getId();
        waitUntil(() -> token.equals(user(email).androidToken) && id.equals(user(email).androidTokenId));
        synchronized (server.state) {
            // Clearing both under the lock means the next wait can only pass after a fresh send.
            user(email).androidToken = null;
            user(email).androidTokenId = null;
        }
        // A token refresh sends the pair again without restarting the app.
        Robolectric.setupService(BriririaFirebaseInstanceIdService.class).onTokenRefresh();
        waitUntil(() -> token.equals(user(email).androidToken) && id.equals(user(email).androidTokenId));
    }

    @Test
    public void registrationSetsReminderWhoseNotificationOpensTheTournament() throws Exception {
        String email = "push-reminder@example.com";
        userWithProfile(email);
        startSignedIn(email);
        // Registering for tournament 107 is what schedules the reminder.
        TournamentDetailsActivity details = TournamentDetailsTest.register(107);
        waitUntil(() -> text(details, R.id.genericButtonTextView).equals("ALREADY REGISTERED"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        long start;
        synchronized (server.state) {
            start = server.state.tournaments.get(107L).startTime;
        }
        // The reminder fires 25 s plus 3 minutes, 205,000 ms in all, before the server start time,
        // converted to the device clock by serverToLocalTimestamp.
        assertEquals(BriririaClock.serverToLocalTimestamp(start - 25_000 - 3 * 60_000), alarm.triggerAtTime);
        assertNull(posted());
        // Firing the alarm's PendingIntent by hand and idling the looper posts the reminder
        // notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tournament you registered for is about to start", posted().extras.getString(Notification.EXTRA_TITLE));
        tapOpensDetails(email, posted(), 107);
    }

    @Test
    public void installReferrerReachesBranchAndMeasurement() {
        // Clearing the log first makes entry 0 under the AppMeasurement tag come from this
        // broadcast.
        ShadowLog.clear();
        // Setting the package limits the broadcast to this app's receivers.
        app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "utm_source=partner&link_click_id=777"));
        shadowOf(Looper.getMainLooper()).idle();
        // The link_click_id in the referrer reaches Branch's preferences.
        assertEquals("777", PrefHelper.getInstance(app()).getLinkClickIdentifier());
        assertTrue(ShadowLog.getLogsForTag("AppMeasurement").get(0).msg.contains("utm_source=partner&link_click_id=777"));
    }

    /** The Play Store's install referrer service, as the host would bind it. */
    private static void playStoreReferrer(String referrer) {
        // Registers the store's package, the referrer service and its bind action with the package
        // manager, then maps that component to a binder, so a bind succeeds and the stub's a
        // method returns a bundle whose install_referrer is the given string.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app().getPackageManager()).installPackage(store);
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app().getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle a(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /** Starts the home again and waits for its push token, so that its attribution step is past too. */
    private static void startAndSettle(String email) {
        // Clearing the token makes the wait below pass only after this start has sent a token
        // again.
        synchronized (server.state) {
            if (user(email) != null) user(email).androidToken = null;
        }
        startSignedIn(email);
        waitUntil(() -> user(email).androidToken != null);
    }

    @Test
    public void attributionPostsUtmFromTheInstallReferrerOnce() {
        String email = "push-attribution@example.com";
        // Without the Play Store service (FEATURE_NOT_SUPPORTED) nothing is posted and it is marked as set.
        startAndSettle(email);
        assertNull(user(email).attribution);
        // The flag is stored even though nothing was posted.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isUserAttributionSet", false));

        // A new install whose Play Store has the referrer.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        // The campaign is URL-encoded here; the server receives it decoded in both the campaign
        // field and the whole referrer string.
        String referrer = "utm_source=newsletter&utm_medium=email&utm_campaign=diwali%20cup";
        playStoreReferrer(referrer);
        startSignedIn(email);
        waitUntil(() -> user(email).attribution != null);
        assertEquals("newsletter", user(email).attribution.get("source").getAsString());
        assertEquals("email", user(email).attribution.get("medium").getAsString());
        assertEquals("diwali cup", user(email).attribution.get("campaign").getAsString());
        assertEquals("utm_source=newsletter&utm_medium=email&utm_campaign=diwali cup",
                user(email).attribution.get("referrerString").getAsString());
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isUserAttributionSet", false));

        // With the flag set again, clearing the server's attribution and restarting must not post
        // it a second time.
        synchronized (server.state) {
            user(email).attribution = null;
        }
        startAndSettle(email);
        assertNull(user(email).attribution);
    }
}
