/*
 * Shows a tournament's prize table in a RecyclerView, along with two optional info rows.
 * setTournament uses the tournament to decide which rows appear: a dynamic-distribution note
 * linking to the calculator screen, and a minimum-score note. updatePrizeDistribution attaches a
 * fresh PrizeDistributionAdapter for the given entries. Both methods are called from outside and
 * use views found in onViewCreated and the context saved in onCreateView, so the view must exist
 * before either is called.
 */
package in.bririria.bririria.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.PrizeDistributionCalculatorActivity;
import in.bririria.bririria.adapters.PrizeDistributionAdapter;
import in.bririria.bririria.data.models.NetworkClasses.TournamentNew;

import java.util.ArrayList;

public class PrizeDistributionFragment extends Fragment{

    BriririaApplication application;
    RecyclerView prizeDistributionRecyclerView;
    TextView learnMoreButtonTextView;
    TextView scoreThresholdInfoTextView;

    /**
     * Context of the container, saved in onCreateView and used by setTournament to read the white
     * colour.
     */
    Context mContext;
    LinearLayout dynamicPrizeDistributionInfoRow;
    LinearLayout scoreThresholdInfoRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContext = container.getContext();
        View view = inflater.inflate(R.layout.fragment_prize_distribution, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prizeDistributionRecyclerView = view.findViewById(R.id.prizeDistributionRecyclerView);
        dynamicPrizeDistributionInfoRow = view.findViewById(R.id.dynamicPrizeDistributionInfoRow);
        learnMoreButtonTextView = view.findViewById(R.id.learnMoreButtonTextView);
        scoreThresholdInfoRow = view.findViewById(R.id.scoreThresholdInfoRow);
        scoreThresholdInfoTextView = view.findViewById(R.id.scoreThresholdInfoTextView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (BriririaApplication) getContext().getApplicationContext();


        // Setup Recycler View
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        prizeDistributionRecyclerView.setHasFixedSize(true);
        prizeDistributionRecyclerView.setLayoutManager(linearLayoutManager);

    }

    /**
     * A threshold of 0 hides the score row, and 1 asks for a non-zero score. Any other value n
     * asks for a score above n; for example, 50 gives "Your score must be more than 50 to be
     * eligible for a prize." The dynamic row's visibility is set first because the threshold
     * branches read it.
     */
    public void setTournament(final TournamentNew tournament) {

        if(tournament.isDynamicPrizeDistribution()) {

            dynamicPrizeDistributionInfoRow.setVisibility(View.VISIBLE);
            String infoText = "This tournament has a dynamic prize distribution.";
            // Only " Learn more" is styled, since createFormattedString spans only the text after
            // infoText.
            learnMoreButtonTextView.setText(
                    createFormattedString(
                            infoText + " Learn more",
                            infoText,
                            mContext.getResources().getColor(R.color.white)
                            )
            );

            learnMoreButtonTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),PrizeDistributionCalculatorActivity.class);
                    // The calculator screen receives the whole tournament as a Gson JSON string
                    // under the key "tournament".
                    intent.putExtra("tournament", new Gson().toJson(tournament));
                    startActivity(intent);
                }
            });
        }

        else {
            dynamicPrizeDistributionInfoRow.setVisibility(View.GONE);
        }

        if (tournament.getScoreThreshold() == 0) {
            scoreThresholdInfoRow.setVisibility(View.GONE);
        }

        else if (tournament.getScoreThreshold() == 1) {
            // When the dynamic note is showing, the first child of the threshold row is hidden
            // before the row itself is shown.
            if (dynamicPrizeDistributionInfoRow.getVisibility() == View.VISIBLE)
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);

            scoreThresholdInfoTextView.setText("You need to have a NON ZERO score to be eligible for a prize.");
            scoreThresholdInfoRow.setVisibility(View.VISIBLE);
        }
        else {
            if (dynamicPrizeDistributionInfoRow.getVisibility() == View.VISIBLE)
                scoreThresholdInfoRow.getChildAt(0).setVisibility(View.GONE);

            String message = "Your score must be more than " + String.valueOf(tournament.getScoreThreshold()) + " to be eligible for a prize.";
            scoreThresholdInfoTextView.setText(message);
            scoreThresholdInfoRow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds a new adapter on every call instead of updating an existing one. An empty list hides
     * the table. Without a context, the table is made visible but keeps whatever adapter it had
     * before.
     */
    public void updatePrizeDistribution(ArrayList<TournamentNew.PrizeDistributionEntry> prizeDistributionEntries, Integer entryFee) {

        if(prizeDistributionEntries.size() != 0) {

            prizeDistributionRecyclerView.setVisibility(View.VISIBLE);

            if(getContext() != null) {

                PrizeDistributionAdapter prizeDistributionAdapter = new PrizeDistributionAdapter(prizeDistributionEntries, entryFee, getContext());
                prizeDistributionRecyclerView.setAdapter(prizeDistributionAdapter);
                prizeDistributionAdapter.notifyDataSetChanged();

            }

        }
        else {
            prizeDistributionRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * The spans cover only the text after rawText, so rawText must be a prefix of wholeString.
     * With "Abc Learn more" and "Abc", characters 3 to 14 get the colour and a 14dp size.
     */
    public SpannableString createFormattedString(String wholeString, String rawText, int color) {

        int firstPartLength = rawText.length();
        SpannableString spannableString = new SpannableString(wholeString);

        // EXCLUSIVE_INCLUSIVE lets text later inserted at the end take the colour, while the size
        // span stops exactly at the current end.
        spannableString.setSpan(new ForegroundColorSpan(color), firstPartLength, wholeString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(14, true), firstPartLength, wholeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

}
