/*
 * Holds the latest registered activity through a weak reference, so the tracker itself never keeps
 * an activity alive.
 */
package lifecycle;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** Keeps the activity that is alive now. */
public final class AppTracker {
    private static WeakReference<Activity> current = new WeakReference<>(null);

    private AppTracker() {}

    public static void register(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public static void unregister(Activity activity) {
        // Only the activity currently held can clear it, so a late unregister from an older
        // activity leaves a newer one in place.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}
