/*
 * Shows the signed-in home screen. A bottom bar switches among four tab fragments that share one
 * container, and a navigation drawer starts the account screens or logs out. onCreate reads the
 * sign-in flag from PrefHelper to pick which drawer group to show, fills the drawer header from
 * stored preferences and then shows the bar's selected tab. The category picker dialog and
 * changeCategory both pass the chosen category to whatever is stored in categoryCallback, and skip
 * that step while it is null. getValues writes level and experience into header views that
 * onCreate looks up, so it depends on onCreate having run first.
 */
package com.app.earneo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.earneo.R;
import com.app.earneo.adapters.CategoryHomeAdapter;
import com.app.earneo.interfaces.UserExperienceCallback;
import com.app.earneo.models.Category;
import com.app.earneo.models.UserExperience;
import com.app.earneo.ui.fragments.FollowingFragment;
import com.app.earneo.ui.fragments.HomeFragment;
import com.app.earneo.ui.fragments.RNOWallet;
import com.app.earneo.ui.fragments.SearchFragment;
import com.app.earneo.utils.PrefHelper;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

/**
 * The screen after sign-in: four tabs (home feeds, following, search, wallet) and a drawer with the
 * account screens, headed by the user's name, picture, level and experience. A signed-out user gets
 * a sign-in entry instead of the account entries.
 */
public class MainActivity extends BaseActivity implements UserExperienceCallback {

    /**
     * Receives a picked category; the activity calls it from the picker dialog and from
     * changeCategory.
     */
    public interface CategoryCallback {
        void onCategoryClick(Category category);
    }

    /**
     * Set by HomeFragment once its view exists; null before that.
     */
    public CategoryCallback categoryCallback;
    /**
     * The bottom-bar item ids. The decimal string of each id is also the tag of that tab's
     * fragment, which is how showTab finds fragments it added earlier.
     */
    private static final int[] TABS = {R.id.tab_home, R.id.tab_following, R.id.tab_search, R.id.tab_wallet};
    DrawerLayout drawerLayout;
    BottomNavigationView bottomNavigation;
    /**
     * Header text views kept as fields so getValues can update them long after onCreate has
     * finished.
     */
    TextView tvLevel, tvExperience;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        findViewById(R.id.open_drawer).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        boolean loggedIn = PrefHelper.getInstance().getLoggedInUser();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Exactly one of the two drawer groups is visible: the account entries when signed in, the
        // guest sign-in entry otherwise.
        navigationView.getMenu().setGroupVisible(R.id.group_account, loggedIn);
        navigationView.getMenu().setGroupVisible(R.id.group_guest, !loggedIn);
        navigationView.setNavigationItemSelectedListener(this::onDrawerItemClick);

        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.header_name)).setText(PrefHelper.getInstance().getName());
        // If the stored picture fails to load, the round user icon is shown in its place.
        Glide.with(this)
                .load(PrefHelper.getInstance().getPicture())
                .error(R.drawable.ic_user_round)
                .centerCrop()
                .into((ImageView) header.findViewById(R.id.header_picture));
        tvLevel = header.findViewById(R.id.header_level);
        tvExperience = header.findViewById(R.id.header_experience);

        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The listener returns showTab's true, which tells the bar to mark the tapped item as
        // selected.
        bottomNavigation.setOnItemSelectedListener(item -> showTab(item.getItemId()));
        // Setting the listener does not fire it, so the bar's initially selected tab is shown here
        // by hand.
        showTab(bottomNavigation.getSelectedItemId());

        initVungle();
        // The header's level and experience arrive through the callback, which must be set before
        // the refresh (it is used without a null check when the answer arrives).
        callback(this);
        if (PrefHelper.getInstance().getLoggedInUser()) {
            refreshJwtToken();
            rewardAdsTimer();
        }
    }

    /**
     * Shows the tab's fragment and hides the others; each tab's fragment is created the first time
     * it is shown and kept afterwards, so HomeFragment stays the category callback.
     */
    private boolean showTab(int tabId) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Hides every tab fragment already added except the target; tabs that were never shown
        // have no fragment and are skipped.
        for (int id : TABS) {
            Fragment fragment = manager.findFragmentByTag(String.valueOf(id));
            if (fragment != null && id != tabId)
                transaction.hide(fragment);
        }
        // On the first visit a new fragment is added, tagged with the tab id; later visits show
        // that same instance again instead of creating another.
        Fragment shown = manager.findFragmentByTag(String.valueOf(tabId));
        if (shown == null)
            transaction.add(R.id.main_container, newTab(tabId), String.valueOf(tabId));
        else
            transaction.show(shown);
        transaction.commit();
        // Returning true lets the bottom bar select the item.
        return true;
    }

    /**
     * Maps a tab id to a new fragment; any id not listed, tab_home included, gets a HomeFragment.
     */
    private Fragment newTab(int tabId) {
        switch (tabId) {
            case R.id.tab_following:
                return new FollowingFragment();
            case R.id.tab_search:
                return new SearchFragment();
            case R.id.tab_wallet:
                return new RNOWallet();
            default:
                return HomeFragment.newInstance();
        }
    }

    private boolean onDrawerItemClick(MenuItem item) {
        // The drawer closes on every tap, including ids that no case handles, which only close it.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_wish_list:
                startActivity(new Intent(this, WishListActivity.class));
                break;
            case R.id.nav_history:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
            case R.id.nav_notifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case R.id.nav_playlists:
                startActivity(new Intent(this, PlayListActivity.class));
                break;
            case R.id.nav_channels:
                startActivity(new Intent(this, ChannelActivity.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.nav_referral:
                startActivity(new Intent(this, ReferralActivity.class));
                break;
            case R.id.nav_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.nav_logout:
                logout();
                break;
            case R.id.nav_sign_in:
                startActivity(new Intent(this, SignInActivity.class));
                break;
        }
        // Returning false leaves the tapped drawer entry unchecked.
        return false;
    }

    /**
     * The category picker of HomeFragment's dropdown arrow: the picked category goes to the
     * category callback.
     */
    public void categoryAdapter() {
        // The list is built in code and becomes the dialog's whole content view.
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Categories come from the list stored in PrefHelper; no request is made here.
        CategoryHomeAdapter adapter = new CategoryHomeAdapter(this, PrefHelper.getInstance().getCategoriesList());
        recyclerView.setAdapter(adapter);

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppTheme_Dialog)
                .setTitle(R.string.main_categories)
                .setView(recyclerView)
                .create();
        // The listener is set after create so the lambda can capture the dialog and dismiss it
        // before passing the category on.
        adapter.setOnClickedListener(category -> {
            dialog.dismiss();
            if (categoryCallback != null)
                categoryCallback.onCategoryClick(category);
        });
        dialog.show();
    }

    /**
     * Opens the Home tab and moves the category into its category tab (search grid and trending
     * shortcuts).
     */
    public void changeCategory(Category category) {
        // Selecting through the bar runs its listener, so showTab brings the Home fragment forward
        // before the callback is called.
        bottomNavigation.setSelectedItemId(R.id.tab_home);
        if (categoryCallback != null)
            categoryCallback.onCategoryClick(category);
    }

    @Override
    public void getValues(UserExperience userExperience) {
        // Fills the header's level line and its experience line, which shows the current
        // experience and the level-up value, using formatted string resources.
        tvLevel.setText(getString(R.string.main_level, userExperience.getLevel()));
        tvExperience.setText(getString(R.string.main_experience, userExperience.getExperience(), userExperience.getLevelUp()));
    }
}
