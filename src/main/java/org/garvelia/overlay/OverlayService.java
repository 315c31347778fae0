/*
 * Runs as a foreground service that puts two overlay windows, a card and a route view, over other
 * apps and ties them to the shared StateStore and the app preferences. The first start command
 * creates the notification channels and goes foreground. It then adds both windows, registers the
 * state and preference listeners, and triggers a state update; later commands with text only load
 * a new banner. onDestroy removes those registrations and the windows, and the static state flag
 * records whether the overlay is up.
 */
package org.garvelia.overlay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationListener;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import app.overlay.BannerLoadTask;
import app.overlay.ListenerCallback;
import app.overlay.OverlayUpdateConsumer;
import app.overlay.OverlayView;
import app.overlay.PrefsChangeListener;
import app.overlay.RouteOverlayView;
import app.overlay.StateStore;
import app.overlay.StateTransform;

import ui.OverlayUi;

/**
 * Holds the card and route windows while a banner is followed; started by MainActivity with the
 * shared text.
 */
public class OverlayService extends Service {
    public static final String TAG = "OverlayService";

    /** Whether the overlay is running. */
    public static boolean state;

    public LocationListener locationListener;
    public OverlayView card;
    public RouteOverlayView route;
    public OverlayUpdateConsumer progressConsumer;
    public OverlayUpdateConsumer locationConsumer;
    public PrefsChangeListener prefsListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent == null ? null : intent.getStringExtra(Intent.EXTRA_TEXT);
        // card doubles as the running marker: it is set on the first start and cleared in
        // onDestroy, so while it is set any later command takes this branch.
        if (card != null) {
            // A new text while running loads that banner and turns tracking on as the first start does
            if (text != null) {
                // The load is submitted to the card's executor, so onStartCommand returns without
                // waiting for it.
                OverlayView.EXECUTOR.submit(new BannerLoadTask(0, text, this));
                StateStore.updateState(new StateTransform(0));
            }
            // START_NOT_STICKY: if the process is killed the system does not restart the service
            // on its own.
            return START_NOT_STICKY;
        }
        Log.d(TAG, "start: " + text);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        // Channels must exist before a notification posts to them; creating one that already
        // exists does not change its importance.
        notifications.createNotificationChannel(new NotificationChannel("default",
                getString(R.string.channel_default), NotificationManager.IMPORTANCE_LOW));
        notifications.createNotificationChannel(new NotificationChannel("step",
                getString(R.string.channel_step), NotificationManager.IMPORTANCE_HIGH));
        // startForeground must follow startForegroundService within a short time or the system
        // stops the app, so it comes before the window setup.
        startForeground(OverlayUi.NOTIFICATION_ID, OverlayUi.build(this, StateStore.state));

        WindowManager windows = getSystemService(WindowManager.class);
        card = new OverlayView(this, text);
        windows.addView(card, card.layoutParams);
        // The card is measured with no constraint so the route window can be built with the card's
        // natural width.
        card.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        route = new RouteOverlayView(this, card.getMeasuredWidth());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The route takes the current preferences before its window is added.
        route.applySettings(preferences);
        windows.addView(route, route.windowParams);
        route.settings = new ListenerCallback(route, 1);
        StateStore.addListener(route.settings);
        progressConsumer = new OverlayUpdateConsumer(this, 0);
        locationConsumer = new OverlayUpdateConsumer(this, 1);
        StateStore.addListener(progressConsumer);
        StateStore.addListener(locationConsumer);
        prefsListener = new PrefsChangeListener(this);
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);
        // The first state update comes after every listener is registered, so each of them
        // receives it.
        StateStore.updateState(new StateTransform(0));
        state = true;
        return START_NOT_STICKY;
    }

    /** Card and route both follow the preferences. */
    public void applyPreferences(SharedPreferences preferences) {
        card.applyPreferences(preferences);
        route.applySettings(preferences);
        OverlayUi.refresh(this);
    }

    @Override
    public void onDestroy() {
        // Skips the teardown when the first start never set up the windows, since removeView and
        // route.detach would otherwise get null.
        if (card != null) {
            // Listeners leave StateStore before their views are removed, so no later update
            // reaches a detached view.
            StateStore.removeListener(card.stateListener);
            getSystemService(WindowManager.class).removeView(card);
            route.detach();
            StateStore.removeListener(progressConsumer);
            StateStore.removeListener(locationConsumer);
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(prefsListener);
            // Cleared so a repeated onDestroy skips the teardown.
            card = null;
        }
        // Runs even without windows, dropping foreground status and removing the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        state = false;
        super.onDestroy();
    }
}
