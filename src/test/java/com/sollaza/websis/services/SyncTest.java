/*
 * Checks the background academics sync. WebsisBroadcastReceiver turns the alarm's fetch action
 * into a WebsisService start. The service fetches the academics, saves the per-type files, uploads
 * to the Firebase database under the current registration number, and posts notification 100
 * titled after what changed since the saved academics. The sync helper deletes the per-semester
 * files, runs the service once, waits for the files to reappear and returns the notification's
 * title. The store helper writes the academics that the next run compares against.
 */
package com.sollaza.websis.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.model.Academics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestApp {

    /**
     * Built when the test instance is constructed, from the context provided by TestApp.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void syncBroadcastFetchesSavesUploadsAndNotifies() throws Exception {
        // An upload for Aarav first: the next student's academics go under their own number
        storeLogin("150905123", "1997-08-15");
        // A first upload under another number, then a cleared users node, so the key check at 436
        // shows where the second student's data goes.
        FirebaseSync.uploadAcademics(new Academics());
        storeLogin("170901001", "1999-06-30");
        FirebaseDatabase.getInstance().getReference().child("users").setValue(null);

        // The count is taken first so the check at 441 ignores requests made by earlier steps.
        int fetches = requestCount("/websis/academics-together.php");
        // The alarm's broadcast, as SplashActivity schedules it
        context.sendBroadcast(new Intent(context, WebsisBroadcastReceiver.class)
                .setAction(WebsisService.ACTION_FETCH_ACADEMICS));
        // Idling delivers the broadcast to the receiver, which starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(WebsisService.class.getName(), started.getComponent().getClassName());
        assertEquals(WebsisService.ACTION_FETCH_ACADEMICS, started.getAction());

        // Calling onHandleIntent directly runs the fetch on the test thread instead of on a worker
        // queue.
        Robolectric.buildService(WebsisService.class, started).create().get().onHandleIntent(started);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification and the saved attendance file both appear asynchronously, so both are
        // awaited.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(manager).size() > 0 && FileUtility.loadAttendance(context) != null;
            }
        });

        // Kabir's first semester has attendance only: the attendance notification, opening MainActivity
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("Attendance", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // That semester's attendance on the server lists three subjects.
        assertEquals(3, FileUtility.loadAttendance(context).size());
        assertTrue(database().contains("\"Engineering Graphics: ENG 1001\""));
        // Stripping whitespace makes the prefix check independent of JSON formatting. The users
        // node must hold the current number first.
        assertTrue(database().replaceAll("\\s", "").startsWith("{\"users\":{\"170901001\":{"));

        // One alarm, one fetch: the service's after-fetch broadcast does not start it again
        shadowOf(Looper.getMainLooper()).idle();
        // A second idle would deliver any broadcast the service sent. No new service start means
        // the receiver did not run the fetch again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Exactly one more academics request than before the broadcast.
        assertEquals(fetches + 1, requestCount("/websis/academics-together.php"));
    }

    /** What changed since the saved academics picks the notification, or none. */
    @Test
    public void notificationMatchesWhatChanged() throws Exception {
        storeLogin("150905123", "1997-08-15");
        ApiClient.ApiService api = ApiClient.getService();
        String token = FirebaseInstanceId.getInstance().getToken();

        // Semester 1 saved, semester 2 fetched: attendance and marks changed, the GPAs did not
        store(api.fetchAcademics("150905123", "1997-08-15", token, 1).execute().body());
        prefs.edit().putInt(context.getString(R.string.key_selected_semester), 2).apply();
        assertEquals("Attendance and Marks", sync());

        // Nothing changed since an update just now: silent; since three days ago: "Nothing"
        assertNull(sync());
        String lastUpdated = context.getString(R.string.last_updated);
        // Three days is 3 × 24 × 3600 × 1000 = 259,200,000 ms. The 1000L makes the arithmetic
        // long. Moving the stored time back that far makes the unchanged run report "Nothing".
        prefs.edit().putLong(lastUpdated, prefs.getLong(lastUpdated, 0) - 3 * 24 * 3600 * 1000L).apply();
        assertEquals("Nothing", sync());

        // Only the GPAs changed (saved without their details): shown in May and December only
        store(api.fetchAcademicsNoCookie("150905123", "1997-08-15", token, 2).execute().body());
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, with 5 for May and 12 for
        // December.
        assertEquals(month == 5 || month == 12 ? "GPA" : null, sync());
        if (month == 5 || month == 12) {
            Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
            assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("random boy"));
        }

        // Notifications switched off: silent
        store(api.fetchAcademics("150905123", "1997-08-15", token, 1).execute().body());
        prefs.edit().putBoolean(context.getString(R.string.key_notifications), false).apply();
        assertNull(sync());
    }

    @Test
    public void savedFilesAreNamedPerSemester() throws Exception {
        // A null token is passed because only the files are under test here.
        Academics academics = ApiClient.getService().fetchAcademics("150905123", "1997-08-15", null, 2).execute().body();
        for (String type : new String[]{"academics", "attendance", "gpa", "marks"}) {
            FileUtility.saveSemesterData(context, academics, type);
        }
        String selectedSemester = context.getString(R.string.key_selected_semester);
        // The loaders read the files of the selected semester, so it must match the fetched one.
        prefs.edit().putInt(selectedSemester, 2).apply();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return FileUtility.loadAttendance(context) != null && FileUtility.loadMarks(context) != null
                        && FileUtility.loadGpa(context) != null && FileUtility.loadAcademics(context) != null;
            }
        });
        assertEquals(academics.getSubjects().toString(), FileUtility.loadAttendance(context).toString());
        assertEquals(academics.getMarks().toString(), FileUtility.loadMarks(context).toString());

        // Another semester has no attendance or marks yet; GPAs and academics are not per semester
        prefs.edit().putInt(selectedSemester, 3).apply();
        // Semester 3 files were never written, so attendance and marks load as null.
        assertNull(FileUtility.loadAttendance(context));
        assertNull(FileUtility.loadMarks(context));
        assertEquals(academics.getGpas().toString(), FileUtility.loadGpa(context).toString());
        assertNotNull(FileUtility.loadAcademics(context));
    }

    /** Saves academics as the previous data that the service compares with. */
    private void store(final Academics academics) throws Exception {
        // Saving completes asynchronously. The await compares toString forms until the loaded
        // academics equal the saved ones.
        FileUtility.saveSemesterData(context, academics, "academics");
        await(new Callable<Boolean>() {
            public Boolean call() {
                Academics saved = FileUtility.loadAcademics(context);
                return saved != null && saved.toString().equals(academics.toString());
            }
        });
    }

    /** Runs the service once; gives the title of the notification it posted, or null. */
    private String sync() throws Exception {
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means a null title at the end proves that this run posted nothing.
        manager.cancelAll();
        final File dir = context.getFilesDir();
        for (String name : dir.list()) {
            // The per-semester files and the GPA file are deleted so the await below waits for
            // this run's writes. The academics file is kept because it is the data the run
            // compares with.
            if (name.startsWith("attendance-") || name.startsWith("marks-") || name.startsWith("gpa")) {
                new File(dir, name).delete();
            }
        }
        Intent intent = new Intent(context, WebsisService.class).setAction(WebsisService.ACTION_FETCH_ACADEMICS);
        Robolectric.buildService(WebsisService.class, intent).create().get().onHandleIntent(intent);
        // Done when every file is saved again and the academics file holds the same GPAs
        await(new Callable<Boolean>() {
            public Boolean call() {
                Academics academics = FileUtility.loadAcademics(context);
                return FileUtility.loadAttendance(context) != null && FileUtility.loadMarks(context) != null
                        && FileUtility.loadGpa(context) != null && academics != null
                        && academics.getGpas().toString().equals(FileUtility.loadGpa(context).toString());
            }
        });
        // A missing notification gives null, which the caller reads as a silent run.
        Notification notification = shadowOf(manager).getNotification(100);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
