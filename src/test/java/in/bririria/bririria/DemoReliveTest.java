/*
 * Drives the demo and relive flows one screen at a time under Robolectric. Each screen is built
 * from the intent the previous one started, so the extras checked along the way are the contract
 * between screens. Countdowns and delays move as idleFor advances the main looper's clock.
 * server.state is changed and read under its lock to seed scores and check what the app posted.
 * demoResults feeds a one-question scorecard to find where the performance bands change.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.bririria.activities.ScorecardActivity;
import in.bririria.bririria.activities.TournamentDemoResultsActivity;
import in.bririria.bririria.activities.TournamentDetailsActivity;
import in.bririria.bririria.activities.TournamentReliveLobbyActivity;
import in.bririria.bririria.activities.TournamentReliveQuestionsActivity;
import in.bririria.bririria.activities.TournamentReliveResultsActivity;
import in.bririria.bririria.data.models.NetworkClasses.ScorecardResponse.ScorecardEntry;
import in.bririria.bririria.util.customviews.BorderedRadioButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.State;

/** Issue 9: the demo quiz and the relive of an ended tournament, with their results and scorecards. */
public class DemoReliveTest extends StandInTest {

    /**
     * Runs the main-looper tasks due within ms and advances Robolectric's clock by that much.
     * SystemClock.uptimeMillis, which CountdownView reads, therefore moves with it.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The details screen of a tournament, opened as a lobby row opens it. */
    private static TournamentDetailsActivity details(long mtid) {
        // Long.valueOf makes Java choose the Serializable overload of putExtra, so the id goes in
        // as a boxed Long.
        return Robolectric.buildActivity(TournamentDetailsActivity.class,
                new Intent().putExtra("tournamentId", Long.valueOf(mtid))).setup().get();
    }

    /** Builds the screen that the activity started, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = nextStarted(from);
        // Checking the class name first makes a wrong screen fail here, not later as a missing
        // view.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static BorderedRadioButton option(Activity a, int i) {
        // Options are read by their position in the radio group, so index 0 is the first option
        // shown.
        return (BorderedRadioButton) ((RadioGroup) a.findViewById(R.id.optionsGroup)).getChildAt(i);
    }

    private static View row(RecyclerView rv, int i) {
        // A RecyclerView that is not on screen has no laid-out rows, so it is measured and laid
        // out by hand. The 20000-pixel height leaves room for every row of these short lists, so
        // the holder for position i exists.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    @Test
    public void demoFromDetailsCountsDownPlaysAndShowsResultsAndScorecard() {
        startSignedIn("demo-play@example.com");
        TournamentDetailsActivity details = details(107);
        // The name appearing shows that tournament 107's details have loaded, so the demo button
        // acts on a known tournament.
        waitUntil(() -> text(details, R.id.nameTextView).equals("Movie Night"));
        details.findViewById(R.id.demoButton).performClick();
        Dialog demo = ShadowDialog.getLatestDialog();
        assertEquals("Movie Night", text(demo.findViewById(android.R.id.content), R.id.tournamentNameTextView));
        // The dialog's positive button starts the lobby, with type demo and the tournament's topic
        // as extras.
        demo.findViewById(R.id.dialog_btn_pos).performClick();

        Intent lobbyIntent = nextStarted(details);
        assertEquals("demo", lobbyIntent.getStringExtra("tournamentType"));
        assertEquals(3, lobbyIntent.getIntExtra("tournamentTopic", -1));
        // The count is watched from its creation: its ticks show once the main looper runs.
        ActivityController<TournamentReliveLobbyActivity> lobbyScreen =
                Robolectric.buildActivity(TournamentReliveLobbyActivity.class, lobbyIntent).create();
        TournamentReliveLobbyActivity lobby = lobbyScreen.get();
        List<String> counts = new ArrayList<>();
        ((TextView) lobby.findViewById(R.id.countTextView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int start, int count, int after) {}
            public void onTextChanged(CharSequence t, int start, int before, int count) {}
            public void afterTextChanged(Editable t) {
                counts.add(t.toString());
            }
        });
        // The footer holds the relive note, which stays hidden in demo mode.
        lobbyScreen.start().postCreate(null).resume().visible();
        assertEquals(View.INVISIBLE, lobby.findViewById(R.id.footerTextView).getVisibility());

        // Q1: the right option, answered at once. The count's last animation runs out first, since
        // under Robolectric each of its frames moves the clock that the question's countdown reads.
        Intent playIntent = nextStarted(lobby);
        idleFor(1000);
        assertEquals(TournamentReliveQuestionsActivity.class.getName(), playIntent.getComponent().getClassName());
        TournamentReliveQuestionsActivity play = Robolectric.buildActivity(TournamentReliveQuestionsActivity.class, playIntent).setup().get();
        // By now the watcher has recorded each count value exactly once, ending at 0.
        assertEquals(Arrays.asList("3", "2", "1", "0"), counts);
        assertEquals("Q1/3", text(play, R.id.questionCountTextView));
        assertEquals("Who directed the film Sholay?", text(play, R.id.questionTextView));
        assertEquals("Yash Chopra", option(play, 1).getText().toString());
        assertEquals(View.GONE, option(play, 3).getVisibility());
        assertEquals("1x", text(play, R.id.factorTextView));
        // The question timer starts at ten seconds and shows minutes and seconds, the countdown's
        // default.
        assertEquals("00:10", text(play, R.id.countdownView));
        option(play, 0).performClick();
        int chosen = play.getResources().getColor(R.color.active_tournament_card_button);
        // Tapping colours only the chosen option; the others keep a different button colour.
        assertEquals(chosen, option(play, 0).getButtonColor());
        assertTrue(option(play, 1).getButtonColor() != chosen);
        // One more second brings the next question, as the checks below show.
        idleFor(1000);

        // Q2: the time runs out.
        assertEquals("Q2/3", text(play, R.id.questionCountTextView));
        assertEquals("2x", text(play, R.id.factorTextView));
        // 10100 ms passes the ten-second limit. The options then hide, and the question counts as
        // skipped.
        idleFor(10100);
        assertEquals(View.INVISIBLE, option(play, 0).getVisibility());
        idleFor(1000);

        // Q3: a wrong option.
        assertEquals("Q3/3", text(play, R.id.questionCountTextView));
        option(play, 0).performClick();

        // In the demo the last answer leads straight to results, with the scorecard as JSON and
        // the total score as extras.
        Intent resultsIntent = nextStarted(play);
        List<ScorecardEntry> card = new Gson().fromJson(resultsIntent.getStringExtra("tournamentScorecard"),
                new TypeToken<List<ScorecardEntry>>() {}.getType());
        assertEquals(3, card.size());
        assertTrue(card.get(1).isSkipped);
        long time = card.get(0).getResponseTime();
        assertTrue(time >= 30 && time < 1000);
        // Q1 was the only right answer, at factor 1, so the score is 1000 minus its response time.
        // For example, a time of 45 gives 955.
        assertEquals(1000 - time, resultsIntent.getLongExtra("TournamentScore", -1));

        TournamentDemoResultsActivity results = Robolectric.buildActivity(TournamentDemoResultsActivity.class, resultsIntent).setup().get();
        assertEquals("1/3", text(results, R.id.correctTextView));
        assertEquals(String.valueOf(1000 - time), text(results, R.id.totalScoreTextView));
        // With one right answer worth under 1000, the score stays below half of the maximum, so
        // the band is Good.
        assertEquals("Good", text(results, R.id.performanceText));

        results.findViewById(R.id.scoreboardButton).performClick();
        ScorecardActivity scorecard = next(results, ScorecardActivity.class);
        assertEquals("Demo Scorecard", text(scorecard, R.id.zToolbarTitleTextView));
        assertEquals("1/3", text(scorecard, R.id.correctTextView));
        assertEquals(String.valueOf(1000 - time), text(scorecard, R.id.totalScoreTextView));
        RecyclerView rows = scorecard.findViewById(R.id.scorecardRecyclerView);
        // The row texts follow the three answers in order: right, skipped (Q2's timeout), wrong.
        assertEquals("You answered right", text(row(rows, 0), R.id.yourResponseTextView));
        assertEquals("You Skipped this question", text(row(rows, 1), R.id.yourResponseTextView));
        assertEquals("You answered wrong", text(row(rows, 2), R.id.yourResponseTextView));

        results.findViewById(R.id.retryButton).performClick();
        // Retry opens the demo lobby again with the same type and topic.
        Intent retry = nextStarted(results);
        assertEquals(TournamentReliveLobbyActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("demo", retry.getStringExtra("tournamentType"));
        assertEquals(3, retry.getIntExtra("tournamentTopic", -1));
    }

    @Test
    public void reliveOfEndedTournamentPostsScoreAndShowsRankLeaderboardAndScorecard() {
        startSignedIn("relive-play@example.com");
        long uid;
        // server.state is changed and read only under its lock, so the server sees the username
        // and the extra score together.
        synchronized (server.state) {
            State.User me = server.state.userByEmail("relive-play@example.com");
            me.username = "reliver";
            uid = me.uid;
            // A score of 99999 under uid 1 goes on the relive board first, so the posted score is
            // ranked among other entries.
            server.state.tournaments.get(108L).reliveScores.put(1L, 99999L);
        }
        TournamentDetailsActivity details = details(108);
        // For an ended tournament the details button reads RELIVE TOURNAMENT and opens the relive
        // lobby.
        waitUntil(() -> text(details, R.id.genericButtonTextView).equals("RELIVE TOURNAMENT"));
        details.findViewById(R.id.genericButton).performClick();

        TournamentReliveLobbyActivity lobby = next(details, TournamentReliveLobbyActivity.class);
        assertTrue(text(lobby, R.id.footerTextView).startsWith("Relive tournaments don't involve money."));
        TournamentReliveQuestionsActivity play = next(lobby, TournamentReliveQuestionsActivity.class);
        assertEquals("Which is the longest river in the world?", text(play, R.id.questionTextView));
        // Answered two seconds after the question showed, by the clock that the app reads.
        long asked = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() > asked + 2000);
        long answeredAt = System.currentTimeMillis();
        option(play, 1).performClick();
        idleFor(1000);
        assertEquals("Q2/3", text(play, R.id.questionCountTextView));
        option(play, 1).performClick();
        idleFor(1000);
        assertEquals("3x", text(play, R.id.factorTextView));
        option(play, 0).performClick();

        // Unlike the demo, a relive's last answer shows a thank-you dialog, and the results screen
        // starts only after its positive button.
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertEquals("Thank you for participating.\nYou will now see your results.", text(thanks.findViewById(android.R.id.content), R.id.dailog_message));
        thanks.findViewById(R.id.dialog_btn_pos).performClick();
        Intent resultsIntent = nextStarted(play);
        long score = resultsIntent.getLongExtra("TournamentScore", -1);
        List<ScorecardEntry> card = new Gson().fromJson(resultsIntent.getStringExtra("tournamentScorecard"),
                new TypeToken<List<ScorecardEntry>>() {}.getType());
        // Right answers are weighted by their factors: Q1 at 1x plus Q2 at 2x, while Q3's option 0
        // earns nothing (2/3 right below). With response times 210 and 150 the score is 790 + 1700
        // = 2490.
        assertEquals((1000 - card.get(0).getResponseTime()) + (1000 - card.get(1).getResponseTime()) * 2, score);
        assertEquals(Integer.valueOf(0), card.get(2).responseIndex);
        // The timestamp comes from the wall clock the test read just before tapping, so it is no
        // earlier than answeredAt.
        assertTrue(card.get(0).responseTimestamp >= answeredAt);
        long rank;
        synchronized (server.state) {
            Map<Long, Long> scores = server.state.tournaments.get(108L).reliveScores;
            assertEquals(Long.valueOf(score), scores.get(uid));
            // The rank is one more than the count of scores strictly above this one, so ties share
            // the better rank. With only 99999 above, the rank is 2.
            rank = 1 + scores.values().stream().filter(s -> s > score).count();
        }

        TournamentReliveResultsActivity results = Robolectric.buildActivity(TournamentReliveResultsActivity.class, resultsIntent).setup().get();
        assertEquals(String.valueOf(score), text(results, R.id.yourScoreTextView));
        // The rank and the leaderboard arrive after the screen is built, so both are waited for.
        waitUntil(() -> text(results, R.id.yourRankTextView).equals(String.valueOf(rank)));
        RecyclerView board = results.findViewById(R.id.leaderBoardRecyclerView);
        waitUntil(() -> board.getAdapter() != null);
        // Leaderboard rows are in rank order, so this player's row is at position rank − 1.
        View mine = row(board, (int) rank - 1);
        assertEquals("reliver", text(mine, R.id.nameTextView));
        assertEquals(String.valueOf(score), text(mine, R.id.scoreTextView));

        results.findViewById(R.id.scorecardButton).performClick();
        ScorecardActivity scorecard = next(results, ScorecardActivity.class);
        assertEquals("Relive Scorecard", text(scorecard, R.id.zToolbarTitleTextView));
        assertEquals("2/3", text(scorecard, R.id.correctTextView));
        assertEquals(String.valueOf(score), text(scorecard, R.id.totalScoreTextView));
    }

    @Test
    public void lobbyEndsWithTheStandInsErrorForAnUnknownTournament() {
        startSignedIn("relive-unknown@example.com");
        // No tournament 999 exists on the server, so the lobby shows the server's error as a toast
        // and finishes without starting the questions.
        TournamentReliveLobbyActivity lobby = Robolectric.buildActivity(TournamentReliveLobbyActivity.class,
                new Intent().putExtra("tournamentType", "relive").putExtra("tournamentId", 999L)).setup().get();
        waitUntil(lobby::isFinishing);
        assertEquals("Tournament not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void lobbyLeftDuringTheCountCountsAgainOnReturn() {
        startSignedIn("relive-return@example.com");
        ActivityController<TournamentReliveLobbyActivity> screen = Robolectric.buildActivity(TournamentReliveLobbyActivity.class,
                new Intent().putExtra("tournamentType", "relive").putExtra("tournamentId", 108L)).setup();
        TournamentReliveLobbyActivity lobby = screen.get();
        waitUntil(() -> text(lobby, R.id.countTextView).equals("2"));
        // The test leaves while the count reads 2, then stays away three seconds, longer than the
        // count has left. Nothing may start while the lobby is stopped.
        screen.pause().stop();
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(lobby).peekNextStartedActivity());

        // Once restarted and resumed, the lobby starts the questions screen after all.
        screen.restart().resume();
        assertEquals(TournamentReliveQuestionsActivity.class.getName(), nextStarted(lobby).getComponent().getClassName());
    }

    /** A scorecard of one right answer of factor 10 in the given time (in hundredths of a second). */
    private static TournamentDemoResultsActivity demoResults(long time) {
        // With readTimestamp 0, the response time is responseTimestamp / 10. For example, time 99
        // gives a responseTimestamp of 990.
        String card = "[{\"question\":\"q\",\"options\":[\"a\",\"b\"],\"answerIndex\":0,\"responseIndex\":0,"
                + "\"factor\":10,\"readTimestamp\":0,\"responseTimestamp\":" + time * 10 + ",\"isSkipped\":false}]";
        return Robolectric.buildActivity(TournamentDemoResultsActivity.class, new Intent()
                .putExtra("tournamentType", "demo").putExtra("tournamentScorecard", card)).setup().get();
    }

    @Test
    public void demoBandsAreStrictSharesOfTheMaximum() {
        // Each score is 10 × (1000 − time). Time 500 gives 5000, exactly half of the 10000 a zero
        // time would give, and stays Good; 499 gives 5010 and reaches Amazing. In the same way,
        // 300 and 299 straddle 70%, and 100 and 99 straddle 90%.
        assertEquals("Good", text(demoResults(500), R.id.performanceText));
        assertEquals("Amazing", text(demoResults(499), R.id.performanceText));
        assertEquals("Amazing", text(demoResults(300), R.id.performanceText));
        assertEquals("Super Amazing", text(demoResults(299), R.id.performanceText));
        TournamentDemoResultsActivity superAmazing = demoResults(100);
        assertEquals("Super Amazing", text(superAmazing, R.id.performanceText));
        // Retry is offered in every band below Pro.
        assertEquals(View.VISIBLE, superAmazing.findViewById(R.id.retryButton).getVisibility());
        TournamentDemoResultsActivity pro = demoResults(99);
        assertEquals("Pro", text(pro, R.id.performanceText));
        assertEquals("9010", text(pro, R.id.totalScoreTextView));
        // At Pro the retry button is hidden.
        assertEquals(View.GONE, pro.findViewById(R.id.retryButton).getVisibility());
    }
}
