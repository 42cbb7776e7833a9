/*
 * Shows a non-cancelable dialog that displays a session code for the user to read out to an agent,
 * with a single button that ends the session. onCreateDialog reads the code from the session held
 * by the SolvonixCobrowse singleton. If no usable code exists yet, it shows a spinner inside the
 * container field. Later, updateSessionCode rebuilds that same container on the UI thread once a
 * code may be available. The cancel button calls endSessionAsync(false) on the session, if there
 * is one, and then dismisses the dialog.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class SessionCodeConsentDialogFragment extends BaseConsentDialogFragment {

    /**
     * Kept as a field so that refreshSessionCode can swap its views after the dialog has been
     * built. It stays null until onCreateDialog runs, and updateSessionCode checks for that.
     */
    public LinearLayout container;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Logger.info("SessionCodeConsentDialog", "Creating session code consent dialog");
        // This fragment-level flag blocks back-press dismissal of the DialogFragment, while the
        // builder's setCancelable(false) below applies to the AlertDialog itself.
        setCancelable(false);

        FragmentActivity activity = requireActivity();

        container = createContainer(activity);

        CobrowseSession session = SolvonixCobrowse.getInstance().session;
        String code = getSessionCode(session);

        if (TextUtils.isEmpty(code)) {
            // No code yet: show a loading indicator until updateSessionCode() is called
            container.removeAllViews();
            ProgressBar progressBar = new ProgressBar(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.CENTER;
            // These padding values are raw pixels, not dp.
            progressBar.setPadding(24, 24, 24, 24);
            progressBar.getIndeterminateDrawable().setTint(ContextCompat.getColor(activity, R.color.colorBlue));

            // The spinner gets its own white rounded backing because the white container
            // background is only set later, in showSessionCode.
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(12);
            progressBar.setBackground(background);

            progressBar.setLayoutParams(params);
            container.addView(progressBar);

        } else {
            // A formatted code is already available, so the code layout is built directly and no
            // spinner is shown.
            showSessionCode(activity, code, session);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(container)
                .setCancelable(false)
                .create();

        if (dialog != null && dialog.getWindow() != null) {
            // A transparent window removes the default dialog frame, so only the rounded white
            // drawables are visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        assert dialog != null;

        return dialog;
    }

    /**
     * Can be called from a background thread. It returns silently if the fragment has no context
     * or the dialog was never created; otherwise it posts refreshSessionCode to the UI thread,
     * because views may only be changed there.
     */
    public void updateSessionCode() {
        if (getContext() == null || container == null) {
            return;
        }
        requireActivity().runOnUiThread(this::refreshSessionCode);
    }

    public void show(Activity activity) {
        Logger.info(
                "SessionCodeConsentDialog",
                "Displaying SessionCodeConsentDialogFragment with tag: solvonix-cobrowse-session-code-consent-prompt"
        );
        showDialog(activity, "solvonix-cobrowse-session-code-consent-prompt");
    }

    public final void showSessionCode(Context context, String code, CobrowseSession session) {
        // The container is cleared first, so repeated calls replace the spinner or an earlier code
        // instead of appending below it.
        container.removeAllViews();

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(24);
        container.setBackground(background);

        TextView messageView = new TextView(context);
        messageView.setText(getString(R.string.please_share_below_code_with_agent));
        // setTextSize(float) uses sp units, so the text scales with the user's font setting.
        messageView.setTextSize(18);
        messageView.setTextColor(ContextCompat.getColor(context, R.color.colorTextBlack));
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 0, 0, 20);
        container.addView(messageView);

        TextView codeView = new TextView(context);
        codeView.setText(code);
        codeView.setTextSize(34);
        codeView.setTypeface(null, Typeface.BOLD);
        codeView.setTextColor(ContextCompat.getColor(context, R.color.colorBlue));
        codeView.setGravity(Gravity.CENTER);
        codeView.setPadding(0, 0, 0, 10);
        container.addView(codeView);

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(ContextCompat.getColor(context, R.color.colorBlue));
        buttonBackground.setCornerRadius(18);

        Button cancelButton = createButton(
                context,
                getString(R.string.cancel_request),
                Color.WHITE,
                buttonBackground,
                v -> {
                    Logger.info("SessionCodeConsentDialog", "User canceled session code sharing.");
                    // The session is captured when the layout is built. If it was null, the button
                    // only dismisses the dialog.
                    if (session != null) {
                        session.endSessionAsync(false);
                    }
                    dismiss();
                }
        );

        container.addView(
                createRow(context, cancelButton)
        );
    }

    /**
     * Returns the session code formatted as "123-456", or an empty string if none is available.
     */
    private String getSessionCode(CobrowseSession session) {
        // An empty result is what sends onCreateDialog down the spinner path.
        String code = "";

        if (session != null) {
            // getValue returns an Object that is cast to String, so a non-string value under
            // "code" would throw ClassCastException.
            String rawCode = (String) session.getValue("code");
            // Only the first six characters are used: "987654321" becomes "987-654", while "12345"
            // or a null value leaves the code empty.
            if (!TextUtils.isEmpty(rawCode) && rawCode.length() >= 6) {
                code = rawCode.substring(0, 3) + "-" + rawCode.substring(3, 6);
            }
        }

        return code;
    }

    /**
     * Expects a non-null session. The code is grouped as 123-456, as in onCreateDialog().
     */
    public final void refreshSessionCode() {
        // The session is read again from the singleton at refresh time, not reused from
        // onCreateDialog. If it still has no code, the code line is shown empty rather than as a
        // spinner.
        CobrowseSession session = SolvonixCobrowse.getInstance().session;
        String code = getSessionCode(session);

        showSessionCode(requireContext(), code, session);
    }
}
