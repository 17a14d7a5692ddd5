/*
 * Drives the tournament details screen through Robolectric against a test server whose state the
 * tests read and edit directly, always under a lock on server.state. Static helpers shift a
 * tournament's times, count its registrations, open the details for a tournament id and wait for
 * the action button's label, then tap through the dialogs that registration or the Gold
 * advertisement raise. The tests check what the screen shows for each time window and price, which
 * registrations go through or are refused and why, the reminder alarm, the prize tab, and the
 * rules and demo dialogs. A registration added only for one check is removed in a finally block,
 * so later opens of that tournament see it as it was.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.bririria.bririria.activities.PrizeDistributionCalculatorActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.activities.TournamentReliveLobbyActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.activities.UserProfileActivity;
import in.bririria.bririria.activities.UserReferralActivity;
import in.bririria.bririria.dialogs.TournamentRegistrationAmountDialog;
import in.bririria.bririria.dialogs.TournamentRegistrationCodeDialog;
import in.bririria.bririria.dialogs.ZDemoDialog;
import in.bririria.bririria.dialogs.ZTournamentRulesDialog;
import in.bririria.bririria.receivers.AlarmReceiver;
import in.bririria.bririria.util.BriririaClock;
import in.bririria.bririria.util.Functions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.State;

/** Tournament details and registration (issue 7), against the stand-in server. */
public class TournamentDetailsTest extends StandInTest {

    /** Moves the tournament's start and end to these many seconds from now. */
    static State.Tournament setTimes(long mtid, long start, long end) {
        // Every read or write of server.state in these tests holds this same lock, so the server
        // never sees the start time changed without the end time.
        synchronized (server.state) {
            State.Tournament t = server.state.tournaments.get(mtid);
            // Both times are set from the current clock in milliseconds. For example,
            // setTimes(102, 3600, 3900) puts the start one hour ahead and the end five minutes
            // after that.
            t.startTime = System.currentTimeMillis() + start * 1000;
            t.endTime = System.currentTimeMillis() + end * 1000;
            return t;
        }
    }

    static int registrations(long mtid) {
        synchronized (server.state) {
            // The count comes from the server's map, not from the screen, so tests can compare the
            // two or measure the change a registration makes.
            return server.state.tournaments.get(mtid).registrations.size();
        }
    }

    static String dialogText(int id) {
        // Reads only the most recent dialog. It must be called after the dialog holding that view
        // has shown, or it reads an older one.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Opens the details of the tournament with the intent that a lobby row builds; waits for the button. */
    static TournamentDetailsActivity open(long mtid, String button) {
        // Builds the same intent that a lobby row starts, with the tournament id as a long extra
        // under "tournamentId".
        Intent row = new Intent(RuntimeEnvironment.getApplication(), TournamentDetailsActivity.class).putExtra("tournamentId", mtid);
        TournamentDetailsActivity details = Robolectric.buildActivity(TournamentDetailsActivity.class, row).setup().get();
        // The button's label appears only once the details have loaded, so matching it is how the
        // helper knows the screen is ready. If the tournament's state gives a different label, the
        // wait never succeeds.
        waitUntil(() -> button.equals(text(details, R.id.genericButtonTextView)));
        settle();
        return details;
    }

    static TournamentDetailsActivity openDetails(String email, long mtid, String button) {
        startSignedIn(email);
        return open(mtid, button);
    }

    /** Taps REGISTER on the tournament's details. */
    static TournamentDetailsActivity register(long mtid) {
        // Expecting "REGISTER" makes the helper usable only for tournaments still open to this
        // user. The tap then shows whichever dialog the fee or refusal calls for.
        TournamentDetailsActivity details = open(mtid, "REGISTER");
        details.findViewById(R.id.genericButton).performClick();
        return details;
    }

    /** Taps through the Gold advertisement shown and its redirect notice; returns the link that opened. */
    static Intent goldLink(Activity details) {
        // Two dialogs come in turn: the advertisement, then the notice about leaving the store.
        // Each is accepted with its positive button before the link intent can be read.
        assertEquals("ADVERTISEMENT", dialogText(R.id.dailog_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).performClick();
        assertEquals("You will be redirected outside of Google Play Store", dialogText(R.id.dailog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).performClick();
        // The second tap starts a view intent rather than an activity of the app, and the caller
        // checks its data URI.
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        return link;
    }

    /** Checks the message of the dialog shown, taps its button and returns the screen that opened. */
    static String confirm(Activity details, String message) {
        // The caller passes the exact text of the message it expects. The returned class name
        // shows where the positive button sent the user.
        assertEquals(message, dialogText(R.id.dailog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).performClick();
        return shadowOf(details).getNextStartedActivity().getComponent().getClassName();
    }

    static View lobbyRow(RecyclerView lobby, String name) {
        // Only the rows currently attached to the RecyclerView are searched, so a row scrolled off
        // screen is not found and null comes back. Callers poll with waitUntil until the row
        // appears.
        for (int i = 0; i < lobby.getChildCount(); i++) {
            TextView nameView = lobby.getChildAt(i).findViewById(R.id.nameTextView);
            if (nameView != null && nameView.getText().toString().equals(name)) {
                // Returns the row's root layout, which is the view that carries the click that
                // opens the details.
                return lobby.getChildAt(i).findViewById(R.id.rootFrameLayout);
            }
        }
        return null;
    }

    @Test
    public void detailsOpenFromTheLobbyRow() {
        // Starting an hour out keeps the tournament open for registration, so the button reads
        // REGISTER.
        State.Tournament t = setTimes(102, 3600, 3900);
        UserHomeActivity home = startSignedIn("td-lobby@example.com");
        RecyclerView lobby = home.findViewById(R.id.tournamentsRecyclerView);
        waitUntil(() -> lobbyRow(lobby, "Starting Soon") != null);
        lobbyRow(lobby, "Starting Soon").performClick();
        // The lobby row's click starts the details activity. The test then builds that activity
        // from the very intent the row produced.
        Intent intent = nextStarted(home);
        assertEquals(102L, intent.getLongExtra("tournamentId", 0));

        TournamentDetailsActivity details = Robolectric.buildActivity(TournamentDetailsActivity.class, intent).setup().get();
        waitUntil(() -> "REGISTER".equals(text(details, R.id.genericButtonTextView)));
        assertEquals("Starting Soon", text(details, R.id.nameTextView));
        assertTrue(text(details, R.id.tagsTextView).contains("FREE"));
        assertEquals("Free", text(details, R.id.feeTextView));
        assertEquals(String.valueOf(registrations(102)), text(details, R.id.numRegistrationsTextView));
        // The pot of tournament 102 is ₹ 50, which the prize tab later splits into ₹ 30 and ₹ 20.
        assertEquals("₹ 50", text(details, R.id.potSizeTextView));
        // The app shows its start 25 s (25000 ms) earlier than the server's startTime. The date
        // and time fields are formatted from that shifted value.
        assertEquals(Functions.getDateTime(t.startTime - 25000), text(details, R.id.timeTextView));
        assertEquals(Functions.getDateDay(t.startTime - 25000), text(details, R.id.dateTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.timerRelativeLayout).getVisibility());
        TabLayout tabs = details.findViewById(R.id.tabLayout);
        assertEquals("Prize Distribution", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.title)).getText().toString());
        assertEquals("Scores and Ranks", ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.title)).getText().toString());
        // Options stay hidden for a user who has not registered.
        assertEquals(View.GONE, details.findViewById(R.id.tournamentOptionsLayout).getVisibility());
    }

    @Test
    public void buttonFollowsTheTournamentsTimes() {
        // Tournament 108 has already ended, so its button offers the replay. The timer,
        // empty-state and result views all stay hidden.
        TournamentDetailsActivity ended = openDetails("td-times@example.com", 108, "RELIVE TOURNAMENT");
        assertEquals(View.GONE, ended.findViewById(R.id.timerRelativeLayout).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.nothingToShowRelativeLayout).getVisibility());
        assertEquals(View.GONE, ended.findViewById(R.id.yourResultLayout).getVisibility());
        ended.findViewById(R.id.genericButton).performClick();
        Intent relive = shadowOf(ended).getNextStartedActivity();
        assertEquals(TournamentReliveLobbyActivity.class.getName(), relive.getComponent().getClassName());
        // The replay lobby is told its mode through the "tournamentType" extra and gets the same
        // tournament id back.
        assertEquals("relive", relive.getStringExtra("tournamentType"));
        assertEquals(108L, relive.getLongExtra("tournamentId", 0));

        // Started 20 s ago by the app's count (25 s early), not ended: closed to a user who is not registered.
        setTimes(102, 5, 600);
        TournamentDetailsActivity started = open(102, "TOURNAMENT EXPIRED");
        assertEquals(View.GONE, started.findViewById(R.id.timerRelativeLayout).getVisibility());
    }

    @Test
    public void unlockedWinningsOfAnEndedTournamentOfferGold() {
        // ravi's registration in 108 holds unlocked coins (data.json).
        TournamentDetailsActivity ended = openDetails("ravi@example.com", 108, "RELIVE TOURNAMENT");
        // The dialog appears as soon as the details open, because this user's registration in 108
        // holds unlocked winnings. It is then followed through to the Gold link.
        assertEquals("You won ₹ 250. Use your winnings on QuizApp Gold.", dialogText(R.id.dailog_message));
        Intent gold = goldLink(ended);
        // The link is the configured base from remoteConfig, followed by tracking query
        // parameters. Its tags value names this dialog as the source.
        assertEquals(server.state.remoteConfig.get("briririaGoldLink").getAsString()
                + "?~channel=Bririria&~feature=&~campaign=BriririaToBriririaGold&tags=tournamentDetailsWinningsDialog", gold.getDataString());
    }

    @Test
    public void freeTournamentRegistersAtOnceAndSetsTheReminder() {
        State.Tournament t = setTimes(102, 3600, 3900);
        // The account gets a profile, which registration needs. Without one, the tap leads to the
        // profile screen instead, as registrationIsRefusedWithTheReason shows.
        userWithProfile("td-free@example.com");
        startSignedIn("td-free@example.com");
        int before = registrations(102);
        TournamentDetailsActivity details = register(102);
        // The label turns to ALREADY REGISTERED only after the server accepts. At that point the
        // success dialog is up and the count has risen by one on both sides.
        waitUntil(() -> "ALREADY REGISTERED".equals(text(details, R.id.genericButtonTextView)));
        assertEquals("Success", dialogText(R.id.dailog_title));
        assertEquals(before + 1, registrations(102));
        assertEquals(String.valueOf(before + 1), text(details, R.id.numRegistrationsTextView));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) details.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The reminder fires three minutes (180000 ms) before the app's own start time, which is
        // 25 s before the server's. For a start one hour out, that is about 3600 − 25 − 180 = 3395
        // s from now, in the server's clock turned into local time.
        assertEquals(BriririaClock.serverToLocalTimestamp(t.startTime - 25000 - 180000), alarm.triggerAtTime);
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), reminder.getComponent().getClassName());
        // The tournament id is stored in the alarm's intent as a string, not a long.
        assertEquals("102", reminder.getStringExtra("mtid"));
    }

    @Test
    public void feeIsPaidWithBonusMoneyAndACodeIsChecked() {
        userWithProfile("td-fee@example.com");
        startSignedIn("td-fee@example.com");
        // Tournament 103 charges a fee in bonus money, so the tap opens the amount dialog instead
        // of registering at once.
        TournamentDetailsActivity details = register(103);
        Dialog amount = ShadowDialog.getLatestDialog();
        assertTrue(amount instanceof TournamentRegistrationAmountDialog);
        assertEquals("Bonus Money", dialogText(R.id.textViewHeader1));
        assertEquals("₹ 5", dialogText(R.id.textViewFooter1));
        amount.findViewById(R.id.selectMoney).performClick();
        waitUntil(() -> "ALREADY REGISTERED".equals(text(details, R.id.genericButtonTextView)));
        synchronized (server.state) {
            State.User user = server.state.userByEmail("td-fee@example.com");
            // A new user starts with 100 bonus coins, so the ₹ 5 fee (50 coins) leaves 50. The
            // newest passbook entry records the −50.
            assertEquals(50, user.bonusCoins);
            assertEquals(-50, user.passbook.get(0).bonusCoins);
        }

        // Tournament 104 asks for a code before registering.
        TournamentDetailsActivity coded = register(104);
        Dialog code = ShadowDialog.getLatestDialog();
        assertTrue(code instanceof TournamentRegistrationCodeDialog);
        ((EditText) code.findViewById(R.id.codeEditText)).setText("NOPE");
        code.findViewById(R.id.okButton).performClick();
        // A wrong code is rejected with a toast and leaves the button at REGISTER, so the same
        // screen can be tapped again.
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertEquals("REGISTER", text(coded, R.id.genericButtonTextView));

        coded.findViewById(R.id.genericButton).performClick();
        code = ShadowDialog.getLatestDialog();
        ((EditText) code.findViewById(R.id.codeEditText)).setText(" QUIZ42 ");
        code.findViewById(R.id.okButton).performClick();
        waitUntil(() -> "ALREADY REGISTERED".equals(text(coded, R.id.genericButtonTextView)));
        synchronized (server.state) {
            assertTrue(server.state.tournaments.get(104L).registrations.containsKey(server.state.userByEmail("td-fee@example.com").uid));
        }
    }

    @Test
    public void registrationIsRefusedWithTheReason() {
        // Tournament 109 shows "1/1" once it holds one registration, so a second user is refused
        // for being full.
        State.Tournament full = setTimes(109, 7200, 7500);
        boolean filler;
        synchronized (server.state) {
            // A filler registration under uid 2 is added only if the tournament is empty. The
            // finally block removes only what this test added.
            filler = full.registrations.isEmpty();
            if (filler) {
                State.Registration other = new State.Registration();
                other.uid = 2;
                full.registrations.put(2L, other);
            }
        }
        try {
            TournamentDetailsActivity details = openDetails("td-refused@example.com", 109, "REGISTER");
            assertEquals("1/1", text(details, R.id.numRegistrationsTextView));
            details.findViewById(R.id.genericButton).performClick();
            assertEquals("Max participants reached", dialogText(R.id.dailog_message));
        } finally {
            if (filler) {
                synchronized (server.state) {
                    full.registrations.remove(2L);
                }
            }
        }

        setTimes(102, 3600, 3900);
        TournamentDetailsActivity free = register(102);
        // This user has no profile, so even a free tournament sends them to the profile screen
        // once they confirm.
        assertEquals(UserProfileActivity.class.getName(), confirm(free, "Please set username and Paytm number first"));
        TournamentDetailsActivity costly = register(106);
        // Tournament 106 costs more bonus money than this user has, so confirming opens the
        // referral screen.
        assertEquals(UserReferralActivity.class.getName(), confirm(costly, "You don't have sufficient Bonus Money"));

        // Tournament 105 is refused with the Gold advertisement. Its link starts with the base
        // that the app's remote config holds.
        TournamentDetailsActivity gold = register(105);
        Intent link = goldLink(gold);
        assertTrue(link.getDataString().startsWith(((BriririaApplication) gold.getApplication()).remoteConfig.briririaGoldLink + "?"));
        synchronized (server.state) {
            State.User user = server.state.userByEmail("td-refused@example.com");
            // None of the refusals charged the user. Bonus coins stay at the starting 100, and no
            // passbook entry of type 2 was written.
            assertEquals(100, user.bonusCoins);
            assertTrue(user.passbook.stream().noneMatch(p -> p.type == 2));
        }
    }

    static String prizeRows(Activity details) {
        RecyclerView rows = details.findViewById(R.id.prizeDistributionRecyclerView);
        StringBuilder sb = new StringBuilder();
        // Reads only the rows laid out on screen and joins them as "rank: money; ". For example,
        // two fixed prizes give "1: ₹ 30; 2: ₹ 20; ".
        for (int i = 0; i < rows.getChildCount(); i++) {
            sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.rankTextView)).getText()).append(": ")
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.moneyTextView)).getText()).append("; ");
        }
        return sb.toString();
    }

    @Test
    public void prizeTabSharesThePot() {
        setTimes(102, 3600, 3900);
        TournamentDetailsActivity fixed = openDetails("td-prizes@example.com", 102, "REGISTER");
        // The fixed split of 102 shares its ₹ 50 pot, and neither information row about dynamic
        // prizes or score thresholds shows.
        assertEquals("1: ₹ 30; 2: ₹ 20; ", prizeRows(fixed));
        assertEquals(View.GONE, fixed.findViewById(R.id.dynamicPrizeDistributionInfoRow).getVisibility());
        assertEquals(View.GONE, fixed.findViewById(R.id.scoreThresholdInfoRow).getVisibility());

        TournamentDetailsActivity dynamic = open(106, "REGISTER");
        assertEquals(0, registrations(106));
        // Tournament 106 has no registrations yet, yet its dynamic distribution still lists one
        // prize of ₹ 100. Both the threshold row and the learn-more link show.
        assertEquals("1: ₹ 100; ", prizeRows(dynamic));
        assertEquals("Your score must be more than 500 to be eligible for a prize.", text(dynamic, R.id.scoreThresholdInfoTextView));
        assertEquals(View.VISIBLE, dynamic.findViewById(R.id.scoreThresholdInfoRow).getVisibility());
        assertTrue(text(dynamic, R.id.learnMoreButtonTextView).endsWith("Learn more"));
        dynamic.findViewById(R.id.learnMoreButtonTextView).performClick();
        Intent calculator = shadowOf(dynamic).getNextStartedActivity();
        assertEquals(PrizeDistributionCalculatorActivity.class.getName(), calculator.getComponent().getClassName());
        // The calculator gets the whole tournament as a JSON string. The test only checks that it
        // carries the matching mtid.
        assertTrue(calculator.getStringExtra("tournament").contains("\"mtid\":106"));
    }

    @Test
    public void rulesAndDemoOfATournament() {
        TournamentDetailsActivity details = openDetails("td-rules@example.com", 107, "REGISTER");
        details.findViewById(R.id.infoButton).performClick();
        Dialog rules = ShadowDialog.getLatestDialog();
        assertTrue(rules instanceof ZTournamentRulesDialog);
        assertEquals("Rules", dialogText(R.id.dailog_title));
        ViewGroup list = rules.findViewById(R.id.infoList);
        // The rules list holds three entries, and the second (index 1) is the scoring rule.
        assertEquals(3, list.getChildCount());
        assertEquals("Faster right answers score more.", ((TextView) list.getChildAt(1).findViewById(R.id.stringTextView)).getText().toString());
        rules.findViewById(R.id.cancelButton).performClick();

        details.findViewById(R.id.demoButton).performClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertTrue(demo instanceof ZDemoDialog);
        assertEquals("Movie Night", dialogText(R.id.tournamentNameTextView));
        // Accepting the demo opens the replay lobby in demo mode, passing the tournament's topic
        // as an int extra.
        demo.findViewById(R.id.dialog_btn_pos).performClick();
        Intent lobby = shadowOf(details).getNextStartedActivity();
        assertEquals(TournamentReliveLobbyActivity.class.getName(), lobby.getComponent().getClassName());
        assertEquals("demo", lobby.getStringExtra("tournamentType"));
        assertEquals(3, lobby.getIntExtra("tournamentTopic", 0));
    }
}
