/*
 * Lists a user's referral history, one row per entry, showing the referred email, the referral
 * date reformatted through Util.parseDateFormat and the total earnings labelled RNO. Rows are
 * bound straight from the list given to the constructor, which is kept by reference, so the caller
 * must notify the adapter after changing it.
 */
package com.app.earneo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.ReferralHistory;
import com.app.earneo.utils.Util;

import java.util.ArrayList;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.ReferralViewHolder> {

    private ArrayList<ReferralHistory> referralHistory;

    public ReferralAdapter(ArrayList<ReferralHistory> referralHistory) {
        this.referralHistory = referralHistory;
    }

    @NonNull
    @Override
    public ReferralViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.referral_list, parent, false);
        return new ReferralViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReferralViewHolder holder, int position) {
        holder.email.setText(referralHistory.get(position).getEmail());
        holder.date.setText(Util.parseDateFormat(referralHistory.get(position).getReferredAt()));
        // The earnings value is concatenated with " RNO", so an amount of 12.5 shows as "12.5
        // RNO".
        holder.reward.setText(referralHistory.get(position).getTotalEarnings() + " RNO");
    }

    @Override
    public int getItemCount() {
        return referralHistory.size();
    }

    /**
     * The class is static, so a holder keeps no reference to its adapter.
     */
    public static class ReferralViewHolder extends RecyclerView.ViewHolder {
            TextView email;
            TextView date;
            TextView reward;

        public ReferralViewHolder(@NonNull View itemView) {
            super(itemView);

            email = itemView.findViewById(R.id.tv_email);
            date = itemView.findViewById(R.id.tv_date);
            reward = itemView.findViewById(R.id.tv_reward);

        }
    }

}
