/*
 * Decides on each start what to do with the EXTRA_TEXT of its intent. With no text it opens
 * SettingsActivity, and with a text and the overlay permission it hands the text to OverlayService
 * as a foreground service. Without the permission it opens the system page for that permission
 * when ask is true. With ask false and no permission the activity just finishes, so a repeat check
 * never opens that page again.
 */
package org.garvelia.overlay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.overlay.MainActivityResultCallback;

/**
 * Launcher entry and share target: starts the overlay for a shared link, asking for the permission
 * to draw over other apps first; with no text it opens the settings.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> overlayPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new MainActivityResultCallback(this));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshState(true);
    }

    public final void refreshState(boolean ask) {
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) {
            startActivity(new Intent(this, SettingsActivity.class));
            finish();
        } else if (Settings.canDrawOverlays(this)) {
            // The service gets the same EXTRA_TEXT, which its onStartCommand reads to choose the
            // banner.
            startForegroundService(new Intent(this, OverlayService.class).putExtra(Intent.EXTRA_TEXT, text));
            finish();
        } else if (ask) {
            overlayPermissionLauncher.launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } else {
            finish();
        }
    }
}
