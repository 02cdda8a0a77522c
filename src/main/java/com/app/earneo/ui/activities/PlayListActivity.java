/*
 * Lists the signed-in user's playlists and lets the user create one. Every resume, and each
 * swipe-to-refresh through onResume, posts a request for the first 50 playlists. Scrolling near
 * the end asks the adapter to show a loading row, and onLoadMore fetches 10 more using an offset
 * taken from the adapter's item count. The static addPlaylist and createPlaylist pair let any
 * screen open the title dialog and post a save request. Responses come back through
 * onTaskCompleted, which routes on the task code given to HttpRequester: 75 for saves, 76 for the
 * first page and 83 for further pages.
 */
package com.app.earneo.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayListActivity extends BaseActivity implements AsyncTaskCompleteListener, SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {
    PlaylistAdapter playlistAdapter;
    /**
     * Handed to the adapter at setup; the first-page handler clears and refills this same list in
     * place and then calls notifyDataSetChanged.
     */
    ArrayList<PlaylistModel> playlistModels = new ArrayList<>();
    RecyclerView playlistRecycler;
    /**
     * Holds this activity so the button handler can pass it to the static addPlaylist, which
     * routes the save response back to this onTaskCompleted.
     */
    AsyncTaskCompleteListener asyncTaskCompleteListener;
    FrameLayout rootLayout;
    SwipeRefreshLayout swipeRefreshLayout;
    AVLoadingIndicatorView progress;
    TextView noData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_list);
        playlistRecycler = findViewById(R.id.playlistRecycler);
        rootLayout = findViewById(R.id.rootLayout);
        swipeRefreshLayout = findViewById(R.id.swipe);
        progress = findViewById(R.id.progress);
        noData = findViewById(R.id.noData);
        asyncTaskCompleteListener = this;
        swipeRefreshLayout.setOnRefreshListener(this);
        setPlaylistAdapter();
    }

    public void onBackClick(View view) {
        onBackPressed();
    }


    public void addPlaylist(View view) {
        // Opens the dialog with an empty playlist id and an empty pre-filled title.
        addPlaylist(this, "", "", asyncTaskCompleteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here loads the list on first show, after returning from another screen, and
        // after the recreate() call in the save handler.
        getPlaylist();
    }

    /**
     * Does nothing when offline and gives no message, while the dialog closes anyway. Title and
     * playlist id are forwarded unchanged, and the reply arrives as task 75 at whichever listener
     * was passed in.
     */
    public static void createPlaylist(Context context, String title, String playlist_id, AsyncTaskCompleteListener asyncTaskCompleteListener) {
        if (Util.isConnected(context)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/playlists/save");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("title", title);
            params.put("playlist_id", playlist_id);
            new HttpRequester(context, Util.POST, params, 75, asyncTaskCompleteListener);
        }
    }

    public void getPlaylist() {
        // The spinner is shown at once; the response handler hides it again, or the offline
        // branch below.
        progress.setVisibility(View.VISIBLE);
        if (Util.isConnected(this)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/playlists");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("view_type", "viewer");
            // Asks for the first 50 from offset 0; later pages come from onLoadMore.
            params.put("take", "50");
            params.put("skip", "0");

            // Task code 76 sends the reply to the first-page branch of onTaskCompleted.
            new HttpRequester(this, Util.POST, params, 76, this);
        } else {
            progress.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            Util.showSnackbar(rootLayout, getString(R.string.nointernet));
        }
    }


    /**
     * Builds a one-off dialog whose OK button accepts only a non-empty title. An empty field shows
     * a toast and keeps the dialog open; otherwise createPlaylist is called and the dialog closes.
     * The parameters put the playlist id before the title, an order that differs from
     * createPlaylist.
     */
    public static void addPlaylist(Context context, String playlist_id, String title, AsyncTaskCompleteListener asyncTaskCompleteListener) {
        final Dialog dialog = new Dialog(context, R.style.AppTheme_NoTitleBar_Main);
        dialog.setContentView(R.layout.add_playlist_dialog);

        TextView titleText = dialog.findViewById(R.id.title);
        TextView okText = dialog.findViewById(R.id.okay);
        TextView cancelText = dialog.findViewById(R.id.cancel);

        // The title argument pre-fills the field, so a caller can open the dialog with an existing
        // name.
        titleText.setText(title);

        cancelText.setOnClickListener(v -> dialog.cancel());
        okText.setOnClickListener(v -> {
            if (!titleText.getText().toString().equalsIgnoreCase("")) {
                createPlaylist(context, titleText.getText().toString(), playlist_id, asyncTaskCompleteListener);
                dialog.cancel();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.empty_message), Toast.LENGTH_SHORT).show();
            }
        });

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }

    public void setPlaylistAdapter() {
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        playlistAdapter = new PlaylistAdapter(this, playlistModels, this);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setAdapter(playlistAdapter);
        playlistRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast relies on the LinearLayoutManager set above. The check fires when the
                // second-to-last item is the last fully visible one: with 12 items, at position
                // 10.
                int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (lastVisibleItemPosition == playlistAdapter.getItemCount() - 2) {
                    playlistAdapter.showLoading();
                }
            }
        });
    }

    @Override
    public void onTaskCompleted(String response, int taskCode) {
        switch (taskCode) {
            // The save branch hides the keyboard left open by the dialog in both outcomes. On
            // success, recreate() rebuilds the activity, so onResume fetches the updated list.
            case 75:
                Log.i("CREATE_UPDATE_PLAYLIST", "---?" + response);
                try {
                    progress.setVisibility(View.GONE);
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.optBoolean("success")) {
                        Util.showSnackbar(rootLayout, responseObj.optString("message"));
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                        recreate();
                    } else {
                        Util.showSnackbar(rootLayout, responseObj.optString("error_messages"));
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 76:
                try {
                    progress.setVisibility(View.GONE);
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.optBoolean("success")) {
                        // Clearing before parsing makes a successful response replace the whole
                        // list rather than add to it. A missing or empty data array leaves the
                        // list empty, and the check below turns that into the no-data view.
                        playlistModels.clear();
                        JSONArray jsonArray = responseObj.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject dataObj = jsonArray.optJSONObject(i);
                                PlaylistModel playlistModel = new PlaylistModel();
                                // optInt yields 0 when playlist_id is missing or not numeric, so
                                // such an entry gets the id 0; appending an empty string turns the
                                // number into text.
                                playlistModel.setPlaylistId(dataObj.optInt("playlist_id") + "");
                                playlistModel.setName(dataObj.optString("title"));
                                playlistModel.setPicture(dataObj.optString("picture"));
                                playlistModel.setTotal_videos(dataObj.optString("total_videos"));
                                playlistModels.add(playlistModel);
                            }
                            playlistAdapter.notifyDataSetChanged();
                        }
                        if (playlistModels.isEmpty()) {
                            noData.setVisibility(View.VISIBLE);
                            playlistRecycler.setVisibility(View.GONE);
                        } else {
                            playlistRecycler.setVisibility(View.VISIBLE);
                            noData.setVisibility(View.GONE);
                        }
                    } else {
                        // On failure the previous list and view visibility stay as they were.
                        Util.showSnackbar(rootLayout, responseObj.optString("error_messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Appends a further page. Each way out of this branch (success, server failure or
            // exception) calls dismissLoading and then setLoading(true), leaving the adapter in
            // the same state. A missing data array throws inside the loop and lands in the catch.
            case 83:
                try {
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                    ArrayList<PlaylistModel> playlistNewModels = new ArrayList<>();
                    JSONObject reloadResponse = new JSONObject(response);
                    if (reloadResponse.optBoolean("success")) {
                        JSONArray arrayData = reloadResponse.optJSONArray("data");
                        for (int i = 0; i < arrayData.length(); i++) {

                            JSONObject dataObj = arrayData.optJSONObject(i);
                            PlaylistModel playlistModel = new PlaylistModel();

                            // Unlike the first page, the id is read with optString, so it keeps
                            // the text the server sent.
                            playlistModel.setPlaylistId(dataObj.optString("playlist_id"));
                            playlistModel.setName(dataObj.optString("title"));
                            playlistModel.setPicture(dataObj.optString("picture"));
                            playlistModel.setTotal_videos(dataObj.optString("total_videos"));
                            playlistNewModels.add(playlistModel);
                        }
                        playlistAdapter.dismissLoading();
                        playlistAdapter.addVideosMore(playlistNewModels);
                        playlistAdapter.setLoading(true);
                    } else {
                        playlistAdapter.dismissLoading();
                        playlistAdapter.setLoading(true);
                        Util.showSnackbar(rootLayout, reloadResponse.optString("error_messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    playlistAdapter.dismissLoading();
                    playlistAdapter.setLoading(true);
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reuses onResume to refetch the first page; getPlaylist turns the refresh spinner off
        // when the reply comes or when offline.
        onResume();
    }

    @Override
    public void onLoadMore() {
        playlistAdapter.showLoading();
        if (Util.isConnected(this)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/playlists");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            // The offset is the adapter's item count minus one: an item count of 51 gives skip 50.
            // Each later page asks for 10, against 50 for the first.
            params.put("skip", String.valueOf( playlistAdapter.getItemCount()-1));
            params.put("take", "10");
            params.put("view_type", "viewer");
            new HttpRequester(this, Util.POST, params, 83, this);
        } else {
            // Offline, the loading row is removed and the adapter state reset as in the response
            // branch, and a snackbar explains why.
            playlistAdapter.dismissLoading();
            playlistAdapter.setLoading(true);
            Util.showSnackbar(rootLayout, getString(R.string.nointernet));
        }
    }
}
