/*
 * Drives the interest onboarding against the test backend: a login through SignInActivity, then
 * the category picker, then the channel picker, then MainActivity. At each picker the test reads
 * the rows shown, checks the warning for an empty save, toggles rows as a user taps them, and
 * compares what was saved with the user held in Backend.store(). The store is only read inside
 * blocks synchronized on it, and lists are copied out before the lock is released.
 */
package com.app.earneo;

import static com.app.earneo.AccountScreens.next;
import static com.app.earneo.AccountScreens.screenOf;
import static com.app.earneo.AccountScreens.shows;
import static com.app.earneo.AccountScreens.tap;
import static com.app.earneo.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.ui.activities.InterestingCategory;
import com.app.earneo.ui.activities.InterestingChannel;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.utils.PrefHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.Store;

public class InterestTest extends BackendTest {

    /**
     * Fills in the email with the shared password and taps login without waiting; callers pass the
     * returned screen to follow or next to reach whatever activity the login starts.
     */
    private static SignInActivity logIn(String email) {
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)).setup().get();
        type(screen, R.id.lemail, email);
        type(screen, R.id.lpassword, "secret123");
        tap(screen, R.id.button_login);
        return screen;
    }

    /**
     * Waits up to 10 s for the first rows to be laid out; the wait's result is dropped, so the
     * assertions that follow are what report an empty list.
     */
    private static RecyclerView list(Activity screen, int id) {
        RecyclerView list = screen.findViewById(id);
        AppRunner.idleUntil(() -> list.getChildCount() > 0, 10000);
        return list;
    }

    /** Taps the row at the position (its toggle area), as a user picks it. */
    private static void pick(RecyclerView list, int position, int toggleId) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so the position must
        // be on screen; the short idle lets the tap's handlers run before the next step.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(toggleId).performClick();
        AppRunner.idleFor(50);
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void newUserSavesCategoriesAndChannelsAndNextTimeGoesStraightToMain() throws Exception {
        // the categories as Splash stores them, then a user who has saved nothing
        signIn("demo@earneo.example", "secret123");
        PrefHelper.getInstance().logout();
        // follow waits up to 10 s for the activity the login screen starts; an account with
        // nothing saved must land on the category picker.
        Activity categories = AppRunner.follow(logIn("fresh@earneo.example"), 10000);
        assertTrue(categories instanceof InterestingCategory);

        RecyclerView categoryList = list(categories, R.id.category_list);
        List<Store.Category> seeded;
        synchronized (Backend.store()) {
            seeded = new ArrayList<>(Backend.store().categories);
        }
        assertEquals(seeded.size(), categoryList.getAdapter().getItemCount());
        assertEquals(seeded.get(0).name, rowText(categoryList, 0, R.id.category_title));

        tap(categories, R.id.button_save);
        assertTrue(shows(categories, "Please select at least one category"));

        // Each tap toggles a row: 0 on, 1 on, 1 off, 2 on, leaving rows 0 and 2 picked, which is
        // why the store must then hold the ids of seeded categories 0 and 2 in that order.
        pick(categoryList, 0, R.id.category_layout);
        pick(categoryList, 1, R.id.category_layout);
        pick(categoryList, 1, R.id.category_layout);
        pick(categoryList, 2, R.id.category_layout);
        tap(categories, R.id.button_save);
        Activity channels = AppRunner.follow(categories, 10000);
        assertTrue(channels instanceof InterestingChannel);
        assertTrue(PrefHelper.getInstance().isSavedCategories());
        synchronized (Backend.store()) {
            assertEquals(Arrays.asList(seeded.get(0).id, seeded.get(2).id), Backend.store().userByEmail("fresh@earneo.example").preferredCategories);
        }

        RecyclerView channelList = list(channels, R.id.channel_list);
        List<Store.Channel> seededChannels;
        synchronized (Backend.store()) {
            seededChannels = new ArrayList<>(Backend.store().channels);
        }
        // The channel picker shows at most 10 rows: with 14 channels in the store it shows 10,
        // with 6 it shows all 6.
        assertEquals(Math.min(10, seededChannels.size()), channelList.getAdapter().getItemCount());

        tap(channels, R.id.button_save);
        assertTrue(shows(channels, "Please select at least one channel"));

        pick(channelList, 1, R.id.category_layout);
        // The name is read from the row that was just picked, so the single saved channel id can
        // be matched back to it through the store.
        String picked = rowText(channelList, 1, R.id.channel_name);
        tap(channels, R.id.button_save);
        assertEquals("MainActivity", screenOf(next(channels)));
        assertTrue(PrefHelper.getInstance().isSavedChannels());
        synchronized (Backend.store()) {
            List<Integer> saved = Backend.store().userByEmail("fresh@earneo.example").preferredChannels;
            assertEquals(1, saved.size());
            assertEquals(picked, Backend.store().channel(saved.get(0)).name);
        }

        // a returning user: the next login goes straight to MainActivity
        PrefHelper.getInstance().logout();
        // With categories and channels now both saved in the store, a new login skips both
        // pickers.
        assertEquals("MainActivity", screenOf(next(logIn("fresh@earneo.example"))));
    }

    @Test
    public void savingCategoriesWhenChannelsAreAlreadySavedOpensMain() throws Exception {
        synchronized (Backend.store()) {
            // Saving one channel id straight into the store gives the account saved channels but
            // no saved categories.
            Store.User fresh = Backend.store().userByEmail("fresh@earneo.example");
            fresh.preferredChannels = new ArrayList<>(Collections.singletonList(Backend.store().channels.get(0).id));
        }
        signIn("fresh@earneo.example", "secret123");
        // The picker is opened directly; with channels already saved, saving one category must
        // skip the channel picker and open MainActivity.
        InterestingCategory screen = Robolectric.buildActivity(InterestingCategory.class,
                new Intent(RuntimeEnvironment.getApplication(), InterestingCategory.class)).setup().get();
        pick(list(screen, R.id.category_list), 0, R.id.category_layout);
        tap(screen, R.id.button_save);
        assertEquals("MainActivity", screenOf(next(screen)));
        assertTrue(PrefHelper.getInstance().isSavedCategories());
    }
}
