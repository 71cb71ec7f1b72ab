/*
 * A feedback screen. onCreateView inflates the layout and fills the icon, title and hint from the
 * fragment's arguments, and it also stores the feedback type. The click listener set in
 * onViewCreated trims the typed text, uploads it with that type through FirebaseSync and shows a
 * status line. The listener reads the context, type and last message from fields set elsewhere, so
 * onCreateView must run before any press.
 */
package com.sollaza.websis.academics;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollaza.websis.R;
import com.sollaza.websis.data.FirebaseSync;

public class FeedbackFragment extends Fragment {

    private Context context;

    private String feedbackType;
    /**
     * Holds the last non-empty trimmed text submitted, whether or not it was uploaded. It is null
     * until the first press, so the first message never counts as a repeat.
     */
    private String lastMessage;

    private FloatingActionButton sendButton;
    private AppCompatTextView sentText;
    private TextInputEditText messageInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();

        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon);
        AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.feedback_title);
        AppCompatTextView hint = (AppCompatTextView) view.findViewById(R.id.feedback_hint);
        sentText = (AppCompatTextView) view.findViewById(R.id.feedback_sent);
        messageInput = (TextInputEditText) view.findViewById(R.id.message);
        sendButton = (FloatingActionButton) view.findViewById(R.id.send_button);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The icon key is expected to hold a drawable resource id, which is resolved against
            // the fragment's context.
            icon.setImageDrawable(ContextCompat.getDrawable(context, arguments.getInt(getString(R.string.key_feedback_icon))));

            String titleValue = arguments.getString(getString(R.string.key_feedback_title));
            if (titleValue == null) {
                titleValue = "";
            }
            title.setText(titleValue);

            // Stays null when the key is absent. Every press then takes the empty-message branch,
            // whatever was typed.
            feedbackType = arguments.getString(getString(R.string.key_feedback_type));

            hint.setText(arguments.getString(getString(R.string.key_feedback_hint)));
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing type and whitespace-only text are handled alike. Input such as "  hi
                // " passes this check and is sent as "hi".
                if (feedbackType != null && !messageInput.getText().toString().trim().equals("")) {
                    String message = messageInput.getText().toString().trim();
                    // The same message is not sent twice in a row
                    if (!message.equals(lastMessage)) {
                        FirebaseSync.uploadFeedback(context, feedbackType, message);
                        sentText.setText(FeedbackFragment.this.getString(R.string.feedback_sent));
                    } else {
                        sentText.setText(FeedbackFragment.this.getString(R.string.feedback_sent_error_same));
                    }
                    // This runs after both branches. Sending "hi" twice in a row shows the
                    // same-message error the second time, while "hi", "bye", "hi" uploads all
                    // three.
                    lastMessage = message;
                } else {
                    sentText.setText(FeedbackFragment.this.getString(R.string.feedback_sent_error_empty));
                }
                // The status line is made visible on every press, whichever of the three texts was
                // set.
                sentText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // The stored context is dropped together with the view.
        context = null;
        super.onDestroyView();
    }
}
