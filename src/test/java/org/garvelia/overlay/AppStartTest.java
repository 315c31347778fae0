/*
 * Exercises the share-to-overlay path end to end against the stub server. Each test shares text
 * with MainActivity, starts the service it asked for, lets the load finish, then checks the card
 * counter, route points, notifications, clipboard and toasts. The order matters: the activity runs
 * first, then the queued service intent is started, then settle lets background results reach the
 * views. setUp allows drawing over other apps before each test, and the last test turns it off
 * again.
 */
package org.garvelia.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.overlay.OverlayView;
import app.overlay.StateStore;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    Application app;
    /**
     * Set by share; holds only the most recently shared service, which a test can destroy.
     */
    ServiceController<OverlayService> controller;

    @Before
    public void setUp() throws Exception {
        // Calling start in every setUp also points the API clients back at the stub server.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Shares the text with MainActivity, starts the service it asks for and lets the load run. */
    OverlayService share(String text) throws Exception {
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, text)).setup();
        Intent started = shadowOf(app).getNextStartedService();
        // Fails the test if MainActivity asked for any service other than OverlayService.
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        settle();
        return controller.get();
    }

    /**
     * Blocks until an empty task on OverlayView.EXECUTOR has run, then runs everything posted to
     * the main looper, so results that a load posts back are in the views before assertions.
     */
    static void settle() throws Exception {
        OverlayView.EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missionLinkStartsWindowsTracksStepsAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("clipboard_enable", true).commit();
        OverlayService service = share("https://intel.ingress.com/mission/hw-1");

        assertTrue(OverlayService.state);
        assertEquals("1/3", service.card.counterText.getText().toString());
        assertTrue(service.card.isAttachedToWindow());
        assertTrue(service.route.isAttachedToWindow());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Id 1 is the ongoing notification; its title is the mission name.
        Notification ongoing = shadowOf(notifications).getNotification(1);
        assertEquals("Harbour Walk", ongoing.extras.getString(Notification.EXTRA_TITLE));
        // the unavailable step has no point; the whole banner is shown by default
        assertEquals(List.of("1a", "1b", "2a", "2b", "3a"), service.route.points.stream().map(p -> p.label).toList());

        // a fix at each of the first two steps: one step notification each, then the mission number on the clipboard
        assertNotNull(service.locationListener);
        Location fix = new Location("fused");
        fix.setLatitude(52.37);
        fix.setLongitude(4.9);
        service.locationListener.onLocationChanged(fix);
        // The minus one discounts the ongoing notification, so the count is step notifications
        // only.
        assertEquals(1, shadowOf(notifications).size() - 1);
        // Moves about 111 m north and 68 m east, some 130 m in all, to reach the next step.
        fix.setLatitude(52.3710);
        fix.setLongitude(4.9010);
        service.locationListener.onLocationChanged(fix);
        assertEquals(2, shadowOf(notifications).size() - 1);
        // Only because clipboard_enable was committed before sharing does the clipboard receive
        // the mission number.
        assertEquals("1", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        // the running windows follow changed settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("route_show_whole_banner", false).commit();
        // Only a preference commit happens here, with no restart, so the running service must
        // react to preference changes.
        assertEquals(List.of("1a", "1b", "2a"), service.route.points.stream().map(p -> p.label).toList());

        // the notification's stop action stops the service, which removes its windows
        Intent stop = shadowOf(ongoing.actions[0].actionIntent).getSavedIntent();
        new StopDetectionReceiver().onReceive(app, stop);
        // The receiver only requests the stop; Robolectric records it without destroying, so
        // destroy is called explicitly below.
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Kept before destroy so its window and listener can be checked afterwards.
        var card = service.card;
        controller.destroy();
        assertFalse(card.isAttachedToWindow());
        assertFalse(OverlayService.state);
        assertNull(service.locationListener);
        // StateStore.listeners is static, so a listener left there would outlive the service.
        assertFalse(StateStore.listeners.contains(card.stateListener));
    }

    @Test
    public void bannerLinkLoadsWithNoMissionChosen() throws Exception {
        OverlayService service = share("https://bannergress.com/banner/park-loop");
        // A banner link chooses no mission, so the counter shows a dash over the two missions and
        // the button offers Start.
        assertEquals("—/2", service.card.counterText.getText().toString());
        assertEquals("Start", service.card.nextButton.getText().toString());
    }

    @Test
    public void ambiguousMissionOrPlainTextShowsError() throws Exception {
        OverlayService service = share("https://intel.ingress.com/mission/shared-1");
        assertEquals("Error", service.card.counterText.getText().toString());
        // A second start command reaches the same service with start id 2; plain text also ends in
        // Error.
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "hello"), 0, 2);
        settle();
        assertEquals("Error", service.card.counterText.getText().toString());
    }

    @Test
    public void unknownBannerShowsErrorToastAndALaterGoodLinkTracks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OverlayService service = share("https://bannergress.com/banner/nowhere");
        assertEquals("Error: HTTP 404", ShadowToast.getTextOfLatestToast());
        // The failed load leaves no banner in the shared state and no location listener.
        assertNull(StateStore.state.banner);
        assertNull(service.locationListener);
        service.onStartCommand(new Intent().putExtra(Intent.EXTRA_TEXT, "https://intel.ingress.com/mission/hw-1"), 0, 2);
        settle();
        assertEquals("1/3", service.card.counterText.getText().toString());
        assertNotNull(service.locationListener);
    }

    @Test
    public void withoutOverlayPermissionItAsksAndNoTextOpensSettings() {
        ShadowSettings.setCanDrawOverlays(false);
        var activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "x")).setup().get();
        // Without overlay permission MainActivity asks for the system's overlay settings screen
        // for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // With the permission still missing, refreshState(false) makes the activity finish.
        activity.refreshState(false);
        assertTrue(activity.isFinishing());
        // Started with no intent at all, MainActivity opens SettingsActivity.
        var plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
    }
}
