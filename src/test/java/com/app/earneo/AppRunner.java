package com.app.earneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Does the host's part under Robolectric: runs the main looper while network answers arrive, and
 * starts the activities that the app asks for. Used by the start (AppStart) and by the tests.
 */
public class AppRunner {

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The condition is checked after each idle, so even with 0 ms the looper runs once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            // The time is wall-clock time. The 20 ms sleep lets other threads, such as network
            // answers, post to the main looper.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as if the time were up.
                return false;
            }
        }
    }

    /** Runs the main looper for the given time. */
    public static void idleFor(long millis) {
        // The condition never holds, so this always runs for the full time.
        idleUntil(() -> false, millis);
    }

    /** Waits (bounded) for the activity to ask for another one, and starts it. Null if none. */
    public static Activity follow(Activity from, long millis) {
        Intent[] next = new Intent[1];
        // Consumes the started intent, so the same request is not followed twice.
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0] == null ? null : start(next[0]);
    }

    /** Starts the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The intent is passed so the activity's getIntent sees its extras. setup() takes it
            // through create, start and resume.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs what onCreate and onResume posted before the caller looks at the screen.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // The class name comes from the intent. A name not on the classpath is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The texts the user can see on the screen. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // getGlobalVisibleRect is false when none of the view is on screen, so texts on off-screen
        // pages or scrolled-away rows are left out.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
