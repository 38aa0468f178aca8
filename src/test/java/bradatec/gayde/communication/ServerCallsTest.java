package bradatec.gayde.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bradatec.gayde.ServerTest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest extends ServerTest {

    @Test
    public void theStartedAliveServiceTellsTheServerAtOnce() throws Exception {
        Robolectric.buildService(AliveService.class).create();
        waitFor(() -> requests("gayde_set_alive").size() == 1);
        assertEquals("42", requests("gayde_set_alive").get(0).get("ID"));
    }

    private static List<NameValuePair> friendRequest() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "gayde_set_friendrequest"));
        params.add(new BasicNameValuePair("ID1", "42"));
        params.add(new BasicNameValuePair("ID2", "7"));
        return params;
    }

    @Test
    public void communicateAddsTheLoginOnlyWhenAskedAndGivesAnEmptyObjectWithoutNetwork() throws Exception {
        JSONObject reply = new Communicate(app, true).execute(friendRequest()).get();
        assertEquals("1", reply.getString("success"));
        assertEquals("me@example.com", requests("gayde_set_friendrequest").get(0).get("EMAIL"));
        assertEquals("secret", requests("gayde_set_friendrequest").get(0).get("PASSWORD"));

        reply = new Communicate(app, false).execute(friendRequest()).get();
        assertEquals("1", reply.getString("success"));
        assertNull(requests("gayde_set_friendrequest").get(1).get("EMAIL"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        reply = new Communicate(app, true).execute(friendRequest()).get();
        assertEquals(0, reply.length());
        assertEquals(2, requests("gayde_set_friendrequest").size());

        shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        reply = new Communicate(app, true).execute(friendRequest()).get();
        assertEquals(0, reply.length());
    }
}
