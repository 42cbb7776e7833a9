/*
 * Asks the user to confirm ending the shared session in a non-cancelable dialog with a message and
 * a row of two buttons. The End Now button calls endSessionAsync(true) on the session held by the
 * SolvonixCobrowse singleton, if one exists, and then dismisses. The dialog is shown under a fixed
 * fragment tag through showDialog from the base class.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * A dialog fragment that prompts the user to confirm the ending of a Cobrowsing session.
 * <p>
 * It provides two options:
 * <ul>
 *     <li><b>Cancel</b></li>
 *     <li><b>End Now</b> – confirms session termination and ends the session immediately.</li>
 * </ul>
 *
 * <p>Use {@link #show(Activity)} to display this dialog.
 *
 * @see BaseConsentDialogFragment
 */
public class SessionEndConsentDialogFragment extends BaseConsentDialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        // This blocks back-press dismissal at the fragment level. The builder's
        // setCancelable(false) below covers the AlertDialog, so the dialog can only close through
        // a button.
        setCancelable(false);

        LinearLayout container = createContainer(activity);
        TextView textView = new TextView(activity);
        textView.setText(getString(R.string.are_you_sure_you_want_to_end_the_session));
        textView.setTextSize(18);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextBlack));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 20);

        GradientDrawable cancelBackground = new GradientDrawable();
        cancelBackground.setCornerRadius(18);
        cancelBackground.setStroke(5, ContextCompat.getColor(activity, R.color.colorRed));
        cancelBackground.setColor(Color.TRANSPARENT);
        // Cancel uses the red outlined style of the consent dialog's Reject button. Its click goes
        // to onCancelClick.
        Button cancelButton = createButton(activity, getString(R.string.cancel), ContextCompat.getColor(activity, R.color.colorRed),
                cancelBackground, this::onCancelClick);

        // End Now uses the filled blue style with white text, matching the Accept button in the
        // consent dialog. It is passed to createRow after the cancel button.
        GradientDrawable endNowBackground = new GradientDrawable();
        endNowBackground.setColor(ContextCompat.getColor(activity, R.color.colorBlue));
        endNowBackground.setCornerRadius(18);
        Button endNowButton = createButton(activity, getString(R.string.end_now), Color.WHITE,
                endNowBackground, this::onConfirmClick);

        container.addView(textView);
        // The message sits above the button row in the vertical container.
        container.addView(createRow(activity, cancelButton, endNowButton));

        return new AlertDialog.Builder(activity)
                .setView(container)
                .setCancelable(false)
                .create();
    }

    public void show(Activity activity) {
        Logger.info("SessionEndConsentDialog", "Displaying SessionEndConsentDialogFragment with tag: solvonix-cobrowse-end-consent-prompt");
        showDialog(activity, "solvonix-cobrowse-end-consent-prompt");
    }

    /**
     * With no session in the singleton, this only dismisses the dialog. Otherwise dismiss() runs
     * as soon as endSessionAsync returns.
     */
    public final void onConfirmClick(View v) {
        Logger.info("SessionEndConsentDialog", "User confirmed end of session.");

        CobrowseSession session = SolvonixCobrowse.getInstance().session;
        if(session != null) {
            // This passes true, whereas the cancel button in the session code dialog passes false
            // for the same call.
            session.endSessionAsync(true);
        }

        dismiss();
    }
}
