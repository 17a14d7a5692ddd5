package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import in.bririria.bririria.activities.AppLogoActivity;
import in.bririria.bririria.activities.HowToPlayActivity;
import in.bririria.bririria.activities.MoreMenuItemsActivity;
import in.bririria.bririria.activities.NotificationSettingsActivity;
import in.bririria.bririria.activities.OverallLeaderBoardActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.activities.UserCoinsActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.activities.UserProfileActivity;
import in.bririria.bririria.activities.UserReferralActivity;
import in.bririria.bririria.fragments.HomeFragment;
import in.bririria.bririria.util.BriririaAuth;
import in.bririria.bririria.util.BriririaClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/** Issue 4: the home screen, its lobby, drawer, More, How to play, log out, routing and back. */
@Config(qualifiers = "w1000dp-h6000dp")
public class HomeTest extends StandInTest {

    /**
     * The cast exposes the app's remoteConfig, whose refreshed flag tests wait on before they
     * check banners, mail or links that come from remote config.
     */
    private static BriririaApplication app() {
        return (BriririaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Takes the same lock as every other access to server.state in these tests. The result
     * supplies the uid and device-token fields that the drawer and log-out tests compare.
     */
    private static State.User user(String email) {
        synchronized (server.state) {
            return server.state.userByEmail(email);
        }
    }

    /** A tournament of this test only, in the stand-in's lobby; times in server ms. */
    private static State.Tournament addTournament(long mtid, String name, int fee, int pot, int max,
                                                  long startTime, String... tags) {
        // The caller must remove the tournament by mtid in a finally block, or it stays in the
        // lobby for later tests.
        State.Tournament t = new State.Tournament();
        t.mtid = mtid;
        t.name = name;
        t.topic = 1;
        t.entryFee = fee;
        t.basePotSize = pot;
        t.maxParticipants = max;
        // The tags are copied into a mutable list, because Arrays.asList gives a fixed-size one.
        t.tags = new ArrayList<>(Arrays.asList(tags));
        t.startTime = startTime;
        // Every test tournament lasts 600_000 ms, which is 10 minutes.
        t.endTime = startTime + 600_000;
        // An empty "en" question list, so the entry has a question map like the seeded ones.
        t.questions.put("en", new ArrayList<>());
        synchronized (server.state) {
            server.state.tournaments.put(mtid, t);
        }
        return t;
    }

    /**
     * Only attached children are scanned, and the tall screen qualifier on the class keeps every
     * lobby row laid out. Children without a nameTextView, such as the banner row, are skipped.
     * The first exact match wins, and null means no such row is on screen.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView n = list.getChildAt(i).findViewById(R.id.nameTextView);
            if (n != null && n.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The named row must be on screen, because the position comes from the attached view that row
     * finds.
     */
    private static int position(RecyclerView list, String name) {
        return list.getChildAdapterPosition(row(list, name));
    }

    private static String dialogMessage() {
        // The id is spelled as the layout spells it.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dailog_message);
    }

    private static Dialog clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // Idling runs the work that the click posted, and the dialog is returned so the caller can
        // check isShowing.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void lobbyListsSortedTournamentsWithStatesAndBanners() {
        UserHomeActivity home = startSignedIn("home-lobby@example.com");
        RecyclerView list = home.findViewById(R.id.tournamentsRecyclerView);
        long now = System.currentTimeMillis();
        // The start is 31 s away, and the lobby shows it 25 s earlier, as the time check below
        // works out. Fee 30 with one registration and base pot 250 gives (250 + 30 × 1) / 10 = ₹
        // 28, and the fee shows as 30 / 10 = ₹ 3.
        State.Tournament soon = addTournament(4101, "Home Soon", 30, 250, 50, now + 25_000 + 6_000, "HOME");
        // A free tournament with max -1, so registrations show as a bare count ("0") with no
        // "/max". Its pot of 120 shows as ₹ 12.
        addTournament(4102, "Home Expired", 0, 120, -1, now - 10_000);
        try {
            synchronized (server.state) {
                // One registration gives the "1/50" checked below.
                soon.registrations.put(2L, new State.Registration());
            }
            // The lobby's timed refresh picks them up.
            HomeFragment lobby = (HomeFragment) home.getSupportFragmentManager().getFragments().get(0);
            // The fetch is called directly instead of waiting for the timed refresh. It completes
            // asynchronously, so the rows are polled for.
            lobby.getTournamentsDetails();
            waitUntil(() -> row(list, "Home Soon") != null && row(list, "Home Expired") != null);

            // Upcoming soonest first, then the rest latest start first.
            List<String> order = Arrays.asList("Home Soon", "Bonus Cup", "Members Only",
                    "Home Expired", "Yesterday's Classic");
            for (int i = 1; i < order.size(); i++) {
                assertTrue(order.get(i) + " " + position(list, order.get(i - 1)) + " " + position(list, order.get(i)),
                        position(list, order.get(i - 1)) < position(list, order.get(i)));
            }

            View soonRow = row(list, "Home Soon");
            // The shown time is the start minus 25 s, in the default locale's hh:mma, upper-cased.
            String time = new SimpleDateFormat("hh:mma", Locale.getDefault()).format(soon.startTime - 25_000).toUpperCase();
            assertEquals(time, text(soonRow, R.id.timeTextView));
            assertEquals("₹ 3", text(soonRow, R.id.feeTextView));
            assertEquals("1/50", text(soonRow, R.id.registrationsTextView));
            assertEquals("₹ 28", text(soonRow, R.id.prizePoolTextView));
            assertEquals("HOME", text(soonRow, R.id.tagsTextView).trim());
            assertEquals("REGISTRATIONS OPEN", text(soonRow, R.id.infoTextView));
            assertEquals(View.VISIBLE, soonRow.findViewById(R.id.timerRelativeLayout).getVisibility());
            // Once the lobby's fetches have settled, the countdown ticks with the main looper.
            long settled = System.currentTimeMillis() + 1000;
            // Wall-clock time must pass the settle point. The row's text is then read, and 2 s of
            // looper time must change it.
            waitUntil(() -> System.currentTimeMillis() > settled);
            String countdown = text(row(list, "Home Soon"), R.id.countdownView);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNotEquals(countdown, text(row(list, "Home Soon"), R.id.countdownView));

            View expiredRow = row(list, "Home Expired");
            assertEquals("FREE", text(expiredRow, R.id.feeTextView));
            assertEquals("0", text(expiredRow, R.id.registrationsTextView));
            assertEquals("₹ 12", text(expiredRow, R.id.prizePoolTextView));
            assertEquals(View.GONE, expiredRow.findViewById(R.id.tagsTextView).getVisibility());
            assertEquals("EXPIRED", text(expiredRow, R.id.infoTextView));
            assertEquals(View.GONE, expiredRow.findViewById(R.id.timerRelativeLayout).getVisibility());
            assertEquals("RELIVE OPEN", text(row(list, "Yesterday's Classic"), R.id.infoTextView));

            // Row 0: the banners.
            waitUntil(() -> app().remoteConfig.refreshed);
            // Row 0 of the lobby holds the strip of three remote-config banners.
            RecyclerView banners = list.getChildAt(0).findViewById(R.id.extraInfoRecyclerView);
            assertEquals(3, banners.getChildCount());
            assertEquals("Weekend Mega Quiz  Learn More", text(banners.getChildAt(0), R.id.contentTextView));
            assertEquals("AD: QuizApp Gold  Learn More", text(banners.getChildAt(2), R.id.contentTextView));
            // Bound again, as when the strip scrolls back, the Gold banner is labelled once.
            banners.getAdapter().bindViewHolder(banners.getChildViewHolder(banners.getChildAt(2)), 2);
            assertEquals("AD: QuizApp Gold  Learn More", text(banners.getChildAt(2), R.id.contentTextView));
            banners.getChildAt(0).findViewById(R.id.contentTextView).performClick();
            // The first banner opens its link straight away. The second, below, asks for
            // confirmation, and its link opens only after the positive button.
            Intent view = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://quizapp.example/weekend", view.getDataString());
            banners.getChildAt(1).findViewById(R.id.contentTextView).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("You will be redirected outside of the app", dialogMessage());
            clickDialogButton(R.id.dialog_btn_pos);
            assertEquals("https://quizapp.example/invite", shadowOf(home).getNextStartedActivity().getDataString());
            banners.getChildAt(2).findViewById(R.id.contentTextView).performClick();
            String gold = shadowOf(home).getNextStartedActivity().getDataString();
            // The third banner's link is the remote-config link with a channel query appended and
            // "&tags=banner" at the end.
            assertTrue(gold, gold.startsWith(server.state.remoteConfig.get("briririaGoldLink").getAsString() + "?~channel="));
            assertTrue(gold, gold.endsWith("&tags=banner"));

            // A tap opens the tournament's details.
            row(list, "Home Soon").findViewById(R.id.rootFrameLayout).performClick();
            Intent details = shadowOf(home).getNextStartedActivity();
            assertEquals(TournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(4101L, details.getLongExtra("tournamentId", 0));
            // Further taps wait for the home to resume.
            row(list, "Home Expired").findViewById(R.id.rootFrameLayout).performClick();
            // Null proves the second tap queued no start.
            assertNull(shadowOf(home).getNextStartedActivity());

            // Once its start has passed, the clock sync's broadcast moves it below the upcoming ones.
            waitUntil(() -> BriririaClock.getCurrentTimestamp() > soon.startTime - 25_000 + 500);
            assertTrue(position(list, "Home Soon") < position(list, "Bonus Cup"));
            BriririaClock.sync(home, true);
            // The sort after the broadcast puts it below Movie Night but still above Home Expired.
            waitUntil(() -> position(list, "Home Soon") > position(list, "Movie Night"));
            assertTrue(position(list, "Home Soon") < position(list, "Home Expired"));
            // From its offset start until 3 s after its start, no state shows.
            assertEquals("", text(row(list, "Home Soon"), R.id.infoTextView));
            assertEquals(View.GONE, row(list, "Home Soon").findViewById(R.id.timerRelativeLayout).getVisibility());

            // A tournament that the stand-in no longer lists leaves on the next refresh.
            synchronized (server.state) {
                // Only 4102 is dropped from the server, and the refresh must remove its row while
                // keeping the rest in order.
                server.state.tournaments.remove(4102L);
            }
            lobby.getTournamentsDetails();
            waitUntil(() -> row(list, "Home Expired") == null);
            assertTrue(position(list, "Movie Night") < position(list, "Home Soon"));
        } finally {
            // Runs even when an assertion fails. Removing an mtid that is already gone is a no-op
            // on the map.
            synchronized (server.state) {
                server.state.tournaments.remove(4101L);
                server.state.tournaments.remove(4102L);
            }
        }
    }

    /** Runs the frames of the drawer's slide (Robolectric draws no frames by itself). */
    private static DrawerLayout frames(UserHomeActivity home) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // 30 frames of 16 ms give about 480 ms of looper time. computeScroll advances the drawer's
        // scroller one step per frame.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return drawer;
    }

    private static ListView openDrawer(UserHomeActivity home) {
        // The menu icon opens the drawer on the END side, and the list is returned for clicking
        // items.
        home.findViewById(R.id.menuImageView).performClick();
        assertTrue(frames(home).isDrawerOpen(Gravity.END));
        return home.findViewById(R.id.navigationListView);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndFeedbackComposesMail() {
        UserHomeActivity home = startSignedIn("home-drawer@example.com");
        ListView menu = openDrawer(home);
        // Child 0 is a header that shows the logo and hides the item layout, so titles are read
        // from child 1 on.
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.logoImageView).getVisibility());
        assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.itemLayout).getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < menu.getChildCount(); i++) titles.add(text(menu.getChildAt(i), R.id.titleTextView));
        assertEquals(Arrays.asList("home", "my profile", "my wallet", "Question Factory", "Leaderboard", "Notifications",
                "Refer and Earn", "how to play", "Feedback/help", "More", "log out"), titles);
        // "home" at position 1 only closes the drawer and starts nothing.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertFalse(frames(home).isDrawerOpen(Gravity.END));
        assertNull(shadowOf(home).getNextStartedActivity());

        // Each pair holds a drawer title and the activity that openFromDrawer must start.
        Object[][] screens = {{"my profile", UserProfileActivity.class}, {"my wallet", UserCoinsActivity.class},
                {"Question Factory", QuestionFactoryActivity.class}, {"Leaderboard", OverallLeaderBoardActivity.class},
                {"Notifications", NotificationSettingsActivity.class}, {"Refer and Earn", UserReferralActivity.class},
                {"how to play", HowToPlayActivity.class}, {"More", MoreMenuItemsActivity.class}};
        for (Object[] screen : screens) {
            assertEquals(((Class<?>) screen[1]).getName(), openFromDrawer(home, (String) screen[0]).getComponent().getClassName());
        }
        home.findViewById(R.id.walletImageView).performClick();
        assertEquals(UserCoinsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The support address in the mail intent comes from remote config, so the refresh is
        // awaited first.
        waitUntil(() -> app().remoteConfig.refreshed);
        Intent mail = openFromDrawer(home, "Feedback/help");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + server.state.remoteConfig.get("supportEmail").getAsString(), mail.getDataString());
        assertEquals("Help with user id " + user("home-drawer@example.com").uid, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // No mail app answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Position 9 is "Feedback/help": the header is at 0 and the eleven titles follow. The menu
        // from the earlier openDrawer call is reused.
        menu.performItemClick(menu.getChildAt(9), 9, 9);
        assertEquals("No email client found. Write us at help@quizapp.example", dialogMessage());
    }

    @Test
    public void moreOpensRemoteConfigLinks() {
        UserHomeActivity home = startSignedIn("home-more@example.com");
        waitUntil(() -> app().remoteConfig.refreshed);
        // Built from the intent the drawer item started, and not from a bare class.
        MoreMenuItemsActivity more = Robolectric.buildActivity(MoreMenuItemsActivity.class, openFromDrawer(home, "More")).setup().get();
        assertEquals("App Version\n4.0.4", text(more.getWindow().getDecorView(), R.id.appVersionTextView));
        int[] items = {R.id.item_how_to_play, R.id.item_tnc, R.id.item_privacy_policy, R.id.item_check_for_updates};
        // keys[i] is the remote-config entry whose value item i must open, so the two arrays must
        // stay in the same order.
        String[] keys = {"faqs", "tnc", "privacy", "briririaLink"};
        for (int i = 0; i < items.length; i++) {
            more.findViewById(items[i]).performClick();
            Intent link = shadowOf(more).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(server.state.remoteConfig.get(keys[i]).getAsString(), link.getDataString());
        }
    }

    @Test
    public void howToPlayShowsSevenPagesAndSkipCloses() {
        UserHomeActivity home = startSignedIn("home-howto@example.com");
        HowToPlayActivity howTo = Robolectric.buildActivity(HowToPlayActivity.class, openFromDrawer(home, "how to play")).setup().get();
        ViewPager pager = howTo.findViewById(R.id.pager);
        TabLayout dots = howTo.findViewById(R.id.tabLayout);
        // The pager and the dot tabs must agree on seven pages.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(7, dots.getTabCount());
        pager.setCurrentItem(6);
        // Idling lets the page change reach the tab layout before the selected dot is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, dots.getSelectedTabPosition());
        howTo.findViewById(R.id.skipTextView).performClick();
        assertTrue(howTo.isFinishing());
    }

    @Test
    public void logOutClearsTokenAndSignInAndReturnsToSignInOptions() {
        String email = "home-logout@example.com";
        UserHomeActivity home = startSignedIn(email);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Waits until the server holds this device's token, so its clearing on log-out can be
        // observed.
        waitUntil(() -> token.equals(user(email).androidToken));

        Intent logo = openFromDrawer(home, "log out");
        assertEquals(AppLogoActivity.class.getName(), logo.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(BriririaAuth.getInstance().getAccessToken());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(SignInStandInActivity.PREFS, 0)
                .contains(SignInStandInActivity.KEY_EMAIL));
        // The server's token becomes an empty string, while the token id stays equal to the
        // instance id.
        waitUntil(() -> "".equals(user(email).androidToken));
        assertEquals(FirebaseInstanceId.getInstance().getId(), user(email).androidTokenId);

        AppLogoActivity signIn = Robolectric.buildActivity(AppLogoActivity.class, logo).setup().get();
        // The sign-in options appear only after the logo screen's asynchronous work, hence the
        // poll.
        waitUntil(() -> signIn.findViewById(R.id.signInOptions).getVisibility() == View.VISIBLE);
    }

    @Test
    public void notificationExtrasRouteFromTheStart() {
        UserHomeActivity home = startSignedIn("home-route@example.com",
                new Intent(Intent.ACTION_MAIN).putExtra("type", 1).putExtra("mtid", "103"));
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TournamentDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(103L, details.getLongExtra("tournamentId", 0));

        // Each startSignedIn builds a fresh home with its own intent. Types 2, 3 and 5 open the
        // wallet, referral and a VIEW of the url extra.
        home = startSignedIn("home-route@example.com", new Intent(Intent.ACTION_MAIN).putExtra("type", 2));
        assertEquals(UserCoinsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home = startSignedIn("home-route@example.com", new Intent(Intent.ACTION_MAIN).putExtra("type", 3));
        assertEquals(UserReferralActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home = startSignedIn("home-route@example.com",
                new Intent(Intent.ACTION_MAIN).putExtra("type", 5).putExtra("url", "https://quizapp.example/news"));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://quizapp.example/news", view.getDataString());
    }

    @Test
    public void backClosesDrawerThenAsksExitAndCancelKeepsApp() {
        UserHomeActivity home = startSignedIn("home-back@example.com");
        openDrawer(home);
        // The latest dialog is kept, so the check after the first back shows that no new dialog
        // appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        home.onBackPressed();
        assertFalse(frames(home).isDrawerOpen(Gravity.END));
        assertEquals(before, ShadowDialog.getLatestDialog());

        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Exit app?", dialogMessage());
        // The negative button dismisses the exit dialog without finishing the home.
        Dialog exit = clickDialogButton(R.id.dialog_btn_neg);
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
    }
}
