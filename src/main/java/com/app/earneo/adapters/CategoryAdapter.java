/*
 * Binds a list of Category items to rows that show each name with matching background art and
 * icon, plus a checkmark for selected items. The adapter works in one of two modes fixed at
 * construction. In search mode, a tap passes the category to the ItemCallback registered through
 * setOnClickedListener. Otherwise, a tap flips that category's selected flag and redraws the rows.
 * The list is held by reference, so flag changes land in the caller's own Category objects and
 * getCategoryList hands back that same list.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    LayoutInflater inflater;
    /**
     * Selection state lives in these Category objects, not in the adapter, so toggling a row
     * changes the object in place.
     */
    List<Category> data;
    Activity activity;
    /**
     * Chooses what a row tap does. No setter exists, so the mode stays fixed for the adapter's
     * lifetime.
     */
    boolean search;
    /**
     * Consulted only in search mode and filled in by setOnClickedListener.
     */
    ItemCallback itemCallback;

    public CategoryAdapter(Activity activity, List<Category> data, boolean search) {
        this.data = data;
        this.activity = activity;
        this.search = search;
        // Taking the inflater from the activity makes rows inflate with that activity's theme.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false keeps the layout params from the XML.
        // RecyclerView attaches the view itself later.
        View view = inflater.inflate(R.layout.list_item_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Category category = data.get(position);
        holder.categoryName.setText(category.getCategory_name());
        // Both branches set visibility because holders are reused. A checkmark left visible from
        // an earlier selected row would otherwise appear on an unselected one.
        if (category.isSelected()) {
            holder.selectedImage.setVisibility(View.VISIBLE);
        } else {
            holder.selectedImage.setVisibility(View.GONE);
        }

        // Names are matched case-insensitively but otherwise exactly, so any extra or missing
        // space or wording gets no artwork. A name matching none of these branches clears the
        // image and drawable a recycled holder showed before.
        if (category.getCategory_name().equalsIgnoreCase("Music")) {
            holder.categoryImage.setImageResource(R.drawable.category_music_bg);
            // The icon goes in the left slot of the title. The zeros mean no drawable on the top,
            // right or bottom.
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_music, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Food")) {
            holder.categoryImage.setImageResource(R.drawable.category_food_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_food, 0, 0, 0);

        } else if (category.getCategory_name().equalsIgnoreCase("How to and DIY")) {
            holder.categoryImage.setImageResource(R.drawable.category_how_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_how, 0, 0, 0);

        } else if (category.getCategory_name().equalsIgnoreCase("Shows ")) {
            holder.categoryImage.setImageResource(R.drawable.category_show_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_show, 0, 0, 0);

        } else if (category.getCategory_name().equalsIgnoreCase("Crypto ")) {
            holder.categoryImage.setImageResource(R.drawable.category_crypto_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_crypto, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Travel")) {
            holder.categoryImage.setImageResource(R.drawable.category_travel_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_travle, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Sports")) {
            holder.categoryImage.setImageResource(R.drawable.category_sports_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_sports, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Science & Technology")) {
            holder.categoryImage.setImageResource(R.drawable.category_science_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_science, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Pets & Animals")) {
            holder.categoryImage.setImageResource(R.drawable.category_pet_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_pet, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("People & Blogs")) {
            holder.categoryImage.setImageResource(R.drawable.category_blog_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_blog, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Nonprofit & Activism")) {
            holder.categoryImage.setImageResource(R.drawable.category_nonprofit_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_nonprofit, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("News and Politics")) {
            holder.categoryImage.setImageResource(R.drawable.category_news_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_news, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Gaming")) {
            holder.categoryImage.setImageResource(R.drawable.category_game_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_game, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Film")) {
            holder.categoryImage.setImageResource(R.drawable.category_film_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_film, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Entertainment")) {
            holder.categoryImage.setImageResource(R.drawable.category_enter_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_enter, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Education")) {
            holder.categoryImage.setImageResource(R.drawable.category_education_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_education, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Comedy")) {
            holder.categoryImage.setImageResource(R.drawable.category_comedy_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_comedy, 0, 0, 0);
        } else if (category.getCategory_name().equalsIgnoreCase("Cars & Vehicles")) {
            holder.categoryImage.setImageResource(R.drawable.category_car_bg);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.category_car, 0, 0, 0);
        } else {
            holder.categoryImage.setImageDrawable(null);
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // A new listener is attached on every bind and captures the category for this bind, so a
        // reused holder never acts on the item it showed before.
        holder.categoryLayout.setOnClickListener(v -> {
            if (search) {
                // In search mode the tap hands the item on and leaves its selected flag untouched.
                itemCallback.onCategoryClick(data.get(position));
            } else {
                if (category.isSelected()) {
                    category.setSelected(false);
                } else {
                    category.setSelected(true);
                }
                // Every visible row is rebound, which redraws the checkmark through the visibility
                // branch above. For example, tapping an unselected row sets its flag to true, and
                // the rebind then shows its checkmark.
                notifyDataSetChanged();
            }
        });
    }

    public void setOnClickedListener(ItemCallback callBack) {
        this.itemCallback = callBack;
    }

    /**
     * Returns the live list, so the current selection can be read from it. After two unselected
     * rows are tapped, filtering this list on isSelected yields exactly those two.
     */
    public List<Category> getCategoryList() {
        return data;
    }

    @Override
    public int getItemCount() {
        // The count follows the list's current size. If the caller changes the list, the adapter
        // must be notified before rows reflect it.
        return data.size();
    }

    public interface ItemCallback {
        void onCategoryClick(Category category);
    }

    /**
     * Looks up the child views once per inflated row, and binding reuses them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView categoryImage, selectedImage;
        TextView categoryName;
        RelativeLayout categoryLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryImage = itemView.findViewById(R.id.category_image);
            selectedImage = itemView.findViewById(R.id.selected);
            categoryName = itemView.findViewById(R.id.category_title);
            categoryLayout = itemView.findViewById(R.id.category_layout);
        }
    }
}
