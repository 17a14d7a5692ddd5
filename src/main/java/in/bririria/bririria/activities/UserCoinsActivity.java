/*
 * Shows the signed-in user's wallet: balances from application.userDetails, a passbook list of
 * transactions, and buttons for referral, withdrawal and redeeming added coins or tickets.
 * onCreate binds the views, draws the cached balances, then fetches the passbook and fresh user
 * details. Every authenticated request restarts the app when Google sign-in is required. A
 * withdrawal posts to the server, then checks the newest passbook entry every five seconds for up
 * to fifty seconds; a new entry is prepended, its coin amounts are added to
 * application.userDetails, and the polling stops. Changes to user details go out as a local
 * "userDetails-changed" broadcast, which this activity also receives while resumed so it redraws
 * from the shared application.userDetails.
 */
package in.bririria.bririria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.bririria.bririria.util.ApiEndpoints;
import in.bririria.bririria.R;
import in.bririria.bririria.BriririaApplication;
import in.bririria.bririria.adapters.UserTransactionAdapter;
import in.bririria.bririria.data.models.NetworkClasses.CoinsWithdrawRequest;
import in.bririria.bririria.data.models.NetworkClasses.CoinsWithdrawResponse;
import in.bririria.bririria.data.models.NetworkClasses.PassbookResponse;
import in.bririria.bririria.data.models.NetworkClasses.PassbookResponse.PassbookEntry;
import in.bririria.bririria.data.models.NetworkClasses.UserDetails;
import in.bririria.bririria.dialogs.CustomDialog;
import in.bririria.bririria.dialogs.WithdrawalAmountDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.BriririaAuthenticatedRequest;
import in.bririria.bririria.util.BriririaAuthenticatedResponse;
import in.bririria.bririria.util.customviews.BorderedLayout;
import in.bririria.bririria.util.customviews.ZInnerToolbar;

import java.util.ArrayList;

public class UserCoinsActivity extends AppCompatActivity
{
    TextView referAndEarnTextView, withdrawCoinsTextView;
    RecyclerView transactionsRecyclerView;
    BriririaApplication application;
    ArrayList<PassbookEntry> transactionArrayList  = new ArrayList<>();
    TextView actualCoinsHeaderTextView, actualCoinsTextView, bonusCoinsHeaderTextView, bonusCoinsTextView, transactionsHeaderTextView, goldCoinsTextView, ticketsTextView;
    LinearLayout goldCoinsLayout;
    RelativeLayout referAndEarnButton, withdrawCoinsButton, ticketLayout;
    TextView coinsInfoTextView;
    UserTransactionAdapter transactionAdapter;
    /**
     * List handed to the adapter in populatePassbook; null until that request succeeds.
     * updatePassbook compares the newest server entry against its first element and prepends new
     * ones to it.
     */
    ArrayList<PassbookEntry> passbookList;
    ZInnerToolbar zInnerToolbar;
    /**
     * Progress dialog shown while a withdrawal request is in flight; showDialog sets it and
     * cancelDialog dismisses and clears it.
     */
    CustomDialog dialog;
    /**
     * Drives the polling after a withdrawal; null until the first withdrawal, and cancelled by
     * onPause, stopPolling, or updatePassbook once it finds a new entry.
     */
    CountDownTimer pollTimer;

    /**
     * Redraws from application.userDetails whenever a "userDetails-changed" local broadcast
     * arrives. It is registered in onResume and unregistered in onPause, so it fires only while
     * the activity is in the foreground, and the activity's own broadcasts reach it too.
     */
    BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateUIElements();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coins);

        // Shared application object holding userDetails, remoteConfig and the authenticated
        // request client used by every request here.
        application = (BriririaApplication) getApplicationContext();
        // restartApp ends the process, so nothing below, which reads application.userDetails,
        // runs without it.
        if(application.userDetails == null)
        {
            Functions.restartApp(UserCoinsActivity.this);
        }

        // Every view must be bound before updateUIElements runs below, since it writes into all of
        // them and null-checks only the toolbar.
        referAndEarnTextView = findViewById(R.id.referAndEarnTextView);
        transactionsRecyclerView = findViewById(R.id.transactionsRecyclerView);
        withdrawCoinsTextView = findViewById(R.id.withdrawCoinsTextView);
        actualCoinsHeaderTextView = findViewById(R.id.actualCoinsHeaderTextView);
        actualCoinsTextView = findViewById(R.id.actualCoinsTextView);
        bonusCoinsHeaderTextView = findViewById(R.id.bonusCoinsHeaderTextView);
        bonusCoinsTextView = findViewById(R.id.bonusCoinsTextView);
        goldCoinsTextView = findViewById(R.id.goldCoinsTextView);
        goldCoinsLayout = findViewById(R.id.goldCoinsLayout);
        withdrawCoinsButton = findViewById(R.id.withdrawCoinsButton);
        referAndEarnButton = findViewById(R.id.referAndEarnButton);
        coinsInfoTextView = findViewById(R.id.coinsInfoTextView);
        transactionsHeaderTextView = findViewById(R.id.transactionsHeaderTextView);
        ticketsTextView = findViewById(R.id.ticketsTextView);
        ticketLayout = findViewById(R.id.ticketLayout);
        BorderedLayout layout = findViewById(R.id.coinsInfoBorderedLayout);

        zInnerToolbar = findViewById(R.id.ztoolbar);
        // The back arrow finishes the activity; the extra text shows the raw total coin count
        // labelled Total, while updateUIElements sets the toolbar sub-text to the rupee string.
        zInnerToolbar.setZInnerToolbar("My Wallet")
                .setBackButton(new ZInnerToolbar.BackButtonCallback()
                {
                    @Override
                    public void onBackButtonClick()
                    {
                        finish();
                    }
                })
                .setExtraText(String.valueOf(application.userDetails.getTotalCoins()), "Total");

        // Vertical list for the passbook; its adapter is attached only once the passbook request
        // succeeds.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        transactionsRecyclerView.setHasFixedSize(true);
        transactionsRecyclerView.setLayoutManager(layoutManager);

        referAndEarnButton.setOnClickListener(referAndEarnListener);
        withdrawCoinsButton.setOnClickListener(withdrawCoinsListener);

        // Draws the cached balances at once, then starts the full passbook fetch and the
        // user-details fetch, which run independently and may finish in either order.
        updateUIElements();
        populatePassbook();
        updateCurrentCoins();

        // The coins info box becomes clickable only when remote config supplies a URL; a failure
        // to open it, such as no app handling the link, is swallowed by the empty catch.
        if(!application.remoteConfig.coinsInfoUrl.isEmpty())
        {
            layout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String url = application.remoteConfig.coinsInfoUrl;
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    catch (Exception e){}
                }
            });
        }
    }

    /**
     * Fetches user details from USER_INFO_URL; on a parsed response with isSuccess it replaces
     * application.userDetails, redraws and notifies listeners. Other request errors, parse
     * exceptions and server-side errors each end in a toast.
     */
    private void updateCurrentCoins()
    {
        application.briririaAuth.
                makeRequest(UserCoinsActivity.this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.USER_INFO_URL, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener()
                {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response)
                    {
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                        {
                            Functions.restartApp(UserCoinsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS)
                        {
                            try
                            {
                                // Gson throws on malformed JSON, and a null body yields a null
                                // object whose isSuccess call throws; both land in the catch below
                                // as the generic toast.
                                UserDetails userDetailsResponse = new Gson().fromJson(response.response, UserDetails.class);
                                if(userDetailsResponse.isSuccess())
                                {
                                    application.userDetails = userDetailsResponse;
                                    updateUIElements();

                                    // The action string must match the filter registered in
                                    // onResume and by any other listener for it.
                                    Intent intent = new Intent("userDetails-changed");
                                    LocalBroadcastManager.getInstance(UserCoinsActivity.this).sendBroadcast(intent);
                                }
                                else
                                {
                                    Toast.makeText(UserCoinsActivity.this, userDetailsResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(UserCoinsActivity.this, "Error loading current money", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(UserCoinsActivity.this, "Error loading current money", Toast.LENGTH_LONG).show();
                        }

                    }
                }).start();
    }

    /**
     * Loads the full passbook from PASSBOOK_URL and builds a new adapter over the returned list on
     * each success, so a repeat call replaces the list rather than appending. Error handling
     * mirrors updateCurrentCoins.
     */
    private void populatePassbook()
    {
        application.briririaAuth.
                makeRequest(UserCoinsActivity.this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.PASSBOOK_URL, null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener()
                {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response)
                    {
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                        {
                            Functions.restartApp(UserCoinsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS)
                        {
                            try
                            {
                                PassbookResponse passbookResponse = new Gson().fromJson(response.response, PassbookResponse.class);
                                if(passbookResponse.isSuccess())
                                {
                                    // From here on passbookList is non-null, which the comparison
                                    // in updatePassbook depends on.
                                    passbookList = passbookResponse.getTransactions();
                                    transactionAdapter = new UserTransactionAdapter(passbookList, UserCoinsActivity.this);
                                    transactionsRecyclerView.setAdapter(transactionAdapter);
                                    transactionAdapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    Toast.makeText(UserCoinsActivity.this, passbookResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(UserCoinsActivity.this, "Error loading passbook", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(UserCoinsActivity.this, "Error loading passbook", Toast.LENGTH_LONG).show();
                        }

                    }
                }).start();
    }

    /**
     * Reads every balance from application.userDetails, so that must be non-null. Amounts go
     * through CoinsToRupeeString, while tickets show as a plain count.
     */
    private void updateUIElements()
    {
        if(zInnerToolbar != null)
            zInnerToolbar.getSubText().setText(Functions.CoinsToRupeeString(application.userDetails.getTotalCoins()));

        actualCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getActualCoins()));
        bonusCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getBonusCoins()));
        // The added-coins and ticket rows appear only for values above zero; INVISIBLE hides them
        // but keeps their space, so the layout does not shift. Both rows open the same redeem
        // dialog, and their listeners are reattached on each redraw.
        if(application.userDetails.getAddedCoins() > 0)
        {
            goldCoinsLayout.setVisibility(LinearLayout.VISIBLE);
            goldCoinsLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onUnlockClick();
                }
            });
            goldCoinsTextView.setText(Functions.CoinsToRupeeString(application.userDetails.getAddedCoins()));
        }
        else
        {
            goldCoinsLayout.setVisibility(LinearLayout.INVISIBLE);
        }

        if(application.userDetails.getTickets() > 0)
        {
            ticketLayout.setVisibility(LinearLayout.VISIBLE);
            ticketLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onUnlockClick();
                }
            });
            ticketsTextView.setText(String.valueOf(application.userDetails.getTickets()));
        }
        else
        {
            ticketLayout.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    /**
     * Opens the referral screen on top of this one.
     */
    View.OnClickListener referAndEarnListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            startActivity(new Intent(UserCoinsActivity.this, UserReferralActivity.class));
        }
    };

    /**
     * Only shows WithdrawalAmountDialog with this activity as its context; no request is sent from
     * here.
     */
    View.OnClickListener withdrawCoinsListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final WithdrawalAmountDialog dialog = new WithdrawalAmountDialog(UserCoinsActivity.this);
            dialog.show();
        }
    };

    /**
     * Two-step confirmation before leaving the app. Redeem dismisses the first dialog and opens a
     * second one warning that the user is leaving Google Play Store, and only its Ok opens the
     * link; Cancel just closes it.
     */
    private void onUnlockClick()
    {
        CustomDialog startDialog = new CustomDialog(this, CustomDialog.SUCCESS_TYPE)
        .setConfirmButton("Redeem", new CustomDialog.Callback()
        {
            @Override
            public void onClick(final CustomDialog dialog)
            {
                dialog.dismiss();

                CustomDialog redirectingDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                        .setContentText("You will be redirected outside of Google Play Store")
                        .setConfirmButton("Ok", new CustomDialog.Callback()
                {
                    @Override
                    public void onClick(CustomDialog dialog)
                    {
                        dialog.dismiss();

                        // The referrer parameters, tagged with the source userCoinsDialog, follow
                        // a '?' after the remote-config gold link; any failure to launch the
                        // viewer is swallowed.
                        String url = application.remoteConfig.briririaGoldLink + "?" + Functions.getReferrerParams("userCoinsDialog");
                        try
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        catch (Exception e){}
                    }
                })
                .setCancelButton("Cancel", new CustomDialog.Callback()
                {
                    @Override
                    public void onClick(CustomDialog dialog)
                    {
                        dialog.dismiss();
                    }
                });
                redirectingDialog.show();
            }
        })
        .setTitle("ADVERTISEMENT")
        .setContentText("Redeem your rewards on Bririria Gold?");
        startDialog.show();
    }

    /**
     * Stops polling and the receiver together. onResume re-registers the receiver but does not
     * restart polling, so an interrupted poll resumes only with the next withdrawal.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if(pollTimer != null) pollTimer.cancel();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        transactionArrayList = new ArrayList<>();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("userDetails-changed"));
    }

    /**
     * Posts a withdrawal of amount to accountNumber. Any running poll stops first, and a
     * non-cancelable progress dialog covers the screen until the response arrives, which dismisses
     * it before anything else.
     */
    public void processWithdrawRequest(final Integer amount, final String accountNumber)
    {
        stopPolling();
        showDialog("Processing");
        application.briririaAuth.makeRequest(UserCoinsActivity.this,
                BriririaAuthenticatedRequest.HTTP_POST,
                ApiEndpoints.WITHDRAW_COINS_URL,
                new CoinsWithdrawRequest(accountNumber, amount))
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener()
                {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response)
                    {
                        cancelDialog();

                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                        {
                            Functions.restartApp(UserCoinsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS)
                        {
                            try
                            {
                                CoinsWithdrawResponse withdrawResponse = new Gson().fromJson(response.response, CoinsWithdrawResponse.class);
                                // Polling starts before isSuccess is checked, so it runs after
                                // both accepted and rejected withdrawals; it is skipped only when
                                // the parse throws first.
                                pollForChanges();
                                if(withdrawResponse.isSuccess())
                                {
                                    // The server's message and error strings are shown exactly as
                                    // they arrive.
                                    CustomDialog successDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.SUCCESS_TYPE)
                                            .setTitleText("Success")
                                            .setContentText(withdrawResponse.getMessage())
                                            .setConfirmButton("Ok", new CustomDialog.Callback()
                                    {
                                        @Override
                                        public void onClick(CustomDialog dialog)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    successDialog.show();
                                }
                                else
                                {
                                    CustomDialog errorDialog = new CustomDialog(UserCoinsActivity.this, CustomDialog.ERROR_TYPE)
                                            .setTitle("Error")
                                            .setContentText(withdrawResponse.getError())
                                            .setConfirmButton("Ok", new CustomDialog.Callback()
                                    {
                                        @Override
                                        public void onClick(CustomDialog dialog)
                                        {
                                            dialog.dismiss();
                                        }
                                    });
                                    errorDialog.show();
                                }
                            }
                            catch (Exception e)
                            {
                                Toast.makeText(UserCoinsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(UserCoinsActivity.this, "Some error occurred", Toast.LENGTH_LONG).show();
                        }
                    }
                }).start();
    }

    /**
     * Does nothing when no poll has been started yet.
     */
    private void stopPolling()
    {
        if(pollTimer != null) pollTimer.cancel();
    }

    /**
     * Dismisses the dialog only if it is showing, then clears the field, so a second call does
     * nothing.
     */
    void cancelDialog() {
        if(dialog !=null){
            if(dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Replaces the dialog field with a new progress dialog; setCancelable(false) stops back
     * presses from closing it, so cancelDialog is the only way it closes.
     */
    void showDialog(String message) {
        dialog = new CustomDialog(this, CustomDialog.PROGRESS_TYPE);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Restarts polling from scratch: the previous timer is cancelled first, so at most one poll
     * runs at a time.
     */
    private void pollForChanges()
    {
        stopPolling();
        // 50000 ms total with a 5000 ms interval: onTick fires about every five seconds, giving
        // roughly ten passbook checks before the empty onFinish.
        pollTimer = new CountDownTimer(50000, 5000)
        {
            @Override
            public void onTick(long l)
            {
                if(l <= 95000)
                    updatePassbook();;
            }

            @Override
            public void onFinish()
            {
            }
        };
        pollTimer.start();
    }

    /**
     * Fetches only the newest passbook entry (offset 0, count 1) and compares its tid with the
     * first shown entry. Sign-in errors restart the app; other failures and non-success responses
     * are ignored, so a missed tick waits for the next one.
     */
    private void updatePassbook()
    {
        application.briririaAuth.
                makeRequest(UserCoinsActivity.this, BriririaAuthenticatedRequest.HTTP_GET, ApiEndpoints.PASSBOOK_URL + "?offset=0&count=1", null)
                .setOnCompleteListener(new BriririaAuthenticatedRequest.OnCompleteListener()
                {
                    @Override
                    public void onComplete(BriririaAuthenticatedResponse response)
                    {
                        if(response.errorCode == BriririaAuthenticatedResponse.ERROR_GOOGLE_SIGN_IN_REQUIRED)
                        {
                            Functions.restartApp(UserCoinsActivity.this);
                        }
                        else if(response.errorCode == BriririaAuthenticatedResponse.SUCCESS)
                        {
                            try
                            {
                                PassbookResponse passbookResponse = new Gson().fromJson(response.response, PassbookResponse.class);
                                if(passbookResponse.isSuccess())
                                {
                                    // An empty transaction list, or a passbookList not yet loaded,
                                    // throws here. The empty catch below swallows it, so that tick
                                    // is simply skipped. An empty passbookList takes any entry as new.
                                    PassbookEntry entry = passbookResponse.getTransactions().get(0);
                                    // Example: the shown list starts with tid A. If the server's
                                    // newest entry is also A, nothing happens; if it is B, B is
                                    // prepended and the balances are updated once, then polling
                                    // stops, so B is not counted again.
                                    if(passbookList.isEmpty() || !entry.getTid().equals(passbookList.get(0).getTid()))
                                    {
                                        // This is new transaction
                                        passbookList.add(0, passbookResponse.getTransactions().get(0));
                                        transactionAdapter.notifyDataSetChanged();

                                        // Update userDetails
                                        application.userDetails.incrementAddedCoins(entry.getAddedCoins());
                                        // With the added-coins increment above, the balances
                                        // change locally by the entry's amounts instead of being
                                        // fetched again, then get redrawn.
                                        application.userDetails.incrementBonusCoins(entry.getBonusCoins());
                                        application.userDetails.incrementActualCoins(entry.getActualCoins());
                                        updateUIElements();

                                        // Broadcast
                                        Intent intent = new Intent("userDetails-changed");
                                        // After broadcasting, the poll is cancelled below;
                                        // pollTimer is non-null there, because only its own ticks
                                        // call this method.
                                        LocalBroadcastManager.getInstance(UserCoinsActivity.this).sendBroadcast(intent);

                                        // Stop polling
                                        pollTimer.cancel();
                                    }
                                }
                            }
                            catch (Exception e) {}
                        }
                    }
                }).start();
    }
}
