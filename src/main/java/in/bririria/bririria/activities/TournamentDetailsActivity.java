/*
 * Shows one tournament's details screen and runs the live quiz for it. The screen moves between
 * countdown, registration, live play and results by comparing BriririaClock's time with the
 * tournament's start and end times. Loading fetches the tournament first, then the user's status
 * and the leaderboard, over authenticated HTTP requests. Every reply, timer, socket event and
 * clock-skew broadcast leads back to conformPage, which redraws from the shared fields tournament,
 * userStatus, leaderBoardList and tournamentFinished. Live data arrives over two WebSockets: a
 * realtime one for unregistered viewers near the start, and a gameplay one for registered players
 * that delivers questions and takes answers. Each socket keeps itself alive with ping runnables on
 * a main-looper Handler and reconnects through conformPage after a drop.
 */
package in.bririria.bririria.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.TournamentLeaderBoardAdapter;
import in.bririria.bririria.data.models.NetworkClasses.TournamentLeaderboardResponse;
import in.bririria.bririria.data.models.NetworkClasses.TournamentNew;
import in.bririria.bririria.data.models.NetworkClasses.TournamentRegistrationRequest;
import in.bririria.bririria.data.models.NetworkClasses.TournamentRegistrationResponse;
import in.bririria.bririria.data.models.NetworkClasses.UserStatusResponse;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.InInitializedMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.InMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.InTournamentInfoMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.InTournamentQuestionMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.MethodTypes;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.OutAnswerMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.OutAuthMessage;
import in.bririria.bririria.data.models.NetworkClasses.Websocket.OutMessage;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.dialogs.TournamentRegistrationAmountDialog;
import in.bririria.bririria.dialogs.TournamentRegistrationCodeDialog;
import in.bririria.bririria.dialogs.ZDemoDialog;
import in.bririria.bririria.dialogs.ZRateShareDialog;
import in.bririria.bririria.dialogs.ZTournamentRulesDialog;
import in.bririria.bririria.fragments.PrizeDistributionFragment;
import in.bririria.bririria.fragments.TournamentLeaderBoardFragment;
import in.bririria.bririria.receivers.AlarmReceiver;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAccessTokenRefreshRequest;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.BriririaClock;
import in.bririria.bririria.util.countdownview.CountdownView;
import in.bririria.bririria.util.countdownview.DynamicConfig;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.BorderedRadioButton;
import in.bririria.bririria.util.customviews.QuestionCard;
import in.bririria.bririria.util.customviews.ZCountDown;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All view references and live state are package-visible fields with no saved-instance handling,
 * so a new instance starts with tournament null and onResume loads everything again.
 */
public class TournamentDetailsActivity extends AppCompatActivity {

    BriririaApplication application;
    RelativeLayout backButton;
    RelativeLayout mainRelativeLayout;
    TextView nameTextView;
    TextView tagsTextView;
    TextView genericButtonTextView;
    TextView timeTextView;
    TextView monthTextView;
    TextView amPmTextView;
    TextView dateTextView;
    BorderedLayout genericButton;
    TextView feeTextView;
    TextView numRegistrationsTextView;
    TextView potSizeTextView;
    TextView feeFooterTextView;
    TextView numRegistrationsFooterTextView;
    TextView potSizeFooterTextView;
    ImageView categoryImageView;
    CountdownView tournamentDetailsCountdownView1;
    LinearLayout timerRelativeLayout;
    CountdownView tournamentDetailsCountdownView2;
    CountdownView tournamentTransitionCountdownView;
    TextView tournamentStartTextView;
    TextView tournamentStartInfoTextView;
    RelativeLayout tournamentStartRelativeLayout;
    RelativeLayout transitionRelativeLayout;
    ProgressBar tournamentDetailsCircularProgressBar;
    ProgressBar tournamentTransitionCircularProgressBar;
    LinearLayout demoButtonLinearLayout;
    LinearLayout infoButtonLinearLayout;
    LinearLayout tournamentOptionsLayout;
    CustomDialog dialog;
    RadioGroup optionsGroup;
    QuestionCard questionCardView;
    CountdownView tournamentQuestionsCountdownView;
    TextView factorTextView;
    /**
     * Read from the "tournamentId" extra, or 0 when the extra is absent. It is formatted into
     * every endpoint URL and sent in socket AUTH messages and in the relive intent.
     */
    Long tournamentId;
    /**
     * Null until loadTournament succeeds. The skew receiver and onResume check for null; most
     * other methods read it directly.
     */
    TournamentNew tournament;
    /**
     * Starts as an empty response so conformPage can read it before loadUserStatus replaces it.
     * sortLeaderBoard writes the user's rank into it, and a successful registration sets it to
     * registered.
     */
    UserStatusResponse userStatus = new UserStatusResponse();
    /**
     * A single list instance shared with leaderBoardAdapter and handed to the leaderboard
     * fragment. loadLeaderboard clears and refills it in place instead of replacing it, so the
     * adapter keeps pointing at the current data.
     */
    ArrayList<TournamentLeaderboardResponse.LeaderboardEntry> leaderBoardList;
    TournamentLeaderBoardAdapter leaderBoardAdapter;
    TournamentLeaderBoardFragment tournamentLeaderBoardFragment;
    /**
     * Created by conformPage during and after play to poll the leaderboard every 5 s. onPause
     * cancels it and sets it to null, and conformPage builds a new one only when it finds the
     * field null.
     */
    Timer leaderBoardSyncTimer;
    /**
     * A one-shot CountDownTimer, created only while the field is null, that calls conformPage when
     * 2.8 minutes remain before the start. onDestroy cancels it.
     */
    CountDownTimer timer;

    /**
     * These flags limit the expiry snack bar and the post-tournament dialog to one showing per
     * activity instance, although conformPage reaches them repeatedly.
     */
    boolean snackBarShown = false;
    boolean postTournamentDialogShown = false;


    /**
     * Cleared on each register click and filled from the clicked view's tag when the tournament
     * requires a code. It is sent in the registration request body.
     */
    String registrationCode = "";

    /**
     * Each field is non-null from socket creation until the delayed cleanup after a disconnect or
     * a connect error. The start methods do nothing while their field is set, so at most one
     * socket of each kind exists at a time.
     */
    WebSocket realtimeWS;
    WebSocket gameplayWS;

    /**
     * Defaults in milliseconds: 20 s of inbound silence triggers a ping, and 10 s after that with
     * no frame the socket is closed with 4003. An INITIALIZED message can replace either value
     * with any positive number.
     */
    int realtimeWSPingTimeout = 20 * 1000;
    int realtimeWSPongTimeout = 10 * 1000;
    int gameplayWSPingTimeout = 20 * 1000;
    int gameplayWSPongTimeout = 10 * 1000;

    /**
     * Built in onCreate and posted on handler. A ping runnable sends a ping and arms its
     * disconnect runnable. Every inbound text, ping or pong removes both runnables and re-arms the
     * ping.
     */
    Runnable gameplayWSPingTimeoutRunnable;
    Runnable gameplayWSDisconnectTimeoutRunnable;
    Runnable realtimeWSPingTimeoutRunnable;
    Runnable realtimeWSDisconnectTimeoutRunnable;

    /**
     * Bound to the main looper, so work posted from the socket library's threads runs on the UI
     * thread and may touch views and fields there.
     */
    Handler handler;

    /**
     * These values only choose the button colour set in setGenericButton. They are compared by
     * value and are not otherwise tracked as a screen state.
     */
    int STATE_BEFORE_AFTER = 7000;
    int STATE_TOURNAMENT_END = 7001;
    int STATE_TOURNAMENT_INBETWEEN = 7002;

    RelativeLayout questionRelativeLayout;
    ZCountDown zCountDown;

    /**
     * Device time when the current question was shown. Only the difference to answer time is sent,
     * so System.currentTimeMillis is used here rather than BriririaClock.
     */
    long lastReadTime;
    /**
     * Index of the question from the last TOURNAMENT_QUESTION message. It is sent back with each
     * answer and compared with getNumQuestions to detect the final question.
     */
    Integer questionIndex = 0;
    /**
     * Set by the TOURNAMENT_FINISHED message or by answering or skipping the final question. After
     * that, conformPage shows "TOURNAMENT FINISHED" instead of reconnecting the gameplay socket.
     */
    boolean tournamentFinished = false;

    View.OnClickListener gotoReliveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the relive lobby for this tournament. It is attached to the button only in the
            // ended branches of conformPage.
            Intent intent = new Intent(TournamentDetailsActivity.this, TournamentReliveLobbyActivity.class).putExtra("tournamentType", "relive").putExtra("tournamentId", tournamentId);
            startActivity(intent);
        }
    };
    public View.OnClickListener registerTournamentListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cleared first so a code from an earlier click is not reused. When the tournament has
            // a code, the clicked view's tag is read as the entered code; a null tag throws inside
            // the try, and the code stays empty.
            registrationCode = "";
            if (!tournament.getRegistrationCode().isEmpty()) {
                try {
                    registrationCode = view.getTag().toString();
                } catch (Exception e) {
                }
                // An empty code opens the code entry dialog and stops. A code that differs from
                // the tournament's stops with a toast. Only an exact match continues to the
                // payment checks.
                if (registrationCode.isEmpty()) {
                    new TournamentRegistrationCodeDialog(TournamentDetailsActivity.this).show();
                    return;
                } else if (!registrationCode.equals(tournament.getRegistrationCode())) {
                    Toast.makeText(TournamentDetailsActivity.this, "Wrong code", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Up to three payment lines for the amount dialog. An empty title means that line is
            // absent, and the dialog opens only when at least one title is set.
            String title1 = "";
            String description1 = "";
            String title2 = "";
            String description2 = "";
            String title3 = "";

            // Gold tournaments stop here with an advertisement dialog. Its confirm button opens a
            // second notice, which then opens an external link built from remote config plus
            // referrer parameters; failure to start that intent is caught and ignored.
            if (tournament.isGold()) {
                final CustomDialog customDialog = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.NORMAL_TYPE);
                customDialog.setTitle("ADVERTISEMENT").setContentText("This Tournament is only available on QuizApp Gold. Download QuizApp Gold to play now.").setConfirmButton("Play Now", new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.NORMAL_TYPE).setContentText("You will be redirected outside of Google Play Store").setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                                String referral = "?" + Functions.getReferrerParams("tournamentDetailsDialog");
                                Intent intent;
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.remoteConfig.briririaGoldLink + referral));
                                    startActivity(intent);
                                } catch (Exception e) {

                                }
                            }
                        }).setCancelButton("Cancel", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        cd.show();
                    }
                });
                customDialog.show();
                return;
            }
            // Free tournaments register at once with no dialog. Otherwise, a bonus balance at
            // least equal to the fee produces a single "Bonus Money" line; for example, fee 500
            // with balance 600 shows the fee as a rupee string. A smaller bonus balance shows an
            // error offering the referral screen and returns.
            if (tournament.getEntryFee() == 0) {
                registerUserInTournament(false);
                return;
            } else if (!tournament.isGold() && application.userDetails.getBonusCoins() >= tournament.getEntryFee()) {
                title1 = "Bonus Money";
                description1 = Functions.CoinsToRupeeString(tournament.getEntryFee());
            } else if (!tournament.isGold()) {
                CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
                cd.setTitle("Error").setContentText("You don't have sufficient Bonus Money").setConfirmButton("Refer and Earn", new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        startActivity(new Intent(TournamentDetailsActivity.this, UserReferralActivity.class));
                    }
                });
                cd.show();
                return;
            } else if ((application.userDetails.getAddedCoins() + application.userDetails.getActualCoins()) >= tournament.getEntryFee()) {
                int fromAddedCoins;
                int fromActualCoins = 0;
                if (application.userDetails.getAddedCoins() >= tournament.getEntryFee()) {
                    fromAddedCoins = tournament.getEntryFee();
                } else {
                    fromAddedCoins = application.userDetails.getAddedCoins();
                    fromActualCoins = tournament.getEntryFee() - application.userDetails.getAddedCoins();
                }
                title1 = "Play Money";
                description1 = Functions.CoinsToRupeeString(fromAddedCoins);
                title2 = "Winnings";
                description2 = Functions.CoinsToRupeeString(fromActualCoins);
                if (application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed()) {
                    title3 = "1";
                }
            } else if (application.userDetails.getTickets() > 0 && tournament.isTicketsAllowed()) {
                title3 = "1";
            } else {
                CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
                cd.setTitle("Error").setContentText("You don't have sufficient Play Money in your account.").setConfirmButton("Add Money", new CustomDialog.Callback() {
                    @Override
                    public void onClick(CustomDialog dialog) {
                        dialog.dismiss();
                        startActivity(new Intent(TournamentDetailsActivity.this, UserCoinsActivity.class));
                    }
                });
                cd.show();
            }

            // Choosing money registers without tickets and choosing the ticket registers with
            // tickets. Both handlers dismiss the dialog before starting the request.
            if (!title1.isEmpty() || !title2.isEmpty() || !title3.isEmpty()) {
                TournamentRegistrationAmountDialog dialog = new TournamentRegistrationAmountDialog(TournamentDetailsActivity.this);
                dialog.setTexts(title1, description1, title2, description2, title3);
                dialog.selectMoneyListener(new TournamentRegistrationAmountDialog.SelectMoneyListener() {
                    @Override
                    public void onClick(TournamentRegistrationAmountDialog dialog) {
                        dialog.dismiss();
                        registerUserInTournament(false);
                    }
                });
                dialog.selectTicketListener(new TournamentRegistrationAmountDialog.SelectTicketListener() {
                    @Override
                    public void onClick(TournamentRegistrationAmountDialog dialog) {
                        dialog.dismiss();
                        registerUserInTournament(true);
                    }
                });
                dialog.show();
            }
        }
    };
    PrizeDistributionFragment prizeDistributionFragment;
    /**
     * Registered in onResume and removed in onPause under the action "timestamp-skew-changed".
     * When the clock offset changes, the time windows are evaluated again. Before the tournament
     * has loaded it does nothing, because loadTournament calls conformPage itself.
     */
    BroadcastReceiver timestampSkewUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tournament != null) {
                // tournament already exist, initiate conformPage
                conformPage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tournament_details);

        application = (BriririaApplication) getApplicationContext();

        Intent intent = getIntent();
        // A missing extra gives 0, which is still used to build the request URLs.
        tournamentId = intent.getLongExtra("tournamentId", 0);

        questionRelativeLayout = findViewById(R.id.questionRelativeLayout);
        transitionRelativeLayout = findViewById(R.id.transitionRelativeLayout);

        // Created before the runnables and before any socket can start, because every listener
        // posts its timeouts and cleanup through it.
        handler = new Handler(getMainLooper());

        // With the defaults, a socket silent for 20 s gets a ping; if nothing arrives in the
        // following 10 s, it is closed with 4003 at 30 s. The runnables read the socket fields
        // when they run, and the disconnect cleanup removes them.
        gameplayWSPingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.sendPing();
                handler.postDelayed(gameplayWSDisconnectTimeoutRunnable, gameplayWSPongTimeout);
            }
        };
        gameplayWSDisconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                gameplayWS.disconnect(4003);
            }
        };
        realtimeWSPingTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                realtimeWS.sendPing();
                handler.postDelayed(realtimeWSDisconnectTimeoutRunnable, realtimeWSPongTimeout);
            }
        };
        realtimeWSDisconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                realtimeWS.disconnect(4003);
            }
        };

        // Without loaded user details, the app is restarted; the rest of onCreate still runs.
        if (application.userDetails == null) {
            Functions.restartApp(TournamentDetailsActivity.this);
        }

        backButton = findViewById(R.id.backButton);
        nameTextView = findViewById(R.id.nameTextView);
        tagsTextView = findViewById(R.id.tagsTextView);
        genericButton = findViewById(R.id.genericButton);
        timeTextView = findViewById(R.id.timeTextView);
        monthTextView = findViewById(R.id.monthTextView);
        amPmTextView = findViewById(R.id.amPmTextView);
        dateTextView = findViewById(R.id.dateTextView);
        feeTextView = findViewById(R.id.feeTextView);

        tournamentDetailsCountdownView1 = findViewById(R.id.tournamentDetailsCountdownView1);
        timerRelativeLayout = findViewById(R.id.timerRelativeLayout);

        numRegistrationsFooterTextView = findViewById(R.id.numRegistrationsFooterTextView);
        feeFooterTextView = findViewById(R.id.feeFooterTextView);
        potSizeFooterTextView = findViewById(R.id.potSizeFooterTextView);
        genericButtonTextView = findViewById(R.id.genericButtonTextView);

        numRegistrationsTextView = findViewById(R.id.numRegistrationsTextView);
        tournamentStartInfoTextView = findViewById(R.id.tournamentStartInfoTextView);
        potSizeTextView = findViewById(R.id.potSizeTextView);

        tournamentStartRelativeLayout = findViewById(R.id.tournamentStartRelativeLayout);
        tournamentDetailsCountdownView2 = findViewById(R.id.tournamentDetailsCountdownView2);
        tournamentDetailsCircularProgressBar = findViewById(R.id.tournamentDetailsCircularProgressBar);

        tournamentStartTextView = findViewById(R.id.tournamentStartTextView);
        mainRelativeLayout = findViewById(R.id.mainRelativeLayout);
        categoryImageView = findViewById(R.id.categoryImageView);

        demoButtonLinearLayout = findViewById(R.id.demoButton);
        infoButtonLinearLayout = findViewById(R.id.infoButton);
        tournamentOptionsLayout = findViewById(R.id.tournamentOptionsLayout);
        // The options row starts hidden. showDetails reveals it when a demo or rules are
        // available.
        tournamentOptionsLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TournamentDetailsActivity.this.finish();
            }
        });

        // Two tabs: prize distribution at position 0 and the leaderboard at position 1. The
        // adapter's instantiateItem stores the fragment instances in fields that showDetails and
        // conformPage call.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        ViewPager vp = findViewById(R.id.pager);
        vp.setAdapter(adapter);

        final TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(vp);

        LayoutInflater inflater = LayoutInflater.from(this);

        // Each tab gets an inflated custom view. The first starts in the selected colours and the
        // second is transparent, matching what the selection listener below paints when the
        // selection changes.
        final View tab_1 = inflater.inflate(R.layout.tab_layout, null);

        TextView title_1 = tab_1.findViewById(R.id.title);
        title_1.setText("Prize Distribution");

        BorderedLayout bl_1 = tab_1.findViewById(R.id.button_tab);
        bl_1.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button));

        tabLayout.getTabAt(0).setCustomView(tab_1);

        inflater = LayoutInflater.from(this);

        final View tab_2 = inflater.inflate(R.layout.tab_layout, null);

        TextView title_2 = tab_2.findViewById(R.id.title);
        title_2.setText("Scores and Ranks");

        BorderedLayout bl_2 = tab_2.findViewById(R.id.button_tab);
        bl_2.setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));

        tabLayout.getTabAt(1).setCustomView(tab_2);

        // Selecting or reselecting a tab gives it the button colours with a shadow. Unselecting
        // makes all three colours transparent again.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                View tabView = tab.getCustomView();

                if (tabView != null) {
                    BorderedLayout bl = (BorderedLayout) tabView;
                    bl.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

                View tabView = tab.getCustomView();

                if (tabView != null) {
                    BorderedLayout bl = (BorderedLayout) tabView;
                    bl.setLayoutColors(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                View tabView = tab.getCustomView();

                if (tabView != null) {
                    BorderedLayout bl = (BorderedLayout) tabView;
                    bl.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_shadow));
                }
            }
        });
        // Selecting the first tab explicitly fires the listener so it starts in the selected
        // colours.
        tabLayout.getTabAt(0).select();

        tournamentDetailsCircularProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);

        // The list is created once here and never replaced, because the adapter and the
        // leaderboard fragment hold this same instance.
        leaderBoardList = new ArrayList<TournamentLeaderboardResponse.LeaderboardEntry>();
        leaderBoardAdapter = new TournamentLeaderBoardAdapter(leaderBoardList, this);

        questionCardView = findViewById(R.id.questionCardView);
        optionsGroup = findViewById(R.id.optionsGroup);
        tournamentQuestionsCountdownView = findViewById(R.id.countdownView);
        factorTextView = findViewById(R.id.factorTextView);

        // The listener is installed once. Later questions reuse the same radio buttons, and
        // adjustRadioButtons resets them.
        setRadioGroupListener();

        zCountDown = findViewById(R.id.zCountDown);
        zCountDown.setTimerColor(getResources().getColor(R.color.white));

        tournamentTransitionCircularProgressBar = findViewById(R.id.tournamentTransitionCircularProgressBar);
        tournamentTransitionCircularProgressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Sorts by score, highest first, and assigns standard competition ranks: tied scores share a
     * rank, and the next score skips ahead by the size of the tie. Example: scores 90, 80, 80, 70
     * give ranks 1, 2, 2, 4; at 70 the rank is 2 plus numEqual 2.
     */
    private void sortLeaderBoard() {

        Collections.sort(leaderBoardList, new Comparator<TournamentLeaderboardResponse.LeaderboardEntry>() {
            @Override
            public int compare(TournamentLeaderboardResponse.LeaderboardEntry leaderboardEntry1, TournamentLeaderboardResponse.LeaderboardEntry leaderboardEntry2) {
                return leaderboardEntry2.score.compareTo(leaderboardEntry1.score);
            }
        });

        // rank starts at 0 and numEqual at 1, so the first entry gets rank 1. lastScore of -1
        // differs from any non-negative score, so such a first entry takes the new-score branch.
        int rank = 0;
        int lastScore = -1;
        int numEqual = 1; // number of entries that have the same score

        for (TournamentLeaderboardResponse.LeaderboardEntry l : leaderBoardList) {
            if (l.score != lastScore) {
                rank += numEqual;
                lastScore = l.score;
                l.rank = rank;
                numEqual = 1;
            } else {
                l.rank = rank;
                numEqual += 1;
            }
            // The current user's entry, matched by uid, copies its rank into userStatus.
            // logTournamentWin later reads that rank.
            if (l.uid.equals(application.userDetails.getUid())) {
                userStatus.setRank(l.rank);
            }
        }
    }

    private void hideCountdownView() {
        timerRelativeLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the format, starts the details countdown and arms its end listener. At zero,
     * conformPage runs again and moves the page into the next time window. conformPage calls this
     * on each pass, so the countdown restarts from the newly computed difference.
     */
    private void showCountdownView(final long diff) {
        // Show the timer
        timerRelativeLayout.setVisibility(View.VISIBLE);
        configureCountDown(tournamentDetailsCountdownView1, diff);
        tournamentDetailsCountdownView1.start(diff);
        tournamentDetailsCountdownView1.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                conformPage();
            }
        });
    }

    /**
     * Chooses units by the remaining milliseconds. Above one day (86400000) it shows days and
     * hours; between one hour (3600000) and one day, hours and minutes; below one hour, minutes
     * and seconds. Example: 90 minutes is 5400000 ms, so hours and minutes are shown.
     */
    public void configureCountDown(CountdownView cv, long diff) {

        if (diff > 86400000) {
            cv.customTimeShow(true, true, false, false, false);

            cv.dynamicShow(new DynamicConfig.Builder().setSuffixDay("d").setSuffixHour("h").setShowDay(true).setShowHour(true).build());

        } else if (diff < 86400000 && diff > 3600000) {
            cv.customTimeShow(false, true, true, false, false);

            cv.dynamicShow(new DynamicConfig.Builder().setSuffixHour("h").setSuffixMinute("m").setShowHour(true).setShowMinute(true).build());

        } else if (diff < 3600000) {
            cv.customTimeShow(false, false, true, true, false);

            cv.dynamicShow(new DynamicConfig.Builder().setSuffixMinute("m").setSuffixSecond("s").setShowMinute(true).setShowSecond(true).build());
        }
    }

    /**
     * Redraws every header field from tournament plus the given pot. Callers are conformPage and
     * both sockets' TOURNAMENT_INFO handlers after the registration count changes. It also picks
     * the prize table for the prize fragment and wires the demo and rules buttons.
     */
    private void showDetails(Integer pot) {
        String fee;
        // An entry fee of 0 or below is shown as "Free"; otherwise the coin amount is formatted as
        // rupees.
        if (tournament.getEntryFee() > 0) {
            fee = Functions.CoinsToRupeeString(tournament.getEntryFee());
        } else {
            fee = "Free";
        }
        String numRegistrations;
        String potSize = Functions.CoinsToRupeeString(pot);
        numRegistrations = String.valueOf(tournament.getNumRegistrations());

        // A negative maxParticipants means no cap, and the count is shown alone. Otherwise the
        // text reads like "12/100", with "/100" at half size: countLength = 2, so the span covers
        // 2 to 6.
        if (tournament.getMaxParticipants() < 0) {
            numRegistrationsTextView.setText(numRegistrations);
        } else {
            int countLength = numRegistrations.length();
            numRegistrations = numRegistrations + "/" + String.valueOf(tournament.getMaxParticipants());

            SpannableString spannableString = new SpannableString(numRegistrations);
            spannableString.setSpan(new RelativeSizeSpan(0.5f), countLength, numRegistrations.length(), 0); // set size
            spannableString.setSpan(new RelativeSizeSpan(1f), 0, countLength, 0); // set size

            numRegistrationsTextView.setText(spannableString);
        }
        feeTextView.setText(fee);
        potSizeTextView.setText(potSize);
        nameTextView.setText(tournament.getName());

        // Date and time are all taken from the offset start time, the same value the countdown
        // windows in conformPage use.
        String time = Functions.getDateTime(tournament.getStartTimeWithOffset());
        String month = Functions.getDateMonth(tournament.getStartTimeWithOffset());
        String date = Functions.getDateDay(tournament.getStartTimeWithOffset());
        String amPm = Functions.getDateAmPm(tournament.getStartTimeWithOffset());

        timeTextView.setText(time);
        monthTextView.setText(month);
        dateTextView.setText(date);
        amPmTextView.setText(amPm);

        // Registration thresholds are checked from largest to smallest, and the first one not
        // above the registration count wins. Example: keys 10, 50 and 100 with 60 registrations
        // pick the table for 50. If registrations are below every key, no table is passed to the
        // fragment.
        if (tournament.isDynamicPrizeDistribution()) {
            Integer[] keys = tournament.getPrizeDistributions().keySet().toArray(new Integer[0]);
            Arrays.sort(keys, Collections.reverseOrder());
            for (Integer key : keys) {
                if (tournament.getNumRegistrations() >= key) {
                    prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistributions().get(key), pot);
                    break;
                }
            }
        } else {
            prizeDistributionFragment.updatePrizeDistribution(tournament.getPrizeDistribution(), pot);
        }

        // Tags are shown through Functions.getTagsText as spannable text; with no tags, the line
        // is removed from the layout.
        if (tournament.getTags().size() > 0) {
            tagsTextView.setVisibility(View.VISIBLE);
            tagsTextView.setText(Functions.getTagsText(this, tournament.getTags(), 2, 2), TextView.BufferType.SPANNABLE);
        } else {
            tagsTextView.setVisibility(View.GONE);
        }

        // A demo or rules entry each makes the options row visible, and a button without its
        // feature is hidden on its own. Click listeners are set again on each call and replace the
        // earlier ones.
        if (tournament.isDemoAvailable()) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            demoButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The demo opens the relive lobby in "demo" mode with the tournament's topic
                    // rather than its id.
                    new ZDemoDialog(TournamentDetailsActivity.this).setTitleText(tournament.getName()).setConfirmButton("Play", new ZDemoDialog.Callback() {
                        @Override
                        public void onClick(ZDemoDialog dialog) {
                            dialog.dismiss();
                            Intent intent = new Intent(TournamentDetailsActivity.this, TournamentReliveLobbyActivity.class).putExtra("tournamentType", "demo").putExtra("tournamentTopic", tournament.getTopic());
                            startActivity(intent);
                        }
                    }).show();
                }
            });
        } else {
            demoButtonLinearLayout.setVisibility(View.GONE);
        }

        if (tournament.getInfo().size() > 0) {
            tournamentOptionsLayout.setVisibility(View.VISIBLE);
            infoButtonLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new ZTournamentRulesDialog(TournamentDetailsActivity.this).setTitle("Rules").setInfoList(tournament.getInfo()).show();
                }
            });
        } else {
            infoButtonLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the main button in one call so text, click target, spinner and colours always change
     * together.
     */
    private void setGenericButton(String text, View.OnClickListener listener, boolean progressBarVisible, int state) {
        // The text is upper-cased. A null listener clears click handling. state picks the color
        // set.
        genericButtonTextView.setText(text.toUpperCase());
        genericButton.setOnClickListener(listener);
        if (progressBarVisible) {
            tournamentDetailsCircularProgressBar.setVisibility(View.VISIBLE);
        } else {
            tournamentDetailsCircularProgressBar.setVisibility(View.GONE);
        }
        if (state == STATE_TOURNAMENT_INBETWEEN) {
            genericButton.setLayoutColors(getResources().getColor(R.color.expired_tournament_card_button), getResources().getColor(R.color.expired_tournament_card_border), getResources().getColor(R.color.expired_tournament_card_shadow));
        } else if (state == STATE_TOURNAMENT_END) {
            genericButton.setLayoutColors(getResources().getColor(R.color.promo_banner_color_button), getResources().getColor(R.color.promo_banner_color_border), getResources().getColor(R.color.promo_banner_color_shadow));
        } else {
            genericButton.setLayoutColors(getResources().getColor(R.color.relive_tournament_card_button), getResources().getColor(R.color.relive_tournament_card_border), getResources().getColor(R.color.relive_tournament_card_shadow));
        }
    }

    /**
     * Shows the start overlay and runs its own countdown from diff. At the start it is called with
     * 0, so the overlay stays up with the timer at zero.
     */
    private void showTournamentStartRelativeLayout(final long diff) {
        tournamentStartRelativeLayout.setVisibility(View.VISIBLE);
        tournamentDetailsCountdownView2.start(diff);
    }

    private void hideTournamentStartRelativeLayout() {
        tournamentStartRelativeLayout.setVisibility(View.GONE);
    }

    private void conformPage() {

        // Any exception during the state pass shows a toast, is logged to Crashlytics and is
        // handled as a back press. That can close the screen or only hide an overlay.
        try {
            long currentTime = BriririaClock.getCurrentTimestamp();
            long startTime = tournament.getStartTimeWithOffset();
            long endTime = tournament.getEndTime();

            // The pot from the loaded tournament is shown on each pass. Socket updates only change
            // the registration count.
            showDetails(tournament.getPotSize());

            // Windows for a registered user, all measured on BriririaClock's time. Until 3 min before
            // the offset start there is only a countdown. In the last 3 min the countdown runs
            // with the gameplay socket open. From the offset start until getStartTime() plus 3 s
            // (0.05 min) the "started" screen shows, then in-progress until endTime, then results.
            // conformPage runs again from timers, socket callbacks, broadcasts and loads, so every
            // branch must be safe to repeat; the null checks and shown-flags keep it so.
            if (userStatus.isRegistered()) {
                // User is already registered in the tournament
                if (currentTime <= startTime - minutesToMilliSeconds(3.0)) {
                    // 3 min still to start

                    scheduleNotification();
                    long diff = startTime - currentTime;
                    showCountdownView(diff);

                    // The one-shot timer waits diff minus 168000 ms, so it fires when 2.8 minutes
                    // remain, inside the under-3-minute window. Example: 10 minutes to start is
                    // 600000 ms; the timer fires after 432000 ms, and conformPage then opens the
                    // gameplay socket.
                    if (timer == null && !isDestroyed()) {
                        timer = new CountDownTimer(diff - minutesToMilliSeconds(2.8), diff - minutesToMilliSeconds(2.8)) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                conformPage();
                            }
                        }.start();
                    }

                    // The button has no listener while registered and waiting, so taps do nothing.
                    setGenericButton("ALREADY REGISTERED", null, false, STATE_TOURNAMENT_INBETWEEN);
                } else if (currentTime > startTime - minutesToMilliSeconds(3.0) && currentTime < startTime) {
                    // less than 3 min to start
                    scheduleNotification();
                    long diff = startTime - currentTime;
                    showCountdownView(diff);
                    showTournamentStartRelativeLayout(diff);
                    setGenericButton("ALREADY REGISTERED", null, false, STATE_TOURNAMENT_INBETWEEN);
                    // The gameplay socket is opened in the last 3 minutes, ahead of the start.
                    // Repeated passes do nothing while the socket field is set.
                    startGameplayWebSocket();
                } else if (currentTime >= startTime && currentTime < tournament.getStartTime() + minutesToMilliSeconds(0.05)) {
                    // Started
                    if (!tournamentFinished) {
                        // A player who has not finished sees the start overlay frozen at zero and
                        // a connecting spinner until TOURNAMENT_START and questions arrive. A
                        // player who has finished goes straight to the leaderboard with polling.
                        showTournamentStartRelativeLayout(0);
                        tournamentStartInfoTextView.setVisibility(View.VISIBLE);
                        setGenericButton("CONNECTING...", null, true, STATE_TOURNAMENT_INBETWEEN);
                        hideCountdownView();
                        startGameplayWebSocket();
                    } else {
                        hideTournamentStartRelativeLayout();
                        hideCountdownView();
                        setGenericButton("TOURNAMENT FINISHED", null, false, STATE_TOURNAMENT_END);
                        tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                        // Polling is started only when no timer exists, so repeated passes share
                        // one 5-second timer.
                        if (leaderBoardSyncTimer == null) {
                            leaderBoardSyncTimer = new Timer();
                            leaderBoardSyncTimer.scheduleAtFixedRate(new LeaderboardSyncTask(), 0, 5000L);
                        }
                    }

                } else if (currentTime >= tournament.getStartTime() + minutesToMilliSeconds(0.05) && currentTime < endTime) {
                    // During play, the countdowns are hidden. An unfinished player keeps trying to
                    // connect, and the leaderboard is refreshed and polled either way.
                    hideTournamentStartRelativeLayout();
                    hideCountdownView();
                    if (tournamentFinished) {
                        setGenericButton("TOURNAMENT FINISHED", null, false, STATE_TOURNAMENT_END);
                    } else {
                        setGenericButton("CONNECTING...", null, true, STATE_TOURNAMENT_INBETWEEN);
                        startGameplayWebSocket();
                    }
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    if (leaderBoardSyncTimer == null) {
                        leaderBoardSyncTimer = new Timer();
                        leaderBoardSyncTimer.scheduleAtFixedRate(new LeaderboardSyncTask(), 0, 5000L);
                    }
                } else {
                    // Ended
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    setGenericButton("RELIVE TOURNAMENT", gotoReliveListener, false, STATE_BEFORE_AFTER);
                    showPostTournamentDialog();
                    logTournamentWin();
                    showSnackBar();
                }
            } else {
                // User is not registered in the tournament
                if (currentTime <= startTime - minutesToMilliSeconds(3.0)) {
                    // 3 min still to start
                    showCountdownView(startTime - currentTime);
                    setGenericButton("REGISTER", registerTournamentListener, false, STATE_BEFORE_AFTER);
                } else if (currentTime > startTime - minutesToMilliSeconds(3.0) && currentTime <= startTime) {
                    // less than 3 min to start
                    showCountdownView(startTime - currentTime);
                    setGenericButton("REGISTER", registerTournamentListener, false, STATE_BEFORE_AFTER);
                    startRealtimeWebSocket();
                } else if (currentTime > startTime && currentTime <= endTime) {
                    // Started
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    setGenericButton("TOURNAMENT EXPIRED", null, false, STATE_TOURNAMENT_END);
                } else {
                    // Ended
                    hideCountdownView();
                    tournamentLeaderBoardFragment.updateLeaderBoard(leaderBoardList, userStatus, leaderBoardAdapter);
                    setGenericButton("RELIVE TOURNAMENT", gotoReliveListener, false, STATE_BEFORE_AFTER);
                    showSnackBar();
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
            onBackPressed();
        }
    }

    /**
     * Shows at most one dialog per activity instance; the flag is set at the end whichever branch
     * ran, including when neither applied. Unlocked winnings get the advertisement dialog.
     * Otherwise, winnings in actual coins get the share dialog unless this tournament was already
     * shared, as stored under "isShared_" plus the mtid.
     */
    private void showPostTournamentDialog() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // "askForRating" defaults to true and is set to false only when the rate button is
        // pressed.
        boolean showRateApp = sharedPref.getBoolean("askForRating", true);
        boolean isShared = sharedPref.getBoolean("isShared_" + tournament.getMtid().toString(), false);

        if (postTournamentDialogShown) {
            // Dont proceed
        } else if (userStatus.getWinnings().getUnlockedCoins() > 0) {
            String text = "You won " + Functions.CoinsToRupeeString(userStatus.getWinnings().getUnlockedCoins()) + ". Use your winnings on QuizApp Gold.";
            new CustomDialog(TournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE).setTitle("ADVERTISEMENT").setConfirmButton("Redeem", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    dialog.dismiss();
                    CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.NORMAL_TYPE).setContentText("You will be redirected outside of Google Play Store").setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                            String referral = "?" + Functions.getReferrerParams("tournamentDetailsWinningsDialog");
                            Intent intent;
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(application.remoteConfig.briririaGoldLink + referral));
                                startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }).setCancelButton("Cancel", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    cd.show();
                }
            }).setContentText(text).show();
        } else if (userStatus.getWinnings().getActualCoins() > 0 && !isShared) {
            // Show Share dialog
            ZRateShareDialog dialog = new ZRateShareDialog(TournamentDetailsActivity.this).setShareRateText("Well Played! You were", "Amazing!", Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins())).setShareButton("Share with friends", new ZRateShareDialog.Callback() {
                @Override
                public void onClick(ZRateShareDialog dialog) {
                    dialog.dismiss();

                    // The share card is inflated off-screen, and the avatar is loaded as a bitmap
                    // behind a progress dialog. Success and failure both build the image; failure
                    // builds it without the avatar.
                    LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View view = layoutInflater.inflate(R.layout.render_share_layout, null);

                    showDialog("Loading");
                    Glide.with(TournamentDetailsActivity.this)
                            .asBitmap()
                            .load(application.userDetails.getAvatarUrl())
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    cancelDialog();
                                    setShareLayout(view, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), resource);
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    cancelDialog();
                                    setShareLayout(view, Functions.CoinsToRupeeString(userStatus.getWinnings().getActualCoins()), null);
                                }
                            });
                    // The shared flag is written as soon as Share is pressed, so this tournament's
                    // share dialog is not offered again.
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putBoolean("isShared" + "_" + tournament.getMtid().toString(), true);
                    ed.commit();
                }
            });
            // The rate button is added only while "askForRating" is still true.
            if (showRateApp) {
                dialog.setRateButton("Rate app", new ZRateShareDialog.Callback() {
                    @Override
                    public void onClick(ZRateShareDialog dialog) {
                        dialog.dismiss();
                        Functions.goToPlayStore(TournamentDetailsActivity.this);
                        SharedPreferences.Editor ed = sharedPref.edit();
                        ed.putBoolean("askForRating", false);
                        ed.commit();
                    }
                });
            }
            dialog.show();
        }

        postTournamentDialogShown = true;
    }

    /**
     * Renders the filled card into a bitmap without attaching it to a window. Measuring with
     * UNSPECIFIED gives its natural size, a bitmap of that size backs a Canvas, and then layout
     * and draw paint into it. With a null resource, the layout's own profile image is kept.
     */
    void setShareLayout(View rootView, String amount, Bitmap resource) {
        if (resource != null) {
            ImageView profileImage = rootView.findViewById(R.id.profileImageView);
            profileImage.setImageBitmap(resource);
        }
        TextView amountTextView = rootView.findViewById(R.id.amountTextView);
        amountTextView.setText(amount);

        TextView codeTextView = rootView.findViewById(R.id.codeTextView);
        codeTextView.setText("Use my referral code " + application.userDetails.getReferralCode() + " to get started");

        rootView.layout(0, 0, 0, 0);

        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        Bitmap bitmap = Bitmap.createBitmap(rootView.getMeasuredWidth(), rootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        rootView.draw(canvas);

        // The JPEG is written to cache/images/shareImage.jpg, replacing the previous one, and
        // exposed through FileProvider. The authority string must match a provider declared for
        // the app, and the read-grant flag lets the chosen app open the URI.
        try {
            File imagesDir = new File(getCacheDir(), "images");
            imagesDir.mkdirs();

            FileOutputStream fOut = new FileOutputStream(imagesDir + "/shareImage.jpg");

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.close();

            File imagePath = new File(getCacheDir(), "images");
            Uri contentUri = FileProvider.getUriForFile(this, "in.bririria.bririria.fileprovider", new File(imagePath, "shareImage.jpg"));
            if (contentUri != null) {
                String shareLink = application.remoteConfig.briririaGoldReferralLink;
                String shareMessage = application.remoteConfig.referralText;
                String shareSubject = application.remoteConfig.referralTextHeader;
                String referralCode = application.userDetails.getReferralCode();

                // The remote-config template holds "%link" and "%code" placeholders. For example,
                // "Join via %link with %code" becomes the referral link followed by the user's
                // code.
                shareMessage = shareMessage.replace("%link", shareLink).replace("%code", referralCode);

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("*/*");
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs at most one win event per tournament, keyed by "logTournamentWin_" plus the mtid. It
     * returns before touching the flag while the rank is missing or 0 or results are not
     * processed, so a later pass can still log once results arrive. After that check, the flag is
     * cleared whether or not the user won.
     */
    private void logTournamentWin() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean winNotYetLogged = sharedPref.getBoolean("logTournamentWin_" + tournament.getMtid(), true);

        if (userStatus.getRank() == null || userStatus.getRank() == null || userStatus.getRank() == 0 || !tournament.isResultProcessed() || !winNotYetLogged)
            return;

        boolean hasWon = false;
        int prize = 0;

        // Prize bands include their start rank and exclude their end rank. The prize is the band's
        // value as a percent of the pot, truncated to int; for example, value 20 with pot 5000
        // gives 1000.
        for (TournamentNew.PrizeDistributionEntry entry : tournament.getPrizeDistribution()) {
            if (userStatus.getRank() >= entry.getStartRank() && userStatus.getRank() < entry.getEndRank()) {
                prize = (int) (entry.getValue() * tournament.getPotSize() / 100.0);
                hasWon = true;
                break;
            }
        }

        // The event name follows the same split as registration: fee 0 means free, then gold,
        // otherwise bonus. A band worth 0 logs nothing.
        if (hasWon && prize > 0) {
            if (tournament.getEntryFee() == 0) {
                // Free Tournament Win
                new BranchEvent("FREE_TOURNAMENT_WON").logEvent(this);
            } else if (tournament.isGold()) {
                // Paid Tournament Win
                new BranchEvent("PAID_TOURNAMENT_WON").logEvent(this);
            } else {
                // Bonus Tournament Win
                new BranchEvent("BONUS_TOURNAMENT_WON").logEvent(this);
            }
        }

        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean("logTournamentWin_" + tournament.getMtid(), false);
        ed.commit();
    }

    private void showSnackBar() {
        if (!snackBarShown) {
            Snackbar snackbar = Snackbar
                    .make(mainRelativeLayout, "This tournament has expired and is open for practice", Snackbar.LENGTH_LONG);

            View sbView = snackbar.getView();
            sbView.setBackgroundColor(ContextCompat.getColor(this, R.color.promo_banner_color_shadow));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTypeface(ResourcesCompat.getFont(this, R.font.volterounded_bold));
            snackbar.show();
            snackBarShown = true;
        }
    }

    /**
     * Checks locally before calling the server: first full capacity, where a negative maximum
     * means no cap, then username and phone. Each failure shows its own dialog, which leads to the
     * profile screen for missing details, and returns without a request.
     */
    private void registerUserInTournament(final boolean registerViaTickets) {

        if (tournament.getMaxParticipants() >= 0 && tournament.getNumRegistrations() >= tournament.getMaxParticipants()) {
            final CustomDialog customDialog = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
            customDialog.setTitle("Error").setContentText("Max participants reached").setConfirmButton("Ok", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    customDialog.dismiss();
                }
            });
            customDialog.show();
            return;
        }

        if (application.userDetails.getUsername() == null && application.userDetails.getPhone() == null) {

            String error = "Please set username and Paytm number first";

            final CustomDialog customDialog = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
            customDialog.setTitle("Error").setContentText(error).setConfirmButton("Set Now", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    customDialog.dismiss();
                    Intent intent = new Intent(TournamentDetailsActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                }
            });
            customDialog.show();
            return;
        } else if (application.userDetails.getUsername() == null) {

            String error = "Please set a username first";

            final CustomDialog customDialog = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
            customDialog.setTitle("Error").setContentText(error).setConfirmButton("Set Username", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    customDialog.dismiss();
                    Intent intent = new Intent(TournamentDetailsActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                }
            });
            customDialog.show();
            return;
        } else if (application.userDetails.getPhone() == null) {

            String error = "Please set a Paytm number first";

            final CustomDialog customDialog = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
            customDialog.setTitle("Error").setContentText(error).setConfirmButton("Set Number", new CustomDialog.Callback() {
                @Override
                public void onClick(CustomDialog dialog) {
                    customDialog.dismiss();
                    Intent intent = new Intent(TournamentDetailsActivity.this, UserProfileActivity.class);
                    startActivity(intent);
                }
            });
            customDialog.show();
            return;
        }

        // The progress dialog is closed first in the callback, whatever the outcome.
        showDialog("Registering");

        // The URL is filled with the language preference and the tournament id. The request body
        // carries the entered code and the ticket choice.
        String url = String.format(ApiEndpoints.TOURNAMENT_REGISTRATION_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());

        BriririaAuthenticatedRequest req = application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_POST, url, new TournamentRegistrationRequest(registrationCode, registerViaTickets)).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(TournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        TournamentRegistrationResponse registrationResponse = gson.fromJson(response.response, TournamentRegistrationResponse.class);
                        if (registrationResponse.isSuccess()) {

                            String successMessage = "Success";

                            // A successful registration arms the start reminder at once.
                            // conformPage would also arm it, but this call does not wait for that.
                            scheduleNotification();

                            // The event name follows the fee type. For gold, the revenue is the
                            // fee divided by 10, in INR; for example, a fee of 500 reports 50.0.
                            if (tournament.getEntryFee() == 0) {
                                // Free Tournament Registration
                                new BranchEvent("FREE_TOURNAMENT_REGISTRATION").logEvent(TournamentDetailsActivity.this);
                            } else if (tournament.isGold()) {
                                // Paid Tournament Registration
                                new BranchEvent(BRANCH_STANDARD_EVENT.SPEND_CREDITS)
                                        .setCurrency(CurrencyType.INR)
                                        .setDescription("Customer paid for gold tournament")
                                        .setRevenue(tournament.getEntryFee() / 10.0)
                                        .addCustomDataProperty("payment_type", "gold_tournament")
                                        .logEvent(TournamentDetailsActivity.this);
                            } else {
                                // Bonus Tournament Registration
                                new BranchEvent("BONUS_TOURNAMENT_REGISTRATION").logEvent(TournamentDetailsActivity.this);
                            }

                            // The server's count, when present, replaces the local one before the
                            // user is marked registered. conformPage then redraws in the "ALREADY
                            // REGISTERED" state with the new count.
                            if (registrationResponse.getNumRegistrations() != null) {
                                tournament.setNumRegistrations(registrationResponse.getNumRegistrations());
                            }

                            userStatus.setRegistered(true);
                            conformPage();

                            CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE);
                            cd.setTitleText(successMessage)
                                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                                        @Override
                                        public void onClick(CustomDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                            cd.show();

                        } else {
                            // A server-side refusal shows the server's own error text.
                            CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
                            cd.setContentText(registrationResponse.getError()).setConfirmButton("Ok", new CustomDialog.Callback() {
                                @Override
                                public void onClick(CustomDialog dialog) {
                                    dialog.cancel();
                                }
                            });
                            cd.show();
                        }
                    } catch (Exception e) {
                        CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
                        cd.setContentText("Some error occurred").setConfirmButton("Ok", new CustomDialog.Callback() {
                            @Override
                            public void onClick(CustomDialog dialog) {
                                dialog.cancel();
                            }
                        });
                        cd.show();
                    }
                } else {
                    // Any error code other than success or sign-in-required shows a generic
                    // message.
                    CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.ERROR_TYPE);
                    cd.setContentText("Some error occurred").setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.cancel();
                        }
                    });
                    cd.show();
                }
            }
        });

        req.start();
    }

    /**
     * Sets a wake-up alarm for AlarmReceiver 3 minutes before the offset start, carrying the mtid,
     * and skips it once that moment has passed. The request code is the mtid's hash with
     * FLAG_UPDATE_CURRENT, so repeated calls reuse one PendingIntent and AlarmManager.set replaces
     * the earlier alarm instead of adding another.
     */
    private void scheduleNotification() {
        long notifyTs = tournament.getStartTimeWithOffset() - 3 * 60 * 1000;
        if (notifyTs < BriririaClock.getCurrentTimestamp())
            return;

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.putExtra("mtid", tournament.getMtid().toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, tournament.getMtid().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // The target is converted with serverToLocalTimestamp because RTC_WAKEUP fires on the
            // device's own clock.
            alarmManager.set(AlarmManager.RTC_WAKEUP, BriririaClock.serverToLocalTimestamp(notifyTs), pendingIntent);
        }
    }

    /**
     * Dismisses and forgets the single progress dialog, and does nothing when none exists. A
     * failure while dismissing falls back to onBackPressed.
     */
    void cancelDialog() {
        try {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            onBackPressed();
        }
    }

    /**
     * Replaces the field with a new progress dialog that cannot be cancelled. An earlier one still
     * held in the field is not dismissed, so each show is paired with a cancelDialog.
     */
    void showDialog(String title) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(title);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onPause() {
        // The receiver and the polling timer stop while the screen is not in front. onResume
        // re-registers the receiver, and the next conformPage pass restarts polling.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timestampSkewUpdateReceiver);
        if (leaderBoardSyncTimer != null) {
            leaderBoardSyncTimer.purge();
            leaderBoardSyncTimer.cancel();
            leaderBoardSyncTimer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A loading dialog appears on every resume but closes at once when the tournament is
        // already held; otherwise loadTournament's callback closes it. The clock sync and the
        // receiver registration let a skew change trigger conformPage while the screen is visible.
        showDialog("Loading");
        if (tournament != null) {
            cancelDialog();
        } else {
            loadTournament();
        }
        BriririaClock.sync(this, false);
        LocalBroadcastManager.getInstance(this).registerReceiver(timestampSkewUpdateReceiver, new IntentFilter("timestamp-skew-changed"));
        super.onResume();
    }

    /**
     * On success, replaces userStatus completely and redraws. A non-success reply shows a toast,
     * and other error codes are ignored.
     */
    private void loadUserStatus() {
        String url = String.format(ApiEndpoints.TOURNAMENT_USER_STATUS_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(TournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        UserStatusResponse statusResponse = gson.fromJson(response.response, UserStatusResponse.class);
                        if (statusResponse.isSuccess()) {

                            userStatus = statusResponse;
                            conformPage();

                        } else {
                            Toast.makeText(TournamentDetailsActivity.this, statusResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(TournamentDetailsActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                    }

                }
            }
        }).start();
    }

    /**
     * Called after loading, after leaving the question screen, and every 5 seconds from
     * LeaderboardSyncTask. It refills the shared list in place, ranks it again and redraws.
     */
    private void loadLeaderboard() {
        String url = String.format(ApiEndpoints.TOURNAMENT_LEADERBOARD_URL, application.userDetails.getLanguagePreference(), tournamentId.toString());
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(TournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    Gson gson = new Gson();
                    try {
                        TournamentLeaderboardResponse leaderboardResponse = gson.fromJson(response.response, TournamentLeaderboardResponse.class);
                        if (leaderboardResponse.isSuccess()) {
                            leaderBoardList.clear();
                            leaderBoardList.addAll(leaderboardResponse.getLeaderboard());
                            sortLeaderBoard();
                            conformPage();
                        } else {
                            Toast.makeText(TournamentDetailsActivity.this, leaderboardResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(TournamentDetailsActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }).start();
    }

    /**
     * On success, the tournament is stored and drawn with the current userStatus; then status,
     * leaderboard and icon load, each status or leaderboard reply redrawing again. Any failure,
     * including a parse error, leaves the screen through onBackPressed.
     */
    private void loadTournament() {
        String url = String.format(ApiEndpoints.TOURNAMENT_DETAILS_URL, application.userDetails.getLanguagePreference(), String.valueOf(tournamentId));
        application.briririaAuth.makeRequest(this, BriririaAuthenticatedRequest.HTTP_GET, url, null).setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener() {
            @Override
            public void onComplete(BriririaAuthenticatedResponse response) {
                cancelDialog();
                if (response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED) {
                    Functions.restartApp(TournamentDetailsActivity.this);
                } else if (response.errorCode == BriririaAuthenticatedResponse.SUCCESS) {
                    try {
                        Gson gson = new Gson();
                        TournamentNew tournamentResponse = gson.fromJson(response.response, TournamentNew.class);
                        if (tournamentResponse.isSuccess()) {

                            tournament = tournamentResponse;
                            conformPage();
                            loadUserStatus();
                            loadLeaderboard();
                            loadCategoryIcon();
                            prizeDistributionFragment.setTournament(tournament);
                        } else {
                            Toast.makeText(TournamentDetailsActivity.this, tournamentResponse.getError(), Toast.LENGTH_LONG).show();
                            onBackPressed();
                        }
                    } catch (Exception e) {
                        Toast.makeText(TournamentDetailsActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                        onBackPressed();
                    }
                } else {
                    Toast.makeText(TournamentDetailsActivity.this, "Some error occurred while loading", Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            }
        }).start();
    }

    /**
     * The icon is loaded with the application context, and the stock category icon serves as both
     * placeholder and fallback. A tournament without a topic keeps the layout's image.
     */
    private void loadCategoryIcon() {

        if (tournament.getTopic() != null) {
            String topicIconLink = String.format(ApiEndpoints.TOURNAMENT_CATEGORY_ICON_URL, tournament.getTopic().toString());

            RequestOptions reqOptions = new RequestOptions()
                    .placeholder(R.drawable.category_icon)
                    .error(R.drawable.category_icon);

            Glide.with(application).setDefaultRequestOptions(reqOptions).load(topicIconLink).into(categoryImageView);
        }
    }

    /**
     * Opens the gameplay socket once; any realtime socket is first closed with 4001. While
     * gameplayWS is non-null (connecting, open or waiting for cleanup), further calls do nothing.
     * An IOException from createSocket leaves the field null, so a later conformPage pass tries
     * again.
     */
    private void startGameplayWebSocket() {

        if (realtimeWS != null) {
            // disable realtime connection
            realtimeWS.disconnect(4001);
        }
        if (gameplayWS == null && !isDestroyed()) {
            try {
                // 10_000 is the connect timeout in milliseconds. Connecting runs asynchronously,
                // and the listener callbacks arrive off the UI thread.
                gameplayWS = new WebSocketFactory().createSocket(ApiEndpoints.GAMEPLAY_WEBSOCKET_URL, 10_000);

                gameplayWS.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        // The ping cycle starts only after the connection is up.
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        Crashlytics.logException(exception);
                        // After a failed connect, the field is cleared 7 seconds later on the main
                        // thread. conformPage then opens a new socket if the time window still
                        // calls for one.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gameplayWS = null;
                                conformPage();
                            }
                        }, 7000);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);

                        // Any inbound text counts as a sign of life: both timeout runnables are
                        // removed and the ping is re-armed.
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);

                        // The message is decoded to find its method. Methods without a case here
                        // are ignored.
                        InMessage inMessage = new Gson().fromJson(text, InMessage.class);
                        switch (inMessage.method) {
                            // The server's preferred timeouts take effect from the next re-arm.
                            // The access token is then refreshed and sent in an AUTH message with
                            // the tournament id and language. A failed refresh closes the socket
                            // with 4002, and a socket already cleared by then gets nothing.
                            case MethodTypes.INITIALIZED:
                                // Connection Initialized
                                try {
                                    InInitializedMessage initializedMessage = inMessage.getData(InInitializedMessage.class);
                                    if (initializedMessage.preferredClientPingTimeout > 0) {
                                        gameplayWSPingTimeout = initializedMessage.preferredClientPingTimeout;
                                    }
                                    if (initializedMessage.preferredClientPongTimeout > 0) {
                                        gameplayWSPongTimeout = initializedMessage.preferredClientPongTimeout;
                                    }
                                    application.briririaAuth.refreshAccessToken(TournamentDetailsActivity.this).setOnCompleteListener(new BriririaAccessTokenRefreshRequest.OnCompleteListener() {
                                        @Override
                                        public void onComplete(boolean success, String token) {
                                            if (gameplayWS != null) {
                                                if (success) {
                                                    gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.AUTH, new OutAuthMessage(token, tournamentId, application.userDetails.getLanguagePreference()))));
                                                } else {
                                                    gameplayWS.disconnect(4002);
                                                }
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // The new registration count is applied on the UI thread, and the
                            // header is redrawn with the unchanged pot.
                            case MethodTypes.TOURNAMENT_INFO:
                                // Tournament Info
                                try {
                                    final InTournamentInfoMessage message = inMessage.getData(InTournamentInfoMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tournament.setNumRegistrations(message.numRegistrations);
                                            showDetails(tournament.getPotSize());
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // A question hides the transition and start overlays and shows the
                            // question screen before filling it.
                            case MethodTypes.TOURNAMENT_QUESTION:
                                // Question
                                try {
                                    final InTournamentQuestionMessage message = inMessage.getData(InTournamentQuestionMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            transitionRelativeLayout.setVisibility(View.GONE);
                                            questionRelativeLayout.setVisibility(View.VISIBLE);
                                            hideTournamentStartRelativeLayout();
                                            loadQuestion(message);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Shows the transition screen and starts ZCountDown with 6. When it
                            // finishes, a spinner stays up until the first question arrives and
                            // hides the transition.
                            case MethodTypes.TOURNAMENT_START:
                                // Transition
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            transitionRelativeLayout.setVisibility(View.VISIBLE);
                                            zCountDown.setCountNStart(TournamentDetailsActivity.this, 6);
                                            zCountDown.setCallback(new ZCountDown.Callback() {
                                                @Override
                                                public void onCountDownFinish() {
                                                    tournamentTransitionCircularProgressBar.setVisibility(View.VISIBLE);
                                                }
                                            });
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Marks the tournament finished and redraws. If the question screen is
                            // open, onBackPressed closes it and reloads status and leaderboard.
                            case MethodTypes.TOURNAMENT_FINISHED:
                                // Tournament Finish
                                try {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tournamentFinished = true;
                                            conformPage();
                                            if (questionRelativeLayout.getVisibility() == View.VISIBLE) {
                                                onBackPressed();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPingFrame(websocket, frame);
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }

                    @Override
                    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPongFrame(websocket, frame);
                        handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                        handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                        handler.postDelayed(gameplayWSPingTimeoutRunnable, gameplayWSPingTimeout);
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        if (!closedByServer || serverCloseFrame.getCloseCode() != 4004) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    gameplayWS = null;
                                    handler.removeCallbacks(gameplayWSPingTimeoutRunnable);
                                    handler.removeCallbacks(gameplayWSDisconnectTimeoutRunnable);
                                    conformPage();
                                    if (questionRelativeLayout.getVisibility() == View.VISIBLE && !tournamentFinished) {
                                        Toast.makeText(TournamentDetailsActivity.this, "Internet connectivity lost. Attempting to reconnect", Toast.LENGTH_LONG).show();
                                        onBackPressed();
                                    }
                                }
                            }, 1000);
                        }
                    }
                });
                gameplayWS.connectAsynchronously();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Same lifecycle as the gameplay socket, but it handles only INITIALIZED and TOURNAMENT_INFO,
     * and it retries 7 seconds after a drop. startGameplayWebSocket closes it when the page moves
     * to play.
     */
    private void startRealtimeWebSocket() {
        if (realtimeWS == null && !isDestroyed()) {
            try {
                realtimeWS = new WebSocketFactory().createSocket(ApiEndpoints.REALTIME_WEBSOCKET_URL, 10_000);

                realtimeWS.addListener(new WebSocketAdapter() {
                    @Override
                    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        super.onConnected(websocket, headers);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }

                    @Override
                    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
                        super.onConnectError(websocket, exception);
                        Crashlytics.logException(exception);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                realtimeWS = null;
                                conformPage();
                            }
                        }, 7000);
                    }

                    @Override
                    public void onTextMessage(WebSocket websocket, String text) throws Exception {
                        super.onTextMessage(websocket, text);

                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);

                        InMessage inMessage = new Gson().fromJson(text, InMessage.class);
                        switch (inMessage.method) {
                            case MethodTypes.INITIALIZED:
                                // Connection Initialized
                                try {
                                    InInitializedMessage initializedMessage = inMessage.getData(InInitializedMessage.class);
                                    if (initializedMessage.preferredClientPingTimeout > 0) {
                                        realtimeWSPingTimeout = initializedMessage.preferredClientPingTimeout;
                                    }
                                    if (initializedMessage.preferredClientPongTimeout > 0) {
                                        realtimeWSPongTimeout = initializedMessage.preferredClientPongTimeout;
                                    }
                                    application.briririaAuth.refreshAccessToken(TournamentDetailsActivity.this).setOnCompleteListener(new BriririaAccessTokenRefreshRequest.OnCompleteListener() {
                                        @Override
                                        public void onComplete(boolean success, String token) {
                                            if (realtimeWS != null) {
                                                if (success) {
                                                    realtimeWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.AUTH, new OutAuthMessage(token, tournamentId, application.userDetails.getLanguagePreference()))));
                                                } else {
                                                    realtimeWS.disconnect(4002);
                                                }
                                            }
                                        }
                                    }).start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case MethodTypes.TOURNAMENT_INFO:
                                // Tournament Info
                                try {
                                    final InTournamentInfoMessage message = inMessage.getData(InTournamentInfoMessage.class);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tournament.setNumRegistrations(message.numRegistrations);
                                            showDetails(tournament.getPotSize());
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }

                    @Override
                    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPingFrame(websocket, frame);
                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }

                    @Override
                    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        super.onPongFrame(websocket, frame);
                        handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                        handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                        handler.postDelayed(realtimeWSPingTimeoutRunnable, realtimeWSPingTimeout);
                    }

                    @Override
                    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
                        // As with gameplay, only a server close with 4004 leaves the field set and
                        // stops reconnection. Any other close clears it for conformPage to reopen.
                        if (!closedByServer || serverCloseFrame.getCloseCode() != 4004) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    realtimeWS = null;
                                    handler.removeCallbacks(realtimeWSPingTimeoutRunnable);
                                    handler.removeCallbacks(realtimeWSDisconnectTimeoutRunnable);
                                    conformPage();
                                }
                            }, 7000);
                        }
                    }
                });
                realtimeWS.connectAsynchronously();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Back works in layers: it first leaves the question screen (redrawing and reloading status
     * and leaderboard), then the transition screen, and only then finishes. Many error paths call
     * this to drop out of gameplay without closing the activity.
     */
    @Override
    public void onBackPressed() {
        if (questionRelativeLayout.getVisibility() == View.VISIBLE) {
            // hide it
            conformPage();
            loadUserStatus();
            loadLeaderboard();
            questionRelativeLayout.setVisibility(View.GONE);
        } else if (transitionRelativeLayout.getVisibility() == View.VISIBLE) {
            transitionRelativeLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The one-shot timer and both sockets are shut down. Sockets close with 4000, and their
        // delayed cleanup still runs later on the handler.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (gameplayWS != null) {
            gameplayWS.disconnect(4000);
        }
        if (realtimeWS != null) {
            realtimeWS.disconnect(4000);
        }
    }

    /**
     * Numbers the question from 1, so index 0 shows as question 1 of N. It starts a 10100 ms
     * countdown whose end sends a skip, shows the multiplier (for example "2x") and stamps
     * lastReadTime. submitResponse and skipQuestion both remove the end listener, so each question
     * sends at most one answer message.
     */
    private void loadQuestion(final InTournamentQuestionMessage message) {

        questionIndex = message.index;

        adjustRadioButtons(message.options);
        questionCardView.setQuestionAndCount(message.question, message.index + 1, tournament.getNumQuestions());

        int factor = message.factor;
        tournamentQuestionsCountdownView.start(10100);
        tournamentQuestionsCountdownView.dynamicShow(new DynamicConfig.Builder().setTimeTextColor(getResources().getColor(R.color.white)).setSuffixTextColor(getResources().getColor(R.color.white)).build());
        tournamentQuestionsCountdownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                skipQuestion();
            }
        });
        factorTextView.setText(String.valueOf(factor) + "x");

        lastReadTime = System.currentTimeMillis();
    }

    /**
     * Resets every button to enabled with the default colours, then shows one per option and
     * removes the rest; for example, 3 options with 4 buttons leaves the fourth GONE. clearCheck
     * calls the check listener with -1, which it ignores.
     */
    private void adjustRadioButtons(ArrayList<String> options) {
        optionsGroup.clearCheck();
        for (int i = 0; i < optionsGroup.getChildCount(); i++) {
            BorderedRadioButton rb = (BorderedRadioButton) optionsGroup.getChildAt(i);
            rb.setTextColor(application.getResources().getColor(R.color.white));
            rb.setButtonColor(application.getResources().getColor(R.color.relive_tournament_card_button));
            rb.setBorderColor(application.getResources().getColor(R.color.relive_tournament_card_border));
            rb.setShadowColor(application.getResources().getColor(R.color.relive_tournament_card_shadow));
            rb.setEnabled(true);
            if (i < options.size()) {
                rb.setText(options.get(i));
                rb.setVisibility(View.VISIBLE);
            } else {
                rb.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Visible buttons become INVISIBLE so they keep their space on screen; buttons already GONE
     * stay GONE.
     */
    private void hideAllRadioButtons() {
        for (int i = 0; i < optionsGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) optionsGroup.getChildAt(i);
            if (rb.getVisibility() == View.VISIBLE) {
                rb.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setRadioGroupListener() {
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedId) {
                // -1 comes from clearCheck when a new question resets the group, and it is not an
                // answer.
                if (selectedId == -1) {
                    return;
                }

                final RadioButton rb = radioGroup.findViewById(selectedId);

                if (rb.isChecked()) {
                    // The answer sent is the button's position in the group, starting at 0; the
                    // third button sends 2. All buttons are disabled and the chosen one takes the
                    // active colours, so further taps cannot send again.
                    int answerId = optionsGroup.indexOfChild(rb);
                    for (int i = 0; i < optionsGroup.getChildCount(); i++) {
                        BorderedRadioButton rbChild = (BorderedRadioButton) optionsGroup.getChildAt(i);

                        rbChild.setEnabled(false);
                        if (i != answerId) {
                            rbChild.setTextColor(application.getResources().getColor(R.color.white));
                            rbChild.setButtonColor(application.getResources().getColor(R.color.relive_tournament_card_button));
                            rbChild.setBorderColor(application.getResources().getColor(R.color.relive_tournament_card_border));
                            rbChild.setShadowColor(application.getResources().getColor(R.color.relive_tournament_card_shadow));
                        } else {
                            rbChild.setTextColor(application.getResources().getColor(R.color.white));
                            rbChild.setButtonColor(application.getResources().getColor(R.color.active_tournament_card_button));
                            rbChild.setBorderColor(application.getResources().getColor(R.color.active_tournament_card_border));
                            rbChild.setShadowColor(application.getResources().getColor(R.color.active_tournament_card_shadow));
                        }
                    }
                    try {
                        submitResponse(answerId);
                    } catch (Exception e) {
                        onBackPressed();
                    }
                }

            }
        });
    }

    /**
     * Sends the answer index, a false skip flag and the milliseconds since the question appeared.
     * With no socket, nothing is sent, but the timer is still stopped and recoloured.
     */
    private void submitResponse(int answerId) {
        if (gameplayWS == null) {
            // Dont proceed
        } else {
            gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.TOURNAMENT_ANSWER, new OutAnswerMessage(questionIndex, answerId, false, System.currentTimeMillis() - lastReadTime))));

            // The final question is the one whose index plus 1 equals the count; with 10
            // questions, that is index 9. Answering it marks the tournament finished and shows the
            // thank-you dialog.
            if (questionIndex + 1 == tournament.getNumQuestions()) {
                tournamentFinished = true;
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
        // Clearing the end listener stops the countdown from also sending a skip for this
        // question. The timer's colour change shows the answer was taken.
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);
        tournamentQuestionsCountdownView.dynamicShow(new DynamicConfig.Builder().setTimeTextColor(getResources().getColor(R.color.live_timer_color_change)).setSuffixTextColor(getResources().getColor(R.color.live_timer_color_change)).build());
    }

    /**
     * Runs when the question countdown ends. It hides the options and sends an answer with the
     * skip flag set and answer value 1, and it detects the final question the same way
     * submitResponse does.
     */
    private void skipQuestion() {
        hideAllRadioButtons();
        tournamentQuestionsCountdownView.setOnCountdownEndListener(null);

        if (gameplayWS == null) {
            // Dont proceed
        } else {
            gameplayWS.sendText(new Gson().toJson(new OutMessage(MethodTypes.TOURNAMENT_ANSWER, new OutAnswerMessage(questionIndex, 1, true, System.currentTimeMillis() - lastReadTime))));

            if (questionIndex + 1 == tournament.getNumQuestions()) {
                tournamentFinished = true;
                logFinishTournamentEvent();
                thankUserAndReturn();
            }
        }
    }

    private void logFinishTournamentEvent() {
        if (tournament.getEntryFee() == 0) {
            // Free Tournament Finished
            new BranchEvent("FREE_TOURNAMENT_FINISHED").logEvent(this);
        } else if (tournament.isGold()) {
            // Paid Tournament Finished
            new BranchEvent("PAID_TOURNAMENT_FINISHED").logEvent(this);
        } else {
            // Bonus Tournament Finished
            new BranchEvent("BONUS_TOURNAMENT_FINISHED").logEvent(this);
        }
    }

    /**
     * The dialog cannot be cancelled, so the player leaves only through Ok, which leads back to
     * the details page. If showing it throws, the page goes back directly.
     */
    private void thankUserAndReturn() {
        CustomDialog cd = new CustomDialog(TournamentDetailsActivity.this, CustomDialog.SUCCESS_TYPE).setContentText("Thanks for participating. Results will be available soon").setConfirmButton("Ok", new CustomDialog.Callback() {
            @Override
            public void onClick(CustomDialog dialog) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        cd.setCancelable(false);
        try {
            cd.show();
        } catch (Exception e) {
            onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ZCountDown's timer is stopped whenever the activity leaves the screen, but only if it
        // was started.
        if (zCountDown.timer != null) {
            zCountDown.stopCountDown();
        }
    }

    /**
     * Converts and truncates to int: 3.0 gives 180000, 2.8 gives 168000 and 0.05 gives 3000.
     */
    private int minutesToMilliSeconds(double minutes) {
        return (int) (minutes * 60 * 1000);
    }

    /**
     * Provides exactly two pages, prize distribution and leaderboard. Any other position falls
     * back to a prize page.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        final int numTabs = 2;

        private ViewPagerAdapter(FragmentManager fm) {
            super(fm);


        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return new PrizeDistributionFragment();
                case 1:
                    return TournamentLeaderBoardFragment.newInstance(tournamentId);
                default:
                    return new PrizeDistributionFragment();
            }
        }

        /**
         * FragmentPagerAdapter returns a fragment already held by the FragmentManager instead of
         * calling getItem. Capturing the instance here keeps the fields pointing at the attached
         * fragment, including one restored by the system.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 1) {
                tournamentLeaderBoardFragment = (TournamentLeaderBoardFragment) super.instantiateItem(container, position);
                return tournamentLeaderBoardFragment;
            } else {
                prizeDistributionFragment = (PrizeDistributionFragment) super.instantiateItem(container, position);
                return prizeDistributionFragment;
            }
        }

        @Override
        public int getCount() {
            return numTabs;
        }
    }

    /**
     * Scheduled by conformPage with no initial delay and a 5000 ms period; each run reloads the
     * leaderboard until the end time.
     */
    private class LeaderboardSyncTask extends TimerTask {
        LeaderboardSyncTask() {

        }

        @Override
        public void run() {
            // Runs on the Timer's own thread. It stops itself once endTime passes; the field stays
            // set, so conformPage starts no new timer. onPause may null the field meanwhile, having
            // cancelled the timer itself, so it is read once.
            Timer timer = leaderBoardSyncTimer;
            if (BriririaClock.getCurrentTimestamp() < tournament.getEndTime()) {
                loadLeaderboard();
            } else if (timer != null) {
                timer.purge();
                timer.cancel();
            }
        }
    }
}
