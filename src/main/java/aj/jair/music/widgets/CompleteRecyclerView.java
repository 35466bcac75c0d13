/*
 * A RecyclerView that shows or hides itself against an optional empty view and progress view, and
 * can fit a grid's column count to its width. An adapter observer re-runs the empty check whenever
 * items are added, removed or fully changed. setAdapter swaps that observer from the old adapter
 * to the new one. startProgress, stopProgress and startEmptyView force a display state by hand.
 * setEmptyMessage and setEmptyIcon do nothing until setEmptyView has been called.
 */
package aj.jair.music.widgets;

import aj.jair.music.R;
import aj.jair.music.utils.ViewUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.internal.MDTintHelper;

public class CompleteRecyclerView extends RecyclerView {

    /**
     * Item-range changes and moves keep the item count as it is, so this observer does not listen
     * for them.
     */
    private final AdapterDataObserver mAdapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        // Like full changes, inserts and removals re-check the empty state, so the list and the
        // empty view swap as items come and go.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };
    /**
     * The three companion views stay null until their setters run, and most uses check for null
     * first.
     */
    private View mEmptyView;
    private View mProgressView;
    private FloatingActionButton mFloatingButton;
    /**
     * Width of one grid column in pixels, read from the layout attributes.
     */
    private int columnWidth;

    public CompleteRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public CompleteRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CompleteRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The list starts hidden until an adapter or one of the state methods makes it visible.
        setVisibility(GONE);

        if (attrs != null) {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Yields -1 when the attribute is absent; onMeasure only uses positive widths, so the
            // span count is then left alone.
            // Without attrs this stays 0, which onMeasure also ignores.
            columnWidth = array.getDimensionPixelSize(0, -1);
            array.recycle();
        }
    }

    /**
     * Nothing happens until both an empty view and an adapter are set. With 0 items the empty view
     * shows, the list hides and the floating button hides. When items return, the list and empty
     * view swap back, but the button is not shown again here.
     */
    private void checkIfEmpty() {
        if (mEmptyView != null && getAdapter() != null) {
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            mEmptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            if (mFloatingButton != null && emptyViewVisible) {
                mFloatingButton.hide();
            }
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The list is shown first so that a non-empty adapter ends any progress state. The final
        // checkIfEmpty hides the list again if the adapter has no items.
        if (mProgressView != null)
            mProgressView.setVisibility(GONE);
        setVisibility(VISIBLE);

        // The observer is removed from the old adapter so that its later changes no longer toggle
        // these views.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(mAdapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mAdapterObserver);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View empty) {
        mEmptyView = empty;
        // The empty view is hidden first, then shown only if an adapter is already attached and
        // empty.
        mEmptyView.setVisibility(GONE);
        checkIfEmpty();
    }

    public void setProgressView(View progressView, int accent) {
        mProgressView = progressView;
        // The progress view must contain a ProgressBar with id exception_progressbar, which is
        // tinted with the accent colour.
        MDTintHelper.setTint((ProgressBar)mProgressView.findViewById(R.id.exception_progressbar), accent);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Check if column width has been specified
        if (getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) getLayoutManager();
            if (columnWidth > 0) {
                // For example, a measured width of 1080 with a columnWidth of 300 gives 3 spans. A
                // width narrower than one column still gives 1.
                int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
                manager.setSpanCount(spanCount);
            }
        }
    }

    public void setFloatingView(FloatingActionButton floatingView){
        mFloatingButton = floatingView;
    }

    /**
     * This hides the list and the empty view until setAdapter or another state method runs.
     */
    public void startProgress() {
        setVisibility(GONE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(GONE);
        if (mProgressView != null)
            mProgressView.setVisibility(VISIBLE);

    }

    public void stopProgress() {
        // The list and the empty view are both made visible whatever the item count, because
        // checkIfEmpty is not called here.
        setVisibility(VISIBLE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(VISIBLE);
        if (mProgressView != null)
            mProgressView.setVisibility(GONE);
    }

    public void setEmptyMessage(@StringRes int mEmptyMessageResId) {
        if (mEmptyView != null) {
            TextView emptyText = (TextView) mEmptyView.findViewById(android.R.id.title);
            // Resource ids of 0 or less leave the current text of the android.R.id.title TextView
            // unchanged.
            if (mEmptyMessageResId > 0)
                emptyText.setText(mEmptyMessageResId);
        }
    }

    public void setEmptyIcon(@DrawableRes int mEmptyIconResId) {
        if (mEmptyView != null) {
            ImageView emptyImage = (ImageView) mEmptyView.findViewById(android.R.id.icon);
            if (mEmptyIconResId > 0)
                emptyImage.setImageResource(mEmptyIconResId);
            // The tint is applied even when no new icon was set.
            ViewUtils.setIconTint(emptyImage, ViewUtils.getTitleTextColor(getContext()));
        }
    }

    /**
     * This forces the empty state whatever the adapter holds.
     */
    public void startEmptyView() {
        setVisibility(GONE);
        if (mEmptyView != null)
            mEmptyView.setVisibility(VISIBLE);
        if (mProgressView != null)
            mProgressView.setVisibility(GONE);
    }

}
