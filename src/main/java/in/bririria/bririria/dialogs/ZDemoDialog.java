/*
 * A chainable one-button dialog. setTitleText and setConfirmButton store a title, a button label
 * and a callback, and onCreate applies them on first show. A single onClick handles both the
 * confirm button and the close icon by view id.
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

public class ZDemoDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private View mDialogView;
    private ImageView close;
    private ImageView dialogImage;
    private TextView titleText;
    private TextView posButtonText;
    private BorderedLayout btnPositive;
    /**
     * Read only in onCreate, so values set after the first show do not appear.
     */
    String title;
    String posText;
    private Callback confirmClick;

    public ZDemoDialog(@NonNull Context context){
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_demo);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        dialogImage = findViewById(R.id.dialog_image);
        titleText = findViewById(R.id.tournamentNameTextView);
        posButtonText = findViewById(R.id.dialog_btn_pos_text);
        btnPositive = findViewById(R.id.dialog_btn_pos);
        close = findViewById(R.id.cancelButton);

        close.setOnClickListener(this);

        // A null title hides the title view instead of leaving the layout's own text.
        if(title!=null)
            titleText.setText(title);
        else
            titleText.setVisibility(View.GONE);

        // Without button text the positive button is hidden and gets no listener, so a callback
        // passed with null text is never called.
        if(posText!=null){
            posButtonText.setText(posText);
            btnPositive.setOnClickListener(this);
        }
        else
            btnPositive.setVisibility(View.GONE);

    }

    public ZDemoDialog setTitleText(String title){
        this.title = title;
        return this;
    }

    public ZDemoDialog setConfirmButton(String positiveText, Callback callback){
        this.posText = positiveText;
        this.confirmClick = callback;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The confirm path does not dismiss the dialog. The callback decides whether to close it,
        // through the instance it receives.
        if(v.getId() == R.id.dialog_btn_pos) {
            if(confirmClick != null)
                confirmClick.onClick(this);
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
     * Implemented by callers of setConfirmButton. It receives this dialog as its argument.
     */
    public interface Callback {
        void onClick(ZDemoDialog dialog);
    }
}
