/*
 * Exercises the wallet screen through Robolectric on a phone-sized screen. Each test signs in a
 * new user, edits that user's record in server.state under its lock, opens the wallet from the
 * home drawer and waits for both the passbook and a reloaded user. Helpers find passbook rows by
 * child index, read the arrow drawable's resource id, and click then idle the main looper so
 * dialogs have shown before the next check. Amounts on screen are coins divided by ten: 50
 * winnings coins show as ₹ 5, 100 bonus coins as ₹ 10 and 120 added coins as ₹ 12.
 */
package in.bririria.bririria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.bririria.bririria.activities.UserCoinsActivity;
import in.bririria.bririria.activities.UserHomeActivity;
import in.bririria.bririria.data.models.NetworkClasses.UserDetails;
import in.bririria.bririria.dialogs.TransactionDetailDialog;
import in.bririria.bririria.dialogs.WithdrawalAmountDialog;
import in.bririria.bririria.util.Functions;
import in.bririria.bririria.util.customviews.BorderedLayout;

import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.State;

/**
 * Issue 6: the wallet from the home screen, its passbook, transaction details and withdrawals. On a
 * phone-sized screen, so that the passbook rows below the balances are laid out.
 */
@Config(qualifiers = "w360dp-h800dp")
public class WalletTest extends StandInTest {

    /** Signs in a new user, lets the stand-in change that user, then opens the wallet from the drawer. */
    private static UserCoinsActivity openWallet(String email, Consumer<State.User> change) {
        // The user must exist before the change can be applied, so sign-in comes first. The
        // wallet, opened afterwards, reloads the user and picks the change up.
        UserHomeActivity home = startSignedIn(email);
        synchronized (server.state) {
            change.accept(server.state.userByEmail(email));
        }
        Intent intent = openFromDrawer(home, "my wallet");
        assertEquals(UserCoinsActivity.class.getName(), intent.getComponent().getClassName());
        BriririaApplication app = (BriririaApplication) home.getApplication();
        // The user object held before the wallet opens is kept, so the wait below can tell when a
        // reload has replaced it.
        UserDetails cached = app.userDetails;
        UserCoinsActivity wallet = Robolectric.buildActivity(UserCoinsActivity.class, intent).setup().get();
        RecyclerView rows = wallet.findViewById(R.id.transactionsRecyclerView);
        // Both loads done: the passbook rows laid out, and the user reloaded from the stand-in.
        waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getItemCount()
                && app.userDetails != cached);
        return wallet;
    }

    private static View row(Activity wallet, int position) {
        // Child index equals passbook position only while every row is on screen. That holds here
        // because the screen is tall enough for the few entries these tests create.
        return ((RecyclerView) wallet.findViewById(R.id.transactionsRecyclerView)).getChildAt(position);
    }

    private static int arrow(View row) {
        // Robolectric records which drawable resource the image was loaded from, so the test can
        // tell the up arrow from the down arrow.
        return shadowOf(((ImageView) row.findViewById(R.id.arrow)).getDrawable()).getCreatedFromResId();
    }

    private static void click(View view) {
        view.performClick();
        // Dialogs and other work posted by the click run only when the main looper is idled.
        // Without this, getLatestDialog could return the previous dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the withdrawal dialog and taps Withdraw with that number and amount. */
    private static Dialog withdraw(UserCoinsActivity wallet, String number, String amount) {
        click(wallet.findViewById(R.id.withdrawCoinsButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WithdrawalAmountDialog);
        // A null number leaves the field as the dialog filled it, which is the account's own
        // number.
        if (number != null) ((EditText) dialog.findViewById(R.id.numberEditText)).setText(number);
        ((EditText) dialog.findViewById(R.id.amountEditText)).setText(amount);
        click(dialog.findViewById(R.id.okButton));
        return dialog;
    }

    @Test
    public void walletShowsBalancesAndPassbook() {
        UserCoinsActivity wallet = openWallet("wallet-passbook@example.com", user -> { });
        // The toolbar shows the total: ₹ 5 of winnings plus ₹ 10 of bonus. Gold coins and tickets
        // stay hidden while both are zero.
        assertEquals("₹ 15", text(wallet, R.id.zToolbarSubTextView));
        assertEquals("₹ 5", text(wallet, R.id.actualCoinsTextView));
        assertEquals("₹ 10", text(wallet, R.id.bonusCoinsTextView));
        assertEquals(View.INVISIBLE, wallet.findViewById(R.id.goldCoinsLayout).getVisibility());
        assertEquals(View.INVISIBLE, wallet.findViewById(R.id.ticketLayout).getVisibility());

        State.PassbookEntry newest;
        synchronized (server.state) {
            newest = server.state.userByEmail("wallet-passbook@example.com").passbook.get(0);
        }
        assertEquals(2, ((RecyclerView) wallet.findViewById(R.id.transactionsRecyclerView)).getChildCount());
        assertEquals("Sign up reward", text(row(wallet, 0), R.id.messageTextView));
        assertEquals(Functions.getDateString(newest.timestamp), text(row(wallet, 0), R.id.timeTextView));
        assertEquals("₹ 5", text(row(wallet, 0), R.id.amountTextView));
        // Incoming entries show the up arrow, and withdrawals show the down arrow.
        assertEquals(R.drawable.my_wallet_up_arrow_1, arrow(row(wallet, 0)));
        assertEquals("Sign up bonus", text(row(wallet, 1), R.id.messageTextView));
        assertEquals("₹ 10", text(row(wallet, 1), R.id.amountTextView));
        // The row's card takes its border colour from the layout's app:borderColor.
        assertEquals(wallet.getResources().getColor(R.color.gray), ((BorderedLayout) row(wallet, 1)).getmBorderColor());

        // Withdrawing needs a phone number on the account, which a new user lacks: a finger's tap on
        // the greyed button, even with a number and an amount typed, asks for nothing.
        click(wallet.findViewById(R.id.withdrawCoinsButton));
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("Please add a paytm number to your account", dialogText(form, R.id.kycTextView));
        ((EditText) form.findViewById(R.id.numberEditText)).setText("9812345001");
        ((EditText) form.findViewById(R.id.amountEditText)).setText("3");
        View ok = form.findViewById(R.id.okButton);
        // Real touch events are used because performClick calls the listener even on a disabled
        // view, while a dispatched tap goes through the enabled check. The same dialog is still
        // the latest, so nothing was submitted.
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ok.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(form, ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingARowShowsItsDetails() {
        // A ticket entry is put at the head of the passbook and the user's tickets are raised to
        // match. The ₹ 5 sign-up reward moves to row 1.
        UserCoinsActivity wallet = openWallet("wallet-details@example.com", user -> {
            State.PassbookEntry tickets = new State.PassbookEntry();
            tickets.tid = "TW-details";
            tickets.message = "Tickets won";
            tickets.tickets = 2;
            tickets.timestamp = System.currentTimeMillis();
            user.tickets += 2;
            user.passbook.add(0, tickets);
        });
        // Ticket amounts show as a bare count with no ₹ sign.
        assertEquals("2", text(row(wallet, 0), R.id.amountTextView));
        assertEquals(R.drawable.my_wallet_up_arrow_1, arrow(row(wallet, 0)));

        click(row(wallet, 1));
        Dialog money = ShadowDialog.getLatestDialog();
        assertTrue(money instanceof TransactionDetailDialog);
        assertEquals(View.VISIBLE, money.findViewById(R.id.moneyLayout).getVisibility());
        assertEquals(View.GONE, money.findViewById(R.id.ticketLayout).getVisibility());
        // A money entry's details split it across the gold, winnings and bonus columns. The
        // sign-up reward is all winnings, so gold and bonus show ₹ 0.
        assertEquals("₹ 0", dialogText(money, R.id.goldMoneyTextView));
        assertEquals("₹ 5", dialogText(money, R.id.winningsTextView));
        assertEquals("₹ 0", dialogText(money, R.id.bonusMoneyTextView));
        click(money.findViewById(R.id.cancelButton));
        assertFalse(money.isShowing());

        click(row(wallet, 0));
        Dialog tickets = ShadowDialog.getLatestDialog();
        // For a ticket entry the layouts swap: the ticket count shows and the money columns hide.
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.ticketLayout).getVisibility());
        assertEquals(View.GONE, tickets.findViewById(R.id.moneyLayout).getVisibility());
        assertEquals("2", dialogText(tickets, R.id.ticketsTextView));
    }

    @Test
    public void withdrawToThePhoneNumberAndSeeItInThePassbook() {
        UserCoinsActivity wallet = openWallet("wallet-withdraw@example.com", user -> user.phone = "+919812345002");
        click(wallet.findViewById(R.id.withdrawCoinsButton));
        Dialog form = ShadowDialog.getLatestDialog();
        // The form fills in the account's number without its leading "+91" and shows the ₹ 5 of
        // winnings that can be withdrawn.
        assertEquals("9812345002", dialogText(form, R.id.numberEditText));
        assertEquals("₹ 5", dialogText(form, R.id.totalBalanceAmountText));
        form.dismiss();

        // ₹ 6 is more than the ₹ 5 balance. The form marks the amount invalid with its range text
        // instead of going on.
        Dialog tooMuch = withdraw(wallet, null, "6");
        assertEquals(View.VISIBLE, tooMuch.findViewById(R.id.invalidAmountTextView).getVisibility());
        assertEquals("*Min-1, Max-1000", dialogText(tooMuch, R.id.invalidAmountTextView));
        tooMuch.dismiss();

        withdraw(wallet, null, "3");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Confirm?", dialogText(confirm, R.id.dailog_title));
        // A valid amount leads to a confirmation that names the full number, prefix included.
        assertEquals("You are about to withdraw ₹ 3 to +919812345002", dialogText(confirm, R.id.dailog_message));
        click(confirm.findViewById(R.id.dialog_btn_pos));
        waitUntil(() -> "Success".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.dailog_title)));
        assertEquals("Rs 3 will be sent to your Paytm number +919812345002",
                dialogText(ShadowDialog.getLatestDialog(), R.id.dailog_message));

        // The passbook polling finds the withdrawal, puts it first and lowers the balance.
        waitUntil(() -> "₹ 2".equals(text(wallet, R.id.actualCoinsTextView))
                && ((RecyclerView) wallet.findViewById(R.id.transactionsRecyclerView)).getChildCount() == 3);
        String tid;
        synchronized (server.state) {
            State.User user = server.state.userByEmail("wallet-withdraw@example.com");
            // Withdrawing ₹ 3 takes 30 coins, so winnings fall from 50 to 20, shown as ₹ 2. The
            // total falls from ₹ 15 to ₹ 12.
            assertEquals(20, user.actualCoins);
            tid = user.passbook.get(0).tid;
        }
        // The row's message carries the server's transaction id, taken from the newest entry.
        assertEquals("Withdrawal of Rs 3 to Paytm +919812345002.\nTransaction Id: " + tid,
                text(row(wallet, 0), R.id.messageTextView));
        assertEquals("₹ 3", text(row(wallet, 0), R.id.amountTextView));
        assertEquals(R.drawable.my_wallet_down_arrow_1, arrow(row(wallet, 0)));
        assertEquals("₹ 12", text(wallet, R.id.zToolbarSubTextView));
    }

    @Test
    public void withdrawalRefusals() {
        UserCoinsActivity wallet = openWallet("wallet-refused@example.com", user -> {
            user.phone = "+919812345003";
            // 15000 coins is ₹ 1500, so ₹ 1001 fails only the form's ₹ 1000 limit, not the
            // balance.
            user.actualCoins = 15000;
        });
        Dialog dialog = withdraw(wallet, "5812345678", "10");
        // Only the number is marked invalid, and the amount of ₹ 10 is fine.
        assertEquals("*Enter a valid phone number", dialogText(dialog, R.id.invalidNumberTextView));
        dialog.dismiss();
        for (String amount : new String[] {"0", "1001"}) {
            dialog = withdraw(wallet, null, amount);
            assertEquals(View.GONE, dialog.findViewById(R.id.invalidNumberTextView).getVisibility());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalidAmountTextView).getVisibility());
            // Amounts of 0 and 1001 fall outside the range. The form stays the latest dialog, so
            // no confirmation opened.
            assertTrue(ShadowDialog.getLatestDialog() instanceof WithdrawalAmountDialog);
            dialog.dismiss();
        }

        // The stand-in refuses what the winnings no longer cover.
        withdraw(wallet, null, "1000");
        synchronized (server.state) {
            // The balance is cut to 500 coins (₹ 50) after the form was accepted but before the
            // confirmation is tapped. The server, not the form, has to refuse the ₹ 1000.
            server.state.userByEmail("wallet-refused@example.com").actualCoins = 500;
        }
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_pos));
        waitUntil(() -> "Error".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.dailog_title)));
        assertEquals("You don't have enough winnings to withdraw this amount",
                dialogText(ShadowDialog.getLatestDialog(), R.id.dailog_message));
        synchronized (server.state) {
            // The refused withdrawal leaves the 500 coins untouched.
            assertEquals(500, server.state.userByEmail("wallet-refused@example.com").actualCoins);
        }
    }

    @Test
    public void goldAndTicketsRowsOpenTheGoldApp() {
        UserCoinsActivity wallet = openWallet("wallet-gold@example.com", user -> {
            user.addedCoins = 120;
            user.tickets = 2;
        });
        // The gold layout shows only after the wallet's reload sees the added coins.
        waitUntil(() -> wallet.findViewById(R.id.goldCoinsLayout).getVisibility() == View.VISIBLE);
        assertEquals("₹ 12", text(wallet, R.id.goldCoinsTextView));
        assertEquals("2", text(wallet, R.id.ticketsTextView));
        // The total adds gold: ₹ 5 + ₹ 10 + ₹ 12 = ₹ 27.
        assertEquals("₹ 27", text(wallet, R.id.zToolbarSubTextView));

        click(wallet.findViewById(R.id.goldCoinsLayout));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertEquals("ADVERTISEMENT", dialogText(ad, R.id.dailog_title));
        assertEquals("Redeem your rewards on Bririria Gold?", dialogText(ad, R.id.dailog_message));
        click(ad.findViewById(R.id.dialog_btn_pos));
        Dialog redirect = ShadowDialog.getLatestDialog();
        assertEquals("You will be redirected outside of Google Play Store", dialogText(redirect, R.id.dailog_message));
        click(redirect.findViewById(R.id.dialog_btn_pos));
        Intent gold = shadowOf(wallet).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gold.getAction());
        // The tags parameter names the wallet dialog as the source, unlike the tournament screen's
        // tag.
        assertEquals("https://quizapp.example/gold?~channel=Bririria&~feature=&~campaign=BriririaToBriririaGold&tags=userCoinsDialog",
                gold.getDataString());

        // The tickets layout raises the same advertisement as the gold layout.
        click(wallet.findViewById(R.id.ticketLayout));
        assertEquals("ADVERTISEMENT", dialogText(ShadowDialog.getLatestDialog(), R.id.dailog_title));
    }
}
