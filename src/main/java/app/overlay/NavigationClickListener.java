/*
 * Click handler for mission navigation: kind 0 moves back one mission, and any other kind moves
 * forward without setting the advancing flag.
 */
package app.overlay;

import android.view.View;

public final class NavigationClickListener implements View.OnClickListener {
  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0: {
        StateStore.updateState(new StateTransform(5));
      } break;
      default: {
        StateStore.updateState(new StateTransform(1));
      } break;
    }
  }

  public final int kind;

  public NavigationClickListener(int kind) {
    this.kind = kind;
  }
}
