package aj.jair.music.timepicker;

import aj.jair.music.R;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Vector;

/**
 * Opens the sleep-timer dialogs on BetterPickers' keypad: the H:M:S picker that sets a timer, or
 * the countdown of the running one with a stop button. Handlers hear the picked time or the stop.
 */
public class HmsPickerBuilder {

    private static final String THEME_RES_ID_KEY = "HmsPickerDialogFragment_ThemeResIdKey";
    private static final String DIALOG_TAG = "hms_dialog";

    private FragmentManager manager;
    private int styleResId = -1;
    private long mTime;
    private Vector<HmsPickerDialogHandler> mHmsPickerDialogHandlers = new Vector<>();

    public HmsPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public HmsPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /**
     * The stored timer length in milliseconds. Like the drawer header at start-up, the countdown
     * runs it from now.
     */
    public HmsPickerBuilder setTime(long time) {
        mTime = time;
        return this;
    }

    public void addHmsPickerDialogHandler(HmsPickerDialogHandler handler) {
        mHmsPickerDialogHandlers.add(handler);
    }

    /**
     * 0 opens the picker, 1 the countdown of the running timer.
     */
    public void show(int type) {
        if (type == 1) {
            CurrentHmsDialogFragment fragment = CurrentHmsDialogFragment.newInstance(0, styleResId,
                    System.currentTimeMillis() + mTime);
            fragment.setHmsPickerDialogHandlers(mHmsPickerDialogHandlers);
            fragment.show(manager, DIALOG_TAG);
        } else {
            HmsPickerDialogFragment fragment = new HmsPickerDialogFragment();
            Bundle args = new Bundle();
            args.putInt(THEME_RES_ID_KEY, styleResId);
            fragment.setArguments(args);
            fragment.mHmsPickerDialogHandlers = mHmsPickerDialogHandlers;
            fragment.show(manager, DIALOG_TAG);
        }
    }

    /**
     * The keypad with cancel and set; set passes the hours, minutes and seconds to every handler.
     */
    public static class HmsPickerDialogFragment extends DialogFragment {

        private Vector<HmsPickerDialogHandler> mHmsPickerDialogHandlers = new Vector<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.hms_picker_dialog, null);
            final HmsPicker picker = (HmsPicker) view.findViewById(R.id.hms_picker);
            picker.setSetButton((Button) view.findViewById(R.id.set_button));
            picker.setTheme(getArguments().getInt(THEME_RES_ID_KEY));
            view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            view.findViewById(R.id.set_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (HmsPickerDialogHandler handler : mHmsPickerDialogHandlers) {
                        handler.onDialogHmsSet(0, picker.getHours(), picker.getMinutes(), picker.getSeconds());
                    }
                    dismiss();
                }
            });
            return view;
        }
    }
}
