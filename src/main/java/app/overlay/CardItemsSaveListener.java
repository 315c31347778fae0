/*
 * Builds the stored card_items value on OK by walking the shown list in its current order and
 * keeping only the names found in the enabled set, joined with commas. It shares items and enabled
 * with the dialog rows, so the reorders and checks made there are what gets saved.
 */
package app.overlay;

import android.content.DialogInterface;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.garvelia.overlay.R;
import org.garvelia.overlay.SettingsActivity;

/**
 * The card-items dialog's OK: stores the checked items in the shown order.
 */
public final class CardItemsSaveListener implements DialogInterface.OnClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    public final List<String> items;
    public final Set<String> enabled;
    public final Preference preference;

    public CardItemsSaveListener(SettingsActivity.SettingsFragment fragment, List<String> items, Set<String> enabled, Preference preference) {
        this.fragment = fragment;
        this.items = items;
        this.enabled = enabled;
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Order comes from items, not from the set: items [minus, counter, plus] with {plus,
        // minus} checked gives "minus,plus".
        String value = items.stream().filter(enabled::contains).collect(Collectors.joining(","));
        if (value.isEmpty()) {
            // with nothing checked the stored items stay as they were
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit()
                .putString(fragment.getString(R.string.card_items), value).apply();
        // The summary is refreshed only after a real write, so an empty selection leaves both the
        // value and its summary unchanged.
        fragment.updateCardItemsSummary(preference);
    }
}
