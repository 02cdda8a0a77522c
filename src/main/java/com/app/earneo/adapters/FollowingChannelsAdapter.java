/*
 * Fills a horizontal strip of followed channels, with each item showing a channel's round picture.
 * Tapping an item starts ChannelView with that channel's id under the channel_id extra. The list
 * is held by reference, so a list shared by the caller shows its new contents whenever the strip
 * is rebuilt or notified.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.Channel;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class FollowingChannelsAdapter extends RecyclerView.Adapter<FollowingChannelsAdapter.ViewHolder> {

    /**
     * An Activity rather than a plain Context, because it launches ChannelView through
     * startActivity and serves as the Glide host.
     */
    Activity activity;
    List<Channel> data;
    LayoutInflater inflater;

    public FollowingChannelsAdapter(Activity activity, List<Channel> data) {
        this.data = data;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_channel, parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = data.get(position);
        // Only the picture is bound; a solid accent color shows until it loads, and the
        // transformed image is kept in the disk cache for reuse.
        Glide.with(activity)
                .load(channel.getPicture())
                .dontAnimate()
                .placeholder(R.color.colorAccent)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop()
                .into(holder.channelImage);
        // The whole item layout takes the tap, not just the image, and the channel is read from
        // the bound entry.
        holder.channelLayout.setOnClickListener(v -> {
            Intent i = new Intent(activity, ChannelView.class);
            i.putExtra("channel_id", channel.getChannelId());
            activity.startActivity(i);
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        CircularImageView channelImage;
        LinearLayout channelLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            channelImage = itemView.findViewById(R.id.channel_image);
            channelLayout = itemView.findViewById(R.id.channel_layout);
        }
    }
}
