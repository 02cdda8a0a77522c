/*
 * Signed-in watch history with paged loading. onResume and pull-to-refresh send the first-page
 * request; scrolling near the end asks the adapter for its loading row, and onLoadMore requests
 * the next page, skipping the rows already shown. Every reply goes through onTaskCompleted, which
 * stops the spinner, handles failures and session-ending codes, then updates the adapter by
 * request code.
 */
package com.app.earneo.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.HistoryAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watch history, newest first. Loads the first page with request 16, later pages with 33, and
 * clears the whole history with 14. All three answers arrive in onTaskCompleted.
 */
public class HistoryActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    /**
     * Shows both the empty-history text and, for signed-out users, the sign-in prompt set in
     * onResume.
     */
    private TextView nodata;
    private RecyclerView videosListView;
    private CoordinatorLayout rootLayout;
    private HistoryAdapter adapter;
    private SwipeRefreshLayout swipe;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        videosListView = findViewById(R.id.history_list);
        rootLayout = findViewById(R.id.rootLayout);
        swipe = findViewById(R.id.swipe);
        nodata = findViewById(R.id.nodata);

        swipe.setOnRefreshListener(this);

        // A fixed size lets row changes skip re-measuring the list view itself.
        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(this));
        // The activity goes in as context and as the third argument; it implements
        // OnLoadMoreListener, whose onLoadMore below builds the next-page request.
        adapter = new HistoryAdapter(this, rootLayout, this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The footer and the next page are asked for once the second-last row is fully
                // visible.
                if (llm.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 2) {
                    // Example: with an item count of 10 this fires when position 8 is fully
                    // visible; the test is equality, so it runs again on each scroll step while
                    // that row is the last full one.
                    adapter.showLoading();
                }
            }
        });
    }

    /**
     * Only asks for confirmation; the item-count check runs after OK is pressed, so the dialog
     * shows even for an empty list.
     */
    public void onDeleteClick(View view) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage("Are you sure you want to clear your watch history")
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (adapter.getItemCount() > 0) {
                            removeAllHistory();
                        } else {
                            Util.showSnackbar(rootLayout, "No Video in History");
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page one is reloaded on every resume, so videos watched meanwhile show at the top.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                // Signed-out users get the prompt and no request, as the request needs a stored id
                // and token. Posting to the SwipeRefreshLayout runs this once it is laid out, so
                // the spinner can show.
                if (PrefHelper.getInstance().getLoggedInUser()) {
                    swipe.setRefreshing(true);
                    loadData();
                } else {
                    nodata.setVisibility(View.VISIBLE);
                    nodata.setText("Please Sign in to see your history");
                }
            }
        });
    }

    private void removeAllHistory() {
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/deleteHistory");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        query.put("status", "1");
        new HttpRequester(this, Util.POST, query, 14, this);
    }

    public void loadData() {
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/history");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        // Page one always starts at 0 and asks for 10 rows; onLoadMore keeps take at 10 with a
        // computed skip.
        query.put("skip", "0");
        query.put("take", "10");
        new HttpRequester(this, Util.POST, query, 16, this);
    }

    @Override
    public void onRefresh() {
        // The spinner is already on from the swipe gesture; onTaskCompleted turns it off when the
        // reply arrives.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
    }

    /**
     * Builds one Video per array entry, in order. optString turns a missing key into an empty
     * string, but getJSONObject throws on a non-object entry, sending the whole page to the catch
     * in onTaskCompleted.
     */
    private List<Video> parseVideos(JSONArray data) throws JSONException {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject object = data.getJSONObject(i);
            Video video = new Video();
            video.setThumbnail(object.optString("default_image"));
            video.setChannelImageURL(object.optString("channel_image"));
            video.setTitle(object.optString("title"));
            video.setSubtitleUrl(object.optString("subtitle"));
            video.setChannelName(object.optString("channel_name"));
            video.setViews(object.optString("watch_count"));
            video.setDuration(object.optString("duration"));
            video.setId(object.optString("video_tape_id"));
            video.setChannelId(object.optString("channel_id"));
            videos.add(video);
        }
        return videos;
    }

    private void showList(boolean hasVideos) {
        videosListView.setVisibility(hasVideos ? View.VISIBLE : View.GONE);
        nodata.setVisibility(hasVideos ? View.GONE : View.VISIBLE);
    }

    // Request codes: 14 clear history, 16 first page, 33 next page
    @Override
    public void onTaskCompleted(String result, int serviceCode) {
        // Runs before parsing, so the spinner stops for every reply, including failures and
        // malformed JSON.
        if (swipe.isRefreshing()) {
            swipe.setRefreshing(false);
        }
        try {
            JSONObject json = new JSONObject(result);
            // optString renders both a JSON boolean true and the string "true" as "true", so
            // either form counts as success.
            if (!json.optString("success").equals("true")) {
                // Only next-page requests follow a shown loading row, so only their failures
                // remove it.
                if (serviceCode == 33) {
                    adapter.dismissLoading();
                }
                Util.showSnackbar(rootLayout, json.optString("error_messages"));
                // Codes 103, 104 and 9001 end the session: after the message the user is logged
                // out.
                if (json.optInt("error_code") == 103 || json.optInt("error_code") == 104 || json.optInt("error_code") == 9001) {
                    logout();
                }
                return;
            }
            switch (serviceCode) {
                case 14:
                    // The server confirmed the clear, so the local rows are dropped and the empty
                    // message is shown.
                    adapter.removeAll();
                    showList(false);
                    Util.showSnackbar(rootLayout, "History cleared");
                    break;
                case 16:
                    JSONArray data = json.optJSONArray("data");
                    // A missing data array counts as an empty page rather than an error.
                    adapter.addVideos(data == null ? new ArrayList<>() : parseVideos(data));
                    adapter.setLoading(true);
                    // Visibility follows the adapter's count after the rows are added, so an empty
                    // first page shows the empty message.
                    showList(adapter.getItemCount() > 0);
                    break;
                case 33:
                    JSONArray more = json.optJSONArray("data");
                    // The loading row is removed before the new rows are appended.
                    adapter.dismissLoading();
                    // A missing array again counts as an empty page; the new rows go after those
                    // already shown.
                    adapter.addVideosMore(more == null ? new ArrayList<>() : parseVideos(more));
                    adapter.setLoading(true);
                    break;
            }
        } catch (JSONException e) {
            // A malformed reply is only logged; the spinner was already stopped above.
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadMore() {
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/history");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        // The loading row is already the last item, so the count minus one is the number of
        // videos shown.
        query.put("skip", String.valueOf(adapter.getItemCount() - 1));
        query.put("take", "10");
        new HttpRequester(this, Util.POST, query, 33, this);
    }
}
