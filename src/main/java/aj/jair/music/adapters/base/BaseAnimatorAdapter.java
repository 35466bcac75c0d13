/*
 * Wraps another adapter, passing view creation, binding and item count straight through, and adds
 * an entrance animation. Animators from getAnimator play only when the bound position is beyond
 * every position bound before. Any other bind calls ViewUtils.clear on the row instead. For
 * example, binding 0 to 5 animates each row; scrolling back to 3 clears it; reaching 6 animates
 * again.
 */
package aj.jair.music.adapters.base;

import aj.jair.music.utils.ViewUtils;

import android.animation.Animator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseAnimatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> mTargetAdapter;

	private int mLastPosition = -1;

	public BaseAnimatorAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		mTargetAdapter = adapter;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return mTargetAdapter.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		mTargetAdapter.onBindViewHolder(holder, position);

		if (position > mLastPosition) {
			Animator[] animators = getAnimator(holder.itemView);
			for (Animator anim : animators) {
				anim.start();
			}
			// This mark only grows and is never reset, even when the wrapped data changes, so
			// reloaded rows at old positions do not animate.
			mLastPosition = position;
		} else {
            ViewUtils.clear(holder.itemView);
		}
	}

	@Override
	public int getItemCount() {
		return mTargetAdapter.getItemCount();
	}

	// Observers of this wrapper also observe the wrapped adapter, so its own notifications reach
	// the list.
	@Override
	public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.registerAdapterDataObserver(observer);
		mTargetAdapter.registerAdapterDataObserver(observer);
	}

	@Override
	public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
		super.unregisterAdapterDataObserver(observer);
		mTargetAdapter.unregisterAdapterDataObserver(observer);
	}

	protected abstract Animator[] getAnimator(View view);
}
