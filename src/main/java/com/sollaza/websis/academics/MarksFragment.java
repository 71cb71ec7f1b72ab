/*
 * Lists the marks of the selected semester with a total against a derived maximum. The marks live
 * in the static marks list, which MarksAdapter displays. onResume refills that list by
 * deserializing a per-semester file. getInstance(), loadMarks and showTotalMarks are public, so
 * other code can reload the list or redraw the total on the fragment that is currently live.
 * onCreateView must run first, because loadMarks and showTotalMarks use the context and views it
 * sets.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.adapters.MarksAdapter;
import com.sollaza.websis.custom.ScaleInAnimationAdapter;
import com.sollaza.websis.custom.WrapperAdapter;
import com.sollaza.websis.model.Mark;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MarksFragment extends Fragment {

    private static MarksFragment instance;

    /**
     * Static and final, so the list is shared across fragment instances. loadMarks changes its
     * contents in place.
     */
    public static final List<Mark> marks = new ArrayList<>();

    public MarksAdapter marksAdapter;
    public LinearLayout totalMarksLayout;

    private Context context;
    private RecyclerView recyclerView;
    private AppCompatTextView totalMarksText;

    public MarksFragment() {
        instance = this;
    }

    public static MarksFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_marks, container, false);
        marksAdapter = new MarksAdapter(context);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        totalMarksLayout = (LinearLayout) view.findViewById(R.id.totalMarksLayout);
        totalMarksText = (AppCompatTextView) view.findViewById(R.id.totalMarks);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // In mini mode the list is a two-column staggered grid using the bare adapter. Otherwise
        // it is a single column whose adapter is wrapped in a scale-in animation.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.key_mini_mode), false)) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(marksAdapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            return;
        }
        ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(marksAdapter);
        scaleInAnimationAdapter.setFirstOnly(false);
        scaleInAnimationAdapter.setInterpolator(new FastOutSlowInInterpolator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new WrapperAdapter(scaleInAnimationAdapter));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        loadMarks();
    }

    @Override
    public void onDestroyView() {
        instance = null;
        context = null;
        super.onDestroyView();
    }

    public void loadMarks() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The semester number comes from the int preference for the selected semester. If that is
        // absent, it falls back to the string preference "semester", parsed as an int with "1" as
        // its default. For example, with no selection and "semester" set to "3", the name is
        // "marks-3.asc42".
        String fileName = "marks-" + defaultSharedPreferences.getInt(getString(R.string.key_selected_semester), Integer.parseInt(defaultSharedPreferences.getString("semester", "1"))) + ".asc42";
        try {
            File file = new File(context.getFilesDir().toString() + File.separator + fileName);
            if (file.isFile() && file.length() > 0) {
                // Cleared only when a non-empty file exists and is read. Otherwise marks already
                // in the list stay.
                ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file));
                List<Mark> storedMarks;
                try {
                    // The file must hold a serialized List of Mark. The finally block closes the
                    // stream even when readObject throws.
                    storedMarks = (List<Mark>) objectInputStream.readObject();
                } finally {
                    objectInputStream.close();
                }
                // A file that deserializes to null leaves the list empty.
                marks.clear();
                if (storedMarks != null) {
                    marks.addAll(storedMarks);
                }
                marksAdapter.notifyDataSetChanged();
            }
        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.DEBUG, "MarksFragment", e.getMessage());
            FirebaseCrash.report(e);
        }
        // The layout is hidden here when the list is empty. showTotalMarks then shows it again
        // with the no-marks text.
        if (marks.isEmpty()) {
            totalMarksLayout.setVisibility(View.GONE);
            marksAdapter.notifyDataSetChanged();
        }
        showTotalMarks(context, false, null, null);
    }

    /**
     * When isImported is true, the caller's strings are shown as given. The sums are still
     * computed but not used.
     */
    public void showTotalMarks(Context context, boolean isImported, String totalMarks, String maxMarks) {
        if (marks.isEmpty()) {
            totalMarksLayout.setVisibility(View.VISIBLE);
            totalMarksText.setText(context.getString(R.string.noMarks));
            return;
        }
        float totalMarksValue = 0.0f;
        float maxMarksValue = 0.0f;
        for (Mark mark : marks) {
            List<Double> markValues = mark.getMarks();
            for (int i = 0; i < markValues.size(); i++) {
                // Adds every value of every entry into one running total.
                totalMarksValue = (float) (markValues.get(i) + totalMarksValue);
            }
            // 15 per mark, with 5 more when there are exactly three marks
            float valueToAdd = 15.0f * markValues.size();
            if (markValues.size() == 3) {
                valueToAdd += 5.0f;
            }
            // For example, an entry with three marks adds 50 to the maximum, and one with two
            // marks adds 30.
            maxMarksValue += valueToAdd;
        }
        if (!isImported) {
            // "%04.1f" pads to four characters with leading zeros, so 7.5 becomes "07.5" and 123.0
            // stays "123.0". The decimal separator follows the default locale.
            totalMarks = String.format(Locale.getDefault(), "%04.1f", totalMarksValue);
        }
        if (!isImported) {
            maxMarks = String.format(Locale.getDefault(), "%04.1f", maxMarksValue);
        }
        // When either imported string is null, the display is left as it was.
        if (totalMarks != null && maxMarks != null) {
            totalMarksLayout.setVisibility(View.VISIBLE);
            totalMarksText.setText(context.getString(R.string.totalMarks, totalMarks, maxMarks));
        }
    }

}
