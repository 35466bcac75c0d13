/*
 * A dialog that shows, on an HMS picker, the time left until a fixed end time and counts it down,
 * with a button to stop. newInstance packs the reference, theme and end time into the arguments;
 * onCreate reads them back and resolves the divider color from the theme. onCreateView builds the
 * buttons, fills the picker and starts a Handler loop that refreshes it every second until the end
 * time passes. The stop button calls cancel on every registered handler and then on the host
 * activity or target fragment before dismissing, and onDismiss removes the pending refresh and
 * drops the Handler.
 */
package aj.jair.music.timepicker;

import aj.jair.music.R;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Timer DialogFragment designed to provide a material-styled picker
 */
public class CurrentHmsDialogFragment extends DialogFragment {

    private static final String TIME_KEY = "CurrentHmsDialogFragment_Time";
    // ***** INSTANCE VARIABLES *****//
    private Timer countDownTime;
    private static final String REFERENCE_KEY = "CurrentHmsDialogFragment_ReferenceKey";
    private static final String THEME_RES_ID_KEY = "CurrentHmsDialogFragment_ThemeResIdKey";
    // Vector of delegates to pass HmsPickerDialogHandler events to
    private Vector<HmsPickerDialogHandler> mHmsPickerDialogHandlers = new Vector<>();
    // Picker
    private HmsPicker mPicker;
    // End time of the countdown in milliseconds
    private long mEndTime;
    // Theme
    private int mTheme = -1;
    /**
     * Starts as the dark default divider color in onCreate and is replaced by the theme's
     * bpDividerColor when a theme resource was given.
     */
    private int mDividerColor;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * every countdown tick runs there and can update the picker; onDismiss sets it to null.
     */
    private Handler mHandler = new Handler();

    /**
     * endTime is an absolute end time on the System.currentTimeMillis() clock, not a duration; the
     * dialog shows the time left until then.
     */
    public static CurrentHmsDialogFragment newInstance(int reference, int themeResId, long endTime) {
        CurrentHmsDialogFragment frag = new CurrentHmsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(REFERENCE_KEY, reference);
        args.putInt(THEME_RES_ID_KEY, themeResId);
        args.putLong(TIME_KEY, endTime);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without a theme argument mTheme stays -1, which skips the styled lookup below and is
        // still passed as is to the picker's setTheme.
        if (args != null && args.containsKey(THEME_RES_ID_KEY)) {
            mTheme = args.getInt(THEME_RES_ID_KEY);
        }
        // Without an end time mEndTime stays 0, which is already past, so the picker shows all
        // zeros and the first countdown tick dismisses the dialog.
        if (args != null && args.containsKey(TIME_KEY)) {
            mEndTime = args.getLong(TIME_KEY);
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        mDividerColor = getResources().getColor(R.color.default_divider_color_dark);
        if (mTheme != -1) {
            TypedArray typedArray = getActivity().getApplicationContext().obtainStyledAttributes(mTheme,
                    R.styleable.BetterPickersDialogFragment);
            // getColor returns the default passed in when the theme does not define
            // bpDividerColor; recycle must come after this last read.
            mDividerColor = typedArray.getColor(R.styleable.BetterPickersDialogFragment_bpDividerColor, mDividerColor);
            typedArray.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hms_picker_dialog, null);
        Button mSet = (Button) view.findViewById(R.id.set_button);
        Button mCancel = (Button) view.findViewById(R.id.cancel_button);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The set button is relabeled as a stop action, since this dialog shows a running
        // countdown instead of taking input.
        mSet.setText(getString(R.string.picker_stop));
        mPicker = (HmsPicker) view.findViewById(R.id.hms_picker);
        // The picker is filled here as well, so the view shows the remaining time before the first
        // queued tick runs.
        int[] mInput = getProperTime(mEndTime);
        mPicker.updateHms(mInput[0], mInput[1], mInput[2], mInput[3], mInput[4]);
        mPicker.setSetButton(mSet);
        mPicker.setSetButtonEnable(true);
        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler given through setHmsPickerDialogHandlers is told to cancel first;
                // then at most one of the host activity and the target fragment is told, the
                // activity taking precedence when both implement the interface.
                for (HmsPickerDialogHandler hmsPickerDialogHandler : mHmsPickerDialogHandlers) {
                    hmsPickerDialogHandler.cancel();
                }
                Activity activity = getActivity();
                Fragment fragment = getTargetFragment();
                if (activity instanceof HmsPickerDialogHandler) {
                    final HmsPickerDialogHandler act = (HmsPickerDialogHandler) activity;
                    act.cancel();
                } else if (fragment instanceof HmsPickerDialogHandler) {
                    final HmsPickerDialogHandler frag = (HmsPickerDialogHandler) fragment;
                    frag.cancel();
                }
                dismiss();
            }
        });
        mPicker.setTheme(mTheme);
        final View dividerOne = view.findViewById(R.id.divider_1);
        final View dividerTwo = view.findViewById(R.id.divider_2);
        dividerOne.setBackgroundColor(mDividerColor);
        dividerTwo.setBackgroundColor(mDividerColor);
        // Started last, after mPicker is assigned, because every tick writes into mPicker.
        startCountDown();
        return view;
    }

    private void startCountDown() {
        // A zero delay still queues the first tick on the Handler's looper, so it runs after
        // onCreateView has returned.
        mHandler.postDelayed(mCountDown, 0);
    }

    // Refreshes the picker every second until the end time is reached, then closes the dialog
    private final Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            // Each tick recomputes from the wall clock instead of counting down a stored value, so
            // a late tick does not add drift to the display.
            if (mEndTime > System.currentTimeMillis()) {
                int[] mInput = getProperTime(mEndTime);
                mPicker.updateHms(mInput[0], mInput[1], mInput[2], mInput[3], mInput[4]);
                // Reposting itself keeps the loop going; onDismiss removes the pending post, so a
                // dismissed dialog stops ticking.
                mHandler.postDelayed(this, 1000);
            } else {
                mHandler.removeCallbacks(this);
                // The end can come while the app is in the background, after its state was saved.
                dismissAllowingStateLoss();
            }
        }
    };

    // Splits the remaining time into hours, minute digits and second digits; none left once the
    // end time has passed
    private int[] getProperTime(long endTime) {
        int[] mInput = new int[5];
        // Clamped at zero so a past end time gives all zeros and no negative parts. Example:
        // 3,725,000 ms left is 1 h 2 min 5 s, so the array becomes [1, 0, 2, 0, 5].
        long remaining = Math.max(0, endTime - System.currentTimeMillis());
        String hms = String.format("%01d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remaining),
                TimeUnit.MILLISECONDS.toMinutes(remaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)),
                TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)));
        Log.d("AJ", hms);
        // Hours are neither capped nor split into digits, so 25 hours left puts 25 in the first
        // slot.
        mInput[0] = Integer.parseInt(String.format("%01d", TimeUnit.MILLISECONDS.toHours(remaining)));
        // Minutes within the current hour, padded to two characters so the tens and ones digits
        // can be read by position.
        String minutes = String.format("%02d", (TimeUnit.MILLISECONDS.toMinutes(remaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining))));
        mInput[1] = Integer.parseInt(String.valueOf(minutes.charAt(0)));
        mInput[2] = Integer.parseInt(String.valueOf(minutes.charAt(1)));
        // Seconds within the current minute, padded the same way so slots 3 and 4 always get a
        // digit each.
        String seconds = String.format("%02d", (TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))));
        try {
            mInput[3] = Integer.parseInt(String.valueOf(seconds.charAt(0)));
            mInput[4] = Integer.parseInt(String.valueOf(seconds.charAt(1)));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        return mInput;
    }

    /**
     * Replaces the whole handler collection instead of adding to it, and the dialog keeps the very
     * Vector passed in.
     */
    public void setHmsPickerDialogHandlers(Vector<HmsPickerDialogHandler> hmsPickerDialogHandlers) {
        mHmsPickerDialogHandlers = hmsPickerDialogHandlers;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (countDownTime != null) {
            Log.d("AJ", "Stop");
            countDownTime.cancel();
            countDownTime.purge();
            countDownTime = null;
        }
        // The null check matters on a repeated dismiss, since the Handler is cleared here right
        // after its pending tick is removed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCountDown);
            mHandler = null;
        }
    }

}
