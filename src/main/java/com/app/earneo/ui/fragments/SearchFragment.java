/*
 * Searches videos by typed text and shows a category grid while the field is empty. Each text
 * change hides the grid, clears the shared results and sends a request for the first 20 through
 * makeSearch. Later pages of 10 are requested by onLoadMore. Both requests remember the text they
 * were sent for and pass a reply to onTaskCompleted only if the field still holds that text.
 * There, service code 18 replaces the results and 73 appends a page. Resuming or refreshing
 * empties the field, which through the text watcher brings the categories back.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.R;
import com.app.earneo.adapters.CategoryAdapter;
import com.app.earneo.adapters.SearchAdapter;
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

public class SearchFragment extends Fragment implements AsyncTaskCompleteListener, OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    LinearLayout categoryLayout;
    /**
     * Set by casting getActivity() in onCreateView; the cast throws ClassCastException if the host
     * is not a MainActivity.
     */
    MainActivity parent;
    private EditText search;
    private RecyclerView searchView, categoryView;
    private ImageButton clear;
    /**
     * Holds the results of the latest first page. It is cleared on every text change, by the clear
     * button and on resume, and handed to the adapter by the code-18 handler.
     */
    private List<Video> videos;
    private SearchAdapter adapter;
    private TextView nodata;
    /**
     * Mirrors the field's current text after every change; every reply is checked against it
     * before it is shown.
     */
    String query = "";
    /**
     * Read from PrefHelper once, when the fragment object is created.
     */
    List<Category> categoryList = PrefHelper.getInstance().getCategoriesList();
    private CoordinatorLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_search, container, false);

        clear = view.findViewById(R.id.search_clear);
        search = view.findViewById(R.id.search);
        searchView = view.findViewById(R.id.search_view);
        categoryView = view.findViewById(R.id.category_recycler_view);
        categoryLayout = view.findViewById(R.id.category_view);
        nodata = view.findViewById(R.id.nodata);
        rootLayout = view.findViewById(R.id.rootLayout);

        videos = new ArrayList<>();
        searchView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        searchView.setLayoutManager(mLayoutManager);
        searchView.setItemAnimator(new DefaultItemAnimator());
        // The fragment itself is the adapter's third argument, and it implements
        // OnLoadMoreListener, whose onLoadMore fetches further pages.
        adapter = new SearchAdapter(getActivity(), rootLayout, this);
        searchView.setAdapter(adapter);
        searchView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recycler, int dx, int dy) {
                super.onScrolled(recycler, dx, dy);
                // The cast relies on the LinearLayoutManager set above. When the final item is
                // fully visible, for example position 19 of 20 items, the adapter is told to show
                // its loading state.
                int lastVisiblePosition = ((LinearLayoutManager) recycler.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (lastVisiblePosition == adapter.getItemCount() - 1) {
                    adapter.showLoading();
                }
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s.toString();

                // Each keystroke sends a new request. Responses may arrive out of order; only a
                // reply for the text still in the field is displayed.
                if (query.length() > 0) {
                    categoryLayout.setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                    videos.clear();
                    adapter.notifyDataSetChanged();
                    makeSearch(query);
                } else {
                    // With empty text the categories return, the results and no-data text are
                    // hidden, and no request is sent.
                    categoryLayout.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.i("afterTextChanged","--->");
            }
        });

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which restores the category grid before
                // the list is cleared.
                search.setText("");
                videos.clear();
            }
        });

        parent = (MainActivity) getActivity();
        RecyclerView.LayoutManager manager = new GridLayoutManager(getActivity(), 2);
        categoryView.setLayoutManager(manager);
        CategoryAdapter categoryAdapter = new CategoryAdapter(getActivity(), categoryList, true);
        categoryView.setAdapter(categoryAdapter);

        categoryAdapter.setOnClickedListener(category -> {
            // The chosen category is handed to the host MainActivity to handle.
            parent.changeCategory(category);
        });

        return view;
    }

    /**
     * Always asks for the first 20 results. key is captured per call, so the reply is compared
     * with the text it was sent for, not with whatever the field held earlier.
     */
    private void makeSearch(String key) {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://api.video-rewards.example/userApi/searchVideo");
        map.put("id", PrefHelper.getInstance().getID());
        map.put("token", PrefHelper.getInstance().getToken());
        map.put("skip", "0");
        map.put("take", "20");
        map.put("key", key);
        map.put("age", PrefHelper.getInstance().getAge());

        new HttpRequester(getActivity(), Util.POST, map, 18, (response, serviceCode) -> {
            if (key.equals(query)) onTaskCompleted(response, serviceCode);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home/up hides the soft keyboard, then still falls through to the default handling,
            // whose result is returned.
            Util.hideSoftKeyboard(getActivity());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        if (serviceCode == 18) {
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.optString("success").equals("true")) {
                    // Responses are handled on the shared list. A late reply for earlier text never
                    // gets here, since makeSearch drops it.
                    videos.clear();
                    JSONArray arr = obj.optJSONArray("data");
                    // When data is absent optJSONArray returns null, and the null check makes the
                    // loop add nothing.
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject videoJSON = arr.getJSONObject(i);
                        Video video = new Video();
                        video.setTitle(videoJSON.optString("title"));
                        video.setSubtitleUrl(videoJSON.optString("subtitle"));
                        video.setId(videoJSON.optString("video_tape_id"));
                        video.setPay_per_view(videoJSON.optBoolean("pay_per_view_status"));
                        video.setAmount(videoJSON.optString("ppv_amount"));
                        video.setCurrency(videoJSON.optString("currency"));
                        video.setNotes(videoJSON.optString("ppv_notes"));
                        video.setSubscriberStatus(videoJSON.optString("is_ppv_subscribe_page"));
                        video.setType_of_payment(videoJSON.optString("type_of_subscription"));

                        videos.add(video);
                    }
                    // The adapter receives the shared list itself, and loading is turned back on
                    // after a fresh first page.
                    adapter.addVideos(videos);
                    adapter.setLoading(true);
                    if (query.length() > 0) {
                        // No rows at all swaps the list for the no-data text; any rows show the
                        // list and hide that text.
                        if (videos.isEmpty()) {
                            searchView.setVisibility(View.GONE);
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            searchView.setVisibility(View.VISIBLE);
                            nodata.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // A reply whose success is not "true" is shown the same way as an empty
                    // result.
                    if (query.length() > 0) {
                        searchView.setVisibility(View.GONE);
                        nodata.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (serviceCode == 73){
            try {
                JSONObject obj = new JSONObject(response);
                if (obj.optString("success").equals("true")) {

                    // This local list hides the field of the same name, so appending a page never
                    // changes the first-page results kept in videos.
                    List<Video> videos = new ArrayList<>();

                    JSONArray arr = obj.optJSONArray("data");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject videoJSON = arr.getJSONObject(i);
                        Video video = new Video();
                        video.setTitle(videoJSON.optString("title"));
                        video.setSubtitleUrl(videoJSON.optString("subtitle"));
                        video.setId(videoJSON.optString("video_tape_id"));
                        video.setPay_per_view(videoJSON.optBoolean("pay_per_view_status"));
                        video.setAmount(videoJSON.optString("ppv_amount"));
                        video.setCurrency(videoJSON.optString("currency"));
                        video.setNotes(videoJSON.optString("ppv_notes"));
                        video.setSubscriberStatus(videoJSON.optString("is_ppv_subscribe_page"));
                        video.setType_of_payment(videoJSON.optString("type_of_subscription"));
                        videos.add(video);
                    }
                    // The loading state is dismissed before the page is appended, and also on a
                    // failed reply and on a parse error.
                    adapter.dismissLoading();
                    adapter.addVideosMore(videos);
                    // An empty page is the end of the results: no more pages are asked for.
                    adapter.setLoading(!videos.isEmpty());

                } else {
                    adapter.dismissLoading();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                adapter.dismissLoading();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the search; the empty text triggers the watcher, which shows the
        // category grid again.
        search.setText("");
        videos.clear();
    }

    @Override
    public void onLoadMore() {
        adapter.showLoading();

        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://api.video-rewards.example/userApi/searchVideo");
        map.put("id", PrefHelper.getInstance().getID());
        map.put("token", PrefHelper.getInstance().getToken());
        // The offset is the adapter's count minus one, read after showLoading: a count of 21 skips
        // 20 and takes the next 10.
        map.put("skip", String.valueOf(adapter.getItemCount() - 1));
        map.put("take", "10");
        // The text is captured now, so a code-73 reply is dropped if the user has typed something
        // else in the meantime.
        String key = query;
        map.put("key", key);
        map.put("age", PrefHelper.getInstance().getAge());

        new HttpRequester(getActivity(), Util.POST, map, 73, (response, serviceCode) -> {
            if (key.equals(query)) onTaskCompleted(response, serviceCode);
        });
    }

    @Override
    public void onRefresh() {
        // Refresh repeats the resume reset: the field is emptied and the results are cleared.
        onResume();
    }
}
