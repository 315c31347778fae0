package app.overlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The card's items as stored in the card_items preference: a comma list of item names.
 */
public abstract class CardItems {
    /** Every known item, in the default order. */
    public static final List<String> all = List.of("minus", "counter", "plus", "next");

    public static final String defaultValue = String.join(",", all);

    /** Splits the stored list, keeping only the non-empty names. */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> parse(String value) {
        return (ArrayList<String>) Arrays.stream(value.split(","))
                .filter(new NonEmptyFilter(0))
                .collect(Collectors.toCollection(ArrayList::new));
    }
}
