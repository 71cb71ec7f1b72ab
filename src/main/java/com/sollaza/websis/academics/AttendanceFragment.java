/*
 * Shows one semester's subject attendance in a RecyclerView, together with a label counting the
 * subjects below 75 percent. The subject lists are static, so AcademicsFragment can refill them
 * after a network refresh, and the static instance lets it reach this fragment's adapter and
 * label. onCreateView builds the adapter and finds the views, and onViewCreated chooses a grid or
 * an animated list. Each onResume reloads the saved semester file and redraws the label. Tapping
 * the label toggles a filter that removes subjects from attendanceRecords while
 * allAttendanceRecords keeps the full list for restoring them.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.adapters.AttendanceAdapter;
import com.sollaza.websis.custom.ScaleInAnimationAdapter;
import com.sollaza.websis.custom.WrapperAdapter;
import com.sollaza.websis.model.Subject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AttendanceFragment extends Fragment {

    /**
     * Set by the constructor, onCreateView() and onResume(), and cleared in onDestroyView().
     * Callers must handle null.
     */
    public static AttendanceFragment instance;
    /**
     * This is the list the adapter shows, and the filter removes items from it.
     * allAttendanceRecords holds every loaded subject in server order, and subjects are reinserted
     * at their index from it.
     */
    public static final List<Subject> attendanceRecords = new ArrayList<>();
    public static final List<Subject> allAttendanceRecords = new ArrayList<>();
    public static final List<Subject> lowAttendanceRecords = new ArrayList<>();
    private Context context;
    private AppCompatTextView lessAttendanceText;
    public RecyclerView recyclerView;
    public AttendanceAdapter adapter;
    public LinearLayout lessAttendanceLayout;
    /**
     * Reset to false whenever the saved file loads. The label's click listener flips it.
     */
    private boolean lessAttendanceFiltered = false;

    public static AttendanceFragment getInstance() {
        return instance;
    }

    public AttendanceFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        // The instance is also set here and in onResume, because onDestroyView nulls it while the
        // fragment object can outlive its view.
        instance = this;
        context = getContext();
        View rootView = inflater.inflate(R.layout.fragment_attendance, container, false);

        // The adapter must be created before onViewCreated and loadAttendance use it.
        adapter = new AttendanceAdapter(context);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        lessAttendanceLayout = (LinearLayout) rootView.findViewById(R.id.lessAttendanceLayout);
        lessAttendanceText = (AppCompatTextView) rootView.findViewById(R.id.lessAttendanceCount);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Mini mode shows a two-column staggered grid with no animation. Otherwise each row scales
        // in through ScaleInAnimationAdapter inside WrapperAdapter.
        boolean miniMode = preferences.getBoolean(getActivity().getString(R.string.key_mini_mode), false);

        if (miniMode) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                    StaggeredGridLayoutManager.VERTICAL));
        } else {
            ScaleInAnimationAdapter animationAdapter = new ScaleInAnimationAdapter(adapter);
            // With setFirstOnly(false), items animate every time they are bound, not only the
            // first time.
            animationAdapter.setFirstOnly(false);
            animationAdapter.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new WrapperAdapter(animationAdapter));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        loadAttendance();
    }

    /**
     * Reads the saved list for the selected semester. The lists are replaced, unfiltered, only
     * when the file exists, is non-empty and can be read, so otherwise the current contents stay.
     */
    public void loadAttendance() {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The "semester" string preference, default "1", is only the fallback for when no
            // selected semester has been saved.
            int defaultSemester = Integer.parseInt(preferences.getString("semester", "1"));
            final int selectedSemester = preferences.getInt(getString(R.string.key_selected_semester),
                    defaultSemester);
            // For example, selected semester 3 reads "attendance-3.asc42" from the app's files
            // directory.
            String fileName = "attendance-" + selectedSemester + ".asc42";

            try {
                File file = new File(context.getFilesDir().toString() + File.separator + fileName);
                if (file.isFile() && file.length() > 0) {
                    // The file holds a Java-serialized List of Subject. The stream is closed in
                    // the finally block even when readObject throws.
                    ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(file));
                    List<Subject> attendanceList;
                    try {
                        attendanceList = (List<Subject>) objectInputStream.readObject();
                    } finally {
                        objectInputStream.close();
                    }
                    attendanceRecords.clear();
                    allAttendanceRecords.clear();
                    // A null object read from the file still empties both lists.
                    if (attendanceList != null) {
                        attendanceRecords.addAll(attendanceList);
                        allAttendanceRecords.addAll(attendanceList);
                    }
                    lessAttendanceFiltered = false;
                    adapter.notifyDataSetChanged();
                }
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        // When nothing is loaded, the adapter is notified anyway, so any rows it had drawn
        // disappear.
        if (attendanceRecords.isEmpty()) {
            lessAttendanceLayout.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        updateLessAttendanceLabel(context, false, null);
    }

    /**
     * Counts subjects below 75 percent and sets the label. The label shows the count from this
     * pass, or cachedValue when useCachedValue is true, as AcademicsFragment passes the server's
     * count. The click listener always uses the count from this pass. With no records it shows the
     * no-attendance text and sets no click listener.
     */
    void updateLessAttendanceLabel(final Context context, boolean useCachedValue,
                                           String cachedValue) {
        if (attendanceRecords.isEmpty()) {
            lessAttendanceLayout.setVisibility(View.VISIBLE);
            lessAttendanceText.setText(context.getString(R.string.no_attendance_yet));
        } else {
            int lessAttendance = 0;

            final List<Subject> recordsToHide = new ArrayList<>();
            final List<Integer> recordsToHidePositions = new ArrayList<>();
            for (int i = 0; i < attendanceRecords.size(); i ++) {
                // Prepare Less attendance subjects
                Subject attendanceRecord = attendanceRecords.get(i);

                if (attendanceRecord != null) {

                    // Handle bad subject data due to WEBSIS format change
                    if (attendanceRecord.getPercentage() >= 0 && (attendanceRecord.getPercentage() < 75) &&
                            attendanceRecord.getSubjectName() != null && !attendanceRecord.getSubjectName().equals("null") &&
                            attendanceRecord.getTotalClasses() > 0) {
                        if (!attendanceRecord.isIgnore()) {
                            lessAttendance ++;
                        }
                    } else if (!attendanceRecord.isIgnore()) {
                        // Remove Subject if it's a bad value
                        recordsToHide.add(attendanceRecord);
                        recordsToHidePositions.add(i);
                    }
                }
            }

            if (!useCachedValue) {
                cachedValue = String.format(Locale.getDefault(), "%01d", lessAttendance);
            }

            if (cachedValue != null) {
                lessAttendanceLayout.setVisibility(View.VISIBLE);

                // The label has its own wording for "1" and "0". Any other string, such as "12",
                // fills the plural resource.
                switch (cachedValue) {
                    case "1":
                        lessAttendanceText.setText(context.getString(R.string.less_attendance_one));
                        break;
                    case "0":
                        lessAttendanceText.setText(context.getString(R.string.less_attendance_zero));
                        break;
                    default:
                        lessAttendanceText.setText(context.getString(R.string.less_attendance_many,
                                cachedValue));
                        break;
                }

                // Selecting the text view lets a marquee scroll it, if the layout enables one.
                lessAttendanceText.setSelected(true);
                final int finalLessAttendance = lessAttendance;
                lessAttendanceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        lessAttendanceFiltered = !lessAttendanceFiltered;

                        if (lessAttendanceFiltered) {
                            // With a count of 0 the flag still flips but nothing is hidden, so the
                            // next tap restores nothing.
                            if (finalLessAttendance > 0) {
                                // The loop stops at the first non-null record, so the hide list is
                                // removed at most once per tap.
                                for (int i = 0; i < attendanceRecords.size(); i ++) {
                                    if (attendanceRecords.get(i) != null) {
                                        if (recordsToHidePositions.size() > 0) {
                                            attendanceRecords.removeAll(recordsToHide);
                                            // One removal per row, from the last, after the
                                            // statistics row 0
                                            for (int j = recordsToHidePositions.size() - 1; j >= 0; j --) {
                                                // Going from the last position downward keeps each
                                                // earlier position valid. For hidden positions 1 and
                                                // 2, rows 3 and then 2 are removed.
                                                adapter.notifyItemRemoved(recordsToHidePositions.get(j) + 1);
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Walks the full list in ascending order, so each missing subject goes
                            // back at its original index. For full list A, B, C and shown list A,
                            // B goes in at 1 (row 2) and then C at 2 (row 3).
                            for (int allAttendanceIndex = 0; allAttendanceIndex < allAttendanceRecords.size();
                                 allAttendanceIndex ++) {
                                if (!attendanceRecords.contains(allAttendanceRecords.get(allAttendanceIndex)) &&
                                        !allAttendanceRecords.get(allAttendanceIndex).isIgnore()) {
                                    attendanceRecords.add(allAttendanceIndex,
                                            allAttendanceRecords.get(allAttendanceIndex));

                                    adapter.notifyItemInserted(allAttendanceIndex + 1);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // AcademicsFragment treats a null instance as this page having no live view and skips
        // notifying it.
        instance = null;
        context = null;
        super.onDestroyView();
    }
}
