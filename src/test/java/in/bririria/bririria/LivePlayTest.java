/*
 * Drives tournament 109 end to end through the app's details screen against the test server, then
 * checks the stored answers, the scorecard, the leaderboard and the rate and share dialogs.
 * played() does the live run only when the server has no answers for the player yet, and the three
 * result tests reuse the registration it leaves behind, reading it through registration() under
 * the server state lock. Each result test then calls setTimes with negative offsets before
 * reopening the details, so the screen shows its relive state. A separate test watches tournament
 * 102's registration count change while its screen stays open.
 */
package in.bririria.bririria;

import static in.bririria.bririria.TournamentDetailsTest.dialogText;
import static in.bririria.bririria.TournamentDetailsTest.openDetails;
import static in.bririria.bririria.TournamentDetailsTest.setTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.bririria.bririria.activities.ScorecardActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.dialogs.ScorecardDetailsDialog;
import in.bririria.bririria.dialogs.ZRateShareDialog;
import in.bririria.bririria.util.Functions;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/** Live tournament play over the two websockets, results, scorecard, share and rate (issue 8). */
public class LivePlayTest extends StandInTest {

    /**
     * Fixed e-mail so every test that calls played() finds the same registration on the server.
     */
    static final String PLAYER = "live-player@example.com";

    /**
     * Reads the user's registration for tournament mtid while holding the server state lock;
     * returns null when no user has that e-mail, which is how played() tells an unplayed server
     * from a played one.
     */
    static State.Registration registration(String email, long mtid) {
        synchronized (server.state) {
            State.User user = server.state.userByEmail(email);
            return user == null ? null : server.state.tournaments.get(mtid).registrations.get(user.uid);
        }
    }

    /**
     * The question text sits in a text view nested inside the question card, so the card is looked
     * up first.
     */
    static String questionText(TournamentDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.questionCardView).findViewById(R.id.questionTextView)).getText().toString();
    }

    /**
     * Has the app play tournament 109 (two questions) through, once per stand-in server: the player registers,
     * the start moves to a few seconds ahead, the first question is answered right and the second
     * left to time out; then the player leaves the app. Returns the player's e-mail.
     */
    String played() {
        // Any recorded answer means a run already happened on this server, so the live run is
        // skipped and the stored registration is reused.
        State.Registration done = registration(PLAYER, 109);
        if (done != null && !done.answers.isEmpty()) {
            return PLAYER;
        }
        String token = userWithProfile(PLAYER);
        // The registration is posted while the start is still far ahead; only after sign-in does
        // the start move to six seconds out.
        setTimes(109, 3600, 3660);
        assertTrue(post("/v1.0/mini-tournament/en/109/users/me", token, "{\"registrationCode\":\"\",\"useTickets\":false}").contains("\"success\":true"));
        startSignedIn(PLAYER);
        setTimes(109, 6, 66);
        Intent row = new Intent(RuntimeEnvironment.getApplication(), TournamentDetailsActivity.class).putExtra("tournamentId", 109L);
        ActivityController<TournamentDetailsActivity> screen = Robolectric.buildActivity(TournamentDetailsActivity.class, row).setup();
        TournamentDetailsActivity details = screen.get();
        // The button reads CONNECTING... while the start panel is visible, before any question has
        // arrived.
        waitUntil(() -> "CONNECTING...".equals(text(details, R.id.genericButtonTextView)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.tournamentStartRelativeLayout).getVisibility());

        // The wait requires the count text as well as the visible transition layout, so a blank
        // transition does not count.
        waitUntil(() -> details.findViewById(R.id.transitionRelativeLayout).getVisibility() == View.VISIBLE
                && !text(details, R.id.countTextView).isEmpty());
        waitUntil(() -> details.findViewById(R.id.questionRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.transitionRelativeLayout).getVisibility());
        assertEquals("What colour do you get by mixing blue and yellow?", questionText(details));
        assertEquals("Q1/2", text(details, R.id.questionCountTextView));
        assertEquals("1x", text(details, R.id.factorTextView));
        // Each question opens with a ten-second countdown at a 1x factor.
        assertEquals("00:10", text(details, R.id.countdownView));
        RadioGroup options = details.findViewById(R.id.optionsGroup);
        assertEquals("Green", ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals("Orange", ((TextView) options.getChildAt(2)).getText().toString());
        // Only three options are filled for this question, so the fourth radio button stays
        // hidden.
        assertEquals(View.GONE, options.getChildAt(3).getVisibility());
        // Option 0, Green, is the answer later stored as responseIndex 0 and scored as right.
        options.getChildAt(0).performClick();

        waitUntil(() -> questionText(details).equals("How many hours are in a day?"));
        assertEquals("Q2/2", text(details, R.id.questionCountTextView));
        // Nothing is tapped for the second question; advancing the main looper's clock by 11
        // seconds runs past its 10-second countdown, so it is sent as skipped and the end dialog
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Thanks for participating. Results will be available soon", dialogText(R.id.dailog_message));
        waitUntil(() -> "TOURNAMENT FINISHED".equals(text(details, R.id.genericButtonTextView)));
        assertEquals(View.GONE, details.findViewById(R.id.questionRelativeLayout).getVisibility());
        endScreensLeftOpen();
        return PLAYER;
    }

    @Test
    public void liveTournamentIsPlayedOverTheGameplaySocket() {
        String player = played();
        State.Registration result = registration(player, 109);
        // Answers are stored in question order: index 0 is the tapped one, index 1 the timed-out
        // one.
        State.Answer right = result.answers.get(0), skipped = result.answers.get(1);
        assertEquals(Integer.valueOf(0), right.responseIndex);
        assertFalse(right.isSkipped);
        // A skipped answer still carries a response timestamp.
        assertTrue(skipped.isSkipped && skipped.responseTimestamp != null);
        // Worked example: a response 2,340 after the read gives 2340 / 10 = 234 and a score of
        // 766; integer division drops the remainder, and the skipped answer adds nothing.
        int score = (int) (1000 - (right.responseTimestamp - right.readTimestamp) / 10);
        assertEquals(Integer.valueOf(score), result.score);

        // Moving start and end into the past makes the details button read RELIVE TOURNAMENT and
        // brings up the result and the leaderboard.
        setTimes(109, -120, -60);
        TournamentDetailsActivity details = openDetails(player, 109, "RELIVE TOURNAMENT");
        waitUntil(() -> details.findViewById(R.id.yourResultLayout).getVisibility() == View.VISIBLE);
        assertEquals("1", text(details, R.id.yourRankTextView));
        assertEquals(String.valueOf(score), text(details, R.id.yourScoreTextView));
        RecyclerView board = details.findViewById(R.id.leaderBoardRecyclerView);
        // Expects a single leaderboard row, the player's own.
        waitUntil(() -> board.getChildCount() == 1);
        // The name shown on the board is the e-mail's local part.
        assertEquals("live-player", ((TextView) board.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(String.valueOf(score), ((TextView) board.getChildAt(0).findViewById(R.id.scoreTextView)).getText().toString());
    }

    @Test
    public void registrationsCountChangesLiveInTheLastMinutes() {
        startSignedIn("live-watcher@example.com");
        // Start one minute ahead puts the open screen inside the last minutes before the start,
        // where the count is expected to update live.
        setTimes(102, 60, 360);
        Intent row = new Intent(RuntimeEnvironment.getApplication(), TournamentDetailsActivity.class).putExtra("tournamentId", 102L);
        ActivityController<TournamentDetailsActivity> screen = Robolectric.buildActivity(TournamentDetailsActivity.class, row).setup();
        TournamentDetailsActivity details = screen.get();
        // The expected count is read from the server, so the test does not depend on how many
        // earlier tests registered for 102.
        int before = TournamentDetailsTest.registrations(102);
        waitUntil(() -> String.valueOf(before).equals(text(details, R.id.numRegistrationsTextView)));

        String other = userWithProfile("live-joiner@example.com");
        // A second user registers straight over HTTP; the open screen must show before + 1 without
        // being reopened, while its own button stays REGISTER because this viewer never
        // registered.
        post("/v1.0/mini-tournament/en/102/users/me", other, "{\"registrationCode\":\"\",\"useTickets\":false}");
        waitUntil(() -> String.valueOf(before + 1).equals(text(details, R.id.numRegistrationsTextView)));
        assertEquals("REGISTER", text(details, R.id.genericButtonTextView));
        // Drives the activity through the end of its lifecycle so it does not stay open after the
        // test.
        screen.pause().stop().destroy();
    }

    /** The response line of the scorecard's row, scrolled into view. */
    static String response(RecyclerView rows, int position) {
        // RecyclerView binds holders only for rows laid out on screen, and
        // findViewHolderForAdapterPosition returns null until the scroll has placed the row, hence
        // the wait.
        rows.scrollToPosition(position);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.yourResponseTextView)).getText().toString();
    }

    @Test
    public void scorecardOpensFromTheOwnRowOfTheLeaderboard() {
        String player = played();
        State.Answer right = registration(player, 109).answers.get(0);
        // The same response time the score formula uses: 2,340 gives 234, and both the card's
        // total and the dialog's final score are then 766.
        long time = (right.responseTimestamp - right.readTimestamp) / 10;
        setTimes(109, -120, -60);
        TournamentDetailsActivity details = openDetails(player, 109, "RELIVE TOURNAMENT");
        waitUntil(() -> details.findViewById(R.id.yourResultLayout).getVisibility() == View.VISIBLE);
        // Tapping the player's own result row opens the scorecard; the intent carries tournament
        // type live and id 109.
        details.findViewById(R.id.yourResultLayout).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(ScorecardActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("live", intent.getStringExtra("tournamentType"));
        assertEquals(109L, intent.getLongExtra("tournamentId", 0));

        ScorecardActivity scorecard = Robolectric.buildActivity(ScorecardActivity.class, intent).setup().get();
        RecyclerView rows = scorecard.findViewById(R.id.scorecardRecyclerView);
        // Two rows are expected, one per question.
        waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        assertEquals("1/2", text(scorecard, R.id.correctTextView));
        assertEquals(String.valueOf(1000 - time), text(scorecard, R.id.totalScoreTextView));
        // Each row is read by scrolling it into view; the skipped second question and the right
        // first one have different response lines.
        assertEquals("You Skipped this question", response(rows, 1));
        assertEquals("You answered right", response(rows, 0));

        // Tapping a row opens the detail dialog for that question; with a 1x multiplier the
        // difference and the final score are equal.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog details0 = ShadowDialog.getLatestDialog();
        assertTrue(details0 instanceof ScorecardDetailsDialog);
        assertEquals(String.valueOf(time), dialogText(R.id.responseTimeTextView));
        assertEquals(String.valueOf(1000 - time), dialogText(R.id.differenceTextView));
        assertEquals("1x", dialogText(R.id.multiplierTextView));
        assertEquals(String.valueOf(1000 - time), dialogText(R.id.finalScoreTextView));
    }

    @Test
    public void winnerIsAskedToShareAndToRate() {
        String player = played();
        // The winnings the server recorded for the rank-1 finish must be positive for the dialog
        // to be asked for.
        int winnings = registration(player, 109).winnings;
        assertTrue(winnings > 0);
        setTimes(109, -120, -60);
        TournamentDetailsActivity details = openDetails(player, 109, "RELIVE TOURNAMENT");
        // Opening the relive screen of a won tournament shows the rate and share dialog on its
        // own.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ZRateShareDialog);
        Dialog asked = ShadowDialog.getLatestDialog();
        assertEquals("Well Played! You were", dialogText(R.id.dialog_text_1));
        assertEquals(Functions.CoinsToRupeeString(winnings), dialogText(R.id.dialog_text_4));
        // Here the negative button is the rate option: it opens the store page and stores
        // askForRating as false, so the next opening no longer asks to rate.
        asked.findViewById(R.id.dialog_btn_neg).performClick();
        assertEquals("market://details?id=in.bririria.bririria", shadowOf(details).getNextStartedActivity().getDataString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(details);
        assertFalse(prefs.getBoolean("askForRating", true));

        // The second opening shows the share-only variant, with the negative button hidden.
        TournamentDetailsActivity again = TournamentDetailsTest.open(109, "RELIVE TOURNAMENT");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ZRateShareDialog && ShadowDialog.getLatestDialog() != asked);
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, share.findViewById(R.id.dialog_btn_neg).getVisibility());
        // The positive button builds a chooser around an ACTION_SEND whose text is the remote
        // config's referral text with %link and %code filled in, and whose stream is a
        // FileProvider uri for a JPEG written under the cache's images directory.
        share.findViewById(R.id.dialog_btn_pos).performClick();
        Intent chooser = nextStarted(again);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        BriririaApplication app = (BriririaApplication) again.getApplication();
        assertEquals(app.remoteConfig.referralText.replace("%link", app.remoteConfig.briririaGoldReferralLink)
                .replace("%code", app.userDetails.getReferralCode()), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.bririria.bririria.fileprovider", image.getAuthority());
        assertTrue(new File(again.getCacheDir(), "images/shareImage.jpg").length() > 0);
        // Sharing records isShared_109 and leaves the details button text unchanged.
        assertTrue(prefs.getBoolean("isShared_109", false));
        assertEquals("RELIVE TOURNAMENT", text(again, R.id.genericButtonTextView));
    }
}
