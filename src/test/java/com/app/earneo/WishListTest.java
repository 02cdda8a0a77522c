/*
 * Exercises WishListActivity and its WishListAdapter against the backend. Tests sign in a seeded
 * account, open the screen through SavedListScreens helpers, and compare rows, row menus and shown
 * messages with the user's wish list in the Store. openWithTenMoreWished grows Demo's two-video
 * list to twelve through the addWishlist route, so a second page has to be fetched once the list
 * is scrolled near its end. The Store is read only through wishlist, which copies the list under
 * the store's monitor.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.adapters.WishListAdapter;
import com.app.earneo.models.Video;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.activities.WishListActivity;
import com.app.earneo.utils.PrefHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The wish list (WishListActivity, WishListAdapter). */
public class WishListTest extends BackendTest {

    /**
     * Demo's two seeded wish-list videos; the tests tie ALPS to video id 3 and GUITAR to id 5.
     */
    private static final String ALPS = "Backpacking the Alps", GUITAR = "Guitar Loop Jam Session";

    private static RecyclerView list(WishListActivity wish) {
        return wish.findViewById(R.id.wish_list);
    }

    /**
     * Returns a copy taken under the monitor, so the list being asserted on cannot change under
     * the caller.
     */
    private static List<Integer> wishlist(String email) {
        synchronized (store()) {
            return new ArrayList<>(user(email).wishlist);
        }
    }

    /**
     * Demo's wish list with ten more videos, opened with its first page shown. The list: Extra 10 ..
     * Extra 1, Backpacking the Alps, Guitar Loop Jam Session.
     */
    private WishListActivity openWithTenMoreWished() throws Exception {
        signIn(DEMO, PASSWORD);
        // Each new video is wished through the HTTP route with the signed-in id and token, as the
        // app sends them, rather than by editing the Store.
        for (int id : addVideos(10)) {
            post("/userApi/addWishlist", Map.of("id", PrefHelper.getInstance().getID(),
                    "token", PrefHelper.getInstance().getToken(), "video_tape_id", String.valueOf(id)));
        }
        WishListActivity wish = open(WishListActivity.class).get();
        // Ten rows means the first page has arrived; the other two entries come only with the next
        // page.
        assertTrue(AppRunner.idleUntil(() -> list(wish).getAdapter().getItemCount() == 10, 10000));
        return wish;
    }

    @Test
    public void listsTheWishListPageByPageAndEveryPageReadsTheRowsAlike() throws Exception {
        RecyclerView list = list(openWithTenMoreWished());
        assertEquals("Extra 10", titles(list).get(0));

        scrollNearEnd(list);
        // Requires twelve items and a VIDEOS row at index 11, so a loading row still at the end
        // cannot satisfy the wait.
        assertTrue(AppRunner.idleUntil(() -> list.getAdapter().getItemCount() == 12
                && list.getAdapter().getItemViewType(11) == WishListAdapter.VIDEOS, 10000));
        // Scrolling to the last position and idling lets the final rows be bound before their
        // titles are read.
        list.scrollToPosition(11);
        AppRunner.idleFor(100);
        List<String> end = titles(list);
        assertEquals(Arrays.asList(ALPS, GUITAR), end.subList(end.size() - 2, end.size()));

        // a first-page row and a later-page row offer the same: the video is in the wish list
        row(list, GUITAR).findViewById(R.id.popup).performClick();
        assertEquals(Arrays.asList("Add to Playlist", "Remove from Wish List"), popupEntries());
        list.scrollToPosition(0);
        AppRunner.idleFor(100);
        row(list, "Extra 10").findViewById(R.id.popup).performClick();
        assertEquals(Arrays.asList("Add to Playlist", "Remove from Wish List"), popupEntries());
        // and carry the channel picture on both pages
        for (Video video : ((WishListAdapter) list.getAdapter()).getVideos()) {
            assertTrue(video.getTitle(), video.getChannelImageURL().startsWith("https://storage.app.example/uploads/"));
        }
    }

    @Test
    public void removesOneVideoFromTheRowMenu() throws Exception {
        signIn(DEMO, PASSWORD);
        WishListActivity wish = open(WishListActivity.class).get();
        RecyclerView list = list(wish);
        assertTrue(showsRows(list, 2));
        assertEquals(Arrays.asList(ALPS, GUITAR), titles(list));

        row(list, ALPS).findViewById(R.id.popup).performClick();
        popupEntry("Remove from Wish List");
        confirm();

        assertTrue(shows(wish, "Removed from Wish List"));
        assertEquals(Arrays.asList(GUITAR), titles(list));
        // Only Guitar's id 5 is left in the stored list.
        assertEquals(Arrays.asList(5), wishlist(DEMO));
    }

    @Test
    public void clearAllEmptiesTheWishList() throws Exception {
        signIn(DEMO, PASSWORD);
        WishListActivity wish = open(WishListActivity.class).get();
        assertTrue(showsRows(list(wish), 2));

        tap(wish, "Clear all");
        confirm();

        assertTrue(shows(wish, "All videos removed from Wish List"));
        assertTrue(shows(wish, "No videos in your wish list"));
        assertEquals(0, list(wish).getAdapter().getItemCount());
        // The messages on screen do not show that the backend's list is empty, so the Store is
        // polled as well.
        assertTrue(AppRunner.idleUntil(() -> wishlist(DEMO).isEmpty(), 5000));
    }

    @Test
    public void aSessionTheBackendRejectsKeepsTheListAndLeavesNoLoadingRow() throws Exception {
        RecyclerView list = list(openWithTenMoreWished());
        // An unknown token and an empty JWT make the backend refuse the next page request.
        PrefHelper.getInstance().setToken("expired");
        PrefHelper.getInstance().setJwtToken("");

        // the next page is refused: the loading row goes, and the app signs out
        scrollNearEnd(list);
        assertTrue(AppRunner.idleUntil(() -> !PrefHelper.getInstance().getLoggedInUser(), 10000));
        // Still ten: the refused page added nothing, and its loading row was removed again.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyWishListShowsItsMessageAndHasNothingToClear() throws Exception {
        signIn(FRESH, PASSWORD);
        WishListActivity wish = open(WishListActivity.class).get();
        assertTrue(shows(wish, "No videos in your wish list"));

        tap(wish, "Clear all");
        confirm();
        // Clearing an already empty list gives its own message.
        assertTrue(shows(wish, "No Video in Wishlist"));
    }

    @Test
    public void aTapOpensTheVideo() throws Exception {
        signIn(DEMO, PASSWORD);
        WishListActivity wish = open(WishListActivity.class).get();
        RecyclerView list = list(wish);
        assertTrue(showsRows(list, 2));

        row(list, ALPS).findViewById(R.id.thumbnail).performClick();

        Intent next = shadowOf(wish).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        // The video id goes as a String extra, so it must be read with getStringExtra.
        assertEquals("3", next.getStringExtra("video_tape_id"));
    }
}
