/*
 * Lists a tournament's prize tiers. Each row shows a rank range and that tier's share of the pot,
 * converted to a money string.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.TournamentNew;
import in.bririria.bririria.util.Functions;

import java.util.ArrayList;

public class PrizeDistributionAdapter extends RecyclerView.Adapter<PrizeDistributionAdapter.ViewHolder> {

    private BriririaApplication application;
    private ArrayList<TournamentNew.PrizeDistributionEntry> prizeDistribution;
    /**
     * Total pot in coins; each entry's value is read as a percentage of it.
     */
    private Integer potSize;

    public PrizeDistributionAdapter(ArrayList<TournamentNew.PrizeDistributionEntry> prizeDistribution,
                                    Integer potSize,
                                    Context ctx) {
        this.prizeDistribution = prizeDistribution;
        this.potSize = potSize;
        application = (BriririaApplication) ctx.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_prize_distribution, viewGroup, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        TournamentNew.PrizeDistributionEntry entry = prizeDistribution.get(i);

        String start = String.valueOf(entry.getStartRank());
        // The end rank is exclusive: start 4 and end 11 show "4 - 10", while start 1 and end 2
        // show just "1".
        if (entry.getEndRank() - entry.getStartRank() > 1) {
            start += " - " + String.valueOf(entry.getEndRank() - 1);
        }

        // Dividing by 100.0 keeps the fraction until the int cast, which truncates. For example,
        // value 3 of a 250 pot gives 7.5, shown as 7.
        Integer prize = (int) (entry.getValue() * potSize / 100.0);

        viewHolder.rankTextView.setText(start);
        viewHolder.moneyTextView.setText(Functions.CoinsToRupeeString(prize));
    }

    @Override
    public int getItemCount() {

        return prizeDistribution.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView rankTextView;
        TextView moneyTextView;

        ViewHolder(View view) {
            super(view);

            rankTextView = view.findViewById(R.id.rankTextView);
            moneyTextView = view.findViewById(R.id.moneyTextView);
        }
    }
}
