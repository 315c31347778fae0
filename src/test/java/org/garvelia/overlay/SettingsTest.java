/*
 * Drives SettingsActivity's preference screen under Robolectric. open builds the activity and
 * finds its fragment, row looks up a preference by key string, press clicks a dialog button and
 * drains the main looper, and views collects views of one type from a view tree. The tests cover
 * which rows exist, the location switch's permission requests and results, the notification
 * channel row, compass rows enabling each other, the card items dialog, and layout export and
 * import. Preferences stay in the default SharedPreferences across opens within one test.
 */
package org.garvelia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import overlay.PermissionResultHandler;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    SettingsActivity activity;
    /**
     * Both fields are replaced by each call to open.
     */
    SettingsActivity.SettingsFragment fragment;

    void open(Intent intent) {
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    <T extends Preference> T row(int key) {
        // The key is a string resource id; the assertion message names the key that is missing.
        T preference = fragment.findPreference(activity.getString(key));
        assertNotNull(activity.getString(key), preference);
        return preference;
    }

    SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling lets click handlers posted to the main looper run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the tree depth first, adding a view before its children, so found follows layout
     * order.
     */
    static void views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), type, found);
        }
    }

    @Test
    public void screenOpensFromMainActivityWithEveryRow() {
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity started without an intent opens settings; that same intent opens the screen
        // here.
        open(shadowOf(main).getNextStartedActivity());
        for (int key : new int[] {R.string.location_enable, R.string.notifications_enable, R.string.notification_progress,
                R.string.notification_step_in_range, R.string.route_color_open, R.string.route_color_other,
                R.string.route_color_done, R.string.route_color_me, R.string.route_orientation, R.string.route_compass_always,
                R.string.route_compass_needle, R.string.route_compass_interval, R.string.route_compass_step,
                R.string.route_show_whole_banner, R.string.card_layout, R.string.card_size, R.string.card_items,
                R.string.layout_export, R.string.layout_import, R.string.clipboard_enable}) {
            row(key);
        }
        // With nothing stored, the items summary lists the default order.
        assertEquals("Minus, Counter, Plus, Next", row(R.string.card_items).getSummary().toString());
    }

    @Test
    public void permissionSwitchAsksAgainAfterOneDenialAndFollowsResult() {
        open(null);
        SwitchPreferenceCompat location = row(R.string.location_enable);
        assertTrue(location.isEnabled());
        location.performClick();
        var first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, first.requestedPermissions[0]);
        // Delivers a denial directly to the result handler instead of a system dialog.
        new PermissionResultHandler(activity, R.string.location_enable).onActivityResult(false);
        // Denied once: the system offers a rationale and will ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        location.performClick();
        var second = shadowOf(activity).getLastRequestedPermission();
        // A different request object shows that a new permission request was made.
        assertNotSame(first, second);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Denied for good: no rationale, so no request that the system would ignore.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        location.performClick();
        // The same object shows that no request was made this time.
        assertSame(second, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Permission has been permanently denied.", ShadowToast.getTextOfLatestToast());
        new PermissionResultHandler(activity, R.string.location_enable).onActivityResult(true);
        // A granted result checks the switch and disables it.
        assertTrue(location.isChecked());
        assertFalse(location.isEnabled());
    }

    @Test
    public void channelRowOpensChannelSettings() {
        open(null);
        row(R.string.notification_step_in_range).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
        // The channel row opens the system settings for channel "step".
        assertEquals("step", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void colourListShowsDotsAndCompassControlsFollowEachOther() {
        open(null);
        ListPreference open = row(R.string.route_color_open);
        assertNotNull(open.getIcon());
        Preference needle = row(R.string.route_compass_needle);
        Preference interval = row(R.string.route_compass_interval);
        // With the default orientation both compass rows start disabled.
        assertFalse(needle.isEnabled());
        assertFalse(interval.isEnabled());
        ListPreference orientation = row(R.string.route_orientation);
        orientation.setValue("compass");
        // setValue does not call the change listener, so the test calls it by hand.
        orientation.callChangeListener("compass");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(interval.isEnabled());
        // Compass orientation enables the interval but not the needle.
        assertFalse(needle.isEnabled());
    }

    @Test
    public void cardItemsDialogReordersChecksSavesAndResets() {
        open(null);
        row(R.string.card_items).performClick();
        var dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> buttons = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), Button.class, buttons);
        // first row's down button: minus and counter swap
        buttons.stream().filter(b -> "↓".contentEquals(((Button) b).getText())).findFirst().get().performClick();
        List<View> boxes = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), CheckBox.class, boxes);
        ((CheckBox) boxes.get(3)).setChecked(false);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("counter,minus,plus", preferences().getString("card_items", null));
        assertEquals("Counter, Minus, Plus", row(R.string.card_items).getSummary().toString());
        // OK with nothing checked keeps the stored items
        row(R.string.card_items).performClick();
        boxes.clear();
        views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class, boxes);
        boxes.forEach(box -> ((CheckBox) box).setChecked(false));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("counter,minus,plus", preferences().getString("card_items", null));

        row(R.string.card_items).performClick();
        // The neutral button restores the default order, with all four items.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("minus,counter,plus,next", preferences().getString("card_items", null));
    }

    @Test
    public void exportThenImportWritesSettingsAndRejectsOtherText() throws Exception {
        open(null);
        // Non-default values, so the export has something to carry back.
        preferences().edit().putString("card_layout", "wide").putBoolean("route_show_whole_banner", false).commit();
        row(R.string.layout_export).performClick();
        String exported = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Exporting also opens a share chooser, besides copying to the clipboard.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // The format field marks text as a layout export.
        assertEquals("garvelia-overlay-layout", new JSONObject(exported).getString("format"));

        // a setting that the layout leaves out goes back to its default
        preferences().edit().clear().putString("card_items", "plus,next").commit();
        // Import text arrives as an intent extra and is applied only after the dialog's positive
        // button.
        open(new Intent().putExtra("org.garvelia.overlay.IMPORT_LAYOUT", exported));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("wide", preferences().getString("card_layout", null));
        assertFalse(preferences().getBoolean("route_show_whole_banner", true));
        // Reset means the key is removed, not written with its default value.
        assertFalse(preferences().contains("card_items"));

        // JSON with another format is rejected with a toast.
        open(new Intent().putExtra("org.garvelia.overlay.IMPORT_LAYOUT", "{\"format\":\"other\"}"));
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.layout_import_invalid), ShadowToast.getTextOfLatestToast());
    }
}
