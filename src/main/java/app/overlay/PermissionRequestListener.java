package app.overlay;

import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import java.util.function.Function;

import org.garvelia.overlay.SettingsActivity;

/**
 * Asks for a permission when the preference changes, unless the user can no longer be prompted.
 */
public final class PermissionRequestListener
    implements b1.n_2
{
    public final SettingsActivity.SettingsFragment fragment;
    public final String permission;
    public final Function launcher;

        public PermissionRequestListener(SettingsActivity.SettingsFragment fragment, String permission, Function launcher) {
            this.fragment = fragment;
            this.permission = permission;
            this.launcher = launcher;
        }

            @Override
            public final boolean a(Object value) {
                Fragment fragment = this.fragment;
                String permission = this.permission;

                // Before API 33 the notification permission is never treated as permanently
                // denied, since it cannot be requested there. The helper is chosen by SDK level.
                // With no host, nothing is launched.
                if (fragment.x != null && (Build.VERSION.SDK_INT >= 33 || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) && (Build.VERSION.SDK_INT >= 32 ? a0.d_2.a(fragment.x.q, permission) : (Build.VERSION.SDK_INT == 31 ? a0.c_2.b(fragment.x.q, permission) : a0.b.c(fragment.x.q, permission)))) {
                    Toast.makeText(fragment.h(), "Permission has been permanently denied.", Toast.LENGTH_SHORT).show();
                }
                else {
                    Object obj = fragment.x == null ? null : fragment.x.m;
                    SettingsActivity activity = (SettingsActivity) obj;
                    Function launcher = this.launcher;
                    ((ActivityResultLauncher)launcher.apply(activity)).launch(permission);

                }
                // Always false: the preference value changes only after the permission result
                // arrives, not here.
                return false;
            }
}
