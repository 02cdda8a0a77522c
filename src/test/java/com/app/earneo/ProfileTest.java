/*
 * Opens ProfileActivity for several fixture users and checks each of its four pager tabs against
 * values read from, or written to, the shared backend store. openProfile waits until the user's
 * details are saved in PrefHelper and the profile tab is on screen, and openTab selects a tab by
 * its title and lets the pager settle. The fragment() helper picks the live instance of a tab out
 * of the fragment manager. Tests wait with AppRunner.idleUntil, because each tab loads its data
 * after the screen appears. The monetization tests share monetizationWithMayaBeatsChosen, which
 * opens the tab and picks the second channel in its spinner.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkDispatcher;

import com.app.earneo.ui.activities.AddDescription;
import com.app.earneo.ui.activities.ProfileActivity;
import com.app.earneo.ui.fragments.profile.AnalyticsFragment;
import com.app.earneo.ui.fragments.profile.MonetizationFragment;
import com.app.earneo.ui.fragments.profile.ProfileFragment;
import com.app.earneo.ui.fragments.profile.ReferralFragment;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.google.android.material.tabs.TabLayout;
import com.zeeshan.material.multiselectionspinner.MultiSelectionSpinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;

/** ProfileActivity and its tabs (profile with the about editor, referral, monetization, analytics). */
public class ProfileTest extends BackendTest {

    /**
     * Wallet address expected on the profile tab for user 1.
     */
    private static final String DEMO_WALLET = "0x1111111111111111111111111111111111111111";

    /** ProfileActivity as MainActivity's drawer starts it (no extras), once the user's details are stored. */
    private static ProfileActivity openProfile() {
        // setup() runs the activity to resume; the waiting below ensures the screen's details
        // request has been answered before any test reads the tab.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)).setup().get();
        Store store = Backend.store();
        String wallet;
        synchronized (store) {
            wallet = store.userByEmail(PrefHelper.getInstance().getEmail()).walletAddress;
        }
        // The wallet address is used as the sign that details arrived, because sign-in does not
        // store it and ProfileActivity does, once it has them.
        assertTrue(AppRunner.idleUntil(() -> PrefHelper.getInstance().getWalletAddress().equals(wallet)
                && fragment(profile, ProfileFragment.class) != null, 10000));
        return profile;
    }

    /** The tab's fragment that the pager shows now. */
    private static <T extends Fragment> T fragment(ProfileActivity profile, Class<T> type) {
        // The pager can keep fragments that are detached or being removed, so only one that is
        // added, not removing and has a view counts as the tab on screen.
        for (Fragment f : profile.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) return type.cast(f);
        return null;
    }

    private static <T extends Fragment> T openTab(ProfileActivity profile, String title, Class<T> type) {
        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        // There is no break, so when several tabs share a title the last one stays selected; when
        // none matches, fragment() returns null and the isResumed() call below throws a
        // NullPointerException.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        // lets the pager's scroll to the page run its course
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        T shown = fragment(profile, type);
        assertTrue(shown.isResumed());
        return shown;
    }

    private static String text(Fragment fragment, int id) {
        // Assumes the view with that id is a TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** The blocking progress dialog is gone (the screen's requests are answered). */
    private static boolean progressGone() {
        // Relies on Util's static progressDialog field being null whenever no blocking dialog is
        // up.
        return Util.progressDialog == null;
    }

    /** Volley's network dispatcher threads now alive (each request queue starts its own). */
    private static long volleyDispatchers() {
        // Counts every live JVM thread of Volley's NetworkDispatcher class, not just the threads
        // of one queue.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    private static boolean dialogShows(String text) {
        // Only dialogs that are still showing count, so a dialog that was dismissed earlier cannot
        // satisfy the check.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && HomeScreens.withText(dialog.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    @Test
    public void profileTabShowsTheDetailsLoadedFromTheBackend() throws Exception {
        signIn("demo@earneo.example", "secret123");

        ProfileActivity profile = openProfile();

        TabLayout tabs = profile.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList("Profile", "Referral", "Creator monetization", "Analytics"), titles);
        // The pager starts on the first page, the profile tab.
        assertEquals(0, ((ViewPager) profile.findViewById(R.id.pager)).getCurrentItem());
        // stored by ProfileActivity from userDetails (sign-in stores neither the about text nor the wallet)
        assertEquals("Cooking and comedy.", PrefHelper.getInstance().getUserAbout());
        ProfileFragment tab = fragment(profile, ProfileFragment.class);
        // Each field below comes from the user's record in the backend fixture, through the
        // details request.
        assertEquals("Demo User", text(tab, R.id.tv_name));
        assertEquals("demo@earneo.example", text(tab, R.id.tv_email));
        assertEquals("5550100", text(tab, R.id.tv_mobile));
        assertEquals("14-03-1995", text(tab, R.id.tv_dob));
        assertEquals("Cooking and comedy.", text(tab, R.id.tv_about));
        assertEquals(DEMO_WALLET, text(tab, R.id.tv_wallet_address));
    }

    @Test
    public void aboutTextIsEditedInAddDescriptionAndKept() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ProfileActivity profile = openProfile();

        // Tapping the about text starts AddDescription for a result, carrying the current text in
        // the "description" extra.
        fragment(profile, ProfileFragment.class).getView().findViewById(R.id.tv_about).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(AddDescription.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals("Cooking and comedy.", asked.intent.getStringExtra("description"));

        AddDescription editor = (AddDescription) AppRunner.start(asked.intent);
        EditText field = editor.findViewById(R.id.description);
        assertEquals("Cooking and comedy.", field.getText().toString());
        field.setText("Cooking, comedy and long walks.");
        // The counter shows the text's length over its limit: the new text has 31 characters, so
        // it reads 31/5000.
        assertEquals("31/5000", ((TextView) editor.findViewById(R.id.count)).getText().toString());
        HomeScreens.tap(editor.getWindow().getDecorView(), "Back");
        assertTrue(editor.isFinishing());
        // Robolectric does not hand the result back on its own, so it is passed to the profile
        // screen here and the looper runs briefly before the checks.
        shadowOf(profile).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRunner.idleFor(50);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Cooking, comedy and long walks.", PrefHelper.getInstance().getUserAbout());
        assertEquals("Cooking, comedy and long walks.", text(fragment(profile, ProfileFragment.class), R.id.tv_about));
    }

    @Test
    public void analyticsTabShowsTheTotalsOfTheUsersChannels() throws Exception {
        signIn("demo@earneo.example", "secret123");
        Store store = Backend.store();
        // Expected totals come straight from the store: every video on a channel owned by user 1
        // adds 1 to the count, its watch count to views and its likes to likes, and each comment
        // on one of those videos adds 1 to comments.
        int videos = 0, views = 0, likes = 0, comments = 0;
        synchronized (store) {
            List<Integer> ids = new ArrayList<>();
            for (Store.Video v : store.videos) {
                if (store.channel(v.channelId).userId != 1) continue;
                ids.add(v.id);
                videos++;
                views += v.watchCount;
                likes += v.likes;
            }
            for (Store.Comment c : store.comments) if (ids.contains(c.videoId)) comments++;
        }
        // Guards against a fixture in which zero totals would match even a tab that never loaded.
        assertTrue(videos > 0 && views > 0);
        ProfileActivity profile = openProfile();

        AnalyticsFragment tab = openTab(profile, "Analytics", AnalyticsFragment.class);

        // The earnings text is the wait condition; once it shows, the other totals come from the
        // same response.
        assertTrue(AppRunner.idleUntil(() -> text(tab, R.id.tv_total_earnings).equals("250 RNO"), 10000));
        assertEquals(String.valueOf(videos), text(tab, R.id.tv_total_videos));
        assertEquals(String.valueOf(views), text(tab, R.id.tv_total_views));
        assertEquals(String.valueOf(likes), text(tab, R.id.tv_total_likes));
        assertEquals(String.valueOf(comments), text(tab, R.id.tv_total_comments));
    }

    @Test
    public void monetizationSendsTheChosenChannelsAsACreatorRequest() throws Exception {
        signIn("maya@earneo.example", "secret123");
        MonetizationFragment tab = monetizationWithMayaBeatsChosen(openProfile());
        MultiSelectionSpinner channels = tab.getView().findViewById(R.id.channels);
        // Counted before the click so the count after it can show whether the request opened a new
        // request queue.
        long dispatchers = volleyDispatchers();
        tab.getView().findViewById(R.id.btn_req_for_monet).performClick();
        // sent through the app's one request queue: no more dispatcher threads
        assertEquals(dispatchers, volleyDispatchers());

        Store store = Backend.store();
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (store) {
                return store.creatorRequests.size() == 1;
            }
        }, 10000));
        synchronized (store) {
            // User 4 is the signed-in user, and channel 3 is the second channel in the spinner.
            assertEquals(4, store.creatorRequests.get(0).userId);
            assertEquals(Arrays.asList(3), store.creatorRequests.get(0).channels);
        }
        assertTrue(AppRunner.idleUntil(() -> dialogShows("Your monetization request has been submitted successfully."), 10000));
        // the list is loaded again, with nothing chosen
        assertTrue(AppRunner.idleUntil(() -> progressGone() && channels.getText().length() == 0, 10000));
    }

    @Test
    public void monetizationRefusedByTheBackendShowsTheReasonAndNoSuccess() throws Exception {
        signIn("maya@earneo.example", "secret123");
        ProfileActivity profile = openProfile();
        MonetizationFragment tab = monetizationWithMayaBeatsChosen(profile);
        // the chosen channel is deleted before the request is sent
        Store store = Backend.store();
        synchronized (store) {
            // Deleting the channel changes only the store, so the tab still offers it and sends
            // its id.
            store.deleteChannel(store.channel(3));
        }

        tab.getView().findViewById(R.id.btn_req_for_monet).performClick();

        // The backend's refusal reason is shown on the screen, and no success dialog follows.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(profile).contains("Channel not found"), 10000));
        assertTrue(progressGone());
        assertFalse(dialogShows("Your monetization request has been submitted successfully."));
    }

    /** Maya's monetization tab with the second of her channels, Maya Beats, chosen. */
    private static MonetizationFragment monetizationWithMayaBeatsChosen(ProfileActivity profile) {
        MonetizationFragment tab = openTab(profile, "Creator monetization", MonetizationFragment.class);
        MultiSelectionSpinner channels = tab.getView().findViewById(R.id.channels);
        // The hint text changes once the channel list has loaded; clicking before then would open
        // an empty chooser.
        assertTrue(AppRunner.idleUntil(() -> "Please choose the channel".equals(String.valueOf(channels.getHint())), 10000));

        channels.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = choices.getListView().getAdapter();
        assertEquals(Arrays.asList("Maya Travels", "Maya Beats"), Arrays.asList(items.getItem(0).toString(), items.getItem(1).toString()));
        // Position 1 selects the second channel, and the positive button confirms the choice into
        // the spinner's text.
        choices.getListView().performItemClick(null, 1, 1);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Maya Beats", channels.getText().toString());
        return tab;
    }

    @Test
    public void monetizationWithoutChannelsCannotBeRequested() throws Exception {
        signIn("fresh@earneo.example", "secret123");
        ProfileActivity profile = openProfile();

        MonetizationFragment tab = openTab(profile, "Creator monetization", MonetizationFragment.class);

        MultiSelectionSpinner channels = tab.getView().findViewById(R.id.channels);
        // With no channels, the hint says so and both the spinner and the request button are
        // disabled.
        assertTrue(AppRunner.idleUntil(() -> "No channels found".equals(String.valueOf(channels.getHint())), 10000));
        assertFalse(channels.isEnabled());
        assertFalse(tab.getView().findViewById(R.id.btn_req_for_monet).isEnabled());
    }

    @Test
    public void referralTabShowsHistoryAndBalanceAndClaimMovesItIntoTheWallet() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ProfileActivity profile = openProfile();

        ReferralFragment tab = openTab(profile, "Referral", ReferralFragment.class);

        // The waited-for balance, 12.50, matches the single reward in the history.
        assertTrue(AppRunner.idleUntil(() -> text(tab, R.id.total_rewards).equals("12.50 RNO"), 10000));
        assertEquals("Demo User", text(tab, R.id.tv_name));
        List<List<String>> rows = WalletTest.rows(tab.getView().findViewById(R.id.rv_referrals));
        // newest first: the invited friend (2 days ago), then the friend who signed up (10 days ago)
        assertEquals(2, rows.size());
        assertEquals("friend@mail.example", rows.get(0).get(0));
        assertEquals("0.00 RNO", rows.get(0).get(2));
        assertEquals("fresh@earneo.example", rows.get(1).get(0));
        // The date has a two-digit day, a three-letter month with a capital first letter and a
        // four-digit year.
        assertTrue(rows.get(1).get(1).matches("\\d\\d [A-Z][a-z]{2} \\d{4}"));
        assertEquals("12.50 RNO", rows.get(1).get(2));

        // Claiming moves the balance into the wallet: 250 coins plus 12.5 gives 262.5, and the
        // referral balance drops to 0.
        tab.getView().findViewById(R.id.btn_claim_reward).performClick();

        assertTrue(AppRunner.idleUntil(() -> "12.50 RNO moved to your wallet".equals(ShadowToast.getTextOfLatestToast()), 10000));
        Store store = Backend.store();
        synchronized (store) {
            assertEquals(262.5, store.user(1).coins, 0.001);
            assertEquals(0, store.user(1).referralBalance, 0.001);
        }
    }

    @Test
    public void referralTabWithoutReferralsShowsNoRecordAndClaimsNothing() throws Exception {
        signIn("fresh@earneo.example", "secret123");
        ProfileActivity profile = openProfile();

        ReferralFragment tab = openTab(profile, "Referral", ReferralFragment.class);

        View noRecord = tab.getView().findViewById(R.id.tv_no_record);
        // Waits for both the empty-state view and the end of loading, so the list's visibility is
        // read only after the response arrives.
        assertTrue(AppRunner.idleUntil(() -> noRecord.getVisibility() == View.VISIBLE && progressGone(), 10000));
        assertEquals(View.GONE, tab.getView().findViewById(R.id.rv_referrals).getVisibility());
        assertEquals("0.00 RNO", text(tab, R.id.total_rewards));

        // A zero balance produces only a toast saying that no rewards are available.
        tab.getView().findViewById(R.id.btn_claim_reward).performClick();
        assertEquals("No Rewards available", ShadowToast.getTextOfLatestToast());
        assertNotNull(HomeScreens.withText(noRecord, "No referrals yet"));
    }
}
