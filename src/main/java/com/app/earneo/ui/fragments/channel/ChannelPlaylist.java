/*
 * Shows a channel's playlists in a paged list. initializeVariable binds the views and passes this
 * class to the adapter as its load-more listener. getPlaylist stores the channel id and fetches
 * the first ten playlists as task 20, and onLoadMore fetches later pages as task 60, using an
 * offset taken from the adapter's item count. onTaskCompleted parses both kinds of reply into
 * PlaylistModel objects. The first page goes to addVideos and decides between the list and the
 * no-data text, while later pages go to addVideosMore and decide whether loading stays armed. A
 * failed first-page reply with one of three error codes logs the user out and opens sign-in.
 */
package com.app.earneo.ui.fragments.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.PlaylistAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.PlaylistModel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPlaylist extends ChannelView implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    RecyclerView playlistRecycler;
    PlaylistAdapter playlistAdapter;
    SwipeRefreshLayout swipe;
    FrameLayout rootLayout;
    TextView noData;
    /**
     * Handed to the adapter when it is built; each reply builds its own list and passes that list
     * instead.
     */
    ArrayList<PlaylistModel> playlistModels = new ArrayList<>();

    /**
     * Set by getPlaylist and reused by onRefresh and onLoadMore, so getPlaylist must run first for
     * those requests to target a channel.
     */
    String channelId = "";
    Context context;

    /**
     * Must run before any request. It sets the no-data text and wires the adapter with this class
     * as its load-more listener.
     */
    public void initializeVariable(View view, Context context) {
        this.context = context;
        playlistRecycler = view.findViewById(R.id.homeList);
        swipe = view.findViewById(R.id.swipe);
        rootLayout = view.findViewById(R.id.rootLayout);
        noData = view.findViewById(R.id.nodata);
        noData.setText("No playlist found.");
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(context));
        playlistAdapter = new PlaylistAdapter(context, playlistModels, this);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setAdapter(playlistAdapter);

        playlistRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Show the loading row once the list is scrolled close to its end
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires only on exact equality: with 11 items, it fires only while position 9 is
                // the last fully visible row.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == playlistAdapter.getItemCount() - 2) {
                    playlistAdapter.showLoading();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        // Posted so it runs after the refresh callback returns. It reloads the first page for the
        // stored channel id.
        new Handler().post(() -> {
            swipe.setRefreshing(false);
            getPlaylist(channelId);
        });
    }

    public void getPlaylist(String channelId) {
        this.channelId = channelId;
        HashMap<String, String> params = new HashMap<String, String>();
        // Fetches the first page only, with skip=0 and take=10; later pages come from onLoadMore.
        String url = "https://api.videohub.example/userApi/channels/" + this.channelId + "/playlists?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken() + "&skip=0&take=10";
        params.put("url", url);
        new HttpRequester(context, Util.GET, params, 20, this);
    }

    @Override
    public void onTaskCompleted(String json, int task) {
        Log.i("playlist", "-->" + json);
        if (task == 20) {
            try {
                ArrayList<PlaylistModel> list = new ArrayList<>();
                JSONObject jobj = new JSONObject(json);
                // success is compared as text, so both a JSON boolean true and the string true
                // pass this check.
                if (jobj.optString("success").equals("true")) {

                    // optJSONArray returns null when data is missing. The loop then throws, and
                    // the broad catch below leaves the views as they were.
                    JSONArray dataArray = jobj.optJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {

                        JSONObject dataObject = dataArray.optJSONObject(i);

                        PlaylistModel playlistModel = new PlaylistModel();
                        // optInt gives 0 for a missing or non-numeric field, so such an id becomes
                        // the string 0.
                        playlistModel.setPlaylistId(dataObject.optInt("playlist_id") + "");
                        playlistModel.setName(dataObject.optString("title"));
                        playlistModel.setPicture(dataObject.optString("picture"));
                        playlistModel.setTotal_videos(dataObject.optInt("total_videos") + "");
                        list.add(playlistModel);
                    }
                    playlistAdapter.addVideos(list);
                    // A successful but empty page shows the no-data text, as does any unsuccessful
                    // reply in the branch below.
                    if (list.isEmpty()) {
                        noData.setVisibility(View.VISIBLE);
                        playlistRecycler.setVisibility(View.GONE);
                    } else {
                        playlistRecycler.setVisibility(View.VISIBLE);
                        noData.setVisibility(View.GONE);
                    }
                } else {
                    noData.setVisibility(View.VISIBLE);
                    playlistRecycler.setVisibility(View.GONE);
                    // Session no longer valid: log out and go back to sign-in
                    if (jobj.optInt("error_code") == 103 || jobj.optInt("error_code") == 104
                            || jobj.optInt("error_code") == 9001) {
                        PrefHelper.getInstance().logout();
                        Intent intent = new Intent(context, SignInActivity.class);
                        // CLEAR_TASK together with NEW_TASK empties the back stack so the user
                        // cannot go back into the app, and finish closes this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (task == 60) {
            // The spinner is also stopped for paging replies, in case it is showing.
            if (swipe.isRefreshing()) {
                swipe.setRefreshing(false);
            }
            try {
                JSONObject jobj = new JSONObject(json);
                // Every failure path below, including a parse error, dismisses the loading row and
                // disarms loading, so no further page is requested.
                if (jobj.optBoolean("success")) {

                    if (jobj.optString("success").equals("true")) {

                        ArrayList<PlaylistModel> list = new ArrayList<>();
                        JSONArray dataArray = jobj.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject dataObject = dataArray.optJSONObject(i);

                            PlaylistModel playlistModel = new PlaylistModel();
                            playlistModel.setPlaylistId(dataObject.optInt("playlist_id") + "");
                            playlistModel.setName(dataObject.optString("title"));
                            playlistModel.setPicture(dataObject.optString("picture"));
                            playlistModel.setTotal_videos(dataObject.optInt("total_videos") + "");
                            list.add(playlistModel);
                        }
                        playlistAdapter.dismissLoading();
                        playlistAdapter.addVideosMore(list);
                        // Re-arms loading after each page that brought playlists; an empty or
                        // failed page stops further requests.
                        playlistAdapter.setLoading(!list.isEmpty());

                    } else {
                        playlistAdapter.dismissLoading();
                        playlistAdapter.setLoading(false);
                    }
                } else {
                    playlistAdapter.dismissLoading();
                    playlistAdapter.setLoading(false);
                }
            } catch (JSONException e) {
                playlistAdapter.dismissLoading();
                playlistAdapter.setLoading(false);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLoadMore() {
        // The adapter calls this as its load-more listener. The loading row is shown before the
        // offset is read on the next lines.
        playlistAdapter.showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        // skip is the adapter's item count minus one, read after showLoading. For example, a count
        // of 11 gives skip=10.
        String url = "https://api.videohub.example/userApi/channels/" + channelId + "/playlists?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken() + "&skip=" + String.valueOf(playlistAdapter.getItemCount() - 1) + "&take=10";
        params.put("url", url);
        // Task code 60 routes the reply to the paging branch of onTaskCompleted.
        new HttpRequester(context, Util.GET, params, 60, this);
    }
}
