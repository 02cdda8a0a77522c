/*
 * Fetches the signed-in user's monetization figures and shows them in five text views.
 * onCreateView inflates the layout and looks up the views. Every onResume shows a progress dialog
 * and issues a GET carrying the stored JWT, tagged with service code 96, with this fragment as
 * listener. onTaskCompleted handles only that code: it digs out data.analytic, turns it into an
 * Analytics model via parseData, passes it to updateLayout, and removes the dialog whether or not
 * parsing succeeded.
 */
package com.app.earneo.ui.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Analytics;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsFragment extends Fragment implements AsyncTaskCompleteListener {

    View view;
    TextView totalVideos, totalViews, totalComments, totalLikes, totalEarnings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_analytics, container, false);
        initializeViews();
        return view;
    }

    @Override
    public void onResume() {
        // Requesting on each resume, rather than once in onCreateView, refreshes the totals
        // whenever the user comes back to this screen.
        getAnalytics();
        super.onResume();
    }


    private void initializeViews() {
        totalVideos = view.findViewById(R.id.tv_total_videos);
        totalViews = view.findViewById(R.id.tv_total_views);
        totalComments = view.findViewById(R.id.tv_total_comments);
        totalLikes = view.findViewById(R.id.tv_total_likes);
        totalEarnings = view.findViewById(R.id.tv_total_earnings);
    }

    private void getAnalytics() {
        Util.showDialog(requireContext(), false);
        HashMap<String, String> params = new HashMap<>();
        params.put("url", "https://api.videoapp.example/userApi/monetization");
        params.put("token", PrefHelper.getInstance().getJwtToken());
        // onTaskCompleted checks for code 96 to recognize this reply, so the two values must stay
        // equal.
        new HttpRequester(requireActivity(), Util.GET, params, 96, this);
    }


    private void updateLayout(Analytics analytics) {
        totalVideos.setText(String.valueOf(analytics.getTotalVideos()));
        totalViews.setText(String.valueOf(analytics.getTotalViews()));
        totalComments.setText(String.valueOf(analytics.getComments()));
        totalLikes.setText(String.valueOf(analytics.getLikes()));
        // Earnings show the coin amount with a fixed suffix, so a coinsAmount of 250 displays as
        // "250 RNO".
        totalEarnings.setText(analytics.getCoinsAmount() + " RNO");
    }


    /**
     * optInt yields 0 for any missing or non-numeric key, so an incomplete reply shows zeros
     * instead of failing.
     */
    private void parseData(JSONObject jsonObject) {
        int totalVideos = jsonObject.optInt("totalVideos");
        int totalViews = jsonObject.optInt("totalViews");
        int likes = jsonObject.optInt("likes");
        int dislikes = jsonObject.optInt("dislikes");
        int comments = jsonObject.optInt("comments");
        int coinsAmount = jsonObject.optInt("coinsAmount");
        int moneyAmount = jsonObject.optInt("moneyAmount");
        Analytics analytics = new Analytics();
        analytics.setTotalVideos(totalVideos);
        analytics.setTotalViews(totalViews);
        analytics.setLikes(likes);
        analytics.setDislikes(dislikes);
        analytics.setComments(comments);
        analytics.setCoinsAmount(coinsAmount);
        analytics.setMoneyAmount(moneyAmount);
        updateLayout(analytics);
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        if (serviceCode == 96) {
            try {
                // When "data" is absent, the chained optJSONObject call is made on null and
                // throws; the catch below absorbs it, and the dialog is still removed afterwards.
                JSONObject jsonObject = new JSONObject(response).optJSONObject("data").optJSONObject("analytic");
                if (jsonObject != null) {
                    parseData(jsonObject);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Util.removeDialog();
        }
    }
}
