/*
 * Shows a list of semester GPA records as a RecyclerView, with one statistics header at position 0
 * followed by one card for each record in the list shared with GpaFragment. When a card is bound,
 * its display strings and colours are computed on a thread pool and then applied on the UI thread,
 * but only if the card has not been rebound since. Per-subject grade rows and incomplete-grade
 * rows are built the same way and inflated asynchronously into two tables. When the user is logged
 * in, tapping a card fetches that semester's detailed grades through ApiClient while the
 * fragment's progress dialog is shown; on success it stores them into the record, rebinds the card
 * and saves the list. The mini-mode preference, read when a holder is created, selects compact
 * layouts, initials instead of subject names, and text colour instead of a level band.
 */
package com.sollaza.websis.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.academics.AcademicsFragment;
import com.sollaza.websis.academics.GpaFragment;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.Gpa;
import com.sollaza.websis.model.GpaDetailed;
import com.sollaza.websis.model.Grade;
import com.sollaza.websis.model.IncompleteGrade;
import com.sollaza.websis.model.Profile;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter positions are offset by one from gpaEntries indices because of the header: position p >
 * 0 shows gpaEntries.get(p - 1), so position 3 shows index 2.
 */
public class GpaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder; only position
     * 0 is the header.
     */
    private final int ITEM_TYPE_HEADER = 0;
    private final int ITEM_TYPE_ITEM = 1;

    private final Context context;
    private final AppCompatActivity activity;
    private final LayoutInflater inflater;
    /**
     * Inflates the grade-table rows away from the UI thread; its finish callbacks arrive back on
     * the UI thread, where the views are attached.
     */
    private AsyncLayoutInflater asyncInflater;

    /**
     * Both fields are overwritten each time a holder is created and are read by every later bind,
     * click handler and GpaViewHolder constructor, so all cards follow the most recently read
     * value.
     */
    private boolean miniMode, loggedIn;

    private final SharedPreferences preferences;
    /**
     * Credentials sent with the detailed-GPA request. They are filled in onCreateViewHolder from
     * the cached profile, or else from stored preferences with an empty string as the fallback.
     */
    private String registrationNumber, birthDate;
    /**
     * The ArrayList created here is replaced in the constructor, so the adapter and GpaFragment
     * end up holding one and the same list object.
     */
    private List<Gpa> gpaEntries = new ArrayList<>();

    public GpaAdapter(Context context, AppCompatActivity activity) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        asyncInflater = new AsyncLayoutInflater(context);
        // The list is shared by reference. Records the fragment adds or removes show up here after
        // the next notify, and the in-place replacement done after a successful fetch changes the
        // fragment's list too.
        gpaEntries = GpaFragment.gpaEntries;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Read here rather than in the constructor so each newly created holder uses the current
        // preference. GpaViewHolder's constructor reads miniMode, so this assignment must run
        // before the holder is built below.
        miniMode = preferences.getBoolean(context.getString(R.string.key_mini_mode), false);

        // Get the user's registration number, birthdate, and logged in state
        Profile profile = Websis.getProfile();
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A cached profile takes precedence over stored preferences for both the registration
        // number and the birth date.
        registrationNumber = profile != null ? profile.getData().getRegistrationNumber() : defaultPreferences.getString(context.getString(R.string.key_registration_number), "");
        birthDate = profile != null ? profile.getData().getBirthDate(): defaultPreferences.getString(context.getString(R.string.key_birth_date), "");
        // Decides in onBindViewHolder whether cards receive the tap-to-fetch listener.
        loggedIn = defaultPreferences.getBoolean(context.getString(R.string.key_logged_in), false);

        // Every other type, which is only the
        // header at position 0, gets the statistics layout.
        return viewType == ITEM_TYPE_ITEM ? new GpaViewHolder(inflater.inflate(miniMode ? R.layout.gpa_mini : R.layout.gpa, parent, false)) :
                new StatisticsViewHolder(inflater.inflate(miniMode ? R.layout.statistics_gpa_mini : R.layout.statistics_gpa, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Converts the adapter position to a list index. For the header at position 0 this gives
        // -1, but that value is never used because the header takes the StatisticsViewHolder
        // branch.
        final int itemIndex = position - 1;

        if (holder instanceof GpaViewHolder) {

            final Gpa gpa = gpaEntries.get(itemIndex);

            // Each bind tags the row, so work left over from an earlier bind of this holder that
            // finishes late leaves the row alone.
            final Object binding = new Object();
            // A fresh Object is used as the tag on every bind. Each asynchronous callback below
            // compares the current tag with its own captured object by identity.
            holder.itemView.setTag(binding);

            // Builds the strings off the UI thread as a list whose index positions are the
            // contract with onPostExecute: 0 is the semester, 1 the GPA text, 2 the credits, 3 the
            // session, 4 a colour stored as a decimal int string, and in full mode 5 the
            // background drawable level.
            new AsyncTask<Void, Void, List<String>>() {

                @Override
                protected List<String> doInBackground(Void... params) {

                    List<String> values = new ArrayList<>();

                    // Index 0
                    values.add(miniMode ? gpa.getOrdinalSemester() : gpa.getOrdinalSemester() + " Semester");

                    // Index 1
                    values.add(miniMode ? context.getString(R.string.gpa_mini, gpa.getGpa()) : gpa.getGpa());

                    // Index 2
                    values.add(context.getString(R.string.credits_many, String.valueOf(gpa.getCredits())));

                    // Index 3
                    values.add(gpa.getSession());

                    // Example: GPA "7.2" passes isNumeric and 6.5 ≤ 7.2 < 8.0, so index 4 is the
                    // accent colour. "N/A", non-numeric text, and out-of-range values such as
                    // "10.5" or "-1" all fall to the tertiary text colour.
                    if (miniMode) {

                        /*
                         * If mini mode is activated, the GPA text will be color coded
                         * This adds only one item - the text color
                         * The GPA text will be colored red (<6.5), with the accent color (<8.0),
                         * green (up to 10.0) and with the tertiary text color otherwise
                         */

                        if (!gpa.getGpa().equals("N/A")) {
                            // isNumeric guards Float.valueOf, which throws NumberFormatException
                            // on text it cannot parse. "NaN" passes isNumeric but fails every
                            // range comparison, and "Infinity" is above 10, so both end up in the
                            // tertiary-colour branch.
                            if (isNumeric(gpa.getGpa())) {
                                float gpaFlt = Float.valueOf(gpa.getGpa());
                                if (gpaFlt >= 0 && gpaFlt < 6.5f) {
                                    // Index 4
                                    values.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));
                                } else if (gpaFlt >= 6.5f && gpaFlt < 8.0f) {
                                    // Index 4
                                    values.add(String.valueOf(ThemeColors.getAccentColor(context)));
                                } else if (gpaFlt >= 8f && gpaFlt <= 10f) {
                                    // Index 4
                                    values.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));
                                } else {
                                    // Index 4
                                    values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));
                                }
                                // If mini mode is activated, that's all!
                            } else {
                                // Index 4
                                values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));
                            }
                        } else {
                            // Index 4
                            values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));
                        }
                    } else {

                        /*
                         * Here, the GPA is shown as 'bars' through the level of the layout's background drawable
                         * There are four levels: 0 (N/A, not a number or out of range), 1 (<6.5),
                         * 2 (<8.0) and 3 (up to 10.0)
                         * This level will be determined here, along with the text color
                         */

                        if (!gpa.getGpa().equals("N/A")) {
                            // Same banding as mini mode, plus a level string: "5.9" gives red and
                            // "1", "7.2" gives the accent colour and "2", "9.1" gives green and
                            // "3", and anything else gives the tertiary colour and "0".
                            if (isNumeric(gpa.getGpa())) {
                                float gpaFlt = Float.valueOf(gpa.getGpa());
                                if (gpaFlt >= 0 && gpaFlt < 6.5f) {
                                    // Below 6.5
                                    // Index 4 - Text color
                                    values.add(String.valueOf(ContextCompat.getColor(context, R.color.red_500)));

                                    // Index 5
                                    values.add("1");
                                } else if (gpaFlt >= 6.5f && gpaFlt < 8.0f) {
                                    // Below 8.0
                                    // Index 4 - Text color
                                    values.add(String.valueOf(ThemeColors.getAccentColor(context)));

                                    // Index 5
                                    values.add("2");
                                } else if (gpaFlt >= 8f && gpaFlt <= 10f) {
                                    // From 8.0 to 10.0
                                    // Index 4 - Text color
                                    values.add(String.valueOf(ContextCompat.getColor(context, R.color.green_500)));

                                    // Index 5
                                    values.add("3");
                                } else {
                                    // Less than 0 (below minimum) or Higher than 10 (beyond maximum)
                                    // Index 4 - Text color
                                    values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));

                                    // Index 5 - No bar
                                    values.add("0");
                                }
                            } else {
                                // Not a number
                                // Index 4 - Text color
                                values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));

                                // Index 5 - No bar
                                values.add("0");
                            }
                        } else {
                            // Not available
                            // Index 4 - Text color
                            values.add(String.valueOf(ThemeColors.getTertiaryTextColor(context)));

                            // Index 5 - No bar
                            values.add("0");
                        }

                    }

                    // The list always has five entries in mini mode and six in full mode, so the
                    // size checks in onPostExecute pass for every record.
                    return values;
                }

                @Override
                protected void onPostExecute(List<String> result) {
                    // Runs on the UI thread. If the holder was rebound to another record while
                    // this task ran, the tag is now a newer object and these stale strings are
                    // discarded.
                    if (holder.itemView.getTag() != binding) {
                        return;
                    }

                    // Index 0
                    if (result.size() > 0) {
                        ((GpaViewHolder) holder).semester.setText(result.get(0));
                    }

                    // Index 1
                    if (result.size() > 1) {
                        ((GpaViewHolder) holder).gpa.setText(result.get(1));
                    }

                    // Index 2
                    if (result.size() > 2) {
                        ((GpaViewHolder) holder).totalCredits.setText(result.get(2));
                    }

                    // Index 3
                    if (result.size() > 3) {
                        ((GpaViewHolder) holder).semesterSession.setText(result.get(3));
                    }

                    // In mini mode the colour is applied to both the semester and GPA text. In
                    // full mode only the GPA text is coloured, and the band is shown through the
                    // background's drawable level.
                    if (miniMode) {
                        if (result.size() > 4) {
                            ((GpaViewHolder) holder).semester.setTextColor(Integer.parseInt(result.get(4)));
                            ((GpaViewHolder) holder).gpa.setTextColor(Integer.parseInt(result.get(4)));
                        }
                    } else {
                        // The background is set once in the GpaViewHolder constructor. The level
                        // from index 5 (0 to 3) is passed to setLevel; how each level looks
                        // depends on that drawable resource.
                        Drawable drawable = ((GpaViewHolder) holder).gpaLayout.getBackground();

                        // Set the text color
                        if (result.size() > 4) {
                            ((GpaViewHolder) holder).gpa.setTextColor(Integer.parseInt(result.get(4)));
                        }

                        // A view without a background skips the level step, and the text colour
                        // above still applies.
                        if (drawable != null) {
                            if (result.size() > 5) {
                                // A parse failure is logged and reported to Firebase Crash instead
                                // of being thrown on the UI thread, and the drawable keeps its
                                // previous level.
                                try {
                                    // Set the drawable level
                                    drawable.setLevel(Integer.parseInt(result.get(5)));
                                } catch (NumberFormatException e) {
                                    FirebaseCrash.logcat(Log.DEBUG, "GpaFragment", "Unknown integer: " + result.get(5));
                                    FirebaseCrash.report(e);
                                }
                            }
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Visibility is reset on every bind because holders are recycled. A holder last used
            // for a detailed record must hide its table when it shows a summary-only record, and
            // vice versa. The table is also emptied of the previous record's rows before new rows
            // are queued.
            if (gpa.isDetailed()) {
                ((GpaViewHolder) holder).gpaMessage.setVisibility(View.GONE);
                ((GpaViewHolder) holder).detailedTable.setVisibility(View.VISIBLE);
                ((GpaViewHolder) holder).totalCredits.setVisibility(View.VISIBLE);
                ((GpaViewHolder) holder).semesterSession.setVisibility(View.VISIBLE);
                ((GpaViewHolder) holder).detailedTable.removeAllViews();
                // Detailed table exists
                for (int i = 0; i < gpa.getGrades().size(); i++) {
                    // Each grade gets its own background task on the thread pool, and its row is
                    // added when that task's inflation finishes.
                    final Grade grade = gpa.getGrades().get(i);
                    new AsyncTask<Void, Void, List<String>>() {
                        @Override
                        protected List<String> doInBackground(Void... params) {

                            // Holds 0 subject, 1 grade, 2 credits text; it stays empty for a null
                            // grade.
                            List<String> values = new ArrayList<>();

                            // A null grade yields an empty list, and onPostExecute then adds no
                            // row for it.
                            if (grade != null) {

                                // Index 0
                                if (miniMode) {
                                    // Example: "Mathematics of Computing & Design" is split on
                                    // runs of characters other than hyphen, word characters and
                                    // '&' into Mathematics, of, Computing, &, Design. Dropping the
                                    // ignored words leaves the initials "MCD". A hyphenated name
                                    // such as "Signals-Systems" stays one word and gives "S".
                                    String[] words = grade.getSubjectName().split("[^-\\w\\d&]+");
                                    String initials = "";
                                    List<String> ignoredWords = Arrays.asList("of", "for", "and", "&");
                                    for (String word : words) {
                                        // The length check skips the empty first element that
                                        // split returns when a name starts with a separator. The
                                        // word is lowercased before the lookup, so "Of" and "AND"
                                        // are ignored as well.
                                        if (word.length() > 0 && !ignoredWords.contains(word.toLowerCase())) {
                                            initials = initials + word.charAt(0);
                                        }
                                    }
                                    values.add(initials);

                                } else {
                                    values.add(grade.getSubjectName());
                                }

                                // Index 1
                                values.add(grade.getGrade());

                                // Index 2
                                if (grade.getCredits() == 1) {
                                    // Example: 1 credit uses credits_one and 4 credits use
                                    // credits_many with "4". Zero or negative credits give an
                                    // empty string, so the credits cell shows nothing.
                                    values.add(context.getString(R.string.credits_one, String.valueOf(grade.getCredits())));
                                } else if (grade.getCredits() > 1) {
                                    values.add(context.getString(R.string.credits_many, String.valueOf(grade.getCredits())));
                                } else {
                                    values.add("");
                                }
                            }

                            return values;
                        }

                        @Override
                        protected void onPostExecute(final List<String> result) {

                            // A non-empty result always has exactly three entries, so get(0) to
                            // get(2) in the callback are in range.
                            if (result.size() > 0) {
                                // The table is passed as the parent so the row gets suitable
                                // layout params, but the row is attached only in the callback,
                                // after the rebinding check.
                                asyncInflater.inflate(R.layout.gpa_detailed, ((GpaViewHolder) holder).detailedTable,
                                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                                            @Override
                                            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                                                // Drops the row if the holder was rebound after this
                                                // bind started, so rows from a previous record never
                                                // land in the new record's table.
                                                if (holder.itemView.getTag() != binding) {
                                                    return;
                                                }

                                                AppCompatTextView subjectTextView = (AppCompatTextView) view.findViewById(R.id.subjectName);
                                                AppCompatTextView gradeTextView = (AppCompatTextView) view.findViewById(R.id.grade);
                                                AppCompatTextView creditsTextView = (AppCompatTextView) view.findViewById(R.id.subjectCredits);

                                                // Index 0
                                                subjectTextView.setText(result.get(0));

                                                // Index 1
                                                gradeTextView.setText(result.get(1));

                                                // Index 2
                                                creditsTextView.setText(result.get(2));

                                                ((GpaViewHolder) holder).detailedTable.addView(view);
                                            }
                                        }
                                );
                            }

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                ((GpaViewHolder) holder).gpaMessage.setVisibility(View.VISIBLE);
                ((GpaViewHolder) holder).detailedTable.setVisibility(View.GONE);
                ((GpaViewHolder) holder).totalCredits.setVisibility(View.GONE);
                ((GpaViewHolder) holder).semesterSession.setVisibility(View.GONE);
            }

            // Same pattern as the detailed table, but for incomplete grades: index 1 holds the
            // marks as text and index 2 holds the component.
            if (gpa.hasIncomplete()) {
                ((GpaViewHolder) holder).incompleteTable.setVisibility(View.VISIBLE);
                ((GpaViewHolder) holder).incompleteTable.removeAllViews();
                for (int i = 0; i < gpa.getIncompleteGrades().size(); i++) {
                    final IncompleteGrade incompleteGrade = gpa.getIncompleteGrades().get(i);
                    new AsyncTask<Void, Void, List<String>>() {
                        @Override
                        protected List<String> doInBackground(Void... params) {
                            List<String> values = new ArrayList<>();

                            // A null entry yields an empty list, so no row is inflated for it.
                            if (incompleteGrade != null) {

                                // Index 0
                                if (miniMode) {
                                    // Uses the same initials rule as the grade rows: split on
                                    // separators, skip "of", "for", "and" and "&", and keep each
                                    // remaining word's first character.
                                    String[] words = incompleteGrade.getSubjectName().split("[^-\\w\\d&]+");
                                    String initials = "";
                                    List<String> ignoredWords = Arrays.asList("of", "for", "and", "&");
                                    for (String word : words) {
                                        if (word.length() > 0 && !ignoredWords.contains(word.toLowerCase())) {
                                            initials = initials + word.charAt(0);
                                        }
                                    }
                                    values.add(initials);

                                } else {
                                    values.add(incompleteGrade.getSubjectName());
                                }

                                // Index 1
                                values.add(String.valueOf(incompleteGrade.getMarks()));

                                // Index 2
                                values.add(incompleteGrade.getComponent());
                            }

                            return values;
                        }

                        @Override
                        protected void onPostExecute(final List<String> result) {

                            // A non-empty result always has three entries, matching the three text
                            // views filled below.
                            if (result.size() > 0) {
                                asyncInflater.inflate(R.layout.gpa_incomplete_detailed, ((GpaViewHolder) holder).incompleteTable,
                                        new AsyncLayoutInflater.OnInflateFinishedListener() {
                                            @Override
                                            public void onInflateFinished(View view, int resid, ViewGroup parent) {
                                                // Discards the row if this holder has been rebound
                                                // since the bind that queued it.
                                                if (holder.itemView.getTag() != binding) {
                                                    return;
                                                }

                                                AppCompatTextView subject = (AppCompatTextView) view.findViewById(R.id.subjectName);
                                                AppCompatTextView marks = (AppCompatTextView) view.findViewById(R.id.marks);
                                                AppCompatTextView component = (AppCompatTextView) view.findViewById(R.id.component);

                                                // Index 0
                                                subject.setText(result.get(0));

                                                // Index 1
                                                marks.setText(result.get(1));

                                                // Index 2
                                                component.setText(result.get(2));
                                                ((GpaViewHolder) holder).incompleteTable.addView(view);
                                            }
                                        }
                                );
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                ((GpaViewHolder) holder).incompleteTable.setVisibility(View.GONE);
            }

            // The fetch listener is attached only while the stored logged-in flag is true.
            if (loggedIn) {
                ((GpaViewHolder) holder).gpaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Since we have an item in the recycler view at index 0
                        final int position = holder.getAdapterPosition();

                        // A new editor is created for each click, and every write below ends with
                        // apply, which saves asynchronously.
                        final SharedPreferences.Editor preferenceEditor = PreferenceManager
                                .getDefaultSharedPreferences(context).edit();

                        // The request carries the credentials read in onCreateViewHolder, the
                        // Firebase instance token and the record's own URL. It is created here but
                        // only sent by enqueue below.
                        final Call<GpaDetailed> call = ApiClient
                                .getService()
                                .fetchGpa(registrationNumber, birthDate,
                                        FirebaseInstanceId.getInstance().getToken(), gpa.getUrl());

                        // If no GpaFragment instance is available, the call is built but never
                        // enqueued, so the tap has no visible effect.
                        GpaFragment fragment = GpaFragment.getInstance();

                        if (fragment != null) {

                            // Touching outside the dialog or pressing back cancels it, and the
                            // cancel listener then cancels the HTTP call; Retrofit reports a
                            // cancelled call through onFailure.
                            fragment.progressDialog.show();
                            fragment.progressDialog.setCanceledOnTouchOutside(true);
                            fragment.progressDialog.setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            call.cancel();
                                        }
                                    }
                            );

                            final GpaFragment finalFragment = fragment;
                            call.enqueue(new Callback<GpaDetailed>() {
                                @Override
                                public void onResponse(Call<GpaDetailed> call, Response<GpaDetailed> response) {

                                    // On Android, Retrofit delivers this callback on the main
                                    // thread. The progress dialog is dismissed first for every
                                    // response, including error responses.
                                    finalFragment.progressDialog.dismiss();

                                    GpaDetailed gpaDetailed = response.body();

                                    // A null body (an HTTP error status) takes neither branch, so the
                                    // websis-down flag and the last-updated time stay as they were.
                                    if (gpaDetailed != null && gpaDetailed.isError()) {
                                        // The error text is compared with string resources. A
                                        // value matching neither title leaves only the dismissed
                                        // progress dialog, with no message shown and no preference
                                        // changed.
                                        String errorTitle = gpaDetailed.getErrorDetails();
                                        // For invalid credentials the shared dialog shows a Cancel
                                        // button. OK opens LoginActivity, and Cancel only closes
                                        // the dialog.
                                        if (errorTitle.equals(context.getString(R.string.error_invalid_credentials_title))) {
                                            if (finalFragment.defaultDialog != null) {
                                                finalFragment.defaultDialog.showCancelButton(true);
                                                finalFragment.defaultDialog.setTitle(context.getString(R.string.error_invalid_credentials_title));
                                                finalFragment.defaultDialog.setMessage(context.getString(R.string.error_invalid_credentials_message));
                                                finalFragment.defaultDialog.show();
                                                AppCompatButton okButton = (AppCompatButton) finalFragment.defaultDialog.findViewById(R.id.dialog_ok);
                                                AppCompatButton cancelButton = (AppCompatButton) finalFragment.defaultDialog.findViewById(R.id.dialog_cancel);
                                                if (okButton != null) {
                                                    okButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // The activity is started from the application
                                                            // context, which is not an activity, so
                                                            // FLAG_ACTIVITY_NEW_TASK is required.
                                                            Intent remoteLogoutIntent = new Intent(context, LoginActivity.class);
                                                            remoteLogoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            context.getApplicationContext().startActivity(remoteLogoutIntent);
                                                        }
                                                    });
                                                }
                                                if (cancelButton != null) {
                                                    cancelButton.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            finalFragment.defaultDialog.dismiss();
                                                        }
                                                    });
                                                }
                                            }
                                        } else if (errorTitle.equals(context.getString(R.string.error_websis_down_title))) {
                                            if (finalFragment.defaultDialog != null) {
                                                finalFragment.defaultDialog.setTitle(context.getString(R.string.error_websis_down_title));
                                                finalFragment.defaultDialog.setMessage(context.getString(R.string.error_websis_down_message));
                                                finalFragment.defaultDialog.show();
                                            }
                                            // Marks the server as down in preferences. The next
                                            // successful response below clears the flag.
                                            preferenceEditor
                                                    .putBoolean(context.getString(R.string.key_websis_down), true)
                                                    .apply();
                                        }
                                    } else if (gpaDetailed != null) {

                                        // Clear the server down flag
                                        preferenceEditor.putBoolean(context.getString(R.string.key_websis_down), false).apply();

                                        // Worked flow: tapping the card at adapter position 3 and
                                        // receiving five grades marks gpaEntries[2] as detailed,
                                        // stores its grades, session and credits, rebinds position
                                        // 3 and saves. A response with no grades leaves the record
                                        // untouched but still clears needsRefresh and updates the
                                        // last-updated time.
                                        if (gpaDetailed != null) {
                                            if (gpaDetailed.getGrades() != null
                                                    && gpaDetailed.getGrades().size() > 0) {

                                                // Mark the gpa as detailed
                                                gpa.setDetailed(true);

                                                // Also remember the individual grades
                                                gpa.setGrades(gpaDetailed.getGrades());

                                                // Update the session and credits
                                                gpa.setSession(gpaDetailed.getSession());
                                                // gpa is the object taken from gpaEntries at bind
                                                // time, so these setters change that record in place
                                                // before it is written back below.
                                                gpa.setCredits(gpaDetailed.getCredits());

                                                // Finally, update in local memory and save it
                                                if (position != RecyclerView.NO_POSITION) {
                                                    // The list index is one less than the adapter position because of the header
                                                    gpaEntries.remove(position - 1);
                                                    // Removing and then adding at the same index puts
                                                    // gpa back at position - 1. notifyItemChanged then
                                                    // rebinds the card, which now takes the detailed
                                                    // branch and fills the table.
                                                    gpaEntries.add(position - 1, gpa);
                                                    notifyItemChanged(position);

                                                    // FileUtility receives the whole list along with the
                                                    // index of the record that changed.
                                                    FileUtility.saveGpa(context, gpaEntries, position - 1);
                                                } else {
                                                    // The holder has no adapter position
                                                    FirebaseCrash.logcat(Log.DEBUG, "GpaFragment", "Unknown adapter position: " + position);

                                                    // Reports instead of throwing, so a click whose
                                                    // holder had no adapter position does not crash, and
                                                    // the record is neither replaced nor saved.
                                                    FirebaseCrash.report(new IndexOutOfBoundsException("Unknown adapter position: " + position));
                                                }
                                            }

                                            // Set after every successful response, whether or not
                                            // grades came back.
                                            AcademicsFragment.needsRefresh = false;
                                        }

                                        // The last-updated time is written for every non-error
                                        // response that has a body.
                                        long now = System.currentTimeMillis();

                                        // Update the time of the last update of the GPA
                                        preferenceEditor.putLong(context.getString(R.string.last_updated), now).apply();
                                    }
                                }

                                @Override
                                public void onFailure(Call<GpaDetailed> call, Throwable t) {
                                    // Dismisses the progress dialog on network failure or
                                    // cancellation. The request is not retried, and no preference
                                    // is changed.
                                    if (finalFragment.progressDialog != null) {
                                        finalFragment.progressDialog.dismiss();
                                    }

                                    // Log the error
                                    FirebaseCrash.log("Retrofit Error: " + t.getMessage());
                                }
                            });
                        }
                    }
                });
            }

        } else if (holder instanceof StatisticsViewHolder) {
            // Hides the header card when there are no records.
            if (gpaEntries.size() == 0) {
                ((StatisticsViewHolder) holder).rootLayout.setVisibility(View.GONE);
            } else {
                // The sentinels -1 and 11 survive only when no entry parses as a number, and the
                // two text views are then left unchanged. Example: "8.4", "N/A" and "6.9" give a
                // highest of 8.40 and a lowest of 6.90.
                double highestGpa = -1, lowestGpa = 11;
                for (Gpa gpa : gpaEntries) {
                    if (!gpa.getGpa().equals("N/A")) {
                        if (isNumeric(gpa.getGpa())) {
                            float current = Float.valueOf(gpa.getGpa());
                            // Lowest
                            lowestGpa = Math.min(lowestGpa, current);

                            // Highest
                            highestGpa = Math.max(highestGpa, current);
                        }
                    }
                }

                // Formatted with the default locale, so some locales show a comma as the decimal
                // separator.
                if (highestGpa != -1) {
                    ((StatisticsViewHolder) holder).highestGpa.setText(String.format(Locale.getDefault(), "%.2f", highestGpa));
                }

                if (lowestGpa != 11) {
                    ((StatisticsViewHolder) holder).lowestGpa.setText(String.format(Locale.getDefault(), "%.2f", lowestGpa));
                }
            }
        }
    }

    /**
     * Returns true for text shaped like a Java floating-point literal: optional surrounding
     * whitespace or control characters, an optional sign, decimal or hex digits with an optional
     * exponent and f/d suffix, or "NaN" or "Infinity". "7.25", " 8 " and "1e1" pass; "N/A" and ""
     * fail.
     */
    public static boolean isNumeric(String string) {
        return Pattern.matches("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)" +
                "([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|" +
                "(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))" +
                "[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*", string);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, so every other position maps to a card.
        return position == 0 ? ITEM_TYPE_HEADER : ITEM_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 items, so no header is shown. Otherwise there is one header plus
        // one card per record: 4 records give 5 items.
        return gpaEntries.size() == 0 ? 0 : gpaEntries.size() + 1;
    }

    /**
     * Header holder whose text views are filled in onBindViewHolder from the numeric GPAs of all
     * records.
     */
    class StatisticsViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout rootLayout;
        private final AppCompatTextView highestGpa;
        private final AppCompatTextView lowestGpa;

        StatisticsViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootLayout);
            highestGpa = (AppCompatTextView) itemView.findViewById(R.id.highest_gpa);
            lowestGpa = (AppCompatTextView) itemView.findViewById(R.id.lowest_gpa);
        }
    }

    /**
     * Card holder. As an inner class it reads the adapter's miniMode in its constructor, so
     * onCreateViewHolder must set miniMode before creating it.
     */
    class GpaViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout gpaLayout;
        private final AppCompatTextView semester;
        private final AppCompatTextView gpa;
        private final AppCompatTextView gpaMessage;
        private final TableLayout detailedTable;
        private final TableLayout incompleteTable;
        private final AppCompatTextView totalCredits;
        private final AppCompatTextView semesterSession;

        GpaViewHolder(View itemView) {
            super(itemView);
            gpaLayout = (RelativeLayout) itemView.findViewById(R.id.gpaLayout);
            semester = (AppCompatTextView) itemView.findViewById(R.id.semester);
            gpa = (AppCompatTextView) itemView.findViewById(R.id.gpa);
            gpaMessage = (AppCompatTextView) itemView.findViewById(R.id.gpaMessage);
            detailedTable = (TableLayout) itemView.findViewById(R.id.gpaDetailedTable);
            incompleteTable = (TableLayout) itemView.findViewById(R.id.gpaIncompleteTable);
            totalCredits = (AppCompatTextView) itemView.findViewById(R.id.totalCredits);
            semesterSession = (AppCompatTextView) itemView.findViewById(R.id.semesterSession);

            // The background is chosen once per holder. In full mode, onBindViewHolder later sets
            // this background's drawable level to show the GPA band.
            if (miniMode) {
                gpaLayout.setBackgroundResource(MainActivity.borderBackground);
            } else {
                gpaLayout.setBackgroundResource(MainActivity.sideBandBackground);
            }
        }
    }
}
