/*
 * Collects one multiple-choice question for a topic passed in by the caller: the question text,
 * one correct answer and three wrong answers. The form is checked locally and then posted to the
 * server. Both buttons call submitQuestion, which differs only in what follows a success: Save
 * leaves the screen, while Save-and-add clears the fields for another entry. A progress dialog
 * held in the dialog field covers the request; showDialog stores it and cancelDialog dismisses and
 * clears it when the response arrives. A text watcher strips line breaks from the question as it
 * is typed.
 */
package in.bririria.bririria.activities.QuestionFactory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.BaseResponse;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryQuestion;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

public class QuestionFactoryAddQuestionActivity extends AppCompatActivity {

    BriririaApplication application;
    ZInnerToolbar zInnerToolbar;
    /**
     * The question and the four answer inputs; submitQuestion reads and trims all five, and
     * clearFields empties all five.
     */
    EditText questionEditText, correctOptionEditText, incorrectOption1EditText, incorrectOption2EditText, incorrectOption3EditText;
    BorderedLayout saveButton, saveAndAddButton;
    /**
     * Topic id from the QuestionTopic extra, or -1 when the caller supplied none; submitQuestion
     * sends it without checking it.
     */
    Integer topic;
    /**
     * The progress dialog now on screen, or null; only showDialog sets it and only cancelDialog
     * clears it.
     */
    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_add_question);

        application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = (ZInnerToolbar) findViewById(R.id.ztoolbar);

        zInnerToolbar.setZInnerToolbar("Add a question").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        topic = getIntent().getIntExtra("QuestionTopic",-1);

        TextView submitButtonTextView = (TextView) findViewById(R.id.submitButtonTextView);

        questionEditText = (EditText) findViewById(R.id.questionEditText);
        correctOptionEditText = (EditText) findViewById(R.id.correctOptionEditText);
        incorrectOption1EditText = (EditText) findViewById(R.id.incorrectOption1EditText);
        incorrectOption2EditText = (EditText) findViewById(R.id.incorrectOption2EditText);
        incorrectOption3EditText = (EditText) findViewById(R.id.incorrectOption3EditText);
        saveButton = (BorderedLayout) findViewById(R.id.btn_save);
        saveAndAddButton = (BorderedLayout) findViewById(R.id.btn_save_n_add);

        // Save submits the question and returns to the previous screen after a success.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitQuestion(false);
            }
        });

        // Save-and-add submits the question and, after a success, keeps this screen open with
        // empty fields.
        saveAndAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitQuestion(true);
            }
        });

        // Strip line breaks so the question stays on a single line
        questionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Walks from the end toward the start, so a deletion only shifts characters that
                // have already been checked. For example, with "ab\ncd" (length 5), i=3 finds the
                // newline at index 2 and removes it, and then i=2 and i=1 check "b" and "a" at
                // their unchanged positions.
                for (int i = editable.length(); i > 0; i--) {
                    if (editable.subSequence(i - 1, i).toString().equals("\n"))
                        editable.replace(i - 1, i, "");
                }
            }
        });
    }

    /**
     * Trims all five fields and then checks them in a fixed order, showing an error dialog for the
     * first failure only: empty question, question length outside 10 to 120, then each empty
     * option in turn. The request is sent only when every check passes. addAnother is final
     * because the success dialog's callback reads it after this method has returned.
     */
    private void submitQuestion(final boolean addAnother){
        String question = questionEditText.getText().toString().trim();
        String correctOption = correctOptionEditText.getText().toString().trim();
        String incorrectOption1 = incorrectOption1EditText.getText().toString().trim();
        String incorrectOption2 = incorrectOption2EditText.getText().toString().trim();
        String incorrectOption3 = incorrectOption3EditText.getText().toString().trim();

        if(question.isEmpty()){
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Add a proper question")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else if(question.length() < 10 || question.length() > 120) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Question length should be between 10 to 120 characters")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else if(correctOption.isEmpty()) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Add a correct option")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else if(incorrectOption1.isEmpty()) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Add the first incorrect option")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else if(incorrectOption2.isEmpty()) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Add the second incorrect option")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else if(incorrectOption3.isEmpty()) {
            new CustomDialog(this, CustomDialog.ERROR_TYPE)
                    .setTitleText("Error")
                    .setContentText("Add the third incorrect option")
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog customDialog) {
                            customDialog.dismiss();
                        }
                    }).show();
        }
        else{
            // The non-cancelable progress dialog covers the form while the request runs, so the
            // buttons cannot be pressed again until the response dismisses the dialog.
            showDialog("Submitting..");
            // The five trimmed strings and the topic id are packed into a QuestionFactoryQuestion
            // that is sent as the POST body.
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, ApiEndpoints.QUESTION_FACTORY_SUBMIT_QUESTION_URL,new QuestionFactoryQuestion(question,correctOption,incorrectOption1,incorrectOption2,incorrectOption3,topic))
                    .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                        @Override
                        public void onComplete(BriririaAuthenticatedResponse response) {



                            // Dismissed first on every outcome, so the progress dialog never stays
                            // behind the result dialog or a restart.
                            cancelDialog();
                            // A sign-in-required result restarts the app instead of showing an
                            // error dialog.
                            if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                                Functions.restartApp(QuestionFactoryAddQuestionActivity.this);
                            }
                            else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                                try {
                                    BaseResponse responseObject = new Gson().fromJson(response.response, BaseResponse.class);
                                    // The server's success flag decides the outcome. A completed
                                    // request whose body says success false shows the server's
                                    // error text.
                                    if (responseObject.isSuccess()) {
                                        new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.SUCCESS_TYPE)
                                                .setTitleText("Success")
                                                .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {

                                                        customDialog.dismiss();

                                                        // Save goes back to the previous screen.
                                                        // Save-and-add stays here and empties the inputs,
                                                        // keeping topic, so the next question goes to the
                                                        // same topic.
                                                        if(!addAnother){
                                                            onBackPressed();
                                                        }
                                                        else {
                                                            clearFields();
                                                        }
                                                    }
                                                }).show();
                                    }
                                    else {
                                        new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                                .setTitleText("Error")
                                                .setContentText(responseObject.getError())
                                                .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                    @Override
                                                    public void onClick(CustomDialog customDialog) {
                                                        customDialog.dismiss();
                                                    }
                                                }).show();
                                    }
                                }
                                catch (Exception e){
                                    // Reached when the body cannot be parsed into BaseResponse, or
                                    // when anything else in the try block throws; the user only
                                    // sees a generic message.
                                    new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                            .setTitleText("Error")
                                            .setContentText("Some error occurred")
                                            .setConfirmButton("Ok", new CustomDialog.Callback() {
                                                @Override
                                                public void onClick(CustomDialog customDialog) {
                                                    customDialog.dismiss();
                                                }
                                            }).show();
                                }
                            }
                            else {
                                // Every error code other than success and sign-in-required gets
                                // the same generic message.
                                new CustomDialog(QuestionFactoryAddQuestionActivity.this, CustomDialog.ERROR_TYPE)
                                        .setTitleText("Error")
                                        .setContentText("Some error occurred")
                                        .setConfirmButton("Ok", new CustomDialog.Callback() {
                                            @Override
                                            public void onClick(CustomDialog customDialog) {
                                                customDialog.dismiss();
                                            }
                                        }).show();
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Does nothing when no progress dialog is held. Otherwise it dismisses the dialog if it is
     * still showing and drops the reference, so a second call does nothing. If dismissing throws,
     * the screen is left through onBackPressed.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Puts a new non-cancelable progress dialog titled with the message into the dialog field. It
     * does not dismiss one already held, so each call here is paired with a cancelDialog in the
     * response handler before the next one.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow behaves like the back key; other items fall through to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears only the text inputs; topic keeps its value for the next submission.
     */
    private void clearFields(){
        questionEditText.setText("");
        correctOptionEditText.setText("");
        incorrectOption1EditText.setText("");
        incorrectOption2EditText.setText("");
        incorrectOption3EditText.setText("");
    }
}
