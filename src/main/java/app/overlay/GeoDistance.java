package app.overlay;

/**
 * Great-circle distance on a sphere of 6,371 km, the radius RouteOverlayView projects with.
 */
public abstract class GeoDistance {
    /** Distance in metres between two points given in degrees. */
    public static double haversine(double latitude1, double longitude1, double latitude2, double longitude2) {
        double deltaLatitude = Math.toRadians(latitude2 - latitude1);
        double deltaLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
                * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        return 2 * 6.371E06 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
