/*
 * Holds the single shared MissionState and the set of change listeners. updateState applies a
 * transform, stores and logs the result, then calls every listener with the new and the previous
 * state.
 */
package app.overlay;

import android.util.Log;

import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.Function;

public abstract class StateStore {

  public static final HashSet<BiConsumer<MissionState, MissionState>> listeners = new HashSet<>();

  public static MissionState state = MissionState.empty();

  /**
   * A new listener is called at once as if the state had changed from empty; adding the same
   * listener twice is ignored.
   */
  public static void addListener(BiConsumer<MissionState, MissionState> listener) {
    if (listeners.add(listener)) {
      listener.accept(state, MissionState.empty());
    }
  }

  public static void removeListener(BiConsumer<MissionState, MissionState> listener) {
    if (listeners.remove(listener)) {
      // The reverse call, from the current state to empty, lets a removed listener clear what it
      // shows.
      listener.accept(MissionState.empty(), state);
    }
  }

  public static void updateState(Function<MissionState, MissionState> updateState) {
    var currentState = state;
    var nextState = updateState.apply(currentState);
    state = nextState;
    Log.d("state", String.format("current: %s | visited: %s | location: %s",
      nextState.missionIndex, nextState.visitedSteps, nextState.location));
    listeners.forEach(listener -> listener.accept(nextState, currentState));
  }
}
