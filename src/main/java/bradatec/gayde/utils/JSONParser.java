/*
 * Sends a form-encoded POST and turns the reply body into a JSONObject, returning null on any
 * failure along the way, so callers must check for null before reading fields.
 */
package bradatec.gayde.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Posts the pairs form-encoded to url and parses the reply. Returns null when no reply can be
     * had or parsed.
     */
    public JSONObject getJSONFromUrlHttps(String url, List<NameValuePair> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                // Pairs are joined with '&': tag gayde_get_messages and ID 7 give
                // tag=gayde_get_messages&ID=7.
                if (body.length() > 0) {
                    body.append('&');
                }
                // A null value is sent as an empty one; names and values are percent-encoded, with
                // spaces as '+'.
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // For HTTP error statuses getInputStream throws, so such replies end in the catch
            // below and give null.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                reply.append(line).append('\n');
            }
            reader.close();
            connection.disconnect();
            return new JSONObject(reply.toString());
        } catch (Exception e) {
            Log.e("JSON Parser", "No reply from " + url + ": " + e);
            return null;
        }
    }
}
