/*
 * Checks ChatActivity end to end under Robolectric: each test opens the screen for a contact
 * through open, which keeps the controller for later lifecycle steps, then acts through clicks and
 * dialogs. Results are read three ways: row counts from the activity's messages database, texts
 * from the list's holders, and the requests the local ApiServer got, by tag. Server-backed work
 * finishes off the main thread, so tests poll with waitFor; some hold the server's monitor around
 * a step so its reply waits and the locally stored state can be seen first.
 */
package bradatec.gayde.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import bradatec.gayde.App;
import bradatec.gayde.R;
import bradatec.gayde.ServerTest;
import bradatec.gayde.communication.AliveService;
import bradatec.gayde.utils.MyConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Pictures are real under native graphics; the panels' reveal animations end only under legacy graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest extends ServerTest {

    /**
     * Kept so tests can drive pause, resume and destroy on the open chat.
     */
    ActivityController<ChatActivity> controller;
    ChatActivity chat;

    /**
     * Each call replaces controller and chat, so later helpers act on the newest screen.
     */
    private ChatActivity open(String contactId) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("CHAT ID", contactId).putExtra("name", "Maria+Aparecida+Silva");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        return chat;
    }

    private void click(int id) {
        chat.findViewById(id).performClick();
    }

    /** Lets the panels' animations run to their end. */
    private static void settle() {
        // Advances the main looper's clock by one second so the animations' delayed frames and end
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private int rows(String where, String... args) {
        // The where text goes into the SQL as it is; args fill its ? marks.
        Cursor c = chat.msgDB.rawQuery("SELECT COUNT(*) FROM messages WHERE " + where, args);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    private RecyclerView list() {
        return (RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview);
    }

    private String shown(int position) {
        // The position must be laid out; otherwise the holder is null and this throws.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.item_chat_text)).getText().toString();
    }

    private int shownCount() {
        // Zero until the activity has set an adapter.
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /** The time the stand-in gave the message that user 42 sent to this contact. */
    private String serverTime(String contactId) throws Exception {
        // Takes the first message the server returns for this contact, the only one in the tests
        // that call this.
        return post("tag", "gayde_get_messages", "ID", contactId).getJSONArray("messages").getJSONObject(0).getString("TIMESTAMP");
    }

    @Test
    public void openingTheChatShowsTheContactsStoredAndWaitingMessagesInTimeOrder() throws Exception {
        // Seeds both databases before open with the schema GaydeActivity creates, so its IF NOT
        // EXISTS keeps these rows.
        android.database.sqlite.SQLiteDatabase users = app.openOrCreateDatabase("database", Context.MODE_PRIVATE, null);
        users.execSQL("CREATE TABLE IF NOT EXISTS users (UNIQUE_ID TEXT, NAME TEXT, FRIEND TEXT);");
        users.execSQL("INSERT INTO users VALUES ('7', 'Maria', '1');");
        android.database.sqlite.SQLiteDatabase messages = app.openOrCreateDatabase("messages", Context.MODE_PRIVATE, null);
        messages.execSQL("CREATE TABLE IF NOT EXISTS messages (ID TEXT, DIRECTION TEXT, MESSAGE TEXT, READ TEXT, DATETIME TEXT);");
        // Inserted out of time order, so the list's order is shown to come from the dates, not
        // from insertion.
        messages.execSQL("INSERT INTO messages VALUES ('7', 'INBOUND', 'second', 'NO', '2026-01-02 10:00:00');");
        messages.execSQL("INSERT INTO messages VALUES ('7', 'OUTBOUND', 'first', 'YES', '2026-01-01 10:00:00');");
        // A row for another contact, which must neither show nor be marked read.
        messages.execSQL("INSERT INTO messages VALUES ('9', 'INBOUND', 'other+chat', 'NO', '2026-01-01 10:00:00');");
        // A message from contact 7 to user 42 waiting on the server, form-encoded as the app
        // stores text.
        post("tag", "gayde_set_messages", "SENDER", "7", "RECEIVER", "42", "MESSAGE", "Ol%C3%A1+Maria", "TIMESTAMP", "2026-01-03 10:00:00");

        // While this block holds the monitor the server's reply can't arrive, so the two rows
        // counted are the stored ones.
        synchronized (server) { // the stand-in's replies wait until the stored rows are shown
            open("7");
            waitFor(() -> shownCount() == 2);
        }
        // The title is the name extra decoded and cut to 12 characters followed by '...'.
        assertEquals("Maria Aparec...", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        // Once the monitor is released the waiting message is added as the third row.
        waitFor(() -> shownCount() == 3);
        assertEquals("first", shown(0));
        assertEquals("second", shown(1));
        assertEquals("Olá Maria", shown(2));
        // Opening marks only this contact's rows read.
        assertEquals(0, rows("ID='7' AND READ='NO'"));
        assertEquals(1, rows("ID='9' AND READ='NO'"));
        // nameTitle comes from the users row, unlike the toolbar title, which comes from the
        // extra.
        assertEquals("Maria", chat.nameTitle);
        // The thumbnail id is the contact's id.
        assertEquals("7", chat.photoThumbnail);
        // Started by GaydeActivity.onCreate.
        assertEquals(AliveService.class.getName(), shadowOf(chat.getApplication()).getNextStartedService().getComponent().getClassName());

        click(R.id.toolbar_back);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void typedTextIsShownAtOnceSentAndGivenTheServersTime() throws Exception {
        open("7");
        EditText input = (EditText) chat.findViewById(R.id.chat_messagetosend);
        input.setText("hi there!");
        // With text typed, the send button shows and the image button hides.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_send).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.chat_image_send).getVisibility());

        click(R.id.chat_send);
        waitFor(() -> rows("ID='7' AND DIRECTION='OUTBOUND'") == 1 && shownCount() == 1);
        waitFor(() -> requests("gayde_set_messages").size() == 1);
        Map<String, String> sent = requests("gayde_set_messages").get(0);
        assertEquals("42", sent.get("SENDER"));
        // The text is form-encoded before sending: the space becomes '+' and '!' becomes %21.
        assertEquals("hi+there%21", sent.get("MESSAGE"));
        assertEquals("me@example.com", sent.get("EMAIL"));
        String time = serverTime("7");
        // The row's first local time is replaced with the server's time for the message.
        waitFor(() -> rows("MESSAGE='hi+there%21' AND DATETIME=?", time) == 1);
        assertEquals("hi there!", shown(0));
        // After a send the input is cleared and the image button shows again.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_image_send).getVisibility());
    }

    @Test
    public void blankTextIsNotSentNoNetworkGivesAToastAndARefusedMessageIsMarkedFailed() throws Exception {
        // An empty contact id makes the server refuse the message sent later in this test.
        open("");
        EditText input = (EditText) chat.findViewById(R.id.chat_messagetosend);
        input.setText("   ");
        // Whitespace-only text sends nothing: only one set_messages request is counted below, and
        // no '+++' row, the encoding of three spaces, is stored.
        click(R.id.chat_send);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the activity shows a toast and keeps the typed text.
        shadowOf(cm).setActiveNetworkInfo(null);
        input.setText("hello");
        click(R.id.chat_send);
        assertEquals("Network is not available, turn on internet access", ShadowToast.getTextOfLatestToast());
        assertEquals("hello", input.getText().toString());
        // Restored before the next send so the request goes out.
        shadowOf(cm).setActiveNetworkInfo(network);

        // The stand-in refuses a message without a receiver; its reply waits until the row is shown.
        synchronized (server) {
            // The hello row is shown before the refusal arrives.
            click(R.id.chat_send);
            waitFor(() -> shownCount() == 1);
        }
        // The refusal turns the OUTBOUND row into FAILED.
        waitFor(() -> rows("DIRECTION='FAILED' AND MESSAGE='hello'") == 1);
        // The failed row is shown wrapped in the chat_failed_message string.
        waitFor(() -> shownCount() == 1 && "hello (not sent)".equals(shown(0)));
        assertEquals(1, requests("gayde_set_messages").size());
        assertEquals(0, rows("MESSAGE='+++'"));

        // With the server stopped the request fails outright, and the row still ends FAILED.
        server.stop();
        open("7");
        ((EditText) chat.findViewById(R.id.chat_messagetosend)).setText("bye");
        click(R.id.chat_send);
        waitFor(() -> rows("ID='7' AND DIRECTION='FAILED' AND MESSAGE='bye'") == 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void anEmoticonTileAppendsItsCodeAndClosesThePanelWhichOpensAgain() {
        open("7");
        EditText input = (EditText) chat.findViewById(R.id.chat_messagetosend);
        input.setText("hi");
        click(R.id.chat_emoticon);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_emoticon).getVisibility());

        // The happy tile appends ':)' and the panel is gone once settled.
        click(R.id.ll_emoticon_happy);
        settle();
        assertEquals("hi:)", input.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.dialog_emoticon).getVisibility());

        click(R.id.chat_emoticon);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_emoticon).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void theAttachAndEmoticonPanelsNeverStandOpenTogether() {
        open("7");
        View attach = chat.findViewById(R.id.dialog_chat);
        View emoticons = chat.findViewById(R.id.dialog_emoticon);
        click(R.id.chat_add);
        assertEquals(View.VISIBLE, attach.getVisibility());

        click(R.id.chat_emoticon);
        settle();
        assertEquals(View.VISIBLE, emoticons.getVisibility());
        assertEquals(View.INVISIBLE, attach.getVisibility());

        click(R.id.chat_add);
        settle();
        assertEquals(View.VISIBLE, attach.getVisibility());
        assertEquals(View.INVISIBLE, emoticons.getVisibility());

        click(R.id.chat_add);
        settle();
        assertEquals(View.INVISIBLE, attach.getVisibility());

        // Below Lollipop the panels change without the reveal animation, so visibility is checked
        // at once, with no settle.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        click(R.id.chat_add);
        click(R.id.chat_add);
        assertEquals(View.INVISIBLE, attach.getVisibility());
        click(R.id.chat_emoticon);
        click(R.id.ll_emoticon_happy);
        assertEquals(View.GONE, emoticons.getVisibility());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void theLocationIsSentFromTheLastKnownPosition() throws Exception {
        // The position is set after open, so it must be read when the location option is clicked,
        // not during onCreate.
        open("7");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.5);
        location.setLongitude(-46.6);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        click(R.id.chat_add);
        click(R.id.dialog_location);
        waitFor(() -> requests("gayde_set_messages").size() == 1);
        // The message carries latitude and longitude after GAYDE_MAP:, separated by ':'.
        assertEquals("GAYDE_MAP:-23.5:-46.6", requests("gayde_set_messages").get(0).get("MESSAGE"));
        waitFor(() -> rows("MESSAGE='GAYDE_MAP:-23.5:-46.6'") == 1 && shownCount() == 1);
        // Displayed through the chat_location string.
        assertEquals("Location: -23.5, -46.6", shown(0));
    }

    /** The device's media provider: describes the picked image and takes the camera's file as it is. */
    public static class Media extends ContentProvider {
        /**
         * Static so the test can set it before Robolectric creates the provider; each query
         * returns this one path.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any method gets back a file Uri for the path passed as arg, under
            // Intent.EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row whatever the Uri or selection, with only the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void writeImage(File file) throws Exception {
        // A 120 by 90 solid-colour image, enough for a decodable upload.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Chooses an option of the attach panel's picture dialog; returns the intent it starts. */
    private ShadowActivity.IntentForResult choosePicture(int option) {
        // Opens the attach panel, then its picture dialog; option 0 is the camera and 1 the
        // gallery, as the tests' intent checks show.
        click(R.id.chat_add);
        click(R.id.dialog_attach);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        return shadowOf(chat).getNextStartedActivityForResult();
    }

    private String sentImage() throws Exception {
        waitFor(() -> requests("gayde_set_messages").size() == 1);
        String message = requests("gayde_set_messages").get(0).get("MESSAGE");
        // The sent name is 32 hex digits plus .jpg, and a file of that name with bytes must be in
        // the photos folder.
        assertTrue(message, message.matches("GAYDE_IMAGE:[0-9a-f]{32}\\.jpg"));
        assertTrue(new File(photos, message.substring("GAYDE_IMAGE:".length())).length() > 0);
        return message;
    }

    /** Picks an image in the gallery for this contact; returns the image message sent. */
    private String pickFromGallery(String contactId) throws Exception {
        Media.path = new File(photos, "picked.png").getPath();
        // Written before the provider is registered so the query's DATA path points at a real
        // image.
        writeImage(new File(Media.path));
        Robolectric.setupContentProvider(Media.class, "gallery");
        open(contactId);
        ShadowActivity.IntentForResult pick = choosePicture(1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery result carries the picked item's Uri as its data.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        return sentImage();
    }

    @Test
    public void aGalleryImageIsUploadedAndSentAsAnImageMessage() throws Exception {
        String message = pickFromGallery("7");
        String time = serverTime("7");
        waitFor(() -> rows("ID='7' AND MESSAGE=? AND DATETIME=?", message, time) == 1);
    }

    @Test
    public void aGalleryImageWhoseMessageIsRefusedIsNotStored() throws Exception {
        // The empty contact id gets the image message refused.
        pickFromGallery("");
        // An absence can't be waited for, so this gives background work time to finish first.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike refused text, which stays as a FAILED row, a refused image message leaves no row.
        assertEquals(0, rows("MESSAGE LIKE 'GAYDE_IMAGE:%'"));
    }

    @Test
    public void aCameraPhotoIsUploadedWhenTheScreenResumes() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        open("7");
        ShadowActivity.IntentForResult capture = choosePicture(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera is told to write temp.png in the app folder; the test writes that file in the
        // camera's place.
        File photo = new File(MyConstants.PATH + "temp.png");
        assertEquals(Uri.fromFile(photo), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writeImage(photo);
        // No data comes back from the camera; the written file is the result.
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The upload starts only when the screen resumes after the result.
        controller.pause().resume();
        settle();

        String message = sentImage();
        waitFor(() -> rows("ID='7' AND DIRECTION='OUTBOUND' AND MESSAGE=?", message) == 1);
        Tracker tracker = ((App) chat.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        // An Analytics hit labelled IMAGE follows the send.
        waitFor(() -> tracker.getHits().toString().contains("label=IMAGE"));

        // A cancelled capture followed by a resume uploads nothing, so the upload count stays at
        // one.
        shadowOf(chat).receiveResult(choosePicture(0).intent, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        settle();
        Thread.sleep(1000);
        assertEquals(1, requests("gayde_upload_chatpic").size());
    }

    @Test
    public void aFriendRequestGoesToTheServerAndClosesThePanel() throws Exception {
        open("7");
        click(R.id.chat_add);
        click(R.id.dialog_add);
        waitFor(() -> requests("gayde_set_friendrequest").size() == 1);
        // ID1 is the signed-in user and ID2 the contact.
        assertEquals("42", requests("gayde_set_friendrequest").get(0).get("ID1"));
        assertEquals("7", requests("gayde_set_friendrequest").get(0).get("ID2"));
        // The panel's add flag is cleared once the request is made.
        assertFalse(chat.clickedAddButton);
    }

    @Test
    public void blockingSwapsTheOptionsAndTheStateIsReadAtOpen() throws Exception {
        open("7");
        // The block state is asked for once at open.
        waitFor(() -> requests("gayde_get_block").size() == 1);
        View block = chat.findViewById(R.id.dialog_block_ll);
        View unblock = chat.findViewById(R.id.dialog_unblock_ll);
        assertEquals(View.GONE, unblock.getVisibility());
        click(R.id.dialog_block);
        // Blocking swaps which option is visible.
        waitFor(() -> unblock.getVisibility() == View.VISIBLE && block.getVisibility() == View.GONE);
        assertEquals("7", requests("gayde_set_block").get(0).get("ID_BLOCK"));

        // A fresh open reads the blocked state from the server and shows unblock.
        open("7");
        View blockAgain = chat.findViewById(R.id.dialog_block_ll);
        View unblockAgain = chat.findViewById(R.id.dialog_unblock_ll);
        waitFor(() -> unblockAgain.getVisibility() == View.VISIBLE && blockAgain.getVisibility() == View.GONE);
        click(R.id.dialog_unblock);
        waitFor(() -> blockAgain.getVisibility() == View.VISIBLE && unblockAgain.getVisibility() == View.GONE);
        assertEquals("7", requests("gayde_delete_block").get(0).get("ID_BLOCK"));
    }

    private void report(int option, String text) {
        click(R.id.dialog_report);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 0 leaves the radio group unchecked.
        if (option != 0) {
            ((RadioGroup) dialog.findViewById(R.id.dialog_report_radiogroup)).check(option);
        }
        ((EditText) dialog.findViewById(R.id.dialog_report_options_report)).setText(text);
        dialog.findViewById(R.id.dialog_report_submit).performClick();
        // Submitting dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aReportSendsTheCheckedOptionsViolationCodeOrNone() throws Exception {
        open("7");
        report(R.id.dialog_report_options_child, "fake profile");
        waitFor(() -> requests("gayde_set_report").size() == 1);
        Map<String, String> sent = requests("gayde_set_report").get(0);
        assertEquals("7", sent.get("ID"));
        assertEquals("42", sent.get("REPORTER"));
        // The child option sends violation code 3.
        assertEquals("3", sent.get("VIOLATION"));
        assertEquals("fake profile", sent.get("MESSAGE"));

        report(0, "spam");
        waitFor(() -> requests("gayde_set_report").size() == 2);
        // With no option checked the VIOLATION field is left out, not sent empty.
        assertNull(requests("gayde_set_report").get(1).get("VIOLATION"));
    }

    @Test
    public void aGcmBroadcastReloadsTheList() throws Exception {
        open("7");
        // Waits for the first load so the reload below comes from the broadcast.
        waitFor(() -> requests("gayde_get_messages").size() == 1);
        // Written straight to the database the open activity reads.
        chat.msgDB.execSQL("INSERT INTO messages VALUES ('7', 'INBOUND', 'pushed', 'NO', '2026-01-01 10:00:00');");
        // The GCMBROADCAST action makes the open chat query its rows again.
        app.sendBroadcast(new Intent("GCMBROADCAST"));
        waitFor(() -> shownCount() == 1);
        assertEquals("pushed", shown(0));

        // After destroy no ChatActivity.MyReceiver is still registered.
        controller.destroy();
        for (ShadowApplication.Wrapper registered : shadowOf((Application) app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof ChatActivity.MyReceiver);
        }
    }
}
