/*
 * Sends caught exceptions to Google Analytics as non-fatal hits, described by the exception's
 * toString, through the APP_TRACKER that App creates; the context's application must be App or the
 * cast fails.
 */
package bradatec.gayde.utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import bradatec.gayde.App;

public class AnalyticsUtils {

    /**
     * Sends a non-fatal exception hit through the app's tracker.
     */
    public static void reportException(Context context, Exception e) {
        Tracker t = ((App) context.getApplicationContext()).getTracker(App.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.ExceptionBuilder().setDescription(e.toString()).setFatal(false).build());
    }
}
