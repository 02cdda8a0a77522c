/*
 * Shows a bottom sheet that lists the user's playlists for one video and posts the ticked
 * playlists back to the server. setupDialog reads the video id from the arguments, inflates the
 * layout and wires the two buttons. Through setPlaylistAdapter, it binds the list and fetches the
 * playlists with request code 76. The done button builds a comma list from the ids held in
 * ChoosePlaylistAdapter's static playlistIds and posts it with the video id under request code 77.
 * onTaskCompleted refills the shared playlistModels from a 76 reply and closes the dialog after
 * any 77 reply that parses.
 */
package com.app.earneo.ui.fragments.BottomSheetFragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.ChoosePlaylistAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.PlaylistModel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.PlayListActivity;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives both server replies itself, as the AsyncTaskCompleteListener passed to each
 * HttpRequester, and tells them apart by service code.
 */
public class ChoosePlaylistBottomSheet extends BottomSheetDialogFragment implements AsyncTaskCompleteListener {

    /**
     * Read from the arguments that getInstance sets, so each sheet keeps its own video, also when
     * it is recreated.
     */
    public String videoId;
    ChoosePlaylistAdapter choosePlaylistAdapter;
    /**
     * Shared with the adapter from setPlaylistAdapter on. It is cleared and refilled in place,
     * never replaced, so the adapter keeps seeing the current items.
     */
    ArrayList<PlaylistModel> playlistModels = new ArrayList<>();
    RecyclerView choosePlaylistRecycler;
    AVLoadingIndicatorView progressBar;
    TextView done, addPlaylist, noPlaylist;
    LinearLayout rootLayout;

    /**
     * Stores the id under "video_tape_id", the same key setupDialog reads back. setupDialog calls
     * getArguments() without a null check, so sheets need to be created here rather than with the
     * plain constructor.
     */
    public static ChoosePlaylistBottomSheet getInstance(String id) {

        ChoosePlaylistBottomSheet fragment = new ChoosePlaylistBottomSheet();
        Bundle args = new Bundle();
        args.putString("video_tape_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void setupDialog(@NonNull Dialog dialog, int style) {

        super.setupDialog(dialog, style);
        videoId = getArguments().getString("video_tape_id");
        // Inflated with no parent because the view is handed straight to the dialog below.
        @SuppressLint("InflateParams") View contentView = View.inflate(getContext(), R.layout.layout_choose_playlist, null);
        rootLayout = contentView.findViewById(R.id.rootLayout);
        choosePlaylistRecycler = contentView.findViewById(R.id.choosePlaylistRecycler);
        progressBar = contentView.findViewById(R.id.progress);
        done = contentView.findViewById(R.id.done);
        noPlaylist = contentView.findViewById(R.id.noPlaylists);
        addPlaylist = contentView.findViewById(R.id.addPlaylist);
        // Opens PlayListActivity without closing this sheet.
        addPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PlayListActivity.class);
                startActivity(intent);
            }
        });
        dialog.setContentView(contentView);
        // Runs only after every view is found, because it binds choosePlaylistRecycler and shows
        // progressBar when the fetch starts.
        setPlaylistAdapter();

        doneOnClick();

        getDialog().show();
    }

    public void doneOnClick() {
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addVideoToPlaylist();
            }
        });
    }

    /**
     * Joins the ids with a trailing comma, so {"3","8"} gives "3,8,". The connection is checked
     * before the empty test, so an offline user gets the snackbar even with nothing ticked.
     */
    public void addVideoToPlaylist() {

        StringBuilder stringBuilder = new StringBuilder();
        for (String element : ChoosePlaylistAdapter.playlistIds) {
            stringBuilder.append(element).append(",");
        }
        String playlistIds = stringBuilder.toString();

        if (Util.isConnected(getActivity())) {
            if (!playlistIds.equalsIgnoreCase("")) {
                progressBar.setVisibility(View.VISIBLE);
                HashMap<String, String> map = new HashMap<>();
                map.put("url", "https://api.videoapp.example/userApi/playlists/video_status");
                // The empty check above guarantees at least one character, so cutting the last one
                // removes only the trailing comma: "3,8," becomes "3,8".
                map.put("playlist_id", playlistIds.substring(0, playlistIds.length() - 1));
                map.put("video_tape_id", videoId);
                new HttpRequester(getActivity(), Util.POST, map, 77, this);

            } else {
                Toast.makeText(getActivity(), "Please tick atleast one..", Toast.LENGTH_SHORT).show();
            }
        } else {
            Util.showSnackbar(rootLayout, getString(R.string.nointernet));
        }

    }

    public void setPlaylistAdapter() {
        choosePlaylistRecycler.setHasFixedSize(true);

        choosePlaylistRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        choosePlaylistAdapter = new ChoosePlaylistAdapter(ChoosePlaylistBottomSheet.this, playlistModels);
        choosePlaylistRecycler.setItemAnimator(new DefaultItemAnimator());
        choosePlaylistRecycler.setAdapter(choosePlaylistAdapter);

        getPlaylist();
    }

    /**
     * Asks for the first 50 playlists (skip 0, take 50) of the user whose id and token are stored
     * in PrefHelper; any beyond 50 are not loaded. The video id goes along, and each returned
     * item's is_selected value is copied into its model.
     */
    public void getPlaylist() {

        if (Util.isConnected(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            HashMap<String, String> map = new HashMap<>();
            map.put("url", "https://api.videoapp.example/userApi/playlists");
            map.put("id", PrefHelper.getInstance().getID());
            map.put("token", PrefHelper.getInstance().getToken());
            map.put("take", "50");
            map.put("video_tape_id", videoId);
            map.put("view_type", "viewer");
            map.put("skip", "0");
            new HttpRequester(getActivity(), Util.POST, map, 76, this);
        } else {
            Toast.makeText(getActivity(), getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        }

    }

    @Override

    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override

    public void onTaskCompleted(String response, int serviceCode) {

        switch (serviceCode) {

            case 76:
                try {
                    // Hidden before parsing, so the spinner also goes away when the reply is not
                    // valid JSON.
                    progressBar.setVisibility(View.GONE);
                    JSONObject obj = new JSONObject(response);
                    if (obj.optString("success").equals("true")) {

                        // Cleared only on success, so a failed reply leaves the earlier list in
                        // place.
                        playlistModels.clear();
                        JSONArray jsonArray = obj.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject playlistObj = jsonArray.optJSONObject(i);
                                PlaylistModel playlistModel = new PlaylistModel();
                                playlistModel.setPlaylistId(playlistObj.optString("playlist_id"));
                                playlistModel.setName(playlistObj.optString("title"));
                                // Every playlist gets the same fixed picture URL; no image field
                                // is read from the reply.
                                playlistModel.setPicture("https://picsum.photos/104");
                                playlistModel.setTotal_videos(playlistObj.optString("total_videos"));
                                playlistModel.setIsSelected(playlistObj.optString("is_selected"));
                                playlistModels.add(playlistModel);
                            }

                            // Only notified when the array has items. An empty result leaves the
                            // adapter unnotified, but the block below then hides the list.
                            choosePlaylistAdapter.notifyDataSetChanged();

                        }
                        // With no playlists, done is hidden too, so addVideoToPlaylist cannot be
                        // reached from the button.
                        if (playlistModels.isEmpty()) {
                            noPlaylist.setVisibility(View.VISIBLE);
                            choosePlaylistRecycler.setVisibility(View.GONE);
                            done.setVisibility(View.GONE);
                        } else {
                            choosePlaylistRecycler.setVisibility(View.VISIBLE);
                            noPlaylist.setVisibility(View.GONE);
                            done.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Util.showSnackbar(rootLayout, obj.optString("error_messages"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 77:
                try {
                    progressBar.setVisibility(View.GONE);
                    JSONObject obj = new JSONObject(response);
                    // On success the message is shown both as a snackbar and as a toast, then the
                    // sheet closes. A failure also closes it, so a retry means opening a new
                    // sheet.
                    if (obj.optString("success").equals("true")) {

                        Util.showSnackbar(rootLayout, obj.optString("message"));
                        Toast.makeText(getActivity(), obj.optString("message"), Toast.LENGTH_SHORT).show();
                        getDialog().cancel();
                    } else {
                        Util.showSnackbar(rootLayout, obj.optString("error_messages"));
                        getDialog().cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;


        }

    }

}
