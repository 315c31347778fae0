/*
 * Immutable holder that pairs an int id with a label string.
 */
package app.overlay;

public final class IdLabelPair {
    public final int id;
    public final String label;

    public IdLabelPair(int id, String label) {
        this.id = id;
        this.label = label;
    }
}
