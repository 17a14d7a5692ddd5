/*
 * Lets the user enter a participant count for a tournament passed in as JSON and shows the prize
 * table that count would produce. The tournament is parsed in onCreate. The keyboard's Done action
 * and the check button both run calculateDistribution. That method validates the count, derives
 * the pot size, picks the matching prize tier, and hands tier and pot to the adapter. Errors swap
 * the list for a message in errorTextView.
 */
package in.bririria.bririria.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.PrizeDistributionAdapter;
import in.bririria.bririria.data.models.NetworkClasses.TournamentNew;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PrizeDistributionCalculatorActivity extends AppCompatActivity {

    BriririaApplication application;

    // Layout
    RelativeLayout checkPrizeDistributionButton;
    TextView checkPrizeDistributionButtonTextView, headerTextView, errorTextView;
    EditText numberEditText;
    RecyclerView prizeDistributionRecyclerView;
    ZInnerToolbar zInnerToolbar;

    // Variables
    TournamentNew tournament;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize_distribution_calculator);

        application = (BriririaApplication) getApplicationContext();

        // Initialize Layout
        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Prize Distribution");
        zInnerToolbar.setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });
        headerTextView = findViewById(R.id.headerTextView);
        errorTextView = findViewById(R.id.errorTextView);
        checkPrizeDistributionButtonTextView = findViewById(R.id.checkPrizeDistributionButtonTextView);
        prizeDistributionRecyclerView = findViewById(R.id.prizeDistributionRecyclerView);
        checkPrizeDistributionButton = findViewById(R.id.checkPrizeDistributionButton);
        numberEditText = findViewById(R.id.numberEditText);
        numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers a calculation. Returning false leaves the event
                // unconsumed, so the editor's default handling still runs. Unlike the button path,
                // this path does not hide the keyboard.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    calculateDistribution();
                }
                return false;
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        prizeDistributionRecyclerView.setHasFixedSize(true);
        prizeDistributionRecyclerView.setLayoutManager(linearLayoutManager);

        String tournamentJson = getIntent().getStringExtra("tournament");
        // Without the extra the activity finishes instead of showing a calculator with no
        // tournament.
        if(tournamentJson != null) {
            this.tournament = new Gson().fromJson(tournamentJson, TournamentNew.class);
        } else {
            finish();
        }

        checkPrizeDistributionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculateDistribution();
                hideKeyBoard();
            }
        });
    }

    /**
     * Recomputes from scratch on each call, so every new check replaces the previous result or
     * error.
     */
    public void calculateDistribution() {
        Integer numParticipants;
        try {
            // Integer.valueOf throws for empty text, non-digits or values beyond int range, and
            // all of these show the same message. Negative numbers parse and pass through.
            numParticipants = Integer.valueOf(numberEditText.getText().toString());
        } catch (Exception e) {
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText("Please enter a valid number");
            return;
        }

        // A maximum of -1 means no participant limit, so only a limit other than -1 can reject the
        // count.
        if (numParticipants > tournament.getMaxParticipants() && tournament.getMaxParticipants() != -1) {
            errorTextView.setVisibility(View.VISIBLE);
            prizeDistributionRecyclerView.setVisibility(View.GONE);
            errorTextView.setText("Maximum participants for this tournament is " + String.valueOf(tournament.getMaxParticipants()));
        } else {
            errorTextView.setVisibility(View.GONE);
            prizeDistributionRecyclerView.setVisibility(View.VISIBLE);

            // The pot is the base plus one entry fee per participant, clamped to the tournament's
            // bounds. E.g. base 100, fee 10 and 25 participants give 350, which a minimum of 500
            // raises to 500. The minimum is applied first, so if it exceeded the maximum, the
            // maximum would win.
            Integer potSize = tournament.getBasePotSize() + numParticipants*tournament.getEntryFee();
            if (potSize < tournament.getMinPotSize()) {
                potSize = tournament.getMinPotSize();
            }
            if (potSize > tournament.getMaxPotSize()) {
                potSize = tournament.getMaxPotSize();
            }

            // Tier keys are participant thresholds; sorting them descending lets the loop take the
            // largest threshold not above the count. E.g. keys 2, 10, 50 with 25 participants: 50
            // is skipped, 10 matches, and the loop stops.
            Integer[] prizeKeys = tournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
            Arrays.sort(prizeKeys, Collections.<Integer>reverseOrder());

            // If the count is below every key, no tier applies and the list is left empty.
            prizeDistributionRecyclerView.setAdapter(null);
            for (Integer k : prizeKeys) {
                if (numParticipants >= k) {
                    ArrayList<TournamentNew.PrizeDistributionEntry> currentPrizeDistribution = tournament.getPrizeDistributions().get(k);

                    // The adapter receives the chosen tier's entries together with the clamped pot
                    // size.
                    PrizeDistributionAdapter prizeDistributionAdapter = new PrizeDistributionAdapter(
                            currentPrizeDistribution, potSize, this
                    );
                    prizeDistributionRecyclerView.setAdapter(prizeDistributionAdapter);
                    prizeDistributionAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Hides the soft keyboard using the window token of the number field.
     */
    public void hideKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(numberEditText.
                getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }

}
