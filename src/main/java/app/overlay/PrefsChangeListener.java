/*
 * Re-applies the whole preference set to the overlay service whenever any shared preference
 * changes; the changed key is ignored, so each change triggers one full applyPreferences call.
 */
package app.overlay;

import android.content.SharedPreferences;

import org.garvelia.overlay.OverlayService;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final OverlayService service;

    public PrefsChangeListener(OverlayService service) {
        this.service = service;
    }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            service.applyPreferences(sharedPreferences);
        }
}
