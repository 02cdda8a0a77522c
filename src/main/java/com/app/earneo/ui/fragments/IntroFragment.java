/*
 * Shows one onboarding page whose heading, detail text and image are picked by the pos argument
 * given to newInstance.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.app.earneo.R;

public class IntroFragment extends Fragment {
    /**
     * Bound in onCreateView and filled in onViewCreated, which the lifecycle runs afterwards.
     */
    TextView heading, detail;
    ImageView icon;

    public static IntroFragment newInstance(int pos) {

        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        heading = view.findViewById(R.id.heading);
        detail = view.findViewById(R.id.detail);
        icon = view.findViewById(R.id.intro_image);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each of positions 0, 1 and 2 pairs its own heading string, detail string and drawable.
        // Any other value leaves the views as the layout inflates them.
        int pos = getArguments().getInt("pos");
        if (pos == 0) {
            heading.setText(getString(R.string.intro_1_heading));
            detail.setText(getString(R.string.intro_1_detail));
            icon.setImageResource(R.drawable.boarding_1);
        } else if (pos == 1) {
            heading.setText(getString(R.string.intro_2_heading));
            detail.setText(getString(R.string.intro_2_detail));
            icon.setImageResource(R.drawable.boarding_2);
        } else if (pos == 2) {
            heading.setText(getString(R.string.intro_3_heading));
            detail.setText(getString(R.string.intro_3_detail));
            icon.setImageResource(R.drawable.boarding_3);
        }
    }
}
