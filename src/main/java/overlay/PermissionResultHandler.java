/*
 * Receives the grant result of a permission request and mirrors it on the switch named by keyRes
 * in the settings fragment. A granted result checks the switch and disables it. A refusal unchecks
 * it and leaves it enabled, so the user can ask again.
 */
package overlay;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.garvelia.overlay.R;
import org.garvelia.overlay.SettingsActivity;

/** Sets a permission switch from the permission result: checked and locked when granted. */
public final class PermissionResultHandler implements ActivityResultCallback<Boolean> {
    public final SettingsActivity activity;
    public final int keyRes;

    public PermissionResultHandler(SettingsActivity activity, int keyRes) {
        this.activity = activity;
        this.keyRes = keyRes;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        var fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // When the settings fragment is not in the container, the result changes nothing.
        if (fragment == null) {
            return;
        }
        TwoStatePreference toggle = fragment.findPreference(activity.getString(keyRes));
        if (toggle != null) {
            toggle.setChecked(granted);
            // Locking only when granted keeps a granted permission from being switched off from
            // this screen.
            toggle.setEnabled(!granted);
        }
    }
}
