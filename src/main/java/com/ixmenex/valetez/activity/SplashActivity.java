/*
 * Runs the launch sequence as a chain of asynchronous steps, each started only from the previous
 * step's success. The config reply stores config values and checks the app version. The version
 * check, or the update dialog's cancel, starts push registration on a background thread. The token
 * comes back on the main thread to the login request, and a successful login stores the session
 * and opens the next screen. A failure at any step stops the chain there by hiding the progress
 * wheel and showing a toast or snackbar; nothing on this screen retries.
 */
package com.ixmenex.valetez.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.ixmenex.valetez.R;
import com.ixmenex.valetez.bean.Config;
import com.ixmenex.valetez.bean.UserDetails;
import com.ixmenex.valetez.bean.UserLoginResponse;
import com.ixmenex.valetez.push.GCMRegistrationListener;
import com.ixmenex.valetez.util.AppPreferences;
import com.ixmenex.valetez.util.dialog.UpdateDialog;
import com.ixmenex.valetez.util.network.MyApiEndpointInterface;
import com.ixmenex.valetez.util.network.NetworkClient;
import com.ixmenex.valetez.util.network.RestClient;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher screen. Reads the server config (offering an update when the server has a newer app
 * version), registers for push, logs the device in, then opens the intro on the first launch and
 * the home screen afterwards.
 */
public class SplashActivity extends AppCompatActivity implements GCMRegistrationListener {

    /**
     * Push sender (project number) passed to GCM registration.
     */
    private static final String SENDER_ID = "000000000000";

    /**
     * Spinner shown while the chain runs; every error path hides it, while the success path leaves
     * it showing until the activity finishes.
     */
    private ProgressWheel progressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        // Starts the chain; nothing else on this screen happens until the config reply arrives.
        callConfigApi();
    }

    private void callConfigApi() {
        // Being offline at launch ends the chain here with only a snackbar; no request is queued
        // for later.
        if (NetworkClient.isNetworkConnected(this)) {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("platform", "android");

            MyApiEndpointInterface service = new RestClient().getApiService();

            Call<ResponseBody> call = service.config(requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    // Only 200 counts as success; any other status shows the HTTP reason phrase
                    // from res.message() and stops the chain.
                    if (res.code() == 200) {
                        try {
                            // The body is read once as a string, and the config fields are taken
                            // from the top-level "data" object.
                            JSONObject response = new JSONObject(res.body().string());
                            Config config = new Gson().fromJson(response.getJSONObject("data").toString(), Config.class);

                            AppPreferences.setPreference("config_id", config.getConfigId());
                            // Read back as a list by CancelReasonsDialog.
                            AppPreferences.setPreference("cancel_reasons", new Gson().toJson(config.getCancelReasons()));

                            // Runs only after both preferences are stored, so the screens opened
                            // later find them.
                            checkAppVersion(config.getAppVersion());
                        } catch (JSONException | IOException e) {
                            // A malformed body or a missing "data" object stops the chain here
                            // with nothing shown beyond hiding the wheel.
                            e.printStackTrace();
                            progressWheel.setVisibility(View.GONE);
                        }
                    } else {
                        progressWheel.setVisibility(View.GONE);
                        Toast.makeText(SplashActivity.this, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressWheel.setVisibility(View.GONE);
                    Toast.makeText(SplashActivity.this, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressWheel.setVisibility(View.GONE);
            Snackbar.make(findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the update prompt when the server's version is newer than this app's; cancel goes on
     * into the app. Otherwise goes on directly.
     */
    private void checkAppVersion(String serverVersion) {
        // Defaults to "0" if the package lookup fails, so any server version above 0 then counts
        // as newer.
        String appVersion = "0";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A null server version skips the prompt. When the prompt is shown, only its cancel
        // listener continues to push registration from here.
        if (serverVersion != null && isNewerVersion(serverVersion, appVersion)) {
            UpdateDialog updateDialog = new UpdateDialog(this);
            updateDialog.setDialogCancelClickListener(new UpdateDialog.DialogCancelClickListener() {
                @Override
                public void onCancelClicked() {
                    registerForPush();
                }
            });
            updateDialog.showPopUp();
        } else {
            registerForPush();
        }
    }

    /**
     * Compares dotted version numbers part by part; a missing part counts as 0, so "1.0" equals
     * "1" and "1.10" is newer than "1.9".
     */
    private boolean isNewerVersion(String serverVersion, String appVersion) {
        // split takes a regular expression, so the dot is escaped; "1.2.3" gives three parts.
        String[] serverParts = serverVersion.split("\\.");
        String[] appParts = appVersion.split("\\.");
        // Trace "1.10" against "1.9": part 0 gives 1 and 1, which are equal; part 1 gives 10 and
        // 9, which differ, so it returns true. For "2" against "2.0.0", every padded part is 0,
        // the loop ends, and it returns false.
        for (int i = 0; i < Math.max(serverParts.length, appParts.length); i++) {
            int serverPart = i < serverParts.length ? Integer.parseInt(serverParts[i].trim()) : 0;
            int appPart = i < appParts.length ? Integer.parseInt(appParts[i].trim()) : 0;
            if (serverPart != appPart) {
                return serverPart > appPart;
            }
        }
        return false;
    }

    /**
     * Registers with GCM off the main thread (register blocks) and hands the token to
     * registrationCallback on the main looper. A failed registration passes an empty token, so
     * the login still happens.
     */
    private void registerForPush() {
        // A plain thread is used because register blocks on the network; the Handler below posts
        // the result back to the main thread, where the login call and UI work run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token;
                try {
                    token = GoogleCloudMessaging.getInstance(SplashActivity.this).register(SENDER_ID);
                } catch (IOException e) {
                    e.printStackTrace();
                    token = "";
                }

                // Copied into a final local so the anonymous Runnable can capture it, since token
                // is assigned in two branches.
                final String registrationId = token;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        registrationCallback(registrationId);
                    }
                });
            }
        }).start();
    }

    /**
     * GCMRegistrationListener callback; here it only forwards the token to the login request.
     */
    @Override
    public void registrationCallback(String registrationId) {
        callLoginApi(registrationId);
    }

    private void callLoginApi(String pushToken) {
        if (NetworkClient.isNetworkConnected(this)) {
            Map<String, String> requestBody = new HashMap<>();
            // The device id and push token identify this install to the server; the token is empty
            // after a failed registration.
            requestBody.put("device_id", getInstallDeviceId());
            requestBody.put("push_token", pushToken);

            MyApiEndpointInterface service = new RestClient().getApiService();

            Call<ResponseBody> call = service.login(requestBody);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> res) {
                    if (res.code() == 200) {
                        try {
                            // Parsed straight from the body with Gson, without the JSONObject step
                            // the config reply uses; the user fields come from its data object.
                            UserLoginResponse loginResponse = new Gson().fromJson(res.body().string(), UserLoginResponse.class);
                            UserDetails userDetails = loginResponse.getData();

                            AppPreferences.setPreference("auth_token", userDetails.getAuthToken());
                            AppPreferences.setPreference("user_id", userDetails.getUserId());
                            AppPreferences.setPreference("referrer_code", userDetails.getReferrerCode());

                            // Runs only after all three session values are stored, because the
                            // next screens send auth_token with their requests.
                            openNextScreen();
                        } catch (IOException e) {
                            e.printStackTrace();
                            progressWheel.setVisibility(View.GONE);
                        }
                    } else {
                        progressWheel.setVisibility(View.GONE);
                        Toast.makeText(SplashActivity.this, res.message(), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    progressWheel.setVisibility(View.GONE);
                    Toast.makeText(SplashActivity.this, "Something went wrong, try later!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            progressWheel.setVisibility(View.GONE);
            Snackbar.make(findViewById(android.R.id.content), "Please check your internet connection", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The platform's ANDROID_ID, or when that is null a random id kept under "device_id".
     */
    private String getInstallDeviceId() {
        // ANDROID_ID is read first on every call. The stored random id is only read, or created,
        // when the platform returns null, and once stored it is reused on later launches.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
            deviceId = AppPreferences.getPreference("device_id");
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                AppPreferences.setPreference("device_id", deviceId);
            }
        }
        return deviceId;
    }

    /**
     * The first launch opens the intro once ("demo_shown"); later launches open the home screen.
     */
    private void openNextScreen() {
        Intent intent;
        // The flag is set before the intro starts, so the intro is not shown again even if the
        // user leaves it early.
        if (!AppPreferences.getBoolPreference("demo_shown")) {
            AppPreferences.setBoolPreference("demo_shown", true);
            intent = new Intent(this, DemoActivity.class);
        } else {
            intent = new Intent(this, HomeActivity.class);
        }
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }
}
