package co.solvonix.cobrowse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Base for consent dialogs whose views are built in code with the static helpers below.
 */
public abstract class BaseConsentDialogFragment extends DialogFragment {

    /**
     * Lifecycle: Called to do initial creation of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is kept across configuration changes, so the dialog and its state survive
        // rotation.
        setRetainInstance(true);

        Logger.debug(BaseConsentDialogFragment.class.getSimpleName(), "Dialog created: " + this.getClass().getSimpleName());
    }

    /**
     * Lifecycle: Called when the fragment's view is being destroyed.
     */
    @Override
    public void onDestroyView() {
        // A retained dialog still holds its dismiss message. Clearing it here keeps the dialog
        // from being dismissed when its view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        Logger.debug(BaseConsentDialogFragment.class.getSimpleName(), "Dialog destroyed: " + this.getClass().getSimpleName());

        super.onDestroyView();
    }

    /**
     * Shows a dialog with the given tag, replacing any dialog already shown with that tag.
     *
     * @param activity The host activity (must be a FragmentActivity).
     * @param tag The unique tag to identify this dialog in the FragmentManager.
     */
    public final void showDialog(Activity activity, String tag) {
        // A host that is not a FragmentActivity has no support FragmentManager. The call only logs
        // and shows nothing.
        if (!(activity instanceof FragmentActivity)) {
            Logger.warn(BaseConsentDialogFragment.class.getSimpleName(), "Host must be a FragmentActivity.");
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The old dialog is removed in the same transaction that show() commits, so both changes
        // apply together. A tag is never held by two dialogs at once.
        Fragment previousDialog = fragmentManager.findFragmentByTag(tag);
        if (previousDialog != null) {
            Logger.debug(BaseConsentDialogFragment.class.getSimpleName(), "Removing existing dialog with tag: " + tag);
            transaction.remove(previousDialog);
        }

        Logger.debug(BaseConsentDialogFragment.class.getSimpleName(), "Showing dialog with tag: " + tag);
        show(transaction, tag);
    }

    /**
     * Default cancel button behavior.
     * Can be overridden by subclasses.
     *
     * @param view The view that triggered this callback.
     */
    public void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Helper method to create a styled button.
     */
    public static Button createButton(Context activity, String text, int textColor, GradientDrawable backgroundDrawable, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(textColor);
        button.setBackground(backgroundDrawable);
        button.setIncludeFontPadding(false);
        // Padding, margins and the corner radius in these helpers are raw pixels, not dp, so their
        // size on screen changes with display density.
        button.setPadding(50, 10, 50, 10);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Helper method to create a horizontal row for buttons.
     */
    public static LinearLayout createRow(Context activity, View... views) {
        LinearLayout row = new LinearLayout(activity);

        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams paramsRowTop = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        paramsRowTop.setMargins(0, 20, 0, 0);
        row.setLayoutParams(paramsRowTop);

        // Only the first view gets new layout params with a 24 px end margin, which separates it
        // from the next one. Any layout params it already had are replaced. With no views, the row
        // is empty.
        for (int i = 0; i < views.length; i++) {
            if (i == 0) {
                LinearLayout.LayoutParams paramsCancelButton = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                paramsCancelButton.setMarginEnd(24);
                views[i].setLayoutParams(paramsCancelButton);
            }

            row.addView(views[i]);
        }

        return row;
    }

    /**
     * Helper method to create a styled container for the dialog.
     */
    public static LinearLayout createContainer(FragmentActivity activity) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(48, 48, 48, 48);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(Color.WHITE);
        backgroundDrawable.setCornerRadius(24);

        container.setBackground(backgroundDrawable);

        container.setGravity(Gravity.CENTER);

        return container;
    }
}
