/*
 * Dialog that collects free text and, when Send is pressed, opens a chooser of email apps with the
 * address, a subject and the typed text filled in. Cancel just closes it.
 */
package feed.reader.app.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import feed.reader.app.R;

import timber.log.Timber;

/**
 * Asks for a feedback text and hands it to an email app.
 */
public class FeedbackDialogFragment extends DialogFragment {
    private static final String FEEDBACK_EMAIL = "feedback@app.example";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null parent is passed because the dialog, not a view group, hosts this layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        final EditText feedbackText = (EditText) view.findViewById(R.id.feedback_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_feedback_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_feedback_send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // SENDTO with a mailto URI limits the chooser to apps that handle email.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
                    // The address is also given as EXTRA_EMAIL for apps that read the recipient
                    // from the extras.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_EMAIL});
                    // The subject string gets the app name as its format argument.
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dialog_feedback_subject,
                            getString(R.string.app_name)));
                    intent.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
                    startActivity(Intent.createChooser(intent, getString(R.string.dialog_feedback_title)));
                } catch (Exception e) {
                    // If no app can take the intent, the failure is only logged and the dialog
                    // still closes.
                    Timber.e("onClick() error= %s", e.getMessage());
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }
}
