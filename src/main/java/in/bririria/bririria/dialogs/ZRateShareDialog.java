/*
 * A chainable dialog with up to three text lines and two optional buttons, share and rate. The
 * setters only store strings and callbacks, and onCreate copies them into the views on first show.
 * One onClick dispatches by view id to the matching callback, or dismisses on the close icon.
 * Unlike ZDemoDialog, empty strings count as absent here.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.Objects;

public class ZRateShareDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private View mDialogView;
    private ImageView cancelButton;
    private TextView shateButtonText;
    private TextView rateButtonText;
    private BorderedLayout btnShare;
    private BorderedLayout btnRate;
    /**
     * All of these are read once, in onCreate, so values set after the first show are not applied.
     */
    String shareText;
    String rateText;
    String amount_text;
    String text_1;
    String text_2;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_4;
    private Callback shareClick;
    private Callback rateClick;

    public ZRateShareDialog(@NonNull Context context){
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rate_share);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        cancelButton = findViewById(R.id.cancelButton);
        tv_1 = findViewById(R.id.dialog_text_1);
        tv_2 = findViewById(R.id.dialog_text_2);
        tv_4 = findViewById(R.id.dialog_text_4);
        shateButtonText = findViewById(R.id.dialog_btn_pos_text);
        rateButtonText = findViewById(R.id.dialog_btn_neg_text);
        // The share button is the layout's positive button and the rate button its negative one.
        // onClick relies on these ids to pick the callback.
        btnShare = findViewById(R.id.dialog_btn_pos);
        btnRate = findViewById(R.id.dialog_btn_neg);

        // Null or empty text keeps whatever the layout already shows rather than blanking the
        // view.
        if(text_1 != null && !text_1.isEmpty())
            tv_1.setText(text_1);

        if(text_2 != null && !text_2.isEmpty())
            tv_2.setText(text_2);

        if(amount_text != null && !amount_text.isEmpty())
            tv_4.setText(amount_text);

        // A missing or empty label hides the button and skips its listener, so its callback is
        // never reached.
        if(shareText!=null && !shareText.isEmpty()){
            shateButtonText.setText(shareText);
            btnShare.setOnClickListener(this);
        }
        else
            btnShare.setVisibility(View.GONE);

        if(rateText!=null && !rateText.isEmpty()){
            rateButtonText.setText(rateText);
            btnRate.setOnClickListener(this);
        }
        else
            btnRate.setVisibility(View.GONE);

        cancelButton.setOnClickListener(this);

    }

    public ZRateShareDialog setText1(String text1){
        this.text_1 = text1;
        return this;
    }

    public ZRateShareDialog setText2(String text2){
        this.text_2 = text2;
        return this;
    }

    public ZRateShareDialog setAmountText(String amountText){
        this.amount_text = amountText;
        return this;
    }

    /**
     * Sets all three lines at once, overwriting any earlier setText1, setText2 or setAmountText
     * values, including with null.
     */
    public ZRateShareDialog setShareRateText(String text_1, String text_2, String amount_text){
        this.text_1 = text_1;
        this.text_2 = text_2;
        this.amount_text = amount_text;
        return this;
    }

    public ZRateShareDialog setShareButton(String shareButtonText, Callback callback){
        this.shareText = shareButtonText;
        this.shareClick = callback;
        return this;
    }

    public ZRateShareDialog setRateButton(String rateButtonText, Callback callback){
        this.rateText = rateButtonText;
        this.rateClick = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Neither button callback dismisses the dialog. Closing it is left to the callback, via
        // the dialog it is given.
        if(v.getId() == R.id.dialog_btn_neg) {
            if(rateClick != null)
                rateClick.onClick(this);
        }
        else if(v.getId() == R.id.dialog_btn_pos) {
            if(shareClick != null)
                shareClick.onClick(this);
        }
        else if(v.getId() == R.id.cancelButton)
            this.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }

    /**
     * Shared by both buttons. The callback gets only the dialog, so which button fired is known by
     * which setter registered it.
     */
    public interface Callback {
        void onClick(ZRateShareDialog dialog);
    }
}
