/*
 * Handles a dialog button with one of two jobs picked by kind, working on the default shared
 * preferences. Kind 0 writes the default card items and refreshes the summary of the Preference
 * passed as target. Any other kind reads layout text from the EditText target and checks it with
 * Layouts.isLayoutText. It then copies each setting of LayoutSettings.all out of the text's
 * settings object into one editor, and on success recreates the activity so the screen shows the
 * new values.
 */
package app.overlay;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.garvelia.overlay.R;
import org.garvelia.overlay.SettingsActivity;

import overlay.Layouts;

/**
 * Dialog button listener; kind 0 resets the card items to the default, kind 1 imports the layout
 * text of an EditText.
 */
public final class ResetClickListener implements DialogInterface.OnClickListener {
    public final SettingsActivity.SettingsFragment fragment;
    /**
     * A Preference for kind 0 and an EditText for any other kind; a mismatch fails at the cast.
     */
    public final Object target;
    public final int kind;

    public ResetClickListener(SettingsActivity.SettingsFragment fragment, Object target, int kind) {
        this.fragment = fragment;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        var context = fragment.requireContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (kind) {
            case 0: {
                preferences.edit().putString(context.getString(R.string.card_items), CardItems.defaultValue).apply();
                fragment.updateCardItemsSummary((Preference) target);
            } break;
            default: {
                String text = ((EditText) target).getText().toString();
                // The format check runs first, so text that is valid JSON but not a layout gets
                // the invalid toast before any preference is touched.
                if (!Layouts.isLayoutText(text)) {
                    Toast.makeText(context, R.string.layout_import_invalid, Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject settings = new JSONObject(text).getJSONObject("settings");
                    // All writes go into one editor applied only after the loop, so a
                    // JSONException partway through leaves the stored preferences unchanged.
                    SharedPreferences.Editor editor = preferences.edit();
                    for (LayoutSetting setting : LayoutSettings.all) {
                        String key = context.getString(setting.keyRes);
                        if (!settings.has(key)) {
                            // left out of the layout: back to its default
                            editor.remove(key);
                            continue;
                        }
                        if (setting.isBoolean) {
                            // A value that getBoolean cannot read as a boolean throws
                            // JSONException, which drops the whole import.
                            editor.putBoolean(key, settings.getBoolean(key));
                        } else {
                            editor.putString(key, settings.getString(key));
                        }
                    }
                    editor.apply();
                } catch (JSONException exception) {
                    Toast.makeText(context, R.string.layout_import_invalid, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(context, R.string.layout_imported, Toast.LENGTH_SHORT).show();
                // The rows show the imported values only when the screen is built again.
                fragment.requireActivity().recreate();
            } break;
        }
    }
}
