/*
 * Shows the videos of one playlist, whose id comes in as the playlist_id intent extra, and lets
 * the user play, edit or delete that playlist. onCreate binds the views and builds an adapter over
 * the videos list. Each onResume posts a playlist view request. onTaskCompleted uses the request
 * code to pick a branch; the load branch clears and refills that same list in place and then
 * notifies the adapter. Delete needs a confirmation dialog; a successful delete returns to
 * PlayListActivity, and a failure with error code 103, 104 or 9001 logs the user out and restarts
 * the task at sign-in.
 */
package com.app.earneo.ui.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.PlaylistVideosAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SinglePlaylistActivity extends BaseActivity implements AsyncTaskCompleteListener {

    Intent intent;
    TextView noData;
    AVLoadingIndicatorView progressBar;
    CoordinatorLayout rootLayout;
    TextView title, noOfVideos;
    PlaylistVideosAdapter adapter;
    /**
     * Holds this activity itself. onCreate sets it so the activity can pass it as the callback to
     * HttpRequester and to PlayListActivity.addPlaylist.
     */
    AsyncTaskCompleteListener asyncTaskCompleteListener;
    /**
     * Given to the adapter in setPlaylistAdapter and never reassigned. The load branch clears and
     * refills this same object and then calls notifyDataSetChanged on the adapter that was built
     * with it.
     */
    ArrayList<Video> videos = new ArrayList<>();
    /**
     * Read once in onCreate. It is null if the extra is missing, and it is sent as it is in every
     * request and to the adapter.
     */
    String playlistId;
    RecyclerView playlistRecycler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_playlist);
        intent = getIntent();
        asyncTaskCompleteListener = this;
        playlistId = intent.getStringExtra("playlist_id");
        noData = findViewById(R.id.noData);
        progressBar = findViewById(R.id.progress);
        rootLayout = findViewById(R.id.rootLayout);
        title = findViewById(R.id.top_bar_text);
        noOfVideos = findViewById(R.id.noOfVideos);
        playlistRecycler = findViewById(R.id.playlistRecycler);
        // Must run after the findViewById calls above, because it uses playlistRecycler and
        // playlistId.
        setPlaylistAdapter();

    }


    /**
     * Takes a View so it can serve as a click handler; it performs the normal back navigation.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Only the positive button leads to deletePlaylist; the negative button just cancels the
     * dialog and sends nothing.
     */
    public void onDeleteClick(View view) {
        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setMessage(getString(R.string.delete_the_playlist))
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePlaylist();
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

    public void onEditClick(View view) {
        // Passes the current playlist id and the title now on screen, with this activity as the
        // listener for whatever result addPlaylist reports.
        PlayListActivity.addPlaylist(SinglePlaylistActivity.this,playlistId,title.getText().toString(), asyncTaskCompleteListener);
    }

    public void onPLayClick(View view) {
        // Does nothing while the list is empty. For example, with three loaded videos the player
        // gets the id of video 0 as video_tape_id and all three in video_list.
        if (videos.size() > 0) {
            Intent i = new Intent(SinglePlaylistActivity.this, VideoActivity.class);
            i.putExtra("video_tape_id", videos.get(0).getId());
            // ArrayList resolves to the Serializable putExtra overload, so every Video in the list
            // must serialize when the intent is sent.
            i.putExtra("video_list", videos);
            i.putExtra("playlist", true);
            startActivity(i);
        }

    }

    /**
     * Called once from onCreate. Later loads only change the list contents and notify this
     * adapter, so the adapter and its list must exist before the first response arrives.
     */
    public void setPlaylistAdapter() {
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        adapter = new PlaylistVideosAdapter(SinglePlaylistActivity.this, videos,playlistId);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the player or from an edit shows fresh
        // data.
        getPlaylistVideos();
    }

    /*
     * Loads the videos of this playlist
     * */
    public void getPlaylistVideos() {
        // The indicator is hidden again in the offline branch or when the code 78 response is
        // handled.
        progressBar.setVisibility(View.VISIBLE);
        if (Util.isConnected(this)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/playlists/view");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            // Asks for the first 10 videos only (skip 0, take 10); this class sends no request for
            // later pages.
            params.put("take", "10");
            params.put("skip", "0");
            params.put("playlist_id", playlistId);
            // Request code 78 sends the response to the load branch of onTaskCompleted.
            new HttpRequester(SinglePlaylistActivity.this, Util.POST, params, 78, asyncTaskCompleteListener);
        } else {
            progressBar.setVisibility(View.GONE);
            Util.showSnackbar(rootLayout, getString(R.string.nointernet));
        }
    }

    /**
     * Reached only from the dialog's positive button.
     */
    public void deletePlaylist() {
        progressBar.setVisibility(View.VISIBLE);
        if (Util.isConnected(this)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/playlists/delete");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("playlist_id", playlistId);
            // Request code 82 selects the delete branch of onTaskCompleted.
            new HttpRequester(SinglePlaylistActivity.this, Util.POST, params, 82, asyncTaskCompleteListener);
        } else {
            progressBar.setVisibility(View.GONE);
            Util.showSnackbar(rootLayout, getString(R.string.nointernet));
        }
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        // A response with any code other than 78, 75 or 82 falls through untouched.
        switch (requestCode) {
            case 78:
                try {
                    progressBar.setVisibility(View.GONE);
                    Log.i("response", "" + response);
                    JSONObject jsonObject = new JSONObject(response);
                    // optString turns a JSON boolean true into the text true, so a boolean or a
                    // string success value both match.
                    if (jsonObject.optString("success").equals("true")) {
                        // The list is cleared only once the response parses and reports success,
                        // so an offline or failed load keeps the list already shown.
                        videos.clear();
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        title.setText(dataObject.optString("title"));
                        JSONArray videoArray = dataObject.optJSONArray("video_tapes");
                        // If data or video_tapes is absent, the opt calls give null, and the
                        // exception that follows is caught below.
                        for (int i = 0; i < videoArray.length(); i++) {
                            JSONObject videoObject = videoArray.optJSONObject(i);
                            Video video = new Video();
                            video.setId(videoObject.optString("id"));
                            video.setTitle(videoObject.optString("title"));
                            video.setThumbnail(videoObject.optString("default_image"));
                            // Unlike the opt calls, getJSONObject throws when get_channel is
                            // absent, which ends the parse at that video.
                            video.setChannelName(videoObject.getJSONObject("get_channel").optString("name"));
                            video.setChannelImageURL(videoObject.getJSONObject("get_channel").optString("picture"));
                            video.setDuration(videoObject.optString("duration"));
                            video.setPay_per_view(videoObject.optBoolean("pay_per_view_status"));
                            video.setViews(videoObject.optString("watch_count"));
                            video.setAmount(videoObject.optString("ppv_amount"));
                            video.setSubscriberStatus(videoObject.optString("is_ppv_subscribe_page"));
                            video.setNotes(videoObject.optString("ppv_notes"));
                            video.setType_of_payment(videoObject.optString("type_of_subscription"));
                            video.setCurrency(videoObject.optString("currency"));
                            videos.add(video);
                        }
                        adapter.notifyDataSetChanged();
                        // With zero videos the recycler is hidden and the noData text is shown;
                        // otherwise the two swap.
                        if (videos.isEmpty()) {
                            playlistRecycler.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                        } else {
                            playlistRecycler.setVisibility(View.VISIBLE);
                            noData.setVisibility(View.GONE);
                        }
                    } else {
                        // These error codes are treated as an ended session: stored login data is
                        // cleared and the sign-in screen replaces every screen of the task.
                        if (jsonObject.optInt("error_code") == 103 ||
                                jsonObject.optInt("error_code") == 104 ||
                                jsonObject.optInt("error_code") == 9001) {
                            PrefHelper.getInstance().logout();
                            Intent intent = new Intent(SinglePlaylistActivity.this, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The list may have been cleared and partly refilled before the parse stopped.
                    adapter.notifyDataSetChanged();
                }
                break;
            // Handles a result with code 75 that reaches this listener. This class itself sends
            // only 78 and 82, while onEditClick hands this listener to addPlaylist.
            case 75:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        Util.showSnackbar(rootLayout, jsonObject.optString("message"));
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Closes the soft keyboard through the root layout's window token.
                        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                        // recreate rebuilds the activity, so onCreate and onResume run again and
                        // the title and videos are fetched anew.
                        recreate();
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 82:
                try {
                    progressBar.setVisibility(View.GONE);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        // On success CLEAR_TOP removes the screens above an existing
                        // PlayListActivity in the task, and finish closes this screen.
                        Util.showSnackbar(SinglePlaylistActivity.this, jsonObject.optString("message"));
                        Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Util.showSnackbar(SinglePlaylistActivity.this, jsonObject.optString("error_messages"));
                        // Uses the same session-ending codes as the load branch, but here the
                        // server's error message is shown first.
                        if ((jsonObject.optInt("error_code") == 103) || (jsonObject.optInt("error_code") == 104) || (jsonObject.optInt("error_code") == 9001)) {
                            PrefHelper.getInstance().logout();
                            Intent intent = new Intent(SinglePlaylistActivity.this, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
