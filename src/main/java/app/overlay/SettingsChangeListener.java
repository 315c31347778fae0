/*
 * Serves settings entries in three roles. Kind 0 reruns a card-items refresher after a change,
 * other kinds redraw a list preference's colour-dot icon, and a click opens the system settings
 * page for one notification channel. The preference field holds a different type in each role, so
 * the constructor argument must match how the listener is registered.
 */
package app.overlay;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.garvelia.overlay.SettingsActivity;

public final class SettingsChangeListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final Object preference;
    public final int kind;

    public SettingsChangeListener(SettingsActivity.SettingsFragment fragment, Object preference, int kind) {
        this.fragment = fragment;
        this.preference = preference;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference changed, Object newValue) {
        switch (kind) {
            case 0:
                Runnable edit = ((CardItemsRefresher)preference);
                // Posting defers the refresh to the view's message queue, so it runs after this
                // callback returns true and the new value has been stored.
                fragment.getView().post(edit);
                return true;
            default:
                String value = (String)newValue;
                Preference pref = ((ListPreference)preference);
                // Builds the dot from the selected value, so the icon follows the choice as soon
                // as it is made.
                GradientDrawable markIconDrawable = fragment.createColorDot(24, value);
                // Only update if the new drawable isn't null AND is different from what's currently set
                if (markIconDrawable != null && pref.getIcon() != markIconDrawable) {
                    pref.setIcon(markIconDrawable);
                }
                return true;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // When the listener handles clicks, the preference field holds the notification channel id
        // string.
        String channelId = (String) this.preference;
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        Fragment fragment = this.fragment;
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, fragment.requireContext().getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        fragment.startActivity(intent);
        return true;
    }
}
