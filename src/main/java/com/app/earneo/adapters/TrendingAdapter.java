/*
 * Feeds a RecyclerView whose first row is an MREC banner ad, whose second row is a header with six
 * category buttons and a sort-period spinner, and whose remaining rows are videos, with a null
 * entry in the video list standing for a loading-spinner row. The host fills the list through
 * addVideos and addVideosMore and drives paging through showLoading, dismissLoading and
 * setLoading. Each video row has a popup menu whose wish-list and report actions send HTTP
 * requests. Replies come back through onTaskCompleted, keyed by the request code given to
 * HttpRequester. Reporting takes two round trips: fetching the reasons, then posting the chosen
 * one for the video stored in selectedVideoId.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Category;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.TrendingFragment;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.vungle.warren.AdConfig;
import com.vungle.warren.BannerAdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; each code
     * picks one layout and one holder class.
     */
    public final static int VIDEOS = 1;
    public final static int LOADING = 2;
    public final static int CATEGORIES = 3;
    public final static int ADS = 4;
    /**
     * Set by a touch on the sort spinner and cleared by the next selection callback, so only
     * selections the user starts reach sortCallback.
     */
    private boolean isSpinnerTouched = false;
    /**
     * Gate for showLoading: true means a new placeholder may be appended; showLoading clears it
     * and setLoading re-arms it.
     */
    private boolean isLoading;
    LayoutInflater inflater;

    OnLoadMoreListener listener;
    List<Video> videos;
    List<Category> categories;
    Context context;
    CoordinatorLayout rootLayout;
    MainActivity parent;
    SortCallBack sortCallback;
    /**
     * The spinner position equals the index in this array, and that index is what
     * TrendingFragment.selectedItem restores and what onSortClick receives.
     */
    String[] sortPeriods = {"Weekly", "Daily", "Monthly", "All Time"};
    /**
     * Written when a video's popup opens and read later by markAsSpam, so a report goes to
     * whichever video's menu was opened most recently.
     */
    String selectedVideoId;

    public TrendingAdapter(Context context, MainActivity parent,  CoordinatorLayout rootLayout, OnLoadMoreListener listener) {
        this.context = context;
        videos = new ArrayList<>();
        categories = new ArrayList<>();
        this.listener = listener;
        // Starts armed so the first showLoading call can append a placeholder without a prior
        // setLoading(true).
        isLoading = true;
        this.rootLayout = rootLayout;
        this.parent = parent;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Counts every entry, null loading placeholders included, so a placeholder gets a row of
        // its own.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are always the ad and header rows, whatever videos holds there, so the
        // first two list entries are never bound as videos; for example, with five entries,
        // positions 2 to 4 are video or loading rows.
        if (position == 0) {
            return ADS;
        } else if (position == 1) {
            return CATEGORIES;
        } else if (videos.get(position) != null) {
            return VIDEOS;
        } else {
            return LOADING;
        }
    }

    public void setOnSortClickListener(SortCallBack sortCallback) {
        this.sortCallback = sortCallback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING) {
            return new LoadingViewHolder(inflater.inflate(R.layout.loading, parent, false));
        } else if (viewType == VIDEOS) {
            return new VideoViewHolder(inflater.inflate(R.layout.view_main_video, parent, false));
        } else if (viewType == ADS) {
            return new AdViewHolder(inflater.inflate(R.layout.merc_ads, parent, false));
        } else if (viewType == CATEGORIES) {
            return new CategoriesViewHolder(inflater.inflate(R.layout.trending_recycler, parent, false));
        }


        // Reached only for a view type outside the four codes above, which getItemViewType does
        // not produce.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // Rows are bound by adapter position straight into the list, because the ad and header
            // rows also take list slots.
            final Video video = videos.get(position);
            Glide.with(context)
                    .load(video.getThumbnail())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners((50)))
                    .into(videoHolder.thumbnail);

            Glide.with(context)
                    .load(video.getChannelImageURL())
                    .dontAnimate()
                    .placeholder(R.color.colorAccent)
                    .error(R.drawable.ic_user_round)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(videoHolder.channelImage);

            videoHolder.views.setText(video.getViews() + " " + context.getResources().getString(R.string.views));
            videoHolder.channelName.setText(video.getChannelName());
            videoHolder.date.setText(video.getDate());
            videoHolder.duration.setText(video.getDuration());
            videoHolder.title.setText(video.getTitle());

            // The popup receives the position captured at bind time, and showPopupMenu looks the
            // video up again by that index.
            videoHolder.popup.setOnClickListener(v -> showPopupMenu(v, position));

            videoHolder.thumbnail.setOnClickListener(v -> handleVideoClick(video));

            videoHolder.title.setOnClickListener(v -> handleVideoClick(video));

            videoHolder.channelImage.setOnClickListener(v -> Util.openChannel(context, video.getChannelId(), video.getChannelName()));

            videoHolder.channelName.setOnClickListener(v -> Util.openChannel(context, video.getChannelId(), video.getChannelName()));
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).indicatorView.smoothToShow();
        } else if (holder instanceof CategoriesViewHolder) {
            CategoriesViewHolder categoriesHolder = (CategoriesViewHolder) holder;
            // One Category instance is shared by all six buttons; each click overwrites its id
            // before handing it to the activity, so the activity receives the id of the button
            // pressed last.
            Category category = new Category();
            categoriesHolder.one.setOnClickListener(v -> {
                category.setCategory_id("20");
                parent.changeCategory(category);
            });

            categoriesHolder.two.setOnClickListener(v -> {
                category.setCategory_id("15");
                parent.changeCategory(category);
            });

            categoriesHolder.three.setOnClickListener(v -> {
                category.setCategory_id("5");
                parent.changeCategory(category);
            });

            categoriesHolder.four.setOnClickListener(v -> {
                category.setCategory_id("3");
                parent.changeCategory(category);
            });

            categoriesHolder.five.setOnClickListener(v -> {
                category.setCategory_id("7");
                parent.changeCategory(category);
            });

            categoriesHolder.six.setOnClickListener(v -> {
                category.setCategory_id("6");
                parent.changeCategory(category);
            });

            final ArrayAdapter sortAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, sortPeriods);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            categoriesHolder.sortSpinner.setAdapter(sortAdapter);
            // The stored index is applied with animation off and before the listener below is
            // attached, and isSpinnerTouched is still false at that point, so restoring the
            // selection does not start a new sort.
            categoriesHolder.sortSpinner.setSelection(TrendingFragment.selectedItem, false);
            categoriesHolder.sortSpinner.setOnTouchListener((v, event) -> {
                isSpinnerTouched = true;
                // Returning false lets the spinner still handle the touch and open its dropdown;
                // the listener only records that a touch happened.
                return false;

            });
            categoriesHolder.sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!isSpinnerTouched)
                        return;

                    isSpinnerTouched = false;

                    // The label is passed with "All Time" shortened to "All", while the other
                    // three labels pass unchanged; for example, picking the fourth entry sends
                    // "All" and position 3.
                    sortCallback.onSortClick(parent.getSelectedItem().toString().replace("All Time", "All"), position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            // The "loaded" tag marks a holder whose frame already holds a banner, so rebinding a
            // recycled ad row does not add a second one. If the ad SDK is not initialized, the row
            // is left as inflated.
            if (adHolder.adsView.getTag() == null && Vungle.isInitialized()) {
                BannerAdConfig bannerAdConfig = new BannerAdConfig();
                bannerAdConfig.setAdSize(AdConfig.AdSize.VUNGLE_MREC);
                Banners.loadBanner(context.getString(R.string.mrec_id), bannerAdConfig, new LoadAdCallback() {
                    @Override
                    public void onAdLoad(String placementReferenceId) {

                        Log.d("onAdLoad", "--" + placementReferenceId);
                        // A banner is added only if the SDK reports the placement playable;
                        // otherwise the frame keeps its current visibility and stays untagged, so
                        // the next bind tries the load again.
                        if (Vungle.canPlayAd(placementReferenceId)) {
                            adHolder.adsView.setVisibility(View.VISIBLE);
                            VungleBanner banner = Banners.getBanner(context.getString(R.string.mrec_id), bannerAdConfig, null);
                            adHolder.adsView.addView(banner);
                            adHolder.adsView.setTag("loaded");
                        }
                    }

                    @Override
                    public void onError(String placementId, VungleException exception) {
                        // A failed load hides the ad frame. The tag stays null, so a later bind
                        // retries.
                        adHolder.adsView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void handleVideoClick(Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        // VideoActivity reads the video id and subtitle URL from these extras.
        intent.putExtra("video_tape_id", video.getId());
        intent.putExtra("subtitle", video.getSubtitleUrl());
        context.startActivity(intent);
    }

    private void addToWishList(String video_id) {
        HashMap<String, String> params = new HashMap<>();
        // Reply code 15 shows the "Added to Wish List" snackbar when the reply says success, else
        // the server's message.
        params.put("url", "https://api.videoapp.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", video_id);
        // The adapter is the listener, so the reply arrives in onTaskCompleted under the same
        // request code.
        new HttpRequester(context, Util.POST, params, 15, this);
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void showLoading() {
        // Does nothing when a placeholder is already pending, or when there is no list or no
        // listener to notify.
        if (!isLoading || videos == null || listener == null)
            return;


        // Cleared before posting, so further scroll callbacks cannot queue a second placeholder
        // before this one is added.
        isLoading = false;

        // Posting defers the insert to a later message loop pass, outside any scroll or layout
        // callback that may have called showLoading, where RecyclerView does not allow changes to
        // be reported.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The null entry becomes a LOADING row through getItemViewType;
                // listener.onLoadMore then fetches the next page.
                videos.add(null);
                notifyItemInserted(videos.size() - 1);
                listener.onLoadMore();
            }
        });
    }

    public void dismissLoading() {
        if (videos != null && videos.size() > 0) {
            // Removes the last entry, which after showLoading is the null placeholder. After
            // removal the size equals the removed index, so a list of 11 drops index 10 and
            // reports 10.
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    public void addVideos(List<Video> videoList) {
        // Replaces the whole list and redraws every row, including the ad and header rows.
        videos.clear();
        videos.addAll(videoList);
        notifyDataSetChanged();
    }

    public void addCategories(List<Category> categoryList) {
        categories.clear();
        // Only stores the list; nothing here redraws, and the header row binds from fixed category
        // ids, not from this list.
        categories.addAll(categoryList);
    }

    public void addVideosMore(List<Video> videoList) {
        // The old size is the first new index; for example, 10 entries plus a page of 5 reports 5
        // rows inserted from position 10.
        int position = videos.size();
        videos.addAll(videoList);
        notifyItemRangeInserted(position, videoList.size());
    }

    private void showPopupMenu(View view, final int position) {
        final Video video = videos.get(position);
        selectedVideoId = video.getId();
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video, popup.getMenu());

        // Wish-list, playlist and report actions need a logged-in user, so they are shown only
        // then. Sharing is always available.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(true);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(true);
            popup.getMenu().findItem(R.id.report).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(false);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(false);
            popup.getMenu().findItem(R.id.report).setVisible(false);
        }


        //adding click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.share:
                        Intent intent = Util.share(context, video.getTitle(), video.getTitle() + "\n\n" + "https://videoapp.example/video/" + video.getId() + " #WatchToEarn #Earneo");
                        context.startActivity(intent);
                        return true;
                    case R.id.add_wish_list:
                        // Sends the wish-list request; its reply is handled under request code 15.
                        addToWishList(video.getId());
                        return true;
                    case R.id.addPlaylist:
                        ChoosePlaylistBottomSheet sheetFragment = ChoosePlaylistBottomSheet.getInstance(video.getId());
                        sheetFragment.show(parent.getSupportFragmentManager(), sheetFragment.getTag());
                        return true;
                    case R.id.report:
                        // Fetches the report reasons first; the reasons dialog opens only after
                        // the reply arrives under code 49.
                        getSpamReasons();
                        return true;
                    default:
                        return false;
                }
            }
        });
        //displaying the popup
        popup.show();
    }

    private void getSpamReasons() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/spam/reasons");
            // A GET with no user credentials; the reply is handled under request code 49.
            new HttpRequester(context, Util.GET, params, 49, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void markAsSpam(String reason) {
        try {
            // Shows a progress dialog that the reply handler for code 46 removes.
            Util.showDialog(context, false);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoapp.example/userApi/spam");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            // Uses the id stored by the last showPopupMenu call, since the reasons round trip
            // carries no video id.
            params.put("video_tape_id", selectedVideoId);
            params.put("reason", reason);
            new HttpRequester(context, Util.POST, params, 46, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSpamDialog(final CharSequence[] reasons) {
        // Holds the checked row index in a mutable container the dialog lambdas can update; -1
        // means no choice yet, which also leaves every row unchecked at first.
        final AtomicInteger value = new AtomicInteger(-1);
        // An empty or null reasons array shows no dialog at all.
        if (reasons != null && reasons.length > 0) {
            new AlertDialog.Builder(context)
                    .setTitle("Report this Video?")
                    .setSingleChoiceItems(
                            reasons,
                            value.get(),
                            (dialog, which) -> value.set(which))
                    .setNegativeButton(
                            "Submit",
                            (dialog, which) -> {
                                // Submit posts the text of the checked reason; with no choice made
                                // it only shows a snackbar, which casts the context to Activity.
                                if (value.get() >= 0) {
                                    markAsSpam(reasons[value.get()].toString());
                                } else {
                                    Util.showSnackbar((Activity) context, "you have to select at least one reason.");
                                }
                            })
                    .setPositiveButton(
                            "Cancel",
                            (dialog, which) -> {

                            })
                    .create()
                    .show();
        }

    }

    @Override
    public long getItemId(int position) {
        // Uses the adapter position as the item id.
        return position;
    }

    @Override
    public void onTaskCompleted(String response, int request_code) {
        switch (request_code) {
            case 15:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Any success value other than the string "true" shows the server's error
                    // message instead.
                    Util.showSnackbar(rootLayout, jsonObject.optString("success").equals("true")
                            ? "Added to Wish List" : jsonObject.optString("error_messages"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                // Shows a fixed message without reading the response.
                Util.showSnackbar(rootLayout, "Removed from Wish List");
                break;
            case 46: {
                try {
                    // The progress dialog from markAsSpam is removed before parsing, so it closes
                    // even when the reply is not valid JSON. A reply without "true" success shows
                    // nothing more.
                    Util.removeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    String success = jsonObject.optString("success");
                    if (success.equals("true")) {
                        new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                                .setMessage("Thank you for the report. The videos will not appear the next time you restart the app.")
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                .create()
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 49: {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or empty "data" array opens no dialog. Each reason's "value"
                    // string fills the matching slot, so the reasons keep the server's order.
                    JSONArray array = jsonObject.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        CharSequence[] data = new CharSequence[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            data[i] = object.optString("value");
                        }
                        showSpamDialog(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

    }

    /**
     * Holds the spinner for a null placeholder row; binding animates it into view.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View view) {
            super(view);
            indicatorView = view.findViewById(R.id.progress);
        }
    }

    /**
     * Caches the views of one video row so binding skips repeated lookups.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        public TextView title, views, channelName, duration, date;
        public ImageView thumbnail;
        public CircularImageView channelImage;
        public ImageButton popup;

        public VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            channelImage = view.findViewById(R.id.channelImage);
            channelName = view.findViewById(R.id.channelName);
            popup = view.findViewById(R.id.popup);
            duration = view.findViewById(R.id.duration);
            title = view.findViewById(R.id.title);
            views = view.findViewById(R.id.views);
            date = view.findViewById(R.id.date);
        }
    }

    /**
     * Wraps the frame that receives the banner view. Its tag records whether a banner has been
     * added.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {

        FrameLayout adsView;

        public AdViewHolder(View view) {
            super(view);
            adsView = view.findViewById(R.id.mercads);
        }
    }

    /**
     * Holds the six category buttons and the sort spinner. The inner recyclerView is looked up
     * here but never bound.
     */
    private class CategoriesViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView recyclerView;
        Spinner sortSpinner;
        RelativeLayout one, two, three, four, five, six;

        public CategoriesViewHolder(View view) {
            super(view);
            recyclerView = view.findViewById(R.id.recycler_view);
            sortSpinner = view.findViewById(R.id.sort_spinner);
            one = view.findViewById(R.id.category_one);
            two = view.findViewById(R.id.category_two);
            three = view.findViewById(R.id.category_three);
            four = view.findViewById(R.id.category_four);
            five = view.findViewById(R.id.category_five);
            six = view.findViewById(R.id.category_six);
        }
    }

    /**
     * Implemented by the host to reload the list for a sort period; it gets the label as sent and
     * the spinner position.
     */
    public interface SortCallBack {
        void onSortClick(String type, int position);
    }

}
