package app.overlay;

/**
 * A preference that layout export and import carry: its key resource and whether it is a switch.
 */
public final class LayoutSetting {
    public final int keyRes;
    public final boolean isBoolean;

    public LayoutSetting(int keyRes, boolean isBoolean) {
        this.keyRes = keyRes;
        this.isBoolean = isBoolean;
    }
}
