package unnamed;

import android.content.Context;

/** Helpers of the link activities. */
public final class OverlaySupport {
    private OverlaySupport() {
    }

    /** A context that outlives a finishing activity, so toasts made on it still show. */
    public static Context displayContext(Context context) {
        return context.getApplicationContext();
    }

    /** 0 skips the link while the overlay runs, 1 hands it to its sender, 2 opens the browser. */
    public static int linkAction(String url, boolean hasSender, boolean overlayRunning) {
        if (overlayRunning) {
            return 0;
        }
        return hasSender ? 1 : 2;
    }
}
