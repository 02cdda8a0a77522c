/*
 * Shows the user's referral history and referral reward balance, and lets the user claim the
 * rewards. Each onResume starts a GET for the history (request code 94) behind a blocking dialog.
 * onTaskCompleted passes the response's data object to parseData, which fills the list and, for a
 * logged-in user, chains a wallet GET. That GET's own callback stores the balances in PrefHelper,
 * writes the reward label and closes the dialog. The claim button posts with request code 95 and
 * then refreshes the wallet the same way, and every request carries the stored JWT.
 */
package com.app.earneo.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.ReferralAdapter;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.ReferralHistory;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralFragment extends Fragment implements AsyncTaskCompleteListener {

    /**
     * Root view inflated in onCreateView; initializeViews finds every child through it, so it must
     * be assigned before that call.
     */
    View view;

    RecyclerView rvReferrals;
    private CircularImageView userImage;
    /**
     * The text of totalRewards is also the claim gate read by the button's click listener, and
     * only the wallet callback updates it.
     */
    TextView userName, totalRewards, noRecordFound;

    Button btnClaimReward;

    public ReferralFragment() { }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_referral, container, false);
        initializeViews();
        return view;
    }

    @Override
    public void onResume() {
        // Runs each time the fragment returns to the foreground. updateUI reads only local prefs,
        // so the name and picture appear before either network call finishes.
        getReferrals();
        updateUI();

        super.onResume();
    }

    private void getReferrals(){
        // getReferrals does not close this dialog; it stays up until the wallet callback, the
        // non-logged-in branch of parseData or an error path calls removeDialog.
        Util.showDialog(requireContext(), false);

        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoportal.example/userApi/referral/history");
        params.put("token", PrefHelper.getInstance().getJwtToken());

        // 94 is the code onTaskCompleted branches on; the fragment itself is the listener.
        new HttpRequester(requireActivity(), Util.GET, params, 94, this);
    }

    public void claimReward() {
        Util.showDialog(requireContext(), false);

        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoportal.example/userApi/referral/claim");
        params.put("token", PrefHelper.getInstance().getJwtToken());

        // 95 selects the claim branch of onTaskCompleted.
        new HttpRequester(requireActivity(), Util.POST, params, 95, this);
    }

    private void updateUI() {
        // DiskCacheStrategy.RESOURCE caches the decoded, cropped image, and the round user icon is
        // shown if loading fails.
        Glide.with(userImage.getContext())
                .load(PrefHelper.getInstance().getPicture())
                .dontAnimate()
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .error(R.drawable.ic_user_round)
                .into(userImage);
        userName.setText(PrefHelper.getInstance().getName());
    }

    private void initializeViews(){
        rvReferrals = view.findViewById(R.id.rv_referrals);
        userImage = view.findViewById(R.id.userImage);
        userName = view.findViewById(R.id.tv_name);
        totalRewards = view.findViewById(R.id.total_rewards);
        noRecordFound = view.findViewById(R.id.tv_no_record);
        btnClaimReward = view.findViewById(R.id.btn_claim_reward);

        btnClaimReward.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The check compares the displayed label exactly: "0.00 RNO" shows the toast,
                // while "12.50 RNO", "0.0 RNO" or the layout's initial text all send a claim.
                if (!totalRewards.getText().toString().equals("0.00 RNO")) {
                    claimReward();
                } else {
                    Toast.makeText(requireContext(), "No Rewards available", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initializeAdapter(ArrayList<ReferralHistory> referrals) {
        // An empty list hides the RecyclerView and shows the no-record text; otherwise every
        // refresh builds a new adapter and layout manager.
        if (referrals.size() == 0) {
            rvReferrals.setVisibility(View.GONE);
            noRecordFound.setVisibility(View.VISIBLE);
        }
        else {
            rvReferrals.setVisibility(View.VISIBLE);
            noRecordFound.setVisibility(View.GONE);
            ReferralAdapter adapter = new ReferralAdapter(referrals);
            rvReferrals.setAdapter(adapter);
            LinearLayoutManager manager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
            rvReferrals.setLayoutManager(manager);
        }
    }

    private void parseData(JSONObject jsonObject) {
        ArrayList<ReferralHistory> referrals;

        try {
            // getJSONArray throws if "referrals" is absent, so the catch closes the dialog and the
            // list keeps its previous state.
            JSONArray referralArray = jsonObject.getJSONArray("referrals");
            referrals = new ArrayList<>();

            ReferralHistory referral;
            for (int i = 0; i < referralArray.length(); i++) {
                referral = new ReferralHistory();
                // Missing fields become 0 through optInt and "" through optString instead of
                // throwing.
                referral.setId(referralArray.optJSONObject(i).optInt("id"));
                referral.setEmail(referralArray.optJSONObject(i).optString("email"));
                referral.setTotalEarnings(referralArray.optJSONObject(i).optString("totalEarnings"));
                referral.setReferredAt(referralArray.optJSONObject(i).optString("referredAt"));
                referrals.add(referral);
            }

            // Initialize Adapter
            initializeAdapter(referrals);

            // For a logged-in user the open dialog is handed on to the wallet request, whose
            // callback closes it.
            if (PrefHelper.getInstance().getLoggedInUser()) {
                getWalletData();
            } else {
                Util.removeDialog();
            }
        } catch (JSONException e) {
            Util.removeDialog();
            e.printStackTrace();
        }
    }

    private void getWalletData() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoportal.example/userApi/wallets/" + PrefHelper.getInstance().getID());

        // The lambda is the listener and ignores the tag, so code 85 never reaches
        // onTaskCompleted.
        new HttpRequester(getActivity(), Util.GET, params, 85, (result, tag) -> {
            try {
                JSONObject dataObj = new JSONObject(result);
                // If "success" is not "true", prefs and the label stay as they were, but the
                // dialog is still removed below.
                if (dataObj.optString("success").equals("true")) {
                    JSONObject data    = dataObj.optJSONObject("data");

                    PrefHelper.getInstance().putCoins(data.optString("coins"));
                    // optDouble gives NaN for a missing value, which is stored as "NaN"; 3.5 is
                    // stored as "3.5".
                    PrefHelper.getInstance().putCoinsInUsd(data.optDouble("coins_in_usd") + "");
                    PrefHelper.getInstance().putWalletAddress(data.optString("wallet_address"));
                    PrefHelper.getInstance().putReferralBalance(data.optString("referral_balance"));

                    // apply updates the in-memory map at once, so the getter returns the value
                    // just written: "12.50" becomes "12.50 RNO".
                    totalRewards.setText(PrefHelper.getInstance().getReferralBalance() + " RNO");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Util.removeDialog();
        });
    }

    @Override
    public void onTaskCompleted(String response, int requestCode) {
        if (requestCode == 94) {
            try {
                JSONObject dataObj = new JSONObject(response);
                // getJSONObject throws if "data" is absent; the broad catch also covers anything
                // thrown inside parseData and closes the dialog.
                JSONObject data = dataObj.getJSONObject("data");

                parseData(data);
            } catch (Exception e) {
                e.printStackTrace();
                Util.removeDialog();
            }
        } else if (requestCode == 95) {
            try {
                JSONObject dataObj = new JSONObject(response);
                // A missing data object throws, and the catch then skips the wallet refresh; a
                // missing message array only skips the toast.
                JSONArray data    = dataObj.optJSONObject("data").optJSONArray("message");

                if (data != null)
                    Toast.makeText(requireContext(), data.get(0).toString(), Toast.LENGTH_SHORT).show();
                getWalletData();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog closes right after the wallet request starts, so the refresh after a
            // claim runs without it; the wallet callback's removeDialog still runs later.
            Util.removeDialog();
        }
    }

}
