package app.overlay;

/**
 * A located step on the route window: where it is, its label and whether it is done or ahead.
 */
public final class RoutePoint {
    public final double latitude;
    public final double longitude;
    public final String label;
    public final boolean visited;
    public final boolean ahead;

    public RoutePoint(double latitude, double longitude, String label, boolean visited, boolean ahead) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
        this.visited = visited;
        this.ahead = ahead;
    }
}
