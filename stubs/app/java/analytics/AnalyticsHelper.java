package analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics.GoogleAnalytics), which is
 * not served here. It hands out trackers that record hits in memory and does nothing else.
 */
public class AnalyticsHelper {

    private static AnalyticsHelper instance;

    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper();
        }
        return instance;
    }

    /** GoogleAnalytics.newTracker(int): the tracker's XML configuration is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** GoogleAnalytics.newTracker(String trackingId). */
    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        return tracker;
    }

    /** GoogleAnalytics.enableAutoActivityReports(Application): nothing to do. */
    public void init(Application application) {
    }

    /** GoogleAnalytics.reportActivityStart(Activity): nothing to do. */
    public void reportActivityStart(Activity activity) {
    }

    /** GoogleAnalytics.reportActivityStop(Activity): nothing to do. */
    public void reportActivityStop(Activity activity) {
    }
}
