/*
 * Turns a click into one of two actions chosen by kind: kind 0 treats target as an OverlayView and
 * moves on to the next mission of the current banner, and kind 1 runs target as a Runnable. Moving
 * on opens the next mission in an external viewer, advances the shared StateStore state with the
 * advancing flag set, and clears that flag a second later; when no mission is left, the overlay
 * service is stopped.
 */
package app.overlay;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.text.MessageFormat;

import org.garvelia.overlay.OverlayService;

public final class ActionClickListener implements View.OnClickListener {

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0: {
        var self = (OverlayView) target;
        // Skipping missionIndex + 1 entries yields the mission after the current one in iteration
        // order; with missionIndex 2 three are skipped and the fourth is taken, and with -1 the
        // first.
        var nextMission = StateStore.state.banner.missions.values().stream()
          .skip(StateStore.state.missionIndex + 1)
          .findFirst();
        if (nextMission.isPresent()) {
          var context = self.getContext();
          String id = nextMission.get().id;
          try {
            // The mission id fills both {0} slots of the URL template.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MessageFormat.format("https://link.ingress.com/?link=https%3a%2f%2fintel.ingress.com%2fmission%2f{0}&apn=com.nianticproject.ingress&isi=576505181&ibi=com.google.ingress&ifl=https%3a%2f%2fapps.apple.com%2fapp%2fingress%2fid576505181&ofl=https%3a%2f%2fintel.ingress.com%2fmission%2f{0}", id)));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
          } catch (Exception e) {
            Toast.makeText(context, MessageFormat.format("Failed to launch mission: {0}", e.getMessage()), Toast.LENGTH_SHORT).show();
          }
          // The state advances even when the launch failed and only a toast was shown.
          StateStore.updateState(new StateTransform(2));
          // The no-argument Handler posts to the clicking thread's looper; after 1000 ms
          // StateAction(1) clears the advancing flag.
          new Handler().postDelayed(new StateAction(1), 1_000);
        } else {
          var intent = new Intent();
          intent.setComponent(new ComponentName(self.getContext(), OverlayService.class));
          self.getContext().stopService(intent);
        }
      } break;
      case 1: {
        var action = (Runnable) target;
        action.run();
      } break;
    }
  }

  public final int kind;
  public final Object target;

  public ActionClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }
}
