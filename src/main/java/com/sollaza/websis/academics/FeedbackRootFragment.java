/*
 * Shows a menu of four feedback choices and routes each tap. The bug, suggestion and feature rows
 * all open one shared FeedbackFragment in the activity's containerView, each with its own icon,
 * title, hint and type arguments. The rating row instead opens the app's store listing.
 * onCreateView finds the four row layouts and the activity's fragment manager before
 * setupListeners attaches the handlers to them.
 */
package com.sollaza.websis.academics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sollaza.websis.R;

public class FeedbackRootFragment extends Fragment {

    /**
     * The four tappable rows. setupListeners reads them, so they must be found before it runs.
     */
    private LinearLayout bugReportLayout, suggestionLayout, featureRequestLayout, ratingLayout;
    /**
     * The host activity's manager, not a child manager, so the replace below swaps out the content
     * of the activity-level containerView, this fragment included.
     */
    private FragmentManager fragmentManager;
    private AppCompatImageView bugIcon, suggestionIcon, featureIcon;
    private AppCompatTextView bugReportText, suggestionText, featureRequestText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_root_feedback, container, false);

        bugReportLayout = (LinearLayout) rootView.findViewById(R.id.bug_report);
        suggestionLayout = (LinearLayout) rootView.findViewById(R.id.suggestion);
        featureRequestLayout = (LinearLayout) rootView.findViewById(R.id.feature_request);
        ratingLayout = (LinearLayout) rootView.findViewById(R.id.rating);

        // Taken from the activity so every transaction in the handlers targets the activity's
        // container.
        fragmentManager = getActivity().getSupportFragmentManager();
        // Runs only after the four row lookups above, because it calls setOnClickListener on each
        // of them.
        setupListeners();

        bugIcon = (AppCompatImageView) rootView.findViewById(R.id.icon1);
        suggestionIcon = (AppCompatImageView) rootView.findViewById(R.id.icon2);
        featureIcon = (AppCompatImageView) rootView.findViewById(R.id.icon3);

        bugReportText = (AppCompatTextView) rootView.findViewById(R.id.bug_report_text);
        suggestionText = (AppCompatTextView) rootView.findViewById(R.id.suggestion_text);
        featureRequestText = (AppCompatTextView) rootView.findViewById(R.id.feature_request_text);

        return rootView;
    }

    private void setupListeners() {

        // One fragment and one Bundle are shared by the three feedback handlers. Each tap
        // overwrites the same four keys and then hands the Bundle over, so the fragment sees the
        // values of the last row tapped.
        final FeedbackFragment feedbackFragment = new FeedbackFragment();
        final Bundle args = new Bundle();

        bugReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The keys come from string resources. The values pick the drawable, title, hint
                // and type tag for a bug report.
                args.putInt(getString(R.string.key_feedback_icon), R.drawable.bug);
                args.putString(getString(R.string.key_feedback_title), getString(R.string.feedback_bug_report));
                args.putString(getString(R.string.key_feedback_hint), getString(R.string.feedback_bug_report_hint));
                args.putString(getString(R.string.key_feedback_type), getString(R.string.feedback_bug_report_type));
                feedbackFragment.setArguments(args);

                // Fades between fragments and tags the new one "Feedback". No back stack entry is
                // added, so the back key does not return to this menu through the fragment stack.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.containerView, feedbackFragment, "Feedback").commit();
            }
        });

        // Same steps as the bug row, with the suggestion drawable and strings.
        suggestionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                args.putInt(getString(R.string.key_feedback_icon), R.drawable.suggestion);
                args.putString(getString(R.string.key_feedback_title), getString(R.string.feedback_suggestion));
                args.putString(getString(R.string.key_feedback_hint), getString(R.string.feedback_suggestion_hint));
                args.putString(getString(R.string.key_feedback_type), getString(R.string.feedback_suggestion_type));
                feedbackFragment.setArguments(args);

                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.containerView, feedbackFragment, "Feedback").commit();
            }
        });
        // Same steps again, with the feature request drawable and strings.
        featureRequestLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                args.putInt(getString(R.string.key_feedback_icon), R.drawable.feature);
                args.putString(getString(R.string.key_feedback_title), getString(R.string.feedback_feature_request));
                args.putString(getString(R.string.key_feedback_hint), getString(R.string.feedback_feature_request_hint));
                args.putString(getString(R.string.key_feedback_type), getString(R.string.feedback_feature_request_type));
                feedbackFragment.setArguments(args);

                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .replace(R.id.containerView, feedbackFragment, "Feedback").commit();
            }
        });

        ratingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                // The market scheme asks an installed store client to show this package's listing.
                // Without one, the listing opens on the web.
                rateIntent.setData(Uri.parse("market://details?id=com.sollaza.websis"));

                try {
                    startActivity(rateIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sollaza.websis")));
                }
                // Applies the fade to whichever activity switch succeeded above, the store client
                // or the web listing.
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

    }
}
