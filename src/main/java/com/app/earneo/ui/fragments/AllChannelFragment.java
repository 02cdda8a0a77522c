/*
 * Lists channels in a RecyclerView, ten per request, with pull-to-refresh and scroll-driven
 * paging. onViewCreated wires the list and calls loadChannels for the first page. onLoadMore asks
 * for the next page using the adapter's row count as the offset, and onRefresh clears the local
 * list and starts again. Both replies come back to onTaskCompleted, which turns each JSON object
 * into a Channel through initWithJson and hands the results to ChannelAdapter. The requests send
 * only the url, skip and take.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.ChannelAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Channel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener and HTTP result listener, and is also passed as
 * ChannelAdapter's second constructor argument.
 */
public class AllChannelFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {


    SwipeRefreshLayout swipe;
    TextView nodata;
    private RecyclerView channelsView;
    /**
     * Holds the channels from first-page loads; case 51 adds to it without clearing it, so
     * onRefresh clears it before each reload.
     */
    private List<Channel> channels;
    private CoordinatorLayout rootLayout;
    private ChannelAdapter adapter;

    public static AllChannelFragment newInstance() {
        AllChannelFragment fragment = new AllChannelFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment_trending layout; the channel list lives in its homeList view.
        View view = inflater.inflate(R.layout.fragment_trending, container, false);

        rootLayout = view.findViewById(R.id.rootLayout);
        swipe = view.findViewById(R.id.swipe);
        nodata = view.findViewById(R.id.nodata);
        channelsView = view.findViewById(R.id.homeList);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are already found in onCreateView, so setup here can use them; loadChannels
        // runs last, once the adapter is attached.
        channels = new ArrayList<>();
        swipe.setOnRefreshListener(this);

        channelsView.setHasFixedSize(true);
        channelsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        channelsView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ChannelAdapter(getActivity(), this);
        channelsView.setAdapter(adapter);


        channelsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                int currentItem = llm.findLastCompletelyVisibleItemPosition();

                // The same trigger as the wish list: with an item count of 10, the loading row is
                // asked for when position 8 is fully visible.
                if (currentItem == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }
            }
        });

        loadChannels();
    }


    private void loadChannels() {
        // Marks the adapter ready for load-more before the first page is requested; the reply
        // comes back as request 51 with skip 0 and take 10.
        adapter.setLoading(true);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/v5/channels_index");
        params.put("skip", "0");
        params.put("take", "10");
        new HttpRequester(getActivity(), Util.POST, params, 51, this);
    }

    // Request codes: 51 first page, 52 next page
    @Override
    public void onTaskCompleted(String result, int requestId) {
        switch (requestId) {
            case 51:
                // Stops the spinner from onRefresh before parsing, so it stops even on bad JSON.
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    String success = json.optString("success");
                    if (success.equals("true")) {
                        JSONArray data = json.optJSONArray("data");
                        // A missing or empty data array shows the empty state; otherwise each
                        // object is converted and appended to channels.
                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.optJSONObject(i);
                                channels.add(initWithJson(object));
                            }

                            // The whole accumulated list goes to the adapter, not just this page.
                            adapter.addVideos(channels);

                            if (channels.isEmpty()) {
                                channelsView.setVisibility(View.GONE);
                                nodata.setVisibility(View.VISIBLE);
                            } else {
                                channelsView.setVisibility(View.VISIBLE);
                                nodata.setVisibility(View.GONE);
                            }
                        } else {
                            channelsView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // On a failure reply the error text is shown, but the list stays visible
                        // with whatever it already holds.
                        Util.showSnackbar(rootLayout, json.optString("error_messages"));
                        channelsView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 52:
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    String success = json.optString("success");
                    if (success.equals("true")) {
                        JSONArray data = json.optJSONArray("data");
                        List<Channel> loadedChannels = new ArrayList<>();

                        if (data != null && data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.optJSONObject(i);
                                loadedChannels.add(initWithJson(object));
                            }

                            // Same order as the wish list: remove the loading row, append the
                            // page, then call setLoading(true).
                            adapter.dismissLoading();
                            adapter.addVideosMore(loadedChannels);
                            adapter.setLoading(true);
                        } else {
                            // Unlike the wish list, an empty page, a failure reply or bad JSON all
                            // end with setLoading(false), the reverse of the call that re-enables
                            // load-more.
                            adapter.dismissLoading();
                            adapter.setLoading(false);
                        }
                    } else {
                        Util.showSnackbar(rootLayout, json.optString("error_messages"));
                        adapter.dismissLoading();
                        adapter.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.dismissLoading();
                    adapter.setLoading(false);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Turns the spinner on and reloads from the first page; case 51 turns it off again.
        new Handler().post(() -> {
            swipe.setRefreshing(true);
            channels.clear();
            loadChannels();
        });
    }

    @Override
    public void onLoadMore() {
        adapter.showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/v5/channels_index");
        // The offset is the adapter row count less one; a count of 11 sends skip 10, and the reply
        // arrives as request 52.
        params.put("skip", String.valueOf(adapter.getItemCount() - 1));
        params.put("take", "10");

        new HttpRequester(getActivity(), Util.POST, params, 52, this);

    }


    /**
     * Converts one channel object: missing counts become 0, and subscribed is true only when
     * subscribe_status is exactly 1.
     */
    public Channel initWithJson(JSONObject jobj) {
        Channel channel = new Channel();
        channel.setChannelId(jobj.optString("channel_id"));
        channel.setUserId(jobj.optString("user_id"));
        channel.setPicture(jobj.optString("channel_image"));
        channel.setTitle(jobj.optString("channel_name"));
        channel.setDescription(jobj.optString("channel_description"));
        channel.setNoofvideos(jobj.optInt("no_of_videos"));
        channel.setNoofsubscribers(jobj.optInt("no_of_subscribers"));
        channel.setSubscribed(jobj.optInt("subscribe_status") == 1);
        return channel;
    }

}
