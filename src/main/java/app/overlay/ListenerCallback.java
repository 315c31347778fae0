/*
 * Adapts StateStore change notifications to a view: kind 0 passes the new state to an OverlayView,
 * any other kind to a RouteOverlayView, and the previous state is ignored.
 */
package app.overlay;

import android.view.View;

import java.util.function.BiConsumer;

public final class ListenerCallback implements BiConsumer {

  @Override
  public void accept(Object newState, Object oldState) {
    switch (kind) {
      case 0: {
        var overlay = (OverlayView) target; var current = (MissionState) newState;
        overlay.updateState(current);
      } break;
      default: {
        var overlay = (RouteOverlayView) target; var current = (MissionState) newState;
        overlay.setState(current);
      } break;
    }
  }

  public final View target;
  public final int kind;

  public ListenerCallback(View target, int kind) {
    this.target = target;
    this.kind = kind;
  }
}
