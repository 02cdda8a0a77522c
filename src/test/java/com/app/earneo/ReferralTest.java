/*
 * Drives the invite screen through Robolectric against the backend whose Store the tests read
 * through Backend.store(). Each test signs in, stores the referral code as sign-in would, and
 * builds the activity with openInvite, then checks both the screen and the backend. The email test
 * follows one invitation from the copy button and the empty-field refusal, through the visible
 * progress bar, to the success toast, and finally to the referral row and the mail recorded in the
 * Store. The Store is read under its own lock. The FAQ test finds the single clickable span in the
 * info text and checks the web screen it starts.
 */
package com.app.earneo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.earneo.ui.activities.ReferralActivity;
import com.app.earneo.ui.activities.WebViewActivity;
import com.app.earneo.utils.PrefHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;

/** The invite screen (ReferralActivity): referral link, copy, invitation by email, FAQ. */
public class ReferralTest extends BackendTest {

    /** ReferralActivity as MainActivity's drawer starts it (no extras), for a user signed in as SignIn does. */
    private static ReferralActivity openInvite() throws Exception {
        // Sign-in and the referral code are both set before the activity is built, because setup()
        // creates it and the link it shows must already contain the code.
        signIn("demo@earneo.example", "secret123");
        // SignInActivity stores the login's referral_code too
        PrefHelper.getInstance().setReferralCode("DEMO1");
        // setup() runs create, start and resume, so the returned activity already shows its views.
        return Robolectric.buildActivity(ReferralActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class)).setup().get();
    }

    @Test
    public void inviteScreenShowsTheLinkAndSendsAnInvitationByEmail() throws Exception {
        ReferralActivity invite = openInvite();
        EditText link = invite.findViewById(R.id.et_link);
        // The link is the register address with the stored code as its ref parameter, so code
        // DEMO1 gives a link ending in ref=DEMO1.
        assertEquals("https://app.example/register?ref=DEMO1", link.getText().toString());

        // Taps the view by the text it shows rather than by its id.
        HomeScreens.tap(invite.getWindow().getDecorView(), "Copy");
        ClipboardManager clipboard = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is the text of the first item of the primary clip.
        assertEquals("https://app.example/register?ref=DEMO1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The friend's email field is still empty, so the click is refused with a toast and
        // nothing is sent.
        invite.findViewById(R.id.iv_email).performClick();
        assertEquals("Please Enter email", ShadowToast.getTextOfLatestToast());

        ((EditText) invite.findViewById(R.id.et_friend_email)).setText("pal@mail.example");
        invite.findViewById(R.id.iv_email).performClick();
        // The progress bar shows straight after the click, before the backend has answered.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.progress).getVisibility());

        // Idles the app for up to ten seconds until the success toast names the address.
        assertTrue(AppRunner.idleUntil(() -> "Invitation sent to pal@mail.example".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The progress bar is hidden again once the reply has been handled.
        assertEquals(View.GONE, invite.findViewById(R.id.progress).getVisibility());
        Store store = Backend.store();
        synchronized (store) {
            boolean recorded = false;
            // The |= keeps any earlier match. A row counts only if it belongs to user 1, the
            // signed-in account, and carries the friend's address.
            for (Store.Referral r : store.referrals) recorded |= r.userId == 1 && r.email.equals("pal@mail.example");
            assertTrue(recorded);
            boolean mailed = false;
            // The mail counts only if it goes to the friend and its body carries the referral
            // code.
            for (Store.Mail m : store.mails) mailed |= m.to.equals("pal@mail.example") && m.body.contains("ref=DEMO1");
            assertTrue(mailed);
        }
    }

    @Test
    public void faqLinkOpensTheFaqPage() throws Exception {
        ReferralActivity invite = openInvite();
        TextView info = invite.findViewById(R.id.tv_info);
        Spanned text = (Spanned) info.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one clickable span is expected, and it covers only the word FAQ.
        assertEquals(1, spans.length);
        assertEquals("FAQ", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());

        // Calls the span's click directly, as a tap on that word would.
        spans[0].onClick(info);

        // getNextStartedActivity returns the intent that the click started and removes it from the
        // queue.
        Intent next = shadowOf(invite).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FAQ", next.getStringExtra("title"));
        assertEquals("https://docs.app.example/", next.getStringExtra("url"));
    }
}
