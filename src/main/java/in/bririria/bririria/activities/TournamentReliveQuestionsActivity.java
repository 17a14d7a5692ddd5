package in.bririria.bririria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.BaseResponse;
import in.bririria.bririria.data.models.NetworkClasses.ReliveQuestionsResponse;
import in.bririria.bririria.data.models.NetworkClasses.ScorecardResponse;
import in.bririria.bririria.data.models.NetworkClasses.UpdateReliveScoreRequest;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.countdownview.CountdownView;
import in.bririria.bririria.util.customviews.BorderedRadioButton;
import in.bririria.bririria.util.customviews.QuestionCard;

import java.util.ArrayList;

/**
 * This activity facilitates functionality for Relive tournaments. It logs a user's response for a question,
 * stores it in its member variable, and sends details of each response to the Results activity.
 */
public class TournamentReliveQuestionsActivity extends AppCompatActivity {

    ArrayList<ReliveQuestionsResponse.ReliveQuestion> questions;      // The list of questions
    Integer questionIndex = 0;                                  // index for the current question
    long readTimestamp = 0;                                     // timestamp for when question was loaded
    long resTimestamp = 0;                                      // timestamp for when a user responded

    QuestionCard questionCardView;       // The UI card that will always show the question
    RadioGroup optionsGroup;             // the active options
    CountdownView countDownView;         // The countdown view shows us a countdown timer for the question
    TextView factorTextView;             // Show the weight of each question

    long score = 0;                                             // the user's score for this tournament.
    public ArrayList<ScorecardResponse.ScorecardEntry> scorecard;              // A scorecard with details for each response
    String tournamentType;                                      // Specifies the tournament type (e.g. "demo")
    Integer demoTournamentTopic = -1;                           // Specifies the tournament topic ID in the case of demo tournament
    Long tournamentId;                                       // Tournament ID for the tournament

    BriririaApplication application;

    CustomDialog dialog;                                        // dialog while fetching data from server

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_relive_questions);

        String questionsListJson = getIntent().getStringExtra("tournamentQuestions");
        tournamentType = getIntent().getStringExtra("tournamentType");
        demoTournamentTopic = getIntent().getIntExtra("tournamentTopic", -1);
        tournamentId = getIntent().getLongExtra("tournamentId",0);
        questions = new Gson().fromJson(questionsListJson, new TypeToken<ArrayList<ReliveQuestionsResponse.ReliveQuestion>>(){}.getType());
        application = (BriririaApplication) getApplicationContext();

        questionCardView = findViewById(R.id.questionCardView);
        optionsGroup = findViewById(R.id.optionsGroup);
        countDownView = findViewById(R.id.countdownView);
        factorTextView = findViewById(R.id.factorTextView);

        updateUIForQuestion();
        setRadioGroupListener();
        scorecard = new ArrayList<>();      // initialize our "scorecard" object. We will store relevant details in here
    }

    private void setRadioGroupListener() {
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find the radiobutton by returned id
                if (checkedId == -1) {
                    return;
                } else {
                    RadioButton checkedRadioButton = (RadioButton) optionsGroup.findViewById(checkedId);
                    if (checkedRadioButton.isChecked()) {
                        int checkedButtonIndex = optionsGroup.indexOfChild(checkedRadioButton);

                        for (int i= 0; i < optionsGroup.getChildCount(); i++){
                            BorderedRadioButton buttonChild = (BorderedRadioButton) optionsGroup.getChildAt(i);
                            buttonChild.setEnabled(false);
                            if(i != checkedButtonIndex){
                                buttonChild.setTextColor(application.getResources().getColor(R.color.white));
                                buttonChild.setButtonColor(application.getResources().getColor(R.color.relive_tournament_card_button));
                                buttonChild.setBorderColor(application.getResources().getColor(R.color.relive_tournament_card_border));
                                buttonChild.setShadowColor(application.getResources().getColor(R.color.relive_tournament_card_shadow));
                            }
                            else{
                                buttonChild.setTextColor(application.getResources().getColor(R.color.white));
                                buttonChild.setButtonColor(application.getResources().getColor(R.color.active_tournament_card_button));
                                buttonChild.setBorderColor(application.getResources().getColor(R.color.active_tournament_card_border));
                                buttonChild.setShadowColor(application.getResources().getColor(R.color.active_tournament_card_shadow));
                            }
                        }
                        try{
                            submitResponse(checkedButtonIndex);
                        }
                        catch (Exception e){
                            closeActivity();
                        }
                    }
                }

            }

        });
    }

    private void updateUIForQuestion() {
        readTimestamp = System.currentTimeMillis();      // update the timestamp for the question
        ReliveQuestionsResponse.ReliveQuestion currentQuestion = questions.get(questionIndex);         // get the question
        adjustRadioButtons(currentQuestion.getOptions());
        // Populate UI
        questionCardView.setQuestionAndCount(currentQuestion.getQuestion(), questionIndex + 1, questions.size());
        factorTextView.setText(currentQuestion.getFactor() + "x");
        countDownView.start(10050); // Millis
        countDownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                skipQuestion();
            }
        });
    }

    private void adjustRadioButtons(ArrayList<String> options){
        optionsGroup.clearCheck();
        for (int i = 0; i < optionsGroup.getChildCount(); i++) {
            BorderedRadioButton buttonChild = (BorderedRadioButton) optionsGroup.getChildAt(i);
            buttonChild.setTextColor(application.getResources().getColor(R.color.white));
            buttonChild.setButtonColor(application.getResources().getColor(R.color.relive_tournament_card_button));
            buttonChild.setBorderColor(application.getResources().getColor(R.color.relive_tournament_card_border));
            buttonChild.setShadowColor(application.getResources().getColor(R.color.relive_tournament_card_shadow));
            buttonChild.setEnabled(true);
            if (i < options.size()) {
                buttonChild.setText(options.get(i));
                buttonChild.setVisibility(View.VISIBLE);
            }
            else
                buttonChild.setVisibility(View.GONE);
         }

    }
    private void thankUserAndReturn() {
        // Demo tournaments go straight to their results; otherwise thank the user, then save the score.
        if (tournamentType.equals("demo")){
            startActivity(new Intent(this, TournamentDemoResultsActivity.class)
                    .putExtra("tournamentType", "demo")
                    .putExtra("tournamentTopic", demoTournamentTopic)
                    .putExtra("TournamentScore", score)
                    .putExtra("tournamentScorecard", new Gson().toJson(scorecard))
            );

            finish();
        }
        else{
            try{
                CustomDialog dialog = new CustomDialog(this, CustomDialog.SUCCESS_TYPE)
                        .setContentText("Thank you for participating.\nYou will now see your results.").setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog alertDialog) {
                                alertDialog.dismiss();
                                setReliveScoreAndNavigate();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
            }
            catch (Exception e){
                closeActivity();
            }
        }

    }

    /*
        Request the server to save current score
     */
    private void setReliveScoreAndNavigate(){
        showDialog("Loading..");
        String url = String.format(ApiEndpoints.TOURNAMENT_RELIVE_SET_SCORE_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, url, new UpdateReliveScoreRequest(score))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {

                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        cancelDialog();
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                            Functions.restartApp(TournamentReliveQuestionsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                            try{
                                BaseResponse scoreResponse = new Gson().fromJson(response.response, BaseResponse.class);
                                if(scoreResponse.isSuccess()){
                                    startActivity(new Intent(TournamentReliveQuestionsActivity.this, TournamentReliveResultsActivity.class)
                                            .putExtra("tournamentType", "relive")
                                            .putExtra("tournamentId", tournamentId)
                                            .putExtra("TournamentScore", score)
                                            .putExtra("tournamentScorecard", new Gson().toJson(scorecard))
                                    );
                                    closeActivity();
                                }
                                else{
                                    Toast.makeText(TournamentReliveQuestionsActivity.this, scoreResponse.getError(), Toast.LENGTH_LONG).show();
                                    closeActivity();
                                }
                            }
                            catch (Exception ignore){
                                Toast.makeText(TournamentReliveQuestionsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                closeActivity();
                            }
                        }
                        else{
                            Toast.makeText(TournamentReliveQuestionsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            closeActivity();
                        }
                    }
                })
                .start();

    }

    /*
        1. Stores the response in a local array along with all its details
        2. Calculates the score
        3. Moves to the next question or ends game by calling thankUserAndReturn();
     */
    void submitResponse(int choice) {

        resTimestamp = System.currentTimeMillis();
        if (resTimestamp < readTimestamp + 300)
            resTimestamp = readTimestamp + 300 + (new Double(Math.random() * 100).intValue());

        if (resTimestamp > readTimestamp + 10000)
            resTimestamp = readTimestamp + 9900;

        if (choice == questions.get(questionIndex).getAnswerIndex()) {
            // A correct answer was checked.
            long timeFactor = 1000 - (resTimestamp - readTimestamp) / 10;
            score += (timeFactor * questions.get(questionIndex).getFactor());

        }
        // For each response we will store some details in this small ScorecardEntry class and add to another list we have set up called scorecard.
        ScorecardResponse.ScorecardEntry questionDetails = new ScorecardResponse.ScorecardEntry();
        questionDetails.isSkipped = false;
        questionDetails.responseTimestamp = resTimestamp;
        questionDetails.readTimestamp = readTimestamp;
        questionDetails.responseIndex = choice;
        questionDetails.factor = questions.get(questionIndex).getFactor();
        questionDetails.options = questions.get(questionIndex).getOptions();
        questionDetails.answerIndex = questions.get(questionIndex).getAnswerIndex();
        questionDetails.question = questions.get(questionIndex).getQuestion();
        scorecard.add(questionDetails);

        countDownView.setOnCountdownEndListener(null);
        countDownView.stop();

        questionIndex++;
        optionsGroup.setEnabled(false);         // disable the radiogroup. We wil re-enable when we get new question
        if (questionIndex >= questions.size()) {
            // No more questions
            thankUserAndReturn();
        } else {
            // There is still a next question so load it up
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    updateUIForQuestion();
                    optionsGroup.setEnabled(true);          // now enable the radiogroup
                }
            }.start();
        }
    }

// Called when a question times out
    void skipQuestion() {
        hideAllRadioButtons();      // hiding and showing results like this is ugly, but works. Also prevents accidental answers once time is up

        // setup a scorecardEntry object. This one will be marked as a skipped question. and will get added to the scorecard.

        resTimestamp = System.currentTimeMillis();
        if (resTimestamp > readTimestamp + 10000)
            resTimestamp = readTimestamp + 9900;        // cap the response time

        ScorecardResponse.ScorecardEntry questionDetails = new ScorecardResponse.ScorecardEntry();
        questionDetails.isSkipped = true;               // question was skipped
        questionDetails.responseTimestamp = resTimestamp;
        questionDetails.readTimestamp = readTimestamp;
        questionDetails.responseIndex = 0;            // responses of "0" for skipped questions
        questionDetails.factor = questions.get(questionIndex).getFactor();
        questionDetails.options = questions.get(questionIndex).getOptions();
        questionDetails.answerIndex = questions.get(questionIndex).getAnswerIndex();
        questionDetails.question = questions.get(questionIndex).getQuestion();
        scorecard.add(questionDetails);

        countDownView.setOnCountdownEndListener(null);
        countDownView.stop();

        questionIndex++;
        if (questionIndex >= questions.size()) {
            // No more questions
            thankUserAndReturn();
        } else {
            // There is still a next question so load it up
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    updateUIForQuestion();
                }
            }.start();
        }
    }
    private void hideAllRadioButtons(){
        for (int i = 0; i < optionsGroup.getChildCount(); i++) {
            RadioButton buttonChild = (RadioButton) optionsGroup.getChildAt(i);
            if(buttonChild.getVisibility() == View.VISIBLE)
                buttonChild.setVisibility(View.INVISIBLE);
        }
    }

    void cancelDialog() {
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    void showDialog(String message) {
        this.dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        this.dialog.setTitle(message);
        this.dialog.setCancelable(false);
        this.dialog.show();
    }
    void closeActivity() {

        this.finish();
    }
}
