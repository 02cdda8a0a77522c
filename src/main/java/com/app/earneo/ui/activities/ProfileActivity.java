/*
 * Shows the user's profile as four tabs (Profile, Referral, Creator monetization and Analytics)
 * and refreshes the cached account details behind them. On create it starts a GET for the user's
 * details and builds the tabs at once. When the response succeeds, each field is written to
 * PrefHelper and the pager is rebuilt on the same tab, so the fragments are created again. Certain
 * error codes instead send the user to sign-in with the task cleared.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.R;
import com.app.earneo.interfaces.AsyncTaskCompleteListener;
import com.app.earneo.networking.HttpRequester;
import com.app.earneo.ui.fragments.profile.AnalyticsFragment;
import com.app.earneo.ui.fragments.profile.MonetizationFragment;
import com.app.earneo.ui.fragments.profile.ProfileFragment;
import com.app.earneo.ui.fragments.profile.ReferralFragment;
import com.app.earneo.utils.PrefHelper;
import com.app.earneo.utils.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements AsyncTaskCompleteListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        viewPager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tab_layout);
        getProfileDetails();
        // The adapter is built without waiting for the details request, so the tabs first read the
        // cached values; they are rebuilt once the details are stored.
        updateTab(0);
    }

    /**
     * Builds a new adapter on every call, so every tab fragment is created afresh. setCurrentItem
     * keeps the chosen tab, and setupWithViewPager links the tab strip to the new adapter and its
     * titles.
     */
    void updateTab(int currentTab) {
        ProfilePagerAdapter profilePagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(profilePagerAdapter);
        viewPager.setCurrentItem(currentTab);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void getProfileDetails() {
        HashMap<String, String> params = new HashMap<>();
        // The id and token travel in the query string of a GET, and task code 5 routes the reply
        // to onTaskCompleted.
        params.put("url", "https://api.videoapp.example/userApi/userDetails" + "?id=" + PrefHelper.getInstance().getID() + "&token=" + PrefHelper.getInstance().getToken());
        new HttpRequester(ProfileActivity.this, Util.GET, params, 5, this);
    }


    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onTaskCompleted(String response, int taskCode) {
        switch (taskCode) {
            case 5:
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Comparing optString with the text true accepts both a JSON boolean true and
                    // the string true.
                    if (jsonObject.optString("success").equals("true")) {
                        PrefHelper.getInstance().setName(jsonObject.optString("name"));
                        PrefHelper.getInstance().setEmail(jsonObject.optString("email"));
                        PrefHelper.getInstance().setPicture(jsonObject.optString("picture"));
                        PrefHelper.getInstance().setAge(jsonObject.optString("age"));
                        PrefHelper.getInstance().setChatPicture(jsonObject.optString("chat_picture"));
                        PrefHelper.getInstance().setMobile(jsonObject.optString("mobile"));
                        PrefHelper.getInstance().setDob(jsonObject.optString("dob"));
                        // user_type is read as an int and stored as the user status, becoming 0
                        // when missing or not numeric.
                        PrefHelper.getInstance().setUserStatus(jsonObject.optInt("user_type"));
                        PrefHelper.getInstance().setUserAbout(jsonObject.optString("description"));
                        PrefHelper.getInstance().putWalletAddress(jsonObject.optString("wallet_address"));
                        // Rebuilding on viewPager.getCurrentItem() keeps the user on the tab they
                        // had open.
                        updateTab(viewPager.getCurrentItem());
                    } else if (jsonObject.optInt("error_code") == 103 || (jsonObject.optInt("error_code") == 104) || (jsonObject.optInt("error_code") == 9001)) {
                        Intent intent = new Intent(this, SignInActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                        // sign-in cannot return to this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * The state adapter can destroy tab fragments that are off screen and create them again later
     * through getItem.
     */
    public class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            // Only the visible tab is resumed.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                return new ProfileFragment();
            } else if (position == 1) {
                return new ReferralFragment();
            } else if (position == 2) {
                return new MonetizationFragment();
            } else if (position == 3) {
                return new AnalyticsFragment();
            }
            // Not reached for positions 0 to 3, and getCount limits the pager to those.
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "Profile";
            } else if (position == 1) {
                return "Referral";
            } else if (position == 2) {
                return "Creator monetization";
            } else if (position == 3) {
                return "Analytics";
            }
            return null;
        }
    }


}
