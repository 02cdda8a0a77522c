/*
 * Shows the user's watch history as a paged RecyclerView list in which a null entry stands for a
 * spinner footer row. The host loads pages in a fixed order. addVideos replaces the list.
 * showLoading appends the footer and asks the OnLoadMoreListener for more rows. dismissLoading
 * drops that footer before addVideosMore appends the next page, and setLoading(true) allows the
 * next request. Tapping a row opens the video or its channel. The overflow menu can add the video
 * to a playlist, or, after confirmation, send a delete request and remove the row locally; the
 * request's completion shows a snackbar.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.app.earneo.ui.activities.HistoryActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {
    /**
     * View type codes returned by getItemViewType: a real Video maps to VIDEOS and a null footer
     * entry maps to LOADING.
     */
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    HistoryActivity context;
    LayoutInflater inflater;
    List<Video> videos;
    OnLoadMoreListener listener;
    /**
     * Gate for showLoading. It starts true so the first request can add a footer, showLoading
     * clears it, and only setLoading(true) opens it again, so repeated calls add at most one
     * footer per page.
     */
    private boolean isLoading = true;
    /**
     * Anchor for the snackbar shown when the delete request completes.
     */
    private CoordinatorLayout rootLayout;


    /**
     * Starts with an empty list, so no rows appear until addVideos or addVideosMore is called.
     */
    public HistoryAdapter(HistoryActivity context, CoordinatorLayout rootLayout, OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        videos = new ArrayList<>();

        this.listener = onLoadMoreListener;
        this.rootLayout = rootLayout;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType comes from getItemViewType; any value other than the two constants yields null.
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
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            if (videos.size() > 0) {
                Video video = videos.get(position);
                Glide
                        .with(context)
                        .load(video.getThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.color.colorAccent)
                        .centerCrop()
                        .into(viewHolder.thumbnail);

                Glide.with(context)
                        .load(video.getThumbnail())
                        .error(R.mipmap.ic_launcher)
                        .transform(new CenterCrop(), new RoundedCorners(50))
                        .into(viewHolder.thumbnail);

                // Channel avatar, falling back to a round user drawable if the load fails.
                Glide.with(context)
                        .load(video.getChannelImageURL())
                        .dontAnimate()
                        .error(R.drawable.ic_user_round_white)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .centerCrop()
                        .into(viewHolder.channelImage);

                // Appends the localized word to the count, e.g. 120 becomes "120 views".
                viewHolder.views.setText(video.getViews() + " " + context.getResources().getString(R.string.views));
                viewHolder.channelName.setText(video.getChannelName());
                viewHolder.title.setText(video.getTitle());
                viewHolder.duration.setText(video.getDuration());

                viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder's current adapter position at click time, since the
                        // bound position goes stale after removals above this row. A row already
                        // removed but not yet laid out has no position and opens no menu.
                        int adapterPosition = viewHolder.getAdapterPosition();
                        if (adapterPosition != RecyclerView.NO_POSITION) showPopupMenu(v, adapterPosition);
                    }
                });

                // The video is captured at bind time, so the thumbnail and the title open the
                // video this row was last bound with.
                viewHolder.thumbnail.setOnClickListener(v -> handleVideoClick(video));

                viewHolder.title.setOnClickListener(v -> handleVideoClick(video));


                // Opens the channel screen keyed by the "channel_id" extra.
                viewHolder.channelName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ChannelView.class);
                        intent.putExtra("channel_id", video.getChannelId());
                        context.startActivity(intent);
                    }
                });

            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).indicatorView.smoothToShow();
        }
    }

    /**
     * Passes the video id and its subtitle URL as extras to VideoActivity.
     */
    private void handleVideoClick(Video video) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("video_tape_id", video.getId());
        intent.putExtra("subtitle", video.getSubtitleUrl());
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Ids follow positions rather than videos, so a row's id changes when rows above it are
     * inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading footer
        if (videos.get(position) != null) {
            return VIDEOS;
        } else {
            return LOADING;
        }
    }

    /**
     * The host calls this with true once a page has arrived, letting showLoading fire again.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it send no adapter
     * notifications.
     */
    public List<Video> getVideos() {
        return videos;
    }

    /**
     * Posts the insertion through a Handler so the footer insert and the listener call run later
     * on the calling thread's looper, outside the current call stack, such as a scroll or layout
     * pass in which RecyclerView rejects adapter changes.
     */
    public void showLoading() {

        if (isLoading && videos != null && listener != null) {
            isLoading = false;

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The null entry becomes the LOADING footer through getItemViewType.
                    videos.add(null);
                    notifyItemInserted(videos.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes whatever entry is last, so it must run while the footer is still the final entry.
     * After removal the size equals the old footer index, e.g. 11 entries removes index 10 and
     * notifies position 10.
     */
    public void dismissLoading() {
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    /**
     * Replaces every row, including any footer, and redraws the whole list.
     */
    public void addVideos(List<Video> list) {
        videos.clear();
        videos.addAll(list);
        notifyDataSetChanged();
    }

    public void addVideosMore(List<Video> videosData) {
        int curSize = videos.size();
        videos.addAll(videosData);
        // The new rows are reported as inserted from curSize on, e.g. 10 existing plus 5 new gives
        // range 10..14.
        notifyItemRangeInserted(curSize, videosData.size());
    }

    /**
     * Rows after the removed one shift up by one. The range change rebinds them so their click
     * listeners capture the video now at each index.
     */
    private void removeAtPosition(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, videos.size());
    }

    /**
     * Removes entries one at a time through the iterator and notifies after each one; an empty
     * list sends no notification.
     */
    public void removeAll() {
        Iterator<Video> it = videos.iterator();

        while (it.hasNext()) {
            it.next();

            it.remove();
            notifyDataSetChanged();
        }

    }

    /**
     * Builds POST parameters with the user id and token from PrefHelper. isAll sends status "1" in
     * place of a video id. The reply comes back to onTaskCompleted under service code 14.
     */
    private void removeHistory(boolean isAll, String videoTapeId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/deleteHistory");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());

        if (isAll) {
            params.put("status", "1");
        } else {
            params.put("video_tape_id", videoTapeId);
        }

        new HttpRequester(context, Util.POST, params, 14, this);
    }

    /**
     * position is the holder's adapter position at click time. The video read here is the one both
     * menu actions act on.
     */
    private void showPopupMenu(View view, int position) {
        Video video = videos.get(position);
        PopupMenu popupMenu = new PopupMenu(context, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_history, popupMenu.getMenu());
        // The add-to-playlist entry is shown only to a logged-in user.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.addPlaylist:
                    ChoosePlaylistBottomSheet playlistFrag = ChoosePlaylistBottomSheet.getInstance(video.getId());
                    // The bottom sheet receives the video id and is shown on the host activity's
                    // fragment manager.
                    playlistFrag.show(context.getSupportFragmentManager(), playlistFrag.getTag());
                    return true;


                case R.id.removehistory:
                    // On YES the server request is sent and the row is removed locally at once,
                    // without waiting for the response; removal uses the position captured when
                    // the menu opened.
                    new AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                            .setMessage(context.getResources().getString(R.string.removehistory))
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    removeHistory(false, video.getId());
                                    removeAtPosition(position);

                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            }).create().show();

                    return false;

            }

            return false;
        });
        popupMenu.show();

    }

    /**
     * Only service code 14 is handled, and "Cleared" is shown whatever the response body says.
     */
    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        if (serviceCode == 14) {
            Util.showSnackbar(rootLayout, "Cleared");
        }

    }


    /**
     * Footer holder whose spinner is started each time it is bound.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View view) {
            super(view);
            indicatorView = view.findViewById(R.id.progress);
        }
    }

    /**
     * Looks up the row's views once per holder so that binding only sets data and listeners.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView channelName;
        public CircularImageView channelImage;
        public ImageButton popup;
        public TextView title, views;
        public TextView duration;


        public VideoViewHolder(View view) {
            super(view);

            thumbnail = view.findViewById(R.id.thumbnail);
            channelName = view.findViewById(R.id.channelName);
            channelImage = view.findViewById(R.id.channelImage);
            popup = view.findViewById(R.id.popup);

            title = view.findViewById(R.id.title);
            views = view.findViewById(R.id.views);

            duration = view.findViewById(R.id.duration);

        }
    }

}
