package app.overlay;

import android.location.Location;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.garvelia.overlay.api.Banner;
import org.garvelia.overlay.api.Mission;
import org.garvelia.overlay.api.MissionStep;
import org.garvelia.overlay.api.MissionType;
import org.garvelia.overlay.api.POI;
import org.garvelia.overlay.api.POIType;

import r2.q0_2;
import r2.r0_2;

/**
 * Immutable snapshot of overlay progress; every change builds a new instance, and StateStore
 * replaces the whole object rather than editing fields.
 */
public final class MissionState {
  public final Banner banner;
  public final int missionIndex;
  public final boolean active;
  public final boolean advancing;
  public final Location location;
  public final r2.a0_2 visitedSteps;
  public final boolean finished;

  public final int version;

  public MissionState(Banner banner, int missionIndex, boolean active, boolean advancing, Location location, r2.a0_2 visitedSteps, boolean finished, int version) {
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
   * Inactive state with no banner and missionIndex -1; StateStore starts from it and hands it to
   * listeners on add and remove.
   */
  public static MissionState empty() {
    return new MissionState(null, -1, false, false, null, r2.n0_2.n, false, 0);
  }

  /**
   * Same as empty() but active, which the Reset transform and failed code lookups return to.
   */
  public static MissionState initial() {
    return new MissionState(null, -1, true, false, null, r2.n0_2.n, false, 0);
  }

  // maps the visited step indices of the current mission to their steps
  public static r2.o_2 buildStepMap(MissionState currentState, MissionState nextState) {
    // When both states are on the same mission the two visited sets are combined, otherwise only
    // the current state's steps are used.
    Set effectiveVisitedSteps = currentState.visitedSteps;
    if (currentState.missionIndex == nextState.missionIndex) {
      r2.a0_2 nextVisitedSteps = nextState.visitedSteps;
      p2.g.c(effectiveVisitedSteps, "set1");
      p2.g.c(nextVisitedSteps, "set2");
      effectiveVisitedSteps = new q0_2(effectiveVisitedSteps, nextVisitedSteps);
    }

    Map.Entry[] entries = new Map.Entry[4];
    int i = 0;
    int size = 0;
    for (Integer index : (Set<Integer>) effectiveVisitedSteps) {
      int stepIndex = index;
      // Assumes currentState has a banner and a valid missionIndex, and that every visited index
      // is within that mission's steps; otherwise this throws.
      MissionStep step = currentState.banner.missions.get(currentState.missionIndex).steps.get(stepIndex);
      int newSize = size + 1;
      if (newSize > entries.length) {
        // Grows the entry array on demand, starting from four slots.
        entries = Arrays.copyOf(entries, n3.a_2.n(entries.length, newSize));
      }
      entries[size] = new r2.q_2(index, step);
      size = newSize;
    }
    if (size != 0) {
      if (size != 1) {
        p2.g.d(size, entries.length);
        if (size == 0) {
          return r2.m0_2.m;
        }
        // Duplicate keys make the compact map throw, so the entries are rebuilt in a HashMap that
        // reports the first repeated key.
        try {
          return r2.m0_2.g(size, entries);
        } catch (r2.k0_2 exception) {
          // fall back to a HashMap-backed map
          HashMap map = new HashMap<>(n3.a_2.c(size));
          while (i < size) {
            Map.Entry entry = entries[i];
            Objects.requireNonNull(entry);
            Object key = entry.getKey();
            Object value = entry.getValue();
            r2.q_2 immutableEntry;
            if (!(entry instanceof r2.q_2) || (immutableEntry = (r2.q_2) entry) instanceof r2.p_2) {
              immutableEntry = new r2.q_2(key, value);
            }
            entries[i] = immutableEntry;
            // A non-null previous value means this key was already present, and the error names
            // the key and the earlier value.
            Object previous = map.put(immutableEntry.f, immutableEntry.getValue());
            if (previous == null) {
              i++;
              continue;
            }
            Map.Entry duplicate = entries[i];
            String keyText = String.valueOf(duplicate.getKey());
            String previousText = String.valueOf(previous);
            int keyLength = keyText.length() + 1;
            int capacity = previousText.length() + keyLength;
            throw r2.o_2.a(duplicate, new StringBuilder(capacity).append(keyText).append("=").append(previousText).toString());
          }
          return new r2.f0_2(map, r2.m_2.g(entries, size));
        }
      }
      // A single entry gets a one-element map without going through the array path.
      Map.Entry entry = entries[0];
      Objects.requireNonNull(entry);
      Object key = entry.getKey();
      Object value = entry.getValue();
      return new r0_2(key, value);
    }
    return r2.m0_2.m;
  }

  /**
   * Recomputes visited steps from the current location; with no banner or an out-of-range
   * missionIndex the set is cleared, and with no location it is left unchanged.
   */
  public final MissionState updateProgress() {
    r2.a0_2 progress;
    if (banner != null) {
      if (missionIndex >= 0 && missionIndex < banner.missions.size()) {
        progress = visitedSteps;
        if (location != null) {
          Mission mission = banner.missions.get(missionIndex);
          List<MissionStep> steps = mission.steps;
          // The set is rebuilt from scratch on each pass, so a step already in progress is added
          // again rather than dropped.
          r2.z_2 reached = r2.w_2.c;
          for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
            MissionStep step = steps.get(stepIndex);
            if (!progress.contains(stepIndex)) {
              POI poi = step.poi;
              // steps without a usable POI count as reached
              if (poi != null && poi.type != POIType.unavailable) {
                // A step counts as reached within 40 in whatever unit GeoDistance.haversine
                // returns; NaN fails this test too.
                if (!(GeoDistance.haversine(location.getLatitude(), location.getLongitude(), step.poi.latitude, step.poi.longitude) <= 40.0)) {
                  // not close enough, for sequential mode stop marking steps
                  if (mission.type != MissionType.anyOrder) {
                    // In sequential missions the first unreached step stops the scan, so later
                    // steps stay unvisited even if they are nearby.
                    break;
                  }
                  continue;
                }
              }
            }
            Integer index = stepIndex;
            reached = reached.a(index);
          }
          progress = reached.d().c();
        }
      } else {
        progress = r2.n0_2.n;
      }
    } else {
      progress = r2.n0_2.n;
    }
    return new MissionState(banner, missionIndex, active, advancing, location, progress, finished, version);
  }
}
