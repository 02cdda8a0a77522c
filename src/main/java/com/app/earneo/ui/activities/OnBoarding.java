/*
 * Runs a three-page intro: a ViewPager of IntroFragment pages with a dot indicator, and one button
 * whose label also serves as state. Page changes set the label to Next or Start. The click handler
 * reads that label back to decide whether to advance a page or open MainActivity, while the skip
 * handler opens MainActivity at once.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.R;
import com.app.earneo.ui.fragments.IntroFragment;

import me.relex.circleindicator.CircleIndicator;

public class OnBoarding extends BaseActivity {


    TextView nextText;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        viewPager = findViewById(R.id.pager);
        nextText = findViewById(R.id.next_text);

        viewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        CircleIndicator circleIndicator = findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 and 1 read Next and the last page, position 2, reads Start;
                // onNextClick compares against the literal Start, so both strings must change
                // together.
                if (position == 0) {
                    nextText.setText("Next");
                } else if (position == 1) {
                    nextText.setText("Next");
                } else if (position == 2) {
                    nextText.setText("Start");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * From page 0 a tap moves to page 1; only after page 2 has set the label to Start does a tap
     * launch MainActivity.
     */
    public void onNextClick(View view) {
        if (nextText.getText().toString().equalsIgnoreCase("Start")) {
            startActivity(new Intent(OnBoarding.this, MainActivity.class));
            // finish() takes the intro off the back stack, so Back from MainActivity does not come
            // back here.
            finish();
        } else
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    public void onSkipClick(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private final class IntroPagerAdapter extends FragmentPagerAdapter {
        public IntroPagerAdapter(FragmentManager supportFragmentManager) {
            // Only the page on screen reaches the resumed state.
            super(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return IntroFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Must match the positions handled in onPageSelected; a page past position 2 matches
            // no branch there and keeps whatever label was set before it.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
