/*
 * Builds the following page for a logged-in user: a strip of subscribed channels above a paged
 * list of their videos, both fed to a FollowingAdapter. onResume and pull-to-refresh call
 * loadSubscribers (code 43), and its reply at once triggers loadSubscriberVideos (code 20), so the
 * channel request always comes before the video request. While loading, the spinner stops only
 * when the video reply arrives. The first video page reaches the adapter with two null
 * placeholders in front, and onLoadMore asks for more pages under code 60, which are added after
 * the existing rows. A failed first video page that carries error code 103, 104 or 9001 logs the
 * user out through MainActivity.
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
import com.app.earneo.adapters.FollowingAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Channel;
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

public class FollowingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    /**
     * Set in onCreate by casting the host, so this fragment must be hosted by MainActivity; the
     * adapter setup and the logout path both use it.
     */
    MainActivity activity;
    public CoordinatorLayout rootLayout;
    private TextView nodata;
    private SwipeRefreshLayout swipe;
    private RecyclerView videosListView;
    private FollowingAdapter adapter;
    /**
     * Video rows for the adapter; on the first page it also holds the two null placeholders, and
     * code 60 reuses it to carry each added page.
     */
    private List<Video> videos;
    private List<Channel> channels;

    public FollowingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the host activity is anything other than MainActivity.
        activity = (MainActivity) getActivity();
        videos = new ArrayList<>();
        channels = new ArrayList<>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trending, container, false);
        videosListView = rootView.findViewById(R.id.homeList);
        rootLayout = rootView.findViewById(R.id.rootLayout);
        swipe = rootView.findViewById(R.id.swipe);
        nodata = rootView.findViewById(R.id.nodata);
        swipe.setOnRefreshListener(this);

        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter also receives rootLayout, so rootLayout has to be looked up before this
        // line.
        adapter = new FollowingAdapter(activity, activity.getSupportFragmentManager(), rootLayout, this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // For example, with 14 rows the check passes when position 12 is the last fully
                // visible row.
                int pos = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

                // Show the loading row once the second-to-last item is fully visible
                if (pos == (adapter.getItemCount() - 2)) {
                    adapter.showLoading();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login check runs on every resume, so a user who logs in elsewhere and comes back
        // gets the page loaded.
        swipe.post(() -> {
            if (PrefHelper.getInstance().getLoggedInUser()) {
                swipe.setRefreshing(true);
                loadSubscribers();
            } else {
                swipe.setRefreshing(false);
                // A logged-out user gets only this message; no request is sent and the list is
                // left as it was.
                nodata.setText("Need to login to watch following page.");
                nodata.setVisibility(View.VISIBLE);
            }
        });
    }

    public void loadSubscribers() {
        HashMap<String, String> params = new HashMap<>();
        // Every parameter travels in the GET query string; the first page is skip=0, take=10.
        params.put("url", "https://api.videohub.example/userApi/channels/subscribed?id=" + PrefHelper.getInstance().getID() +
                "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + "0&take=10");
        new HttpRequester(getActivity(), Util.GET, params, 43, FollowingFragment.this);
    }

    public void loadSubscriberVideos() {
        HashMap<String, String> params = new HashMap<>();
        // Same query shape as loadSubscribers plus sort=top; onLoadMore repeats sort=top for its
        // later pages.
        params.put("url", "https://api.videohub.example/userApi/channels/subscribed/videos?id=" + PrefHelper.getInstance().getID() +
                "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + "0&take=10&sort=top");
        new HttpRequester(getActivity(), Util.GET, params, 20, FollowingFragment.this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onRefresh() {
        // When no user is logged in, nothing is requested.
        if (PrefHelper.getInstance().getLoggedInUser())
            new Handler().post(() -> {
                swipe.setRefreshing(true);
                loadSubscribers();
            });
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        switch (serviceCode) {
            case 43:
                // The video request goes out before this reply is parsed, so it is sent even when
                // the channel reply fails or is not valid JSON.
                loadSubscriberVideos();
                channels.clear();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("channels");
                        ArrayList<Channel> loadedChannels = new ArrayList<>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                Channel channel = new Channel();
                                // Ids are read with optInt and turned into strings, so a missing
                                // or non-numeric id becomes "0".
                                channel.setChannelId("" + object.optInt("id"));
                                channel.setUserId("" + object.optInt("user_id"));
                                channel.setPicture(object.optString("picture"));
                                channel.setTitle(object.optString("name"));
                                channel.setDescription(object.optString("description"));
                                channel.setNoofvideos(object.optInt("videos_count"));
                                channel.setNoofsubscribers(object.optInt("subscribers_count"));
                                channel.setSubscribed(object.optInt("subscribe_status") == 1);
                                loadedChannels.add(channel);
                            }
                            // Only a non-empty channel array reaches the adapter; an empty array
                            // or a failure reply leaves the earlier channel strip in place.
                            adapter.dismissLoading();
                            adapter.addChannels(loadedChannels);
                            adapter.setLoading(true);
                        }
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 20:
                // The spinner started by onResume or onRefresh stops here, after both requests
                // have come back.
                videos.clear();
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    videos.clear();
                    JSONObject jsonObject = new JSONObject(response);
                    // Unlike the channel reply, success is read with optBoolean, which accepts a
                    // boolean true or the string "true".
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        // A missing "data" array makes jsonArray null and reads as no videos. A
                        // missing "get_channel" throws a JSONException, which stops parsing of the
                        // remaining items.
                        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                            videos.add(initWithJson(jsonArray.getJSONObject(i),
                                    jsonArray.getJSONObject(i).getJSONObject("get_channel")));
                        }
                        videos.add(0, null); // the adapter's channel strip (position 0)
                        videos.add(1, null); // the adapter's ad slot (position 1)
                        adapter.addVideos(videos);
                        // A size of 2 means only the two placeholders and no videos: for example,
                        // an empty data array gives [null, null] and shows nodata.
                        if (videos.size() == 2) {
                            videosListView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    } else if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                        activity.logout();
                    }
                } catch (JSONException e) {
                    // Parsing stops before the placeholders are inserted and before addVideos, so
                    // the adapter keeps its previous rows.
                    e.printStackTrace();
                }
                break;
            // Follow-up page requested by onLoadMore; the videos list is emptied only when the new
            // page has rows, and then carries just those rows to addVideosMore.
            case 60:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("success")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            videos.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                videos.add(initWithJson(jsonArray.getJSONObject(i),
                                        jsonArray.getJSONObject(i).getJSONObject("get_channel")));
                            }
                            adapter.dismissLoading();
                            adapter.addVideosMore(videos);
                            adapter.setLoading(true);
                        } else {
                            // After dismissLoading, an empty page, a failure reply or bad JSON
                            // sets the loading flag false, while a page with rows sets it true.
                            adapter.dismissLoading();
                            adapter.setLoading(false);
                        }
                    } else {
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

    /**
     * Merges a video object with its nested get_channel object: the channel's picture, name and id
     * come from channel, and everything else comes from object. type_of_subscription feeds two
     * setters: the paid status is true only for "1", and the raw string is kept as the payment
     * type. A wishlist_status above 0 marks the video as wished.
     */
    public Video initWithJson(JSONObject object, JSONObject channel) {
        Video video = new Video();
        video.setThumbnail(object.optString("default_image"));
        video.setChannelImageURL(channel.optString("picture"));
        video.setChannelName(channel.optString("name"));
        video.setTitle(object.optString("title"));
        video.setViews(object.optString("watch_count"));
        video.setDuration(object.optString("duration"));
        video.setSubtitleUrl(object.optString("subtitle"));
        video.setId("" + object.optInt("id"));
        video.setChannelId("" + channel.optInt("id"));
        video.setDate(object.optString("publish_time"));
        video.setIs_wish(object.optInt("wishlist_status") > 0 ? true : false);
        video.setShareUrl(object.optString("share_url"));
        video.setPay_per_view(object.optBoolean("pay_per_view_status"));
        video.setAmount(object.optString("ppv_amount"));
        video.setNotes(object.optString("ppv_notes"));
        video.setCurrency(object.optString("currency"));
        video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
        video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
        video.setType_of_payment(object.optString("type_of_subscription"));
        return video;
    }

    @Override
    public void onLoadMore() {
        adapter.showLoading();
        HashMap<String, String> params = new HashMap<>();
        // skip is three less than the adapter's row count read after showLoading; that count
        // includes the two null placeholders, so for example 13 rows give skip=10.
        params.put("url", "https://api.videohub.example/userApi/channels/subscribed/videos?id=" + PrefHelper.getInstance().getID() +
                "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + String.valueOf(adapter.getItemCount() - 3) + "&take=10&sort=top");
        new HttpRequester(getActivity(), Util.GET, params, 60, FollowingFragment.this);
    }
}
