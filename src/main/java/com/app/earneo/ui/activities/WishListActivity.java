/*
 * Shows the signed-in user's wish list of videos in a RecyclerView, with pull-to-refresh, paging
 * and a clear-all action. onResume and onRefresh call loadData, which posts the first page of ten.
 * onLoadMore asks for the next ten, using the adapter's row count as the offset, and
 * removeAllWishlistVideos posts the clear request. Every reply comes back through onTaskCompleted,
 * which tells them apart by request code and parses the JSON into Video objects for
 * WishListAdapter. The videos list is shared state: first-page replies rebuild it, and the clear
 * request reads its first entry, so it must not be empty when that request is built.
 */
package com.app.earneo.ui.activities;

import android.content.Context;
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
import com.app.earneo.adapters.WishListAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener in three roles: the same instance goes to the SwipeRefreshLayout, to
 * every HttpRequester, and twice to WishListAdapter (as context and as the last argument).
 */
public class WishListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {

    /**
     * Shows the empty-list state and, when no user is signed in, the sign-in prompt that onResume
     * sets.
     */
    private TextView nodata;
    private RecyclerView videosListView;
    /**
     * Holds only the first page: case 16 rebuilds it and removeAllWishlistVideos reads its first
     * entry, while later pages go straight to the adapter and never enter this list.
     */
    private List<Video> videos;
    private CoordinatorLayout rootLayout;
    private WishListAdapter adapter;
    private SwipeRefreshLayout swipe;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPumpContextWrapper so that view inflation in this
        // activity passes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_list);

        videos = new ArrayList<>();
        videosListView = findViewById(R.id.wish_list);
        rootLayout = findViewById(R.id.rootLayout);
        swipe = findViewById(R.id.swipe);
        nodata = findViewById(R.id.nodata);

        swipe.setOnRefreshListener(this);

        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WishListAdapter(this, rootLayout, this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();


                // The loading row is asked for once the last fully visible row sits at the
                // second-to-last adapter position; with an item count of 10, this fires when
                // position 8 is fully shown.
                int currentItem = llm.findLastCompletelyVisibleItemPosition();
                if (currentItem == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }
            }
        });


    }

    /**
     * Asks for confirmation before clearing the whole wish list; the clear runs only on OK and
     * only when at least one video is loaded.
     */
    public void onDeleteClick(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                WishListActivity.this, R.style.AppTheme_Dialog).create();
        alertDialog.setMessage("Are you sure you want to clear all videos");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This size check guards videos.get(0) in removeAllWishlistVideos, which
                        // would throw on an empty list; with nothing loaded, only a snackbar is
                        // shown.
                        if (videos.size() > 0) {
                            removeAllWishlistVideos();
                        } else {
                            Util.showSnackbar(rootLayout, "No Video in Wishlist");
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the SwipeRefreshLayout runs the block on the UI thread once the view is
        // attached, which is where setRefreshing and the visibility changes must happen.
        swipe.post(new Runnable() {
            @Override
            public void run() {
                // Each return to the screen reloads the first page for a signed-in user; a
                // signed-out user gets only the prompt and no request is sent.
                if (PrefHelper.getInstance().getLoggedInUser()) {
                    swipe.setRefreshing(true);
                    videos.clear();
                    loadData();
                } else {
                    nodata.setVisibility(View.VISIBLE);
                    nodata.setText("Please Sign in to Add");
                }
            }
        });

    }

    /**
     * Precondition: videos holds at least one entry; onDeleteClick checks this before calling.
     */
    private void removeAllWishlistVideos() {
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/deleteWishlist");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        // The clear request sends only the id of the first loaded video; status 1 clears them all.
        query.put("video_tape_id", videos.get(0).getId());
        query.put("status", "1");

        // The list and adapter are emptied in case 17, once the server reports the clear done.
        new HttpRequester(this, Util.POST, query, 17, this);

    }

    /**
     * Always asks for the first page (skip 0, take 10); the reply is parsed in case 16, which
     * replaces the list's contents.
     */
    public void loadData() {
        videos.clear();
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/getWishlist");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        query.put("skip", "0");
        query.put("take", "10");
        query.put("age", PrefHelper.getInstance().getAge());
        new HttpRequester(this, Util.POST, query, 16, this);
    }

    @Override
    public void onRefresh() {
        // Hides the spinner before the request is sent, so case 16 finds it already off; the
        // reload clears the list and asks for the first page again.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
                videos.clear();
                loadData();
            }
        });

    }

    // Request codes: 16 first page, 17 clear wishlist, 33 next page
    @Override
    public void onTaskCompleted(String result, int requestCode) {
        switch (requestCode) {
            case 16:
                // Stops the spinner started in onResume before parsing, so it stops even when the
                // reply is not valid JSON.
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    // Clearing here makes the first page replace what was loaded before, rather
                    // than add to it.
                    videos.clear();
                    JSONObject json = new JSONObject(result);
                    String success = json.optString("success");
                    // success is compared as the text "true"; optString also turns a JSON boolean
                    // true into that text.
                    if (success.equals("true")) {
                        JSONArray data = json.optJSONArray("data");
                        if (data != null) {
                            // getJSONObject throws on an element that is not an object, which
                            // jumps to the catch: the adapter then gets nothing and the visibility
                            // below is left as it was.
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
                                video.setDate(object.optString("publish_time"));
                                // Missing fields fall back through the opt methods: optInt gives 0
                                // and optBoolean gives false, so a missing wishlist_status or
                                // pay_per_view_status reads as false.
                                video.setIs_wish(object.optInt("wishlist_status") > 0);
                                video.setShareUrl(object.optString("share_url"));
                                video.setPay_per_view(object.optBoolean("pay_per_view_status"));
                                video.setAmount(object.optString("ppv_amount"));
                                video.setCurrency(object.optString("currency"));
                                video.setNotes(object.optString("ppv_notes"));
                                // Paid only when type_of_subscription equals "1", compared
                                // ignoring case; setType_of_payment keeps the raw value too.
                                video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
                                video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
                                video.setType_of_payment(object.optString("type_of_subscription"));
                                videos.add(video);
                            }
                            // Reached only when the data array exists; a success reply without one
                            // leaves the adapter untouched and falls through to the empty-state
                            // check below.
                            adapter.addVideos(videos);
                        }
                        if (videos.isEmpty()) {
                            videosListView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                        // On a failure reply the list is hidden, and these three error codes also
                        // call logout().
                        if (json.optInt("error_code") == 103 || json.optInt("error_code") == 104 || json.optInt("error_code") == 9001) {
                            logout();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optString("success").equals("true")) {
                        videos.clear();
                        // Emptying videos as well as the adapter means a second clear attempt
                        // takes the "No Video in Wishlist" path in onDeleteClick.
                        adapter.removeAll();
                        adapter.notifyDataSetChanged();
                        nodata.setVisibility(View.VISIBLE);
                        Util.showSnackbar(rootLayout, "All videos removed from Wish List");
                    } else {
                        // When the server reports failure, nothing is removed and its
                        // error_messages text is shown.
                        Util.showSnackbar(rootLayout, json.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 33:
                if (swipe.isRefreshing()) {
                    swipe.setRefreshing(false);
                }
                try {
                    JSONObject json = new JSONObject(result);
                    String success = json.optString("success");
                    if (success.equals("true")) {
                        JSONArray data = json.optJSONArray("data");
                        // New items are collected apart from videos, so the first-page list stays
                        // as case 16 left it.
                        List<Video> loadedVideos = new ArrayList<>();

                        if (data != null) {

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
                                video.setDate(object.optString("publish_time"));
                                video.setIs_wish(object.optInt("wishlist_status") > 0);
                                video.setShareUrl(object.optString("share_url"));
                                video.setNotes(object.optString("ppv_notes"));
                                video.setPay_per_view(object.optBoolean("pay_per_view_status"));
                                video.setAmount(object.optString("ppv_amount"));
                                video.setCurrency(object.optString("currency"));
                                video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
                                video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
                                video.setType_of_payment(object.optString("type_of_subscription"));
                                loadedVideos.add(video);
                            }
                        }

                        // The loading row is removed before the new items are appended, so the
                        // new rows come after the real items. setLoading(true) then lets the
                        // next load-more fire. A page with no data array adds nothing.
                        adapter.dismissLoading();
                        adapter.addVideosMore(loadedVideos);
                        adapter.setLoading(true);
                    } else {
                        // A failure on a later page removes only the loading row; the videos
                        // already shown stay.
                        adapter.dismissLoading();
                        adapter.setLoading(true);

                        if (json.optInt("error_code") == 103 || json.optInt("error_code") == 104 || json.optInt("error_code") == 9001) {
                            logout();
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON is handled like a failed page, so the loading
                    // row does not stay on screen.
                    e.printStackTrace();
                    adapter.dismissLoading();
                    adapter.setLoading(true);
                }
                break;
        }

    }

    @Override
    public void onLoadMore() {
        adapter.showLoading();
        HashMap<String, String> query = new HashMap<>();
        query.put("url", "https://api.videohub.example/userApi/getWishlist");
        query.put("id", PrefHelper.getInstance().getID());
        query.put("token", PrefHelper.getInstance().getToken());
        // skip is the adapter row count less one; for example, a count of 11 sends skip 10 with
        // take 10, and the reply arrives as request 33.
        query.put("skip", String.valueOf(adapter.getItemCount() - 1));
        query.put("take", "10");
        query.put("age", PrefHelper.getInstance().getAge());

        new HttpRequester(this, Util.POST, query, 33, this);
    }
}
