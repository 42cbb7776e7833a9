/*
 * Keeps track of which of the app's activities are alive and which one is current, by registering
 * itself for lifecycle callbacks when constructed. Created and started activities are appended to
 * a shared static list of weak references, skipping ones already present. A resume makes that
 * activity current, while a pause or destroy of the current activity clears it. Every change of
 * the current activity goes through updateCurrentActivity, which passes the new and previous
 * activity to each registered observer. All state is static, so every tracker instance and caller
 * shares the same list, current activity and observers.
 */
package co.solvonix.cobrowse;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Maintains a list of the currently available activities and listens to the lifecycle events to update that list.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Hears each change of the current activity; previous is the activity that was current before.
     */
    public interface Observer {
        void onActivityChanged(@Nullable Activity newActivity, @Nullable Activity previous);
    }

    /**
     * HashSet gives no notification order, and adding the same observer twice has no effect.
     */
    public static final HashSet<ActivityTracker.Observer> observers = new HashSet<>();
    /**
     * Weak references keep this list from holding on to activities. An entry whose activity was
     * collected without a destroy callback stays here and is skipped by getLiveActivities.
     */
    public static final LinkedList<WeakReference<Activity>> activities = new LinkedList<>();
    /**
     * Null, or a reference whose activity was collected, when no activity is current.
     */
    public static WeakReference<Activity> currentActivity = null;

    public ActivityTracker(Application app) {
        // Callbacks arrive only after this registration, so activities created earlier are unknown
        // until they are started or resumed.
        app.registerActivityLifecycleCallbacks(this);
    }

    @Nullable
    public static Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    /**
     * Builds a new set on each call with one pass over the list, dropping cleared references. The
     * membership checks before each append rely on it.
     */
    public static HashSet<Activity> getLiveActivities() {
        HashSet<Activity> acts = new HashSet<>();
        for (WeakReference<Activity> actRef : activities) {
            Activity act = actRef.get();
            if (act != null) {
                acts.add(act);
            }
        }
        return acts;
    }

    /**
     * Observers are notified on every call, even when act is null, equals the previous activity,
     * or is rejected as current. Example: with B current, resuming A stores A and sends (A, B); a
     * finishing A is still appended and sent as newActivity, but current becomes null.
     */
    public static void updateCurrentActivity(@Nullable Activity act) {
        if (act != null) {
            if (!getLiveActivities().contains(act)) {
                activities.addLast(new WeakReference<>(act));
            }
        }
        // Read before currentActivity is overwritten, so observers get the real previous value.
        Activity prev = getCurrentActivity();
        if (act != null && !act.isFinishing() && !act.isDestroyed()) {
            currentActivity = new WeakReference<>(act);
        } else {
            currentActivity = null;
        }
        for (ActivityTracker.Observer observer : observers) {
            observer.onActivityChanged(act, prev);
        }
    }

    @Override
    public final void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Logger.info("ActivityWatcher", "Activity created: " + activity);
        if (activity != null) {
            if (!getLiveActivities().contains(activity)) {
                activities.addLast(new WeakReference<>(activity));
            }
        }
    }

    @Override
    public final void onActivityStarted(@NonNull Activity activity) {
        Logger.info("ActivityWatcher", "Activity started: " + activity);
        if (activity != null) {
            if (!getLiveActivities().contains(activity)) {
                activities.addLast(new WeakReference<>(activity));
            }
        }
    }

    @Override
    public final void onActivityResumed(@NonNull Activity activity) {
        Logger.info("ActivityWatcher", "Activity resumed: " + activity);
        updateCurrentActivity(activity);
    }

    @Override
    public final void onActivityPaused(@NonNull Activity activity) {
        Logger.info("ActivityWatcher", "Activity paused: " + activity);
        // Only the current activity's pause clears it, so a pause of any other activity leaves the
        // current one in place.
        if (activity.equals(getCurrentActivity())) {
            updateCurrentActivity(null);
        }
    }

    @Override
    public final void onActivityStopped(@NonNull Activity activity) {
        Logger.info("ActivityWatcher", "Activity stopped: " + activity);
    }

    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public final void onActivityDestroyed(@NonNull Activity activity) {
        Logger.info("ActivityWatcher", "Activity destroyed: " + activity);
        // Finds the first entry whose referent equals the activity; the contains checks before
        // each append keep live duplicates out, so one removal is enough.
        WeakReference<Activity> ref = null;
        for (WeakReference<Activity> r : activities) {
            if (activity.equals(r.get())) {
                ref = r;
                break;
            }
        }
        if (ref != null) {
            activities.remove(ref);
        }

        // Observers get (null, activity) here, because the destroyed activity is still current at
        // this point.
        if (activity.equals(getCurrentActivity())) {
            updateCurrentActivity(null);

        }
    }
}
