/*
 * State transform that switches to a given banner and mission index. It keeps only location and
 * finished from the old state, clears visited steps and flags, and recomputes progress; an index
 * of -1 leaves the visited set empty.
 */
package app.overlay;

import com.google.common.collect.ImmutableSet;

import java.util.function.Function;

import org.garvelia.overlay.api.Banner;

public final class SelectMissionTransform implements Function {
  @Override
  public Object apply(Object o) {
    MissionState state = (MissionState) o;
    return new MissionState(banner, missionIndex, false, false, state.location,
      ImmutableSet.of(), state.finished, 0).updateProgress();
  }

  public final int missionIndex;
  public final Banner banner;

  public SelectMissionTransform(Banner banner, int missionIndex) {
    this.banner = banner;
    this.missionIndex = missionIndex;
  }
}
