/*
 * Tests SignInActivity and logout against the backend. It covers manual login, the checks made
 * before any request, a wrong password, an unverified account, Twitter sign-in, and the Facebook
 * login request. After a good login, the next screen depends on what the backend has saved for the
 * user. A user with saved preferences goes to MainActivity, a user with nothing saved goes to the
 * category picker, and a user with only categories saved goes to the channel picker. Outcomes are
 * read from PrefHelper, from the Store under its lock, and from the started activity named by
 * screenOf(next(...)). Twitter sessions are set up with TwitterCore.setSessionForTest before the
 * button is tapped.
 */
package com.app.earneo;

import static com.app.earneo.AccountScreens.dialogShows;
import static com.app.earneo.AccountScreens.next;
import static com.app.earneo.AccountScreens.screenOf;
import static com.app.earneo.AccountScreens.shows;
import static com.app.earneo.AccountScreens.tap;
import static com.app.earneo.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.app.earneo.ui.activities.MainActivity;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.ui.activities.SignUpActivity;
import com.app.earneo.utils.PrefHelper;
import com.google.android.material.navigation.NavigationView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.Store;

public class SignInTest extends BackendTest {

    /** SignInActivity as OnBoarding and logout start it (no extras). */
    private static SignInActivity signInScreen() {
        // A fresh screen is built for each attempt, because a successful login finishes the screen
        // it was made on.
        return Robolectric.buildActivity(SignInActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)).setup().get();
    }

    /**
     * Fills both fields and then taps login, so the form's checks run on the tap just as they do
     * for a user.
     */
    private static void logIn(SignInActivity screen, String email, String password) {
        type(screen, R.id.lemail, email);
        type(screen, R.id.lpassword, password);
        tap(screen, R.id.button_login);
    }

    /**
     * Reads the app's own string resource, so the assertions follow whatever text the app shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void goodLoginStoresTheUserAndRoutesByThePreferredLists() throws Exception {
        SignInActivity screen = signInScreen();
        logIn(screen, "demo@earneo.example", "secret123");
        // The demo account already has saved preferences, so its login goes straight to
        // MainActivity.
        assertEquals("MainActivity", screenOf(next(screen)));
        Store.User demo = Backend.store().userByEmail("demo@earneo.example");
        PrefHelper prefs = PrefHelper.getInstance();
        assertTrue(prefs.getLoggedInUser());
        assertEquals(String.valueOf(demo.id), prefs.getID());
        assertEquals(demo.token, prefs.getToken());
        assertEquals(demo.referralCode, prefs.getReferralCode());
        // The typed password is stored in PrefHelper along with the id, token and referral code.
        assertEquals("secret123", prefs.getPassword());
        // The sign-in screen finishes itself after routing onward.
        assertTrue(screen.isFinishing());

        // nothing saved in the backend: the category picker
        prefs.logout();
        // A new screen is built because the previous one has finished.
        screen = signInScreen();
        logIn(screen, "fresh@earneo.example", "secret123");
        assertEquals("InterestingCategory", screenOf(next(screen)));

        // categories saved, channels not: the channel picker
        synchronized (Backend.store()) {
            // Saves categories 3 and 20 but no channels for the fresh account, which sends the
            // next login to the channel picker.
            Backend.store().userByEmail("fresh@earneo.example").preferredCategories = Arrays.asList(3, 20);
        }
        prefs.logout();
        screen = signInScreen();
        logIn(screen, "fresh@earneo.example", "secret123");
        assertEquals("InterestingChannel", screenOf(next(screen)));
    }

    @Test
    public void badEmailShortPasswordAndNoNetworkAreRefusedBeforeAnyRequest() {
        SignInActivity screen = signInScreen();
        // An address with no top-level domain fails the email check.
        logIn(screen, "demo@earneo", "secret123");
        assertTrue(shows(screen, text(R.string.emailerror)));

        // A five-character password fails the password check.
        logIn(screen, "demo@earneo.example", "12345");
        assertTrue(shows(screen, text(R.string.passworderror)));

        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login stops at the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logIn(screen, "demo@earneo.example", "secret123");
        assertTrue(dialogShows(text(R.string.nointernet)));

        // None of the three attempts signed in or started another screen.
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheBackendsMessage() throws Exception {
        // Asks the backend directly for the same failed login to get its exact error text, so the
        // assertion does not hard-code the message.
        String answer = post("/userApi/login", Map.of("email", "demo@earneo.example", "password", "wrong-password", "login_by", "manual"));
        SignInActivity screen = signInScreen();
        logIn(screen, "demo@earneo.example", "wrong-password");
        assertTrue(shows(screen, new JSONObject(answer).getString("error_messages")));
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
        // The send-email button stays hidden for a wrong password; it appears only for an
        // unverified account.
        assertEquals(View.GONE, screen.findViewById(R.id.send_email).getVisibility());
    }

    @Test
    public void unverifiedAccountShowsSendEmailWhichAsksTheBackendAndShowsTheDialog() {
        SignInActivity screen = signInScreen();
        logIn(screen, "pending@earneo.example", "secret123");
        // The send-email button appears only after the backend has answered.
        assertTrue(AppRunner.idleUntil(() -> screen.findViewById(R.id.send_email).getVisibility() == View.VISIBLE, 10000));
        assertTrue(shows(screen, "Please verify your email address before signing in."));
        // The mail count is taken before the tap, so the new mail is found at index mails.
        int mails;
        synchronized (Backend.store()) {
            mails = Backend.store().mails.size();
        }

        tap(screen, R.id.send_email);
        assertTrue(dialogShows("We have sent an email with a confirmation link."));
        synchronized (Backend.store()) {
            assertEquals(mails + 1, Backend.store().mails.size());
            // The confirmation mail goes to the unverified account's own address.
            assertEquals("pending@earneo.example", Backend.store().mails.get(mails).to);
        }
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
    }

    @Test
    public void twitterSignInRegistersTheAccountAndSignsTheUserIn() {
        // no Twitter account (the stand-in's default): sign-in fails
        SignInActivity screen = signInScreen();
        // Here the button with id buttonGoogle starts the Twitter sign-in.
        tap(screen, R.id.buttonGoogle);
        assertTrue(shows(screen, "Failed to authenticate. Please try again."));

        // The session id 4242 is expected to come back as the account's social id "4242".
        TwitterCore.setSessionForTest(new TwitterSession(4242L, "tess"),
                new User(4242L, "Tess Twitter", "tess@twitter.example", "https://storage.app.example/uploads/placeholder.png"));
        tap(screen, R.id.buttonGoogle);
        // a new account has saved nothing yet
        assertEquals("InterestingCategory", screenOf(next(screen)));

        // The sign-in registered a new backend account with login_by set to twitter.
        Store.User tess = Backend.store().userByEmail("tess@twitter.example");
        assertEquals("twitter", tess.loginBy);
        assertEquals("4242", tess.socialUniqueId);
        PrefHelper prefs = PrefHelper.getInstance();
        assertTrue(prefs.getLoggedInUser());
        assertEquals("twitter", prefs.getLoginBy());
        assertEquals("4242", prefs.getSocialId());
        assertEquals(tess.token, prefs.getToken());
    }

    @Test
    public void facebookButtonsStartTheFacebookLoginAskingForProfileAndEmail() throws Exception {
        // Under Robolectric the Facebook login screen can't finish, so only the request is checked.
        Activity[] screens = {signInScreen(),
                Robolectric.buildActivity(SignUpActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class)).setup().get()};
        // The same check runs for the sign-in screen and the sign-up screen.
        for (Activity screen : screens) {
            tap(screen, R.id.buttonFacebook);
            // The Facebook screen is started for a result, so the intent is taken from the
            // for-result queue.
            Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.FacebookActivity", login.getComponent().getClassName());
            // The request is stored as a parcelable under the LoginFragment key. Its permissions
            // getter is not public, so it is called through reflection.
            Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            Method permissions = request.getClass().getDeclaredMethod("getPermissions");
            permissions.setAccessible(true);
            // The permissions are compared as sets, so their order does not matter.
            assertEquals(new HashSet<>(Arrays.asList("public_profile", "email")), new HashSet<>((Collection<?>) permissions.invoke(request)));
        }
    }

    @Test
    public void logoutClearsTheSessionAndTheTwitterSessionAndReturnsToSignIn() throws Exception {
        // The session and user are set first, so that authorize leaves an active Twitter session
        // for logout to clear. The empty callbacks show that only the session matters here.
        TwitterCore.setSessionForTest(new TwitterSession(77L, "tom"), new User(77L, "Tom", "tom@twitter.example", ""));
        TwitterCore.getInstance().authorize(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
            }

            @Override
            public void failure(TwitterException exception) {
            }
        });
        // categories stored as Splash does, then the session of a Twitter account
        signIn("demo@earneo.example", "secret123");
        // Registering the Twitter account returns its session, which is stored as preferences, so
        // the signed-in user becomes the Twitter one.
        PrefHelper.getInstance().setPreferences(new JSONObject(post("/userApi/register", Map.of("email", "tom@twitter.example",
                "name", "Tom", "login_by", "twitter", "social_unique_id", "77", "device_type", "android", "device_token", "123456"))));
        assertEquals("twitter", PrefHelper.getInstance().getLoginBy());

        MainActivity main = HomeScreens.startMain();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Fires the drawer's logout item as a menu selection would.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);

        assertEquals("SignInActivity", screenOf(next(main)));
        assertTrue(main.isFinishing());
        // Logout also ends the Twitter session.
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        PrefHelper prefs = PrefHelper.getInstance();
        assertFalse(prefs.getLoggedInUser());
        // The id and both tokens are reset to empty strings, and the saved-categories and
        // saved-channels flags are cleared.
        assertEquals("", prefs.getID());
        assertEquals("", prefs.getToken());
        assertEquals("", prefs.getJwtToken());
        assertFalse(prefs.isSavedCategories());
        assertFalse(prefs.isSavedChannels());
    }
}
