package aj.jair.music.receiver;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling on its view into onSwipeLeft or onSwipeRight. Only
 * a fling is consumed, so taps still reach the view's own click handling; the view must be
 * clickable to receive the events after the first touch.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;
    private final SwipeClickListener mSwipeClickListener;

    public OnSwipeTouchListener(Context context, SwipeClickListener swipeClickListener) {
        mSwipeClickListener = swipeClickListener;
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            // Mostly sideways, long and fast enough; a vertical fling is left alone.
            if (Math.abs(distanceX) > Math.abs(distanceY)
                    && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (distanceX > 0) {
                    mSwipeClickListener.onSwipeRight();
                } else {
                    mSwipeClickListener.onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
