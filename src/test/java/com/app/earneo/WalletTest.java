/*
 * Drives the wallet tab and the withdrawal screen end to end against the backend that BackendTest
 * sets up. Each test signs in, then openWallet opens MainActivity, switches it to the wallet tab
 * and waits for the load to finish. openWithdraw follows the withdraw button to RNOWithdraw,
 * clickWithdraw submits an address, and dialogWith waits for the alert that answers it. Assertions
 * then compare the screens with the backend's Store, whose fields are read only under its monitor.
 * openWallet stores mainController, which later steps reuse to reach the drawer or to pause and
 * resume MainActivity, so it must run first in those tests.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.RNOWithdraw;
import com.app.earneo.ui.fragments.RNOWallet;
import com.app.earneo.utils.PrefHelper;
import com.google.android.material.navigation.NavigationView;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** The RNO wallet tab of MainActivity and the withdrawal screen (RNOWithdraw). */
public class WalletTest extends BackendTest {

    /**
     * A 42-character address: "0x" then forty characters. One test drops the first character to
     * get a 41-character address that must be refused.
     */
    private static final String ADDRESS = "0x2222222222222222222222222222222222222222";

    /**
     * Only openWallet sets this, and JUnit makes a new instance for each test, so a test that
     * never calls openWallet finds it null.
     */
    private ActivityController<MainActivity> mainController;

    /** MainActivity as SignIn starts it, switched to its wallet tab by the user, once the wallet is loaded. */
    private RNOWallet openWallet(String balance) {
        // setup() runs create, start, resume and visible, so the bottom navigation exists and can
        // take the click below.
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = mainController.get();
        AppRunner.idleFor(100);
        main.findViewById(R.id.bottom_navigation).findViewById(R.id.tab_wallet).performClick();
        AppRunner.idleFor(50);
        // The test relies on the wallet fragment being tagged with the tab id as a string; any
        // other tag gives null here, and the wait below then fails.
        RNOWallet wallet = (RNOWallet) main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_wallet));
        // Waits, bounded by 10000 in AppRunner's units, for both the expected balance and the end
        // of the swipe refresh, so callers read a finished load and not a stale one; a timeout
        // fails the test here.
        assertTrue(AppRunner.idleUntil(() -> text(wallet, R.id.rno_value).equals(balance)
                && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) wallet.getView().findViewById(R.id.swipe)).isRefreshing(), 10000));
        return wallet;
    }

    private static String text(RNOWallet wallet, int id) {
        return ((TextView) wallet.getView().findViewById(id)).getText().toString();
    }

    private static List<List<String>> history(RNOWallet wallet) {
        return rows(wallet.getView().findViewById(R.id.historyList));
    }

    /** The texts of each row the list's adapter holds, as its views show them. */
    static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            collect(holder.itemView, texts);
            rows.add(texts);
        }
        return rows;
    }

    /**
     * Depth-first walk that keeps texts in layout order; a view that is not VISIBLE is skipped
     * with its whole subtree, and any TextView subclass, such as a Button, adds its text. A
     * history row must give at least four texts, since the tests read indexes 2 and 3 as amount
     * and status.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** RNOWithdraw as the wallet's withdraw button starts it. */
    private static RNOWithdraw openWithdraw(RNOWallet wallet) {
        Button withdraw = wallet.getView().findViewById(R.id.rno_button);
        // A balance under the withdrawal minimum keeps this button disabled, so the check fails
        // early with a clear cause.
        assertTrue(withdraw.isEnabled());
        withdraw.performClick();
        // Robolectric only records the intent passed to startActivityForResult, so it is taken
        // from the shadow and launched by hand, carrying exactly the extras the wallet set.
        ShadowActivity.IntentForResult asked = shadowOf(wallet.requireActivity()).getNextStartedActivityForResult();
        assertEquals(RNOWithdraw.class.getName(), asked.intent.getComponent().getClassName());
        return (RNOWithdraw) AppRunner.start(asked.intent);
    }

    private static void clickWithdraw(RNOWithdraw screen, String address) {
        ((EditText) screen.findViewById(R.id.rno_address)).setText(address);
        HomeScreens.tap(screen.findViewById(R.id.rootLayout), "Withdraw");
    }

    /** The alert dialog now showing the message, waited for (bounded). */
    private static AlertDialog dialogWith(String message) {
        // One-element array because the lambda can capture only an effectively final variable.
        // Each poll rescans every shown dialog and keeps the last one still showing that contains
        // the text, so a dismissed dialog with the same text is never returned.
        AlertDialog[] found = new AlertDialog[1];
        AppRunner.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && HomeScreens.withText(d.getWindow().getDecorView(), message) != null)
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        }, 10000);
        // The wait's own result is not checked; this assertion fails instead, and its message
        // names the text that never appeared.
        assertNotNull("no dialog \"" + message + "\"", found[0]);
        return found[0];
    }

    private static int withdrawals(Store store) {
        // Read under the store's monitor, as every Store read in these tests is.
        synchronized (store) {
            return store.withdrawals.size();
        }
    }

    @Test
    public void walletTabShowsBalanceAndHistoryOpensWithdrawAndLogoutForgetsThem() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // Marker value: it stays 7 when no ad is available and drops to 0 when one plays.
        AppController.getInstance().watchingCount = 7;

        RNOWallet wallet = openWallet("250.00 RNO");

        assertEquals("Demo User", text(wallet, R.id.user_name));
        // 250 RNO shows as "$ 12.5", with one decimal, while the RNO balance has two.
        assertEquals("$ 12.5", text(wallet, R.id.rno_usd));
        List<List<String>> history = history(wallet);
        assertEquals(1, history.size());
        // the seed's finished withdrawal of 300 RNO, 20 days ago
        assertTrue(history.get(0).get(0).matches("\\d\\d [A-Z][a-z]{2} \\d{4}"));
        assertEquals(Arrays.asList("300.0\nRNO", "Viewed"), history.get(0).subList(2, 4));
        assertEquals("Withdraw", text(wallet, R.id.rno_button));
        // no ad is available, so none played
        assertEquals(7, AppController.getInstance().watchingCount);

        RNOWithdraw withdraw = openWithdraw(wallet);
        assertEquals("250.00 RNO", ((TextView) withdraw.findViewById(R.id.rno_points)).getText().toString());

        // logged out from the drawer, then another account signs in on the same device
        NavigationView drawer = mainController.get().findViewById(R.id.nav_view);
        // The menu action is run directly instead of tapping the drawer. The next sign-in must not
        // inherit the previous account's wallet values in PrefHelper.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        signIn("maya@earneo.example", "secret123");
        PrefHelper prefs = PrefHelper.getInstance();
        assertEquals("", prefs.getCoins());
        assertEquals("0", prefs.getCoinsUsd());
        assertEquals("", prefs.getWalletAddress());
    }

    @Test
    public void walletTabPlaysTheInterstitialWhenAnAdIsAvailable() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // With an ad reported available, opening the wallet resets watchingCount from 7 to 0.
        Vungle.setAdAvailableForTest(true);
        AppController.getInstance().watchingCount = 7;

        openWallet("250.00 RNO");

        assertEquals(0, AppController.getInstance().watchingCount);
    }

    @Test
    public void emptyWalletShowsNoHistoryAndKeepsWithdrawOff() throws Exception {
        signIn("fresh@earneo.example", "secret123");

        RNOWallet wallet = openWallet("0.00 RNO");

        assertEquals("$ 0.0", text(wallet, R.id.rno_usd));
        assertEquals(0, history(wallet).size());
        // With a zero balance the button shows the 200 RNO minimum instead of "Withdraw".
        assertEquals("Withdrawal minimum 200 RNO", text(wallet, R.id.rno_button));
        assertFalse(wallet.getView().findViewById(R.id.rno_button).isEnabled());
    }

    @Test
    public void withdrawalIsRecordedPendingAndTheWalletShowsIt() throws Exception {
        signIn("demo@earneo.example", "secret123");
        RNOWallet wallet = openWallet("250.00 RNO");
        RNOWithdraw withdraw = openWithdraw(wallet);
        Store store = Backend.store();

        clickWithdraw(withdraw, ADDRESS);

        // The success dialog shows that the request finished, so only after it is the Store
        // checked.
        AlertDialog done = dialogWith("Withdrawal under process, please check your email to confirm.");
        synchronized (store) {
            Store.Withdrawal w = store.withdrawals.get(store.withdrawals.size() - 1);
            // The seed already held one finished withdrawal, so the new one is second and last.
            assertEquals(2, store.withdrawals.size());
            assertEquals(1, w.userId);
            assertEquals("pending", w.status);
            // The whole balance of 250 is withdrawn, leaving the user with 0 coins.
            assertEquals(250, w.amount, 0.001);
            assertEquals(ADDRESS, w.address);
            assertEquals("demo@earneo.example", w.email);
            assertEquals(0, store.user(1).coins, 0.001);
        }
        // Confirming closes RNOWithdraw with RESULT_OK for the wallet.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleFor(50);
        assertTrue(withdraw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());

        // back on the wallet tab
        mainController.pause().resume();
        assertTrue(AppRunner.idleUntil(() -> text(wallet, R.id.rno_button).equals("Withdrawal pending") && history(wallet).size() == 2, 10000));
        assertEquals("0.00 RNO", text(wallet, R.id.rno_value));
        assertFalse(wallet.getView().findViewById(R.id.rno_button).isEnabled());
        // newest first
        assertEquals(Arrays.asList("250.0\nRNO", "Waiting"), history(wallet).get(0).subList(2, 4));
    }

    @Test
    public void withdrawNeedsAReceivingAddressOf42Characters() throws Exception {
        signIn("demo@earneo.example", "secret123");
        RNOWithdraw withdraw = openWithdraw(openWallet("250.00 RNO"));
        Store store = Backend.store();

        clickWithdraw(withdraw, "");
        // Checked right after the tap with no wait, unlike the 41-character case below.
        assertTrue(AppRunner.visibleTexts(withdraw).contains("Please fill the 'Receiving address' field with correct BNB address!"));
        clickWithdraw(withdraw, ADDRESS.substring(1));
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(withdraw).contains("Please add the valid RNO Address"), 5000));

        // Extra idle time lets any stray request land before the test checks that only the seeded
        // withdrawal exists and that the screen stays open.
        AppRunner.idleFor(200);
        assertEquals(1, withdrawals(store));
        assertFalse(withdraw.isFinishing());
    }

    @Test
    public void refusedWithdrawalShowsTheBackendsMessage() throws Exception {
        signIn("maya@earneo.example", "secret123");
        // Maya has 40 coins: the wallet keeps its button off, so she reaches the screen as it is opened
        RNOWithdraw withdraw = (RNOWithdraw) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), RNOWithdraw.class));
        Store store = Backend.store();

        clickWithdraw(withdraw, ADDRESS);

        AlertDialog refused = dialogWith("The minimum withdrawal is 200.00 RNO");
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleFor(50);
        // Dismissing a refusal leaves the screen open for another try.
        assertFalse(withdraw.isFinishing());
        assertEquals(1, withdrawals(store));
        synchronized (store) {
            // User 4's 40 coins are untouched by the refused request.
            assertEquals(40, store.user(4).coins, 0.001);
        }
    }
}
