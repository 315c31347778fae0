/*
 * Accepts text only when it parses as a JSON object with the expected format string, version 1 and
 * a settings object. Any parse failure gives false instead of throwing.
 */
package overlay;

import org.json.JSONException;
import org.json.JSONObject;

/** Recognises the layout JSON that the settings screen exports. */
public final class Layouts {
    private Layouts() {
    }

    public static boolean isLayoutText(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // optInt reads a missing or non-numeric version as 0, so such a layout is refused.
            return "garvelia-overlay-layout".equals(root.optString("format"))
                    && root.optInt("version") == 1
                    && root.optJSONObject("settings") != null;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }
}
