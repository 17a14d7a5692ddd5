/*
 * Runs a countdown before a relive or demo tournament, then fetches that tournament's questions
 * and hands them on. onCreate reads the type, topic and id from the intent and starts the
 * countdown. When the countdown callback fires, it sets countDownFinished and, by type, calls
 * startDemoTournament or startReliveTournament. Each issues an authenticated GET and, on success,
 * opens TournamentReliveQuestionsActivity with the questions as a JSON extra, then finishes this
 * screen. Failures show a toast and finish, and a sign-in error restarts the app. onStop halts the
 * countdown, and onRestart starts it again only while countDownFinished is still false.
 */
package in.bririria.bririria.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.ReliveQuestionsResponse;
import in.bririria.bririria.data.models.Question;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZCountDown;

import java.util.ArrayList;

public class TournamentReliveLobbyActivity extends AppCompatActivity {

    ZCountDown zCountDown;
    /**
     * Set by the countdown callback; once true, onRestart no longer restarts the count, because
     * the question request has already been sent.
     */
    boolean countDownFinished = false;
    TextView footerTextView;

    /**
     * Defaults to 0 when the intent has no id; only the relive path uses it.
     */
    Long tournamentId;

    /**
     * Any value other than "demo" is treated as relive; it chooses the footer text and which fetch
     * runs when the countdown ends.
     */
    String tournamentType;
    /**
     * Demo topic, -1 when absent; used only by the demo path and passed on to the questions
     * screen.
     */
    Integer demoTournamentTopic = -1;

    ProgressBar circularProgressBar;
    BriririaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_relive_lobby);

        // The application object holds the user details and the authenticated client that both
        // fetches rely on.
        application = (BriririaApplication) getApplicationContext();
        if (application.userDetails == null) { // user logged out
            Functions.restartApp(this);
        }

        Intent intent = getIntent();

        tournamentType = intent.getStringExtra("tournamentType");
        demoTournamentTopic = intent.getIntExtra("tournamentTopic", -1);
        tournamentId = intent.getLongExtra("tournamentId", 0);

        zCountDown = (ZCountDown) findViewById(R.id.zCountDown);
        footerTextView = (TextView) findViewById(R.id.footerTextView);
        circularProgressBar = (ProgressBar) findViewById(R.id.circularProgressBar);

        if (tournamentType.equals("demo")) {
            // INVISIBLE rather than GONE, so the footer's space stays in the layout.
            footerTextView.setVisibility(View.INVISIBLE);
        } else { // relive tournament
            footerTextView.setText("Relive tournaments don't involve money.\nTo win you need to\nparticipate in a real tournaments.");
        }

        zCountDown.setTimerColor(getResources().getColor(R.color.white));
        zCountDown.setCountNStart(this, 4);
        zCountDown.setCallback(new ZCountDown.Callback() {
            @Override
            public void onCountDownFinish() {
                // Set before the fetch starts, so a stop and restart while the request is pending
                // does not begin a second countdown.
                countDownFinished = true;
                if (tournamentType.equals("demo")) {
                    startDemoTournament();
                } else {
                    startReliveTournament();
                }
            }
        });
        circularProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The progress bar is shown for the request and hidden as soon as any response arrives, before
     * the result is examined. The URL template is filled with the user's language preference and
     * the tournament id, in that order.
     */
    private void startReliveTournament() {
        showDialog();
        String url = String.format(ApiEndpoints.TOURNAMENT_RELIVE_QUESTIONS_URL,
                application.userDetails.getLanguagePreference(),
                tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                        cancelDialog();
                        // A required sign-in restarts the app instead of showing an error; every
                        // other non-success code falls through to the generic toast.
                        if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(TournamentReliveLobbyActivity.this);
                        } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // Any exception from parsing or reading the response, such as a
                                // body that is not valid JSON, lands in the catch below and closes
                                // the lobby with a generic message.
                                ReliveQuestionsResponse tournamentResponse = new Gson().fromJson(briririaAuthenticatedResponse.response, ReliveQuestionsResponse.class);
                                if (tournamentResponse.isSuccess()) {
                                    // The questions travel re-serialised as a JSON string extra,
                                    // together with type "relive" and the id. finish then removes
                                    // the lobby so back skips it.
                                    Intent intent = new Intent(TournamentReliveLobbyActivity.this,
                                            TournamentReliveQuestionsActivity.class)
                                            .putExtra("tournamentType", "relive")
                                            .putExtra("tournamentId", tournamentId)
                                            .putExtra("tournamentQuestions", new Gson().toJson(tournamentResponse.getQuestions()));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // A well-formed response that reports failure shows the
                                    // server's own error text before the lobby closes.
                                    Toast.makeText(TournamentReliveLobbyActivity.this, tournamentResponse.getError(), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(TournamentReliveLobbyActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(TournamentReliveLobbyActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }).start();
    }

    /**
     * Follows the same flow as startReliveTournament, but the URL takes the topic instead of the
     * id, the questions screen gets type "demo" and the topic, and no progress bar is shown.
     */
    private void startDemoTournament() {
        String url = String.format(ApiEndpoints.DEMO_QUIZ_URL,
                application.userDetails.getLanguagePreference(),
                demoTournamentTopic.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse briririaAuthenticatedResponse) {
                        if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                            Functions.restartApp(TournamentReliveLobbyActivity.this);
                        } else if (briririaAuthenticatedResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                            try {
                                // Demo questions are decoded with the same response class as
                                // relive questions, so both paths read the same success flag,
                                // error text and question list.
                                ReliveQuestionsResponse tournamentResponse = new Gson().fromJson(briririaAuthenticatedResponse.response, ReliveQuestionsResponse.class);
                                if (tournamentResponse.isSuccess()) {
                                    Intent intent = new Intent(TournamentReliveLobbyActivity.this,
                                            TournamentReliveQuestionsActivity.class)
                                            .putExtra("tournamentType", "demo")
                                            .putExtra("tournamentTopic", demoTournamentTopic)
                                            .putExtra("tournamentQuestions", new Gson().toJson(tournamentResponse.getQuestions()));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    Toast.makeText(TournamentReliveLobbyActivity.this, tournamentResponse.getError(), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(TournamentReliveLobbyActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(TournamentReliveLobbyActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }).start();
    }

    private void fetchQuestionsFromQid(ArrayList<Question> questions, Integer topic) {
    }

    /**
     * Hides the circular progress bar, the only busy indicator this screen has.
     */
    void cancelDialog() {
        circularProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the circular progress bar visible; called only at the start of the relive fetch.
     */
    void showDialog() {
        circularProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The count that onStop cut short starts again from the top. Once it has finished, its
        // request is under way and nothing is restarted.
        if (!countDownFinished) {
            zCountDown.setCountNStart(this, 4);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the running countdown once the screen is no longer visible, and onRestart starts it
        // again. The null check covers the case where no timer exists.
        if (zCountDown.timer != null) {
            zCountDown.stopCountDown();
        }
    }
}
