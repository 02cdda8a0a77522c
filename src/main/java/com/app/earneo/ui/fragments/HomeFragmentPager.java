/*
 * Shows one home tab's video list, chosen by the categoryId argument. Recommended and Recent fetch
 * through GET endpoints, and any other value is sent as category_id to a POST category endpoint.
 * Each request goes out through HttpRequester with a service code, and onTaskCompleted routes each
 * reply by that code: 85 and 64 replace the list with a first page, while 86 and 66 append a
 * further page. Pull to refresh reloads the first page, and onLoadMore requests the next ten from
 * an offset taken from the adapter's count. vidObject and initWithJson turn the two JSON shapes
 * into Video objects.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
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
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentPager extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {
    private SwipeRefreshLayout swipe;
    private RecyclerView videosListView;
    private VideoAdapter adapter;
    /**
     * Reused by every category first-page reply (code 64), which clears it before refilling.
     */
    private List<Video> videos;
    MainActivity activity;
    String categoryId;
    private TextView nodata;

    /**
     * The stored categoryId decides, in onViewCreated, onRefresh and onLoadMore, which endpoint
     * serves this page.
     */
    public static HomeFragmentPager newInstance(String categoryId) {
        HomeFragmentPager fragment = new HomeFragmentPager();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (MainActivity) getActivity();
        // Relies on the Bundle that newInstance sets.
        categoryId = getArguments().getString("categoryId");
        videos = new ArrayList<>();

        // swipe and videosListView were bound in onCreateView, which the fragment lifecycle runs
        // before this method.
        swipe.setOnRefreshListener(this);

        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter is given this fragment, whose onLoadMore fetches the next page.
        adapter = new VideoAdapter(activity, activity.getSupportFragmentManager(), this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);
        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shows the loading row once the item two from the end is fully visible; for
                // example, with 12 items it fires when position 10 is fully visible.
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (lastVisibleItemPosition == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }

            }
        });
        // The spinner is cleared by whichever reply case handles the first page.
        swipe.setRefreshing(true);
        // Makes the same three-way choice as onRefresh and onLoadMore. An offset of "0" makes the
        // GET methods use code 85, so the reply replaces the list.
        if (categoryId.equalsIgnoreCase("Recommended")) {
            recommendedVideos("0");
        } else if (categoryId.equalsIgnoreCase("Recent")) {
            recentVideos("0");
        } else {
            loadData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_pager, container, false);

        videosListView = view.findViewById(R.id.homeList);
        swipe = view.findViewById(R.id.swipe);
        nodata = view.findViewById(R.id.nodata);

        return view;
    }

    public void recommendedVideos(String skip) {
        HashMap<String, String> params = new HashMap<>();
        // Requests pages of ten with the id and token in the query string; the logged URL below
        // leaves the token out.
        params.put("url", "https://api.videoapp.example/userApi/videos/recommended" + "?id=" + PrefHelper.getInstance().getID() +
                "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + skip + "&take=10");
        Log.i("recommendedVideos", "https://api.videoapp.example/userApi/videos/recommended" + "?id=" + PrefHelper.getInstance().getID() +
                "&skip=" + skip + "&take=10");

        // 85 loads the first page, 86 appends a further page
        new HttpRequester(getActivity(), Util.GET, params, skip.equals("0") ? 85 : 86, HomeFragmentPager.this);

    }

    public void recentVideos(String skip) {
        HashMap<String, String> params = new HashMap<>();
        // Sends no id or token, unlike the recommended feed.
        params.put("url", "https://api.videoapp.example/userApi/videos/recent" + "?skip=" + skip + "&take=10");
        Log.i("recent", "https://api.videoapp.example/userApi/videos/recent" + "?skip=" + skip + "&take=10");

        new HttpRequester(getActivity(), Util.GET, params, skip.equals("0") ? 85 : 86, HomeFragmentPager.this);

    }

    /**
     * Always fetches the first page: skip 0 with code 64, so the reply replaces the list. Later
     * pages go through onLoadMore with code 66.
     */
    public void loadData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/categories/videos");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("skip", "0");
        params.put("take", "10");
        params.put("category_id", categoryId);

        new HttpRequester(getActivity(), Util.POST, params, 64, HomeFragmentPager.this);
    }

    @Override
    public void onRefresh() {
        // Posted to a Handler on the current thread's looper, so the reload runs after the refresh
        // callback returns. Every branch asks for offset 0, so the reply replaces the list.
        new Handler().post(() -> {
            if (categoryId.equalsIgnoreCase("Recommended")) {
                recommendedVideos("0");
            } else if (categoryId.equalsIgnoreCase("Recent")) {
                recentVideos("0");
            } else {
                loadData();
            }
        });
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        Log.i("serviceCode", "-->" + serviceCode);
        switch (serviceCode) {
            // Handles a further category page: it appends the parsed videos after removing the
            // loading row, then calls setLoading(true).
            case 66:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray array = jsonObject.optJSONArray("data");

                        List<Video> videos = new ArrayList<>();
                        for (int i = 0; array != null && i < array.length(); i++) {
                            videos.add(vidObject(array.getJSONObject(i)));
                        }
                        adapter.dismissLoading();
                        adapter.addVideosMore(videos);
                        adapter.setLoading(true);
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        // Any of these three error codes makes the activity log out; a missing
                        // error_code reads as 0, so other failures only show the empty view.
                        if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                            activity.logout();
                        }
                    }
                } catch (JSONException e) {
                    // Removes the loading row so an unparsable reply does not leave it on screen.
                    e.printStackTrace();
                    adapter.dismissLoading();
                }

                break;

            case 64:
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    // Clears the shared list first so that a refresh replaces the contents rather
                    // than adding to them.
                    videos.clear();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray array = jsonObject.optJSONArray("data");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                            JSONObject object = array.getJSONObject(i);
                            Video video = vidObject(object);
                            videos.add(video);
                        }
                        videos.add(0, null); // the adapter's ad slot (position 0)
                        adapter.addVideos(videos);
                        // Size 1 means only the null ad slot is present because the reply had no
                        // videos, so the empty view shows instead of the list.
                        if (videos.size() == 1){
                            videosListView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        }else{
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                            activity.logout();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // Handles a Recommended or Recent first page, where each item carries its channel in a
            // nested get_channel object. A missing get_channel throws JSONException, which drops
            // the whole page after only printing the trace.
            case 85:
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {

                        JSONArray jsonArray = object.optJSONArray("videos");
                        List<Video> videoList = new ArrayList<>();
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            JSONObject channelObject = jsonArray.getJSONObject(i).getJSONObject("get_channel");
                            Video video = initWithJson(jsonObject, channelObject);
                            videoList.add(video);
                        }
                        videoList.add(0, null); // the adapter's ad slot (position 0)
                        adapter.addVideos(videoList);
                        if (videoList.size() == 1){
                            videosListView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        }else{
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        if (object.optInt("error_code") == 103 || object.optInt("error_code") == 104 || object.optInt("error_code") == 9001) {
                            activity.logout();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Handles a Recommended or Recent further page, parsed like code 85 but appended like
            // code 66.
            case 86:
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.optString("success").equals("true")) {

                        JSONArray jsonArray = object.optJSONArray("videos");
                        List<Video> videoList = new ArrayList<>();
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            JSONObject channelObject = jsonArray.getJSONObject(i).getJSONObject("get_channel");
                            Video video = initWithJson(jsonObject, channelObject);
                            videoList.add(video);
                        }
                        adapter.dismissLoading();
                        adapter.addVideosMore(videoList);
                        adapter.setLoading(true);
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        if (object.optInt("error_code") == 103 || object.optInt("error_code") == 104 || object.optInt("error_code") == 9001) {
                            activity.logout();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.dismissLoading();
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // skip is the adapter count minus the ad slot and the loading row. For example, the ad
        // slot, 10 videos and the loading row give a count of 12, so skip is 10.
        adapter.showLoading();
        // getItemCount is read after the showLoading call above, so the count in the example
        // includes the loading row.
        if (categoryId.equalsIgnoreCase("Recommended")) {
            recommendedVideos(String.valueOf(adapter.getItemCount() - 2));
        } else if (categoryId.equalsIgnoreCase("Recent")) {
            recentVideos(String.valueOf(adapter.getItemCount() - 2));
        } else {
            // Category pages are built here rather than in loadData so the offset and code 66 can
            // differ; the reply is appended rather than replacing the list.
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/categories/videos");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("skip", String.valueOf(adapter.getItemCount() - 2));
            params.put("category_id", categoryId);
            params.put("take", "10");

            new HttpRequester(getActivity(), Util.POST, params, 66, HomeFragmentPager.this);
        }

    }

    /**
     * Maps the flat item shape of the category endpoint. For a missing key, optString yields an
     * empty string and optInt or optBoolean yield zero or false, so absent fields never throw.
     * Each call also stores the item's currency in PrefHelper, so after a page the last item's
     * currency is the one kept.
     */
    private Video vidObject(JSONObject object) {
        Video video = new Video();

        video.setThumbnail(object.optString("video_image"));
        video.setChannelImageURL(object.optString("channel_image"));
        video.setTitle(object.optString("title"));
        video.setChannelName(object.optString("channel_name"));
        video.setChannelId(object.optString("channel_id"));
        video.setViews(object.optString("watch_count"));
        video.setDuration(object.optString("duration"));
        video.setSubtitleUrl(object.optString("subtitle"));
        video.setId(object.optString("video_tape_id"));
        video.setDate(object.optString("publish_time"));
        // Any wishlist_status above zero counts as wished, so a missing value reads as not wished.
        video.setIs_wish(object.optInt("wishlist_status") > 0);
        video.setShareUrl(object.optString("share_url"));
        video.setPay_per_view(object.optBoolean("pay_per_view_status"));
        video.setAmount(object.optString("ppv_amount"));
        video.setCurrency(object.optString("currency"));
        video.setNotes(object.optString("ppv_notes"));
        // Marked paid only when type_of_subscription equals "1" ignoring case; the same string is
        // stored as the payment type below.
        video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
        video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
        video.setType_of_payment(object.optString("type_of_subscription"));
        PrefHelper.getInstance().setCurrency(object.optString("currency"));
        return video;
    }

    /**
     * Maps the recommended and recent item shape, taking the channel picture, name and id from the
     * nested object. Numeric ids are turned into strings, so a missing id becomes "0". Unlike
     * vidObject, it does not write the currency to PrefHelper.
     */
    public Video initWithJson(JSONObject jsonObject, JSONObject channelObject) {
        Video video = new Video();
        video.setThumbnail(jsonObject.optString("default_image"));
        video.setChannelImageURL(channelObject.optString("picture"));
        video.setChannelName(channelObject.optString("name"));
        video.setTitle(jsonObject.optString("title"));
        video.setViews(jsonObject.optString("watch_count"));
        video.setDuration(jsonObject.optString("duration"));
        video.setSubtitleUrl(jsonObject.optString("subtitle"));
        video.setId(jsonObject.optInt("id") + "");
        video.setChannelId(channelObject.optInt("id") + "");
        video.setDate(jsonObject.optString("publish_time"));
        video.setIs_wish(jsonObject.optInt("wishlist_status") > 0);
        video.setShareUrl(jsonObject.optString("share_url"));
        video.setPay_per_view(jsonObject.optBoolean("pay_per_view_status"));
        video.setAmount(jsonObject.optString("ppv_amount"));
        video.setNotes(jsonObject.optString("ppv_notes"));
        video.setCurrency(jsonObject.optString("currency"));
        video.setPaidStatus(jsonObject.optString("type_of_subscription").equalsIgnoreCase("1"));
        video.setSubscriberStatus(jsonObject.optString("is_ppv_subscribe_page"));
        video.setType_of_payment(jsonObject.optString("type_of_subscription"));
        return video;
    }
}
