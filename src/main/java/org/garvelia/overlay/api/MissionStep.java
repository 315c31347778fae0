package org.garvelia.overlay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A mission step: where it is and what to do there. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MissionStep {
    public POI poi;
    public Objective objective;
}
