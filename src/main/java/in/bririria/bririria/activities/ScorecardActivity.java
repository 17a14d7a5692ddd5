/*
 * Shows a per-question scorecard for a finished tournament, either fetched from the server or
 * passed in directly. onCreate binds the views and calls loadScorecard, which reads the
 * "tournamentType" extra. Demo and relive scorecards arrive as JSON in the Intent; any other type
 * is requested by tournament id behind a blocking progress dialog. Both paths feed the same
 * adapter and then populateBanner, which totals the correct answers and the score shown at the
 * top.
 */
package in.bririria.bririria.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.ScorecardAdapter;
import in.bririria.bririria.data.models.NetworkClasses.ScorecardResponse;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.List;

public class ScorecardActivity extends AppCompatActivity {
    BriririaApplication application;

    /**
     * Progress dialog shown during the server fetch; null when none is open.
     */
    CustomDialog dialog;
    ZInnerToolbar zInnerToolbar;

    // Layout
    TextView correctTextView, totalScoreTextView;

    // RecyclerView
    RecyclerView scorecardRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scorecard);

        application = (BriririaApplication) getApplicationContext();

        // restartApp ends the process, so setup below does not run without user details.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        totalScoreTextView = findViewById(R.id.totalScoreTextView);
        correctTextView = findViewById(R.id.correctTextView);

        scorecardRecyclerView = findViewById(R.id.scorecardRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        scorecardRecyclerView.setHasFixedSize(true);
        scorecardRecyclerView.setLayoutManager(linearLayoutManager);

        loadScorecard();
    }

    /**
     * Loads scorecard according to whether the tournamentType is a normal tournament, demo tournament
     * or relive tournament.
     */
    private void loadScorecard() {
        // The extra must be present; any value other than "demo" or "relive" is treated as a
        // normal tournament.
        String tournamentType = getIntent().getStringExtra("tournamentType");
        if (!tournamentType.equals("demo") && !tournamentType.equals("relive")) {
            showDialog("Loading..");

            // Defaults to 0 when the extra is missing.
            Long tournamentId = getIntent().getLongExtra("tournamentId", 0L);

            zInnerToolbar.setZInnerToolbar("Scorecard");

            //Fire the request for scorecard data
            String url = String.format(ApiEndpoints.TOURNAMENT_SCORECARD_URL,
                    application.userDetails.getLanguagePreference(), tournamentId.toString());
            // The URL embeds the user's language preference and the tournament id, so userDetails
            // must already be loaded; the GET carries no body.
            application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
            .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                @Override
                public void onComplete(BriririaAuthenticatedResponse response) {
                    // The dialog is closed before branching, so every outcome, errors included,
                    // frees the screen.
                    cancelDialog();

                    if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {

                        // Could not auto-login the user. Restart the app
                        Functions.restartApp(ScorecardActivity.this);

                    } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                        try {
                            ScorecardResponse scorecardResponse = (new Gson()).fromJson(response.response, ScorecardResponse.class);

                            // A server-reported failure shows its message and leaves the screen,
                            // since there is nothing to display.
                            if (scorecardResponse.isSuccess()) {
                                ScorecardAdapter scorecardAdapter = new ScorecardAdapter(scorecardResponse.scorecard, ScorecardActivity.this);
                                scorecardRecyclerView.setAdapter(scorecardAdapter);
                                scorecardAdapter.notifyDataSetChanged();
                                populateBanner(scorecardResponse.scorecard);
                            } else {
                                Toast.makeText(ScorecardActivity.this, scorecardResponse.getError(), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            }

                        } catch (Exception e) {
                            // Parse or adapter errors only show a toast; the list stays empty and
                            // the banner is not filled.
                            Toast.makeText(ScorecardActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(ScorecardActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                    }
                }
            }).start();
        } else {
            // Demo and relive scores come from the "tournamentScorecard" extra, so no network call
            // or dialog is needed.
            String scorecardString = getIntent().getStringExtra("tournamentScorecard");
            if (tournamentType.equals("demo")) {
                zInnerToolbar.setZInnerToolbar("Demo Scorecard");
            } else {
                zInnerToolbar.setZInnerToolbar("Relive Scorecard");
            }

            // A TypeToken is needed because the ArrayList element type is erased at runtime; a
            // plain class literal would not tell Gson to build ScorecardEntry objects.
            ArrayList<ScorecardResponse.ScorecardEntry> scorecard = (new Gson()).fromJson(scorecardString, new TypeToken<ArrayList<ScorecardResponse.ScorecardEntry>>(){}.getType());

            ScorecardAdapter scorecardAdapter = new ScorecardAdapter(scorecard, ScorecardActivity.this);
            scorecardRecyclerView.setAdapter(scorecardAdapter);
            scorecardAdapter.notifyDataSetChanged();
            populateBanner(scorecard);
        }
    }

    /**
     * Populates the banner on the top of the page with details of correct answers/total questions
     * and total score.
     *
     * @param scorecard Scorecard entries
     */
    private void populateBanner(List<ScorecardResponse.ScorecardEntry> scorecard) {
        int totalQuestions = 0;
        int correctAnswers = 0;
        int totalScore = 0;

        for (ScorecardResponse.ScorecardEntry scorecardEntry : scorecard) {
            // A question counts as correct when it was not skipped and the chosen index equals the
            // answer index by value. Skipped and wrong answers still add to the question total.
            if (!scorecardEntry.isSkipped && scorecardEntry.answerIndex.equals(scorecardEntry.responseIndex)) {
                correctAnswers++;
                // Faster correct answers earn more: e.g. a response time of 250 with factor 2 adds
                // (1000 - 250) * 2 = 1500. The compound assignment narrows the long product back
                // to int.
                totalScore += (1000L - scorecardEntry.getResponseTime()) * scorecardEntry.factor;
            }
            totalQuestions++;
        }

        String correctAnswerString = correctAnswers + "";
        String resultString = correctAnswers + "/" + totalQuestions;

        // The correct count shows at full size and the "/total" part at 70%, e.g. in "7/10" the
        // "7" is at 1.0 and "/10" at 0.7.
        SpannableString spannableString = new SpannableString(resultString);
        spannableString.setSpan(new RelativeSizeSpan(1f), 0, correctAnswerString.length(), 0);
        spannableString.setSpan(new RelativeSizeSpan(0.7f), correctAnswerString.length(), spannableString.length(), 0);

        correctTextView.setText(spannableString);
        totalScoreTextView.setText(totalScore + "");
    }

    /**
     * Does nothing when no dialog is open; if dismissing throws, the activity backs out instead.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Replaces the dialog reference, so cancelDialog dismisses the most recent dialog. It is
     * non-cancelable, so the user must wait for the result.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();
    }
}
