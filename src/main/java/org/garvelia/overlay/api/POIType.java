/*
 * Kinds of place a mission step refers to, read from the JSON by exact constant name.
 */
package org.garvelia.overlay.api;

public enum POIType {
    portal,
    fieldTripWaypoint,
    unavailable
}
