/*
 * Shared base for the app's screens. onCreate does the common setup in a fixed order: it reads the
 * signed-in profileId from myPrefs, opens or creates the messages and users databases, sets the
 * shared layout and looks up its toolbar views and button, reads a last known position, makes the
 * app folder and starts AliveService. Subclasses then use these fields and helpers. A sent chat
 * message is stored through writeMessageSent, then given the server's time or marked FAILED, found
 * by contact, text and its first time.
 */
package bradatec.gayde.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import bradatec.gayde.R;
import bradatec.gayde.communication.AliveService;
import bradatec.gayde.utils.AnalyticsUtils;
import bradatec.gayde.utils.MyConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Base of the app's screens: the signed-in profile, the local databases, the toolbar and the
 * helpers the screens share.
 */
public class GaydeActivity extends AppCompatActivity {

    /**
     * Images are scaled down by powers of two until a side would fall below this size.
     */
    private static final int UPLOAD_SIZE = 800;

    /**
     * Set to this activity in onCreate; the registration thread in getRegId uses it.
     */
    Context context;
    /**
     * Messages database: one row per message, keyed by contact ID, with DIRECTION INBOUND,
     * OUTBOUND or FAILED and READ YES or NO.
     */
    SQLiteDatabase msgDB;
    SQLiteDatabase db;
    /**
     * Empty string when no profile has been stored yet.
     */
    String profileId;
    /**
     * Written by the worker thread in getRegId; null until a registration returns, and a failed
     * registration leaves it as it was.
     */
    String regId;
    /**
     * Stay 0 until readLocation finds a provider with a known position.
     */
    double latitude;
    double longitude;
    View toolbarMenu;
    View toolbarBack;
    FloatingActionButton floatingActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        SharedPreferences shPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        profileId = shPrefs.getString("profileId", "");

        msgDB = openOrCreateDatabase("messages", MODE_PRIVATE, null);
        // IF NOT EXISTS keeps existing rows each time a screen is created, so whichever screen
        // opens first creates the tables.
        msgDB.execSQL("CREATE TABLE IF NOT EXISTS messages (ID TEXT, DIRECTION TEXT, MESSAGE TEXT, READ TEXT, DATETIME TEXT);");
        db = openOrCreateDatabase("database", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS users (UNIQUE_ID TEXT, NAME TEXT, FRIEND TEXT);");

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_gayde);
        toolbarMenu = findViewById(R.id.toolbar_menu);
        toolbarBack = findViewById(R.id.toolbar_back);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);

        readLocation();
        // mkdirs returns false without error when the folder already exists, so every screen
        // creation may call it.
        new File(MyConstants.PATH).mkdirs();
        // Runs in every screen's onCreate; a service already running only gets another
        // onStartCommand.
        startService(new Intent(this, AliveService.class));
    }

    public void initToolbar(AppBarLayout appBarLayout, String title) {
        ((TextView) appBarLayout.findViewById(R.id.toolbar_title)).setText(title);
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvail(this);
    }

    public static boolean isNetworkAvail(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that exists but is still connecting
        // also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused there is no window token to close the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean checkLollipop() {
        // True from API 21 upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Registers with GCM on a worker thread, since registering waits for Google's reply, and
     * refreshes latitude and longitude at once for the caller.
     */
    public void getRegId(final String senderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    regId = GoogleCloudMessaging.getInstance(context).register(senderId);
                } catch (IOException e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(context, e);
                }
            }
        }).start();
        // Runs on the calling thread right after the thread starts, without waiting for
        // registration.
        readLocation();
    }

    /**
     * Takes the position from the first enabled provider that knows one. Without the location
     * permission the last position is kept.
     */
    private void readLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers; the first with a non-null fix wins
            // and later ones are not read.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image scaled down by a power of two, for upload.
     */
    public Bitmap decodeFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size into bounds; no pixels are decoded.
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int scale = 1;
        // Doubles while halving once more keeps both sides at least UPLOAD_SIZE. For 3000 by 2000:
        // at scale 1, 1500 and 1000 both pass, so scale becomes 2; at 2, 750 fails, so it decodes
        // at 1500 by 1000. An image with a side under 1600 stays at scale 1.
        while (bounds.outWidth / scale / 2 >= UPLOAD_SIZE && bounds.outHeight / scale / 2 >= UPLOAD_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        // Returns null if the file can't be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG keeps no alpha, so transparent areas are lost in the upload.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Stores a message to contact id as an OUTBOUND row, already read.
     */
    public void writeMessageSent(String id, String message, String date) {
        // The date given here is the firstDate that updateMessageSent or updateMessageSentError
        // later needs to find this row.
        msgDB.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME) VALUES(?,'OUTBOUND',?,'YES',?);", new Object[]{id, message, date});
    }

    /**
     * Gives the row stored at firstDate the server's date.
     */
    public void updateMessageSent(String id, String message, String serverDate, String firstDate) {
        // Every OUTBOUND row matching contact, text and first date is updated, so two identical
        // messages stored at the same time both change; FAILED rows don't match.
        msgDB.execSQL("UPDATE messages SET DATETIME=? WHERE ID=? AND MESSAGE=? AND DATETIME=? AND DIRECTION='OUTBOUND';", new Object[]{serverDate, id, message, firstDate});
    }

    /**
     * Marks the row stored at firstDate as not sent: its DIRECTION becomes FAILED.
     */
    public void updateMessageSentError(String id, String message, String firstDate) {
        // Once DATETIME holds the server date this no longer matches, and a FAILED row has left
        // OUTBOUND, so neither update touches it again.
        msgDB.execSQL("UPDATE messages SET DIRECTION='FAILED' WHERE ID=? AND MESSAGE=? AND DATETIME=? AND DIRECTION='OUTBOUND';", new Object[]{id, message, firstDate});
    }
}
