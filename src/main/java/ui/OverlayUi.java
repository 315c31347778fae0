/*
 * Builds the service's ongoing notification from a MissionState, reposts it, and lays out the card
 * window again. build makes an ongoing notification on the "default" channel with a stop action.
 * render posts it under NOTIFICATION_ID, the same id startForeground used, so it replaces the
 * foreground notification in place.
 */
package ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import app.overlay.MissionState;

import org.garvelia.overlay.OverlayService;
import org.garvelia.overlay.R;
import org.garvelia.overlay.StopDetectionReceiver;

/** The service's ongoing notification and card window upkeep. */
public final class OverlayUi {
    /**
     * Shared with startForeground; posting under another id would add a second notification.
     */
    public static final int NOTIFICATION_ID = 1;

    private OverlayUi() {
    }

    /** The ongoing notification: banner, mission progress and a stop action. */
    public static Notification build(OverlayService service, MissionState state) {
        var builder = new NotificationCompat.Builder(service, "default")
                .setSmallIcon(R.drawable.ic_notification)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        if (state.banner == null) {
            builder.setContentTitle(service.getString(R.string.notification_no_banner));
        } else {
            // missionIndex is 0-based: index 2 shows "3", and any negative index shows a dash.
            String mission = state.missionIndex < 0 ? "—" : String.valueOf(state.missionIndex + 1);
            builder.setContentTitle(service.getString(R.string.notification_title, state.banner.title))
                    .setContentText(service.getString(R.string.notification_progress_text,
                            mission, state.banner.missions.size()));
        }
        Intent stop = new Intent(service, StopDetectionReceiver.class);
        builder.addAction(0, service.getString(R.string.notification_stop),
                PendingIntent.getBroadcast(service, 0, stop, PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    public static void render(OverlayService service, MissionState state) {
        service.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, build(service, state));
    }

    /** Lays the card window out again after its content changed. */
    public static void refresh(OverlayService service) {
        var card = service.card;
        // updateViewLayout throws for a view not attached to the window manager, hence the
        // attached check.
        if (card != null && card.isAttachedToWindow()) {
            service.getSystemService(WindowManager.class).updateViewLayout(card, card.layoutParams);
        }
    }
}
