package com.app.earneo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.app.earneo.ui.activities.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start (not a test): starts the backend replacement, then launches the app's launcher activity
 * under Robolectric the way Android does, follows each activity the app starts, prints each screen
 * and writes a screenshot of the last one to target/screenshots/start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        // Starts from the launcher activity so the app picks its own next screens.
        Activity screen = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        while (true) {
            // Gives each screen 1.5 s to load before its texts are printed.
            AppRunner.idleFor(1500);
            System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + AppRunner.visibleTexts(screen));
            // The run ends when a screen asks for no other screen within 10 s.
            Activity next = AppRunner.follow(screen, 10000);
            if (next == null) break;
            screen = next;
        }
        View decor = screen.getWindow().getDecorView();
        // The decor view must already be laid out. Zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect. The screenshot has real pixels
            // only because of the native graphics mode above.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREENSHOT " + out.getAbsolutePath());
    }
}
