/*
 * Function chosen by an operation code. Codes 0 to 7 map a MissionState to a new one: 0 marks it
 * finished, 1 and 2 move to the next mission with cleared visited steps and recomputed progress (2
 * also sets advancing), 3 clears advancing, 5 moves back one mission, and 4, 6 and 7 return the
 * initial state. Codes 8 to 12 take other inputs and return a settings activity's permission
 * launcher, a method's full name, or a map entry's key or value.
 */
package app.overlay;

import com.fasterxml.jackson.databind.introspect.AnnotatedMethod;

import java.util.Map;
import com.google.common.collect.ImmutableSet;

import java.util.function.Function;

import org.garvelia.overlay.SettingsActivity;

public final class StateTransform implements Function {
  @Override
  public Object apply(Object o) {
    return switch (operation) {
      case 0 -> {
        MissionState state = (MissionState) o;
        yield new MissionState(state.banner, state.missionIndex, state.active, state.advancing, state.location, state.visitedSteps, true, state.version);
      }
      case 1 -> {
        MissionState state = (MissionState) o;
        // An index past the last mission makes updateProgress return an empty visited set.
        yield new MissionState(state.banner, state.missionIndex + 1, false, false, state.location, ImmutableSet.of(), state.finished, state.version).updateProgress();
      }
      case 2 -> {
        MissionState state = (MissionState) o;
        yield new MissionState(state.banner, state.missionIndex + 1, false, true, state.location, ImmutableSet.of(), state.finished, state.version).updateProgress();
      }
      case 3 -> {
        MissionState state = (MissionState) o;
        yield new MissionState(state.banner,state.missionIndex, state.active, false, state.location, state.visitedSteps, state.finished, state.version);
      }
      case 4/* Reset */ -> MissionState.initial();
      case 5 /* Back */ -> {
        MissionState state = (MissionState) o;
        // Going back from index 0 gives -1, which also leaves the visited set empty.
        yield new MissionState(state.banner, state.missionIndex - 1, false, false, state.location, ImmutableSet.of(), state.finished, state.version).updateProgress();
      }
      case 6 -> MissionState.initial();
      case 7 -> MissionState.initial();
      case 8 /* locationPermissionLauncher */ -> ((SettingsActivity)o).locationPermissionLauncher;
      case 9 /* notificationPermissionLauncher */ -> ((SettingsActivity)o).notificationPermissionLauncher;
      case 10 -> ((AnnotatedMethod)o).getFullName();
      case 11 -> ((Map.Entry)o).getKey();
      default -> ((Map.Entry)o).getValue();
    };
  }

  public final int operation;

  public StateTransform(int operation) {
    this.operation = operation;
  }
}
