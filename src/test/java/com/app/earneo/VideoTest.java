/*
 * Tests VideoActivity against the backend's Store: open() starts the screen with the extras the
 * list adapters use, helpers poll through AppRunner until the asynchronous answers reach the
 * views, and asserts then check both the screen and the Store. Expected titles come from the Store
 * or from the same backend endpoints the screen calls, so the checks follow the seed data. Every
 * read or change of the Store here happens inside synchronized(store()). Other screens (history,
 * tag videos, single playlist, the playlist bottom sheet) are driven from the video screen and
 * then checked the same way. Playback is simulated by calling the VideoView shadow's completion
 * listener directly.
 */
package com.app.earneo;

import static com.app.earneo.HomeScreens.find;
import static com.app.earneo.HomeScreens.withText;
import static com.app.earneo.SavedListScreens.popupEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.ui.activities.HistoryActivity;
import com.app.earneo.ui.activities.PlayListActivity;
import com.app.earneo.ui.activities.ProfileActivity;
import com.app.earneo.ui.activities.SinglePlaylistActivity;
import com.app.earneo.ui.activities.TagVideosActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.channel.ChannelView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** The video screen (watch, comments, suggestions, tags, wish list / share / report, playlists). */
public class VideoTest extends BackendTest {

    /**
     * The file URL the screen is expected to hand to the VideoView; videos 1, 2, 4 and 8 are all
     * checked against it.
     */
    private static final String VIDEO_URL = "https://storage.app.example/uploads/sample.mp4";

    /** VideoActivity as the list adapters start it: the video id and its (maybe empty) subtitle. */
    private static VideoActivity open(String videoId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("video_tape_id", videoId);
        intent.putExtra("subtitle", "");
        // setup() runs create, start and resume, so the video's request is already sent when this
        // returns; callers still wait for the answer.
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean showsTitle(Activity activity, String title) {
        // The title arrives with an asynchronous backend answer, so this polls for up to 10
        // seconds instead of reading once.
        return AppRunner.idleUntil(() -> text(activity, R.id.title).equals(title), 10000);
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /** The texts of the view with the given id in each row on screen. */
    private static List<String> rowTexts(RecyclerView list, int id) {
        // Only rows laid out as children are read, so rows scrolled off screen are missing; rows
        // without the id are skipped.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            // Returns the first row on screen whose view with the id shows the text; callers that
            // chain a call on the result fail with an exception when it is null.
            if (t != null && t.getText().toString().equals(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static String videoPath(VideoActivity activity) {
        // The Robolectric shadow records the path given to setVideoPath, and gives null when none
        // was set.
        return shadowOf((VideoView) activity.findViewById(R.id.videoView)).getVideoPath();
    }

    private static Store store() {
        return Backend.store();
    }

    private static String title(int videoId) {
        // The lookup holds the Store's lock like every other Store access in these tests.
        synchronized (store()) {
            return store().video(videoId).title;
        }
    }

    /** The titles of the backend's suggestions for a video, as the screen asks for them. */
    private static List<String> suggestionTitles(String videoId, int take) throws Exception {
        // Uses the same endpoint and parameters the screen sends, with skip 0, so take 5 gives the
        // first page and take 20 gives all nine for video 1.
        JSONArray data = new JSONObject(post("/userApi/videos/suggestions",
                Map.of("video_tape_id", videoId, "skip", "0", "take", String.valueOf(take)))).getJSONArray("data");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) titles.add(data.getJSONObject(i).getString("title"));
        return titles;
    }

    /** Taps the entry with the given title in the popup menu that is showing. */
    private static void popupEntry(String entry) {
        // The short idle lets the popup show first; getLatestPopupWindow then returns the most
        // recently shown one.
        AppRunner.idleFor(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        boolean found = false;
        // Every entry with the title is tapped, not just the first; the assert only needs at least
        // one.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(entry)) {
                items.performItemClick(null, i, i);
                found = true;
            }
        }
        assertTrue("menu entry " + entry, found);
        AppRunner.idleFor(50);
    }

    /** Picks the reason at the index in the report dialog that is showing, and submits it. */
    private static String report(int index) {
        // Waits up to 5 seconds for an alert dialog that is both created and showing.
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The label is read before tapping so the returned text is the exact reason the backend
        // must store.
        String reason = reasons.getListView().getAdapter().getItem(index).toString();
        reasons.getListView().performItemClick(null, index, index);
        // In this dialog the negative button is the one that sends the chosen reason.
        reasons.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return reason;
    }

    private static boolean dialogSays(String message) {
        // Looks through the latest dialog's whole view tree for a view with the message text.
        return AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null, 5000);
    }

    // ---- watch ----

    @Test
    public void watchShowsTheVideoPlaysTheBackendsFileAndCountsTheView() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // Only watchedBefore is set here; viewsBefore gets its value under the Store's lock just
        // below.
        int viewsBefore, watchedBefore = AppController.getInstance().watchingCount;
        String published;
        synchronized (store()) {
            viewsBefore = store().video(2).watchCount;
            // Store.time formats the publish time the way the date line is expected to show it.
            published = Store.time(store().video(2).publishedAt);
        }

        VideoActivity video = open("2");

        assertTrue(showsTitle(video, "Street Food Tour: Bangkok"));
        // The label already counts this visit, e.g. a count of 41 before opening must show "42
        // views".
        assertEquals((viewsBefore + 1) + " views", text(video, R.id.views));
        assertEquals(published, text(video, R.id.date));
        assertEquals("Maya Travels", text(video, R.id.channelName));
        assertEquals(VIDEO_URL, videoPath(video));
        assertEquals(watchedBefore + 1, AppController.getInstance().watchingCount);
        synchronized (store()) {
            assertEquals(viewsBefore + 1, store().video(2).watchCount);
            // Index 0 of the history is the most recently watched video.
            assertEquals(Integer.valueOf(2), store().user(1).history.get(0));
        }

        video.findViewById(R.id.channelLayout).performClick();
        Intent channel = shadowOf(video).getNextStartedActivity();
        assertEquals(ChannelView.class.getName(), channel.getComponent().getClassName());
        // The channel id passed on is that of video 2's channel, "2".
        assertEquals("2", channel.getStringExtra("channel_id"));

        // The history screen lists it first.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
        RecyclerView watched = history.findViewById(R.id.history_list);
        // The history list fills from a backend answer, so the test waits for a first row.
        assertTrue(AppRunner.idleUntil(() -> watched.getChildCount() > 0, 10000));
        assertEquals("Street Food Tour: Bangkok", ((TextView) watched.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void anUnknownVideoShowsTheBackendsMessageAndCountsNothing() {
        // Id 999 has no video, so the backend's refusal must leave this counter unchanged.
        int watchedBefore = AppController.getInstance().watchingCount;

        VideoActivity video = open("999");

        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(video).contains("Video not found"), 10000));
        assertEquals("", text(video, R.id.title));
        // No path was ever set on the VideoView for the refused video.
        assertNull(videoPath(video));
        assertEquals(watchedBefore, AppController.getInstance().watchingCount);
    }

    @Test
    public void aSignedOutViewerCountsAViewAndIsAskedToSignInForTheWishList() {
        int viewsBefore;
        synchronized (store()) {
            viewsBefore = store().video(2).watchCount;
        }
        VideoActivity video = open("2");
        assertTrue(showsTitle(video, "Street Food Tour: Bangkok"));
        synchronized (store()) {
            assertEquals(viewsBefore + 1, store().video(2).watchCount);
        }

        // Without a signed-in user the wish-list button shows a sign-in dialog instead of sending
        // a request.
        video.findViewById(R.id.wishList).performClick();

        assertTrue(dialogSays("Need to Sign in before adding to wish list"));
    }

    // ---- comments ----

    @Test
    public void commentsAreShownAndReportingOneReachesTheBackend() throws Exception {
        signIn("demo@earneo.example", "secret123");
        VideoActivity video = open("1");
        RecyclerView comments = list(video, R.id.commentsList);
        // Video 1 has two comments in the seed data, shown in this order.
        assertTrue(AppRunner.idleUntil(() -> comments.getChildCount() == 2, 10000));
        assertEquals(List.of("Made this tonight, delicious!", "Simple and quick, thanks."), rowTexts(comments, R.id.comment));
        assertEquals(List.of("Maya Traveler", "Fresh User"), rowTexts(comments, R.id.channelName));
        assertEquals(View.GONE, video.findViewById(R.id.noComments).getVisibility());

        // Someone else's name opens nothing.
        row(comments, R.id.comment, "Made this tonight, delicious!").findViewById(R.id.channelName).performClick();
        // Tapping the name of a commenter other than the signed-in user starts no activity.
        assertNull(shadowOf(video).getNextStartedActivity());

        row(comments, R.id.comment, "Made this tonight, delicious!").findViewById(R.id.popup).performClick();
        popupEntry("Report");
        // Index 0 picks the first reason in the dialog.
        String reason = report(0);

        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (store()) {
                // The report must carry user 1, comment 1 and the chosen reason.
                for (Store.SpamReport r : store().spamReports)
                    if (r.userId == 1 && r.commentId == 1 && r.reason.equals(reason)) return true;
                return false;
            }
        }, 10000));
        assertTrue(dialogSays("Thank you for the report. The comment will not appear the next time you restart the app."));
    }

    @Test
    public void theAuthorsOwnNameOpensTheirProfile() {
        signIn();
        VideoActivity video = open("4");
        RecyclerView comments = list(video, R.id.commentsList);
        assertTrue(AppRunner.idleUntil(() -> comments.getChildCount() == 1, 10000));
        // Video 4's only comment is by the signed-in Demo User.
        assertEquals(List.of("Demo User"), rowTexts(comments, R.id.channelName));

        comments.getChildAt(0).findViewById(R.id.channelName).performClick();

        // Only the signed-in user's own name leads to ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVideoWithoutCommentsOrOtherVideosSaysSo() {
        synchronized (store()) {
            // Removing every other video leaves nothing to suggest; the test expects video 2 to
            // have no comments either.
            store().videos.removeIf(v -> v.id != 2);
        }
        signIn();
        VideoActivity video = open("2");

        // Both empty states must be visible together, each with its own label.
        assertTrue(AppRunner.idleUntil(() -> video.findViewById(R.id.noComments).getVisibility() == View.VISIBLE
                && video.findViewById(R.id.noSuggestions).getVisibility() == View.VISIBLE, 10000));
        assertTrue(seen(video, R.id.noComments, "No comments yet"));
        assertTrue(seen(video, R.id.noSuggestions, "No other videos"));
        // The adapters hold no items, so the empty states are not just covering rows.
        assertEquals(0, list(video, R.id.commentsList).getAdapter().getItemCount());
        assertEquals(0, list(video, R.id.suggestionsList).getAdapter().getItemCount());
    }

    // ---- suggestions ----

    @Test
    public void suggestionsPageInAndATapPlaysThatVideoInPlace() throws Exception {
        signIn();
        int watchedBefore = AppController.getInstance().watchingCount;
        VideoActivity video = open("1");
        RecyclerView suggestions = list(video, R.id.suggestionsList);
        assertTrue(showsTitle(video, "Tuscan Pasta in 15 Minutes"));
        // The first page asks for five, so five rows are shown.
        assertTrue(AppRunner.idleUntil(() -> suggestions.getChildCount() == 5, 10000));
        assertEquals(suggestionTitles("1", 5), rowTexts(suggestions, R.id.title));

        // Scrolling to the end brings the next (last, short) page.
        NestedScrollView scroll = video.findViewById(R.id.scroll);
        // Reaching the end asks for the next page; the four remaining titles join the five for all
        // nine.
        scrollToEnd(scroll);
        List<String> all = suggestionTitles("1", 20);
        assertEquals(9, all.size());
        assertTrue(AppRunner.idleUntil(() -> rowTexts(suggestions, R.id.title).equals(all), 10000));
        // The second page came back short (4 of 5), so scrolling to the end again must not add
        // rows.
        scrollToEnd(scroll);
        AppRunner.idleFor(200);
        assertEquals(all, rowTexts(suggestions, R.id.title));

        // Tapping a suggestion replays in the same activity instead of starting a new one.
        row(suggestions, R.id.title, "Lo-fi Beats to Study To").performClick();

        assertTrue(showsTitle(video, "Lo-fi Beats to Study To"));
        assertEquals(VIDEO_URL, videoPath(video));
        assertNull("played in place", shadowOf(video).getNextStartedActivity());
        // Two views counted: video 1 on opening and video 4 after the tap.
        assertEquals(watchedBefore + 2, AppController.getInstance().watchingCount);
        synchronized (store()) {
            // Video 4 is now the newest entry in the history.
            assertEquals(Integer.valueOf(4), store().user(1).history.get(0));
        }
        List<String> forLofi = suggestionTitles("4", 5);
        // The suggestions reload for video 4; the wait's result is ignored and the assert below
        // gives the failure message.
        AppRunner.idleUntil(() -> rowTexts(suggestions, R.id.title).equals(forLofi), 10000);
        assertEquals(forLofi, rowTexts(suggestions, R.id.title));
    }

    // ---- tags ----

    @Test
    public void aTagOpensTheTagsVideos() {
        signIn();
        VideoActivity video = open("3");
        RecyclerView tags = list(video, R.id.tagsList);
        // Video 3 has two tags in the seed data, shown with a leading "#".
        assertTrue(AppRunner.idleUntil(() -> tags.getChildCount() == 2, 10000));
        assertEquals(List.of("#travel", "#hiking"), rowTexts(tags, R.id.tags));

        row(tags, R.id.tags, "#travel").performClick();
        // follow gives the activity the video screen started within 2 seconds.
        Activity tagVideos = AppRunner.follow(video, 2000);

        assertEquals(TagVideosActivity.class, tagVideos.getClass());
        RecyclerView found = tagVideos.findViewById(R.id.homeList);
        assertTrue(AppRunner.idleUntil(() -> found.getChildCount() == 3, 10000));
        // Newest first: the backend's order for tag 3.
        assertEquals(List.of(title(2), title(3), title(9)), rowTexts(found, R.id.title));
    }

    @Test
    public void tagVideosPageThroughTheBackendsList() {
        synchronized (store()) {
            // Adds ten tag-3 videos with ids 100 to 109, each published one hour earlier than the
            // one before, so tag 3 has 13 videos.
            for (int i = 0; i < 10; i++) {
                Store.Video v = new Store.Video();
                v.id = 100 + i;
                v.channelId = 2;
                v.categoryId = 5;
                v.title = "Travel clip " + i;
                v.image = "placeholder.png";
                v.file = "sample.mp4";
                v.duration = "01:00";
                // Clip i is 1000 + i hours old, so clip 9 is the oldest of the added ones.
                v.publishedAt = Store.now() - 3600L * (1000 + i);
                v.tags.add(3);
                store().videos.add(v);
            }
        }
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagVideosActivity.class);
        intent.putExtra("tag_name", "travel");
        intent.putExtra("tag_id", "3");
        TagVideosActivity tagVideos = Robolectric.buildActivity(TagVideosActivity.class, intent).setup().get();
        RecyclerView found = tagVideos.findViewById(R.id.homeList);
        // The first page holds ten of the 13 tag-3 videos.
        assertTrue(AppRunner.idleUntil(() -> found.getAdapter().getItemCount() == 10, 10000));

        // Bringing position 8 into view makes the list ask for the next page, which adds the last
        // three.
        found.scrollToPosition(8);

        assertTrue(AppRunner.idleUntil(() -> found.getAdapter().getItemCount() == 13, 10000));
        AppRunner.idleFor(100);
        ((LinearLayoutManager) found.getLayoutManager()).scrollToPositionWithOffset(10, 0);
        AppRunner.idleFor(100);
        List<String> shown = rowTexts(found, R.id.title);
        // The three oldest clips, 7 to 9, must be among the rows shown from position 10 on.
        assertTrue(shown.toString(), shown.containsAll(List.of("Travel clip 7", "Travel clip 8", "Travel clip 9")));
    }

    // ---- wish list, share, report ----

    @Test
    public void wishListShareAndReportFromTheScreen() throws Exception {
        signIn("demo@earneo.example", "secret123");
        VideoActivity video = open("2");
        assertTrue(showsTitle(video, "Street Food Tour: Bangkok"));
        Button wish = video.findViewById(R.id.wishList);
        // Video 2 is not in the demo user's wish list at the start.
        assertEquals("Add to Wish List", wish.getText().toString());

        wish.performClick();
        // The label flips only after the backend answers, so the test polls for it.
        assertTrue(AppRunner.idleUntil(() -> wish.getText().toString().equals("Remove from Wish List"), 10000));
        synchronized (store()) {
            assertTrue(store().user(1).wishlist.contains(2));
        }
        assertTrue(AppRunner.visibleTexts(video).contains("Added to Wish List"));

        wish.performClick();
        assertTrue(AppRunner.idleUntil(() -> wish.getText().toString().equals("Add to Wish List"), 10000));
        synchronized (store()) {
            assertFalse(store().user(1).wishlist.contains(2));
        }

        video.findViewById(R.id.share).performClick();
        // Share goes through a chooser that wraps a send intent.
        Intent chooser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the title, a blank line, and the video's link.
        assertEquals("Street Food Tour: Bangkok\n\nhttps://videoapp.example/video/2", shared);

        // The ⋮ button opens the same kind of popup menu as a comment row, with a Report entry.
        video.findViewById(R.id.more).performClick();
        popupEntry("Report");
        // Index 1 picks the second reason, so this report differs from the comment test's.
        String reason = report(1);
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (store()) {
                for (Store.SpamReport r : store().spamReports)
                    if (r.userId == 1 && r.videoId == 2 && r.reason.equals(reason)) return true;
                return false;
            }
        }, 10000));
        assertTrue(dialogSays("Thank you for the report. The video will not appear the next time you restart the app."));
    }

    @Test
    public void aVideoAlreadyInTheWishListOffersToRemoveIt() {
        signIn();
        VideoActivity video = open("3");
        assertTrue(showsTitle(video, "Backpacking the Alps"));
        // Video 3 is already in the demo user's wish list in the seed data.
        assertEquals("Remove from Wish List", ((Button) video.findViewById(R.id.wishList)).getText().toString());
    }

    /**
     * The action row (wish list, share, save to playlist, ⋮) on a narrow and a wide phone, in both
     * wish-list states: each control whole on screen, the channel line, tags and comments below it
     * on screen and where they were.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theActionRowKeepsEveryControlAndTheLinesBelowOnScreen() {
        signIn();
        // A narrow 320dp phone and a wider 411dp phone.
        for (String size : new String[] {"w320dp-h470dp", "w411dp-h731dp"}) {
            // The qualifiers are set before open, so the new activity lays out with that screen
            // size.
            RuntimeEnvironment.setQualifiers(size);
            VideoActivity video = open("1");
            assertTrue(showsTitle(video, "Tuscan Pasta in 15 Minutes"));
            assertTrue(AppRunner.idleUntil(() -> list(video, R.id.tagsList).getChildCount() == 2
                    && list(video, R.id.commentsList).getChildCount() == 2, 10000));
            Button wish = video.findViewById(R.id.wishList);
            List<String> places = new ArrayList<>();
            for (String state : new String[] {"Add to Wish List", "Remove from Wish List"}) {
                // Clicks only when the label differs, so both label states are checked whatever
                // the starting state; each click goes to the backend.
                if (!wish.getText().toString().equals(state)) wish.performClick();
                assertTrue(AppRunner.idleUntil(() -> wish.getText().toString().equals(state), 10000));
                AppRunner.idleFor(50);
                for (int id : new int[] {R.id.wishList, R.id.share, R.id.addPlaylist, R.id.more}) {
                    View control = video.findViewById(id);
                    Rect shown = new Rect();
                    // getGlobalVisibleRect is false for a view not on screen at all, and a visible
                    // part as large as the view means nothing is clipped.
                    assertTrue(size + ", " + state, control.getGlobalVisibleRect(shown) && control.getWidth() > 0
                            && shown.width() == control.getWidth() && shown.height() == control.getHeight());
                    if (control instanceof Button) // the whole label shows
                        assertTrue(size + ", " + state, ((Button) control).getLineCount() <= ((Button) control).getMaxLines());
                }
                StringBuilder place = new StringBuilder();
                for (int id : new int[] {R.id.channelLayout, R.id.tagsList, R.id.commentsList}) {
                    Rect shown = new Rect();
                    assertTrue(size + ", " + state, video.findViewById(id).getGlobalVisibleRect(shown));
                    // The top of each lower view is recorded per state, so the two states can be
                    // compared.
                    place.append(shown.top).append(' ');
                }
                places.add(place.toString());
            }
            // Equal positions show the longer label does not push the lines below it.
            assertEquals(size, places.get(0), places.get(1));
        }
    }

    // ---- add to playlist ----

    private static ChoosePlaylistBottomSheet openPlaylists(VideoActivity video) {
        video.findViewById(R.id.addPlaylist).performClick();
        AppRunner.idleFor(100);
        // Returns the bottom sheet if it was added within 100 ms, otherwise null.
        for (Fragment f : video.getSupportFragmentManager().getFragments())
            if (f instanceof ChoosePlaylistBottomSheet) return (ChoosePlaylistBottomSheet) f;
        return null;
    }

    private static CheckBox tick(Dialog sheet, String playlist) {
        RecyclerView rows = sheet.findViewById(R.id.choosePlaylistRecycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row of the sheet's list is itself a CheckBox, so the label to match is the
            // box's text.
            CheckBox box = (CheckBox) rows.getChildAt(i);
            if (box.getText().toString().equals(playlist)) return box;
        }
        return null;
    }

    private static List<Integer> playlistsHolding(int videoId) {
        List<Integer> ids = new ArrayList<>();
        synchronized (store()) {
            // Only user 1's playlists count; the ids are sorted in natural order so the check does
            // not depend on Store order.
            for (Store.Playlist p : store().playlists) if (p.userId == 1 && p.videos.contains(videoId)) ids.add(p.id);
        }
        ids.sort(null);
        return ids;
    }

    @Test
    public void addToPlaylistPutsTheVideoInExactlyTheTickedPlaylists() {
        signIn();
        // Before the test video 8 is only in playlist 2.
        assertEquals(List.of(2), playlistsHolding(8));
        VideoActivity video = open("8");
        assertTrue(showsTitle(video, "Build a Weather Station with a Raspberry Pi"));

        ChoosePlaylistBottomSheet sheet = openPlaylists(video);
        assertNotNull(sheet);
        Dialog dialog = sheet.getDialog();
        // The rows come from a backend answer, so the test waits until both playlists are listed.
        assertTrue(AppRunner.idleUntil(() -> tick(dialog, "Watch later") != null && tick(dialog, "Study mix") != null, 10000));
        assertTrue(tick(dialog, "Study mix").isChecked());
        assertFalse(tick(dialog, "Watch later").isChecked());

        // Ticking "Watch later" and pressing Done must add video 8 to playlist 1 while it stays in
        // 2.
        tick(dialog, "Watch later").performClick();
        dialog.findViewById(R.id.done).performClick();

        assertTrue(AppRunner.idleUntil(() -> playlistsHolding(8).equals(List.of(1, 2)), 10000));
        AppRunner.idleFor(100);
        // The sheet closes once the change is sent.
        assertFalse("the sheet closes", dialog.isShowing());
    }

    @Test
    public void untickedPlaylistsLoseTheVideoAndRetickingCountsOnce() {
        signIn();
        // Before the test video 4 is in both playlists.
        assertEquals(List.of(1, 2), playlistsHolding(4));
        VideoActivity video = open("4");
        assertTrue(showsTitle(video, "Lo-fi Beats to Study To"));
        Dialog dialog = openPlaylists(video).getDialog();
        assertTrue(AppRunner.idleUntil(() -> tick(dialog, "Watch later") != null && tick(dialog, "Study mix") != null, 10000));
        assertTrue(tick(dialog, "Watch later").isChecked());
        assertTrue(tick(dialog, "Study mix").isChecked());

        tick(dialog, "Study mix").performClick();
        // Two clicks on "Watch later" leave it ticked as before, so only "Study mix" should lose
        // the video.
        tick(dialog, "Watch later").performClick();
        tick(dialog, "Watch later").performClick();
        // A rebind keeps the ticks as the user left them.
        RecyclerView rows = dialog.findViewById(R.id.choosePlaylistRecycler);
        // A rebind redraws the rows from the adapter's data, so the ticks must be kept there and
        // not only in the views.
        rows.getAdapter().notifyDataSetChanged();
        AppRunner.idleFor(100);
        assertFalse(tick(dialog, "Study mix").isChecked());
        assertTrue(tick(dialog, "Watch later").isChecked());
        dialog.findViewById(R.id.done).performClick();

        // Video 4 is left only in playlist 1.
        assertTrue(AppRunner.idleUntil(() -> playlistsHolding(4).equals(List.of(1)), 10000));
    }

    @Test
    public void theNewPlaylistEntryOpensThePlaylists() {
        signIn();
        VideoActivity video = open("4");
        Dialog dialog = openPlaylists(video).getDialog();

        // The sheet's own add-playlist entry, looked up in the dialog.
        dialog.findViewById(R.id.addPlaylist).performClick();

        assertEquals(PlayListActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- playlist mode ----

    /** Opens the "Study mix" playlist (Lo-fi, Guitar, Weather Station) and taps "Play all". */
    private static VideoActivity playStudyMix() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SinglePlaylistActivity.class);
        intent.putExtra("playlist_id", "2");
        SinglePlaylistActivity single = Robolectric.buildActivity(SinglePlaylistActivity.class, intent).setup().get();
        RecyclerView playlistRows = single.findViewById(R.id.playlistRecycler);
        // Playlist 2 holds three videos; the adapter can be unset until the answer arrives.
        assertTrue(AppRunner.idleUntil(() -> playlistRows.getAdapter() != null && playlistRows.getAdapter().getItemCount() == 3, 10000));
        withText(single.getWindow().getDecorView(), "Play all").performClick();
        // "Play all" starts VideoActivity, the only kind of screen this cast allows.
        return (VideoActivity) AppRunner.follow(single, 2000);
    }

    @Test
    public void aPlaylistPlaysInOrderAndATapPlaysAnotherOfIt() {
        signIn();
        int watchedBefore = AppController.getInstance().watchingCount;
        VideoActivity video = playStudyMix();

        assertTrue(showsTitle(video, "Lo-fi Beats to Study To"));
        RecyclerView items = list(video, R.id.suggestionsList);
        assertTrue(AppRunner.idleUntil(() -> items.getChildCount() == 3, 5000));
        // In playlist mode the lower list shows the playlist in order instead of suggestions.
        assertEquals(List.of(title(4), title(5), title(8)), rowTexts(items, R.id.title));

        VideoView player = video.findViewById(R.id.videoView);
        // Calling the completion listener stands for the end of playback and moves to the next
        // video.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(showsTitle(video, "Guitar Loop Jam Session"));
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(showsTitle(video, "Build a Weather Station with a Raspberry Pi"));
        assertEquals(VIDEO_URL, videoPath(video));

        row(items, R.id.title, "Guitar Loop Jam Session").performClick();
        assertTrue(showsTitle(video, "Guitar Loop Jam Session"));
        // The list stays the playlist, and play goes on from the tapped video.
        assertEquals(List.of(title(4), title(5), title(8)), rowTexts(items, R.id.title));
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(showsTitle(video, "Build a Weather Station with a Raspberry Pi"));
        // The last one ends the playlist.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        // After the last video ends nothing new starts, so the title stays.
        AppRunner.idleFor(300);
        assertEquals("Build a Weather Station with a Raspberry Pi", text(video, R.id.title));
        // Five views: Lo-fi, Guitar, Weather Station, Guitar again after the tap, and Weather
        // Station again.
        assertEquals(watchedBefore + 5, AppController.getInstance().watchingCount);
        synchronized (store()) {
            // History is newest first: Weather Station (8), then Guitar (5).
            assertEquals(List.of(8, 5), store().user(1).history.subList(0, 2));
        }
    }

    @Test
    public void aListedVideosWishListEntryFollowsTheServersAnswer() {
        signIn();
        VideoActivity video = playStudyMix();
        RecyclerView items = list(video, R.id.suggestionsList);
        assertTrue(AppRunner.idleUntil(() -> items.getChildCount() == 3, 5000));
        List<String> mix = rowTexts(items, R.id.title); // Lo-fi, Guitar, Weather Station

        // The uploader has deleted the Guitar video: the server refuses to add it.
        synchronized (store()) {
            // Deleting video 5 before the tap makes the backend answer "Video not found".
            store().videos.removeIf(v -> v.id == 5);
        }
        row(items, R.id.title, mix.get(1)).findViewById(R.id.popup).performClick();
        popupEntry("Add to Wish List");
        // The refusal is shown as the backend's message.
        assertTrue(AppRunner.idleUntil(() -> AppRunner.visibleTexts(video).contains("Video not found"), 5000));
        row(items, R.id.title, mix.get(1)).findViewById(R.id.popup).performClick();
        // Because the server refused, the row's menu still offers to add the video.
        assertTrue(popupEntries().contains("Add to Wish List"));

    }

    /** Scrolls the screen down to the view, and tells whether the user then sees the text. */
    private static boolean seen(Activity activity, int id, String text) {
        NestedScrollView scroll = activity.findViewById(R.id.scroll);
        // Scrolls so the view's top, as getTop reports it, is at the top of the visible area.
        scroll.scrollTo(0, activity.findViewById(id).getTop());
        AppRunner.idleFor(50);
        return AppRunner.visibleTexts(activity).contains(text);
    }

    /** Scrolls the screen to its end, where the suggestions ask for their next page. */
    private static void scrollToEnd(NestedScrollView scroll) {
        // A target as tall as the content is clamped by NestedScrollView to the furthest scroll,
        // so the view ends at the bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        AppRunner.idleFor(50);
    }

    private static void signIn() {
        // Wraps the checked exception so tests without a throws clause can sign in.
        try {
            signIn("demo@earneo.example", "secret123");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
