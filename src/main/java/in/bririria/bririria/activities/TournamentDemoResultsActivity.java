/*
 * Shows the outcome of a demo tournament. onCreate reads the topic and a JSON scorecard from the
 * launching intent, decodes the scorecard with Gson and hands it to populateBanner. populateBanner
 * totals the correct answers, time and score, then passes the score and its maximum to
 * setDemoResult, which picks a rating, icon, colours and message. The three buttons share one
 * click handler: retry goes back to the lobby for the same demo topic, the scoreboard button
 * forwards the incoming extras to the scorecard screen, and play-real closes this screen. The
 * views must be bound before populateBanner runs, since it writes into them.
 */
package in.bririria.bririria.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.bririria.bririria.R;
import in.bririria.bririria.data.models.NetworkClasses.ScorecardResponse;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.ArrayList;
import java.util.List;

public class TournamentDemoResultsActivity extends AppCompatActivity implements View.OnClickListener {

    TextView performanceTextView;
    ImageView performanceIconImageView;
    TextView messageTextView;
    TextView totalScoreTextView;
    TextView correctTextView;
    TextView responseTimeTextView;
    BorderedLayout buttonRetry;
    BorderedLayout buttonScoreboard;
    BorderedLayout buttonPlayReal;

    /**
     * Topic of the demo just played, kept so retry can replay it; -1 when the intent carries no
     * topic extra.
     */
    Integer demoTournamentTopic = -1;
    /**
     * Decoded per-question results; read only in onCreate, through populateBanner.
     */
    ArrayList<ScorecardResponse.ScorecardEntry> scorecard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_demo_results);

        performanceTextView = (TextView) findViewById(R.id.performanceText);
        performanceIconImageView = (ImageView) findViewById(R.id.performanceIcon);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        totalScoreTextView = (TextView) findViewById(R.id.totalScoreTextView);
        correctTextView = (TextView) findViewById(R.id.correctTextView);
        responseTimeTextView = (TextView) findViewById(R.id.responseTimeTextView);
        buttonRetry = (BorderedLayout) findViewById(R.id.retryButton);
        buttonScoreboard = (BorderedLayout) findViewById(R.id.scoreboardButton);
        buttonPlayReal = (BorderedLayout) findViewById(R.id.playRealButton);


        buttonRetry.setOnClickListener(this);
        buttonScoreboard.setOnClickListener(this);
        buttonPlayReal.setOnClickListener(this);

        demoTournamentTopic = getIntent().getIntExtra("tournamentTopic", -1);

        String scorecardJson = getIntent().getStringExtra("tournamentScorecard");
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds ScorecardEntry objects rather than generic maps.
        scorecard = new Gson().fromJson(
                scorecardJson, new TypeToken<ArrayList<ScorecardResponse.ScorecardEntry>>() {
                }.getType());

        populateBanner(scorecard);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retryButton) {
            // Relaunches the lobby in demo mode with the same topic, and finish removes this
            // result screen so back does not return to it.
            Intent retryIntent = new Intent(TournamentDemoResultsActivity.this,
                    TournamentReliveLobbyActivity.class)
                    .putExtra("tournamentType", "demo")
                    .putExtra("tournamentTopic", demoTournamentTopic);

            startActivity(retryIntent);

            finish();
        }
        else if (view.getId() == R.id.scoreboardButton) {

            // Copying the launching intent carries all its extras, including the scorecard JSON,
            // to the scorecard screen. Only the target component changes, and this screen stays on
            // the back stack.
            Intent sbIntent = new Intent(getIntent());
            sbIntent.setComponent(new ComponentName(this, ScorecardActivity.class));
            startActivity(sbIntent);
        }
        else if (view.getId() == R.id.playRealButton) {
            // Closes the result screen and returns to whatever lies beneath it.
            finish();
        }
    }

    /**
     * Every entry adds factor*1000 to the maximum and counts toward the total. Only entries that
     * are not skipped and whose response index equals the answer index add to the correct count,
     * the time and the score. For a correct answer with factor 2 and response time 300, the score
     * gains (1000-300)*2 = 1400 and the maximum gains 2000; a wrong or skipped one with factor 2
     * adds only the 2000.
     */
    private void populateBanner(List<ScorecardResponse.ScorecardEntry> scorecard) {
        int correct = 0;
        int total = 0;
        int totalTime = 0;
        int totalScore = 0;
        int maxScore = 0;

        for (ScorecardResponse.ScorecardEntry sc_entry : scorecard) {
            if (!sc_entry.isSkipped && sc_entry.answerIndex.equals(sc_entry.responseIndex)) {
                correct++;
                // The 1000L makes the product a long, and the compound assignment narrows it back
                // to int. A response time above 1000 gives a negative contribution.
                totalScore += (1000L - sc_entry.getResponseTime()) * sc_entry.factor.intValue();
                totalTime += sc_entry.getResponseTime();
            }
            total++;
            maxScore += sc_entry.factor.intValue() * 1000;
        }

        // Shown as correct/total, with the slash and total drawn at 0.7 of the correct count's
        // size; 3 of 5 gives "3/5" with "/5" smaller. An empty scorecard shows 0/0.
        SpannableString spannedString = new SpannableString(correct + "/" + total);
        String correctText = "" + correct;
        spannedString.setSpan(new RelativeSizeSpan(1f), 0, correctText.length(), 0);
        spannedString.setSpan(new RelativeSizeSpan(0.7f), correctText.length(), spannedString.length(), 0);

        correctTextView.setText(spannedString);
        responseTimeTextView.setText("" + totalTime);
        totalScoreTextView.setText("" + totalScore);

        setDemoResult(totalScore, maxScore);
    }

    /**
     * Thresholds are strict fractions of the maximum, tested from the highest down. With maxScore
     * 5000, 4600 is Pro, 3600 Super Amazing and 2600 Amazing, while exactly 2500 falls to Good. A
     * zero maximum, from an empty scorecard, also yields Good.
     */
    void setDemoResult(int totalScore, int maxScore) {
        /* Set the text and colors depending upon the performance of the user.
        * There are four cases:
        * 1. Pro
        * 2. Super Amazing
        * 3. Amazing
        * 4. Good
        */
        if (totalScore > 0.9 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon1));
            performanceTextView.setText("Pro");
            performanceTextView.setTextColor(getResources().getColor(R.color.promo_banner_color_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.promo_banner_color_shadow));
            messageTextView.setText("You are ready to play for real now");
            // Only the top band hides retry, leaving the scoreboard and play-real buttons.
            buttonRetry.setVisibility(View.GONE);
        } else if (totalScore > 0.7 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon1));
            performanceTextView.setText("Super Amazing");
            performanceTextView.setTextColor(getResources().getColor(R.color.promo_banner_color_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.promo_banner_color_shadow));
            messageTextView.setText("The faster you play, the better your score!");
        } else if (totalScore > 0.5 * maxScore) {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon2));
            performanceTextView.setText("Amazing");
            performanceTextView.setTextColor(getResources().getColor(R.color.active_tournament_card_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.active_tournament_card_shadow));
            messageTextView.setText("The faster you play, the better your score!");
        } else {
            performanceIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.demo_play_icon3));
            performanceTextView.setText("Good");
            performanceTextView.setTextColor(getResources().getColor(R.color.relive_tournament_card_border));
            performanceTextView.setShadowLayer(1.0f, 0.0f, 10.0f, getResources().getColor(R.color.relive_tournament_card_shadow));
            messageTextView.setText("You should play faster to score better!");
        }


    }
}
