package util;

import android.app.Activity;

import androidx.core.view.WindowCompat;

/** Keeps an activity's content inside the system bars, below its action bar. */
public final class WindowSetup {
    private WindowSetup() {
    }

    public static void apply(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), true);
    }
}
