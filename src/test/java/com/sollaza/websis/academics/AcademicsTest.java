package com.sollaza.websis.academics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sollaza.websis.R;
import com.sollaza.websis.TestServer;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.custom.TopSheetDialog;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Subject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcademicsTest {

    static final String REGISTRATION_NUMBER = "150905123", BIRTH_DATE = "1997-08-15";

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // A new process starts with no academics in the pages' static lists
        AttendanceFragment.attendanceRecords.clear();
        AttendanceFragment.allAttendanceRecords.clear();
        MarksFragment.marks.clear();
        GpaFragment.gpaEntries.clear();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Aarav's login as LoginActivity stores it (profile file, credential preferences), with the
     * given semester selected and the data marked fresh, so the academics screen does not refresh
     * by itself. Each extra semester gets the attendance and marks files a refresh of it saves.
     */
    static SharedPreferences storeLogin(int selectedSemester, int... refreshedSemesters) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ApiClient.ApiService service = ApiClient.getService();
        FileUtility.saveProfile(context, service.fetchProfile(REGISTRATION_NUMBER, BIRTH_DATE, null).execute().body());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit()
                .putString(context.getString(R.string.key_registration_number), REGISTRATION_NUMBER)
                .putString(context.getString(R.string.key_birth_date), BIRTH_DATE)
                .putBoolean(context.getString(R.string.key_logged_in), true)
                .putBoolean(context.getString(R.string.key_websis_down), false)
                .putInt(context.getString(R.string.key_selected_semester), selectedSemester)
                .putLong(context.getString(R.string.last_updated), System.currentTimeMillis()).apply();
        await(() -> Websis.getProfile() != null);
        for (final int semester : refreshedSemesters) {
            Academics academics = service.fetchAcademics(REGISTRATION_NUMBER, BIRTH_DATE, null, semester).execute().body();
            FileUtility.saveSemesterData(context, academics, "attendance");
            FileUtility.saveSemesterData(context, academics, "marks");
            final int size = academics.getSubjects().size();
            preferences.edit().putInt(context.getString(R.string.key_selected_semester), semester).commit();
            await(() -> FileUtility.loadAttendance(context) != null && FileUtility.loadAttendance(context).size() == size
                    && FileUtility.loadMarks(context) != null);
            preferences.edit().putInt(context.getString(R.string.key_selected_semester), selectedSemester).commit();
        }
        return preferences;
    }

    /** MainActivity as the launcher reaches it, once its academics pages are shown. */
    static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(AttendanceFragment.getInstance(), main) && shown(GpaFragment.getInstance(), main)
                && shown(MarksFragment.getInstance(), main));
        return main;
    }

    private static boolean shown(android.support.v4.app.Fragment page, MainActivity main) {
        return page != null && page.getActivity() == main && page.isResumed();
    }

    static String text(Object fragment, int id) {
        return ((TextView) ((android.support.v4.app.Fragment) fragment).getView().findViewById(id)).getText().toString();
    }

    static List<String> codes(List<Subject> subjects) {
        List<String> codes = new ArrayList<>();
        for (Subject subject : subjects) {
            codes.add(subject.getSubjectName());
        }
        return codes;
    }

    @Test
    public void refreshFillsTheSelectedSemesterAndSavesIt() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = storeLogin(3);
        MainActivity main = startMain();
        assertTrue(AttendanceFragment.attendanceRecords.isEmpty());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        await(() -> FileUtility.loadAcademics(context) != null && FileUtility.loadGpa(context) != null
                && FileUtility.loadAttendance(context) != null && FileUtility.loadMarks(context) != null);

        // Semester 3 of the stand-in's data: six subjects, one (MAT 2101, 73%) under 75%
        assertEquals("[MAT 2101, CSE 2101, CSE 2102, CSE 2103, CSE 2111, HUM 2101]",
                codes(AttendanceFragment.attendanceRecords).toString());
        assertEquals(6, AttendanceFragment.allAttendanceRecords.size());
        assertEquals("1 subject has attendance below 75%", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));
        assertEquals(3, GpaFragment.gpaEntries.size());
        assertTrue(text(GpaFragment.getInstance(), R.id.cgpa).contains("7.42"));
        assertEquals(5, MarksFragment.marks.size());
        assertEquals("Total: 181.0 / 230.0", text(MarksFragment.getInstance(), R.id.totalMarks));

        assertEquals(3, preferences.getInt(context.getString(R.string.key_selected_semester), 0));
        assertEquals("1", preferences.getString(context.getString(R.string.key_less_attendance_subjects), null));
        assertEquals("7.42", preferences.getString(context.getString(R.string.key_cgpa), null));
        assertEquals("181.0", preferences.getString(context.getString(R.string.key_obtained_marks), null));
        assertEquals(3, FileUtility.loadAcademics(context).getSelectedSemester());
        assertEquals(3, FileUtility.loadGpa(context).size());
        assertEquals(codes(AttendanceFragment.attendanceRecords), codes(FileUtility.loadAttendance(context)));
        assertEquals(5, FileUtility.loadMarks(context).size());
    }

    @Test
    public void semesterButtonStoresTheChoiceAndReloadsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = storeLogin(4, 2);
        MainActivity main = startMain();
        assertEquals("No attendance yet", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_change_semester, 0);
        await(() -> ShadowDialog.getLatestDialog() instanceof TopSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        TopSheetDialog sheet = (TopSheetDialog) ShadowDialog.getLatestDialog();
        // Aarav is in semester 4: the later semesters are hidden
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.semester_4).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.semester_5).getVisibility());

        sheet.findViewById(R.id.semester_2).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
        assertEquals(2, preferences.getInt(context.getString(R.string.key_selected_semester), 0));
        assertEquals("[MAT 1201, CHM 1001, ECE 1001, CSE 1011, HUM 1001]",
                codes(AttendanceFragment.attendanceRecords).toString());
        assertEquals("1 subject has attendance below 75%", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));
        assertEquals(4, MarksFragment.marks.size());
        assertEquals("Total: 136.0 / 180.0", text(MarksFragment.getInstance(), R.id.totalMarks));
    }
}
