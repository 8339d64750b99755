package analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v4
 * (com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder), which is not served here. It
 * builds the screen view hit that Tracker.send records.
 */
public class ScreenViewBuilder {

    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
