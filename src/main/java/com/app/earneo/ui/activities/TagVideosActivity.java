/*
 * Lists the videos that carry one tag, whose id and name come in as intent extras, with
 * pull-to-refresh and paging. Each onResume and each swipe refresh posts a first-page request with
 * code 67, and its parsed videos go to adapter.addVideos. Scrolling near the end makes the adapter
 * show a loading row. onLoadMore, from OnLoadMoreListener, asks for more with a skip taken from
 * the adapter's item count (code 68), and that page goes to addVideosMore. A failed reply opens
 * MainActivity; codes 103, 104 or 9001 also sign the user out, revoking the Facebook session when
 * that was the login type.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.CategoryVideosAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagVideosActivity extends BaseActivity implements AsyncTaskCompleteListener,
        SwipeRefreshLayout.OnRefreshListener, OnLoadMoreListener {
    private Toolbar toolbar;
    private CoordinatorLayout rootLayout;
    private TextView nodata;
    private RecyclerView videosListView;

    /**
     * A reused buffer that is cleared before every request. The code 67 branch fills it and hands
     * it to addVideos; the code 68 branch builds its own list instead.
     */
    private List<Video> videos = new ArrayList<>();
    private CategoryVideosAdapter adapter;
    private SwipeRefreshLayout swipe;
    private GoogleApiClient googleApiClient;

    /**
     * Both are read from extras in onCreate. tag_id goes into every request, so a missing extra
     * sends null.
     */
    String tag_name, tag_id;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_videos);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent != null) {
            tag_name = intent.getStringExtra("tag_name");
            tag_id = intent.getStringExtra("tag_id");
            SpannableString title = new SpannableString(intent.getStringExtra("tag_name"));
            // Colors the whole title, from index 0 to its length, with colorAccent.
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorAccent)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Works because setSupportActionBar was called with the toolbar above, so there is an
            // action bar to title.
            getSupportActionBar().setTitle(title);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        videosListView = findViewById(R.id.homeList);
        rootLayout = findViewById(R.id.rootLayout);
        swipe = findViewById(R.id.swipe);
        nodata = findViewById(R.id.nodata);

        swipe.setOnRefreshListener(this);

        videosListView.setHasFixedSize(true);
        videosListView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The adapter receives this activity twice, as the context and as the third argument,
        // along with the root layout.
        adapter = new CategoryVideosAdapter(this, rootLayout, this);
        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);

        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires on a scroll event when the last fully visible row is the second-to-last
                // adapter item. For example, with 12 items, reaching position 10 calls
                // showLoading.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 2)
                    adapter.showLoading();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // post queues this on the UI thread until the view is attached, the usual way to show the
        // refresh spinner from onResume. Every resume reloads the first page.
        swipe.post(new Runnable() {
            @Override
            public void run() {

                swipe.setRefreshing(true);
                loadData();
            }
        });
    }

    @Override
    public void onRefresh() {

        // On a swipe the spinner is switched off at once and the first page is reloaded. The code
        // 67 handler also switches off any spinner still shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                swipe.setRefreshing(false);
                loadData();
            }
        });
    }

    /**
     * Clears the buffer and asks for the first page (skip 0, no take value) with request code 67.
     * Only this request adds device_type android, and no connectivity check is made before
     * sending.
     */
    public void loadData() {
        videos.clear();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/tags/videos");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("skip", "0");
        params.put("tag_id", tag_id);
        params.put("device_type", "android");
        new HttpRequester(getApplicationContext(), Util.POST, params, 67, this);
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        switch (requestCode) {
            case 67:
                // Both response codes stop a spinner that is still running from onResume.
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        // Each array entry becomes one Video. It counts as wished when
                        // wishlist_status is above 0.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            Video video = new Video();
                            video.setThumbnail(object.optString("video_image"));
                            video.setChannelImageURL(object.optString("channel_image"));
                            video.setTitle(object.optString("title"));
                            video.setChannelName(object.optString("channel_name"));
                            video.setViews(object.optString("watch_count"));
                            video.setDuration(object.optString("duration"));
                            video.setSubtitleUrl(object.optString("subtitle"));
                            video.setId(object.optString("video_tape_id"));
                            video.setChannelId(object.optString("channel_id"));
                            video.setDate(object.optString("publish_time"));
                            video.setIs_wish(object.optInt("wishlist_status") > 0);
                            video.setShareUrl(object.optString("share_url"));
                            video.setPay_per_view(object.optBoolean("pay_per_view_status"));
                            video.setAmount(object.optString("ppv_amount"));
                            video.setCurrency(object.optString("currency"));
                            video.setNotes(object.optString("ppv_notes"));
                            // A type_of_subscription of 1 gives paid status true, while 2 gives
                            // false. The raw value is also stored below as type_of_payment.
                            video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
                            video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
                            video.setType_of_payment(object.optString("type_of_subscription"));
                            videos.add(video);
                        }
                        // The filled buffer is handed to the adapter as the first page.
                        adapter.addVideos(videos);
                    } else {
                        // Any failure opens MainActivity first. For codes 103, 104 or 9001, logout
                        // then clears the task and opens sign-in.
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        if ((jsonObject.optInt("error_code") == 103) ||
                                (jsonObject.optInt("error_code") == 104) ||
                                (jsonObject.optInt("error_code") == 9001)) {

                            logout();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 68:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray data = jsonObject.optJSONArray("data");
                        // A separate list, so only the entries of the new page are appended.
                        List<Video> newVideos = new ArrayList<>();
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            Video video = new Video();
                            video.setThumbnail(object.optString("video_image"));
                            video.setChannelImageURL(object.optString("channel_image"));
                            video.setTitle(object.optString("title"));
                            video.setChannelName(object.optString("channel_name"));
                            video.setViews(object.optString("watch_count"));
                            video.setDuration(object.optString("duration"));
                            video.setSubtitleUrl(object.optString("subtitle"));
                            video.setId(object.optString("video_tape_id"));
                            video.setChannelId(object.optString("channel_id"));
                            video.setDate(object.optString("publish_time"));
                            video.setIs_wish(object.optInt("wishlist_status") > 0);
                            video.setShareUrl(object.optString("share_url"));
                            video.setPay_per_view(object.optBoolean("pay_per_view_status"));
                            video.setAmount(object.optString("ppv_amount"));
                            video.setNotes(object.optString("ppv_notes"));
                            video.setCurrency(object.optString("currency"));
                            video.setPaidStatus(object.optString("type_of_subscription").equalsIgnoreCase("1"));
                            video.setSubscriberStatus(object.optString("is_ppv_subscribe_page"));
                            video.setType_of_payment(object.optString("type_of_subscription"));
                            newVideos.add(video);
                        }
                        // Removes the loading row, appends the page, then calls setLoading(true).
                        // The catch below runs the same reset without the append when parsing
                        // fails.
                        adapter.dismissLoading();
                        adapter.addVideosMore(newVideos);
                        adapter.setLoading(true);
                    } else {
                        String error = jsonObject.optString("error_messages");
                        startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        if ((jsonObject.optInt("error_code") == 103) ||
                                (jsonObject.optInt("error_code") == 104) ||
                                (jsonObject.optInt("error_code") == 9001)) {
                            logout();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    adapter.dismissLoading();
                    adapter.setLoading(true);
                }
                break;
        }
    }

    @Override
    public void logout() {
        // logoutfromFacebook runs only when getLoginBy returns exactly facebook.
        if (!PrefHelper.getInstance().getLoginBy().equals("twitter")
                && PrefHelper.getInstance().getLoginBy().equals("facebook")) {
            logoutfromFacebook();
        }

        // Stored login data is cleared before sign-in opens. NEW_TASK with CLEAR_TASK removes
        // every other screen in the task, so back cannot return here.
        PrefHelper.getInstance().logout();
        Intent intent = new Intent(TagVideosActivity.this, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void logoutfromFacebook() {
        // With no current Facebook token there is nothing to revoke.
        if (AccessToken.getCurrentAccessToken() == null) {
            return;
        }
        // Sends an asynchronous DELETE to /me/permissions/ and logs out of LoginManager only when
        // it completes. The local sign-out in logout does not wait for this.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }

    @Override
    public void onLoadMore() {
        videos.clear();
        // Shows the loading row before the request; the code 68 handler dismisses it after a
        // success or a parse failure.
        adapter.showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/tags/videos");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        // skip is the adapter's item count minus one; for example, an item count of 11 sends skip
        // 10. No take value is sent.
        params.put("skip", String.valueOf(adapter.getItemCount() - 1));
        params.put("tag_id", tag_id);
        // Request code 68 sends the reply to the append branch of onTaskCompleted.
        new HttpRequester(getApplicationContext(), Util.POST, params, 68, this);
    }

}
