/*
 * Gives the wrapper one animator per newly reached row. It fades the row's alpha from 0.7 to full
 * opacity, using ObjectAnimator's default duration.
 */
package aj.jair.music.adapters.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ScrollAnimationAdapter extends BaseAnimatorAdapter {

	public ScrollAnimationAdapter(Context context, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		super(adapter);
	}

	@Override
	protected Animator[] getAnimator(View view) {
		return new Animator[] {
				ObjectAnimator.ofFloat(view, "alpha", 0.7f, 1.0f)
		};
	}
}
