/*
 * Shows an audio visualizer for whatever the playback service's current media player is playing.
 * Once the host activity exists, the fragment finds the view, links it to that player and adds one
 * line renderer with randomly picked colours. On destroy, the renderers are cleared and the view
 * is released.
 */
package aj.jair.music.fragment.player;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.utils.Utilities;
import aj.jair.music.widgets.visualizer.VisualizerView;
import aj.jair.music.widgets.visualizer.renderer.LineRenderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Random;

public class VisualizerFragment extends Fragment{

	private VisualizerView mVisualizerView;
	
	public static VisualizerFragment newInstance(){
		return new VisualizerFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_visualizer, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadVisualizer();
	}
	
	/**
	 * The view is looked up through the activity rather than this fragment's own view, so this
	 * must run only after the layout is attached. If the service reference is null, the service
	 * has been collected or the view is missing, nothing is linked and no renderer is added.
	 */
	private void loadVisualizer(){
		mVisualizerView = (VisualizerView) getActivity().findViewById(R.id.visualizer);
		WeakReference<MusicPlaybackService> refer = Utilities.getMusicService();
		if(refer != null){
			MusicPlaybackService service = refer.get();
			if(service != null && mVisualizerView != null){
				mVisualizerView.link(service.getMediaPlayer().getCurrentMediaPlayer());
				addLineRenderer();
			}
		}
	}
	
    /**
     * Builds a thin 1px paint for the line and a 5px paint for flashes, each with its own random
     * colour, so the two colours may be the same.
     */
    private void addLineRenderer() {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(1f);
        linePaint.setAntiAlias(true);
        linePaint.setColor(randomColor());

        Paint lineFlashPaint = new Paint();
        lineFlashPaint.setStrokeWidth(5f);
        lineFlashPaint.setAntiAlias(true);
        lineFlashPaint.setColor(randomColor());
        LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);
        mVisualizerView.addRenderer(lineRenderer);
    }

	/**
	 * Picks one entry at random from the colors string array resource; every entry must be a
	 * colour string that Color.parseColor accepts.
	 */
	private int randomColor() {
		Random random = new Random();
		String[] colorsArr = getResources().getStringArray(R.array.colors);
		return Color.parseColor(colorsArr[random.nextInt(colorsArr.length)]);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mVisualizerView != null){
			mVisualizerView.clearRenderer();
			mVisualizerView.release();
		}
	}
}
