package aj.jair.music.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Path bar of the folders browser: one crumb per folder from the root down to the deepest folder
 * opened, the active one highlighted. Tapping a crumb reports it through the SelectionCallback.
 */
public class BreadCrumbLayout extends HorizontalScrollView implements View.OnClickListener {

    private final LinearLayout mChildFrame;
    private final List<Crumb> mCrumbs = new ArrayList<>();
    private final List<Crumb> mHistory = new ArrayList<>();
    private int mActive = -1;
    private int mColorActive, mColorDefault;
    private SelectionCallback mCallback;

    public BreadCrumbLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mChildFrame = new LinearLayout(context);
        addView(mChildFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setColorActive(int color) {
        mColorActive = color;
        updateColors();
    }

    public void setColorDefault(int color) {
        mColorDefault = color;
        updateColors();
    }

    public void setCallback(SelectionCallback callback) {
        mCallback = callback;
    }

    public void addHistory(Crumb crumb) {
        mHistory.add(crumb);
    }

    public int getActiveIndex() {
        return mActive;
    }

    public Crumb getCrumb(int index) {
        return mCrumbs.get(index);
    }

    /**
     * Makes the crumb's folder active. A folder already on the bar (a parent of the deepest one
     * opened) is only highlighted, so the deeper crumbs stay; any other folder, or forceRecreate,
     * rebuilds the bar from the root down to it.
     */
    public void setActiveOrAdd(Crumb crumb, boolean forceRecreate) {
        int index = mCrumbs.indexOf(crumb);
        if (forceRecreate || index < 0) {
            mCrumbs.clear();
            mChildFrame.removeAllViews();
            File parent = crumb.getFile().getParentFile();
            while (parent != null) {
                mCrumbs.add(0, new Crumb(parent));
                parent = parent.getParentFile();
            }
            mCrumbs.add(crumb);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getResources().getDisplayMetrics());
            for (Crumb c : mCrumbs) {
                TextView view = new TextView(getContext());
                view.setPadding(padding, padding, padding, padding);
                view.setText(c.getTitle());
                view.setOnClickListener(this);
                mChildFrame.addView(view);
            }
            index = mCrumbs.size() - 1;
        }
        mActive = index;
        updateColors();
        final View activeView = mChildFrame.getChildAt(mActive);
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(activeView.getLeft(), 0);
            }
        });
    }

    private void updateColors() {
        for (int i = 0; i < mChildFrame.getChildCount(); i++) {
            ((TextView) mChildFrame.getChildAt(i)).setTextColor(i == mActive ? mColorActive : mColorDefault);
        }
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            int index = mChildFrame.indexOfChild(v);
            mCallback.onCrumbSelection(mCrumbs.get(index), index);
        }
    }

    public interface SelectionCallback {
        void onCrumbSelection(Crumb crumb, int index);
    }

    /**
     * One folder of the path, with the list position the browser had scrolled to in it.
     */
    public static class Crumb {

        private final File mFile;
        private int mScrollPos;

        public Crumb(File file) {
            mFile = file;
        }

        public File getFile() {
            return mFile;
        }

        public void setScrollPosition(int scrollPosition) {
            mScrollPos = scrollPosition;
        }

        /**
         * The root has an empty name, so it shows its path "/".
         */
        String getTitle() {
            return mFile.getName().isEmpty() ? mFile.getPath() : mFile.getName();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Crumb && mFile.equals(((Crumb) o).mFile);
        }

        @Override
        public int hashCode() {
            return mFile.hashCode();
        }
    }
}
