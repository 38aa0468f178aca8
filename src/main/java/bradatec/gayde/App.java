/*
 * Application subclass that holds the app's Google Analytics trackers: getTracker builds one per
 * TrackerName on first request from the ga_trackingId string, then hands back that same tracker.
 */
package bradatec.gayde;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class App extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Read and written only inside the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * One tracker is kept per name, made on first use.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }
}
