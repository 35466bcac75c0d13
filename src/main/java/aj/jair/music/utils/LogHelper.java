package aj.jair.music.utils;

import android.util.Log;

/**
 * Debug logging of several parts joined into one message.
 */
public class LogHelper {

    public static void d(String tag, Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object message : messages)
            sb.append(message);
        Log.d(tag, sb.toString());
    }
}
