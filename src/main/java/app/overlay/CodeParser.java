package app.overlay;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a shared text: id 1 with the mission id for a mission link, also when that link sits
 * URL-encoded inside another one, id 2 with the banner id for a banner link, id 3 otherwise.
 */
public abstract class CodeParser {
    public static final Pattern MISSION = Pattern.compile("/mission/([^/?#&\\s]+)");
    public static final Pattern BANNER = Pattern.compile("/banner/([^/?#&\\s]+)");

    public static IdLabelPair parse(String text) {
        String decoded;
        try {
            decoded = URLDecoder.decode(text.trim(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a '%' that starts no escape: the text is read as it stands
            decoded = text.trim();
        }
        Matcher mission = MISSION.matcher(decoded);
        if (mission.find()) {
            return new IdLabelPair(1, mission.group(1));
        }
        Matcher banner = BANNER.matcher(decoded);
        if (banner.find()) {
            return new IdLabelPair(2, banner.group(1));
        }
        return new IdLabelPair(3, text);
    }
}
