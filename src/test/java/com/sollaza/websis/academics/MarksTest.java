/*
 * Exercises the marks screen of MainActivity under Robolectric. It checks the total label built
 * from marks stored on disk, the column layout and header totals that MarksAdapter gives a list of
 * Mark objects, and that a row rebound before its background work is done shows the later subject.
 * Tests fill the static MarksFragment.marks list before starting the main screen, so the order is
 * always clear, fill, then start. Inherited TestApp helpers store the login, start the activity
 * until a condition holds, wait on conditions and read a row's texts.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sollaza.websis.R;
import com.sollaza.websis.TestApp;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Mark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MarksTest extends TestApp {

    /**
     * Condition handed to startMain: true once the MarksFragment singleton is the fragment shown
     * in the given activity, as judged by the shared shown helper.
     */
    private static boolean marksShown(MainActivity activity) {
        return shown(MarksFragment.getInstance(), activity);
    }

    @Test
    public void totalMarksLabelSumsTheStoredAssessments() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // A stored login is needed before the first start, since that start fetches and stores
        // this student's academics.
        storeLogin("150905123", "1997-08-15");
        // The first start fetches the current semester's academics and stores them
        startMain(R.string.default_screen_marks, MarksTest::marksShown).pause().stop().destroy();
        // Waits for the stored marks file to hold all five subjects, so the second start has data
        // on disk to read back.
        await(() -> FileUtility.loadMarks(app) != null && FileUtility.loadMarks(app).size() == 5);

        // The next start shows the stored marks: 25.5 + 15.5 + 11 + 44 + 26 of 30 + 30 + 15 + 50 + 30
        MarksFragment.marks.clear();
        // With the static list emptied on the line before, the marks on screen can only come from
        // what the first start stored.
        startMain(R.string.default_screen_marks, MarksTest::marksShown);
        TextView total = (TextView) MarksFragment.getInstance().getView().findViewById(R.id.totalMarks);
        // Both sums are shown with one decimal place, so 122 and 155 read as "122.0" and "155.0".
        assertEquals("Total: 122.0 / 155.0", total.getText().toString());
    }

    /**
     * MarksAdapter: a mark above 15 moves to the third assessment, and the header totals each
     * column, "N/A" for a column without marks.
     */
    @Test
    public void assessmentSwapAndTotals() throws Exception {
        storeFreshLogin();
        // Four subjects cover one, two and three marks and marks on both sides of 15, which is the
        // edge the swap rule uses.
        List<Mark> marks = new Gson().fromJson("["
                + "{\"subjectCode\":\"A\",\"subjectName\":\"A\",\"marks\":[18,14,12],\"percentage\":88},"
                + "{\"subjectCode\":\"B\",\"subjectName\":\"B\",\"marks\":[10,40],\"percentage\":83},"
                + "{\"subjectCode\":\"C\",\"subjectName\":\"C\",\"marks\":[7.5],\"percentage\":50},"
                + "{\"subjectCode\":\"D\",\"subjectName\":\"D\",\"marks\":[20],\"percentage\":100}]",
                new TypeToken<List<Mark>>() { }.getType());
        // Clearing before adding keeps subjects left over from earlier tests out of the list,
        // since the list is static.
        MarksFragment.marks.clear();
        MarksFragment.marks.addAll(marks);
        startMain(R.string.default_screen_marks, MarksTest::marksShown);
        final RecyclerView list = (RecyclerView) MarksFragment.getInstance().getView().findViewById(R.id.recyclerView);

        // Expected first, second and third columns per subject; for A, [18,14,12] becomes 12, 14,
        // 18 because 18 is above 15 and goes to the third column; C's 7.5 is zero-padded to
        // "07.5".
        String[][] rows = {{"12.0", "14.0", "18.0"}, {"10.0", "N/A", "40.0"}, {"07.5", "N/A", "N/A"}, {"N/A", "N/A", "20.0"}};
        for (int i = 0; i < rows.length; i++) {
            // Adapter position 0 is the header row, so subject i sits at position i + 1.
            final int position = i + 1;
            final String code = String.valueOf((char) ('A' + i));
            // Binding finishes later than the start, so each row is awaited until it shows its
            // subject code before its columns are read.
            await(() -> text(row(list, position), R.id.subjectCode).equals(code));
            assertEquals(rows[i][0], text(row(list, position), R.id.assessmentOne));
            assertEquals(rows[i][1], text(row(list, position), R.id.assessmentTwo));
            assertEquals(rows[i][2], text(row(list, position), R.id.assessmentThree));
        }
        // Header sums per column: 12 + 10 + 7.5 = 29.5, then 14 alone, then 18 + 40 + 20 = 78.
        assertEquals("29.5", text(row(list, 0), R.id.assessmentOne));
        assertEquals("14.0", text(row(list, 0), R.id.assessmentTwo));
        assertEquals("78.0", text(row(list, 0), R.id.assessmentThree));

        // Without the first subject no mark lands in the second column
        MarksFragment.marks.remove(0);
        // The list is changed in place, so the adapter must be told before it rebinds the header
        // with three subjects.
        MarksFragment.getInstance().marksAdapter.notifyDataSetChanged();
        // Without A the first column sums 10 + 7.5 = 17.5 and the third 40 + 20 = 60; only A had a
        // second mark, so that column becomes N/A.
        await(() -> text(row(list, 0), R.id.assessmentOne).equals("17.5"));
        assertEquals("N/A", text(row(list, 0), R.id.assessmentTwo));
        assertEquals("60.0", text(row(list, 0), R.id.assessmentThree));
    }

    /** A row bound to another subject before the first bind's work is done shows the later subject. */
    @Test
    public void rowReboundBeforeItsWorkIsDoneShowsTheLaterSubject() throws Exception {
        storeFreshLogin();
        MarksFragment.marks.clear();
        MarksFragment.marks.addAll(new Gson().<List<Mark>>fromJson("[{\"subjectCode\":\"A\",\"subjectName\":\"A\",\"marks\":[10],\"percentage\":67},"
                + "{\"subjectCode\":\"B\",\"subjectName\":\"B\",\"marks\":[12],\"percentage\":80}]", new TypeToken<List<Mark>>() { }.getType()));
        startMain(R.string.default_screen_marks, MarksTest::marksShown);
        final RecyclerView list = (RecyclerView) MarksFragment.getInstance().getView().findViewById(R.id.recyclerView);
        // Waiting for the first bind makes sure every task held below belongs to the two rebinds.
        await(() -> text(row(list, 1), R.id.subjectCode).equals("A"));

        // The work is held, then the later bind's runs first, as when the earlier one is slow
        List<Runnable> work = new ArrayList<>();
        // From here AsyncTask work is queued in the list and never run by itself, so the test
        // chooses the order it runs in.
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // The same holder is bound to position 1 (subject A) and then to position 2 (subject B),
        // queuing work.get(0) and work.get(1).
        list.getAdapter().bindViewHolder(holder, 1);
        list.getAdapter().bindViewHolder(holder, 2);
        work.get(1).run();
        work.get(0).run();
        // Running the tasks only finishes their background part; idling the main looper delivers
        // their results to the row.
        ShadowLooper.idleMainLooper();
        // If the earlier bind's result were applied last, the row would show A.
        assertEquals("B", text(holder.itemView, R.id.subjectCode));
    }
}
