package app.overlay;

import android.location.Location;

import com.google.common.collect.ImmutableSet;

import java.util.function.Function;

import org.garvelia.overlay.api.Banner;

/**
 * Kind 0 sets a new location on an MissionState; any other kind starts over with a new banner.
 */
public final class BannerMapper
    implements Function
{
    public final Object value;
    public final int kind;

    public BannerMapper(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

        @Override
        public final Object apply(Object obj) {
            switch (kind) {
                case 0: {
                    // Same state with a new location
                    Location location = (Location) this.value;
                    MissionState state = (MissionState) obj;
                    return new MissionState(state.banner, state.missionIndex, state.active, state.advancing, location, state.visitedSteps, state.finished, state.version).updateProgress();
                }
                default: {
                    // Fresh state for another banner, keeping location and tracking
                    Banner banner = (Banner) this.value;
                    MissionState state = (MissionState) obj;
                    // Mission index -1 with step 0 means no mission has been chosen; the steps are
                    // reset to that shared empty value.
                    return new MissionState(banner, -1, false, false, state.location, ImmutableSet.of(), state.finished, 0).updateProgress();
                }
            }
        }
}
