/*
 * Sends a list of name-value pairs to the API URL on a background thread and returns the parsed
 * JSON reply. With login on, it appends the stored email and password and contacts the server only
 * when a network is available. Otherwise it returns an empty JSONObject, so callers always get an
 * object in that mode.
 */
package bradatec.gayde.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import bradatec.gayde.activities.GaydeActivity;
import bradatec.gayde.utils.JSONParser;
import bradatec.gayde.utils.MyConstants;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Communicate extends AsyncTask<List<NameValuePair>, String, JSONObject> {

    /**
     * Set per instance by the constructor; true adds credentials and the network check.
     */
    boolean login = true;
    Context mcontext;

    public Communicate(Context context, boolean requestNeedsLogin) {
        login = requestNeedsLogin;
        mcontext = context;
    }

    protected JSONObject doInBackground(List<NameValuePair>... params) {

        String email;
        String password;
        JSONObject json;

        if(this.login) {

            // Without network or without a reply an empty object is returned
            json = new JSONObject();

            try {

                Context context = mcontext.getApplicationContext();
                SharedPreferences shPrefs = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                email = shPrefs.getString("profileEmail", "");
                password = shPrefs.getString("profilePassword", "");

                // Only params[0] is used, and the pairs are added to the caller's own list.
                params[0].add(new BasicNameValuePair("EMAIL", email));
                params[0].add(new BasicNameValuePair("PASSWORD", password));

                Boolean checkNetwork = GaydeActivity.isNetworkAvail(mcontext);

                if(checkNetwork) {
                    JSONParser jsonParser = new JSONParser();
                    JSONObject reply = jsonParser.getJSONFromUrlHttps(MyConstants.API_URL, params[0]);
                    // A null reply leaves json as the empty object.
                    if (reply != null) {
                        json = reply;
                        String result = json.getString("success");
                        if (result.equals("1")) {

                        }
                    }
                    Log.d("JSON", json.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else {
            JSONParser jsonParser = new JSONParser();

            // No credentials and no network check; the result is whatever the parser returns.
            json = jsonParser.getJSONFromUrlHttps(MyConstants.API_URL, params[0]);

        }

        return json;
    }

}
