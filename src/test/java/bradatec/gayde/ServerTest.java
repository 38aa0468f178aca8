/*
 * Base for tests that run the app against a local ApiServer. Before each test it starts the server
 * on the port of MyConstants.API_URL with a fresh temporary photos folder and stores a signed-in
 * profile 42 in myPrefs; after each test it stops the server. Tests post as another user with
 * post, read what the server received with requests, and wait for background work with waitFor.
 */
package bradatec.gayde;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import apistub.ApiServer;
import bradatec.gayde.utils.JSONParser;
import bradatec.gayde.utils.MyConstants;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the API stand-in where the app's setting points and signs in user 42. */
public abstract class ServerTest {

    protected ApiServer server;
    protected File photos;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photos = Files.createTempDirectory("photos").toFile();
        // Taking the port from API_URL is what makes the app's own requests reach this server.
        server = new ApiServer(URI.create(MyConstants.API_URL).getPort(), photos);
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("profileId", "42").putString("profileEmail", "me@example.com")
                .putString("profilePassword", "secret").putBoolean("savePassword", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Posts the name and value pairs to the stand-in, as another user's app would. */
    protected JSONObject post(String... fields) {
        List<NameValuePair> params = new ArrayList<>();
        // Fields go as name, value, name, value; an odd count makes fields[i + 1] throw.
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        return new JSONParser().getJSONFromUrlHttps(MyConstants.API_URL, params);
    }

    /** The requests the stand-in got with this tag. */
    protected List<Map<String, String>> requests(String tag) {
        List<Map<String, String>> found = new ArrayList<>();
        // Read under the server's monitor, the same one tests hold around steps whose replies must
        // wait.
        synchronized (server) {
            for (Map<String, String> request : server.requests) {
                if (tag.equals(request.get("tag"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of about 20 ms give the ten seconds; each round drains the main looper so
        // results posted from background work run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Checked once more after a last idle, so a condition met in the final round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }
}
