/*
 * Lets a creator pick channels and submit them in a monetization request. Each onResume calls
 * loadChannels, which GETs the first page of channel requests under service code 97.
 * onTaskCompleted then resets the lists and spinner and fills channelList from the reply, enabling
 * the controls, or disables them when the list is empty. Spinner selection events keep
 * selectedChannelIds in step with channelList by position. Tapping the button POSTs those ids
 * under code 98, and a successful reply calls loadChannels again so the spinner reflects the new
 * state.
 */
package com.app.earneo.ui.fragments.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.CreatorChannel;
import com.app.earneo.networking.HttpArrayRequester;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.zeeshan.material.multiselectionspinner.MultiSelectionSpinner;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonetizationFragment extends Fragment implements AsyncTaskCompleteListener {

    private View view;
    ConstraintLayout rootLayout;
    /**
     * Holds the channels in the same order as the spinner items, so a spinner position indexes
     * straight into this list.
     */
    private ArrayList<CreatorChannel> channelList;
    /**
     * Ids of the channels currently ticked in the spinner; monetizationRequest sends exactly
     * these.
     */
    private ArrayList<Integer> selectedChannelIds;
    private Button reqForMonet;
    TextView learnMore;
    MultiSelectionSpinner multiSelectionSpinner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_monetization, container, false);
        initializeViews();
        return view;
    }


    @Override
    public void onResume() {
        loadChannels();
        super.onResume();
    }

    private void initializeViews() {
        // Both lists are created here, before onResume first runs loadChannels, whose reply
        // handler clears and refills them.
        channelList = new ArrayList<>();
        selectedChannelIds = new ArrayList<>();
        rootLayout = view.findViewById(R.id.root_layout);
        multiSelectionSpinner = view.findViewById(R.id.channels);
        reqForMonet = view.findViewById(R.id.btn_req_for_monet);
        learnMore = view.findViewById(R.id.tv_learn_more);
        onClickListeners();
    }

    private void onClickListeners() {
        reqForMonet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A request is sent only when at least one channel is chosen; otherwise a
                    // toast asks for a selection. The JSONException comes from building the
                    // request body in monetizationRequest.
                    if (selectedChannelIds.size() > 0) {
                        monetizationRequest();
                    } else {
                        Toast.makeText(requireContext(), "Please select channel", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void loadChannels() {
        // The dialog is shown only if none exists or the existing one is hidden. After a
        // successful monetization request, loadChannels runs while that request's dialog is still
        // up, so this check avoids stacking a second one; the code 97 reply removes it.
        if (Util.progressDialog == null) {
            Util.showDialog(requireContext(), false);
        } else {
            if (!Util.progressDialog.isShowing()) {
                Util.showDialog(requireContext(), false);
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/creator-requests");
        params.put("id", PrefHelper.getInstance().getID());
        params.put("token", PrefHelper.getInstance().getToken());
        // skip 0 and take 30 ask for the first 30 entries only.
        params.put("skip", "0");
        params.put("take", "30");
        params.put("device_type", "android");
        new HttpRequester(requireActivity(), Util.GET, params, 97, this);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        if (serviceCode == 97) {
            try {
                // Clearing everything first makes a reload replace the previous channels and drop
                // any earlier selection, instead of appending duplicates.
                selectedChannelIds.clear();
                channelList.clear();
                multiSelectionSpinner.clear();
                JSONObject jsonObject = new JSONObject(response);
                Log.i("response", jsonObject.toString());
                String status = jsonObject.optString("success");
                // "success" is compared as text; when it is missing, optString returns an empty
                // string, which falls through to the error snackbar branch.
                if (status.equals("true")) {
                    // A missing "channels" array throws a JSONException, caught below.
                    int channelCount = jsonObject.getJSONObject("data").getJSONArray("channels").length();
                    // With an empty list the spinner and button are disabled and the hint says so.
                    // Otherwise they are re-enabled, since an earlier empty reply may have
                    // disabled them.
                    if (channelCount != 0) {
                        multiSelectionSpinner.setHint("Please choose the channel");
                        multiSelectionSpinner.setClickable(true);
                        multiSelectionSpinner.setFocusable(true);
                        multiSelectionSpinner.setEnabled(true);
                        reqForMonet.setClickable(true);
                        reqForMonet.setFocusable(true);
                        reqForMonet.setEnabled(true);
                        JSONArray jsonArray = jsonObject.getJSONObject("data").optJSONArray("channels");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json = jsonArray.optJSONObject(i);
                                channelList.add(initWithJson(json));
                            }
                        }
                        multiSelectionSpinner.setItems(channelList);
                        multiSelectionSpinner.setOnItemSelectedListener(new MultiSelectionSpinner.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(View view, boolean isSelected, int position) {
                                // position follows the order given to setItems, so
                                // channelList.get(position) is the channel just toggled.
                                if (isSelected) {
                                    selectedChannelIds.add(channelList.get(position).getId());
                                } else {
                                    // Wrapping the id in Integer makes remove match by value: with
                                    // selection [5, 2], deselecting id 5 removes the element 5,
                                    // whereas remove(5) would treat 5 as an index.
                                    selectedChannelIds.remove(Integer.valueOf(channelList.get(position).getId()));
                                }
                            }

                            @Override
                            public void onSelectionCleared() {
                                selectedChannelIds.clear();
                            }
                        });
                    } else {
                        multiSelectionSpinner.setClickable(false);
                        multiSelectionSpinner.setFocusable(false);
                        multiSelectionSpinner.setEnabled(false);
                        reqForMonet.setClickable(false);
                        reqForMonet.setFocusable(false);
                        reqForMonet.setEnabled(false);
                        multiSelectionSpinner.setHint("No channels found");
                    }
                } else {
                    Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            Util.removeDialog();
        } else if (serviceCode == 98) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optString("success").equals("true")) {
                    Util.showSuccessAlertMessage(requireContext(), getString(R.string.successful_monetization_request));
                    // The dialog is left up here because loadChannels reuses it and the code 97
                    // reply closes it; only the failure branch removes it directly.
                    loadChannels();
                } else {
                    Util.removeDialog();
                    Util.showSnackbar(rootLayout, jsonObject.optString("error_messages"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Builds a body of the form {"channels":[...]}; with ids 3 and 7 selected it becomes
     * {"channels":[3,7]}. It is POSTed to the same endpoint loadChannels reads, tagged with code
     * 98 for onTaskCompleted.
     */
    public void monetizationRequest() throws JSONException {
        Util.showDialog(requireContext(), false);
        JSONObject requestData = new JSONObject();
        JSONArray channelIds = new JSONArray();
        for (int i = 0; i < selectedChannelIds.size(); i++) {
            channelIds.put(selectedChannelIds.get(i));
        }
        requestData.put("channels", channelIds);
        new HttpArrayRequester(requireContext(), "https://api.videoapp.example/userApi/creator-requests", Util.POST, requestData, 98, this);
    }

    public CreatorChannel initWithJson(JSONObject json) {
        CreatorChannel channel = new CreatorChannel();
        // Missing fields fall back to optInt's 0 and optString's empty string.
        channel.setId(json.optInt("id"));
        channel.setChannelName(json.optString("name"));
        return channel;
    }
}
