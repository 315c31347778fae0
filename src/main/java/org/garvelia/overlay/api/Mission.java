package org.garvelia.overlay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One mission of a banner with its steps in order. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Mission {
    public String id;
    public MissionType type;
    public List<MissionStep> steps;
}
