package aj.jair.music.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * BetterPickers' H:M:S keypad, plus the calls CurrentHmsDialogFragment makes to show a countdown
 * on it and keep its stop button usable.
 */
public class HmsPicker extends com.codetroopers.betterpickers.hmspicker.HmsPicker {

    private Button mSetButton;

    public HmsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A timer length has no sign, so the +/- key stays hidden, as in BetterPickers' own dialog
        setPlusMinusVisibility(INVISIBLE);
    }

    /**
     * Shows the time digit by digit, as the keypad holds it: one hour digit, then the tens and
     * ones of the minutes and of the seconds.
     */
    public void updateHms(int hours, int minTens, int minOnes, int secTens, int secOnes) {
        setTime(hours, minTens * 10 + minOnes, secTens * 10 + secOnes);
    }

    @Override
    public void setSetButton(Button b) {
        mSetButton = b;
        super.setSetButton(b);
    }

    public void setSetButtonEnable(boolean enabled) {
        mSetButton.setEnabled(enabled);
    }
}
