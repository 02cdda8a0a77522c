/*
 * Checks the notification screen against the test backend. Rows are found by their message text,
 * and a row counts as unread while its R.id.view marker is visible. Tapping an upload notice opens
 * VideoActivity and tapping a subscriber notice opens ChannelView, each with the id carried as a
 * string extra. After a tap or a backend change the test restarts the screen through its
 * ActivityController and polls until the list matches.
 */
package com.app.earneo;

import static com.app.earneo.SavedListScreens.DEMO;
import static com.app.earneo.SavedListScreens.FRESH;
import static com.app.earneo.SavedListScreens.PASSWORD;
import static com.app.earneo.SavedListScreens.open;
import static com.app.earneo.SavedListScreens.row;
import static com.app.earneo.SavedListScreens.shows;
import static com.app.earneo.SavedListScreens.showsRows;
import static com.app.earneo.SavedListScreens.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.ui.activities.NotificationsActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.channel.ChannelView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import backend.Store;

/** The bell notifications (NotificationsActivity, NotificationAdapter). */
public class NotificationsTest extends BackendTest {

    /**
     * Messages exactly as the rows show them; in the demo data the two upload notices start unread
     * and the subscriber notice starts read.
     */
    private static final String NEW_VIDEO = "Maya Travels uploaded Backpacking the Alps",
            NEW_SUBSCRIBER = "Maya Traveler subscribed to Demo Kitchen",
            OTHER_VIDEO = "Pixel Play uploaded Speedrun World Record Attempt";

    private static RecyclerView list(NotificationsActivity screen) {
        return screen.findViewById(R.id.notification_list);
    }

    private static boolean unread(RecyclerView list, String message) {
        return row(list, message).findViewById(R.id.view).getVisibility() == View.VISIBLE;
    }

    /**
     * True when the user has no unread notification in the store, which also holds when the user
     * has none; the store is read under its lock.
     */
    private static boolean allRead(int userId) {
        synchronized (store()) {
            for (Store.Notification n : store().notifications) if (n.userId == userId && !n.read) return false;
            return true;
        }
    }

    @Test
    public void aTapMarksTheNotificationsReadAndOpensTheVideo() throws Exception {
        signIn(DEMO, PASSWORD);
        ActivityController<NotificationsActivity> controller = open(NotificationsActivity.class);
        NotificationsActivity screen = controller.get();
        RecyclerView list = list(screen);
        assertTrue(showsRows(list, 3));
        assertTrue(unread(list, NEW_VIDEO));
        assertTrue(unread(list, OTHER_VIDEO));
        assertTrue(!unread(list, NEW_SUBSCRIBER));

        row(list, NEW_VIDEO).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("video_tape_id"));
        // Opening a single notification must mark every notification of user 1 as read in the
        // store, not only the tapped one.
        assertTrue(AppRunner.idleUntil(() -> allRead(1), 5000));

        // back on the screen, nothing shows as unread any more
        controller.pause().stop().restart().start().resume();
        // The markers are polled because the restarted screen fetches the list again and the
        // answer arrives asynchronously.
        assertTrue(AppRunner.idleUntil(() -> !unread(list, NEW_VIDEO) && !unread(list, OTHER_VIDEO), 10000));
    }

    @Test
    public void aNewSubscriberTapOpensTheChannel() throws Exception {
        signIn(DEMO, PASSWORD);
        NotificationsActivity screen = open(NotificationsActivity.class).get();
        RecyclerView list = list(screen);
        assertTrue(showsRows(list, 3));

        row(list, NEW_SUBSCRIBER).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelView.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("channel_id"));
    }

    @Test
    public void aSubscriptionNotifiesTheChannelOwner() throws Exception {
        // Maya (owner of channel 2) has no notifications yet
        signIn("maya@earneo.example", PASSWORD);
        ActivityController<NotificationsActivity> controller = open(NotificationsActivity.class);
        NotificationsActivity screen = controller.get();
        assertTrue(shows(screen, "No notifications yet"));

        // The fresh account logs in through the API directly, and the id and token from its JSON
        // answer authorise the subscription to channel 2.
        JSONObject fresh = new JSONObject(post("/userApi/login", Map.of("email", FRESH, "password", PASSWORD,
                "login_by", "manual", "device_type", "android", "device_token", "123456")));
        post("/userApi/subscribe_channel", Map.of("id", fresh.getString("id"), "token", fresh.getString("token"),
                "channel_id", "2"));

        controller.pause().stop().restart().start().resume();
        // The expected message is built from the name the login returned, and it must appear as
        // the only row, still unread.
        String message = fresh.getString("name") + " subscribed to Maya Travels";
        assertTrue(showsRows(list(screen), 1));
        assertTrue(unread(list(screen), message));
        assertTrue(AppRunner.visibleTexts(screen).contains(message));
    }
}
