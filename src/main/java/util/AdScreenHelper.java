/*
 * Adds the full-screen window flag to the given activity; nothing in this class clears it again.
 */
package util;

import android.app.Activity;
import android.view.WindowManager;

/** Readies the screen for a full-screen ad: the status bar is hidden while it shows. */
public class AdScreenHelper {
    public void prepare(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
