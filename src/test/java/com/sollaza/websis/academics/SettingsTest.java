/*
 * Drives the settings screen by tapping rows of its preference list and the dialogs they open,
 * then checks the values kept in default SharedPreferences and the summaries shown. The first test
 * changes every simple preference, then a theme change that restarts the screen, which must read
 * every summary back. The second test re-logs in from the credentials dialog, lets the main screen
 * fetch and store the new student's academics, logs out to a cleared LoginActivity task, and logs
 * the first student in again. The last test keeps the credentials dialog open after an HTTP error.
 */
package com.sollaza.websis.academics;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.activities.SettingsActivity;
import com.sollaza.websis.data.FileUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends TestApp {

    /**
     * Fields are built with the test instance, so every test reads and writes the same default
     * preferences file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so each one starts with the same stored, logged-in student.
        storeLogin("150905123", "1997-08-15");
    }

    /**
     * setup creates, starts and resumes the activity, so its fragment is attached and found by the
     * "Settings" tag.
     */
    static SettingsFragment open(Intent intent) {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
    }

    /** Taps the preference's row in the list; gives the dialog shown last. */
    static Dialog click(SettingsFragment settings, int key) {
        // The row is found by its preference key through the adapter's position callback, not by
        // its place in the layout.
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(settings.getString(key));
        // A row only gets a view holder once it is laid out, so it is scrolled to first and the
        // looper idled.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling again lets the click's dialog appear; if no dialog opens, this returns whichever
        // dialog was shown last.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ShadowDialog.getLatestDialog();
    }

    static String summary(SettingsFragment settings, int key) {
        // The preference must have a summary set, as toString is called on it.
        return settings.findPreference(settings.getString(key)).getSummary().toString();
    }

    @Test
    public void dialogsStoreValuesAndSummaries() throws Exception {
        // The previous_activity extra is checked later to survive the restart that a theme change
        // causes.
        SettingsFragment settings = open(new Intent().putExtra(app.getString(R.string.previous_activity), "MainActivity"));
        // Defaults with no stored value: light theme and an hourly sync.
        assertEquals("Light", summary(settings, R.string.key_theme));
        assertEquals("Every hour", summary(settings, R.string.key_sync_interval));

        click(settings, R.string.key_default_screen).findViewById(R.id.marks).performClick();
        assertEquals("Marks", preferences.getString(app.getString(R.string.key_default_screen), null));
        assertEquals("Marks", summary(settings, R.string.key_default_screen));

        // Mini mode on asks first: cancel turns it off again, OK keeps it
        Dialog miniMode = click(settings, R.string.key_mini_mode);
        assertTrue(miniMode.isShowing());
        miniMode.findViewById(R.id.dialog_cancel).performClick();
        // The default given is true, so this passes only when false was stored.
        assertFalse(preferences.getBoolean(app.getString(R.string.key_mini_mode), true));
        click(settings, R.string.key_mini_mode).findViewById(R.id.dialog_ok).performClick();
        // The default given is false here, so this passes only when true was stored.
        assertTrue(preferences.getBoolean(app.getString(R.string.key_mini_mode), false));

        Dialog sync = click(settings, R.string.key_sync_interval);
        ((SeekBar) sync.findViewById(R.id.seek_bar)).setProgress(3);
        // The dialog shows the chosen step's label in brackets while the seek bar moves.
        assertEquals("[Every 12 hours]", text(sync.findViewById(R.id.dialog_layout), R.id.seek_bar_value));
        sync.findViewById(R.id.dialog_ok).performClick();
        // The interval is stored as the platform's half-day constant in milliseconds, not as the
        // seek bar step.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, preferences.getLong(app.getString(R.string.key_sync_interval), 0));
        assertEquals("Every 12 hours", summary(settings, R.string.key_sync_interval));

        // The request method is stored lowercase and shown capitalized in the summary.
        click(settings, R.string.key_request_method).findViewById(R.id.old).performClick();
        assertEquals("old", preferences.getString(app.getString(R.string.key_request_method), null));
        assertEquals("Old", summary(settings, R.string.key_request_method));

        // Only the semesters up to the student's current one (4) are offered
        Dialog semester = click(settings, R.string.key_selected_semester);
        // The current semester, 4, comes from the stored profile; later semesters are hidden.
        assertEquals(View.VISIBLE, semester.findViewById(R.id.semester_4).getVisibility());
        assertEquals(View.GONE, semester.findViewById(R.id.semester_5).getVisibility());
        semester.findViewById(R.id.semester_3).performClick();
        // The semester is stored as an int; the summary adds the ordinal suffix.
        assertEquals(3, preferences.getInt(app.getString(R.string.key_selected_semester), 0));
        assertEquals("3rd Semester", summary(settings, R.string.key_selected_semester));

        // A new theme reopens the screen, which reads every summary back
        click(settings, R.string.key_theme).findViewById(R.id.theme_dark).performClick();
        // The theme is stored before the screen restarts.
        assertEquals("Dark", preferences.getString(app.getString(R.string.key_theme), null));
        // The theme change starts a fresh SettingsActivity and finishes this one.
        Intent reopened = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertTrue(settings.getActivity().isFinishing());
        assertEquals("MainActivity", reopened.getStringExtra(app.getString(R.string.previous_activity)));
        // The new screen has no state of the old one, so these summaries come only from stored
        // preferences.
        SettingsFragment again = open(reopened);
        assertEquals("Dark", summary(again, R.string.key_theme));
        assertEquals("Marks", summary(again, R.string.key_default_screen));
        assertEquals("Every 12 hours", summary(again, R.string.key_sync_interval));
        assertEquals("Old", summary(again, R.string.key_request_method));
        assertEquals("3rd Semester", summary(again, R.string.key_selected_semester));
    }

    @Test
    public void logoutLeadsToLoginAndReloginStoresTheNewProfile() throws Exception {
        // No previous_activity extra is needed for these paths.
        SettingsFragment settings = open(new Intent());
        Dialog login = click(settings, R.string.key_login_credentials);
        EditText registrationNumber = (EditText) login.findViewById(R.id.registrationNumber);
        EditText birthDate = (EditText) login.findViewById(R.id.birthDate);
        // The credentials dialog starts filled with the stored login.
        assertEquals("150905123", registrationNumber.getText().toString());
        assertEquals("1997-08-15", birthDate.getText().toString());

        registrationNumber.setText("160953042");
        birthDate.setText("1998-12-04");
        login.findViewById(R.id.dialog_ok).performClick();
        // A wrong birth date is answered in the dialog's own error line, with no separate dialog.
        await(() -> text(login.findViewById(R.id.dialog_layout), R.id.error).equals("Invalid credentials"));
        // On failure the dialog stays open and the stored profile remains the earlier student's.
        assertTrue(login.isShowing());
        assertEquals("Aarav Sharma", Websis.getProfile().getData().getStudentInformation().getName());

        birthDate.setText("1998-12-03");
        login.findViewById(R.id.dialog_ok).performClick();
        // On success the dialog closes and the new student's profile replaces the old one.
        await(() -> !login.isShowing() && Websis.getProfile() != null
                && "Diya Nair".equals(Websis.getProfile().getData().getStudentInformation().getName()));
        assertTrue(preferences.getBoolean(app.getString(R.string.key_logged_in), false));
        // Diya's academics are fetched and stored by the main screen
        startMain(main -> !AttendanceFragment.allAttendanceRecords.isEmpty() && FileUtility.loadAttendance(app) != null);
        // The codes are listed in the order the attendance file stores them.
        assertEquals("[MAT 1201, PHY 1001, ICT 1201, ECE 1001, PHY 1011]", codes(FileUtility.loadAttendance(app)).toString());

        Dialog logout = click(settings, R.string.key_logout);
        // Logout removes the logged-in key itself, not only sets it to false.
        assertFalse(preferences.contains(app.getString(R.string.key_logged_in)));
        assertNull(Websis.getProfile());
        assertEquals("Logged out", text(logout.findViewById(R.id.dialog_layout), R.id.title));
        // The OK button of the "Logged out" dialog is what starts the login screen.
        logout.findViewById(R.id.dialog_ok).performClick();
        Intent next = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task, so back cannot return to the settings screen.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The next student's main screen shows their own subjects, none of Diya's
        LoginActivity loginScreen = login("150905123", "1997-08-15");
        await(() -> loginScreen.isFinishing() && Websis.getProfile() != null);
        // Waits until the main screen has loaded attendance for the student now logged in.
        startMain(main -> !AttendanceFragment.allAttendanceRecords.isEmpty());
        // Aarav's subjects of the semester still selected
        assertEquals("[MAT 1201, CHM 1001, ECE 1001, CSE 1011, HUM 1001]", codes(AttendanceFragment.allAttendanceRecords).toString());
    }

    @Test
    public void reloginAnsweredWithAServerErrorKeepsTheDialogOpen() throws Exception {
        // The base path points where the server answers with an HTTP error status.
        withServer("{server}missing/", () -> {
            final Dialog login = click(open(new Intent()), R.string.key_login_credentials);
            login.findViewById(R.id.dialog_ok).performClick();
            // The progress bar hiding marks the request as finished, failed or not.
            await(() -> login.findViewById(R.id.progressBar).getVisibility() == View.GONE);
            // An error status is not taken as a login, so the dialog stays open.
            assertTrue(login.isShowing());
            return null;
        });
    }
}
