/*
 * Checks MainActivity against the test backend: the home tabs and drawer entries for a signed-in
 * and a signed-out user, the level shown in the drawer header, the activity each drawer entry
 * starts, logout, the category picker and search placing a category in the fourth home tab, the
 * reward ad's XP grant and the end of the reward prompt timer. Most tests sign in through
 * BackendTest and build the screen with HomeScreens.startMain; the timer test keeps the
 * ActivityController so it can drive the lifecycle to destroy.
 */
package com.app.earneo;

import static com.app.earneo.HomeScreens.home;
import static com.app.earneo.HomeScreens.startMain;
import static com.app.earneo.HomeScreens.tabTitles;
import static com.app.earneo.HomeScreens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.earneo.models.Category;
import com.app.earneo.ui.activities.ChangePasswordActivity;
import com.app.earneo.ui.activities.ChannelActivity;
import com.app.earneo.ui.activities.HistoryActivity;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.NotificationsActivity;
import com.app.earneo.ui.activities.PlayListActivity;
import com.app.earneo.ui.activities.ProfileActivity;
import com.app.earneo.ui.activities.ReferralActivity;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.WishListActivity;
import com.app.earneo.ui.fragments.HomeFragment;
import com.app.earneo.ui.fragments.SearchFragment;
import com.app.earneo.utils.PrefHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** MainActivity: its tabs, its drawer and header, the category picker, the reward ad. */
public class MainActivityTest extends BackendTest {

    private static NavigationView drawer(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    private static String header(MainActivity main, int id) {
        return ((TextView) drawer(main).getHeaderView(0).findViewById(id)).getText().toString();
    }

    /** Taps the drawer entry with the given text, as the user does once the drawer is open. */
    private static void tapEntry(MainActivity main, String text) {
        // Only visible items match, and the loop does not stop at the first match;
        // performIdentifierAction runs the same handler a tap on the entry would, so the started
        // activity can be read from the shadow afterwards.
        Menu menu = drawer(main).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(text))
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        AppRunner.idleFor(50);
    }

    /**
     * Returns the visibility of the first item with that title and false when no item has it, so
     * hidden and absent entries look the same.
     */
    private static boolean entryShown(MainActivity main, String text) {
        for (int i = 0; i < drawer(main).getMenu().size(); i++)
            if (drawer(main).getMenu().getItem(i).getTitle().toString().equals(text))
                return drawer(main).getMenu().getItem(i).isVisible();
        return false;
    }

    @Test
    public void signedInHomeHasFeedTabsAndAccountDrawerWithLevel() throws Exception {
        signIn("demo@earneo.example", "secret123");

        MainActivity main = startMain();
        main.findViewById(R.id.open_drawer).performClick();

        // A signed-in user gets the three fixed feeds and then one category tab, taken from the
        // first entry of HomeFragment's static category list.
        assertEquals(Arrays.asList("Recommended", "Recent", "Trending", HomeFragment.categoryList.get(0).getCategory_name()), tabTitles(main));
        assertEquals("Demo User", header(main, R.id.header_name));
        // 850 XP in the backend: level 1 + 850 / 1000
        assertTrue(AppRunner.idleUntil(() -> header(main, R.id.header_level).equals("Level 1"), 10000));
        assertEquals("850 / 1000 XP", header(main, R.id.header_experience));
        for (String entry : Arrays.asList("Wish List", "History", "Notifications", "Playlists", "Channels", "Profile",
                "Invite Friends", "Change Password", "Log Out"))
            assertTrue(entry, entryShown(main, entry));
        assertFalse(entryShown(main, "Sign In"));
    }

    @Test
    public void signedOutHomeHasTwoCategoryTabsAndOnlySignIn() throws Exception {
        signIn("demo@earneo.example", "secret123");
        PrefHelper.getInstance().logout();

        MainActivity main = startMain();
        main.findViewById(R.id.open_drawer).performClick();

        List<Category> categories = HomeFragment.categoryList;
        // Signed out, there is no Recommended tab and two category tabs follow Recent and
        // Trending.
        assertEquals(Arrays.asList("Recent", "Trending", categories.get(0).getCategory_name(), categories.get(1).getCategory_name()), tabTitles(main));
        assertTrue(entryShown(main, "Sign In"));
        assertFalse(entryShown(main, "Wish List"));
        assertFalse(entryShown(main, "Log Out"));
        // Half a second of idling gives pending answers time to arrive; the level must still be
        // blank for a signed-out user.
        AppRunner.idleFor(500);
        assertEquals("", header(main, R.id.header_level));

        tapEntry(main, "Sign In");
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndLogOutSignsOut() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        // The LinkedHashMap keeps the entries in the order written. The drawer is reopened before
        // each tap, and getNextStartedActivity removes the intent it returns, so each check sees
        // only the activity started by that entry.
        Map<String, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put("Wish List", WishListActivity.class);
        screens.put("History", HistoryActivity.class);
        screens.put("Notifications", NotificationsActivity.class);
        screens.put("Playlists", PlayListActivity.class);
        screens.put("Channels", ChannelActivity.class);
        screens.put("Profile", ProfileActivity.class);
        screens.put("Invite Friends", ReferralActivity.class);
        screens.put("Change Password", ChangePasswordActivity.class);

        for (Map.Entry<String, Class<? extends Activity>> screen : screens.entrySet()) {
            main.findViewById(R.id.open_drawer).performClick();
            tapEntry(main, screen.getKey());
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screen.getKey(), screen.getValue().getName(), next.getComponent().getClassName());
        }

        tapEntry(main, "Log Out");
        assertEquals(SignInActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoryPickerMovesThePickedCategoryIntoTheCategoryTab() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        Category picked = null;
        // Takes the first saved category whose id differs from the one already in the fourth tab,
        // so the picker has to replace that tab; if none differs, picked stays null and the test
        // fails on it.
        for (Category c : PrefHelper.getInstance().getCategoriesList())
            if (picked == null && !c.getCategory_id().equals(HomeFragment.categoryList.get(0).getCategory_id())) picked = c;

        home(main).getView().findViewById(R.id.dropdown_menu).performClick();
        AppRunner.idleFor(100);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(withText(dialog, "Categories"));
        withText(dialog, picked.getCategory_name()).performClick();
        AppRunner.idleFor(100);

        // Index 3 is the tab after Recommended, Recent and Trending; picking in the dialog must
        // select it, rename it, close the dialog and load that category's feed, checked against
        // HomeFeedTest's titles for the id.
        assertEquals(3, HomeScreens.pager(main).getCurrentItem());
        assertEquals(picked.getCategory_name(), tabTitles(main).get(3));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        HomeFeedTest.assertFeedShows(HomeScreens.feed(main, picked.getCategory_id()), HomeFeedTest.categoryTitles(picked.getCategory_id()));
    }

    @Test
    public void searchCategoryBringsBackTheHomeTabWithThatCategory() throws Exception {
        signIn("demo@earneo.example", "secret123");
        MainActivity main = startMain();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tabs.findViewById(R.id.tab_search).performClick();
        AppRunner.idleFor(100);
        assertFalse(home(main).isVisible());
        Fragment search = null;
        // Switching to search hides HomeFragment; the loop keeps the last SearchFragment in the
        // manager's list.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof SearchFragment) search = f;

        // Tapping a category in search must bring the bottom bar back to home with that category
        // in the fourth tab.
        HomeScreens.tap(search.getView(), "Travel");

        assertEquals(R.id.tab_home, tabs.getSelectedItemId());
        assertTrue(home(main).isVisible());
        assertEquals(3, HomeScreens.pager(main).getCurrentItem());
        assertEquals("Travel", tabTitles(main).get(3));
    }

    @Test
    public void finishingTheRewardAdAdds200XpInTheBackend() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // Ads are marked available before the screen is built, so the reward ad can load.
        Vungle.setAdAvailableForTest(true);
        MainActivity main = startMain();
        Store store = Backend.store();

        // what the "watch ads" button of the reward prompt does
        main.loadRewardAd();

        // User 1 starts at 850 XP, so the 200 XP grant shows as 1050; the value is read under the
        // store's lock.
        assertTrue(AppRunner.idleUntil(() -> {
            synchronized (store) {
                return store.user(1).xp == 1050;
            }
        }, 10000));
        AppRunner.idleFor(200);
        assertNotNull(withText(main.getWindow().getDecorView(), "Congrats! 200XP points added into your account."));
    }

    @Test
    public void closingHomeEndsTheRewardPromptTimer() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // Threads alive before the build are left out; java.util.Timer names its thread "Timer-"
        // plus a counter, so exactly one new thread of that name means setup started one timer.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) timers.add(thread);
        assertEquals(1, timers.size());

        // Once the activity is destroyed, the timer thread must end within the 5 s join.
        home.pause().stop().destroy();
        timers.get(0).join(5000);
        assertFalse(timers.get(0).isAlive());
    }
}
