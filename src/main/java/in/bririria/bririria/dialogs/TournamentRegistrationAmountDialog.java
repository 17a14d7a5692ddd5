/*
 * Offers a money option and a ticket option for a tournament registration. Before showing,
 * setTexts supplies the labels and amounts, and the two listener setters supply the handlers.
 * onCreate hides every optional section, reveals only those whose strings are non-empty, and wires
 * the money and ticket buttons to their listeners, passing the dialog back. The close icon
 * dismisses the dialog; picking an option leaves dismissing to the listener.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.Objects;

public class TournamentRegistrationAmountDialog extends Dialog {
    private BriririaApplication application;
    /**
     * onCreate reads value1 and value2 with isEmpty, so setTexts must supply non-null strings
     * before the dialog is first shown; only tickets starts as an empty string.
     */
    private String header1, header2, value1, value2;
    private String tickets = "";
    private SelectMoneyListener selectMoneyListener;
    private SelectTicketListener selectTicketListener;

    public TournamentRegistrationAmountDialog(Context context) {
        super(context);
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tournament_registration_amount);
        BorderedLayout selectMoney = findViewById(R.id.selectMoney);
        BorderedLayout selectTicket = findViewById(R.id.selectTicket);
        ImageView cancelButton = findViewById(R.id.cancelButton);
        TextView textViewHeader1 = findViewById(R.id.textViewHeader1);
        TextView textViewHeader2 = findViewById(R.id.textViewHeader2);
        TextView textViewValue1 = findViewById(R.id.textViewFooter1);
        TextView textViewValue2 = findViewById(R.id.textViewFooter2);
        TextView ticketsTextView = findViewById(R.id.ticketsTextView);
        LinearLayout deductLayout = findViewById(R.id.deductLayout2);
        RelativeLayout ticketLayout = findViewById(R.id.ticketLayout);
        RelativeLayout moneyLayout = findViewById(R.id.moneyLayout);
        TextView orTextView = findViewById(R.id.orTextView);

        // Every optional section starts hidden, so only the parts backed by a non-empty value
        // appear.
        deductLayout.setVisibility(View.GONE);
        ticketLayout.setVisibility(View.GONE);
        moneyLayout.setVisibility(View.GONE);
        orTextView.setVisibility(View.GONE);

        // The money section depends on value1 alone; header1 is shown with it exactly as given.
        if (!value1.isEmpty()) {
            textViewHeader1.setText(header1);
            textViewValue1.setText(value1);
            moneyLayout.setVisibility(View.VISIBLE);
        }

        // The deduct line is driven by value2 independently of value1, so it can appear even when
        // the money section is hidden.
        if (!value2.isEmpty()) {
            textViewHeader2.setText(header2);
            textViewValue2.setText(value2);
            deductLayout.setVisibility(View.VISIBLE);
        }

        if (!tickets.isEmpty()) {
            ticketsTextView.setText(tickets);
            ticketLayout.setVisibility(View.VISIBLE);
        }

        // The "or" separator appears only when both choices are visible. For example, value1 "50"
        // with tickets "2" shows it, while value1 "50" with tickets "" shows just the money
        // section.
        if (!value1.isEmpty() && !tickets.isEmpty()) {
            orTextView.setVisibility(View.VISIBLE);
        }

        // The listener is called without a null check, so selectTicketListener must be set before
        // this button can be tapped; the same holds for selectMoneyListener below.
        selectTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTicketListener.onClick(TournamentRegistrationAmountDialog.this);
            }
        });

        selectMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMoneyListener.onClick(TournamentRegistrationAmountDialog.this);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Parameters come in the order header1, value1, header2, value2, tickets, pairing each header
     * with its value; an empty value hides its section.
     */
    public TournamentRegistrationAmountDialog setTexts(
            String header1,
            String value1,
            String header2,
            String value2,
            String tickets) {
        this.header1 = header1;
        this.value1 = value1;
        this.header2 = header2;
        this.value2 = value2;
        this.tickets = tickets;
        return this;
    }

    public TournamentRegistrationAmountDialog selectMoneyListener(SelectMoneyListener selectMoneyListener){
        this.selectMoneyListener = selectMoneyListener;
        return this;
    }

    public TournamentRegistrationAmountDialog selectTicketListener(SelectTicketListener selectTicketListener){
        this.selectTicketListener = selectTicketListener;
        return this;
    }

    public interface SelectMoneyListener {
        void onClick(TournamentRegistrationAmountDialog dialog);
    }

    public interface SelectTicketListener {
        void onClick(TournamentRegistrationAmountDialog dialog);
    }
}
