/*
 * Lists a channel's videos with pull-to-refresh and paging. initializeVariable binds the views,
 * starts the spinner and registers this class as the adapter's load-more listener.
 * getChannelVideos stores the channel id and requests the first ten videos as task 20, while
 * onLoadMore requests the next ten as task 60, using an offset read from the adapter.
 * onTaskCompleted turns each video object in a reply into a Video through initWithJson, pairing it
 * with the reply's channel object. A first page replaces the adapter's contents behind a null ad
 * slot and toggles the no-data text, while a later page is appended and decides whether loading
 * stays armed.
 */
package com.app.earneo.ui.fragments.channel;

import android.content.Context;
import android.os.Handler;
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

public class ChannelVideos extends ChannelView implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    private SwipeRefreshLayout swipe;
    private RecyclerView videosListView;
    /**
     * One list serves both first pages and later pages, and each reply clears it before filling
     * it.
     */
    private List<Video> videos;
    private VideoAdapter adapter;
    CoordinatorLayout rootLayout;
    private TextView nodata;


    /**
     * Stored by getChannelVideos and reused by onRefresh and onLoadMore; it stays empty until that
     * first call.
     */
    String channelId = "";
    Context context;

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
        // Passing this lets the adapter call onLoadMore to fetch further pages.
        adapter = new VideoAdapter(context, fragmentManager, this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Show the loading row once the list is scrolled close to its end
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires only while the second-to-last row is exactly the last fully visible one.
                // showLoading is called again each time this holds during scrolling.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }
            }
        });

        // The spinner stays on until the first task 20 reply arrives.
        swipe.setRefreshing(true);
    }

    @Override
    public void onRefresh() {
        new Handler().post(() -> {
            // Unlike the home view, this turns the spinner on, and the task 20 reply turns it off.
            swipe.setRefreshing(true);
            getChannelVideos(channelId);
        });
    }

    public void getChannelVideos(String channelId) {
        this.channelId = channelId;
        HashMap<String, String> params = new HashMap<String, String>();
        // Fetches the first page only, with skip=0 and take=10.
        String url = "https://api.videohub.example/userApi/channels/" + this.channelId + "/videos?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken() + "&skip=0&take=10";
        params.put("url", url);
        new HttpRequester(context, Util.GET, params, 20, this);
    }


    @Override
    public void onTaskCompleted(String json, int task) {
        if (task == 20) {
            if (swipe.isRefreshing()) {
                swipe.setRefreshing(false);
            }

            try {
                // The list is cleared before parsing, so a failed parse leaves it empty and never
                // passes it to the adapter.
                videos.clear();
                JSONObject jobj = new JSONObject(json);
                if (jobj.optBoolean("success")) {
                    JSONArray videoArray = jobj.getJSONArray("videos");

                    for (int i = 0; i < videoArray.length(); i++) {
                        videosListView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                        JSONObject video = videoArray.getJSONObject(i);
                        // getJSONObject throws if channel is missing, which sends the whole reply
                        // to the catch, so no rows are added.
                        JSONObject channelObject = jobj.getJSONObject("channel");
                        videos.add(initWithJson(video, channelObject));
                    }
                    videos.add(0, null); // the adapter's ad slot (position 0)
                    adapter.addVideos(videos);
                    // Size 1 means only the null ad slot is present, so no videos came back.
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
        } else if (task == 60) {
            if (swipe.isRefreshing()) {
                swipe.setRefreshing(false);
            }
            try {
                JSONObject jobj = new JSONObject(json);
                if (jobj.optBoolean("success")) {
                    JSONArray videoArray = jobj.getJSONArray("videos");

                    // An empty page ends paging: the loading row is dismissed and loading is
                    // disarmed.
                    if (videoArray.length() > 0) {
                        // The list is cleared and refilled with only this page's videos before
                        // they are appended.
                        videos.clear();
                        for (int i = 0; i < videoArray.length(); i++) {
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                            JSONObject video = videoArray.getJSONObject(i);
                            JSONObject channelObject = jobj.getJSONObject("channel");
                            videos.add(initWithJson(video, channelObject));
                        }
                        adapter.dismissLoading();
                        adapter.addVideosMore(videos);
                        // Loading is re-armed only after a non-empty page, so the next scroll to
                        // the end can request another page.
                        adapter.setLoading(true);

                    } else {
                        adapter.dismissLoading();
                        adapter.setLoading(false);
                    }
                } else {
                    adapter.dismissLoading();
                    adapter.setLoading(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadMore() {
        adapter.showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        // skip is the item count minus the ad slot and the loading row shown just above; for
        // example, the ad slot, 20 videos and a loading row give skip=20.
        String url = "https://api.videohub.example/userApi/channels/" + channelId + "/videos?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + String.valueOf(adapter.getItemCount() - 2) + "&take=10";
        params.put("url", url);
        // Task code 60 routes the reply to the append branch of onTaskCompleted.
        new HttpRequester(context, Util.GET, params, 60, this);
    }

    /**
     * Builds one Video from a video object and its channel object. Missing strings read as empty
     * and missing numbers as 0, so an absent id becomes the string 0. Unlike the loop in
     * ChannelHome, this method does not store the currency in preferences.
     */
    public Video initWithJson(JSONObject jsonDict, JSONObject channelObject) {
        Video video = new Video();
        video.setThumbnail(jsonDict.optString("default_image"));
        video.setChannelImageURL(channelObject.optString("picture"));
        video.setChannelName(channelObject.optString("name"));
        video.setTitle(jsonDict.optString("title"));
        video.setViews("" + jsonDict.optInt("watch_count"));
        video.setDuration(jsonDict.optString("duration"));
        video.setSubtitleUrl(jsonDict.optString("subtitle"));
        video.setId("" + jsonDict.optInt("id"));
        video.setChannelId("" + jsonDict.optInt("channel_id"));
        video.setDate(jsonDict.optString("publish_time"));
        // wishlist_status is read as a number where any value above zero means true.
        video.setIs_wish(jsonDict.optInt("wishlist_status") > 0 ? true : false);
        video.setShareUrl(jsonDict.optString("share_url"));
        video.setPay_per_view(jsonDict.optBoolean("pay_per_view_status"));
        video.setAmount(jsonDict.optString("ppv_amount"));
        video.setNotes(jsonDict.optString("ppv_notes"));
        video.setCurrency(jsonDict.optString("currency"));
        // The video counts as paid when type_of_subscription equals 1, ignoring case. The raw
        // value is also kept as the payment type two lines below.
        video.setPaidStatus(jsonDict.optString("type_of_subscription").equalsIgnoreCase("1") ? true : false);
        video.setSubscriberStatus(jsonDict.optString("is_ppv_subscribe_page"));
        video.setType_of_payment(jsonDict.optString("type_of_subscription"));
        return video;
    }
}
