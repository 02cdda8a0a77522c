/*
 * Exercises HistoryActivity's watch-history list through SavedListScreens helpers and the backend
 * store: paging newest first, removing one entry from the row menu, clearing all, the empty and
 * signed-out messages, opening a video and adding one to a playlist. Each test except the
 * signed-out one signs in through BackendTest, opens the activity with open(...).get(), and waits
 * for rows with showsRows or idleUntil. It then checks the titles on screen and, where a change
 * must reach the backend, the user's history read through history(). The demo history starts as
 * LOFI then PASTA.
 */
package com.app.earneo;

import static com.app.earneo.SavedListScreens.DEMO;
import static com.app.earneo.SavedListScreens.FRESH;
import static com.app.earneo.SavedListScreens.PASSWORD;
import static com.app.earneo.SavedListScreens.addVideos;
import static com.app.earneo.SavedListScreens.confirm;
import static com.app.earneo.SavedListScreens.open;
import static com.app.earneo.SavedListScreens.popupEntries;
import static com.app.earneo.SavedListScreens.popupEntry;
import static com.app.earneo.SavedListScreens.row;
import static com.app.earneo.SavedListScreens.scrollNearEnd;
import static com.app.earneo.SavedListScreens.shows;
import static com.app.earneo.SavedListScreens.showsRows;
import static com.app.earneo.SavedListScreens.store;
import static com.app.earneo.SavedListScreens.tap;
import static com.app.earneo.SavedListScreens.titles;
import static com.app.earneo.SavedListScreens.user;
import static com.app.earneo.SavedListScreens.watch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.adapters.HistoryAdapter;
import com.app.earneo.ui.activities.HistoryActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The watch history (HistoryActivity, HistoryAdapter). */
public class HistoryTest extends BackendTest {

    /**
     * The two videos already in the demo user's history, shown in this order.
     */
    private static final String LOFI = "Lo-fi Beats to Study To", PASTA = "Tuscan Pasta in 15 Minutes";

    private static RecyclerView list(HistoryActivity history) {
        return history.findViewById(R.id.history_list);
    }

    /**
     * Copies the history while holding the store's lock, so callers compare a snapshot that cannot
     * change while they read it.
     */
    private static List<Integer> history(String email) {
        synchronized (store()) {
            return new ArrayList<>(user(email).history);
        }
    }

    @Test
    public void listsTheWatchedVideosNewestFirstPageByPage() throws Exception {
        signIn(DEMO, PASSWORD);
        // Watching the ten extra videos in order, then video 1 again, moves each to the front,
        // giving the twelve-entry order described below.
        List<Integer> extra = addVideos(10);
        for (int id : extra) watch(id);
        watch(1);
        // history now: Tuscan Pasta, Extra 10 .. Extra 1, Lo-fi Beats (12 videos)
        HistoryActivity history = open(HistoryActivity.class).get();
        RecyclerView list = list(history);
        // The first page holds 10 of the 12 entries.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 10, 10000));
        assertEquals(Arrays.asList(PASTA, "Extra 10", "Extra 9"), titles(list).subList(0, 3));

        scrollNearEnd(list);
        // Waits for all 12 entries and for position 11 to be a VIDEOS row, so the last position
        // holds a video rather than another kind of row the adapter may show at the end.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 12
                && list.getAdapter().getItemViewType(11) == HistoryAdapter.VIDEOS, 10000));
        // Scrolling to the end lays out the last rows before their titles are read.
        list.scrollToPosition(11);
        AppRunner.idleFor(100);
        List<String> end = titles(list);
        assertEquals(Arrays.asList("Extra 2", "Extra 1", LOFI), end.subList(end.size() - 3, end.size()));
    }

    @Test
    public void removesOneVideoFromTheRowMenu() throws Exception {
        signIn(DEMO, PASSWORD);
        HistoryActivity history = open(HistoryActivity.class).get();
        RecyclerView list = list(history);
        assertTrue(showsRows(list, 2));
        assertEquals(Arrays.asList(LOFI, PASTA), titles(list));

        row(list, LOFI).findViewById(R.id.popup).performClick();
        // The history row menu offers exactly these two entries, in this order.
        assertEquals(Arrays.asList("Add to Playlist", "Remove from History"), popupEntries());
        popupEntry("Remove from History");
        // Removal only happens after the confirmation dialog is accepted.
        confirm();

        assertTrue(shows(history, "Cleared"));
        assertEquals(Arrays.asList(PASTA), titles(list));
        // Only video 1 remains in the backend, the id that aTapOpensTheVideo shows belongs to the
        // pasta video.
        assertTrue(AppRunner.idleUntil(() -> history(DEMO).equals(Arrays.asList(1)), 5000));
    }

    @Test
    public void clearAllEmptiesTheHistory() throws Exception {
        signIn(DEMO, PASSWORD);
        HistoryActivity history = open(HistoryActivity.class).get();
        assertTrue(showsRows(list(history), 2));

        tap(history, "Clear all");
        confirm();

        assertTrue(shows(history, "History cleared"));
        assertTrue(shows(history, "No videos in your history"));
        // The list is emptied on screen and, below, in the backend too.
        assertEquals(0, list(history).getAdapter().getItemCount());
        assertTrue(history(DEMO).isEmpty());
    }

    @Test
    public void anEmptyHistoryShowsItsMessageAndHasNothingToClear() throws Exception {
        signIn(FRESH, PASSWORD);
        HistoryActivity history = open(HistoryActivity.class).get();
        assertTrue(shows(history, "No videos in your history"));

        // Clear all on an empty history still asks for confirmation, then answers with its own
        // message instead of clearing anything.
        tap(history, "Clear all");
        confirm();
        assertTrue(shows(history, "No Video in History"));
    }

    @Test
    public void aSignedOutUserIsAskedToSignIn() {
        // No signIn here, so the activity opens signed out and loads no rows.
        HistoryActivity history = open(HistoryActivity.class).get();
        assertTrue(shows(history, "Please Sign in to see your history"));
        assertEquals(0, list(history).getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheVideo() throws Exception {
        signIn(DEMO, PASSWORD);
        HistoryActivity history = open(HistoryActivity.class).get();
        RecyclerView list = list(history);
        assertTrue(showsRows(list, 2));

        // A tap on the title opens the video; its id is sent as the string "1".
        row(list, PASTA).findViewById(R.id.title).performClick();

        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("video_tape_id"));
    }

    @Test
    public void theRowMenuAddsToAPlaylist() throws Exception {
        signIn(DEMO, PASSWORD);
        HistoryActivity history = open(HistoryActivity.class).get();
        RecyclerView list = list(history);
        assertTrue(showsRows(list, 2));

        row(list, PASTA).findViewById(R.id.popup).performClick();
        popupEntry("Add to Playlist");

        ChoosePlaylistBottomSheet sheet = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments())
            if (f instanceof ChoosePlaylistBottomSheet) sheet = (ChoosePlaylistBottomSheet) f;
        assertNotNull(sheet);
        // The sheet is handed the row's video id as a string.
        assertEquals("1", sheet.videoId);
        View view = sheet.getDialog().getWindow().getDecorView();
        // Waits for the sheet to list the demo user's two playlists, which it loads after it
        // opens.
        assertTrue(AppRunner.idleUntil(() -> HomeScreens.withText(view, "Watch later") != null
                && HomeScreens.withText(view, "Study mix") != null, 10000));
    }
}
