/*
 * Shows channels in three swipeable tabs (subscribed, own, all) by wiring a ViewPager to a
 * TabLayout through a fragment-state adapter. The tab labels come from the adapter's page titles,
 * so getItem, getPageTitle and getCount must agree on positions.
 */
package com.app.earneo.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.R;
import com.app.earneo.ui.fragments.AllChannelFragment;
import com.app.earneo.ui.fragments.ChannelFragment;
import com.google.android.material.tabs.TabLayout;

public class ChannelActivity extends BaseActivity{

    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_2);

        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);

        // With three pages, a limit of 2 keeps every page's fragment in place from any position,
        // so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(2);

        ChannelActivityPagerAdapter adapter = new ChannelActivityPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Takes a View so it can serve as a click handler; it acts like the system back button.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    public class ChannelActivityPagerAdapter extends FragmentStatePagerAdapter{

        public ChannelActivityPagerAdapter(@NonNull FragmentManager fm) {
            // Only the visible page's fragment is moved to resumed; the kept neighbours stay
            // merely started.
            super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Any position from 2 upward yields the all-channels fragment; getCount keeps
            // positions within 0 to 2.
            if (position == 0) {
                return ChannelFragment.newInstance(2);
            } else if (position == 1) {
                return ChannelFragment.newInstance(1);
            } else {
                return AllChannelFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "Subscribed Channels";
            } else if (position == 1) {
                return "My Channels";
            } else {
                return "All Channels";
            }
        }
    }


}
