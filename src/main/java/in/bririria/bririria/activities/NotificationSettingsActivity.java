/*
 * Lets the user pick which notification topics to receive and whether night notifications are
 * allowed, and stores that choice as JSON in the default shared preferences. On create the root
 * layout is hidden and the topic list is downloaded on a background thread. Back on the UI thread,
 * topicsMap and topics are filled, the saved settings are loaded and the bubble picker is built;
 * only then does the root become visible. Select all and select none rewrite the settings lists
 * and rebuild the picker, while save reads the picker's live selection. The settings and picker
 * fields stay null until the topics have loaded.
 */
package in.bririria.bririria.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.igalata.bubblepicker.adapter.BubblePickerAdapter;
import com.igalata.bubblepicker.model.BubbleGradient;
import com.igalata.bubblepicker.model.PickerItem;
import com.igalata.bubblepicker.rendering.BubblePicker;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.data.models.NetworkClasses.NotificationTopicsResponse;
import in.bririria.bririria.data.models.NotificationSettings;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

public class NotificationSettingsActivity extends AppCompatActivity {

    ZInnerToolbar zInnerToolbar;

    RelativeLayout selectAllButton, selectNoneButton, saveButton;

    TextView selectAllButtonTextView, selectNoneButtonTextView, saveButtonTextView;

    SwitchCompat nightSettingsSwitch;

    RelativeLayout rootRelativeLayout;

    LinearLayout bubblePickerLayout;

    CustomDialog dialog;

    /**
     * Maps each topic name to its numeric topic id. As a TreeMap it iterates in name order, and a
     * repeated name keeps only the id that was put last.
     */
    TreeMap<String, Integer> topicsMap = new TreeMap<>();

    /**
     * Topic names in the order the picker shows them, with "Others" moved to the end.
     */
    ArrayList<String> topics = new ArrayList<>();

    private BubblePicker picker;

    /**
     * Drives which bubbles start selected. It is null until loadSettings runs.
     */
    private NotificationSettings settings;

    private BriririaApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        application = (BriririaApplication) getApplicationContext();

        // restartApp does not stop this method, so the rest of onCreate still runs after it.
        if (application.userDetails == null) {
            Functions.restartApp(this);
        }

        zInnerToolbar = (ZInnerToolbar) findViewById(R.id.ztoolbar);
        zInnerToolbar.setZInnerToolbar("Notification Settings").setBackButton(new ZInnerToolbar.BackButtonCallback() {
            @Override
            public void onBackButtonClick() {
                finish();
            }
        });

        selectAllButton = (RelativeLayout) findViewById(R.id.selectAllButton);
        selectNoneButton = (RelativeLayout) findViewById(R.id.selectNoneButton);

        selectAllButtonTextView = (TextView) findViewById(R.id.selectAllButtonTextView);
        selectNoneButtonTextView = (TextView) findViewById(R.id.selectNoneButtonTextView);

        saveButton = (RelativeLayout) findViewById(R.id.saveButton);
        saveButtonTextView = (TextView) findViewById(R.id.saveButtonTextView);

        nightSettingsSwitch = (SwitchCompat) findViewById(R.id.nightSettingsSwitch);
        rootRelativeLayout = (RelativeLayout) findViewById(R.id.rootRelativeLayout);
        bubblePickerLayout = (LinearLayout) findViewById(R.id.bubblePickerLayout);
        // Hidden until loadSettings has applied the saved values, so the user never sees an unset
        // switch.
        rootRelativeLayout.setVisibility(View.INVISIBLE);

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing both lists first keeps an id from sitting in both. Afterwards every id
                // in topicsMap is allowed.
                settings.allowed.clear();
                settings.disallowed.clear();
                for (Map.Entry<String, Integer> entry : topicsMap.entrySet()) {
                    settings.allowed.add(entry.getValue());
                }
                //This is to refresh the UI.
                showPicker();
            }
        });

        // The mirror of select all. Every known id ends up disallowed, so showPicker builds every
        // bubble unselected.
        selectNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settings.allowed.clear();
                settings.disallowed.clear();
                for (Map.Entry<String, Integer> entry : topicsMap.entrySet()) {
                    settings.disallowed.add(entry.getValue());
                }
                //This is to refresh the UI.
                showPicker();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });

        fetchTopics();
    }


    /**
     * Builds a fresh NotificationSettings from the picker's current selection instead of using the
     * settings field, so taps on bubbles are captured. The field itself is left unchanged.
     * Example: with A→1, B→2 and C→3, and A and C selected, allowed becomes [1, 3] and disallowed
     * becomes [2].
     */
    private void saveSettings() {
        NotificationSettings settings = new NotificationSettings();

        settings.allowed.clear();
        settings.disallowed.clear();

        for (PickerItem item : picker.getSelectedItems()) {
            String topicName = item.component1();
            // component1() is used as the topic name and mapped back to its id. A name missing
            // from topicsMap would add null.
            settings.allowed.add(topicsMap.get(topicName));
        }

        // Every id that was not selected goes to disallowed, so each topic lands in exactly one of
        // the two lists.
        for (Map.Entry<String, Integer> entry : topicsMap.entrySet()) {
            if (!settings.allowed.contains(entry.getValue())) {
                settings.disallowed.add(entry.getValue());
            }
        }

        settings.nightNotificationsAllowed = nightSettingsSwitch.isChecked();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // Uses the same key that loadSettings reads.
        editor.putString("notificationSettings", new Gson().toJson(settings));
        editor.apply();

        new CustomDialog(this, CustomDialog.SUCCESS_TYPE)
                .setTitleText("Settings saved")
                .setConfirmButton("Ok", new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a progress dialog, then does the blocking GET and the Gson parsing on a new thread.
     * The UI work is posted back to the main thread, because views may only be touched there.
     */
    private void fetchTopics() {
        showDialog("Loading..");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String response = Functions.makeGetRequest(ApiEndpoints.NOTIFICATION_TOPICS_URL);

                final NotificationTopicsResponse result = new Gson().fromJson(response, NotificationTopicsResponse.class);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelDialog();

                        if (result.isSuccess()) {
                            // This call is already on the UI thread, so runOnUiThread runs the
                            // block at once rather than queueing it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // "Others" goes into topicsMap like any topic but is held back
                                    // from topics and appended last. Example: [Others, Sports,
                                    // News] gives topics [Sports, News, Others].
                                    boolean othersContained = false;
                                    for (NotificationTopicsResponse.Topic topic : result.topics) {
                                        topicsMap.put(topic.name, topic.topic);
                                        if (topic.name.equals("Others")) {
                                            othersContained = true;
                                        } else {
                                            topics.add(topic.name);
                                        }
                                    }
                                    if (othersContained) {
                                        topics.add("Others");
                                    }

                                    // Must run before showPicker, because the adapter's getItem
                                    // reads settings.disallowed.
                                    loadSettings();
                                    showPicker();
                                }
                            });
                        } else {
                            new CustomDialog(NotificationSettingsActivity.this, CustomDialog.ERROR_TYPE)
                                    .setTitleText("Error")
                                    .setContentText("Something went wrong while loading!")
                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                            // There is nothing to show without topics, so the
                                            // screen is left.
                                            onBackPressed();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        };

        (new Thread(runnable)).start();
    }


    /**
     * Restores the saved settings, or starts from a new NotificationSettings when parsing yields
     * null, as it does when nothing has been stored yet.
     */
    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String encodedSettings = preferences.getString("notificationSettings", "");
        settings = new Gson().fromJson(encodedSettings, NotificationSettings.class);

        if (settings == null) {
            settings = new NotificationSettings();
        }

        if (settings.nightNotificationsAllowed) {
            nightSettingsSwitch.setChecked(true);
        } else {
            nightSettingsSwitch.setChecked(false);
        }

        // Reveals the screen only once topics and settings are both in place.
        rootRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the progress dialog and drops the reference so a later showDialog starts fresh. If
     * dismissing throws, the screen is closed instead.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Each call replaces the dialog field, which is the one cancelDialog later dismisses.
     */
    void showDialog(String msg) {

        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The home (up) arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a new BubblePicker on every call and swaps it into bubblePickerLayout; this is how
     * select all and select none refresh the screen. A topic starts selected unless its id is in
     * settings.disallowed, so an id found in neither list also shows selected.
     */
    private void showPicker() {
        /** initialize BubblePicker **/
        picker = new BubblePicker(this);
        // The bubble size is set only on API level 26 (O) and above; older versions keep the
        // library default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            picker.setBubbleSize(1);
        }
        picker.setCenterImmediately(true);

        //For setting background
        picker.setBackground(this.getResources().getColor(R.color.screen_background_theme));

        /** set adapter **/
        picker.setAdapter(
                new BubblePickerAdapter() {
                    @Override
                    public int getTotalCount() {
                        return topics.size();
                    }

                    @NotNull
                    @Override
                    public PickerItem getItem(int position) {
                        PickerItem item = new PickerItem();
                        item.setTitle(topics.get(position));
                        int themeColor = ContextCompat.getColor(NotificationSettingsActivity.this, R.color.promo_banner_color_button);
                        item.setGradient(new BubbleGradient(themeColor, themeColor, 1));
                        item.setTypeface(Typeface.createFromAsset(getAssets(), "volterounded_semibold.otf"));
                        item.setTextSize(40.0f);
                        item.setTextColor(ContextCompat.getColor(NotificationSettingsActivity.this, R.color.white));
                        item.setBackgroundImage(ContextCompat.getDrawable(NotificationSettingsActivity.this, R.drawable.notification_selected));
                        item.setOverlayAlpha(0.0f);
                        // Example: if "News" maps to 2 and disallowed holds [2], the News bubble
                        // is built unselected.
                        if (settings.disallowed.contains(topicsMap.get(topics.get(position)))) {
                            item.setSelected(false);
                        } else {
                            item.setSelected(true);
                        }
                        return item;
                    }
                }
        );

        // Removes the previous picker so that only one picker is ever in the layout.
        if (bubblePickerLayout.getChildCount() != 0) {
            bubblePickerLayout.removeAllViews();
        }
        bubblePickerLayout.addView(picker);

    }
}
