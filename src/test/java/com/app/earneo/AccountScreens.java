package com.app.earneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the account tests do on the screens: type, tap, and read what the user sees. */
class AccountScreens {

    static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        // Robolectric's activity reports as focused only the view a test names
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition holds at once, so this runs the main looper exactly once and lets the
        // click's posted work finish.
        AppRunner.idleUntil(() -> true, 0);
    }

    /**
     * Waits (bounded) until the newest snackbar on the screen says exactly this, letting the main
     * looper's clock run so that a snackbar being replaced can go; returns its text view, or null.
     * A snackbar that is {@code notThis} does not count.
     */
    static TextView snackbar(Activity activity, String text, TextView notThis) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Moves the looper clock forward 50 ms each round, so a replaced snackbar can animate
            // out and the next one can show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            List<TextView> shown = new ArrayList<>();
            snackbars(activity.getWindow().getDecorView(), shown);
            // The last one found in the depth-first walk is taken as the newest.
            TextView newest = shown.isEmpty() ? null : shown.get(shown.size() - 1);
            // notThis lets a caller wait for a second snackbar that repeats the text of one it
            // already saw.
            if (newest != null && newest != notThis && newest.getText().toString().equals(text)) return newest;
            // The 10 s limit is wall-clock time, not looper time. An interrupt ends the wait with
            // null.
            if (System.currentTimeMillis() > end) return null;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /** Waits (bounded) until the newest snackbar says exactly this. */
    static boolean shows(Activity activity, String text) {
        return snackbar(activity, text, null) != null;
    }

    /** The texts of the dialog on top, or none if no dialog is showing. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read. If it has been dismissed the result is empty, even if an
        // older dialog is still open.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Waits (bounded) until the dialog on top shows a text that contains this. */
    static boolean dialogShows(String part) {
        // The texts are joined with newlines, so part may span two of them.
        return AppRunner.idleUntil(() -> String.join("\n", dialogTexts()).contains(part), 10000);
    }

    /** Waits (bounded) for the activity to ask for another screen; its intent, or null. */
    static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call yields the next started screen.
        // The array lets the lambda hand the intent out.
        AppRunner.idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    static String screenOf(Intent intent) {
        // Keeps only the simple class name, e.g. ".ui.activities.SignIn" gives "SignIn". A null
        // intent gives null.
        return intent == null ? null : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private static void snackbars(View view, List<TextView> texts) {
        if (view.getId() == R.id.snackbar_text) texts.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) snackbars(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void collect(View view, List<String> texts) {
        // Skips hidden and gone views together with everything under them. Blank texts are dropped
        // and the rest are trimmed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0)
            texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
