/*
 * Tests SignUpActivity against the backend. It covers the field checks in their order, a manual
 * sign-up with a gallery or camera photo and a referral code, a taken email, the two policy links,
 * and Twitter sign-up. A manual sign-up creates an unverified account, sends a confirmation mail
 * and shows a dialog, and leaves the user signed out. A Twitter sign-up registers the account and
 * signs the user in at once. Photo choices are answered with shadowOf(screen).receiveResult on the
 * intent the screen started for a result. The Store is checked under its lock for the account, the
 * upload bytes, the mail and the referral.
 */
package com.app.earneo;

import static com.app.earneo.AccountScreens.dialogShows;
import static com.app.earneo.AccountScreens.next;
import static com.app.earneo.AccountScreens.screenOf;
import static com.app.earneo.AccountScreens.shows;
import static com.app.earneo.AccountScreens.tap;
import static com.app.earneo.AccountScreens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.earneo.ui.activities.SignUpActivity;
import com.app.earneo.utils.PrefHelper;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;

public class SignUpTest extends BackendTest {

    /** SignUpActivity as SignInActivity's "sign up" link starts it (no extras). */
    private static SignUpActivity signUpScreen() {
        // setup() runs create, start and resume, so the form is ready to be filled.
        return Robolectric.buildActivity(SignUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class)).setup().get();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Picks 1 March 2000 in the date-of-birth picker. */
    private static void pickBirthDate(SignUpActivity screen) {
        // Tapping the date-of-birth field opens the date picker as the latest dialog.
        tap(screen, R.id.rdob);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 2 is March, and the field then shows the date as 01-03-2000,
        // day first.
        picker.updateDate(2000, 2, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to a second for the picker to close; the result is not checked.
        AppRunner.idleUntil(() -> !picker.isShowing(), 1000);
    }

    /** Taps the photo and the given choice of the "pick the image" dialog. */
    private static ShadowActivity.IntentForResult pickPhoto(SignUpActivity screen, int choice) {
        tap(screen, R.id.profile_image);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choice 0 is the gallery and choice 1 the camera, as the tests below use them.
        chooser.getListView().performItemClick(null, choice, choice);
        // Returns the intent the choice started for a result, so the test can answer it.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private static void fill(SignUpActivity screen, String name, String email, String password, String confirmation) {
        type(screen, R.id.rname, name);
        type(screen, R.id.remail, email);
        type(screen, R.id.rpassword, password);
        // The fields are filled in form order: name, email, password, confirmation.
        type(screen, R.id.confirm_password, confirmation);
    }

    private static String field(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpWithGalleryPhotoCreatesThePendingUserAndShowsTheDialog() throws Exception {
        SignUpActivity screen = signUpScreen();
        fill(screen, "Nina New", "nina@earneo.example", "secret123", "secret123");
        pickBirthDate(screen);
        // The picked date appears in the field as day-month-year.
        assertEquals("01-03-2000", field(screen, R.id.rdob));
        String referrer;
        synchronized (Backend.store()) {
            // The referral code of an existing account, so that the sign-up records a referral to
            // it.
            referrer = Backend.store().userByEmail("demo@earneo.example").referralCode;
        }
        type(screen, R.id.referral_code, referrer);

        // Arbitrary bytes written to a cache file serve as the gallery photo; the upload must hold
        // exactly these bytes.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4};
        File file = new File(screen.getCacheDir(), "gallery-photo.png");
        Files.write(file.toPath(), photo);
        ShadowActivity.IntentForResult gallery = pickPhoto(screen, 0);
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Answers the pick with the file's uri, as a gallery would.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        tap(screen, R.id.button_register);
        assertTrue(dialogShows("We have sent an email with a confirmation link."));

        synchronized (Backend.store()) {
            Store.User nina = Backend.store().userByEmail("nina@earneo.example");
            assertNotNull(nina);
            // A manual account starts unverified until its mail link is used.
            assertFalse(nina.verified);
            assertEquals("Nina New", nina.name);
            assertEquals("manual", nina.loginBy);
            assertEquals("secret123", nina.password);
            assertEquals("01-03-2000", nina.dob);
            // The upload is looked up by the account's picture value, and its bytes must equal the
            // photo.
            assertArrayEquals(photo, Backend.store().uploads.get(nina.picture).bytes);
            assertEquals("nina@earneo.example", Backend.store().mails.get(Backend.store().mails.size() - 1).to);
            boolean referred = false;
            // Any referral whose referred user is the new account satisfies the check.
            for (Store.Referral referral : Backend.store().referrals) referred |= referral.referredUserId == nina.id;
            assertTrue(referred);
        }
        // Sign-up alone does not sign the user in.
        assertFalse(PrefHelper.getInstance().getLoggedInUser());
    }

    @Test
    public void eachMissingOrWrongFieldShowsItsMessage() {
        SignUpActivity screen = signUpScreen();
        // With every field empty, the name check fails first; each step below fixes one field and
        // fails the next check.
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, text(R.string.nameerror)));

        type(screen, R.id.rname, "Nina New");
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, text(R.string.emptyemail)));

        type(screen, R.id.remail, "nina@earneo");
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, text(R.string.emailerror)));

        type(screen, R.id.remail, "nina@earneo.example");
        tap(screen, R.id.button_register);
        // With a valid email, the missing birth date is the next failure.
        assertTrue(shows(screen, text(R.string.dateerror)));

        pickBirthDate(screen);
        type(screen, R.id.rpassword, "12345");
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, text(R.string.passworderror)));

        type(screen, R.id.rpassword, "secret123");
        type(screen, R.id.confirm_password, "12345");
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, text(R.string.confirmpassworderror)));

        // A confirmation of full length that differs from the password fails only the match check,
        // whose message is a fixed string.
        type(screen, R.id.confirm_password, "secret124");
        tap(screen, R.id.button_register);
        assertTrue(shows(screen, "Password and confirm password did not match"));

        synchronized (Backend.store()) {
            // None of the refused attempts created the account.
            assertNull(Backend.store().userByEmail("nina@earneo.example"));
        }
    }

    @Test
    public void takenEmailClearsTheFormAndShowsTheBackendsMessage() {
        SignUpActivity screen = signUpScreen();
        fill(screen, "Demo Again", "demo@earneo.example", "secret123", "secret123");
        pickBirthDate(screen);
        tap(screen, R.id.button_register);

        assertTrue(shows(screen, "The email has already been taken."));
        // After a taken email, every field is cleared, including the date and the referral code.
        for (int id : new int[]{R.id.rname, R.id.remail, R.id.rpassword, R.id.confirm_password, R.id.rdob, R.id.referral_code})
            assertEquals("", field(screen, id));
        synchronized (Backend.store()) {
            // The existing account keeps its name, so nothing was overwritten.
            assertEquals("Demo User", Backend.store().userByEmail("demo@earneo.example").name);
        }
    }

    @Test
    public void cameraPhotoIsUploadedWithTheSignUp() throws Exception {
        SignUpActivity screen = signUpScreen();
        fill(screen, "Carl Camera", "carl@earneo.example", "secret123", "secret123");
        pickBirthDate(screen);

        ShadowActivity.IntentForResult camera = pickPhoto(screen, 1);
        // The camera intent must name an output uri for the photo.
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // the camera writes the photo where it was asked to and answers without data
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 9, 8, 7};
        // The photo is written to the cache directory under the uri's last path segment, which is
        // where the test expects the activity to read it.
        File taken = new File(screen.getCacheDir(), output.getLastPathSegment());
        Files.write(taken.toPath(), photo);
        // Null data, as a camera returns when it has written to the requested output.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        tap(screen, R.id.button_register);
        assertTrue(dialogShows("We have sent an email with a confirmation link."));
        synchronized (Backend.store()) {
            Store.User carl = Backend.store().userByEmail("carl@earneo.example");
            assertArrayEquals(photo, Backend.store().uploads.get(carl.picture).bytes);
        }
    }

    @Test
    public void termsAndPrivacyLinksOpenWebViewOnTheBackendsDocuments() throws Exception {
        SignUpActivity screen = signUpScreen();
        TextView policy = screen.findViewById(R.id.policy);
        ClickableSpan[] links = ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class);
        // Two spans are expected, in the order of the rows below.
        assertEquals(2, links.length);

        String[][] expected = {
                {"Terms of conditions", "https://storage.app.example/uploads/policies/Terms_and_conditions.pdf", "(Terms and conditions)"},
                {"Privacy policy", "https://storage.app.example/uploads/policies/Privacy_policy.pdf", "(Privacy policy)"}};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(policy);
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals("WebViewActivity", screenOf(web));
            assertEquals(expected[i][0], web.getStringExtra("title"));
            assertEquals(expected[i][1], web.getStringExtra("url"));
            // Starts the web screen from the intent and checks the title it shows.
            TextView title = AppRunner.start(web).findViewById(R.id.title);
            assertEquals(expected[i][0], title.getText().toString());
            // Fetches the document itself and looks for a phrase in it. ISO-8859-1 decodes every
            // byte, so binary content does not break the read.
            try (InputStream document = new URL(expected[i][1]).openStream()) {
                assertTrue(new String(document.readAllBytes(), StandardCharsets.ISO_8859_1).contains(expected[i][2]));
            }
        }
    }

    @Test
    public void twitterSignUpRegistersTheAccountAndSignsIn() {
        TwitterCore.setSessionForTest(new TwitterSession(5151L, "tina"),
                new User(5151L, "Tina Twitter", "tina@twitter.example", "https://storage.app.example/uploads/placeholder.png"));
        SignUpActivity screen = signUpScreen();
        shadowOf(screen).clearNextStartedActivities(); // the permission request
        // The Twitter session is set before the tap, so the sign-in succeeds and registers the
        // account.
        tap(screen, R.id.buttonGoogle);
        // a new account has no preferred categories yet: the app asks for them, signed in
        assertEquals("InterestingCategory", screenOf(next(screen)));
        // The sign-up screen finishes after routing onward.
        assertTrue(screen.isFinishing());
        synchronized (Backend.store()) {
            Store.User tina = Backend.store().userByEmail("tina@twitter.example");
            assertEquals("twitter", tina.loginBy);
            // The session id becomes the account's social id, and the Twitter name is taken as the
            // account's name.
            assertEquals("5151", tina.socialUniqueId);
            assertEquals("Tina Twitter", tina.name);
            PrefHelper prefs = PrefHelper.getInstance();
            assertTrue(prefs.getLoggedInUser());
            assertEquals(String.valueOf(tina.id), prefs.getID());
            assertEquals(tina.token, prefs.getToken());
            assertEquals("5151", prefs.getSocialId());
        }
    }
}
