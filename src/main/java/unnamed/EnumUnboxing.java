package unnamed;

/** Reads a link action as the ordinal FieldTripLinkActivity switches on. */
public final class EnumUnboxing {
    private EnumUnboxing() {
    }

    public static int ordinal(int action) {
        return action;
    }
}
