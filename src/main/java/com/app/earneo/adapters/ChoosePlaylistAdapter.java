/*
 * Lists playlists as checkboxes inside ChoosePlaylistBottomSheet and tracks which ones are ticked.
 * The ticked ids live in the static playlistIds, which each new adapter clears and any other code
 * can read. Binding a row whose model is selected adds its id, and a tap adds or removes the id
 * and writes 1 or 0 back to the model. playlistId keeps the id of the last row that was ticked or
 * bound as selected.
 */
package com.app.earneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.models.PlaylistModel;
import com.app.earneo.ui.fragments.BottomSheetFragments.ChoosePlaylistBottomSheet;

import java.util.ArrayList;
import java.util.Objects;

public class ChoosePlaylistAdapter extends RecyclerView.Adapter<ChoosePlaylistAdapter.ViewHolder> {
    ChoosePlaylistBottomSheet bottomSheet;
    private ArrayList<PlaylistModel> playlistModels;
    private ViewHolder choosePlaylistHolder;
    private LayoutInflater layoutInflater;
    private boolean firstClick = true;
    public static String playlistId;
    /**
     * Static, so the ticked ids outlive the adapter and can be read after the sheet closes.
     */
    public static ArrayList<String> playlistIds = new ArrayList<>();

    public ChoosePlaylistAdapter(ChoosePlaylistBottomSheet bottomSheet, ArrayList<PlaylistModel> playlistModels) {
        this.bottomSheet = bottomSheet;
        this.playlistModels = playlistModels;
        // Cleared here so a newly opened sheet starts from only the rows bound as selected.
        playlistIds.clear();
        // requireNonNull throws when the sheet is not attached to an activity.
        layoutInflater = (LayoutInflater) Objects.requireNonNull(bottomSheet.getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        CheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.layout_lists, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.checkBox.setText(playlistModels.get(position).getName());
        if (playlistModels.get(position).getIsSelected().equalsIgnoreCase("1")) {
            viewHolder.checkBox.setChecked(true);
            playlistId = playlistModels.get(position).getPlaylistId();
            // The contains check stops a rebound row from adding its id a second time.
            if (!playlistIds.contains(playlistId)) playlistIds.add(playlistId);
        }  else {
            viewHolder.checkBox.setChecked(false);
        }
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick is kept on the row's model too, so a rebind shows it as the user left it.
                playlistModels.get(position).setIsSelected(viewHolder.checkBox.isChecked() ? "1" : "0");
                if (viewHolder.checkBox.isChecked()) {
                    playlistId = playlistModels.get(position).getPlaylistId();
                    playlistIds.add(playlistId);
                } else {
                    // Removes the first matching id from the list.
                    playlistIds.remove(playlistModels.get(position).getPlaylistId());

                }

            }
        });
    }

    private void filterChoice(final ViewHolder viewHolder) {
        if (choosePlaylistHolder != viewHolder) {
            choosePlaylistHolder.checkBox.setChecked(false);
        }
        viewHolder.checkBox.setChecked(true);
        choosePlaylistHolder = viewHolder;
    }

    @Override
    public int getItemCount() {
        return playlistModels.size();
    }

}
