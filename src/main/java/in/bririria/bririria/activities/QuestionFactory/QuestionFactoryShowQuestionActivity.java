/*
 * Shows one question and its answer choices in form fields. The question arrives as a JSON string
 * in the "Question" intent extra and is parsed with Gson into QuestionFactoryQuestion. Its text,
 * its correct answer and its first three incorrect answers then fill five EditTexts.
 */
package in.bririria.bririria.activities.QuestionFactory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.gson.Gson;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.QuestionFactoryQuestion;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

public class QuestionFactoryShowQuestionActivity extends AppCompatActivity {

    BriririaApplication application;

    ZInnerToolbar zInnerToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_show_question);

        application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Question").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                QuestionFactoryShowQuestionActivity.this.finish();
            }
        });

        // The caller must put the whole question, serialized as JSON, under the key "Question".
        // The parsed object is used only inside onCreate.
        String questionJson = getIntent().getStringExtra("Question");
        QuestionFactoryQuestion question = new Gson().fromJson(questionJson, QuestionFactoryQuestion.class);
        EditText questionEditText = findViewById(R.id.questionEditText);
        EditText correctOptionEditText = findViewById(R.id.correctOptionEditText);
        EditText incorrectOption1EditText = findViewById(R.id.incorrectOption1EditText);
        EditText incorrectOption2EditText = findViewById(R.id.incorrectOption2EditText);
        EditText incorrectOption3EditText = findViewById(R.id.incorrectOption3EditText);

        questionEditText.setText(question.getQuestion());
        correctOptionEditText.setText(question.getCorrect());
        // Expects at least three incorrect answers; with fewer, get throws
        // IndexOutOfBoundsException and the screen fails to open. Any incorrect answers beyond the
        // third are not shown.
        incorrectOption1EditText.setText(question.getIncorrect().get(0));
        incorrectOption2EditText.setText(question.getIncorrect().get(1));
        incorrectOption3EditText.setText(question.getIncorrect().get(2));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home item acts as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
