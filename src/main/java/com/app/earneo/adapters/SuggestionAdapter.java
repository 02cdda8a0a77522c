/*
 * Shows a list of videos in a video screen, where a null entry in the list stands for a loading
 * row at the end. Taps on a row's thumbnail, title or body go to the CallBack given to
 * setOnClickedListener. A tap on the channel name opens the channel screen for a logged-in user.
 * Each row's popup menu toggles wish-list membership or shares the video. Wish-list changes are
 * sent as HTTP POSTs whose replies come back to this adapter's onTaskCompleted under service code
 * 15 (add) or 17 (remove), and the remembered adding and removing videos let a reply undo the
 * early flag change or drop the row. Paging works by showLoading appending the placeholder and
 * asking the listener for more, then dismissLoading dropping it and addVideosMore appending the
 * new page.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuggestionAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {
    /**
     * View types returned by getItemViewType; VIDEOS for a real entry, LOADING for a null
     * placeholder entry.
     */
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    /**
     * Set to the holder's current adapter position whenever a row is tapped.
     */
    int pos;
    VideoActivity context;
    List<Video> videos = new ArrayList<>();
    OnLoadMoreListener listener;
    private CallBack mCallBack;
    /**
     * Gate for showLoading: it starts open, showLoading closes it, and only setLoading opens it
     * again, so one placeholder is added per load-more request.
     */
    private boolean isLoading = true;
    LayoutInflater inflater;
    private CoordinatorLayout rootLayout;
    /**
     * The most recently shown popup, kept so dismissPopup can close it.
     */
    private PopupMenu popupMenu;
    // The videos of the last add and remove requests, whose replies carry only the service code.
    private Video adding, removing;

    /**
     * The list starts empty; rows arrive through addVideos or addVideosMore.
     */
    public SuggestionAdapter(VideoActivity context, CoordinatorLayout rootLayout, OnLoadMoreListener listener) {
        this.context = context;
        this.listener = listener;
        videos = new ArrayList<>();
        this.rootLayout = rootLayout;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Covers both view types produced by getItemViewType.
        if (viewType == LOADING) {
            View view = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIDEOS) {
            View view = inflater.inflate(R.layout.view_wish_video, parent, false);
            return new VideoViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            // The click handlers below capture this bind-time position, while pos records the
            // holder's position at tap time; the two differ if rows moved without a rebind.
            final Video video = videos.get(position);
            // Thumbnail is center-cropped with corners rounded by 50 px, and falls back to the
            // launcher icon if loading fails.
            Glide.with(context).load(video.getThumbnail()).error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners(50))
                    .into(videoHolder.thumbnail);

            // Channel image shows the accent colour while loading and a round user icon on error,
            // and caches the decoded resource on disk.
            Glide.with(context).load(video.getChannelImageURL())
                    .dontAnimate()
                    .placeholder(R.color.colorAccent)
                    .error(R.drawable.ic_user_round)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(videoHolder.channelImage);

            // View count, a space, then the views string resource.
            videoHolder.views.setText(video.getViews() + " " + context.getResources().getString(R.string.views));
            videoHolder.channelName.setText(video.getChannelName());
            videoHolder.title.setText(video.getTitle());
            videoHolder.duration.setText(video.getDuration());
            // showPopupMenu reads videos.get(position) with this bind-time position, so the menu
            // acts on whatever entry sits there at tap time.
            videoHolder.popup.setOnClickListener(view -> showPopupMenu(view, position));
            videoHolder.thumbnail.setOnClickListener(view -> {
                pos = videoHolder.getAdapterPosition();
                mCallBack.onItemClick(video, position);
            });
            videoHolder.title.setOnClickListener(view -> {
                pos = videoHolder.getAdapterPosition();
                mCallBack.onItemClick(video, position);
            });
            videoHolder.channelName.setOnClickListener(view -> {
                // Users who are not logged in get no response from a channel-name tap.
                if (PrefHelper.getInstance().getLoggedInUser()) {
                    Intent intent = new Intent(context, ChannelView.class);
                    intent.putExtra("channel_id", video.getChannelId());
                    context.startActivity(intent);
                }
            });
            videoHolder.rootLayout.setOnClickListener(view -> {
                pos = videoHolder.getAdapterPosition();
                mCallBack.onItemClick(video, position);
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Animates the indicator in each time the loading row is bound.
            loadingViewHolder.indicatorView.smoothToShow();
        }
    }

    /**
     * Must be called before any row is tapped, since the tap handlers call mCallBack directly.
     */
    public void setOnClickedListener(CallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (videos.get(position) != null)
            return VIDEOS;
        else
            return LOADING;
    }

    /**
     * Reopens the showLoading gate, typically once a requested page has arrived.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public List<Video> getVideos() {
        return videos;
    }

    /**
     * Does nothing unless the gate is open; closing it first stops repeated scroll events from
     * adding several placeholders.
     */
    public void showLoading() {
        if (isLoading && videos != null && listener != null) {
            isLoading = false;
            // Posting defers the insertion to a later message on this thread's looper instead of
            // changing the adapter inside the call that led here.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The null entry becomes a LOADING row; only after it is shown is the listener
                    // asked to fetch the next page.
                    videos.add(null);
                    notifyItemInserted(videos.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes the last entry whatever it is, so call it only while the placeholder is last.
     * Example: 11 entries, index 10 removed, size becomes 10, and notifyItemRemoved(10) names the
     * old last index.
     */
    public void dismissLoading() {
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    /**
     * Replaces the whole list and redraws every row.
     */
    public void addVideos(List<Video> list) {
        videos.clear();
        videos.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current entries. Example: 10 rows and 5 new videos give an insertion at
     * index 10 with count 5; call dismissLoading first so the placeholder does not end up
     * mid-list.
     */
    public void addVideosMore(List<Video> list) {
        int position = videos.size();
        videos.addAll(list);
        notifyItemRangeInserted(position, list.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives the tapped video and the position captured at bind time.
     */
    public static interface CallBack {
        void onItemClick(Video video, int position);
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.progress);
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView channelName;
        public TextView views;
        public TextView title;
        public TextView duration;
        public CircularImageView channelImage;
        public ImageButton popup;
        LinearLayout rootLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            channelName = itemView.findViewById(R.id.channelName);
            popup = itemView.findViewById(R.id.popup);
            channelImage = itemView.findViewById(R.id.channelImage);
            title = itemView.findViewById(R.id.title);
            views = itemView.findViewById(R.id.views);
            duration = itemView.findViewById(R.id.duration);
            rootLayout = itemView.findViewById(R.id.rootLayout);
        }
    }

    /**
     * The "remove" menu item is the wish-list toggle, titled by the video's is_wish flag; the
     * playlist item is hidden. Creating a new popup replaces the reference dismissPopup would
     * close.
     */
    private void showPopupMenu(View view, int position) {
        // inflate menu
        final Video video = videos.get(position);
        popupMenu = new PopupMenu(context, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_wish, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.remove).setTitle(context.getResources().getString(video.is_wish() ? R.string.removewish : R.string.addwish));
        popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.remove:
                        if (PrefHelper.getInstance().getLoggedInUser()) {
                            if (video.is_wish()) {
                                removeFromWishList(position, video.getId());
                                // The local flag flips right after the request is sent, without
                                // waiting for the response; a failed reply flips it back.
                                video.setIs_wish(false);
                            } else {
                                adding = video;
                                addToWishList(video.getId());
                                video.setIs_wish(true);
                            }
                        } else {
                            new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                                    .setMessage("Need to Sign in before adding to wish list")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.startActivity(new Intent(context, SignInActivity.class));
                                        }
                                    }).create().show();
                        }
                        return false;
                    case R.id.share:
                        // Share text is the title, a blank line, a link built from the video id,
                        // and two hashtags.
                        Intent intent = Util.share(context, video.getTitle(), video.getTitle() + "\n\nhttps://watchtube.example/video/" + video.getId() + " #WatchToEarn #WatchTube");
                        context.startActivity(intent);
                        return true;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * No-op if no popup was ever shown.
     */
    public void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Rebinding the rows from the removed one onward refreshes the positions their click handlers
     * captured.
     */
    private void removeAtPosition(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, videos.size());
    }

    /**
     * POSTs the user's id and token with the video id; service code 15 routes the reply to the add
     * branch of onTaskCompleted.
     */
    private void addToWishList(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.watchtube.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", id);
        new HttpRequester(context, Util.POST, params, 15, this);
    }

    private void removeFromWishList(int pos, String id) {
        // The video to delete is remembered here because the response carries only the service
        // code; a second remove before the first completes overwrites it.
        removing = videos.get(pos);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.watchtube.example/userApi/deleteWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", id);
        // Service code 17 routes the reply to the remove branch of onTaskCompleted.
        new HttpRequester(context, Util.POST, params, 17, this);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A failed reply leaves the server's wish list as it was: the flag goes back and the
        // server's message is shown.
        boolean success = jsonObject.optString("success").equals("true");
        switch (serviceCode) {
            case 15:
                if (!success) adding.setIs_wish(false);
                Util.showSnackbar(rootLayout, success ? "Added to Wish List" : jsonObject.optString("error_messages"));
                // Rebinds all rows so they reflect the final flag state.
                notifyDataSetChanged();
                break;
            case 17:
                if (!success) removing.setIs_wish(true);
                Util.showSnackbar(rootLayout, success ? "Removed from Wish List" : jsonObject.optString("error_messages"));
                if (success && context instanceof VideoActivity && videos.contains(removing)) {
                    // The row is taken out of the list only once the server replies; it is the
                    // row of the video whose removal was asked for, if the list still holds it.
                    removeAtPosition(videos.indexOf(removing));
                }
                notifyDataSetChanged();
                break;
        }
    }
}
