/*
 * Shows the signed-in user's RNO coin balance, its dollar value and the withdrawal history, and
 * decides whether the withdraw button is enabled. Each resume fetches the wallet first. On success
 * it stores the balance in PrefHelper, fills the labels, requests the history and builds the list
 * adapter. The history callback refills the shared list, then sets the button either to a pending
 * state or from the stored balance through rnoButtonEnable. Pull-to-refresh reloads only the
 * history, and creating the view also tries to load and play a Vungle interstitial.
 */
package com.app.earneo.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.earneo.AppController;
import com.app.earneo.R;
import com.app.earneo.adapters.RnoHistoryAdapter;
import com.app.earneo.models.RnoHistory;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.RNOWithdraw;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RNOWallet extends Fragment implements SwipeRefreshLayout.OnRefreshListener  {

    TextView rnoPoints, rnoUSD, userName, nodata;
    Button rnoBtn;
    LinearLayout rootLayout;
    private SwipeRefreshLayout swipe;
    private RnoHistoryAdapter adapter;
    private RecyclerView historyList;
    /**
     * The same instance backs each RnoHistoryAdapter made in setUpHistoryList; the history
     * callback clears and refills it in place before notifying the adapter.
     */
    ArrayList<RnoHistory> rnoHistoryArrayList = new ArrayList<>();
    /**
     * Kept across loads: when the history data array is empty the loop never runs, so the value
     * from the previous load stands.
     */
    boolean isPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_rno_wallet, container, false);

        rnoPoints = view.findViewById(R.id.rno_value);
        rnoUSD = view.findViewById(R.id.rno_usd);
        userName = view.findViewById(R.id.user_name);
        swipe = view.findViewById(R.id.swipe);
        historyList = view.findViewById(R.id.historyList);
        rnoBtn = view.findViewById(R.id.rno_button);
        rootLayout = view.findViewById(R.id.rootLayout);
        nodata =  view.findViewById(R.id.noData);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i("watchingCount", AppController.getInstance().watchingCount+"");
        userName.setText(PrefHelper.getInstance().getName());
        rnoBtn.setOnClickListener(v -> {
            // Request code 1001; when the user comes back the fragment resumes and onResume
            // reloads the wallet.
            startActivityForResult(new Intent(getActivity(), RNOWithdraw.class), 1001);
        });

        // Runs only when the Vungle SDK is already initialized: once the interstitial loads and is
        // playable, the app-wide watchingCount is reset to 0 and the ad plays. Load errors are
        // ignored, so the wallet still works without an ad.
        if (Vungle.isInitialized()) {
            Vungle.loadAd(getString(R.string.interstitial_id), new LoadAdCallback() {
                @Override
                public void onAdLoad(String placementId) {
                    if (Vungle.canPlayAd(getString(R.string.interstitial_id))) {
                        AppController.getInstance().watchingCount=0;
                        Vungle.playAd(getString(R.string.interstitial_id), null, null);
                    }
                }

                @Override
                public void onError(String placementId, VungleException e) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting to the SwipeRefreshLayout runs the block on the UI thread after the view's
        // pending work, so the spinner is set on a view that is already attached. Logged-out users
        // get a message and no request is sent.
        swipe.post(() -> {
            if (PrefHelper.getInstance().getLoggedInUser()) {
               swipe.setRefreshing(true);
                getWalletData();
            }else{
                swipe.setRefreshing(false);
                nodata.setText("Need to login to check your wallet.");
                nodata.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Pull-to-refresh is only wired here, so refreshing works only after a successful wallet load.
     * Each call builds a new adapter over the same rnoHistoryArrayList.
     */
    void setUpHistoryList() {

        swipe.setOnRefreshListener(RNOWallet.this);

        historyList.setHasFixedSize(true);
        historyList.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new RnoHistoryAdapter(getActivity(), rnoHistoryArrayList);

        historyList.setItemAnimator(new DefaultItemAnimator());
        historyList.setAdapter(adapter);
    }

     private void getWalletHistory(){
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://api.video-rewards.example/userApi/wallets/" + PrefHelper.getInstance().getID() + "/history");
        // Request code 85. The callback empties the list and stops the spinner before parsing, so
        // a parse error leaves only the entries read before it.
        new HttpRequester(getActivity(), Util.GET, map, 85, (response, requestCode) -> {
            rnoHistoryArrayList.clear();
            swipe.setRefreshing(false);
            Log.i("wallet history",response.toString());

            try {

                JSONObject obj=new JSONObject(response);
                boolean status=obj.optBoolean("success");
                if (status) {
                    JSONArray jsonArray = obj.optJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        // cancelled arrives as an integer and only 1 counts as cancelled;
                        // confirmed and finished are read as booleans.
                        RnoHistory history = new RnoHistory(jsonObject.optString("created_at"),
                                jsonObject.optString("amount"), jsonObject.optBoolean("confirmed"),
                                jsonObject.optBoolean("finished"), jsonObject.optInt("cancelled") == 1 ? true : false);
                        rnoHistoryArrayList.add(history);
                        // The pending state follows the last entry in the server's order
                        if (history.isConfirmed() || history.isFinished() || history.isCancelled()){
                            isPending= false;
                        } else {
                            isPending = true;
                        }
                    }
                    // Shows the server's last entry first: server order A, B, C is displayed as C,
                    // B, A, and C alone decided isPending.
                    Collections.reverse(rnoHistoryArrayList);
                    adapter.notifyDataSetChanged();
                    if (isPending){
                        rnoBtn.setText("Withdrawal pending");
                        rnoBtn.setEnabled(false);
                    }else{
                        // Sets the button label and state from the balance.
                        rnoButtonEnable();
                    }
                }
            }catch (JSONException | ParseException e){e.printStackTrace();
                // ParseException is checked, so one of the RnoHistory calls declares it. On either
                // error the partly filled list is shown without reversing, and the button falls
                // back to the balance rule.
                adapter.notifyDataSetChanged();
                rnoButtonEnable();
            }
        });
    }

    private void getWalletData() {
        HashMap<String, String> map = new HashMap<>();
        map.put("url", "https://api.video-rewards.example/userApi/wallets/" + PrefHelper.getInstance().getID());

        // success is compared as the string "true", which optString also returns for a JSON
        // boolean true.
        new HttpRequester(getActivity(), Util.GET, map, 85, (response, requestCode) -> {
            try {
                JSONObject obj=new JSONObject(response);
                String status=obj.optString("success");
                if (status.equals("true")) {
                    JSONObject data=obj.optJSONObject("data");
                    PrefHelper.getInstance().putCoins(data.optString("coins"));
                    // Stored as text; a missing coins_in_usd makes optDouble return NaN, which is
                    // stored as "NaN".
                    PrefHelper.getInstance().putCoinsInUsd(""+data.optDouble("coins_in_usd"));
                    PrefHelper.getInstance().putWalletAddress(data.optString("wallet_address"));

                    // The labels are read back from PrefHelper, so they show exactly what was just
                    // stored.
                    rnoPoints.setText(PrefHelper.getInstance().getCoins() + " RNO");
                    rnoUSD.setText("$ " + PrefHelper.getInstance().getCoinsUsd());
                    // History is requested before setUpHistoryList() creates the adapter. The callback
                    // relies on the adapter existing by the time the response arrives.
                    getWalletHistory();
                    setUpHistoryList();
                }else {
                    swipe.setRefreshing(false);
                    // Shows the server's error_messages text in a snackbar anchored to the root
                    // layout.
                    Util.showSnackbar(rootLayout,obj.optString("error_messages"));
                }
            }catch (JSONException err){err.printStackTrace();
                // On success the spinner is stopped by getWalletHistory's callback; on a failure
                // or a parse error it is stopped here.
                swipe.setRefreshing(false);
                // The button then uses whatever balance PrefHelper already held from an earlier
                // load.
                rnoButtonEnable();
            }
        });
    }

    @Override
    public void onRefresh() {
      // Only the history is reloaded; the balance and its labels stay as last fetched. The Handler
      // is created on the UI thread, so the work is posted to that thread's looper.
      if (PrefHelper.getInstance().getLoggedInUser())
          new Handler().post(() -> {
            swipe.setRefreshing(true);
            getWalletHistory();
        });
    }

    private void rnoButtonEnable() {
        // Parses the stored coin string: "150.5" is below 200 and disables the button, while "200"
        // enables it. A non-numeric value makes parseDouble throw NumberFormatException, and
        // nothing here catches it.
        double rnoValue = Double.parseDouble(PrefHelper.getInstance().getCoins());
        if (rnoValue < 200) {
            rnoBtn.setText("Withdrawal minimum 200 RNO");
            rnoBtn.setEnabled(false);
        } else {
            rnoBtn.setText("Withdraw");
            rnoBtn.setEnabled(true);
        }
    }
}
