/*
 * Runs the app's share-to-overlay start once under Robolectric and prints what the host would
 * show. After starting the stub server and allowing drawing over other apps, it shares text with
 * MainActivity and starts whichever service MainActivity asked for. It then waits for the
 * background load and prints the card, the route points, every notification and the latest toast.
 * It stops after printing the started activity and service when MainActivity started no service.
 */
package org.garvelia.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command. Does the host's part (grants drawing over other apps,
 * starts the service MainActivity asks for, runs the main looper and the banner load) and prints
 * what the host shows. The shared text comes from -Dapp.text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    /**
     * Gives the label plus " (disabled)" when the button is off, e.g. "Next (disabled)", so one
     * line shows both text and state.
     */
    static String button(Button button) {
        return button.getText() + (button.isEnabled() ? "" : " (disabled)");
    }

    @Test
    public void run() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, System.getProperty("app.text", ""))).setup();
        // Peeks rather than takes, so the same intent is still queued for getNextStartedService
        // below; null means MainActivity started no service.
        Intent started = shadowOf(app).peekNextStartedService();
        System.out.println("started activity: " + shadowOf(app).getNextStartedActivity());
        System.out.println("started service: " + started);
        if (started == null) {
            return;
        }
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        OverlayService service = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Without this the card and route would still show the state from before the banner load
        // finished.
        AppStartTest.settle();
        var card = service.card;
        System.out.println("card window: attached=" + card.isAttachedToWindow() + " counter=" + card.counterText.getText()
                + " buttons=[" + button(card.minusButton) + ", " + button(card.plusButton) + ", " + button(card.nextButton) + "]");
        System.out.println("route window: attached=" + service.route.isAttachedToWindow());
        service.route.points.forEach(p -> System.out.println("  point " + p.label + " " + p.latitude + "," + p.longitude
                + (p.visited ? " visited" : "") + (p.ahead ? " ahead" : "")));
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification [" + n.getChannelId() + "] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
