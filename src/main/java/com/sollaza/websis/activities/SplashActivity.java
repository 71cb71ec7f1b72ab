/*
 * Runs at launch: it decides whether to go to the main screen, the login screen or the store, and
 * it starts background work. onCreate performs a one-time file deletion and takes the credentials
 * from the cached profile or from preferences into fields. A background task then schedules a
 * repeating sync broadcast with those fields. If Google Play Services is available, it either
 * navigates after an optional 2-second delay or, for stored, logged-in credentials with no cached
 * profile, calls login(), which fetches the profile and saves it. Separately, it subscribes to
 * four messaging topics and sends the messaging token with the saved credentials.
 */
package com.sollaza.websis.activities;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.services.WebsisBroadcastReceiver;
import com.sollaza.websis.services.WebsisService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {
    /**
     * These three fields are filled in onCreate before any background task starts, and are then
     * read by scheduleSync, the delayed Runnable and login.
     */
    private String registrationNumber;
    private String birthDate;
    private boolean loggedIn;

    // Request code for the Google Play Services error dialog
    private int playServicesRequestCode = 1001;
    // Dialog displayed if Google Play Services is unavailable
    private Dialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean splashScreenEnabled = sharedPreferences.getBoolean(getString(R.string.key_splash_screen), true);
        boolean filesNewlyUpdated = sharedPreferences.getBoolean(getString(R.string.delete_files), true);

        // apply updates the in-memory preferences at once, so the next read returns 20180225 and
        // the version check below always passes; deletion then depends only on the delete_files
        // flag.
        editor.putInt(getString(R.string.version_code), 20180225).apply();
        int currentVersionCode = sharedPreferences.getInt(getString(R.string.version_code), 0);

        // The flag defaults to true. On the first launch the files are deleted and the flag is
        // stored as false, so later launches skip this step.
        if (filesNewlyUpdated && currentVersionCode >= 20180213) {
            // Delete the stored files once after the update
            Websis.deleteFiles();

            editor.putBoolean(getString(R.string.delete_files), false).apply();
        }

        final Profile profile = Websis.getProfile();

        // A cached profile takes priority; otherwise the stored preference values are used, and
        // either may be null.
        registrationNumber = profile != null ? profile.getData().getRegistrationNumber() : sharedPreferences.getString(getString(R.string.key_registration_number), null);
        birthDate = profile != null ? profile.getData().getBirthDate() : sharedPreferences.getString(getString(R.string.key_birth_date), null);
        loggedIn = sharedPreferences.getBoolean(getString(R.string.key_logged_in), false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        overridePendingTransition(R.anim.fade_in, R.anim.zoom_out);

        // This task runs whether or not the Play Services check below succeeds. It reads the
        // credential fields, which are already set at this point.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                scheduleSync();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (checkPlayServices()) {
            int duration = 0;

            // The first launch waits 2000 ms and then stores false, so every later launch
            // navigates with a delay of 0.
            if (splashScreenEnabled) {
                duration = 2000;

                editor.putBoolean(getString(R.string.key_splash_screen), false).apply();
            }

            // The delayed path handles a cached profile and incomplete or logged-out credentials;
            // only stored, logged-in credentials without a cached profile go to the network login.
            if (profile != null || registrationNumber == null || birthDate == null || !loggedIn) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bundle extras = getIntent().getExtras();
                        String intentData = null;

                        if (extras != null)
                            intentData = extras.getString("intent");

                        // The "intent" extra selects the target: "market" opens the store page,
                        // "delete" removes the files and starts nothing, and anything else starts
                        // MainActivity or LoginActivity.
                        if (intentData != null && intentData.equals("market")) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.sollaza.websis")));
                            finish();
                        } else if (intentData != null && intentData.equals("delete")) {
                            Websis.deleteFiles();

                        } else {
                            // The same three-part credential check as the branch above picks the
                            // destination. With a cached profile, the registration number and
                            // birth date come from it, while loggedIn still comes from
                            // preferences.
                            startActivity(new Intent(SplashActivity.this,
                                    (registrationNumber != null && birthDate != null && loggedIn) ? MainActivity.class : LoginActivity.class));
                            finish();
                        }
                    }
                }, duration);
            } else {
                login();
            }

            // Topic subscriptions and the token upload run off the main thread, and only after
            // Play Services has been found available.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Subscribe to websis, attendance, gpa, marks topics
                    subscribeToTopic("websis");
                    subscribeToTopic("attendance");
                    subscribeToTopic("gpa");
                    subscribeToTopic("marks");

                    updateFcmToken();

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The Play Services dialog is dismissed before destruction so it does not outlive this
     * activity's window.
     */
    @Override
    public void onDestroy() {
        registrationNumber = null;
        birthDate = null;

        if (errorDialog != null && errorDialog.isShowing())
            errorDialog.dismiss();

        errorDialog = null;

        super.onDestroy();
    }

    /**
     * Schedules a broadcast to WebsisBroadcastReceiver that asks for academics to be fetched with
     * the current credential fields, which may be null.
     */
    private void scheduleSync() {
        Intent intent = new Intent(this, WebsisBroadcastReceiver.class);
        intent.setAction(WebsisService.ACTION_FETCH_ACADEMICS);
        intent.putExtra(WebsisService.EXTRA_PARAM_REGISTRATION_NUMBER, registrationNumber);
        intent.putExtra(WebsisService.EXTRA_PARAM_BIRTH_DATE, birthDate);

        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with request code 42, so the new
        // one carries this launch's credential extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                42, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The default is one hour. The first alarm fires
        // about 1 ms from now.
        long defaultSyncInterval = AlarmManager.INTERVAL_HOUR;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Retrieve the alarms time interval based on user preferred interval. Default: 1 hour
        long interval = sharedPreferences.getLong(getString(R.string.key_sync_interval), defaultSyncInterval);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1, interval, pendingIntent);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false, whether a dialog or a toast was shown, and
        // onCreate then skips navigation and messaging setup.
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // Let the user resolve the error through the dialog
                errorDialog = googleApiAvailability.getErrorDialog(this, resultCode, playServicesRequestCode);

                // The dialog is shown only while the activity is not finishing, so it is never
                // attached to an activity that is being torn down.
                if (!isFinishing())
                    errorDialog.show();
            } else {
                Log.i(getClass().getSimpleName(), "This device is not supported. Google Play Services needs to be installed");
                Toast.makeText(getApplicationContext(), "This device is not supported. Google Play Services needs to be installed", Toast.LENGTH_LONG).show();
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            }

            return false;
        }

        return true;
    }

    /**
     * Reached only when both credential fields are non-null, which the equals calls in
     * validateCredentials need. If validation fails, no request is made and no activity is
     * started.
     */
    private void login() {
        if (validateCredentials(registrationNumber, birthDate)) {
            // The current messaging token is sent with the credentials, and the callback runs
            // after the response arrives.
            ApiClient.getService().fetchProfile(registrationNumber, birthDate, FirebaseInstanceId.getInstance().getToken()).enqueue(new Callback<Profile>() {
                @Override
                public void onResponse(Call<Profile> call, Response<Profile> response) {
                    final Profile profile = response.body();
                    // A missing body counts as an error. On error nothing is saved and the login
                    // screen is started, as it is on a network failure.
                    boolean error = profile == null || profile.isError();

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (!error) {
                        // Save the credentials and mark the user as logged in
                        editor.putString(getString(R.string.key_registration_number), registrationNumber)
                                .putString(getString(R.string.key_birth_date), birthDate)
                                .putBoolean(getString(R.string.key_logged_in), true)
                                .putBoolean(getString(R.string.key_websis_down), false)
                                .apply();

                        FirebaseSync.uploadProfile(profile);

                        FileUtility.saveProfile(SplashActivity.this, profile);

                        String studentName = profile != null ? profile.getData().getStudentInformation().getName() : "";
                        String studentEmail = profile != null ? profile.getData().getContactInformation().getEmail() : "";

                        // These static views of MainActivity are updated only when they are
                        // non-null, which is when that screen's navigation header is set up.
                        if (MainActivity.navNameView != null)
                            MainActivity.navNameView.setText(studentName);

                        if (MainActivity.avatarText != null)
                            MainActivity.avatarText.setText(String.valueOf(studentName.charAt(0)));

                        if (MainActivity.navEmailView != null)
                            MainActivity.navEmailView.setText(studentEmail);

                        Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);

                        finish();
                    } else {
                        onFailure(call, new Throwable(response.message()));
                    }
                }

                @Override
                public void onFailure(Call<Profile> call, Throwable throwable) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
            });
        }
    }

    private void subscribeToTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    /**
     * Uses the credentials saved in preferences, not the fields, so it sends the token only for a
     * user already stored as logged in.
     */
    private void updateFcmToken() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String registrationNumber = sharedPreferences.getString(getString(R.string.key_registration_number), null);
        String birthDate = sharedPreferences.getString(getString(R.string.key_birth_date), null);
        boolean loggedIn = sharedPreferences.getBoolean(getString(R.string.key_logged_in), false);

        if (registrationNumber != null && birthDate != null && loggedIn) {
            ApiClient.getService().saveFirebaseToken(registrationNumber, birthDate,
                    FirebaseInstanceId.getInstance().getToken()).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                }

                @Override
                public void onFailure(Call<Void> call, Throwable throwable) {
                    // The response body is ignored; only failures are recorded, in the crash log.
                    FirebaseCrash.log("Retrofit Error: " + throwable.getMessage());
                }
            });
        }
    }

    /**
     * Requires a 9-character registration number and a birth date in the form dddd-dd-dd, as in
     * "1999-04-12". "1999-4-12" fails both the length test and the pattern.
     */
    private boolean validateCredentials(String registrationNumber, String birthDate) {
        return !registrationNumber.equals("")
                && !birthDate.equals("")
                && registrationNumber.length() == 9
                && birthDate.length() == 10
                && birthDate.matches("^\\d{4}-\\d{2}-\\d{2}$");
    }
}
