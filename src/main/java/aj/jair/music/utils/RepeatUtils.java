/*
 * Keeps the repeat mode as an int preference under one key through PrefUtils and maps raw ints
 * onto the three State constants. getState reads and converts, setState writes the value
 * unchanged.
 */
package aj.jair.music.utils;

import android.content.Context;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RepeatUtils {

    private static final String REPEAT_STATE = "repeat_state";

    /**
     * Lets lint check that ints passed as State are one of these three constants.
     */
    @IntDef({STATE_NONE, STATE_REPEAT, STATE_REPEAT_ONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {

    }

    public static final int STATE_NONE = 0;
    public static final int STATE_REPEAT = 2;
    public static final int STATE_REPEAT_ONE = 1;

    public static @State int getState(Context context) {
        // An unset preference reads as 0, which is STATE_NONE.
        final int repeatMode = PrefUtils.getInt(context, REPEAT_STATE, 0);
        return toState(repeatMode);
    }

    public static void setState(Context context, @State int state) {
        PrefUtils.setInt(context, REPEAT_STATE, state);
    }

    /**
     * Any value other than 1 or 2, such as 5 or -1, becomes STATE_NONE.
     */
    public static @State int toState(int repeatMode) {
        @RepeatUtils.State int repeatState;
        switch (repeatMode) {
            case 1:
                repeatState = STATE_REPEAT_ONE;
                break;
            case 2:
                repeatState = STATE_REPEAT;
                break;
            default:
                repeatState = STATE_NONE;
                break;
        }

        return repeatState;
    }
}
