package app.overlay;

import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import java.util.function.Function;

import org.garvelia.overlay.SettingsActivity;

/**
 * Asks for a permission when the preference changes, unless the user can no longer be prompted.
 */
public final class PermissionRequestListener
    implements Preference.OnPreferenceChangeListener
{
    public final SettingsActivity.SettingsFragment fragment;
    public final String permission;
    public final Function launcher;
    // Set once a request is launched: a denial can only be permanent after the user was asked.
    public boolean asked;

        public PermissionRequestListener(SettingsActivity.SettingsFragment fragment, String permission, Function launcher) {
            this.fragment = fragment;
            this.permission = permission;
            this.launcher = launcher;
        }

            @Override
            public final boolean onPreferenceChange(Preference preference, Object value) {
                Fragment fragment = this.fragment;
                String permission = this.permission;

                // With no host, nothing is launched.
                // After one denial the system offers a rationale and may ask again; after a permanent
                // denial it offers none and ignores further requests.
                if (asked && !fragment.shouldShowRequestPermissionRationale(permission)) {
                    Toast.makeText(fragment.getContext(), "Permission has been permanently denied.", Toast.LENGTH_SHORT).show();
                }
                else {
                    Object obj = fragment.getActivity();
                    SettingsActivity activity = (SettingsActivity) obj;
                    Function launcher = this.launcher;
                    asked = true;
                    ((ActivityResultLauncher)launcher.apply(activity)).launch(permission);

                }
                // Always false: the preference value changes only after the permission result
                // arrives, not here.
                return false;
            }
}
