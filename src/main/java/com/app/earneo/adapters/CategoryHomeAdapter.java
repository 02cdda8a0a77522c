/*
 * Shows each Category's name as a tappable label and passes the tapped category to the CallBack
 * registered through setOnClickedListener. The adapter keeps no selection or other state of its
 * own. It reads the list only by position and size, and the list is held by reference, so later
 * changes by the caller appear after a notify.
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
import com.app.earneo.models.Category;

import java.util.List;

public class CategoryHomeAdapter extends RecyclerView.Adapter<CategoryHomeAdapter.ViewHolder> {

    LayoutInflater inflater;
    List<Category> data;
    /**
     * Set only through setOnClickedListener. Every tap on any row goes to this one callback.
     */
    private CallBack mCallBack;

    public CategoryHomeAdapter(Activity activity, List<Category> data) {
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_item_home_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Category category = data.get(position);

        holder.categoryName.setText(category.getCategory_name());
        // The listener sits on the text view alone, so only taps on the label fire it. It captures
        // this bind's category, so a recycled holder reports its current item.
        holder.categoryName.setOnClickListener(v -> {
            mCallBack.onItemClick(category);
        });
    }

    /**
     * Registering again replaces the earlier callback; only the latest one receives taps.
     */
    public void setOnClickedListener(CallBack callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface CallBack {
        void onItemClick(Category category);
    }

    /**
     * Holds the single title view, looked up once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_title);
        }
    }
}
