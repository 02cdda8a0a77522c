/*
 * Shows a paged list of channels, each with its name, video and subscriber counts and a round
 * picture, and opens ChannelView for the tapped channel. Paging uses a null entry as a trailing
 * spinner row. showLoading appends it once per setLoading(true) and calls the listener's
 * onLoadMore, dismissLoading removes the last entry, addVideosMore appends a page and addVideos
 * replaces the whole list.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Channel;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private List<Channel> channels;
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    OnLoadMoreListener listener;
    /**
     * Gate for showLoading: set false when a spinner is added and kept false until
     * setLoading(true), so only one spinner is added per page.
     */
    private boolean isLoading = true;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout channelLayout;
        private TextView channelName;
        private TextView channelVideos;
        private TextView channelsSubscribers;
        private CircularImageView channelImage;

        public ViewHolder(View v) {
            super(v);
            channelLayout = v.findViewById(R.id.channelLayout);
            channelName = v.findViewById(R.id.channelName);
            channelVideos = v.findViewById(R.id.channelVideos);
            channelsSubscribers = v.findViewById(R.id.subsc);
            channelImage = v.findViewById(R.id.channelImage);

        }
    }

    public static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.progress);

        }
    }

    /**
     * Each row's id equals its position, so an id follows the row slot, not the channel in it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ChannelAdapter(Context context, OnLoadMoreListener listener) {
        this.context = context;
        this.channels = new ArrayList<>();
        this.listener = listener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two that getItemViewType returns.
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if (viewType == LOADING) {
            view = inflater.inflate(R.layout.loading, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        else if (viewType == VIDEOS) {
            view = inflater.inflate(R.layout.view_channel, parent, false);
            viewHolder = new ViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final Channel channel = channels.get(position);
            // The null spinner entry maps to LOADING and never reaches a ViewHolder, so this check
            // guards against a null channel at a video position.
            if (channel != null) {
                viewHolder.channelName.setText(channel.getTitle());
                // Counts are shown as stored, so 12 videos reads as 12 Videos.
                viewHolder.channelVideos.setText(channel.getNoofvideos() + " " + "Videos");
                viewHolder.channelsSubscribers.setText(channel.getNoofsubscribers() + " " + "Subscribers");

                // dontAnimate puts the picture in place without Glide's default transition, and
                // the cropped result is cached on disk.
                Glide.with(context).load(channel.getPicture())
                        .centerCrop().dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.channelImage);


                viewHolder.channelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped channel's id goes to ChannelView as an extra.
                        Intent intent = new Intent(context, ChannelView.class);
                        intent.putExtra("channel_id", channel.getChannelId());
                        context.startActivity(intent);
                    }
                });
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.indicatorView.smoothToShow();
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    // A null entry stands for the loading row at the end of the list
    @Override
    public int getItemViewType(int position) {
        return (channels.get(position) != null) ? VIDEOS : LOADING;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void showLoading() {
        if (isLoading && channels != null && listener != null) {
            isLoading = false;
            Handler handler = new Handler();
            // Posting defers the insert so the adapter is not changed while RecyclerView is still
            // inside the scroll or layout pass that triggered this call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channels.add(null);
                    notifyItemInserted(channels.size() - 1);
                    listener.onLoadMore();
                }
            });
        }
    }

    /**
     * Removes the last entry whatever it holds, so call it only while the spinner is last; after
     * removal, the size equals the old last index, which is the index reported.
     */
    public void dismissLoading() {
        if (channels != null && channels.size() > 0) {
            channels.remove(channels.size() - 1);
            notifyItemRemoved(channels.size());
        }
    }

    public void addVideos(List<Channel> channels) {
        this.channels.clear();
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }

    /**
     * With 15 channels present and 10 new ones, rows 15 through 24 are reported inserted, because
     * the count comes from the parameter, not the field.
     */
    public void addVideosMore(List<Channel> channels) {
        int originalSize = this.channels.size();
        this.channels.addAll(channels);
        notifyItemRangeInserted(originalSize, channels.size());
    }
}
