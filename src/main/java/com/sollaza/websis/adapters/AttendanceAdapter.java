/*
 * Binds a list whose first row is an attendance summary and whose other rows each show one
 * subject's attendance. Each subject row has its display strings built on a background task, and
 * the main thread then writes them into the row's views. The summary row totals and averages the
 * statistics list and lists subjects below 75 percent as HTML. A mini-mode preference, read each
 * time a holder is created, picks the compact or full layouts. Each holder keeps the mode it was
 * built in.
 */
package com.sollaza.websis.adapters;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.academics.AttendanceFragment;
import com.sollaza.websis.activities.MainActivity;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Subject;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Position 0 is the summary header and positions 1 to n map to attendanceList indexes 0 to n-1, so
 * every subject bind subtracts one.
 */
public class AttendanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final SharedPreferences preferences;
    private final LayoutInflater inflater;

    /**
     * These empty lists are replaced in the constructor by the fragment's static lists. The
     * adapter keeps those list objects, so a later reassignment of the static fields is not seen
     * here.
     */
    private List<Subject> attendanceList = new ArrayList<>();
    private List<Subject> statisticsList = new ArrayList<>();

    /**
     * Set from preferences in onCreateViewHolder and read by the summary row bind, which uses the
     * value from the most recent holder creation.
     */
    private boolean miniMode;
    private View parent;
    private int position = -1;

    /**
     * Both lists come from AttendanceFragment's static fields, so they must be filled before this
     * adapter is created for any row to appear.
     */
    public AttendanceAdapter(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.attendanceList = AttendanceFragment.attendanceRecords;
        this.statisticsList = AttendanceFragment.allAttendanceRecords;
    }

    /**
     * Reads the mini-mode preference on every creation, so a holder built after the setting
     * changes gets the other layout while older holders keep theirs.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        miniMode = preferences.getBoolean(context.getString(R.string.key_mini_mode), false);
        this.parent = parent;
        // View type 1 gets a subject row and any other type gets the summary layout, matching
        // getItemViewType.
        return viewType == 1 ?
            new AttendanceViewHolder(inflater.inflate(miniMode ?
                    R.layout.attendance_mini : R.layout.attendance, parent, false)) :
            new StatisticsViewHolder(inflater.inflate(miniMode ?
                    R.layout.statistics_attendance_mini : R.layout.statistics_attendance,
                    parent, false));
    }

    /**
     * Subject rows are filled asynchronously, while the summary row is computed and bound on the
     * calling thread.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The first row is the statistics header
        final int localPosition = position - 1;
        if (holder instanceof AttendanceViewHolder) {
            final Subject subject = attendanceList.get(localPosition);
            // The row is bound in the mode its holder was built in, whose views it has.
            final boolean miniMode = ((AttendanceViewHolder) holder).miniMode;
            // Each bind tags the row, so the work of an earlier bind of this holder that finishes
            // late leaves the row alone.
            final Object binding = new Object();
            holder.itemView.setTag(binding);
            // The thread pool executor lets several rows' tasks run in parallel, so they may
            // finish out of order, and the tag check below handles that.
            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void... voids) {
                    // The list's order is fixed and applyValues reads it by index: 0 name, 1 to 3
                    // class counts, 4 credits, 5 date, 6 code or initials, 7 percentage, 8 colour,
                    // and in full mode 9 background level. A null subject leaves the list empty.
                    List<String> values = new ArrayList<>();
                    if (subject != null) {
                        values.add(subject.getSubjectName());
                        // %02d pads the counts to two digits, so 7 shows as 07, while 120 stays
                        // 120.
                        values.add(String.format(Locale.getDefault(), "%02d",
                                subject.getTotalClasses()));
                        values.add(String.format(Locale.getDefault(), "%02d",
                                subject.getAttendedClasses()));
                        values.add(String.format(Locale.getDefault(), "%02d",
                                subject.getAbsentClasses()));
                        // Credits of zero or less get an empty string, so index 4 is always
                        // present and later indexes keep their places.
                        if (subject.getCredits() == 1) {
                            values.add(context.getString(R.string.credits_one,
                                    String.valueOf(subject.getCredits())));
                        } else if (subject.getCredits() > 1) {
                            values.add(context.getString(R.string.credits_many,
                                    String.valueOf(subject.getCredits())));
                        } else {
                            values.add("");
                        }
                        // A three-part timestamp has its first two parts swapped, so a/b/c becomes
                        // b/a/c. Any other shape gives an empty string.
                        String[] datePieces = subject.getTimestamp().split("/");
                        if (datePieces.length == 3) {
                            values.add(datePieces[1] + "/"
                                    + datePieces[0] + "/"
                                    + datePieces[2]);
                        } else {
                            values.add("");
                        }
                        if (miniMode) {
                            // Initials of the words, skipping filler words
                            String initials = "";
                            // Splits on runs of characters other than word characters, hyphens and
                            // ampersands. "Theory of Computation" gives "TC", and "Object-Oriented
                            // Design" gives "OD" because the hyphenated word counts once.
                            String[] words = subject.getSubjectCode().split("[^-\\w\\d&]+");
                            List<String> unallowed = Arrays.asList("of", "for", "and", "&");
                            for (String word : words) {
                                if (word.length() > 0 && !unallowed.contains(word.toLowerCase()))
                                    initials += word.charAt(0);
                            }
                            values.add(initials);
                            values.add(subject.getPercentage() + "%");
                            // Mini-mode bands are below 75 red, 75 to 85 inclusive the theme
                            // accent, and above 85 up to 100 green. Anything else gives 0, which
                            // is a fully transparent colour int.
                            if (subject.getPercentage() < 75) {
                                values.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));
                            } else if (subject.getPercentage() >= 75 && subject.getPercentage() <= 85) {
                                values.add(String.valueOf(ThemeColors.getAccentColor(context)));
                            } else if (subject.getPercentage() > 85 && subject.getPercentage() <= 100) {
                                values.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));
                            } else {
                                values.add("0");
                            }
                        } else {
                            // Full-mode bands differ from mini mode at exactly 85, which counts as
                            // green here. An out-of-range percentage gives colour 0 and level 0.
                            values.add(subject.getSubjectCode());
                            values.add(String.valueOf(subject.getPercentage()));
                            // Colour, then the background drawable level for the band
                            if (subject.getPercentage() < 75) {
                                values.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));
                                values.add("1");
                            } else if (subject.getPercentage() >= 75 && subject.getPercentage() < 85) {
                                values.add(String.valueOf(ThemeColors.getAccentColor(context)));
                                values.add("2");
                            } else if (subject.getPercentage() >= 85 && subject.getPercentage() <= 100) {
                                values.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));
                                values.add("3");
                            } else {
                                values.add("0");
                                values.add("0");
                            }
                        }
                    }
                    // The colours travel as decimal strings of ARGB ints. Opaque colours are
                    // negative numbers, which String.valueOf writes and Integer.parseInt reads
                    // back with their sign.
                    return values;
                }

                @Override
                protected void onPostExecute(List<String> strings) {
                    // Runs on the main thread. If the holder was rebound since this task started,
                    // its tag is a newer object and these stale values are dropped.
                    if (holder.itemView.getTag() != binding)
                        return;
                    applyValues(strings);
                }

                // Each index is guarded by a size check, so an empty list leaves every text view
                // unchanged.
                protected void applyValues(List<String> strings) {
                    // Index 0, the subject's name, goes into the subjectCode view, and index 6
                    // later goes into the subjectName view.
                    if (strings.size() > 0)
                        ((AttendanceViewHolder) holder).subjectCode.setText(strings.get(0));
                    if (strings.size() > 1)
                        ((AttendanceViewHolder) holder).totalClasses.setText(strings.get(1));
                    if (strings.size() > 2)
                        ((AttendanceViewHolder) holder).attendedClasses.setText(strings.get(2));
                    if (strings.size() > 3)
                        ((AttendanceViewHolder) holder).absentClasses.setText(strings.get(3));
                    if (strings.size() > 4)
                        ((AttendanceViewHolder) holder).credits.setText(strings.get(4));
                    if (strings.size() > 5)
                        ((AttendanceViewHolder) holder).attendanceTimestamp.setText(strings.get(5));
                    // With no classes held, the overlay covers the row and the bunks chip is
                    // hidden. Otherwise, with 4 credits, 9 absences leave 12-9=3 (bunks_many with
                    // 3), 12 leave 0 (bunks_none), 13 give -1 (bunks_exceeded_one) and 15 give -3
                    // (bunks_exceeded_many with 3).
                    if (subject.getTotalClasses() <= 0) {
                        ((AttendanceViewHolder) holder).overlay.setVisibility(View.VISIBLE);
                        ((AttendanceViewHolder) holder).bunks.setVisibility(View.GONE);
                    } else {
                        ((AttendanceViewHolder) holder).overlay.setVisibility(View.GONE);
                        ((AttendanceViewHolder) holder).bunks.setVisibility(View.VISIBLE);
                        // Three absences are allowed per credit
                        int absencesLeft = (3 * subject.getCredits()) - subject.getAbsentClasses();
                        ((AttendanceViewHolder) holder).bunks.setText(
                                absencesLeft == -1 ? context.getString(R.string.bunks_exceeded_one) :
                                        absencesLeft < -1 ? context.getString(R.string.bunks_exceeded_many, Math.abs(absencesLeft)) :
                                                absencesLeft == 0 ? context.getString(R.string.bunks_none) : absencesLeft == 1 ? context.getString(R.string.bunks_one) :
                                                        context.getString(R.string.bunks_many, absencesLeft)
                        );
                    }
                    if (strings.size() > 6)
                        ((AttendanceViewHolder) holder).subjectName.setText(strings.get(6));
                    // The local miniMode is the holder's own mode, so only views that the holder
                    // looked up are touched and the other mode's null fields are never reached.
                    if (miniMode) {
                        if (strings.size() > 7)
                            ((AttendanceViewHolder) holder).attendancePercentage.setText(strings.get(7));
                        // In mini mode the band colour tints both the name view and the percentage
                        // text.
                        if (strings.size() > 8) {
                            ((AttendanceViewHolder) holder).subjectName.setTextColor(Integer.parseInt(strings.get(8)));
                            ((AttendanceViewHolder) holder).attendancePercentage.setTextColor(Integer.parseInt(strings.get(8)));
                        }
                    } else {
                        if (strings.size() > 7) {
                            // The animator drives the ProgressBar's int progress property from 0
                            // to the percentage over one second. The ProgressBar's drawable is
                            // then removed, so its bar is not drawn.
                            ObjectAnimator animator = ObjectAnimator.ofInt(((AttendanceViewHolder) holder).progressBar, "progress", 0, Integer.parseInt(strings.get(7)));
                            animator.setDuration(1000);
                            animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                            animator.start();
                            ((AttendanceViewHolder) holder).progressBar.setProgressDrawable(null);
                            // Added after start, yet it still receives the animation's later
                            // frames. Each frame copies the animated progress onto the
                            // NumberProgressBar, which is the bar that is drawn.
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    ((AttendanceViewHolder) holder).percentageBar.setProgress((Integer) valueAnimator.getAnimatedValue("progress"));
                                }
                            });
                        }
                        // The band colour tints both the percentage text and the filled part of
                        // the number bar.
                        if (strings.size() > 8) {
                            ((AttendanceViewHolder) holder).percentageBar.setProgressTextColor(Integer.parseInt(strings.get(8)));
                            ((AttendanceViewHolder) holder).percentageBar.setReachedBarColor(Integer.parseInt(strings.get(8)));
                        }
                        // The band level 0 to 3 from index 9 is set on the row background, whose
                        // drawable chooses what to draw from its level.
                        Drawable background = ((AttendanceViewHolder) holder).attendanceLayout.getBackground();
                        if (background != null && strings.size() > 9) {
                            try {
                                // A string that does not parse is logged and reported to Firebase
                                // Crash, and the background keeps its current level.
                                background.setLevel(Integer.parseInt(strings.get(9)));
                            } catch (NumberFormatException e) {
                                FirebaseCrash.logcat(Log.DEBUG, "AttendanceAdapter", "Unknown integer: " + strings.get(9));
                                FirebaseCrash.report(e);
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (holder instanceof StatisticsViewHolder) {
            // An empty statistics list hides the whole summary card.
            if (statisticsList.size() == 0) {
                ((StatisticsViewHolder) holder).rootLayout.setVisibility(View.GONE);
            } else {
                // Sums run over statisticsList, which may differ from the rows shown from
                // attendanceList.
                int subjectCount = 0, attendanceSum = 0, totalClasses = 0;
                String lowAttendanceSubjects = "";
                double averagePercentage = 0;
                int listedCount = 0, lowSubjectCount = 0;

                // This first pass counts the low subjects so the second pass knows which one is
                // last and can join it with ", and". Both passes must use the same test.
                for (Subject subject : statisticsList) {
                    if (subject != null && subject.getPercentage() >= 0 && subject.getPercentage() < 75 && subject.getSubjectName() != null && !subject.getSubjectName().equals("null") && subject.getTotalClasses() > 0 && !subject.isIgnore())
                        lowSubjectCount++;
                }

                // Only subjects with at least one class enter the totals. The average is the mean
                // of their percentages, not attended divided by total, so 100 percent of 2 classes
                // and 50 percent of 100 classes average 75.
                for (Subject subject : statisticsList) {
                    if (subject != null) {
                        if (subject.getTotalClasses() > 0) {
                            averagePercentage += subject.getPercentage();
                            totalClasses += subject.getTotalClasses();
                            attendanceSum += subject.getAttendedClasses();
                            subjectCount++;
                        }
                        // A subject is listed when its percentage is from 0 up to below 75, it has
                        // a real name that is not the text "null", it has classes and it is not
                        // ignored.
                        if (subject.getPercentage() >= 0 && subject.getPercentage() < 75 && subject.getSubjectName() != null && !subject.getSubjectName().equals("null") && subject.getTotalClasses() > 0 && !subject.isIgnore()) {
                            if (miniMode) {
                                String subjectCode = subject.getSubjectCode();
                                String[] words = subjectCode.split("[^-\\w\\d&]+");
                                String initials = "";
                                List<String> unallowed = Arrays.asList("of", "for", "and", "&");
                                for (String word : words)
                                    if (word.length() > 0 && !unallowed.contains(word.toLowerCase()))
                                        initials += word.charAt(0);
                                // The first entry has no separator, the last gets ", and" and the
                                // others get a comma. Three subjects A, B and C give A, B, and C
                                // in bold, and two give A, and B.
                                lowAttendanceSubjects += listedCount == 0 ? "<b>" + initials + "</b>" : listedCount == lowSubjectCount - 1 ? ", and <b>" + initials + "</b>" : ", <b>" + initials + "</b>";
                                listedCount++;
                            } else {
                                // Full mode writes one bullet line per subject with its
                                // percentage. Every line ends in <br/>, and the last one is
                                // trimmed below.
                                lowAttendanceSubjects += "<b>&#8226; " + subject.getSubjectCode() + "</b> (" + subject.getPercentage() + "%)<br/>";
                            }
                        }
                    }
                }
                // The guard against zero subjects keeps the average at 0 instead of dividing by
                // zero.
                if (subjectCount > 0) {
                    averagePercentage /= subjectCount;
                }
                // Mini mode appends the <br/> only so that the trim below can remove five
                // characters in both modes. An empty mini list stays at exactly five characters,
                // but it is not shown.
                if (miniMode)
                    lowAttendanceSubjects += "<br/>";
                // Drop the trailing "<br/>"
                if (lowAttendanceSubjects.length() > 5)
                    lowAttendanceSubjects = lowAttendanceSubjects.substring(0, lowAttendanceSubjects.length() - 5);
                // Shown as attended/total, for example 180/200. The view keeps its previous text
                // when there are no classes at all.
                if (totalClasses != 0)
                    ((StatisticsViewHolder) holder).totalClassesAttended.setText(context.getString(miniMode ? R.string.total_classes_attended_mini : R.string.total_classes_attended, attendanceSum + "/" + totalClasses));
                // With low subjects, the parsed HTML list is shown under the prefix. Without them,
                // only the prefix text changes and the list view is hidden.
                if (lowSubjectCount > 0) {
                    ((StatisticsViewHolder) holder).lessAttendancePrefix.setVisibility(View.VISIBLE);
                    ((StatisticsViewHolder) holder).lessAttendanceSubjects.setVisibility(View.VISIBLE);
                    ((StatisticsViewHolder) holder).lessAttendanceSubjects.setText(Html.fromHtml(lowAttendanceSubjects));
                } else {
                    // An average from 75 to 80 inclusive picks the okay message, and any other
                    // average picks the good message, including one below 75 when every low
                    // subject is ignored.
                    if (averagePercentage >= 75 && averagePercentage <= 80)
                        ((StatisticsViewHolder) holder).lessAttendancePrefix.setText(context.getString(R.string.less_attendance_zero_okay));
                    else
                        ((StatisticsViewHolder) holder).lessAttendancePrefix.setText(context.getString(R.string.less_attendance_zero_good));
                    ((StatisticsViewHolder) holder).lessAttendanceSubjects.setVisibility(View.GONE);
                }
                // The double average is passed to the format string, so the resource decides how
                // many decimals are shown.
                if (subjectCount != 0)
                    ((StatisticsViewHolder) holder).averageAttendance.setText(context.getString(miniMode ? R.string.average_percentage_mini : R.string.average_percentage, averagePercentage));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the summary type, which onCreateViewHolder also maps to its default
        // branch.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // If either list is empty the adapter shows nothing, not even the summary row.
        return statisticsList.size() != 0 && attendanceList.size() != 0 ? attendanceList.size() + 1 : 0;
    }

    /**
     * Views of the summary card. Both figure views get the chip background stored statically on
     * MainActivity.
     */
    class StatisticsViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout rootLayout;
        private final AppCompatTextView lessAttendancePrefix;
        private final AppCompatTextView lessAttendanceSubjects;
        private final AppCompatTextView totalClassesAttended;
        private final AppCompatTextView averageAttendance;

        StatisticsViewHolder(View view) {
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rootLayout);
            lessAttendancePrefix = (AppCompatTextView) view.findViewById(R.id.less_attendance_prefix);
            lessAttendanceSubjects = (AppCompatTextView) view.findViewById(R.id.less_attendance_subjects);
            totalClassesAttended = (AppCompatTextView) view.findViewById(R.id.total_classes_attended);
            averageAttendance = (AppCompatTextView) view.findViewById(R.id.average_attendance);
            totalClassesAttended.setBackgroundResource(MainActivity.chipBackground);
            averageAttendance.setBackgroundResource(MainActivity.chipBackground);
        }
    }

    /**
     * Holder for a subject row. Mini mode binds R.id.attendancePercentage as a text view, and full
     * mode binds the same id as a NumberProgressBar along with a ProgressBar. The views of the
     * other mode stay null. miniMode keeps the mode it was built in.
     */
    class AttendanceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initializers run before the constructor body, so this copy of the adapter's
         * current flag is already set when the constructor chooses which views to look up.
         */
        private final boolean miniMode = AttendanceAdapter.this.miniMode;
        private final RelativeLayout attendanceLayout;
        private final AppCompatTextView subjectName;
        private final AppCompatTextView subjectCode;
        private final AppCompatTextView totalClasses;
        private final AppCompatTextView attendedClasses;
        private final AppCompatTextView absentClasses;
        private final AppCompatTextView attendanceTimestamp;
        private final AppCompatTextView credits;
        private final AppCompatTextView bunks;
        private AppCompatTextView attendancePercentage;
        private final AppCompatTextView overlay;
        private ProgressBar progressBar;
        private NumberProgressBar percentageBar;

        /**
         * The mini-mode layout uses the border background and the full layout uses the side-band
         * background, whose level the bind later sets.
         */
        AttendanceViewHolder(View view) {
            super(view);
            attendanceLayout = (RelativeLayout) view.findViewById(R.id.attendanceLayout);
            subjectName = (AppCompatTextView) view.findViewById(R.id.subjectName);
            subjectCode = (AppCompatTextView) view.findViewById(R.id.subjectCode);
            totalClasses = (AppCompatTextView) view.findViewById(R.id.totalClasses);
            attendedClasses = (AppCompatTextView) view.findViewById(R.id.attendedClasses);
            absentClasses = (AppCompatTextView) view.findViewById(R.id.absentClasses);
            attendanceTimestamp = (AppCompatTextView) view.findViewById(R.id.attendanceTimestamp);
            credits = (AppCompatTextView) view.findViewById(R.id.credits);
            bunks = (AppCompatTextView) view.findViewById(R.id.bunks);
            bunks.setBackgroundResource(MainActivity.chipBackground);
            if (miniMode) {
                attendancePercentage = (AppCompatTextView) view.findViewById(R.id.attendancePercentage);
                attendanceLayout.setBackgroundResource(MainActivity.borderBackground);
            } else {
                progressBar = (ProgressBar) view.findViewById(R.id.attendanceProgressBar);
                percentageBar = (NumberProgressBar) view.findViewById(R.id.attendancePercentage);
                attendanceLayout.setBackgroundResource(MainActivity.sideBandBackground);
            }
            // The overlay is looked up in both modes, since applyValues toggles it for every row.
            overlay = (AppCompatTextView) view.findViewById(R.id.overlay);
        }
    }
}
