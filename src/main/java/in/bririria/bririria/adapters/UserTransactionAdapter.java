/*
 * Shows a user's passbook entries as rows of row_user_transaction, each with a message, a date, an
 * amount, a direction arrow and an icon, and opens a TransactionDetailDialog with the entry's coin
 * and ticket breakdown when a row is tapped. onBindViewHolder picks the styling by sign: a
 * positive total coin change gets the up arrow and relive_tournament_card_button colour, a
 * negative one the down arrow and promo_banner_color_button colour, and a zero total falls back to
 * the ticket count. The passed context is kept for resources and the dialog, while the list is
 * read by reference from the caller.
 */
package in.bririria.bririria.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.PassbookResponse;
import in.bririria.bririria.dialogs.TransactionDetailDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.ArrayList;

public class UserTransactionAdapter extends RecyclerView.Adapter<UserTransactionAdapter.ViewHolder> {
    private Context mContext;
    private ArrayList<PassbookResponse.PassbookEntry> passbookEntries;
    private BriririaApplication application;

    /**
     * mContext is kept as passed; it supplies resources during binding and is the context each
     * TransactionDetailDialog is built with.
     */
    public UserTransactionAdapter(ArrayList<PassbookResponse.PassbookEntry> passbookEntries, Context mContext) {
        this.passbookEntries = passbookEntries;
        application = (BriririaApplication) mContext.getApplicationContext();
        this.mContext = mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_user_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PassbookResponse.PassbookEntry entry = passbookEntries.get(position);
        // Entries of type 5 also show their transaction id; the rest show the plain message
        if (entry.getType() == 5) {
            // If building the longer text throws, the catch falls back to the plain message so the
            // row still shows text.
            try {
                holder.messageTextView.setText(entry.getMessage() + ".\nTransaction Id: " + entry.getTid());
            } catch (Exception e) {
                holder.messageTextView.setText(entry.getMessage());
            }
        } else {
            holder.messageTextView.setText(entry.getMessage());
        }
        String dateString = Functions.getDateString(entry.getTimestamp());
        holder.timeTextView.setText(dateString);
        // The total coin change decides the branch; the individual coin kinds only choose the
        // icon.
        if (entry.getTotalCoins() > 0) {
            // Coins credited: up arrow, icon chosen by the first positive coin kind
            String coinRupeeString = Functions.CoinsToRupeeString(Math.abs(entry.getTotalCoins()));
            holder.amountTextView.setText(coinRupeeString);
            holder.arrowImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_up_arrow_1));
            // SRC_ATOP tints the arrow's opaque pixels with the colour, keeping its shape; the
            // same colour is applied to the amount text.
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.relive_tournament_card_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(mContext.getResources().getColor(R.color.relive_tournament_card_button));
            // Checks run in order added, actual, bonus, so an entry with both added and bonus
            // coins above zero gets my_wallet_icon_1.
            if (entry.getAddedCoins() > 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_1));
            } else if (entry.getActualCoins() > 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_2));
            } else if (entry.getBonusCoins() > 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_3));
            }
        } else if (entry.getTotalCoins() < 0) {
            // Coins debited: down arrow, icon chosen by the first negative coin kind
            String coinRupeeString = Functions.CoinsToRupeeString(Math.abs(entry.getTotalCoins()));
            // The sign is dropped by Math.abs, so -150 coins are formatted as 150 and the down
            // arrow and promo_banner_color_button colour alone mark the debit.
            holder.amountTextView.setText(coinRupeeString);
            holder.arrowImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_down_arrow_1));
            holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.promo_banner_color_button), PorterDuff.Mode.SRC_ATOP));
            holder.amountTextView.setTextColor(mContext.getResources().getColor(R.color.promo_banner_color_button));
            if (entry.getAddedCoins() < 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_1));
            } else if (entry.getActualCoins() < 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_2));
            } else if (entry.getBonusCoins() < 0) {
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_icon_3));
            }
        } else {
            // No coin change, so the ticket values are shown instead
            if (entry.getTickets() > 0) {
                holder.amountTextView.setText(String.valueOf(Math.abs(entry.getTickets())));
                holder.arrowImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_up_arrow_1));
                holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.relive_tournament_card_button), PorterDuff.Mode.SRC_ATOP));
                holder.amountTextView.setTextColor(mContext.getResources().getColor(R.color.relive_tournament_card_button));
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ticket_icon));
            } else {
                // A tickets value of zero also lands here, so it shows as 0 with the down arrow; a
                // value of -3 shows as 3.
                holder.amountTextView.setText(String.valueOf(Math.abs(entry.getTickets())));
                holder.arrowImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.my_wallet_down_arrow_1));
                holder.arrowImageView.setColorFilter(new PorterDuffColorFilter(mContext.getResources().getColor(R.color.promo_banner_color_button), PorterDuff.Mode.SRC_ATOP));
                holder.amountTextView.setTextColor(mContext.getResources().getColor(R.color.promo_banner_color_button));
                holder.pictureImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ticket_icon));
            }
        }
        // entry is final so the anonymous listener can capture it; the listener is replaced on
        // every bind, so a recycled row opens the dialog for its current entry.
        holder.transactionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new TransactionDetailDialog(mContext)).setValues(entry.getAddedCoins(),
                        entry.getActualCoins(), entry.getBonusCoins(), entry.getTickets()).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list as it is now; changes to it need the matching RecyclerView
        // notify call to appear.
        return passbookEntries.size();
    }

    /**
     * Views are looked up once per inflated row; the arrow view uses the id arrow and the tappable
     * container is a BorderedLayout.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView messageTextView, amountTextView, timeTextView;
        ImageView pictureImageView, arrowImageView;
        BorderedLayout transactionItem;

        ViewHolder(View view) {
            super(view);
            messageTextView = view.findViewById(R.id.messageTextView);
            amountTextView = view.findViewById(R.id.amountTextView);
            timeTextView = view.findViewById(R.id.timeTextView);
            pictureImageView = view.findViewById(R.id.pictureImageView);
            arrowImageView = view.findViewById(R.id.arrow);
            transactionItem = view.findViewById(R.id.transactionItem);
        }
    }
}
