/*
 * Keeps a process-wide, ordered stack of offerwall activities so that they can be closed from
 * elsewhere, with the most recent one last. register, unregister and both close calls hand their
 * work to runOnUiThread, which runs it at once on the main thread and posts it there from any
 * other thread. Entries are weak references, so a registered activity can still be garbage
 * collected. Cleared entries are pruned on unregister and skipped when closing.
 */
package s2.adapi.sdk.offerwall;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class OfferwallManager {

    private static OfferwallManager instance = null;

    public static synchronized OfferwallManager getInstance() {
        if (instance == null) {
            instance = new OfferwallManager();
        }
        return instance;
    }

    private OfferwallManager() {
    }

    /**
     * Registration order matters because closeTopActivity treats the last entry as the top.
     */
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    void register(Activity activity) {
        if (activity == null) return;
        runOnUiThread(() -> registerInternal(activity));
    }

    /**
     * Compares by identity, so registering the same activity twice keeps a single entry.
     */
    private void registerInternal(Activity activity) {
        for (WeakReference<Activity> ref : activities) {
            if (ref.get() == activity) {
                return; // already exists
            }
        }
        activities.add(new WeakReference<>(activity));
    }

    void unregister(Activity activity) {
        if (activity == null) return;
        runOnUiThread(() -> unregisterInternal(activity));
    }

    void unregisterInternal(Activity activity) {
        // Remove dead or target references
        activities.removeIf(ref -> {
            Activity a = ref.get();
            return a == null || a == activity;
        });
    }

    void closeTopActivity() {
        runOnUiThread(this::closeTopActivityInternal);
    }

    /**
     * Removes the last entry even when its activity was already collected or finishing, so a dead
     * top entry is dropped instead of the activity beneath it being finished.
     */
    private void closeTopActivityInternal() {
        if (activities.isEmpty()) return;

        WeakReference<Activity> ref = activities.get(activities.size() - 1);
        Activity activity = ref.get();

        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        activities.remove(ref);
    }

    void closeAllActivities() {
        runOnUiThread(this::closeAllActivitiesInternal);
    }

    private void closeAllActivitiesInternal() {
        if (activities.isEmpty()) return;

        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        activities.clear();
    }

    /**
     * On the main thread the work runs synchronously, so callers there see the list already
     * updated when the call returns.
     */
    private void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
