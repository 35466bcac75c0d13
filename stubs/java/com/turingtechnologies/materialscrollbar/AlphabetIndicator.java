package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for com.turingtechnologies.materialscrollbar.AlphabetIndicator (MaterialScrollBar, not
 * served here): the bubble beside a DragScrollBar that shows, while the bar is dragged, the letter
 * the adapter (an INameableAdapter) gives for the element reached.
 */
public class AlphabetIndicator extends TextView {

    public AlphabetIndicator(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
    }

    void setElement(RecyclerView.Adapter adapter, int element) {
        setText(String.valueOf(((INameableAdapter) adapter).getCharacterForElement(element)));
    }
}
