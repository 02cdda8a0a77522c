/*
 * Shows the user's playlists as a paged RecyclerView list in which a null entry stands for a
 * spinner footer row. Paging follows a fixed order of calls. addVideos replaces the list.
 * showLoading appends the footer and asks the OnLoadMoreListener for more. dismissLoading drops
 * that footer before addVideosMore appends the next page, and setLoading(true) allows the next
 * request. The list given to the constructor is the backing list itself, shared with the caller,
 * and tapping a row opens SinglePlaylistActivity for that playlist.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.PlaylistModel;
import com.app.earneo.ui.activities.SinglePlaylistActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends RecyclerView.Adapter {
    Context context;
    LayoutInflater layoutInflater;
    ArrayList<PlaylistModel> playlistModels;
    OnLoadMoreListener listener;

    /**
     * View type codes from getItemViewType: a playlist maps to VIDEOS and a null footer entry maps
     * to LOADING.
     */
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    /**
     * Gate for showLoading: cleared when a footer is added and set again only through
     * setLoading(true), so at most one footer is added per page.
     */
    private boolean isLoading = true;


    /**
     * Keeps the caller's list by reference, so every add, clear and footer insert here also
     * changes the caller's list.
     */
    public PlaylistAdapter(Context context, ArrayList<PlaylistModel> playlistModels, OnLoadMoreListener listener) {
        this.context = context;
        this.playlistModels = playlistModels;
        this.listener = listener;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Any view type other than the two constants yields null.
        if (viewType == LOADING) {
            View view = layoutInflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIDEOS) {
            View view = layoutInflater.inflate(R.layout.item_playlist, parent, false);
            return new VideoViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;

            videoViewHolder.title.setText(playlistModels.get(position).getName());
            Glide.with(context)
                    .load(playlistModels.get(position).getPicture())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners(30))
                    .into(videoViewHolder.picture);
            // Shows the count followed by the localized word, e.g. 3 becomes "3 videos".
            videoViewHolder.noOfVideos.setText(playlistModels.get(position).getTotal_videos()+" "+context.getResources().getString(R.string.videos));
            // The position is captured at bind time, but the playlist is looked up in the list
            // only when the row is clicked.
            videoViewHolder.itemPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,SinglePlaylistActivity.class);
                    intent.putExtra("playlist_id",playlistModels.get(position).getPlaylistId());
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).indicatorView.smoothToShow();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading footer
        if (playlistModels.get(position) != null) {
            return VIDEOS;
        } else {
            return LOADING;
        }
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Posts the footer insert and the listener call through a Handler so they run later on the
     * calling thread's looper, outside the current call stack, such as a scroll or layout pass in
     * which RecyclerView rejects adapter changes.
     */
    public void showLoading() {
        if (isLoading && playlistModels != null && listener != null) {
            isLoading = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    playlistModels.add(null);
                    notifyItemInserted(playlistModels.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes whatever entry is last, so it must run while the footer is still the final entry.
     * For example, 9 entries removes index 8 and notifies position 8.
     */
    public void dismissLoading() {
        if (playlistModels != null && playlistModels.size() > 0) {
            playlistModels.remove(playlistModels.size() - 1);
            notifyItemRemoved(playlistModels.size());
        }
    }

    /**
     * Clears the backing list before copying, so the argument must not be the list returned by
     * getVideos, or nothing would be copied.
     */
    public void addVideos(List<PlaylistModel> list) {
        playlistModels.clear();
        playlistModels.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list rather than a copy.
     */
    public List<PlaylistModel> getVideos() {
        return playlistModels;
    }

    /**
     * The new rows are reported from the old size on, so any footer must already have been removed
     * by dismissLoading.
     */
    public void addVideosMore(List<PlaylistModel> videosData) {
        int curSize = playlistModels.size();
        playlistModels.addAll(videosData);
        // Reports new rows as inserted starting at the old size, e.g. 8 existing plus 4 new gives
        // range 8..11.
        notifyItemRangeInserted(curSize, videosData.size());
    }


    @Override
    public int getItemCount() {
        return playlistModels.size();
    }

    /**
     * Ids follow positions rather than playlists, so they shift when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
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
     * Holds the title, cover image, video count and tappable container of one playlist row.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView picture;
        RelativeLayout itemPlaylist;
        TextView noOfVideos;

        public VideoViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            picture = itemView.findViewById(R.id.playlistImage);
            itemPlaylist = itemView.findViewById(R.id.itemPlaylist);
            noOfVideos = itemView.findViewById(R.id.noOfVideos);
        }
    }

}
