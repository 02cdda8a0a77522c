/*
 * Shows each Channel entry as its tag name prefixed with "#", and opens the tag-videos screen with
 * that tag's name and id when it is tapped.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.Channel;
import com.app.earneo.ui.activities.TagVideosActivity;
import com.app.earneo.ui.activities.VideoActivity;

import java.util.ArrayList;

public class TagAdapter  extends RecyclerView.Adapter<TagAdapter.ViewHolder> {
    VideoActivity activity;
     ArrayList<Channel> data = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Keeps the caller's list itself, so later changes to it appear once the caller notifies the
     * adapter.
     */
    public TagAdapter(VideoActivity context, ArrayList<Channel> data) {
         this.activity = context;
        this.data = data;
           inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
     public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_tags, parent, false);
        return new ViewHolder(view);
    }

    @Override
      public void onBindViewHolder(ViewHolder holder, int position) {
        final Channel tag_data = data.get(position);

        // Example: a tag name "music" shows as "#music".
        holder.tags.setText("#"+tag_data.getTag_name());
        holder.tags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the tag's name and its id are passed to the tag-videos screen.
                String tag_id = tag_data.getTag_id();
                Intent intent = new Intent(activity, TagVideosActivity.class);

                intent.putExtra("tag_name", tag_data.getTag_name());
                intent.putExtra("tag_id", tag_id);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds the single text view each tag row binds into.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        TextView tags;

        public ViewHolder(View itemView) {
            super(itemView);


            tags = itemView.findViewById(R.id.tags);

        }
    }
}
