/*
 * Shows channels that the user can toggle on and off. Each tap flips the selected flag on the
 * Channel object and redraws every row. The list passed in is kept by reference, so the caller can
 * read the choices through getChannelList or through its own reference to the same list.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.Channel;
import com.blure.complexview.ComplexView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.List;

public class InterestingChannelAdapter extends RecyclerView.Adapter<InterestingChannelAdapter.ViewHolder> {

    private Context context;
    private List<Channel> channels;
    private LayoutInflater inflater;

    /**
     * Stores the caller's list itself, so selection changes made here are visible to the caller.
     */
    public InterestingChannelAdapter(Context context, List<Channel> channels) {
        this.context = context;
        this.channels = channels;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_interesting_channel, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Channel channel = channels.get(position);

        // Both branches set visibility because recycled holders may carry the state of another
        // channel.
        if (channel.isSelected()) {
            holder.selected.setVisibility(View.VISIBLE);

        } else {
            holder.selected.setVisibility(View.GONE);

        }

        holder.name.setText(channel.getTitle());

        Glide
                .with(context)
                .load(channel.getPicture())
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.ic_user_round)
                .into(holder.channelImage);

        // Flips the flag in the model rather than the view, and the redraw lets onBindViewHolder
        // show or hide the overlay for every row.
        holder.layout.setOnClickListener(v -> {
            if (channel.isSelected()) {
                channel.setSelected(false);
            } else {
                channel.setSelected(true);
            }
            notifyDataSetChanged();

        });

    }

    /**
     * Returns the same list, with each channel's current selected flag.
     */
    public List<Channel> getChannelList() {
        return channels;
    }



    /**
     * Holds the avatar, the name, the selected-state overlay and the tappable container of one
     * row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView channelImage;
        public TextView name;
        public FrameLayout selected;
        public ComplexView layout;

        public ViewHolder(View view) {
            super(view);

            channelImage = view.findViewById(R.id.channel_image);
            name = view.findViewById(R.id.channel_name);
            selected = view.findViewById(R.id.selected_layout);
            layout = view.findViewById(R.id.category_layout);

        }
    }


}
