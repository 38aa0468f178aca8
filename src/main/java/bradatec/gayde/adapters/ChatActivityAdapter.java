/*
 * Binds chat rows from a message cursor supplied by the caller to recycled item views. Each bind
 * moves the cursor to the requested position and reads DIRECTION and MESSAGE, so the cursor must
 * hold those columns and stay open while the list shows. Thumbnails and pictures load
 * asynchronously through Picasso from the photo server; plain text is URL-decoded before display.
 */
package bradatec.gayde.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import bradatec.gayde.R;
import bradatec.gayde.utils.MyConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * One row per stored message: received rows on the left beside the contact's photo, sent rows on
 * the right, failed rows marked. Image and location messages show the picture and the position.
 */
public class ChatActivityAdapter extends RecyclerView.Adapter<ChatActivityAdapter.ViewHolder> {

    /**
     * A body such as GAYDE_IMAGE:abc.jpg loads abc.jpg from the photo server's chat category.
     */
    private static final String IMAGE_PREFIX = "GAYDE_IMAGE:";
    /**
     * A body such as GAYDE_MAP:-23.5:-46.6 splits on ':' into -23.5 and -46.6 for the
     * chat_location string.
     */
    private static final String MAP_PREFIX = "GAYDE_MAP:";

    Context context;
    Cursor cursor;
    /**
     * Photo id sent to the photo server for the contact's thumbnail on received rows.
     */
    String photoThumbnail;
    double latitude;
    double longitude;
    SQLiteDatabase msgDB;
    Handler handler;

    public ChatActivityAdapter(Context context, Cursor cursor, String photoThumbnail, double latitude, double longitude, SQLiteDatabase msgDB, Handler handler) {
        this.context = context;
        this.cursor = cursor;
        this.photoThumbnail = photoThumbnail;
        this.latitude = latitude;
        this.longitude = longitude;
        this.msgDB = msgDB;
        this.handler = handler;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        ImageView thumbnail;
        TextView text;
        ImageView image;

        public ViewHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView;
            thumbnail = (ImageView) itemView.findViewById(R.id.item_chat_thumbnail);
            text = (TextView) itemView.findViewById(R.id.item_chat_text);
            image = (ImageView) itemView.findViewById(R.id.item_chat_image);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is shared by every bind, so it is moved to this position before each read.
        cursor.moveToPosition(position);
        String direction = cursor.getString(cursor.getColumnIndex("DIRECTION"));
        String message = cursor.getString(cursor.getColumnIndex("MESSAGE"));
        boolean inbound = "INBOUND".equals(direction);

        holder.row.setGravity(inbound ? Gravity.START : Gravity.END);
        // Visibility and content are set on both branches here and below, because a recycled
        // holder still carries the previous row's state.
        holder.thumbnail.setVisibility(inbound ? View.VISIBLE : View.GONE);
        if (inbound) {
            Picasso.with(context).load(MyConstants.PHOTO_SERVER_URL + "?id=" + photoThumbnail + "&category=users&density=0").placeholder(R.drawable.ic_person_md).into(holder.thumbnail);
        }
        // INBOUND uses the received colour, FAILED the failed colour, and any other direction,
        // such as OUTBOUND, the sent colour.
        int background = inbound ? R.color.chat_received : "FAILED".equals(direction) ? R.color.chat_failed : R.color.chat_sent;
        holder.text.setBackgroundColor(ContextCompat.getColor(context, background));

        String text;
        if (message.startsWith(IMAGE_PREFIX)) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(MyConstants.PHOTO_SERVER_URL + "?id=" + message.substring(IMAGE_PREFIX.length()) + "&category=chat").placeholder(R.drawable.ic_person_md).into(holder.image);
            text = context.getString(R.string.chat_image);
        } else {
            holder.image.setVisibility(View.GONE);
            if (message.startsWith(MAP_PREFIX)) {
                String[] coordinates = message.substring(MAP_PREFIX.length()).split(":");
                text = context.getString(R.string.chat_location, coordinates[0], coordinates[1]);
            } else {
                // Stored text is URL-encoded: hi+there%21 becomes hi there!.
                text = decode(message);
            }
        }
        if ("FAILED".equals(direction)) {
            // Wraps the text already chosen, so a failed image or location message also gets the
            // failure string.
            text = context.getString(R.string.chat_failed_message, text);
        }
        holder.text.setText(text);
    }

    private String decode(String message) {
        try {
            return URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return message;
        }
    }

    @Override
    public int getItemCount() {
        // The adapter never requeries or replaces the cursor, so this count is fixed until the
        // cursor is changed from outside.
        return cursor.getCount();
    }
}
