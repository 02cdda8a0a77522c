/*
 * Robolectric tests that drive the channel page against the in-process backend store. Every test
 * signs in first, then opens the page through open(), which passes the channel id as a string
 * extra and waits for the header to fill. The tests then click section radio buttons, popup menu
 * items and dialog buttons, and check both the views and the store's contents. Every store read or
 * seed is done while holding the store object's monitor. The helpers at the end find each
 * section's list, read adapter rows by view type, locate buttons by label and reach the popup
 * menu's ListView to read or click items.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.adapters.PlaylistAdapter;
import com.app.earneo.adapters.VideoAdapter;
import com.app.earneo.models.Video;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.SinglePlaylistActivity;
import com.app.earneo.ui.fragments.FollowingFragment;
import com.app.earneo.ui.fragments.channel.ChannelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** The channel page (ChannelView with its Home, Videos and Playlists sections), opened as a channel tap opens it. */
public class ChannelViewTest extends BackendTest {

    /**
     * Credentials of the seeded account; the store checks below treat this signed-in user as user
     * id 1.
     */
    private static final String DEMO = "demo@earneo.example";
    private static final String PASSWORD = "secret123";

    // ---- the page and its lists ----

    @Test
    public void pageShowsTheChannelWithItsVideosAndPlaylists() throws Exception {
        signIn(DEMO, PASSWORD);
        // Channel 2 is one the signed-in user already subscribes to, as
        // ownerSeesEditAndDeleteAndOthersSeeSubscribe asserts.
        ChannelView page = open(2);

        assertEquals("Maya Travels", text(page, R.id.channel_name));
        // The subscriber and video counts show as bare numbers, so they are compared as strings.
        assertEquals("2", text(page, R.id.subscriber_count));
        assertEquals("3", text(page, R.id.videos_count));
        assertEquals("Trails, cities and street food.", text(page, R.id.description));

        // Home: the channel's most watched videos, every one shown (none hidden under the ad slot)
        RecyclerView home = list(page, R.id.channel_home);
        // The assertions treat idleUntil's result as whether the condition came true within the
        // given milliseconds; shownTitles counts only video-type rows, so ad or loading rows never
        // reach 3.
        assertTrue(AppRunner.idleUntil(() -> shownTitles(home).size() == 3, 10000));
        assertEquals(Arrays.asList("Street Food Tour: Bangkok", "Backpacking the Alps", "Trail Running in the Dolomites"),
                shownTitles(home));
        // the demo user has "Backpacking the Alps" (video 3) in the wish list
        for (Video v : shownVideos(home)) assertEquals(v.getTitle(), v.getId().equals("3"), v.is_wish());

        // Videos: all of them, newest first
        click(page, R.id.video);
        // Each section view holds its own list with the shared id homeList, so list() searches
        // inside the section rather than the whole activity.
        RecyclerView videos = list(page, R.id.channel_videos);
        assertTrue(AppRunner.idleUntil(() -> shownTitles(videos).size() == 3, 10000));
        assertEquals(Arrays.asList("Street Food Tour: Bangkok", "Backpacking the Alps", "Trail Running in the Dolomites"),
                shownTitles(videos));

        // Playlists: a tap opens that playlist
        click(page, R.id.playlist);
        RecyclerView playlists = list(page, R.id.channel_playlist);
        // The wait is for a bound view holder at position 0, not just adapter data, because the
        // click below needs that row's itemView.
        assertTrue(AppRunner.idleUntil(() -> playlists.findViewHolderForAdapterPosition(0) != null, 10000));
        assertEquals(List.of("Best of Maya Travels"), playlistNames(playlists));
        // The playlist row shows its video count as text, here the playlist's three videos.
        assertTrue(AppRunner.visibleTexts(page).contains("3 Videos"));
        playlists.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records started intents instead of launching them, so the test reads the
        // intent and starts the playlist screen itself.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SinglePlaylistActivity.class.getName(), next.getComponent().getClassName());
        // The playlist id travels as a string extra, not an int.
        assertEquals("3", next.getStringExtra("playlist_id"));
        Activity single = AppRunner.start(next);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(single).contains("Street Food Tour: Bangkok"), 10000));
    }

    @Test
    public void videosPageByPageEachVideoOnce() throws Exception {
        signIn(DEMO, PASSWORD);
        // Seeding holds the same lock the other store reads in these tests take, so requests never
        // see a half-filled list.
        Store store = Backend.store();
        List<String> expected = new ArrayList<>();
        synchronized (store) {
            for (int i = 1; i <= 12; i++) {
                Store.Video v = new Store.Video();
                // Ids come from the store's own counter, so they cannot clash with seeded records.
                v.id = store.nextId();
                v.channelId = 5;
                v.categoryId = 6;
                v.title = "Bench clip " + i;
                v.image = "placeholder.png";
                v.file = "sample.mp4";
                v.duration = "01:00";
                // Clip i is published i minutes ago: clip 1 is the newest and clip 12 the oldest,
                // so newest-first order matches the order expected is filled in.
                v.publishedAt = Store.now() - i * 60;
                store.videos.add(v);
                expected.add(v.title);
            }
        }
        // The channel's one pre-existing video is older than every seeded clip, so it comes last.
        expected.add("Build a Weather Station with a Raspberry Pi");
        // a phone tall enough to show a whole video row under the channel header
        RuntimeEnvironment.setQualifiers("+h1000dp");
        ChannelView page = open(5);
        // 12 seeded clips plus the existing video give 13.
        assertEquals("13", text(page, R.id.videos_count));

        click(page, R.id.video);
        RecyclerView videos = list(page, R.id.channel_videos);
        // The first page holds 10 rows, clips 1 to 10.
        assertTrue(AppRunner.idleUntil(() -> shownTitles(videos).size() == 10, 10000));
        assertEquals(expected.subList(0, 10), shownTitles(videos));

        // scrolling near the end asks for the next page
        scrollNearEnd(videos);
        // Waiting until there are at least 13 rows and no loading row keeps the check from passing
        // while the placeholder row is still in the list. The exact equality on the next line then
        // shows that no page arrived twice; a repeated page would give more than 13 titles.
        assertTrue(AppRunner.idleUntil(() -> shownTitles(videos).size() >= 13 && !hasLoadingRow(videos), 10000));
        assertEquals(expected, shownTitles(videos));
    }

    @Test
    public void playlistsPageByPageEachOnce() throws Exception {
        signIn(DEMO, PASSWORD);
        Store store = Backend.store();
        List<String> expected = new ArrayList<>();
        synchronized (store) {
            for (int i = 1; i <= 12; i++) {
                Store.Playlist p = new Store.Playlist();
                p.id = store.nextId();
                p.userId = 5;
                p.channelId = 5;
                p.title = "Lab list " + i;
                // Each seeded playlist holds one video, id 8.
                p.videos.add(8);
                // All the playlists share one createdAt, so the asserted order is simply the order
                // they were added.
                p.createdAt = Store.now();
                store.playlists.add(p);
                expected.add(p.title);
            }
        }
        ChannelView page = open(5);
        click(page, R.id.playlist);
        RecyclerView playlists = list(page, R.id.channel_playlist);
        // The first page brings 10 playlists, lists 1 to 10.
        assertTrue(AppRunner.idleUntil(() -> playlistNames(playlists).size() == 10, 10000));
        assertEquals(expected.subList(0, 10), playlistNames(playlists));

        scrollNearEnd(playlists);
        // The second page adds the last 2, for 12, and the loading row must be gone before the
        // comparison.
        assertTrue(AppRunner.idleUntil(() -> playlistNames(playlists).size() >= 12 && !hasLoadingRow(playlists), 10000));
        assertEquals(expected, playlistNames(playlists));

        // the page after the last one is empty: from then on, nearing the end asks for nothing more
        scrollNearEnd(playlists);
        // This wait lets the request for the empty third page finish and its loading row
        // disappear.
        assertTrue(AppRunner.idleUntil(() -> !hasLoadingRow(playlists), 10000));
        // The list scrolls to the top and back down near the end, so the scroll listener sees a
        // fresh approach to the end.
        playlists.scrollToPosition(0);
        AppRunner.idleFor(100);
        playlists.scrollToPosition(playlists.getAdapter().getItemCount() - 2);
        // No loading row may appear within 3 seconds, which shows no further page was requested
        // after the empty one.
        assertFalse(AppRunner.idleUntil(() -> hasLoadingRow(playlists), 3000));
        assertEquals(expected, playlistNames(playlists));
    }

    // ---- subscribe ----

    @Test
    public void subscribeAndUnsubscribeChangeTheBackendAndTheCount() throws Exception {
        signIn(DEMO, PASSWORD);
        // Channel 3 starts unsubscribed, with no subscribers.
        ChannelView page = open(3);
        Button subscribe = page.findViewById(R.id.subscribe_button);
        assertEquals("Subscribe", subscribe.getText().toString());
        assertEquals("0", text(page, R.id.subscriber_count));

        subscribe.performClick();
        // The subscribe request completes asynchronously, so the test polls the button label
        // before reading the count.
        assertTrue(AppRunner.idleUntil(() -> subscribe.getText().toString().equals("Subscribed"), 10000));
        assertEquals("1", text(page, R.id.subscriber_count));
        assertTrue(AppRunner.visibleTexts(page).contains("Subscribed to Maya Beats"));
        synchronized (Backend.store()) {
            // User 1's stored subscriptions now start with channel 3.
            assertEquals(Integer.valueOf(3), Backend.store().user(1).subscriptions.get(0));
        }
        // the Following tab now shows the channel's videos
        MainActivity main = HomeScreens.startMain();
        main.findViewById(R.id.tab_following).performClick();
        // The short idle lets the tab click commit the Following fragment before the fragment
        // manager is searched.
        AppRunner.idleFor(50);
        Fragment following = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FollowingFragment) following = f;
        assertNotNull(following);
        // This copy gives the lambdas below an effectively final reference.
        Fragment shown = following;
        assertTrue(HomeScreens.loaded(shown));
        assertTrue(AppRunner.idleUntil(() -> HomeScreens.titles(shown).contains("Lo-fi Beats to Study To"), 10000));

        // unsubscribing asks first
        subscribe.performClick();
        // Unsubscribing shows an AppCompat confirmation dialog; the positive button confirms it.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> subscribe.getText().toString().equals("Subscribe"), 10000));
        assertEquals("0", text(page, R.id.subscriber_count));
        synchronized (Backend.store()) {
            assertFalse(Backend.store().user(1).subscriptions.contains(3));
        }
    }

    // ---- links ----

    @Test
    public void linksOpenWhenSetAndSayNoLinkOtherwise() throws Exception {
        signIn(DEMO, PASSWORD);
        ChannelView page = open(3);
        // The link buttons live in the About section, which must be selected before button() can
        // find them.
        click(page, R.id.about);

        // button() requires exactly one Button with this label in the whole window.
        button(page, "Twitter").performClick();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://twitter.com/mayabeats"), browser.getData());

        button(page, "Facebook").performClick();
        // An unset link shows a message instead of starting a browser.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(page).contains("No Facebook link added"), 5000));
        button(page, "Instagram").performClick();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(page).contains("No Instagram link added"), 5000));
        // getNextStartedActivity takes each intent off the queue, so null here means neither the
        // Facebook nor the Instagram button started anything.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void linksOfAChannelThatDidNotLoadSayNoLink() throws Exception {
        signIn(DEMO, PASSWORD);
        // Channel 999 is not in the store, so the page is built directly; open() would wait for a
        // channel name that never comes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelView.class);
        intent.putExtra("channel_id", "999");
        ChannelView page = Robolectric.buildActivity(ChannelView.class, intent).setup().get();
        click(page, R.id.about);

        button(page, "Facebook").performClick();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(page).contains("No Facebook link added"), 5000));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    // ---- report, block and unblock ----

    @Test
    public void reportingAChannelReachesTheBackend() throws Exception {
        signIn(DEMO, PASSWORD);
        ChannelView page = open(3);
        // The report button opens a popup menu; clickMenuItem picks its Report entry by id.
        page.findViewById(R.id.report_button).performClick();
        clickMenuItem(R.id.report);

        // The reasons list is a framework AlertDialog, so it is read through ShadowAlertDialog
        // rather than ShadowDialog.
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Spam or misleading", reasons.getListView().getAdapter().getItem(0).toString());
        // Position 1 selects the second reason, whose text the stored report must carry.
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Submit"

        assertTrue(AppRunner.idleUntil(() -> reportsBy(1).size() == 1, 10000));
        Store.SpamReport report = reportsBy(1).get(0);
        assertEquals(3, report.channelId);
        assertEquals("Hateful or abusive content", report.reason);

        // The thank-you dialog is an AppCompat one; confirming it finishes the page.
        androidx.appcompat.app.AlertDialog thanks = latestAppCompatDialog(
                "Thank you for the report. The channel will not appear the next time you restart the app.");
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(page::isFinishing, 5000));
    }

    @Test
    public void reportWithoutAReasonSendsNothing() throws Exception {
        signIn(DEMO, PASSWORD);
        ChannelView page = open(3);
        page.findViewById(R.id.report_button).performClick();
        clickMenuItem(R.id.report);
        // Submitting with no reason selected must show a message and store no report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(page).contains("you have to select at least one reason."), 5000));
        assertTrue(reportsBy(1).isEmpty());
    }

    @Test
    public void blockingTheOwnerThenUnblockingRemovesTheReport() throws Exception {
        signIn(DEMO, PASSWORD);
        ChannelView page = open(3);
        page.findViewById(R.id.report_button).performClick();
        // The menu offers blocking while the owner is not yet blocked.
        assertEquals("Block user", menuTitle(R.id.block));
        clickMenuItem(R.id.block);
        // In this dialog "Yes" is the negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Yes"
        assertTrue(AppRunner.idleUntil(() -> reportsBy(1).size() == 1, 10000));
        // Blocking stores a report whose commentatorId is the channel owner's user id, 4.
        assertEquals(4, reportsBy(1).get(0).commentatorId);
        latestAppCompatDialog("Thanks, you reported this users. Our team is looking into it")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(page::isFinishing, 5000));

        // opened again, the page knows the owner is blocked (the blocked commentators list)
        ChannelView again = open(3);
        // The blocked state loads asynchronously, so each poll opens the menu, reads the block
        // item's title and dismisses the popup, so the next poll reads a fresh popup.
        assertTrue(AppRunner.idleUntil(() -> {
            again.findViewById(R.id.report_button).performClick();
            String title = menuTitle(R.id.block);
            dismissPopup();
            return title.equals("Unblock user");
        }, 10000));
        again.findViewById(R.id.report_button).performClick();
        clickMenuItem(R.id.block);
        // Unblocking deletes the report made by blocking.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(again).contains("User successfully Unblock"), 10000));
        assertTrue(reportsBy(1).isEmpty());
    }

    // ---- owner only ----

    @Test
    public void ownerSeesEditAndDeleteAndOthersSeeSubscribe() throws Exception {
        signIn(DEMO, PASSWORD);
        // Channel 1 belongs to the signed-in user, so the page shows owner controls and disables
        // reporting.
        ChannelView own = open(1);
        assertEquals(View.VISIBLE, own.findViewById(R.id.edit).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.subscribe_button).getVisibility());
        assertFalse(own.findViewById(R.id.report_button).isEnabled());

        ChannelView other = open(2);
        assertEquals(View.GONE, other.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.delete).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.subscribe_button).getVisibility());
        // Another user's channel shows the subscribe button in its current state, here already
        // subscribed.
        assertEquals("Subscribed", ((Button) other.findViewById(R.id.subscribe_button)).getText().toString());
        assertTrue(other.findViewById(R.id.report_button).isEnabled());
    }

    @Test
    public void ownerDeletesTheChannel() throws Exception {
        signIn(DEMO, PASSWORD);
        ChannelView page = open(1);
        page.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation naming the channel; the positive button deletes it and
        // closes the page.
        androidx.appcompat.app.AlertDialog confirm = latestAppCompatDialog("Are you sure to delete the Demo Kitchen channel?");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(page::isFinishing, 10000));
        synchronized (Backend.store()) {
            assertNull(Backend.store().channel(1));
        }
        // post is inherited; the channel list endpoint must now return nothing for user 1, whose
        // only channel was this one.
        JSONObject mine = new JSONObject(post("/userApi/mychannel/list", Map.of("id", "1", "token", "demo-session-token")));
        assertEquals(0, mine.getJSONArray("data").length());
    }

    @Test
    public void openedFromAChannelLink() throws Exception {
        signIn(DEMO, PASSWORD);
        // A VIEW intent whose path ends in channel id 4, aimed straight at the page; open() is not
        // used because no channel_id extra is set.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/channel/4"));
        link.setClass(RuntimeEnvironment.getApplication(), ChannelView.class);
        ChannelView page = Robolectric.buildActivity(ChannelView.class, link).setup().get();
        assertTrue(AppRunner.idleUntil(() -> text(page, R.id.channel_name).equals("Pixel Play"), 10000));
    }

    // ---- helpers ----

    static ChannelView open(int channelId) {
        // setup() takes the activity through create, start and resume. A non-empty channel name is
        // the sign that the channel loaded; a channel that never loads fails this assertion after
        // 10 seconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelView.class);
        intent.putExtra("channel_id", String.valueOf(channelId));
        ChannelView page = Robolectric.buildActivity(ChannelView.class, intent).setup().get();
        assertTrue(AppRunner.idleUntil(() -> text(page, R.id.channel_name).length() > 0, 10000));
        return page;
    }

    static String text(Activity activity, int id) {
        // The view with that id must be a TextView, or the cast fails.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int radioId) {
        ((RadioButton) activity.findViewById(radioId)).performClick();
        // The short idle lets the section switch and its list attach before the list is looked up.
        AppRunner.idleFor(50);
    }

    private static RecyclerView list(Activity activity, int sectionId) {
        return activity.findViewById(sectionId).findViewById(R.id.homeList);
    }

    /** The videos the list shows, in order: the rows of the video type. */
    private static List<Video> shownVideos(RecyclerView list) {
        // getVideos() is indexed by adapter position, so this relies on that list lining up row
        // for row with the adapter, ad and loading positions included.
        VideoAdapter adapter = (VideoAdapter) list.getAdapter();
        List<Video> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == VideoAdapter.VIDEOS) shown.add(adapter.getVideos().get(i));
        }
        return shown;
    }

    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (Video v : shownVideos(list)) titles.add(v.getTitle());
        return titles;
    }

    private static List<String> playlistNames(RecyclerView list) {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Only rows of the VIDEOS type count as playlists here, so a loading row is never read
            // as a name.
            if (adapter.getItemViewType(i) == PlaylistAdapter.VIDEOS) names.add(adapter.getVideos().get(i).getName());
        }
        return names;
    }

    private static boolean hasLoadingRow(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A single loading row anywhere means a page request is still in flight.
            if (adapter.getItemViewType(i) == 2) return true; // LOADING in both adapters
        }
        return false;
    }

    /** Scrolls so that the row before the last is the last one fully shown, as a user nearing the end does. */
    private static void scrollNearEnd(RecyclerView list) {
        // With 10 rows this scrolls to position 8; the idle lets the scroll listener run and post
        // its page request.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        AppRunner.idleFor(100);
    }

    private static Button button(Activity activity, String label) {
        List<View> found = new ArrayList<>();
        find(activity.getWindow().getDecorView(), label, found);
        // Exactly one match is required, so an ambiguous or missing label fails instead of
        // clicking the wrong button.
        assertEquals(1, found.size());
        return (Button) found.get(0);
    }

    private static void find(View view, String label, List<View> found) {
        // A depth-first walk that collects every matching Button, including those nested in view
        // groups.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), label, found);
        }
    }

    private static PopupWindow latestPopup() {
        // The application's shadow records the most recently shown PopupWindow; the assertion
        // fails if no popup was ever shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        return popup;
    }

    private static ListView popupList() {
        // The popup's content is either the menu ListView itself or a group whose direct child is
        // that ListView; deeper nesting is not searched.
        View content = latestPopup().getContentView();
        if (content instanceof ListView) return (ListView) content;
        ViewGroup group = (ViewGroup) content;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
        }
        throw new AssertionError("no menu list in the popup");
    }

    /** The title of the popup menu's item with that id, as the menu shows it. */
    private static String menuTitle(int itemId) {
        ListAdapter adapter = popupList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            if (item.getItemId() == itemId) return item.getTitle().toString();
        }
        // An empty title for an absent item makes the block poll compare unequal and try again.
        return "";
    }

    private static void clickMenuItem(int itemId) {
        ListView list = popupList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // The click goes through the ListView, so the menu's own item listener receives
                // the position and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                AppRunner.idleFor(50);
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    private static void dismissPopup() {
        // Dismissing keeps a stale popup from being read on the next poll.
        latestPopup().dismiss();
        AppRunner.idleFor(20);
    }

    static androidx.appcompat.app.AlertDialog latestAppCompatDialog(String message) {
        // The one-element array lets the lambda hand its last found dialog back to the method.
        Dialog[] found = new Dialog[1];
        assertTrue(AppRunner.idleUntil(() -> {
            found[0] = ShadowDialog.getLatestDialog();
            // Only a showing AppCompat dialog whose message text matches exactly is accepted, so
            // an earlier dialog still counted as latest cannot satisfy the wait.
            if (!(found[0] instanceof androidx.appcompat.app.AlertDialog) || !found[0].isShowing()) return false;
            TextView shown = found[0].findViewById(android.R.id.message);
            return shown != null && shown.getText().toString().equals(message);
        }, 10000));
        return (androidx.appcompat.app.AlertDialog) found[0];
    }

    private static List<Store.SpamReport> reportsBy(int userId) {
        synchronized (Backend.store()) {
            List<Store.SpamReport> found = new ArrayList<>();
            // The matching reports are copied into a new list while the lock is held, so callers
            // can read them after it is released.
            for (Store.SpamReport r : Backend.store().spamReports) if (r.userId == userId) found.add(r);
            return found;
        }
    }
}
