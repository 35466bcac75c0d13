package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Stand-in for com.turingtechnologies.materialscrollbar.DragScrollBar (MaterialScrollBar, not
 * served here). A bar the constructor lays along the right edge of the RecyclerView, in the list's
 * parent (a RelativeLayout, as the library requires). Its handle follows the list; dragging the
 * handle (or, with setDraggableFromAnywhere, any point of the bar) scrolls the list to the same
 * share of its elements, and an added indicator shows the letter of the element reached.
 */
public class DragScrollBar extends View {

    private static final int BAR_COLOUR = 0x22000000;

    private final RecyclerView mRecyclerView;
    private final boolean mLightOnTouch;
    private final Paint mPaint = new Paint();
    private final float mDp;
    private final int mHandleHeight;
    private int mHandleColour = Color.GRAY;
    private int mTextColour = Color.WHITE;
    private boolean mDraggableFromAnywhere;
    private boolean mDragging;
    private AlphabetIndicator mIndicator;

    /**
     * @param lightOnTouch the handle is grey until touched, then takes the handle colour
     */
    public DragScrollBar(Context context, RecyclerView recyclerView, boolean lightOnTouch) {
        super(context);
        mRecyclerView = recyclerView;
        mLightOnTouch = lightOnTouch;
        mDp = getResources().getDisplayMetrics().density;
        mHandleHeight = (int) (48 * mDp);
        ((ViewGroup) recyclerView.getParent()).addView(this, alignedToList((int) (12 * mDp), 0));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                invalidate();
            }
        });
    }

    private RelativeLayout.LayoutParams alignedToList(int width, int rightMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_TOP, mRecyclerView.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, mRecyclerView.getId());
        params.addRule(RelativeLayout.ALIGN_RIGHT, mRecyclerView.getId());
        params.rightMargin = rightMargin;
        return params;
    }

    public void setHandleColour(int colour) {
        mHandleColour = colour;
        invalidate();
    }

    public void setTextColour(int colour) {
        mTextColour = colour;
    }

    public void setDraggableFromAnywhere(boolean draggableFromAnywhere) {
        mDraggableFromAnywhere = draggableFromAnywhere;
    }

    /**
     * Puts the indicator left of the bar, in the handle and text colours set so far.
     *
     * @param addSpace leave a gap between the indicator and the bar
     */
    public void addIndicator(AlphabetIndicator indicator, boolean addSpace) {
        mIndicator = indicator;
        indicator.setBackgroundColor(mHandleColour);
        indicator.setTextColor(mTextColour);
        RelativeLayout.LayoutParams params = alignedToList((int) (72 * mDp),
                (int) ((addSpace ? 20 : 12) * mDp));
        params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        params.height = (int) (72 * mDp);
        ((ViewGroup) getParent()).addView(indicator, params);
    }

    private int getHandleTop() {
        int scrollable = mRecyclerView.computeVerticalScrollRange()
                - mRecyclerView.computeVerticalScrollExtent();
        float share = scrollable > 0 ? (float) mRecyclerView.computeVerticalScrollOffset() / scrollable : 0;
        return (int) (share * (getHeight() - mHandleHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(BAR_COLOUR);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(mLightOnTouch && !mDragging ? Color.GRAY : mHandleColour);
        int top = getHandleTop();
        canvas.drawRect(0, top, getWidth(), top + mHandleHeight, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch beside the handle passes on to the list, unless the whole bar drags.
            if (!mDraggableFromAnywhere && (y < getHandleTop() || y > getHandleTop() + mHandleHeight))
                return false;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        mDragging = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        if (mDragging) {
            float share = Math.max(0, Math.min(1, y / getHeight()));
            int position = (int) (share * (mRecyclerView.getAdapter().getItemCount() - 1));
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            if (mIndicator != null) {
                mIndicator.setElement(mRecyclerView.getAdapter(), position);
                mIndicator.setTranslationY(Math.max(0, Math.min(y, getHeight()) - mIndicator.getHeight()));
            }
        }
        if (mIndicator != null)
            mIndicator.setVisibility(mDragging ? VISIBLE : GONE);
        invalidate();
        return true;
    }
}
