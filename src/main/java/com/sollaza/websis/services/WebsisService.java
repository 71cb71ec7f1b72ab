/*
 * Runs a background sync of the student's academic record. onHandleIntent gathers credentials and
 * guards the fetch, and fetchAcademicData stamps the update time and requests attendance, GPA and
 * marks from the server. Its callback saves the result, uploads it to Firebase and compares it
 * with the copy saved before. Which of the three parts changed picks the notification text, while
 * a two-day quiet window and a May-or-December rule decide whether it is shown. Shared preferences
 * carry the credentials, login flag, selected semester and last-update time between runs.
 */
package com.sollaza.websis.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.data.NotificationHelper;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Gpa;
import com.sollaza.websis.model.Mark;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.model.Subject;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WebsisService extends IntentService {
	/**
	 * The action string is shared with WebsisBroadcastReceiver, which checks it before starting
	 * this service.
	 */
	public static final String ACTION_FETCH_ACADEMICS =
			"com.sollaza.websis.services.action.ACADEMICS";
	public static final String EXTRA_PARAM_REGISTRATION_NUMBER =
			"com.sollaza.websis.services.param.REGISTRATION_NUMBER";
	public static final String EXTRA_PARAM_BIRTH_DATE =
			"com.sollaza.websis.services.param.BIRTH_DATE";

	private WebsisBroadcastReceiver receiver;

	public WebsisService() {
		super("WebsisService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time; a null intent, a null
	 * action or any other action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null) {
			switch (action) {
				case ACTION_FETCH_ACADEMICS:
					registerReceiver(receiver, new IntentFilter("alarm"));
					SharedPreferences sharedPreferences =
							PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String registrationNumber;
					String birthDate;
					// Each credential comes from the in-memory profile when one exists, otherwise
					// from preferences, where either may be null.
					Profile profile = Websis.getProfile();
					if (profile != null) {
						registrationNumber = profile.getData().getRegistrationNumber();
					}
					else {
						registrationNumber =
								sharedPreferences.getString(getString(R.string.key_registration_number), null);
					}
					if (profile != null) {
						birthDate = profile.getData().getBirthDate();
					}
					else {
						birthDate = sharedPreferences.getString(getString(R.string.key_birth_date), null);
					}

					boolean isLoggedIn = sharedPreferences.getBoolean(getString(R.string.key_logged_in), false);
					// Fetches only with credentials, a login and connectivity. The broadcast after
					// it reaches no receiver: WebsisBroadcastReceiver answers only the alarm that
					// names it, so the next fetch waits for the next alarm.
					if (registrationNumber != null && birthDate != null && isLoggedIn && Websis.isNetworkAvailable()) {
						// The call is asynchronous, so the broadcast below goes out as soon as the
						// request is queued, before any response.
						fetchAcademicData(registrationNumber, birthDate);
						Intent newIntent = new Intent();
						newIntent.setAction(ACTION_FETCH_ACADEMICS);
						newIntent.setPackage(getPackageName());
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(EXTRA_PARAM_REGISTRATION_NUMBER, registrationNumber);
						newIntent.putExtra(EXTRA_PARAM_BIRTH_DATE, birthDate);
						sendBroadcast(newIntent);
					}
					break;
			}
		}
	}

	private void fetchAcademicData(String registrationNumber, String birthDate) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The previous stamp is read before being overwritten so the callback can measure the gap
		// since the last run; 0 means no run has been recorded.
		final long previousLastUpdated = sharedPreferences.getLong(getApplicationContext().getString(R.string.last_updated), 0);
		final long newLastUpdated = System.currentTimeMillis();
		// The new time and a cleared down flag are saved before the request, so even a failed call
		// counts as an update for the two-day check.
		editor.putLong(getApplicationContext().getString(R.string.last_updated), newLastUpdated)
				.putBoolean(getApplicationContext().getString(R.string.key_websis_down), false).apply();
		String firebaseToken = FirebaseInstanceId.getInstance().getToken();
		// Semester 0 is sent when no semester has been selected.
		int semester = sharedPreferences.getInt(getApplicationContext().getString(R.string.key_selected_semester), 0);
		Call<Academics> call = ApiClient.getService().fetchAcademics(registrationNumber, birthDate, firebaseToken, semester);
		call.enqueue(new Callback<Academics>() {
			// Retrofit delivers this on the main thread for every HTTP response, including error
			// statuses, whose body is null.
			@Override
			public void onResponse(Call<Academics> call, Response<Academics> response) {
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);

				Academics academics = response.body();
				// A null body becomes empty lists for comparison; the saves below skip it and it
				// is not uploaded.
				List<Subject> subjects = academics != null ? academics.getSubjects() : new ArrayList<Subject>();
				List<Gpa> gpas = academics != null ? academics.getGpas() : new ArrayList<Gpa>();
				List<Mark> marks = academics != null ? academics.getMarks() : new ArrayList<Mark>();
				Academics previousAcademics = FileUtility.loadAcademics(getApplicationContext());
				List<Subject> previousSubjects = previousAcademics != null ? previousAcademics.getSubjects() : new ArrayList<Subject>();
				List<Gpa> previousGpas = previousAcademics != null ? previousAcademics.getGpas() : new ArrayList<Gpa>();
				List<Mark> previousMarks = previousAcademics != null ? previousAcademics.getMarks() : new ArrayList<Mark>();
				FileUtility.saveSemesterData(getApplicationContext(), academics, "academics");
				FileUtility.saveSemesterData(getApplicationContext(), academics, "attendance");
				FileUtility.saveSemesterData(getApplicationContext(), academics, "gpa");
				FileUtility.saveSemesterData(getApplicationContext(), academics, "marks");

				if (academics != null) {
					FirebaseSync.uploadAcademics(academics);
				}

				// Change is judged by comparing the lists' toString output, so it relies on the
				// model classes printing their contents. A null current list always counts as
				// changed, and a null previous list is compared as the text "null", which no list
				// prints. Example: with no saved file the previous subjects are an empty list
				// printing "[]", so a fetched list printing anything else sets attendanceChanged
				// to true.
				boolean attendanceChanged = !(subjects != null && subjects.toString().equals((previousSubjects != null ? previousSubjects.toString() : "null")));
				boolean gpaChanged = !(gpas != null && gpas.toString().equals((previousGpas != null ? previousGpas.toString() : "null")));
				boolean marksChanged = !(marks != null && marks.toString().equals((previousMarks != null ? previousMarks.toString() : "null")));


				String title = "", text = "", subText = "";
				boolean displayNotification = true;
				// Calendar.MONTH counts from 0, so adding 1 gives 5 for May and 12 for December,
				// the months the GPA checks allow.
				int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

				if (!attendanceChanged && !gpaChanged && !marksChanged) { //No update detected
					title = "Nothing";
					text = "WebSIS hasn't seen much activity of late. Urge your teachers to update something at least?";
					subText = "Run along now, nothing to see here";

					// Stay silent if the previous update was less than two days ago
					if (previousLastUpdated != 0 && newLastUpdated - previousLastUpdated >= 0 && newLastUpdated - previousLastUpdated < 172800000) {
						// 172800000 ms is 2 × 24 × 3600 × 1000, two days. A run 47 hours after the
						// last stays silent, while a first run (stamp 0) or a clock set backwards
						// (negative gap) still notifies.
						displayNotification = false;
					}
				}

				else if (attendanceChanged && !gpaChanged && !marksChanged) {
					title = "Attendance";
					text = "Your attendance seems to have been updated. Let's maintain that 75%, shall we?";
					subText = "Kudos to you if you have more than enough attendance";
				}

				else if (!attendanceChanged && gpaChanged && !marksChanged) {
					Profile profile = FileUtility.loadProfile(getApplicationContext());
					// Any value other than M or F, including the "person" default for a missing
					// profile, leaves the text ending in "random " with nothing appended.
					String gender = (profile != null) ? profile.getData().getStudentInformation().getGender() : "person";
					title = "GPA";
					text = "The results are finally out…keep your fingers crossed. Best of luck, random ";
					subText = "The moment we've all been waiting for";
					if ("M".equals(gender)) {
						text += "boy";
					}
					else if ("F".equals(gender)) {
						text += "girl";
					}
					// Every branch in which GPA changed shows its notification only in May or
					// December; other months stay silent.
					if (month == 5 || month == 12) {
						displayNotification = true;
					}
					else {
						displayNotification = false;
					}
				}

				else if (!attendanceChanged && !gpaChanged && marksChanged) {
					title = "Marks";
					text = "New internals have been added, it seems. Go check, and tell your friends you got more than them (hopefully).";
					subText = "Meh, its just marks";
				}

				else if (attendanceChanged && gpaChanged && !marksChanged) {
					title = "Attendance and GPA";
					text = "This is weird. Why would they update the attendance after the semester has ended? Anyway, check your GPA. Best of luck!";
					subText = "Something's fishy";
					if (month == 5 || month == 12) {
						displayNotification = true;
					}
					else {
						displayNotification = false;
					}
				}

				else if (attendanceChanged && !gpaChanged && marksChanged) {
					title = "Attendance and Marks";
					text = "Yay, attendance and marks both have been updated. Click on this notification to see the updated data.";
					subText = "Your professors have been busy";
				}

				else if (!attendanceChanged && gpaChanged && marksChanged) {
					title = "GPA and Marks";
					text = "This normally doesn't happen, marks can't be updated once the semester is over. Anyway, check your GPA. Best of luck!";
					subText = "Probably a bug";
					if (month == 5 || month == 12) {
						displayNotification = true;
					}
					else {
						displayNotification = false;
					}
				}

				else {
					// Reached only when all three parts changed, since the branches above cover
					// the other seven combinations.
					title = "Attendance, GPA and Marks";
					text = "Wow, looks like everything has been updated on Websis. Must be your lucky day (or not).";
					subText = "This is rare";
					if (month == 5 || month == 12) {
						displayNotification = true;
					}
					else {
						displayNotification = false;
					}
				}

				if (displayNotification) {
					showNotification(intent, title, text, subText);
				}

			}

			@Override
			public void onFailure(Call<Academics> call, Throwable t) {
				FirebaseCrash.log("Retrofit Error: " + t.getMessage());
			}
		});
	}

	/**
	 * Static and built on the application context from Websis, so it needs no service instance to
	 * run.
	 */
	public static void showNotification(Intent intent, String title, String text, String subText) {

		new NotificationHelper(Websis.getInstance().getApplicationContext())
				.showNotification(title, text, subText, intent, null);
	}
}
