/*
 * Keeps a started, unbound service sending a periodic "set alive" request for the saved profile
 * while it runs. onCreate reads the profile id from shared preferences and starts an hourly timer
 * whose first tick fires immediately. Each tick hands the request to a new Communicate task.
 * onDestroy cancels the timer.
 */
package bradatec.gayde.communication;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AliveService extends Service{

    String profileName;
    String profileId;
    /**
     * Set by setAlive, which onCreate calls, so it is non-null by the time onDestroy cancels it.
     */
    Timer timer;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        SharedPreferences shPrefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
        profileName = shPrefs.getString("profileName", "");
        profileId = shPrefs.getString("profileId", "");
        // 1 * 3600 * 1000 = 3,600,000 ms, so the request repeats once an hour.
        setAlive(1 * 3600 * 1000);
    }

    @Override
    public void onDestroy() {
        timer.cancel();
    }

    /**
     * delay is the period in milliseconds; the first run has no delay. Each call replaces the
     * timer field with a new Timer.
     */
    public void setAlive(int delay){
        timer = new Timer();
        timer.scheduleAtFixedRate(
                new TimerTask()
                {
                    public void run()
                    {
                        try {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("tag", "gayde_set_alive"));
                            params.add(new BasicNameValuePair("ID", profileId));
                            // A new task is needed on every tick because an AsyncTask instance can
                            // be executed only once.
                            Communicate communicate = new Communicate(getApplicationContext(), true);
                            communicate.execute(params);
                        } catch (Exception e) {
                        }
                    }
                },
                0,
                delay);
    }

}
