package com.app.earneo;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.models.Video;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.fragments.HomeFragment;
import com.app.earneo.ui.fragments.HomeFragmentPager;
import com.app.earneo.ui.fragments.TrendingFragment;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Reaches into MainActivity's screens for the home tests: its tabs, the home pager and a feed's rows. */
class HomeScreens {

    /** MainActivity as SignIn, Splash and OnBoarding start it (no extras), once its first answers are in. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        // setup() returns before the first backend answers are handled. This pause lets them land
        // before tests read tabs or feeds.
        AppRunner.idleFor(300);
        return main;
    }

    /**
     * Null when no HomeFragment is attached. Every helper below dereferences the result, so they
     * throw NullPointerException in that case.
     */
    static HomeFragment home(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HomeFragment) return (HomeFragment) f;
        return null;
    }

    static ViewPager pager(MainActivity main) {
        return home(main).getView().findViewById(R.id.pager);
    }

    static List<String> tabTitles(MainActivity main) {
        TabLayout tabs = home(main).getView().findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        return titles;
    }

    /** Taps the home tab with the given title. */
    static void openTab(MainActivity main, String title) {
        TabLayout tabs = home(main).getView().findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        AppRunner.idleFor(100);
    }

    /**
     * A page on its way out can still be listed by the child manager after a tab change, so only
     * one that is not being removed counts.
     */
    static TrendingFragment trending(MainActivity main) {
        for (Fragment f : home(main).getChildFragmentManager().getFragments())
            if (f instanceof TrendingFragment && !f.isRemoving()) return (TrendingFragment) f;
        return null;
    }

    /**
     * Pages are told apart only by their "categoryId" argument. A fragment here with no arguments
     * throws a NullPointerException.
     */
    static HomeFragmentPager feed(MainActivity main, String categoryId) {
        for (Fragment f : home(main).getChildFragmentManager().getFragments())
            if (f instanceof HomeFragmentPager && !f.isRemoving() && categoryId.equals(f.getArguments().getString("categoryId")))
                return (HomeFragmentPager) f;
        return null;
    }

    static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.homeList);
    }

    static TextView noData(Fragment page) {
        return page.getView().findViewById(R.id.nodata);
    }

    /** The titles of the videos the feed's adapter holds, in order (the ad / header / loading rows left out). */
    @SuppressWarnings("unchecked")
    static List<String> titles(Fragment page) {
        // Reads the adapter's private "videos" field by reflection. Renaming that field breaks
        // this helper at run time with an AssertionError, not at compile time. Null entries are
        // skipped.
        RecyclerView.Adapter<?> adapter = list(page).getAdapter();
        List<String> titles = new ArrayList<>();
        try {
            Field videos = adapter.getClass().getDeclaredField("videos");
            videos.setAccessible(true);
            for (Video video : (List<Video>) videos.get(adapter)) if (video != null) titles.add(video.getTitle());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return titles;
    }

    /** Waits (bounded) until the feed's list holds a first page. */
    static boolean loaded(Fragment page) {
        // Also counts as loaded when the feed comes back empty and shows the "no data" view.
        // Returns false after 10 s.
        return AppRunner.idleUntil(() -> list(page).getAdapter() != null && list(page).getAdapter().getItemCount() > 0
                || noData(page).getVisibility() == View.VISIBLE, 10000);
    }

    /** The row on screen that shows the given video title. */
    static View row(Fragment page, String title) {
        RecyclerView list = list(page);
        // Only child views currently laid out are searched, so a row scrolled off screen gives
        // null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    /** The first view under root whose text is the given one. */
    static View withText(View root, String text) {
        // Depth-first, with root checked before its children. The text must match exactly.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root of the given type. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view under root that shows the given text (or its nearest clickable parent). */
    static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppRunner.idleFor(100);
    }
}
