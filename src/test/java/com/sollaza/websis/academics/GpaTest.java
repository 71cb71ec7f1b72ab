/*
 * Tests the GPA page and GpaAdapter: the CGPA line, fetching a semester's grades when its row is
 * tapped, colour and level bands, the header's extremes, and that binding a row again does not
 * duplicate its table rows. Tests either start MainActivity on the GPA screen after a stored
 * login, or preload GpaFragment.gpaEntries from JSON first. Position 0 is the header and semesters
 * start at 1. Stored GPAs read through FileUtility show when a tap's fetch has been saved.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Gpa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GpaTest extends TestApp {

    /** The grade table of a GPA row: subject to grade. */
    private static Map<String, String> grades(View row) {
        // A TreeMap keeps subjects sorted; a missing table gives an empty map, so waits can poll
        // until the grades arrive.
        Map<String, String> grades = new TreeMap<>();
        ViewGroup table = (ViewGroup) row.findViewById(R.id.gpaDetailedTable);
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            grades.put(text(table.getChildAt(i), R.id.subjectName), text(table.getChildAt(i), R.id.grade));
        }
        return grades;
    }

    private static boolean gpaShown(MainActivity activity) {
        // The page counts as ready only once its progress dialog has also been created.
        return shown(GpaFragment.getInstance(), activity) && GpaFragment.getInstance().progressDialog != null;
    }

    private static boolean detailed(Context context, int index) {
        List<Gpa> stored = FileUtility.loadGpa(context);
        // Stays false until all three GPAs are stored and the one at the index has its grades.
        return stored != null && stored.size() == 3 && stored.get(index).isDetailed();
    }

    /** Taps the row at the position once it is laid out (a scroll may take more than one frame). */
    private static void tap(RecyclerView list, int position) throws Exception {
        final View[] row = new View[1];
        // The array keeps the same view that was found attached, so the click goes to the laid-out
        // row.
        await(() -> (row[0] = row(list, position)).getParent() == list);
        row[0].performClick();
    }

    @Test
    public void cgpaIsCreditWeightedAndATappedGpaFetchesItsGrades() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        storeLogin("150905123", "1997-08-15");
        // The old request method (academics-nocookie) sends the GPAs without their grades
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_request_method), "old").apply();
        // Opens MainActivity on the GPA screen and waits until the page and its progress dialog
        // exist.
        ActivityController<MainActivity> controller = startMain(R.string.default_screen_gpa, GpaTest::gpaShown);
        final GpaFragment fragment = GpaFragment.getInstance();
        final RecyclerView list = fragment.recyclerView;
        final TextView cgpa = (TextView) fragment.getView().findViewById(R.id.cgpa);
        // Without grades the CGPA is marked approximate with a tilde.
        await(() -> GpaFragment.gpaEntries.size() == 3 && cgpa.getText().toString().equals("CGPA: ~7.42 (approximate)"));
        await(() -> text(row(list, 1), R.id.semester).equals("1st Semester"));
        assertEquals("8.53", text(row(list, 1), R.id.gpa));

        // Tapping the first semester fetches its grades from gpa.php into the row's table
        tap(list, 1);
        // The tapped semester's five grades arrive after a background fetch.
        await(() -> grades(row(list, 1)).size() == 5);
        assertEquals("A", grades(row(list, 1)).get("Engineering Mathematics I"));
        assertEquals("A+", grades(row(list, 1)).get("Problem Solving Using Computers"));
        assertEquals("C", grades(row(list, 1)).get("Mechanics of Solids"));
        assertEquals("2015-2016 Odd", text(row(list, 1), R.id.semesterSession));
        assertEquals("15 credits", text(row(list, 1), R.id.totalCredits));

        // Back on the screen, the CGPA is worked out from the stored GPAs: approximate while two lack details
        await(() -> detailed(app, 0));
        // Pausing and resuming makes the page work out the CGPA again from the stored GPAs.
        controller.pause().resume();
        // The approximate value equals the only detailed semester's GPA, 8.53.
        assertEquals("CGPA: ~8.53 (approximate)", cgpa.getText().toString());

        // With all grades fetched it is the credit-weighted mean: (8.53 * 15 + 7.57 * 14 + 6.25 * 16) / 45
        tap(list, 2);
        await(() -> detailed(app, 1));
        tap(list, 3);
        await(() -> detailed(app, 2));
        controller.pause().resume();
        // Worked numbers: 127.95 + 105.98 + 100 = 333.93, divided by 45 gives 7.4207, shown as
        // 7.42 with no approximate mark.
        assertEquals("CGPA: 7.42", cgpa.getText().toString());
    }

    /**
     * GpaAdapter: a GPA's text colour and side-band level by band (red/1 below 6.5, accent/2 below
     * 8, green/3 up to 10, tertiary/0 beyond or not a number), isNumeric deciding what counts as a
     * number, and the header's highest and lowest GPA.
     */
    @Test
    public void gpaBandsAndNumbers() throws Exception {
        storeFreshLogin();
        // The values sit on and around each band edge, plus a padded value, a comma decimal and a
        // non-number.
        String[] gpas = {"6.49", "6.5", "7.99", "8", "10", "10.01", "N/A", " 7.25 ", "7,25"};
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < gpas.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"gpa\":\"").append(gpas[i]).append("\",\"ordinalSemester\":\"")
                    .append(i + 1).append("th\",\"semester\":\"").append(i + 1).append("\"}");
        }
        List<Gpa> entries = new Gson().fromJson(json.append("]").toString(), new TypeToken<List<Gpa>>() { }.getType());
        GpaFragment.gpaEntries.clear();
        GpaFragment.gpaEntries.addAll(entries);

        MainActivity activity = startMain(R.string.default_screen_gpa, GpaTest::gpaShown).get();
        RecyclerView list = GpaFragment.getInstance().recyclerView;
        int red = ContextCompat.getColor(activity, R.color.red_500);
        int accent = ThemeColors.getAccentColor(activity);
        int green = ContextCompat.getColor(activity, R.color.green_500);
        int tertiary = ThemeColors.getTertiaryTextColor(activity);
        // " 7.25 " falls in the accent band, so padding is accepted; "7,25" and "N/A" are not
        // numbers.
        int[] colours = {red, accent, accent, green, green, tertiary, tertiary, accent, tertiary};
        int[] levels = {1, 2, 2, 3, 3, 0, 0, 2, 0};
        for (int i = 0; i < gpas.length; i++) {
            final int position = i + 1;
            await(() -> text(row(list, position), R.id.semester).equals(position + "th Semester"));
            TextView gpa = (TextView) row(list, position).findViewById(R.id.gpa);
            // The GPA text is passed as the message, so a failure names the value that broke.
            assertEquals(gpas[i], colours[i], gpa.getCurrentTextColor());
            // The level selects the row background's coloured side band.
            assertEquals(gpas[i], levels[i], row(list, position).getBackground().getLevel());
        }
        // The highest is 10.01, though it lies beyond the green band, so the header does not cap
        // values at 10.
        assertEquals("10.01", text(row(list, 0), R.id.highest_gpa));
        assertEquals("6.49", text(row(list, 0), R.id.lowest_gpa));
    }

    private static int tableRows(View row, int table) {
        return ((ViewGroup) row.findViewById(table)).getChildCount();
    }

    /** A GPA row bound again, once shown and then twice before its rows arrive, keeps one table row per grade. */
    @Test
    public void reboundGpaRowKeepsOneTableRowPerGrade() throws Exception {
        storeFreshLogin();
        // One detailed semester with two grades and one incomplete component.
        List<Gpa> entries = new Gson().fromJson("[{\"gpa\":\"8.00\",\"ordinalSemester\":\"1st\",\"semester\":\"1\","
                + "\"isDetailed\":true,\"grades\":[{\"subjectName\":\"Physics\",\"grade\":\"A\",\"credits\":4},"
                + "{\"subjectName\":\"Chemistry\",\"grade\":\"B\",\"credits\":4}],\"hasIncomplete\":true,"
                + "\"incompleteGrades\":[{\"subjectName\":\"Workshop\",\"marks\":20,\"component\":\"Lab\"}]}]",
                new TypeToken<List<Gpa>>() { }.getType());
        GpaFragment.gpaEntries.clear();
        GpaFragment.gpaEntries.addAll(entries);
        startMain(R.string.default_screen_gpa, GpaTest::gpaShown);
        final RecyclerView list = GpaFragment.getInstance().recyclerView;
        await(() -> tableRows(row(list, 1), R.id.gpaDetailedTable) == 2 && tableRows(row(list, 1), R.id.gpaIncompleteTable) == 1);

        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // Two more binds in quick succession start more table fills before the earlier ones are
        // done.
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 1);
        await(() -> tableRows(holder.itemView, R.id.gpaDetailedTable) >= 2 && tableRows(holder.itemView, R.id.gpaIncompleteTable) >= 1);
        // Let every earlier bind's work finish
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Exact counts show that later results replace the earlier rows instead of appending to
        // them.
        assertEquals(2, tableRows(holder.itemView, R.id.gpaDetailedTable));
        assertEquals(1, tableRows(holder.itemView, R.id.gpaIncompleteTable));
    }
}
