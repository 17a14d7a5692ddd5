/*
 * Shows a relive tournament's result screen: the score handed over in the launching intent, the
 * user's avatar, and the user's rank and leaderboard fetched from the server. onCreate binds the
 * views and reads the extras once. onResume starts the leaderboard and rank requests each time the
 * screen comes to the front, so both refresh when the user comes back from the scorecard screen. A
 * successful leaderboard response refills the shared leaderBoardList, sorts it by score from high
 * to low and installs a fresh adapter. Both requests handle failure the same way: a sign-in error
 * restarts the app, and any other failure shows a toast and leaves the views as they were.
 */
package in.bririria.bririria.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.TournamentReliveLeaderBoardAdapter;
import in.bririria.bririria.data.models.NetworkClasses.TournamentLeaderboardResponse;
import in.bririria.bririria.data.models.NetworkClasses.TournamentReliveRankResponse;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
    Handles Results view for relive tournament.
    The results screen shows the user's score, rank and the leaderboard.
    There is also a button which navigates to Scorecard screen. from where user can see details of all his responses.
*/
public class TournamentReliveResultsActivity extends AppCompatActivity {

    /**
     * Read from the "tournamentId" extra, falling back to 0 when it is missing; it fills the
     * tournament slot of both the leaderboard URL and the rank URL.
     */
    Long tournamentId;
    TextView yourScoreTextView;         // displays a user's score
    TextView yourScoreHeaderTextView;   // header for the score
    TextView recyclerViewHeader;        // displays header in a textview
    TextView yourRankHeaderTextView;
    TextView yourRankTextView;
    BorderedLayout scorecardButton;
    RecyclerView leaderBoardRecyclerView;
    TextView reliveInfoTextView;
    CircleImageView yourAvatarImageView;


    /**
     * This one list instance is kept for the life of the activity. Each successful load clears and
     * refills it instead of replacing it, so the adapter built in updateUIElements always reads
     * this same object.
     */
    ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardList = new ArrayList<>();       // Contains the leaderboard entries

    BriririaApplication application;
    ZInnerToolbar zInnerToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_relive_results);
        application = (BriririaApplication) getApplicationContext();

        if(application.userDetails == null)
            Functions.restartApp(this);

        // setup ZInnerToolbar
        zInnerToolbar = findViewById(R.id.ztoolbar);
        // The toolbar's back button only finishes this activity, which returns the user to
        // whichever screen lies beneath it in the back stack.
        zInnerToolbar.setZInnerToolbar("Relive results").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });
        leaderBoardRecyclerView = findViewById(R.id.leaderBoardRecyclerView);
        yourScoreTextView = findViewById(R.id.yourScoreTextView);
        yourScoreHeaderTextView = findViewById(R.id.yourScoreHeaderTextView);
        recyclerViewHeader = findViewById(R.id.recyclerViewHeader);
        yourRankHeaderTextView = findViewById(R.id.yourRankHeaderTextView);
        yourRankTextView = findViewById(R.id.yourRankTextView);
        scorecardButton = findViewById(R.id.scorecardButton);
        reliveInfoTextView = findViewById(R.id.reliveInfoTextView);
        yourAvatarImageView = findViewById(R.id.yourAvatarImageView);

        tournamentId = getIntent().getLongExtra("tournamentId", 0);
        // The score is shown exactly as received and is never recomputed here; a missing extra
        // shows 0.
        long score = getIntent().getLongExtra("TournamentScore",0);

        // Write user's score in the textview
        yourScoreTextView.setText(String.valueOf(score));

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        // This tells RecyclerView that changes to the adapter's content do not change the view's
        // own size, so it can skip some layout passes.
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(layoutManager);


        // When the "See scorecard" button is clicked, we navigate to ScorecardActivity.
        // Notice here that we simply build the intent from the one we got for this results screen.
        // The ScorecardActivity screen will then extract the needed extras.
        scorecardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the received intent carries over every extra this screen got, such as
                // the score and the scorecard JSON put there by the questions screen. setComponent
                // then points the copy at ScorecardActivity, so those extras need no re-packing.
                Intent scorecardIntent = new Intent(getIntent());        // construct the intent from the one we have
                scorecardIntent.setComponent(new ComponentName(TournamentReliveResultsActivity.this,
                        ScorecardActivity.class));
                startActivity(scorecardIntent);
            }
        });

        // A cached avatar bitmap takes priority. Otherwise Glide loads the small avatar URL and
        // shows profile_icon both while loading and if the load fails.
        if( application.userDetails.getAvatar() != null)
            yourAvatarImageView.setImageBitmap(application.userDetails.getAvatar());
        else {
            RequestOptions requestOptions = new RequestOptions()
                    .placeholder(R.drawable.profile_icon)
                    .error(R.drawable.profile_icon);
            Glide.with(application)
                    .setDefaultRequestOptions(requestOptions)
                    .load(application.userDetails.getAvatarUrlMin())
                    .into(yourAvatarImageView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The two requests run independently and may finish in either order. This is harmless
        // because each one updates different views.
        loadLeaderboard();
        fetchRank();
    }

    private void loadLeaderboard(){
        // The endpoint template receives the user's language preference first and the tournament
        // id second, so the template's placeholders must appear in that order.
        String url = String.format(ApiEndpoints.TOURNAMENT_RELIVE_LEADERBOARD_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {

                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        // A sign-in error means the saved session is no longer usable, so the app
                        // restarts instead of showing a toast.
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                            Functions.restartApp(TournamentReliveResultsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                            try{
                                TournamentLeaderboardResponse leaderboardResponse = new Gson().fromJson(response.response, TournamentLeaderboardResponse.class);
                                if(leaderboardResponse.isSuccess()){
                                    // Clearing before addAll keeps repeated onResume loads from
                                    // stacking duplicate entries in the list.
                                    leaderBoardList.clear();
                                    leaderBoardList.addAll(leaderboardResponse.getLeaderboard());
                                    // Sorting has to come before updateUIElements so that the new
                                    // adapter sees the entries in descending order from its first
                                    // draw.
                                    sortLeaderBoard();
                                    updateUIElements();
                                }
                                else{
                                    Toast.makeText(TournamentReliveResultsActivity.this, leaderboardResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception ignore){
                                Toast.makeText(TournamentReliveResultsActivity.this, "Error loading leaderboard", Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(TournamentReliveResultsActivity.this, "Error loading leaderboard", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    private void fetchRank(){
        String url = String.format(ApiEndpoints.TOURNAMENT_RELIVE_GET_RANK_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {

                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response) {
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED){
                            Functions.restartApp(TournamentReliveResultsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS){
                            try{
                                TournamentReliveRankResponse rankResponse = new Gson().fromJson(response.response, TournamentReliveRankResponse.class);
                                if(rankResponse.isSuccess()){
                                    // getRank returns an object, so a null rank throws on toString
                                    // and is reported through the catch below as "Error loading
                                    // rank".
                                    yourRankTextView.setText(rankResponse.getRank().toString());
                                }
                                else{
                                    Toast.makeText(TournamentReliveResultsActivity.this, rankResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception ignore){
                                Toast.makeText(TournamentReliveResultsActivity.this, "Error loading rank", Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(TournamentReliveResultsActivity.this, "Error loading rank", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .start();
    }

    /*
        sortLeaderBoard() sorts the leaderboard array (leaderBoardList) in descending order.
        next updateUIElements() describes the recyclerview adapter and notifies to update the UI.
     */
    private void updateUIElements(){
        // Each load builds a new adapter over the shared list rather than updating the existing
        // one. The notifyDataSetChanged call that follows then asks for a full redraw.
        TournamentReliveLeaderBoardAdapter leaderBoardAdapter = new TournamentReliveLeaderBoardAdapter(leaderBoardList, this);
        leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
        leaderBoardAdapter.notifyDataSetChanged();
    }
    private void sortLeaderBoard(){
        Collections.sort(leaderBoardList, new Comparator<TournamentLeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(TournamentLeaderboardResponse.LeaderboardEntry e1, TournamentLeaderboardResponse.LeaderboardEntry e2) {
                // Comparing e2 to e1 reverses the natural order. For example, scores 40, 90 and 70
                // come out as 90, 70, 40. A tie keeps the order the server sent, because
                // Collections.sort is stable.
                return e2.score.compareTo(e1.score);
            }
        });
    }

    /**
     * Handles the home (up) button by going back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here, as an ordinary back press; every other item
        // goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class RankResponse{
        boolean success;
        int rank;
    }
}
