/*
 * Feeds a RecyclerView three kinds of rows, chosen by position and by content: an ad banner slot,
 * video cards and a loading spinner. The shared state is the videos list. addVideos replaces it,
 * addVideosMore appends a page, and showLoading and dismissLoading add and drop a trailing null
 * that getItemViewType turns into the loading row. The isLoading flag lets showLoading fire one
 * load-more request until setLoading(true) re-arms it. Each card's popup menu starts playlist,
 * wish-list, share or report actions. The network actions go through HttpRequester with this
 * adapter as listener, and onTaskCompleted handles each reply by its integer request code.
 * Reporting takes two round trips: fetch the reasons (49), let the user pick one in a dialog, then
 * post the chosen reason (46).
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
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
 * Backs a feed whose list index 0 is always rendered as the ad slot, so callers put a placeholder
 * (null) there ahead of the videos. A trailing null entry is the loading row. It also receives the
 * network replies for the wish list and report actions it starts.
 */
public class VideoAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {

    /**
     * View type values returned by getItemViewType and matched in onCreateViewHolder; for any
     * other value onCreateViewHolder returns null.
     */
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    public static final int ADS = 3;
    Context context;
    List<Video> videos;
    LayoutInflater inflater;
    OnLoadMoreListener listener;
    FragmentManager fragmentManager;
    /**
     * Starts true so the first showLoading call fires. showLoading clears it before posting, so
     * later calls do nothing until a caller passes true to setLoading.
     */
    private boolean isLoading = true;
    /**
     * Set by showPopupMenu and read by markAsSpam, which runs only after the reasons request and
     * the choice dialog; opening another card's popup in between overwrites it.
     */
    String selectedVideoId;

    public VideoAdapter(Context context, FragmentManager fragmentManager, OnLoadMoreListener scrollListener) {
        this.context = context;
        videos = new ArrayList<>();
        this.listener = scrollListener;
        this.fragmentManager = fragmentManager;

        // One inflater is fetched here and reused for every row type.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Stays null if viewType is not one of the three constants.
        RecyclerView.ViewHolder holder = null;
        if (viewType == LOADING) {
            View v = inflater.inflate(R.layout.loading, viewGroup, false);
            holder = new LoadingViewHolder(v);
        } else if (viewType == VIDEOS) {
            View v = inflater.inflate(R.layout.view_main_video, viewGroup, false);
            holder = new VideoViewHolder(v);
        } else if (viewType == ADS) {
            View v = inflater.inflate(R.layout.merc_ads, viewGroup, false);
            holder = new AdViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // getItemViewType returned VIDEOS for this position, so the entry here is a non-null
            // Video.
            final Video video = videos.get(position);
            // Thumbnail is center-cropped and then given corners of radius 50 px; if loading
            // fails, the launcher icon is shown.
            Glide.with(context)
                    .load(video.getThumbnail())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners(50))
                    .into(videoHolder.thumbnail);
            // Channel avatar shows the accent color while loading and the round user icon on
            // failure; RESOURCE caches the decoded, transformed image on disk rather than the
            // source data.
            Glide.with(context)
                    .load(video.getChannelImageURL())
                    .dontAnimate()
                    .placeholder(R.color.colorAccent)
                    .error(R.drawable.ic_user_round)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(videoHolder.channelImage);
            // For example, 1200 views renders as "1200" plus a space and the localized views
            // string.
            videoHolder.views.setText(video.getViews() + " " + context.getResources().getString(R.string.views));
            videoHolder.channelName.setText(video.getChannelName());
            videoHolder.date.setText(video.getDate());
            videoHolder.duration.setText(video.getDuration());
            videoHolder.title.setText(video.getTitle());
            // Holders are recycled, so every listener is reassigned on each bind, replacing the
            // one left from the row this holder showed before.
            videoHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, position);
                }
            });

            videoHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleVideoClick(video);
                }
            });

            videoHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleVideoClick(video);
                }
            });

            videoHolder.channelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening a channel needs a logged-in user; for anyone else the tap does
                    // nothing.
                    if (PrefHelper.getInstance().getLoggedInUser()) {
                        Util.openChannel(context, video.getChannelId(), video.getChannelName());
                    }
                }
            });

            videoHolder.channelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PrefHelper.getInstance().getLoggedInUser()) {
                        Util.openChannel(context, video.getChannelId(), video.getChannelName());
                    }
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).indicatorView.smoothToShow();
        } else if (holder instanceof AdViewHolder) {
            AdViewHolder adHolder = ((AdViewHolder) holder);
            // the tag marks a slot whose banner has already been added
            if (adHolder.adsView.getTag() == null) {
                // If the ad SDK is not initialized, no banner is requested and the tag stays null,
                // so a later bind of this slot tries again.
                if (Vungle.isInitialized()) {
                    final BannerAdConfig bannerAdConfig = new BannerAdConfig();
                    // Requests the medium-rectangle banner size that the ad container is laid out
                    // for.
                    bannerAdConfig.setAdSize(AdConfig.AdSize.VUNGLE_MREC);
                    Banners.loadBanner(context.getString(R.string.mrec_id), bannerAdConfig, new LoadAdCallback() {
                        @Override
                        public void onAdLoad(String placementId) {
                            Log.d("onAdLoad", "--" + placementId);
                            // The banner is attached only when the SDK reports the placement
                            // playable; otherwise the slot is left as it is and the tag stays
                            // null.
                            if (Vungle.canPlayAd(placementId)) {
                                adHolder.adsView.setVisibility(View.VISIBLE);
                                // Fetched with the same placement id and config used for the load,
                                // and with no event listener.
                                VungleBanner vungleBanner = Banners.getBanner(context.getString(R.string.mrec_id), bannerAdConfig, null);
                                adHolder.adsView.addView(vungleBanner);
                                // With the tag set, rebinding this holder skips loading again and
                                // cannot add a second banner to the same container.
                                adHolder.adsView.setTag("loaded");
                            }
                        }

                        @Override
                        public void onError(String placementId, VungleException exception) {
                            // A failed load hides the slot. Only a later successful load sets it
                            // back to VISIBLE.
                            adHolder.adsView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Thumbnail and title taps both land here: starts VideoActivity with the video's id and
     * subtitle URL as extras.
     */
    private void handleVideoClick(Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("video_tape_id", video.getId());
        intent.putExtra("subtitle", video.getSubtitleUrl());
        context.startActivity(intent);
    }

    private void addToWishList(String videoId) {
        // The endpoint travels in the same map under the url key, next to the stored user id and
        // token from PrefHelper.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoportal.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);

        // Request code 15 is matched in onTaskCompleted to show the "added" toast, or the server's
        // message when the add failed.
        new HttpRequester(context, Util.POST, params, 15, this);
    }

    /**
     * Same request shape as addToWishList, differing only in the delete endpoint and request code
     * 17.
     */
    private void removeFromWishList(String videoId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoportal.example/userApi/deleteWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);

        // Request code 17 is matched in onTaskCompleted to show the "removed" toast, or the server's
        // message when the removal failed.
        new HttpRequester(context, Util.POST, params, 17, this);
    }


    @Override
    public int getItemCount() {
        // Guards against null, although the constructor always creates the list.
        return videos == null ? 0 : videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // the first position is always the ad slot; null entries are the loading row
        if (position == 0) {
            return ADS;
        } else if (videos.get(position) != null) {
            return VIDEOS;
        } else {
            return LOADING;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it names a slot, not a particular video.
        return position;
    }

    /**
     * Callers pass true once a page has arrived to re-arm showLoading; false keeps further
     * load-more triggers blocked.
     */
    public void setLoading(boolean loading) {
        this.isLoading = loading;
    }

    /**
     * Does nothing unless the flag is armed, the list exists and a listener was supplied.
     */
    public void showLoading() {
        if (isLoading && videos != null) {
            if (listener != null) {
                // Cleared at once, before the posted work runs, so repeated calls in the same pass
                // cannot queue several spinners and requests.
                isLoading = false;
                // Posting defers the list change and notify to a later message on this thread's
                // looper, outside the current call, for example a scroll callback in which
                // RecyclerView rejects adapter updates.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The appended null becomes the LOADING row, and onLoadMore is asked for
                        // the next page only after the spinner is in the list.
                        videos.add(null);
                        notifyItemInserted(videos.size() - 1);
                        listener.onLoadMore();
                    }
                });
            }
        }
    }

    public void dismissLoading() {
        // Removes whatever entry is last, so it must run while the null spinner is still the tail,
        // before the next page is appended. Example: 11 entries (slot 0, nine videos, null)
        // removes index 10; the size drops to 10, so notifyItemRemoved(10) names the removed
        // index.
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    public void addVideos(List<Video> videoList) {
        // A full reset with one notifyDataSetChanged; index 0 of the new list is still drawn as
        // the ad slot.
        videos.clear();
        videos.addAll(videoList);
        notifyDataSetChanged();
    }

    public void addVideosMore(List<Video> videoList) {
        // Example: with 10 entries and a 5-video page, startPosition is 10 and rows 10 to 14 are
        // announced as inserted.
        int startPosition = videos.size();
        videos.addAll(videoList);
        notifyItemRangeInserted(startPosition, videoList.size());
    }


    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public CircularImageView channelImage;
        public TextView title;
        public TextView channelName;
        public ImageButton popup;
        public TextView duration;
        public TextView views;
        public TextView date;


        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            // The views are looked up once per inflated layout; binds reuse these references.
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
            indicatorView = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * adsView is the container that receives the banner; its tag is the loaded marker checked in
     * onBindViewHolder.
     */
    private static class AdViewHolder extends RecyclerView.ViewHolder {
        FrameLayout adsView;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adsView = itemView.findViewById(R.id.mercads);
        }
    }


    /**
     * Returns the backing list itself; changes made through it reach the RecyclerView only if the
     * caller sends the matching notify calls.
     */
    public List<Video> getVideos() {
        return videos;
    }


    private void showPopupMenu(View view, int position) {
        // The video is read from the list using the position captured when the card was bound.
        Video video = videos.get(position);
        this.selectedVideoId = video.getId();
        PopupMenu popup = new PopupMenu(this.context, view);
        popup.getMenuInflater().inflate(R.menu.menu_video, popup.getMenu());

        // For logged-out users these three items are hidden, and share and any other items in the
        // menu resource keep their default visibility.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(true);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(true);
            popup.getMenu().findItem(R.id.report).setVisible(true);
        } else {
            popup.getMenu().findItem(R.id.addPlaylist).setVisible(false);
            popup.getMenu().findItem(R.id.add_wish_list).setVisible(false);
            popup.getMenu().findItem(R.id.report).setVisible(false);
        }
        popup.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.addPlaylist:
                    // The playlist sheet is built for this video's id and shown with the
                    // FragmentManager passed to the constructor.
                    ChoosePlaylistBottomSheet choosePlaylistBottomSheet = ChoosePlaylistBottomSheet.getInstance(video.getId());
                    choosePlaylistBottomSheet.show(fragmentManager, choosePlaylistBottomSheet.getTag());
                    return true;
                case R.id.add_wish_list:
                    addToWishList(video.getId());
                    return true;
                case R.id.share:
                    // The share text is the title, a blank line, a video link built from the id,
                    // and two hashtags; Util.share builds the intent.
                    Intent shareIntent = Util.share(context, video.getTitle(), video.getTitle()
                            + "\n\n" + "https://" + "videoportal.example/video/" + video.getId() + " #WatchToEarn #VideoPortal");
                    context.startActivity(shareIntent);
                    return true;
                case R.id.report:
                    // Only starts the reasons request; the choice dialog appears once the reply
                    // reaches onTaskCompleted under code 49.
                    getSpamReasons();
                    return false;
                default:
                    return false;
            }
        });
        //displaying the popup
        popup.show();
    }


    private void getSpamReasons() {
        // Exceptions thrown while building or starting the request are printed, not passed to the
        // menu click.
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoportal.example/userApi/spam/reasons");
            new HttpRequester(context, Util.GET, params, 49, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void markAsSpam(String reason) {
        try {
            // The dialog shown here is closed by Util.removeDialog in the code 46 branch of
            // onTaskCompleted.
            Util.showDialog(context, false);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videoportal.example/userApi/spam");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            // The video comes from selectedVideoId, set by the last popup that was opened.
            params.put("video_tape_id", this.selectedVideoId);
            params.put("reason", reason);
            new HttpRequester(context, Util.POST, params, 46, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        switch (requestCode) {
            case 15:
            case 17:
                try {
                    // optString turns both a JSON boolean true and the string "true" into "true",
                    // so either counts as success; otherwise the error_messages text is shown,
                    // which is empty if the key is absent.
                    JSONObject jsonObject = new JSONObject(response);
                    String message = requestCode == 15 ? "Added to Wish List" : "Removed from Wish List";
                    Toast.makeText(context, jsonObject.optString("success").equals("true")
                            ? message : jsonObject.optString("error_messages"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 49:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Each object in the data array gives one choice, its value string; a missing
                    // or empty array shows no dialog, and a reply that is not JSON is only
                    // printed.
                    JSONArray jsonArray = jsonObject.optJSONArray("data");
                    if (jsonArray != null) {
                        if (jsonArray.length() > 0) {
                            CharSequence[] charSequences = new CharSequence[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                charSequences[i] = jsonArray.optJSONObject(i).optString("value");
                            }
                            showSpamDialog(charSequences);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case 46:
                try {
                    // Closed before parsing, so the dialog goes away even when the reply is not
                    // valid JSON.
                    Util.removeDialog();
                    JSONObject jsonObject = new JSONObject(response);
                    // The thank-you dialog appears only on success; any other reply just closes
                    // the progress dialog.
                    if (jsonObject.optString("success").equals("true")) {
                        new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                                .setMessage("Thank you for the report. The videos will not appear the next time you restart the app.")
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel()).create().show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showSpamDialog(CharSequence[] charSequences) {
        // A mutable holder the lambdas can update; -1 means nothing is chosen and starts the list
        // with no item checked.
        AtomicInteger checkedItem = new AtomicInteger(-1);
        if (charSequences != null && charSequences.length > 0) {
            new android.app.AlertDialog.Builder(context).setTitle("Report this Video?")
                    .setSingleChoiceItems(charSequences, checkedItem.get(), (dialog, which) -> {
                        checkedItem.set(which);
                    }).setNegativeButton("Submit", (dialog, which) -> {
                if (checkedItem.get() >= 0) {
                    // For example, choosing the third reason posts the text of charSequences[2] as
                    // the reason.
                    markAsSpam(charSequences[checkedItem.get()].toString());
                } else {
                    Util.showSnackbar((Activity) context, "you have to select at least one reason.");
                }
            }).setPositiveButton("Cancel", (dialog, which) -> {
            }).create().show();
        }
    }
}
