/*
 * Shows the signed-in user's picture and details, read from the PrefHelper singleton, and lets the
 * user edit the about text. onCreateView inflates the layout, binds the views and then fills them.
 * Tapping the about field starts AddDescription with the current text. onActivityResult writes the
 * returned text back to PrefHelper and then redisplays it from there, so the stored value and the
 * view stay in step.
 */
package com.app.earneo.ui.fragments.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.earneo.R;
import com.app.earneo.ui.activities.AddDescription;
import com.app.earneo.utils.PrefHelper;
import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * Profile tab of ProfileActivity: shows the user's details that ProfileActivity stored in
 * PrefHelper. Tapping the about text opens AddDescription, and the edited text is kept with
 * setUserAbout.
 */
public class ProfileFragment extends Fragment {

    /**
     * Request code that links the AddDescription launch to its result; onActivityResult ignores
     * any other code.
     */
    private static final int ADD_DESCRIPTION = 1003;

    View view;
    private CircularImageView userImage;
    TextView userName, email, mobile, dob, about, walletAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Binding must come before updateUI, which writes into these fields.
        initializeViews();
        updateUI();
        return view;
    }

    private void initializeViews() {
        userImage = view.findViewById(R.id.userImage);
        userName = view.findViewById(R.id.tv_name);
        email = view.findViewById(R.id.tv_email);
        mobile = view.findViewById(R.id.tv_mobile);
        dob = view.findViewById(R.id.tv_dob);
        about = view.findViewById(R.id.tv_about);
        walletAddress = view.findViewById(R.id.tv_wallet_address);

        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddDescription.class);
                intent.putExtra("description", PrefHelper.getInstance().getUserAbout());
                // Started from the fragment rather than its activity, so the result is delivered
                // to this fragment's onActivityResult.
                startActivityForResult(intent, ADD_DESCRIPTION);
            }
        });
    }

    private void updateUI() {
        // Glide loads the stored picture asynchronously and crops it to fill the view; if the load
        // fails, it shows the round user drawable instead.
        Glide.with(this)
                .load(PrefHelper.getInstance().getPicture())
                .centerCrop()
                .error(R.drawable.ic_user_round)
                .into(userImage);
        userName.setText(PrefHelper.getInstance().getName());
        email.setText(PrefHelper.getInstance().getEmail());
        mobile.setText(PrefHelper.getInstance().getMobile());
        dob.setText(PrefHelper.getInstance().getDob());
        about.setText(PrefHelper.getInstance().getUserAbout());
        walletAddress.setText(PrefHelper.getInstance().getWalletAddress());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit, or a result without data, leaves the stored text and the view
        // unchanged.
        if (requestCode == ADD_DESCRIPTION && resultCode == Activity.RESULT_OK && data != null) {
            PrefHelper.getInstance().setUserAbout(data.getStringExtra("description"));
            about.setText(PrefHelper.getInstance().getUserAbout());
        }
    }
}
