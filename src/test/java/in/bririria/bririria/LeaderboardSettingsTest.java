package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import in.bririria.bririria.activities.NotificationSettingsActivity;
import in.bririria.bririria.activities.OverallLeaderBoardActivity;
import in.bririria.bririria.activities.PrizeDistributionCalculatorActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.data.models.NotificationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/** Issue 10: the overall leaderboard, the prize calculator and the notification settings. */
public class LeaderboardSettingsTest extends StandInTest {

    /**
     * Checks that the intent targets the expected activity, then builds it through setup so that
     * it reaches resumed.
     */
    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The row at that position, after laying the list out tall enough for every row. */
    private static View row(RecyclerView rv, int i) {
        // Exact measures of 1080 by 50000 px make the list bind every row these tests read, so a
        // view holder exists for each position asked for.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 50000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String name(State.User u) {
        // A user without a username is expected to show as empty text.
        return u.username == null ? "" : u.username;
    }

    private static OverallLeaderBoardActivity leaderboardFromDrawer(String email) {
        UserHomeActivity home = startSignedIn(email);
        OverallLeaderBoardActivity board = build(OverallLeaderBoardActivity.class, openFromDrawer(home, "Leaderboard"));
        // The adapter is set only once the leaderboard fetch completes, so its presence means the
        // data has loaded.
        waitUntil(() -> ((RecyclerView) board.findViewById(R.id.leaderBoardRecyclerView)).getAdapter() != null);
        return board;
    }

    @Test
    public void overallLeaderboardShowsTopThreeInTheHeaderAndRanksTheRest() {
        startSignedIn("board-top@example.com");
        List<State.User> users;
        List<State.User> added = new ArrayList<>();
        synchronized (server.state) {
            State.User me = server.state.userByEmail("board-top@example.com");
            me.username = "boardtop";
            // 50_000 coins shows as "5K" in the header: the coins divided by 10 give 5000.
            me.coinsEarned = 50_000;
            // Two more players, one level with ravi's 300 coins, so that the list has rows and a
            // shared rank whichever tests ran before.
            for (int coins : new int[] {300, 100}) {
                State.User u = new State.User();
                // Each new uid is one above the current maximum. The put happens before the next
                // pass, so the two added users get consecutive uids.
                u.uid = Collections.max(server.state.users.keySet()) + 1;
                u.username = "board" + coins;
                u.email = u.username + "@example.com";
                u.coinsEarned = coins;
                server.state.users.put(u.uid, u);
                added.add(u);
            }
            // A copy taken under the lock, sorted below by coins descending, as the expected
            // order.
            users = new ArrayList<>(server.state.users.values());
        }
        users.sort((a, b) -> b.coinsEarned - a.coinsEarned);
        OverallLeaderBoardActivity board;
        try {
            board = leaderboardFromDrawer("board-top@example.com");
        } finally {
            synchronized (server.state) {
                // Runs once the board has loaded, because leaderboardFromDrawer returns only after
                // the adapter is set.
                added.forEach(u -> server.state.users.remove(u.uid));
            }
        }

        assertEquals(View.VISIBLE, board.findViewById(R.id.topperLayout).getVisibility());
        assertEquals("boardtop", text(board, R.id.positionOneTextView));
        assertEquals("5K", text(board, R.id.positionOnePrizeTextView));
        assertEquals(name(users.get(1)), text(board, R.id.positionSecondTextView));
        // Money is coins divided by 10. Below 1000 rupees no "K" form is expected.
        assertEquals(String.valueOf(users.get(1).coinsEarned / 10), text(board, R.id.positionSecondPrizeTextView));
        assertEquals(name(users.get(2)), text(board, R.id.positionThreeTextView));

        // Equal coins share a rank and the next distinct value takes the next one.
        RecyclerView rows = board.findViewById(R.id.leaderBoardRecyclerView);
        // The top three are in the header, so the list holds the rest.
        assertEquals(users.size() - 3, rows.getAdapter().getItemCount());
        int rank = 0;
        for (int i = 0; i < users.size(); i++) {
            // Dense ranking: the rank goes up only when coins differ from the previous user. For
            // example, coins 50000, 300, 300, 100 give ranks 1, 2, 2, 3.
            if (i == 0 || users.get(i).coinsEarned != users.get(i - 1).coinsEarned) {
                rank++;
            }
            if (i == 3) {
                View fourth = row(rows, 0);
                assertEquals(String.valueOf(rank), text(fourth, R.id.rankTextView));
                assertEquals(name(users.get(3)), text(fourth, R.id.nameTextView));
                assertEquals("₹ " + users.get(3).coinsEarned / 10, text(fourth, R.id.moneyTextView));
            }
        }
        // After the loop, rank is the last user's rank, and the last list row is at users.size() -
        // 4.
        View last = row(rows, users.size() - 4);
        assertEquals(String.valueOf(rank), text(last, R.id.rankTextView));
    }

    @Test
    public void overallLeaderboardOfTwoUsersHasNoHeader() {
        startSignedIn("board-two@example.com");
        Map<Long, State.User> all;
        synchronized (server.state) {
            // A LinkedHashMap copy keeps the original order for restoring. Only uid 1 and this
            // test's user remain.
            all = new LinkedHashMap<>(server.state.users);
            State.User me = server.state.userByEmail("board-two@example.com");
            server.state.users.clear();
            server.state.users.put(1L, all.get(1L));
            server.state.users.put(me.uid, me);
        }
        OverallLeaderBoardActivity board;
        try {
            board = leaderboardFromDrawer("board-two@example.com");
        } finally {
            synchronized (server.state) {
                server.state.users.clear();
                server.state.users.putAll(all);
            }
        }
        // With two users the header is hidden and both users appear as list rows.
        assertEquals(View.GONE, board.findViewById(R.id.topperLayout).getVisibility());
        RecyclerView rows = board.findViewById(R.id.leaderBoardRecyclerView);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("asha", text(row(rows, 0), R.id.nameTextView));
        assertEquals("₹ 120", text(row(rows, 0), R.id.moneyTextView));
        // The signed-in user, below uid 1, gets rank 2.
        assertEquals("2", text(row(rows, 1), R.id.rankTextView));
    }

    private static PrizeDistributionCalculatorActivity calculate(PrizeDistributionCalculatorActivity calc, String count) {
        ((EditText) calc.findViewById(R.id.numberEditText)).setText(count);
        // The click reads the count from the field and either fills the prize list or shows the
        // error text.
        calc.findViewById(R.id.checkPrizeDistributionButton).performClick();
        return calc;
    }

    /** The rows of the prize list as "ranks = rupees". */
    private static List<String> prizes(PrizeDistributionCalculatorActivity calc) {
        RecyclerView rv = calc.findViewById(R.id.prizeDistributionRecyclerView);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            list.add(text(row, R.id.rankTextView) + " = " + text(row, R.id.moneyTextView));
        }
        return list;
    }

    @Test
    public void prizeCalculatorFromLearnMoreShowsTheTierOfACount() {
        startSignedIn("calc-learn@example.com");
        TournamentDetailsActivity details = Robolectric.buildActivity(TournamentDetailsActivity.class,
                new Intent().putExtra("tournamentId", 106L)).setup().get();
        // The dynamic prize row shows once tournament 106 has loaded, and its learn-more link
        // opens the calculator.
        waitUntil(() -> details.findViewById(R.id.dynamicPrizeDistributionInfoRow).getVisibility() == View.VISIBLE);
        assertTrue(text(details, R.id.learnMoreButtonTextView).endsWith("Learn more"));
        details.findViewById(R.id.learnMoreButtonTextView).performClick();
        PrizeDistributionCalculatorActivity calc = build(PrizeDistributionCalculatorActivity.class, nextStarted(details));

        // 7 players: pot 1000 + 7 x 200 = 2400, the tier from 5 players.
        calculate(calc, "7");
        assertEquals(View.GONE, calc.findViewById(R.id.errorTextView).getVisibility());
        assertEquals(Arrays.asList("1 = ₹ 120", "2 - 3 = ₹ 60"), prizes(calc));
    }

    @Test
    public void prizeCalculatorCapsThePotAndRefusesTextAndCountsOverTheMaximum() {
        String tournament;
        synchronized (server.state) {
            // The tournament is serialized from server state and passed as the "tournament" extra,
            // so this test needs no sign-in or details screen.
            tournament = new Gson().toJson(server.state.tournaments.get(106L));
        }
        PrizeDistributionCalculatorActivity calc = build(PrizeDistributionCalculatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrizeDistributionCalculatorActivity.class).putExtra("tournament", tournament));
        // 20 players: 1000 + 20 x 200 = 5000, capped at 4000, the tier from 10 players.
        calculate(calc, "20");
        assertEquals(Arrays.asList("1 = ₹ 160", "2 - 3 = ₹ 60", "4 - 6 = ₹ 40"), prizes(calc));

        calculate(calc, "twenty");
        // Non-numeric input shows the error and hides the prize list.
        assertEquals(View.VISIBLE, calc.findViewById(R.id.errorTextView).getVisibility());
        assertEquals(View.GONE, calc.findViewById(R.id.prizeDistributionRecyclerView).getVisibility());
        assertEquals("Please enter a valid number", text(calc, R.id.errorTextView));

        calculate(calc, "21");
        // 21 players is one over the tournament's maximum of 20.
        assertEquals("Maximum participants for this tournament is 20", text(calc, R.id.errorTextView));
    }

    private static ViewGroup picker(Activity a) {
        // The topic views are the children of the first child of bubblePickerLayout.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.bubblePickerLayout)).getChildAt(0);
    }

    /** The topics of the picker, each with "+" when selected and "-" when not. */
    private static List<String> topics(Activity a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < picker(a).getChildCount(); i++) {
            View v = picker(a).getChildAt(i);
            list.add((v.isSelected() ? "+" : "-") + ((TextView) v).getText());
        }
        return list;
    }

    private static NotificationSettingsActivity settingsFromDrawer(UserHomeActivity home) {
        NotificationSettingsActivity screen = build(NotificationSettingsActivity.class, openFromDrawer(home, "Notifications"));
        // The root becomes visible only after the saved settings have been loaded.
        waitUntil(() -> screen.findViewById(R.id.rootRelativeLayout).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void notificationSettingsSaveTheChosenTopicsAndNightFlagAndShowThemAgain() {
        UserHomeActivity home = startSignedIn("notify-settings@example.com");
        NotificationSettingsActivity screen = settingsFromDrawer(home);
        // With no saved settings, every topic starts selected.
        assertEquals(Arrays.asList("+General Knowledge", "+Sports", "+Movies", "+Science", "+Others"), topics(screen));

        screen.findViewById(R.id.selectNoneButton).performClick();
        assertEquals(Arrays.asList("-General Knowledge", "-Sports", "-Movies", "-Science", "-Others"), topics(screen));
        screen.findViewById(R.id.selectAllButton).performClick();
        assertEquals(Arrays.asList("+General Knowledge", "+Sports", "+Movies", "+Science", "+Others"), topics(screen));

        picker(screen).getChildAt(1).performClick();
        // Children 1 and 3 are Sports and Science, which deselects them.
        picker(screen).getChildAt(3).performClick();
        CompoundButton night = screen.findViewById(R.id.nightSettingsSwitch);
        assertTrue(night.isChecked());
        night.performClick();
        screen.findViewById(R.id.saveButton).performClick();
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals("Settings saved", text(saved.findViewById(android.R.id.content), R.id.dailog_title));

        NotificationSettings settings = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("notificationSettings", null), NotificationSettings.class);
        // Topic ids follow picker order plus one, so the selected General Knowledge, Movies and
        // Others are 1, 3 and 5. Both lists are compared in the exact order written.
        assertEquals(Arrays.asList(1, 3, 5), settings.allowed);
        assertEquals(Arrays.asList(4, 2), settings.disallowed);
        assertFalse(settings.nightNotificationsAllowed);

        // A freshly opened screen must read the saved choices back, not the all-selected default.
        NotificationSettingsActivity again = settingsFromDrawer(home);
        assertEquals(Arrays.asList("+General Knowledge", "-Sports", "+Movies", "-Science", "+Others"), topics(again));
        assertFalse(((CompoundButton) again.findViewById(R.id.nightSettingsSwitch)).isChecked());
    }
}
