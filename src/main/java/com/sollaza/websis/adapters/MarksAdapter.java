/*
 * Shows subject marks in a RecyclerView. Row 0 is a statistics row that totals each assessment
 * column across all subjects, and each later row shows one Mark from the list held in
 * MarksFragment.marks. The mini-mode preference is read each time a holder is created, and it
 * chooses both the layout and which views a MarksViewHolder looks up. To bind a subject row, its
 * texts, colour and background level are built on a pool thread as a list of strings in fixed
 * positions, and the main thread then applies them to the holder. Both kinds of row move marks
 * above 15 into the third column in the same way.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.academics.MarksFragment;
import com.sollaza.websis.activities.MainActivity;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.sollaza.websis.model.Mark;
import com.sollaza.websis.data.ThemeColors;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final Context context;
  /**
   * This is the same list object that MarksFragment.marks referred to at construction, not a copy.
   * Item counts and every bind read it directly.
   */
  private final List<Mark> subjects;
  /**
   * Written by onCreateViewHolder and copied into each MarksViewHolder as it is built. Binds use
   * the holder's copy, not this field.
   */
  private boolean miniMode;

  private final SharedPreferences preferences;
  private final LayoutInflater inflater;

  public MarksAdapter(Context context) {
    this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.inflater = LayoutInflater.from(context);

    this.context = context;
    this.subjects = MarksFragment.marks;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Read on every creation, so a changed preference reaches holders created afterwards. Holders
    // that already exist keep the layout they were inflated with.
    miniMode = this.preferences.getBoolean(context.getString(R.string.key_mini_mode), false);

    // A view type of 1 is a subject row, and any other value is the statistics row. See
    // getItemViewType.
    return viewType == 1
      ? new MarksViewHolder(this.inflater.inflate(
      this.miniMode ? R.layout.marks_mini : R.layout.marks, parent, false))
      : new StatisticsViewHolder(this.inflater.inflate(
      this.miniMode ? R.layout.statistics_marks_mini : R.layout.statistics_marks, parent, false));
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // Position 0 holds the statistics row, so subjects start at 1
    final int index = position - 1;

    if (holder instanceof MarksViewHolder) {
      final Mark mark = this.subjects.get(index);
      // The row is bound in the mode its holder was built in, whose views it has.
      final boolean miniMode = ((MarksViewHolder) holder).miniMode;
      // Each bind tags the row, so the work of an earlier bind of this holder that finishes late
      // leaves the row alone.
      final Object binding = new Object();
      holder.itemView.setTag(binding);

      // The pool executor lets several binds run at once and finish in any order.
      new AsyncTask<Void, Void, List<String>>() {
        @Override
        protected List<String> doInBackground(Void... params) {
          List<String> data = new ArrayList<>();
          data.add(mark.getSubjectCode());
          data.add(mark.getTotal());
          // Credits of 0 or less give an empty text.
          if (mark.getCredits() == 1) {
            data.add(context.getString(R.string.credits_one, String.valueOf(mark.getCredits())));
          } else if (mark.getCredits() > 1) {
            data.add(context.getString(R.string.credits_many, String.valueOf(mark.getCredits())));
          } else {
            data.add("");
          }
          // NaN marks an assessment that is absent from the list. The comparisons with 15 below
          // are false for NaN, so a missing mark never triggers a move.
          double a1 = Double.NaN, a2 = Double.NaN, a3 = Double.NaN;
          int size = mark.getMarks().size();
          if (size > 0) {
            a1 = mark.getMarks().get(0);
          }
          if (size > 1) {
            a2 = mark.getMarks().get(1);
          }
          if (size > 2) {
            a3 = mark.getMarks().get(2);
          }
          // A mark above 15 is moved into the third assessment's slot
          if (a1 > 15.0) {
            // Example: marks [18, 12] give a1 18, a2 12 and a3 NaN. The swap makes a1 NaN and a3
            // 18, so the row shows the no-marks text, then 12.0, then 18.0. With three marks, the
            // third one moves into the first slot instead.
            double temp = a1;
            a1 = a3;
            a3 = temp;
          }
          if (a2 > 15.0) {
            double temp = a2;
            a2 = a3;
            a3 = temp;
          }
          if (Double.isNaN(a1)) {
            data.add(context.getString(R.string.assessment_no_marks));
          } else {
            // The format has width 4 with zero padding, so 9.5 shows as 09.5 and 12 shows as 12.0.
            // The default locale chooses the decimal separator.
            data.add(String.format(Locale.getDefault(), "%04.1f", a1));
          }
          if (Double.isNaN(a2)) {
            data.add(context.getString(R.string.assessment_no_marks));
          } else {
            data.add(String.format(Locale.getDefault(), "%04.1f", a2));
          }
          if (Double.isNaN(a3)) {
            data.add(context.getString(R.string.assessment_no_marks));
          } else {
            data.add(String.format(Locale.getDefault(), "%04.1f", a3));
          }
          if (miniMode) {
            // Splits on runs of characters other than word characters, hyphens and ampersands, so
            // an ampersand standing alone survives as its own word.
            String pattern = "[^-\\w\\d&]+";
            String[] words = mark.getSubjectName().split(pattern);
            List<String> skip = Arrays.asList("of", "for", "and", "&");
            String abbreviatedName = "";
            // Example: Data Structures & Algorithms gives the words Data, Structures, & and
            // Algorithms. The & is skipped, and the initials give DSA. A hyphenated word adds only
            // its first letter.
            for (String word : words) {
              if (word.length() > 0 && !skip.contains(word.toLowerCase())) {
                abbreviatedName += word.charAt(0);
              }
            }
            data.add(abbreviatedName);
            // Mini mode shows the percentage as text with a % sign. Full mode keeps the bare
            // number, which showMarkRow passes to Integer.parseInt.
            data.add(mark.getPercentage() + "%");
            // The bands are: below 55 is red, 55 up to but not including 80 is the theme accent,
            // and 80 to 100 is green.
            if (mark.getPercentage() < 55) {
              data.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));
            } else if ((mark.getPercentage() >= 55) && (mark.getPercentage() < 80)) {
              data.add(String.valueOf(ThemeColors.getAccentColor(context)));
            } else if (mark.getPercentage() >= 80 && mark.getPercentage() <= 100) {
              data.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));
            } else {
              // Reached for a percentage above 100. The colour integer 0 is fully transparent.
              data.add("0");
            }
          } else {
            data.add(mark.getSubjectName());
            data.add(String.valueOf(mark.getPercentage()));
            // Colour, then the background drawable level
            if (mark.getPercentage() < 55) {
              data.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));
              data.add("1");
            } else if ((mark.getPercentage() >= 55) && (mark.getPercentage() < 80)) {
              data.add(String.valueOf(ThemeColors.getAccentColor(context)));
              data.add("2");
            } else if (mark.getPercentage() >= 80 && mark.getPercentage() <= 100) {
              data.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));
              data.add("3");
            } else {
              // Reached for a percentage above 100. Only a colour is added, so the list ends after
              // nine entries and the background level step is skipped.
              data.add("0");
            }
          }
          return data;
        }

        @Override
        protected void onPostExecute(List<String> data) {
          if (holder.itemView.getTag() != binding) {
            return;
          }
          showMarkRow(data);
        }

        // Each index is checked before use, so a shorter list leaves the matching views unchanged.
        // The positions follow the order in which doInBackground added the entries.
        private void showMarkRow(List<String> data) {
          if (data.size() > 0) {
            ((MarksViewHolder) holder).subjectCode.setText(data.get(0));
          }
          if (data.size() > 1) {
            ((MarksViewHolder) holder).marksTotal.setText(data.get(1));
          }
          if (data.size() > 2) {
            ((MarksViewHolder) holder).credits.setText(data.get(2));
          }
          if (data.size() > 3) {
            ((MarksViewHolder) holder).assessmentOne.setText(data.get(3));
          }
          if (data.size() > 4) {
            ((MarksViewHolder) holder).assessmentTwo.setText(data.get(4));
          }
          if (data.size() > 5) {
            ((MarksViewHolder) holder).assessmentThree.setText(data.get(5));
          }
          if (data.size() > 6) {
            ((MarksViewHolder) holder).subjectName.setText(data.get(6));
          }
          // Uses the holder's own miniMode, so only the view fields that its constructor filled
          // are touched.
          if (miniMode) {
            if (data.size() > 7) {
              ((MarksViewHolder) holder).marksPercentage.setText(data.get(7));
            }
            if (data.size() > 8) {
              ((MarksViewHolder) holder).subjectName.setTextColor(Integer.parseInt(data.get(8)));
              ((MarksViewHolder) holder).marksPercentage.setTextColor(Integer.parseInt(data.get(8)));
            }
          } else {
            if (data.size() > 7) {
              // Animates the plain progress bar from 0 to the percentage over one second. Each
              // animation frame copies its value onto the numbered bar.
              ObjectAnimator animator = ObjectAnimator.ofInt(((MarksViewHolder) holder).marksProgressBar, "progress", 0, Integer.parseInt(data.get(7)));
              animator.setDuration(1000);
              animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
              animator.start();
              ((MarksViewHolder) holder).marksProgressBar.setProgressDrawable(null);
              animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator updatedAnimation) {
                  ((MarksViewHolder) holder).percentageBar.setProgress(
                    (Integer) updatedAnimation.getAnimatedValue("progress"));
                }
              });
            }
            if (data.size() > 8) {
              ((MarksViewHolder) holder).percentageBar.setProgressTextColor(Integer.parseInt(data.get(8)));
              ((MarksViewHolder) holder).percentageBar.setReachedBarColor(Integer.parseInt(data.get(8)));
            }
            Drawable marksBackground = ((MarksViewHolder) holder).marksLayout.getBackground();
            // Passes the band number, 1 to 3, to the background drawable as its level. The null
            // check skips a layout that has no background.
            if (marksBackground != null && data.size() > 9) {
              try {
                marksBackground.setLevel(Integer.parseInt(data.get(9)));
              } catch (NumberFormatException e) {
                // An unparsable level is logged and reported instead of thrown, so the rest of the
                // row is still shown.
                FirebaseCrash.logcat(Log.DEBUG, "MarksAdapter", "Unknown integer: " + data.get(9));
                FirebaseCrash.report(e);
              }
            }
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } else if (holder instanceof StatisticsViewHolder) {
      if (this.subjects.size() == 0) {
        ((StatisticsViewHolder) holder).rootLayout.setVisibility(View.GONE);
      } else {
        // Sums start at -1 so that a column without any marks shows "N/A"
        double assessmentOne = -1, assessmentTwo = -1, assessmentThree = -1;
        // Applies the same slot moves as a subject row, so each total matches the column its marks
        // appear in.
        for (Mark mark : this.subjects) {
          double a1 = Double.NaN, a2 = Double.NaN, a3 = Double.NaN;
          int size = mark.getMarks().size();
          if (size > 0) {
            a1 = mark.getMarks().get(0);
          }
          if (size > 1) {
            a2 = mark.getMarks().get(1);
          }
          if (size > 2) {
            a3 = mark.getMarks().get(2);
          }
          if (a1 > 15.0) {
            double temp = a1;
            a1 = a3;
            a3 = temp;
          }
          if (a2 > 15.0) {
            double temp = a2;
            a2 = a3;
            a3 = temp;
          }
          // A missing mark adds 0 to its column.
          assessmentOne += Double.isNaN(a1) ? 0 : a1;
          assessmentTwo += Double.isNaN(a2) ? 0 : a2;
          assessmentThree += Double.isNaN(a3) ? 0 : a3;
        }
        // The +1 undoes the starting -1. For example, marks of 12.5 and 10 in one column leave
        // 21.5, which is shown as 22.5. A column whose marks add up to exactly 0 also stays at -1
        // and shows N/A.
        if (assessmentOne != -1) {
          assessmentOne += 1;
        }
        if (assessmentTwo != -1) {
          assessmentTwo += 1;
        }
        if (assessmentThree != -1) {
          assessmentThree += 1;
        }
        ((StatisticsViewHolder) holder).assessmentOne.setText(assessmentOne == -1 ? "N/A" : String.format(Locale.getDefault(), "%04.1f", assessmentOne));
        ((StatisticsViewHolder) holder).assessmentTwo.setText(assessmentTwo == -1 ? "N/A" : String.format(Locale.getDefault(), "%04.1f", assessmentTwo));
        ((StatisticsViewHolder) holder).assessmentThree.setText(assessmentThree == -1 ? "N/A" : String.format(Locale.getDefault(), "%04.1f", assessmentThree));
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Only position 0 is the statistics row.
    return position == 0 ? 0 : 1;
  }

  @Override
  public int getItemCount() {
    // With no subjects there are no rows at all, not even the statistics row. Otherwise there is
    // one more row than there are subjects, which matches the position - 1 used in
    // onBindViewHolder.
    return this.subjects.size() == 0 ? 0 : this.subjects.size() + 1;
  }

  class StatisticsViewHolder extends RecyclerView.ViewHolder {
    private final RelativeLayout rootLayout;
    private final AppCompatTextView assessmentOne;
    private final AppCompatTextView assessmentTwo;
    private final AppCompatTextView assessmentThree;

    StatisticsViewHolder(View itemView) {
      super(itemView);
      rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
      assessmentOne = (AppCompatTextView) itemView.findViewById(R.id.assessmentOne);
      assessmentTwo = (AppCompatTextView) itemView.findViewById(R.id.assessmentTwo);
      assessmentThree = (AppCompatTextView) itemView.findViewById(R.id.assessmentThree);
    }
  }

  class MarksViewHolder extends RecyclerView.ViewHolder {
    private final boolean miniMode = MarksAdapter.this.miniMode;
    private final RelativeLayout marksLayout;

    private final AppCompatTextView subjectName;
    private final AppCompatTextView credits;
    private final AppCompatTextView assessmentOne;
    private final AppCompatTextView assessmentTwo;
    private final AppCompatTextView assessmentThree;
    private final AppCompatTextView subjectCode;
    private final AppCompatTextView marksTotal;
    private ProgressBar marksProgressBar;
    private AppCompatTextView marksPercentage;
    private NumberProgressBar percentageBar;

    MarksViewHolder(View itemView) {
      super(itemView);

      marksLayout = (RelativeLayout) itemView.findViewById(R.id.marksLayout);

      subjectName = (AppCompatTextView) itemView.findViewById(R.id.subjectName);
      credits = (AppCompatTextView) itemView.findViewById(R.id.credits);
      assessmentOne = (AppCompatTextView) itemView.findViewById(R.id.assessmentOne);
      assessmentTwo = (AppCompatTextView) itemView.findViewById(R.id.assessmentTwo);
      assessmentThree = (AppCompatTextView) itemView.findViewById(R.id.assessmentThree);
      subjectCode = (AppCompatTextView) itemView.findViewById(R.id.subjectCode);
      marksTotal = (AppCompatTextView) itemView.findViewById(R.id.marksTotal);

      // miniMode is the adapter's, which onCreateViewHolder sets just before inflating, kept for
      // this holder. Fields for the other mode stay null.
      if (miniMode) {
        marksPercentage = (AppCompatTextView) itemView.findViewById(R.id.marksPercentage);
        // The mini and full rows get different backgrounds, taken from static fields of
        // MainActivity.
        marksLayout.setBackgroundResource(MainActivity.borderBackground);
      } else {
        marksProgressBar = (ProgressBar) itemView.findViewById(R.id.marksProgressBar);
        // The same id is a NumberProgressBar in the full layout and a text view in the mini
        // layout.
        percentageBar = (NumberProgressBar) itemView.findViewById(R.id.marksPercentage);
        marksLayout.setBackgroundResource(MainActivity.sideBandBackground);
      }
    }
  }
}
