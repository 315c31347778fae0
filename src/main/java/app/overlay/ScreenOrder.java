package app.overlay;

import java.util.Comparator;

// Compares either points by their distance from the origin (kind 0) or byte
// arrays by length first, then by signed byte values.
public final class ScreenOrder implements Comparator<Object> {
    /**
     * 0 selects coordinate comparison; any other value selects byte array comparison.
     */
    public final int kind;

    public ScreenOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            // Ascending by squared distance from the origin
            case 0:
                // Only the first two entries are read, so extra coordinates are ignored. Squared
                // sums order the same as distances and avoid a square root.
                double[] firstCoordinate = (double[]) first;
                double[] secondCoordinate = (double[]) second;
                return Double.compare(
                        firstCoordinate[0] * firstCoordinate[0] + firstCoordinate[1] * firstCoordinate[1],
                        secondCoordinate[0] * secondCoordinate[0] + secondCoordinate[1] * secondCoordinate[1]
                );
            default:
                byte[] firstBytes = (byte[]) first;
                byte[] secondBytes = (byte[]) second;
                if (firstBytes.length != secondBytes.length) {
                    // Lengths cannot overflow when subtracted, so the sign is exact. A shorter
                    // array always sorts first, whatever its contents.
                    return firstBytes.length - secondBytes.length;
                }
                for (int index = 0; index < firstBytes.length; index++) {
                    // Bytes are signed, so 0x80 (-128) sorts before 0x7F.
                    int difference = firstBytes[index] - secondBytes[index];
                    if (difference != 0) {
                        return difference;
                    }
                }
                return 0;
        }
    }

}
