/*
 * Reacts to a state change given as a pair of MissionState values and chooses its behaviour by
 * kind. Kind 0 redraws the overlay and posts a timed notification for each usable step that
 * MissionState.buildStepMap reports. For passphrase steps it may also copy a mission number to the
 * clipboard. Any other kind starts fused location updates when the first state is finished and
 * stops them otherwise, keeping the single registered listener on the service so both paths see
 * it.
 */
package app.overlay;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.garvelia.overlay.OverlayService;
import org.garvelia.overlay.R;
import org.garvelia.overlay.api.MissionStep;
import org.garvelia.overlay.api.Objective;
import org.garvelia.overlay.api.POIType;

public final class OverlayUpdateConsumer implements BiConsumer {
    public final OverlayService service;
    public final int kind;

    public OverlayUpdateConsumer(OverlayService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

        @Override
        public final void accept(Object first, Object second) {
            switch (kind) {
                // Notification ids and clipboard text both come from first's missionIndex, while
                // buildStepMap compares both states.
                case 0: {
                    final OverlayService overlayService = service;
                    MissionState oldState = (MissionState)first;
                    final MissionState newState = (MissionState)second;
                    ui.OverlayUi.refresh(overlayService);
                    ui.OverlayUi.render(overlayService, oldState);
                    final int index = oldState.missionIndex;
                    // Each entry maps an int step key to its MissionStep; a step gets no
                    // notification if it has no POI, has no objective, or has a POI of type
                    // unavailable.
                    for (Map.Entry objectEntry : (Iterable<Map.Entry>) MissionState.buildStepMap(oldState, newState).entrySet()) {
                        final int intValue = (int) objectEntry.getKey();
                        final MissionStep missionStep = (MissionStep) objectEntry.getValue();
                        if (missionStep.poi != null) {
                            if (missionStep.objective != null) {
                                if (missionStep.poi.type != POIType.unavailable) {
                                    final NotificationManager systemService2 = overlayService.getSystemService(NotificationManager.class);
                                    // Posts on the "step" channel, which must already exist for
                                    // the notification to show on Android 8 and later.
                                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(overlayService.getApplicationContext(), "step");
                                    final Objective objective = missionStep.objective;
                                    final int objectiveText;
                                    // Maps each objective to its title string; an objective not
                                    // listed here throws IllegalArgumentException, and the
                                    // remaining steps then get no notification.
                                    switch (objective) {
                                        case hack:
                                            objectiveText = R.string.objectiveHack;
                                            break;
                                        case captureOrUpgrade:
                                            objectiveText = R.string.objectiveCaptureOrUpgrade;
                                            break;
                                        case createLink:
                                            objectiveText = R.string.objectiveCreateLink;
                                            break;
                                        case createField:
                                            objectiveText = R.string.objectiveCreateField;
                                            break;
                                        case installMod:
                                            objectiveText = R.string.objectiveInstallMod;
                                            break;
                                        case takePhoto:
                                            objectiveText = R.string.objectiveTakePhoto;
                                            break;
                                        case viewWaypoint:
                                            objectiveText = R.string.objectiveViewWaypoint;
                                            break;
                                        case enterPassphrase:
                                            objectiveText = R.string.objectiveEnterPassphrase;
                                            break;
                                        default: {
                                            throw new IllegalArgumentException(objective.toString());
                                        }
                                    }
                                    builder.setContentTitle(overlayService.getString(objectiveText));
                                    builder.setContentText(missionStep.poi.title);
                                    builder.setSmallIcon(R.drawable.ic_notification);
                                    builder.setAllowSystemGeneratedContextualActions(false);
                                    // The notification removes itself eight seconds after it is
                                    // posted.
                                    builder.setTimeoutAfter(8000L);
                                    // Looks up a launcher intent for a fixed external package;
                                    // when that package is not installed, the notification is
                                    // built with no tap action.
                                    final Intent launchIntentForPackage = overlayService.getPackageManager().getLaunchIntentForPackage("com.nianticproject.ingress");
                                    Optional optional;
                                    if (launchIntentForPackage == null) {
                                        optional = Optional.empty();
                                    } else {
                                        launchIntentForPackage.setFlags(268435456);
                                        optional = Optional.of(PendingIntent.getActivity(overlayService, 0, launchIntentForPackage, 201326592));
                                    }
                                    // ForwardingConsumer receives the pending intent, together
                                    // with the builder, only when a launcher intent was found.
                                    optional.ifPresent(new ForwardingConsumer(builder, 0));
                                    // One notification id per step of the current mission
                                    systemService2.notify(index * 100 + 2 + intValue, builder.build());

                                }
                            }
                        }
                    }
                    // A second pass over a freshly built step map; only enterPassphrase steps that
                    // have a POI matter here.
                    for (final Map.Entry entry : (Iterable<Map.Entry>) MissionState.buildStepMap(oldState, newState).entrySet()) {
                        final MissionStep missionStep2 = (MissionStep) entry.getValue();
                        if (missionStep2.poi != null) {
                            if (missionStep2.objective != null && missionStep2.objective == Objective.enterPassphrase) {
                                // Copies only when the clipboard_enable preference is true in the
                                // default shared preferences; it counts as false when unset.
                                if (overlayService.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(overlayService), 0).getBoolean(overlayService.getString(R.string.clipboard_enable), false)) {
                                    // The clip holds the one-based mission number, so missionIndex
                                    // 0 copies "1" and 4 copies "5"; several matching steps all
                                    // copy the same text.
                                    final ClipData primaryClip = ClipData.newPlainText(overlayService.getString(R.string.clipDataLabel), String.valueOf(index + 1));
                                    overlayService.getSystemService(ClipboardManager.class).setPrimaryClip(primaryClip);
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    OverlayService service = this.service;
                    MissionState oldState = (MissionState)first;
                    final MissionState newState = (MissionState)second;
                    // A finished first state starts tracking and any other state stops it. The
                    // null check keeps at most one registration at a time, and without fine
                    // location permission nothing is requested.
                    if (oldState.finished) {
                        if (service.locationListener == null && service.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            final LocationManager systemService3 = service.getSystemService(LocationManager.class);
                            final LocationUpdateListener locationUpdateListener = new LocationUpdateListener();
                            // The listener is stored before the request, so a later call to either
                            // branch sees it.
                            service.locationListener = locationUpdateListener;
                            if (Build.VERSION.SDK_INT >= 31) {
                                // On API 31 and later the request uses a one-second interval and
                                // high-accuracy quality, with callbacks on the service's main
                                // executor.
                                ApiCompat.requestFusedUpdates(systemService3, ApiCompat.setHighQuality(ApiCompat.newLocationRequestBuilder()).build(), service.getMainExecutor(), locationUpdateListener);
                            }
                            else {
                                // Older releases name the fused provider directly with a 100 ms
                                // minimum time and no minimum distance; callbacks go to the
                                // calling thread's looper.
                                systemService3.requestLocationUpdates("fused", 100L, 0.0f, (LocationListener)locationUpdateListener);
                            }
                        }
                    }
                    else if (service.locationListener != null) {
                        // Unregisters the same object that was registered, then clears the field
                        // so tracking can start again later.
                        service.getSystemService(LocationManager.class).removeUpdates(service.locationListener);
                        service.locationListener = null;
                    }
                    break;
                }
            }
        }
}
