/*
 * Hosts a sliding now-playing panel for any screen that extends it, and drives that panel from the
 * media session of MusicPlaybackService. onCreate connects a MediaBrowserCompat, and on connection
 * a MediaControllerCompat is registered. Its metadata and playback-state callbacks refill the
 * collapsed bar and the expanded player, while a Handler task refreshes time and progress every
 * 100 ms. Buttons, swipes, the seek bar and the toolbar menu become transport controls, custom
 * actions or commands on that same controller, and initPlayback starts a new queue for subclasses
 * or for a file opened from another app. Subclasses must call setLayoutResource before onCreate,
 * and their layout must hold the panel, bar and player views looked up here.
 */
package aj.jair.music.activity.base;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.activity.InnerList;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.database.FavoritesStore;
import aj.jair.music.database.MostPlayedStore;
import aj.jair.music.database.RecentStore;
import aj.jair.music.dialog.FetchLyricsDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.player.ArtFragment;
import aj.jair.music.fragment.player.FavoriteFragment;
import aj.jair.music.fragment.player.LyricsFragment;
import aj.jair.music.fragment.player.QueueFragment;
import aj.jair.music.model.Artist;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.LyricsFoundListener;
import aj.jair.music.receiver.OnColorExtracted;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.receiver.OnSwipeTouchListener;
import aj.jair.music.receiver.SwipeClickListener;
import aj.jair.music.utils.DiskQueueHelper;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.RepeatUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.bottompanel.SlidingUpPanelLayout;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

public class PlayableActivity extends ThemableActivity implements SeekBar.OnSeekBarChangeListener,
    OnSongPlayed, OnColorExtracted, Toolbar.OnMenuItemClickListener {
    private static final String TAG = "PlayableActivity";
    /**
     * Delay in milliseconds between refreshes of the time labels and both progress views, so a
     * running refresh chain ticks ten times per second.
     */
    private static final int PROGRESS_UPDATE_TIMER_VALUE = 100;
    /**
     * Created with the activity on the main thread, so every posted task, delayed start and
     * ResultReceiver reply below runs on the UI thread and may touch views directly.
     */
    private final Handler mHandler = new Handler();
    protected DrawerLayout mDrawerLayout;
    protected SlidingUpPanelLayout mPlayingLayout;
    private TextView mCollapseTitle, mCollapseAlbum, mExpandedSongName, mExpandedAlbumName,
        mCurrentDurationLabel, mTotalDurationLabel;
    private ProgressBar mSongProgress;
    private ImageButton mCollapsePlayPause, mExpandedNext, mExpandedBack, mExpandedRepeat,
        mExpandedShuffle;
    private FloatingActionButton mExpandedPlay;
    private View mNowPlayingBar;
    private ObjectAnimator mBlinkAnimator;
    private MenuItem mFavoriteItem;
    private MediaBrowserCompat mMediaBrowser;
    private SeekBar mSongSeekBar;
    private Toolbar mToolbar;
    private RecentStore mRecentStore;
    private FavoritesStore mFavoriteStore;
    /**
     * mLayoutResource must be set through setLayoutResource before onCreate inflates it.
     * mPreviousNavigationBarColor holds the last darkened palette colour and is the start colour
     * of the next colour transition. mPreviousStatusBarColor is saved when the panel expands so it
     * can be put back on collapse.
     */
    private int mLayoutResource, mPreviousNavigationBarColor, mPreviousStatusBarColor;
    /**
     * Path of the song whose art fragment was last committed; loadArtwork compares it with the
     * current queue path to decide whether the art must be replaced.
     */
    private String mPreviousSongPath;
    private MostPlayedStore mMostPlayedStore;

    /**
     * Self-rescheduling refresh: each run updates the labels and bars, then posts itself again
     * after 100 ms. It keeps going until removeProgressBar removes it from mHandler. Each tick
     * reads the controller's playback state and metadata, so it must only run while both exist.
     */
    private final Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateTimeAndProgress();
            // Running this thread
            mHandler.postDelayed(this, PROGRESS_UPDATE_TIMER_VALUE);
        }
    };

    /**
     * Runs once the browser reaches the playback service. It is the only place the media
     * controller is created, so every getSupportMediaController call elsewhere depends on this
     * having happened.
     */
    private MediaBrowserCompat.ConnectionCallback mConnectionCallbacks = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
            super.onConnected();
            try {
                // The controller is built from the session token handed over by the service, and
                // the callback is registered before it becomes the activity's support controller,
                // so no metadata or state change is missed once other code starts using it.
                MediaControllerCompat mediaController = new MediaControllerCompat(getBaseContext(),
                    mMediaBrowser.getSessionToken());
                mediaController.registerCallback(mMediaControllerCallback);
                setSupportMediaController(mediaController);

                // Without storage permission the controller is still set up, but neither a file
                // launch nor a restore of the saved queue is attempted.
                if(ActivityCompat.checkSelfPermission(PlayableActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    if(getIntent() != null && getIntent().getData() != null) {
                        // A data URI in the launching intent means another app opened a single
                        // audio file. Its path becomes a one-song list played from index 0; any
                        // other launch restores whatever queue or playback already exists through
                        // initNowPlayingBar.
                        final String path = getIntent().getData().getPath();
                        if(path != null) {
                            Log.d(TAG, "Invoked from file");
                            final ArrayList<Song> mSongs = new ArrayList<>();
                            mSongs.add(MusicUtils.getSongFromPath(getBaseContext(), path));
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    initPlayback(mSongs, 0);
                                }
                            }, 740);
                        } else {
                            initNowPlayingBar();
                        }
                    } else {
                        initNowPlayingBar();
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
        }
    };

    /**
     * Listener on the session: metadata changes rebuild the panel contents, and playback-state
     * changes keep the play/pause icons and the blinking position label in step with the player.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback =
        new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                super.onMetadataChanged(metadata);
                Log.d(TAG, "onMetadataChanged() called with: " + "metadata = [" + metadata + "]");
                // Null metadata makes loadSlidingPanel hide the panel, which also stops the
                // progress task.
                loadSlidingPanel(metadata);
            }

            @Override
            public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                super.onPlaybackStateChanged(state);
                Log.d(TAG, "onPlaybackStateChanged() called with: " + "state = [" + state + "]");
                // The expanded FAB and the blink are only touched while the panel is expanded;
                // otherwise onPanelExpanded sets them from the current state when the panel next
                // opens. Other states, such as stopped, change nothing here.
                switch (state.getState()) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        mCollapsePlayPause.setImageResource(R.drawable.ic_pause);
                        if (mPlayingLayout != null && isPanelExpanded()) {
                            mExpandedPlay.setImageResource(R.drawable.ic_pause);
                            mBlinkAnimator.end();
                        }
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        mCollapsePlayPause.setImageResource(R.drawable.ic_play);
                        if (mPlayingLayout != null && isPanelExpanded()) {
                            mExpandedPlay.setImageResource(R.drawable.ic_play);
                            mBlinkAnimator.start();
                        }
                        break;
                    // A skip starts a new song, so the labels are refreshed at once and the
                    // expanded button shows pause without the panel-state check used above. Any
                    // blink left over from a pause is ended.
                    case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                    case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                        Log.d(TAG, "onPlaybackStateChanged: Skipping song");
                        updateTimeAndProgress();
                        mExpandedPlay.setImageResource(R.drawable.ic_pause);
                        mBlinkAnimator.end();
                        break;
                }
            }
        };

    /**
     * Must be called before onCreate, because onCreate passes this value straight to
     * setContentView. The value also selects which layouts get the status bar fading in
     * onPanelSlide.
     */
    public void setLayoutResource(@LayoutRes int layoutResource) {
        mLayoutResource = layoutResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The browser connects asynchronously; its callbacks use the views bound by initViews
        // below. initViews must also run before initAppBar and setupViews, which read the fields
        // it fills.
        super.onCreate(savedInstanceState);
        mMediaBrowser = new MediaBrowserCompat(this,
            new ComponentName(this, MusicPlaybackService.class),
            mConnectionCallbacks, null); // optional Bundle
        mMediaBrowser.connect();
        setContentView(mLayoutResource);
        initViews();
        initAppBar();
        setupViews();
        initDatabases();
    }

    /**
     * Sets up two toolbars. The optional main toolbar becomes the action bar in the primary
     * colour. The nowPlaying toolbar inside the expanded panel gets the player menu, and its
     * navigation icon collapses the panel. Its item clicks go to onMenuItemClick, and the
     * favourite item is kept for later icon updates.
     */
    private void initAppBar() {
        final Toolbar nowPlaying = (Toolbar) findViewById(R.id.nowPlaying);
        ViewCompat.setElevation(nowPlaying, 0);
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(getPrimaryColor());
            setSupportActionBar(mToolbar);
        }
        nowPlaying.inflateMenu(R.menu.now_playing_items);
        mFavoriteItem = nowPlaying.getMenu().findItem(R.id.add_to_favorite);
        nowPlaying.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsePanel();
            }
        });
        nowPlaying.setOnMenuItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs each time the options menu is built, recolouring the main toolbar icons for the
        // primary colour when that toolbar exists.
        if (mToolbar != null) {
            ViewUtils.colorToolbar(this, mToolbar, getPrimaryColor());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Binds every view the panel needs. The collapsed bar is the small strip shown at the bottom;
     * the expanded views form the full player. The seek bar reports to this activity's SeekBar
     * listener methods.
     */
    private void initViews() {
        mPlayingLayout = (SlidingUpPanelLayout) findViewById(R.id.bottom);
        mNowPlayingBar = findViewById(R.id.nowPlayingBar);
        ImageView mCollapseAlbumArt = (ImageView) findViewById(R.id.nowPlayingAlbumArt);
        if(mCollapseAlbumArt != null) {
            mCollapseAlbumArt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only
                    // brings up the system volume slider, so tapping the small album art opens
                    // volume control.
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
            });
        }
        ViewUtils.setIconTintWRTNowPlaying(this, mCollapseAlbumArt, isDark());
        mCollapsePlayPause = (ImageButton) findViewById(R.id.nowPlayingBarPlayButton);
        mCollapseTitle = (TextView) findViewById(R.id.nowPlayingBarTitle);
        mCollapseAlbum = (TextView) findViewById(R.id.nowPlayingBarSubtitle);
        mSongProgress = (ProgressBar) findViewById(R.id.songProgress);

        // Expanded SlidingUpLayout
        mExpandedSongName = (TextView) findViewById(R.id.songName);
        mExpandedAlbumName = (TextView) findViewById(R.id.songAlbum);
        mExpandedPlay = (FloatingActionButton) findViewById(R.id.btnPlay);
        mExpandedNext = (ImageButton) findViewById(R.id.btnNext);
        mExpandedBack = (ImageButton) findViewById(R.id.btnPrevious);
        mExpandedRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        mExpandedShuffle = (ImageButton) findViewById(R.id.btnShuffle);
        mSongSeekBar = (SeekBar) findViewById(R.id.songProgressBar);
        mCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        mTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        mSongSeekBar.setOnSeekBarChangeListener(this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    private void setupViews() {
        // Hardware volume keys then change the music stream while this screen is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ViewUtils.setProgressColor(mSongProgress, getSecondaryColor());
        ViewUtils.setSeekBarColor(mSongSeekBar, getSecondaryColor());
        ViewUtils.setIconTintWRTNowPlaying(this, mCollapsePlayPause, isDark());
        mNowPlayingBar.setBackgroundColor(ContextCompat.getColor(this,
            isDark() ? R.color.bgNowPlayingDark : android.R.color.white));
        mCollapseTitle.setTextColor(ViewUtils.getTitleTextColor(this));
        mCollapseAlbum.setTextColor(ViewUtils.getSubtitleTextColor(this));
        ViewCompat.setElevation(mExpandedPlay,
            getResources().getDimensionPixelOffset(R.dimen.fabElevation));
        // Horizontal swipes on the collapsed bar skip tracks: left goes to the next song, right to
        // the previous one. Both use the session's transport controls.
        mNowPlayingBar.setOnTouchListener(
            new OnSwipeTouchListener(PlayableActivity.this, new SwipeClickListener() {
                @Override
                public void onSwipeLeft() {
                    getSupportMediaController().getTransportControls().skipToNext();
                }

                @Override
                public void onSwipeRight() {
                    getSupportMediaController().getTransportControls().skipToPrevious();
                }
            }));
        // Blinking position label while paused: the text colour runs from transparent to white
        // over 740 ms, then reverses, and repeats with no end until end() or cancel() is called
        // from the state callbacks or onPanelExpanded.
        mBlinkAnimator = ObjectAnimator
            .ofInt(mCurrentDurationLabel, "textColor", ContextCompat.getColor(getBaseContext(),
                android.R.color.transparent), ContextCompat.getColor(getBaseContext(),
                android.R.color.white));
        mBlinkAnimator.setDuration(740);
        mBlinkAnimator.setEvaluator(new ArgbEvaluator());
        mBlinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mBlinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mBlinkAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Ending or cancelling could leave the label at a mid-blink or transparent colour, so
            // both paths force it back to solid white.
            @Override
            public void onAnimationEnd(Animator animator) {
                mCurrentDurationLabel.setTextColor(ContextCompat.getColor(getBaseContext(),
                    android.R.color.white));
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                mCurrentDurationLabel.setTextColor(ContextCompat.getColor(getBaseContext(),
                    android.R.color.white));
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Both play buttons toggle through the same helper, which decides between play and pause
        // from the controller. The icons themselves are changed only by the playback-state
        // callback.
        mCollapsePlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicUtils.switchPlayPause(getSupportMediaController());
            }
        });
        mExpandedPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicUtils.switchPlayPause(getSupportMediaController());
            }
        });
        mExpandedNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportMediaController().getTransportControls().skipToNext();
            }
        });
        mExpandedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportMediaController().getTransportControls().skipToPrevious();
            }
        });
        // Cycles repeat modes in the order none, all, one, none: REPEAT_ONE goes to NONE, REPEAT
        // goes to REPEAT_ONE, and every other stored value goes to REPEAT. The toast starts as the
        // repeat-all message and is overwritten in the first two cases.
        mExpandedRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int state = RepeatUtils.getState(getBaseContext());
                int toast_message = R.string.repeatAll_toast, new_state;
                switch (state) {
                    case RepeatUtils.STATE_REPEAT_ONE:
                        //Repeat Off selected
                        mExpandedRepeat.setImageResource(R.drawable.ic_repeat_off);
                        toast_message = R.string.repeatNo_toast;
                        new_state = RepeatUtils.STATE_NONE;
                        break;
                    case RepeatUtils.STATE_REPEAT:
                        //Repeat current selected
                        mExpandedRepeat.setImageResource(R.drawable.ic_repeat_one);
                        toast_message = R.string.repeatCurrent_toast;
                        new_state = RepeatUtils.STATE_REPEAT_ONE;
                        break;
                    default:
                        //Repeat ALL selected
                        new_state = RepeatUtils.STATE_REPEAT;
                        mExpandedRepeat.setImageResource(R.drawable.ic_repeat);
                        break;
                }
                // The chosen mode goes to the service as a custom action whose name equals the key
                // of its int extra. The icon is updated at once, while the stored state is read
                // back through RepeatUtils.
                Bundle bundle = new Bundle();
                bundle.putInt("aj.jair.music.repeat", new_state);
                getSupportMediaController().getTransportControls()
                    .sendCustomAction("aj.jair.music.repeat", bundle);
                Toast mToast = Toast.makeText(getBaseContext(), toast_message,
                    Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
        mExpandedShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current shuffle flag is read from preferences and its inverse is sent as a
                // custom action. The icon and toast show that new value straight away; this
                // handler writes no preference itself.
                boolean shuffle = PrefUtils.isShuffle(getBaseContext());
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("aj.jair.music.shuffle", !shuffle);
                getSupportMediaController().getTransportControls()
                    .sendCustomAction("aj.jair.music.shuffle", mBundle);
                mExpandedShuffle.setImageResource(!shuffle
                    ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_disabled);
                Toast mToast = Toast.makeText(getBaseContext(),
                    (!shuffle ? R.string.shuffleOn_toast : R.string.shuffleNo_toast), Toast.LENGTH_SHORT);
                mToast.setGravity(Gravity.CENTER, 0, 0);
                mToast.show();
            }
        });
        // Two panel listeners: Lollipop and later tint the real status and navigation bars, while
        // older versions only use the tint manager for the status bar.
        if (Utilities.hasLollipopApi()) {
            mPlayingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onPanelSlide(View panel, float slideOffset) {
                    // Past 20% open, the expanded toolbar and art area are made visible.
                    if (slideOffset > 0.2f) {
                        animateBottomPlaybackControls(View.GONE);
                    }
                    // The collapsed bar fades as the panel rises: at slideOffset 0.25 its alpha is
                    // 0.75. Once fully open, alpha 0 makes the bar invisible, so it no longer
                    // shows or takes touches under the player.
                    mNowPlayingBar.setAlpha(1 - slideOffset);
                    mNowPlayingBar.setVisibility(mNowPlayingBar.getAlpha() == 0f
                        ? View.INVISIBLE : View.VISIBLE);
                    if ((mLayoutResource == R.layout.innerlist_playing_panel)
                        || (mLayoutResource == R.layout.search_playing_panel)) {
                        // Only the inner-list and search layouts fade the status bar. Below 80%
                        // open, alpha = 255 × (1 − offset) replaces the top byte of the primary
                        // status colour: at offset 0.5 alpha is 127, so the colour becomes (127 <<
                        // 24) plus its own RGB bits. Above 0.8 the last value set stays.
                        if (slideOffset < 0.8f) {
                            final int MAX_ALPHA = 255;
                            int alpha = (int) (MAX_ALPHA * (1 - slideOffset));
                            alpha = Math.min(MAX_ALPHA, Math.max(0, alpha));
                            getWindow().setStatusBarColor(
                                (alpha << 24) + (0x00ffffff & ViewUtils
                                    .getStatusBarColor(getPrimaryColor())));
                        }
                    }
                }

                // Refreshes everything that may have changed while the panel was closed
                // (favourite, repeat and shuffle icons). It then makes the art area the drag
                // handle, with touch events enabled on it, so the panel can be pulled down from
                // there.
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onPanelExpanded(View panel) {
                    updateFavoriteItem();
                    loadRepeatButton();
                    mExpandedShuffle
                        .setImageResource(PrefUtils.isShuffle(getBaseContext())
                            ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_disabled);
                    mPlayingLayout.setEnableDragViewTouchEvents(true);
                    mPlayingLayout.setDragView(findViewById(R.id.songThumbnail));
                    // The navigation bar animates to the colour last taken from the album art. The
                    // status bar colour is saved first so onPanelCollapsed can put it back, and it
                    // is made transparent on every layout but the main one.
                    animateNavigationBar(mPreviousNavigationBarColor);
                    mPreviousStatusBarColor = getWindow().getStatusBarColor();
                    if (mLayoutResource != R.layout.main_content) {
                        getWindow().setStatusBarColor(ContextCompat.getColor(getBaseContext(),
                            android.R.color.transparent));
                    }
                    // The light status bar flag is cleared only when it is the sole visibility
                    // flag set, so light-theme dark icons do not sit over the player.
                    if (Utilities.hasMarshmallowApi() && getWindow().getDecorView()
                        .getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) {
                        getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                    // The drawer stays locked closed while the player covers the screen, so edge
                    // swipes cannot open it behind the panel.
                    if (mDrawerLayout != null) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                    if (MusicUtils.isPlaying(getSupportMediaController())) {
                        mExpandedPlay.setImageResource(R.drawable.ic_pause);
                        mBlinkAnimator.end();
                    } else {
                        mExpandedPlay.setImageResource(R.drawable.ic_play);
                        mBlinkAnimator.start();
                    }
                }

                // Undoes the expanded state: hides the expanded toolbar, sets the bar icon from
                // the real state, makes the collapsed bar the drag handle again, unlocks the
                // drawer, sets the recent-apps colour to the primary colour and animates the
                // navigation bar to black.
                @Override
                @TargetApi(Build.VERSION_CODES.M)
                public void onPanelCollapsed(View panel) {
                    animateBottomPlaybackControls(View.VISIBLE);
                    mCollapsePlayPause.setImageResource(MusicUtils.isPlaying(getSupportMediaController())
                        ? R.drawable.ic_pause : R.drawable.ic_play);
                    mPlayingLayout.setDragView(findViewById(R.id.nowPlayingBar));
                    if (mDrawerLayout != null) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                    ViewUtils.setRecentBarColor(PlayableActivity.this, getPrimaryColor());
                    animateNavigationBar(ContextCompat.getColor(getBaseContext(),
                        android.R.color.black));
                    // Only the albums layout restores the status bar colour saved on expand; the
                    // others keep whatever value their slide left.
                    if (mLayoutResource == R.layout.albums_playing_panel) {
                        getWindow().setStatusBarColor(mPreviousStatusBarColor);
                    }
                    // On Marshmallow and later a light status bar colour gets dark icons again.
                    // This mirrors the clearing done in onPanelExpanded.
                    if (Utilities.hasMarshmallowApi()
                        && !ViewUtils.isColorDark(
                        ViewUtils.getStatusBarColor(getPrimaryColor()))) {
                        getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        } else {
            // Older releases lack window bar colours, so this listener only fades the collapsed
            // bar, refreshes the player controls, moves the drag handle and tints the status bar
            // through the tint manager when there is one.
            mPlayingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    if (slideOffset > 0.2f) {
                        animateBottomPlaybackControls(View.GONE);
                    }
                    mNowPlayingBar.setAlpha(1 - slideOffset);
                    mNowPlayingBar.setVisibility(mNowPlayingBar.getAlpha() == 0f
                        ? View.INVISIBLE : View.VISIBLE);
                }

                @Override
                public void onPanelExpanded(View panel) {
                    updateFavoriteItem();
                    loadRepeatButton();
                    mExpandedShuffle
                        .setImageResource(PrefUtils.isShuffle(getBaseContext())
                            ? R.drawable.ic_shuffle : R.drawable.ic_shuffle_disabled);
                    mPlayingLayout.setEnableDragViewTouchEvents(true);
                    mPlayingLayout.setDragView(findViewById(R.id.songThumbnail));
                    if (mTintManager != null) {
                        mTintManager.setStatusBarTintColor(ContextCompat.getColor(getBaseContext(),
                            R.color.transparentActionBar));
                    }
                    if (mDrawerLayout != null) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                    if (MusicUtils.isPlaying(getSupportMediaController())) {
                        mExpandedPlay.setImageResource(R.drawable.ic_pause);
                        mBlinkAnimator.end();
                    } else {
                        mExpandedPlay.setImageResource(R.drawable.ic_play);
                        mBlinkAnimator.start();
                    }
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    animateBottomPlaybackControls(View.VISIBLE);
                    mCollapsePlayPause.setImageResource(MusicUtils.isPlaying(getSupportMediaController())
                        ? R.drawable.ic_pause : R.drawable.ic_play);
                    if (mTintManager != null) {
                        mTintManager.setStatusBarTintColor(getPrimaryColor());
                    }
                    mPlayingLayout.setDragView(findViewById(R.id.nowPlayingBar));
                    if (mDrawerLayout != null) {
                        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }
    }

    /**
     * Opened after the views are set up; the stores are used by initPlayback, updateFavoriteItem
     * and the menu handler, none of which can run before onCreate finishes.
     */
    private void initDatabases() {
        mFavoriteStore = FavoritesStore.getInstance(getBaseContext());
        mMostPlayedStore = MostPlayedStore.getInstance(getBaseContext());
        mRecentStore = RecentStore.getInstance(getBaseContext());
    }

    /**
     * Entry point for new metadata. The text and bars are filled first, the art fragment is
     * replaced, then the labels are refreshed and a progress refresh chain is posted.
     */
    private void loadSlidingPanel(MediaMetadataCompat metadata) {
        Log.d(TAG, "loadSlidingPanel: " + metadata);
        if (metadata != null) {
            setBasicPanel(metadata);
            loadArtwork(true, metadata);
            updateTimeAndProgress();
            updateProgressBar();
        } else {
            hidePanel();
        }
    }

    /**
     * Stops only when connected, nothing is playing and the panel is not hidden. A paused song
     * with a visible panel is stopped when the activity is destroyed; a song still playing keeps
     * going.
     */
    private void stopMusic() {
        if (getSupportMediaController() != null && !MusicUtils.isPlaying(getSupportMediaController())
            && !isPanelHidden()) {
            getSupportMediaController().getTransportControls().stop();
        }
    }

    /**
     * Shows the repeat icon for the stored mode without changing it: repeat-one and repeat-all get
     * their own icons, and every other value shows repeat off.
     */
    private void loadRepeatButton() {
        int state = RepeatUtils.getState(this);
        switch (state) {
            case RepeatUtils.STATE_REPEAT_ONE:
                mExpandedRepeat.setImageResource(R.drawable.ic_repeat_one);
                break;
            case RepeatUtils.STATE_REPEAT:
                mExpandedRepeat.setImageResource(R.drawable.ic_repeat);
                break;
            default:
                mExpandedRepeat.setImageResource(R.drawable.ic_repeat_off);
                break;
        }
    }

    /**
     * Called with GONE while the panel opens: the art container and the expanded toolbar are made
     * visible, each only if it exists. Called with VISIBLE on collapse: only the expanded toolbar
     * is made invisible, because the collapsed bar takes over.
     */
    private void animateBottomPlaybackControls(int visibility) {
        FrameLayout mTransparentPlayingControls = (FrameLayout) findViewById(R.id.songThumbnail);
        Toolbar mNowPlayingToolbarLayout = (Toolbar) findViewById(R.id.nowPlaying);
        AlphaAnimation visible = new AlphaAnimation(0f, 1f);
        visible.setDuration(200);
        if (visibility == View.VISIBLE) {
            if (mNowPlayingToolbarLayout != null) {
                mNowPlayingToolbarLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            boolean transparentControlsNotVisible =
                mTransparentPlayingControls != null && mTransparentPlayingControls
                    .getVisibility() != View.VISIBLE;
            if (transparentControlsNotVisible) {
                mTransparentPlayingControls.setVisibility(View.VISIBLE);
            }
            if (mNowPlayingToolbarLayout != null) {
                mNowPlayingToolbarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes the title and subtitle to both the collapsed and the expanded views. The subtitle is
     * the artist when the showArtistName preference is true and the album otherwise, with false as
     * the default.
     */
    private void setBasicPanel(MediaMetadataCompat metadata) {
        Log.d(TAG, "setBasicPanel: ");
        boolean showArtist = PrefUtils.getBoolean(getBaseContext(), "showArtistName", false);
        CharSequence name = metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE);
        CharSequence subtitle = showArtist
            ? metadata.getText(MediaMetadataCompat.METADATA_KEY_ARTIST)
            : metadata.getText(MediaMetadataCompat.METADATA_KEY_ALBUM);
        boolean isPlaying = MusicUtils.isPlaying(getSupportMediaController());
        mCollapseTitle.setText(name);
        mCollapseAlbum.setText(subtitle);
        // Progress is worked out from the controller's current position and the duration stored in
        // the new metadata, so both bars start at the right place before the refresh chain takes
        // over.
        int progress = Utilities.getProgress(
            MusicUtils.getCurrentPosition(getSupportMediaController()),
            MusicUtils.getDuration(metadata));
        mSongProgress.setProgress(progress);
        mCollapsePlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        mExpandedSongName.setText(name);
        mExpandedAlbumName.setText(subtitle);
        mSongSeekBar.setProgress(progress);
    }

    /**
     * Any fragment on the back stack (queue, lyrics) is popped first, so a new song always returns
     * to the art view. An IllegalStateException from popping after state was saved is caught and
     * logged.
     */
    private void loadArtwork(boolean animate, MediaMetadataCompat metadata) {
        Log.d(TAG, "loadArtwork() called with: " + "animate = [" + animate + "]");
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() != 0) {
            try {
                fragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        Fragment artFragment = fragmentManager.findFragmentById(R.id.songThumbnail);
        final String path = QueueManager.getInstance().getCurrentSongPath();
        final String name = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        final String albumart = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // Since loadSlidingPanel always passes true, every metadata change commits a new
        // ArtFragment. The check on fragment type and previous path only narrows this for a false
        // argument. commitAllowingStateLoss lets the swap happen even after onSaveInstanceState,
        // at the cost of that change not being saved.
        if (!(artFragment instanceof ArtFragment) || animate
            || mPreviousSongPath == null || !mPreviousSongPath.equals(path)) {
            mPreviousSongPath = path;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.songThumbnail, ArtFragment.newInstance(albumart, name, path));
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh chain while the user drags, so ticks cannot move the thumb under the
        // finger.
        removeProgressBar();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The released thumb position is turned into milliseconds of the current song's duration
        // and sent as a seek. After that the refresh chain restarts.
        final int mTotalDuration = (int)
            MusicUtils.getDuration(getSupportMediaController().getMetadata());
        final int mCurrentPosition = Utilities
            .progressToTimer(seekBar.getProgress(), mTotalDuration);
        getSupportMediaController().getTransportControls()
            .seekTo(mCurrentPosition);
        updateProgressBar();
    }

    /**
     * Each call posts one more run of the task. removeProgressBar removes every pending post of it
     * in one call.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, PROGRESS_UPDATE_TIMER_VALUE);
    }

    public void removeProgressBar() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * Needs a connected controller that has both a playback state and metadata. The same progress
     * value goes to the thin bar under the collapsed strip and to the seek bar in the expanded
     * player.
     */
    private void updateTimeAndProgress() {
        long currentDuration = getSupportMediaController().getPlaybackState().getPosition();
        long totalDuration = getSupportMediaController().getMetadata()
            .getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
        mTotalDurationLabel.setText(Utilities.milliSecondsToTimer(totalDuration));
        mCurrentDurationLabel.setText(Utilities.milliSecondsToTimer(currentDuration));
        //Updating progress bar
        final int progress = Utilities.getProgress(currentDuration, totalDuration);
        mSongProgress.setProgress(progress);
        mSongSeekBar.setProgress(progress);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setExtractedColors(final Palette palette) {
        final View toolbarContainer = findViewById(R.id.songMeta);
        // Bottom bar layout where songs controls are located at
        View bottomLayout = findViewById(R.id.player_footer_bg);

        // Colors
        final boolean useVibrantColors = PrefUtils
            .getBoolean(getBaseContext(), "useVibrantColors", false);
        int darkenedColor, vibrantColor, seekColor = ContextCompat.getColor(this, android.R.color.white);

        // With the tinted title box on, the vibrant or muted swatches are chosen by the
        // useVibrantColors preference. The theme colours and white are the fallbacks when a swatch
        // is missing from the palette. With it off, the theme colours are used and the thumb stays
        // white.
        if (PrefUtils.useTintedTitleBox(this)) {
            if (useVibrantColors) {
                darkenedColor = palette.getDarkVibrantColor(getPrimaryColor());
                vibrantColor = palette.getVibrantColor(getSecondaryColor());
                seekColor = palette.getLightVibrantColor(ContextCompat.getColor(this,
                    android.R.color.white));
            } else {
                darkenedColor = palette.getDarkMutedColor(getPrimaryColor());
                vibrantColor = palette.getMutedColor(getSecondaryColor());
                seekColor = palette.getLightMutedColor(ContextCompat.getColor(this,
                    android.R.color.white));
            }
        } else {
            darkenedColor = getPrimaryColor();
            vibrantColor = getSecondaryColor();
        }

        mExpandedPlay.setBackgroundTintList(ColorStateList.valueOf(vibrantColor));
        ViewUtils.setSeekBarColor(mSongSeekBar, vibrantColor);
        if (Utilities.hasJellyBeanApi()) {
            mSongSeekBar.getThumb().setColorFilter(seekColor, PorterDuff.Mode.SRC_IN);
        }
        View background = findViewById(R.id.background);
        if (background != null) {
            background.setBackgroundColor(ViewUtils.getStatusBarColor(darkenedColor));
        }
        // The footer, title area and seek bar background animate together from the previous
        // darkened colour to the new ones. The navigation and recent-apps bars change only while
        // the panel is expanded on Lollipop or later.
        AnimatorSet transition = new AnimatorSet();
        ObjectAnimator colorAnimation = animateColor(bottomLayout, darkenedColor);
        ObjectAnimator songMetaPlatter = animateColor(toolbarContainer,
            ViewUtils.getStatusBarColor(darkenedColor));
        ObjectAnimator mSongSeekBarBackground = animateColor(mSongSeekBar, darkenedColor);
        if (Utilities.hasLollipopApi() && isPanelExpanded()) {
            animateNavigationBar(darkenedColor);
            ViewUtils.setRecentBarColor(this, vibrantColor);
        }
        transition.playTogether(colorAnimation, songMetaPlatter, mSongSeekBarBackground);
        transition.start();
        mExpandedSongName.setTextColor(ViewUtils.getTitleTextColor(this, darkenedColor));
        mExpandedAlbumName.setTextColor(ViewUtils.getSubtitleTextColor(this, darkenedColor));
        ViewUtils.setIconTintWRTBackground(this, mExpandedShuffle, darkenedColor);
        ViewUtils.setIconTintWRTBackground(this, mExpandedRepeat, darkenedColor);
        ViewUtils.setIconTintWRTBackground(this, mExpandedBack, darkenedColor);
        ViewUtils.setIconTintWRTBackground(this, mExpandedNext, darkenedColor);
        ViewUtils.setIconTintWRTBackground(this, mExpandedPlay, darkenedColor);
        if (PrefUtils.useTintedStatusBar(getBaseContext())) {
            View shadow = findViewById(R.id.statusBarOverlay);
            if (shadow != null) {
                shadow.setBackgroundColor(ViewUtils.getStatusBarColor(darkenedColor));
            }
        }
        // Saved as the start colour of the next transition and as the navigation bar colour used
        // when the panel next expands.
        mPreviousNavigationBarColor = darkenedColor;
        // A long press on the title area flips the vibrant/muted preference and runs this method
        // again with the same palette. The colours switch at once, without waiting for new art.
        toolbarContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PrefUtils.setBoolean(getBaseContext(), "useVibrantColors",
                    !useVibrantColors);
                setExtractedColors(palette);
                return true;
            }
        });
    }

    /**
     * Builds, but does not start, a 600 ms animation of the view's backgroundColor property. It
     * always starts from mPreviousNavigationBarColor, not from the view's actual colour.
     */
    private ObjectAnimator animateColor(View view, int newColor) {
        final ObjectAnimator colorAnimation = ObjectAnimator
            .ofObject(view, "backgroundColor", new ArgbEvaluator(), mPreviousNavigationBarColor,
                newColor);
        colorAnimation.setInterpolator(new FastOutSlowInInterpolator());
        colorAnimation.setDuration(600);
        return colorAnimation;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateNavigationBar(int newColor) {
        // Does nothing unless the tinted navigation bar preference is on. Otherwise it animates
        // from the window's current navigation colour to the new one over 600 ms, writing each
        // frame back to the window.
        if (PrefUtils.useTintedNavigationBar(this)) {
            final Window window = getWindow();
            final ValueAnimator mNavigationAnimator = ValueAnimator
                .ofArgb(window.getNavigationBarColor(), newColor);
            mNavigationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    window.setNavigationBarColor((Integer) animation.getAnimatedValue());
                }
            });
            mNavigationAnimator.setDuration(600);
            mNavigationAnimator.setInterpolator(new FastOutSlowInInterpolator());
            mNavigationAnimator.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is removed first so teardown sends no updates to this activity. stopMusic
        // runs before disconnect because it needs the controller obtained from the connection, and
        // the refresh task is removed so mHandler stops posting it.
        unregisterControllerCallback();
        stopMusic();
        disconnect();
        removeProgressBar();
    }

    private void unregisterControllerCallback() {
        if (getSupportMediaController() != null) {
            getSupportMediaController().unregisterCallback(mMediaControllerCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Restores the panel after connection when nothing was opened from a file. A song already
     * playing is simply shown. Otherwise a queue saved to disk is sent to the service, and the
     * panel appears only once the service replies.
     */
    private void initNowPlayingBar() {
        boolean isQueue = DiskQueueHelper.isQueue(getBaseContext());
        Log.d(TAG, "initNowPlayingBar: QUEUE = "+ isQueue);
        if (isQueue) {
            if (MusicUtils.isPlaying(getSupportMediaController())) {
                Log.d(TAG, "initNowPlayingBar: Memory Queue");
                loadSlidingPanel(getSupportMediaController().getMetadata());
                mPlayingLayout.showPanel();
            } else {
                // The saved song index and position travel with the queue under the same keys as
                // in initPlayback, plus song_duration for the position to resume from. The Song
                // class loader is set on the bundle so the parcelable list can be rebuilt.
                final ArrayList<Song> queue = DiskQueueHelper.getQueue(getBaseContext());
                if (queue != null) {
                    try {
                        Log.d(TAG, "initNowPlayingBar: Disk Queue");
                        Bundle bundle = new Bundle(Song.class.getClassLoader());
                        bundle.putInt("song_number", DiskQueueHelper.getSongNumber(getBaseContext()));
                        bundle.putInt("song_duration", DiskQueueHelper.getSongProgress(getBaseContext()));
                        bundle.putParcelableArrayList("songs", queue);
                        getSupportMediaController().sendCommand("init_queue", bundle,
                            new ResultReceiver(mHandler) {
                                @Override
                                protected void onReceiveResult(int resultCode, Bundle resultData) {
                                    super.onReceiveResult(resultCode, resultData);
                                    mPlayingLayout.showPanel();
                                }
                            });
                    } catch (Exception e) {
                        // Any exception while reading or sending the saved queue clears the disk
                        // queue flag and hides the panel, so the same data is not tried on the
                        // next launch.
                        Log.d(TAG, "Garbage data in queue");
                        e.printStackTrace();
                        //Invalidate the queue so it is not loaded again.
                        DiskQueueHelper.setQueueStatus(getBaseContext(), false);
                        mPlayingLayout.hidePanel();
                    }
                } else {
                    // A flag saying a queue exists but no list to read is treated the same way:
                    // the flag is cleared and the panel hidden.
                    Log.d(TAG, "Queue empty, maybe garbage data");
                    DiskQueueHelper.setQueueStatus(getBaseContext(), false);
                    mPlayingLayout.hidePanel();
                }
            }
        } else {
            // With no saved queue, the panel only appears for a song that is already playing;
            // otherwise it is left as it is.
            if (MusicUtils.isPlaying(getSupportMediaController())) {
                loadSlidingPanel(getSupportMediaController().getMetadata());
                mPlayingLayout.showPanel();
            } else {
                Log.d(TAG, "No song is playing");
            }
        }
    }

    /**
     * Starts a new queue of songs at songNumber. A songNumber outside the list throws before
     * anything is sent, and the catch below leaves playback and statistics unchanged.
     */
    @Override
    public void initPlayback(final ArrayList<Song> songs, final int songNumber) {
        Log.d(TAG, "initPlayback() called with: " + "songs = [" + songs + "], songNumber = ["
            + songNumber + "]");
        try {
            final Song song = songs.get(songNumber);
            Bundle bundle = new Bundle(Song.class.getClassLoader());
            bundle.putInt("song_number", songNumber);
            bundle.putParcelableArrayList("songs", songs);
            // The service gets the whole list and start index as the init_normal command. When it
            // replies, a hidden panel is shown and then expanded so the player opens on the new
            // song.
            getSupportMediaController().sendCommand("init_normal", bundle,
                new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        if (isPanelHidden()) {
                            mPlayingLayout.showPanel();
                        }
                        expandPanel();
                    }
                });
            // Statistics are written straight away, without waiting for the service reply: the
            // song's album goes to recents with its song count, and the song itself to
            // most-played.
            mRecentStore.addAlbum(song.getAlbumID(), song.getSongAlbum(), song.getSongArtist(),
                song.getSongYear(), MusicUtils.getAlbumSongCount(getBaseContext(),
                    song.getAlbumID()));
            mMostPlayedStore.addSong(song.getSongID(), song.getSongTitle(), song.getSongAlbum(),
                song.getAlbumID(), song.getSongArtist(), song.getSongPath(), song.getSongYear());
            FirebaseAnalytics.getInstance(this).logEvent("song_played", null);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles an overlay over the album art. If the art fragment is on top, the queue or the
     * lyrics are added over it on the back stack. Otherwise the overlay is popped and the art
     * becomes the drag handle again.
     */
    private void openFragment(int resource) {
        boolean isFailed = false;
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.songThumbnail);
        FragmentTransaction mTransaction = manager.beginTransaction();
        if (currentFragment instanceof ArtFragment) {
            QueueManager queueManager = QueueManager.getInstance();
            // While an overlay is up, only the collapsed bar area drags the panel, so touches on
            // the art area go to the overlay instead.
            mPlayingLayout.setDragView(findViewById(R.id.nowPlayingBar));
            switch (resource) {
                case R.id.open_queue:
                    mTransaction.add(R.id.songThumbnail, QueueFragment.newInstance());
                    mTransaction.addToBackStack("Queue");
                    break;
                case R.id.show_lyrics:
                    String lyrics = MusicUtils
                        .getEmbeddedLyrics(queueManager.getCurrentSongPath());
                    // Lyrics embedded in the file's tag are shown at once. If there are none, a
                    // snackbar with no timeout offers to fetch them, and isFailed stops the empty
                    // transaction from being committed.
                    if (lyrics != null && !lyrics.isEmpty()) {
                        mTransaction.add(R.id.songThumbnail, LyricsFragment.newInstance(lyrics));
                        mTransaction.addToBackStack("Lyrics");
                    } else { //Ask user to fetch lyrics
                        isFailed = true;
                        Snackbar.make(findViewById(R.id.songThumbnail),
                            R.string.error_fetching_lyrics, Snackbar.LENGTH_INDEFINITE)
                            .setActionTextColor(getSecondaryColor())
                            .setAction(R.string.fetch_lyrics, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FetchLyricsDialog dialog =
                                        FetchLyricsDialog.newInstance(QueueManager.getInstance()
                                        .getCurrentSongTitle(),
                                        QueueManager.getInstance().getCurrentSongAlbum(),
                                        QueueManager.getInstance().getCurrentSongArtist());
                                    // Fetched lyrics are written into the file's lyrics tag, the
                                    // tag being created if missing. A media scan broadcast then
                                    // asks the system to re-read the file. If writing fails, the
                                    // lyrics are still shown, since the display is outside the try
                                    // block.
                                    dialog.setLyricsFoundListener(new LyricsFoundListener() {
                                        @Override
                                        public void onLyricsFound(String lyrics) {
                                            try {
                                                String mSongPath = QueueManager
                                                    .getInstance().getCurrentSongPath();
                                                TagOptionSingleton.getInstance()
                                                    .setAndroid(true);
                                                AudioFile audio = AudioFileIO.read(new File
                                                    (mSongPath));
                                                Tag tag = audio.getTagOrCreateDefault();
                                                tag.setField(FieldKey.LYRICS, lyrics);
                                                audio.commit();
                                                //Force MediaStore to rescan this file (if saved)
                                                sendBroadcast(new Intent
                                                    (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                        Uri.fromFile(new File(mSongPath))));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Runs after the snackbar action, so it builds and
                                            // commits its own transaction rather than using the
                                            // one in the outer method.
                                            FragmentTransaction mTransaction =
                                                getSupportFragmentManager().beginTransaction();
                                            mTransaction.add(R.id.songThumbnail,
                                                LyricsFragment.newInstance(lyrics));
                                            mTransaction.addToBackStack("Lyrics");
                                            mTransaction.commit();
                                        }
                                    });
                                    dialog.show(getSupportFragmentManager(),
                                        getString(R.string.fetch_lyrics));
                                }
                            }).show();
                    }
                    break;
            }
        } else {
            // When an overlay is on top, the menu item closes it. The transaction opened above
            // stays empty but is still committed below.
            manager.popBackStack();
            mPlayingLayout.setDragView(findViewById(R.id.songThumbnail));
        }
        if (!isFailed) {
            mTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            mTransaction.commit();
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Panel state checks compare against the layout's own state enum. They need initViews to have
     * found the panel.
     */
    protected boolean isPanelHidden() {
        return mPlayingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    public boolean isPanelExpanded() {
        return mPlayingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Goes through setPanelState, unlike forceHidePanel below, which calls the layout's hidePanel
     * and leaves the refresh task running.
     */
    protected void hidePanel() {
        mPlayingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        // Nothing shows the progress now; loadSlidingPanel starts it again with the next song.
        removeProgressBar();
    }

    protected void forceHidePanel() {
        mPlayingLayout.hidePanel();
    }

    protected void collapsePanel() {
        mPlayingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    protected void expandPanel() {
        mPlayingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void disconnect(){
        if(mMediaBrowser != null){
            mMediaBrowser.disconnect();
        }
    }

    /**
     * Sets the menu heart to filled or outlined, depending on whether the favourites store holds
     * the current queue song's ID.
     */
    private void updateFavoriteItem() {
        if (mFavoriteItem != null) {
            mFavoriteItem.setIcon(MusicUtils
                .isFavorite(mFavoriteStore, QueueManager.getInstance().getCurrentSongID())
                ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        }
    }

    /**
     * Shows a short favourite overlay on the art. If one is already on top, the container is reset
     * to a fresh ArtFragment for the current song before the new overlay is added, so overlays do
     * not pile up; otherwise the overlay is simply added.
     */
    private void revealFavorite(boolean isFavorite) {
        FavoriteFragment fragment = FavoriteFragment.newInstance(isFavorite);
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(R.id.songThumbnail);
        if (currentFragment instanceof FavoriteFragment) {
            final MediaMetadataCompat metadata = getSupportMediaController().getMetadata();
            final String path = QueueManager.getInstance().getCurrentSongPath();
            final String name = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            final String albumart = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            FragmentTransaction mTransaction = manager.beginTransaction();
            mTransaction.replace(R.id.songThumbnail, ArtFragment.newInstance(albumart, name, path));
            mTransaction.add(R.id.songThumbnail, fragment);
            mTransaction.commit();
        } else {
            FragmentTransaction mTransaction = manager.beginTransaction();
            mTransaction.add(R.id.songThumbnail, fragment);
            mTransaction.commit();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Handles the expanded player's menu; every action applies to the queue's current song. It
        // always returns false.
        final QueueManager queueManager = QueueManager.getInstance();
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                collapsePanel();
                break;
            case R.id.add_to_playlist:
                PlaylistDialog.newInstance(queueManager.getCurrentSongID())
                    .show(getSupportFragmentManager(), TAG);
                break;
            case R.id.add_to_queue:
                queueManager.addToQueue(this, queueManager.getCurrentSong());
                break;
            case R.id.edit_details:
                Intent song_editor = new Intent(getBaseContext(), EditSongDetails.class);
                song_editor.putExtra("songs", queueManager.getCurrentSong());
                startActivity(song_editor);
                break;
            case R.id.add_to_favorite:
                // Toggles membership in the favourites store, then updates the icon and plays the
                // reveal overlay for the new state.
                if (!MusicUtils.isFavorite(mFavoriteStore, queueManager.getCurrentSongID())) {
                    Log.d(TAG, "Added song to favorite");
                    mFavoriteStore.addSong(queueManager.getCurrentSongID(),
                        queueManager.getCurrentSongTitle(),
                        queueManager.getCurrentSongAlbum(), queueManager.getCurrentSongArtist());
                    mFavoriteItem.setIcon(R.drawable.ic_favorite);
                    revealFavorite(true);
                } else {
                    Log.d(TAG, "Removed song from favorite");
                    mFavoriteStore.removeItem(queueManager.getCurrentSongID());
                    menuItem.setIcon(R.drawable.ic_favorite_border);
                    revealFavorite(false);
                }
                break;
            case R.id.open_queue:
            case R.id.show_lyrics:
                openFragment(menuItem.getItemId());
                break;
            case R.id.save_queue:
                // Collects the IDs of the whole in-memory queue in order for the playlist dialog;
                // an empty queue gives an empty array.
                ArrayList<Song> songs = queueManager.getQueue();
                long[] songIds = new long[songs.size()];
                for (int i = 0; i < songs.size(); i++) {
                    songIds[i] = songs.get(i).getSongID();
                }
                PlaylistDialog.newInstance(songIds).show(getSupportFragmentManager(), TAG);
                break;
            case R.id.clearQueue:
                // Full reset: playback stops, the in-memory queue is cleared and the saved disk
                // queue is both flagged off and removed, so initNowPlayingBar will not restore it.
                // The panel is then hidden, which also ends the refresh task, and the drawer
                // unlocked.
                collapsePanel();
                getSupportMediaController().getTransportControls().stop();
                queueManager.clear();
                DiskQueueHelper.setQueueStatus(getBaseContext(), false);
                DiskQueueHelper.removeQueue(getBaseContext());
                if (Utilities.hasLollipopApi()) {
                    getWindow()
                        .setNavigationBarColor(ContextCompat.getColor(getBaseContext(),
                            android.R.color.black));
                }
                hidePanel();
                if (mDrawerLayout != null) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                break;
            case R.id.send:
                new MaterialDialog.Builder(this)
                    .title(R.string.send)
                    .items(new String[]{getString(R.string.shareInfo),
                        getString(R.string.shareSong)})
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView,
                                                int which, CharSequence text) {
                            // Item 0 shares a text line with the title and either artist or album,
                            // following the same preference as the panel subtitle. Item 1 logs an
                            // analytics event and sends the song file itself.
                            switch (which) {
                                case 0:
                                    final MediaMetadataCompat metadata = getSupportMediaController().getMetadata();
                                    boolean showArtist = PrefUtils.getBoolean(getBaseContext(), "showArtistName", false);
                                    String shareBody = String.format(getString(R.string.shareNowPlayingInfo),
                                        metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                                        showArtist
                                            ? metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                                            : metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    startActivity(Intent.createChooser(sharingIntent,
                                        getString(R.string.shareInfo)));
                                    break;
                                case 1:
                                    FirebaseAnalytics.getInstance(PlayableActivity.this).logEvent("shared_song", null);
                                    MusicUtils.sendFile(getBaseContext(), queueManager.getCurrentSongPath());
                                    break;
                            }
                        }
                    })
                    .show();
                break;
            case R.id.go_to_album:
                Intent albumPage = new Intent(getBaseContext(), ListSongs.class);
                albumPage.putExtra("album_id", queueManager.getCurrentAlbumID());
                albumPage.putExtra("album_name", queueManager.getCurrentSongAlbum());
                albumPage.putExtra("artist_name", queueManager.getCurrentSongArtist());
                albumPage.putExtra("year", queueManager.getCurrentSongYear());
                startActivity(albumPage);
                break;
            case R.id.go_to_artist:
                // The artist is looked up by the current song's artist name. If nothing is found,
                // the artist page opens with ID 0 and a null name.
                Artist artist = MusicUtils
                    .getArtistDataFromKey(getBaseContext(), queueManager.getCurrentSongArtist());
                Intent artistPage = new Intent(getBaseContext(), InnerList.class);
                artistPage.putExtra("mode", "artist");
                artistPage.putExtra("artist_id", artist != null ? artist.getID() : 0L);
                artistPage.putExtra("artist_name", artist != null ? artist.getArtistName() : null);
                startActivity(artistPage);
                break;
            case R.id.set_ringtone:
                MusicUtils.setRingtone(this, queueManager.getCurrentSongID());
                break;
        }
        return false;
    }
}
