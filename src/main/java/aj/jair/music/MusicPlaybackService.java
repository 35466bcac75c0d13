/*
 * Runs music playback as a media-browser service. A MediaSessionCompat takes commands from its own
 * controller, media buttons, widgets and start intents, and its callback drives the two-player
 * MusicPlayer wrapper, then pushes playback state, metadata, widget and notification updates.
 * Queue contents and the current index live in the shared QueueManager singleton, while shuffle
 * and repeat settings are persisted through PrefUtils and RepeatUtils. Player events, audio-focus
 * changes and volume fades are posted to MusicPlayerHandler on a background HandlerThread, which
 * calls back into the service, mostly through the transport controls. A queue must be loaded with
 * the INIT_NORMAL or INIT_QUEUE session command before playing; commitMusicData saves it on stop
 * and reinit reloads it when the service starts with no initialized player.
 */
package aj.jair.music;

import aj.jair.music.activity.Main;
import aj.jair.music.appwidgets.AppWidgetLarge;
import aj.jair.music.appwidgets.AppWidgetLargeAlternate;
import aj.jair.music.appwidgets.AppWidgetSmall;
import aj.jair.music.appwidgets.RecentWidgetProvider;
import aj.jair.music.model.Song;
import aj.jair.music.utils.DiskQueueHelper;
import aj.jair.music.utils.MediaMetaManager;
import aj.jair.music.utils.MediaNotificationHelper;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.RepeatUtils;
import aj.jair.music.utils.Utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * MusicPlaybackService is the service responsible for managing
 * various music-playback related things like playing, repeat, shuffle.
 * <p>
 * This service also contains the media-session, custom-transport-controls and
 * also manages the widgets and media-style notifications.
 */




public class MusicPlaybackService extends MediaBrowserServiceCompat {
    private static final String TAG = "MusicPlaybackService";


    /**
     * Keys read from the START_SLEEP_TIMER command extras; a missing key counts as 0.
     */
    public static final String TIME_HOUR = "time_hour";
    public static final String TIME_MIN = "time_min";
    public static final String TIME_SEC = "time_sec";

    /**
     * Start-intent action; onStartCommand only reloads the saved queue for it when the player is
     * not initialized.
     */
    public static final String WIDGET_UPDATE = "aj.jair.music.widget.update";

    /**
     * Session command names handled in onCommand: INIT_NORMAL loads a queue and plays it,
     * INIT_QUEUE loads it and prepares it paused at a saved position.
     */
    public static final String INIT_NORMAL = "init_normal";
    public static final String INIT_QUEUE = "init_queue";
    /**
     * These three are start-intent actions in onStartCommand; repeat and shuffle are also
     * custom-action names, and the new value travels in the extras under the same string as key.
     */
    public static final String REPEAT_ACTION = "aj.jair.music.repeat";
    public static final String SHUFFLE_ACTION = "aj.jair.music.shuffle";
    public static final String STOP_ACTION = "aj.jair.music.stop";

    /**
     * Modes passed to notifyWidgets and updateNotification to say whether the song or only the
     * play state changed.
     */
    public static final String META_CHANGED = "aj.jair.music.metachanged";
    public static final String PLAY_STATE_CHANGED = "aj.jair.music.playstatechanged";

    public static final String START_SLEEP_TIMER = "start_sleep_timer";
    public static final String STOP_SLEEP_TIMER = "stop_sleep_timer";

    /**
     * Message codes understood by MusicPlayerHandler; MusicPlayer posts the track and error ones,
     * the focus listener and session callback post the rest.
     */
    private static final int TRACK_ENDED = 1;
    private static final int TRACK_WENT_TO_NEXT = 2;
    private static final int RELEASE_WAKELOCK = 3;
    private static final int SERVER_DIED = 4;
    private static final int FOCUSCHANGE = 5;
    private static final int FADEDOWN = 6;
    private static final int FADEUP = 7;
    private static final int HEADSET_DOUBLE_CLICK = 8;

    /**
     * Singleton widget providers that notifyWidgets fans updates out to.
     */
    private final AppWidgetSmall mAppWidgetSmall = AppWidgetSmall.getInstance();
    private final AppWidgetLarge mAppWidgetLarge = AppWidgetLarge.getInstance();
    private final AppWidgetLargeAlternate mAppWidgetLargeAlt = AppWidgetLargeAlternate.getInstance();
    private final RecentWidgetProvider mRecentWidgetProvider = RecentWidgetProvider.getInstance();

    /**
     * Read from preferences once in onCreate, so later preference changes are not seen by this
     * instance.
     */
    private boolean useScrobbling = false;
    /**
     * Set by startNotification and cleared by stopNotification; while false, updateNotification
     * does nothing.
     */
    private boolean mBuildNotification;
    /**
     * Set when a transient focus loss paused playback, so that regaining focus resumes play
     * instead of only fading the volume up.
     */
    private boolean mPausedByTransientLossOfFocus;
    /**
     * Cached repeat mode, loaded in onCreate and written back by setRepeat; onSongCompletion and
     * the repeat start intent read it.
     */
    private int mRepeatState;

    /**
     * Set by startSleepTimer; stopSleepTimer cancels the alarm only when this is non-null.
     */
    private PendingIntent mSleepAlarm = null;

    /**
     * Non-reference-counted partial wake lock: it is acquired with a 30 s timeout in
     * MusicPlayer.onCompletion, and a single release ends it however many acquires came before.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Becomes null in releaseMediaPlayer, which is why isMediaPlayerActive checks for null.
     */
    private MusicPlayer mMediaPlayer;

    /**
     * Runs on the HandlerThread started in onCreate, so focus, fade and track messages are handled
     * one at a time off the main thread.
     */
    private Handler mPlayerHandler;

    private MediaNotificationHelper mNotificationHelper;

    private MediaSessionCompat mMediaSession;
    /**
     * Transport controls of this service's own session; calls on them come back into
     * mMediaSessionCallback, so every path shares the same play, pause and skip code.
     */
    private MediaControllerCompat.TransportControls mTransportController;

    private QueueManager mQueueManager;

    private AudioManager mAudioManager;

    /**
     * Milliseconds of playback; past this point "previous" restarts the current song, before it
     * the previous song is loaded.
     */
    private final int PREVIOUS_TIMEOUT = 2000;

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Hands the focus change to the player handler so it is handled in order with fades
            // and completion messages.
            mPlayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    /**
     * Registered for the "sleep" action in startSleepTimer; the alarm's PendingIntent broadcasts
     * that action.
     */
    private final BroadcastReceiver mAlarm = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fired by the sleep-timer alarm. It removes the notification, stops playback
            // through the session and ends the timer.
            stopNotification();
            mTransportController.stop();
            stopSleepTimer();
        }
    };

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            // INIT_NORMAL sets the index before the queue and then plays the song at that index;
            // shuffle is applied only after that song is requested, so reordering does not change
            // which song starts.
            super.onCommand(command, extras, cb);
            Log.d(TAG, "onCommand() called with: command = [" + command + "], extras = [" + extras + "], cb = [" + cb + "]");

            switch (command) {
                case INIT_NORMAL:
                    // Without Song's class loader the parcelable list in the bundle could not be
                    // unmarshalled.
                    extras.setClassLoader(Song.class.getClassLoader());
                    ArrayList<Song> mQueue = extras.getParcelableArrayList("songs");
                    mQueueManager.setCurrentPosition(extras.getInt("song_number", 0));
                    mQueueManager.setQueue(mQueue);
                    playFromPath(getSongPath());
                    if (isShuffle())
                        mQueueManager.switchShuffleAndOriginalQueue(true);
                    break;

                case INIT_QUEUE:
                    extras.setClassLoader(Song.class.getClassLoader());
                    mQueue = extras.getParcelableArrayList("songs");
                    mQueueManager.setCurrentPosition(extras.getInt("song_number", 0));
                    mQueueManager.setQueue(mQueue);
                    Bundle bundle = new Bundle();
                    // Only the saved progress is passed on, and onPrepareFromUri uses it as the
                    // seek position in milliseconds.
                    bundle.putInt("song_duration", extras.getInt("song_duration", 0));
                    prepareFromPath(getSongPath(), bundle);
                    if (isShuffle())
                        mQueueManager.switchShuffleAndOriginalQueue(true);
                    break;

                case START_SLEEP_TIMER:
                    startSleepTimer(extras.getInt(TIME_HOUR, 0), extras.getInt(TIME_MIN, 0), extras.getInt(TIME_SEC, 0));
                    break;

                case STOP_SLEEP_TIMER:
                    stopSleepTimer();
                    break;
            }

            // Result code 0 with no data; reinit's ResultReceiver waits for this reply before it
            // starts playback.
            if (cb != null)
                cb.send(0, null);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);

            Log.d(TAG, "onPrepareFromUri() called with: uri = [" + uri + "], extras = [" + extras + "]");
            // Reset, load, optional seek, then a PAUSED state with fresh metadata;
            // MusicPlayer.setDataSource prepares synchronously, so the seek and duration read
            // after it see a prepared player.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(String.valueOf(uri));
            if (extras != null)
                mMediaPlayer.seekTo(extras.getInt("song_duration", 0));
            updateMediaSession(true, PlaybackStateCompat.STATE_PAUSED);
            notifyWidgets(META_CHANGED);
            updateNotification(META_CHANGED);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // Focus is asked for on each play, since a permanent loss is never given back, and
            // nothing plays while it is refused.
            if (mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                return;
            // Starts the player, publishes PLAYING, cancels any pending fade-down and fades up
            // from the current level, then refreshes widgets and notification; scrobble state 0
            // marks play.
            mMediaPlayer.start();
            updateMediaSession(false, PlaybackStateCompat.STATE_PLAYING);
            mPlayerHandler.removeMessages(FADEDOWN);
            mPlayerHandler.sendEmptyMessage(FADEUP);
            notifyWidgets(PLAY_STATE_CHANGED);
            updateNotification(PLAY_STATE_CHANGED);
            scrobbleBroadcast(0);
            // Sends the "notification" start intent, which makes onStartCommand build the
            // notification the first time.
            startService();
            // The noisy receiver is registered on play and unregistered on pause, so unplugging
            // output only matters while playing.
            registerNoisyReceiver();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Removing FADEUP stops a running fade-in, leaving the volume at whatever level it had
            // reached.
            mPlayerHandler.removeMessages(FADEUP);
            mMediaPlayer.pause();
            updateMediaSession(false, PlaybackStateCompat.STATE_PAUSED);
            notifyWidgets(PLAY_STATE_CHANGED);
            // State 2 is the code sent for a pause; the receiver is then dropped so a noisy event
            // cannot pause again.
            scrobbleBroadcast(2);
            updateNotification(PLAY_STATE_CHANGED);
            releaseNoisyReceiver();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            // Wraps past the end: with a queue of 5 and index 4, the index becomes 5, which is not
            // below 5, so playback restarts at 0.
            int songNumber = mQueueManager.getCurrentPosition();
            if (++songNumber >= mQueueManager.size()) {
                Log.d(TAG, "Playing first song");
                songNumber = 0;
            }
            mQueueManager.setCurrentPosition(songNumber);
            playFromPath(getSongPath());
            updateMediaSession(false, PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            Log.d(TAG, "onSkipToPrevious: ");
            // Example: at 5000 ms, more than 2000, the song restarts from 0; at 1500 ms the
            // previous song is loaded.
            if (getCurrentPosition() > PREVIOUS_TIMEOUT) {
                Log.d(TAG, "onSkipToPrevious: Seek");
                onSeekTo(0);
            } else {
                Log.d(TAG, "onSkipToPrevious: Playing previous");
                int songNumber = mQueueManager.getCurrentPosition();
                // Stepping back from index 0 gives -1 and wraps to the last song; an index already
                // beyond the queue size also jumps to the last song.
                if (--songNumber < 0 || songNumber >= mQueueManager.size()) {
                    Log.d(TAG, "Playing last song");
                    songNumber = mQueueManager.size() - 1;
                }
                mQueueManager.setCurrentPosition(songNumber);
                playFromPath(getSongPath());
                updateMediaSession(false, PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);

            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            super.onSkipToQueueItem(id);
            // The queue item id is used directly as an index; ids at or past the queue size are
            // ignored.
            int songNumber = (int) id;
            if (songNumber < mQueueManager.size()) {
                Log.d(TAG, "Playing song");
                mQueueManager.setCurrentPosition(songNumber);
                playFromPath(getSongPath());
                updateMediaSession(false, PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            // The player tells the new position once the seek completes, and MusicPlayer's
            // onSeekComplete publishes its state then.
            seekTo(pos);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            Log.d(TAG, "onCustomAction() called with: action = [" + action + "], extras = [" + extras + "]");
            // Shuffle reads a boolean and repeat an int mapped through RepeatUtils.toState; other
            // action names fall through and do nothing.
            switch (action) {
                case SHUFFLE_ACTION:
                    setShuffle(extras.getBoolean(SHUFFLE_ACTION, false));
                    break;
                case REPEAT_ACTION:
                    setRepeat(RepeatUtils.toState(extras.getInt(REPEAT_ACTION, 0)));
                    break;
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.d(TAG, "onStop: ");
            // Pausing first runs the pause side effects, such as dropping the noisy receiver; the
            // queue is saved to disk before the service stops itself and removes the foreground
            // notification.
            if (isPlaying())
                onPause();
            updateMediaSession(false, PlaybackStateCompat.STATE_STOPPED);
            commitMusicData();
            stopForeground(true);
            stopSelf();
        }
    };

    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Audio becoming noisy, for example headphones unplugged, pauses through the session
            // so the normal pause path runs.
            mTransportController.pause();
        }
    };

    private final BroadcastReceiver mWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: Updating the widget");

            // Each widget type has its own update action and gets the widget ids carried in the
            // intent.
            if ("aj.jair.music.AppWidgetSmall.update".equals(intent.getAction())) {
                int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                mAppWidgetSmall.performUpdate(MusicPlaybackService.this, widgetIds, TAG);
            } else if ("aj.jair.music.AppWidgetLarge.update".equals(intent.getAction())) {
                int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                mAppWidgetLarge.performUpdate(MusicPlaybackService.this, widgetIds, TAG);
            } else if ("aj.jair.music.AppWidgetLargeAlt.update".equals(intent.getAction())) {
                int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                mAppWidgetLargeAlt.performUpdate(MusicPlaybackService.this, widgetIds, TAG);
            }
        }
    };

    @Override
    @Nullable
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "onGetRoot: " + clientPackageName);
        // Only this app's own package gets a browser root; any other client gets null and cannot
        // browse.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // No browsable children are offered.
        result.sendResult(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Utilities.setMusicService(this);

        // The session must be set up first because it also sets mTransportController and
        // mAudioManager, which other methods rely on.
        setupMediaSession();

        // The handler thread must exist before MusicPlayer, which posts completion and error
        // messages to it.
        HandlerThread thread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mPlayerHandler = new MusicPlayerHandler(this, thread.getLooper());
        mMediaPlayer = new MusicPlayer(this);
        mMediaPlayer.setHandler(mPlayerHandler);

        mNotificationHelper = new MediaNotificationHelper(this);

        mQueueManager = QueueManager.getInstance();

        // Widget providers send their update actions here, and mWidgetReceiver routes each to its
        // provider.
        IntentFilter filter = new IntentFilter();
        filter.addAction("aj.jair.music.AppWidgetSmall.update");
        filter.addAction("aj.jair.music.AppWidgetLarge.update");
        filter.addAction("aj.jair.music.AppWidgetLargeAlt.update");
        registerReceiver(mWidgetReceiver, filter);

        // Publishes the first player's audio session id; gapless next players are given the same
        // id in setNextDataSource.
        MediaMetaManager.getInstance().setAudioSessionID(mMediaPlayer.getAudioSessionId());

        setWakeLock();

        useScrobbling = PrefUtils.isScrobbling(getBaseContext());

        mRepeatState = RepeatUtils.getState(getBaseContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Most actions are turned back into session calls so they run through
        // mMediaSessionCallback; START_STICKY makes the system restart the service with a null
        // intent, which the null check covers.
        Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        if (intent != null) {
            if ("notification".equals(intent.getAction())) {
                startNotification();
            } else if (SHUFFLE_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "onStartCommand: Shuffle");
                Bundle bundle = new Bundle();
                // The bundle holds the opposite of the stored shuffle preference, so each intent
                // toggles it.
                if (!isShuffle())
                    bundle.putBoolean(SHUFFLE_ACTION, true);
                else
                    bundle.putBoolean(SHUFFLE_ACTION, false);
                mTransportController.sendCustomAction(SHUFFLE_ACTION, bundle);
            } else if (REPEAT_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "onStartCommand: Repeat");
                Bundle bundle = new Bundle();
                // Cycles the repeat mode: none or any other value goes to repeat-all, repeat-all
                // to repeat-one, and repeat-one back to none.
                switch (mRepeatState) {
                    case RepeatUtils.STATE_REPEAT_ONE:
                        bundle.putInt(REPEAT_ACTION, RepeatUtils.STATE_NONE);
                        break;
                    case RepeatUtils.STATE_REPEAT:
                        bundle.putInt(REPEAT_ACTION, RepeatUtils.STATE_REPEAT_ONE);
                        break;
                    default:
                        bundle.putInt(REPEAT_ACTION, RepeatUtils.STATE_REPEAT);
                }
                mTransportController.sendCustomAction(REPEAT_ACTION, bundle);
            } else if (STOP_ACTION.equals(intent.getAction())) {
                Log.d(TAG, "onStartCommand: STOP");
                mTransportController.stop();
            } else if (WIDGET_UPDATE.equals(intent.getAction())) {
                if (!mMediaPlayer.isInitialized())
                    reinit();
            } else {
                Log.d(TAG, "onStartCommand: Media Button");
                // handleIntent dispatches a media-button key event to the session callback and
                // returns null when the intent holds none; a reload follows only if the player has
                // nothing loaded.
                KeyEvent keyEvent = MediaButtonReceiver.handleIntent(mMediaSession, intent);
                if (keyEvent != null) {
                    if (!mMediaPlayer.isInitialized()) {
                        reinit();
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Rebuilds playback from the disk queue by sending INIT_QUEUE through the session controller
     * and playing once the command replies; it does nothing when no queue was saved.
     */
    private void reinit() {
        Log.d(TAG, "onStartCommand: Re-init Jair maybe from Widget");
        final ArrayList<Song> queue = DiskQueueHelper.getQueue(getBaseContext());
        if (queue != null) {
            try {
                Log.d(TAG, "onStartCommand: Disk Queue");
                // The bundle carries Song's class loader so the parcelable list can be read back
                // in onCommand.
                Bundle bundle = new Bundle(Song.class.getClassLoader());
                bundle.putInt("song_number", DiskQueueHelper.getSongNumber(getBaseContext()));
                bundle.putInt("song_duration", DiskQueueHelper.getSongProgress(getBaseContext()));
                bundle.putParcelableArrayList("songs", queue);

                // The ResultReceiver is bound to the player handler, so the widget refresh and
                // play run on that thread after onCommand sends its result.
                mMediaSession.getController().sendCommand(INIT_QUEUE, bundle, new ResultReceiver(mPlayerHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        notifyWidgets(META_CHANGED);
                        mTransportController.play();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupMediaSession() {
        mMediaSession = new MediaSessionCompat(this, "JairSession");
        setSessionToken(mMediaSession.getSessionToken());
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        // These flags make the session receive media buttons and transport-control calls.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Starts in STATE_NONE at position 0 and speed 0 until a queue is loaded.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_NONE,
                0, 0).build());
        // Media buttons aimed at the session go to MediaButtonReceiver, which forwards them to
        // this service as start intents handled in onStartCommand.
        mMediaSession.setMediaButtonReceiver(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
        mMediaSession.setCallback(mMediaSessionCallback);
        Intent sessionIntent = new Intent(this, Main.class);
        // Tapping the session, for example from the notification, opens Main.
        mMediaSession.setSessionActivity(PendingIntent.getActivity(this, 99, sessionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mTransportController = mMediaSession.getController().getTransportControls();

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void setWakeLock() {
        final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Reference counting is switched off below, so repeated 30 s acquires do not need matching
        // releases.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.setReferenceCounted(false);
    }

    public void startSleepTimer(int hr, int min, int seconds) {
        Log.d(TAG, "startSleepTimer() called with: hr = [" + hr + "], min = [" + min + "], seconds = [" + seconds + "]");
        // Get milli-seconds
        long milli = Utilities.getMillis(hr, min, seconds);
        // The receiver is registered at runtime for the "sleep" action that the alarm's
        // PendingIntent broadcasts.
        registerReceiver(mAlarm, new IntentFilter("sleep"));
        // With request code 0 and flags 0 a repeat call gets a matching PendingIntent, so
        // AlarmManager.set replaces the earlier alarm instead of adding one.
        mSleepAlarm = PendingIntent.getBroadcast(getBaseContext(), 0, new Intent("sleep"), 0);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at the wall-clock deadline even with the device asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milli, mSleepAlarm);
        PrefUtils.setSleepTimer(getBaseContext(), milli);
    }

    public void stopSleepTimer() {
        Log.d(TAG, "stopSleepTimer: ");
        // The stored timer field is removed before the alarm and the PendingIntent itself are
        // cancelled.
        PrefUtils.removeField(this, "sleepTimer");
        // Check if we have any active alarm
        if (mSleepAlarm != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.cancel(mSleepAlarm);
            mSleepAlarm.cancel();
        }
    }

    public void startNotification() {
        // The guard keeps the notification from being built twice; the flag is cleared again in
        // stopNotification.
        if (!mBuildNotification)
            mNotificationHelper.startNotification(mMediaSession);
        mBuildNotification = true;
    }

    public void updateNotification(String condition) {
        if (isNotification())
            mNotificationHelper.updateNotification(mMediaSession, condition);
    }

    public void setDataSource(final String path) {
        Log.d(TAG, "Setting source");
        // The path is recorded in QueueManager before the player is reset and loaded.
        mQueueManager.setCurrentSongPath(path);
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(path);
    }

    /**
     * Runs on the handler thread for TRACK_ENDED; scrobble state 3 marks completion, and each
     * branch acts through the transport controls, while repeat values not matched here do nothing.
     */
    private void onSongCompletion() {
        // Broadcast when song is completed
        scrobbleBroadcast(3);
        Log.d(TAG, "onSongCompletion: Repeat = " + mRepeatState);
        switch (mRepeatState) {
            case RepeatUtils.STATE_NONE:
                // With repeat off and the last song done, playback pauses; otherwise it moves on
                // to the next song.
                if (mQueueManager.isLast()) {
                    Log.d(TAG, "End of list");
                    mTransportController.pause();
                } else
                    mTransportController.skipToNext();
                break;

            case RepeatUtils.STATE_REPEAT_ONE:
                Log.d(TAG, "Repeating current song");
                // First reset the media player to 0 seconds
                seekTo(0);
                mTransportController.play();
                break;

            case RepeatUtils.STATE_REPEAT:
                if (mQueueManager.isLast()) {
                    Log.d(TAG, "Repeating the queue");
                    // Repeat-all wraps from the last song to index 0 through the queue-item path.
                    mTransportController.skipToQueueItem(0);
                } else
                    mTransportController.skipToNext();
                break;
        }
    }

    public int getDuration() {
        // These accessors return 0 or false when no player is loaded, so callers never query a
        // reset or released player.
        return isMediaPlayerActive() ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isMediaPlayerActive() ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long position) {
        if (isMediaPlayerActive())
            mMediaPlayer.seekTo((int) position);
    }

    public boolean isPlaying() {
        return isMediaPlayerActive() && mMediaPlayer.isPlaying();
    }

    public void setRepeat(int state) {
        // Updates the cache, persists it, and notifies widgets with REPEAT_ACTION, which
        // notifyWidgets sends only to the alternate large widget.
        mRepeatState = state;
        RepeatUtils.setState(getBaseContext(), mRepeatState);
        notifyWidgets(REPEAT_ACTION);
    }

    public void setShuffle(boolean shuffle) {
        // The preference is stored before the queue is reordered.
        PrefUtils.setShuffle(getBaseContext(), shuffle);
        mQueueManager.switchShuffleAndOriginalQueue(shuffle);
        notifyWidgets(SHUFFLE_ACTION);
    }

    public boolean isShuffle() {
        // Read from preferences on each call, unlike repeat, which is cached in mRepeatState.
        return PrefUtils.isShuffle(getBaseContext());
    }

    public int getRepeatState() {
        return mRepeatState;
    }

    public boolean isNotification() {
        return mBuildNotification;
    }

    public boolean isGapless() {
        return PrefUtils.isGapless(getBaseContext());
    }

    public String getTrackName() {
        // prevents threads to call the method concurrently
        synchronized (this) {
            // The track getters all lock the service instance, so they serialise with one another.
            return mQueueManager.getCurrentSongTitle();
        }
    }

    public String getArtistName() {
        synchronized (this) {
            return mQueueManager.getCurrentSongArtist();
        }
    }

    public String getAlbumName() {
        synchronized (this) {
            return mQueueManager.getCurrentSongAlbum();
        }
    }

    public Bitmap getAlbumArt() {
        // Loaded on each call from the current album id.
        return MusicUtils.getArtwork(this, getAlbumID(), false);
    }

    public MusicPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public long getSongID() {
        synchronized (this) {
            return mQueueManager.getCurrentSongID();
        }
    }

    public long getAlbumID() {
        synchronized (this) {
            return mQueueManager.getCurrentAlbumID();
        }
    }

    public String getSongPath() {
        synchronized (this) {
            return mQueueManager.getCurrentSongPath();
        }
    }

    public boolean isMediaPlayerActive() {
        // False after reset or an error, and also after release, when the field is null.
        return mMediaPlayer != null && mMediaPlayer.isInitialized();
    }

    private void updateMediaSession(boolean updateMeta, int playstate) {
        // Update playback state
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(playstate, getCurrentPosition(), 1.0f).build());
        // Update the media session metadata
        if (updateMeta) {
            // Track number is the queue index, so the first song reports 0; the artwork is loaded
            // twice, once as a URI and once as a bitmap.
            mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTrackName())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                    .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, mQueueManager.getCurrentPosition())
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, mQueueManager.size())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, String.valueOf(MusicUtils.getAlbumArtUri(getAlbumID())))
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, MusicUtils.getArtwork(this, getAlbumID(), true)).build());
        }
        // The session is marked active on every update, so the first state change activates it.
        mMediaSession.setActive(true);
    }

    public void scrobbleBroadcast(int state) {
        // Check if using scrobbling is
        // allowed from Pref
        if (useScrobbling) {
            Log.d(TAG, "Scrobbling to Last.FM");
            final Intent status = new Intent("com.adam.aslfms.notify.playstatechanged");
            status.putExtra("state", state);
            status.putExtra("app-name", getString(R.string.app_name));
            status.putExtra("app-package", getBaseContext().getPackageName());
            status.putExtra("artist", getArtistName());
            status.putExtra("album", getAlbumName());
            status.putExtra("track", getTrackName());
            status.putExtra("duration", getDuration());
            sendBroadcast(status);
        }
    }

    private void notifyWidgets(String mode) {
        // Repeat and shuffle changes reach only the alternate large widget; every other mode goes
        // to all four providers.
        if (!REPEAT_ACTION.equals(mode) && !SHUFFLE_ACTION.equals(mode)) {
            // All the widgets
            mAppWidgetSmall.notifyChange(this, mode);
            mAppWidgetLarge.notifyChange(this, mode);
            mAppWidgetLargeAlt.notifyChange(this, mode);
            mRecentWidgetProvider.notifyChange(this, mode);
        } else {
            // Just Alt widget
            mAppWidgetLargeAlt.notifyChange(this, mode);
        }
    }

    public void prepareFromPath(String path, Bundle bundle) {
        Log.d(TAG, "prepareFromPath() called with: path = [" + path + "]");
        // Routes through the session so onPrepareFromUri does the work, and the parsed Uri is
        // turned back into the same string there.
        mTransportController.prepareFromUri(Uri.parse(path), bundle);
    }

    public void playFromPath(String path) {
        Log.d(TAG, "playFromPath() called with: path = [" + path + "]");
        // No extras are passed, so preparing starts at position 0 before play is requested.
        prepareFromPath(path, null);
        mTransportController.play();
    }

    private void registerNoisyReceiver() {
        final IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mNoisyReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Teardown order: notification, session, receivers, wake lock, then the player, whose
        // release also clears pending handler messages before the looper quits; focus and sleep
        // timer follow.
        super.onDestroy();
        // Clears the reference registered with Utilities in onCreate.
        Utilities.setMusicService(null);
        Log.d(TAG, "Destroying music service");
        stopNotification();
        releaseMediaSession();
        releaseAlarmReceiver();
        releaseNoisyReceiver();
        releaseWidgetReceiver();
        releaseWakeLock();
        releaseMediaPlayer();
        // The handler's thread ends with the service.
        mPlayerHandler.getLooper().quit();
        releaseAudioManager();
        stopSleepTimer();
    }

    public void stopNotification() {
        if (isNotification()) {
            mNotificationHelper.stopNotification();
            mBuildNotification = false;
        }
        // Leaves the foreground state even when no notification was built.
        stopForeground(true);
    }

    public void commitMusicData() {
        Log.d(TAG, "commitMusicData: ");
        // These values are what reinit reads back through DiskQueueHelper: saved song index,
        // progress in milliseconds and the queue itself.
        DiskQueueHelper.setQueueStatus(getBaseContext(), true);
        DiskQueueHelper.setSongNumber(getBaseContext(), mQueueManager.getCurrentPosition());
        // Progress is guarded only by the null check, so it is read even from a reset player.
        DiskQueueHelper.setSongProgress(getBaseContext(), mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0);
        DiskQueueHelper.saveQueue(getBaseContext(), mQueueManager.getQueue());
    }

    private void releaseAlarmReceiver() {
        try {
            Log.d(TAG, "Un-registering alarm receiver");
            // Unregistering without a prior startSleepTimer throws IllegalArgumentException, which
            // is caught here.
            unregisterReceiver(mAlarm);
        } catch (IllegalArgumentException e) {
            // Wasn't registered
            Log.d(TAG, "Sleep timer wasn't registered");
        }
    }

    public void releaseAudioManager() {
        if (mAudioManager != null) {
            Log.d(TAG, "Un-registering Audio focus listener");
            // Release our audio focus
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
    }

    private void releaseMediaSession() {
        // Released also when it was never made active.
        if (mMediaSession != null) {
            Log.d(TAG, "Un-registering Media Session");
            // The session is deactivated before release so controllers see it end.
            mMediaSession.setActive(false);
            mMediaSession.release();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            Log.d(TAG, "Releasing wake-lock");
            // Releasing a non-reference-counted lock ends it at once, whatever the acquire count.
            mWakeLock.release();
        }
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            Log.d(TAG, "Releasing media-player");
            // Audio-effect apps are told the session closed before the player is reset and
            // released; the field is then set to null, which isMediaPlayerActive checks.
            Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mMediaPlayer.getAudioSessionId());
            audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            sendBroadcast(audioEffectsIntent);
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // To stop posting delayed messages
            mPlayerHandler.removeCallbacksAndMessages(null);
        }
    }

    private void releaseNoisyReceiver() {
        try {
            Log.d(TAG, "releaseNoisyReceiver: ");
            // Pause can come before any play has registered the receiver; that
            // IllegalArgumentException is caught.
            unregisterReceiver(mNoisyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void releaseWidgetReceiver() {
        try {
            Log.d(TAG, "releaseWidgetReceiver: ");
            // Also wrapped, so a receiver that was never registered does not fail teardown.
            unregisterReceiver(mWidgetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience method for starting our music service
     */

    private void startService() {
        // The "notification" action makes onStartCommand call startNotification.
        Intent service = new Intent(getApplicationContext(), MusicPlaybackService.class);
        service.setAction("notification");
        startService(service);
    }

    /**
     * The weak reference lets pending messages outlive a destroyed service without keeping it
     * alive; mCurrentVolume is the shared fade level that FADEDOWN and FADEUP step.
     */
    private final static class MusicPlayerHandler extends Handler {
        private final WeakReference<MusicPlaybackService> mService;
        private float mCurrentVolume = 1.0f;

        public MusicPlayerHandler(MusicPlaybackService service, Looper looper) {
            super(looper);
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            // The service may already be collected when a delayed message arrives.
            final MusicPlaybackService service = mService.get();
            if (service == null)
                return;

            switch (msg.what) {
                case FADEDOWN:
                    // Fade-down steps 0.05 every 10 ms and stops at 0.2: from 1.0 that is about 16
                    // steps, roughly 160 ms.
                    mCurrentVolume -= .05f;
                    if (mCurrentVolume > .2f)
                        sendEmptyMessageDelayed(FADEDOWN, 10);
                    else
                        mCurrentVolume = .2f;
                    if (mService.get().isMediaPlayerActive())
                        service.mMediaPlayer.setVolume(mCurrentVolume);
                    break;
                case FADEUP:
                    // Fade-up steps 0.01 every 10 ms to 1.0: from 0.2 about 80 steps, about 0.8 s;
                    // from 0 about 100 steps, about 1 s.
                    mCurrentVolume += .01f;
                    if (mCurrentVolume < 1.0f)
                        sendEmptyMessageDelayed(FADEUP, 10);
                    else
                        mCurrentVolume = 1.0f;
                    if (mService.get().isMediaPlayerActive())
                        service.mMediaPlayer.setVolume(mCurrentVolume);
                    break;

                case TRACK_WENT_TO_NEXT:
                    // Posted after a gapless hand-over; it advances the queue through the session.
                    service.mTransportController.skipToNext();
                    break;

                case TRACK_ENDED:
                    service.onSongCompletion();
                    break;

                case RELEASE_WAKELOCK:
                    // Posted right after TRACK_ENDED on the same thread, so the lock held since
                    // completion is released once that message is handled.
                    service.mWakeLock.release();
                    break;

                case SERVER_DIED:
                    // Arrives 2 s after onError and resets the replacement player before telling
                    // the user.
                    service.getMediaPlayer().reset();
                    Toast.makeText(service.getBaseContext(), service.getBaseContext().getString(R.string.mediaPlayerError), Toast.LENGTH_LONG).show();
                    break;

                case FOCUSCHANGE:
                    // Fired when audio focus is lost or regained
                    switch (msg.arg1) {
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            // Lower the volume while another app briefly plays audio
                            removeMessages(FADEUP);
                            sendEmptyMessage(FADEDOWN);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (service.isPlaying()) {
                                // Check if this transient loss
                                service.mPausedByTransientLossOfFocus =
                                        msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                            }

                            Log.d(TAG, "Audio Focus Call");

                            if (service.isPlaying()) {
                                service.mTransportController.pause();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            // Resume starts from volume 0; onPlay then posts FADEUP, which raises
                            // it in 0.01 steps back to 1.0.
                            if (!service.isPlaying() && service.mPausedByTransientLossOfFocus) {
                                service.mPausedByTransientLossOfFocus = false;
                                mCurrentVolume = 0f;
                                service.mMediaPlayer.setVolume(mCurrentVolume);
                                service.mTransportController.play();
                            } else {
                                // Raise the volumes of your player(s) back to normal
                                removeMessages(FADEDOWN);
                                sendEmptyMessage(FADEUP);
                            }
                            break;
                    }
                    break;

            }

        }

    }

    /**
     * Wraps a current player and an optional prepared next player; mIsInitialized is true only
     * after a successful synchronous prepare, and the listener callbacks post messages to the
     * service handler.
     */
    public static final class MusicPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnSeekCompleteListener {
        private final WeakReference<MusicPlaybackService> mService;

        private CompatMediaPlayer mCurrentMediaPlayer;
        private CompatMediaPlayer mNextMediaPlayer;

        private Handler mHandler;


        private boolean mIsInitialized = false;

        public MusicPlayer(MusicPlaybackService service) {
            mService = new WeakReference<>(service);
            mCurrentMediaPlayer = new CompatMediaPlayer(service);
            // Partial wake mode keeps the CPU running while this player plays.
            mCurrentMediaPlayer.setWakeMode(mService.get(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        /**
         * Set the DataSource of the media to be played by the MediaPlayer
         *
         * @param path The absolute path of the track
         */

        public void setDataSource(final String path) {
            // A successful load also discards any queued next player, which belonged to the
            // previous song.
            mIsInitialized = setDataSourceImpl(mCurrentMediaPlayer, path);
            if (mIsInitialized)
                setNextDataSource(null);
        }

        /**
         * Set DataSource of the inner classes MediaPlayer objects
         *
         * @param player The player for which the dataSource is to be set
         * @param path   The path of the track
         * @return <code>true</code> if successful else <code>false</code>
         */

        private boolean setDataSourceImpl(final MediaPlayer player, final String path) {
            try {
                // Listeners are reset first; content URIs are opened through the service context
                // and anything else is treated as a file path.
                player.reset();
                player.setOnPreparedListener(null);
                player.setOnErrorListener(this);
                player.setOnSeekCompleteListener(this);

                if (path != null && path.startsWith("content://"))
                    player.setDataSource(mService.get(), Uri.parse(path));
                else
                    player.setDataSource(path);

                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepare blocks until the source is ready; an IOException or
                // IllegalArgumentException makes the load return false.
                player.prepare();
            } catch (final IOException | IllegalArgumentException ex) {
                return false;
            }
            // The completion listener is attached only after a successful prepare.
            player.setOnCompletionListener(this);

            final Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            // The id comes from the current player; a next player was given that same id before
            // loading.
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, mService.get().getPackageName());
            mService.get().sendBroadcast(intent);
            return true;
        }

        /**
         * Set the next DataSource that is to be played by the other inner
         * MediaPlayer
         *
         * @param path The next DataSource's path
         */


        public void setNextDataSource(final String path) {
            // The current player is unlinked first, so it never hands off to a player that is
            // about to be released.
            mCurrentMediaPlayer.setNextMediaPlayer(null);
            if (mNextMediaPlayer != null) {
                mNextMediaPlayer.release();
                mNextMediaPlayer = null;
            }
            if (path == null)
                return;

            // A fresh next player is built in the same wake mode and audio session as the current
            // one.
            mNextMediaPlayer = new CompatMediaPlayer(mService.get());
            mNextMediaPlayer.setWakeMode(mService.get(), PowerManager.PARTIAL_WAKE_LOCK);
            mNextMediaPlayer.setAudioSessionId(getAudioSessionId());

            // Only a successfully prepared next player is chained; on failure it is released,
            // leaving no next player.
            if (setDataSourceImpl(mNextMediaPlayer, path))
                mCurrentMediaPlayer.setNextMediaPlayer(mNextMediaPlayer);
            else {
                if (mNextMediaPlayer != null) {
                    mNextMediaPlayer.release();
                    mNextMediaPlayer = null;
                }
            }
        }

        /**
         * @return The initialized state of the MediaPlayer(s)
         */

        public boolean isInitialized() {
            return mIsInitialized;
        }

        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        /**
         * Start playback of track
         */

        public void start() {
            mCurrentMediaPlayer.start();
        }

        /**
         * Reset the MediaPlayer object of its configuration
         */

        public void reset() {
            // Marks the player unloaded, so isMediaPlayerActive turns false until the next
            // successful setDataSource.
            mCurrentMediaPlayer.reset();
            mIsInitialized = false;
        }

        /**
         * Release underlying resources
         */

        public void release() {
            // The wrapped player cannot be reused after this.
            reset();
            mCurrentMediaPlayer.release();
        }

        /**
         * Pause playback of the track being played
         */

        public void pause() {
            if (mCurrentMediaPlayer != null) {
                mCurrentMediaPlayer.pause();
            }
        }

        public int getDuration() {
            return mCurrentMediaPlayer.getDuration();
        }

        public int getCurrentPosition() {
            // The null check lets position be read even without an active player.
            return mCurrentMediaPlayer != null ? mCurrentMediaPlayer.getCurrentPosition() : 0;
        }

        public void seekTo(int whereto) {
            mCurrentMediaPlayer.seekTo(whereto);
        }

        /**
         * Fades call this on the handler thread, so it holds the lock that onError replaces the
         * player under.
         *
         * @param volume The volume to set the volume at
         */

        public synchronized void setVolume(float volume) {
            mCurrentMediaPlayer.setVolume(volume, volume);
        }

        /**
         * @return The current audio-session ID using a synchronized block
         */

        public int getAudioSessionId() {
            synchronized (this) {
                // Shares the instance lock with onError and setVolume, so the id is never read
                // mid-swap.
                return mCurrentMediaPlayer.getAudioSessionId();
            }
        }

        /**
         * @return <code>true</code> if player is playing a track else <code>false</code>
         */

        public boolean isPlaying() {
            return mCurrentMediaPlayer.isPlaying();
        }

        @Override
        public synchronized boolean onError(final MediaPlayer mp, final int what, final int extra) {
            Log.d(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
            // The failed player is swapped for a fresh, unprepared one and SERVER_DIED is posted 2
            // s later; mNextMediaPlayer is left as is.
            mIsInitialized = false;
            mCurrentMediaPlayer.release();
            mCurrentMediaPlayer = new CompatMediaPlayer(mService.get());
            mCurrentMediaPlayer.setWakeMode(mService.get(), PowerManager.PARTIAL_WAKE_LOCK);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SERVER_DIED), 2000);
            return false;
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            // With a next player chained, playback has already moved to it; the finished player is
            // released and the next becomes current.
            if (mp == mCurrentMediaPlayer && mNextMediaPlayer != null) {
                mCurrentMediaPlayer.release();
                mCurrentMediaPlayer = mNextMediaPlayer;
                mNextMediaPlayer = null;
                mHandler.sendEmptyMessage(TRACK_WENT_TO_NEXT);
            } else {
                // Keep the CPU awake while the completion is handled
                mService.get().mWakeLock.acquire(30000);
                mHandler.sendEmptyMessage(TRACK_ENDED);
                mHandler.sendEmptyMessage(RELEASE_WAKELOCK);
            }
        }

        /**
         * The session is told the player's own state and position once a seek has completed.
         */
        @Override
        public void onSeekComplete(final MediaPlayer mp) {
            mService.get().updateMediaSession(false, mService.get().isPlaying()
                    ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Emulates chained playback when gapless is off or setNextMediaPlayer is missing, by starting
     * the stored next player from its own completion callback and then forwarding the event.
     */
    private static final class CompatMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

        private MediaPlayer mNextPlayer;
        private OnCompletionListener mCompletion;

        /**
         * Stays true unless the gapless preference is on and the platform has setNextMediaPlayer.
         */
        private boolean mCompatMode = true;

        public CompatMediaPlayer(MusicPlaybackService service) {
            // The gapless preference is read when each player is built, so a change affects only
            // players created later.
            if (service.isGapless()) {
                Log.d(TAG, "Using Gapless playback");
                try {
                    // A reflection probe for setNextMediaPlayer; if it is present, the platform's
                    // own chaining is used.
                    MediaPlayer.class.getMethod("setNextMediaPlayer", MediaPlayer.class);
                    mCompatMode = false;
                } catch (final NoSuchMethodException e) {
                    mCompatMode = true;
                    // The player registers itself as its completion listener; later
                    // setOnCompletionListener calls go to mCompletion instead of replacing it.
                    super.setOnCompletionListener(this);
                }
            } else {
                Log.d(TAG, "No gapless playback");
                super.setOnCompletionListener(this);
            }
        }

        @Override
        public void setNextMediaPlayer(MediaPlayer next) {
            // In compat mode the next player is only stored until onCompletion starts it.
            if (mCompatMode) {
                mNextPlayer = next;
            } else {
                super.setNextMediaPlayer(next);
            }
        }

        @Override
        public void setOnCompletionListener(OnCompletionListener listener) {
            if (mCompatMode) {
                mCompletion = listener;
            } else {
                super.setOnCompletionListener(listener);
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The next player starts before the listener runs, so sound continues while the
            // service handles the completion; the listener receives this object, which MusicPlayer
            // compares with its current player.
            if (mNextPlayer != null) {
                mNextPlayer.start();
            }

            if (mCompletion != null) {
                mCompletion.onCompletion(this);
            }
        }
    }
}
