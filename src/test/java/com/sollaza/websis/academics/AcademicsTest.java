/*
 * Robolectric tests drive MainActivity's toolbar, tab bar and semester sheet, then check the
 * attendance, GPA and marks pages. They check the lists and labels those pages show, and that the
 * same results reach SharedPreferences and the files FileUtility loads. The pages' lists are
 * static fields read through getInstance() and the class names, so each check depends on the
 * refresh and semester actions refilling those statics. Refresh work finishes off the calling
 * step, so every test first waits for a condition that holds only once the results are stored.
 */
package com.sollaza.websis.academics;

import android.content.SharedPreferences;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.custom.TopSheetDialog;
import com.sollaza.websis.data.FileUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcademicsTest extends TestApp {

    @Before
    public void setUp() {
        // Runs before each test because the fragment lists checked below are static and outlive
        // any one activity.
        clearPages();
    }

    @Test
    public void refreshFillsTheSelectedSemesterAndSavesIt() throws Exception {
        // The argument matches the semester expected in the key_selected_semester preference
        // afterwards, 3.
        SharedPreferences preferences = storeLogin(3);
        MainActivity main = startMain();
        // The list starts empty, so every row seen after the refresh came from it.
        assertTrue(AttendanceFragment.attendanceRecords.isEmpty());

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        // All four stored files are awaited, not just the lists, because the assertions below read
        // both in-memory and stored results.
        await(() -> FileUtility.loadAcademics(context) != null && FileUtility.loadGpa(context) != null
                && FileUtility.loadAttendance(context) != null && FileUtility.loadMarks(context) != null);

        // Semester 3 of the stand-in's data: six subjects, one (MAT 2101, 73%) under 75%
        assertEquals("[MAT 2101, CSE 2101, CSE 2102, CSE 2103, CSE 2111, HUM 2101]",
                codes(AttendanceFragment.attendanceRecords).toString());
        // allAttendanceRecords is the unfiltered list, and with no filter applied it has the same
        // six subjects.
        assertEquals(6, AttendanceFragment.allAttendanceRecords.size());
        assertEquals("1 subject has attendance below 75%", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));
        assertEquals(3, GpaFragment.gpaEntries.size());
        // contains is used because the label wraps the value in more text, as GpaTest shows with
        // "CGPA: ~7.42 (approximate)".
        assertTrue(text(GpaFragment.getInstance(), R.id.cgpa).contains("7.42"));
        assertEquals(5, MarksFragment.marks.size());
        // Obtained and maximum marks are both shown with one decimal.
        assertEquals("Total: 181.0 / 230.0", text(MarksFragment.getInstance(), R.id.totalMarks));

        // The semester is stored as an int and the summary values as strings, so a default of 0 or
        // null means nothing was saved.
        assertEquals(3, preferences.getInt(context.getString(R.string.key_selected_semester), 0));
        assertEquals("1", preferences.getString(context.getString(R.string.key_less_attendance_subjects), null));
        assertEquals("7.42", preferences.getString(context.getString(R.string.key_cgpa), null));
        assertEquals("181.0", preferences.getString(context.getString(R.string.key_obtained_marks), null));
        assertEquals(3, FileUtility.loadAcademics(context).getSelectedSemester());
        assertEquals(3, FileUtility.loadGpa(context).size());
        // Comparing code lists shows the stored attendance keeps the displayed order.
        assertEquals(codes(AttendanceFragment.attendanceRecords), codes(FileUtility.loadAttendance(context)));
        assertEquals(5, FileUtility.loadMarks(context).size());
    }

    @Test
    public void semesterButtonStoresTheChoiceAndReloadsIt() throws Exception {
        SharedPreferences preferences = storeLogin(4, 2);
        MainActivity main = startMain();
        // Before any refresh or semester pick, the label shows its empty-state text.
        assertEquals("No attendance yet", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_change_semester, 0);
        // The sheet appears asynchronously, so the wait checks both its type and that it is
        // showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof TopSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        TopSheetDialog sheet = (TopSheetDialog) ShadowDialog.getLatestDialog();
        // Aarav is in semester 4: the later semesters are hidden
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.semester_4).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.semester_5).getVisibility());

        sheet.findViewById(R.id.semester_2).performClick();
        // Runs the work the click posted, so the dismissal and reload are done before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(sheet.isShowing());
        assertEquals(2, preferences.getInt(context.getString(R.string.key_selected_semester), 0));
        // Semester 2 loads five subjects, replacing the earlier list.
        assertEquals("[MAT 1201, CHM 1001, ECE 1001, CSE 1011, HUM 1001]",
                codes(AttendanceFragment.attendanceRecords).toString());
        assertEquals("1 subject has attendance below 75%", text(AttendanceFragment.getInstance(), R.id.lessAttendanceCount));
        assertEquals(4, MarksFragment.marks.size());
        assertEquals("Total: 136.0 / 180.0", text(MarksFragment.getInstance(), R.id.totalMarks));
    }

    @Test
    public void portalDownFlagWhileLoggedOutShowsTheErrorPage() throws Exception {
        // These preferences are applied before the activity is built, so it starts logged out with
        // the down flag set.
        storeFreshLogin().edit().putBoolean(context.getString(R.string.key_websis_down), true)
                .putBoolean(context.getString(R.string.key_logged_in), false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // No view pager but a swipe-refresh layout means the error page was inflated in place of
        // the tabbed pages.
        assertNull(main.findViewById(R.id.viewpager));
        assertNotNull(main.findViewById(R.id.swipeRefreshLayout));
    }

    @Test
    public void refreshOnTheMarksTabStoresTheGpaToo() throws Exception {
        SharedPreferences preferences = storeLogin(3);
        // Moving on to the Marks tab lets the Gpa page go
        final MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        // Tab 2 is the Marks tab; a null instance confirms the Gpa page is gone before the
        // refresh.
        await(() -> GpaFragment.getInstance() == null);

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
        await(() -> FileUtility.loadGpa(context) != null && FileUtility.loadMarks(context) != null);
        // The GPA list and the CGPA preference are still filled, although no Gpa page existed to
        // receive them.
        assertEquals(3, GpaFragment.gpaEntries.size());
        assertEquals("7.42", preferences.getString(context.getString(R.string.key_cgpa), null));
    }
}
