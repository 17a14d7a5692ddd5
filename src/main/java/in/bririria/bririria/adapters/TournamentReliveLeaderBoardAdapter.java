/*
 * Binds tournament leaderboard entries to rows of row_relive_leaderboard, showing username, score
 * and avatar but no rank. onCreateViewHolder inflates a row and its ViewHolder caches the three
 * views; onBindViewHolder then fills them from the entry at the requested position as RecyclerView
 * reuses rows. The entry list is the caller's own list, so its size and contents drive the row
 * count directly.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.TournamentLeaderboardResponse;

import java.util.ArrayList;

public class TournamentReliveLeaderBoardAdapter extends RecyclerView.Adapter<TournamentReliveLeaderBoardAdapter.ViewHolder> {
    private ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries;
    private BriririaApplication application;

    public TournamentReliveLeaderBoardAdapter(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context context) {
        this.leaderBoardEntries = leaderBoardEntries;
        // The application context is used for Glide, so image loads outlive the passed activity.
        // The cast requires BriririaApplication.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_relive_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TournamentLeaderboardResponse.LeaderboardEntry entry = leaderBoardEntries.get(position);
        // The tag carries the entry's uid with the name view and is overwritten on every rebind.
        holder.nameTextView.setTag(entry.uid);
        holder.nameTextView.setText(entry.username);
        // String.valueOf makes the score text, so setText never takes it as a string resource id.
        holder.scoreTextView.setText(String.valueOf(entry.score));

        // Default Options while loading image
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.profile_icon)
                .error(R.drawable.profile_icon);
        // Both placeholder and error resolve to profile_icon, so a row shows that icon until the
        // avatar arrives or when it fails to load.
        Glide.with(application)
                .setDefaultRequestOptions(requestOptions).load(entry.avatarUrlMin)
                .into(holder.avatarImageView);

    }

    @Override
    public int getItemCount() {
        return leaderBoardEntries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTextView, scoreTextView;
        CircleImageView avatarImageView;
        ViewHolder(View view) {
            super(view);
            // These lookups return the view type directly, so no casts are needed, unlike the
            // other leaderboard holder.
            nameTextView = view.findViewById(R.id.nameTextView);
            scoreTextView = view.findViewById(R.id.scoreTextView);
            avatarImageView = view.findViewById(R.id.avatarImageView);
        }
    }
}
