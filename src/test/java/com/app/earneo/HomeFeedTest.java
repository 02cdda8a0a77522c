/*
 * Checks the home screen's feeds against the backend: the Recommended and Recent pager pages, a
 * category page, Trending with its sort spinner and category shortcuts, a session the backend
 * rejects, and the row actions (open, wish list, share, playlist, report). Expected lists come
 * from the backend itself, so the tests follow whatever data the store holds. backendTitles sends
 * an HTTP GET and reads back the "videos" array; categoryTitles reads the store directly. Screens
 * are reached through HomeScreens helpers, and rows' menus through menu.
 */
package com.app.earneo;

import static com.app.earneo.HomeScreens.feed;
import static com.app.earneo.HomeScreens.find;
import static com.app.earneo.HomeScreens.list;
import static com.app.earneo.HomeScreens.loaded;
import static com.app.earneo.HomeScreens.noData;
import static com.app.earneo.HomeScreens.openTab;
import static com.app.earneo.HomeScreens.row;
import static com.app.earneo.HomeScreens.startMain;
import static com.app.earneo.HomeScreens.tabTitles;
import static com.app.earneo.HomeScreens.titles;
import static com.app.earneo.HomeScreens.trending;
import static com.app.earneo.HomeScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.models.Category;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.HomeFragment;
import com.app.earneo.ui.fragments.HomeFragmentPager;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.TrendingFragment;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.app.earneo.utils.PrefHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;

/** The home feeds (HomeFragmentPager), Trending, and the video rows' actions. */
public class HomeFeedTest extends BackendTest {

    /** The titles the backend sends for a GET list ("videos" array). */
    static List<String> backendTitles(String pathAndQuery) throws Exception {
        // The whole response is read into memory before parsing; try-with-resources closes the
        // stream even when parsing fails, and a missing "videos" array or "title" makes the JSON
        // calls throw, failing the test.
        try (InputStream in = new URL("https://api.videoapp.example" + pathAndQuery).openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            JSONArray videos = new JSONObject(bytes.toString("UTF-8")).getJSONArray("videos");
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < videos.length(); i++) titles.add(videos.getJSONObject(i).getString("title"));
            return titles;
        }
    }

    /** The backend's videos of a category, newest first. */
    static List<String> categoryTitles(String categoryId) {
        Store store = Backend.store();
        synchronized (store) {
            List<Store.Video> found = new ArrayList<>();
            // Compared as strings because category ids reach the tests as strings from the app's
            // Category objects.
            for (Store.Video v : store.videos) if (String.valueOf(v.categoryId).equals(categoryId)) found.add(v);
            // Negating publishedAt sorts newest first; List.sort is stable, so videos published at
            // the same moment keep their store order.
            found.sort(Comparator.comparingLong((Store.Video v) -> -v.publishedAt));
            List<String> titles = new ArrayList<>();
            for (Store.Video v : found) titles.add(v.title);
            return titles;
        }
    }

    /** The feed shows exactly these videos, the first one as the top row on screen. */
    static void assertFeedShows(Fragment page, List<String> expected) {
        assertNotNull(page);
        assertTrue(loaded(page));
        assertEquals(expected, titles(page));
        // The idle lets the list lay out before the first row is looked up on screen.
        AppRunner.idleFor(50);
        assertNotNull("first video on screen", row(page, expected.get(0)));
        assertEquals(View.VISIBLE, list(page).getVisibility());
        assertEquals(View.GONE, noData(page).getVisibility());
    }

    private static Store.User demo() {
        // User 1 is the demo account the tests sign in with.
        return Backend.store().user(1);
    }

    /** Scrolls the feed to its end, where the list asks for the next page. */
    private static void scrollToEnd(Fragment page) {
        RecyclerView list = list(page);
        // The second-to-last position is where the list asks for its next page, as in the
        // Following tab.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        AppRunner.idleFor(50);
    }

    /** Opens the row's "..." menu and taps the entry with the given title. */
    private static void menu(View row, String entry) {
        row.findViewById(R.id.popup).performClick();
        AppRunner.idleFor(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Unlike FollowingTest, the menu's ListView is found with HomeScreens.find.
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(entry)) items.performItemClick(null, i, i);
        AppRunner.idleFor(50);
    }

    @Test
    public void recommendedFeedShowsEveryVideoTheBackendSends() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // The query asks for the first page of 10, with the demo user's current token from the
        // store.
        List<String> sent = backendTitles("/userApi/videos/recommended?id=1&token=" + demo().token + "&skip=0&take=10");

        MainActivity main = startMain();

        assertFeedShows(feed(main, "Recommended"), sent);
    }

    @Test
    public void loadMoreAppendsTheNextPageAndAnEmptyPageKeepsTheList() throws Exception {
        Store store = Backend.store();
        synchronized (store) {
            // Five extra category-3 videos on channel 1, each dated earlier than the one before it
            // (clip 1 is 3600 × 2001 = 7,203,600 units before Store.now()).
            for (int i = 1; i <= 5; i++) {
                Store.Video v = new Store.Video();
                v.id = store.nextId();
                v.channelId = 1;
                v.categoryId = 3;
                v.title = "Older video " + i;
                v.publishedAt = Store.now() - 3600L * (2000 + i);
                store.videos.add(v);
            }
        }
        signIn("demo@earneo.example", "secret123");
        // a phone-height screen, where a whole row fits above the list's end (what the end-of-list trigger needs)
        RuntimeEnvironment.setQualifiers("+h640dp");
        // Recent is fetched 15 at a time here, so the test expects the app's first page of 10
        // followed by a second page of 5.
        List<String> all = backendTitles("/userApi/videos/recent?skip=0&take=15");
        MainActivity main = startMain();
        openTab(main, "Recent");
        HomeFragmentPager recent = feed(main, "Recent");
        assertFeedShows(recent, all.subList(0, 10));

        scrollToEnd(recent);
        assertTrue(AppRunner.idleUntil(() -> titles(recent).size() == 15, 10000));
        assertEquals(all, titles(recent));

        // the next page is empty: the list stays as it is, its last rows on screen
        scrollToEnd(recent);
        AppRunner.idleFor(1000);
        assertEquals(all, titles(recent));
        // After the empty page, the fourteenth video's row must still be on screen, so the list
        // did not jump back to the top.
        assertNotNull(row(recent, all.get(13)));
        assertEquals(View.VISIBLE, list(recent).getVisibility());
        assertEquals(View.GONE, noData(recent).getVisibility());
    }

    @Test
    public void categoryWithoutVideosShowsTheNoDataView() throws Exception {
        signIn("demo@earneo.example", "secret123");
        String categoryId = HomeFragment.categoryList.get(0).getCategory_id();
        Store store = Backend.store();
        synchronized (store) {
            // Every video of the first category is removed before the app starts, so its page gets
            // an empty answer.
            store.videos.removeIf(v -> String.valueOf(v.categoryId).equals(categoryId));
        }
        MainActivity main = startMain();

        // The test relies on the fourth tab being the first category.
        openTab(main, tabTitles(main).get(3));
        HomeFragmentPager page = feed(main, categoryId);

        assertTrue(loaded(page));
        assertEquals(View.VISIBLE, noData(page).getVisibility());
        assertEquals(View.GONE, list(page).getVisibility());
        assertEquals("No videos found", noData(page).getText().toString());
    }

    @Test
    public void sessionTheBackendRejectsLogsOutToSignIn() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        HomeFragmentPager recommended = feed(main, "Recommended");
        assertTrue(loaded(recommended));
        AppRunner.idleFor(500);
        // Nothing may have been started before the session is broken, so the activity read at the
        // end is the one the rejection starts.
        assertNull(shadowOf(main).getNextStartedActivity());
        // signed in elsewhere since, and the app's JWT has run out
        synchronized (Backend.store()) {
            // The store's token and the app's saved JWT no longer match, so the backend refuses
            // the next request.
            demo().token = "newer-session";
        }
        PrefHelper.getInstance().setJwtToken("expired");

        recommended.onRefresh(); // a pull on the list

        // The rejection must sign the user out, send them to SignInActivity and finish
        // MainActivity.
        assertTrue(AppRunner.idleUntil(() -> !PrefHelper.getInstance().getLoggedInUser(), 10000));
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void videoRowOpensTheVideoWithItsIdAndSubtitleAndTheChannelItsChannel() throws Exception {
        signIn("demo@earneo.example", "secret123");
        synchronized (Backend.store()) {
            // Every video gets a subtitle name, so the opened video's extra can be checked against
            // its own id.
            for (Store.Video v : Backend.store().videos) v.subtitle = "subtitles-" + v.id + ".vtt";
        }
        MainActivity main = startMain();
        HomeFragmentPager recommended = feed(main, "Recommended");
        assertTrue(loaded(recommended));
        AppRunner.idleFor(50);
        String first = titles(recommended).get(0);
        Store.Video video = null;
        for (Store.Video v : Backend.store().videos) if (v.title.equals(first)) video = v;

        row(recommended, first).findViewById(R.id.thumbnail).performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(video.id), next.getStringExtra("video_tape_id"));
        // The subtitle extra is the full address: Backend.FILES followed by the file name.
        assertEquals(Backend.FILES + "subtitles-" + video.id + ".vtt", next.getStringExtra("subtitle"));

        row(recommended, first).findViewById(R.id.channelName).performClick();

        next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelView.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(video.channelId), next.getStringExtra("channel_id"));
    }

    @Test
    public void rowMenuAddsToTheWishListInTheBackendSharesAndOffersPlaylists() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        HomeFragmentPager recommended = feed(main, "Recommended");
        assertTrue(loaded(recommended));
        AppRunner.idleFor(50);
        String first = titles(recommended).get(0);
        int id = 0;
        for (Store.Video v : Backend.store().videos) if (v.title.equals(first)) id = v.id;
        assertFalse(demo().wishlist.contains(id));

        menu(row(recommended, first), "Add to Wish List");

        // id is reassigned in the loop above, so the lambda needs this separate copy that never
        // changes.
        int videoId = id;
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (Backend.store()) {
                return demo().wishlist.contains(videoId);
            }
        }, 10000));
        AppRunner.idleFor(100);
        assertEquals("Added to Wish List", ShadowToast.getTextOfLatestToast());

        menu(row(recommended, first), "Share");
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text must contain the video's link on the portal, ending in its id.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://videoportal.example/video/" + videoId));

        menu(row(recommended, first), "Add to Playlist");
        boolean sheet = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) sheet |= f instanceof ChoosePlaylistBottomSheet;
        assertTrue(sheet);
    }

    @Test
    public void trendingShowsEveryVideoAndSortsByPeriod() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        openTab(main, "Trending");
        TrendingFragment trending = trending(main);
        assertFeedShows(trending, backendTitles("/userApi/trending?skip=0&take=10&sort=weekly"));

        Spinner sort = list(trending).findViewById(R.id.sort_spinner);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN is sent first, as from a real tap, before the selection moves to position
        // 2.
        sort.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sort.setSelection(2); // Monthly
        AppRunner.idleFor(50);

        List<String> monthly = backendTitles("/userApi/trending?skip=0&take=10&sort=monthly");
        assertTrue(AppRunner.idleUntil(() -> titles(trending).equals(monthly), 10000));
        // The choice is kept in the static TrendingFragment.selectedItem.
        assertEquals(2, TrendingFragment.selectedItem);
    }

    @Test
    public void trendingCategoryShortcutsOpenTheCategoriesTheyName() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        int[] tiles = {R.id.category_one, R.id.category_two, R.id.category_three,
                R.id.category_four, R.id.category_five, R.id.category_six};
        // Trending is reopened for each tile because a shortcut tap switches the pager to that
        // category's tab.
        for (int tile : tiles) {
            openTab(main, "Trending");
            TrendingFragment trending = trending(main);
            assertTrue(loaded(trending));
            AppRunner.idleFor(50);
            View shortcut = list(trending).findViewById(tile);
            // The tile's label is its first TextView; the tab it opens must carry the same title.
            String label = find(shortcut, TextView.class).getText().toString();

            shortcut.performClick();
            AppRunner.idleFor(100);

            assertEquals(label, tabTitles(main).get(HomeScreens.pager(main).getCurrentItem()));
        }
        assertFeedShows(feed(main, "6"), categoryTitles("6")); // the last tile: Science & Technology
    }

    @Test
    public void trendingRowReportReachesTheBackend() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        openTab(main, "Trending");
        TrendingFragment trending = trending(main);
        assertTrue(loaded(trending));
        AppRunner.idleFor(50);
        String first = titles(trending).get(0);

        menu(row(trending, first), "Report");
        assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        // The second reason (index 1) is used here, unlike FollowingTest, which picks the first.
        String reason = reasons.getListView().getAdapter().getItem(1).toString();
        reasons.getListView().performItemClick(null, 1, 1);
        reasons.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Submit

        // The report is matched by user, reason and the reported video's title, since the video id
        // is not known up front.
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (Backend.store()) {
                for (Store.SpamReport r : Backend.store().spamReports)
                    if (r.userId == 1 && r.reason.equals(reason) && Backend.store().video(r.videoId).title.equals(first)) return true;
                return false;
            }
        }, 10000));
        AppRunner.idleFor(100);
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Thank you for the report. The videos will not appear the next time you restart the app."));

        // once the app restarts, none of the feeds lists the reported video
        Category category = new Category();
        // The reported video's category is looked up so its category page can be checked after the
        // restart.
        synchronized (Backend.store()) {
            for (Store.Video v : Backend.store().videos)
                if (v.title.equals(first)) category.setCategory_id(String.valueOf(v.categoryId));
        }
        // A second MainActivity stands for the restart; none of its feeds may list the reported
        // video.
        MainActivity again = startMain();
        for (String tab : new String[] {"Recommended", "Recent", "Trending"}) {
            openTab(again, tab);
            // Trending has its own fragment; the other two tabs are pager feeds found by name.
            Fragment page = tab.equals("Trending") ? trending(again) : feed(again, tab);
            assertTrue(loaded(page));
            assertFalse(tab, titles(page).contains(first));
        }
        HomeScreens.home(again).onCategoryClick(category); // as the category picker does
        AppRunner.idleFor(100);
        HomeFragmentPager page = feed(again, category.getCategory_id());
        assertTrue(loaded(page));
        assertFalse(titles(page).contains(first));
    }
}
