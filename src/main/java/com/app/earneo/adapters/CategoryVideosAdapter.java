/*
 * Shows a paged list of videos with thumbnails and a per-row menu, and keeps each video's
 * wish-list flag in step with the server. Rows come from the videos list, where a null entry marks
 * a trailing loading spinner. addVideos replaces the list, showLoading appends the spinner and
 * asks the listener for more, and the caller then removes it with dismissLoading before appending
 * the new page with addVideosMore. The menu's wish-list item flips the video's flag at once and
 * posts an add or remove request whose reply comes back to onTaskCompleted, which restores the
 * flag on failure and rebinds every row. TYPE picks which host reference, activity or context,
 * backs image loads, menus, dialogs and launched screens.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.TagVideosActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements AsyncTaskCompleteListener so that the wish-list requests, which are given this
 * adapter, report back through onTaskCompleted with their request code.
 */
public class CategoryVideosAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {
    FragmentActivity activity;
    TagVideosActivity context;
    /**
     * Holds the most recently shown row menu so that dismissPopup and a finished request can close
     * it.
     */
    private PopupMenu popupMenu;
    /**
     * A value of 1 routes every host-dependent call through activity; any other value routes it
     * through context.
     */
    int TYPE;
    public static final int VIDEOS = 1;
    public static final int LOADING = 2;
    List<Video> videos = new ArrayList<>();
    CoordinatorLayout rootLayout;
    LayoutInflater inflater;
    OnLoadMoreListener listener;
    /**
     * Gate for showLoading: while true, the next call adds a spinner; that call sets it false, and
     * it stays false until setLoading(true), so repeated scroll triggers cannot stack spinners.
     */
    private boolean isLoading = true;
    int position;
    /**
     * The videos of the last add and remove requests, whose flags a failed reply sets back.
     */
    private Video adding, removing;

    /**
     * The list starts empty, so no rows show until addVideos is called; the inflater is fetched
     * once from the host and reused for every row.
     */
    public CategoryVideosAdapter(TagVideosActivity context, CoordinatorLayout rootLayout, OnLoadMoreListener listener) {
        this.context = context;
        this.rootLayout = rootLayout;
        this.videos = new ArrayList<>();
        this.listener = listener;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == LOADING) {
            view = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(view);
        }
        else if (viewType == VIDEOS) {
            view = inflater.inflate(R.layout.view_wish_video, parent, false);
            return new ViewHolder(view);
        }
        return null;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Video rows get their data and listeners; the loading row only starts its indicator
        // animation.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final Video video = videos.get(position);
            if (TYPE == 1) {
                // Glide ties the load to the host's lifecycle, caches the decoded and cropped
                // image on disk, and fills the frame with the accent color until the image
                // arrives.
                Glide.with(activity).load(video.getThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.color.colorAccent).centerCrop()
                        .into(viewHolder.thumbnail);
            } else {
                Glide.with(context).load(video.getThumbnail())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.color.colorAccent).centerCrop()
                        .into(viewHolder.thumbnail);
            }


            // Tapping either the thumbnail or the title opens the player for this row's video.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick(video);
                }
            });

            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick(video);
                }
            });

            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick(video);
                }
            });

            viewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleVideoClick(video);
                }
            });

            viewHolder.channelName.setText(video.getChannelName());
            viewHolder.title.setText(video.getTitle());
            // The count is shown as stored, so a value of 1200 reads as 1200 views.
            viewHolder.views.setText(video.getViews() + " views");
            viewHolder.duration.setText(video.getDuration());
            // The menu is built anew on each tap, so its wish-list label matches the video's flag
            // at that moment; position is the adapter position captured when the row was bound.
            viewHolder.popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, position);
                }
            });


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.indicatorView.smoothToShow();
        }
    }


    /**
     * Builds the row menu for the video at pos; the two branches do the same work and differ only
     * in using activity or context as host. The wish-list item is labelled remove or add from the
     * current is_wish flag, and the playlist item is visible only to signed-in users.
     */
    private void showPopupMenu(View view, int pos) {
        // inflate menu
        if (TYPE == 1) {
            final Video video = videos.get(pos);
            popupMenu = new PopupMenu(activity, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_wish, popupMenu.getMenu());
            popupMenu.getMenu().findItem(R.id.remove).setTitle(activity.getResources().getString(video.is_wish() ? R.string.removewish : R.string.addwish));
            popupMenu.getMenu().findItem(R.id.share).setTitle(activity.getResources().getString(R.string.share));
            if (PrefHelper.getInstance().getLoggedInUser()) {
                popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(true);

            } else {
                popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(false);
            }
            // Playlist opens a bottom sheet for this video id, share hands the composed text to a
            // share intent, and the wish-list item toggles the video's wish-list state.
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.addPlaylist:
                        ChoosePlaylistBottomSheet choosePlaylistBottomSheet = ChoosePlaylistBottomSheet.getInstance(video.getId());
                        choosePlaylistBottomSheet.show(activity.getSupportFragmentManager(), choosePlaylistBottomSheet.getTag());
                        return true;
                    case R.id.remove:

                        if (PrefHelper.getInstance().getLoggedInUser()) {
                            if (video.is_wish()) {
                                // adding and removing record the video so onTaskCompleted knows
                                // whose flag to restore; each holds only the latest video sent.
                                removing = video;
                                removeFromWishList(pos, video.getId());
                                // The flag flips as soon as the request is sent, without waiting
                                // for the response, so the next menu already shows the opposite
                                // label; a failed reply flips it back.
                                video.setIs_wish(false);
                            } else {
                                adding = video;
                                addToWishList(video.getId());
                                video.setIs_wish(true);


                            }
                        } else {
                            // A signed-out user sends no request; the dialog's OK button opens
                            // SignInActivity.
                            new AlertDialog.Builder(activity, R.style.AppTheme_Dialog).setMessage("Need to Sign in before adding to wish list").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(activity
                                            , SignInActivity.class));
                                }
                            }).create().show();
                        }
                        return false;

                    case R.id.share:
                        // The shared text is the title, a blank line, then the video link ending
                        // in this video's id, followed by the two hashtags.
                        Intent intent = Util.share(activity, video.getTitle(), video.getTitle() + "\n" + "\n" + "https://videoapp.example/video/" + video.getId() + " #WatchToEarn #Earneo");
                        activity.startActivity(intent);
                        return true;
                }
                return false;
            });
            popupMenu.show();
        } else {
            final Video video = videos.get(pos);
            popupMenu = new PopupMenu(context, view);
            MenuInflater inflater = popupMenu.getMenuInflater();
            inflater.inflate(R.menu.menu_wish, popupMenu.getMenu());
            popupMenu.getMenu().findItem(R.id.remove).setTitle(context.getResources().getString(video.is_wish() ? R.string.removewish : R.string.addwish));
            popupMenu.getMenu().findItem(R.id.share).setTitle(context.getResources().getString(R.string.share));
            if (PrefHelper.getInstance().getLoggedInUser()) {
                popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(true);

            } else {
                popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(false);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.addPlaylist:
                            ChoosePlaylistBottomSheet choosePlaylistBottomSheet = ChoosePlaylistBottomSheet.getInstance(video.getId());
                            choosePlaylistBottomSheet.show(context.getSupportFragmentManager(), choosePlaylistBottomSheet.getTag());

                            return true;
                        case R.id.remove:

                            if (PrefHelper.getInstance().getLoggedInUser()) {
                                if (video.is_wish()) {
                                    removing = video;
                                    removeFromWishList(pos, video.getId());
                                    video.setIs_wish(false);
                                } else {
                                    adding = video;
                                    addToWishList(video.getId());
                                    video.setIs_wish(true);


                                }
                            } else {
                                new AlertDialog.Builder(context, R.style.AppTheme_Dialog).setMessage("Need to Sign in before adding to wish list").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        context.startActivity(new Intent(context
                                                , SignInActivity.class));
                                    }
                                }).create().show();
                            }
                            return false;

                        case R.id.share:
                            Intent intent = Util.share(context, video.getTitle(), video.getTitle() + "\n" + "\n" + "https://videoapp.example/video/" + video.getId() + " #WatchToEarn #Earneo");
                            context.startActivity(intent);
                            return true;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Does nothing when no menu has been shown yet.
     */
    public void dismissPopup(){
        if(popupMenu != null){
            popupMenu.dismiss();
        }
    }

    private void removeAtPosition(int pos) {
        videos.remove(pos);
        notifyItemRemoved(pos);
        notifyItemRangeChanged(pos, videos.size());
    }

    /**
     * Posts the user's id, token and the video id; code 15 makes the reply land in the add case of
     * onTaskCompleted.
     */
    private void addToWishList(String videoId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        if (TYPE != 1) {
            new HttpRequester(context, Util.POST, params, 15, this);


        } else {
            new HttpRequester(activity, Util.POST, params, 15, this);

        }


    }

    /**
     * Opens VideoActivity with the video id and its subtitle URL as extras.
     */
    private void handleVideoClick(Video video) {
        if (TYPE == 1) {
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra("video_tape_id", video.getId());
            intent.putExtra("subtitle", video.getSubtitleUrl());
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("video_tape_id", video.getId());
            intent.putExtra("subtitle", video.getSubtitleUrl());
            context.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        // 15 is an add and 17 is a remove. Unless the reply says success, the server kept the
        // video as it was and its flag goes back. The full rebind refreshes rows whose is_wish
        // changed.
        boolean success;
        try {
            // optString gives an empty string for a missing key, so only a success value of true
            // counts; a reply that is not valid JSON also counts as a failure.
            success = new JSONObject(response).optString("success").equals("true");
        } catch (JSONException e) {
            success = false;
        }
        switch (requestCode) {
            case 15:
                // Any open menu is closed because its wish-list label may no longer match the
                // flag.
                dismissPopup();
                if (!success) adding.setIs_wish(false);
                notifyDataSetChanged();
                break;
            case 17:
                dismissPopup();
                if (!success) removing.setIs_wish(true);
                notifyDataSetChanged();
                break;

        }
    }

    /**
     * Looks up the row's views once per holder; popup is the button that opens the row menu.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageButton popup;
        TextView duration;
        ImageView thumbnail;
        TextView title;
        TextView channelName;
        TextView views;


        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            channelName = itemView.findViewById(R.id.channelName);
            views = itemView.findViewById(R.id.views);
            popup = itemView.findViewById(R.id.popup);
            duration = itemView.findViewById(R.id.duration);
        }
    }

    /**
     * Holds the row that shows the spinner while the next page loads.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.progress);

        }
    }

    /**
     * Same request shape as addToWishList, posted to the delete endpoint with code 17 so the reply
     * lands in the remove case.
     */
    private void removeFromWishList(int pos, String videoId) {
        position = pos;
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/deleteWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        if (TYPE == 1) {
            new HttpRequester(activity, Util.POST, params, 17, this);
        } else {
            new HttpRequester(context, Util.POST, params, 17, this);

        }
    }

    // A null entry stands for the loading row at the end of the list
    @Override
    public int getItemViewType(int position) {
        return (videos.get(position) != null) ? VIDEOS : LOADING;
    }


    /**
     * Call with true once a page has arrived so that the next showLoading can run.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * The insert is posted to a Handler rather than done inline, so the adapter is not changed
     * while RecyclerView is still inside the scroll or layout pass that triggered this call.
     */
    public void showLoading() {
        if (isLoading && videos != null && listener != null) {
            isLoading = false;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The null entry is the spinner row, which getItemViewType maps to LOADING.
                    videos.add(null);
                    notifyItemInserted(videos.size() - 1);
                    listener.onLoadMore();
                }
            });

        }
    }

    /**
     * Removes the last entry whatever it holds, so call it only while the spinner is last. With 11
     * entries and the spinner at index 10, the size drops to 10 and index 10 is reported removed.
     */
    public void dismissLoading() {
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }


    /**
     * Replaces the whole list and rebinds every row.
     */
    public void addVideos(List<Video> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * The count comes from the parameter, which shadows the field: with 20 rows present and 10 new
     * videos, rows 20 through 29 are reported inserted.
     */
    public void addVideosMore(List<Video> videos) {
        int originalSize = this.videos.size();
        this.videos.addAll(videos);
        notifyItemRangeInserted(originalSize, videos.size());
    }

    /**
     * Returns the adapter's own list rather than a copy, so edits made through it show on screen
     * only after a notify call.
     */
    public List<Video> getVideos() {
        return videos;
    }
}
