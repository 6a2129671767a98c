package com.ixmenex.valetez;

import android.content.Intent;

import com.ixmenex.valetez.activity.DemoActivity;
import com.ixmenex.valetez.activity.SplashActivity;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTest {

    @Test
    public void firstLaunchLogsInAndOpensTheIntro() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DemoActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(AppPreferences.getPreference("auth_token"));
        assertEquals("1", AppPreferences.getPreference("config_id"));
    }
}
