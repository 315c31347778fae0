package app.overlay;

import com.fasterxml.jackson.databind.deser.std.StdKeyDeserializers;
import com.fasterxml.jackson.databind.introspect.AnnotatedAndMetadata;

import java.util.function.Predicate;

/**
 * Kind 0 keeps only non-empty strings; any other kind hands the test to StdKeyDeserializers.a.
 */
public final class NonEmptyFilter implements Predicate {
    public final int kind;

    public NonEmptyFilter(int kind) {
        this.kind = kind;
    }

        @Override
        public final boolean test(Object obj) {
            switch (kind) {
                case 0:
                    // A null string throws here rather than being filtered out.
                    final String str = (String)obj;
                    return !str.isEmpty();
                default:
                    return StdKeyDeserializers.a((AnnotatedAndMetadata)obj);
            }
        }
}
