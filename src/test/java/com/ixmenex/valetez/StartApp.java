/*
 * Drives the launch chain one activity at a time. Each intent's component class is built and set
 * up with Robolectric and given up to three seconds to finish, and the activity it started becomes
 * the next intent. The first screen still open after the wait, or one that started nothing, goes
 * to print, which lists the root view's visible texts and, in native graphics mode only, draws the
 * root into a bitmap.
 */
package com.ixmenex.valetez;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixmenex.valetez.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): the backend stand-in, then the launcher activity under Robolectric,
 * followed from screen to screen until one stays; prints it and its texts and writes start.png
 * where native graphics runs. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + server.baseUrl());
        Intent intent = new Intent(app(), SplashActivity.class);
        while (intent != null) {
            final Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // A fixed deadline stops the loop from hanging on a screen that never finishes: three
            // seconds after setup the wait ends either way.
            final long settled = System.currentTimeMillis() + 3000;
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.isFinishing() || System.currentTimeMillis() > settled;
                }
            });
            intent = shadowOf(activity).getNextStartedActivity();
            // An activity that started another but did not finish is taken as the resting screen,
            // so its started intent is dropped; setting intent to null after printing ends the
            // loop.
            if (intent == null || !activity.isFinishing()) {
                print(activity);
                intent = null;
            }
        }
    }

    private void print(Activity activity) throws Exception {
        View root = root(activity);
        System.out.println("Screen: " + activity.getClass().getName());
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println("  " + text);
        }
        // Drawing yields real pixels only under native graphics, so the PNG is skipped in any
        // other mode. The bitmap takes the root's laid-out width and height.
        if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/start.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: target/start.png");
        }
    }
}
