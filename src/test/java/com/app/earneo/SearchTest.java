/*
 * Tests the Search tab of MainActivity against the backend: the category grid, searching by key,
 * the empty view, paging, and stale replies. Results arrive asynchronously, so each check waits
 * with AppRunner.idleUntil, bounded at ten seconds, for the screen to reach the expected state.
 * Result titles are read through the adapter rather than from the rows on screen. A fresh view
 * holder is bound for each video position, so rows scrolled out of view still count, and loading
 * rows are skipped by their view type. The paging test seeds 25 matching videos, which gives a
 * first page of 20 and then 5 more. The last test holds the Store's lock to order a backend reply
 * against the user's typing.
 */
package com.app.earneo;

import static com.app.earneo.HomeScreens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.adapters.SearchAdapter;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.SearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import backend.Backend;
import backend.Store;

/** The Search tab of MainActivity: the category grid and the search by key, page by page. */
public class SearchTest extends BackendTest {

    /**
     * Tapping the tab adds the fragment; its instance is then found by type among the fragment
     * manager's fragments.
     */
    private static SearchFragment openSearch(MainActivity main) {
        main.findViewById(R.id.tab_search).performClick();
        // A short idle lets the tab switch and the fragment transaction run before the fragments
        // are looked up.
        AppRunner.idleFor(50);
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SearchFragment) return (SearchFragment) f;
        throw new AssertionError("no search tab");
    }

    /**
     * Needs the fragment's view to exist, so it is valid only after openSearch has returned.
     */
    private static View view(Fragment search, int id) {
        return search.getView().findViewById(id);
    }

    /** Types the key into the search field, as the user does. */
    private static void type(Fragment search, String key) {
        ((EditText) view(search, R.id.search)).setText(key);
        // A brief idle lets the app react to the text change before the test goes on.
        AppRunner.idleFor(20);
    }

    private static RecyclerView results(Fragment search) {
        return (RecyclerView) view(search, R.id.search_view);
    }

    /** The titles of the result rows, in order (the loading row left out). */
    private static List<String> titles(Fragment search) {
        RecyclerView list = results(search);
        List<String> titles = new ArrayList<>();
        // Walks every adapter position, not only the attached children, so the titles do not
        // depend on scrolling.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != SearchAdapter.VIDEOS) continue;
            // A new holder is created and bound for each position, so nothing depends on which
            // rows the RecyclerView has laid out.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, SearchAdapter.VIDEOS);
            list.getAdapter().bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * True while a LOADING row sits anywhere in the adapter, which the tests read as a page
     * request still pending.
     */
    private static boolean hasLoadingRow(Fragment search) {
        RecyclerView.Adapter<?> adapter = results(search).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == SearchAdapter.LOADING) return true;
        return false;
    }

    @Test
    public void searchByKeyListsTheBackendsMatchesAndATapOpensTheVideo() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        SearchFragment search = openSearch(main);
        // before typing: the category grid
        assertEquals(View.VISIBLE, view(search, R.id.category_view).getVisibility());
        // Before any key is typed, the grid shows category names.
        assertTrue(AppRunner.visibleTexts(main).containsAll(Arrays.asList("Music", "Gaming", "Travel")));

        // "travel": a tag of videos 2, 3 and 9, all on the channel Maya Travels; most watched first
        type(search, "travel");
        List<String> expected = Arrays.asList("Street Food Tour: Bangkok", "Backpacking the Alps", "Trail Running in the Dolomites");
        // Waits until the three matches appear in exactly this order.
        assertTrue(AppRunner.idleUntil(() -> titles(search).equals(expected), 10000));
        // Idles half a second more and then checks again, so a late reply or a repeated page would
        // show up as a changed list.
        AppRunner.idleFor(500);
        assertEquals(expected, titles(search));
        // Only three results came back, so no further page is pending.
        assertFalse(hasLoadingRow(search));
        assertEquals(View.GONE, view(search, R.id.category_view).getVisibility());
        assertEquals(View.GONE, view(search, R.id.nodata).getVisibility());
        assertTrue(AppRunner.visibleTexts(main).containsAll(expected));

        // Clears any activity started earlier, so the next call returns only the one started by
        // the row tap.
        shadowOf(main).getNextStartedActivity();
        results(search).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The first row opens video 2, the first of the three in the expected order.
        assertEquals("2", video.getStringExtra("video_tape_id"));

        // clearing the field brings the grid back
        view(search, R.id.search_clear).performClick();
        // A short idle lets the clear take effect before the visibilities are checked.
        AppRunner.idleFor(50);
        assertEquals(View.VISIBLE, view(search, R.id.category_view).getVisibility());
        assertEquals(View.GONE, results(search).getVisibility());
    }

    @Test
    public void noMatchShowsTheEmptyView() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        SearchFragment search = openSearch(main);

        type(search, "zeppelin");

        // Waits for the empty view rather than for rows, since no video matches this key.
        assertTrue(AppRunner.idleUntil(() -> view(search, R.id.nodata).getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.GONE, results(search).getVisibility());
        assertTrue(AppRunner.visibleTexts(main).contains("No results found"));

        // clearing the field brings the grid back, with no "No results found" on top of it
        view(search, R.id.search_clear).performClick();
        AppRunner.idleFor(50);
        assertEquals(View.VISIBLE, view(search, R.id.category_view).getVisibility());
        // The empty view's text must be gone once the grid is back.
        assertFalse(AppRunner.visibleTexts(main).contains("No results found"));
    }

    @Test
    public void nearingTheEndLoadsTheNextPageEachResultOnce() throws Exception {
        List<String> expected = new ArrayList<>();
        Store store = Backend.store();
        synchronized (store) {
            // Each clip gets a falling watch count (999 down to 975) and an older publish time, so
            // with most watched first they come back in insertion order, Lab clip 1 first.
            for (int i = 1; i <= 25; i++) {
                Store.Video v = new Store.Video();
                // nextId gives each new video an id that no seeded video has.
                v.id = store.nextId();
                v.channelId = 5;
                v.categoryId = 6;
                v.title = "Lab clip " + i;
                v.watchCount = 1000 - i;
                v.publishedAt = Store.now() - 60L * i;
                store.videos.add(v);
                expected.add(v.title);
            }
        }
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        SearchFragment search = openSearch(main);

        type(search, "lab clip");
        // The first page holds 20 results, clips 1 to 20.
        assertTrue(AppRunner.idleUntil(() -> titles(search).size() == 20, 10000));
        assertEquals(expected.subList(0, 20), titles(search));

        RecyclerView list = results(search);
        // Scrolling to the last adapter position brings the end of the list into view. The
        // remaining 5 clips must then make 25 rows, and the loading row must be gone.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppRunner.idleUntil(() -> titles(search).size() == 25 && !hasLoadingRow(search), 10000));
        assertEquals(expected, titles(search));

        // the next page is empty: the list stays, and no more pages are asked for
        for (int i = 0; i < 20; i++) {
            // For about a second, in 50 ms steps, the loading row must not return, since an empty
            // page ends the paging.
            AppRunner.idleFor(50);
            assertFalse("loading row came back", hasLoadingRow(search));
        }
        assertEquals(expected, titles(search));
        // An empty page must not hide the list that is already shown.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void aReplyForEarlierTextIsNotShownUnderNewerText() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        SearchFragment search = openSearch(main);
        // Lets the tab settle so that no earlier request is still running when the test starts
        // typing.
        AppRunner.idleFor(500);
        EditText field = (EditText) view(search, R.id.search);
        Store store = Backend.store();

        // Holding the Store's lock here and below is how the test orders the backend's replies
        // against typing. Setting "t" and idling the main looper starts its search inside the
        // lock.
        synchronized (store) { // the backend answers "t" once the screen has settled
            field.setText("t");
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the reply for "t" comes in and waits in the main thread's queue
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(20);
        // The loop above waited until the main looper had work queued, meaning the reply for "t"
        // was waiting. Typing "travel" and idling then runs that reply while the field holds the
        // newer text.
        synchronized (store) { // the user types on, and the reply for "travel" is held back
            field.setText("travel");
            shadowOf(Looper.getMainLooper()).idle();
            // the reply for "t" has come in under "travel": it lists nothing
            assertEquals(Collections.emptyList(), titles(search));
        }
        // Once the lock is released, the reply for "travel" arrives and must be the one that is
        // listed.
        List<String> expected = Arrays.asList("Street Food Tour: Bangkok", "Backpacking the Alps", "Trail Running in the Dolomites");
        assertTrue(AppRunner.idleUntil(() -> titles(search).equals(expected), 10000));
    }
}
