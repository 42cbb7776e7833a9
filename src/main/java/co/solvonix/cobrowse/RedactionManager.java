/*
 * Keeps a set of activities, seeded with the live ones at construction and grown each time the
 * tracker reports a new current activity. On every frame it draws opaque black boxes straight into
 * frame.bitmap over the shown EditText views of those activities not yet destroyed. The
 * constructor registers it as a session listener and an activity observer. Its session callbacks
 * do nothing, and canCapture never blocks a frame. The masking switch is read from the config at
 * each frame.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Covers the input fields of the watched activities in each frame before it is encoded, when
 * CobrowseConfig.isMaskAllInputFields() is on.
 */
public final class RedactionManager extends ContextHolder implements SessionListener, ActivityTracker.Observer, FrameSink {
    /**
     * Entries leave through unregisterActivity, which onFrame calls for destroyed ones, or through
     * release.
     */
    public final HashSet<Activity> activities = new HashSet<>();
    /**
     * Nothing is queued here: masks are drawn within onFrame. destroy walks it.
     */
    public final ArrayList<Object> pending = new ArrayList<>();
    public final Paint maskPaint = new Paint();

    public RedactionManager(Application application, CobrowseSession session) {
        super(application, session);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        activities.addAll(ActivityTracker.getLiveActivities());
        session.sessionListeners.add(this);
        ActivityTracker.observers.add(this);
    }

    @Override
    public final void onActivityChanged(Activity newActivity, Activity previous) {
        if (newActivity != null) {
            activities.add(newActivity);
        }
    }

    public final void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    public final void release() {
        activities.clear();
        pending.clear();
    }

    @Override
    public final void sessionDidUpdate(CobrowseSession session) {
    }

    @Override
    public final void sessionDidEnd(CobrowseSession session) {
    }

    @Override
    public final boolean canCapture(Display display) {
        return true;
    }

    @Override
    public final void onFrame(Display display, @NonNull Frame frame) {
        // Checked per frame, so the config current at that moment decides.
        if (!SolvonixCobrowse.getInstance().config.isMaskAllInputFields()) {
            return;
        }
        // Drawing into the frame's own bitmap means the encoders see the masked pixels.
        Canvas canvas = new Canvas(frame.bitmap);
        // Iterates a copy, since unregisterActivity changes the set during the loop.
        for (Activity activity : new ArrayList<>(activities)) {
            if (activity.isDestroyed()) {
                unregisterActivity(activity);
            } else {
                mask(activity.getWindow().getDecorView(), canvas);
            }
        }
    }

    /**
     * Draws an opaque box over every shown input field in the view's tree.
     */
    public final void mask(View view, Canvas canvas) {
        // A hidden view hides its whole subtree, so none of it is masked.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            int[] location = new int[2];
            // Screen coordinates match the frame, which FrameGrabber draws with each window at its
            // screen location.
            view.getLocationOnScreen(location);
            canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), maskPaint);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int c = 0; c < group.getChildCount(); c++) {
                mask(group.getChildAt(c), canvas);
            }
        }
    }
}
