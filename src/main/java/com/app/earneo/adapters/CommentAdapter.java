/*
 * Shows a list of comments, each with the commenter's channel name, text, a read-only star rating
 * and a round channel picture, and lets the user report a comment. Binding wires three listeners
 * per row. The picture and the name open the user's own profile, but only when the comment's
 * channel id matches the logged-in id. The overflow button opens a menu that leads to a reason
 * picker. Submitting a reason calls markAsSpam, which posts the report under service code 46, and
 * onTaskCompleted handles that code by closing the progress dialog and thanking the user on
 * success.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.Comment;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.ProfileActivity;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the request callback so that markAsSpam can pass this adapter to HttpRequester and
 * handle the report reply itself.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> implements AsyncTaskCompleteListener {

    /**
     * Held by reference, not copied, so changes the caller makes to this list show up once it
     * notifies the adapter.
     */
    private List<Comment> comments;
    /**
     * Must be an Activity: the empty-selection path casts it to Activity, and it is also used to
     * start ProfileActivity.
     */
    private Context context;
    LayoutInflater inflater;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_comment, parent, false);
        return new CommentAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Comment comment = comments.get(position);
        // A null entry leaves the recycled row showing whatever it was last bound to, since
        // nothing is reset here.
        if (comment!=null){
            holder.channelName.setText(comment.getChannelName());
            holder.comment.setText(comment.getUserComment());
            // Disabled so the bar only displays the comment's rating and cannot be changed by
            // touch.
            holder.ratingBar.setEnabled(false);
            holder.ratingBar.setRating(comment.getRating());
            Glide.with(context).load(comment.getChannelImage())
                    .centerCrop()
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.ic_user_round)
                    .into(holder.channelImage);
            holder.channelImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channelId = comment.getChannel_id();
                    String userId = PrefHelper.getInstance().getID();
                    // Only the user's own comments lead anywhere; for any other channel the tap
                    // does nothing, and the name listener below makes the same check.
                    if (channelId.equals(userId)) {
                        Intent i = new Intent(context, ProfileActivity.class);
                        context.startActivity(i);
                    }
                }
            });
            holder.channelName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String channelId = comment.getChannel_id();
                    String userId = PrefHelper.getInstance().getID();
                    if (channelId.equals(userId)) {
                        Intent i = new Intent(context, ProfileActivity.class);
                        context.startActivity(i);
                    }
                }
            });
            holder.popup.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_single_video, popup.getMenu());
                // The menu resource is shared with video screens, and its embed-share entry is
                // hidden here because it has no meaning for a comment.
                MenuItem shareEmbed =  popup.getMenu().findItem(R.id.shareembed);
                shareEmbed.setVisible(false);
                // The clicked item is not inspected, so any entry in the menu opens the report
                // dialog.
                popup.setOnMenuItemClickListener(item -> {
                    CharSequence[] items = context.getResources().getStringArray(R.array.comment_report_list);
                    // Starts at -1 so the dialog opens with no reason checked; an AtomicInteger
                    // serves as a mutable holder because lambdas can only capture effectively
                    // final locals. Picking the third reason sets it to 2, and Submit then sends
                    // items[2].
                    final AtomicInteger selectedIndexHolder = new AtomicInteger(-1);
                    new AlertDialog.Builder(context)
                            .setTitle("Report this Comment?")
                            .setSingleChoiceItems(items, selectedIndexHolder.get(), (dialog, which) ->
                                    selectedIndexHolder.set(which))
                            .setNegativeButton("Submit", (dialog, which) -> {
                                // Submit sits on the negative button and Cancel on the positive
                                // one; submitting without a choice only shows a snackbar and sends
                                // nothing.
                                if (selectedIndexHolder.get() >= 0) {
                                    markAsSpam(items[selectedIndexHolder.get()].toString(), comment.getId());
                                } else {
                                    Util.showSnackbar((Activity) context,"you have to select at least one reason.");
                                }
                            })
                            .setPositiveButton("Cancel", (dialog, which) -> {
                                // do nothing
                            })
                            .create()
                            .show();
                    return false;
                });
                popup.show();
            });
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }


    /**
     * Opens a progress dialog, then posts the user's id and token, the comment id as a decimal
     * string and the reason text; code 46 is the one onTaskCompleted waits for before removing
     * that dialog.
     */
    private void markAsSpam(String reason,int id) {
        try {
            Util.showDialog(context, false);
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videos.example/userApi/spam");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());
            params.put("comment_id",id+"");
            params.put("reason", reason);
            new HttpRequester(context, Util.POST, params, 46, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskCompleted(String response, int serviceCode) {
        // Any other code is ignored, because this adapter only sends requests under code 46.
        if (serviceCode == 46) {
            try {
                // The dialog is removed before parsing so it closes even when the reply is not
                // valid JSON; if success is anything but the string true, nothing more is shown.
                Util.removeDialog();
                Log.i("response", "" + response);
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optString("success").equals("true")) {
                    new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppTheme_Dialog)
                            .setMessage("Thank you for the report. The comment will not appear the next time you restart the app.")
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> dialog.cancel())
                            .create()
                            .show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binding only has to set data on them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CircularImageView channelImage;

        public TextView channelName;

        public TextView comment;

        public MaterialRatingBar ratingBar;

        public ImageButton popup;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            channelImage = itemView.findViewById(R.id.channelImage);
            channelName = itemView.findViewById(R.id.channelName);
            comment = itemView.findViewById(R.id.comment);
            ratingBar = itemView.findViewById(R.id.rating);
            popup = itemView.findViewById(R.id.popup);

        }
    }
}
