/*
 * Lets the user pick a topic for a new question. It loads the topic list from the server once, on
 * a background thread, keeps only the active topics, and shows them in a vertical list that a
 * search box filters as the user types. The field topics holds the unfiltered list. The adapter's
 * own topics field points either at that list or at a filtered copy built from it. A
 * non-cancelable progress dialog covers the load, and a failed response shows an error dialog
 * whose Ok closes the screen.
 */
package in.bririria.bririria.activities.QuestionFactory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.TopicsAdapter;
import in.bririria.bririria.data.models.NetworkClasses.QuestionFactoryTopicsResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;

public class QuestionFactorySelectTopicActivity extends AppCompatActivity {

    BriririaApplication application;

    RecyclerView topicsRecyclerView;
    TopicsAdapter topicsAdapter;
    /**
     * Starts empty and is shared with the adapter until the fetch replaces it. Filtering reads
     * from this list, never from the adapter's current list, so both narrowing and widening a
     * query work.
     */
    ArrayList<QuestionFactoryTopicsResponse.Topic> topics = new ArrayList<>();
    ImageView closeIcon;
    EditText searchTextView;

    ZInnerToolbar zInnerToolbar;
    /**
     * Progress dialog created by showDialog and set back to null by cancelDialog.
     */
    CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_factory_select_topic);

        application = (BriririaApplication) getApplicationContext();

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Add a question")
                .setBackButton(new ZInnerToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        QuestionFactorySelectTopicActivity.this.finish();
                    }
                });
        closeIcon = findViewById(R.id.close_topics);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuestionFactorySelectTopicActivity.this.finish();
            }
        });

        topicsRecyclerView = findViewById(R.id.topicsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        topicsRecyclerView.setHasFixedSize(true);
        topicsRecyclerView.setLayoutManager(layoutManager);

        // The adapter is built before fetchTopics, so the load callback has an adapter to point at
        // the new list.
        topicsAdapter = new TopicsAdapter(topics, this);

        topicsRecyclerView.setAdapter(topicsAdapter);

        fetchTopics();

        searchTextView = findViewById(R.id.searchTextView);
        searchTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text is matched case-insensitively as a substring against the full
                // list; for example, "alg" matches "Algebra". Clearing the box restores the full
                // list without a new request.
                if (s.length() > 0) {
                    topicsAdapter.topics = updateFilteredTopics(searchTextView.getText().toString());
                    topicsAdapter.notifyDataSetChanged();
                } else {
                    topicsAdapter.topics = topics;
                    topicsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Runs the GET request and the Gson parse off the main thread, then posts the result to the UI
     * thread, where views and the adapter may be touched.
     */
    private void fetchTopics() {
        showDialog("Loading..");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String json = Functions.makeGetRequest(ApiEndpoints.QUESTION_FACTORY_LIST_TOPICS_URL);
                final QuestionFactoryTopicsResponse response = new Gson().fromJson(json, QuestionFactoryTopicsResponse.class);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            cancelDialog();
                            QuestionFactorySelectTopicActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Walks backwards so each removal only shifts entries already
                                    // checked. With [A active, B inactive, C inactive] it removes
                                    // C at index 2, then B at index 1, and keeps A.
                                    for (int i = response.topics.size() - 1; i >= 0; i--) {
                                        if (!response.topics.get(i).active) {
                                            response.topics.remove(i);
                                        }
                                    }
                                    // Both the field and the adapter switch to the response's
                                    // list, so later filtering sees only active topics.
                                    topics = response.topics;
                                    topicsAdapter.topics = topics;
                                    topicsAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            cancelDialog();
                            // The Ok button also finishes the activity, since the screen has no
                            // topics to offer after a failed load.
                            new CustomDialog(QuestionFactorySelectTopicActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText("Error")
                                    .setContentText("Something went wrong while loading!")
                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                            QuestionFactorySelectTopicActivity.this.finish();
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
     * Does nothing when no dialog exists, and nulling the field keeps a second call from
     * dismissing again. Any exception while dismissing finishes the activity instead.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            finish();
        }
    }

    void showDialog(String message) {
        // Replaces the dialog field with a new progress dialog that the user cannot cancel; it
        // stays up until cancelDialog dismisses it.
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home item behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new list on each call, lower-casing both the name and the query, and keeps the
     * order of topics. A query that matches nothing yields an empty list.
     */
    private ArrayList<QuestionFactoryTopicsResponse.Topic> updateFilteredTopics(String query) {
        ArrayList<QuestionFactoryTopicsResponse.Topic> filteredList = new ArrayList<>();
        for (QuestionFactoryTopicsResponse.Topic topic : topics) {
            if (topic.name.toLowerCase().contains(query.toLowerCase()))
                filteredList.add(topic);
        }
        return filteredList;
    }
}
