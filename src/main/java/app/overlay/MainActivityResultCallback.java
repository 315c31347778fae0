/*
 * Ignores the activity result and calls refreshState(false) on the held target, which must be a
 * MainActivity or the cast throws.
 */
package app.overlay;

import androidx.activity.result.ActivityResultCallback;

import org.garvelia.overlay.MainActivity;

public final class MainActivityResultCallback implements ActivityResultCallback {
    public final Object target;

    public MainActivityResultCallback(Object target) {
        this.target = target;
    }

        @Override
        public void onActivityResult(Object result) {
            ((MainActivity)target).refreshState(false);
        }
}
