/*
 * Opens the chat screen for contact 7 as signed-in user 42, against an ApiServer that must already
 * be listening at API_URL, waits for messages to appear and saves a picture of the whole window.
 */
package bradatec.gayde;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import bradatec.gayde.activities.ChatActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: does the host's part for the chat screen against the API stand-in that is
 * already running, and writes what the screen shows to target/chat.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartChat {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The sign-in screen is not part of this code: store what it would.
        app.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit()
                .putString("profileId", "42").putString("profileEmail", "me@example.com")
                .putString("profilePassword", "secret").putBoolean("savePassword", true).commit();
        // The name extra is passed '+'-encoded; the chat tests show the screen decoding it for its
        // title.
        Intent intent = new Intent(app, ChatActivity.class).putExtra("CHAT ID", "7").putExtra("name", "Maria+Aparecida");
        // setup runs create, start and resume and makes the window visible, so the decor view is
        // laid out for drawing.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        RecyclerView list = (RecyclerView) chat.findViewById(R.id.activity_chat_recyclerview);
        // Waits about 5 seconds at most, 100 rounds of 50 ms, for the first row; with none the
        // picture is still written.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View screen = chat.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path needs a target folder in the working directory, or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/chat.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counts laid-out child views, which can be fewer than the messages stored.
        System.out.println("Wrote target/chat.png with " + list.getChildCount() + " messages shown");
    }
}
