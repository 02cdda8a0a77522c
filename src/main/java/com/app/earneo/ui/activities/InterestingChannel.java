/*
 * Shows the first ten channels in a three-column grid, lets the user mark some and sends their
 * ids. The load reply appends parsed channels to the list given to the adapter and then notifies
 * it; saving reads the selection back through adapter.getChannelList. One dialog-closing
 * onTaskCompleted serves both requests, and only the save path checks the logout codes 103, 104
 * and 9001.
 */
package com.app.earneo.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.InterestingChannelAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Channel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * First-login picker of the channels the user likes. Request 51 loads the first page of all
 * channels; saving (request 86) stores the chosen ones on the server and opens the main screen.
 */
public class InterestingChannel extends BaseActivity implements AsyncTaskCompleteListener {

    private CoordinatorLayout rootLayout;
    private InterestingChannelAdapter adapter;
    /**
     * This list is handed to the adapter; case 51 appends to it and then calls
     * notifyDataSetChanged.
     */
    private List<Channel> channels = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interesting_channel);

        rootLayout = findViewById(R.id.rootLayout);
        RecyclerView channelView = findViewById(R.id.channel_list);
        channelView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new InterestingChannelAdapter(this, channels);
        channelView.setAdapter(adapter);

        findViewById(R.id.button_save).setOnClickListener(v -> saveChannels());

        // Loaded once per creation with skip 0 and take 10; no later page is requested anywhere in
        // this class.
        loadChannels();
    }

    private void loadChannels() {
        HashMap<String, String> query = new HashMap<>();
        // Unlike the save request, this one sends no id or token.
        query.put("url", "https://api.videohub.example/userApi/v5/channels_index");
        query.put("skip", "0");
        query.put("take", "10");
        new HttpRequester(this, Util.POST, query, 51, this);
    }

    private void saveChannels() {
        // Offline, only the network alert is shown and nothing is sent.
        if (Util.isConnected(this)) {
            List<String> ids = new ArrayList<>();
            // Only channels whose selected flag is true are collected; the flag starts false on
            // each parsed channel.
            for (Channel channel : adapter.getChannelList()) {
                if (channel.isSelected())
                    ids.add(channel.getChannelId());
            }

            // An empty selection stops here, before the dialog or request.
            if (ids.isEmpty())
                Util.showSnackbar(rootLayout, "Please select at least one channel");
            else {
                Util.showDialog(this, false);
                HashMap<String, String> params = new HashMap<>();
                params.put("url", "https://api.videohub.example/userApi/preferred_channels/save");
                params.put("id", PrefHelper.getInstance().getID());
                params.put("token", PrefHelper.getInstance().getToken());
                // Example: selected ids 4 and 12 are sent as "4,12", in list order.
                params.put("channel_ids", TextUtils.join(",", ids));
                new HttpRequester(this, Util.POST, params, 86, this);
            }
        } else
            Util.showNetworkAlert(this, R.string.nointernet);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Runs for both codes before any parsing, so no reply can leave the save dialog open.
        Util.removeDialog();
        switch (serviceCode) {
            case 51:
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.optString("success").equals("true")) {
                        JSONArray data = json.optJSONArray("data");
                        // A missing data array adds nothing, but the adapter is still notified.
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                // The keys AllChannelFragment reads for the same listing.
                                JSONObject object = data.optJSONObject(i);
                                Channel channel = new Channel();
                                // Only id, user id, picture and title are filled; counts, links
                                // and the selected flag keep their defaults.
                                channel.setChannelId(object.optString("channel_id"));
                                channel.setUserId(object.optString("user_id"));
                                channel.setPicture(object.optString("channel_image"));
                                channel.setTitle(object.optString("channel_name"));
                                channels.add(channel);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        Util.showSnackbar(rootLayout, json.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the grid keeps what it had.
                    e.printStackTrace();
                }
                break;
            case 86:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optString("success").equals("true")) {
                        // The saved flag is written before the main screen opens.
                        PrefHelper.getInstance().setSavedChannels(true);
                        intentToMainActivity();
                    } else if (jsonObject.optInt("error_code") == 103 || jsonObject.optInt("error_code") == 104 || jsonObject.optInt("error_code") == 9001) {
                        logout();
                    } else {
                        Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
