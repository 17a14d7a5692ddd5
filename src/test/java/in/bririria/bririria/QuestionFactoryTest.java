/*
 * Drives the Question Factory screens through Robolectric against the local server that
 * StandInTest starts, tapping through them as a user would. Each test opens the hub from the home
 * drawer, then moves from screen to screen by clicking a view and building the activity from the
 * intent that the click started (click, next). Lists are read by waiting for the adapter to hold
 * the expected count and then forcing a layout (rows). Dialogs are read and dismissed through the
 * latest dialog's title, message and positive button. Checks on what was stored read server.state
 * under its lock, since server threads write it.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryAddQuestionActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryListQuestionsActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactorySelectTopicActivity;
import in.bririria.bririria.activities.QuestionFactory.QuestionFactoryShowQuestionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/** Question Factory: the hub, picking a topic, adding a question, and the user's questions. */
public class QuestionFactoryTest extends StandInTest {

    /** The hub reached from the home drawer's "Question Factory" item. */
    private static QuestionFactoryActivity openHub(String email) {
        // Goes through the launcher to a signed-in home screen and settles its pending requests
        // before the drawer is used.
        UserHomeActivity home = startSignedIn(email);
        ListView drawer = home.findViewById(R.id.navigationListView);
        // Position 4 is the drawer's Question Factory item; the listener is given a row view built
        // by the adapter, so the click works without opening or laying out the drawer.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        Intent hub = nextStarted(home);
        assertEquals(QuestionFactoryActivity.class.getName(), hub.getComponent().getClassName());
        // setup() takes the hub through create, start and resume, so its views exist and its loads
        // have begun.
        return Robolectric.buildActivity(QuestionFactoryActivity.class, hub).setup().get();
    }

    /**
     * Clicks the view, then waits, up to nextStarted's timeout, for the intent of the activity
     * that the click started; it fails with a timeout if the click starts nothing.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return nextStarted(activity);
    }

    private static <T extends Activity> T next(Activity from, int id, Class<T> cls) {
        Intent intent = click(from, id);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts of the TextViews under the view, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Walks the tree depth first: a TextView, EditTexts included, adds its own text and stops,
        // and a group adds its children's texts in child order, so a row holding a question and a
        // topic label yields [question, topic].
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Waits for the list to show n rows and returns their texts. */
    private static List<String> rows(RecyclerView list, int n) {
        // Waits on the adapter count rather than on the children, because Robolectric creates no
        // row views until the list is measured and laid out.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        // A fixed 1080x1920 layout gives the list room to bind its rows; the child-count check
        // then proves that every row is on screen, so a list too long to fit would fail here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(n, list.getChildCount());
        return texts(list);
    }

    private static String dialogText() {
        // Idling first lets a dialog posted to the main thread be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.dailog_title);
        TextView message = dialog.findViewById(R.id.dailog_message);
        // Builds "title: message", or only the title when the message view is hidden; for example,
        // "Error" with "Add a proper question" gives "Error: Add a proper question", while the
        // success dialog reads just "Success".
        return title.getText() + (message.getVisibility() == View.VISIBLE ? ": " + message.getText() : "");
    }

    private static String awaitDialog(String title) {
        // Matches on the title because the dialog only appears once the server's answer is back;
        // reading it at once could return an earlier dialog.
        waitUntil(() -> title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dailog_title)).getText().toString()));
        return dialogText();
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos).performClick();
        // Idles after the click so that whatever the dismissal triggers, such as clearing the form
        // or finishing the screen, has run before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity add, String question, String correct, String... incorrect) {
        ((EditText) add.findViewById(R.id.questionEditText)).setText(question);
        ((EditText) add.findViewById(R.id.correctOptionEditText)).setText(correct);
        // Fields with no given value are set to "", so text from the previous case never carries
        // over; values after the third incorrect option are ignored.
        int[] ids = {R.id.incorrectOption1EditText, R.id.incorrectOption2EditText, R.id.incorrectOption3EditText};
        for (int i = 0; i < 3; i++) {
            ((EditText) add.findViewById(ids[i])).setText(i < incorrect.length ? incorrect[i] : "");
        }
    }

    @Test
    public void hubShowsBannersAndItsCardsOpenTheirScreens() {
        QuestionFactoryActivity hub = openHub("qf-hub@example.com");
        ViewPager pager = hub.findViewById(R.id.extraViewPager);
        // Waits for both banner pages and then idles so that their views are filled before being
        // read; each page contributes a title and a subtitle.
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Write questions", "Get featured in live tournaments",
                "Be original", "Copied questions are rejected"), texts(pager));

        assertEquals(QuestionFactorySelectTopicActivity.class.getName(),
                click(hub, R.id.addQuestionCardView).getComponent().getClassName());
        // The three status cards are listed in the same order as statuses, and each opens the same
        // list screen with a different QuestionStatus extra; the loop leaves list holding the last
        // intent, the pending one, which is used below.
        int[] cards = {R.id.rejectedQuestionCardView, R.id.acceptedQuestionCardView, R.id.pendingQuestionCardView};
        String[] statuses = {"rejected", "accepted", "pending"};
        Intent list = null;
        for (int i = 0; i < 3; i++) {
            list = click(hub, cards[i]);
            assertEquals(QuestionFactoryListQuestionsActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(statuses[i], list.getStringExtra("QuestionStatus"));
        }
        // A new user has no pending questions: the nothing-to-show view instead of the list.
        QuestionFactoryListQuestionsActivity pending =
                Robolectric.buildActivity(QuestionFactoryListQuestionsActivity.class, list).setup().get();
        waitUntil(() -> pending.findViewById(R.id.nothingToShowRelativeLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pending.findViewById(R.id.questionsRecyclerView).getVisibility());
    }

    @Test
    public void pickTopicListsActiveTopicsFiltersBySearchAndOpensTheForm() {
        QuestionFactorySelectTopicActivity select = next(openHub("qf-topic@example.com"),
                R.id.addQuestionCardView, QuestionFactorySelectTopicActivity.class);
        RecyclerView list = select.findViewById(R.id.topicsRecyclerView);
        assertEquals(List.of("General Knowledge", "Sports", "Movies", "Others"), rows(list, 4));

        ((EditText) select.findViewById(R.id.searchTextView)).setText("sPo");
        assertEquals(List.of("Sports"), rows(list, 1));
        ((EditText) select.findViewById(R.id.searchTextView)).setText("");
        assertEquals(4, rows(list, 4).size());
        ((EditText) select.findViewById(R.id.searchTextView)).setText("mov");
        rows(list, 1);

        // After filtering on "mov" the only row is Movies; the asserted topic ids are Movies 3
        // here and Sports 2 in the next test.
        list.getChildAt(0).performClick();
        Intent add = nextStarted(select);
        assertEquals(QuestionFactoryAddQuestionActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(3, add.getIntExtra("QuestionTopic", -1));
    }

    @Test
    public void addQuestionValidatesThenSavesAsPendingAndClearsForTheNext() {
        QuestionFactoryActivity hub = openHub("qf-add@example.com");
        QuestionFactorySelectTopicActivity select = next(hub, R.id.addQuestionCardView, QuestionFactorySelectTopicActivity.class);
        RecyclerView list = select.findViewById(R.id.topicsRecyclerView);
        rows(list, 4);
        list.getChildAt(1).performClick();
        Intent intent = nextStarted(select);
        QuestionFactoryAddQuestionActivity add = Robolectric.buildActivity(QuestionFactoryAddQuestionActivity.class, intent).setup().get();

        // The cases follow the order of the form's checks: a blank question, 9 characters ("Too
        // short") and 121 characters, both outside 10 to 120, and then a valid question with no
        // correct option.
        String[][] cases = {
            {"   ", "Add a proper question"},
            {"Too short", "Question length should be between 10 to 120 characters"},
            {"x".repeat(121), "Question length should be between 10 to 120 characters"},
            {"Who won the 2011 cricket world cup?", "Add a correct option"},
        };
        for (String[] c : cases) {
            fill(add, c[0], "");
            add.findViewById(R.id.btn_save).performClick();
            assertEquals("Error: " + c[1], dialogText());
            confirmDialog();
        }
        // The line break is dropped on saving, so the stored text, as asserted further down, joins
        // "2011cricket".
        String q = "Who won the 2011\ncricket world cup?";
        fill(add, q, "India");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Error: Add the first incorrect option", dialogText());
        fill(add, q, "India", "Sri Lanka");
        add.findViewById(R.id.btn_save_n_add).performClick();
        assertEquals("Error: Add the second incorrect option", dialogText());
        // A single space as the third incorrect option is refused like an empty one, so blank text
        // counts as missing.
        fill(add, q, "India", "Sri Lanka", "Australia", " ");
        add.findViewById(R.id.btn_save_n_add).performClick();
        assertEquals("Error: Add the third incorrect option", dialogText());
        // None of the refused attempts may have reached the server.
        synchronized (server.state) {
            assertTrue(server.state.qfQuestions.stream().noneMatch(x -> x.question.startsWith("Who won the 2011")));
        }

        fill(add, q, "India", "Sri Lanka", "Australia", "Pakistan");
        // Save-and-add keeps the screen open and empties the fields, ready for the next question.
        add.findViewById(R.id.btn_save_n_add).performClick();
        assertEquals("Success", awaitDialog("Success"));
        confirmDialog();
        assertEquals("", ((EditText) add.findViewById(R.id.questionEditText)).getText().toString());
        assertEquals("", ((EditText) add.findViewById(R.id.incorrectOption3EditText)).getText().toString());
        assertFalse(add.isFinishing());
        synchronized (server.state) {
            State.QfQuestion stored = server.state.qfQuestions.stream()
                    .filter(x -> "Who won the 2011cricket world cup?".equals(x.question)).findFirst().get();
            assertEquals("pending", stored.status);
            // Row 1, Sports, was clicked, and it is stored as topic 2.
            assertEquals(Integer.valueOf(2), stored.topic);
            assertEquals(List.of("Sri Lanka", "Australia", "Pakistan"), stored.incorrect);
        }
        // The hub is still open, so its pending card now lists the new question together with its
        // topic name.
        QuestionFactoryListQuestionsActivity pending = next(hub, R.id.pendingQuestionCardView, QuestionFactoryListQuestionsActivity.class);
        assertEquals(List.of("Who won the 2011cricket world cup?", "Sports"),
                rows(pending.findViewById(R.id.questionsRecyclerView), 1));
    }

    @Test
    public void myQuestionsShowTopicNamesOrUnknownAndOpenTheQuestion() {
        // This account already has questions on the server: one accepted and one rejected, as the
        // next assertions show.
        QuestionFactoryActivity hub = openHub("asha@example.com");
        QuestionFactoryListQuestionsActivity accepted = next(hub, R.id.acceptedQuestionCardView, QuestionFactoryListQuestionsActivity.class);
        assertEquals(List.of("Which planet is known as the Red Planet?", "General Knowledge"),
                rows(accepted.findViewById(R.id.questionsRecyclerView), 1));

        QuestionFactoryListQuestionsActivity rejected = next(hub, R.id.rejectedQuestionCardView, QuestionFactoryListQuestionsActivity.class);
        RecyclerView list = rejected.findViewById(R.id.questionsRecyclerView);
        assertEquals(List.of("Who wrote the play Hamlet in 1700?", "Unknown"), rows(list, 1));
        assertEquals(View.GONE, rejected.findViewById(R.id.nothingToShowRelativeLayout).getVisibility());
        // Tapping the rejected row opens the question screen with all five fields filled from the
        // stored question.
        list.getChildAt(0).performClick();
        Intent show = nextStarted(rejected);
        assertEquals(QuestionFactoryShowQuestionActivity.class.getName(), show.getComponent().getClassName());
        QuestionFactoryShowQuestionActivity question = Robolectric.buildActivity(QuestionFactoryShowQuestionActivity.class, show).setup().get();
        int[] ids = {R.id.questionEditText, R.id.correctOptionEditText,
            R.id.incorrectOption1EditText, R.id.incorrectOption2EditText, R.id.incorrectOption3EditText};
        List<String> shown = new ArrayList<>();
        for (int id : ids) {
            shown.add(((EditText) question.findViewById(id)).getText().toString());
        }
        assertEquals(List.of("Who wrote the play Hamlet in 1700?", "Shakespeare", "Marlowe", "Jonson", "Kyd"), shown);
    }

    @Test
    public void myQuestionsShowTheErrorWhenTheTopicsAnswerIsEmpty() {
        QuestionFactoryActivity hub = openHub("qf-no-topics@example.com");
        // The server answers the topics request with an empty body; the list screen then shows a
        // loading error and finishes once it is confirmed. The finally block clears the setting,
        // so later tests on the shared server get normal answers.
        server.emptyBodies.add("/v1.0/topic/tournamentTopics");
        try {
            QuestionFactoryListQuestionsActivity list = next(hub, R.id.acceptedQuestionCardView, QuestionFactoryListQuestionsActivity.class);
            assertEquals("Error: Something went wrong while loading!", awaitDialog("Error"));
            confirmDialog();
            assertTrue(list.isFinishing());
        } finally {
            server.emptyBodies.clear();
        }
    }

    @Test
    public void addQuestionShowsTheServersRefusalAndSaveLeavesTheForm() {
        QuestionFactoryActivity hub = openHub("qf-refused@example.com");
        // A form opened without a topic sends -1, which the server refuses with its own message.
        QuestionFactoryAddQuestionActivity add = Robolectric.buildActivity(QuestionFactoryAddQuestionActivity.class,
                new Intent(hub, QuestionFactoryAddQuestionActivity.class)).setup().get();
        // The same fields are used in both attempts, so the final count of 1 shows that the
        // refused attempt stored nothing.
        fill(add, "Which river flows through Cairo?", "Nile", "Amazon", "Ganga", "Thames");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Error: Unknown topic", awaitDialog("Error"));
        confirmDialog();
        assertFalse(add.isFinishing());

        // Saving (not "save and add") leaves the form once the success is confirmed.
        add = Robolectric.buildActivity(QuestionFactoryAddQuestionActivity.class,
                new Intent(hub, QuestionFactoryAddQuestionActivity.class).putExtra("QuestionTopic", 5)).setup().get();
        fill(add, "Which river flows through Cairo?", "Nile", "Amazon", "Ganga", "Thames");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Success", awaitDialog("Success"));
        confirmDialog();
        // Plain save finishes the screen after the confirmation and leaves the fields as they
        // were, unlike save-and-add.
        assertTrue(add.isFinishing());
        assertEquals("Which river flows through Cairo?", ((EditText) add.findViewById(R.id.questionEditText)).getText().toString());
        synchronized (server.state) {
            assertEquals(1, server.state.qfQuestions.stream().filter(x -> x.question.equals("Which river flows through Cairo?")).count());
        }
    }
}
