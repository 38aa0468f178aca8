/*
 * Handles push-message intents passed on by GcmBroadcastReceiver, one at a time on the
 * IntentService worker thread. For each intent it opens two local SQLite databases and reads the
 * profile id and notification switches from shared preferences. It then parses the "message" extra
 * as JSON and branches on its "type": profile views and event invitations raise notifications, an
 * alive check sends a "set alive" request, and a new message raises a notification. A new message
 * also fetches messages from the server, stores them locally and broadcasts "GCMBROADCAST".
 * Nothing is processed when no profile id is saved, but the finally block always closes the
 * databases and completes the wakeful intent.
 */
package bradatec.gayde.communication;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import bradatec.gayde.R;
import bradatec.gayde.activities.ChatActivity;
import bradatec.gayde.activities.DetailProfileActivity;
import bradatec.gayde.activities.EventsActivity;
import bradatec.gayde.activities.InboxActivity;
import bradatec.gayde.activities.NearbyActivity;
import bradatec.gayde.activities.WelcomeActivity;
import bradatec.gayde.utils.ImageUtils;
import bradatec.gayde.utils.MyConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageService extends IntentService {

    String profileName;
    String profilePassword;
    String profileEmail;
    String profileId;
    /**
     * Chooses whether tapping a notification opens an in-app screen or the welcome screen.
     */
    Boolean savePassword;

    /**
     * Both handles are opened by openDatabase at the start of each intent and closed in the
     * finally block; only msgDB is written.
     */
    SQLiteDatabase msgDB;
    SQLiteDatabase db;

    /**
     * Raw JSON text of the "message" extra; it must be an object with a string "type".
     */
    String mes;

    /**
     * Each switch defaults to true when unset and gates one notification type.
     */
    Boolean notificationEvent;
    Boolean notificationFriend;
    Boolean notificationProfileView;
    Boolean notificationMessage;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public GcmMessageService() {
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // Opened before the try block, so each intent reopens them and the finally clause closes
        // them again.
        openDatabase();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        gcm.getMessageType(intent);

        try {
            SharedPreferences shPrefs = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
            profileId = shPrefs.getString("profileId", "");
            savePassword = shPrefs.getBoolean("savePassword", false);
            // An empty id means no saved profile, so the intent is dropped and only the cleanup
            // runs.
            if (!profileId.equals("")) {

            mes = extras.getString("message");

            notificationEvent = shPrefs.getBoolean("notificationEvent", true);
            notificationFriend = shPrefs.getBoolean("notificationFriend", true);
            notificationProfileView = shPrefs.getBoolean("notificationProfileView", true);
            notificationMessage = shPrefs.getBoolean("notificationMessage", true);


            // Invalid JSON or a missing "type" throws to the outer catch, which skips the whole
            // message.
            JSONObject mObject = new JSONObject(mes);

            String type = mObject.getString("type");
            JSONObject message = null;
            // The nested "message" object is optional because the alive and notification-only
            // branches never read it; when absent it stays null.
            try {
                message = mObject.getJSONObject("message");
            } catch (Exception e) {
                e.printStackTrace();
            }


            // A notification type whose switch is off matches no branch, so nothing happens for
            // it.
            if(type.equals("profile_view") && notificationProfileView){
                String imageId = message.getString("UNIQUE_ID");
                // The id is URL-encoded before being put into the query, e.g. "a b" becomes "a+b".
                // getBitmapFromURL returns null if the download fails.
                Bitmap photo = getBitmapFromURL(MyConstants.PHOTO_URL + "?id=" + URLEncoder.encode(imageId, "UTF-8") + "&category=users&density=0");
                Bitmap icon = ImageUtils.getCircularBitmap(photo);

                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle(URLDecoder.decode(message.getString("NAME"), "UTF-8") + " " + getResources().getString(R.string.chatting_notification_profile))
                                .setContentText(getResources().getString(R.string.chatting_notification))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setLargeIcon(icon)
                                .setAutoCancel(true)
                                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound));

                // With a saved password the tap opens the profile detail; otherwise it opens the
                // welcome screen.
                if(savePassword) {
                    Intent resultIntent = new Intent(this, DetailProfileActivity.class);
                    resultIntent.putExtra("detailId", message.getString("UNIQUE_ID"));

                    // Distance is fixed at "0" because the push carries no location.
                    resultIntent.putExtra("detailDistance", "0");
                    resultIntent.putExtra("detailDescription", message.getString("DESCRIPTION"));
                    resultIntent.putExtra("detailAge", message.getString("AGE"));
                    resultIntent.putExtra("detailOrientation", message.getString("ORIENTATION"));
                    resultIntent.putExtra("detailRelationship", message.getString("RELATIONSHIP"));
                    resultIntent.putExtra("detailVisualizations", message.getString("VISUALIZATIONS"));
                    resultIntent.putExtra("detailGender", message.getString("GENDER"));
                    resultIntent.putExtra("detailName", message.getString("NAME"));

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    // Puts the parent chain declared for NearbyActivity in the manifest beneath
                    // the detail screen, so Back leads into the app.
                    stackBuilder.addParentStack(NearbyActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    // Notification ids are 0 for messages, 1 for events and 3 for profile views; a
                    // new one replaces the shown one with the same id.
                    NM.notify(3,mBuilder.build());
                } else {
                    Intent resultIntent = new Intent(this, WelcomeActivity.class);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NM.notify(3,mBuilder.build());
                }
            }

            else if(type.equals("alive_check")){
                // Sends the same request as AliveService's timer without waiting for the reply.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
                profileName = sharedPreferences.getString("profileName", "");
                profileId = sharedPreferences.getString("profileId", "");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("tag", "gayde_set_alive"));
                params.add(new BasicNameValuePair("ID", profileId));
                Communicate communicate = new Communicate(getApplicationContext(), true);
                communicate.execute(params);

            }

            else if(type.equals("arrived_invitation") && notificationEvent) {
                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle("Gayde")
                                .setAutoCancel(true)
                                .setContentText(getResources().getString(R.string.arriving_events))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound));

                Intent resultIntent = new Intent(this, EventsActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Uses the parent chain declared for EventsActivity as the back stack.
                stackBuilder.addParentStack(EventsActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);
                NM.notify(1, mBuilder.build());
            }

            else if(type.equals("arrived_message") && notificationMessage) {
                NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this)
                                .setLights(getResources().getColor(R.color.apptheme_primary_dark), 1000, 300)
                                .setSmallIcon(R.drawable.notification_icon_white)
                                .setContentTitle("Gayde")
                                .setAutoCancel(true)
                                .setContentText(getResources().getString(R.string.arriving_message))
                                .setColor(getResources().getColor(R.color.apptheme_primary))
                                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound));

                // Same choice as for profile views: inbox when the password is saved, welcome
                // screen otherwise.
                if(savePassword) {
                    Intent resultIntent = new Intent(this, InboxActivity.class);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(ChatActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NM.notify(0, mBuilder.build());
                } else {
                    Intent resultIntent = new Intent(this, WelcomeActivity.class);

                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NM.notify(0, mBuilder.build());
                }

                // Re-reads the id so the fetch below uses the stored value.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("myPrefs", MODE_PRIVATE);
                profileName = sharedPreferences.getString("profileName", "");
                profileId = sharedPreferences.getString("profileId", "");

                try {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("tag", "gayde_get_messages"));
                    params.add(new BasicNameValuePair("ID", profileId));
                    Communicate communicate = new Communicate(getApplicationContext(), true);
                    communicate.execute(params);
                    // get() blocks until the task finishes; this is allowed because onHandleIntent
                    // runs off the main thread.
                    JSONObject json = communicate.get();
                    // With no network Communicate returns an empty object, so this throws
                    // JSONException, which is caught, and nothing is stored.
                    JSONArray jsonAr = json.getJSONArray("messages");

                        for (int i = 0; i < jsonAr.length(); i++) {
                            // Each entry must carry ID_RECEIVER, ID_SENDER, MESSAGE and TIMESTAMP;
                            // the row is keyed by the sender id.
                            writeMessageReceived(jsonAr.getJSONObject(i).getString("ID_RECEIVER"),jsonAr.getJSONObject(i).getString("ID_SENDER"),jsonAr.getJSONObject(i).getString("MESSAGE"),jsonAr.getJSONObject(i).getString("TIMESTAMP"));
                        }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }



                // Sent even when the fetch failed, so listeners can refresh from whatever is
                // stored.
                Intent intentBroadcast = new Intent("GCMBROADCAST");
                sendBroadcast(intentBroadcast);

            }

            }
        } catch (Exception e) {
            // Any failure in the branches ends here after logging; the finally block still runs.
            e.printStackTrace();
        } finally {
            msgDB.close();
            db.close();
            // Releases the wake lock the broadcast receiver took for this intent; it must run once
            // per intent.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }

    }


    /**
     * Opens or creates the "messages" and "database" files in app-private storage. The insert
     * assumes the messages table already exists there.
     */
    public void openDatabase() throws SQLException
    {
        msgDB = openOrCreateDatabase("messages", MODE_PRIVATE, null);
        db = openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
    }

    /**
     * Each call inserts one row in its own transaction, marked INBOUND and unread. The values are
     * bound arguments, so quotes in the text do not change the statement.
     */
    public void writeMessageReceived(String ID, String senderID, String MESSAGE, String DATETIME){
        msgDB.beginTransaction();

        msgDB.execSQL("INSERT INTO messages (ID,DIRECTION,MESSAGE,READ,DATETIME) VALUES(?,'INBOUND',?,'NO',?);", new Object[]{senderID, MESSAGE, DATETIME});

        msgDB.setTransactionSuccessful();
        msgDB.endTransaction();

    }

    /**
     * Downloads and decodes an image. It returns null on IOException, and BitmapFactory also
     * returns null when the data is not a decodable image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
