/*
 * Feeds a RecyclerView with a list of videos and shows each as a card with a thumbnail, channel
 * image, title, view count and duration. A null entry at the end of the list stands for a spinner
 * row used while the next page loads. The host activity fills the list through addVideos and
 * addVideosMore, and it drives paging by calling showLoading, which appends the spinner and asks
 * the OnLoadMoreListener for more, then dismissLoading once the page has arrived. Each card's
 * overflow menu opens a playlist picker or a confirm dialog that adds the video to the wish list
 * or removes it with a POST request. The reply returns to onTaskCompleted, told apart by service
 * code 15 or 17, which shows a snackbar and undoes the local change on failure, using the state
 * kept in adding, removing and position.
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
import com.app.earneo.ui.activities.WishListActivity;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.wang.avi.AVLoadingIndicatorView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as both the list adapter and the callback for its own HTTP requests, so the replies to
 * add and remove requests arrive in onTaskCompleted.
 */
public class WishListAdapter extends RecyclerView.Adapter implements AsyncTaskCompleteListener {

    /**
     * View type codes returned by getItemViewType: a real video is VIDEOS and a null entry is
     * LOADING.
     */
    public static final int VIDEOS = 1, LOADING = 2;
    WishListActivity wishListActivity;
    List<Video> videos;
    /**
     * Index of the row taken out by the last remove request, so that a failed reply can put the
     * video back at that same index.
     */
    int position;
    // The videos of the last add and remove requests, whose replies carry only the service code.
    private Video adding, removing;
    OnLoadMoreListener listener;
    /**
     * Gate for showLoading: it starts true and becomes false once a spinner is added, and only
     * setLoading(true) opens it again, so repeated scroll events add one spinner per page.
     */
    private boolean isLoading = true;
    private CoordinatorLayout rootLayout;
    /**
     * The last menu opened, kept so that dismissPopup can close it.
     */
    private PopupMenu popupMenu;
    LayoutInflater inflater;

    public WishListAdapter(WishListActivity wishListActivity, CoordinatorLayout rootLayout, OnLoadMoreListener listener) {
        this.wishListActivity = wishListActivity;
        this.listener = listener;
        videos = new ArrayList<>();
        this.rootLayout = rootLayout;
        inflater = (LayoutInflater) wishListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type from getItemViewType picks the layout: LOADING gets the spinner layout and
        // VIDEOS gets the card layout.
        if (viewType == LOADING) {
            View itemView = inflater.inflate(R.layout.loading, parent, false);
            return new LoadingViewHolder(itemView);
        } else if (viewType == VIDEOS) {
            View view = inflater.inflate(R.layout.view_wish_video, parent, false);
            return new WishListAdapter.VideoViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Spinner rows hold null in the list, so only video holders read an entry from videos.
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            final Video video = videos.get(position);

            // The thumbnail is center-cropped first and then given rounded corners of radius 50
            // pixels, and a failed load shows the launcher icon.
            Glide.with(wishListActivity)
                    .load(video.getThumbnail())
                    .error(R.mipmap.ic_launcher)
                    .transform(new CenterCrop(), new RoundedCorners(50))
                    .into(videoViewHolder.thumbnail);

            // Shows the count followed by the localized views label, for example 120 then a space
            // then that label.
            videoViewHolder.views.setText(video.getViews() + " " + wishListActivity.getResources().getString(R.string.views));

            // While the image loads, the accent color fills the slot, and the round user icon
            // replaces it on error; the decoded image is cached on disk.
            Glide.with(wishListActivity)
                    .load(video.getChannelImageURL())
                    .dontAnimate()
                    .placeholder(R.color.colorAccent)
                    .error(R.drawable.ic_user_round)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .centerCrop()
                    .into(videoViewHolder.channelImage);

            videoViewHolder.channelName.setText(video.getChannelName());
            videoViewHolder.title.setText(video.getTitle());
            videoViewHolder.duration.setText(video.getDuration());


            // The menu gets the position captured at this bind, which is why removeAtPosition also
            // rebinds the rows that follow, so their captured indexes move with them.
            videoViewHolder.popup.setOnClickListener(view -> showPopupMenu(view, position));

            // Tapping the thumbnail or the title opens the same player screen.
            videoViewHolder.thumbnail.setOnClickListener(view -> handleVideoClick(video));

            videoViewHolder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleVideoClick(video);
                }
            });


            // Opens the channel screen with the video's channel id under the key "channel_id".
            videoViewHolder.channelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(wishListActivity, ChannelView.class);
                    intent.putExtra("channel_id", video.getChannelId());
                    wishListActivity.startActivity(intent);
                }
            });


        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Animates the spinner into view each time the loading row is bound.
            loadingViewHolder.indicatorView.smoothToShow();
        }
    }

    /**
     * Passes the video id under "video_tape_id" and the subtitle URL under "subtitle" to the
     * player activity.
     */
    private void handleVideoClick(Video video) {
        Intent intent = new Intent(wishListActivity, VideoActivity.class);
        intent.putExtra("video_tape_id", video.getId());
        intent.putExtra("subtitle", video.getSubtitleUrl());
        wishListActivity.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        // The count includes the spinner entry while it is present.
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (videos.get(position) != null) {
            return VIDEOS;
        }
        return LOADING;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    /**
     * Returns the live list rather than a copy, so a caller that edits it must send the notify
     * calls itself.
     */
    public List<Video> getVideos() {
        return videos;
    }

    public void showLoading() {
        // Does nothing while a load is already under way or when there is no listener to ask for
        // more.
        if (!isLoading || videos == null || listener == null)
            return;
        isLoading = false;
        // The insert is posted to the thread's queue instead of running at once, because
        // RecyclerView refuses adapter changes made during a scroll callback, where this is likely
        // called from.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // With 10 videos, the null spinner lands at index 10, row 10 is announced, and
                // only then is the listener asked for the next page.
                videos.add(null);
                notifyItemInserted(videos.size() - 1);
                listener.onLoadMore();
            }
        });
    }

    public void dismissLoading() {
        // Removes the last entry, expected to be the spinner from showLoading. With 11 entries,
        // index 10 is removed and notifyItemRemoved gets the new size, 10. An empty list is left
        // as it is.
        if (videos != null && videos.size() > 0) {
            videos.remove(videos.size() - 1);
            notifyItemRemoved(videos.size());
        }
    }

    /**
     * Replaces the whole list and redraws everything, for the first page or a refresh.
     */
    public void addVideos(List<Video> videos) {
        this.videos.clear();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Appends a page and announces only the new range: with 10 rows and 5 new videos, rows 10 to
     * 14 are inserted. It should run after dismissLoading so that the spinner does not end up
     * between pages.
     */
    public void addVideosMore(List<Video> moreVideos) {
        int currentSize = this.videos.size();
        this.videos.addAll(moreVideos);
        notifyItemRangeInserted(currentSize, moreVideos.size());
    }


    private void showPopupMenu(View view, int position) {
        Video video = this.videos.get(position);
        popupMenu = new PopupMenu(wishListActivity, view);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_wish, popupMenu.getMenu());
        // The share entry is always hidden in this list.
        popupMenu.getMenu().findItem(R.id.share).setVisible(false);
        // The same menu item reads as remove or add depending on is_wish at the moment the menu
        // opens.
        popupMenu.getMenu().findItem(R.id.remove).setTitle(wishListActivity.getResources().getString(video.is_wish() ? R.string.removewish : R.string.addwish));
        String wish_text = video.is_wish() ? "Are you sure you want to remove the video from wishlist" : "Are you sure you want to add the video to wishlist";

        // The playlist entry is shown only to signed-in users.
        if (PrefHelper.getInstance().getLoggedInUser()) {
            popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(true);
        } else {
            popupMenu.getMenu().findItem(R.id.addPlaylist).setVisible(false);
        }


        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.addPlaylist:
                        ChoosePlaylistBottomSheet bottomSheet =
                                ChoosePlaylistBottomSheet.getInstance(video.getId());
                        bottomSheet.show(wishListActivity.getSupportFragmentManager(), bottomSheet.getTag());
                        return true;

                    case R.id.remove:
                        // Signed-out users get a prompt that leads to sign-in instead of the
                        // confirm dialog.
                        if (PrefHelper.getInstance().getLoggedInUser()) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(wishListActivity, R.style.AppTheme_Dialog)
                                    .setMessage(wish_text)
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // The is_wish flag is read when YES is pressed, not
                                            // when the menu opened, and is flipped only after the
                                            // request is sent. The list row is removed at once,
                                            // without waiting for the server reply; a failed reply
                                            // puts both back.
                                            if (video.is_wish()) {
                                                removing = video;
                                                removeFromWishList(position, video.getId());
                                                WishListAdapter.this.removeAtPosition(position);
                                                video.setIs_wish(false);
                                            } else {
                                                adding = video;
                                                addToWishList(video.getId());
                                                video.setIs_wish(true);
                                            }
                                        }
                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            dialog.create().show();
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(wishListActivity, R.style.AppTheme_Dialog)
                                    .setMessage("Need to Sign in before adding to wish list")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            wishListActivity.startActivity(new Intent(wishListActivity, SignInActivity.class));
                                        }
                                    });
                            dialog.create().show();
                        }
                        break;


                }
                return false;
            }
        });

        popupMenu.show();

    }

    /**
     * Closes the last menu that was opened, if there is one.
     */
    public void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    // Method to remove an Item
    private void removeAtPosition(int position) {
        // Removing row 2 of 6 shifts rows 3 to 5 down to 2 to 4. The range change makes those rows
        // rebind so that their menus capture their new indexes.
        videos.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, videos.size());
    }

    /**
     * Empties the list one entry at a time through the iterator and redraws after each removal.
     */
    public void removeAll() {
        Iterator<Video> iter = videos.iterator();

        while (iter.hasNext()) {
            iter.next();


            iter.remove();
            notifyDataSetChanged();
        }
    }


    /**
     * Looks up the card's views once so that each bind can reuse them.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView channelName;
        public ImageButton popup;
        public TextView title;
        public TextView views;
        public TextView duration;
        public ImageView channelImage;

        public VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            channelName = view.findViewById(R.id.channelName);
            popup = view.findViewById(R.id.popup);
            title = view.findViewById(R.id.title);
            views = view.findViewById(R.id.views);
            duration = view.findViewById(R.id.duration);
            channelImage = view.findViewById(R.id.channelImage);
        }
    }


    @Override
    public long getItemId(int position) {
        // Uses the row index as the item id, so an id belongs to a row position rather than to a
        // video.
        return position;
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicatorView;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.progress);
        }
    }


    /**
     * Sends the user id, token and video id, with the endpoint under the "url" key, tagged with
     * service code 15 so that the reply is matched to this add request.
     */
    private void addToWishList(String videoTapeId) {

        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.streamsite.example/userApi/addWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoTapeId);
        new HttpRequester(wishListActivity, Util.POST, params, 15, this);
    }


    /**
     * Records the row index for a possible rollback and tags the request with code 17.
     */
    private void removeFromWishList(int position, String videoTapeId) {

        this.position = position;
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.streamsite.example/userApi/deleteWishlist");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoTapeId);
        new HttpRequester(wishListActivity, Util.POST, params, 17, this);
    }


    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        JSONObject jsonObject;
        try {
            // A reply that is not JSON is dropped, with no snackbar and no rollback.
            jsonObject = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Only the exact text "true" counts as success; a missing field gives an empty string and
        // counts as failure.
        boolean success = jsonObject.optString("success").equals("true");

        switch (serviceCode) {
            case 15:
                // The add failed, so the flag set when YES was pressed is turned back, and the
                // menu will offer add again.
                if (!success) adding.setIs_wish(false);
                Util.showSnackbar(rootLayout, success ? "Added to Wish List" : jsonObject.optString("error_messages"));
                // Redraws every row so that the cards match the current list state.
                notifyDataSetChanged();
                break;


            case 17:
                if (!success) {
                    // The server kept the video: its row goes back where it was taken out.
                    removing.setIs_wish(true);
                    videos.add(position, removing);
                    notifyItemInserted(position);
                }
                Util.showSnackbar(rootLayout, success ? "Removed from Wish List" : jsonObject.optString("error_messages"));
                if (wishListActivity instanceof WishListActivity) {
                    notifyDataSetChanged();
                }
                break;
        }
    }
}
