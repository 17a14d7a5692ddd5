/*
 * Lists the questions with one status, named by the QuestionStatus extra, each labelled with its
 * topic name. Loading happens in two steps. First, fetchTopicsMap downloads the topic list on a
 * background thread and, back on the UI thread, passes it to fetchQuestions. Then fetchQuestions
 * builds a map from topic id to name, requests the questions for the status, fills in each
 * question's topic name and binds the list to the recycler view, or shows an empty-state layout
 * when there are none. A failure in either step reports an error and leaves the screen.
 */
package in.bririria.bririria.activities.QuestionFactory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.QuestionFactoryQuestionsAdapter;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryListQuestionsResponse;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryQuestion;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryTopicsResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuestionFactoryListQuestionsActivity extends AppCompatActivity {

    BriririaApplication application;
    ZInnerToolbar zInnerToolbar;
    RecyclerView questionsRecyclerView;
    QuestionFactoryQuestionsAdapter questionsAdapter;
    RelativeLayout nothingToShowRelativeLayout;
    CustomDialog dialog;
    /**
     * QuestionStatus extra (rejected, accepted or pending from the hub screen), added to the list
     * URL as the status query parameter. If the extra is absent, string concatenation puts the
     * word null there.
     */
    String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_list_questions);

        application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = (ZInnerToolbar) findViewById(R.id.ztoolbar);

        zInnerToolbar.setZInnerToolbar("Questions").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        status = getIntent().getStringExtra("QuestionStatus");

        questionsRecyclerView = (RecyclerView) findViewById(R.id.questionsRecyclerView);
        nothingToShowRelativeLayout = (RelativeLayout) findViewById(R.id.nothingToShowRelativeLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Tells the RecyclerView that its own size does not depend on the adapter contents, so
        // changes to the items do not force it to lay itself out again.
        questionsRecyclerView.setHasFixedSize(true);
        questionsRecyclerView.setLayoutManager(layoutManager);

        // Questions are requested only after the topics load, because their labels come from the
        // topic list.
        fetchTopicsMap();
    }

    /**
     * Turns the topic list into a map from id to name, then sends an authenticated GET for the
     * questions with the current status. With at least one question, each question is given its
     * topic name and a new adapter is bound. With none, the recycler view is hidden and the
     * empty-state layout is shown. A server failure, a parse error or another error code shows a
     * toast and goes back, and sign-in-required restarts the app.
     */
    private void fetchQuestions(final ArrayList<QuestionFactoryTopicsResponse.Topic> topicArray){

        final Map<Integer,String> topicsMap = new HashMap<>();
        for(QuestionFactoryTopicsResponse.Topic topic : topicArray){
            // If two topics share an id, the name read later replaces the earlier one, since
            // HashMap.put overwrites the value.
            topicsMap.put(topic.topic,topic.name);
        }


        showDialog("Loading..");
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.QUESTION_FACTORY_LIST_QUESTIONS_URL + "?status=" + status,null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {


                        cancelDialog();
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                            Functions.restartApp(QuestionFactoryListQuestionsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                            try {
                                QuestionFactoryListQuestionsResponse responseObject = new Gson().fromJson(response.response, QuestionFactoryListQuestionsResponse.class);
                                if (responseObject.isSuccess()) {
                                    if(responseObject.getQuestions().size() > 0){


                                        for(QuestionFactoryQuestion question : responseObject.getQuestions()){
                                            // A question whose topic id is missing from the map is
                                            // labelled Unknown; for example, topic 7 gets that
                                            // label when only topics 1 to 5 came back.
                                            if(topicsMap.containsKey(question.getTopic())){
                                                question.setTopicName(topicsMap.get(question.getTopic()));
                                            }
                                            else{
                                                question.setTopicName("Unknown");
                                            }

                                        }

                                        // A fresh adapter is built from the response list on each
                                        // load rather than reusing an earlier one.
                                        questionsAdapter = new QuestionFactoryQuestionsAdapter(responseObject.getQuestions(),QuestionFactoryListQuestionsActivity.this);
                                        questionsRecyclerView.setAdapter(questionsAdapter);
                                        questionsAdapter.notifyDataSetChanged();
                                    }
                                    else {
                                        questionsRecyclerView.setVisibility(View.GONE);
                                        nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                                else {
                                    Toast.makeText(QuestionFactoryListQuestionsActivity.this, responseObject.getError(), Toast.LENGTH_LONG).show();
                                    onBackPressed();
                                }
                            }
                            catch (Exception e){
                                Toast.makeText(QuestionFactoryListQuestionsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }
                        }
                        else {
                            Toast.makeText(QuestionFactoryListQuestionsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    }
                })
                .start();
    }

    /**
     * Shows the progress dialog and then runs the topic download on a new thread.
     * Functions.makeGetRequest returns the body directly instead of taking a callback, so the call
     * waits for the response. Parsing also happens on that thread, and only the result is handed
     * back through runOnUiThread.
     */
    private void fetchTopicsMap(){
        showDialog("Loading..");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String json = Functions.makeGetRequest(ApiEndpoints.QUESTION_FACTORY_LIST_TOPICS_URL);
                // An empty body, or one that is not JSON, leaves this null, and the error dialog
                // below shows.
                QuestionFactoryTopicsResponse parsed = null;
                try {
                    parsed = new Gson().fromJson(json,QuestionFactoryTopicsResponse.class);
                }
                catch (Exception e){
                }
                // Copied into a final local so that the UI-thread runnable can capture it; parsed
                // is assigned twice, so it could not be captured itself.
                final QuestionFactoryTopicsResponse response = parsed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The topic dialog is dismissed before fetchQuestions opens its own, so
                        // the dialog field holds one dialog at a time.
                        cancelDialog();
                        if (response != null && response.isSuccess()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // fetchQuestions runs on the UI thread, where it shows its
                                    // dialog and later updates the views.
                                    fetchQuestions(response.topics);
                                }
                            });
                        } else {
                            // Without topics the questions are never requested, and confirming
                            // this error leaves the screen.
                            new CustomDialog(QuestionFactoryListQuestionsActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText("Error")
                                    .setContentText("Something went wrong while loading!")
                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog customDialog) {
                                            customDialog.dismiss();
                                            onBackPressed();
                                        }
                                    }).show();
                        }
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Dismisses the held progress dialog if it is showing and clears the field; with no dialog
     * held it does nothing. If dismissing throws, the screen is left.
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
     * Stores a new non-cancelable progress dialog titled with the message. Both loading steps pair
     * this with cancelDialog when their result arrives.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow behaves like the back key; other items get the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
