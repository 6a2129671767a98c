package com.ixmenex.valetez;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmenex.valetez.activity.HomeActivity;
import com.ixmenex.valetez.backend.BackendServer;
import com.ixmenex.valetez.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the backend stand-in on 127.0.0.1, fresh preferences, and waits for replies
 * that Retrofit delivers on the main looper.
 */
public abstract class AppTest {

    protected static BackendServer server;

    private static final TimeZone MACHINE_ZONE = TimeZone.getDefault();

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = BackendServer.start(0);
        }
        System.setProperty("valetez.base_url", server.baseUrl());
        // AppPreferences keeps the first application's preferences in a static field.
        Field field = AppPreferences.class.getDeclaredField("sharedPreference");
        field.setAccessible(true);
        field.set(null, null);
        AppPreferences.initPreferences(RuntimeEnvironment.getApplication());
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs this device in on the stand-in, as SplashActivity does, and stores the token. */
    protected void login() {
        AppPreferences.setPreference("auth_token", server.tokenFor("test-device"));
    }

    protected HomeActivity home() {
        login();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    protected void noNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp's threads). */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a view showing the given text is in the tree. */
    protected static View waitForText(final View root, final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findText(root, text) != null;
            }
        });
        return findText(root, text);
    }

    protected static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visibleTexts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** The fragment on top of the activity's stack. */
    protected static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** LocalBroadcastManager is a process-wide singleton: drop the receivers of earlier tests' activities. */
    @Before
    public void resetLocalBroadcasts() throws Exception {
        Field field = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * The app's time rules hold within today, so the tests run at about 10:00 local time whatever
     * the machine's clock says.
     */
    @Before
    public void setMorningTimeZone() {
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        int offsetHours = (int) ((10 - utcHour + 36) % 24 - 12);
        TimeZone.setDefault(new SimpleTimeZone(offsetHours * 3600000, "test"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(MACHINE_ZONE);
    }
}
