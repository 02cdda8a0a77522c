/*
 * Drives MainActivity's Following tab under Robolectric against the in-process backend store,
 * checking the subscribed-channel strip, the paged list of those channels' videos, taps that open
 * channels and videos, the row menu actions, and the empty and signed-out states. Each test signs
 * in (or stays signed out) through BackendTest, starts MainActivity with HomeScreens.startMain,
 * and reaches the fragment through openFollowing. Assertions read both the rendered views, through
 * HomeScreens helpers, and Backend.store(). Every read or write of the store is done inside
 * synchronized on the store object.
 */
package com.app.earneo;

import static com.app.earneo.HomeScreens.list;
import static com.app.earneo.HomeScreens.loaded;
import static com.app.earneo.HomeScreens.noData;
import static com.app.earneo.HomeScreens.row;
import static com.app.earneo.HomeScreens.startMain;
import static com.app.earneo.HomeScreens.titles;
import static com.app.earneo.HomeScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.FollowingFragment;
import com.app.earneo.ui.fragments.channel.ChannelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** The Following tab of MainActivity: the subscribed channels strip and their videos. */
public class FollowingTest extends BackendTest {

    /** The demo user's subscribed channels (2 Maya Travels, 4 Pixel Play): their videos, most watched first. */
    private static final List<String> SUBSCRIBED_VIDEOS = Arrays.asList("Speedrun World Record Attempt",
            "Street Food Tour: Bangkok", "Backpacking the Alps", "Top 10 Indie Games", "Trail Running in the Dolomites");

    /** Opens the Following tab as the user does, once its first answers are in. */
    private static FollowingFragment openFollowing(MainActivity main) {
        // Clicking the tab view, as a user would, is what brings the FollowingFragment in; the
        // idle gives the click and its fragment transaction time to run before the fragment
        // manager is searched.
        main.findViewById(R.id.tab_following).performClick();
        AppRunner.idleFor(50);
        FollowingFragment following = null;
        // If several FollowingFragments were attached, the last one in the manager's list wins;
        // none leaves following null and fails the assertNotNull below.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FollowingFragment) following = (FollowingFragment) f;
        assertNotNull(following);
        // The second idle runs only after the first answers are in, giving the list time to lay
        // out its rows so that view-holder lookups such as strip() find position 0.
        assertTrue(loaded(following));
        AppRunner.idleFor(50);
        return following;
    }

    /** The channel strip at the top of the list. */
    private static RecyclerView strip(Fragment following) {
        // The strip is the list's row at adapter position 0; findViewHolderForAdapterPosition
        // returns null unless that row is currently laid out, so this fails if the list has
        // scrolled away from the top.
        RecyclerView.ViewHolder top = list(following).findViewHolderForAdapterPosition(0);
        assertNotNull("the channel strip is on screen", top);
        // The strip is a nested RecyclerView inside the top row, so its adapter's item count is
        // the number of channels shown.
        return top.itemView.findViewById(R.id.recycler_view);
    }

    /** Opens the row's "..." menu and taps the entry with the given title. */
    private static void menu(View row, String entry) {
        // Robolectric records each shown PopupWindow on the application's shadow, which is where
        // getLatestPopupWindow finds the menu this click opens.
        row.findViewById(R.id.popup).performClick();
        AppRunner.idleFor(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = listView(popup.getContentView());
        // Every entry whose toString equals the label is clicked, with position and id both passed
        // as i; when no entry matches, nothing is clicked and the test only fails at a later
        // assertion.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(entry)) items.performItemClick(null, i, i);
        AppRunner.idleFor(50);
    }

    /**
     * Depth-first search in child order: returns the root itself if it is a ListView, else the
     * first ListView found among its descendants, or null when there is none, in which case menu
     * fails at getAdapter.
     */
    private static ListView listView(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listView(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Eight extra Pixel Play clips bring the subscribed channels to 13 videos, one more page than
     * the first page of 10 holds. Their watchCount falls by 10 per clip (490 for clip 1 down to
     * 420 for clip 8), so the expected order is the five seeded videos, then clips 1 to 8.
     */
    @Test
    public void followingShowsTheSubscribedChannelsAndEachOfTheirVideosOnceAcrossPages() throws Exception {
        List<String> expected = new ArrayList<>(SUBSCRIBED_VIDEOS);
        Store store = Backend.store();
        synchronized (store) {
            for (int i = 1; i <= 8; i++) {
                Store.Video v = new Store.Video();
                // nextId gives each clip an id the store has not used, so the clips never collide
                // with seeded videos.
                v.id = store.nextId();
                v.channelId = 4;
                v.categoryId = 15;
                v.title = "Pixel clip " + i;
                v.watchCount = 500 - 10 * i;
                v.publishedAt = Store.now() - 60L * i;
                store.videos.add(v);
                expected.add(v.title);
            }
        }
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();

        FollowingFragment following = openFollowing(main);

        // Two channels in the strip: the demo user's two subscriptions.
        assertEquals(2, strip(following).getAdapter().getItemCount());
        // The first page is 10 titles: the five seeded videos, then clips 1 to 5.
        assertEquals(expected.subList(0, 10), titles(following));
        assertNotNull("first video on screen", row(following, expected.get(0)));
        assertEquals(View.GONE, noData(following).getVisibility());

        // nearing the end of the list asks for the next page
        RecyclerView list = list(following);
        // Scrolling to the second-to-last row is what makes the list ask for the next page; it
        // should bring the remaining 3 clips, for 13 titles in all.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        assertTrue(AppRunner.idleUntil(() -> titles(following).size() == 13, 10000));
        // The extra idle lets any duplicate append land before the full-list comparison, so
        // repeated videos would make it fail.
        AppRunner.idleFor(200);
        assertEquals(expected, titles(following));

        // the page after that is empty: the list stays as it is
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        AppRunner.idleFor(1000);
        assertEquals(expected, titles(following));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void channelTapOpensTheChannelAndVideoTapOpensTheVideo() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        FollowingFragment following = openFollowing(main);
        // Drains any activity started during startup, so each later getNextStartedActivity returns
        // the one started by the tap under test.
        shadowOf(main).getNextStartedActivity();

        RecyclerView strip = strip(following);
        // Strip position 1 is the second channel, which carries channel id "4".
        strip.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelView.class.getName(), channel.getComponent().getClassName());
        assertEquals("4", channel.getStringExtra("channel_id"));

        // the channel picture on a video row opens that video's channel
        row(following, "Street Food Tour: Bangkok").findViewById(R.id.channelImage).performClick();
        assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("channel_id"));

        row(following, "Speedrun World Record Attempt").findViewById(R.id.thumbnail).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The video id travels as a string extra under "video_tape_id".
        assertEquals("6", video.getStringExtra("video_tape_id"));
    }

    @Test
    public void rowMenuAddsToTheWishListSharesReportsAndOffersPlaylists() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        FollowingFragment following = openFollowing(main);
        // Drains activities started during startup, as in the previous test, so the share chooser
        // is the next one read.
        shadowOf(main).getNextStartedActivity();
        View row = row(following, "Speedrun World Record Attempt");

        menu(row, "Add to Wish List");
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (Backend.store()) {
                // user(1) is the demo account; the wish-list entry appears only once the app's
                // request has reached the backend, hence the polling with a 10-second limit.
                return Backend.store().user(1).wishlist.contains(6);
            }
        }, 10000));
        // The short idle lets the confirmation message show before the visible texts are read.
        AppRunner.idleFor(100);
        assertTrue(AppRunner.visibleTexts(main).contains("Added to Wish List"));

        menu(row, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps the real intent in an ACTION_CHOOSER intent; the shared text is the title, a
        // blank line, then a link containing the video's path.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Speedrun World Record Attempt\n\n") && shared.contains("/video/6"));

        menu(row, "Add to Playlist");
        AppRunner.idleFor(200);
        boolean sheet = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) sheet |= f instanceof ChoosePlaylistBottomSheet;
        assertTrue("the playlist chooser is shown", sheet);
        // The sheet is dismissed and the idle lets that run before the row's menu is opened again
        // for Report.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ChoosePlaylistBottomSheet) ((ChoosePlaylistBottomSheet) f).dismiss();
        AppRunner.idleFor(100);

        menu(row, "Report");
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The first reason in the dialog's list is picked and remembered, so the backend's stored
        // report can be matched on its exact text.
        String reason = reasons.getListView().getAdapter().getItem(0).toString();
        reasons.getListView().performItemClick(null, 0, 0);
        reasons.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Submit
        // Polls for a report that matches this user, this video and the chosen reason all at once,
        // so a report for another video or reason does not pass.
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (Backend.store()) {
                for (Store.SpamReport r : Backend.store().spamReports)
                    if (r.userId == 1 && r.videoId == 6 && r.reason.equals(reason)) return true;
                return false;
            }
        }, 10000));
        AppRunner.idleFor(100);
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Thank you for the report. The videos will not appear the next time you restart the app."));
    }

    @Test
    public void withoutSubscriptionsOrSignInTheEmptyViewShows() throws Exception {
        // This account has no subscriptions, so the list must be hidden and the empty view shown.
        signIn("fresh@earneo.example", "secret123");
        MainActivity main = startMain();
        FollowingFragment following = openFollowing(main);
        assertTrue(AppRunner.idleUntil(() -> noData(following).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, list(following).getVisibility());
        assertTrue(AppRunner.visibleTexts(main).contains("Nothing to show yet"));

        // signed out: no request, a prompt to sign in
        freshInstall();
        MainActivity guest = startMain();
        // openFollowing still asserts loaded, so the signed-out tab must count as loaded even
        // though it asks the backend for nothing.
        FollowingFragment prompt = openFollowing(guest);
        assertTrue(AppRunner.visibleTexts(guest).contains("Need to login to watch following page."));
        assertTrue(titles(prompt).isEmpty());
    }
}
