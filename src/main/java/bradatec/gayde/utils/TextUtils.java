package bradatec.gayde.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TextUtils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Cuts the text to length characters and marks the cut with "...".
     */
    public static String ellipsis(String text, int length) {
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length) + "...";
    }

    /**
     * The current time in UTC. The format sorts as text in time order.
     */
    public static String GetUTCdatetimeAsString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    /**
     * The current local time, in the same format as GetUTCdatetimeAsString.
     */
    public static String getDateTime() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }
}
