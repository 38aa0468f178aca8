package bradatec.gayde.utils;

import android.os.Environment;

public class MyConstants {

    /**
     * The app's folder on external storage. The camera writes its photo here.
     */
    public static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Gayde/";

    /**
     * Server addresses. The system property "gayde.server" (scheme, host and port) takes the place of
     * the hosts below, so a run can point the app at another server.
     */
    public static final String API_URL = server("https://api.example") + "/api_v3/index_test.php";
    public static final String PHOTO_URL = server("https://api.example") + "/api_v3/photos/photo.php";
    public static final String PHOTO_SERVER_URL = server("http://www.photoserver.example") + "/api_v3/photos/photo.php";

    private static String server(String host) {
        return System.getProperty("gayde.server", host);
    }
}
