/*
 * Lists the preferences a layout export and import carry, each with its key resource and whether
 * it is stored as a boolean. ResetClickListener walks this list on import, so a setting added here
 * is imported, and a key flagged true is read with getBoolean while every other key is read as a
 * string.
 */
package app.overlay;

import java.util.List;

import org.garvelia.overlay.R;

/**
 * The card and route settings that make up an exported layout.
 */
public abstract class LayoutSettings {
    /**
     * Only route_compass_always and route_show_whole_banner are booleans; sizes, colours, interval
     * and step are carried as strings.
     */
    public static final List<LayoutSetting> all = List.of(
            new LayoutSetting(R.string.card_layout, false),
            new LayoutSetting(R.string.card_size, false),
            new LayoutSetting(R.string.card_items, false),
            new LayoutSetting(R.string.route_color_open, false),
            new LayoutSetting(R.string.route_color_other, false),
            new LayoutSetting(R.string.route_color_done, false),
            new LayoutSetting(R.string.route_color_me, false),
            new LayoutSetting(R.string.route_orientation, false),
            new LayoutSetting(R.string.route_compass_always, true),
            new LayoutSetting(R.string.route_compass_needle, false),
            new LayoutSetting(R.string.route_compass_interval, false),
            new LayoutSetting(R.string.route_compass_step, false),
            new LayoutSetting(R.string.route_show_whole_banner, true));
}
