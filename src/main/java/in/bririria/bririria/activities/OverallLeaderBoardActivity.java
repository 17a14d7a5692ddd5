/*
 * Fetches the overall leaderboard with an authenticated GET, ranks the entries, and shows them as
 * a podium of three plus a scrolling list. onCreate binds the views and starts the request. The
 * completion callback parses the JSON with Gson and passes the entry list to populateLeaderboard.
 * That method sorts and ranks the entries, fills the three podium slots through
 * setLeaderBoardViews, and gives the rest to the adapter. A sign-in failure restarts the app;
 * other failures show a toast.
 */
package in.bririria.bririria.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.OverallLeaderBoardAdapter;
import in.bririria.bririria.data.models.NetworkClasses.LeaderboardResponse;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OverallLeaderBoardActivity extends AppCompatActivity {

    /**
     * Application context cast to the app class; its briririaAuth issues the leaderboard request,
     * and Glide loads for the podium avatars are tied to it rather than to this activity.
     */
    BriririaApplication application;

    // Layout
    FrameLayout topperLayout;
    /**
     * Podium views for ranks one to three; they are filled only when the leaderboard has at least
     * three entries.
     */
    CircleImageView userPos1ImageView, userPos2ImageView, userPos3ImageView;
    TextView userPos1NameTV, userPos2NameTV, userPos3NameTV,
        userPos1PrizeTV, userPos2PrizeTV, userPos3PrizeTV;
    ZInnerToolbar zInnerToolbar;

    // RecyclerView
    RecyclerView leaderBoardRecyclerView;
    OverallLeaderBoardAdapter leaderBoardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overall_leader_board);

        application = (BriririaApplication) getApplicationContext();

        // Initialize Layout
        topperLayout = findViewById(R.id.topperLayout);
        userPos1ImageView = findViewById(R.id.positionOneImageView);
        userPos1NameTV = findViewById(R.id.positionOneTextView);
        userPos1PrizeTV = findViewById(R.id.positionOnePrizeTextView);

        userPos2ImageView = findViewById(R.id.positionSecondImageView);
        userPos2NameTV = findViewById(R.id.positionSecondTextView);
        userPos2PrizeTV = findViewById(R.id.positionSecondPrizeTextView);

        userPos3ImageView = findViewById(R.id.positionThreeImageView);
        userPos3NameTV = findViewById(R.id.positionThreeTextView);
        userPos3PrizeTV = findViewById(R.id.positionThreePrizeTextView);

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Leaderboard").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        // Initialize RecyclerView
        leaderBoardRecyclerView = findViewById(R.id.leaderBoardRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(linearLayoutManager);

        // Runs on every onCreate, so a recreated activity fetches the leaderboard again.
        getLeaderboard();
    }

    /**
     * Builds a GET to the leaderboard endpoint with no body, attaches the completion listener, and
     * only then calls start(), so the listener is in place before a result is delivered.
     */
    private void getLeaderboard() {
        application.briririaAuth.makeRequest(
                this,
                BriririaAuthenticatedRequest.HTTP_GET,
                ApiEndpoints.LEADERBOARD_URL,
                null
        ).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse overallLeaderboardResponse) {
                // Checked first; every error code other than this one and SUCCESS falls through to
                // the generic toast in the last branch.
                if (overallLeaderboardResponse.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {

                    // Could not auto-login the user. Restart the app
                    Functions.restartApp(OverallLeaderBoardActivity.this);

                } else if (overallLeaderboardResponse.errorCode == BriririaAuthenticatedResponse.SUCCESS) {

                    // Malformed JSON or a null parse result fails inside this block; the catch
                    // turns any such exception into the generic toast and hides the podium.
                    try {
                        LeaderboardResponse leaderboardResponse = (new Gson()).fromJson(overallLeaderboardResponse.response, LeaderboardResponse.class);
                        if (leaderboardResponse.isSuccess()) {
                            populateLeaderboard(leaderboardResponse.getLeaderboard());
                        } else {
                            Toast.makeText(OverallLeaderBoardActivity.this, leaderboardResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(OverallLeaderBoardActivity.this, "Some error occurred while loading leaderboard", Toast.LENGTH_LONG).show();
                        topperLayout.setVisibility(View.GONE);
                    }

                } else {
                    Toast.makeText(OverallLeaderBoardActivity.this, "Some error occurred while loading leaderboard", Toast.LENGTH_LONG).show();
                    topperLayout.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    /**
     * Mutates the given list in place: it is sorted, ranked, and loses its first three entries
     * when a podium is shown.
     */
    private void populateLeaderboard(ArrayList<LeaderboardResponse.LeaderboardEntry> leaderboard) {
        // Sort the leaderboard based on number of coinsEarned
        Collections.sort(leaderboard, new Comparator<LeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(LeaderboardResponse.LeaderboardEntry o1, LeaderboardResponse.LeaderboardEntry o2) {
                // Reversed operands give descending order, highest coinsEarned first;
                // Collections.sort is stable, so tied entries keep their server order.
                return o2.coinsEarned.compareTo(o1.coinsEarned);
            }
        });

        // -1 is the start value, so the first entry opens rank 1 unless its own score is -1.
        int previousScore = -1;
        int tempRank = 0;
        // Add rank to each player
        for (LeaderboardResponse.LeaderboardEntry leaderboardEntry : leaderboard) {
            // Dense ranking: equal scores share a rank and the next distinct score takes the
            // following number with no gap, e.g. scores 90, 90, 70, 50 get ranks 1, 1, 2, 3. The
            // Integer is unboxed for the comparison with the int.
            if (leaderboardEntry.coinsEarned != previousScore) {
                ++tempRank;
                previousScore = leaderboardEntry.coinsEarned;
            }

            leaderboardEntry.rank = tempRank;
        }

        // Populate the toppers
        if (leaderboard.size() > 2) {
            topperLayout.setVisibility(View.VISIBLE);
            setLeaderBoardViews(leaderboard.get(0), userPos1ImageView, userPos1NameTV, userPos1PrizeTV);
            setLeaderBoardViews(leaderboard.get(1), userPos2ImageView, userPos2NameTV, userPos2PrizeTV);
            setLeaderBoardViews(leaderboard.get(2), userPos3ImageView, userPos3NameTV, userPos3PrizeTV);

            // Removing index 0 three times drops the three podium entries, because each removal
            // shifts the rest left; the list then starts at the fourth entry, which keeps its
            // computed rank.
            leaderboard.remove(0);
            leaderboard.remove(0);
            leaderboard.remove(0);
        } else {
            topperLayout.setVisibility(View.GONE);
        }
        // A new adapter is built on each call over the trimmed list.
        leaderBoardAdapter = new OverallLeaderBoardAdapter(leaderboard, this);
        leaderBoardRecyclerView.setAdapter(leaderBoardAdapter);
        leaderBoardAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home/up item behaves like the system back button.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills one podium slot with the avatar loaded through Glide, the username, and a prize figure
     * derived from the coins.
     */
    void setLeaderBoardViews(LeaderboardResponse.LeaderboardEntry leaderBoardUser, CircleImageView
            imageView, TextView nameTV, TextView prizeTV) {
        // The same drawable serves as placeholder and error image, so the profile icon shows while
        // loading and when the load fails.
        RequestOptions placeHolderRequestOptions = new RequestOptions()
                .placeholder(R.drawable.profile_icon)
                .error(R.drawable.profile_icon);
        Glide.with(application)
                .setDefaultRequestOptions(placeHolderRequestOptions)
                .load(leaderBoardUser.avatarUrlMin)
                .into(imageView);
        nameTV.setText(leaderBoardUser.username);

        // Integer division by ten truncates before short formatting, e.g. 1234 coins become 123.
        prizeTV.setText(Functions.IntegerToShortFormat(leaderBoardUser.coinsEarned / 10));
    }
}
