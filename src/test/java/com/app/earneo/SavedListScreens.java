package com.app.earneo;

import static com.app.earneo.HomeScreens.find;
import static com.app.earneo.HomeScreens.withText;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** Screen helpers for the playlist, wish list, history and notification tests. */
class SavedListScreens {

    static final String DEMO = "demo@earneo.example", FRESH = "fresh@earneo.example", PASSWORD = "secret123";

    /** The screen as MainActivity's drawer opens it (no extras), set up and resumed. */
    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() runs create, start and resume. The controller is returned so tests can pause,
        // resume or destroy the screen later.
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
    }

    /** The titles of the rows the list shows now, top to bottom (loading rows left out). */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are not counted. Children
        // without R.id.title, such as loading rows, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The row on screen whose title is the given one. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        // The message lists the titles on screen, so a failure shows what was there instead.
        throw new AssertionError("no row \"" + title + "\" in " + titles(list));
    }

    /** Waits (bounded) until the list shows the given number of rows. */
    static boolean showsRows(RecyclerView list, int count) {
        // Returns false after 10 s rather than failing, so the caller decides what to assert.
        return AppRunner.idleUntil(() -> titles(list).size() == count, 10000);
    }

    /** Scrolls so that the row before the last is the last one fully shown, as a user nearing the end does. */
    static void scrollNearEnd(RecyclerView list) {
        // Needs at least two items. For example, with 20 items it scrolls to position 18. The 100
        // ms idle lets layout and scroll listeners run, so a next-page load can start.
        list.scrollToPosition(list.getAdapter().getItemCount() - 2);
        AppRunner.idleFor(100);
    }

    /** The entries of the popup menu that is showing, as the user reads them. */
    static List<String> popupEntries() {
        // The short idle lets a just-requested popup show before the latest one is read.
        AppRunner.idleFor(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        ListAdapter items = find(popup.getContentView(), ListView.class).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) entries.add(items.getItem(i).toString());
        return entries;
    }

    /** Taps the entry with the given title in the popup menu that is showing. */
    static void popupEntry(String entry) {
        int index = popupEntries().indexOf(entry);
        assertTrue("menu entry " + entry + " in " + popupEntries(), index >= 0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicks by index with no row view, using the index as the id too.
        find(popup.getContentView(), ListView.class).performItemClick(null, index, index);
        AppRunner.idleFor(50);
    }

    /** The dialog showing now (an AlertDialog or the add-playlist dialog). */
    static Dialog dialog() {
        // A dismissed dialog stays the latest one, so it must also be showing. The bound is 2 s.
        assertTrue(AppRunner.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the confirmation dialog that is showing. */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's handlers run before the caller asserts.
        AppRunner.idleFor(50);
    }

    /** Waits (bounded) until the screen shows the text. */
    static boolean shows(Activity activity, String text) {
        return AppRunner.idleUntil(() -> AppRunner.visibleTexts(activity).contains(text), 10000);
    }

    /** Taps the view of the screen that shows the given text (e.g. "Clear all"). */
    static void tap(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on screen");
        view.performClick();
        // Lets the click's handlers run before the caller asserts.
        AppRunner.idleFor(50);
    }

    static Store store() {
        return Backend.store();
    }

    static Store.User user(String email) {
        // Store reads are locked because the backend thread uses the same object.
        synchronized (store()) {
            return store().userByEmail(email);
        }
    }

    static String title(int videoId) {
        synchronized (store()) {
            return store().video(videoId).title;
        }
    }

    /** Adds n videos to the backend (copies of video 1 with their own ids and titles "Extra 1".."Extra n"); their ids. */
    static List<Integer> addVideos(int n) {
        List<Integer> ids = new ArrayList<>();
        synchronized (store()) {
            // Video 1 must exist. New ids come from nextId so they never clash with existing
            // videos.
            Store.Video model = store().video(1);
            for (int i = 1; i <= n; i++) {
                Store.Video v = new Store.Video();
                v.id = store().nextId();
                v.channelId = model.channelId;
                v.categoryId = model.categoryId;
                v.title = "Extra " + i;
                v.image = model.image;
                v.file = model.file;
                v.duration = model.duration;
                v.publishedAt = model.publishedAt;
                store().videos.add(v);
                ids.add(v.id);
            }
        }
        return ids;
    }

    /** The signed-in user watches the video, as VideoActivity reports it (it goes on top of the history). */
    static void watch(int videoId) throws Exception {
        // Goes straight to the backend rather than through the UI. It takes the id and token from
        // PrefHelper, so a user must be signed in.
        BackendTest.post("/userApi/videos/view", Map.of("id", PrefHelper.getInstance().getID(),
                "token", PrefHelper.getInstance().getToken(), "video_tape_id", String.valueOf(videoId)));
    }
}
