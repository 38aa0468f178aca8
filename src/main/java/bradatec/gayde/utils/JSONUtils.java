package bradatec.gayde.utils;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * The server reports success with the string "1" in "success".
     */
    public static boolean isSuccessful(JSONObject json) {
        return "1".equals(json.optString("success"));
    }
}
