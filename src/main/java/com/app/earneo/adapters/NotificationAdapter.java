/*
 * Lists bell notifications from a list supplied by the activity, showing each message with its
 * picture and a marker view when the status is "1". Tapping a row first sends an update request to
 * the server and then opens either the channel screen, for the NEW_SUBSCRIBER type, or the video
 * screen for any other type. The request result returns through onTaskCompleted under code 81,
 * where the body is only parsed as JSON and any parse error is printed.
 */
package com.app.earneo.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.models.NotificationModel;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.activities.NotificationsActivity;
import com.app.earneo.ui.activities.VideoActivity;
import com.app.earneo.ui.fragments.channel.ChannelView;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> implements AsyncTaskCompleteListener {

    ArrayList<NotificationModel> notificationList;
    Context context;
    LayoutInflater layoutInflater;

    /**
     * The list is kept by reference. The context must be an Activity because unReadNotifications
     * casts it to Activity for its offline snackbar.
     */
    public NotificationAdapter(NotificationsActivity notificationActivity, ArrayList<NotificationModel> notificationList) {
        this.context = notificationActivity;
        this.notificationList = notificationList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_notification, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.ViewHolder holder, int position) {
        NotificationModel notificationModel = notificationList.get(position);
        holder.title.setText(notificationModel.getMessage());
        // The date view is hidden on every row.
        holder.date.setVisibility(View.GONE);
        Glide.with(context).load(notificationModel.getPicture())
                .placeholder(R.color.colorAccent)
                .centerCrop()
                .into(holder.notificationImage);

        // The status is compared ignoring case; the marker shows only for "1" and is hidden
        // otherwise, which also resets recycled holders.
        if (notificationModel.getNotification_status().equalsIgnoreCase("1")) {
            holder.view.setVisibility(View.VISIBLE);
        } else {
            holder.view.setVisibility(View.GONE);
        }

        holder.notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is fired before navigating, and the new screen opens whether or not
                // the request succeeds or the device is online.
                unReadNotifications();

                // Any type other than NEW_SUBSCRIBER is treated as a video notification and opens
                // VideoActivity with its video_tape_id.
                if (notificationModel.getType().equalsIgnoreCase("NEW_SUBSCRIBER")) {
                    Intent intent=new Intent(context,ChannelView.class);
                    intent.putExtra("channel_id",notificationModel.getChannel_id());
                    context.startActivity(intent);
                }
                else {
                    Intent intent=new Intent(context,VideoActivity.class);
                    intent.putExtra("video_tape_id",notificationModel.getVideo_tape_id());
                    context.startActivity(intent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Holds the views of one notification row, looked up once when the holder is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView date;
        View view;
        RelativeLayout notificationLayout;
        ImageView notificationImage;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            view = itemView.findViewById(R.id.view);
            notificationLayout = itemView.findViewById(R.id.notificationLayout);
            notificationImage = itemView.findViewById(R.id.notificationImage);

        }
    }

    /**
     * When offline, no request is sent and a "no internet" snackbar is shown instead. When online,
     * it posts the user id and token from PrefHelper and the reply arrives under code 81.
     */
    public void unReadNotifications() {
        if (Util.isConnected(context)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", "https://api.videohub.example/userApi/bell_notifications/update");
            params.put("id", PrefHelper.getInstance().getID());
            params.put("token", PrefHelper.getInstance().getToken());

            new HttpRequester(context, Util.POST, params, 81, this);
        } else {
            Util.showSnackbar((Activity) context, context.getResources().getString(R.string.nointernet));
        }
    }

    /**
     * The parsed object is discarded, so a non-JSON reply only prints a stack trace and nothing
     * changes on screen.
     */
    @Override
    public void onTaskCompleted(String response, int requestCode) {
        if (requestCode == 81) {
            try {
                new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
