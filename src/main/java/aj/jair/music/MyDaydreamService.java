/*
 * A screensaver (daydream) that shows the current track from the playback service, with previous,
 * play/pause, next and close buttons. onAttachedToWindow inflates the layout, looks up the service
 * and wires the buttons. onDreamingStarted then fills in the artwork and text, so it relies on the
 * views bound in the earlier callback. Transport clicks go through a MediaControllerCompat on the
 * service's session token. onDreamingStopped cancels mAnimator when one is held.
 */
package aj.jair.music;

import aj.jair.music.utils.Utilities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.os.Build;
import android.os.RemoteException;
import android.service.dreams.DreamService;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class MyDaydreamService extends DreamService {

	private static final TimeInterpolator sInterpolator = new LinearInterpolator();

	private ImageView mAlbumArt;
	private TextView mTitle, mAlbum, mArtist;
	private ImageButton mPrevious, mPlay, mNext, mStop;
	private ViewPropertyAnimator mAnimator;
	private final Animator.AnimatorListener mAnimListener = new AnimatorListenerAdapter() {

		@Override
		public void onAnimationEnd(Animator animation) {
		}
	};
	private final Random mRandom = new Random();
	private final Point mPointSize = new Point();

	private MusicPlaybackService musicService;

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The dream must be interactive, or a touch would end it instead of reaching the transport
		// buttons.
		setInteractive(true);
		setFullscreen(true);
		setScreenBright(false);

		setContentView(R.layout.notification_template_expanded_base);

		// The service can be null here; each later use checks for that first.
		musicService = Utilities.getMusicService(getApplication());

		mAlbumArt = (ImageView) findViewById(R.id.notification_expanded_base_image);
		mTitle = (TextView) findViewById(R.id.notification_expanded_base_line_one);
		mAlbum = (TextView) findViewById(R.id.notification_expanded_base_line_two);
		mArtist = (TextView) findViewById(R.id.notification_expanded_base_line_three);
		mPrevious = (ImageButton) findViewById(R.id.notification_expanded_base_previous);
		mPlay = (ImageButton) findViewById(R.id.notification_expanded_base_play);
		mNext = (ImageButton) findViewById(R.id.notification_expanded_base_next);
		mStop = (ImageButton) findViewById(R.id.notification_expanded_base_collapse);

		// One listener serves three buttons and tells them apart by view identity: mPrevious skips
		// back, mNext skips ahead, and any other view is treated as the play button.
		View.OnClickListener transportListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (musicService != null) {
					// Play toggles on the live playing state rather than on the icon currently shown.
					try {
						// Through the service's own session, so its state and notification follow.
						MediaControllerCompat.TransportControls controls = new MediaControllerCompat(
								MyDaydreamService.this, musicService.getSessionToken()).getTransportControls();
						// A new controller is built on each click, so it always targets the
						// service's current session token.
						if (v == mPrevious)
							controls.skipToPrevious();
						else if (v == mNext)
							controls.skipToNext();
						else if (musicService.isPlaying()) {
							controls.pause();
							// Only the play button swaps its icon, right after the command is
							// sent; previous and next leave the icon as it is.
							mPlay.setImageResource(R.drawable.player_play);
						} else {
							controls.play();
							mPlay.setImageResource(R.drawable.player_pause);
						}
					} catch (RemoteException e) {
						// If building the controller throws, the click is only logged and no
						// command is sent.
						e.printStackTrace();
					}
				}
			}
		};
		mPrevious.setOnClickListener(transportListener);
		mPlay.setOnClickListener(transportListener);
		mNext.setOnClickListener(transportListener);

		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() ends the dream, so the close button dismisses the screensaver rather
				// than stopping playback.
				finish();
			}
		});
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();

		// The views are filled only when a service exists and its player is active; otherwise the
		// layout's own contents stay on screen.
		if (musicService != null && musicService.isMediaPlayerActive()) {
			mPlay.setImageResource(musicService.isPlaying() ? R.drawable.player_pause : R.drawable.player_play);
			mAlbumArt.setImageBitmap(musicService.getAlbumArt());
			mTitle.setText(musicService.getTrackName());
			mAlbum.setText(musicService.getAlbumName());
			mArtist.setText(musicService.getArtistName());
		}
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		if (mAnimator != null)
			mAnimator.cancel();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
}
