/*
 * Drives the forgot-password and change-password screens through real taps and typing, then checks
 * each result both on screen and in the shared backend store. Each test starts a screen with the
 * same bare intent its caller in the app would use, fills fields, taps, and reads the next started
 * activity, the login flag in PrefHelper and the store's user record. Every read of
 * Backend.store() is synchronized on the store object itself, so no read overlaps a write to it.
 * The change tests need a signed-in session first, and each one ends with a check on whether the
 * stored password changed.
 */
package com.app.earneo;

import static com.app.earneo.AccountScreens.dialogShows;
import static com.app.earneo.AccountScreens.next;
import static com.app.earneo.AccountScreens.screenOf;
import static com.app.earneo.AccountScreens.shows;
import static com.app.earneo.AccountScreens.snackbar;
import static com.app.earneo.AccountScreens.tap;
import static com.app.earneo.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.earneo.ui.activities.ChangePasswordActivity;
import com.app.earneo.ui.activities.ForgotPassword;
import com.app.earneo.ui.activities.SignInActivity;
import com.app.earneo.utils.PrefHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

public class PasswordTest extends BackendTest {

    /** ForgotPassword as SignInActivity's "forgot password" link starts it (no extras). */
    private static ForgotPassword forgotScreen() {
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be typed into as soon as this returns.
        return Robolectric.buildActivity(ForgotPassword.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgotPassword.class)).setup().get();
    }

    /** ChangePasswordActivity as MainActivity's drawer starts it (no extras). */
    private static ChangePasswordActivity changeScreen() {
        return Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
    }

    /**
     * Fills old, new and confirmation in that order and then taps the button; it asserts nothing,
     * so each caller checks for either a snackbar or the confirmation dialog.
     */
    private static void change(ChangePasswordActivity screen, String old, String password, String confirmation) {
        type(screen, R.id.oldpassword, old);
        type(screen, R.id.newpassword, password);
        type(screen, R.id.confirmpassword, confirmation);
        tap(screen, R.id.button_change);
    }

    /**
     * Fails the test unless the confirmation question is showing, then presses its positive
     * button; the cast assumes the latest dialog is an AppCompat AlertDialog.
     */
    private static void confirm() {
        assertTrue(dialogShows("Are you sure to change password?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String text(int id) {
        // Resolves the string resource through the application, so assertions follow the app's own
        // wording rather than a copied literal.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void forgotPasswordShowsTheBackendsMessageForKnownAndUnknownEmails() {
        ForgotPassword screen = forgotScreen();
        // An empty field gives the validation error, and an address without a dotted domain gives
        // the email error; neither is the backend's message.
        tap(screen, R.id.button_proceed);
        assertTrue(shows(screen, text(R.string.validationerror)));
        type(screen, R.id.femail, "demo@earneo");
        tap(screen, R.id.button_proceed);
        assertTrue(shows(screen, text(R.string.emailerror)));

        type(screen, R.id.femail, "demo@earneo.example");
        tap(screen, R.id.button_proceed);
        assertTrue(shows(screen, "We have emailed your password reset link."));
        // The newest mail is the last one in the list, so this checks the reset mail that the tap
        // just produced.
        synchronized (Backend.store()) {
            Store.Mail mail = Backend.store().mails.get(Backend.store().mails.size() - 1);
            assertEquals("demo@earneo.example", mail.to);
            assertEquals("Reset your password", mail.subject);
        }

        type(screen, R.id.femail, "nobody@earneo.example");
        tap(screen, R.id.button_proceed);
        assertTrue(shows(screen, "We can't find a user with that email address."));
    }

    @Test
    public void changedPasswordIsTheOneTheNextLoginNeeds() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ChangePasswordActivity screen = changeScreen();
        change(screen, "secret123", "newsecret456", "newsecret456");
        confirm();

        // A successful change ends the session: the next screen is sign-in and the logged-in flag
        // is cleared.
        assertEquals("SignInActivity", screenOf(next(screen)));
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
        synchronized (Backend.store()) {
            assertEquals("newsecret456", Backend.store().userByEmail("demo@earneo.example").password);
        }

        // The same account is then tried with the old password, which must be refused, and with
        // the new one, which must reach MainActivity.
        SignInActivity signIn = (SignInActivity) AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        type(signIn, R.id.lemail, "demo@earneo.example");
        type(signIn, R.id.lpassword, "secret123");
        tap(signIn, R.id.button_login);
        assertTrue(shows(signIn, "These credentials do not match our records."));
        type(signIn, R.id.lpassword, "newsecret456");
        tap(signIn, R.id.button_login);
        assertEquals("MainActivity", screenOf(next(signIn)));
    }

    @Test
    public void shortPasswordsAreRefusedAndAWrongOldPasswordShowsTheBackendsMessage() throws Exception {
        signIn("demo@earneo.example", "secret123");
        ChangePasswordActivity screen = changeScreen();
        // A five-character old password is refused locally before any dialog appears; the second
        // call moves the short value into the confirmation instead.
        change(screen, "12345", "newsecret456", "newsecret456");
        TextView first = snackbar(screen, text(R.string.passworderror), null);
        assertNotNull(first);
        change(screen, "secret123", "newsecret456", "12345");
        // The first snackbar's view is passed as the last argument of this second lookup.
        assertNotNull(snackbar(screen, text(R.string.passworderror), first));
        assertFalse(String.join("\n", AccountScreens.dialogTexts()).contains("Are you sure"));

        // This password passes the local length check, so it reaches the confirmation dialog and
        // the backend, which refuses it while the session and the stored password stay as they
        // were.
        change(screen, "not-my-password", "newsecret456", "newsecret456");
        confirm();
        assertTrue(shows(screen, "The old password is not correct."));
        assertTrue(PrefHelper.getInstance().getLoggedInUser());
        synchronized (Backend.store()) {
            assertEquals("secret123", Backend.store().userByEmail("demo@earneo.example").password);
        }
    }

    @Test
    public void aSessionTheBackendRejectsLogsOut() throws Exception {
        signIn("demo@earneo.example", "secret123");
        // Replaces the tokens with values the backend does not accept, so the change request fails
        // on the session rather than on the password.
        PrefHelper.getInstance().setToken("expired");
        PrefHelper.getInstance().setJwtToken("");
        ChangePasswordActivity screen = changeScreen();
        change(screen, "secret123", "newsecret456", "newsecret456");
        confirm();

        // A rejected session sends the user to sign-in and clears the login flag, yet the stored
        // password is not changed.
        assertEquals("SignInActivity", screenOf(next(screen)));
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
        synchronized (Backend.store()) {
            assertEquals("secret123", Backend.store().userByEmail("demo@earneo.example").password);
        }
    }
}
