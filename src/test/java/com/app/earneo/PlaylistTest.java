/*
 * Checks the playlist screens against the shared backend store: listing, creating, paging, opening
 * one playlist, playing it, removing a video, renaming and deleting. Screens are opened through
 * SavedListScreens and AppRunner, and assertions wait with idleUntil until asynchronous loads have
 * bound rows, because results arrive after the tap rather than during it. Backend state is read
 * from store() under its own lock, and the helper playlist() looks records up by owner id and
 * title. Tests that open one playlist go through openPlaylist, which taps the row just as a user
 * would, so the intent extras come from the list screen itself.
 */
package com.app.earneo;

import static com.app.earneo.SavedListScreens.DEMO;
import static com.app.earneo.SavedListScreens.FRESH;
import static com.app.earneo.SavedListScreens.PASSWORD;
import static com.app.earneo.SavedListScreens.confirm;
import static com.app.earneo.SavedListScreens.dialog;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.adapters.PlaylistAdapter;
import com.app.earneo.models.Video;
import com.app.earneo.ui.activities.PlayListActivity;
import com.app.earneo.ui.activities.SinglePlaylistActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.utils.PrefHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

/** The user's playlists (PlayListActivity, PlaylistAdapter) and one playlist (SinglePlaylistActivity, PlaylistVideosAdapter). */
public class PlaylistTest extends BackendTest {

    /**
     * Video titles in the order the second fixture playlist holds them, which is also the order
     * expected on screen and in the play-all list.
     */
    private static final String LOFI = "Lo-fi Beats to Study To", GUITAR = "Guitar Loop Jam Session",
            WEATHER = "Build a Weather Station with a Raspberry Pi";

    private static RecyclerView list(Activity screen) {
        // The list screen and the single-playlist screen both use this recycler id, so one helper
        // serves both.
        return screen.findViewById(R.id.playlistRecycler);
    }

    /** The user's playlist with that title in the backend, or null. */
    private static Store.Playlist playlist(int userId, String title) {
        synchronized (store()) {
            // Returns the first match for owner and title, or null when none exists.
            for (Store.Playlist p : store().playlists) if (p.userId == userId && p.title.equals(title)) return p;
            return null;
        }
    }

    /** Opens the playlists screen, then the playlist with that title as its row tap does. */
    private static SinglePlaylistActivity openPlaylist(String title) {
        PlayListActivity playlists = open(PlayListActivity.class).get();
        // The row can only be tapped once its title is bound, so this waits for it before the
        // click and then follows the activity that the click started.
        assertTrue(AppRunner.idleUntil(() -> titles(list(playlists)).contains(title), 10000));
        row(list(playlists), title).performClick();
        SinglePlaylistActivity playlist = (SinglePlaylistActivity) AppRunner.follow(playlists, 1000);
        // Returns only after the playlist's video rows have loaded, so callers can read titles
        // right away.
        assertTrue(AppRunner.idleUntil(() -> !titles(list(playlist)).isEmpty(), 10000));
        return playlist;
    }

    /** Types the title into the playlist dialog that is showing and presses OK. */
    private static void enterTitle(String title) {
        // Sets the title field directly rather than typing it, then presses OK on whichever
        // playlist dialog is showing.
        Dialog dialog = dialog();
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        dialog.findViewById(R.id.okay).performClick();
    }

    @Test
    public void listsThePlaylistsAndCreatesOneByTitle() throws Exception {
        signIn(DEMO, PASSWORD);
        ActivityController<PlayListActivity> controller = open(PlayListActivity.class);
        // The signed-in user starts with exactly two playlists.
        assertTrue(showsRows(list(controller.get()), 2));
        assertEquals(new HashSet<>(Arrays.asList("Watch later", "Study mix")), new HashSet<>(titles(list(controller.get()))));

        tap(controller.get(), "New playlist");
        enterTitle("Road trip");

        // User id 1 is the signed-in user here; the record appears in the store before the list is
        // rebuilt.
        assertTrue(AppRunner.idleUntil(() -> playlist(1, "Road trip") != null, 10000));
        // the screen is rebuilt and lists the new playlist first
        assertTrue(AppRunner.idleUntil(() -> titles(list(controller.get())).size() == 3, 10000));
        assertEquals("Road trip", titles(list(controller.get())).get(0));
        synchronized (store()) {
            // A newly created playlist holds no videos.
            assertTrue(playlist(1, "Road trip").videos.isEmpty());
        }
    }

    @Test
    public void listsThePlaylistsPageByPage() throws Exception {
        signIn(DEMO, PASSWORD);
        // 52 new playlists plus the 2 fixture ones make 54, more than the first page of 50 rows.
        for (int i = 1; i <= 52; i++) {
            post("/userApi/playlists/save", Map.of("id", PrefHelper.getInstance().getID(),
                    "token", PrefHelper.getInstance().getToken(), "title", "List " + i, "playlist_id", ""));
        }
        PlayListActivity playlists = open(PlayListActivity.class).get();
        RecyclerView list = list(playlists);
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 50, 10000));

        scrollNearEnd(list);
        // Scrolling near the end loads the next page, which brings the count to 54 (50 + 4);
        // position 53, the last one, must hold a VIDEOS-type row.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 54
                && list.getAdapter().getItemViewType(53) == PlaylistAdapter.VIDEOS, 10000));
        // Scrolling to the last row binds the end of the list, where the two older fixture
        // playlists are expected to appear.
        list.scrollToPosition(53);
        AppRunner.idleFor(100);
        assertTrue(titles(list).containsAll(Arrays.asList("Watch later", "Study mix")));
    }

    @Test
    public void aTapOpensThePlaylistWithItsVideos() throws Exception {
        signIn(DEMO, PASSWORD);
        SinglePlaylistActivity playlist = openPlaylist("Study mix");
        // The row tap passes the playlist's id as a string extra, here "2".
        assertEquals("2", playlist.getIntent().getStringExtra("playlist_id"));
        assertTrue(AppRunner.visibleTexts(playlist).contains("Study mix"));
        assertEquals(Arrays.asList(LOFI, GUITAR, WEATHER), titles(list(playlist)));
    }

    @Test
    public void playAllStartsTheVideoWithTheWholeList() throws Exception {
        signIn(DEMO, PASSWORD);
        SinglePlaylistActivity playlist = openPlaylist("Study mix");

        tap(playlist, "Play all");

        // Play all starts VideoActivity at the first video, id 4, with the playlist flag set and
        // the whole list passed as a serializable extra.
        Intent next = shadowOf(playlist).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("video_tape_id"));
        assertTrue(next.getBooleanExtra("playlist", false));
        @SuppressWarnings("unchecked")
        ArrayList<Video> videos = (ArrayList<Video>) next.getSerializableExtra("video_list");
        List<String> titles = new ArrayList<>();
        for (Video video : videos) titles.add(video.getTitle());
        assertEquals(Arrays.asList(LOFI, GUITAR, WEATHER), titles);
    }

    @Test
    public void removesAVideoFromThePlaylist() throws Exception {
        signIn(DEMO, PASSWORD);
        SinglePlaylistActivity playlist = openPlaylist("Study mix");

        // The popup on a video row offers exactly one entry.
        row(list(playlist), GUITAR).findViewById(R.id.popup).performClick();
        assertEquals(Arrays.asList("Remove from Playlist"), popupEntries());
        popupEntry("Remove from Playlist");

        assertTrue(shows(playlist, "Removed from playlist"));
        assertEquals(Arrays.asList(LOFI, WEATHER), titles(list(playlist)));
        synchronized (store()) {
            // After the guitar video is removed, the store keeps ids 4 and 8 in their original
            // order.
            assertEquals(Arrays.asList(4, 8), store().playlist(2).videos);
        }
    }

    @Test
    public void renamesAndDeletesThePlaylist() throws Exception {
        signIn(DEMO, PASSWORD);
        SinglePlaylistActivity playlist = openPlaylist("Study mix");

        tap(playlist, "Edit");
        // The edit dialog opens prefilled with the current title.
        assertEquals("Study mix", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        enterTitle("Focus mix");
        assertTrue(AppRunner.idleUntil(() -> playlist(1, "Focus mix") != null, 10000));
        // A rename changes the record in place; no record with the old title remains.
        assertNull(playlist(1, "Study mix"));

        SinglePlaylistActivity renamed = openPlaylist("Focus mix");
        assertTrue(AppRunner.visibleTexts(renamed).contains("Focus mix"));
        // Delete asks for confirmation; after it is given, the record leaves the store and the
        // screen starts the list screen and finishes itself.
        tap(renamed, "Delete");
        confirm();

        assertTrue(AppRunner.idleUntil(() -> playlist(1, "Focus mix") == null, 10000));
        Intent next = shadowOf(renamed).getNextStartedActivity();
        assertEquals(PlayListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(renamed.isFinishing());
        PlayListActivity playlists = (PlayListActivity) AppRunner.start(next);
        // The list screen started afterwards shows only the playlist that remains.
        assertTrue(AppRunner.idleUntil(() -> titles(list(playlists)).equals(Arrays.asList("Watch later")), 10000));
    }

    @Test
    public void aUserWithoutPlaylistsSeesTheEmptyList() throws Exception {
        signIn(FRESH, PASSWORD);
        PlayListActivity playlists = open(PlayListActivity.class).get();
        // A user who owns no playlists sees the empty-state text and an adapter with no rows.
        assertTrue(shows(playlists, "No playlists yet"));
        assertEquals(0, list(playlists).getAdapter().getItemCount());
    }
}
