/*
 * Collects a withdrawal amount in rupees and a phone number, validates both, asks for confirmation
 * in a CustomDialog, then passes the request to the hosting UserCoinsActivity. The balance label
 * and the amount limit both come from the application's userDetails coin count, at ten coins per
 * rupee. onCreate wires the views, validateForm gates submission, and onStart animates the content
 * view captured in onCreate.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.UserCoinsActivity;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.Objects;

public class WithdrawalAmountDialog extends Dialog {
    private BriririaApplication application;
    private View mDialogView;
    private BorderedLayout okButton;
    private TextView invalidAmountTextView;
    private TextView invalidNumberTextView;
    private TextView balanceAmountTextView;
    private Context context;

    public WithdrawalAmountDialog(Context context) {
        super(context);
        this.context = context;
        // The application context is cast to BriririaApplication, so that must be the app's
        // Application class.
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_withdrawal_amount);

        // Kept for onStart, which runs after onCreate and animates this content view.
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        TextInputEditText amountEditText = findViewById(R.id.amountEditText);
        TextInputEditText numberEditText = findViewById(R.id.numberEditText);
        okButton = findViewById(R.id.okButton);
        ImageView cancelButton = findViewById(R.id.cancelButton);

        invalidAmountTextView = findViewById(R.id.invalidAmountTextView);
        invalidNumberTextView = findViewById(R.id.invalidNumberTextView);

        TextView kycTextView = findViewById(R.id.kycTextView);

        balanceAmountTextView = findViewById(R.id.totalBalanceAmountText);
        // The label shows the full coin balance converted for display. The withdrawal limit in
        // amountValid is derived from the same value.
        balanceAmountTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getActualCoins()));

        // The stored phone carries a three-character country prefix. It is stripped for editing
        // and added back as "+91" on submit. Without a phone the button is greyed and disabled,
        // which the click listener set below does not undo.
        if (application.userDetails.getPhone() != null && !application.userDetails.getPhone().isEmpty()) {
            numberEditText.setText(application.userDetails.getPhone().substring(3));
        }else {
            kycTextView.setText("Please add a paytm number to your account");
            okButton.setmBorderColor(context.getResources().getColor(R.color.gray));
            okButton.setmButtonColor(context.getResources().getColor(R.color.gray));
            okButton.setmShadowColor(context.getResources().getColor(R.color.gray));
            okButton.setEnabled(false);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are re-read at click time, so validation always sees the current
                // text.
                if (validateForm(numberEditText.getText().toString(), amountEditText.getText().toString())) {
                    String number = "+91" + numberEditText.getText().toString();
                    // validateForm has already parsed this same string with Integer.valueOf, so it
                    // is known to be a valid integer here.
                    Integer amount = Integer.valueOf(amountEditText.getText().toString());
                    new CustomDialog(context, CustomDialog.NORMAL_TYPE)
                            .setTitle("Confirm?")
                            .setContentText(String.format("You are about to withdraw ₹ %s to %s", amount, number))
                            .setConfirmButton("Ok", new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    // The confirmation and the form are both closed before the
                                    // request is passed on. The host context must be a
                                    // UserCoinsActivity, and the amount goes back to coins: ₹25
                                    // becomes 250.
                                    customDialog.dismiss();
                                    WithdrawalAmountDialog.this.dismiss();
                                    ((UserCoinsActivity) context).processWithdrawRequest(amount * 10, number);
                                }
                            })
                            .setCancelButton("Cancel", new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog customDialog) {
                                    customDialog.dismiss();
                                }
                            }).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WithdrawalAmountDialog.this.dismiss();
            }
        });

    }

    /**
     * Accepts only a whole number from 1 to 1000 that also fits the balance. The balance limit is
     * the coin count divided by 10 with integer division, so 259 coins allow at most 25. Empty or
     * non-numeric text fails through NumberFormatException.
     */
    private boolean amountValid(String amount) {
        boolean amountValid;
        try {
            Integer amountInteger = Integer.valueOf(amount);
            amountValid = amountInteger >= 1 &&
                    amountInteger <= 1000 &&
                    amountInteger <= (application.userDetails.getActualCoins()/10);
        } catch (NumberFormatException e) {
            return false;
        }
        return amountValid;
    }

    private boolean numberValid(String number) {
        // Exactly ten digits, the first being 6, 7, 8 or 9. No spaces or country prefix are
        // allowed, which is why onCreate strips the stored prefix.
        return number.matches("^[6789][0-9]{9}$");
    }

    /**
     * Checks the number first and returns at the first failure, so when the number is bad the
     * amount message keeps its previous state. Each passing check hides its error text. A null
     * number returns false without touching either message.
     */
    public boolean validateForm(String number, String amount){
        if(number != null){
            if(numberValid(number)){
                invalidNumberTextView.setVisibility(View.GONE);
            }else{
                invalidNumberTextView.setVisibility(View.VISIBLE);
                invalidNumberTextView.setText("*Enter a valid phone number");
                return false;
            }
            if(amountValid(amount)){
                invalidAmountTextView.setVisibility(View.GONE);
            }else{
                invalidAmountTextView.setVisibility(View.VISIBLE);
                invalidAmountTextView.setText("*Min-1, Max-1000");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog starts, so the pop-in replays on every show.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }
}
