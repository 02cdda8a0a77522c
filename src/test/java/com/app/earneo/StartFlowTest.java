/*
 * Tests the app's start screens: each test optionally signs in through the inherited signIn,
 * builds SplashActivity with Robolectric, and lets AppRunner run the looper until the splash hands
 * over to another activity. The results are then read from the started intents, the OnBoarding
 * views and PrefHelper. The sign-in and any PrefHelper changes must come before splash() is
 * called, because setup() already starts the splash's work.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.earneo.ui.activities.InterestingCategory;
import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.OnBoarding;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.SplashActivity;
import com.app.earneo.utils.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

/** The app's start: Splash (signed out / signed in) and OnBoarding. */
public class StartFlowTest extends BackendTest {

    private static Activity splash() {
        // setup() drives the activity through create, start and resume, so the splash's requests
        // are already under way when this returns.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Every activity the given one asks for within the time. */
    private static List<String> started(Activity activity, long millis) {
        // Collects every intent queued during the whole window, not only the first, so a later
        // start such as SignInActivity after a refused login is also caught.
        List<String> names = new ArrayList<>();
        AppRunner.idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                names.add(next.getComponent().getClassName());
            }
            // The condition never holds, so idleUntil keeps polling and draining the queue until
            // millis run out.
            return false;
        }, millis);
        return names;
    }

    @Test
    public void signedOutSplashStoresCategoriesAndOpensOnBoarding() {
        Activity next = AppRunner.follow(splash(), 10000);

        assertNotNull(next);
        assertEquals(OnBoarding.class, next.getClass());
        // The splash must have saved exactly as many categories in PrefHelper as the backend store
        // holds.
        assertEquals(Backend.store().categories.size(), PrefHelper.getInstance().getCategoriesList().size());
    }

    @Test
    public void signedInSplashRefreshesUserAndOpensMain() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // The name differs from the backend's, so "Demo User" can only appear if the splash
        // fetched the user again.
        PrefHelper.getInstance().setName("Stale Name");

        Activity next = AppRunner.follow(splash(), 10000);

        assertEquals(MainActivity.class, next.getClass());
        // The refreshed name can land after MainActivity is already open, so the check polls for
        // up to 10 seconds.
        assertTrue(AppRunner.idleUntil(() -> PrefHelper.getInstance().getName().equals("Demo User"), 10000));
    }

    @Test
    public void signedInUserWithoutSavedInterestsGoesToInterestingCategory() throws Exception {
        signIn("fresh@earneo.example", "secret123");

        assertTrue(started(splash(), 3000).contains(InterestingCategory.class.getName()));
    }

    @Test
    public void rejectedBackgroundLoginLogsOut() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // The stored password no longer matches, so the splash's background login gets refused by
        // the backend.
        PrefHelper.getInstance().setPassword("changed-elsewhere");

        List<String> names = started(splash(), 3000);

        assertTrue(names.toString(), names.contains(SignInActivity.class.getName()));
        // After the refusal the logged-in flag must read false, which shows the user was logged
        // out and not only sent to sign in.
        assertEquals(false, PrefHelper.getInstance().getLoggedInUser());
    }

    @Test
    public void onBoardingStepsThroughThreePagesThenOpensMain() {
        OnBoarding onBoarding = Robolectric.buildActivity(OnBoarding.class).setup().get();
        ViewPager pager = onBoarding.findViewById(R.id.pager);
        TextView next = onBoarding.findViewById(R.id.next_text);
        assertEquals(3, pager.getAdapter().getCount());

        // Two taps move the pager from page 0 to page 2, the last of the three, where the label
        // reads "Start".
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Start", next.getText().toString());
        // On the last page the same tap starts MainActivity and finishes OnBoarding.
        next.performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onBoarding.isFinishing());
    }

    @Test
    public void onBoardingSkipOpensMain() {
        OnBoarding onBoarding = Robolectric.buildActivity(OnBoarding.class).setup().get();

        ArrayList<View> skip = new ArrayList<>();
        // Skip is found by its text, not by an id, and the first matching view is tapped.
        onBoarding.getWindow().getDecorView().findViewsWithText(skip, "Skip", View.FIND_VIEWS_WITH_TEXT);
        skip.get(0).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }
}
