/*
 * Robolectric tests for ChannelActivity's tabs, run against the backend store seeded for each
 * test, with a user signed in first. Helpers open the activity without extras, select a tab, and
 * find its fragment by class and by its "type" argument. They then read channel names by binding
 * each row through the adapter, so the checks see rendered rows rather than raw data. Every wait
 * goes through AppRunner.idleUntil so that network answers can land on the main looper. The paging
 * test adds channels to the store before sign-in and then scrolls near the end to pull in each
 * next page.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.adapters.ChannelAdapter;
import com.app.earneo.ui.activities.ChannelActivity;
import com.app.earneo.ui.activities.CreateChannel;
import com.app.earneo.ui.fragments.AllChannelFragment;
import com.app.earneo.ui.fragments.ChannelFragment;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.Store;

/** ChannelActivity's three tabs: subscribed channels, the user's own channels, all channels. */
public class ChannelListTest extends BackendTest {

    /**
     * Tab positions in the order ChannelActivity lays them out.
     */
    private static final int SUBSCRIBED = 0, MINE = 1, ALL = 2;

    /** ChannelActivity as the drawer's "Channels" entry starts it (no extras). */
    private static ChannelActivity open() {
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)).setup().get();
        // Lets the main looper run posted work and layout before the test touches the tabs.
        AppRunner.idleFor(50);
        return activity;
    }

    /** Taps the tab and returns its page. */
    private static Fragment tab(ChannelActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Selecting the tab makes the pager show that page, creating its fragment if needed.
        tabs.getTabAt(position).select();
        AppRunner.idleFor(50);
        ViewPager pager = activity.findViewById(R.id.pager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The "type" argument tells the ChannelFragment pages apart (1 is the user's own
            // channels, 2 the subscribed ones); the all-channels tab uses a different class.
            boolean mine = f instanceof ChannelFragment && f.getArguments().getInt("type") == 1;
            boolean subscribed = f instanceof ChannelFragment && f.getArguments().getInt("type") == 2;
            if (position == SUBSCRIBED && subscribed || position == MINE && mine || position == ALL && f instanceof AllChannelFragment)
                return f;
        }
        // Reached only when no attached fragment matches the tab; the message gives the pager's
        // page count.
        throw new AssertionError("no page for tab " + position + " of " + pager.getAdapter().getCount());
    }

    private static RecyclerView list(Fragment page) {
        View list = page.getView().findViewById(R.id.channels_view);
        // The page's list is found under channels_view or, failing that, under homeList.
        return (RecyclerView) (list != null ? list : page.getView().findViewById(R.id.homeList));
    }

    /** The channel names the page's list holds, in order (the loading row left out). */
    private static List<String> names(Fragment page) {
        RecyclerView list = list(page);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows of other view types, such as the loading row shown while a page is being
            // fetched, are skipped.
            if (list.getAdapter().getItemViewType(i) != ChannelAdapter.VIDEOS) continue;
            // A fresh holder is bound for each row instead of reading the RecyclerView's children,
            // so rows scrolled off screen are read too.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, ChannelAdapter.VIDEOS);
            list.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.channelName)).getText().toString());
        }
        return names;
    }

    private static boolean hasLoadingRow(Fragment page) {
        RecyclerView.Adapter<?> adapter = list(page).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == ChannelAdapter.LOADING) return true;
        return false;
    }

    private static boolean shows(Fragment page, List<String> expected) {
        // Needs both the exact names and no loading row, so a page still being fetched does not
        // pass.
        return AppRunner.idleUntil(() -> names(page).equals(expected) && !hasLoadingRow(page), 10000);
    }

    /** Scrolls so that the row before the last is the last one fully shown, as a user nearing the end does. */
    private static void scrollNearEnd(Fragment page) {
        RecyclerView list = list(page);
        // With n rows it scrolls to index n - 2; for example, with 10 rows it scrolls to index 8.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        AppRunner.idleFor(50);
    }

    private static Store.Channel addChannel(Store store, int ownerId, String name) {
        Store.Channel c = new Store.Channel();
        // Ids come from the store's own counter, so they do not clash with the seeded channels.
        c.id = store.nextId();
        c.userId = ownerId;
        c.name = name;
        c.picture = "placeholder.png";
        c.cover = "placeholder.png";
        c.createdAt = Store.now();
        store.channels.add(c);
        return c;
    }

    @Test
    public void tabsListTheSubscribedOwnAndAllChannelsAndARowOpensItsChannel() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ChannelActivity activity = open();

        Fragment subscribed = tab(activity, SUBSCRIBED);
        // The seeded store gives this user these two subscriptions, in this order.
        assertTrue(shows(subscribed, Arrays.asList("Maya Travels", "Pixel Play")));
        AppRunner.idleFor(50);
        assertTrue(AppRunner.visibleTexts(activity).containsAll(Arrays.asList("Subscribed Channels", "My Channels",
                "All Channels", "Maya Travels", "3 Videos", "2 Subscribers")));
        // The create button is hidden on the subscribed tab; the next test checks that the
        // own-channels tab shows it.
        assertEquals(View.GONE, subscribed.getView().findViewById(R.id.add).getVisibility());

        Fragment mine = tab(activity, MINE);
        assertTrue(shows(mine, Arrays.asList("Demo Kitchen")));
        Fragment all = tab(activity, ALL);
        assertTrue(shows(all, Arrays.asList("Demo Kitchen", "Maya Travels", "Maya Beats", "Pixel Play", "Lab Notes")));

        // Drains any activity started earlier, so the next read returns only the one the click
        // starts.
        shadowOf(activity).getNextStartedActivity();
        // Position 2 in the all-channels list is "Maya Beats", and the seeded store gives that
        // channel id "3".
        list(all).findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelView.class.getName(), channel.getComponent().getClassName());
        assertEquals("3", channel.getStringExtra("channel_id"));
    }

    @Test
    public void createEntryOnMyChannelsOpensCreateChannel() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ChannelActivity activity = open();
        Fragment mine = tab(activity, MINE);
        assertTrue(shows(mine, Arrays.asList("Demo Kitchen")));
        View add = mine.getView().findViewById(R.id.add);
        assertEquals(View.VISIBLE, add.getVisibility());
        shadowOf(activity).getNextStartedActivity();

        add.performClick();

        assertEquals(CreateChannel.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyTabPagesThroughItsChannelsEachOnce() throws Exception {
        List<String> subscribedNames = new ArrayList<>(Arrays.asList("Maya Travels", "Pixel Play"));
        List<String> myNames = new ArrayList<>(Arrays.asList("Demo Kitchen"));
        List<String> allNames = new ArrayList<>(Arrays.asList("Demo Kitchen", "Maya Travels", "Maya Beats", "Pixel Play", "Lab Notes"));
        Store store = Backend.store();
        // Holds the store's lock while seeding, so these edits cannot interleave with other code
        // that locks the store.
        synchronized (store) {
            // Twelve rounds raise the user's own channels from 1 to 13, the subscriptions
            // (channels of user 4) from 2 to 14, and all channels from 5 to 29, in the order the
            // expected lists are built.
            for (int i = 1; i <= 12; i++) {
                myNames.add(addChannel(store, 1, "Demo corner " + i).name);
                Store.Channel other = addChannel(store, 4, "Maya extra " + i);
                store.user(1).subscriptions.add(other.id);
                subscribedNames.add(other.name);
                allNames.add("Demo corner " + i);
                allNames.add(other.name);
            }
        }
        signIn("demo@earneo.example", "secret123");
        ChannelActivity activity = open();

        Fragment subscribed = tab(activity, SUBSCRIBED);
        // A page holds 10 channels, so the first load shows the first 10 of 14, and the scroll
        // fetches the remaining 4.
        assertTrue(shows(subscribed, subscribedNames.subList(0, 10)));
        scrollNearEnd(subscribed);
        assertTrue(shows(subscribed, subscribedNames));

        Fragment mine = tab(activity, MINE);
        assertTrue(shows(mine, myNames.subList(0, 10)));
        scrollNearEnd(mine);
        assertTrue(shows(mine, myNames));

        Fragment all = tab(activity, ALL);
        assertTrue(shows(all, allNames.subList(0, 10)));
        scrollNearEnd(all);
        // All channels take three pages: 10 names, then 20, then all 29.
        assertTrue(shows(all, allNames.subList(0, 20)));
        scrollNearEnd(all);
        assertTrue(shows(all, allNames));
        // past the end: an empty page, the list stays
        scrollNearEnd(all);
        // Leaves time for one more request to come back; the list must still hold the same 29
        // names, with none repeated.
        AppRunner.idleFor(500);
        assertEquals(allNames, names(all));
    }

    @Test
    public void aUserWithoutChannelsSeesTheEmptyViews() throws Exception {
        // In the seeded store this user owns no channels and has no subscriptions.
        signIn("fresh@earneo.example", "secret123");
        ChannelActivity activity = open();

        for (int position : new int[]{SUBSCRIBED, MINE}) {
            Fragment page = tab(activity, position);
            // Each tab's nodata view must become visible once its empty answer arrives, while the
            // list itself is hidden.
            assertTrue(AppRunner.idleUntil(() -> page.getView().findViewById(R.id.nodata).getVisibility() == View.VISIBLE, 10000));
            assertEquals(View.GONE, list(page).getVisibility());
        }
        // The empty-state text must actually be visible on screen, not merely present in the
        // layout.
        assertTrue(AppRunner.visibleTexts(activity).contains("No channels found"));
    }
}
