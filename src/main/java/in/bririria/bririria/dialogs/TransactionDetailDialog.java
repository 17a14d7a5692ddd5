/*
 * Shows one transaction's breakdown in a dialog. setValues stores four amounts, and onCreate reads
 * them on first show to fill either a ticket row or a three-line money block. Values are printed
 * without sign, and setColor carries the sign as text colour.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.util.Functions;

import java.util.Objects;

public class TransactionDetailDialog extends Dialog {
    TextView goldMoneyTextView;
    TextView winningsTextView;
    TextView bonusMoneyTextView;
    TextView ticketsTextView;
    LinearLayout ticketLayout;
    LinearLayout moneyLayout;
    /**
     * These are boxed and stay null until setValues runs. onCreate unboxes them, so setValues has
     * to be called before the dialog is shown.
     */
    Integer goldMoney;
    Integer winnings;
    Integer bonusMoney;
    Integer tickets;
    Context mContext;
    public TransactionDetailDialog(@NonNull Context context){
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_transaction_detail);
        ImageView cancelButton = findViewById(R.id.cancelButton);
        goldMoneyTextView = findViewById(R.id.goldMoneyTextView);
        winningsTextView = findViewById(R.id.winningsTextView);
        bonusMoneyTextView = findViewById(R.id.bonusMoneyTextView);
        ticketsTextView = findViewById(R.id.ticketsTextView);
        ticketLayout = findViewById(R.id.ticketLayout);
        moneyLayout = findViewById(R.id.moneyLayout);
        // Both sections start hidden and exactly one is revealed below. A non-zero ticket count
        // wins: with tickets = -2 only the ticket row shows, reading "2", and the money values are
        // ignored even if they are non-zero.
        ticketLayout.setVisibility(View.GONE);
        moneyLayout.setVisibility(View.GONE);
        if(tickets != 0){
            ticketLayout.setVisibility(View.VISIBLE);
            ticketsTextView.setText(String.valueOf(Math.abs(tickets)));
            setColor(tickets, ticketsTextView);
        }
        else{
            moneyLayout.setVisibility(View.VISIBLE);
            // Each amount is shown as its absolute value. Winnings of -50 and 50 print the same
            // text and differ only by the colour setColor applies.
            goldMoneyTextView.setText(Functions.CoinsToRupeeString(Math.abs(goldMoney)));
            winningsTextView.setText(Functions.CoinsToRupeeString(Math.abs(winnings)));
            bonusMoneyTextView.setText(Functions.CoinsToRupeeString(Math.abs(bonusMoney)));
            setColor(goldMoney, goldMoneyTextView);
            setColor(winnings, winningsTextView);
            setColor(bonusMoney, bonusMoneyTextView);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransactionDetailDialog.this.dismiss();
            }
        });
    }

    /**
     * Returns this so the call can be chained before show().
     */
    public TransactionDetailDialog setValues(int goldMoney, int winnings, int bonusMoney, int tickets){
        this.goldMoney = goldMoney;
        this.winnings = winnings;
        this.bonusMoney = bonusMoney;
        this.tickets = tickets;
        return this;
    }

    /**
     * Positive and negative values get different colour resources. Zero leaves the colour from the
     * layout unchanged.
     */
    private void setColor(int money, TextView textView){
        if(money>0){
            textView.setTextColor(mContext.getResources().getColor(R.color.relive_tournament_card_border));
        }
        else if(money<0){
            textView.setTextColor(mContext.getResources().getColor(R.color.promo_banner_color_border));
        }
    }
}
