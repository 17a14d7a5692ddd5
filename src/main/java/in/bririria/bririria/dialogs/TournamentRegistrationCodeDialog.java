/*
 * Asks for a registration code and hands it to the hosting TournamentDetailsActivity. The OK
 * handler stores the trimmed code as the clicked button's tag and calls the activity's
 * registerTournamentListener with that button. The context passed in must therefore be that
 * activity, because it is cast to it.
 */
package in.bririria.bririria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.activities.TournamentDetailsActivity;

public class TournamentRegistrationCodeDialog extends Dialog {
    private BriririaApplication application;
    private Button okButton;
    private Context context;

    public TournamentRegistrationCodeDialog(Context context) {
        super(context);
        this.context = context;
        application = (BriririaApplication) context.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tournament_registration_code);
        EditText codeEditText = findViewById(R.id.codeEditText);
        okButton = findViewById(R.id.okButton);
        Button cancelButton = findViewById(R.id.cancelButton);
        TextView headerTextView = findViewById(R.id.headerTextView);
        TextView infoTextView = findViewById(R.id.infoTextView);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding whitespace is dropped. If the code is then empty, registration is
                // skipped but the dialog still closes.
                String code = codeEditText.getText().toString().trim();
                if (!code.isEmpty()) {
                    // The tag is how the code reaches the activity's listener, which receives only
                    // the view.
                    view.setTag(code);
                    ((TournamentDetailsActivity) context).registerTournamentListener.onClick(view);
                }
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
