package org.garvelia.overlay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The place of a step; the coordinates are null when the directory does not know them. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class POI {
    public String title;
    public POIType type;
    public Double latitude;
    public Double longitude;
}
