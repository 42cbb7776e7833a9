package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
 * A dialog fragment used to prompt the user for consent before starting a Cobrowsing session.
 * <p>
 * This dialog is displayed modally and provides two options:
 * <ul>
 *   <li><b>Accept</b> – Allows the session and initializes it.</li>
 *   <li><b>Reject</b> – Declines the session request.</li>
 * </ul>
 *
 * <p>The dialog automatically times out and dismisses itself after 85 seconds if no action
 * is taken. Consent decisions must be explicit—dialog is not dismissible otherwise (via outside tap or back button).
 *
 * <p>The dialog can be shown using the {@link #show(Activity)} method.
 *
 * <h3>Usage:</h3>
 * <pre>{@code
 * SessionConsentDialogFragment dialog = new SessionConsentDialogFragment();
 * dialog.show(activity);
 * }</pre>
 *
 * <p>Internally, this class also works with {@link CobrowseSession} to manage the session state.
 *
 * @see BaseConsentDialogFragment
 */
public class SessionConsentDialogFragment extends BaseConsentDialogFragment {

    /**
     * Bound to the main looper so onTimeout() runs on the UI thread, where the dialog can be
     * dismissed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable timeoutTask;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();
        setCancelable(false);

        LinearLayout container = createContainer(activity);
        TextView textView = new TextView(activity);
        textView.setText(getString(R.string.an_agent_would_like_to_temporarily_use_this_app_with_you_do_you_want_to_allow_this));
        textView.setTextSize(18);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.colorTextBlack));
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, 0, 0, 20);

        GradientDrawable rejectBackground = new GradientDrawable();
        rejectBackground.setCornerRadius(18);
        rejectBackground.setStroke(5, ContextCompat.getColor(activity, R.color.colorRed));
        rejectBackground.setColor(Color.TRANSPARENT);
        Button rejectButton = createButton(activity, getString(R.string.reject), ContextCompat.getColor(activity, R.color.colorRed),
                rejectBackground, this::onRejectClick);

        GradientDrawable acceptBackground = new GradientDrawable();
        acceptBackground.setColor(ContextCompat.getColor(activity, R.color.colorBlue));
        acceptBackground.setCornerRadius(18);
        Button acceptButton = createButton(activity, getString(R.string.accept), Color.WHITE,
                acceptBackground, this::onAcceptClick);

        container.addView(textView);
        container.addView(createRow(activity, rejectButton, acceptButton));

        return new AlertDialog.Builder(activity)
                .setView(container)
                .setCancelable(false)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The timeout counts from when the dialog starts, not from when it was created.
        scheduleTimeout();
    }

    public void show(Activity activity) {
        Logger.info("SessionConsentDialog", "Displaying SessionConsentDialogFragment with tag: solvonix-cobrowse-consent-prompt");
        showDialog(activity, "solvonix-cobrowse-consent-prompt");
    }

    @Override
    public void onDestroyView() {
        cancelTimeout();
        super.onDestroyView();
    }

    public final void scheduleTimeout() {
        timeoutTask = this::onTimeout;

        // 85000 ms is 85 seconds without an answer before the request is reported as timed out.
        handler.postDelayed(timeoutTask, 85000L);
    }

    public final void cancelTimeout() {
        // The removal is posted to the main thread, so timeoutTask is read and cleared only on the
        // thread that runs it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
        });
    }

    public final void onTimeout() {
        // The task can fire after the fragment detached or the dialog closed. In that case nothing
        // is sent. dismissAllowingStateLoss() tolerates firing after state was saved.
        if (isAdded() && getDialog() != null && getDialog().isShowing()) {
            final CobrowseSession session = SolvonixCobrowse.getInstance().session;
            if (session != null) {
                session.sendRequestTimeout();
            }
            dismissAllowingStateLoss();
            Logger.warn(
                    "SessionConsentDialog",
                    "Consent dialog auto-dismissed after timeout."
            );
        }
    }

    public final void onAcceptClick(View v) {
        Logger.info("SessionConsentDialog", "User accepted session consent.");

        CobrowseSession session = SolvonixCobrowse.getInstance().session;
        // The state is set to ACTIVE before the follow-up calls, so a second accept on an already
        // active session skips all of them.
        if (session != null && !session.isActive()) {
            session.state = Constants.SessionState.ACTIVE;
            session.fetchSession(null);
            session.sendSessionAcknowledge();
            session.sendDeviceInfo();
            session.stopExecutor();
        }

        // Cancelled so the timeout cannot report a timeout after the user has already decided.
        cancelTimeout();
        dismiss();
    }

    public final void onRejectClick(View v) {
        Logger.info("SessionConsentDialog", "User rejected session consent.");

        CobrowseSession session = SolvonixCobrowse.getInstance().session;
        if (session != null) {
            // The rejection is sent only when a session exists, but the dialog closes either way.
            session.sendRejected();
        }

        cancelTimeout();
        dismiss();
    }
}
