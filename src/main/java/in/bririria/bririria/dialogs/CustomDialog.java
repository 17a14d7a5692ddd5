/*
 * Builder-style dialog with an optional title, a message, up to two buttons, and an image or
 * progress bar chosen by one of six type constants. Callers create it with a type, set texts, an
 * image and Callbacks through chained setters, then show it. On first show, Android runs onCreate,
 * which reads those stored values once to fill or hide the views. onStart then plays a pop-in
 * animation on the content root found in onCreate. Button taps arrive in onClick, which passes the
 * dialog to the matching Callback and leaves dismissing to it.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.Objects;

public class CustomDialog extends Dialog implements View.OnClickListener {

    /**
     * These are the values for dialogType. A value outside 0 to 5 matches no case in onCreate, so
     * the image view keeps whatever the layout defines and the progress bar stays hidden.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int ERROR_TYPE = 1;
    public static final int SUCCESS_TYPE = 2;
    public static final int WARNING_TYPE = 3;
    public static final int CUSTOM_IMAGE_TYPE = 4;
    public static final int PROGRESS_TYPE = 5;
    private View mDialogView;
    private BorderedLayout btnPositive;
    private BorderedLayout btnNegative;
    private TextView posButtonText;
    private TextView negButtonText;
    private ImageView dialogImage;
    private Callback confirmClick;
    private Callback cancelClick;
    private int dialogType;
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView messageText;
    private Context mContext;

    /**
     * The chained setters stage these values, and only onCreate reads them, so changes made after
     * the dialog has first been shown never reach the views.
     */
    String title;
    String message;
    String posText;
    String negText;
    Drawable image;

    public CustomDialog(@NonNull Context context, int dialogType) {
        super(context);
        mContext = context;
        this.dialogType = dialogType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window background lets the layout's own background show without the
        // default dialog frame.
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);
        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);
        btnPositive = findViewById(R.id.dialog_btn_pos);
        btnNegative = findViewById(R.id.dialog_btn_neg);
        posButtonText = findViewById(R.id.dialog_btn_pos_text);
        negButtonText = findViewById(R.id.dialog_btn_neg_text);
        dialogImage = findViewById(R.id.dialog_image);
        progressBar = findViewById(R.id.progress_bar);
        titleText = findViewById(R.id.dailog_title);
        messageText = findViewById(R.id.dailog_message);
        if (title != null) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        if (message != null) {
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }
        if (posText != null) {
            posButtonText.setText(posText);
            btnPositive.setOnClickListener(this);
        } else {
            btnPositive.setVisibility(View.GONE);
        }

        // An empty negative text hides its button, whereas an empty positive text still shows a
        // blank, clickable button.
        if (negText != null) {
            if (negText.length() > 0) {
                negButtonText.setText(negText);
                btnNegative.setOnClickListener(this);
            } else {
                btnNegative.setVisibility(View.GONE);
            }
        } else {
            btnNegative.setVisibility(View.GONE);
        }
        // The progress bar is hidden by default. Only PROGRESS_TYPE shows it, and that type also
        // hides the message even if one was set.
        progressBar.setVisibility(View.GONE);
        switch (dialogType) {
            case NORMAL_TYPE:
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.info));
                break;
            case ERROR_TYPE:
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.error));
                break;
            case SUCCESS_TYPE:
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.success));
                break;
            case WARNING_TYPE:
                dialogImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.warnning));
                break;
            // With no drawable supplied, the image view is removed instead of being left blank.
            case CUSTOM_IMAGE_TYPE:
                if (image != null) {
                    dialogImage.setImageDrawable(image);
                } else {
                    dialogImage.setVisibility(View.GONE);
                }
                break;
            case PROGRESS_TYPE:
                dialogImage.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }

    }

    public CustomDialog setDialogImage(Drawable image) {
        this.image = image;
        return this;
    }

    public CustomDialog setTitleText(String text) {
        this.title = text;
        return this;
    }

    /**
     * This overloads Dialog.setTitle for String arguments and only stores the text for onCreate;
     * it never sets the window title, which FEATURE_NO_TITLE removes anyway.
     */
    public CustomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CustomDialog setContentText(String message) {
        this.message = message;
        return this;
    }

    /**
     * A null text hides this button in onCreate, so the callback can then never be reached.
     */
    public CustomDialog setConfirmButton(String positiveText, Callback confirmClick) {
        this.posText = positiveText;
        this.confirmClick = confirmClick;
        return this;
    }

    public CustomDialog setCancelButton(String negativeText, Callback cancelClick) {
        this.negText = negativeText;
        this.cancelClick = cancelClick;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_btn_neg) {
            if (cancelClick != null) {
                cancelClick.onClick(this);
            }
        } else if (view.getId() == R.id.dialog_btn_pos) {
            if (confirmClick != null) {
                confirmClick.onClick(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Animation pop = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(pop);
        mDialogView.startAnimation(pop);
    }

    /**
     * Receives the dialog, so the handler can dismiss it.
     */
    public interface Callback {
        void onClick(CustomDialog dialog);
    }

}
