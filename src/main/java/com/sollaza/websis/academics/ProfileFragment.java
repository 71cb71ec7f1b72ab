/*
 * Shows the signed-in student's profile and refreshes it on request. onCreateView fills the views
 * from the in-memory Profile, with saved preferences as a fallback for the credentials, and
 * returns an error page when a credential or the logged-in flag is missing. refresh() fetches the
 * profile again through Retrofit using the registration number, birth date and Firebase token. On
 * success it updates preferences and the activity's navigation header, uploads the result and
 * caches it to a file; failures end in bottom-sheet dialogs. The context field is set only while
 * the view exists, so both callbacks use it to tell whether their answer can still be shown.
 * onDestroyView dismisses the current dialog and snackbar.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.activities.LoginActivity;
import com.sollaza.websis.activities.MainActivity;
import com.sollaza.websis.custom.BottomSheetDialog;
import com.sollaza.websis.data.ApiClient;
import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.data.FirebaseSync;
import com.sollaza.websis.data.ThemeColors;
import com.sollaza.websis.model.ContactInformation;
import com.sollaza.websis.model.HostelAddress;
import com.sollaza.websis.model.IdNumbers;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.model.StudentInformation;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * Static and shared by every instance. Each onCreateView reloads it from preferences, a
     * successful refresh sets it to false, and onViewCreated reads it to decide on the banner.
     */
    public static boolean websisDown;

    /**
     * The two credentials sent by refresh(), taken from the loaded profile or else from
     * preferences.
     */
    private String registrationNumber, birthDate;
    /**
     * Non-null only between onCreateView and onDestroyView, and so used as the test for whether
     * the view still exists.
     */
    private Context context;
    /**
     * Stays unset when the error page is returned instead of the layout, which is why
     * onViewCreated checks it.
     */
    private RelativeLayout websisDownLayout;
    /**
     * Holds only the newest dialog, because each new dialog overwrites the reference.
     */
    private BottomSheetDialog dialog;
    /**
     * Set by refresh() to the current progress or login bar so that callbacks and onDestroyView
     * can dismiss it.
     */
    public Snackbar snackbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        View errorPage = inflater.inflate(R.layout.error_page, container, false);

        // Read before the credential check, so the static flag is updated even on the error page
        // path.
        websisDown = prefs.getBoolean(getString(R.string.key_websis_down), false);
        Profile profile = Websis.getProfile();
        // The profile wins over preferences. With no profile loaded, both values come from saved
        // keys, and a missing key leaves the value null.
        registrationNumber = profile != null ? profile.getData().getRegistrationNumber() :
                prefs.getString(getString(R.string.key_registration_number), null);
        birthDate = profile != null ? profile.getData().getBirthDate() :
                prefs.getString(getString(R.string.key_birth_date), null);
        boolean loggedIn = prefs.getBoolean(getString(R.string.key_logged_in), false);

        // The credential fields keep what was read here. If both are set but the logged-in flag is
        // false, the error page is shown, yet refresh() still fetches, because getView() then
        // returns that page.
        if (registrationNumber == null || birthDate == null || !loggedIn)
            return errorPage;

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        websisDownLayout = (RelativeLayout) rootView.findViewById(R.id.websisDownLayout);

        AppCompatTextView avatarText = (AppCompatTextView) rootView.findViewById(R.id.profile);
        AppCompatTextView nameView = (AppCompatTextView) rootView.findViewById(R.id.profile_name);
        AppCompatTextView branchView = (AppCompatTextView) rootView.findViewById(R.id.profile_branch);
        AppCompatTextView dobView = (AppCompatTextView) rootView.findViewById(R.id.profile_date_of_birth);
        AppCompatTextView homePhoneView = (AppCompatTextView) rootView.findViewById(R.id.profile_home_phone);
        AppCompatTextView mobilePhoneView = (AppCompatTextView) rootView.findViewById(R.id.profile_mobile_phone);
        AppCompatTextView emailView = (AppCompatTextView) rootView.findViewById(R.id.profile_email);
        AppCompatTextView hostelAddressView = (AppCompatTextView) rootView.findViewById(R.id.profile_hostel_address);
        AppCompatTextView permanentAddressView = (AppCompatTextView) rootView.findViewById(R.id.profile_permanent_address);
        AppCompatTextView rollNumberView = (AppCompatTextView) rootView.findViewById(R.id.profile_roll_number);
        AppCompatTextView admissionNumberView = (AppCompatTextView) rootView.findViewById(R.id.profile_admission_number);
        AppCompatTextView registrationNumberView = (AppCompatTextView) rootView.findViewById(R.id.profile_registration_number);

        // With no profile in memory but credentials in preferences, the layout is returned with
        // its views left at their layout defaults.
        if (profile != null) {

            StudentInformation studentInformation = profile.getData().getStudentInformation();
            ContactInformation contactInformation = profile.getData().getContactInformation();
            IdNumbers idNumbers = profile.getData().getIdNumbers();

            HostelAddress hostelAddress = contactInformation.getHostelAddress();
            String semester = studentInformation.getSemester();
            // For example, branch "CSE", section "A" and semester "3" give "CSE", a line break,
            // then "Section A • 3rd Semester" once the suffix below is added.
            String branch = studentInformation.getBranch() + "\n"
                    + "Section " + studentInformation.getSection() + " \u2022 " + semester;
            if (semester != null) {
                // Ordinal suffix for the semester number
                switch (semester) {
                    case "1":
                        branch += "st";
                        break;
                    case "2":
                        branch += "nd";
                        break;
                    case "3":
                        branch += "rd";
                        break;
                    // Every other value takes "th", for example "5" becomes "5th".
                    default:
                        branch += "th";
                        break;
                }
                branch += " Semester";
            }

            String roomNo = hostelAddress.getRoomNumber();
            String hostelNo = hostelAddress.getBlockNumber();
            // An address line is built only when both room and block are non-empty; otherwise a
            // fixed string from resources is used.
            if (!roomNo.equals("") && !hostelNo.equals(""))
                hostelAddressView.setText(
                        "Room no. " + roomNo + ", Hostel no. " + Websis.getInstance().formatHostelNumber(hostelNo)
                                + "\nMIT Hostels, Manipal, Udupi\nKarnataka - 576104");
            else
                hostelAddressView.setText(getString(R.string.profile_hostel_address_none));

            // A background resource kept statically on MainActivity, so the avatar here matches
            // the activity's.
            avatarText.setBackgroundResource(MainActivity.circleBackground);
            String name = profile != null ? profile.getData().getStudentInformation().getName() : "";
            // The avatar shows the first character of the name; an empty name leaves it blank.
            avatarText.setText(name.equals("") ? "" : String.valueOf(name.charAt(0)));
            nameView.setText(studentInformation.getName());
            branchView.setText(branch);
            dobView.setText(studentInformation.getDateOfBirth());
            homePhoneView.setText(contactInformation.getHomePhone());
            mobilePhoneView.setText(contactInformation.getMobile());
            emailView.setText(contactInformation.getEmail());
            permanentAddressView.setText(contactInformation.getPermanentAddress());
            rollNumberView.setText(idNumbers.getRollNumber());
            admissionNumberView.setText(idNumbers.getAdmissionNumber());
            registrationNumberView.setText(profile.getData().getRegistrationNumber());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        // The banner appears only when the last known state was down, and it hides itself after a
        // delay. The error page has no banner.
        if (websisDown && websisDownLayout != null)
            showWebsisDownLayout();
    }

    @Override
    public void onDestroyView() {
        // Cleared with the view, so refresh() and both callbacks skip their dialogs once the view
        // is gone.
        context = null;
        // Dismissed here so neither window stays on screen after the view that raised it is gone.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        if (snackbar != null && snackbar.isShown())
            snackbar.dismiss();
        super.onDestroyView();
    }

    private void showWebsisDownLayout() {
        websisDownLayout.setVisibility(View.VISIBLE);
        // The Handler is bound to the looper of the thread that creates it, the main thread here,
        // and waits 3000 ms before sliding the banner away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWebsisDownLayout();
            }
        }, 3000);
    }

    // Slides the banner up out of view
    private void hideWebsisDownLayout() {
        // The height is read when the delayed task runs, after layout. Translating by minus that
        // height moves the banner just above its own top, so a 120 px banner ends at translationY
        // -120.
        int distance = websisDownLayout.getHeight();
        websisDownLayout.animate().translationY(-distance);
    }

    /**
     * Takes one of three branches: no network shows a dialog, present credentials start a fetch
     * behind a progress bar, and missing credentials offer a login prompt. It returns early when
     * there is no view.
     */
    public void refresh() {

        View rootView = getView();
        if (rootView == null)
            return;

        if (context != null && !Websis.isNetworkAvailable()) {

            View dialogContent = View.inflate(context, R.layout.dialog_default, null);
            dialog = new BottomSheetDialog(context);
            dialog.setContentView(dialogContent);
            dialog.setTitle(getString(R.string.error_no_network_title));
            dialog.setMessage(getString(R.string.error_no_network_message));
            dialog.show();

        } else if (registrationNumber != null && birthDate != null) {

            // Indefinite, so the bar stays until a callback dismisses it. The cancel action
            // dismisses only the bar; the request keeps running.
            snackbar = Snackbar.make(rootView, getString(R.string.refreshing_message), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(getResources().getText(android.R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.getView().setBackgroundColor(ThemeColors.getNavigationBarColor(context));
            snackbar.setActionTextColor(ThemeColors.getAccentColor(context));
            snackbar.show();

            // Sends the current Firebase instance token along with the two credentials.
            Call<Profile> profileCall = ApiClient.getService()
                    .fetchProfile(registrationNumber, birthDate, FirebaseInstanceId.getInstance().getToken());

            // The call runs asynchronously; on Android, Retrofit delivers both callbacks on the
            // main thread.
            profileCall.enqueue(new Callback<Profile>() {
                @Override
                public void onResponse(Call<Profile> call, Response<Profile> response) {

                    // Once the view is gone (context cleared), the answer is dropped.
                    if (context == null)
                        return;

                    Profile result = response.body();

                    // A null body, such as from a non-success response, counts as no error. It
                    // reaches the else branch, where only the down flag is cleared.
                    boolean error = result != null && result.isError();
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();

                    if (error) {

                        View dialogContent = View.inflate(context, R.layout.dialog_default, null);
                        dialog = new BottomSheetDialog(context);
                        String errorDetails = result.getErrorDetails();

                        // The details are compared with the title strings themselves. Only these
                        // two values show a dialog; any other value ends with the bar dismissed
                        // and nothing shown.
                        if (errorDetails.equals(context.getString(R.string.error_invalid_credentials_title))) {
                            dialog.setContentView(dialogContent);
                            dialog.setTitle(context.getString(R.string.error_invalid_credentials_title));
                            dialog.setMessage(context.getString(R.string.error_invalid_credentials_message));
                            dialog.show();
                        } else if (errorDetails.equals(context.getString(R.string.error_websis_down_title))) {
                            dialog.setContentView(dialogContent);
                            dialog.setTitle(context.getString(R.string.error_websis_down_title));
                            dialog.setMessage(context.getString(R.string.error_websis_down_message));
                            dialog.show();

                            // Marks the user logged in and records the down state, so the next
                            // onCreateView shows the banner.
                            editor.putBoolean(context.getString(R.string.key_logged_in), true)
                                    .putBoolean(context.getString(R.string.key_websis_down), true).apply();
                        }
                    } else {

                        // Any non-error response clears the stored down flag, even one with an
                        // empty body.
                        editor.putBoolean(context.getString(R.string.key_websis_down), false).apply();

                        if (result != null) {

                            editor.putBoolean(getString(R.string.key_logged_in), true).apply();

                            String navName = result.getData().getStudentInformation().getName();
                            String navEmail = result.getData().getContactInformation().getEmail();

                            if (navName != null) {
                                // Writes straight into static views on MainActivity. A null name
                                // leaves them as they were, and an empty name blanks the avatar
                                // letter.
                                MainActivity.navNameView.setText(navName);
                                MainActivity.avatarText.setText(navName.equals("") ? "" : String.valueOf(navName.charAt(0)));
                            }

                            if (navEmail != null)
                                MainActivity.navEmailView.setText(navEmail);

                            // Clears the static flag at once for other readers, without waiting
                            // for the next onCreateView.
                            websisDown = false;

                            // Uploaded and also cached to a file. The views bound in onCreateView
                            // keep their earlier text, because this path updates only preferences,
                            // the navigation header and these two stores.
                            FirebaseSync.uploadProfile(result);
                            FileUtility.saveProfile(context, result);
                        }
                    }

                    // Reached on every response path, so the progress bar always ends here.
                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();
                }

                @Override
                public void onFailure(Call<Profile> call, Throwable t) {

                    // Shows the same no-network dialog as refresh's first branch when the
                    // connection was lost during the call.
                    if (context != null && !Websis.isNetworkAvailable()) {
                        View dialogContent = View.inflate(context, R.layout.dialog_default, null);
                        dialog = new BottomSheetDialog(context);
                        dialog.setContentView(dialogContent);
                        dialog.setTitle(getString(R.string.error_no_network_title));
                        dialog.setMessage(getString(R.string.error_no_network_message));
                        dialog.show();
                    }

                    // Dismissed on every failure, before deciding whether to show a general error.
                    if (snackbar != null && snackbar.isShown())
                        snackbar.dismiss();

                    // Any other failure, such as a timeout or a server problem, ends with a
                    // general error dialog while the view is there. It takes over the dialog
                    // field, so onDestroyView dismisses only this one.
                    if (context == null || !Websis.isNetworkAvailable())
                        return;
                    View dialogContent = View.inflate(context, R.layout.dialog_default, null);
                    dialog = new BottomSheetDialog(context);
                    dialog.setContentView(dialogContent);
                    dialog.setTitle(context.getString(R.string.error_miscellaneous_title));
                    // Shows the down message under the general error title.
                    dialog.setMessage(context.getString(R.string.error_websis_down_message));
                    dialog.show();
                }
            });
        } else {

            // Reached only when a credential is missing. The bar stays until its action is used or
            // the view is destroyed.
            snackbar = Snackbar.make(rootView, getString(R.string.not_logged_in), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("LOGIN", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the login screen with a zoom transition in place of the default one.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                }
            });

            snackbar.setActionTextColor(ThemeColors.getAccentColor(context));
            snackbar.getView().setBackgroundColor(ThemeColors.getNavigationBarColor(context));
            snackbar.show();
        }
    }
}
