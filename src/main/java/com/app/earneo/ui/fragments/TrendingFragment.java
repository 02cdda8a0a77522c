/*
 * Shows a trending video list that can be sorted by period, refreshed by swiping and paged
 * through, with trending categories loaded for the adapter's header. onViewCreated binds
 * TrendingAdapter, then fires the category request (code 64) and the first-page request (code 22).
 * onTaskCompleted routes each reply by code, with code 31 used for the later pages that onLoadMore
 * requests. The first page replaces the adapter's videos, prefixed by two null rows, while later
 * pages are appended after the loading row is dismissed. The sort string and the static
 * selectedItem are set by the adapter's sort callback, and every later request reuses that sort.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.TrendingAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Category;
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

public class TrendingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AsyncTaskCompleteListener, OnLoadMoreListener {
    MainActivity activity;
    /**
     * Static, so the chosen sort position outlives this fragment and is shared by every instance;
     * only the sort callback writes it.
     */
    public static int selectedItem = 0;
    public CoordinatorLayout rootLayout;
    private TrendingAdapter adapter;
    private TextView nodata;
    private RecyclerView videosListView;
    private SwipeRefreshLayout swipe;
    /**
     * Created in onViewCreated and then reused: each first-page reply clears and refills it before
     * handing it to the adapter.
     */
    private List<Video> videos;
    /**
     * Cleared and refilled on each category reply, and the same instance is passed to the adapter
     * every time.
     */
    List<Category> trendingCategoryList = new ArrayList<>();
    // sort period sent to the trending endpoint
    String sort = "weekly";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending, container, false);
        videosListView = view.findViewById(R.id.homeList);
        swipe = view.findViewById(R.id.swipe);

        rootLayout = view.findViewById(R.id.rootLayout);
        nodata = view.findViewById(R.id.nodata);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host must be MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) getActivity();

        videos = new ArrayList<>();
        swipe.setOnRefreshListener(this);

        //recycler view binding
        videosListView.setHasFixedSize(true);

        videosListView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new TrendingAdapter(activity, (MainActivity) getActivity(), rootLayout, this);

        videosListView.setItemAnimator(new DefaultItemAnimator());
        videosListView.setAdapter(adapter);
        videosListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires while the last fully visible row is the second-to-last one, so with 12
                // rows it fires at position 10. onScrolled runs on every scroll step, so
                // showLoading can be called several times while that row stays last.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 2) {
                    adapter.showLoading();
                }
            }
        });

        // The chosen label is lowercased for the query string, then the categories and the first
        // page are reloaded with the new sort.
        adapter.setOnSortClickListener((singleSort, position) -> {
            selectedItem = position;
            sort = singleSort.toLowerCase();

            loadTrendingCategories();
            // Runs the spinner and the load later on the view's message queue, after the current
            // callback returns.
            swipe.post(() -> {
                swipe.setRefreshing(true);
                loadData();
            });
        });

        loadTrendingCategories();

        swipe.post(() -> {
            swipe.setRefreshing(true);
            loadData();
        });

    }

    public void loadTrendingCategories() {
        PrefHelper.getInstance().getID();
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://api.videoapp.example/userApi/trending/categories");
        // Only the url goes in the map; the reply comes back under code 64.
        new HttpRequester(activity, Util.GET, map, 64, this);
    }

    public void loadData() {

        /**        Use default measurement the skip and take values
         * */


        HashMap map = new HashMap<>();
        // Always the first ten videos for the current sort; onLoadMore builds the later pages.
        map.put("url", "https://api.videoapp.example/userApi/trending?skip=0&take=10&sort=" + sort);

        new HttpRequester(activity, Util.GET, map, 22, this);
    }

    @Override
    public void onRefresh() {
        // Defers both reloads to a later turn of this thread's message loop instead of running
        // them inside the refresh callback.
        new Handler().post(() -> {
            loadTrendingCategories();
            loadData();
        });
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {

        JSONObject jsonObject;
        switch (serviceCode) {
            case 22:
                // The spinner is stopped before parsing, so it also stops when the reply is not
                // valid JSON.
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {

                        videos.clear();
                        JSONArray dataList = jsonObject.optJSONArray("videos");
                        if (dataList != null) {
                            for (int i = 0; i < dataList.length(); i++) {
                                // getJSONObject throws if an item or its get_channel object is
                                // missing. The catch then skips addVideos, so the adapter is not
                                // given the new list, while videos has already been cleared.
                                videos.add(initWithJson(dataList.getJSONObject(i), dataList.getJSONObject(i).getJSONObject("get_channel")));
                            }
                        }

                        videos.add(0, null); // the adapter's ad slot (position 0)
                        videos.add(1, null); // the adapter's sort/category header (position 1)
                        adapter.addVideos(videos);

                        // A size of 2 means only the two placeholders are present, so the server
                        // sent no videos.
                        if (videos.size() == 2) {
                            videosListView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            videosListView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 31:
                if (swipe.isRefreshing())
                    swipe.setRefreshing(false);

                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        JSONArray dataList = jsonObject.optJSONArray("videos");
                        if (dataList != null) {
                            List<Video> list = new ArrayList<>();
                            for (int i = 0; i < dataList.length(); i++) {
                                list.add(initWithJson(dataList.getJSONObject(i), dataList.getJSONObject(i).getJSONObject("get_channel")));
                            }
                            // The loading row is removed before the new page is appended. The list
                            // goes only to addVideosMore, so the rows already shown stay.
                            adapter.dismissLoading();
                            adapter.addVideosMore(list);
                            adapter.setLoading(true);
                        }
                    } else {
                        videosListView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 64:
                try {
                    jsonObject = new JSONObject(response);

                    if (jsonObject.optString("success").equals("true")) {
                        trendingCategoryList.clear();
                        // If "data" is missing, optJSONArray returns null and no category is kept.
                        JSONArray dataList = jsonObject.optJSONArray("data");

                        // The break at index 5 keeps at most six categories; with ten returned,
                        // indexes 0 to 5 are kept, each starting unselected.
                        for (int i = 0; dataList != null && i < dataList.length(); i++) {
                            JSONObject dataObject = dataList.optJSONObject(i);

                            Category category = new Category();

                            category.setCategory_id(dataObject.optString("id"));
                            category.setCategory_name(dataObject.optString("name"));
                            category.setSelected(false);
                            trendingCategoryList.add(category);

                            if (i == 5)
                                break;
                        }

                        adapter.addCategories(trendingCategoryList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Maps one video item and its channel object into a Video. The opt calls give "", 0 or false
     * for missing keys, so a missing id becomes "0". A wishlist_status above 0 marks the video as
     * wished. type_of_subscription is stored raw as the payment type, and it sets the paid status
     * when it equals "1".
     */
    private Video initWithJson(JSONObject jsonObject, JSONObject channelObject) {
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

    @Override
    public void onLoadMore() {
        // skip is the item count minus the ad slot, the header and the loading row. With ten
        // videos, the count is 13 and the next request is skip=10.
        String nextPage = "https://api.videoapp.example/userApi/trending?skip=" +
                String.valueOf(adapter.getItemCount() - 3) +
                "&take=10&sort=" + sort;
        // Shows the loading row before the request; the code 31 reply dismisses it when that reply
        // contains a videos array.
        adapter.showLoading();

        HashMap<String, String> map = new HashMap<>();
        map.put("url", nextPage);
        // The reply is routed to the code 31 case, which appends instead of replacing.
        new HttpRequester(activity, Util.GET, map, 31, this);

    }
}
