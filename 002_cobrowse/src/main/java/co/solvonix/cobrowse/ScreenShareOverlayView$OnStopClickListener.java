package co.solvonix.cobrowse;

/**
 * Listener interface for handling clicks on the stop button of the screen share overlay.
 */
public interface ScreenShareOverlayView$OnStopClickListener {
    /**
     * Called on each tap of the overlay's stop button, with no event data.
     */
    void onStopClicked();
}
