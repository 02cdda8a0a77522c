/*
 * Lists the signed-in user's bell notifications. onCreate gives the adapter one shared list. Each
 * onResume posts a request (code 80) for the first 50 notifications, and onTaskCompleted clears
 * that list, refills it from the answer's data array and switches between the list and the empty
 * text. A signed-out user gets a sign-in message instead of a request. A failed answer shows its
 * error message, and three session error codes also log the user out.
 */
package com.app.earneo.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.NotificationAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.NotificationModel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's bell notifications, newest first (request 80). The adapter marks the unread ones and,
 * on a tap, marks them all read and opens the channel or the video.
 */
public class NotificationsActivity extends BaseActivity implements AsyncTaskCompleteListener {

    private TextView nodata;
    private RecyclerView notificationList;
    private CoordinatorLayout rootLayout;
    private NotificationAdapter adapter;
    /**
     * The only list the adapter holds; it is cleared and refilled in place and never replaced, so
     * notifyDataSetChanged picks up the new rows.
     */
    private ArrayList<NotificationModel> notifications = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        notificationList = findViewById(R.id.notification_list);
        rootLayout = findViewById(R.id.rootLayout);
        nodata = findViewById(R.id.nodata);

        notificationList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter(this, notifications);
        notificationList.setAdapter(adapter);
    }

    /**
     * Closes the screen; it takes a View, the form a layout onClick handler needs.
     */
    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so notifications read by a tap no longer show as unread.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            HashMap<String, String> query = new HashMap<>();
            query.put("url", "https://api.videohub.example/userApi/bell_notifications");
            query.put("id", PrefHelper.getInstance().getID());
            query.put("token", PrefHelper.getInstance().getToken());
            // Always the first page (skip 0, take 50); this screen requests no further pages.
            query.put("skip", "0");
            query.put("take", "50");
            // The answer comes back through onTaskCompleted under code 80.
            new HttpRequester(this, Util.POST, query, 80, this);
        } else {
            nodata.setVisibility(View.VISIBLE);
            nodata.setText("Please Sign in to see your notifications");
        }
    }

    @Override
    public void onTaskCompleted(String result, int serviceCode) {
        // Answers for any other code are ignored.
        if (serviceCode != 80) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            // success is compared as the string "true"; a missing key gives an empty string and
            // counts as failure.
            if (json.optString("success").equals("true")) {
                notifications.clear();
                JSONArray data = json.optJSONArray("data");
                // A missing data array leaves the list empty instead of raising an error.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject object = data.getJSONObject(i);
                    NotificationModel notification = new NotificationModel();
                    notification.setMessage(object.optString("message"));
                    notification.setPicture(object.optString("picture"));
                    notification.setNotification_status(object.optString("notification_status"));
                    notification.setType(object.optString("type"));
                    notification.setChannel_id(object.optString("channel_id"));
                    notification.setVideo_tape_id(object.optString("video_tape_id"));
                    notifications.add(notification);
                }
                adapter.notifyDataSetChanged();
                // With no rows, the list is hidden and the empty text is shown in its place.
                notificationList.setVisibility(notifications.isEmpty() ? View.GONE : View.VISIBLE);
                nodata.setVisibility(notifications.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                Util.showSnackbar(rootLayout, json.optString("error_messages"));
                // These three error codes end the session: the snackbar shows first, then logout
                // runs.
                if (json.optInt("error_code") == 103 || json.optInt("error_code") == 104 || json.optInt("error_code") == 9001) {
                    logout();
                }
            }
        } catch (JSONException e) {
            // A response that is not JSON is only logged, and the screen keeps what it showed
            // before.
            e.printStackTrace();
        }
    }
}
