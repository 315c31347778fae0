/*
 * Pushes each location fix into StateStore through a kind-0 BannerMapper, which replaces only the
 * location and recomputes progress.
 */
package app.overlay;

import android.location.Location;
import android.location.LocationListener;

public final class LocationUpdateListener implements LocationListener {
        @Override
        public final void onLocationChanged(Location location) {
            StateStore.updateState(new BannerMapper(location, 0));
        }
}
