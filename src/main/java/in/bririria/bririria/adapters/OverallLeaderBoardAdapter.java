/*
 * Binds overall leaderboard entries to rows showing rank, username, rupee winnings and avatar.
 * Winnings are coinsEarned divided by ten, passed through Functions.IntegerToShortFormat. Avatars
 * load through Glide using the application context, with the profile icon shown as the placeholder
 * and on error.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.LeaderboardResponse;
import in.bririria.bririria.util.Functions;

import java.util.ArrayList;

public class OverallLeaderBoardAdapter extends RecyclerView.Adapter<OverallLeaderBoardAdapter.ViewHolder> {

    /**
     * Used only as the Glide context, which ties image loads to the application rather than to any
     * one activity's lifecycle.
     */
    private BriririaApplication application;
    private ArrayList<LeaderboardResponse.LeaderboardEntry> leaderBoardEntries;

    public OverallLeaderBoardAdapter(ArrayList<LeaderboardResponse.LeaderboardEntry> leaderBoardEntries, Context ctx) {
        this.leaderBoardEntries = leaderBoardEntries;
        application = (BriririaApplication) ctx.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_overall_leaderboard, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        LeaderboardResponse.LeaderboardEntry entry = leaderBoardEntries.get(i);

        viewHolder.rankTextView.setText(String.valueOf(entry.rank));
        // The user's uid is kept as the name view's tag, so code holding that view can tell whose
        // row it is.
        viewHolder.nameTextView.setTag(entry.uid);
        viewHolder.nameTextView.setText(entry.username);
        // Integer division by ten drops the remainder: 1,234 coins gives 123 before formatting,
        // and 9 coins gives 0.
        viewHolder.moneyTextView.setText("₹ " + Functions.IntegerToShortFormat(entry.coinsEarned / 10));

        // A new options object is built on each bind. The placeholder shows while the image loads,
        // and the same icon shows if the load fails.
        RequestOptions requestOptions = new RequestOptions()
                .placeholder(R.drawable.profile_icon)
                .error(R.drawable.profile_icon);
        Glide.with(application)
                .setDefaultRequestOptions(requestOptions)
                .load(entry.avatarUrlMin)
                .into(viewHolder.avatarImageView);
    }

    @Override
    public int getItemCount() {

        return leaderBoardEntries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView rankTextView;
        TextView nameTextView;
        TextView moneyTextView;
        ImageView avatarImageView;

        ViewHolder(View view) {
            super(view);

            rankTextView = view.findViewById(R.id.rankTextView);
            nameTextView = view.findViewById(R.id.nameTextView);
            moneyTextView = view.findViewById(R.id.moneyTextView);
            avatarImageView = view.findViewById(R.id.avatarImageView);
        }
    }
}
