/*
 * Shows a tournament's leaderboard together with the current user's own score, rank and avatar.
 * newInstance stores the tournament id in the arguments, and tapping the user's result row reads
 * it back to open ScorecardActivity for the live tournament. The list data arrives from outside
 * through updateLeaderBoard, along with the adapter that holds it. This fragment only attaches and
 * refreshes that adapter and fills in the user's row.
 */
package in.bririria.bririria.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.ScorecardActivity;
import in.bririria.bririria.adapters.TournamentLeaderBoardAdapter;
import in.bririria.bririria.data.models.NetworkClasses.TournamentLeaderboardResponse;
import in.bririria.bririria.data.models.NetworkClasses.UserStatusResponse;

import java.util.ArrayList;

public class TournamentLeaderBoardFragment extends Fragment {

    BriririaApplication application;
    RecyclerView leaderBoardRecyclerView;
    RelativeLayout nothingToShowRelativeLayout;
    TextView nothingToShowTextView;
    TextView yourScoreTextView;
    TextView yourRankTextView;
    RelativeLayout yourResultLayout;
    CircleImageView yourAvatarImageView;

    /**
     * The id is stored with putLong, which takes a primitive, so a null tournamentId throws when
     * unboxed.
     */
    public static TournamentLeaderBoardFragment newInstance(Long tournamentId) {
        TournamentLeaderBoardFragment tournamentLeaderBoardFragment = new TournamentLeaderBoardFragment();

        Bundle bundle = new Bundle(1);
        bundle.putLong("tournamentId", tournamentId);

        tournamentLeaderBoardFragment.setArguments(bundle);

        return tournamentLeaderBoardFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tournament_leader_board, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        application = (BriririaApplication) getContext().getApplicationContext();

        leaderBoardRecyclerView = view.findViewById(R.id.leaderBoardRecyclerView);
        nothingToShowRelativeLayout = view.findViewById(R.id.nothingToShowRelativeLayout);
        nothingToShowTextView = view.findViewById(R.id.nothingToShowTextView);
        yourScoreTextView = view.findViewById(R.id.yourScoreTextView);
        yourRankTextView = view.findViewById(R.id.yourRankTextView);
        yourResultLayout = view.findViewById(R.id.yourResultLayout);
        yourAvatarImageView = view.findViewById(R.id.yourAvatarImageView);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (BriririaApplication) getContext().getApplicationContext();


        // Setup Recycler View
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        leaderBoardRecyclerView.setHasFixedSize(true);
        leaderBoardRecyclerView.setLayoutManager(linearLayoutManager);

        yourResultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The id is read at tap time from the arguments set by newInstance; getLong
                // returns 0 if the key is missing.
                Long tournamentId = getArguments().getLong("tournamentId");
                Intent intent = new Intent(getActivity(), ScorecardActivity.class)
                        .putExtra("tournamentType", "live").putExtra("tournamentId", tournamentId);
                getContext().startActivity(intent);

            }
        });

    }

    /**
     * An empty entry list shows the nothing-to-show layout instead of the list. The adapter is
     * attached only on the first non-empty call made while the fragment has a context. Later calls
     * only notify the adapter passed in, so callers should pass the same instance whose list they
     * update. The user's row is hidden only when both rank and score are null; a missing score
     * shows "N/A" and a missing rank shows "..".
     */
    public void updateLeaderBoard(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderboardEntryArrayList, UserStatusResponse userStatusResponse, TournamentLeaderBoardAdapter tournamentLeaderBoardAdapter) {

        if(leaderboardEntryArrayList.size() != 0) {
            nothingToShowRelativeLayout.setVisibility(View.GONE);
            leaderBoardRecyclerView.setVisibility(View.VISIBLE);

            if(getContext() != null) {

                if(leaderBoardRecyclerView.getAdapter() == null) {
                    leaderBoardRecyclerView.setAdapter(tournamentLeaderBoardAdapter);
                }

                tournamentLeaderBoardAdapter.notifyDataSetChanged();
            }

        }
        else {
            nothingToShowRelativeLayout.setVisibility(View.VISIBLE);
            leaderBoardRecyclerView.setVisibility(View.GONE);
        }

        if (userStatusResponse.getRank() == null && userStatusResponse.getScore() == null) {
            yourResultLayout.setVisibility(View.GONE);
        }
        else {

            yourResultLayout.setVisibility(View.VISIBLE);

            // set score
            if(userStatusResponse.getScore() != null) {
                yourScoreTextView.setText(userStatusResponse.getScore().toString());
            }
            else {
                yourScoreTextView.setText("N/A");
            }

            // set rank
            if(userStatusResponse.getRank() != null) {
                yourRankTextView.setText(userStatusResponse.getRank().toString());
            }
            else {
                yourRankTextView.setText("..");
            }

            // A cached avatar bitmap is used when present. Otherwise Glide loads the small avatar
            // URL, showing profile_icon while loading and if the load fails.
            if(application.userDetails.getAvatar() != null) {
                yourAvatarImageView.setImageBitmap(application.userDetails.getAvatar());
            }

            else {
                RequestOptions defaultOptions = new RequestOptions().placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon);
                Glide.with(application).setDefaultRequestOptions(defaultOptions).load(application.userDetails.getAvatarUrlMin()).into(yourAvatarImageView);
            }

        }
    }


}
