/*
 * Tests the attendance page and AttendanceAdapter: row order, the below-75% filter toggled by
 * tapping the label, the statistics row, the text saying how many classes can still be missed, and
 * mini mode. Some tests run MainActivity after a stored login. Others use bind to fill both static
 * lists from JSON and attach the adapter to a bare RecyclerView. Position 0 is always the
 * statistics row, so subject rows start at 1. The tall-screen qualifier lets every row be laid out
 * at once, so child views and view holders exist for all positions.
 */
package com.sollaza.websis.academics;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.adapters.AttendanceAdapter;
import com.sollaza.websis.model.Subject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest extends TestApp {

    @Before
    public void setUp() {
        clearPages();
    }

    /** The subject codes on the rows the list shows, after the row of statistics. */
    private static String rows(RecyclerView list) {
        List<String> codes = new ArrayList<>();
        // Starts at 1 to skip the statistics row; child order matches adapter order only because
        // no row is scrolled off the tall screen.
        for (int i = 1; i < list.getChildCount(); i++) {
            codes.add(text(list.getChildAt(i), R.id.subjectCode));
        }
        return codes.toString();
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    public void lessAttendanceLabelCountsAndFilters() throws Exception {
        storeLogin(4, 4);
        startMain();
        AttendanceFragment page = AttendanceFragment.getInstance();
        final RecyclerView list = page.recyclerView;
        final String all = "[CSE 2201, CSE 2202, CSE 2203, MAT 2201, CSE 2211, HUM 2201]";
        // Rows are joined into one string so the wait compares the whole list in a single check.
        await(() -> rows(list).equals(all));
        // 69% and 72% count; the lab without classes and the ignored 60% do not
        assertEquals("2 subjects have attendance below 75%", text(page, R.id.lessAttendanceCount));

        // The ignored subject is never filtered out
        page.lessAttendanceLayout.performClick();
        await(() -> rows(list).equals("[CSE 2202, CSE 2203, HUM 2201]"));
        page.lessAttendanceLayout.performClick();
        // A second tap lifts the filter and brings back all six rows in their first order.
        await(() -> rows(list).equals(all));
        // Filtering changes only attendanceRecords; the full list is left as it was.
        assertEquals(all, codes(AttendanceFragment.allAttendanceRecords).toString());
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    public void filterRemovesEachRowOnceAndTheNextSemesterShowsOnReturn() throws Exception {
        storeLogin(4, 4, 2);
        // Waits until the attendance page is shown and keeps the controller, so the test can stop
        // and restart the activity later.
        ActivityController<MainActivity> main = startMain(m -> shown(AttendanceFragment.getInstance(), m));
        AttendanceFragment page = AttendanceFragment.getInstance();
        final RecyclerView list = page.recyclerView;
        await(() -> rows(list).equals("[CSE 2201, CSE 2202, CSE 2203, MAT 2201, CSE 2211, HUM 2201]"));
        // A one-element array lets the anonymous observer add to the count.
        final int[] removed = {0};
        page.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Three rows removed out of six shows that each dropped row was removed once, not
                // refreshed wholesale.
                removed[0] += itemCount;
            }
        });
        page.lessAttendanceLayout.performClick();
        await(() -> rows(list).equals("[CSE 2202, CSE 2203, HUM 2201]"));
        assertEquals(3, removed[0]);

        // Semester 2 picked in Settings shows when the main screen is back
        main.pause().stop();
        // The pick is made in Settings while the main activity is stopped.
        SettingsTest.click(SettingsTest.open(new Intent()), R.string.key_selected_semester).findViewById(R.id.semester_2).performClick();
        main.restart().resume();
        // On restart the page reloads from the stored choice and shows semester 2's five subjects
        // in the same RecyclerView.
        await(() -> rows(list).equals("[MAT 1201, CHM 1001, ECE 1001, CSE 1011, HUM 1001]"));
    }

    /** Binds AttendanceAdapter, as the attendance page does, to rows of the given subjects. */
    private static RecyclerView bind(Activity activity, String json) {
        // Gson fills Subject objects from the JSON; both static lists are cleared first, so each
        // call replaces the data instead of appending.
        List<Subject> subjects = new Gson().fromJson(json, new TypeToken<List<Subject>>() { }.getType());
        AttendanceFragment.attendanceRecords.clear();
        AttendanceFragment.allAttendanceRecords.clear();
        AttendanceFragment.attendanceRecords.addAll(subjects);
        AttendanceFragment.allAttendanceRecords.addAll(subjects);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The first call builds the list and its adapter and sets it as content; later calls reuse
        // it and notify a full change, so existing holders are bound again.
        if (list == null) {
            list = new RecyclerView(activity);
            list.setId(R.id.recyclerView);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(new AttendanceAdapter(activity));
            activity.setContentView(list);
        } else {
            list.getAdapter().notifyDataSetChanged();
        }
        // Lets the layout pass run so view holders exist when the caller looks them up.
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static String row(RecyclerView list, int position, int id) {
        // RecyclerView returns no holder for a position not laid out, which is why callers wait
        // before reading rows.
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    /**
     * Attended classes are derived as total minus absent, and the percentage is passed in, not
     * computed; for example subject(2, 30, 6, 80) gives 24 attended. The subject name carries the
     * absence count.
     */
    private static String subject(int credits, int total, int absent, int percentage) {
        return "{credits:" + credits + ",subjectCode:'Subject',subjectName:'SUB " + absent + "',totalClasses:" + total
                + ",attendedClasses:" + (total - absent) + ",absentClasses:" + absent + ",percentage:" + percentage
                + ",timestamp:'11/25/2015'}";
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    public void bunksText() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three absences allowed per credit
        final RecyclerView list = bind(activity, "[" + subject(2, 30, 6, 80) + "," + subject(2, 30, 5, 83) + ","
                + subject(3, 30, 2, 93) + "," + subject(2, 30, 7, 77) + "," + subject(2, 30, 9, 70) + ","
                + subject(4, 0, 0, 0) + "]");
        // Waits until the last subject row is bound, since binding may finish after layout.
        await(() -> row(list, 5, R.id.bunks).length() > 0 && row(list, 6, R.id.subjectName).length() > 0);
        // Worked numbers: 2 credits allow 6 absences, so 6 absent leaves none, 5 leaves 1, and 7
        // and 9 are 1 and 3 over; 3 credits allow 9, so 2 absent leaves 7.
        assertEquals("You can't miss any more classes", row(list, 1, R.id.bunks));
        assertEquals("You can miss 1 more class", row(list, 2, R.id.bunks));
        assertEquals("You can miss 7 more classes", row(list, 3, R.id.bunks));
        assertEquals("1 class over the limit", row(list, 4, R.id.bunks));
        assertEquals("3 classes over the limit", row(list, 5, R.id.bunks));
        // No classes held: no allowance, the overlay covers the row
        View lab = list.findViewHolderForAdapterPosition(6).itemView;
        assertEquals(View.GONE, lab.findViewById(R.id.bunks).getVisibility());
        assertEquals(View.VISIBLE, lab.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    public void statistics() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The average is the plain mean of the subjects with classes, ignored ones included
        RecyclerView list = bind(activity, "[" + subject(4, 40, 4, 90) + "," + subject(3, 20, 8, 60) + ","
                + "{credits:2,subjectCode:'Ignored',subjectName:'IGN',totalClasses:10,attendedClasses:5,"
                + "absentClasses:5,percentage:50,timestamp:'',ignore:true}," + subject(1, 0, 0, 0) + "]");
        // Worked numbers: (90 + 60 + 50) / 3 = 66.67, with the zero-class subject left out of the
        // average.
        assertEquals("Average attendance: 66.67%", row(list, 0, R.id.average_attendance));
        // Attended 36 + 12 + 5 = 53 out of 40 + 20 + 10 = 70; the zero-class subject adds nothing.
        assertEquals("Classes attended: 53/70", row(list, 0, R.id.total_classes_attended));
        // Only the 60% subject is listed; the ignored 50% subject counts in the average but not in
        // this list.
        assertEquals("\u2022 Subject (60%)", row(list, 0, R.id.less_attendance_subjects).trim());

        // No subject under 75%: an average from 75 to 80 is okay, above 80 good
        list = bind(activity, "[" + subject(4, 40, 10, 75) + "," + subject(4, 40, 6, 85) + "]");
        // Percentages of 75 and 85 average 80, which falls in the okay band, and the subject list
        // is hidden.
        assertEquals(activity.getString(R.string.less_attendance_zero_okay), row(list, 0, R.id.less_attendance_prefix));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.less_attendance_subjects).getVisibility());
        list = bind(activity, "[" + subject(4, 40, 10, 76) + "," + subject(4, 40, 6, 86) + "]");
        // Percentages of 76 and 86 average 81, which is above 80, so the good text is used; the
        // average is shown with two decimals.
        assertEquals(activity.getString(R.string.less_attendance_zero_good), row(list, 0, R.id.less_attendance_prefix));
        assertEquals("Average attendance: 81.00%", row(list, 0, R.id.average_attendance));
    }

    /** Mini mode turned on while the list is shown: the rows built before keep the full layout. */
    @Test
    @Config(qualifiers = "w400dp-h4000dp")
    public void miniModeTurnedOnWhileShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView list = bind(activity, "[" + subject(2, 30, 6, 80) + "]");
        await(() -> row(list, 1, R.id.subjectName).length() > 0);
        // The preference changes after the first row has already been built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.key_mini_mode), true).apply();
        // A second subject needs a new row, built in mini mode; the first row is bound again
        bind(activity, "[" + subject(2, 30, 6, 80) + "," + subject(3, 30, 2, 93) + "]");
        await(() -> row(list, 2, R.id.subjectName).length() > 0);
        // The row built earlier keeps showing the full subject text even though it was bound again
        // in mini mode.
        assertEquals("Subject", row(list, 1, R.id.subjectName));
        // The new row, built in mini mode, shows a shortened name and the percentage.
        assertEquals("S", row(list, 2, R.id.subjectName));
        assertEquals("93%", row(list, 2, R.id.attendancePercentage));
    }
}
