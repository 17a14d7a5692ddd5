/*
 * Shows the More screen: a toolbar whose back button closes it, a fixed version label and four
 * menu rows. The activity handles every row click itself, and each row opens a link from the
 * application's remote config in an external viewer. It depends on the user details already being
 * on the application and restarts the app when they are not.
 */
package in.bririria.bririria.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

public class MoreMenuItemsActivity extends AppCompatActivity implements View.OnClickListener {

    BriririaApplication application;
    ZInnerToolbar zInnerToolbar;

    TextView appVersionTextView;
    BorderedLayout menuItemHowToPlay;
    BorderedLayout menuItemTNC;
    BorderedLayout menuItemPrivacyPolicy;
    BorderedLayout menuItemCheckUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_menu_items);
        application = (BriririaApplication) getApplicationContext();

        // userDetails is only set after a successful user fetch. restartApp ends the process, so
        // setup below does not run without it.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        zInnerToolbar = findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("More")
                .setBackButton(new ZInnerToolbar.BackButtonCallback() {
                    @Override
                    public void onBackButtonClick() {
                        finish();
                    }
                });

        appVersionTextView = findViewById(R.id.appVersionTextView);
        // The version text is a fixed string and is not read from the installed package.
        appVersionTextView.setText("App Version\n4.0.4");

        menuItemHowToPlay = findViewById(R.id.item_how_to_play);
        menuItemTNC = findViewById(R.id.item_tnc);
        menuItemPrivacyPolicy = findViewById(R.id.item_privacy_policy);
        menuItemCheckUpdate = findViewById(R.id.item_check_for_updates);

        // All four rows share this activity's onClick, which tells them apart by view id.
        menuItemHowToPlay.setOnClickListener(this);
        menuItemTNC.setOnClickListener(this);
        menuItemPrivacyPolicy.setOnClickListener(this);
        menuItemCheckUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The how to play row opens the FAQ link from remote config, not HowToPlayActivity.
        if (v.getId() == R.id.item_how_to_play) {
            String faqs = application.remoteConfig.faqs;
            // Each branch catches any exception from parsing or launching, so an unusable link or
            // no app to open it leaves the tap with no effect.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(faqs)));
            } catch (Exception e) {

            }
        } else if (v.getId() == R.id.item_tnc) {
            String tnc = application.remoteConfig.tnc;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tnc)));
            } catch (Exception e) {

            }
        } else if (v.getId() == R.id.item_privacy_policy) {
            String privacy = application.remoteConfig.privacy;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacy)));
            } catch (Exception e) {

            }
        } else if (v.getId() == R.id.item_check_for_updates) {
            // The update row opens the app link held in remote config.
            String briririaLink = application.remoteConfig.briririaLink;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(briririaLink)));
            } catch (Exception e) {

            }
        }
    }

}
