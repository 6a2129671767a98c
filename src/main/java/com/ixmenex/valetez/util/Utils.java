package com.ixmenex.valetez.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Small helpers shared by the screens. Times from the server are epoch seconds as text.
 */
public class Utils {

    /**
     * "1734400800" becomes the local time, e.g. "7:30 AM".
     */
    public static String getTime(String epochSeconds) {
        return new SimpleDateFormat("h:mm a").format(new Date(Long.parseLong(epochSeconds) * 1000));
    }

    /**
     * "1734400800" becomes the local day and month, e.g. "17 Dec".
     */
    public static String getDateWithMonth(String epochSeconds) {
        return new SimpleDateFormat("dd MMM").format(new Date(Long.parseLong(epochSeconds) * 1000));
    }

    public static void hide_keyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * True unless one of this app's processes is in the foreground.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }
}
