/*
 * Shows a history of RNO point entries, one row each with its date, time, points and a status
 * word. The points text is rebuilt from a parsed double, and the status depends only on whether
 * the entry is confirmed.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.RnoHistory;

import java.util.ArrayList;

public class RnoHistoryAdapter extends RecyclerView.Adapter<RnoHistoryAdapter.ViewHolder> {

    /**
     * The empty initial list is always replaced by the constructor argument.
     */
    ArrayList<RnoHistory> data = new ArrayList<>();
    LayoutInflater inflater;

    public RnoHistoryAdapter(Activity activity, ArrayList<RnoHistory> data) {
        this.data = data;
        inflater = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public RnoHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_rno, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RnoHistoryAdapter.ViewHolder holder, int position) {
        RnoHistory history = data.get(position);
        holder.date.setText(history.getDate());
        holder.time.setText(history.getTime());
        // Parsing normalizes the text, so "5" shows as "5.0" with RNO on a second line. A
        // non-numeric value throws NumberFormatException during binding.
        holder.points.setText(Double.parseDouble(history.getRnoPoints()) + "\nRNO");
        // Confirmed entries read Viewed and all others read Waiting.
        if (history.isConfirmed())
            holder.finished.setText("Viewed");
        else
            holder.finished.setText("Waiting");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView date, time, points, finished;

        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            time = itemView.findViewById(R.id.time);
            points = itemView.findViewById(R.id.rno_points);
            finished = itemView.findViewById(R.id.finished);
        }
    }
}
