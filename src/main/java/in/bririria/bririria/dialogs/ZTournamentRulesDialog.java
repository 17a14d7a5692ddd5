/*
 * Shows a title and a list of rule lines. setTitle and setInfoList store the data, and onCreate
 * builds one ZInfoRow per string inside the info container on first show. Only the close icon has
 * a listener, and it dismisses the dialog.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.util.customviews.ZInfoRow;

import java.util.ArrayList;
import java.util.Objects;

public class ZTournamentRulesDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private View mDialogView;
    private ImageView close;
    private TextView titleText;
    private LinearLayout infoLayout;
    String title;
    /**
     * Must be set before the dialog is shown, since onCreate iterates it without a null check. An
     * empty list leaves the container empty.
     */
    ArrayList<String> infoList;

    public ZTournamentRulesDialog(@NonNull Context context){
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Objects.requireNonNull(getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_z_turnament_rules);

        mDialogView = getWindow().getDecorView().findViewById(android.R.id.content);

        titleText = findViewById(R.id.dailog_title);
        close = findViewById(R.id.cancelButton);
        infoLayout = findViewById(R.id.infoList);

        if(title!=null)
            titleText.setText(title);
        else
            titleText.setVisibility(View.GONE);

        // Clears any child views the layout declares, so only rows built from infoList remain.
        infoLayout.removeAllViews();
        // Rows are added in list order, so the first string appears at the top.
        for (String str: infoList) {
            ZInfoRow infoRow = new ZInfoRow(mContext, str);
            infoLayout.addView(infoRow);
        }

        close.setOnClickListener(this);
    }

    /**
     * For String arguments this overload is chosen over Dialog.setTitle(CharSequence) as the more
     * specific one. It only stores the text, which onCreate later shows in the layout's title view
     * or hides when null.
     */
    public ZTournamentRulesDialog setTitle(String title){
        this.title = title;
        return this;
    }

    public ZTournamentRulesDialog setInfoList(ArrayList<String> infoList){
        this.infoList = infoList;
        return this;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancelButton)
            this.dismiss();
    }

    @Override
    protected void onStart() {
        // Replays the pop-in animation on the content view each time the dialog starts.
        super.onStart();
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dialog_pop_in);
        mDialogView.setAnimation(animation);
        mDialogView.startAnimation(animation);
    }
}
