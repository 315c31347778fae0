/*
 * Resolves a user-entered code into a new mission state and hands the result to StateStore on the
 * main looper. CodeParser splits the input into a kind and a label. A mission label finds its
 * single containing banner and the mission's position in it, a banner label loads that banner, and
 * an invalid code resets the state. Any exception resets the state and shows its message as a
 * toast.
 */
package app.overlay;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import org.garvelia.overlay.OverlayService;
import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.BannerApi;
import org.garvelia.overlay.api.Mission;

public final class BannerLoadTask implements Runnable {
  @Override
  public void run() {
    switch (kind) {
      case 0: {
        var service = (OverlayService) context; var rawInput = (String) input;
        try {
          var idAndToken = CodeParser.parse(rawInput);
          Object transform;
          switch (idAndToken.id) {
            case 1: /* mission id: load the banner containing it */ {
              List<Banner> banners = BannerApi.findBanners(idAndToken.label);
              // Only an exact single match is loaded; zero or several matches fall back to
              // StateTransform(6), which returns the initial state.
              if (banners.size() == 1) {
                var match = BannerApi.getBanner(banners.get(0).id);
                Iterator<Mission> missions = match.missions.values().iterator();
                int missionIndex = 0;
                // Counts missions until the one whose id equals the label; with missions A, B, C
                // and label B the loop stops at 1, and an id that is never found leaves -1.
                while (true) {
                  if (!missions.hasNext()) {
                    missionIndex = -1;
                    break;
                  }
                  if (missions.next().id.equals(idAndToken.label)) {
                    break;
                  }
                  missionIndex++;
                }
                transform = new SelectMissionTransform(match, missionIndex);
              } else {
                transform = new StateTransform(6);
              }
            } break;
            case 2: /* banner id */ {
              var banner = BannerApi.getBanner(idAndToken.label);
              transform = new BannerMapper(banner, 1);
            } break;
            case 3: /* invalid code */ {
              transform = new StateTransform(7);
            } break;
            default: {
              String name;
              switch (idAndToken.id) {
                case 1: name = "mission"; break;
                case 2: name = "banner"; break;
                case 3: name = "invalid"; break;
                default: throw null;
              }
              throw new IllegalArgumentException(name);
            }
          }
          final Object update = transform;
          // The update runs on the main looper, so on this path StateStore and its listeners are
          // only touched from that thread.
          new Handler(Looper.getMainLooper()).post(() -> StateStore.updateState((Function) update));
        } catch (Exception e) {
          // StateAction(0) resets the state to its initial value.
          new Handler(Looper.getMainLooper()).post(new StateAction(0));
          // A toast needs a looper thread, so it is shown from the main looper too.
          new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(service, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
          });
        }
      } return;
    }
  }

  public final int kind;
  public final Object input;
  public final Object context;

  public BannerLoadTask(int kind, Object value, Object context) {
    this.kind = kind;
    this.input = value;
    this.context = context;
  }
}
