/*
 * Backs a paged search result list where video rows and a loading row share one list, with a null
 * entry standing for the spinner. showLoading appends that null and asks the OnLoadMoreListener
 * for the next page. It fires only while the isLoading flag is set and clears it, so
 * setLoading(true) must re-arm it. The caller must call dismissLoading before addVideosMore,
 * because dismissLoading removes whatever entry is last. addVideos replaces the whole list for a
 * new query.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.ui.activities.VideoActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter {

    /**
     * These view-type codes come from getItemViewType, which picks LOADING for a null entry and
     * VIDEOS otherwise.
     */
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    private List<Video> videos;
    private Context context;
    /**
     * Starts true so that the first showLoading call goes ahead.
     */
    private boolean isLoading = true;
    private CoordinatorLayout rootLayout;
    OnLoadMoreListener loadMoreListener;
    private LayoutInflater inflater;

    public SearchAdapter(Context context, CoordinatorLayout rootLayout, OnLoadMoreListener loadMoreListener) {
        this.context = context;
        videos = new ArrayList<>();
        this.rootLayout = rootLayout;
        this.loadMoreListener = loadMoreListener;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING) {
            View view = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);

        } else if (viewType == VIDEOS) {
            View view = inflater.inflate(R.layout.view_search_item, parent, false);
            return new VideoViewHolder(view);

        }
        // getItemViewType yields only VIDEOS or LOADING, so this return is not reached for the
        // adapter's own types.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Video rows get their text and click handler here, while the loading row only starts its
        // indicator animation.
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            final Video video = videos.get(position);
            videoHolder.title.setText(video.getTitle());
            // The amount label appears only when isPay_per_view() is false, with currency and
            // amount joined with no space, for example "$" and "2" give "$2".
            if (!video.isPay_per_view()) {
                videoHolder.amount.setVisibility(View.VISIBLE);
                videoHolder.amount.setText(video.getCurrency() + video.getAmount());
            } else {
                videoHolder.amount.setVisibility(View.GONE);
            }

            videoHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick(video);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).indicatorView.smoothToShow();
        }
    }

    private void handleVideoClick(Video video) {
        Intent i = new Intent(context, VideoActivity.class);
            i.putExtra("video_tape_id", video.getId());
            i.putExtra("subtitle", video.getSubtitleUrl());
            context.startActivity(i);

    }

    /**
     * Passing true re-arms showLoading after a page has been handled, and false keeps further load
     * requests blocked.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void showLoading() {

        // Clearing isLoading first ensures that repeated calls, such as from repeated scroll
        // events, add only one spinner and make only one load request.
        if (isLoading && videos != null && loadMoreListener != null) {
            isLoading = false;
            // Handler() binds to the calling thread's looper, so the insert runs on a later pass
            // and not inside a RecyclerView callback that may have triggered it.
            new Handler().post(() -> {
                videos.add(null);
                notifyItemInserted(videos.size() - 1);
                // The listener is asked for more results only after the spinner row has been
                // inserted.
                loadMoreListener.onLoadMore();

            });
        }
    }

    public void dismissLoading() {
        // After the removal, videos.size() equals the old last index. With 11 entries, index 10 is
        // removed and notifyItemRemoved(10) is reported.
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    /**
     * Clears and refills the list with a full refresh, which also drops any spinner entry.
     */
    public void addVideos(List<Video> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }
    public void addVideosMore(List<Video> videos) {
        // The start index is taken before adding, so 10 existing videos plus 5 new ones report an
        // insert of 5 items starting at index 10.
        int start=this.videos.size();
        this.videos.addAll(videos);
        notifyItemRangeInserted(start,videos.size());
    }

    /**
     * Returns the live list, including a null spinner entry if one is present.
     */
    public List<Video> getVideos() {
        return videos;
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (videos.get(position) != null)
            return VIDEOS;
        else
            return LOADING;
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the row position.
        return position;
    }

    /**
     * Caches the views of a search result row for binding.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootLayout;
        public TextView title;
        public TextView amount;

        public VideoViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.rootLayout);
            title = view.findViewById(R.id.title);
            amount = view.findViewById(R.id.amount);
        }
    }

    /**
     * Caches the loading indicator of the spinner row.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View view) {
            super(view);
            indicatorView = view.findViewById(R.id.progress);
        }

    }
}
