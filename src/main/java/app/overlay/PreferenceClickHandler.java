/*
 * Handles clicks on three settings entries, chosen by kind. Kind 0 opens a dialog for selecting
 * and ordering card items: CardItemsRefresher builds its rows, and the OK and reset listeners read
 * the lists those rows edit. Kind 1 serialises the stored layout settings to JSON, copies it to
 * the clipboard and offers it to a share chooser. Any other kind opens the layout import dialog,
 * and each branch reports the click handled.
 */
package app.overlay;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.garvelia.overlay.R;
import org.garvelia.overlay.SettingsActivity;

public final class PreferenceClickHandler implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final SettingsActivity.SettingsFragment fragment;

    public PreferenceClickHandler(SettingsActivity.SettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

        @Override
        public final boolean onPreferenceClick(Preference preference) {
            SettingsActivity.SettingsFragment settingsFragment = this.fragment;
            switch (kind) {
                case 0: {
                    // Saved order first, then every known item that is not in it yet
                    Context context = settingsFragment.requireContext();
                    // Parses the saved card_items string, falling back to CardItems.defaultValue
                    // when nothing is stored.
                    ArrayList<String> items = new ArrayList<>(CardItems.parse(context
                            .getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(context), 0)
                            .getString(settingsFragment.getString(R.string.card_items), CardItems.defaultValue)));
                    // Only items from the saved string start enabled; the set is copied before the
                    // loop appends, so appended items begin disabled.
                    HashSet<String> enabled = new HashSet<>(items);
                    for (String item : (List<String>) CardItems.all) {
                        if (!items.contains(item)) {
                            items.add(item);
                        }
                    }
                    LinearLayout layout = new LinearLayout(settingsFragment.requireContext());
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // Converts sixteen density-independent pixels to px: at density 2.0, padding
                    // is 32 and halfPadding 16, giving left 32, top 16, right 16 and bottom 0.
                    int padding = Math.round(settingsFragment.getResources().getDisplayMetrics().density * 16.0F);
                    int halfPadding = padding / 2;
                    layout.setPadding(padding, halfPadding, halfPadding, 0);
                    // The refresher rebuilds the rows and needs a reference to itself
                    Runnable[] refresherHolder = new Runnable[1];
                    CardItemsRefresher refresher = new CardItemsRefresher(settingsFragment, layout, items, enabled, refresherHolder, 0);
                    refresherHolder[0] = refresher;
                    // Runs once now, so the layout is filled before the dialog is shown.
                    refresher.run();
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(settingsFragment.requireContext());
                    dialogBuilder.setTitle(R.string.preferences_card_items);
                    dialogBuilder.setView(layout);
                    // The save listener shares the items list and enabled set that the rows edit,
                    // so OK stores whatever order and selection the user left.
                    CardItemsSaveListener saveListener = new CardItemsSaveListener(settingsFragment, items, enabled, preference);
                    dialogBuilder.setPositiveButton(android.R.string.ok, saveListener);
                    ResetClickListener resetListener = new ResetClickListener(settingsFragment, preference, 0);
                    dialogBuilder.setNeutralButton(R.string.card_items_reset, resetListener);
                    // Cancel has no listener: the dialog just closes, and edits held in the local
                    // lists are dropped.
                    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                    dialogBuilder.create().show();
                    return true;
                }
                case 1: {
                    // Export the stored layout settings as JSON to the clipboard and the share sheet
                    Context context = settingsFragment.requireContext();
                    Context prefsContext = settingsFragment.requireContext();
                    SharedPreferences preferences = prefsContext.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(prefsContext), 0);
                    String json;
                    try {
                        JSONObject settings = new JSONObject();
                        // Only keys present in the preferences are written, so unset settings are
                        // absent from the export.
                        for (LayoutSetting setting : (List<LayoutSetting>) LayoutSettings.all) {
                            String key = context.getString(setting.keyRes);
                            if (!preferences.contains(key)) {
                                continue;
                            }
                            // Boolean settings are read as booleans and all others as strings; a
                            // non-boolean setting stored under another type makes getString throw
                            // ClassCastException.
                            if (setting.isBoolean) {
                                settings.put(key, preferences.getBoolean(key, false));
                                continue;
                            }
                            settings.put(key, preferences.getString(key, ""));
                        }
                        // Example shape for a single stored boolean key k set to true:
                        // {"format":"garvelia-overlay-layout","version":1,"settings":{"k":true}}.
                        JSONObject root = new JSONObject();
                        root.put("format", "garvelia-overlay-layout");
                        root.put("version", 1);
                        root.put("settings", settings);
                        json = root.toString();
                    } catch (JSONException exception) {
                        // The checked JSONException is rethrown unchecked, which ends the click
                        // before anything is copied or shared.
                        throw new IllegalStateException(exception);
                    }
                    // The same JSON goes to the clipboard and then, through the chooser, to any
                    // app that accepts plain text.
                    settingsFragment.requireContext().getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText(settingsFragment.getString(R.string.preferences_layout_export), json));
                    Toast.makeText(settingsFragment.getContext(), R.string.layout_copied, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, json);
                    settingsFragment.startActivity(Intent.createChooser(intent, settingsFragment.getString(R.string.layout_export_chooser)));
                    return true;
                }
                default:
                    // Every kind other than 0 and 1 ends up here.
                    settingsFragment.showLayoutImportDialog(null);
                    return true;
            }
        }
}
