/*
 * Binds a list of tournament leaderboard entries to RecyclerView rows, one row per entry showing
 * rank, username, score and avatar. RecyclerView calls onCreateViewHolder to inflate
 * row_leaderboard and cache its views in a ViewHolder, then onBindViewHolder to fill those views
 * from the entry at a position, reusing holders as rows scroll. The entry list is held by
 * reference from the caller, so its current contents drive both the row count and the binding.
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

public class TournamentLeaderBoardAdapter extends RecyclerView.Adapter<TournamentLeaderBoardAdapter.ViewHolder> {
    private ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries;
    private BriririaApplication application;

    public TournamentLeaderBoardAdapter(ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context context) {
        this.leaderBoardEntries = leaderBoardEntries;
        // Glide loads run against the application context, so they are not bound to any one
        // activity's lifecycle. The cast fails if the application class is not BriririaApplication.
        this.application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets the parent supply layout params while RecyclerView itself attaches
        // the row.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_leaderboard, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TournamentLeaderboardResponse.LeaderboardEntry entry = leaderBoardEntries.get(position);
        // Numbers go through String.valueOf so setText treats them as text, not as a string
        // resource id.
        holder.rankTextView.setText(String.valueOf(entry.rank));
        // The uid rides on the name view as its tag, kept in step with the row each time it is
        // rebound.
        holder.nameTextView.setTag(entry.uid);
        holder.nameTextView.setText(entry.username);

        // Default Options while loading image
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.profile_icon)
                .error(R.drawable.profile_icon);
        // Each bind starts a new load into the same image view, so a recycled row replaces the
        // previous entry's avatar request.
        Glide.with(application)
                .setDefaultRequestOptions(requestOptions).load(entry.avatarUrlMin)
                .into(holder.avatarImageView);
        holder.scoreTextView.setText(String.valueOf(entry.score));
    }

    @Override
    public int getItemCount() {
        return leaderBoardEntries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView rankTextView;
        TextView nameTextView;
        TextView scoreTextView;
        CircleImageView avatarImageView;

        ViewHolder(View view) {
            super(view);
            rankTextView = (TextView) view.findViewById(R.id.rankTextView);
            nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            scoreTextView = (TextView) view.findViewById(R.id.scoreTextView);
            avatarImageView = (CircleImageView) view.findViewById(R.id.avatarImageView);
        }
    }
}
