/*
 * Shows a list of per-entry GPAs and a cumulative GPA below it. The entries live in the static
 * gpaEntries list, which GpaAdapter displays. onResume refills that list from the app's gpa.asc42
 * file through FileUtility, and showCgpa then either computes a credit-weighted average or shows a
 * value passed in by the caller. Other code reaches the live fragment through getInstance() and
 * its public fields. The calls run in order: onCreateView sets the context and views,
 * onViewCreated attaches the adapter and starts building two bottom-sheet dialogs off the main
 * thread, and onResume loads the data.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.adapters.GpaAdapter;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.custom.ScaleInAnimationAdapter;
import com.sollaza.websis.custom.WrapperAdapter;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Gpa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GpaFragment extends Fragment {

    private static GpaFragment instance;

    /**
     * Static and final, so the list outlives any one fragment and is shared with any code that
     * reads it. loadGpa changes its contents in place rather than replacing it.
     */
    public static final List<Gpa> gpaEntries = new ArrayList<>();

    /**
     * Both dialogs stay null until their background inflation finishes. They are never built if
     * the view was destroyed before then.
     */
    public BottomSheetDialog progressDialog;
    public BottomSheetDialog defaultDialog;
    public LinearLayout cgpaLayout;
    public GpaAdapter gradesAdapter;

    public RecyclerView recyclerView;

    private Context context;
    private AppCompatTextView cgpaText;

    /**
     * instance is set here and again at view creation and in onResume(), so getInstance() returns
     * the fragment most recently set up. It returns null after onDestroyView().
     */
    public GpaFragment() {
        instance = this;
    }

    public static GpaFragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_gpa, container, false);
        // The host activity must be an AppCompatActivity, or this cast throws ClassCastException.
        gradesAdapter = new GpaAdapter(context, (AppCompatActivity) getActivity());
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        cgpaLayout = (LinearLayout) view.findViewById(R.id.cgpaLayout);
        cgpaText = (AppCompatTextView) view.findViewById(R.id.cgpa);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The mini-mode preference defaults to false. When it is set, the list is a two-column
        // staggered grid using the bare adapter. Otherwise it is a single column whose adapter is
        // wrapped in a scale-in animation.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean((getActivity().getString(R.string.key_mini_mode)), false)) {
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(gradesAdapter);
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else {
            ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(gradesAdapter);
            scaleInAnimationAdapter.setFirstOnly(false);
            scaleInAnimationAdapter.setInterpolator(new FastOutSlowInInterpolator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(new WrapperAdapter(scaleInAnimationAdapter));
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
        // AsyncLayoutInflater builds the view on a background thread and delivers it on the main
        // thread. That is why the callback checks the context before building the dialog.
        new AsyncLayoutInflater(context).inflate(R.layout.dialog_progress, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resId, ViewGroup parent) {
                // context is null once onDestroyView() has run, and then no dialog is built.
                if (context != null) {
                    progressDialog = new BottomSheetDialog(context);
                    progressDialog.setContentView(view);
                    progressDialog.setMessage(GpaFragment.this.getString(R.string.gpa_more_details));
                }
            }
        });
        new AsyncLayoutInflater(context).inflate(R.layout.dialog_default, null, new AsyncLayoutInflater.OnInflateFinishedListener() {
            @Override
            public void onInflateFinished(View view, int resId, ViewGroup parent) {
                if (context != null) {
                    defaultDialog = new BottomSheetDialog(context);
                    defaultDialog.setContentView(view);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment comes back, it registers itself again and reloads the list from
        // disk.
        instance = this;
        loadGpa();
    }

    @Override
    public void onDestroyView() {
        instance = null;
        context = null;
        // A progress dialog that is still showing is closed along with the view. defaultDialog is
        // not touched.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void loadGpa() {
        // The file sits directly in the app's private files directory.
        File gpaFile = new File(context.getFilesDir().toString() + File.separator + "gpa.asc42");
        // The list is only replaced when a non-empty file exists and is read. Otherwise whatever
        // entries it already holds are kept.
        if (gpaFile.isFile() && gpaFile.length() > 0) {
            List<Gpa> storedGpa = FileUtility.loadGpa(context);
            if (storedGpa != null) {
                gpaEntries.clear();
                gpaEntries.addAll(storedGpa);
            }
        }

        // The layout is hidden here when the list is empty. showCgpa then makes it visible again
        // with the no-GPA text.
        if (gpaEntries.isEmpty()) {
            cgpaLayout.setVisibility(View.GONE);
            gradesAdapter.notifyDataSetChanged();
        }
        showCgpa(context, false, null);
    }

    /**
     * When isImported is true, the cgpa string is taken as given and no average is computed.
     * validGpaCount then stays 0 while the list is not empty, so the approximate label and the
     * academics update always run.
     */
    public void showCgpa(Context context, boolean isImported, String cgpa) {
        if (gpaEntries.isEmpty()) {
            cgpaLayout.setVisibility(View.VISIBLE);
            cgpaText.setText(context.getResources().getString(R.string.noGpa));
            return;
        }
        int validGpaCount = 0;
        boolean hasInvalidEntry = false;
        if (!isImported) {
            int credits = 0;
            float gpaValue = 0.0f;
            // Credit-weighted average over the entries with a numeric GPA
            for (Gpa gpa : gpaEntries) {
                // An entry counts only when its GPA string is numeric and it is detailed. Only
                // counted entries add to the weighted sum and the credit total.
                if (GpaAdapter.isNumeric(gpa.getGpa()) && gpa.isDetailed()) {
                    validGpaCount++;
                    // For example, a GPA of 3.5 with 4 credits and 3.0 with 2 credits give (14 +
                    // 6) / 6 = 3.33.
                    gpaValue += Float.parseFloat(gpa.getGpa()) * gpa.getCredits();
                    credits = credits + gpa.getCredits();
                } else {
                    // This is set to true rather than counted, so at most one invalid entry is
                    // allowed for. With 5 entries and 4 valid, size becomes 4 and the exact label
                    // is used. With 3 valid, 4 ≠ 3 and the label is approximate.
                    hasInvalidEntry = true;
                }
            }

            // If no counted credits exist, the sum is left undivided. With no valid entries this
            // shows "0.00" instead of dividing by zero.
            if (credits != 0) {
                gpaValue /= credits;
            }
            // The default locale sets the decimal separator, so 3.33 may appear as "3,33".
            cgpa = String.format(Locale.getDefault(), "%.2f", gpaValue);
        }
        // This is null only when isImported is true and the caller passed null. In that case the
        // display is left unchanged.
        if (cgpa != null) {
            cgpaLayout.setVisibility(View.VISIBLE);
            // With any entry lacking a valid GPA, one entry fewer is expected
            int size = gpaEntries.size();
            if (hasInvalidEntry) {
                size--;
            }
            if (validGpaCount == size) {
                cgpaText.setText(context.getResources().getString(R.string.cgpa, cgpa));
                return;
            }
            // Reaching this point marks the stored academics data as not having all GPAs and saves
            // it again under "academics". This write repeats on every such call.
            Academics academics = FileUtility.loadAcademics(context);
            if (academics != null) {
                academics.setAllGpas(false);
                FileUtility.saveSemesterData(context, academics, "academics");
            }
            cgpaText.setText(context.getResources().getString(R.string.cgpa_approximate, cgpa));
        }
    }

}
