/*
 * Shows a score breakdown (response time, difference, multiplier and final score) in a titleless
 * dialog with a close icon. Values go in through setData before the dialog is first shown, and
 * onCreate copies them into the text views once.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;

public class ScorecardDetailsDialog extends Dialog {
    private ImageView closeView;
    private TextView responseTimeTextView, totalTimeTextView, differenceTextView, multiplierTextView, finalScoreTextView;

    private Context context;

    /**
     * These default to empty strings, so the views show blanks when setData is skipped; the
     * multiplier would still render as "x".
     */
    String responseTime = "", difference = "", multiplier = "", finalScore = "";

    public ScorecardDetailsDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_scorecard_details);
        closeView = findViewById(R.id.closeView);
        responseTimeTextView = findViewById(R.id.responseTimeTextView);
        totalTimeTextView = findViewById(R.id.totalTimeTextView);
        differenceTextView = findViewById(R.id.differenceTextView);
        multiplierTextView = findViewById(R.id.multiplierTextView);
        finalScoreTextView = findViewById(R.id.finalScoreTextView);

        responseTimeTextView.setText(responseTime);
        differenceTextView.setText(difference);
        // Appends the multiplier sign, so "1.5" displays as "1.5x".
        multiplierTextView.setText(multiplier + "x");
        finalScoreTextView.setText(finalScore);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               dismiss();
            }
        });
    }

    /**
     * Must be called before the first show, because onCreate reads these fields only once; returns
     * this for chaining.
     */
    public ScorecardDetailsDialog setData(String responseTime,
                                          String difference,
                                          String multiplier,
                                          String finalScore){
        this.responseTime = responseTime;
        this.difference = difference;
        this.multiplier = multiplier;
        this.finalScore = finalScore;
        return this;
    }
}
