/*
 * Shows the videos of one playlist as a list and lets the user open a video or remove it from the
 * playlist. Each row is bound from the shared video list. Tapping a row starts VideoActivity. The
 * overflow button opens a popup whose remove item sends a POST removal request and drops the row
 * locally at once. The adapter is also the listener for that request, so onTaskCompleted receives
 * the server reply under request code 77 and shows its message, or for session-ending codes logs
 * out and opens sign-in.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.SinglePlaylistActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PlaylistVideosAdapter extends RecyclerView.Adapter<PlaylistVideosAdapter.ViewHolder> implements AsyncTaskCompleteListener {

    /**
     * The owning activity serves as the Context for inflating, image loading, popups, snackbars
     * and starting activities, and it is the screen that is recreated when the list empties.
     */
    private SinglePlaylistActivity singlePlaylistActivity; //context
    /**
     * The list is held by reference, so removeAtPosition shrinks the caller's list as well.
     */
    private ArrayList<Video> videos;
    private LayoutInflater layoutInflater;
    /**
     * Sent as playlist_id with every removal request.
     */
    String playlistId;

    public PlaylistVideosAdapter(SinglePlaylistActivity context, ArrayList<Video> videos, String playlistId) {
        this.singlePlaylistActivity = context;
        this.videos = videos;
        this.playlistId = playlistId;
        layoutInflater = (LayoutInflater) this.singlePlaylistActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View row = layoutInflater.inflate(R.layout.playlist_video_itme, parent, false);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.title.setText(videos.get(position).getTitle());

        // The thumbnail is center-cropped to fill the view before its corners are rounded with a
        // radius of 50 pixels, and the launcher icon appears if loading fails.
        Glide.with(singlePlaylistActivity).load(videos.get(position).getThumbnail())
                .error(R.mipmap.ic_launcher)
                .transform(
                        new CenterCrop(), new RoundedCorners(50))
                .into(holder.picture);

        // DiskCacheStrategy.RESOURCE keeps only the decoded, transformed avatar on disk, not the
        // original download.
        Glide.with(singlePlaylistActivity).load(videos.get(position).getChannelImageURL())
                .dontAnimate()
                .placeholder(R.color.colorAccent)
                .error(R.drawable.ic_user_round_white)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .centerCrop()
                .into(holder.channelImage);

        holder.channelName.setText(videos.get(position).getChannelName());
        holder.duration.setText(videos.get(position).getDuration());

        // The view count is joined to the localized views string with a space between them.
        holder.views.setText(videos.get(position).getViews() + " " + singlePlaylistActivity.getResources().getString(R.string.views));

        holder.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the position captured at bind time, and removeAtPosition's range rebind
                // refreshes it for the rows that follow a removal.
                showPopupMenu(v, position);
            }
        });

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleVideoClick(videos.get(position));
            }
        });

    }

    /**
     * The video id and subtitle URL travel to the player as the extras video_tape_id and subtitle.
     */
    private void handleVideoClick(Video video) {
        Intent i = new Intent(singlePlaylistActivity, VideoActivity.class);
        i.putExtra("video_tape_id", video.getId());
        i.putExtra("subtitle", video.getSubtitleUrl());
        singlePlaylistActivity.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    /**
     * Reuses menu_wish, renames its remove item and hides share and addPlaylist, so only the
     * removal action is offered here.
     */
    private void showPopupMenu(View v, final int position) {
        PopupMenu popup = new PopupMenu(singlePlaylistActivity, v);
        popup.getMenuInflater().inflate(R.menu.menu_wish, popup.getMenu());
        popup.getMenu().findItem(R.id.remove).setTitle("Remove from Playlist");
        popup.getMenu().findItem(R.id.share).setVisible(false);
        popup.getMenu().findItem(R.id.addPlaylist).setVisible(false);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.remove) {
                    // The id must be read before removeAtPosition drops the entry. In the reverse
                    // order, removing position 4 of 5 would throw, and earlier positions would
                    // send the next video's id.
                    removeVideoFromPlaylist((videos.get(position).getId()));
                    // The row disappears at once, before the server replies and whether or not a
                    // request was sent.
                    removeAtPosition(position);
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        popup.show();
    }

    /**
     * Removes the entry, animates the row out, then rebinds the following rows so their click
     * handlers capture shifted positions.
     */
    private void removeAtPosition(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
        // Example: removing position 2 from 5 items leaves 4, so rows from index 2 are rebound
        // with a count of 4.
        notifyItemRangeChanged(position, videos.size());
        // When the last video is gone, the whole activity is rebuilt instead of leaving an empty
        // list.
        if (videos.isEmpty())
            singlePlaylistActivity.recreate();
    }

    /**
     * The request is sent only when Util.isConnected is true; otherwise a no-internet snackbar is
     * shown and the server list is left unchanged.
     */
    public void removeVideoFromPlaylist(String videoId) {
        if (Util.isConnected(singlePlaylistActivity)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.streamsite.example/userApi/playlists/video_remove");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("playlist_id", playlistId);
            params.put("video_tape_id", videoId);
            // Request code 77 links the reply to the matching case in onTaskCompleted, and this
            // adapter is passed as the callback.
            new HttpRequester(singlePlaylistActivity, Util.POST, params, 77, PlaylistVideosAdapter.this);
        } else {
            Util.showSnackbar(singlePlaylistActivity,
                    singlePlaylistActivity.getApplicationContext().getString(R.string.nointernet)
            );
        }
    }

    /**
     * success is compared as text, so a JSON boolean true and the string "true" both count as
     * success. A reply that is not valid JSON is printed and ignored.
     */
    @Override
    public void onTaskCompleted(String response, int task) {
        switch (task) {
            case 77:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        Util.showSnackbar(singlePlaylistActivity, jsonObject.optString("message"));
                    } else {
                        Util.showSnackbar(singlePlaylistActivity, jsonObject.optString("error_messages"));
                        // These error codes end the session: the stored login is cleared and
                        // sign-in replaces the task, so back does not return to this screen.
                        if (jsonObject.optInt("error_code") == 103
                                || jsonObject.optInt("error_code") == 104
                                || jsonObject.optInt("error_code") == 9001) {
                            PrefHelper.getInstance().logout();
                            Intent intent = new Intent(singlePlaylistActivity, SignInActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            singlePlaylistActivity.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView picture;
        TextView title;
        ImageButton popupMenu;
        TextView channelName;
        TextView views;
        LinearLayout rootLayout;
        TextView duration;
        public CircularImageView channelImage;

        public ViewHolder(View itemView) {
            super(itemView);

            channelImage = itemView.findViewById(R.id.channelImage);
            picture = itemView.findViewById(R.id.thumbnail);
            title = itemView.findViewById(R.id.title);
            popupMenu = itemView.findViewById(R.id.popup);
            channelName = itemView.findViewById(R.id.channelName);
            views = itemView.findViewById(R.id.views);
            rootLayout = itemView.findViewById(R.id.rootLayout);
            duration = itemView.findViewById(R.id.duration);
        }
    }
}
