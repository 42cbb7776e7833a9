/*
 * Builds a pill-shaped banner in the constructor, centred at the top of this FrameLayout. It holds
 * a share icon, a label, a thin divider and a Stop text button, laid out left to right. The banner
 * starts hidden, so a caller must change its visibility to show it. Taps on Stop go to whichever
 * OnStopClickListener is in stopListener at tap time.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The banner view anchored at the top of the screen during an active screen share.
 *
 */
public final class ShareBannerView extends FrameLayout {
    /**
     * Read only when Stop is tapped, so it can be set or replaced after construction. While it is
     * null, taps do nothing.
     */
    public OnStopClickListener stopListener;

    /**
     * Listener interface for handling clicks on the stop button of the screen share overlay.
     */
    public interface OnStopClickListener {
        void onStopClicked();
    }

    public ShareBannerView(Activity activity) {
        super(activity);
        buildLayout(activity);
    }

    public final void buildLayout(Activity activity) {
        LinearLayout bannerLayout = new LinearLayout(activity);
        bannerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Padding, sizes, margins and the stroke here are raw pixels, not dp, so the banner's
        // physical size changes with screen density.
        bannerLayout.setPadding(24, 16, 24, 16);
        bannerLayout.setGravity(Gravity.CENTER_VERTICAL);

        // Gives the banner a white fill, rounded corners and a 2 px light-grey outline.
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(24f);
        bg.setColor(Color.WHITE);
        bg.setStroke(2, Color.LTGRAY);

        bannerLayout.setBackground(bg);

        // Icon
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.cobrowse_share_screen_icon);
        // The icon is fixed at 48 by 48 pixels whatever the drawable's own size.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(48, 48);
        bannerLayout.addView(icon, iconParams);

        // Label
        TextView label = new TextView(activity);
        label.setText(R.string.sharing_this_screen);
        label.setTextColor(ContextCompat.getColor(activity, R.color.colorTextBlack));
        label.setTextSize(16f);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        labelParams.setMargins(24, 0, 0, 0);
        bannerLayout.addView(label, labelParams);

        // Divider
        View divider = new View(activity);
        // The divider is 2 px wide. MATCH_PARENT height stretches it to the row height that the
        // label and button set.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
        dividerParams.setMargins(24, 0, 24, 0);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorDivider));
        bannerLayout.addView(divider);

        // Stop button
        TextView stopButton = new TextView(activity);
        stopButton.setText(R.string.stop);
        stopButton.setTextColor(ContextCompat.getColor(activity, R.color.colorStop));
        stopButton.setTextSize(16f);
        // The lambda reads the field on each tap, not when the listener is installed.
        stopButton.setOnClickListener(v -> {
            if (stopListener != null) {
                stopListener.onStopClicked();
            }
        });
        bannerLayout.addView(stopButton);

        // Add layout to parent
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        );
        // Keeps a 24 px gap between the banner and the top of this view.
        parentParams.topMargin = 24;
        this.addView(bannerLayout, parentParams);
        // GONE takes no layout space until the view is shown.
        this.setVisibility(View.GONE);
    }
}
