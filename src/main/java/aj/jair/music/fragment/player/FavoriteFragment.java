package aj.jair.music.fragment.player;

import aj.jair.music.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Overlay on the album art when the song's favourite state is toggled: a full heart for added, an
 * outlined one for removed. The heart pops up, fades out, and the fragment then removes itself so
 * the art fragment is on top again.
 */
public class FavoriteFragment extends Fragment {

    private static final String IS_FAVORITE = "is_favorite";

    public static FavoriteFragment newInstance(boolean isFavorite) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_FAVORITE, isFavorite);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        ImageView heart = new ImageView(getActivity());
        heart.setImageResource(getArguments().getBoolean(IS_FAVORITE)
                ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        layout.addView(heart, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View heart = ((ViewGroup) view).getChildAt(0);
        heart.setScaleX(0f);
        heart.setScaleY(0f);
        heart.animate().scaleX(1f).scaleY(1f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                heart.animate().alpha(0f).setStartDelay(500).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // A newer toggle may already have replaced this overlay.
                        if (isAdded()) {
                            getFragmentManager().beginTransaction().remove(FavoriteFragment.this)
                                    .commitAllowingStateLoss();
                        }
                    }
                });
            }
        });
    }
}
