package org.garvelia.overlay.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** A banner of the directory: its missions keyed by position 0..n-1 in banner order. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Banner {
    public String id;
    public String title;
    public Map<Integer, Mission> missions;
    public String planId;
    public String planSite;
}
