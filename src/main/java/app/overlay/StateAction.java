/*
 * Runnable for delayed or posted state changes: mode 0 resets to the initial state, and any other
 * mode clears the advancing flag.
 */
package app.overlay;

public final class StateAction implements Runnable {
  @Override
  public void run() {
    switch (mode) {
      case 0:
        StateStore.updateState(new StateTransform(4));
        break;
      default:
        StateStore.updateState(new StateTransform(3));
        break;
    }
  }

  public final int mode;

  public StateAction(int mode) {
    this.mode = mode;
  }
}
