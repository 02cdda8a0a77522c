/*
 * Plays a video and fills the screen around it with one request per section; every answer arrives
 * in onTaskCompleted, keyed by request code. loadVideo is the single way to show a video: it
 * stores the id, scrolls to the top and requests the details, the comments and, outside playlist
 * mode, the first page of suggestions. Tapping a suggestion, or reaching the end of a playlist
 * item, calls it again on the same screen. Suggestions arrive in pages of SUGGESTIONS_PAGE, and a
 * full page keeps further paging enabled. The wish-list button switches between the add and remove
 * requests based on isWish.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.AppController;
import com.app.earneo.R;
import com.app.earneo.adapters.CommentAdapter;
import com.app.earneo.adapters.SuggestionAdapter;
import com.app.earneo.adapters.TagAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.interfaces.OnLoadMoreListener;
import com.app.earneo.models.Channel;
import com.app.earneo.models.Comment;
import com.app.earneo.models.Video;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one video (by "video_tape_id") with its details, tags, comments and suggested videos, or,
 * with "playlist" true, the videos of "video_list" in order. Codes: 110 video, 111 comments,
 * 112 first page of suggestions, 113 more suggestions, 15 / 17 wish list add / remove, 49 report reasons,
 * 46 report.
 */
public class VideoActivity extends BaseActivity implements AsyncTaskCompleteListener, OnLoadMoreListener {

    /**
     * Page size for suggestion requests; a page of exactly this size means more may follow. With
     * 5, a page of 5 keeps loading enabled and a page of 3 ends it.
     */
    private static final int SUGGESTIONS_PAGE = 5;

    private CoordinatorLayout rootLayout;
    private NestedScrollView scroll;
    private VideoView videoView;
    private TextView title, views, date, channelName, noComments, noSuggestions;
    private CircularImageView channelImage;
    private Button wishList;

    private TagAdapter tagAdapter;
    private CommentAdapter commentAdapter;
    private SuggestionAdapter suggestionAdapter;
    /**
     * tags and comments are filled in place, so their adapters keep holding the same lists.
     */
    private final ArrayList<Channel> tags = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();

    /**
     * Filled from the details answer (code 110), except videoId, which loadVideo sets before any
     * answer; share and channel actions use whatever the latest answer stored.
     */
    private String videoId, videoTitle, shareUrl, channelId;
    /**
     * Wish-list state of the current video; it decides which request the button sends.
     */
    private boolean isWish;

    /**
     * In playlist mode, videoList is the playlist from the intent and playlistIndex is the
     * position of the current video in it.
     */
    private boolean playlist;
    private ArrayList<Video> videoList;
    private int playlistIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        rootLayout = findViewById(R.id.rootLayout);
        scroll = findViewById(R.id.scroll);
        videoView = findViewById(R.id.videoView);
        title = findViewById(R.id.title);
        views = findViewById(R.id.views);
        date = findViewById(R.id.date);
        channelName = findViewById(R.id.channelName);
        channelImage = findViewById(R.id.channelImage);
        noComments = findViewById(R.id.noComments);
        noSuggestions = findViewById(R.id.noSuggestions);
        wishList = findViewById(R.id.wishList);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(mp -> {
            // A playlist goes on with its next video; a single video just stops.
            if (playlist && playlistIndex + 1 < videoList.size()) {
                // Example with three videos: when index 1 ends, 2 < 3, so index 2 loads; when
                // index 2 ends, 3 < 3 is false and nothing more loads.
                playlistIndex++;
                loadVideo(videoList.get(playlistIndex).getId());
            }
        });

        findViewById(R.id.channelLayout).setOnClickListener(v -> {
            // Until a details answer has set channelId, tapping the channel does nothing.
            if (channelId != null && !channelId.isEmpty())
                Util.openChannel(this, channelId, channelName.getText().toString());
        });
        wishList.setOnClickListener(v -> onWishListClick());
        findViewById(R.id.share).setOnClickListener(v ->
                startActivity(Util.share(this, videoTitle, videoTitle + "\n\n" + shareUrl)));
        findViewById(R.id.addPlaylist).setOnClickListener(v -> {
            if (PrefHelper.getInstance().getLoggedInUser()) {
                // The bottom sheet receives the id of the video current at the time of the tap.
                ChoosePlaylistBottomSheet choosePlaylistBottomSheet = ChoosePlaylistBottomSheet.getInstance(videoId);
                choosePlaylistBottomSheet.show(getSupportFragmentManager(), choosePlaylistBottomSheet.getTag());
            } else {
                warningDialog("Need to Sign in before adding to a playlist");
            }
        });
        findViewById(R.id.more).setOnClickListener(this::showMoreMenu);

        RecyclerView tagsList = findViewById(R.id.tagsList);
        tagsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tagAdapter = new TagAdapter(this, tags);
        tagsList.setAdapter(tagAdapter);

        RecyclerView commentsList = findViewById(R.id.commentsList);
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        commentAdapter = new CommentAdapter(this, comments);
        commentsList.setAdapter(commentAdapter);

        RecyclerView suggestionsList = findViewById(R.id.suggestionsList);
        suggestionsList.setLayoutManager(new LinearLayoutManager(this));
        suggestionAdapter = new SuggestionAdapter(this, rootLayout, this);
        suggestionAdapter.setOnClickedListener((video, position) -> {
            // In a playlist the adapter shows the playlist itself, so the tapped position becomes
            // playlistIndex and auto-advance continues from there.
            if (playlist) playlistIndex = position;
            loadVideo(video.getId());
        });
        suggestionsList.setAdapter(suggestionAdapter);

        // The lists sit in one scroll view, so the next page of suggestions is asked for when it
        // is scrolled to the end.
        scroll.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // canScrollVertically(1) is false once the bottom is reached; playlist mode
                    // never pages.
                    if (!playlist && !v.canScrollVertically(1)) suggestionAdapter.showLoading();
                });

        Intent intent = getIntent();
        videoId = intent.getStringExtra("video_tape_id");
        playlist = intent.getBooleanExtra("playlist", false);
        if (playlist) {
            // The playlist itself takes the place of the suggestions.
            videoList = (ArrayList<Video>) intent.getSerializableExtra("video_list");
            // If the id is not in the list, playlistIndex stays 0.
            for (int i = 0; i < videoList.size(); i++) {
                if (videoList.get(i).getId().equals(videoId)) {
                    playlistIndex = i;
                    break;
                }
            }
            suggestionAdapter.addVideos(videoList);
            // Loading is turned off, so the playlist never asks for more pages.
            suggestionAdapter.setLoading(false);
        }
        // The first video loads in both modes.
        loadVideo(videoId);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the adapter's popup and pauses playback when leaving; onDestroy releases the
        // player.
        suggestionAdapter.dismissPopup();
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        videoView.stopPlayback();
        super.onDestroy();
    }

    /**
     * Loads and plays the video in place: details (the backend counts the view and adds it to the
     * user's history), comments and, outside a playlist, the first page of suggestions.
     */
    private void loadVideo(String id) {
        videoId = id;
        // Back to the top, where the new video's details are.
        scroll.scrollTo(0, 0);
        // The three requests go out independently; their answers can arrive in any order, and each
        // one updates only its own section.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/videos/view");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", id);
        new HttpRequester(this, Util.POST, params, 110, this);

        params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/videos/comments");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", id);
        params.put("skip", "0");
        params.put("take", "50");
        new HttpRequester(this, Util.POST, params, 111, this);

        // Playlist mode skips suggestions because the list already holds the playlist.
        if (!playlist) {
            params = new HashMap<>();
            params.put("url", "https://api.videohub.example/userApi/videos/suggestions");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("video_tape_id", id);
            params.put("skip", "0");
            params.put("take", String.valueOf(SUGGESTIONS_PAGE));
            new HttpRequester(this, Util.POST, params, 112, this);
        }
    }

    @Override
    public void onLoadMore() {
        // Next page of suggestions for the current video; the answer comes back as code 113.
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/videos/suggestions");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        // The loading row is already in the list, so the count less one is the number shown.
        params.put("skip", String.valueOf(suggestionAdapter.getItemCount() - 1));
        params.put("take", String.valueOf(SUGGESTIONS_PAGE));
        new HttpRequester(this, Util.POST, params, 113, this);
    }

    private void onWishListClick() {
        // A signed-out user gets a warning and no request is sent.
        if (!PrefHelper.getInstance().getLoggedInUser()) {
            warningDialog("Need to Sign in before adding to wish list");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // isWish picks both the endpoint and the code (17 to remove, 15 to add); the code of the
        // answer, not isWish, then sets the new state.
        params.put("url", "https://api.videohub.example/userApi/" + (isWish ? "deleteWishlist" : "addWishlist"));
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        new HttpRequester(this, Util.POST, params, isWish ? 17 : 15, this);
    }

    /**
     * Keeps the flag and the button's label in step with each other.
     */
    private void setWish(boolean wish) {
        isWish = wish;
        wishList.setText(wish ? R.string.removewish : R.string.addwish);
    }

    private void showMoreMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_single_video, popupMenu.getMenu());
        // The embed-share entry is hidden on this screen; only report is handled, and any other
        // entry returns false.
        popupMenu.getMenu().findItem(R.id.shareembed).setVisible(false);
        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.report) {
                if (PrefHelper.getInstance().getLoggedInUser()) {
                    // The reasons come from the backend, as in the feeds' row menus.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("url", "https://api.videohub.example/userApi/spam/reasons");
                    // A GET that carries only the url; the reasons come back as code 49.
                    new HttpRequester(this, Util.GET, params, 49, this);
                } else {
                    warningDialog("Need to Sign in before reporting a video");
                }
                return true;
            }
            return false;
        });
        popupMenu.show();
    }

    private void showReportDialog(CharSequence[] reasons) {
        // -1: no reason picked yet, so the dialog opens with nothing checked.
        AtomicInteger selectedIndex = new AtomicInteger(-1);
        new android.app.AlertDialog.Builder(this)
                .setTitle("Report this Video?")
                .setSingleChoiceItems(reasons, selectedIndex.get(), (dialog, which) -> selectedIndex.set(which))
                .setNegativeButton("Submit", (dialog, which) -> {
                    if (selectedIndex.get() >= 0) {
                        markAsSpam(reasons[selectedIndex.get()].toString());
                    } else {
                        Util.showSnackbar(rootLayout, "you have to select at least one reason.");
                    }
                })
                .setPositiveButton("Cancel", (dialog, which) -> {
                })
                .create()
                .show();
    }

    private void markAsSpam(String reason) {
        // Shows a blocking progress dialog, which the code 46 answer removes, then posts the
        // chosen reason's text.
        Util.showDialog(this, false);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videohub.example/userApi/spam");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        params.put("video_tape_id", videoId);
        params.put("reason", reason);
        new HttpRequester(this, Util.POST, params, 46, this);
    }

    /** A video of the flat list keys (suggestions). */
    private Video parseVideo(JSONObject object) {
        Video video = new Video();
        video.setId(object.optString("video_tape_id"));
        video.setTitle(object.optString("title"));
        video.setThumbnail(object.optString("video_image"));
        video.setChannelImageURL(object.optString("channel_image"));
        video.setChannelName(object.optString("channel_name"));
        video.setChannelId(object.optString("channel_id"));
        video.setViews(object.optString("watch_count"));
        video.setDuration(object.optString("duration"));
        video.setSubtitleUrl(object.optString("subtitle"));
        video.setDate(object.optString("publish_time"));
        // Any positive wishlist_status counts as on the wish list; a missing value reads as 0, so
        // false.
        video.setIs_wish(object.optInt("wishlist_status") > 0);
        video.setShareUrl(object.optString("share_url"));
        return video;
    }

    private List<Video> parseVideos(JSONArray data) {
        // A missing array gives an empty list.
        List<Video> list = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(parseVideo(data.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Returns true, after logging out, when the error code is one of the three session codes;
     * callers then skip the error snackbar.
     */
    private boolean sessionExpired(JSONObject jsonObject) {
        int code = jsonObject.optInt("error_code");
        if (code == 103 || code == 104 || code == 9001) {
            logout();
            return true;
        }
        return false;
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        try {
            // A response that is not JSON, or one missing a required key, throws JSONException and
            // is only logged.
            JSONObject jsonObject = new JSONObject(response);
            // success is the string "true"; anything else, a missing key included, counts as
            // failure.
            boolean success = jsonObject.optString("success").equals("true");
            switch (serviceCode) {
                case 110:
                    if (success) {
                        // getJSONObject throws if a successful answer has no data object, and then
                        // nothing on the screen is updated.
                        JSONObject data = jsonObject.getJSONObject("data");
                        videoTitle = data.optString("title");
                        shareUrl = data.optString("share_url");
                        channelId = data.optString("channel_id");
                        title.setText(videoTitle);
                        views.setText(data.optString("watch_count") + " " + getResources().getString(R.string.views));
                        date.setText(data.optString("publish_time"));
                        channelName.setText(data.optString("channel_name"));
                        Glide.with(this).load(data.optString("channel_image"))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .placeholder(R.drawable.ic_user_round)
                                .into(channelImage);
                        // Wish state arrives with the details, so the button matches each newly
                        // loaded video.
                        setWish(data.optInt("wishlist_status") > 0);

                        // Tags are replaced for every video that loads.
                        tags.clear();
                        JSONArray tagArray = data.optJSONArray("tags");
                        for (int i = 0; tagArray != null && i < tagArray.length(); i++) {
                            Channel tag = new Channel();
                            tag.setTag_id(tagArray.getJSONObject(i).optString("tag_id"));
                            tag.setTag_name(tagArray.getJSONObject(i).optString("tag_name"));
                            tags.add(tag);
                        }
                        tagAdapter.notifyDataSetChanged();

                        // Playback starts only once the details arrive, because the video path
                        // comes from them.
                        videoView.setVideoPath(data.optString("video"));
                        videoView.start();
                        // Counts each started video on the shared application controller.
                        AppController.getInstance().watchingCount++;
                    } else if (!sessionExpired(jsonObject)) {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                    break;
                case 111:
                    if (success) {
                        // Comments are replaced on success; a missing rating becomes 0.
                        comments.clear();
                        JSONArray data = jsonObject.optJSONArray("data");
                        for (int i = 0; data != null && i < data.length(); i++) {
                            JSONObject object = data.getJSONObject(i);
                            Comment comment = new Comment();
                            comment.setId(object.optInt("id"));
                            comment.setUserComment(object.optString("comment"));
                            comment.setRating((float) object.optDouble("rating", 0));
                            comment.setChannel_id(object.optString("user_id"));
                            comment.setChannelName(object.optString("name"));
                            comment.setChannelImage(object.optString("picture"));
                            comments.add(comment);
                        }
                        commentAdapter.notifyDataSetChanged();
                        noComments.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    break;
                case 112:
                    if (success) {
                        List<Video> videos = parseVideos(jsonObject.optJSONArray("data"));
                        suggestionAdapter.addVideos(videos);
                        // A full page of 5 leaves loading on; fewer than that means there are no
                        // more pages.
                        suggestionAdapter.setLoading(videos.size() == SUGGESTIONS_PAGE);
                        // The empty text depends on the first page alone.
                        noSuggestions.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                    break;
                case 113:
                    // The loading row is removed before the result is checked, so a failed page
                    // also clears it.
                    suggestionAdapter.dismissLoading();
                    if (success) {
                        List<Video> videos = parseVideos(jsonObject.optJSONArray("data"));
                        suggestionAdapter.addVideosMore(videos);
                        // A short page is the last one.
                        suggestionAdapter.setLoading(videos.size() == SUGGESTIONS_PAGE);
                    }
                    break;
                case 15:
                case 17:
                    if (success) {
                        // Code 15 was an add, so the video is now on the wish list; 17 was a
                        // remove.
                        setWish(serviceCode == 15);
                        Util.showSnackbar(rootLayout, serviceCode == 15 ? "Added to Wish List" : "Removed from Wish List");
                    } else if (!sessionExpired(jsonObject)) {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                    break;
                case 49:
                    // Each reason is the value field of one element of data, and the dialog lists
                    // them in the array's order.
                    JSONArray reasonList = jsonObject.getJSONArray("data");
                    CharSequence[] reasons = new CharSequence[reasonList.length()];
                    for (int i = 0; i < reasonList.length(); i++) {
                        reasons[i] = reasonList.getJSONObject(i).optString("value");
                    }
                    showReportDialog(reasons);
                    break;
                case 46:
                    // Removes the progress dialog from markAsSpam before either outcome is shown.
                    Util.removeDialog();
                    if (success) {
                        new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                                .setMessage("Thank you for the report. The video will not appear the next time you restart the app.")
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                                .create()
                                .show();
                    } else {
                        // A failed report shows the answer's error message.
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
