/*
 * Shows a paged list of channels: the user's own channels when the "type" argument is 1, with a
 * button that opens CreateChannel, and the subscribed-channels endpoint for any other type.
 * onResume and pull-to-refresh clear the list and call loadChannels, which asks for the first ten
 * channels through HttpRequester. The reply returns to onTaskCompleted under code 45 or 51 and is
 * handed to the adapter with addVideos. onLoadMore asks for the next page under code 50 or 52, and
 * those replies are added with addVideosMore. After each follow-up page the fragment sets the
 * adapter's loading flag to true if rows arrived, or to false for an empty page, a failure reply
 * or JSON that does not parse.
 */
package com.app.earneo.ui.fragments;

import android.content.Intent;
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
import com.app.earneo.ui.activities.CreateChannel;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh listener, HTTP callback and load-more listener, so every request it
 * starts reports back to onTaskCompleted, where the service code separates first pages from
 * follow-up pages.
 */
public class ChannelFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    SwipeRefreshLayout swipe;
    TextView nodata;
    private RecyclerView channelsView;
    private ChannelAdapter adapter;
    /**
     * Buffer for a first page; it is emptied before every first-page request and again when the
     * reply arrives, then passed whole to the adapter.
     */
    private List<Channel> channels;
    /**
     * Read from the arguments in onViewCreated; 1 selects the user's own channels and 2 sends a
     * GET for subscribed channels; any other value uses the subscribed URL but sends it by POST
     * under the same codes as type 1.
     */
    private int type = 0;
    private CoordinatorLayout rootLayout;
    private FloatingActionButton addChannel;

    public ChannelFragment() {
    }

    /**
     * Keeps type in the arguments Bundle, which the system restores when it re-creates the
     * fragment, so onViewCreated can read it back.
     */
    public static ChannelFragment newInstance(int type) {
        ChannelFragment channelFragment = new ChannelFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        channelFragment.setArguments(args);
        return channelFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks the views up; onViewCreated wires them and depends on every field here being
        // set.
        View rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        rootLayout = rootView.findViewById(R.id.rootLayout);
        swipe = rootView.findViewById(R.id.swipe);
        nodata = rootView.findViewById(R.id.nodata);
        addChannel = rootView.findViewById(R.id.add);
        channelsView = rootView.findViewById(R.id.channels_view);
        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires creation through newInstance, because getArguments() returns null when no
        // arguments were set and this call would then throw.
        type = getArguments().getInt("type");
        channels = new ArrayList<>();
        addChannel.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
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

                // The cast holds because a LinearLayoutManager is set above; for example, with 12
                // rows the check passes when position 10 is the last fully visible row.
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                // Show the loading row once the second-to-last item is fully visible
                if (pos == (adapter.getItemCount() - 2)) {
                    adapter.showLoading();
                }
            }
        });

        // When the user comes back from the create screen, onResume runs again and reloads the
        // list, so a new channel shows up without a manual refresh.
        addChannel.setOnClickListener(v -> startActivity(new Intent(getActivity(), CreateChannel.class)));
    }

    private void loadChannels() {
        // The first-page replies never change this flag, so it stays true until a follow-up page
        // arrives empty or fails.
        adapter.setLoading(true);
        channels.clear();

        HashMap<String, String> params = new HashMap<>();
        // Type 1 sends id, token, skip and take as separate parameters; the other branch puts them
        // into the URL's query string.
        if (type == 1) {
            params.put("url", "https://api.videohub.example/userApi/mychannel/list");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("skip", "0");
            params.put("take", "10");
            params.put("device_type", "android");
        } else {
            params.put("url", "https://api.videohub.example/userApi/channels/subscribed?id=" + PrefHelper.getInstance().getID() +
                    "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + "0&take=10");

        }
        // Method and code are picked together: type 2 uses GET with code 45, whose reply carries a
        // "channels" array, and every other type uses POST with code 51, whose reply carries
        // "data".
        new HttpRequester(getActivity(), type == 2 ? Util.GET : Util.POST, params, type == 2 ? 45 : 51, ChannelFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the SwipeRefreshLayout runs the block after the view is attached, so
        // setRefreshing shows the spinner; the clear here repeats the one inside loadChannels.
        swipe.post(() -> {
            swipe.setRefreshing(true);
            channels.clear();
            loadChannels();
        });
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Codes 45 and 51 are first pages and reset the list; 50 and 52 are follow-up pages and
        // are added to it; any other code is ignored.
        switch (serviceCode) {
            case 45:
                // The spinner is stopped before parsing, so it also stops when the reply is not
                // valid JSON and the catch below only logs the error.
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                channels.clear();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns "true" for a JSON boolean true as well as for the string,
                    // so both forms pass this test.
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("channels");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                channels.add(initWithJson(object));
                            }
                            // Reached only when at least one channel was parsed; an empty array
                            // skips the adapter and only swaps the list for the nodata view,
                            // leaving the adapter's earlier rows in place.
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
                        // On a failure reply the server's error_messages text goes to a snackbar
                        // and the list stays visible with whatever the adapter already held.
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                        channelsView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // Same handling as code 45, except that the rows are read from a "data" array.
            case 51:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                channels.clear();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                channels.add(initWithJson(object));
                            }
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
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                        channelsView.setVisibility(View.VISIBLE);
                        nodata.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            // Follow-up page for type 2: rows go into a new list so the first-page buffer is
            // untouched, and are then added after the existing rows.
            case 50:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("channels");
                        ArrayList<Channel> loadedChannels = new ArrayList<>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                loadedChannels.add(initWithJson(object));
                            }
                            // dismissLoading here matches the showLoading from onLoadMore or the
                            // scroll listener; after the new rows are added the flag is set true,
                            // while the empty, failure and parse-error branches set it false.
                            adapter.dismissLoading();
                            adapter.addVideosMore(loadedChannels);
                            adapter.setLoading(true);
                        } else {
                            adapter.dismissLoading();
                            adapter.setLoading(false);
                        }
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                        adapter.dismissLoading();
                        adapter.setLoading(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.dismissLoading();
                    adapter.setLoading(false);
                }

                break;
            // Follow-up page for every type other than 2, read from "data"; otherwise the same as
            // code 50.
            case 52:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        ArrayList<Channel> loadedChannels = new ArrayList<>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                loadedChannels.add(initWithJson(object));
                            }
                            adapter.dismissLoading();
                            adapter.addVideosMore(loadedChannels);
                            adapter.setLoading(true);
                        } else {
                            adapter.dismissLoading();
                            adapter.setLoading(false);
                        }
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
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
        // The spinner stays until the reply, as in onResume.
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
        if (type == 1) {
            params.put("url", "https://api.videohub.example/userApi/mychannel/list");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            // skip is the adapter's row count minus one, read after the showLoading call above;
            // for example, 11 rows give skip=10 with take=10.
            params.put("skip", String.valueOf(adapter.getItemCount() - 1));
            params.put("device_type", "android");
            params.put("take", "10");
        } else {
            params.put("url", "https://api.videohub.example/userApi/channels/subscribed?id=" + PrefHelper.getInstance().getID() +
                    "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + String.valueOf(adapter.getItemCount() - 1) + "&take=10");
        }
        // Mirrors loadChannels: type 2 sends a GET under code 50, and every other type sends a
        // POST under code 52, so each reply reaches the matching follow-up case.
        new HttpRequester(getActivity(), type == 2 ? Util.GET : Util.POST, params, type == 2 ? 50 : 52, ChannelFragment.this);
    }

    /**
     * The opt getters turn missing fields into empty strings or 0, so a sparse object still yields
     * a Channel; "name" becomes the title, and subscribe_status counts as subscribed only when it
     * equals 1, so 0, 2 or a missing value all read as not subscribed.
     */
    public Channel initWithJson(JSONObject object) {
        Channel channel = new Channel();
        channel.setChannelId(object.optString("id"));
        channel.setUserId(object.optString("user_id"));
        channel.setPicture(object.optString("picture"));
        channel.setTitle(object.optString("name"));
        channel.setDescription(object.optString("description"));
        channel.setNoofvideos(object.optInt("videos_count"));
        channel.setNoofsubscribers(object.optInt("subscribers_count"));
        channel.setSubscribed(object.optInt("subscribe_status") == 1);
        channel.setFbLink(object.optString("facebook_link"));
        channel.setTwitterLink(object.optString("twitter_link"));
        channel.setInstaLink(object.optString("instagram_link"));
        return channel;
    }
}
