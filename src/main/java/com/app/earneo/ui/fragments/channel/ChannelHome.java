/*
 * Loads the first page of a channel's videos, at most five, and shows them in a pull-to-refresh
 * list. The host calls initializeVariable to bind the views and start the spinner, then calls
 * getChannelHome with a channel id, which is kept so onRefresh can repeat the same request. The
 * reply to the task 20 request comes back through onTaskCompleted. It rebuilds the shared videos
 * list, puts a null ad slot at its head, hands the list to the adapter and switches between the
 * list and the no-data text. Nothing here requests any further page.
 */
package com.app.earneo.ui.fragments.channel;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.VideoAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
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

public class ChannelHome extends ChannelView implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener {

    private SwipeRefreshLayout swipe;
    private RecyclerView videosListView;
    private List<Video> videos;
    private VideoAdapter adapter;
    CoordinatorLayout rootLayout;
    private TextView nodata;


    /**
     * Empty until getChannelHome stores an id, so a refresh before that call requests with an
     * empty id.
     */
    String channelId = "";
    Context context;


    /**
     * Must run before any request, because onTaskCompleted uses the views and the list bound here.
     * The adapter gets null as its third argument, where ChannelVideos passes itself as the
     * load-more listener.
     */
    public void initializeVariable(View view, Context context, FragmentManager fragmentManager) {
        this.context = context;
        videosListView = view.findViewById(R.id.homeList);
        swipe = view.findViewById(R.id.swipe);
        rootLayout = view.findViewById(R.id.rootLayout);
        nodata = view.findViewById(R.id.nodata);
        videos = new ArrayList<>();
        swipe.setOnRefreshListener(this);
        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new VideoAdapter(context, fragmentManager, null);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Show the loading row once the list is scrolled close to its end
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The check is for equality, not greater-or-equal. With 12 items it fires only
                // while position 10 is the last fully visible row, so a fling that passes that row
                // makes no call.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }
            }
        });

        // The spinner is switched on during setup and is switched off only when a task 20 reply
        // arrives.
        swipe.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        // The lambda is posted to the current thread's looper, so it runs after the refresh
        // callback returns. The spinner is switched off before the request is sent.
        new Handler().post(() -> {
            swipe.setRefreshing(false);
            getChannelHome(channelId);
        });
    }

    public void getChannelHome(String channelId) {
        this.channelId = channelId;
        HashMap<String, String> params = new HashMap<String, String>();
        // Always asks for the first page, with skip=0 and take=5, and sends the stored user id and
        // token as query parameters.
        String url = "https://api.videohub.example/userApi/channels/" + this.channelId + "/trending?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken() + "&skip=0&take=5";
        params.put("url", url);
        // Task code 20 marks this first-page request, and onTaskCompleted ignores every other
        // code.
        new HttpRequester(context, Util.GET, params, 20, this);
    }


    @Override
    public void onTaskCompleted(String json, int task) {
        Log.i("home videos", "-->" + task);
        if (task == 20) {
            if (swipe.isRefreshing()) {
                swipe.setRefreshing(false);
            }

            try {
                // The list is cleared before parsing, so a reply that fails to parse leaves it
                // empty and never passes it to the adapter.
                videos.clear();
                JSONObject jobj = new JSONObject(json);
                // When success is false or missing, nothing below runs and the views keep their
                // current state.
                if (jobj.optBoolean("success")) {
                    JSONObject channelObject = jobj.optJSONObject("channel");
                    // getJSONArray throws when videos is missing, which sends control to the catch
                    // below.
                    JSONArray videoArray = jobj.getJSONArray("videos");

                    for (int i = 0; i < videoArray.length(); i++) {
                        videosListView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                        JSONObject videoJson = videoArray.getJSONObject(i);
                        Video video = new Video();
                        video.setThumbnail(videoJson.optString("default_image"));
                        video.setChannelImageURL(channelObject.optString("picture"));
                        video.setTitle(videoJson.optString("title"));
                        video.setChannelName(channelObject.optString("name"));
                        video.setViews("" + videoJson.optInt("watch_count"));
                        video.setDuration(videoJson.optString("duration"));
                        video.setSubtitleUrl(videoJson.optString("subtitle"));
                        video.setId("" + videoJson.optInt("id"));
                        video.setChannelId("" + videoJson.optInt("channel_id"));
                        video.setDate(videoJson.optString("publish_time"));
                        // Any wishlist_status above zero counts as wished, and a missing value
                        // reads as 0, which means not wished.
                        video.setIs_wish(videoJson.optInt("wishlist_status") > 0);
                        video.setShareUrl(videoJson.optString("share_url"));
                        video.setPay_per_view(videoJson.optBoolean("pay_per_view_status"));
                        video.setAmount(videoJson.optString("ppv_amount"));
                        video.setNotes(videoJson.optString("ppv_notes"));
                        video.setCurrency(videoJson.optString("currency"));
                        // The video counts as paid when type_of_subscription is the string 1,
                        // ignoring case. The raw value is also stored as the payment type two
                        // lines below.
                        video.setPaidStatus(videoJson.optString("type_of_subscription").equalsIgnoreCase("1"));
                        video.setSubscriberStatus(videoJson.optString("is_ppv_subscribe_page"));
                        video.setType_of_payment(videoJson.optString("type_of_subscription"));
                        // This is written once per video, so after the loop the stored currency is
                        // that of the last video in the page.
                        PrefHelper.getInstance().setCurrency(videoJson.optString("currency"));
                        videos.add(video);
                    }
                    videos.add(0, null); // the adapter's ad slot (position 0)
                    adapter.addVideos(videos);
                    // Size 1 means only the null ad slot is present, so the reply had no videos.
                    // For example, 3 videos give size 4, and the list is shown.
                    if (videos.size() == 1) {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    } else {
                        videosListView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
