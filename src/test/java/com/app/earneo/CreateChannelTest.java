/*
 * Robolectric tests for the channel form in create mode, opened directly, and in edit mode, opened
 * from the owner's channel page. The tests type into EditTexts, choose categories in a list dialog
 * and answer the screen's gallery or camera requests with Robolectric activity results carrying
 * files in the cache directory. Each test then clicks the single submit button and checks the
 * screen finishing, the result code and the store's channel and upload records. Validation tests
 * click submit repeatedly and expect one message at a time, in a fixed order.
 */
package com.app.earneo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.app.earneo.ui.activities.CreateChannel;
import com.app.earneo.ui.fragments.channel.ChannelView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

/** Creating a channel (CreateChannel as My Channels opens it) and editing one (from the channel page). */
public class CreateChannelTest extends BackendTest {

    /**
     * Arbitrary byte contents; the tests compare the stored uploads with these exactly, so only
     * the bytes matter.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private static final byte[] COVER = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 4, 5, 6};

    @Test
    public void createStoresTheChannelUnderTheUser() throws Exception {
        // This account owns no channel and is user id 2 in the store.
        signIn("fresh@earneo.example", "secret123");
        CreateChannel screen = open();
        type(screen, R.id.channel_name, "Fresh Cooking");
        type(screen, R.id.description, "Simple dinners cooked in one pan.");
        type(screen, R.id.fb_link, "https://facebook.com/freshcooking");
        chooseCategories(screen, "Food", "Comedy");
        assertEquals("Food, Comedy", ((TextView) screen.findViewById(R.id.categories)).getText().toString());
        pickFromGallery(screen, R.id.pick_thumbnail, PICTURE);
        // A null answer stands for a camera that returns no data intent; the photo is then read
        // from the output file the screen asked for.
        pickFromCamera(screen, R.id.pick_cover, COVER, null);

        screen.findViewById(R.id.create_account).performClick();
        assertTrue(AppRunner.idleUntil(screen::isFinishing, 10000));

        Store store = Backend.store();
        synchronized (store) {
            // The newest channel is the last one in the store's list.
            Store.Channel created = store.channels.get(store.channels.size() - 1);
            assertEquals("Fresh Cooking", created.name);
            assertEquals(2, created.userId);
            assertEquals("Simple dinners cooked in one pan.", created.description);
            assertEquals("https://facebook.com/freshcooking", created.facebookLink);
            // An untouched link field is stored as an empty string.
            assertEquals("", created.twitterLink);
            // The two category names chosen above are stored as ids 3 and 10, in the order chosen.
            assertEquals(Arrays.asList(3, 10), created.categories);
            // The channel's picture and cover are keys into the store's uploads, whose bytes must
            // equal the files returned to the picker.
            assertArrayEquals(PICTURE, store.uploads.get(created.picture).bytes);
            assertArrayEquals(COVER, store.uploads.get(created.cover).bytes);
        }
        JSONArray mine = new JSONObject(post("/userApi/mychannel/list", Map.of("id", "2", "token", "fresh-session-token")))
                .getJSONArray("data");
        assertEquals(1, mine.length());
        assertEquals("Fresh Cooking", mine.getJSONObject(0).getString("name"));
    }

    @Test
    public void ownerEditsTheChannelFromItsPage() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ChannelView page = ChannelViewTest.open(1);
        page.findViewById(R.id.edit).performClick();
        // The edit screen is started for a result, so the page can react once editing ends; the
        // test builds that screen from the recorded intent.
        Intent edit = shadowOf(page).getNextStartedActivityForResult().intent;
        CreateChannel screen = Robolectric.buildActivity(CreateChannel.class, edit).setup().get();

        // In edit mode the submit button is relabelled and the fields are filled from the stored
        // channel.
        assertEquals("Update Channel", ((TextView) screen.findViewById(R.id.create_account)).getText().toString());
        assertEquals("Demo Kitchen", field(screen, R.id.channel_name));
        assertEquals("Quick recipes and kitchen jokes.", field(screen, R.id.description));
        assertEquals("https://instagram.com/demokitchen", field(screen, R.id.insta_link));
        assertEquals("", field(screen, R.id.fb_link));

        type(screen, R.id.channel_name, "Demo Kitchen Live");
        type(screen, R.id.twitter_link, "https://twitter.com/demokitchen");
        // some camera apps answer with an empty intent rather than none
        pickFromCamera(screen, R.id.pick_thumbnail, PICTURE, new Intent());
        screen.findViewById(R.id.create_account).performClick();
        // A successful update shows a confirmation dialog; confirming it finishes the screen with
        // RESULT_OK.
        androidx.appcompat.app.AlertDialog done = ChannelViewTest.latestAppCompatDialog("« Your channel have been updated successfully »");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.idleUntil(screen::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // the page closes on a successful edit; opened again it shows the change
        shadowOf(page).receiveResult(edit, Activity.RESULT_OK, new Intent());
        // Handing RESULT_OK back to the page makes it finish at once.
        assertTrue(page.isFinishing());
        synchronized (Backend.store()) {
            Store.Channel channel = Backend.store().channel(1);
            assertEquals("Demo Kitchen Live", channel.name);
            assertEquals("https://twitter.com/demokitchen", channel.twitterLink);
            // Fields left untouched keep their stored values, the Instagram link and categories
            // among them.
            assertEquals("https://instagram.com/demokitchen", channel.instagramLink);
            assertEquals(Arrays.asList(3, 10), channel.categories);
            assertArrayEquals(PICTURE, Backend.store().uploads.get(channel.picture).bytes);
        }
        ChannelView reopened = ChannelViewTest.open(1);
        assertEquals("Demo Kitchen Live", ChannelViewTest.text(reopened, R.id.channel_name));
    }

    @Test
    public void createShowsTheValidationMessagesInTurn() throws Exception {
        signIn("fresh@earneo.example", "secret123");
        CreateChannel screen = open();
        // Each expect() clicks submit, and only the first failing check's message is expected.
        // "Fresh" has 5 characters and is rejected as too short, and "One pan." has 8 characters,
        // under the 20 the description needs.
        expect(screen, "Please enter a channel name");
        type(screen, R.id.channel_name, "Fresh");
        expect(screen, "Channel name is too short");
        type(screen, R.id.channel_name, "Fresh Cooking");
        expect(screen, "Please enter a channel description");
        type(screen, R.id.description, "One pan.");
        expect(screen, "Description must be at least 20 characters");
        type(screen, R.id.description, "Simple dinners cooked in one pan.");
        expect(screen, "Please select at least one category");
        chooseCategories(screen, "Food");
        expect(screen, "Channel Image Required");
        pickFromGallery(screen, R.id.pick_thumbnail, PICTURE);
        expect(screen, "Channel Cover Required");
        pickFromGallery(screen, R.id.pick_cover, COVER);
        // Links are checked only after both images are present; an empty link passes, so each
        // field is cleared before the next is tested.
        type(screen, R.id.twitter_link, "not a link");
        expect(screen, "Please enter a valid Twitter link");
        type(screen, R.id.twitter_link, "");
        type(screen, R.id.fb_link, "facebook page");
        expect(screen, "Please enter a valid Facebook link");
        type(screen, R.id.fb_link, "");
        type(screen, R.id.insta_link, "insta!");
        expect(screen, "Please enter a valid Instagram link");
        synchronized (Backend.store()) {
            // After all these failed submits, user 2 still owns no channel.
            assertEquals(0, Backend.store().channels.stream().filter(c -> c.userId == 2).count());
        }
    }

    // ---- helpers ----

    private static CreateChannel open() {
        // The screen is opened with no extras, which puts it in create mode.
        return Robolectric.buildActivity(CreateChannel.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateChannel.class)).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Clicks Create and waits for the message; nothing may reach the backend. */
    private static void expect(CreateChannel screen, String message) {
        screen.findViewById(R.id.create_account).performClick();
        // The message is used as the assertion label, so a failure names the text that never
        // appeared.
        assertTrue(message, AppRunner.idleUntil(() -> AppRunner.visibleTexts(screen).contains(message), 5000));
        // A failed validation keeps the screen open.
        assertFalse(screen.isFinishing());
    }

    private static void chooseCategories(CreateChannel screen, String... names) {
        screen.findViewById(R.id.categories).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = choices.getListView().getAdapter();
        List<String> shown = new ArrayList<>();
        // Labels are read from the dialog's list, so categories are clicked by their shown
        // position, not by a fixed index.
        for (int i = 0; i < items.getCount(); i++) shown.add(items.getItem(i).toString());
        for (String name : names) {
            int i = shown.indexOf(name);
            assertTrue(name, i >= 0);
            choices.getListView().performItemClick(null, i, i);
        }
        // The positive button confirms the choices; the idle lets the chosen names be written into
        // the categories view.
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleFor(20);
    }

    /** Chooses "From Gallery" and answers the picker with a picture file. */
    private static void pickFromGallery(CreateChannel screen, int button, byte[] bytes) throws Exception {
        choose(screen, button, 0);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file is placed in the screen's cache directory and returned as a file URI in
        // the result's data.
        File picked = File.createTempFile("gallery", ".png", screen.getCacheDir());
        Files.write(picked.toPath(), bytes);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    /** Chooses "From Camera"; the camera writes the photo where it was asked to and answers with the given data. */
    private static void pickFromCamera(CreateChannel screen, int button, byte[] bytes, Intent answer) throws Exception {
        choose(screen, button, 1);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent must carry an EXTRA_OUTPUT URI, or there is nowhere to put the photo.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The bytes go to the cache-directory file named by the URI's last segment, the file the
        // screen reads once the capture result arrives.
        Files.write(new File(screen.getCacheDir(), output.getLastPathSegment()).toPath(), bytes);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, answer);
    }

    private static void choose(CreateChannel screen, int button, int which) {
        screen.findViewById(button).performClick();
        androidx.appcompat.app.AlertDialog from = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The label at the chosen position is checked first, so a changed source list fails here
        // rather than picking the wrong source.
        assertEquals(which == 0 ? "From Gallery" : "From Camera", from.getListView().getAdapter().getItem(which).toString());
        from.getListView().performItemClick(null, which, which);
        AppRunner.idleFor(20);
    }
}
