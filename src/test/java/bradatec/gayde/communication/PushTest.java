package bradatec.gayde.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import bradatec.gayde.ServerTest;
import bradatec.gayde.activities.DetailProfileActivity;
import bradatec.gayde.activities.EventsActivity;
import bradatec.gayde.activities.InboxActivity;
import bradatec.gayde.activities.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest extends ServerTest {

    private static final String VIEWER = "{\"UNIQUE_ID\":\"5\",\"NAME\":\"Ana+Lu\",\"DESCRIPTION\":\"\",\"AGE\":\"30\",\"ORIENTATION\":\"\","
            + "\"RELATIONSHIP\":\"\",\"VISUALIZATIONS\":\"3\",\"GENDER\":\"\"}";

    /** Delivers a GCM push as Android would: to the receiver, which starts the service. */
    private void push(String type, String message) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("bradatec.gayde")
                .setPackage("bradatec.gayde").putExtra("message", "{\"type\":\"" + type + "\",\"message\":" + message + "}");
        app.sendBroadcast(gcm);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(GcmMessageService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmMessageService.class, started).create().get().onHandleIntent(started);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent target(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private void setPreference(String name, Object value) {
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            prefs.putBoolean(name, (Boolean) value);
        } else {
            prefs.putString(name, (String) value);
        }
        prefs.commit();
    }

    @Test
    public void aProfileViewShowsTheViewersRoundPhotoAndNameAndOpensTheProfile() throws Exception {
        Bitmap photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF00AA00);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "5.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        push("profile_view", VIEWER);
        Notification notification = shadowOf(notifications()).getNotification(3);
        assertEquals("Ana Lu viewed your profile", notification.extras.getString(Notification.EXTRA_TITLE));
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(icon.getHeight(), icon.getWidth());
        assertEquals(0, icon.getPixel(0, 0) >>> 24);
        int centre = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        assertEquals(0xFF, centre >>> 24);
        assertTrue(Color.green(centre) > 0x80 && Color.red(centre) < 0x40);
        Intent profile = target(notification);
        assertEquals(DetailProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("5", profile.getStringExtra("detailId"));

        setPreference("savePassword", false);
        push("profile_view", VIEWER);
        assertEquals(WelcomeActivity.class.getName(), target(shadowOf(notifications()).getNotification(3)).getComponent().getClassName());
    }

    @Test
    public void anAliveCheckTellsTheServerWhoIsAlive() throws Exception {
        push("alive_check", "{}");
        waitFor(() -> requests("gayde_set_alive").size() == 1);
        assertEquals("42", requests("gayde_set_alive").get(0).get("ID"));
    }

    @Test
    public void anInvitationShowsANotificationThatOpensTheEvents() {
        push("arrived_invitation", "{}");
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("You have a new event invitation", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(EventsActivity.class.getName(), target(notification).getComponent().getClassName());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anArrivedMessageIsNotifiedStoredAndBroadcast() {
        SQLiteDatabase msgDB = app.openOrCreateDatabase("messages", Context.MODE_PRIVATE, null);
        msgDB.execSQL("CREATE TABLE IF NOT EXISTS messages (ID TEXT, DIRECTION TEXT, MESSAGE TEXT, READ TEXT, DATETIME TEXT);");
        post("tag", "gayde_set_messages", "SENDER", "7", "RECEIVER", "42", "MESSAGE", "hello", "TIMESTAMP", "2026-01-01 10:00:00");

        push("arrived_message", "{}");
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("You have a new message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(InboxActivity.class.getName(), target(notification).getComponent().getClassName());
        Cursor row = msgDB.rawQuery("SELECT DIRECTION, MESSAGE, READ FROM messages WHERE ID='7';", null);
        assertTrue(row.moveToFirst());
        assertEquals("INBOUND hello NO", row.getString(0) + " " + row.getString(1) + " " + row.getString(2));
        List<Intent> broadcasts = shadowOf((android.app.Application) app).getBroadcastIntents();
        assertEquals("GCMBROADCAST", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void nothingHappensWhileSignedOutOrWhenTheKindsPreferenceIsOff() {
        setPreference("notificationProfileView", false);
        setPreference("notificationEvent", false);
        setPreference("notificationMessage", false);
        push("profile_view", VIEWER);
        push("arrived_invitation", "{}");
        push("arrived_message", "{}");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        setPreference("notificationMessage", true);
        setPreference("profileId", "");
        push("arrived_message", "{}");
        assertNull(shadowOf(notifications()).getNotification(0));
        assertTrue(requests("gayde_get_messages").isEmpty());
    }
}
