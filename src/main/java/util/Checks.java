package util;

import android.content.Context;

/** Guards for callers that need an attached fragment. */
public final class Checks {
    private Checks() {
    }

    public static Context requireAttached(Context context) {
        if (context == null) {
            throw new IllegalStateException("not attached to a context");
        }
        return context;
    }
}
