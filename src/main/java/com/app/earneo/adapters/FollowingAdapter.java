/*
 * Drives the following feed, a single RecyclerView with a horizontal strip of followed channels at
 * row 0, a banner ad at row 1, and videos below in two alternating layouts, plus a spinner row
 * while more videos load. Rows are counted over the videos list, where a null entry marks the
 * loading row. The host fills the lists with addChannels and addVideos. To paginate, it calls
 * showLoading, which appends the null and asks the listener for more, then dismissLoading and
 * addVideosMore when the page arrives, and setLoading(true) to allow another round. Reporting a
 * video fetches reasons under code 49, shows a picker and posts the choice under code 46, with
 * replies handled in onTaskCompleted.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Channel;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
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

/**
 * Uses the raw Adapter type because it mixes four holder classes, which onBindViewHolder tells
 * apart with instanceof.
 */
public class FollowingAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {

    Context context;
    List<Video> videos;
    List<Channel> channels;
    /**
     * Anchor for the snackbars that show wish-list results.
     */
    CoordinatorLayout rootLayout;
    LayoutInflater inflater;
    /**
     * Set when a video's menu opens and read by markAsSpam only after the reason list has arrived
     * and a reason is picked, so a report goes to the video whose menu was opened last.
     */
    String selectedVideoId;
    OnLoadMoreListener listener;
    FragmentManager fragmentManager;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; only their
     * distinctness matters to the shown code.
     */
    public static final int VIDEOS_TYPE_ONE = 2;
    public static final int VIDEOS_TYPE_TWO = 3;
    public static final int ADS = 5;
    public static final int CHANNELS = 1;

    /**
     * Gate for showLoading: it starts true so the first request goes through, is cleared when a
     * loading row is added, and must be set back with setLoading before another page can be
     * requested.
     */
    private boolean isLoading = true;
    public static final int LOADING = 4;

    public FollowingAdapter(Context context, FragmentManager fragmentManager, CoordinatorLayout rootLayout, OnLoadMoreListener listener) {
        this.context = context;
        videos = new ArrayList<>();
        channels = new ArrayList<>();
        this.listener = listener;
        this.rootLayout = rootLayout;
        this.fragmentManager = fragmentManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // Rows come from videos alone, so the channel strip and the ad take the indexes of the
        // first two entries; with 10 entries the list has 10 rows, and entries 0 and 1 are never
        // drawn as videos.
        return videos.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return CHANNELS;
        if (position == 1) return ADS;

        // Past the first two rows, a null entry is the loading row. Positions where position % 4
        // == 1, such as 5, 9 and 13, use the main video layout; all others, such as 2, 3, 4 and 6,
        // use the wish-list style layout.
        if (videos.get(position) != null) {

            if (position % 4 == 1) {
                return VIDEOS_TYPE_ONE;
            } else {
                return VIDEOS_TYPE_TWO;
            }

        } else {
            return LOADING;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LOADING) {
            View view = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIDEOS_TYPE_ONE) {
            View view = inflater.inflate(R.layout.view_main_video, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == VIDEOS_TYPE_TWO) {
            View view = inflater.inflate(R.layout.view_wish_video, parent, false);
            return new VideoViewHolder(view);
        } else if (viewType == CHANNELS) {
            View view = inflater.inflate(R.layout.following_recycler_view,
                    parent, false);
            return new ChannelViewHolder(view);
        } else if (viewType == ADS) {
            View view = inflater.inflate(R.layout.merc_ads,
                    parent, false);
            return new AdViewHolder(view);
        } else {
            // Every type that getItemViewType returns has a branch above, so that method never
            // leads here.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            Video video = videos.get(position);
            Glide.with(context).load(video.getThumbnail())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners(50))
                    .into(videoViewHolder.thumbnail);
            Glide.with(context)
                    .load(video.getChannelImageURL())
                    .dontAnimate()
                    .placeholder(R.color.colorAccent)
                    .error(R.drawable.ic_user_round)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(videoViewHolder.channelImage);
            videoViewHolder.views.setText(video.getViews() + " " + context.getResources().getString(R.string.views));
            videoViewHolder.channelName.setText(video.getChannelName());
            // One of the two video layouts may have no date view, in which case the holder's field
            // is null.
            if (videoViewHolder.date != null) {
                videoViewHolder.date.setText(video.getDate());
            }
            videoViewHolder.duration.setText(video.getDuration());
            videoViewHolder.title.setText(video.getTitle());
            // The bind-time position is captured, so the menu acts on whichever video sat at this
            // index when the row was last bound.
            videoViewHolder.popup.setOnClickListener(v -> {
                showPopupMenu(v, position);
            });
            videoViewHolder.thumbnail.setOnClickListener(v -> {
                handleVideoClick(video);
            });
            videoViewHolder.title.setOnClickListener(v -> {
                handleVideoClick(video);
            });
            videoViewHolder.channelImage.setOnClickListener(v -> {
                Util.openChannel(context, video.getChannelId(), video.getChannelName());

            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.indicatorView.smoothToShow();
        } else if (holder instanceof ChannelViewHolder) {
            ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
            // A new layout manager and inner adapter are made on every bind over the shared
            // channels list; since addChannels does not notify, new channels appear only when this
            // row is bound again.
            channelViewHolder.recyclerView.setLayoutManager(
                    new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            FollowingChannelsAdapter channelAdapter = new FollowingChannelsAdapter((Activity) context, channels);
            channelViewHolder.recyclerView.setAdapter(channelAdapter);
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adViewHolder = (AdViewHolder) holder;
            // The tag marks a holder that already holds a banner, so binding the same holder again
            // does not load and add a second one. The tag is set only after a successful load, so
            // a holder whose load failed tries again on its next bind.
            if (adViewHolder.adsView.getTag() == null) {
                if (Vungle.isInitialized()) {
                    final BannerAdConfig bannerAdConfig = new BannerAdConfig();
                    bannerAdConfig.setAdSize(AdConfig.AdSize.VUNGLE_MREC);
                    Banners.loadBanner(context.getString(R.string.mrec_id), bannerAdConfig, new LoadAdCallback() {
                        @Override
                        public void onAdLoad(String placementId) {
                            Log.d("onAdLoad", "--" + placementId);
                            // The banner is fetched and added only when the placement is playable;
                            // otherwise the frame is left as it was.
                            if (Vungle.canPlayAd(placementId)) {
                                adViewHolder.adsView.setVisibility(View.VISIBLE);
                                VungleBanner mrecAd = Banners.getBanner(context.getString(R.string.mrec_id), bannerAdConfig, null);
                                adViewHolder.adsView.addView(mrecAd);
                                adViewHolder.adsView.setTag("loaded");
                            }
                        }

                        @Override
                        public void onError(String placementId, VungleException e) {
                            // On a load error the ad frame is hidden.
                            adViewHolder.adsView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    private void handleVideoClick(Video video) {
        Intent i = new Intent(context, VideoActivity.class);
        // The video id and subtitle URL travel to VideoActivity as extras under these keys.
        i.putExtra("video_tape_id", video.getId());
        i.putExtra("subtitle", video.getSubtitleUrl());
        context.startActivity(i);
    }

    /**
     * Service code 15 sends its reply to the snackbar: "Added" when the reply says success, else
     * the server's message.
     */
    private void addToWishList(String videoId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videos.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        new HttpRequester(context, Util.POST, params, 15, this);
    }

    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    public void showLoading() {
        // Runs once per round: the flag drops to false here, and only setLoading(true) lets a
        // later call through.
        if (isLoading && videos != null && listener != null) {
            isLoading = false;
            // Posting defers the insert to a later turn of the message loop, because RecyclerView
            // throws if its adapter is changed during a scroll callback or layout pass. The
            // Handler binds to the calling thread's looper, so this must be called on the main
            // thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The null is the marker that getItemViewType turns into the loading row, and
                    // the listener is asked for the next page right after it is inserted.
                    videos.add(null);
                    notifyItemInserted(videos.size() - 1);
                    listener.onLoadMore();
                }
            });

        }
    }

    public void dismissLoading() {
        if (videos != null && videos.size() > 0) {
            // Removes the last entry whatever it is, so this must run while the loading null is
            // still at the end. For 11 entries with the null at 10, removal leaves 10 entries and
            // notifyItemRemoved(10) names the old index.
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    public void addVideos(List<Video> videos) {
        // Replaces the whole list, dropping any loading row, and redraws every row, which also
        // rebinds the channel strip at row 0.
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    public void addChannels(List<Channel> channels) {
        // Only the list contents change here; the strip picks them up when row 0 is next bound, so
        // calling this before addVideos lets that full refresh show them.
        this.channels.clear();
        this.channels.addAll(channels);
    }

    /**
     * The new rows are announced as inserted, starting at the old size, for example old=10 with 5
     * added gives the range 10 to 14.
     */
    public void addVideosMore(List<Video> videos) {
        int old = this.videos.size();
        this.videos.addAll(videos);
        // The loading null is not removed here, so dismissLoading has to run first or the spinner
        // row stays between the old and new videos.
        notifyItemRangeInserted(old, videos.size());
    }

    private void showPopupMenu(View view, int position) {
        Video video = videos.get(position);
        selectedVideoId = video.getId();
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video, popup.getMenu());
        // The playlist, wish-list and report entries need a signed-in user; share and any other
        // entries keep the visibility set in the menu resource.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(true);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(true);
            popup.getMenu().findItem(R.id.report).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(false);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(false);
            popup.getMenu().findItem(R.id.report).setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.addPlaylist:
                        ChoosePlaylistBottomSheet dialog = ChoosePlaylistBottomSheet.getInstance(video.getId());
                        dialog.show(fragmentManager, dialog.getTag());
                        return true;
                    case R.id.add_wish_list:
                        addToWishList(video.getId());
                        return true;
                    case R.id.report:
                        getSpamReasons();
                        return true;
                    case R.id.share:
                        // The share text is the title, a blank line, then the video's web link and
                        // two hashtags.
                        Intent intent = Util.share(context, video.getTitle(), video.getTitle() + "\n\nhttps://videos.example/video/" + video.getId() + " #WatchToEarn #SampleApp");
                        context.startActivity(intent);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Fetches the report reasons under code 49; the picker appears only after that reply reaches
     * onTaskCompleted.
     */
    private void getSpamReasons() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videos.example/userApi/spam/reasons");
            new HttpRequester(context, Util.GET, params, 49, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog and posts the report for selectedVideoId under code 46; the dialog
     * is removed when the code 46 reply arrives.
     */
    private void markAsSpam(String reason) {
        try {
            Util.showDialog(context, false);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videos.example/userApi/spam");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("video_tape_id", selectedVideoId);
            params.put("reason", reason);
            new HttpRequester(context, Util.POST, params, 46, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        switch (serviceCode) {
            case 15:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // When success is not the string true, the snackbar shows the server's
                    // error_messages text, which optString makes empty if that key is absent.
                    Util.showSnackbar(rootLayout, jsonObject.optString("success").equals("true")
                            ? "Added to Wish List" : jsonObject.optString("error_messages"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                // This message is shown without reading the reply.
                Util.showSnackbar(rootLayout, "Removed from Wish List");
                break;
            case 49:
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Each array element is an object whose value string becomes one choice, in
                    // array order; a missing or empty data array means no dialog opens.
                    JSONArray array = jObj.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        CharSequence[] items = new CharSequence[array.length()];
                        for (int i = 0; i < array.length(); ++i) {
                            items[i] = array.optJSONObject(i).optString("value");
                        }
                        showSpamDialog(items);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 46:
                try {
                    // Removed before parsing so the progress dialog closes even if the reply is
                    // not JSON; a reply whose success is not true shows nothing.
                    Util.removeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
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
    }

    private void showSpamDialog(CharSequence[] items) {
        // Starts at -1 so no reason is pre-checked, and the holder lets the click lambdas change
        // the index. Submit sits on the negative button and sends nothing until a reason is
        // picked; with a reason picked, its text goes to markAsSpam.
        final AtomicInteger selectedIndexHolder = new AtomicInteger(-1);
        if (items != null && items.length > 0) {
            new android.app.AlertDialog.Builder(context)
                    .setTitle("Report this Video?")
                    .setSingleChoiceItems(items, selectedIndexHolder.get(), (dialog, which) ->
                            selectedIndexHolder.set(which))
                    .setNegativeButton("Submit", (dialog, which) -> {
                        if (selectedIndexHolder.get() >= 0) {
                            markAsSpam(items[selectedIndexHolder.get()].toString());
                        } else {
                            Util.showSnackbar((Activity) context, "you have to select at least one reason.");
                        }
                    })
                    .setPositiveButton("Cancel", (dialog, which) -> {
                        // do nothing
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Used for both video layouts; any field whose id is absent from the inflated layout stays
     * null.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;

        public CircularImageView channelImage;

        public TextView channelName;

        public ImageButton popup;

        public TextView duration;

        public TextView title;

        public TextView views;

        public TextView date;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            channelImage = itemView.findViewById(R.id.channelImage);
            channelName = itemView.findViewById(R.id.channelName);
            popup = itemView.findViewById(R.id.popup);
            duration = itemView.findViewById(R.id.duration);
            title = itemView.findViewById(R.id.title);
            views = itemView.findViewById(R.id.views);
            date = itemView.findViewById(R.id.date);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            this.indicatorView = itemView.findViewById(R.id.progress);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {

        /**
         * Receives the banner view; its tag records whether a banner has already been added.
         */
        FrameLayout adsView;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            this.adsView = itemView.findViewById(R.id.mercads);
        }
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {

        /**
         * Hosts the horizontal channel strip that onBindViewHolder builds.
         */
        public RecyclerView recyclerView;

        public ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            this.recyclerView = itemView.findViewById(R.id.recycler_view);
        }
    }

}
