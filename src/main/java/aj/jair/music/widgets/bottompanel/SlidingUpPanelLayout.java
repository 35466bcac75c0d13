package aj.jair.music.widgets.bottompanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The served umano SlidingUpPanelLayout 3.0.0, with the showPanel() and hidePanel() of its older
 * releases that the app calls.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context) {
        super(context);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Brings a hidden panel back collapsed; a panel already shown keeps its state.
     */
    public void showPanel() {
        if (getPanelState() == PanelState.HIDDEN) {
            setPanelState(PanelState.COLLAPSED);
        }
    }

    public void hidePanel() {
        setPanelState(PanelState.HIDDEN);
    }
}
