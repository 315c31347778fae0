/*
 * Predicate that passes any string with at least one character; a null argument throws
 * NullPointerException at isEmpty.
 */
package app.overlay;

import java.util.function.Predicate;

/**
 * Kind 0 keeps only non-empty strings.
 */
public final class NonEmptyFilter implements Predicate {
    public final int kind;

    public NonEmptyFilter(int kind) {
        this.kind = kind;
    }

        @Override
        public final boolean test(Object obj) {
            final String str = (String)obj;
            return !str.isEmpty();
        }
}
