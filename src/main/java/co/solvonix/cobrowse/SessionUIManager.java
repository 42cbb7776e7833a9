/*
 * Keeps the cobrowse UI in step with the session state and the foreground activity. Session
 * updates and activity changes feed the same checks: a consent dialog while authorizing, a code
 * consent dialog while pending, and a share banner overlay while active. Each dialog and the
 * banner is held in a field, which stops a second copy from being shown and lets later events
 * dismiss it. The banner's stop action opens an end-consent dialog, and the end of the session
 * takes dialogs and banner down.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.LifecycleObserver;

final class SessionUIManager extends ContextHolder implements SessionListener, ActivityTracker.Observer, LifecycleObserver {
    public SessionConsentDialogFragment consentDialog;
    public SessionCodeConsentDialogFragment codeConsentDialog;
    public ShareBannerView overlayView;
    public SessionEndConsentDialogFragment endConsentDialog;

    public SessionUIManager(Application context, CobrowseSession session) {
        super(context, session);

        session.sessionListeners.add(this);
        // Runs once right away so a session already in progress gets its dialog or banner without
        // waiting for the next update.
        sessionDidUpdate(session);

        ActivityTracker.observers.add(this);
    }

    @Override
    public final void sessionDidUpdate(CobrowseSession session) {
        if (session.state == Constants.SessionState.AUTHORIZING) {
            Activity activity;
            // The null check on the field keeps repeated AUTHORIZING updates from stacking consent
            // dialogs; with no current activity nothing is shown until a later event.
            if (
                    ((activity = ActivityTracker.getCurrentActivity()) != null) && consentDialog == null
            ) {
                consentDialog = new SessionConsentDialogFragment();
                consentDialog.show(activity);
            }
        } else if (consentDialog != null && consentDialog.isAdded()) {
            consentDialog.dismiss();
            consentDialog = null;
        }

        updateForSessionState(session);

        // Each update while active rebuilds the banner through showOverlay, which first removes
        // the previous one.
        if (session.isActive() && ActivityTracker.getCurrentActivity() != null) {
            showOverlay(ActivityTracker.getCurrentActivity());
        } else {
            hideOverlay();
        }
    }

    @Override
    public final void sessionDidEnd(CobrowseSession session) {
        hideOverlay();
        if (consentDialog != null && consentDialog.isAdded()) {
            consentDialog.dismiss();
            consentDialog = null;
        }

        // The code consent dialog survives the end only while the state is still AUTHORIZING or
        // PENDING.
        if (session.state != Constants.SessionState.AUTHORIZING
        && session.state != Constants.SessionState.PENDING) {

            if (codeConsentDialog != null && codeConsentDialog.isAdded()) {
                codeConsentDialog.dismiss();
                codeConsentDialog = null;
            }
        }

        if (session.state == Constants.SessionState.ENDED) {
            if (endConsentDialog != null && endConsentDialog.isAdded()) {
                endConsentDialog.dismiss();
                endConsentDialog = null;

                hideOverlay();
            }
        }
    }

    @Override
    public final void onActivityChanged(Activity newActivity, Activity currentActivity) {
        // The banner moves to the new activity's content view; the old one is removed inside
        // showOverlay.
        if (session.isActive() && newActivity != null) {

           showOverlay(newActivity);
        }

        if (session.state == Constants.SessionState.AUTHORIZING){
            Activity activity;
            if (((activity = ActivityTracker.getCurrentActivity()) != null) && consentDialog == null) {
                consentDialog = new SessionConsentDialogFragment();
                consentDialog.show(activity);
            }
        } else if (consentDialog != null && consentDialog.isAdded()) {
            consentDialog.dismiss();
            consentDialog = null;
        }

        updateForSessionState(session);
    }

    public final void updateForSessionState(CobrowseSession session) {

        // The code dialog is shown only for manual starts: the state must be PENDING,
        // auto-initiate must be off, and the session manager must hold no active session.
        if (session.state == Constants.SessionState.PENDING
            && !SolvonixCobrowse
                .getInstance()
                .config
                .isAutoInitiate()
            && !session
                .sessionManager
                .hasActiveSession()
        ) {
            Activity activity = ActivityTracker.getCurrentActivity();
            if (codeConsentDialog == null && activity != null) {
                codeConsentDialog = new SessionCodeConsentDialogFragment();
                codeConsentDialog.show(activity);
            } else if (
                codeConsentDialog != null
                    && codeConsentDialog.isAdded()
                    && activity != null
                    && !TextUtils.isEmpty((String) session.getValue("code"))
            ) {
                codeConsentDialog.updateSessionCode();
            }
        } else if (
            session.state != Constants.SessionState.AUTHORIZING
                && session.state != Constants.SessionState.PENDING
                && codeConsentDialog != null
                && codeConsentDialog.isAdded()
        ) {
            codeConsentDialog.dismiss();
            codeConsentDialog = null;
        }
    }

    public final void showOverlay(Activity parentActivity) {
        if (overlayView != null && overlayView.getParent() != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }

       // A new banner is built on every call so it belongs to the activity passed in.
       overlayView = new ShareBannerView(parentActivity);
       overlayView.stopListener = this::showEndConsentDialog;

        ViewGroup contentView = parentActivity.findViewById(android.R.id.content);

        // A view keeps one insets listener, so this replaces any earlier one on the content view;
        // it reads the field when insets arrive and does nothing after hideOverlay has cleared it.
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
            // Pushes the banner below the top system bars: with a 63 px inset, topMargin becomes
            // 63.
            int inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

            // Update the overlay view's top margin
           if (overlayView != null) {
                // The cast requires FrameLayout layout params on the banner.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayView.getLayoutParams();
                params.topMargin = inset;
                overlayView.setLayoutParams(params);
            }

            return windowInsets;
        });

        // Asks for a fresh insets pass so the margin is set without waiting for the system to send
        // insets.
        ViewCompat.requestApplyInsets(contentView);

        if (overlayView.getParent() == null) {
            contentView.addView(overlayView);
        }

        overlayView.setVisibility(View.VISIBLE);
    }

    public final void hideOverlay() {
        if (overlayView != null) {
            // Hidden and detached before the field is cleared; once it is null, further calls do
            // nothing.
            overlayView.setVisibility(View.GONE);
            if (overlayView.getParent() != null) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            overlayView = null;
        }
    }

    public final void showEndConsentDialog() {
        Activity activity;
        // Each call builds a new fragment and overwrites the field; without a current activity
        // nothing is shown.
        if ((activity = ActivityTracker.getCurrentActivity()) != null){
            endConsentDialog = new SessionEndConsentDialogFragment();
            endConsentDialog.show(activity);
        }

    }
}
