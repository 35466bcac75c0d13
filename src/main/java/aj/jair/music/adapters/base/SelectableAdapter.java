/*
 * Tracks selected rows by position index in a SparseBooleanArray and notifies the list on each
 * change. Selections are keyed by index, not by item, so inserting or removing items leaves the
 * marks on the same indices.
 */
package aj.jair.music.adapters.base;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<VH>{

	private SparseBooleanArray mSelectedPositions;

	public SelectableAdapter() {
		mSelectedPositions = new SparseBooleanArray();
	}

	public boolean isSelected(int position) {
		return mSelectedPositions.get(position, false);
	}

	public void toggleSelected(int position) {
		// Deletes the entry rather than storing false, so size() stays equal to the number of
		// selected positions.
		if (mSelectedPositions.get(position)) {
			mSelectedPositions.delete(position);
		} else {
			mSelectedPositions.put(position, true);
		}
		notifyItemChanged(position);
	}

	public void clearSelected() {
		mSelectedPositions.clear();
		notifyDataSetChanged();
	}

	public boolean isSelectionEmpty() {
		return mSelectedPositions.size() == 0;
	}

	public int getSelectedCount() {
		return mSelectedPositions.size();
	}
}
