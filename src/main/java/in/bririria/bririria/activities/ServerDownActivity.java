/*
 * Shows a server-unavailable screen with an optional custom footer message from the Intent and two
 * choices: OK ends the process and Retry restarts the app.
 */
package in.bririria.bririria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.util.Functions;

public class ServerDownActivity extends AppCompatActivity {
    BriririaApplication application;

    TextView headerTextView, footerTextView;
    Button okButton, retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_down);

        application = (BriririaApplication) getApplicationContext();

        headerTextView = findViewById(R.id.headerTextView);
        footerTextView = findViewById(R.id.footerTextView);
        okButton = findViewById(R.id.okButton);
        retryButton = findViewById(R.id.retryButton);

        handleIntent(getIntent());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Functions.restartApp(ServerDownActivity.this);
            }
        });
    }

    /**
     * Without a "message" extra the footer keeps the text set in the layout.
     */
    private void handleIntent(Intent intent) {
        String customMessage = intent.getStringExtra("message");
        if (customMessage != null) {
            footerTextView.setText(customMessage);
        }
    }
}
