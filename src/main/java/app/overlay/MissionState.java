/*
 * Immutable snapshot of banner progress: the chosen banner, the current mission index, flags, the
 * last location and the set of step indices counted as visited. Transforms build new snapshots and
 * call updateProgress to recompute visited steps from the location. buildStepMap compares two
 * snapshots to get the steps visited in the earlier one.
 */
package app.overlay;

import android.location.Location;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.Mission;
import org.garvelia.overlay.api.MissionStep;
import org.garvelia.overlay.api.MissionType;
import org.garvelia.overlay.api.POI;
import org.garvelia.overlay.api.POIType;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

public final class MissionState {
  public final Banner banner;
  public final int missionIndex;
  public final boolean active;
  public final boolean advancing;
  public final Location location;
  /**
   * Holds Integer step indices of the current mission.
   */
  public final ImmutableSet visitedSteps;
  public final boolean finished;

  public final int version;

  public MissionState(Banner banner, int missionIndex, boolean active, boolean advancing, Location location, ImmutableSet visitedSteps, boolean finished, int version) {
    this.banner = banner;
    this.missionIndex = missionIndex;
    this.active = active;
    this.advancing = advancing;
    this.location = location;
    this.visitedSteps = visitedSteps;
    this.finished = finished;
    this.version = version;
  }

  /**
   * empty has active false and initial has active true; both hold no banner, mission index -1 and
   * no visited steps.
   */
  public static MissionState empty() {
    return new MissionState(null, -1, false, false, null, ImmutableSet.of(), false, 0);
  }

  public static MissionState initial() {
    return new MissionState(null, -1, true, false, null, ImmutableSet.of(), false, 0);
  }

  // maps the visited step indices of the current mission to their steps
  public static ImmutableMap buildStepMap(MissionState currentState, MissionState nextState) {
    // When both states are on the same mission only the steps visited in the current state and
    // not in the next one are used, otherwise all of the current state's steps.
    Set effectiveVisitedSteps = currentState.visitedSteps;
    if (currentState.missionIndex == nextState.missionIndex) {
      ImmutableSet nextVisitedSteps = nextState.visitedSteps;
      effectiveVisitedSteps = Sets.difference(effectiveVisitedSteps, nextVisitedSteps);
    }

    ImmutableMap.Builder<Integer, MissionStep> entries = ImmutableMap.builder();
    for (Integer index : (Set<Integer>) effectiveVisitedSteps) {
      int stepIndex = index;
      // Each index must be a valid step of the current mission of a non-null banner, which holds
      // for sets built by updateProgress.
      MissionStep step = currentState.banner.missions.get(currentState.missionIndex).steps.get(stepIndex);
      entries.put(index, step);
    }
    return entries.buildOrThrow();
  }

  /**
   * Returns a copy with visitedSteps recomputed and every other field unchanged. A null banner or
   * an out-of-range index gives an empty set, and a null location keeps the old set.
   */
  public final MissionState updateProgress() {
    ImmutableSet progress;
    if (banner != null) {
      if (missionIndex >= 0 && missionIndex < banner.missions.size()) {
        progress = visitedSteps;
        if (location != null) {
          Mission mission = banner.missions.get(missionIndex);
          List<MissionStep> steps = mission.steps;
          ImmutableSet.Builder reached = ImmutableSet.builder();
          // Walks the steps in order; a step that is already visited is added again without a
          // distance check, so progress never shrinks while the mission stays the same.
          for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
            MissionStep step = steps.get(stepIndex);
            if (!progress.contains(stepIndex)) {
              POI poi = step.poi;
              // steps without a usable POI count as reached
              if (poi != null && poi.type != POIType.unavailable) {
                // A step counts as reached within 40 metres; NaN fails this test too.
                if (!(GeoDistance.haversine(location.getLatitude(), location.getLongitude(), step.poi.latitude, step.poi.longitude) <= 40.0)) {
                  // not close enough, for sequential mode stop marking steps
                  if (mission.type != MissionType.anyOrder) {
                    // In a sequential mission the first unreached step ends the scan: with steps 0
                    // and 1 reached and step 2 far away, step 3 isn't tested even if it is close.
                    // Any-order missions skip that step and go on.
                    break;
                  }
                  continue;
                }
              }
            }
            Integer index = stepIndex;
            reached = reached.add(index);
          }
          progress = reached.build();
        }
      } else {
        progress = ImmutableSet.of();
      }
    } else {
      progress = ImmutableSet.of();
    }
    return new MissionState(banner, missionIndex, active, advancing, location, progress, finished, version);
  }
}
