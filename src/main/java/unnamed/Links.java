package unnamed;

import java.util.Locale;

/** Rewrites incoming links for the browser. */
public final class Links {
    private Links() {
    }

    /** The https form of a plain http link, or null when the link stays as it is. */
    public static String rewrite(String url) {
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("http://")) {
            return null;
        }
        return "https://" + url.substring("http://".length());
    }
}
