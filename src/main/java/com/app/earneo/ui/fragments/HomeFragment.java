/*
 * Hosts the home screen's four tabs in a ViewPager and lets the user bring a chosen category into
 * view. onViewCreated registers the fragment as MainActivity's category callback and builds the
 * pager through updateTab. A category pick arrives in onCategoryClick, which reorders the shared
 * static categoryList and rebuilds the pager on tab 3. The inner adapter maps each tab position
 * either to a fixed feed name or to a categoryList entry, with one more fixed tab for a logged-in
 * user. It then turns that name into a TrendingFragment or a HomeFragmentPager.
 */
package com.app.earneo.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.earneo.R;
import com.app.earneo.models.Category;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.utils.PrefHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.Collections;
import java.util.List;

public class HomeFragment extends Fragment implements MainActivity.CategoryCallback {

    ViewPager viewPager;
    TabLayout tabLayout;
    MainActivity parent;
    /**
     * Read once when the class loads and shared by every instance. categoryListUpdate reorders it
     * in place, and both adapter methods index into it, so it must hold at least one entry when
     * logged in and at least two when logged out.
     */
    public static List<Category> categoryList = PrefHelper.getInstance().getCategoriesList();


    /**
     * Returns a fragment with an empty argument Bundle; this fragment never reads its arguments.
     */
    public static HomeFragment newInstance() {

        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);
        tabLayout = view.findViewById(R.id.tab_layout);
        viewPager = view.findViewById(R.id.pager);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is MainActivity. Registering as its categoryCallback is what routes
        // category picks from the activity into onCategoryClick.
        parent = (MainActivity) getActivity();
        parent.categoryCallback = this;
        updateTab(0);
        ImageView iv_dropdown = view.findViewById(R.id.dropdown_menu);
        // The dropdown icon only hands off to the activity's categoryAdapter; a pick reaches this
        // fragment only through the callback set above.
        iv_dropdown.setOnClickListener(v -> {
            Log.i("dropDown", "--->");
            parent.categoryAdapter();
        });
    }

    /**
     * Builds a fresh adapter on the child fragment manager on every call, so all page fragments
     * are created anew from the current categoryList order. setupWithViewPager then rebuilds the
     * tabs from getPageTitle.
     */
    void updateTab(int pos){
        DashboardPagerAdapter pagerAdapter = new DashboardPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(pos);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onCategoryClick(Category category) {
        categoryListUpdate(category);
    }

    // Moves the chosen category into the first category tab and shows it
    private void categoryListUpdate(Category category) {
        // Matches ids ignoring case and swaps the match into index 0 when logged in or index 1
        // when logged out, which is the index tab 3 reads in each mode. For example, logged out
        // with the pick at index 4, indices 1 and 4 trade places and tab 3 shows it. If no id
        // matches, the order is unchanged and tab 3 is still shown.
        for (int i = 0; i < categoryList.size(); i++) {
            if(category.getCategory_id().equalsIgnoreCase(categoryList.get(i).getCategory_id())){
                if (PrefHelper.getInstance().getLoggedInUser()) {
                    Collections.swap(categoryList, 0, i);
                } else {
                    Collections.swap(categoryList, 1, i);
                }
                break;
            }
        }
        updateTab(3);
    }

    public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        public DashboardPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed; other retained pages are held at most at started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            String category;
            if (PrefHelper.getInstance().getLoggedInUser()) {
                if (i == 0) {
                    category = "Recommended";
                } else {
                    if (i == 1) {
                        category = "Recent";
                    } else if (i == 2) {
                        category = "Trending";
                    } else {
                        category = categoryList.get(i - 3).getCategory_id();
                    }
                }
            } else {
                if (i == 0) {
                    category = "Recent";
                } else if (i == 1) {
                    category = "Trending";
                } else {
                    category = categoryList.get(i - 2).getCategory_id();
                }
            }
            if (category.equalsIgnoreCase("Trending")) {
                // Resets the static selection before each new TrendingFragment is created.
                TrendingFragment.selectedItem = 0;
                return new TrendingFragment();
            } else {
                return HomeFragmentPager.newInstance(category);
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            if (PrefHelper.getInstance().getLoggedInUser()) {
                if (position == 0) {
                    return "Recommended";
                }
                if (position == 1) {
                    return "Recent";
                } else {
                    if (position == 2) {
                        return "Trending";
                    } else {
                        return categoryList.get(position - 3).getCategory_name();
                    }
                }
            } else {
                if (position == 0) {
                    return "Recent";
                }
                if (position == 1) {
                    return "Trending";
                } else {
                    return categoryList.get(position - 2).getCategory_name();
                }
            }
        }

        @Override
        public int getCount() {
            // Fixed at four pages, so a logged-in user sees one category tab and a logged-out user
            // sees two.
            return 4;
        }
    }

}
